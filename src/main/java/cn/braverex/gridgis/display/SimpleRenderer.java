/*
 * The symbol is fixed in the constructor, and a null symbol means no feature is drawn.
 */
package cn.braverex.gridgis.display;

import cn.braverex.gridgis.geodatabase.IFeature;

/**
 * Draws every feature with one symbol.
 */
public class SimpleRenderer extends FeatureRenderer {

  private ISymbol symbol;

  /**
   * The two texts (always empty in the code) are not read anywhere.
   */
  public SimpleRenderer(String label, String description, ISymbol symbol) {
    this.symbol = symbol;
  }

  @Override
  public ISymbol getSymbolByFeature(IFeature feature) {
    // Ignores the feature, so null gets the same symbol.
    return symbol;
  }
}
