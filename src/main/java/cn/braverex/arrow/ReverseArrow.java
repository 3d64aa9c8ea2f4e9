/*
 * Reuses StraightArrow with the taps reversed. In the four-point form the middle arguments are
 * swapped so that points still runs from the tail (the last tap) to the tip (the first tap).
 */
package cn.braverex.arrow;

/**
 * Style 3: a straight arrow that points back at the first tap. Its arguments run from the tip to
 * the tail in tap order.
 */
class ReverseArrow extends StraightArrow {

	public ReverseArrow(Vertex start, Vertex end) {
		super(start, end);
	}

	public ReverseArrow(Vertex start, Vertex neck, Vertex end) {
		super(start, neck, end);
	}

	public ReverseArrow(Vertex start, Vertex neckStart, Vertex neckEnd, Vertex end) {
		// StraightArrow reads the middle two from the tail
		super(start, neckEnd, neckStart, end);
	}
}
