/*
 * Makes one geometry or a set of geometries flash on the map for a fixed number of timer ticks.
 * Each constructor copies the caller's symbol into a new symbol of the same kind, keeping only
 * size, width, angle, offsets, style or picture, so recoloring never changes the caller's symbol.
 * The timer calls run, which picks the next flash color from the map control, flips the visible
 * flag and asks for a repaint. The map's paint then calls draw with its canvas; draw points the
 * shared display at that canvas for a moment and renders through drawGeometry. The remainingBlinks
 * countdown stops both the timer and the drawing.
 */
package cn.braverex.gridgis.controls;

import android.graphics.Canvas;

import cn.braverex.gridgis.display.Display;
import cn.braverex.gridgis.display.FillSymbol;
import cn.braverex.gridgis.display.IDisplay;
import cn.braverex.gridgis.display.IFillSymbol;
import cn.braverex.gridgis.display.ILineSymbol;
import cn.braverex.gridgis.display.IMarkerSymbol;
import cn.braverex.gridgis.display.IPictureMarkerSymbol;
import cn.braverex.gridgis.display.ISimpleLineSymbol;
import cn.braverex.gridgis.display.ISymbol;
import cn.braverex.gridgis.display.LineSymbol;
import cn.braverex.gridgis.display.MarkerSymbol;
import cn.braverex.gridgis.display.MultiLayerSymbol;
import cn.braverex.gridgis.display.PictureMarkerSymbol;
import cn.braverex.gridgis.display.SimpleLineSymbol;
import cn.braverex.gridgis.geometry.IGeometry;

import java.util.TimerTask;
import java.util.Vector;

/**
 * Works in one of three modes set by the constructor: a single geometry, several geometries
 * sharing one symbol (geometryList), or parallel geometry, symbol and color lists (geometries,
 * symbols, colors).
 */
final class BlinkTask extends TimerTask {
	
		private IGeometry geometry;
		/**
		 * Set only by the symbol-list constructor and read by the same index as symbols and
		 * colors, so all three must stay the same length.
		 */
		private Vector geometries;
		/**
		 * Non-null only in the shared-symbol mode; drawGeometry tests it to decide between drawing
		 * one geometry or every list entry with the same symbol.
		 */
		private Vector geometryList;
		private Vector symbols;
		private Vector colors = new Vector();
		private ISymbol symbol;
		private int geometryType;
		private IDisplay display;
		private int color;
		private MapControl mapControl;
		/**
		 * Flipped on each tick after the color is chosen, so at draw time it holds the opposite of
		 * the value that chose currentColor; picture markers use it to pick the normal or reversed
		 * image.
		 */
		private boolean visible = true;
		/**
		 * Stays 0 until the first tick, so a draw before then renders with color 0.
		 */
		private int currentColor;
		/**
		 * Starts at 10 in every constructor; run decrements first, so the tenth tick cancels the
		 * timer and leaves 0, after which draw returns at once.
		 */
		byte remainingBlinks;
		
		/**
		 * The symbol must match the geometry's type group, or the casts below throw
		 * ClassCastException; a type code not listed leaves the symbol field null. The display
		 * comes from the last parameter.
		 */
		BlinkTask(MapControl mapControl ,IGeometry geometry, ISymbol symbol,MapControl mapMapControl){
			this.mapControl = mapMapControl;
			display = this.mapControl.getDisplay();
			remainingBlinks = 10;
			this.geometry = geometry;
			geometryType = geometry.getGeometryType();

			geometries = null;
			symbols = null;
			switch(geometryType){
				case 1:
				case 8:
					 // point geometries
					 IMarkerSymbol markerSymbol = (IMarkerSymbol)symbol;
					 if(symbol instanceof IPictureMarkerSymbol){
						 IPictureMarkerSymbol picSymbol = (IPictureMarkerSymbol)symbol;
						 // Only shape properties are copied; the caller's color is kept in the
						 // color field and the copy is recolored on each draw.
						 this.symbol = new PictureMarkerSymbol(markerSymbol.getSize(),markerSymbol.getAngle(),0,markerSymbol.getXOffset(),markerSymbol.getYOffset(),picSymbol.getPicture());
					 }else{
						 this.symbol = new MarkerSymbol(markerSymbol.getSize(),markerSymbol.getAngle(),0,markerSymbol.getXOffset(),markerSymbol.getYOffset());
					 }
					 color = markerSymbol.getColor();
					 break;
				case 12:    
				case 3:
				case 4:
					 // line geometries
					 ILineSymbol lineSymbol = (ILineSymbol)symbol;
					 if(symbol instanceof ISimpleLineSymbol){
						 ISimpleLineSymbol simpleSymbol = (ISimpleLineSymbol)symbol;
						 this.symbol = new SimpleLineSymbol(lineSymbol.getWidth(),0,simpleSymbol.getStyle(),simpleSymbol.getColor2());
					 }else{
						 this.symbol = new LineSymbol(lineSymbol.getWidth(),0);
					 }
					 color = lineSymbol.getColor();
					 break;
				case 10:  
				case 5:
					 // area geometries
					 IFillSymbol fillSymbol = (IFillSymbol)symbol;
					 // Areas get a new fill whose outline copies only the original outline width.
					 this.symbol = new FillSymbol(0,new LineSymbol(fillSymbol.getOutline().getWidth(),0));
					 color = fillSymbol.getColor();
					 break;
				default:; 
			}
		}
		
