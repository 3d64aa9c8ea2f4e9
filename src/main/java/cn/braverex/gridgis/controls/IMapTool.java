/*
 * The map control hands input and drawing to the current tool through these methods. PanTool
 * treats pointer id 0 as the finger that starts a gesture and id 1 as the second finger.
 */
package cn.braverex.gridgis.controls;

import android.graphics.Canvas;

/**
 * A tool of the map control: it gets the pointer and the keys and draws over the map.
 * The pointer methods get the screen position, the number of pointers down and the pointer's id.
 */
public interface IMapTool {

	/**
	 * The centre key.
	 */
	void action();

	void draw(Canvas canvas);

	/**
	 * @return true to let the map control pan on an arrow key
	 */
	boolean keyPressed(int keyCode);

	void pointerDragged(int x, int y, int count, int id);

	void pointerPressed(int x, int y, int count, int id);

	void pointerReleased(int x, int y, int count, int id);
}
