/*
 * Carries no values; the letter 'Z' is all it holds.
 */
package cn.braverex.cosmetic;

/**
 * Z: closes the subpath back to its start.
 */
public class ClosePathSegment extends PathSegment {

	public ClosePathSegment() {
		super('Z');
	}
}