		/**
		 * Every geometry in the list is drawn with one symbol chosen by the first element's type,
		 * so the list should hold one type group; an empty Vector makes elementAt(0) throw
		 * ArrayIndexOutOfBoundsException.
		 */
		BlinkTask(MapControl mapControl , Vector geometryList, ISymbol symbol,MapControl mapMapControl){
			this.mapControl = mapMapControl;
			display = this.mapControl.getDisplay();
			remainingBlinks = 10;
			this.geometryList = geometryList;
			geometries = null;
			symbols = null;
			geometry = (IGeometry) geometryList.elementAt(0);   //多选元素后 用集合显示
			geometryType = geometry.getGeometryType();
			switch(geometryType){
				case 1:
				case 8:
					 IMarkerSymbol markerSymbol = (IMarkerSymbol)symbol;
					 if(symbol instanceof IPictureMarkerSymbol){
						 IPictureMarkerSymbol picSymbol = (IPictureMarkerSymbol)symbol;
						 this.symbol = new PictureMarkerSymbol(markerSymbol.getSize(),markerSymbol.getAngle(),0,markerSymbol.getXOffset(),markerSymbol.getYOffset(),picSymbol.getPicture());
					 }else{
						 this.symbol = new MarkerSymbol(markerSymbol.getSize(),markerSymbol.getAngle(),0,markerSymbol.getXOffset(),markerSymbol.getYOffset());
					 }
					 color = markerSymbol.getColor();
					 break;
				case 12:    
				case 3:
				case 4:
					 ILineSymbol lineSymbol = (ILineSymbol)symbol;
					 if(symbol instanceof ISimpleLineSymbol){
						 ISimpleLineSymbol simpleSymbol = (ISimpleLineSymbol)symbol;
						 this.symbol = new SimpleLineSymbol(lineSymbol.getWidth(),0,simpleSymbol.getStyle(),simpleSymbol.getColor2());
					 }else{
						 this.symbol = new LineSymbol(lineSymbol.getWidth(),0);
					 }
					 color = lineSymbol.getColor();
					 break;
				case 10:  
				case 5:
					 IFillSymbol fillSymbol = (IFillSymbol)symbol;
					 this.symbol = new FillSymbol(0,new LineSymbol(fillSymbol.getOutline().getWidth(),0));
					 color = fillSymbol.getColor();
					 break;
				default:;
			}
		}
		
