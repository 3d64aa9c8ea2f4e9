/*
 * A cosmetic item built from SVG-style path segments (move, line, horizontal and vertical line,
 * cubic, smooth cubic, arc, close), filled or stroked according to paintType. importPath and
 * fromBinary fill a CosmeticPath, and every edit that changes segments calls makePath afterwards
 * so the drawable path matches them. getControlPoint collects one point per segment that carries
 * an end point and records in pointIndices which segment each came from; setControlPoint and
 * hitTest rely on the arrays it leaves behind. The binary record follows the line item's layout,
 * with the path record and a paint-type byte inserted after the start point.
 */
package cn.braverex.cosmetic;

import android.graphics.DashPathEffect;
import android.graphics.Paint.Cap;
import android.graphics.Paint.Join;
import android.graphics.Paint.Style;

import cn.braverex.gridgis.display.IDisplay;
import cn.braverex.gridgis.display.IDisplayTransformation;
import cn.braverex.gridgis.geometry.Arithmetic;
import cn.braverex.gridgis.geometry.Envelope;
import cn.braverex.gridgis.geometry.LineString;
import cn.braverex.gridgis.util.Converter;
import cn.braverex.gridgis.util.SVGControlPoint;
import cn.braverex.gridgis.util.SVGPath;

import java.io.ByteArrayOutputStream;

public class CosmeticItemPath extends CosmeticItem {

	/**
	 * 0 fills the path with colour alone; any other value strokes it with the width, cap, join and
	 * dash fields.
	 */
	private int paintType;
	private int color;
	private float strokeWidth;
	private Cap strokeCap;
	private Join strokeJoin;
	private float[] dash;
	private DashPathEffect dashEffect;

	/**
	 * Null until importPath, fromBinary or the full constructor supplies one; getEnvelope then
	 * returns null.
	 */
	private CosmeticPath path;

	public CosmeticItemPath() {
		super(0, 0);
		type = 4;
	}

	public CosmeticItemPath(float x, float y, CosmeticPath path, int paintType, int color,
			float strokeWidth, Cap strokeCap, Join strokeJoin, float[] dash) {
		super(x, y);
		type = 4;
		this.path = path;

		this.paintType = paintType;
		this.color = color;
		this.strokeWidth = strokeWidth;
		this.strokeCap = strokeCap;
		this.strokeJoin = strokeJoin;

		this.dash = dash;
		if (dash != null) {
			// Phase 1 starts the dash pattern one unit into its first interval.
			dashEffect = new DashPathEffect(dash, 1);
		}
	}

	public CosmeticItemPath(SVGPath path) {
		// A null path is passed on purpose; importPath builds the real one from the SVG points
		// right after.
		this(0, 0, null, path.paintType, path.color, path.strokeWidth,
				path.strokeCap, path.strokeJoin, path.dash);
		importPath(path);
		type = 4;
	}

