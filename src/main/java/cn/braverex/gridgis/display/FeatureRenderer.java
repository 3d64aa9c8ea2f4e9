package cn.braverex.gridgis.display;

/**
 * The base of the renderers.
 */
public abstract class FeatureRenderer implements IFeatureRenderer {
}
