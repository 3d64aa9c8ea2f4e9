/*
 * Wraps a DisplayTransformation so whole lines convert at once, writing every vertex through
 * fromMapPoint into one reused point. The three public methods differ only in rounding and in
 * dropping repeats. setTransformation must come first, because the field starts null.
 */
package cn.braverex.gridgis.display;

import cn.braverex.gridgis.geometry.IPoint;
import cn.braverex.gridgis.geometry.LineString;
import cn.braverex.gridgis.geometry.Point;

/**
 * Converts the vertices of a line to screen coordinates in one array: the point count at index 0,
 * then x, y pairs.
 */
public class NewDisplayTransformation {

  private DisplayTransformation transformation;
  private IPoint screenPoint = new Point();

  public void setTransformation(DisplayTransformation transformation) {
    this.transformation = transformation;
  }

  public float[] toScreenPoints(LineString line) {
    return convert(line, false, false);
  }

  /**
   * Whole pixels, with a vertex on the same pixel as the one before it left out, for lines drawn
   * in batches.
   */
  public float[] toBatchPoints(LineString line) {
    return convert(line, true, true);
  }

  /**
   * Whole pixels, every vertex kept.
   */
  public float[] toBatchPointsAlt(LineString line) {
    return convert(line, true, false);
  }

  private float[] convert(LineString line, boolean round, boolean dropRepeats) {
    double[] points = line.getPoints();
    int count = points.length >> 1;
    // Sized for every vertex. When repeats are dropped the tail stays 0, so callers must read the
    // count at index 0, not the array length.
    float[] result = new float[(count << 1) + 1];
    int n = 0;
    for (int i = 0; i < count; i++) {
      transformation.fromMapPoint(points[i << 1], points[(i << 1) + 1], screenPoint);
      float x = (float) screenPoint.getX(), y = (float) screenPoint.getY();
      if (round) {
        x = Math.round(x);
        y = Math.round(y);
      }
      // Compares with the last pair written, at 2n-1 and 2n. Vertices rounding to (10, 5), (10,
      // 5), (12, 7) give [2, 10, 5, 12, 7, 0, 0].
      if (dropRepeats && n > 0 && result[(n << 1) - 1] == x && result[n << 1] == y) {
        continue;
      }
      result[(n << 1) + 1] = x;
      result[(n << 1) + 2] = y;
      n++;
    }
    result[0] = n;
    return result;
  }
}
