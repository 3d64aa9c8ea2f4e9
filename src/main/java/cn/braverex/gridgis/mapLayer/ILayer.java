/*
 * The least a map needs of a layer: a name, visibility and drawing.
 */
package cn.braverex.gridgis.mapLayer;

import cn.braverex.gridgis.display.IDisplay;

/**
 * A layer of a map: it draws itself with the display.
 */
public interface ILayer {

	String getName();

	boolean getVisible();

	void draw(IDisplay display);
}
