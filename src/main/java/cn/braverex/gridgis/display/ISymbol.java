package cn.braverex.gridgis.display;

/**
 * How a shape is drawn.
 */
public interface ISymbol {
}
