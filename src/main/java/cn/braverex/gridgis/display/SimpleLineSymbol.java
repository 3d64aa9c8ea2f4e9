/*
 * Holds the values of ISimpleLineSymbol; any byte is accepted as the style, including ones outside
 * the listed 0 to 6.
 */
package cn.braverex.gridgis.display;

public class SimpleLineSymbol extends LineSymbol implements ISimpleLineSymbol {

  private byte style;
  private int color2;

  public SimpleLineSymbol(float width, int color, byte style, int color2) {
    super(width, color);
    this.style = style;
    this.color2 = color2;
  }

  @Override
  public byte getStyle() {
    return style;
  }

  @Override
  public int getColor2() {
    return color2;
  }

  @Override
  public void setColor2(int color2) {
    this.color2 = color2;
  }
}
