/*
 * Holds one rectangle or rounded rectangle, positioned by x and y relative to its parent's anchor,
 * drawn either filled or stroked on the display canvas. It can be built from explicit values, from
 * an SVGRect, or by reading the binary record that toBinary writes. getControlPoint turns the four
 * corners into screen coordinates, and setControlPoint maps a dragged corner back to x, y, width
 * and height. hitTest measures against the same corners. Every change to position or size rewrites
 * the envelope so that it stays equal to (x, y, x+width, y+height).
 */
package cn.braverex.cosmetic;

import android.graphics.Canvas;
import android.graphics.DashPathEffect;
import android.graphics.Paint.Cap;
import android.graphics.Paint.Join;
import android.graphics.Paint.Style;
import android.graphics.RectF;

import cn.braverex.gridgis.display.IDisplay;
import cn.braverex.gridgis.display.IDisplayTransformation;
import cn.braverex.gridgis.geometry.Arithmetic;
import cn.braverex.gridgis.geometry.LineString;
import cn.braverex.gridgis.util.Converter;
import cn.braverex.gridgis.util.SVGRect;

import java.io.ByteArrayOutputStream;

/**
 * 矩形（填充，边框样式）。 同圆角矩形
 */
public class CosmeticItemRect extends CosmeticItem{
	
	/**
	 * Shared output buffer for the four corners as x,y pairs: top-left, top-right, bottom-right,
	 * bottom-left. It is refilled in place on every call, and hitTest reads it straight after
	 * getControlPoint fills it.
	 */
	private double[] controlPoints = new double[8];
	private float width;
	private float height;
	private float rx;
	private float ry;
	/**
	 * 0 means a filled shape; any other value means a stroked outline that uses the stroke fields
	 * below.
	 */
	private int paintType;
	private int color;
	private float strokeWidth;
	private Cap strokeCap;
	private Join strokeJoin;
	/**
	 * dash and dashEffect are kept in step by the constructor and setDash: the effect is non-null
	 * exactly when the dash array is.
	 */
	private float[] dash;
	private DashPathEffect dashEffect;
	
	public CosmeticItemRect()
	{
		super(0f, 0f);
		// Type code 0 marks this class; CosmeticItemSvg uses 6.
		this.type=0;
	}
	
	public CosmeticItemRect(float x,float y,float width,float height,float rx,float ry,int paintType,
			int color,float strokeWidth,Cap strokeCap,Join strokeJoin,float[] dash)
	{
		super(x, y);
		
		type=0;
		this.width=width;
		this.height=height;
		this.rx=rx;
		this.ry=ry;
		this.paintType=paintType;
		this.color=color;
		this.strokeWidth=strokeWidth;
		this.strokeCap=strokeCap;
		this.strokeJoin=strokeJoin;
		this.dash=dash;
		// The dash intervals become a path effect with phase 1, built once here rather than on
		// each draw.
		if(this.dash!=null)
			dashEffect=new DashPathEffect(dash, 1f);
		
		// Arguments are xmin, ymin, xmax, ymax, so the envelope matches the drawn rectangle.
		envelope.putCoords(x, y, x+width, y+height);
	}
	
	public CosmeticItemRect(SVGRect svgRect)
	{
		this(svgRect.x,svgRect.y,svgRect.width,svgRect.height,svgRect.rx,svgRect.ry,
				svgRect.paintType,svgRect.color,svgRect.strokeWidth,svgRect.strokeCap,
				svgRect.strokeJoin,svgRect.dash);
	}

	@Override
	public void draw(IDisplay display) {
		
		// paint is inherited and reused by every draw, so each branch sets every style value it
		// depends on before drawing.
		if(paintType==0)
		{
			paint.setStyle(Style.FILL);
			paint.setColor(color);
			
			// Only when both radii are zero are the corners square.
			if(rx==0&&ry==0)
			{
				display.getCanvas().drawRect(x, y, x+width, y+height, paint);
			}
			else
			{
				Canvas canvas=display.getCanvas();
				RectF rect=new RectF(x, y, x+width, y+height);
				// When one radius is zero the other is used for both, so rx=0, ry=5 draws 5 by 5
				// corners, as SVG does.
				canvas.drawRoundRect(rect, 
						rx==0?ry:rx, 
						ry==0?rx:ry, paint);
			}
		}
		else
		{
			// Cap, join and dash are set only here, so the fill branch never depends on them.
			paint.setStyle(Style.STROKE);
			paint.setStrokeWidth(strokeWidth);
			paint.setStrokeCap(strokeCap);
			paint.setStrokeJoin(strokeJoin);
			if(dashEffect!=null)
				paint.setPathEffect(dashEffect);
			paint.setColor(color);
			
			if(rx==0&&ry==0)
			{
				display.getCanvas().drawRect(x, y, x+width, y+height, paint);
			}
			else
			{
				Canvas canvas=display.getCanvas();
				RectF rect=new RectF(x, y, x+width, y+height);
				canvas.drawRoundRect(rect, 
						rx==0?ry:rx, 
						ry==0?rx:ry, paint);
			}
			
			//恢复
			paint.setStrokeCap(Cap.BUTT);
			// Without this reset, the dash effect and cap left on the shared paint would be
			// applied to whatever is drawn next with it.
			paint.setStrokeJoin(Join.BEVEL);
			paint.setPathEffect(null);
		}
		
	}

