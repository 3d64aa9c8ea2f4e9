/*
 * Groups CosmeticItems that are drawn around one map anchor point, with per-axis scale rates, a
 * rotation angle in degrees and an optional fixed zoom. draw converts the anchor to screen
 * coordinates, works out zoomScale, then rotates, scales and translates the canvas about that
 * point before each item draws. getControlPoint, setControlPoint and hitTest pass the anchor's
 * screen position and the cached sine and cosine to native helpers. setControlPoint depends on the
 * arrays, sizes, saved rates and anchor position left by the last getControlPoint. toBinary and
 * fromBinary store the envelope, anchor, rates and angle followed by type-tagged items, and clone
 * is a round trip through them.
 */
package cn.braverex.cosmetic;

import android.graphics.Canvas;

import cn.braverex.gridgis.display.IDisplay;
import cn.braverex.gridgis.display.IDisplayTransformation;
import cn.braverex.gridgis.geometry.Arithmetic;
import cn.braverex.gridgis.geometry.Envelope;
import cn.braverex.gridgis.geometry.IEnvelope;
import cn.braverex.gridgis.geometry.LineString;
import cn.braverex.gridgis.geometry.Point;
import cn.braverex.gridgis.util.Converter;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.Vector;

/**   
 * Cosmetic组件封装类
 *
 */
public class Cosmetic {
	/**
	 * One Point shared by all instances as the output of fromMapPoint; it holds the anchor's
	 * screen position only until the next such call.
	 */
	private static Point scratchPoint = new Point();
	/**
	 * items - [INTERNAL] CosmeticItem选项数组
	 */
	private Vector items;

	/**
	 * envelope - [INTERNAL] Cosmetic组件的外包矩形范围
	 */
	private Envelope envelope;

	/**
	 * visible - [通过setVisible()方法设置] 是否显示.默认为true.
	 */
	private boolean visible = true;

	/**
	 * anchorPoint - [通过setAnchorPoint()方法设置] 锚点
	 */
	private Point anchorPoint;

	/**
	 * cosmeticId - [通过setID()方法设置] Cosmetic组件标志
	 */
	private int cosmeticId;

	/**
	 * zoom - [通过setZoom()方法设置] 放大比例
	 */
	private float zoom;

	/**
	 * rateX - [通过setRateX()方法设置] CosmeticItem在X方向的放缩比例
	 */
	private float rateX;
	
	/**
	 * rateY - [通过setRateY()方法设置] CosmeticItem在Y方向的放缩比例
	 */
	private float rateY;

	/**
	 * angle - [通过setAngle()方法设置] 当前的旋转角度
	 */
	private float angle;

	/**
	 * controlWidth - [INTERNAL] 控制点外包框的宽度
	 */
	private double controlWidth;
	
	/**
	 * controlHeight - [INTERNAL] 控制点外包框的高度
	 */
	private double controlHeight;

	/**
	 * offsetX - [INTERNAL] 相对锚点在X方向的偏移，以像素为单位
	 */
	private double offsetX;

	/**
	 * offsetY - [INTERNAL] 相对锚点在Y方向的偏移，以像素为单位
	 */
	private double offsetY;
	
	/**
	 * Output of applyScale and applyRotation, read by toScreenPoint and fromScreenPoint right
	 * after each call.
	 */
	private double transformedX;
	private double transformedY;

	/**
	 * Rates captured by getControlPoint; setControlPoint scales from these, not from the current
	 * rates.
	 */
	private float savedRateX;
	private float savedRateY;
	/**
	 * Extra factor from the fixed zoom, recomputed by draw and then used by hitTest, the
	 * control-point helpers and the point conversions.
	 */
	private float zoomScale;

	/**
	 * The anchor in screen coordinates. It is set by getControlPoint, hitTest and setControlPoint
	 * handle 8, but not by draw.
	 */
	private float anchorScreenX;
	private float anchorScreenY;
	
	/**
	 * controlPoints - [INTERNAL] 控制点坐标数组，controlPoints[16], controlPoints[17]为锚点
	 */
	private double[] controlPoints;

	/**
	 * controlBounds - [INTERNAL] 控制点的外包范围，用于计算放缩比例
	 */	 
	private double[] controlBounds;

