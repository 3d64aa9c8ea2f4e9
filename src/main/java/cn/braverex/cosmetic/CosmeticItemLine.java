/*
 * A straight-line cosmetic item: the start point is the inherited x and y, the end point is x2 and
 * y2, and stroke colour, width, cap, join and an optional dash pattern go with them. It draws
 * itself with the inherited paint and writes and reads a fixed-order binary record. Its two
 * endpoints are offered as editable control points in screen coordinates, offset by the parent's
 * anchor point and passed through the parent's own mapping when the parent reports itself
 * transformed. The constructor, setPosition and setPosition2 refit the envelope to both endpoints.
 */
package cn.braverex.cosmetic;

import android.graphics.DashPathEffect;
import android.graphics.Paint.Cap;
import android.graphics.Paint.Join;
import android.graphics.Paint.Style;

import cn.braverex.gridgis.display.IDisplay;
import cn.braverex.gridgis.display.IDisplayTransformation;
import cn.braverex.gridgis.geometry.Arithmetic;
import cn.braverex.gridgis.geometry.LineString;
import cn.braverex.gridgis.util.Converter;
import cn.braverex.gridgis.util.SVGLine;

import java.io.ByteArrayOutputStream;

public class CosmeticItemLine extends CosmeticItem {

	private float x2;
	private float y2;
	private int color;
	private float strokeWidth;
	private Cap strokeCap;
	private Join strokeJoin;
	/**
	 * Dash intervals as given; dashEffect below is rebuilt from them by the constructor and
	 * setDash, and stays null for a solid line.
	 */
	private float[] dash;
	private DashPathEffect dashEffect;
	
	public CosmeticItemLine() {
		super(0,0);
		// Type code 1 marks a line item; the path item in this package uses 4.
		type = 1;
	}
	
	public CosmeticItemLine(float x1, float y1, float x2, float y2,
			int color, float strokeWidth, Cap strokeCap, Join strokeJoin, float[] dash) {
		super(x1,y1);
		this.x2 = x2;
		this.y2 = y2;
		type = 1;

		this.color = color;
		this.strokeWidth = strokeWidth;
		this.strokeCap = strokeCap;
		this.strokeJoin = strokeJoin;
		
		this.dash = dash;
		if (dash != null) {
			// Phase 1 starts the dash pattern one unit into its first interval.
			dashEffect = new DashPathEffect(dash, 1);
		}
		envelope.putCoords(x1, y1, x2, y2);	
	}
	
	public CosmeticItemLine(SVGLine line) {
		this(line.x1,line.y1,line.x2,line.y2,line.color,line.strokeWidth,line.strokeCap,line.strokeJoin,line.dash);
	}

	/**
	 * Reused buffer of start x, start y, end x, end y; each getControlPoint call overwrites and
	 * returns this same array.
	 */
	private double[] controlPoints = new double[4];
	
	@Override
	public void draw(IDisplay display) {
		paint.setStyle(Style.STROKE);
		paint.setStrokeWidth(strokeWidth);
		paint.setStrokeCap(strokeCap);
		paint.setStrokeJoin(strokeJoin);
		// The effect is only applied when a dash exists; the reset after drawing removes it again,
		// so a solid line never inherits an earlier dash.
		if (dashEffect != null) {
			paint.setPathEffect(dashEffect);
		}
		paint.setColor(color);
		display.getCanvas().drawLine(x, y, x2, y2, paint);
		// Cap, join and dash on the inherited paint go back to BUTT, BEVEL and none so the next
		// draw with it does not pick up this line's style.
		paint.setStrokeCap(Cap.BUTT);
		paint.setStrokeJoin(Join.BEVEL);
		paint.setPathEffect(null);
	}

