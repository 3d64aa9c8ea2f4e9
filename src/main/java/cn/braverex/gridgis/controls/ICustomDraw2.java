/*
 * Splits custom drawing into two callbacks, one for the map image and one for the screen.
 */
package cn.braverex.gridgis.controls;

import android.graphics.Canvas;

/**
 * Draws on the map image after each map drawing, and over the map on the screen.
 */
public interface ICustomDraw2 {

	void drawOnMapCache(Canvas canvas);

	void drawOnScreen(Canvas canvas);
}