	/**
	 * Ten doubles that getMBR0 fills in hitTest; hitLine is built from it once in the constructor
	 * and is what hitTest checks the point against.
	 */
	private double[] hitRing;
	private LineString hitLine;
	
	/**
	 * Cached from angle by setAngle, which the constructor's zero angle and fromBinary also go
	 * through.
	 */
	private float cosAngle;
	private float sinAngle;

	/**
	 * handleSize - [INTERNAL] 控制点的大小
	 */	
	private int handleSize;

	private native void getMBR0(double[] mbr, float x, float y, float scaleX, float scaleY, float zoom, float sinValue, float cosValue, float xMin, float yMin, float xMax, float yMax);
	private native void getControlPoint0(double[] pts, double[] bnds, float x, float y, float scaleX, float scaleY, float zoom, float sinValue, float cosValue, int handleSize, float dx, float dy);
	/**
	 * Moves the handle by the given shift inside pts and bnds; the returned value is the angle
	 * change that the rotation handles add.
	 */
	private native double setControlPoint0(double[] pts, double[] bnds, float x, float y, float scaleX, float scaleY, float zoom, float sinValue, float cosValue, float angle, int shape, float x1, float y1);
	
	/** 
	 * Cosmetic构造函数
	 * @param id - [IN] Cosmetic组件的标志
	 * @param visible - [IN] Cosmetic组件是否显示
	 * @param zoom - [IN] 绘制该组件的放大比例，0表示不固定比例
	 * @param anchorPoint - [IN] Cosmetic组件的锚点
	 */
	public Cosmetic(int id, boolean visible, float zoom, Point anchorPoint) {
		// Rates 1, angle 0 and zoomScale 1 make a new cosmetic untransformed, so isTransformed
		// starts out false.
		items = new Vector();

		this.visible = visible;
		cosmeticId = id;
		controlPoints = new double[18];
		controlBounds = new double[18];
		hitRing = new double[10];
		hitLine = new LineString(hitRing);
		handleSize = 20;
		zoomScale = 1;
		rateX = 1;
		rateY = 1;
		cosAngle = 1;
		sinAngle = 0;
		angle = 0;

		this.zoom = zoom;
		this.anchorPoint = anchorPoint;
		// A null anchor becomes map point (0, 0).
		if (anchorPoint == null) {
			this.anchorPoint = new Point(0, 0);
		}
	}

	@SuppressWarnings("unchecked")
	private final void applyScale(double x, double y) {
		// Scales the offset from the anchor. For example, anchor x 100, x 110, rateX 2 and
		// zoomScale 1 give 100 + 10*2 = 120.
		transformedX = (x - anchorScreenX) * rateX * zoomScale + anchorScreenX;
		transformedY = (y - anchorScreenY) * rateY * zoomScale + anchorScreenY;		
	}

	@SuppressWarnings("unchecked")
	private final void applyRotation(double x, double y) {
		// Rotates about the anchor and leaves the offset in offsetX/offsetY. At 90 degrees (cos 0,
		// sin 1), a point 10 right of the anchor ends 10 below it in screen y.
		offsetX = x - anchorScreenX;
		offsetY = y - anchorScreenY;
		transformedX = (cosAngle * offsetX - sinAngle * offsetY) + anchorScreenX;
		transformedY = (sinAngle * offsetX + cosAngle * offsetY) + anchorScreenY;
	}

	/** 
	 * 添加CosmeticItem选项
	 * @param item - [IN] 要绘制的cosmetic单元
	 */
	@SuppressWarnings("unchecked")
	public void addCosmeticItem(CosmeticItem item) {
		// A null item is ignored.
		if (item != null) {
			item.setParent(this);
			if (envelope == null) {
				// The first item's envelope is cloned so that later unions change only the
				// cosmetic's own envelope.
				envelope = (Envelope)(item.getEnvelope().Clone());
			} else {
				envelope.union(item.getEnvelope());
			}
			items.add(item);
		}
	}