	@Override
	public byte[] toBinary() {
		// Record order: envelope min x, min y, max x, max y, start point, end point, colour,
		// stroke width, cap byte, join byte, dash count byte, then one float per dash value.
		// fromBinary reads 4 bytes for each float and int, so with no dash the record is 4*10+3 =
		// 43 bytes.
		ByteArrayOutputStream output = new ByteArrayOutputStream();
		try {			
			output.write(Converter.floatToBytes((float)envelope.getXMin()));
			output.write(Converter.floatToBytes((float)envelope.getYMin()));
			output.write(Converter.floatToBytes((float)envelope.getXMax()));
			output.write(Converter.floatToBytes((float)envelope.getYMax()));
			// add start point
			output.write(Converter.floatToBytes(x));
			output.write(Converter.floatToBytes(y));
			// add end point
			output.write(Converter.floatToBytes(x2));
			output.write(Converter.floatToBytes(y2));
			
			output.write(Converter.intToBytes(color));
			output.write(Converter.floatToBytes(strokeWidth));
			// add style
			byte cap = 0;
			if (strokeCap == Cap.ROUND) {
				cap = 1;
			} else if (strokeCap == Cap.SQUARE) {
				cap = 2;
			}
			byte join = 0;
			if (strokeJoin == Join.MITER) {
				join = 1;
			} else if (strokeJoin == Join.ROUND) {
				join = 2;
			}
			output.write(cap);
			output.write(join);
			if (dash != null) {
				// write(int) keeps only the low 8 bits, so the count is one byte, which fromBinary
				// reads back as a signed byte.
				output.write(dash.length);
				for (int i=0;i<dash.length;i++) {
					output.write(Converter.floatToBytes(dash[i]));
				}
			} else {
				output.write(0);
			}
			return output.toByteArray();
		} catch (Exception e) {
			e.printStackTrace();
		}
		return null;
	}

	@Override
	public int fromBinary(byte[] bytes, int start) {
		int index = start;
		// Fields are read back in exactly the order toBinary writes them, decoding each float and
		// int as little-endian.
		envelope.setXMin(Converter.bytesToFloatLittleEndian(bytes, index));
		index += 4;
		envelope.setYMin(Converter.bytesToFloatLittleEndian(bytes, index));
		index += 4;
		envelope.setXMax(Converter.bytesToFloatLittleEndian(bytes, index));
		index += 4;
		envelope.setYMax(Converter.bytesToFloatLittleEndian(bytes, index));
		index += 4;

		x = Converter.bytesToFloatLittleEndian(bytes, index);
		index += 4;
		y = Converter.bytesToFloatLittleEndian(bytes, index);
		index += 4;
		x2 = Converter.bytesToFloatLittleEndian(bytes, index);
		index += 4;
		y2 = Converter.bytesToFloatLittleEndian(bytes, index);
		index += 4;
		color = Converter.bytesToIntLittleEndian(bytes, index);
		index += 4;
		strokeWidth = Converter.bytesToFloatLittleEndian(bytes, index);
		index += 4;
		// add style
		byte cap = bytes[index++];
		byte join = bytes[index++];
		// An unknown code leaves the current cap or join as it was.
		switch (cap) {
		case 0:
			strokeCap = Cap.BUTT;
			break;
		case 1:
			strokeCap = Cap.ROUND;
			break;
		case 2:
			strokeCap = Cap.SQUARE;
			break;
		default:
			break;
		}
		switch (join) {
		case 0:
			strokeJoin = Join.BEVEL;
			break;
		case 1:
			strokeJoin = Join.MITER;
			break;
		case 2:
			strokeJoin = Join.ROUND;
			break;
		default:
			break;
		}
		// When the count is zero or below, dash keeps whatever array the item already held, which
		// is null for an item made with the no-argument constructor.
		byte dashLen = bytes[index++];
		if (dashLen > 0) {
			dash = new float[dashLen];
			for (int i=0;i<dashLen;i++) {
				dash[i] = Converter.bytesToFloatLittleEndian(bytes, index);
				index += 4;
			}
		}
		// Rebuilds dashEffect so it matches the dash just read.
		setDash(dash);
		// Bytes consumed: 43 fixed plus 4 per dash value, e.g. two dash values give 43 + 8 = 51.
		return 43 + (dashLen << 2);
	}

