/*
 * Map tool that places a copy of a template Cosmetic wherever the pointer is released. The
 * constructor takes the display transformation and the shared CosmeticLayer, creating one if none
 * exists. On release, the screen point becomes a map anchor, the template is cloned and optionally
 * given the current map zoom, and the copy is added to the layer before the map refreshes. The
 * other input and draw handlers do nothing.
 */
package cn.braverex.cosmetic;

import android.graphics.Canvas;

import cn.braverex.gridgis.controls.IMapTool;
import cn.braverex.gridgis.controls.MapControl;
import cn.braverex.gridgis.display.IDisplayTransformation;
import cn.braverex.gridgis.geometry.Point;

public class CosmeticAddTool implements IMapTool {
	private MapControl mapControl;
	private IDisplayTransformation displayTransformation;
	
	private CosmeticLayer cosmeticLayer;
	private Cosmetic cosmetic;
	private boolean scaleWithZoom;

	/** 
	 * 构建一个新的cosmetic添加类
	 * @param mapControl - 地图类
	 * @param cosmetic - 要添加的cosmetic对象
	 * @param scaleWithZoom - 随着地图的放大，该symbol是否也要变大或者缩小
	 */
	public CosmeticAddTool(MapControl mapControl, Cosmetic cosmetic, boolean scaleWithZoom) {
		this.mapControl = mapControl;
		displayTransformation = this.mapControl.getDisplay()
				.getDisplayTransformation();

		// 首先找到一个cosmeticlayer，如果没有的话，创建一个
		this.cosmeticLayer = CosmeticLayer.getCosmeticLayer();
		if (this.cosmeticLayer == null) {
			CosmeticLayer.createCosmeticLayer(100000, 0, true, true);
			// Fetched again after creation so the field refers to the newly created layer.
			this.cosmeticLayer = CosmeticLayer.getCosmeticLayer();
		}
		
		this.cosmetic = cosmetic;
		this.scaleWithZoom = scaleWithZoom;
	}

	@Override
	public void action() {
	}

	@Override
	public void draw(Canvas c) {
	}
	
	@Override
	public boolean keyPressed(int keyCode) {
		return false;
	}

	@Override
	public void pointerDragged(int x, int y, int count, int id) {
	}

	@Override
	public void pointerPressed(int x, int y, int count, int id) {
	}
	
	@Override
	public void pointerReleased(int x, int y, int count, int id) {
		if (cosmetic == null) {
			return;
		}
		// A fresh Point each time, because setAnchorPoint keeps the object it is given; a shared
		// Point would make every copy share one anchor.
		Point p = new Point();
		displayTransformation.toMapPoint(x, y, p);
		// Cloning leaves the template untouched, so it can be placed again.
		Cosmetic cosmetic = this.cosmetic.clone();
		if (scaleWithZoom) {
			// A nonzero zoom makes draw scale the copy by this zoom over the display zoom at
			// drawing time. Without this step, the copy keeps the template's zoom.
			cosmetic.setZoom(displayTransformation.getZoom());
		}
		cosmetic.setAnchorPoint(p);
		cosmeticLayer.addCosmetic(cosmetic);
		mapControl.refresh();
	}
}