	/** 
	 * 克隆一个新的Cosmetic组件
	 * @return 新的Cosmetic组件
	 */
	@Override
	public Cosmetic clone() {
		// The bytes carry no id, zoom or visibility, so the copy gets id 0 and this object's
		// visible and zoom. With no items, toBinary gives null and the copy stays empty with
		// anchor (0, 0).
		byte[] buf = toBinary();
		Cosmetic cosmetic = new Cosmetic(0, visible, zoom, null);
		cosmetic.fromBinary(buf);

		return cosmetic;
	}

	/** 
	 * 绘制组件
	 * @param display - [IN] 已经设定好display的canvas所属的mapcontrol类或者cosmeticcontrol类
	 */	
	@SuppressWarnings("unchecked")
	public void draw(IDisplay display) {
		if (!visible) {
			return;
		}

		int count = items.size();
		if (count == 0) {
			return;
		}

		display.getDisplayTransformation().fromMapPoint(anchorPoint, scratchPoint);

		// save is paired with the restore after the item loop, so the transform does not leak into
		// later drawing.
		display.getCanvas().save();

		// 如果设置了放大比例，计算放大系数
		if (zoom != 0) {
			if (display.getDisplayTransformation().getZoom() != zoom) {
				zoomScale = zoom / display.getDisplayTransformation().getZoom();
			} else {
				zoomScale = 1;
			}
		} else {
			zoomScale = 1;
		}

		// 以anchorPoint为中心旋转并放大
		display.getCanvas().rotate(angle, (float) (scratchPoint.getX()), (float) (scratchPoint.getY()));
		display.getCanvas().scale(rateX * zoomScale, rateY * zoomScale, (float) (scratchPoint.getX()), (float) (scratchPoint.getY()));
		display.getCanvas().translate((float) (scratchPoint.getX()), (float) (scratchPoint.getY()));
		
		// 绘制每一个cosmeticItem对象
		for (int i = 0; i < count; i++) {
			CosmeticItem cosmeticItem = (CosmeticItem) (items.get(i));
			cosmeticItem.draw(display);
		}

		display.getCanvas().restore();
	}

	/** 
	 * 从二进制码读入，构造一个新的Cosmetic组件
	 * @param buffer - [IN] 二进制数组
	 */	
	@SuppressWarnings("unchecked")
	public void fromBinary(byte[] buffer) {
		// A null or empty buffer leaves the object unchanged.
		if (buffer == null || buffer.length == 0) {
			return;
		}

		// The layout is four floats for the envelope at bytes 0-15, two doubles for the anchor at
		// 16-31, rateX, rateY and angle as floats at 32-43, and then the items from byte 44.
		envelope = new Envelope();
		envelope.setXMin(Converter.bytesToFloatLittleEndian(buffer, 0));
		envelope.setYMin(Converter.bytesToFloatLittleEndian(buffer, 4));
		envelope.setXMax(Converter.bytesToFloatLittleEndian(buffer, 8));
		envelope.setYMax(Converter.bytesToFloatLittleEndian(buffer, 12));

		double x = Converter.bytesToDoubleLittleEndian(buffer, 16);
		double y = Converter.bytesToDoubleLittleEndian(buffer, 24);
		anchorPoint = new Point(x, y);

		rateX = Converter.bytesToFloatLittleEndian(buffer, 32);
		rateY = Converter.bytesToFloatLittleEndian(buffer, 36);
		// Goes through setAngle so that the cached cosine and sine match the stored angle.
		setAngle(Converter.bytesToFloatLittleEndian(buffer, 40));

		int index, count = buffer.length;
		CosmeticItem cItem = null;
		for (index = 44; index < count;) {
			// Each item starts with one type byte, and the item's fromBinary returns how many
			// bytes it read after it.
			int type = buffer[index++];
			switch (type) {
			case 0x00: {
				CosmeticItemRect rect = new CosmeticItemRect();
				cItem = rect;
				index += rect.fromBinary(buffer, index);
				rect.setParent(this);
				break;
			}
			case 0x01: {
				CosmeticItemLine line = new CosmeticItemLine();
				cItem = line;
				index += line.fromBinary(buffer, index);
				line.setParent(this);
				break;
			}
			case 0x02: {
				CosmeticItemCircle circle = new CosmeticItemCircle();
				cItem = circle;
				index += circle.fromBinary(buffer, index);
				circle.setParent(this);
				break;
			}
			case 0x03: {
				CosmeticItemEllipse ellipse = new CosmeticItemEllipse();
				cItem = ellipse;
				index += ellipse.fromBinary(buffer, index);
				ellipse.setParent(this);
				break;
			}
			case 0x04: {
				CosmeticItemPath path = new CosmeticItemPath();
				cItem = path;
				index += path.fromBinary(buffer, index);
				path.setParent(this);
				break;
			}
			case 0x05: {
				CosmeticItemText text = new CosmeticItemText();
				cItem = text;
				index += text.fromBinary(buffer, index);
				text.setParent(this);
				break;
			}
			case 0x06: {
				CosmeticItemSvg svg = new CosmeticItemSvg();
				cItem = svg;
				index += svg.fromBinary(buffer, index);
				svg.setParent(this);
				break;
			}
			// For any other tag, only the tag byte is consumed, and the next byte is read as a new
			// tag.
			case 0x07:
			case 0x08:
			case 0x09:
			default:
				continue;
			}

			// Parsed items are appended, and items that were already present are kept.
			items.addElement(cItem);
		}
	}