	public int getColor() {
		return color;
	}

	@Override
	public double[] getControlPoint(IDisplayTransformation tran) {
		// The parent's anchor is converted to screen coordinates into the inherited point; when
		// the parent is untransformed the local coordinates are simply added, e.g. anchor at (100,
		// 50) and start (10, -5) give (110, 45).
		tran.fromMapPoint(parent.getAnchorPoint(), point);
		if(!parent.isTransformed()){
			controlPoints[0] = x + point.getX();
			controlPoints[1] = y + point.getY();
			controlPoints[2] = x2 + point.getX();
			controlPoints[3] = y2 + point.getY();
		}
		else{
			// The anchor is copied out first because toScreenPoint writes its result into the same
			// point object.
			double pX = point.getX(), pY = point.getY();
			parent.toScreenPoint(x + pX, y + pY, point);
			controlPoints[0] = point.getX();
			controlPoints[1] = point.getY();
			parent.toScreenPoint(x2 + pX, + y2 + pY, point);
			controlPoints[2] = point.getX();
			controlPoints[3] = point.getY();
		}
		return controlPoints;
	}

	public float[] getDash() {
		return dash;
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
	public double hitTest(IDisplayTransformation tran, float x, float y) {
		// The screen tap is made relative to the anchor's screen position and then measured
		// against the segment in local coordinates; the result is whatever distance
		// Arithmetic.GetNearest returns.
		tran.fromMapPoint(parent.getAnchorPoint(), point);
		point.setX(x - point.getX());
		point.setY(y - point.getY());
		double[] pnts = { this.x, this.y, this.x2, this.y2 };
		LineString line = new LineString(pnts);
		return Arithmetic.GetNearest(point, line);
	}

	@Override
	public void move(float xOff, float yOff) {
		x += xOff;
		y += yOff;
		// setPosition refits the envelope with the old end point, and setPosition2 then refits it
		// with both new endpoints.
		setPosition(x, y);
		x2 += xOff;
		y2 += yOff;
		setPosition2(x2, y2);
	}

	public void setColor(int color) {
		this.color = color;
	}

	@Override
	public void setControlPoint(IDisplayTransformation tran, int index,
			float x, float y) {
		// Inverse of getControlPoint: index 0 moves the start point and any other index moves the
		// end, e.g. anchor at (100, 50) and a drag to (130, 60) give local (30, 10).
		tran.fromMapPoint(parent.getAnchorPoint(), point);
		if(!parent.isTransformed()){
			if (index == 0) {
				this.setPosition((float) (x - point.getX()), (float) (y - point.getY()));
			} else {
				this.setPosition2((float) (x - point.getX()), (float) (y - point.getY()));
			}
		}
		else{
			double pX = point.getX(), pY = point.getY();
			parent.fromScreenPoint(x, y, point);
			if (index == 0) {
				this.setPosition((float) (point.getX() - pX), (float) (point.getY() - pY));
			} else {
				this.setPosition2((float) (point.getX() - pX), (float) (point.getY() - pY));
			}
		}
	}

	public void setDash(float[] dash) {
		this.dash = dash;
		if (dash != null) {
			dashEffect = new DashPathEffect(dash, 1);
		} else {
			dashEffect = null;
		}
	}
	
	@Override
	public void setPosition(float x, float y) {
		super.setPosition(x, y);
		// Refits the envelope from x, y and the current end point after the inherited position
		// update.
		this.envelope.putCoords(x, y, x2, y2);
	}

	public void setPosition2(float x2, float y2) {
		this.x2 = x2;
		this.y2 = y2;
		this.envelope.putCoords(x, y, x2, y2);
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

}
