/*
 * Ellipse cosmetic item, drawn filled or outlined into a RectF. bounds is kept equal to the
 * envelope, the centre x,y plus and minus radiusX and radiusY, by each position or radius setter,
 * by move and by fromBinary. It offers no handles and a hit score that ignores the point, so the
 * edit tool gets nothing to drag on it. toBinary and fromBinary share one field order: a fixed
 * 44-byte head plus four bytes per dash value.
 */
package cn.braverex.cosmetic;

import android.graphics.DashPathEffect;
import android.graphics.Paint.Cap;
import android.graphics.Paint.Join;
import android.graphics.Paint.Style;
import android.graphics.RectF;

import cn.braverex.gridgis.display.IDisplay;
import cn.braverex.gridgis.display.IDisplayTransformation;
import cn.braverex.gridgis.util.Converter;
import cn.braverex.gridgis.util.SVGEllipse;

import java.io.ByteArrayOutputStream;

public class CosmeticItemEllipse extends CosmeticItem {

	private int color;
	private int paintType;
	private float radiusX, radiusY;
	private float strokeWidth;
	private Cap strokeCap;
	private Join strokeJoin;	
	private float[] dashPattern;
	private DashPathEffect dashPathEffect;
	/**
	 * The same rectangle as the envelope, kept as a RectF for drawOval; draw, move, setPosition
	 * and the radius setters need it set by a full constructor or fromBinary first.
	 */
	private RectF bounds;
	
	/**
	 * Empty ellipse for fromBinary to fill; type 3 marks an ellipse, where the circle uses 2.
	 */
	public CosmeticItemEllipse(){
		super(0,0);
		type=3;
	}
	
	/**
	 * 构造函数
	 * @param x
	 * @param y
	 * @param rx 
	 * @param ry
	 * @param paintType 绘图类型。0：实心；1：线框
	 * @param color
	 * @param strokeWidth 线宽
	 * @param strokeCap
	 * @param strokeJoin
	 */
	public CosmeticItemEllipse(float x, float y, float rx, float ry,
			int paintType,int color, float strokeWidth,Cap strokeCap, Join strokeJoin, float[] dashPattern) {
		super(x, y);
		type=3;
		this.radiusX=rx;
		this.radiusY=ry;
		this.paintType=paintType;
		this.color=color;
		this.strokeWidth=strokeWidth;
		this.strokeCap=strokeCap;
		this.strokeJoin=strokeJoin;
		this.dashPattern=dashPattern;
		// DashPathEffect needs an even interval count of at least two; the phase here is 1.
		if(dashPattern!=null){
			dashPathEffect=new DashPathEffect(dashPattern, 1);
		}
		
		envelope.putCoords(x-rx, y-ry, x+rx, y+ry);
		// bounds is created here, or by fromBinary after the no-argument constructor.
		bounds=new RectF();
		bounds.set(x-rx, y-ry, x+rx, y+ry);
	}
	
	
	public CosmeticItemEllipse(SVGEllipse ellipse) {
		this(ellipse.x,ellipse.y,ellipse.rx,ellipse.ry,ellipse.paintType,ellipse.color,ellipse.strokeWidth,
				ellipse.strokeCap, ellipse.strokeJoin, ellipse.dash);
	}


	@Override
	public void draw(IDisplay display) {
		if(paintType==0){
			//只填充，不用绘制外沿。
			paint.setStyle(Style.FILL);
			paint.setColor(color);
			display.getCanvas().drawOval(bounds, paint);
		}else{
			// Stroke settings go on the inherited paint only for this draw and are reset
			// afterwards, because the fill branch never clears them.
			paint.setStyle(Style.STROKE);
			paint.setStrokeWidth(strokeWidth);
			paint.setStrokeCap(strokeCap);
			paint.setStrokeJoin(strokeJoin);
			if(dashPathEffect!=null){
				paint.setPathEffect(dashPathEffect);
			}
			paint.setColor(color);
			display.getCanvas().drawOval(bounds, paint);
			// Cap, join and dash are restored after a stroked ellipse.
			paint.setStrokeCap(Cap.BUTT);
			paint.setStrokeJoin(Join.BEVEL);
			paint.setPathEffect(null);
		}		
	}
	