	/** 
	 * 从屏幕点坐标转换为内部Cosmetic绘图坐标
	 * @param x - 屏幕X坐标
	 * @param y - 屏幕Y坐标
	 * @param point - 转换后的Cosmetic内部绘图坐标
	 */	
	public void fromScreenPoint(double x, double y, Point point) {
		// Inverse of toScreenPoint: it rotates by the negative angle through a temporary sine sign
		// flip, then scales by reciprocal rates. It restores every field it changed, so no state
		// is altered.
		sinAngle = -sinAngle;
		applyRotation(x, y);
		sinAngle = -sinAngle;
		point.setX(transformedX);
		point.setY(transformedY);

		float tmpRX = rateX;
		float tmpRY = rateY;
		float tmpZoomScale = zoomScale;
		rateX = 1 / rateX;
		rateY = 1 / rateY;
		zoomScale = 1 / zoomScale;
		applyScale(point.getX(), point.getY());
		rateX = tmpRX;
		rateY = tmpRY;
		zoomScale = tmpZoomScale;

		point.setX(transformedX);
		point.setY(transformedY);
	}

	/** 
	 * 获得组件的锚点
	 * @return 锚点坐标
	 */		
	public Point getAnchorPoint() {
		return anchorPoint;
	}
	
	/** 
	 * 获得组件的旋转角度
	 * @return 当前旋转角度
	 */		
	public float getAngle() {
		return angle;
	}

	/** 
	 * 获得组件的当前控制点
	 * @param displayTransformation - [IN] 已经设定好display的canvas所属的mapcontrol或者cosmeticcontrol类
	 * @return 当前控制点坐标数组
	 */	
	public double[] getControlPoint(IDisplayTransformation displayTransformation) {
		// envelope must be set, which happens once at least one item exists. w and h are the
		// largest absolute extents on each axis; for example xMin -30 and xMax 50 give w 50.
		IEnvelope mbr = envelope;
		float w1 = (float) Math.abs(mbr.getXMin());
		float w2 = (float) Math.abs(mbr.getXMax());
		float h1 = (float) Math.abs(mbr.getYMin());
		float h2 = (float) Math.abs(mbr.getYMax());
		float w = w2 > w1 ? w2 : w1;
		float h = h2 > h1 ? h2 : h1;
		displayTransformation.fromMapPoint(anchorPoint, scratchPoint);
		anchorScreenX = (float) (scratchPoint.getX());
		anchorScreenY = (float) (scratchPoint.getY());
		getControlPoint0(controlPoints, controlBounds, anchorScreenX, anchorScreenY, rateX, rateY, zoomScale, sinAngle, cosAngle, handleSize, w, h);

		// These size and rate snapshots are the baseline that setControlPoint compares against for
		// handles 0-3.
		controlWidth = controlBounds[2] - controlBounds[0];
		controlHeight = controlBounds[5] - controlBounds[3];
		savedRateX = rateX;
		savedRateY = rateY;
		return controlPoints;
	}

