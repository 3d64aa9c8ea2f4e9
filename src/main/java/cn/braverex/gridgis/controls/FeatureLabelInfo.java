/*
 * Plain holder of one layer's label style; LabelStyleComparator sorts these by order.
 */
package cn.braverex.gridgis.controls;

/**
 * The label style of a layer: font size, colour, where the label goes, and the order in which
 * styled layers are labelled.
 */
final class FeatureLabelInfo {

	int layerIndex;
	int size;
	/**
	 * The same as size.
	 */
	int fontSize;
	int color;
	/**
	 * Where a point's label goes (Display.setLabelLocation); 2 is below the point.
	 */
	int location;
	/**
	 * Above 0: the layer is labelled before the others, lower orders first.
	 */
	int order;
	/**
	 * Above 0: the layer is not labelled.
	 */
	int hideLevel;

	/**
	 * The short form leaves layerIndex, location, order and hideLevel at 0.
	 */
	FeatureLabelInfo(MapControl mapControl, int size, int color) {
		this.size = size;
		this.fontSize = size;
		this.color = color;
	}

	FeatureLabelInfo(MapControl mapControl, int layerIndex, int size, int color, int location, int order) {
		this(mapControl, size, color);
		this.layerIndex = layerIndex;
		this.location = location;
		this.order = order;
	}
}