	/**
	 * @param buffer
	 * @param start
	 * @return The length of the cosmetic item
	 */
	public int fromBinary(byte[] buffer, int start){
		int pos=start;
		
		// Read in toBinary's order as little-endian values; the stored envelope is taken as is
		// rather than derived from the radii.
		envelope.setXMin(Converter.bytesToFloatLittleEndian(buffer, pos));
		pos+=4;
		envelope.setYMin(Converter.bytesToFloatLittleEndian(buffer, pos));
		pos+=4;
		envelope.setXMax(Converter.bytesToFloatLittleEndian(buffer, pos));
		pos+=4;
		envelope.setYMax(Converter.bytesToFloatLittleEndian(buffer, pos));
		pos+=4;
		
		x=Converter.bytesToFloatLittleEndian(buffer, pos);
		pos+=4;
		
		y=Converter.bytesToFloatLittleEndian(buffer, pos);
		pos+=4;
		
		radiusX=Converter.bytesToFloatLittleEndian(buffer, pos);
		pos+=4;
		
		radiusY=Converter.bytesToFloatLittleEndian(buffer, pos);
		pos+=4;
		
		paintType=buffer[pos];
		pos++;
		
		color=Converter.bytesToIntLittleEndian(buffer, pos);
		pos+=4;
		
		strokeWidth=Converter.bytesToFloatLittleEndian(buffer, pos);
		pos+=4;
		
		// A cap or join byte outside 0 to 2 keeps the current value.
		switch (buffer[pos]) {
		case 0:
			strokeCap=Cap.BUTT;
			break;
		case 1:
			strokeCap=Cap.ROUND;
			break;
		case 2:
			strokeCap=Cap.SQUARE;
			break;
		}
		pos++;
		
		switch (buffer[pos]) {
		case 0:
			strokeJoin=Join.BEVEL;
			break;
		case 1:
			strokeJoin=Join.MITER;
			break;
		case 2:
			strokeJoin=Join.ROUND;
			break;
		}
		pos++;

		
		// With a zero count no dash values are read, and setDash reuses whatever dashPattern
		// already holds.
		int count=buffer[pos];
		pos++;
		if(count>0){
			dashPattern=new float[count];
			for(int i=0;i<count;i++){
				dashPattern[i]=Converter.bytesToFloatLittleEndian(buffer, pos);
				pos+=4;
			}
		}
		
		setDash(dashPattern);
		// bounds is rebuilt from the loaded centre and radii, which also creates it for an ellipse
		// made by the no-argument constructor.
		bounds=new RectF(x-radiusX, y-radiusY, x+radiusX, y+radiusY);
		// Returns the record length, not an end offset: 16 envelope bytes, 16 for x, y and both
		// radii, 1 paint type, 4 color, 4 stroke width and 3 for cap, join and count make 44, so
		// three dash values give 56.
		pos=44+count*4;
		
		return pos;
	}
	
	public int getColor() {
		return color;
	}
	
	@Override
	public double[] getControlPoint(IDisplayTransformation display) {
		// No handles: the edit tool gets null here and skips its handle test.
		return null;
	}
	
	public float[] getDash() {
		return dashPattern;
	}

	public int getPaintType() {
		return paintType;
	}

	public float getRx() {
		return radiusX;
	}

	public float getRy() {
		return radiusY;
	}
	
	public Cap getStrokeCap() {
		return strokeCap;
	}
	
	public Join getStrokeJoin() {
		return strokeJoin;
	}
	
	public float getStrokeWidth() {
		return strokeWidth;
	}
	
	@Override
	public double hitTest(IDisplayTransformation display, float x, float y) {		
		// A fixed 1000 whatever the point, so every position scores the same.
		return 1000;
	}
	
	@Override
	public void move(float deltaX, float deltaY) {
		// Envelope and bounds are rebuilt directly after super.setPosition, the same result as
		// calling this class's setPosition.
		x+=deltaX;
		y+=deltaY; 
		super.setPosition(x, y);
		envelope.putCoords(x-radiusX, y-radiusY, x+radiusX, y+radiusY);
		bounds.set(x-radiusX, y-radiusY, x+radiusX, y+radiusY);
	}
	
