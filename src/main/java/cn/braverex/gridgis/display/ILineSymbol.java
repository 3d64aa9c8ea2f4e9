/*
 * SVGLineSymbol derives its width from its strokes instead of taking one.
 */
package cn.braverex.gridgis.display;

/**
 * Draws lines. The width is in pixels.
 */
public interface ILineSymbol extends ISymbol {

  float getWidth();

  void setWidth(float width);

  int getColor();

  void setColor(int color);
}
