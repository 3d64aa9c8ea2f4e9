/*
 * Holds a fixed-size array of part geometries and a bounding box computed lazily from them.
 * Subclasses supply only the type code and a Clone that builds an empty copy of the same size,
 * then fills it through copyInto.
 */
package cn.braverex.gridgis.geometry;

/**
 * The parts and bounds shared by MultiPoint, MultiLineString and MultiPolygon.
 */
abstract class MultiGeometry implements IGeometry, IClone {

	/**
	 * The size is fixed at construction. Every slot must be set before the envelope is computed,
	 * offset or copied, because each part is called on.
	 */
	private IGeometry[] parts;
	private IEnvelope envelope;

	/**
	 * Makes room for count parts, to be set with setGeometry.
	 */
	MultiGeometry(int count, IEnvelope envelope) {
		this.parts = new IGeometry[count];
		this.envelope = envelope;
	}

	public int getNumGeometries() {
		return parts.length;
	}

	public IGeometry getGeometry(int index) {
		return parts[index];
	}

	public void setGeometry(int index, IGeometry part) {
		parts[index] = part;
	}

	public IEnvelope getEnvelope() {
		// A null envelope, as the Clone methods pass, is computed on the first request.
		if (envelope == null) {
			recalcEnvelope();
		}
		return envelope;
	}

	public void recalcEnvelope() {
		// Starts inverted (min at Double.MAX_VALUE, max at -Double.MAX_VALUE) so it holds nothing
		// until a part is added; with no parts it stays inverted.
		Envelope env = new Envelope(Double.MAX_VALUE, -Double.MAX_VALUE, Double.MAX_VALUE, -Double.MAX_VALUE);
		for (int i = 0; i < parts.length; i++) {
			env.union(parts[i].getEnvelope());
		}
		envelope = env;
	}

	public void offset(double dx, double dy) {
		for (int i = 0; i < parts.length; i++) {
			parts[i].offset(dx, dy);
		}
		recalcEnvelope();
	}

	/**
	 * Fills copy with deep copies of the parts.
	 */
	Object copyInto(MultiGeometry copy) {
		for (int i = 0; i < parts.length; i++) {
			copy.parts[i] = (IGeometry) ((IClone) parts[i]).Clone();
		}
		return copy;
	}
}
