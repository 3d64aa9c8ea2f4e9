/*
 * Circle cosmetic item, drawn filled or as a plain or dashed outline. Its centre x,y is an offset
 * from the parent's anchor on screen, and each method that changes the centre or radius rebuilds
 * the envelope. The edit tool reads two handles from getControlPoint, the centre and a radius
 * handle, and writes them back through setControlPoint. hitTest scores a point by its distance
 * from the outline. toBinary and fromBinary share one field order: a fixed 40-byte head followed
 * by four bytes per dash value.
 */
package cn.braverex.cosmetic;

import android.graphics.DashPathEffect;
import android.graphics.Paint.Cap;
import android.graphics.Paint.Join;
import android.graphics.Paint.Style;

import cn.braverex.gridgis.display.IDisplay;
import cn.braverex.gridgis.display.IDisplayTransformation;
import cn.braverex.gridgis.geometry.Arithmetic;
import cn.braverex.gridgis.util.Converter;
import cn.braverex.gridgis.util.SVGCircle;

import java.io.ByteArrayOutputStream;

public class CosmeticItemCircle extends CosmeticItem {

	private int color;
	private int paintType;
	private float radius;
	/**
	 * Set only by setControlPoint for handle 1 and not written by toBinary, so a loaded circle
	 * starts with it unset.
	 */
	private float radiusHandleX,radiusHandleY;
	private float strokeWidth;
	private Cap strokeCap;
	private Join strokeJoin;	
	private float[] dashPattern;
	private DashPathEffect dashPathEffect;
	
	/**
	 * Reused by every getControlPoint call, so a later call overwrites the array an earlier caller
	 * still holds.
	 */
	private double[] controlPointBuffer=new double[4];
	
	/**
	 * Empty circle for fromBinary to fill; type 2 marks a circle, where the ellipse uses 3.
	 */
	public CosmeticItemCircle(){
		super(0,0);
		type=2;
	}
	
	/**
	 * 构造函数
	 * @param x
	 * @param y
	 * @param radius
	 * @param paintType 绘图类型。0：实心；1：线框
	 * @param color
	 * @param strokeWidth 线宽
	 * @param strokeCap
	 * @param strokeJoin
	 */
	public CosmeticItemCircle(float x, float y,float radius, 
			int paintType,int color, float strokeWidth, Cap strokeCap, Join strokeJoin, float[] dashPattern) {
		super(x, y);
		type=2;
		this.radius=radius;
		this.paintType=paintType;
		this.color=color;
		this.strokeWidth=strokeWidth;
		this.strokeCap=strokeCap;
		this.strokeJoin=strokeJoin;
		this.dashPattern=dashPattern;
		// DashPathEffect needs an even interval count of at least two; the phase here is 1.
		if(dashPattern!=null){
			dashPathEffect=new DashPathEffect(dashPattern,1);
		}
		
		envelope.putCoords(x-radius, y-radius, x+radius, y+radius);
	}
	
	
	
	public CosmeticItemCircle(SVGCircle circle){
		this(circle.x,circle.y,circle.r,circle.paintType,circle.color,
				circle.strokeWidth,circle.strokeCap,circle.strokeJoin,circle.dash);
	}
	
