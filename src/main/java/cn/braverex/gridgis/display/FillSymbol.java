/*
 * Passes the fill colour to Symbol and keeps the outline line symbol, which may be null.
 */
package cn.braverex.gridgis.display;

public class FillSymbol extends Symbol implements IFillSymbol {

  private ILineSymbol outline;

  public FillSymbol(int color, ILineSymbol outline) {
    super(color);
    this.outline = outline;
  }

  @Override
  public ILineSymbol getOutline() {
    return outline;
  }
}
