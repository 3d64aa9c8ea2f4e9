/*
 * A multi-geometry of line parts, with type code 12; its Clone leaves the envelope null so the
 * copy recomputes it.
 */
package cn.braverex.gridgis.geometry;

/**
 * Parts are LineStrings.
 */
public class MultiLineString extends MultiGeometry {

	public MultiLineString(int count, IEnvelope envelope) {
		super(count, envelope);
	}

	public byte getGeometryType() {
		return 12;
	}

	public Object Clone() {
		return copyInto(new MultiLineString(getNumGeometries(), null));
	}
}
