/*
 * Lets the user pick a cosmetic item on the map and reshape it by dragging its square handles.
 * While selectorActive is set, pointer events go first to a Selector in mode 1. A release then
 * does one of three things: it commits a dragged handle through the item's setControlPoint, picks
 * a handle near the release point, or selects the cosmetic and item under the point. controlPoints
 * holds the picked item's handles as screen-pixel x,y pairs and is shared by draw and the hit
 * test.
 */
package cn.braverex.cosmetic;

import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Paint.Style;

import cn.braverex.gridgis.controls.App;
import cn.braverex.gridgis.controls.IMapTool;
import cn.braverex.gridgis.controls.MapControl;
import cn.braverex.gridgis.display.IDisplayTransformation;
import cn.braverex.gridgis.geometry.Point;
import cn.braverex.gridgis.shapefile.Selector;

public class CosmeticEditTool implements IMapTool{

	@Override
	public void action() {
	}
	
	private MapControl mapControl;
	private IDisplayTransformation displayTransformation;
	private CosmeticLayer cosmeticLayer;
	private CosmeticItem editItem;
	/**
	 * Flat x,y pairs in screen pixels, or null when nothing is picked; handle i is elements 2i and
	 * 2i+1.
	 */
	private double[] controlPoints;
	private Cosmetic editCosmetic;
	private Paint handlePaint;
	public Selector selector;
	private boolean selectorActive;
	
	/**
	 * Index of the handle being dragged, or -1; handleX and handleY hold its moved screen
	 * position.
	 */
	private int selectedPointIndex=-1;
	private int handleX;
	private int handleY;
	private Point scratchPoint=new Point();
	private int lastPointerX;
	private int lastPointerY;
	
	public CosmeticEditTool(MapControl mapControl){
		this.mapControl=mapControl;
		displayTransformation=mapControl.getDisplay().getDisplayTransformation();
		cosmeticLayer=CosmeticLayer.getCosmeticLayer();
		
		handlePaint=new Paint(Paint.ANTI_ALIAS_FLAG);
		handlePaint.setStyle(Style.FILL);
		selector=new Selector(mapControl);
		selector.setMode(1);
		selectorActive=true;
	}
	

	@Override
	public void draw(Canvas canvas) {
		if(editCosmetic!=null){
			// Each handle is a 10-pixel square centred on its point, drawn as a translucent black
			// fill with a white outline.
			int count=controlPoints.length/2;
			for(int i=0;i<count;i++){
				float x=(float)controlPoints[2*i];
				float y=(float)controlPoints[2*i+1];
				handlePaint.setColor(0xc0000000);
				handlePaint.setStyle(Style.FILL);
				canvas.drawRect(x-5, y-5, x+5, y+5, handlePaint);
				handlePaint.setColor(0xffffffff);
				handlePaint.setStyle(Style.STROKE);
				canvas.drawRect(x-5, y-5, x+5, y+5, handlePaint);
			}
		}
		if(selectedPointIndex!=-1){
			handlePaint.setColor(0xffff0000);
			handlePaint.setStyle(Style.FILL);
			canvas.drawRect(handleX-5, handleY-5, handleX+5, handleY+5, handlePaint);
			handlePaint.setColor(Color.WHITE);
			handlePaint.setStyle(Style.STROKE);
			canvas.drawRect(handleX-5, handleY-5, handleX+5, handleY+5, handlePaint);
		}
		if(selectorActive){
			selector.draw(canvas);
		}
	}

	@Override
	public boolean keyPressed(int key) {
		return false;
	}

	@Override
	public void pointerDragged(int x, int y, int count, int id) {
		if(selectorActive){
			selector.pointerDragged(x, y, count, id);
		}
		
		// The handle moves by the pointer delta, so a grab off-centre keeps its offset; e.g. last
		// (100,100) and now (104,97) move it by (4,-3).
		if(selectedPointIndex!=-1){
			handleX+=x-lastPointerX;
			handleY+=y-lastPointerY;
			lastPointerX=x;
			lastPointerY=y;
			mapControl.repaint();
		}
	}

	@Override
	public void pointerPressed(int x, int y, int count, int id) {
		if(selectorActive){
			selector.pointerPressed(x, y, count, id);
		}
		
		// Recording the press makes the first drag delta start from here.
		this.lastPointerX=x;
		this.lastPointerY=y;		
	}

	@Override
	public void pointerReleased(int x, int y, int count, int id) {
		if(selectorActive){
			selector.pointerReleased(x, y, count, id);
			// The Selector's coordinates replace the raw release point for every test below.
			x=selector.getX();
			y=selector.getY();
			selectorActive=false;
		}
		// A release after a handle was picked commits it: the item takes the new position, the
		// handles are re-read, and the envelope and layer entry are updated before the pick is
		// cleared.
		if(selectedPointIndex!=-1){
			//编辑
			editItem.setControlPoint(displayTransformation, selectedPointIndex, handleX, handleY);
			controlPoints=editItem.getControlPoint(displayTransformation);
			editCosmetic.recalcEnvelope();
			cosmeticLayer.updateCosmetic(editCosmetic);
			selectedPointIndex=-1;
			selectorActive=true;
			mapControl.refresh();
			return;
		}
		
		if(controlPoints!=null){
			//选择控制点
			float t=App.getInstance().pressTolerance/2;
			selectedPointIndex=-1;
			int handleCount=controlPoints.length/2;
			for(int i=0;i<handleCount;i++){
				
				if(controlPoints[2*i]-t<x && x<controlPoints[2*i]+t
						&& controlPoints[2*i+1]-t<y && y <controlPoints[2*i+1]+t){
					selectedPointIndex=i;
					displayTransformation.fromMapPoint(controlPoints[2*i], controlPoints[2*i+1], scratchPoint);
					handleX=(int)controlPoints[2*i];
					handleY=(int)controlPoints[2*i+1];
					break;
				}
			}
			// After a handle is picked this returns without selecting again and leaves the
			// selector off, so the next drag moves the handle.
			if(selectedPointIndex!=-1){
				mapControl.repaint();
				return;
			}else{
				selectorActive=true;
			}
		}
		
		// Otherwise the release selects a cosmetic and the item in it; a cosmetic with no item
		// under the point clears the edit state.
		Cosmetic cosmetic=cosmeticLayer.selectCosmetic(displayTransformation, x, y);
		if(cosmetic!=null){
			CosmeticItem item=cosmetic.selectCosmeticItem(displayTransformation, x, y);
			if(item!=null){
				editCosmetic=cosmetic;
				editItem=item;
				controlPoints=item.getControlPoint(displayTransformation);
			}else{
				controlPoints=null;
				editCosmetic=null;
				editItem=null;
			}
			selectorActive=true;
		}
		mapControl.repaint();
	}

}