	/** 
	 * 按照索引序列，获得某个CosmeticItem单元
	 * @param index - 索引序列，从0开始
	 * @return CosmeticItem单元
	 */
	@SuppressWarnings("unchecked")
	public CosmeticItem getCosmeticItem(int index) {
		// An out-of-range index gives null instead of an exception.
		if (index < 0 || index >= items.size()) {
			return null;
		}
		return (CosmeticItem) (items.get(index));
	}

	/** 
	 * 获得CosmeticItem单元的个数
	 * @return CosmeticItem单元的个数
	 */
	@SuppressWarnings("unchecked")
	public int getCosmeticItemCount() {
		return items.size();
	}

	/** 
	 * 获得Cosmetic组件的外包范围
	 * @return Cosmetic组件的外包范围
	 */	
	public Envelope getEnvelope() {
		return envelope;
	}

	/** 
	 * 获得Cosmetic组件的标志
	 * @return Cosmetic组件的标志
	 */	
	public int getID() {
		return cosmeticId;
	}

	/** 
	 * 获得Cosmetic组件的X方向放缩比例
	 * @return Cosmetic组件的X方向放缩比例
	 */	
	public float getRateX() {
		return rateX;
	}

	/** 
	 * 获得Cosmetic组件的Y方向放缩比例
	 * @return Cosmetic组件的Y方向放缩比例
	 */	
	public float getRateY() {
		return rateY;
	}

	/** 
	 * 获得Cosmetic组件是否显示
	 * @return Cosmetic组件是否显示
	 */	
	public boolean getVisible() {
		return visible;
	}

	/** 
	 * 获得绘制该组件的放大比例
	 * @return Cosmetic组件绘制放大比例，0表示不固定比例
	 */	
	public float getZoom() {
		return zoom;
	}

	/** 
	 * 判断屏幕点是都在Cosmetic范围内
	 * @param displayTransformation - [IN] 已经设定好display的canvas所属的mapcontrol或者cosmeticcontrol类
	 * @param x - [IN] 要判断的屏幕点x坐标
	 * @param y - [IN] 要判断的屏幕点y坐标
	 * @return 是否在Cosmetic范围内
	 */	
	public boolean hitTest(IDisplayTransformation displayTransformation, int x,
			int y) {
		IEnvelope envelope = getEnvelope();
		// A cosmetic without items has no envelope, and nothing to hit.
		if (envelope == null) {
			return false;
		}
		displayTransformation.fromMapPoint(anchorPoint, scratchPoint);
		anchorScreenX = (float) (scratchPoint.getX());
		anchorScreenY = (float) (scratchPoint.getY());

		// Refreshes the cached cosine and sine from the current angle before the native call.
		// zoomScale is whatever draw last set.
		setAngle(angle);
		getMBR0(hitRing, anchorScreenX, anchorScreenY, rateX, rateY, zoomScale, sinAngle, cosAngle, (float) (envelope.getXMin()), (float) (envelope.getYMin()), (float) (envelope.getXMax()), (float) (envelope.getYMax()));
		return Arithmetic.EntireContains(hitLine, x, y);
	}

	/** 
	 * 判断Cosmetic是否旋转或者放缩过
	 * @return Cosmetic是否旋转或者放缩过
	 */		
	public boolean isTransformed() {
		// Rotation is judged through cosAngle, so it counts only when the angle's cosine differs
		// from 1.
		return (cosAngle != 1) || (rateX != 1) || (rateY != 1) || (zoomScale != 1);
	}

	/** 
	 * 将cosmetic沿着x,y方向移动
	 * @param zoomX - [IN] x方向移动的距离
	 * @param zoomY - [IN] y方向移动的距离
	 */	
	@SuppressWarnings("unchecked")
	public void move(float zoomX, float zoomY) {
		// Each item moves by the same shift, and the envelope is then rebuilt from the moved
		// items.
		int count = items.size();
		if (count == 0) {
			return;
		}
		for (int i = 0; i < count; i++) {
			CosmeticItem cosmeticItem = (CosmeticItem) (items.get(i));
			cosmeticItem.move(zoomX, zoomY);
		}
		recalcEnvelope();
	}
	
