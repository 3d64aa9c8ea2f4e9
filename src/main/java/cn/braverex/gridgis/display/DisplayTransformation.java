/*
 * Maps between map coordinates and screen pixels using three things: a zoom in map units per
 * pixel, an angle with its sine and cosine cached, and a centre kept as the middle of
 * visibleBounds. Every change of zoom, angle or extent goes through applyZoom. That method snaps
 * to the zoom levels when they are set and rebuilds visibleBounds about the centre, so the
 * conversions always read a consistent state. The filter and smooth mode are only held for
 * callers.
 */
package cn.braverex.gridgis.display;

import cn.braverex.gridgis.geometry.Envelope;
import cn.braverex.gridgis.geometry.IEnvelope;
import cn.braverex.gridgis.geometry.IPoint;
import cn.braverex.gridgis.geometry.Point;

public class DisplayTransformation implements IDisplayTransformation {

  private IEnvelope deviceFrame;
  private IEnvelope visibleBounds;
  private float zoom;
  private float[] zooms;
  private int zoomIndex;
  private float angle;
  /**
   * Kept in step with angle by setAngle; the starting values are those of angle 0.
   */
  private double sin = 0, cos = 1;
  private IDisplayFilter filter;
  private boolean smoothMode;

  /**
   * @param deviceFrame
   *            the screen, 0 to width and 0 to height
   * @param bounds
   *            the map extent to show
   * @param filter
   *            told when layer drawing starts and ends, or null
   * @param unused
   *            always 11 in the code; nothing shows what it stands for
   * @param smoothMode
   *            whether a pan shifts the drawn image instead of drawing it all again
   */
  public DisplayTransformation(IEnvelope deviceFrame, IEnvelope bounds,
      IDisplayFilter filter, int unused, boolean smoothMode) {
    this.deviceFrame = deviceFrame;
    this.filter = filter;
    this.smoothMode = smoothMode;
    // Needs deviceFrame assigned above. zooms is still null here, so the fitted zoom is used as it
    // is.
    setVisibleBounds(bounds);
  }

  @Override
  public void fromMapPoint(IPoint mapPoint, IPoint screenPoint) {
    fromMapPoint(mapPoint.getX(), mapPoint.getY(), screenPoint);
  }

  @Override
  public void fromMapPoint(double x, double y, IPoint screenPoint) {
    // Subtracts the map centre, divides by the zoom and flips y because screen y grows downward,
    // then rotates and adds the frame centre. With an 800 by 600 frame, centre (1000, 2000), zoom
    // 2 and angle 0, map (1100, 1900) gives (450, 350).
    double dx = (x - centerX()) / zoom;
    double dy = (centerY() - y) / zoom;
    screenPoint.setX(frameCenterX() + dx * cos - dy * sin);
    screenPoint.setY(frameCenterY() + dx * sin + dy * cos);
  }

  @Override
  public void toMapPoint(double x, double y, IPoint mapPoint) {
    // Undoes fromMapPoint: it reverses the rotation, scales back by the zoom and flips y again, so
    // (450, 350) returns to (1100, 1900) in the same example.
    double dx = x - frameCenterX();
    double dy = y - frameCenterY();
    mapPoint.setX(centerX() + (dx * cos + dy * sin) * zoom);
    mapPoint.setY(centerY() - (dy * cos - dx * sin) * zoom);
  }

  @Override
  public void toMapPoint(IPoint screenPoint, IPoint mapPoint) {
    toMapPoint(screenPoint.getX(), screenPoint.getY(), mapPoint);
  }

  /**
   * @param toMap
   *            false: from map to screen, true: from screen to map
   * @param to
   *            gets the bounds of the four converted corners
   */
  public void TransformRect(IEnvelope from, IEnvelope to, boolean toMap) {
    Envelope bounds = null;
    IPoint corner = new Point();
    for (int i = 0; i < 4; i++) {
      // Visits the corners in the order (xMin, yMin), (xMin, yMax), (xMax, yMin), (xMax, yMax).
      double x = i < 2 ? from.getXMin() : from.getXMax();
      double y = i % 2 == 0 ? from.getYMin() : from.getYMax();
      if (toMap) {
        toMapPoint(x, y, corner);
      } else {
        fromMapPoint(x, y, corner);
      }
      // The first corner starts the bounds and each later one is united into it. With a nonzero
      // angle the result is the box around the turned rectangle, which is larger than the
      // rectangle.
      Envelope e = new Envelope(corner.getX(), corner.getX(), corner.getY(), corner.getY());
      if (bounds == null) {
        bounds = e;
      } else {
        bounds.union(e);
      }
    }
    // All corners are read before to is written, so from and to may be the same envelope.
    to.setXMin(bounds.getXMin());
    to.setXMax(bounds.getXMax());
    to.setYMin(bounds.getYMin());
    to.setYMax(bounds.getYMax());
  }