		/**
		 * Starts with visible false, so the first tick takes flashColor2 instead of flashColor.
		 * symbolList needs at least as many entries as geometryList, and geometryList stays null
		 * so each entry takes the single-geometry branch of drawGeometry.
		 */
		BlinkTask(MapControl mapControl,Vector geometryList,Vector symbolList,MapControl mapMapControl){
			visible = false;
			remainingBlinks = 10;
			this.geometryList = null;
			geometries = geometryList;
			symbols = new Vector();
			int num = geometries.size();
			this.mapControl = mapMapControl;
			display = this.mapControl.getDisplay();
			for(int i=0; i<num; i++){
				geometry = (IGeometry) geometryList.get(i);
				geometryType = geometry.getGeometryType();
				ISymbol symbol = (ISymbol) symbolList.get(i);
				// The field first holds the symbol as passed, so the picture and simple-line tests
				// below look at it, while size, width, angle and offsets come from layer 0 when it
				// is a MultiLayerSymbol.
				this.symbol = symbol;
				switch(geometryType){
				case 1:
				case 8:
					 if(symbol instanceof MultiLayerSymbol)
						symbol = ((MultiLayerSymbol)symbol).getSymbol(0);
					 IMarkerSymbol markerSymbol = (IMarkerSymbol)symbol;
					 if(this.symbol instanceof IPictureMarkerSymbol){
						 IPictureMarkerSymbol picSymbol = (IPictureMarkerSymbol)this.symbol;
						 this.symbol = new PictureMarkerSymbol(markerSymbol.getSize(),markerSymbol.getAngle(),0,markerSymbol.getXOffset(),markerSymbol.getYOffset(),picSymbol.getPicture());
					 }else{
						 this.symbol = new MarkerSymbol(markerSymbol.getSize(),markerSymbol.getAngle(),0,markerSymbol.getXOffset(),markerSymbol.getYOffset());
					 }
					 break;
				case 12:    
				case 3:
				case 4:
					 if(symbol instanceof MultiLayerSymbol)
							symbol = ((MultiLayerSymbol)symbol).getSymbol(0);
					 ILineSymbol lineSymbol = (ILineSymbol)symbol;
					 if(this.symbol instanceof ISimpleLineSymbol){
						 ISimpleLineSymbol simpleSymbol = (ISimpleLineSymbol)this.symbol;
						 this.symbol = new SimpleLineSymbol(lineSymbol.getWidth(),0,simpleSymbol.getStyle(),simpleSymbol.getColor2());
					 }else{
						 this.symbol = new LineSymbol(lineSymbol.getWidth(),0);
					 }
					 break;
				case 10:  
				case 5:
					 if(symbol instanceof MultiLayerSymbol)
							symbol = ((MultiLayerSymbol)symbol).getSymbol(0);
					 IFillSymbol fillSymbol = (IFillSymbol)symbol;
					 this.symbol = new FillSymbol(0,new LineSymbol(fillSymbol.getOutline().getWidth(),0));
					 break;
				default:
					 // kept with its own symbol so that later geometries keep theirs; it is not drawn
					 break;
				}
				// Added in step with symbols, so index i of colors, symbols and geometries refers
				// to the same entry.
				colors.add(color);
				symbols.add(this.symbol);
			}
		}
		
