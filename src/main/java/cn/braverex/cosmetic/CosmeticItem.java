/*
 * Base of every drawn part of a cosmetic. It keeps a position and an extent in anchor-relative
 * pixels, a link to the parent and its own Paint. Subclasses draw on a canvas the parent has
 * already transformed, write and read a binary form that leaves out the type byte, and give
 * screen-space handles for editing. hitTest distances let a caller choose the nearest item.
 */
package cn.braverex.cosmetic;

import android.graphics.Paint;

import cn.braverex.gridgis.display.IDisplay;
import cn.braverex.gridgis.display.IDisplayTransformation;
import cn.braverex.gridgis.geometry.Envelope;
import cn.braverex.gridgis.geometry.Point;

/**
 * One drawn part of a Cosmetic. Coordinates are pixels relative to the parent's anchor; the
 * parent's canvas transform (anchor, rates, angle) places them on the screen.
 */
public abstract class CosmeticItem {

	/**
	 * type - the item's kind, also its type byte in the binary form: 0 rect, 1 line, 2 circle,
	 * 3 ellipse, 4 path, 5 text, 6 svg
	 */
	protected int type;

	/**
	 * x, y - the item's position relative to the anchor, in pixels
	 */
	protected float x;
	protected float y;

	/**
	 * envelope - the item's extent relative to the anchor, in pixels
	 */
	protected Envelope envelope;

	/**
	 * Null until setParent is called.
	 */
	protected Cosmetic parent;

	/**
	 * point - scratch point for screen conversions
	 */
	protected Point point = new Point();

	/**
	 * paint - this item's own paint; draw sets its style each time
	 */
	protected Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);

	/**
	 * Starts with an empty Envelope; subclasses fill it, as the text item does in setPosition.
	 */
	public CosmeticItem(float x, float y) {
		this.x = x;
		this.y = y;
		envelope = new Envelope();
	}

	public void setParent(Cosmetic parent) {
		this.parent = parent;
	}

	public int getType() {
		return type;
	}

	public Envelope getEnvelope() {
		return envelope;
	}

	/**
	 * Changes x and y only; a subclass whose envelope depends on the position overrides it.
	 */
	public void setPosition(float x, float y) {
		this.x = x;
		this.y = y;
	}

	/**
	 * Draws the item in its own pixel coordinates; the canvas already carries the parent's transform.
	 */
	public abstract void draw(IDisplay display);

	/**
	 * Writes the same fields, in the same order, that fromBinary reads, without the type byte.
	 */
	public abstract byte[] toBinary();

	/**
	 * @return the number of bytes read, the type byte before start not counted
	 */
	public abstract int fromBinary(byte[] buffer, int start);

	/**
	 * @return the screen positions of the item's handles as x,y pairs, or null when it has none
	 */
	public abstract double[] getControlPoint(IDisplayTransformation transformation);

	/**
	 * Moves handle index to the screen point x, y.
	 */
	public abstract void setControlPoint(IDisplayTransformation transformation, int index, float x, float y);

	/**
	 * @return the distance in pixels from the screen point x, y to the item
	 */
	public abstract double hitTest(IDisplayTransformation transformation, float x, float y);

	public abstract void move(float dx, float dy);
}