	/** 
	 * 重新以各个item的范围为依据计算Cosmetic的外包范围
	 */	
	@SuppressWarnings("unchecked")
	public void recalcEnvelope() {
		// With no items, the envelope ends up null, which hitTest treats as nothing to hit.
		if (envelope != null) {
			envelope = null;
		}

		int count = items.size();
		if (count > 0) {
			envelope = (Envelope) (((CosmeticItem) (items.get(0))).getEnvelope()
					.Clone());
			for (int i = 1; i < count; i++) {
				CosmeticItem ci = (CosmeticItem) (items.get(i));
				envelope.union(ci.getEnvelope());
			}
		}
	}

	/** 
	 * 移除某个CosmeticItem单元
	 * @param item - [IN] 要移除的CosmeticItem单元
	 */	
	@SuppressWarnings("unchecked")
	public void removeCosmeticItem(CosmeticItem item) {
		// An item that is not present leaves the list unchanged, but the envelope is still
		// rebuilt.
		items.remove(item);
		recalcEnvelope();
	}

	/** 
	 * 判断屏幕点是都在Cosmetic某个item范围内
	 * @param displayTransformation - [IN] 已经设定好display的canvas所属的mapcontrol或者cosmeticcontrol类
	 * @param x - [IN] 要判断的屏幕点x坐标
	 * @param y - [IN] 要判断的屏幕点y坐标
	 * @return 是否在Cosmetic某个item范围内
	 */	
	@SuppressWarnings("unchecked")
	public CosmeticItem selectCosmeticItem(
			IDisplayTransformation displayTransformation, int x, int y) {
		int count = items.size();

		// Keeps the item with the smallest value from item.hitTest. Because the comparison is
		// strict, a tie keeps the earlier item; for example values 12, 7, 7 pick index 1. A best
		// value above 10 selects nothing.
		double min = Double.MAX_VALUE;
		int indexNear = -1;
		for (int i = 0; i < count; i++) {
			CosmeticItem item = (CosmeticItem) (items.get(i));
			double d = item.hitTest(displayTransformation, x, y);
			if (min > d) {
				min = d;
				indexNear = i;
			}
		}
		if (min > 10) {
			return null;
		}

		if (indexNear != -1) {
			return (CosmeticItem) (items.get(indexNear));
		} else {
			return null;
		}
	}

	/** 
	 * 设置Cosmetic组件的锚点
	 * @param anchorPoint - [IN] 锚点坐标
	 */		
	public void setAnchorPoint(Point anchorPoint) {
		this.anchorPoint = anchorPoint;
	}

	/** 
	 * 设置Cosmetic组件的旋转角度
	 * @param angle - [IN] 要旋转的角度
	 */		
	public void setAngle(float angle) {
		this.angle = angle;
		
		// Degrees are converted to radians; for example 90 gives sin 1 and a cosine close to 0.
		double radians = angle * Math.PI / 180;
		cosAngle = (float) (Math.cos(radians));
		sinAngle = (float) (Math.sin(radians));
	}

	/** 
	 * 设置某个控制点：0-3号放缩，4-7号旋转，8号移动锚点
	 * @param displayTransformation - [IN] 已经设定好display的canvas所属的mapcontrol或者cosmeticcontrol类
	 * @param index - [IN] 要设置的控制点编号
	 * @param zoomX - [IN] X方向的移动距离
	 * @param zoomY - [IN] Y方向的移动距离
	 * @return 设置后的控制点坐标数组
	 */			
	public double[] setControlPoint(IDisplayTransformation displayTransformation,
			int index, float zoomX, float zoomY) {

		// Requires a previous getControlPoint call, because it reads the arrays, sizes, saved
		// rates and anchor screen position that call left.
		double angleNew = setControlPoint0(controlPoints, controlBounds, anchorScreenX, anchorScreenY, rateX, rateY, zoomScale, sinAngle, cosAngle, angle, index, zoomX, zoomY);
		if (0 <= index && index <= 3) {
			// The new rate is the saved rate times the new bounds size over the size at
			// getControlPoint. For example, a saved rate of 1 with a width going from 100 to 150
			// gives rateX 1.5.
			rateX = (float) (savedRateX * Math.abs(controlBounds[2]
					- controlBounds[0]) / controlWidth);
			rateY = (float) (savedRateY * Math.abs(controlBounds[5]
					- controlBounds[3]) / controlHeight);
		} else if (4 <= index && index <= 7) {
			setAngle((float)(getAngle() + angleNew));
		} else if (index == 8) {
			// Handle 8 moves the anchor. Its new screen position at controlPoints[16] and [17] is
			// converted back into the anchorPoint object, and the cached screen anchor follows.
			scratchPoint.setX(controlPoints[16]);
			scratchPoint.setY(controlPoints[17]);
			displayTransformation.toMapPoint(scratchPoint, anchorPoint);
			anchorScreenX = (float) (controlPoints[16]);
			anchorScreenY = (float) (controlPoints[17]);
		}
		return controlPoints;
	}

