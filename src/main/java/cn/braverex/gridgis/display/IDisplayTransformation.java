/*
 * Declares the two-way conversion together with the state that drives it. Every conversion writes
 * into a point the caller supplies, so one point object can be reused for many calls.
 */
package cn.braverex.gridgis.display;

import cn.braverex.gridgis.geometry.IEnvelope;
import cn.braverex.gridgis.geometry.IPoint;

/**
 * Converts between map and screen coordinates. The zoom is in map units per pixel; the angle in
 * radians turns the map clockwise on the screen about the centre of the device frame.
 */
public interface IDisplayTransformation {

  void fromMapPoint(IPoint mapPoint, IPoint screenPoint);

  void fromMapPoint(double x, double y, IPoint screenPoint);

  /**
   * Inverse of fromMapPoint for the same zoom, angle and centre.
   */
  void toMapPoint(double x, double y, IPoint mapPoint);

  void toMapPoint(IPoint screenPoint, IPoint mapPoint);

  /**
   * @return the screen rectangle, 0 to width and 0 to height
   */
  IEnvelope getDeviceFrame();

  float getZoom();

  /**
   * Keeps the centre. With zoom levels set, the nearest level is taken.
   */
  void setZoom(float zoom);

  float[] getZooms();

  /**
   * Sets the zoom levels (null for none) and moves to the level at startIndex.
   */
  void setZooms(float[] zooms, byte startIndex);

  /**
   * Position in getZooms of the level in use; DisplayTransformation keeps it at 0 while no levels
   * are set.
   */
  int getZoomIndex();

  float getAngle();

  void setAngle(float angle);

  /**
   * @return the map extent shown, before rotation
   */
  IEnvelope getVisibleBounds();

  /**
   * Shows the extent: its centre goes to the centre of the screen, and the zoom is the smallest
   * that fits it, or with zoom levels set the nearest level.
   */
  void setVisibleBounds(IEnvelope bounds);
}
