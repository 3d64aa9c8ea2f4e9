/*
 * A multi-geometry of point parts, with type code 8; its Clone leaves the envelope null so the
 * copy recomputes it.
 */
package cn.braverex.gridgis.geometry;

/**
 * Parts are Points.
 */
public class MultiPoint extends MultiGeometry {

	public MultiPoint(int count, IEnvelope envelope) {
		super(count, envelope);
	}

	public byte getGeometryType() {
		return 8;
	}

	public Object Clone() {
		return copyInto(new MultiPoint(getNumGeometries(), null));
	}
}