		/**
		 * Recolors the task's own symbol copy in place, then draws through the shared display.
		 * Picture markers ignore color and are drawn even for -1, using the normal image when
		 * visible is true and the reversed image otherwise.
		 */
		private void drawGeometry(int currentColor,IGeometry geometry,ISymbol symbol,int color) {
			// -1 restores the original state without drawing
			if(currentColor==-1){
				visible = true;
			}else{
				color = currentColor;
			}
			int i = 0;
			if(geometryList == null){
				switch(geometry.getGeometryType()){
					case 1:
					case 8:
						 IMarkerSymbol markerSymbol = (IMarkerSymbol)symbol;
						 if(markerSymbol instanceof PictureMarkerSymbol){
							 IPictureMarkerSymbol picSymbol = (IPictureMarkerSymbol)symbol;
							 // Trace: the first tick with visible true picks flashColor and sets
							 // visible false, so the next draw shows the reversed picture; the
							 // second tick picks flashColor2 and sets visible true, and the normal
							 // picture comes back.
							 if(visible)
								 display.DrawImagePoint(geometry,picSymbol.getPicture());
							 else
								 display.DrawImagePoint(geometry,picSymbol.getReversePicture());
							 break;
						 }
						 // Color is set even for -1, so the copy gets the passed color back, but
						 // nothing is drawn.
						 markerSymbol.setColor(color);
						 if(currentColor!=-1)
							 display.DrawPoint(geometry,markerSymbol);
						 break;
					case 12:    
					case 3:
					case 4:
						 ILineSymbol lineSymbol = (ILineSymbol)symbol;
						 lineSymbol.setColor(color);
						 if(currentColor!=-1){
							 // SimpleLineSymbol gets its own draw call so its style and second
							 // color are used.
							 if(lineSymbol instanceof SimpleLineSymbol)
								display.DrawSimpleline(geometry,(ISimpleLineSymbol)lineSymbol);
							 else
								display.DrawPolyline(geometry,lineSymbol);
						 }
						 break;
					case 10:  
					case 5:
						 IFillSymbol fillSymbol = (IFillSymbol)symbol;
						 fillSymbol.setColor(color);
						 fillSymbol.getOutline().setColor(color);
						 if(currentColor!=-1){
							 display.DrawPolygon(geometry,fillSymbol);	
						 }
						 break;
					default:; 
				}
			}
			else{
				// Same cases as the single-geometry branch, repeated for every geometryList entry
				// with one shared symbol.
				switch(geometry.getGeometryType()){
					case 1:
					case 8:
						 IMarkerSymbol markerSymbol = (IMarkerSymbol)symbol;
						 if(markerSymbol instanceof PictureMarkerSymbol){
							 IPictureMarkerSymbol picSymbol = (IPictureMarkerSymbol)symbol;
							 if(visible){
								 for(i = 0; i < geometryList.size(); i++)   //绘制多个符号
									 display.DrawImagePoint((IGeometry) geometryList.elementAt(i),picSymbol.getPicture());
							 }
							 else{
								 for(i = 0; i < geometryList.size(); i++)
									 display.DrawImagePoint((IGeometry) geometryList.elementAt(i),picSymbol.getReversePicture());
							 }
							 break;
						 }
						 markerSymbol.setColor(color);
						 if(currentColor!=-1)
							 for(i = 0; i < geometryList.size(); i++){
									display.DrawPoint((IGeometry) geometryList.elementAt(i),markerSymbol);
							 }
						 break;
					case 12:    
					case 3:
					case 4:
						 ILineSymbol lineSymbol = (ILineSymbol)symbol;
						 lineSymbol.setColor(color);
						 if(currentColor!=-1){
							 if(lineSymbol instanceof SimpleLineSymbol)
								for(i = 0; i < geometryList.size(); i++){
									display.DrawSimpleline((IGeometry) geometryList.elementAt(i),(ISimpleLineSymbol)lineSymbol);
								}
							 else
								for(i = 0; i < geometryList.size(); i++){
									display.DrawPolyline((IGeometry) geometryList.elementAt(i),lineSymbol);
								}
						 }
						 break;
					case 10:  
					case 5:
						 IFillSymbol fillSymbol = (IFillSymbol)symbol;
						 fillSymbol.setColor(color);
						 fillSymbol.getOutline().setColor(color);
						 if(currentColor!=-1){
							for(i=0; i<geometryList.size(); i++){
								display.DrawPolygon((IGeometry) geometryList.elementAt(i),fillSymbol);
							}
						 }
						 break;
					default:; 
				}
			}
		}

		/**
		 * The display's previous canvas is saved and restored so that drawing on the given canvas
		 * does not redirect later display calls; the cast means getDisplay must return a Display.
		 */
		public void draw(Canvas canvas) {
			if(remainingBlinks == 0)
				return;
			Canvas previousCanvas = mapControl.getDisplay().getCanvas();
			((Display)mapControl.getDisplay()).setCanvas(canvas);
			if(symbols != null){
				int num = symbols.size();
				for(int i=0; i<num; i++){
					// Each colors entry is unboxed from Integer; geometries, symbols and colors
					// are read at the same index i.
					drawGeometry(currentColor,(IGeometry)geometries.get(i), (ISymbol)symbols.get(i),(Integer)colors.get(i));
				}
			}
			else
				drawGeometry(currentColor,geometry,symbol,color);
			((Display)mapControl.getDisplay()).setCanvas(previousCanvas);
				
		}
		
		@Override
		public boolean cancel() {
			return super.cancel();
		}


		/**
		 * Called from the timer's thread. Canceling at zero only stops later runs; this last run
		 * still flips the flag and asks for a repaint, and that repaint draws nothing because the
		 * count is 0.
		 */
		@Override
		public void run() {
			--remainingBlinks;
			if(remainingBlinks == 0){
				cancel();
			}
			// The color is chosen from visible before the flip: true gives flashColor and false
			// gives flashColor2, so successive ticks alternate between the two.
			currentColor = 0;
			if(visible)
				currentColor = mapControl.flashColor;
			else
				currentColor = mapControl.flashColor2;
			this.visible = !this.visible;
			mapControl.repaint();
		}

	}
