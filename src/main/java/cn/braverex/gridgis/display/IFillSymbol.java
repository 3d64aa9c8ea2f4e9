/*
 * FillSymbol gets its colour accessors from Symbol and keeps the outline itself.
 */
package cn.braverex.gridgis.display;

/**
 * Draws polygons: a fill and an outline.
 */
public interface IFillSymbol extends ISymbol {

  int getColor();

  void setColor(int color);

  /**
   * @return the outline, or null for none
   */
  ILineSymbol getOutline();
}
