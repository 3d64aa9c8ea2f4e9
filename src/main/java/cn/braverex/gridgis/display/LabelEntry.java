/*
 * A plain record whose package-private fields the rest of the package reads and writes directly,
 * with no checks. The first constructor makes a one-line label by passing null for text2 and 0 for
 * gap.
 */
package cn.braverex.gridgis.display;

import java.util.Vector;

/**
 * A label placed by Display.label, kept so that a pan moves it instead of placing it again. x, y
 * is the baseline start of a one or two line label; a line label (multi) has a position per
 * character instead.
 */
final class LabelEntry {
  int x, y, height, gap, color;
  String text, text2;
  boolean multi, rotated;
  double angle;
  /**
   * Integer x, y pairs, one per character.
   */
  Vector positions;

  LabelEntry(Display display, int x, int y, String text, int height, int color) {
    this(display, x, y, text, null, height, 0, color);
  }

  LabelEntry(Display display, int x, int y, String text, String text2, int height, int gap,
      int color) {
    this.x = x;
    this.y = y;
    this.text = text;
    this.text2 = text2;
    this.height = height;
    this.gap = gap;
    this.color = color;
  }

  /**
   * @param rotated
   *            true: one character at each position, each turned by angle; false: the whole
   *            text at the first position
   */
  LabelEntry(Display display, Vector positions, boolean rotated, double angle, String text,
      int height, int color) {
    // multi decides which fields count: positions, rotated and angle for this constructor, and x,
    // y, text2 and gap for the other two.
    this.multi = true;
    this.positions = positions;
    this.rotated = rotated;
    this.angle = angle;
    this.text = text;
    this.height = height;
    this.color = color;
  }
}
