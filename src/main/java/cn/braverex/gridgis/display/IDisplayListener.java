package cn.braverex.gridgis.display;

/**
 * Told when a map drawing has ended.
 */
public interface IDisplayListener {

  /**
   * @param costTime
   *            how long the drawing took, in milliseconds
   */
  void onDisplayNotify(IDisplayTransformation transformation, long costTime);
}
