/*
 * A multi-geometry of polygon parts, with type code 10; its Clone leaves the envelope null so the
 * copy recomputes it.
 */
package cn.braverex.gridgis.geometry;

/**
 * Parts are Polygons.
 */
public class MultiPolygon extends MultiGeometry {

	public MultiPolygon(int count, IEnvelope envelope) {
		super(count, envelope);
	}

	public byte getGeometryType() {
		return 10;
	}

	public Object Clone() {
		return copyInto(new MultiPolygon(getNumGeometries(), null));
	}
}
