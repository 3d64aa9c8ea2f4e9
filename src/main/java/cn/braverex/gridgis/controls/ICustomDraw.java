/*
 * Callback that draws extra content on a canvas the caller supplies.
 */
package cn.braverex.gridgis.controls;

import android.graphics.Canvas;

/**
 * Draws over the map on the screen, or on the map image in custom draw mode.
 */
public interface ICustomDraw {

	void draw(Canvas canvas);
}
