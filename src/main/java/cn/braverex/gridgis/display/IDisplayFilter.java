/*
 * Reached through DisplayTransformation.getFilter, which returns null when none was given.
 */
package cn.braverex.gridgis.display;

/**
 * Told when the layers of a map start and end drawing.
 */
public interface IDisplayFilter {

  void beginZoomRate();

  void endZoomRate();
}
