/*
 * One value serves both axes: the command letter says which, and its case says relative or
 * absolute.
 */
package cn.braverex.cosmetic;

/**
 * H / h and V / v: a horizontal line to x = value or a vertical one to y = value.
 */
public class AxisLineSegment extends PathSegment {

	public float value;

	public AxisLineSegment(char command, float value) {
		super(command);
		this.value = value;
	}
}
