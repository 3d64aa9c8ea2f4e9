package cn.braverex.gridgis.display;

import cn.braverex.gridgis.geodatabase.IFeature;

/**
 * Picks the symbol of each feature of a layer.
 */
public interface IFeatureRenderer {

  /**
   * @param feature
   *            the feature, or null for the renderer's first symbol
   * @return the symbol, or null when the feature is not drawn
   */
  ISymbol getSymbolByFeature(IFeature feature);
}
