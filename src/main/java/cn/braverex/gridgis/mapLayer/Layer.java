/*
 * Stores the common layer state and answers name and visibility, leaving deletion and drawing to
 * subclasses.
 */
package cn.braverex.gridgis.mapLayer;

import cn.braverex.gridgis.display.IDisplay;

/**
 * The base of the layers: a name and the zoom range (map units a pixel) in which the layer shows.
 */
public abstract class Layer implements ILayer {

	protected String name;
	/**
	 * Zoom bounds in map units per pixel; the shapefile layers skip drawing outside them. The
	 * constructor takes the maximum before the minimum.
	 */
	protected float maximumScale, minimumScale;
	protected boolean valid, visible;

	protected Layer(String name, float maximumScale, float minimumScale, boolean valid, boolean visible) {
		this.name = name;
		this.maximumScale = maximumScale;
		this.minimumScale = minimumScale;
		this.valid = valid;
		this.visible = visible;
	}

	public String getName() {
		return name;
	}

	public boolean getVisible() {
		return visible;
	}

	/**
	 * Deletes the layer's data.
	 * 
	 * @return whether anything was deleted
	 */
	public abstract boolean delete();

	public abstract void draw(IDisplay display);
}