  @Override
  public IEnvelope getDeviceFrame() {
    return deviceFrame;
  }

  @Override
  public float getZoom() {
    return zoom;
  }

  @Override
  public void setZoom(float zoom) {
    applyZoom(zoom, centerX(), centerY());
  }

  @Override
  public float[] getZooms() {
    return zooms;
  }

  @Override
  public void setZooms(float[] zooms, byte startIndex) {
    this.zooms = zooms;
    // Null clears the levels and keeps the current zoom and bounds. Otherwise startIndex must lie
    // inside the array, and applyZoom sets the real index.
    zoomIndex = 0;
    if (zooms != null) {
      applyZoom(zooms[startIndex], centerX(), centerY());
    }
  }

  @Override
  public int getZoomIndex() {
    return zoomIndex;
  }

  @Override
  public float getAngle() {
    return angle;
  }

  @Override
  public void setAngle(float angle) {
    this.angle = angle;
    sin = Math.sin(angle);
    cos = Math.cos(angle);
    // The covered box depends on the angle, so it is rebuilt about the same centre and zoom.
    applyZoom(zoom, centerX(), centerY());
  }

  @Override
  public IEnvelope getVisibleBounds() {
    return visibleBounds;
  }

  @Override
  public void setVisibleBounds(IEnvelope bounds) {
    // The larger ratio makes the whole extent fit: a 1600 by 600 extent on an 800 by 600 frame
    // gives max(2, 1) = 2.
    float fit = (float) Math.max(bounds.getWidth() / deviceFrame.getWidth(),
        bounds.getHeight() / deviceFrame.getHeight());
    applyZoom(fit, (bounds.getXMin() + bounds.getXMax()) / 2,
        (bounds.getYMin() + bounds.getYMax()) / 2);
  }

  /**
   * Sets the zoom, the nearest level when there are levels, and the bounds about the centre: those
   * of the turned screen, so that layers load all that shows.
   */
  private void applyZoom(float z, double x, double y) {
    if (zooms != null) {
      int nearest = 0;
      for (int i = 1; i < zooms.length; i++) {
        // Picks the nearest level by ratio, not by difference. For z = 2 with levels 1 and 3.5,
        // |log 0.5| = 0.69 loses to |log 1.75| = 0.56, so 3.5 is chosen. With strict less-than, a
        // tie keeps the earlier level.
        if (Math.abs(Math.log(zooms[i] / z)) < Math.abs(Math.log(zooms[nearest] / z))) {
          nearest = i;
        }
      }
      zoomIndex = nearest;
      z = zooms[zoomIndex];
    }
    zoom = z;
    double halfWidth = deviceFrame.getWidth() * z / 2;
    double halfHeight = deviceFrame.getHeight() * z / 2;
    // Gives the half sizes of the axis-aligned box around the turned screen; an 800 by 600 frame
    // at zoom 1 and a quarter turn gives w = 300 and h = 400.
    double w = Math.abs(cos) * halfWidth + Math.abs(sin) * halfHeight;
    double h = Math.abs(sin) * halfWidth + Math.abs(cos) * halfHeight;
    visibleBounds = new Envelope(x - w, x + w, y - h, y + h);
  }

  private double centerX() {
    // Holds because applyZoom always builds visibleBounds symmetric about its centre.
    return (visibleBounds.getXMin() + visibleBounds.getXMax()) / 2;
  }

  private double centerY() {
    return (visibleBounds.getYMin() + visibleBounds.getYMax()) / 2;
  }

  private double frameCenterX() {
    return (deviceFrame.getXMin() + deviceFrame.getXMax()) / 2;
  }

  private double frameCenterY() {
    return (deviceFrame.getYMin() + deviceFrame.getYMax()) / 2;
  }

  public IDisplayFilter getFilter() {
    return filter;
  }

  public boolean isSmoothMode() {
    return smoothMode;
  }

  public void setSmoothMode(boolean smoothMode) {
    this.smoothMode = smoothMode;
  }
}
