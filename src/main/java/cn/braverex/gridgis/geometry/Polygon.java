/*
 * A polygon made of one exterior ring and a fixed number of hole slots. Moving and cloning go
 * through every ring, while the envelope and its recalculation use the exterior ring alone.
 */
package cn.braverex.gridgis.geometry;

/**
 * An exterior ring with holes. Its envelope is that of the exterior ring.
 */
public class Polygon implements IPolygon, IClone {

	private LinearRing exteriorRing;
	private ILinearRing[] interiorRings;

	/**
	 * With no holes the array is empty, so the loops in offset and Clone do nothing.
	 */
	public Polygon(LinearRing exteriorRing) {
		this(exteriorRing, 0);
	}

	/**
	 * Makes room for holeCount holes, to be set with setInteriorRing.
	 */
	public Polygon(LinearRing exteriorRing, int holeCount) {
		this(exteriorRing, new ILinearRing[holeCount]);
	}

	public Polygon(LinearRing exteriorRing, ILinearRing[] interiorRings) {
		this.exteriorRing = exteriorRing;
		// The array is kept as given, not copied, so later changes made to it show in this
		// polygon.
		this.interiorRings = interiorRings;
	}

	public ILinearRing getExteriorRing() {
		return exteriorRing;
	}

	public ILinearRing getInteriorRing(int index) {
		return interiorRings[index];
	}

	public int getNumInteriorRing() {
		return interiorRings.length;
	}

	public void setInteriorRing(int index, ILinearRing ring) {
		interiorRings[index] = ring;
	}

	public byte getGeometryType() {
		return 5;
	}

	/**
	 * Null when the polygon has no exterior ring.
	 */
	public IEnvelope getEnvelope() {
		return exteriorRing == null ? null : exteriorRing.getEnvelope();
	}

	public void recalcEnvelope() {
		if (exteriorRing != null) {
			exteriorRing.recalcEnvelope();
		}
	}

	public void offset(double dx, double dy) {
		exteriorRing.offset(dx, dy);
		// Every hole slot must be set; a slot left null by the holeCount constructor fails here
		// and in Clone.
		for (int i = 0; i < interiorRings.length; i++) {
			interiorRings[i].offset(dx, dy);
		}
	}

	public Object Clone() {
		ILinearRing[] rings = new ILinearRing[interiorRings.length];
		for (int i = 0; i < rings.length; i++) {
			// Each hole must implement IClone, or the cast fails.
			rings[i] = (ILinearRing) ((IClone) interiorRings[i]).Clone();
		}
		return new Polygon((LinearRing) exteriorRing.Clone(), rings);
	}
}
