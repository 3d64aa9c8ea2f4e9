/*
 * Reuses every gesture of the zoom-in tool; only the flag set in the constructor inverts each
 * rate.
 */
package cn.braverex.gridgis.controls;

/**
 * Zooms out: a tap (or the centre key) doubles the extent about the point, and the view shrinks
 * into a dragged box.
 */
public class ZoomOutTool extends ZoomInTool {

	public ZoomOutTool(MapControl mapControl) {
		super(mapControl);
		zoomOut = true;
	}
}
