/*
 * A point symbol whose size is fixed once built, while its angle and offsets can be changed
 * through setters; the colour goes to Symbol.
 */
package cn.braverex.gridgis.display;

/**
 * A filled circle of diameter size.
 */
public class MarkerSymbol extends Symbol implements IMarkerSymbol {

  private float size, angle, xOffset, yOffset;

  public MarkerSymbol(float size, float angle, int color, float xOffset, float yOffset) {
    super(color);
    this.size = size;
    this.angle = angle;
    this.xOffset = xOffset;
    this.yOffset = yOffset;
  }

  @Override
  public float getSize() {
    return size;
  }

  @Override
  public float getAngle() {
    return angle;
  }

  /**
   * Stored as given, with no wrapping into a range.
   */
  public void setAngle(float angle) {
    this.angle = angle;
  }

  @Override
  public float getXOffset() {
    return xOffset;
  }

  public void setXOffset(float xOffset) {
    this.xOffset = xOffset;
  }

  @Override
  public float getYOffset() {
    return yOffset;
  }

  public void setYOffset(float yOffset) {
    this.yOffset = yOffset;
  }
}