	/** 
	 * 设置Cosmetic的标志
	 * @param id - [IN] Cosmetic的标志
	 */		
	public void setID(int id) {
		cosmeticId = id;
	}

	/** 
	 * 设置Cosmetic的X方向放缩比例
	 * @param rateX - [IN] Cosmetic的X方向放缩比例
	 */	
	public void setRateX(float rateX) {
		this.rateX = rateX;
	}

	/** 
	 * 设置Cosmetic的Y方向放缩比例
	 * @param rateY - [IN] Cosmetic的Y方向放缩比例
	 */	
	public void setRateY(float rateY) {
		this.rateY = rateY;
	}

	/** 
	 * 设置Cosmetic是否可见
	 * @param visible - [IN] Cosmetic是否可见
	 */	
	public void setVisible(boolean visible) {
		this.visible = visible;
	}

	/** 
	 * 设置Cosmetic绘制的固定比例
	 * @param zoom - [IN] Cosmetic绘制的固定比例
	 */	
	public void setZoom(float zoom) {
		this.zoom = zoom;
	}

	/** 
	 * 转换为二进制数组
	 * @return 转换得到的二进制数组
	 */	
	@SuppressWarnings("unchecked")
	public byte[] toBinary() {
		// With no items the result is null. The bytes hold no id, zoom or visibility.
		int count = items.size();
		if (count > 0) {
			byte[] buffer = null;
			ByteArrayOutputStream baos = new ByteArrayOutputStream();
			try {
				baos.write(Converter.floatToBytes((float) (envelope.getXMin())));
				baos.write(Converter.floatToBytes((float) (envelope.getYMin())));
				baos.write(Converter.floatToBytes((float) (envelope.getXMax())));
				baos.write(Converter.floatToBytes((float) (envelope.getYMax())));
				baos.write(Converter.doubleToBytes(anchorPoint.getX()));
				baos.write(Converter.doubleToBytes(anchorPoint.getY()));
	
				baos.write(Converter.floatToBytes(rateX));
				baos.write(Converter.floatToBytes(rateY));
				baos.write(Converter.floatToBytes(angle));
	
				for (int i = 0; i < count; i++) {
					CosmeticItem item = (CosmeticItem) (items.get(i));
					// The type byte comes before each item's bytes, which is the tag fromBinary
					// switches on.
					baos.write((byte) (item.getType()));
					buffer = item.toBinary();
					baos.write(buffer);
				}
			} catch (IOException e) {
				// On an IOException, the bytes written so far are still returned.
				e.printStackTrace();
			}
			buffer = baos.toByteArray();
			return buffer;
		} else {
			return null;
		}
	}

	/** 
	 * 内部绘图坐标转换为屏幕点坐标
	 * @param x - 要转换的内部X坐标
	 * @param y - 要转换的内部Y坐标
	 * @param point - 转换后的Cosmetic屏幕坐标
	 */	
	public void toScreenPoint(double x, double y, Point point) {
		// Scales first and then rotates, both about anchorScreenX/Y as last set by
		// getControlPoint, hitTest or setControlPoint.
		applyScale(x, y);
		point.setX(transformedX);		
		point.setY(transformedY);		
		applyRotation(point.getX(), point.getY());
		point.setX(transformedX);
		point.setY(transformedY);		
	}
}
