/*
 * Gives every path command its SVG letter; subclasses only add public value fields, so segments
 * are plain data without drawing logic.
 */
package cn.braverex.cosmetic;

/**
 * One command of a CosmeticPath, named by its SVG letter (lower case for relative values).
 * command and type start equal; CosmeticPath rewrites command when it makes values absolute.
 */
public abstract class PathSegment {

	public char command;
	public char type;

	public PathSegment(char command) {
		this.command = command;
		type = command;
	}
}