	public void setColor(int color) {
		this.color = color;
	}
	
	// 椭圆不支持控制点编辑
	public void setControlPoint(IDisplayTransformation display, int pointIndex, float x, float y) {
	}
	
	/**
	 * Null clears the dash effect, so the next stroked draw is solid.
	 */
	public void setDash(float[] dashPattern) {
		this.dashPattern = dashPattern;		
		if(dashPattern!=null){
			dashPathEffect=new DashPathEffect(dashPattern, 1);
		}else{
			dashPathEffect=null;
		}
	}
	
	public void setPaintType(int paintType) {
		this.paintType = paintType;
	}
	
	@Override
	public void setPosition(float x, float y) {
		super.setPosition(x, y);
		envelope.putCoords(x-radiusX, y-radiusY, x+radiusX, y+radiusY);
		bounds.set(x-radiusX, y-radiusY, x+radiusX, y+radiusY);
	}
	
	public void setRx(float rx) {
		// Each radius setter rebuilds envelope and bounds around the current centre; centre
		// (10,10) with rx 4 and ry 2 gives (6,8) to (14,12).
		this.radiusX = rx;
		envelope.putCoords(x-radiusX, y-radiusY, x+radiusX, y+radiusY);
		bounds.set(x-radiusX, y-radiusY, x+radiusX, y+radiusY);
	}

	public void setRy(float ry) {
		this.radiusY = ry;
		envelope.putCoords(x-radiusX, y-radiusY, x+radiusX, y+radiusY);
		bounds.set(x-radiusX, y-radiusY, x+radiusX, y+radiusY);
	}
	
	public void setStrokeCap(Cap strokeCap) {
		this.strokeCap = strokeCap;
	}
	
	public void setStrokeJoin(Join strokeJoin) {
		this.strokeJoin = strokeJoin;
	}
	
	public void setStrokeWidth(float strokeWidth) {
		this.strokeWidth = strokeWidth;
	}
	
	/**
	 * 顺序为envelope(xmin,ymin,xmax,ymax),x,y,radiusX,radiusY,paintType,color,strokeWidth,strokeCap,strokeJoin,patternCount,dash数组
	 */
	public byte[] toBinary(){
		// paintType, cap, join and dash count go out as single bytes. A cap other than ROUND or
		// SQUARE, or a join other than MITER or ROUND, null included, is written as 0 to match
		// fromBinary. An exception is printed and null returned.
		ByteArrayOutputStream out=new ByteArrayOutputStream();
		try {
			
			out.write(Converter.floatToBytes((float)envelope.getXMin()));
			out.write(Converter.floatToBytes((float)envelope.getYMin()));
			out.write(Converter.floatToBytes((float)envelope.getXMax()));
			out.write(Converter.floatToBytes((float)envelope.getYMax()));
			
			out.write(Converter.floatToBytes(x));
			out.write(Converter.floatToBytes(y));
			
			out.write(Converter.floatToBytes(radiusX));
			out.write(Converter.floatToBytes(radiusY));
			
			out.write(paintType);
			out.write(Converter.intToBytes(color));
			out.write(Converter.floatToBytes(strokeWidth));
			
			int strokeCap=0;
			if(this.strokeCap==Cap.ROUND){
				strokeCap=1;
			}else if(this.strokeCap==Cap.SQUARE){
				strokeCap=2;
			}
			
			int strokeJoin=0;
			if(this.strokeJoin==Join.MITER){
				strokeJoin=1;
			}else if(this.strokeJoin==Join.ROUND){
				strokeJoin=2;
			}
			out.write(strokeCap);
			out.write(strokeJoin);
			
			if(dashPattern!=null){
				out.write(dashPattern.length);
				for(int i=0;i<dashPattern.length;i++){
					out.write(Converter.floatToBytes(dashPattern[i]));
				}
			}else{
				out.write(0);
			}
						
			return out.toByteArray();
		} catch (Exception e) {
			e.printStackTrace();
		}  
		
		return null;
	}
}