	/*
	 * envelope,x,y,width,height,paintType,color，
	 * strokeWidth,strokeCap,strokeJoin,dash,rx,ry
	 */
	@Override
	public int fromBinary(byte[] buffer, int start) {
		// Fixed layout: sixteen bytes of envelope, sixteen of x, y, width and height, then
		// paintType as one byte, color, strokeWidth, one byte each for cap and join, a dash count
		// byte, 4 bytes per dash value, then rx and ry. All floats and ints are read
		// little-endian.
		int c=start;
		envelope.setXMin(Converter.bytesToFloatLittleEndian(buffer, c));
		c+=4;
		envelope.setYMin(Converter.bytesToFloatLittleEndian(buffer, c));
		c+=4;
		envelope.setXMax(Converter.bytesToFloatLittleEndian(buffer, c));
		c+=4;
		envelope.setYMax(Converter.bytesToFloatLittleEndian(buffer, c));
		c+=4;
		
		x=Converter.bytesToFloatLittleEndian(buffer, c);
		c+=4;
		y=Converter.bytesToFloatLittleEndian(buffer, c);
		c+=4;
		width=Converter.bytesToFloatLittleEndian(buffer, c);
		c+=4;
		height=Converter.bytesToFloatLittleEndian(buffer, c);
		c+=4;
		
		// The byte is signed, so only values 0 to 127 come back as they were written.
		paintType=buffer[c++];
		color=Converter.bytesToIntLittleEndian(buffer, c);
		c+=4;
		strokeWidth=Converter.bytesToFloatLittleEndian(buffer, c);
		c+=4;
		// The codes mirror toBinary: 0 BUTT, 1 ROUND, 2 SQUARE. Any other code leaves strokeCap
		// unchanged, and the join switch below does the same with BEVEL, MITER and ROUND.
		switch (buffer[c++]&0xff) {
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
		switch (buffer[c++]&0xff) {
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
		
		// The count is a single signed byte; a value of zero or below reads no dash values.
		int n=buffer[c++];
		if(n>0)
		{
			dash=new float[n];
			for (int i = 0; i < n; i++) {
				dash[i]=Converter.bytesToFloatLittleEndian(buffer, c);
				c+=4;
			}
		}
		// Routed through setDash so that dashEffect is rebuilt from the value just read.
		setDash(dash);
		rx=Converter.bytesToFloatLittleEndian(buffer, c);
		c+=4;
		ry=Converter.bytesToFloatLittleEndian(buffer, c);
		// Bytes consumed: 16+16+1+4+4+1+1+1+4+4 gives 52 fixed bytes, plus 4 per dash value, so
		// two dash values give 60.
		return 52+(n<<2);
	}

	public int getColor() {
		return color;
	}

	@Override
	public double[] getControlPoint(IDisplayTransformation transformation) {
		// The parent's anchor is converted from map to screen coordinates into the inherited
		// point, and x and y are treated as screen offsets from it.
		transformation.fromMapPoint(parent.getAnchorPoint(), point);
		float ax=(float) (x+point.getX());
		float ay=(float) (y+point.getY());
		// For an anchor at screen (100,50) with x=10, y=20, width 30 and height 40, the corners
		// are (110,70), (140,70), (140,110), (110,110).
		controlPoints[0]=ax;
		controlPoints[1]=ay;
		controlPoints[2]=ax+width;
		controlPoints[3]=ay;
		controlPoints[4]=ax+width;
		controlPoints[5]=ay+height;
		controlPoints[6]=ax;
		controlPoints[7]=ay+height;
		return controlPoints;
	}

	public float[] getDash() {
		return dash;
	}

	public float getHeight() {
		return height;
	}

	public int getPaintType() {
		return paintType;
	}

	public float getRx() {
		return rx;
	}

	public float getRy() {
		return ry;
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

	public float getWidth() {
		return width;
	}

	@Override
	public double hitTest(IDisplayTransformation transformation, float x, float y) {
		//返回到矩形边线（闭合折线）的最近距离
		// the corners are screen points, so the pointer is taken as it is
		getControlPoint(transformation);
		// point held the anchor during getControlPoint. It is reused here for the pointer, so this
		// must come after that call.
		point.setX(x);
		point.setY(y);
		// Ten values: the four corners plus the first corner again, which closes the outline so
		// the left edge is measured too.
		double [] points=new double[10];
		System.arraycopy(controlPoints, 0, points, 0, 8);
		points[8]=points[0];
		points[9]=points[1];
		LineString lineString = new LineString(points);
		return Arithmetic.GetNearest(point,lineString);
	}

	@Override
	public void move(float x,float y) {
		// The += updates the fields first; setPosition then passes the same values on and
		// refreshes the envelope.
		this.setPosition(this.x+=x, this.y+=y);
	}

	public void setColor(int color) {
		this.color = color;
	}

	@Override
	public void setControlPoint(IDisplayTransformation transformation, int index,
			float x, float y) {
		// Converts the screen point into an offset from the anchor, the same frame that x and y
		// use.
		transformation.fromMapPoint(parent.getAnchorPoint(), point);
		x-=(float)point.getX();
		y-=(float)point.getY();

		switch (index) {
		// Top-left corner: the origin moves and the size shrinks by the same amount, so the
		// opposite corner stays put. For example, x=10 and width=30, dragged to x=15, give width
		// 25 with the right edge still at 40.
		case 0:
			double w=x-this.x;
			double h=y-this.y;
			this.x=x;
			this.y=y;
			width-=w;
			height-=h;
			break;
		// Top-right corner: the top edge moves while the bottom stays fixed, and the width is
		// measured from the unchanged left edge.
		case 1:
			height-=y-this.y;
			this.y=y;
			width=x-this.x;
			break;
		// Bottom-right corner: the origin is fixed and only the size follows the point.
		case 2:
			width=x-this.x;
			height=y-this.y;
			break;
		// Bottom-left corner: the left edge moves while the right stays fixed, and the height is
		// measured from the unchanged top.
		case 3:
			width-=x-this.x;
			this.x=x;
			height=y-this.y;
			break;
		}
		
		// Runs for every index, including ones that match no case, which leave the shape as it
		// was.
		envelope.putCoords(this.x, this.y, this.x+width, this.y+height);
	}

	public void setDash(float[] dash) {
		this.dash = dash;
		// A null dash clears the effect, so draw falls back to a solid stroke.
		if(dash!=null)
			dashEffect=new DashPathEffect(dash, 1f);
		else 
			dashEffect=null;
	}

	public void setHeight(float height) {
		this.height = height;
		envelope.putCoords(x, y, x+width, y+height);
	}

	public void setPaintType(int paintType) {
		this.paintType = paintType;
	}
	
	@Override
	public void setPosition(float x, float y) {
		super.setPosition(x, y);
		// super.setPosition runs first, and the envelope is then rebuilt from the new x and y.
		envelope.putCoords(x, y, x+width, y+height);
	}

	public void setRx(float rx) {
		this.rx = rx;
	}

	public void setRy(float ry) {
		this.ry = ry;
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

	public void setWidth(float width) {
		this.width = width;
		envelope.putCoords(x, y, x+width, y+height);
	}

	@Override
	public byte[] toBinary() {
		ByteArrayOutputStream byteOutput = new ByteArrayOutputStream();//创建字节输出对象

		try {

			byteOutput.write(Converter.floatToBytes((float)envelope.getXMin()));
			byteOutput.write(Converter.floatToBytes((float)envelope.getYMin()));
			byteOutput.write(Converter.floatToBytes((float)envelope.getXMax()));
			byteOutput.write(Converter.floatToBytes((float)envelope.getYMax()));
			
			byteOutput.write(Converter.floatToBytes(x));
			byteOutput.write(Converter.floatToBytes(y));
			byteOutput.write(Converter.floatToBytes(width));
			byteOutput.write(Converter.floatToBytes(height));
			
			// write(int) keeps only the low 8 bits, which is the single byte that fromBinary
			// reads.
			byteOutput.write(paintType);
			byteOutput.write(Converter.intToBytes(color));
			byteOutput.write(Converter.floatToBytes(strokeWidth));
			// Any cap other than ROUND or SQUARE, null included, is stored as 0 and comes back as
			// BUTT; join works the same way with 0 meaning BEVEL.
			int cap=0;
			if(strokeCap==Cap.ROUND)cap=1;
			else if(strokeCap==Cap.SQUARE)cap=2;
			int join=0;
			if(strokeJoin==Join.MITER)join=1;
			else if(strokeJoin==Join.ROUND)join=2;
			byteOutput.write(cap);
			byteOutput.write(join);
			
			if(dash!=null)
			{
				// The length is stored as one byte, matching the count byte that fromBinary reads.
				byteOutput.write(dash.length);
				for (int i = 0; i < dash.length; i++) {
					byteOutput.write(Converter.floatToBytes(dash[i]));
				}
			}
			else
			{
				byteOutput.write(0);
			}
			byteOutput.write(Converter.floatToBytes(rx));
			byteOutput.write(Converter.floatToBytes(ry));
			
			return byteOutput.toByteArray();
		} catch (Exception e) {
			e.printStackTrace();
			// Any exception during writing yields null instead of a partial record.
			return null;
		}
	}
}
