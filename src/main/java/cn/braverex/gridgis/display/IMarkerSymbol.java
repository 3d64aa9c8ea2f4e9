/*
 * MarkerLineSymbol reads getSize of such a marker as its own line width.
 */
package cn.braverex.gridgis.display;

/**
 * Draws points. Size and offsets are in pixels, the angle in degrees.
 */
public interface IMarkerSymbol extends ISymbol {

  float getSize();

  float getAngle();

  float getXOffset();

  float getYOffset();

  int getColor();

  void setColor(int color);
}
