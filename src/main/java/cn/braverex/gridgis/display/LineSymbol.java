/*
 * Adds a changeable width to Symbol's colour; MarkerLineSymbol and SVGLineSymbol derive theirs
 * instead of taking one.
 */
package cn.braverex.gridgis.display;

/**
 * A solid line.
 */
public class LineSymbol extends Symbol implements ILineSymbol {

  private float width;

  public LineSymbol(float width, int color) {
    super(color);
    this.width = width;
  }

  @Override
  public float getWidth() {
    return width;
  }

  @Override
  public void setWidth(float width) {
    this.width = width;
  }
}
