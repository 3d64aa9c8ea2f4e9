/*
 * Shared drawing for the shapefile layers. draw checks visibility, renderer and zoom range, asks
 * the subclass to load the features in the visible bounds, then hands each feature's shape and
 * symbol to the static draw, which picks a display call by symbol kind. The static intersects is
 * the box test that FeatureIterator and Selector use as well. Subclasses supply load, the feature
 * class, the feature count, the name field and the full extent. The database and memory size are
 * shared by all layers through FixedShapefileLayer and the data provider.
 */
package cn.braverex.gridgis.shapefile;

import android.database.sqlite.SQLiteDatabase;

import cn.braverex.gridgis.display.FeatureRenderer;
import cn.braverex.gridgis.display.IDisplay;
import cn.braverex.gridgis.display.IFeatureRenderer;
import cn.braverex.gridgis.display.IFillSymbol;
import cn.braverex.gridgis.display.ILineSymbol;
import cn.braverex.gridgis.display.IMarkerSymbol;
import cn.braverex.gridgis.display.IPictureMarkerSymbol;
import cn.braverex.gridgis.display.ISimpleLineSymbol;
import cn.braverex.gridgis.display.ISymbol;
import cn.braverex.gridgis.display.MarkerLineSymbol;
import cn.braverex.gridgis.display.MultiLayerSymbol;
import cn.braverex.gridgis.display.SVGFillSymbol;
import cn.braverex.gridgis.display.SVGLineSymbol;
import cn.braverex.gridgis.geodatabase.DataProvider;
import cn.braverex.gridgis.geodatabase.IFeature;
import cn.braverex.gridgis.geodatabase.IFeatureClass;
import cn.braverex.gridgis.geometry.IEnvelope;
import cn.braverex.gridgis.geometry.IGeometry;
import cn.braverex.gridgis.mapLayer.Layer;

/**
 * What the two shapefile layers share: the renderer, the zoom range and the drawing of the
 * features of the visible bounds.
 */
abstract class AbstractShapefileLayer extends Layer implements IShapefileLayer {

	/**
	 * Read by Selector through getSelectable; only selectable layers can be picked.
	 */
	protected boolean selectable;
	protected FeatureRenderer renderer;

	/**
	 * @param id
	 *            the layer's place in the map (the layer does not need it)
	 * @param name
	 *            the name of the layer's table
	 */
	AbstractShapefileLayer(short id, String name, float maximumScale, float minimumScale, boolean visible,
			boolean selectable, FeatureRenderer renderer) {
		super(name, maximumScale, minimumScale, true, visible);
		this.selectable = selectable;
		this.renderer = renderer;
	}

	/**
	 * Puts the features lying in the bounds into the feature class.
	 */
	abstract void load(IEnvelope bounds);

	/**
	 * @return the count of the layer's features, in view or not
	 */
	public abstract int getFeatureCount();

	/**
	 * Draws the features of the visible bounds, each with the renderer's symbol for it, when the
	 * zoom (map units a pixel) lies in the layer's range.
	 */
	public void draw(IDisplay display) {
		float zoom = display.getDisplayTransformation().getZoom();
		// Both bounds are inclusive. With minimumScale 0.5 and maximumScale 10, zoom 10 draws,
		// while zoom 12 returns without loading anything.
		if (!visible || renderer == null || zoom < minimumScale || zoom > maximumScale) {
			return;
		}
		// Must run before getFeatureClass, which gives the features of the bounds last loaded.
		load(display.getDisplayTransformation().getVisibleBounds());
		IFeatureClass features = getFeatureClass();
		for (int i = 0; i < features.getFeatureCount(); i++) {
			IFeature feature = features.getFeature(i);
			draw(display, feature.getShape(), renderer.getSymbolByFeature(feature));
		}
	}

	static void draw(IDisplay display, IGeometry shape, ISymbol symbol) {
		// The first matching branch wins, so the order of the checks decides which display call a
		// symbol of several kinds gets. A multi-layer symbol draws its sub-symbols in index order,
		// and an unmatched kind draws nothing.
		if (symbol instanceof MultiLayerSymbol) {
			MultiLayerSymbol layers = (MultiLayerSymbol) symbol;
			for (int i = 0; i < layers.getSymbolCount(); i++) {
				draw(display, shape, layers.getSymbol(i));
			}
		} else if (symbol instanceof IPictureMarkerSymbol) {
			display.DrawImagePoint(shape, (IPictureMarkerSymbol) symbol);
		} else if (symbol instanceof IMarkerSymbol) {
			display.DrawPoint(shape, (IMarkerSymbol) symbol);
		} else if (symbol instanceof SVGLineSymbol) {
			display.DrawPolyline(shape, (SVGLineSymbol) symbol);
		} else if (symbol instanceof MarkerLineSymbol) {
			display.DrawPolyline(shape, (MarkerLineSymbol) symbol);
		} else if (symbol instanceof ISimpleLineSymbol) {
			display.DrawSimpleline(shape, (ISimpleLineSymbol) symbol);
		} else if (symbol instanceof ILineSymbol) {
			display.DrawPolyline(shape, (ILineSymbol) symbol);
		} else if (symbol instanceof SVGFillSymbol) {
			display.DrawPolygon(shape, (SVGFillSymbol) symbol);
		} else if (symbol instanceof IFillSymbol) {
			display.DrawPolygon(shape, (IFillSymbol) symbol);
		}
	}

	static boolean intersects(IEnvelope a, IEnvelope b) {
		// Uses closed intervals, so boxes that only share an edge meet: x ranges 0..1 and 1..2
		// pass because 1 <= 1 both ways. An inverted empty box, with min at Double.MAX_VALUE,
		// meets nothing that has a finite max.
		return a.getXMin() <= b.getXMax() && b.getXMin() <= a.getXMax() && a.getYMin() <= b.getYMax()
				&& b.getYMin() <= a.getYMax();
	}

	/**
	 * Nothing is held back to be drawn after the labels.
	 */
	public void finalDraw() {
	}

	/**
	 * The layer's table is kept.
	 */
	public boolean delete() {
		return false;
	}

	public IFeatureRenderer getRenderer() {
		return renderer;
	}

	public boolean getSelectable() {
		return selectable;
	}

	public float getMaximumScale() {
		return maximumScale;
	}

	public float getMinimumScale() {
		return minimumScale;
	}

	public int getShapeType() {
		return getFeatureClass().getShapeType();
	}

	public SQLiteDatabase getDatabase() {
		// Every layer gets the one static database, which is reopened when the data provider's map
		// folder changes.
		return FixedShapefileLayer.getDB();
	}

	/**
	 * The data provider keeps a data file of at most this size in memory whole.
	 */
	public void setMaxMemory(int kilobytes) {
		((DataProvider) DataProvider.getDataProvider()).setCacheSize(kilobytes);
	}
}