	public void importPath(SVGPath path) {
		int num = path.points.size();
		SVGControlPoint ptControl;
		PathSegment segment;
		this.path = null;
		// Each import replaces the whole path rather than appending to it.
		this.path = new CosmeticPath();
		for (int i = 0; i < num; i++) {
			ptControl = (SVGControlPoint) path.points.elementAt(i);
			if (i == 0) {
				// The first SVG point's coordinates become this item's position.
				x = ptControl.x;
				y = ptControl.y;
			}
			switch (ptControl.type) {
			case 'M':
			case 'm':
				segment = new MoveSegment(ptControl.type, ptControl.x,
						ptControl.y);
				this.path.addPoint(segment);
				break;
			case 'L':
			case 'l':
				segment = new LineSegment(ptControl.type, ptControl.x,
						ptControl.y);
				this.path.addPoint(segment);
				break;
			case 'H':
			case 'h':
				// Horizontal segments keep only the x value, vertical ones (below) only the y
				// value.
				segment = new AxisLineSegment(ptControl.type, ptControl.x);
				this.path.addPoint(segment);
				break;
			case 'V':
			case 'v':
				segment = new AxisLineSegment(ptControl.type, ptControl.y);
				this.path.addPoint(segment);
				break;
			case 'C':
			case 'c':
				segment = new CubicCurveSegment(ptControl.type, ptControl.x1,
						ptControl.y1, ptControl.x2, ptControl.y2, ptControl.x,
						ptControl.y);
				this.path.addPoint(segment);
				break;
			case 'S':
			case 's':
				segment = new SmoothCubicCurveSegment(ptControl.type,
						ptControl.x2, ptControl.y2, ptControl.x, ptControl.y);
				this.path.addPoint(segment);
				break;
			case 'A':
			case 'a':
				segment = new ArcSegment(ptControl.x, ptControl.y,
						ptControl.x1, ptControl.y1, ptControl.x2, ptControl.i1,
						ptControl.i2);
				// ArcSegment takes no command in its constructor, so the letter is set here;
				// getControlPoint switches on type and would skip an arc without it.
				segment.command = segment.type = ptControl.type;
				this.path.addPoint(segment);
				break;
			case 'Z':
			case 'z':
				segment = new ClosePathSegment();
				this.path.addPoint(segment);
				break;
			default:
				break;
			}
		}
		// Builds the drawable path once all segments are in place.
		this.path.makePath();
	}

	/**
	 * 控制点是所有绘制点的集合，index是控制点序列号
	 */
	private double[] controlPoints;
	/**
	 * 记录控制点对应的绘制点索引
	 */
	private int[] pointIndices; 
	
	@Override
	public void draw(IDisplay display) {
		if (paintType == 0) {
			// Fill mode sets only style and colour, so no cap, join or dash reset is needed
			// afterwards.
			paint.setStyle(Style.FILL);
			paint.setColor(color);
			display.getCanvas().drawPath(path.getPath(), paint);
		} else {
			paint.setStyle(Style.STROKE);
			paint.setStrokeWidth(strokeWidth);
			paint.setStrokeCap(strokeCap);
			paint.setStrokeJoin(strokeJoin);
			if (dashEffect != null) {
				paint.setPathEffect(dashEffect);
			}
			paint.setColor(color);
			display.getCanvas().drawPath(path.getPath(), paint);
			// Cap, join and dash go back to BUTT, BEVEL and none so the next draw with this paint
			// does not inherit them.
			paint.setStrokeCap(Cap.BUTT);
			paint.setStrokeJoin(Join.BEVEL);
			paint.setPathEffect(null);
		}
	}

