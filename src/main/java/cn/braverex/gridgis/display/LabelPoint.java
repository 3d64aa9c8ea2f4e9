/*
 * Fields are package-private and set by the constructor; the position is double and the angle
 * float.
 */
package cn.braverex.gridgis.display;

/**
 * A place along a line on the screen, with the line's direction there in degrees.
 */
final class LabelPoint {
  double x, y;
  float angle;

  LabelPoint(Display display, double x, double y, float angle) {
    this.x = x;
    this.y = y;
    this.angle = angle;
  }
}