	@Override
	public void draw(IDisplay display) {
		if(paintType==0){
			paint.setStyle(Style.FILL);
			paint.setColor(color);
			display.getCanvas().drawCircle(x, y, radius, paint);
		}else{
			// paint is inherited and the fill branch never sets cap, join or path effect, which is
			// why this branch puts them back after drawing.
			paint.setStyle(Style.STROKE);
			paint.setStrokeWidth(strokeWidth);
			paint.setStrokeCap(strokeCap);
			paint.setStrokeJoin(strokeJoin);
			if(dashPathEffect!=null){
				paint.setPathEffect(dashPathEffect);
			}
			paint.setColor(color);
			display.getCanvas().drawCircle(x, y, radius, paint);
			// Cap, join and dash are put back to BUTT, BEVEL and none after a stroked circle.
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
		
		// Fields are read in toBinary's order as little-endian values; the stored envelope is
		// taken as is, not derived from x, y and radius.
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
		
		radius=Converter.bytesToFloatLittleEndian(buffer, pos);
		pos+=4;
		
		paintType=buffer[pos];
		pos++;
		
		color=Converter.bytesToIntLittleEndian(buffer, pos);
		pos+=4;
		
		strokeWidth=Converter.bytesToFloatLittleEndian(buffer, pos);
		pos+=4;
		
		// A cap or join byte outside 0 to 2 leaves the current value unchanged.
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
		
		
		// With a zero count no dash values are read, and setDash rebuilds the effect from whatever
		// dashPattern already holds.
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
		// The result is the record length, not an end offset: 16 envelope bytes, 12 for x, y and
		// radius, 1 paint type, 4 color, 4 stroke width and 3 for cap, join and count make 40, so
		// two dash values give 48.
		pos=40+count*4;
		
		return pos;
	}	
	
	public int getColor() {
		return color;
	}
	
	@Override
	public double[] getControlPoint(IDisplayTransformation display) {
		// The anchor's screen position plus the centre offset gives handle 0; handle 1 is that
		// point plus the stored radius-handle offset.
		display.fromMapPoint(parent.getAnchorPoint(), point);
		float halfXLength=(float)(x+point.getX());
		float halfYLength=(float)(y+point.getY());
		controlPointBuffer[0]=halfXLength;
		controlPointBuffer[1]=halfYLength;
		// The radius handle is kept as its offset from the centre, so it follows a move, pan or
		// zoom. (0,0) marks an unset handle, which is then placed on the right edge. For example,
		// a centre at (100,50) with radius 20 gives (120,50).
		if(radiusHandleX==0 && radiusHandleY==0){
			radiusHandleX=radius;
			radiusHandleY=0;
		}
		controlPointBuffer[2]=halfXLength+radiusHandleX;
		controlPointBuffer[3]=halfYLength+radiusHandleY;
		return controlPointBuffer;
	}
	
	public float[] getDash() {
		return dashPattern;
	}
	
	public int getPaintType() {
		return paintType;
	}
	
	public float getRadius() {
		return radius;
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
		// The pointer is made relative to the anchor so it matches x and y; the score is the
		// distance from the outline, so radius 20 gives 5 for points 15 or 25 from the centre.
		display.fromMapPoint(parent.getAnchorPoint(), point);
		x=x-(float)point.getX();
		y=y-(float)point.getY();
		double distance= Arithmetic.Distance(this.x, this.y, x, y);
		return Math.abs(radius - distance);
	}
	
	@Override
	public void move(float deltaX, float deltaY) {
		x+=deltaX;
		y+=deltaY; 
		// setPosition also rebuilds the envelope around the new centre.
		setPosition(x, y);
	}

	public void setColor(int color) {
		this.color = color;
	}
	
	/**
	 * 编辑圆的外形
	 * @param display 
	 * @param pointIndex 0:位置控制点；1:半径控制点点
	 * @param x 
	 * @param y
	 */
	public void setControlPoint(IDisplayTransformation display, int pointIndex, float x, float y) {
		// Handle 0 moves the centre to the pointer. Handle 1 keeps the centre, sets the radius to
		// the pointer's distance and stores the offset; e.g. centre (100,50) and pointer (103,54)
		// give radius 5 and offset (3,4). Any other index changes nothing.
		display.fromMapPoint(parent.getAnchorPoint(), point);
		float halfXLength=x-(float)point.getX();
		float halfYLength=y-(float)point.getY();
		if(pointIndex==0){
			setPosition(halfXLength, halfYLength);
		}else if(pointIndex==1){
			float radius=(float)Arithmetic.Distance(this.x, this.y, halfXLength, halfYLength);
			setRadius(radius);	
			radiusHandleX=halfXLength-this.x;
			radiusHandleY=halfYLength-this.y;
		}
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
		envelope.putCoords(x-radius, y-radius, x+radius, y+radius);
	}
	
	public void setRadius(float radius) {
		this.radius = radius;
		envelope.putCoords(x-radius, y-radius, x+radius, y+radius);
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
	 * 顺序为envelope(xmin,ymin,xmax,ymax),x,y,radius,paintType,color,strokeWidth,strokeCap,strokeJoin,patternCount,dash数组
	 */
	public byte[] toBinary(){
		// paintType, cap, join and dash count go out as single bytes, keeping only their low eight
		// bits. Any cap other than ROUND or SQUARE, null included, is written as 0, and any join
		// other than MITER or ROUND is written as 0; these match fromBinary's switches. An
		// exception is printed and null returned.
		ByteArrayOutputStream out=new ByteArrayOutputStream();
		try {
			
			out.write(Converter.floatToBytes((float)envelope.getXMin()));
			out.write(Converter.floatToBytes((float)envelope.getYMin()));
			out.write(Converter.floatToBytes((float)envelope.getXMax()));
			out.write(Converter.floatToBytes((float)envelope.getYMax()));
			
			out.write(Converter.floatToBytes(x));
			out.write(Converter.floatToBytes(y));
			
			out.write(Converter.floatToBytes(radius));
			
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