	@Override
	public byte[] toBinary() {
		ByteArrayOutputStream output = new ByteArrayOutputStream();
		try {
			// The envelope is replaced by the path's current bounds before writing, so the stored
			// bounds follow any edits.
			envelope = path.getEnvelope();
			output.write(Converter.floatToBytes((float) envelope.getXMin()));
			output.write(Converter.floatToBytes((float) envelope.getYMin()));
			output.write(Converter.floatToBytes((float) envelope.getXMax()));
			output.write(Converter.floatToBytes((float) envelope.getYMax()));
			// add start point
			output.write(Converter.floatToBytes(x));
			output.write(Converter.floatToBytes(y));
			// add path
			output.write(path.toBinary());
			// add paint type
			output.write(paintType);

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
				output.write(dash.length);
				for (int i = 0; i < dash.length; i++) {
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

		path = new CosmeticPath();
		// The path reads its own record and returns its length, which moves index past it to the
		// paint-type byte.
		index += path.fromBinary(bytes, index);
		// The stored bounds are handed to the path before makePath builds the drawable form.
		path.setEnvelope(envelope);
		path.makePath();
		// Read as a signed byte, so paintType comes back in the range -128 to 127.
		paintType = bytes[index++];
		color = Converter.bytesToIntLittleEndian(bytes, index);
		index += 4;
		strokeWidth = Converter.bytesToFloatLittleEndian(bytes, index);
		index += 4;
		// add style
		byte cap = bytes[index++];
		byte join = bytes[index++];
		// An unknown cap or join code leaves the current value unchanged.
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
		byte dashLen = bytes[index++];
		// A count of zero or below keeps the item's existing dash array.
		if (dashLen > 0) {
			dash = new float[dashLen];
			for (int i = 0; i < dashLen; i++) {
				dash[i] = Converter.bytesToFloatLittleEndian(bytes, index);
				index += 4;
			}
		}
		setDash(dash);
		// Unlike the line item, the length depends on the path record, so it is taken from how far
		// index moved.
		return index - start;
	}

	public int getColor() {
		return color;
	}

	@Override
	public double[] getControlPoint(IDisplayTransformation tran) {
		int pointNum, index, i;
		pointNum = path.getPointCount();
		index = 0;
		// First pass only counts segments with an end point; H, V and Z add none. For M, L, H, C,
		// Z the count is 3.
		for (i = 0; i < pointNum; i++) {
			char type = path.getPoint(i).type;
			switch (type) {
			case 'M':
			case 'm':
			case 'L':
			case 'l':
			case 'C':
			case 'c':
			case 'S':
			case 's':
			case 'A':
			case 'a':
				index++;
				break;
			default:
				break;
			}
		}
		// 控制点是包含所有绘图点的数量
		controlPoints = new double[2 * index];
		pointIndices = new int[index];
		index = 0;

		// The anchor's screen position goes into the inherited point; the untransformed branch
		// below adds it to each segment's end point.
		tran.fromMapPoint(parent.getAnchorPoint(), point);
		
		if(!parent.isTransformed()){
			for (i = 0; i < pointNum; i++) {
				char type = path.getPoint(i).type;
				switch (type) {
				case 'M':
				case 'm':
				{
					MoveSegment p = (MoveSegment) path.getPoint(i);
					controlPoints[index * 2] = p.x + point.getX();
					controlPoints[index * 2 + 1] = p.y + point.getY();
					pointIndices[index++] = i;
				}
					break;
				case 'L':
				case 'l':
				{
					LineSegment p = (LineSegment) path.getPoint(i);
					controlPoints[index * 2] = p.x + point.getX();
					controlPoints[index * 2 + 1] = p.y + point.getY();
					pointIndices[index++] = i;
				}
					break;
				case 'C':
				case 'c':
				{
					CubicCurveSegment p = (CubicCurveSegment) path.getPoint(i);
					controlPoints[index * 2] = p.x + point.getX();
					controlPoints[index * 2 + 1] = p.y + point.getY();
					pointIndices[index++] = i;
				}
					break;
				case 'S':
				case 's':
				{
					SmoothCubicCurveSegment p = (SmoothCubicCurveSegment) path.getPoint(i);
					controlPoints[index * 2] = p.x + point.getX();
					controlPoints[index * 2 + 1] = p.y + point.getY();
					pointIndices[index++] = i;
				}
					break;
				case 'A':
				case 'a':
				{
					ArcSegment p = (ArcSegment) path.getPoint(i);
					controlPoints[index * 2] = p.x + point.getX();
					controlPoints[index * 2 + 1] = p.y + point.getY();
					pointIndices[index++] = i;
				}
					break;
				default:
					break;
				}
			}
		}
		else{
			// The anchor is copied first because toScreenPoint overwrites point on each call.
			double pX = point.getX(), pY = point.getY();
			for (i = 0; i < pointNum; i++) {
				char type = path.getPoint(i).type;
				switch (type) {
				case 'M':
				case 'm':
				{
					MoveSegment p = (MoveSegment) path.getPoint(i);
					parent.toScreenPoint(p.x + pX, p.y + pY, point);
					controlPoints[index * 2] = point.getX();
					controlPoints[index * 2 + 1] = point.getY();
					pointIndices[index++] = i;
				}
					break;
				case 'L':
				case 'l':
				{
					LineSegment p = (LineSegment) path.getPoint(i);
					parent.toScreenPoint(p.x + pX, p.y + pY, point);
					controlPoints[index * 2] = point.getX();
					controlPoints[index * 2 + 1] = point.getY();
					pointIndices[index++] = i;
				}
					break;
				case 'C':
				case 'c':
				{
					CubicCurveSegment p = (CubicCurveSegment) path.getPoint(i);
					parent.toScreenPoint(p.x + pX, p.y + pY, point);
					controlPoints[index * 2] = point.getX();
					controlPoints[index * 2 + 1] = point.getY();
					pointIndices[index++] = i;
				}
					break;
				case 'S':
				case 's':
				{
					SmoothCubicCurveSegment p = (SmoothCubicCurveSegment) path.getPoint(i);
					parent.toScreenPoint(p.x + pX, p.y + pY, point);
					controlPoints[index * 2] = point.getX();
					controlPoints[index * 2 + 1] = point.getY();
					pointIndices[index++] = i;
				}
					break;
				case 'A':
				case 'a':
				{
					ArcSegment p = (ArcSegment) path.getPoint(i);
					parent.toScreenPoint(p.x + pX, p.y + pY, point);
					controlPoints[index * 2] = point.getX();
					controlPoints[index * 2 + 1] = point.getY();
					pointIndices[index++] = i;
				}
					break;
				default:
					break;
				}
			}
		}

		return controlPoints;
	}

	public float[] getDash() {
		return dash;
	}

	@Override
	public Envelope getEnvelope() {
		if (path == null) {
			return null;
		}
		return path.getEnvelope();
	}

	public int getPaintType() {
		return paintType;
	}

	public CosmeticPath getPath() {
		return path;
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
		// Refreshes the screen-space control points, then measures the tap, taken as a screen
		// point, against a polyline through them, so curves and arcs are judged by their end
		// points only.
		getControlPoint(tran);
		LineString line = new LineString(controlPoints);
		point.setX(x);
		point.setY(y);
		return Arithmetic.GetNearest(point, line);
	}

	@Override
	public void move(float xOff, float yOff) {
		// Only the segments move; x and y are left as they were.
		path.move(xOff, yOff);
		path.makePath();
	}

	public void setColor(int color) {
		this.color = color;
	}

	@Override
	public void setControlPoint(IDisplayTransformation tran, int index,
			float x, float y) {
		float x1,y1;
		// Uses the arrays from the last getControlPoint call, so that call must come first and
		// index must be below its count.
		controlPoints[index * 2] = x;
		controlPoints[index * 2 + 1] = y;
		tran.fromMapPoint(parent.getAnchorPoint(), point);
		if(!parent.isTransformed()){
			// Untransformed parent: subtract the anchor's screen position to get local
			// coordinates; otherwise the parent maps the screen point back and the anchor is
			// subtracted there.
			x1 = x - (float)point.getX();
			y1 = y - (float)point.getY();
		}
		else{
			double pX = point.getX(), pY = point.getY();
			parent.fromScreenPoint(x, y, point);
			x1 = (float) (point.getX() - pX);
			y1 = (float) (point.getY() - pY);
		}
		// pointIndices turns the control-point number into the segment number, e.g. control point
		// 2 in the M, L, H, C, Z example edits segment 3.
		path.movePoint(pointIndices[index], x1, y1);
		path.makePath();
	}

	public void setDash(float[] dash) {
		this.dash = dash;
		if (dash != null) {
			dashEffect = new DashPathEffect(dash, 1);
		} else {
			dashEffect = null;
		}
	}

	public void setPaintType(int paintType) {
		this.paintType = paintType;
	}
	
	@Override
	public void setPosition(float x, float y) {
		super.setPosition(x, y);
		// The new position is also applied to the first segment, then the drawable path is
		// rebuilt.
		path.movePoint(0, x, y);
		path.makePath();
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
