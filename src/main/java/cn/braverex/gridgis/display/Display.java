/*
 * Draws map geometries (points, multi points, line strings, polygons, images) and text labels onto
 * an Android Canvas through one shared Paint. Single points and rectangles are converted with the
 * DisplayTransformation; lines and polygons go through a NewDisplayTransformation converter that
 * returns arrays with the point count at index 0 followed by x, y pairs. Label placement uses a
 * ScreenGrid: each candidate box is tested with getGrid, drawn only when free, then marked with
 * setGrid. The layer-aware label overload also caches placed labels per layer and feature oid, and
 * clearGrid(offx, offy, width, height) later shifts, redraws or drops them.
 * setDisplayTransformation builds the grid and frame bounds, beginDraw hands the transformation to
 * the converter, and batched lines run applyLineSymbol, then addLinePath calls, then flushBuffers.
 */
package cn.braverex.gridgis.display;

import android.graphics.BitmapShader;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.DashPathEffect;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Shader;

import cn.braverex.gridgis.controls.App;
import cn.braverex.gridgis.geodatabase.DynamicFeatureClass;
import cn.braverex.gridgis.geodatabase.IFeature;
import cn.braverex.gridgis.geodatabase.IFeatureClass;
import cn.braverex.gridgis.geometry.Arithmetic;
import cn.braverex.gridgis.geometry.Envelope;
import cn.braverex.gridgis.geometry.IEnvelope;
import cn.braverex.gridgis.geometry.IGeometry;
import cn.braverex.gridgis.geometry.IPoint;
import cn.braverex.gridgis.geometry.IPolygon;
import cn.braverex.gridgis.geometry.LineString;
import cn.braverex.gridgis.geometry.LinearRing;
import cn.braverex.gridgis.geometry.MultiLineString;
import cn.braverex.gridgis.geometry.MultiPoint;
import cn.braverex.gridgis.geometry.MultiPolygon;
import cn.braverex.gridgis.geometry.Point;
import cn.braverex.gridgis.geometry.Polygon;
import cn.braverex.gridgis.indexing.GridID;
import cn.braverex.gridgis.indexing.ScreenGrid;
import cn.braverex.gridgis.util.Image;
import cn.braverex.gridgis.util.LineStyle;

import java.util.Collections;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.Map;
import java.util.Vector;

/**
 * Draws points, lines, polygons, images and labels onto an Android canvas.
 * Map coordinates are converted to screen coordinates with the display
 * transformation. A screen grid records the areas taken by labels so that
 * labels do not overlap.
 */
public final class Display implements IDisplay {

  /**
   * Read only by the constructor as the paint's first text size, so changing it affects only
   * Display objects built afterwards.
   */
  public static int DEFAULT_FONT_SIZE = 16;
  /**
   * Static shift for the bitmap shader of SVG polygon fills; together with OffsetY one value
   * serves every Display instance.
   */
  public static int OffsetX = 0;
  public static int OffsetY = 0;
  /**
   * Target of every draw call except DrawPolyline(IPoint[], Canvas, ...); setCanvas and
   * labelFeatureClass replace it.
   */
  private Canvas canvas;

  private int labelColor;// labels color
  /**
   * Also the side of a label cell and the height used when boxes are marked in the grid; set by
   * setDisplayTransformation, setLabelSize and labelFeatureClass.
   */
  private int fontHeight; // labels size
  /**
   * Holds no transformation until beginDraw passes one, so geometry conversion must wait for that
   * call.
   */
  private NewDisplayTransformation geometryConverter;
  private DisplayTransformation displayTransformation;
  private int labelSpacing; // grid cells between two characters of a line label
  /**
   * Vertical gap used by two-line labels, kept at a quarter of fontHeight by both setters.
   */
  private int labelGap;
  /**
   * Taken from the device frame's maximum corner; clipPolyline clips against 0..deviceWidth and
   * 0..deviceHeight.
   */
  private int deviceWidth, deviceHeight;
  /**
   * Inner frame, half a cell inside the device edges; a cached label that touched it before a
   * shift is redrawn by clearGrid.
   */
  private int minX, maxX, minY, maxY;
  /**
   * Outer frame, half a cell outside the device edges; cached labels wholly beyond it after a
   * shift are dropped.
   */
  private int extendedMinX, extendedMaxX, extendedMinY, extendedMaxY;
  /**
   * Batch of screen paths from addLinePath and addLinePathAlt, drawn together when it fills or
   * when flushBuffers runs.
   */
  private Path pathBuffer[] = new Path[100];
  private int pathCount = 0;
  private float[] pointBuffer = new float[2000]; // 1000 points
  /**
   * Counts floats, two per point, which is the count Canvas.drawPoints expects.
   */
  private int pointCount = 0;
  /**
   * Color of the halo drawn one pixel around label text.
   */
  private int labelShadowColor = 0xffffffff;

  /**
   * Created only by setDisplayTransformation, so labelling, fillGrid or clearGrid before that call
   * meets a null grid.
   */
  private ScreenGrid grid;
  /**
   * Only the value 2 is acted on: point labels then go centred below the point.
   */
  private int labelLocation = 0;
  /**
   * Scratch point reused by fillGrid for each converted feature position.
   */
  private IPoint tempPoint = new Point();
  /**
   * Maps a layer oid to a Hashtable of feature oid to LabelEntry; filled by the caching label
   * overload and read by both clearGrid methods.
   */
  private Hashtable labelCache = new Hashtable();
  /**
   * Color, style, stroke width, path effect, shader and text size all carry over from one call to
   * the next, so callers cannot count on any of them being unchanged.
   */
  private Paint paint;

  /**
   * 
   * @param canvas
   *            the canvas on which the elements are drawn
   * @param transform1
   *            the transformation from map to screen coordinates
   */
  public Display(Canvas canvas, IDisplayTransformation transform1) {
    this.canvas = canvas;

    // The cast accepts only DisplayTransformation objects; frame bounds, cell size and grid are
    // not set here but only by setDisplayTransformation.
    this.displayTransformation = (DisplayTransformation) transform1;

    // Paint(0) starts with no flags, and setFlags below replaces the flag set with anti-aliasing
    // alone.
    paint = new Paint(0);
    paint.setStrokeWidth(1);
    paint.setStyle(Paint.Style.FILL);
    paint.setFlags(Paint.ANTI_ALIAS_FLAG);
    paint.setTextSize(DEFAULT_FONT_SIZE);

    // The converter is given no transformation here; beginDraw must run before any geometry is
    // converted.
    geometryConverter = new NewDisplayTransformation();
  }

  /**
   * @return the point where the line through (x0, y0) and (x1, y1) crosses
   *         the vertical line at x
   */
  private static IPoint interpolateAtX(float x0, float y0, float x1, float y1,
      float x) {
    // Linear interpolation along the line: for (0, 0) to (10, 20) at x = 5 the y is 5 / 10 * 20 =
    // 10. A horizontal segment keeps y0; equal x values with different y make the float division
    // yield an infinite or NaN y, not an exception.
    IPoint intersectPoint = new Point();
    intersectPoint.setX(x);
    intersectPoint
        .setY(y0 == y1 ? y0 : ((x - x0) / (x1 - x0)) * (y1 - y0) + y0);
    return intersectPoint;
  }

  /**
   * Clips a screen polyline against the device frame.
   * 
   * @param line
   *            point count at index 0, followed by x, y pairs
   * @return the visible parts, each a Vector of points
   */
  private Vector clipPolyline(float[] line) {
    // pCnt is the number of segments; each pass handles the segment from (x0, y0) to (x1, y1) and
    // then carries the end point forward as the next start.
    int pCnt = (int) line[0] - 1;
    Vector curClipTrack = new Vector(); // a item:Vector of Point
    Vector lines = new Vector(); // a item : curClipTrack

    // region codes: 1 left, 2 right, 4 above, 8 below the frame
    short prePosition, curPosition = 0;

    float x0 = line[1]; // first point
    float y0 = line[2];
    float x1 = 0.0f;
    float y1 = 0.0f;

    // Region code of the first point: 1 for x below 0, 4 for y below 0, 2 for x beyond
    // deviceWidth, 8 for y beyond deviceHeight; points exactly on an edge count as inside. With a
    // width of 480, (-10, 100) gives 1 and (500, -5) gives 6.
    prePosition = (x0 < 0) ? (short) 1 : (short) 0;
    if (y0 < 0)
      prePosition += 4;
    if (x0 > deviceWidth)
      prePosition += 2;
    if (y0 > deviceHeight)
      prePosition += 8;

    for (int i = 0; i < pCnt; i++) {
      // next point
      int flag = (i + 1) << 1;
      x1 = line[flag + 1];
      y1 = line[flag + 2];

      // compute present point's position
      curPosition = (x1 < 0) ? (short) 1 : (short) 0;
      // Same coding for the segment's end point.
      if (y1 < 0)
        curPosition += 4;
      if (x1 > deviceWidth)
        curPosition += 2;
      if (y1 > deviceHeight)
        curPosition += 8;

      // both points lie on the same outer side of the frame
      if ((prePosition & curPosition) != 0) {
        // A shared bit means the segment cannot enter the frame, so an open track is stored as a
        // finished piece and a new one started.
        if (curClipTrack.size() != 0) {
          lines.addElement(curClipTrack);
          curClipTrack = new Vector();
        }
      } else {
        // if prePosition is 0,then the line starts in the framework, add start
        // point to curClipTrack
        if (prePosition == 0)
          curClipTrack.addElement(new Point(x0, y0));

        // The OR of both codes names the edges the segment may cross; each case adds the crossing
        // points and closes the track when the segment leaves the frame or passes through it
        // within this one segment.
        short eval = (short) (prePosition | curPosition);
        switch (eval) {
        case 0:// line in the framework
          break;
        case 1: // crosses the left edge
          // A crossing is an exit when prePosition is 0 and an entry otherwise; after an entry the
          // track stays open, to be completed by later inside points or an exit crossing.
          curClipTrack.addElement(interpolateAtX(x0, y0, x1, y1, 0));
          if (prePosition == 0) {// track breaks
            lines.addElement(curClipTrack);
            curClipTrack = new Vector(2);
          }
          break;
        case 2: // crosses the right edge
          // Example with a 480 by 800 frame: (100, 100) to (600, 100) adds the start (100, 100)
          // and the crossing (480, 100), then closes the track; since the end lies outside, the
          // empty new track is not kept at the end.
          curClipTrack.addElement(interpolateAtX(x0, y0, x1, y1, deviceWidth));
          if (prePosition == 0) {
            lines.addElement(curClipTrack);
            curClipTrack = new Vector(2);
          }
          break;
        case 3: // crosses the left and the right edge
          // Both ends lie outside on opposite sides, so the segment forms a piece on its own: left
          // crossing first, right crossing second, whatever the direction of travel.
          curClipTrack.addElement(interpolateAtX(x0, y0, x1, y1, 0));
          curClipTrack
              .addElement(interpolateAtX(x0, y0, x1, y1, deviceWidth));
          lines.addElement(curClipTrack);
          curClipTrack = new Vector(2);
          break;
        case 4: { // crosses the top edge
          IPoint upperCross = interpolateAtY(x0, y0, x1, y1, 0);
          if (prePosition == 0) {
            curClipTrack.addElement(upperCross);
            lines.addElement(curClipTrack);
            curClipTrack = new Vector(2);
          } else {
            curClipTrack.addElement(upperCross);
          }
          break;
        }
        // With one end inside, the left-edge crossing is used unless its y is below 0, when the
        // top crossing replaces it. With both ends outside, one left and one above, the segment
        // passes through only if the left crossing has positive y, giving a left-then-top piece.
        case 5: // left and top
          if (prePosition == 0 || curPosition == 0) {
            IPoint leftCross = interpolateAtX(x0, y0, x1, y1, 0);
            if (leftCross.getY() < 0) {
              leftCross = interpolateAtY(x0, y0, x1, y1, 0);
            }
            if (prePosition == 0) {
              curClipTrack.addElement(leftCross);
              lines.addElement(curClipTrack);
              curClipTrack = new Vector(2);
            } else {
              curClipTrack.addElement(leftCross);
            }
          } else {
            IPoint leftCross = interpolateAtX(x0, y0, x1, y1, 0.0f);
            if (leftCross.getY() > 0) {
              curClipTrack.addElement(leftCross);
              curClipTrack.addElement(interpolateAtY(x0, y0, x1, y1, 0.0f));
              lines.addElement(curClipTrack);
              curClipTrack = new Vector(2);
            }
          }
          break;
        // Right-edge counterpart of case 5: the right crossing falls back to the top crossing when
        // its y is below 0.
        case 6: // right and top
          if (prePosition == 0 || curPosition == 0) {
            IPoint rightCross = interpolateAtX(x0, y0, x1, y1, deviceWidth);
            if (rightCross.getY() < 0) {
              rightCross = interpolateAtY(x0, y0, x1, y1, 0);
            }
            if (prePosition == 0) {
              curClipTrack.addElement(rightCross);
              lines.addElement(curClipTrack);
              curClipTrack = new Vector(2);
            } else {
              curClipTrack.addElement(rightCross);
            }
          } else {
            IPoint rightCross = interpolateAtX(x0, y0, x1, y1, deviceWidth);
            if (rightCross.getY() > 0) {
              curClipTrack.addElement(rightCross);
              curClipTrack.addElement(interpolateAtY(x0, y0, x1, y1, 0.0f));
              lines.addElement(curClipTrack);
              curClipTrack = new Vector(2);
            }
          }
          break;
        // Occurs when one end lies beside the frame and the other in the top corner of the
        // opposite side; the three candidate crossings are tested and the first pair strictly
        // within the frame's edges becomes a two-point piece, otherwise the segment misses the
        // frame.
        case 7: { // left, right and top
          IPoint topCross = interpolateAtY(x0, y0, x1, y1, 0);
          IPoint leftCross = interpolateAtX(x0, y0, x1, y1, 0);
          IPoint rightCross = interpolateAtX(x0, y0, x1, y1, deviceWidth);

          boolean topOk = topCross.getX() > 0 && topCross.getX() < deviceWidth, leftOk = leftCross
              .getY() > 0 && leftCross.getY() < deviceHeight, rightOk = rightCross
              .getY() > 0 && rightCross.getY() < deviceHeight;

          if (topOk && leftOk) {
            curClipTrack.addElement(topCross);
            curClipTrack.addElement(leftCross);
            lines.addElement(curClipTrack);
            curClipTrack = new Vector(2);
          } else if (topOk && rightOk) {
            curClipTrack.addElement(topCross);
            curClipTrack.addElement(rightCross);
            lines.addElement(curClipTrack);
            curClipTrack = new Vector(2);
          } else if (leftOk && rightOk) {
            curClipTrack.addElement(leftCross);
            curClipTrack.addElement(rightCross);
            lines.addElement(curClipTrack);
            curClipTrack = new Vector(2);
          }
          break;
        }
        // Bottom-edge counterpart of case 4, crossing at y = deviceHeight.
        case 8: { // crosses the bottom edge
          IPoint bottomCross = interpolateAtY(x0, y0, x1, y1, deviceHeight);
          if (prePosition == 0) {
            curClipTrack.addElement(bottomCross);
            lines.addElement(curClipTrack);
            curClipTrack = new Vector(2);
          } else {
            curClipTrack.addElement(bottomCross);
          }
          break;
        }
        // Bottom counterpart of case 5: a left crossing at or beyond deviceHeight is replaced by
        // the bottom crossing, and with both ends outside a left crossing above deviceHeight
        // yields a left-then-bottom piece.
        case 9: // left and bottom
          if (prePosition == 0 || curPosition == 0) {
            IPoint leftCross = interpolateAtX(x0, y0, x1, y1, 0);
            if (leftCross.getY() >= deviceHeight) {
              leftCross = interpolateAtY(x0, y0, x1, y1, deviceHeight);
            }
            if (prePosition == 0) {
              curClipTrack.addElement(leftCross);
              lines.addElement(curClipTrack);
              curClipTrack = new Vector(2);
            } else {
              curClipTrack.addElement(leftCross);
            }
          } else {
            IPoint leftCross = interpolateAtX(x0, y0, x1, y1, 0);
            if (leftCross.getY() < deviceHeight) {
              curClipTrack.addElement(leftCross);
              curClipTrack.addElement(interpolateAtY(x0, y0, x1, y1,
                  deviceHeight));
              lines.addElement(curClipTrack);
              curClipTrack = new Vector(2);
            }
          }
          break;
        // Right and bottom counterpart of case 9, using the crossing at x = deviceWidth.
        case 10: // right and bottom
          if (prePosition == 0 || curPosition == 0) {
            IPoint rightCross = interpolateAtX(x0, y0, x1, y1, deviceWidth);
            if (rightCross.getY() >= deviceHeight) {
              rightCross = interpolateAtY(x0, y0, x1, y1, deviceHeight);
            }
            if (prePosition == 0) {
              curClipTrack.addElement(rightCross);
              lines.addElement(curClipTrack);
              curClipTrack = new Vector(2);
            } else {
              curClipTrack.addElement(rightCross);
            }
          } else {
            IPoint rightCross = interpolateAtX(x0, y0, x1, y1, deviceWidth);
            if (rightCross.getY() < deviceHeight) {
              curClipTrack.addElement(rightCross);
              curClipTrack.addElement(interpolateAtY(x0, y0, x1, y1,
                  deviceHeight));
              lines.addElement(curClipTrack);
              curClipTrack = new Vector(2);
            }
          }
          break;
        // Bottom counterpart of case 7: one end beside the frame, the other in the bottom corner
        // of the opposite side, with the same first-valid-pair choice.
        case 11: { // left, right and bottom
          IPoint bottomCross11 = interpolateAtY(x0, y0, x1, y1, deviceHeight);
          IPoint leftCross11 = interpolateAtX(x0, y0, x1, y1, 0);
          IPoint rightCross11 = interpolateAtX(x0, y0, x1, y1, deviceWidth);

          boolean bottomOk11 = bottomCross11.getX() > 0
              && bottomCross11.getX() < deviceWidth, leftOk11 = leftCross11
              .getY() > 0 && leftCross11.getY() < deviceHeight, rightOk11 = rightCross11
              .getY() > 0 && rightCross11.getY() < deviceHeight;

          if (bottomOk11 && leftOk11) {
            curClipTrack.addElement(bottomCross11);
            curClipTrack.addElement(leftCross11);
            lines.addElement(curClipTrack);
            curClipTrack = new Vector(2);
          } else if (bottomOk11 && rightOk11) {
            curClipTrack.addElement(bottomCross11);
            curClipTrack.addElement(rightCross11);
            lines.addElement(curClipTrack);
            curClipTrack = new Vector(2);
          } else if (leftOk11 && rightOk11) {
            curClipTrack.addElement(leftCross11);
            curClipTrack.addElement(rightCross11);
            lines.addElement(curClipTrack);
            curClipTrack = new Vector(2);
          }
          break;
        }
        // One end above and the other below, with no side bits: the segment spans the frame
        // vertically and gives a bottom-then-top piece regardless of direction.
        case 12: // top and bottom
          curClipTrack.addElement(interpolateAtY(x0, y0, x1, y1, deviceHeight));
          curClipTrack.addElement(interpolateAtY(x0, y0, x1, y1, 0.0f));
          lines.addElement(curClipTrack);
          curClipTrack = new Vector(2);
          break;
        // One end in a left corner region and the other straight above or below the frame; the
        // left, bottom and top crossings are tested and the first pair within the edges is kept.
        case 13: { // left, top and bottom
          IPoint leftCross13 = interpolateAtX(x0, y0, x1, y1, 0);
          IPoint bottomCross13 = interpolateAtY(x0, y0, x1, y1, deviceHeight);
          IPoint topCross13 = interpolateAtY(x0, y0, x1, y1, 0);

          boolean leftOk13 = leftCross13.getY() > 0
              && leftCross13.getY() < deviceHeight, bottomOk13 = bottomCross13.getX() > 0
              && bottomCross13.getX() < deviceWidth, topOk13 = topCross13
              .getX() > 0
              && topCross13.getX() < deviceWidth;

          if (leftOk13 && bottomOk13) {
            curClipTrack.addElement(leftCross13);
            curClipTrack.addElement(bottomCross13);
            lines.addElement(curClipTrack);
            curClipTrack = new Vector(2);
          } else if (leftOk13 && topOk13) {
            curClipTrack.addElement(leftCross13);
            curClipTrack.addElement(topCross13);
            lines.addElement(curClipTrack);
            curClipTrack = new Vector(2);
          } else if (bottomOk13 && topOk13) {
            curClipTrack.addElement(bottomCross13);
            curClipTrack.addElement(topCross13);
            lines.addElement(curClipTrack);
            curClipTrack = new Vector(2);
          }

          break;
        }
        // Right-side counterpart of case 13, using the right, bottom and top crossings.
        case 14: { // right, top and bottom
          IPoint rightCross14 = interpolateAtX(x0, y0, x1, y1, deviceWidth);
          IPoint bottomCross14 = interpolateAtY(x0, y0, x1, y1, deviceHeight);
          IPoint topCross14 = interpolateAtY(x0, y0, x1, y1, 0);

          boolean rightOk14 = rightCross14.getY() > 0
              && rightCross14.getY() < deviceHeight, bottomOk14 = bottomCross14
              .getX() > 0
              && bottomCross14.getX() < deviceWidth, topOk14 = topCross14
              .getX() > 0
              && topCross14.getX() < deviceWidth;

          if (rightOk14 && bottomOk14) {
            curClipTrack.addElement(rightCross14);
            curClipTrack.addElement(bottomCross14);
            lines.addElement(curClipTrack);
            curClipTrack = new Vector(2);
          } else if (rightOk14 && topOk14) {
            curClipTrack.addElement(rightCross14);
            curClipTrack.addElement(topCross14);
            lines.addElement(curClipTrack);
            curClipTrack = new Vector(2);
          } else if (bottomOk14 && topOk14) {
            curClipTrack.addElement(bottomCross14);
            curClipTrack.addElement(topCross14);
            lines.addElement(curClipTrack);
            curClipTrack = new Vector(2);
          }
          break;
        }
        // Both ends lie in diagonally opposite corners. Without code 9, the left crossing is
        // paired with the bottom one when its y lies inside the frame, otherwise the top crossing
        // with the right one; with code 9 the left pairs with the top, otherwise the bottom with
        // the right. A top or bottom crossing outside the width adds nothing.
        case 15: // the points lie in diagonal corners
          if (prePosition != 9 && curPosition != 9) {
            IPoint firstCross15 = interpolateAtX(x0, y0, x1, y1, 0);
            IPoint secondCross15;
            if (firstCross15.getY() > 0
                && firstCross15.getY() < deviceHeight) {
              secondCross15 = interpolateAtY(x0, y0, x1, y1, deviceHeight);
            } else {
              firstCross15 = interpolateAtY(x0, y0, x1, y1, 0);
              if (firstCross15.getX() < 0) {
                break;
              } else if (firstCross15.getX() > deviceWidth) {
                break;
              }
              secondCross15 = interpolateAtX(x0, y0, x1, y1, deviceWidth);
            }
            curClipTrack.addElement(firstCross15);
            curClipTrack.addElement(secondCross15);
            lines.addElement(curClipTrack);
            curClipTrack = new Vector(2);
          } else {
            IPoint firstCross15 = interpolateAtX(x0, y0, x1, y1, 0);
            IPoint secondCross15;
            if (firstCross15.getY() > 0 && firstCross15.getY() < deviceHeight) {
              secondCross15 = interpolateAtY(x0, y0, x1, y1, 0);
            } else {
              firstCross15 = interpolateAtY(x0, y0, x1, y1, deviceHeight);
              if (firstCross15.getX() < 0) {
                break;
              } else if (firstCross15.getX() > deviceWidth) {
                break;
              }
              secondCross15 = interpolateAtX(x0, y0, x1, y1, deviceWidth);
            }
            curClipTrack.addElement(firstCross15);
            curClipTrack.addElement(secondCross15);
            lines.addElement(curClipTrack);
            curClipTrack = new Vector(2);
          }

          break;
        default:
          break;
        }
      }

      // The end point and its code become the next segment's start, so each point is classified
      // only once.
      prePosition = curPosition;
      x0 = x1;
      y0 = y1;
    }

    if (curPosition == 0) // the last point is in
      curClipTrack.addElement(new Point(x1, y1));
    // A track still open at the end is kept as the last piece; an input whose points all lie
    // inside yields one piece holding every point.
    if (curClipTrack.size() > 0)
      lines.addElement(curClipTrack);

    return lines;
  }

  /**
   * Fallback scan for polygon labels: each exterior-ring edge is tested with Arithmetic.Intersect
   * against a horizontal segment at y reaching one unit past the envelope on both sides, and the
   * edge's point at y is added in ring order. Interior rings are not scanned.
   */
  private void collectHorizontalCrossings(double y, Polygon pg,
      Vector crossings) {
    Point x1 = new Point(pg.getEnvelope().getXMin() - 1, y);
    Point x2 = new Point(pg.getEnvelope().getXMax() + 1, y);
    LinearRing ring = (LinearRing) pg.getExteriorRing();
    ring.getPoint(0);
    for (int i = 0, cnt = ring.getNumPoints() - 1; i < cnt; i++) {
      IPoint a1 = ring.getPoint(i);
      IPoint a2 = ring.getPoint(i + 1);

      if (Arithmetic.Intersect(x1, x2, a1, a2)) {
        IPoint intersection = interpolateAtY((float) a1.getX(),
            (float) a1.getY(), (float) a2.getX(), (float) a2.getY(),
            (float) y);
        crossings.addElement(intersection);
      }
    }
  }

  /**
   * Draws a circle of diameter getSize at the screen point plus the symbol's offsets, filled in
   * the symbol color and then outlined one pixel wide in a fixed color; the paint is left in FILL
   * style.
   */
  private final void drawMarker(float sx, float sy, IMarkerSymbol markerSymbol) {
    sx += markerSymbol.getXOffset();
    sy += markerSymbol.getYOffset();
    paint.setColor(markerSymbol.getColor());
    float size = markerSymbol.getSize() / 2.0f;
    paint.setStyle(Paint.Style.FILL);
    canvas.drawCircle(sx, sy, size, paint);
    paint.setColor(0xff800080);
    paint.setStyle(Paint.Style.STROKE);
    paint.setStrokeWidth(1);
    canvas.drawCircle(sx, sy, size, paint);
    paint.setStyle(Paint.Style.FILL);
  }

  /**
   * Offsets are applied only when the symbol is also a MarkerSymbol; the picture is then drawn
   * with half its width and height subtracted, which centres it on the point.
   */
  private final void drawPictureMarker(float x, float y,
      IPictureMarkerSymbol pictureMarkerSymbol) {
    if (pictureMarkerSymbol instanceof MarkerSymbol) {
      MarkerSymbol markerSymbol = (MarkerSymbol) pictureMarkerSymbol;
      if (markerSymbol.getXOffset() != 0) {
        x += markerSymbol.getXOffset();
      }
      if (markerSymbol.getYOffset() != 0) {
        y += markerSymbol.getYOffset();
      }
    }

    pictureMarkerSymbol.getPicture().draw(canvas,
        x - pictureMarkerSymbol.getPicture().getWidth() / 2,
        y - pictureMarkerSymbol.getPicture().getHeight() / 2, paint);
  }

  /**
   * Strokes the line with the paint state the caller set; with a count of one, only a dot at the
   * first point is drawn.
   */
  private final void drawPlainPolyline(LineString line) {
    float[] points = geometryConverter.toScreenPoints(line);
    int size = (int) points[0];
    if (size > 1) {
      Path path = new Path();
      path.moveTo(points[1], points[2]);
      for (int j = 1; j < size; j++) {
        int index = j << 1;
        path.lineTo(points[index + 1], points[index + 2]);
      }
      canvas.drawPath(path, paint);
    } else {
      canvas.drawPoint(points[1], points[2], paint);
    }
  }

  /**
   * Paints the text in labelShadowColor shifted one pixel left, up, down and right, then the text
   * itself in color on top, which leaves a halo; the paint color stays at color afterwards.
   */
  private void drawShadowedText(String s, int sx, int sy, int color) {
    paint.setColor(labelShadowColor);
    canvas.drawText(s, sx - 1, sy, paint);
    canvas.drawText(s, sx, sy - 1, paint);
    canvas.drawText(s, sx, sy + 1, paint);
    canvas.drawText(s, sx + 1, sy, paint);
    paint.setColor(color);
    canvas.drawText(s, sx, sy, paint);
  }

  /**
   * With labelGap 4 and fontHeight 16, the first baseline is sy - 4, the rule is drawn at sy and
   * the second baseline is sy + 16, that is sy + 4 + (16 - 4). The narrower line is indented by
   * half the width difference, so 100 and 60 pixel lines put the second 20 pixels in.
   */
  private void drawTwoLineText(String sLabel, String s2ndLabel, int sx,
      int sy, int pcolor, int l1labelSize, int l2labelSize) {
    int lineDistance = labelGap;
    sy -= lineDistance;

    if (l1labelSize > l2labelSize) {
      paint.setColor(labelShadowColor);
      canvas.drawText(sLabel, sx - 1, sy, paint);
      canvas.drawText(sLabel, sx, sy - 1, paint);
      canvas.drawText(sLabel, sx, sy + 1, paint);
      canvas.drawText(sLabel, sx + 1, sy, paint);
      paint.setColor(pcolor);
      canvas.drawText(sLabel, sx, sy, paint);

      sy += lineDistance;
      paint.setStrokeWidth(1);
      // The rule spans the first, wider line; the stroke width of 1 stays on the paint.
      canvas.drawLine(sx, sy, sx + l1labelSize, sy, paint);
      sy += 4 + (fontHeight - lineDistance);
      sx += (l1labelSize - l2labelSize) / 2;

      paint.setColor(labelShadowColor);
      canvas.drawText(s2ndLabel, sx - 1, sy, paint);
      canvas.drawText(s2ndLabel, sx, sy - 1, paint);
      canvas.drawText(s2ndLabel, sx, sy + 1, paint);
      canvas.drawText(s2ndLabel, sx + 1, sy, paint);
      paint.setColor(pcolor);
      canvas.drawText(s2ndLabel, sx, sy, paint);
    } else {
      // Here the first line is narrower or equal, so it is indented, the rule is drawn from the
      // un-indented x across the wider second line, and sx is moved back before the second line.
      sx += (l2labelSize - l1labelSize) / 2;

      paint.setColor(labelShadowColor);
      canvas.drawText(sLabel, sx - 1, sy, paint);
      canvas.drawText(sLabel, sx, sy - 1, paint);
      canvas.drawText(sLabel, sx, sy + 1, paint);
      canvas.drawText(sLabel, sx + 1, sy, paint);
      paint.setColor(pcolor);
      canvas.drawText(sLabel, sx, sy, paint);

      sy += lineDistance;
      paint.setStrokeWidth(1);
      canvas.drawLine(sx - (l2labelSize - l1labelSize) / 2, sy, sx
          - (l2labelSize - l1labelSize) / 2 + l2labelSize, sy, paint);

      sy += 4 + (fontHeight - lineDistance);
      sx -= (l2labelSize - l1labelSize) / 2;

      paint.setColor(labelShadowColor);
      canvas.drawText(s2ndLabel, sx - 1, sy, paint);
      canvas.drawText(s2ndLabel, sx, sy - 1, paint);
      canvas.drawText(s2ndLabel, sx, sy + 1, paint);
      canvas.drawText(s2ndLabel, sx + 1, sy, paint);
      paint.setColor(pcolor);
      canvas.drawText(s2ndLabel, sx, sy, paint);

    }
  }

  /**
   * Computes the two curves running parallel to a screen polyline at the
   * given distance, one on each side.
   */
  private static void computeOffsetCurves(float[] inPath, int pointCount,
      float[] outPath1, float[] outPath2, int offset) {

    // inPath has the count at index 0 with point i at 2i + 1, but both outputs are flat x, y
    // arrays from index 0 with no count. Each receives exactly pointCount points: the offset
    // start, one joint per inner vertex and the offset end, so callers size them 2 * pointCount
    // and need at least two points.
    int outIndex1 = 0;
    int outIndex2 = 0;

    double angle1 = 0; // direction of the previous segment
    int i = 0;

    while (i < pointCount - 1) {
      double angle; // direction of the current segment

      if (i == 0) {
        int start = i * 2;
        float x1 = inPath[start + 1];// originPoint
        float y1 = inPath[start + 2];

        start = (i + 1) * 2;
        float x2 = inPath[start + 1];
        float y2 = inPath[start + 2];

        // The nudge keeps dx non-zero so the slope passed to atan at the end of this branch stays
        // finite for a vertical first segment.
        if (x1 == x2)
          x1 += 0.0001f;

        float dx = x1 - x2;
        float dy = y1 - y2;
        double length = Math.sqrt(dx * dx + dy * dy);
        float ex = x2 - x1;

        // perpendicular offset of the first point
        double f1 = dy / length * offset;
        double f2 = offset * (ex / length);
        // (f1, f2) is offset times the unit normal (-(y2 - y1), x2 - x1) / length; Pol1 and Pol2
        // lie that far on either side of the first point.
        float x1Pol1 = (float) (x1 + f1);
        float y1Pol1 = (float) (y1 + f2);
        float x1Pol2 = (float) (x1 - f1);
        float y1Pol2 = (float) (y1 - f2);

        // The cross product works out to -offset * length, positive only for a negative offset, so
        // outPath1 always receives the point at -|offset| along the normal. For (0, 0) to (10, 0)
        // with offset 2 or -2, outPath1 starts at (0, -2) and outPath2 at (0, 2); the sign of
        // offset does not move the curves, callers choose between them.
        if (((x1Pol1 - x1) * (y2 - y1) - (y1Pol1 - y1) * ex) > 0) {
          outPath1[outIndex1 * 2] = x1Pol1;
          outPath1[outIndex1 * 2 + 1] = y1Pol1;

          outIndex1++;
          outPath2[outIndex2 * 2] = x1Pol2;
          outPath2[outIndex2 * 2 + 1] = y1Pol2;
        } else {

          outPath1[outIndex1 * 2] = x1Pol2;
          outPath1[outIndex1 * 2 + 1] = y1Pol2;

          outIndex1++;
          outPath2[outIndex2 * 2] = x1Pol1;
          outPath2[outIndex2 * 2 + 1] = y1Pol1;

        }

        outIndex2++;
        // Direction of the first segment as a slope angle between -pi/2 and pi/2, kept as angle1
        // for the joint at the next vertex.
        angle = Math.atan((double) dy / dx);
      } else {

        int start = (i - 1) * 2;
        float x1 = inPath[start + 1];// originPoint

        start = i * 2;
        float x2 = inPath[start + 1];
        float y2 = inPath[start + 2];

        start = (i + 1) * 2;
        float x3 = inPath[start + 1];
        float y3 = inPath[start + 2];

        // Equal x values are nudged apart so that neither the incoming nor the outgoing slope
        // divides by zero; the incoming direction itself comes from angle1, so only x1 of the
        // previous point is read.
        if (x1 == x2)
          x2 += 0.0001f;
        if (x3 == x2)
          x3 += 0.0001f;

        float dy = y3 - y2;
        float dx = x3 - x2;
        angle = Math.atan((double) dy / dx);

        // offset the joint along the bisector of the two segments
        double alpha = ((x1 - x2) * dx > 0) ? (angle + angle1) / 2
            : (angle + angle1 + Math.PI) / 2;

        // The joint is moved along alpha by offset / sin of half the turn when the previous point
        // and the next segment lie on the same side in x, and by offset / cos otherwise. For (0,
        // 0), (10, 0), (20, 0) both angles are 0, the cos form applies, alpha is pi/2 and the
        // distance is offset, so the joint moves offset pixels straight up and down.
        double distance = ((x1 - x2) * dx > 0) ? Math
            .abs(offset / Math.sin((angle - angle1) / 2)) : (double) offset
            / Math.cos((angle - angle1) / 2);

        float xMin = (float) (x2 + (Math.cos(alpha) * distance));
        float yMin = (float) (y2 + (Math.sin(alpha) * distance));

        float xMax = (float) (x2 - (Math.cos(alpha) * distance));
        float yMax = (float) (y2 - (distance * Math.sin(alpha)));

        // Same side test as at the first point, against the outgoing segment, so each joint
        // continues the curve started on that side: in the straight example with offset 2,
        // outPath1 gets (10, -2).
        if (((xMin - x2) * dy - (yMin - y2) * dx) > 0) {
          outPath1[outIndex1 * 2] = xMin;
          outPath1[outIndex1 * 2 + 1] = yMin;

          outIndex1++;
          outPath2[outIndex2 * 2] = xMax;
          outPath2[outIndex2 * 2 + 1] = yMax;

          outIndex2++;
        } else {

          outPath1[outIndex1 * 2] = xMax;
          outPath1[outIndex1 * 2 + 1] = yMax;

          outIndex1++;
          outPath2[outIndex2 * 2] = xMin;
          outPath2[outIndex2 * 2 + 1] = yMin;

          outIndex2++;
        }
      }
      // the end point of the last segment
      if (i == pointCount - 2) {
        int start = i * 2;
        float x1 = inPath[start + 1];// originPoint
        float y1 = inPath[start + 2];

        start = (i + 1) * 2;
        float x2 = inPath[start + 1];
        float y2 = inPath[start + 2];

        if (x1 == x2)
          x1 += 0.0001f;

        float dx = x1 - x2;
        float dy = y1 - y2;
        double length = Math.sqrt(dx * dx + dy * dy);
        float ex = x2 - x1;

        double f1 = dy / length * offset;
        double f2 = offset * (ex / length);
        float x2Pol1 = (float) (x2 + f1);
        float y2Pol1 = (float) (y2 + f2);
        float x2Pol2 = (float) (x2 - f1);
        float y2Pol2 = (float) (y2 - f2);

        // The end point of the last segment is offset by the same rule as the first point, which
        // brings both counters to pointCount.
        if (((x2Pol1 - x2) * (y2 - y1) - (y2Pol1 - y2) * ex) > 0) {
          outPath1[outIndex1 * 2] = x2Pol1;
          outPath1[outIndex1 * 2 + 1] = y2Pol1;

          outIndex1++;
          outPath2[outIndex2 * 2] = x2Pol2;
          outPath2[outIndex2 * 2 + 1] = y2Pol2;
          outIndex2++;

        } else {

          outPath1[outIndex1 * 2] = x2Pol2;
          outPath1[outIndex1 * 2 + 1] = y2Pol2;

          outPath2[outIndex2 * 2] = x2Pol1;
          outPath2[outIndex2 * 2 + 1] = y2Pol1;

          outIndex1++;
          outIndex2++;
        }

      }
      // This segment's direction becomes the incoming direction for the next vertex.
      angle1 = angle;
      i++;
    }
  }

  /**
   * @return the point where the line through (x0, y0) and (x1, y1) crosses
   *         the horizontal line at y
   */
  private static IPoint interpolateAtY(float x0, float y0, float x1, float y1,
      float y) {
    // Mirror of interpolateAtX: for (0, 0) to (10, 20) at y = 10 the x is 10 / 20 * 10 = 5; a
    // vertical segment keeps x0.
    IPoint intersectPoint = new Point();
    intersectPoint.setY(y);
    intersectPoint
        .setX(x0 == x1 ? x0 : ((y - y0) / (y1 - y0)) * (x1 - x0) + x0);
    return intersectPoint;
  }

  /**
   * Primary horizontal scan for polygon labels. The codes use the envelope's xMin, xMax and yMin,
   * but bit 8 marks points with y greater than the scan y. An edge contributes its crossing at y
   * only when its codes share no bit and their OR is exactly 8, that is one end beyond y and
   * neither end beyond the envelope's sides or below yMin. Only the exterior ring is scanned.
   */
  private void collectCrossingsAtY(double y, Polygon p, Vector crossings) {
    double xMin = p.getEnvelope().getXMin();
    double yMin = p.getEnvelope().getYMin();
    double xMax = p.getEnvelope().getXMax();

    LinearRing ring = (LinearRing) p.getExteriorRing();
    IPoint first = ring.getPoint(0);
    int cnt = ring.getNumPoints() - 1;
    short prevPos = (first.getX() < xMin) ? (short) 1 : (short) 0;
    if (first.getY() < yMin)
      prevPos += 4;
    if (first.getX() > xMax)
      prevPos += 2;
    if (first.getY() > y)
      prevPos += 8;
    for (int i = 0; i < cnt; i++) {
      IPoint prev = ring.getPoint(i);
      IPoint current = ring.getPoint(i + 1);

      short curPos = (current.getX() < xMin) ? (short) 1 : (short) 0;
      if (current.getY() < yMin)
        curPos += 4;
      if (current.getX() > xMax)
        curPos += 2;
      if (current.getY() > y)
        curPos += 8;

      // the code is only carried on for segments that are not outside the box
      if ((prevPos & curPos) == 0) {
        if ((prevPos | curPos) == 8) {
          IPoint topCross = interpolateAtY((float) prev.getX(),
              (float) prev.getY(), (float) current.getX(),
              (float) current.getY(), (float) y);
          crossings.addElement(topCross);
        }
        prevPos = curPos;
      }
    }
  }

  /**
   * Strokes a count-prefixed array, count at index 0, as one open path with the current paint.
   */
  private void drawPath(float[] part) {
    int i;
    int numPoint = (int) part[0];
    Path path = new Path();
    path.moveTo(part[1], part[2]);
    for (i = 1; i < numPoint; i++) {
      int index = i << 1;
      path.lineTo(part[index + 1], part[index + 2]);
    }
    canvas.drawPath(path, paint);
  }

  /**
   * Last fallback for polygon labels: like collectHorizontalCrossings, but along a vertical
   * segment at x reaching one unit past the envelope's y range.
   */
  private void collectVerticalCrossings(double x, Polygon pg,
      Vector crossings) {
    Point x1 = new Point(x, pg.getEnvelope().getYMin() - 1);
    Point x2 = new Point(x, pg.getEnvelope().getYMax() + 1);
    LinearRing ring = (LinearRing) pg.getExteriorRing();
    ring.getPoint(0);
    for (int i = 0, cnt = ring.getNumPoints() - 1; i < cnt; i++) {
      IPoint a1 = ring.getPoint(i);
      IPoint a2 = ring.getPoint(i + 1);

      if (Arithmetic.Intersect(x1, x2, a1, a2)) {
        IPoint intersection = interpolateAtX((float) a1.getX(),
            (float) a1.getY(), (float) a2.getX(), (float) a2.getY(),
            (float) x);
        crossings.addElement(intersection);
      }
    }
  }

  /**
   * Takes a flat x, y array with no count, as filled by computeOffsetCurves, so the point count is
   * half the array length.
   */
  private void drawPolylinePoints(float[] part) {
    int numPoint = part.length / 2;
    Path path = new Path();
    path.moveTo(part[0], part[1]);
    for (int i = 1; i < numPoint; i++) {
      int index = i << 1;
      path.lineTo(part[index], part[index + 1]);
    }
    canvas.drawPath(path, paint);
  }

  /**
   * Vertical counterpart of collectCrossingsAtY: bit 2 marks points with x greater than the scan
   * x, and an edge whose code OR is exactly 2 adds its crossing at x.
   */
  private void collectXCrossings(double x, Polygon p, Vector crossings) {
    double xMin = p.getEnvelope().getXMin();
    double yMin = p.getEnvelope().getYMin();
    double yMax = p.getEnvelope().getYMax();

    LinearRing ring = (LinearRing) p.getExteriorRing();
    IPoint first = ring.getPoint(0);
    int cnt = ring.getNumPoints() - 1;
    short prevPos = (first.getX() < xMin) ? (short) 1 : (short) 0;
    if (first.getY() < yMin)
      prevPos += 4;
    if (first.getX() > x)
      prevPos += 2;
    if (first.getY() > yMax)
      prevPos += 8;
    for (int i = 0; i < cnt; i++) {
      IPoint prev = ring.getPoint(i);
      IPoint current = ring.getPoint(i + 1);

      short curPos = (current.getX() < xMin) ? (short) 1 : (short) 0;
      if (current.getY() < yMin)
        curPos += 4;
      if (current.getX() > x)
        curPos += 2;
      if (current.getY() > yMax)
        curPos += 8;

      // the code is only carried on for segments that are not outside the box
      if ((prevPos & curPos) == 0) {
        if ((prevPos | curPos) == 2) {
          IPoint rightCross = interpolateAtX((float) prev.getX(),
              (float) prev.getY(), (float) current.getX(),
              (float) current.getY(), (float) x);
          crossings.addElement(rightCross);
        }
        prevPos = curPos;
      }
    }
  }

  /*
   * drawing routines
   */

  /**
   * Draws a cross
   * 
   * @param pt
   *            the center in screen coordinates
   */
  @Override
  public final void DrawCross(IPoint pt) {
    // Arms reach 5 pixels each way from the truncated centre, drawn with the paint's current
    // stroke width; the paint color stays red afterwards.
    paint.setColor(Color.RED);
    canvas.drawLine((int) pt.getX() - 5, (int) pt.getY(), (int) pt.getX() + 5,
        (int) pt.getY(), paint);
    canvas.drawLine((int) pt.getX(), (int) pt.getY() - 5, (int) pt.getX(),
        (int) pt.getY() + 5, paint);
  }

  /**
   * Draws an image with its lower left corner at a map point
   * 
   * @param point
   *            the map point
   * @param image
   *            the image to be drawn
   */
  @Override
  public final void DrawImage(IPoint point, Image image) {

    IPoint ipt = new Point();

    // The converted point is the lower left corner, so the image is drawn its height higher
    // because screen y grows downward.
    displayTransformation.fromMapPoint(point, ipt);
    image.draw(canvas, (int) ipt.getX(), (int) ipt.getY() - image.getHeight(),
        paint);
  }

  /**
   * Draws an image with its lower left corner at a screen position
   * 
   * @param sx
   *            the screen x co-ordinate
   * @param sy
   *            the screen y co-ordinate
   * @param image
   *            the image to be drawn
   */
  @Override
  public final void DrawImageNoTrans(int sx, int sy, Image image) {
    // Same corner rule as DrawImage, with no map conversion.
    image.draw(canvas, sx, sy - image.getHeight(), paint);
  }

  /**
   * Draws the picture of a marker symbol centered on a point
   * 
   * @param shape
   *            a point or a multi point in map coordinates
   * @param pictureMarkerSymbol
   *            the symbol whose picture is drawn
   */
  @Override
  public final void DrawImagePoint(IGeometry shape,
      IPictureMarkerSymbol pictureMarkerSymbol) {
    // Type 8 is handled as a MultiPoint and each member drawn in turn; any type other than 1
    // returns without drawing.
    if (shape.getGeometryType() == 8) {
      MultiPoint mp = (MultiPoint) shape;
      for (int j = 0; j < mp.getNumGeometries(); j++) {
        DrawImagePoint(mp.getGeometry(j), pictureMarkerSymbol);
      }
      return;
    } else if (shape.getGeometryType() != 1) {
      return;
    }

    IPoint point = new Point();
    displayTransformation.fromMapPoint((IPoint) shape, point);

    if (pictureMarkerSymbol instanceof MarkerSymbol) {
      MarkerSymbol markerSymbol = (MarkerSymbol) pictureMarkerSymbol;
      if (markerSymbol.getXOffset() != 0) {
        point.setX(point.getX() + markerSymbol.getXOffset());
      }
      if (markerSymbol.getYOffset() != 0) {
        point.setY(point.getY() + markerSymbol.getYOffset());
      }
    }

    // Subtracting half the picture's width and height centres it on the offset point.
    pictureMarkerSymbol.getPicture().draw(canvas,
        (int) point.getX() - pictureMarkerSymbol.getPicture().getWidth() / 2,
        (int) point.getY() - pictureMarkerSymbol.getPicture().getHeight() / 2,
        paint);
  }

  @Override
  public final void DrawImagePoint(IGeometry geometry2, Image image) {
    // Same dispatch as the symbol variant, but the image is centred on the converted point with no
    // offsets.
    if (geometry2.getGeometryType() == 8) {
      MultiPoint mp = (MultiPoint) geometry2;
      for (int j = 0; j < mp.getNumGeometries(); j++) {
        DrawImagePoint(mp.getGeometry(j), image);
      }
      return;
    } else if (geometry2.getGeometryType() != 1) {
      return;
    }
    IPoint point = new Point();
    displayTransformation.fromMapPoint((IPoint) geometry2, point);
    image.draw(canvas, (int) point.getX() - image.getWidth() / 2,
        (int) point.getY() - image.getHeight() / 2, paint);
  }

  /**
   * Draws a point as a circle based on the marker symbol
   * 
   * @param geometry
   *            a point or a multi point in map coordinates
   * @param markerSymbol
   *            the symbol with which the point is drawn
   */
  @Override
  public final void DrawPoint(IGeometry geometry, IMarkerSymbol markerSymbol) {
    // Unlike DrawImagePoint there is no type 1 check: any geometry other than a type 8 multi point
    // is cast to IPoint, and a non-point shape throws ClassCastException.
    if (geometry.getGeometryType() == 8) {
      MultiPoint mp = (MultiPoint) geometry;
      for (int j = 0; j < mp.getNumGeometries(); j++) {
        DrawPoint(mp.getGeometry(j), markerSymbol);
      }
      return;
    }
    IPoint point = new Point();
    displayTransformation.fromMapPoint((IPoint) geometry, point);

    if (markerSymbol.getXOffset() != 0) {
      point.setX(point.getX() + markerSymbol.getXOffset());
    }
    if (markerSymbol.getYOffset() != 0) {
      point.setY(point.getY() + markerSymbol.getYOffset());
    }

    // Same filled circle and one-pixel outline as drawMarker, at the converted and offset point;
    // the paint ends in FILL style.
    paint.setColor(markerSymbol.getColor());
    float size = markerSymbol.getSize() / 2.0f;
    paint.setStyle(Paint.Style.FILL);
    canvas.drawCircle((float) point.getX(), (float) point.getY(), size, paint);
    paint.setColor(0xff800080);
    paint.setStyle(Paint.Style.STROKE);
    paint.setStrokeWidth(1);
    canvas.drawCircle((float) point.getX(), (float) point.getY(), size, paint);
    paint.setStyle(Paint.Style.FILL);
  }

  /**
   * 
   * @param shape
   *            a polygon or a multi polygon in map coordinates
   * @param fillSymbol
   *            the symbol used for the fill and the outline of the polygon
   */
  @Override
  public final void DrawPolygon(IGeometry shape, IFillSymbol fillSymbol) {

    // Type 10 is handled as a MultiPolygon and each member drawn with the same symbol.
    if (shape.getGeometryType() == 10) {
      MultiPolygon mpolygon = (MultiPolygon) shape;
      for (int j = 0; j < mpolygon.getNumGeometries(); j++) {
        DrawPolygon(mpolygon.getGeometry(j), fillSymbol);
      }
      return;
    }

    IPolygon ipolygon = (IPolygon) shape;

    LineString exteriorLine = (LineString) ipolygon.getExteriorRing();
    // FILL is set for every polygon because the outline pass at the end goes through DrawPolyline,
    // which leaves the shared paint in STROKE.
    paint.setColor(fillSymbol.getColor());
    paint.setStyle(Paint.Style.FILL);
    float[] part = geometryConverter.toScreenPoints(exteriorLine);
    int numPoint = (int) part[0];
    // An area needs three or more screen points; with fewer only the first point is drawn as a
    // dot.
    if (numPoint > 2) {
      // Normal case
      Path path = new Path();
      path.moveTo(part[1], part[2]);
      for (int i = 1; i < numPoint; i++) {
        int index = i << 1;
        path.lineTo(part[index + 1], part[index + 2]);
      }
      path.close();

      if (ipolygon.getNumInteriorRing() > 0) {
        // Interior rings are added as further closed contours under the even-odd rule, so the
        // areas they enclose are left unfilled; a ring with fewer than two screen points is
        // skipped.
        path.setFillType(Path.FillType.EVEN_ODD);
        for (int i = 0; i < ipolygon.getNumInteriorRing(); i++) {
          LineString interpolygon = (LineString) ipolygon.getInteriorRing(i);
          float[] part1 = geometryConverter.toScreenPoints(interpolygon);
          int numPoint1 = (int) part1[0];

          if (numPoint1 > 1) {
            path.moveTo(part1[1], part1[2]);
            for (int k = 1; k < numPoint1; k++) {
              int index1 = k << 1;
              path.lineTo(part1[index1 + 1], part1[index1 + 2]);
            }
            path.close();
          }
        }

      }
      canvas.drawPath(path, paint);

    } else {// Degenerate polygon
      canvas.drawPoint(part[1], part[2], paint);
    }
    // The outline symbol is applied to the exterior ring and then to each interior ring; a null
    // outline or a width of 0 or less skips it.
    if (fillSymbol.getOutline() != null
        && fillSymbol.getOutline().getWidth() > 0) {
      DrawPolyline((LineString) ipolygon.getExteriorRing(),
          fillSymbol.getOutline());
      for (int i = 0; i < ipolygon.getNumInteriorRing(); i++) {
        DrawPolyline((LineString) ipolygon.getInteriorRing(i),
            fillSymbol.getOutline());
      }
    }
  }
  
  /**
   * Same path building as the fill-symbol variant, but the fill is the symbol's bitmap tiled in
   * both directions through a BitmapShader.
   */
  @Override
  public final void DrawPolygon(IGeometry shape, SVGFillSymbol svgFillSymbol) {

	    if (shape.getGeometryType() == 10) {
	      MultiPolygon mpolygon = (MultiPolygon) shape;
	      for (int j = 0; j < mpolygon.getNumGeometries(); j++) {
	        DrawPolygon(mpolygon.getGeometry(j), svgFillSymbol);
	      }
	      return;
	    }

	    IPolygon ipolygon = (IPolygon) shape;

	    LineString exteriorLine = (LineString) ipolygon.getExteriorRing();
	    BitmapShader bmpShader = new BitmapShader(svgFillSymbol.getSVGImage().getBitmap(),Shader.TileMode.REPEAT,Shader.TileMode.REPEAT);
	    Matrix matrix = new Matrix();
	    // The tile pattern is shifted by the static OffsetX and OffsetY, so all Display instances
	    // share one pattern origin.
	    matrix.postTranslate(OffsetX, OffsetY);
	    bmpShader.setLocalMatrix(matrix);
	    paint.setShader(bmpShader);
	    paint.setStyle(Paint.Style.FILL);
	    
	    float[] part = geometryConverter.toScreenPoints(exteriorLine);
	    int numPoint = (int) part[0];
	    if (numPoint > 2) {
	      // Normal case
	      Path path = new Path();
	      path.moveTo(part[1], part[2]);
	      for (int i = 1; i < numPoint; i++) {
	        int index = i << 1;
	        path.lineTo(part[index + 1], part[index + 2]);
	      }
	      path.close();

	      if (ipolygon.getNumInteriorRing() > 0) {
	        path.setFillType(Path.FillType.EVEN_ODD);
	        for (int i = 0; i < ipolygon.getNumInteriorRing(); i++) {
	          LineString interpolygon = (LineString) ipolygon.getInteriorRing(i);
	          float[] part1 = geometryConverter.toScreenPoints(interpolygon);
	          int numPoint1 = (int) part1[0];

	          if (numPoint1 > 1) {
	            path.moveTo(part1[1], part1[2]);
	            for (int k = 1; k < numPoint1; k++) {
	              int index1 = k << 1;
	              path.lineTo(part1[index1 + 1], part1[index1 + 2]);
	            }
	            path.close();
	          }
	        }
	      }
	      canvas.drawPath(path, paint);
	    } else {// Degenerate polygon
	      canvas.drawPoint(part[1], part[2], paint);
	    }
	    // The shader has to be removed before the outline, otherwise DrawPolyline and every later
	    // draw with the shared paint would still paint the bitmap.
	    paint.setShader(null);
	    if (svgFillSymbol.getOutline() != null
	        && svgFillSymbol.getOutline().getWidth() > 0) {
	      DrawPolyline((LineString) ipolygon.getExteriorRing(),
	          svgFillSymbol.getOutline());
	      for (int i = 0; i < ipolygon.getNumInteriorRing(); i++) {
	        DrawPolyline((LineString) ipolygon.getInteriorRing(i),
	        		svgFillSymbol.getOutline());
	      }
	    }
	  }

  /**
   * 
   * @param shape
   *            a line or a multi line in map coordinates
   * @param lineSymbol
   *            the symbol with which the line is drawn
   */
  @Override
  public final void DrawPolyline(IGeometry shape, ILineSymbol lineSymbol) {

    // Type 12 is handled as a MultiLineString and each member drawn with the same symbol.
    if (shape.getGeometryType() == 12) {
      MultiLineString polyline = (MultiLineString) shape;
      for (int j = 0; j < polyline.getNumGeometries(); j++) {
        DrawPolyline(polyline.getGeometry(j), lineSymbol);
      }
      return;
    }
    LineString pl = (LineString) shape;

    // Color, STROKE and width are set, but not the path effect, so a dash the caller put on the
    // paint stays in force for this draw.
    paint.setColor(lineSymbol.getColor());
    paint.setStyle(Paint.Style.STROKE);
    paint.setStrokeWidth(lineSymbol.getWidth());

    float[] part = geometryConverter.toScreenPoints(pl);
    int numPoint = (int) part[0];
    // With a single screen point only a dot is drawn.
    if (numPoint > 1) {// Normal case
      Path path = new Path();
      path.moveTo(part[1], part[2]);
      for (int i = 1; i < numPoint; i++) {
        int index = i << 1;
        path.lineTo(part[index + 1], part[index + 2]);
      }
      canvas.drawPath(path, paint);
    } else {
      canvas.drawPoint(part[1], part[2], paint);
    }
  }

  @Override
  public final void DrawPolyline(IGeometry shape,
      MarkerLineSymbol markerLineSymbol) {

    if (shape.getGeometryType() == 12) {
      MultiLineString polyline = (MultiLineString) shape;
      for (int j = 0; j < polyline.getNumGeometries(); j++) {
        DrawPolyline(polyline.getGeometry(j), markerLineSymbol);
      }
      return;
    }

    // Only types 3 and 4 are treated as line strings; any other type draws nothing.
    if (shape.getGeometryType() != 3
        && shape.getGeometryType() != 4) {
      return;
    }

    LineString pl = (LineString) shape;
    float[] part = geometryConverter.toScreenPoints(pl);
    int numPoint = (int) part[0];

    if (numPoint > 1) {// Normal case
      // A first pass sums the screen segment lengths to size the marker array at distance /
      // interval + 2 slots.
      double distance = 0;
      for (int i = 0, pcnt = (int) part[0] - 1; i < pcnt; i++) {
        distance += Arithmetic.Distance(part[(i << 1) + 1], part[(i << 1) + 2],
            part[(i << 1) + 3], part[(i << 1) + 4]);
      }

      double itv = markerLineSymbol.getInterval();
      // Example: interval 10, offset 0, segments of 15 and 12 pixels give 27 / 10 + 2 = 4 slots.
      // Markers fall at 0 and 10 on the first segment, the carried offset becomes 20 - 15 = 5 for
      // one marker on the second, and 15 - 12 = 3 remains; k ends at 3.
      LabelPoint[] pts = new LabelPoint[(int) (distance / itv) + 2];
      double offset = markerLineSymbol.getOffset();

      // place a marker every interval along the line
      int k = 0;
      for (int i = 0, pcnt = (int) part[0] - 1; i < pcnt; i++) {
        double segdis = Arithmetic.Distance((double) part[(i << 1) + 1],
            part[(i << 1) + 2], (double) part[(i << 1) + 3], part[(i << 1) + 4]);
        // cosA holds the y component and sinA the x component of the unit direction, so a marker
        // at distance offset sits at start + (sinA, cosA) * offset.
        double cosA = (part[(i << 1) + 4] - part[(i << 1) + 2]) / segdis;
        double sinA = (part[(i << 1) + 3] - part[(i << 1) + 1]) / segdis;
        // Slope of the segment in degrees, with 180 added when the segment runs toward larger x.
        float angle = (float) (180.000 * Math.atan((part[(i << 1) + 4] - part[(i << 1) + 2])
            / (part[(i << 1) + 3] - part[(i << 1) + 1])) / Math.PI);
        if (part[(i << 1) + 3] > part[(i << 1) + 1]) {
          angle += 180;
        }

        while (offset < segdis) {
          pts[k++] = new LabelPoint(this, part[(i << 1) + 1] + sinA * offset,
              part[(i << 1) + 2] + cosA * offset, angle);

          offset += itv;
        }
        // The overshoot past this segment's end carries into the next one, keeping the spacing
        // even across vertices.
        offset -= segdis;
      }

      // A picture marker is drawn as its picture, a plain MarkerSymbol as a circle, and any other
      // symbol is cast to MultiLayerSymbol whose layers, each cast to MarkerSymbol, are drawn in
      // order at every position.
      ISymbol sb = markerLineSymbol.getMarker();
      if (sb instanceof IPictureMarkerSymbol) {
        // With rotation on, the shared symbol's angle is set to the negated segment angle for each
        // marker and the saved angle is restored after the loop, so the symbol object is left as
        // it was.
        if (markerLineSymbol.getRotateMarker()) {
          float f = ((MarkerSymbol) sb).getAngle();
          for (int i = 0; i < k; i++) {
            ((MarkerSymbol) sb).setAngle(-pts[i].angle);
            drawPictureMarker((float) pts[i].x, (float) pts[i].y,
                (IPictureMarkerSymbol) sb);
          }
          ((MarkerSymbol) sb).setAngle(f);
        } else {
          for (int i = 0; i < k; i++) {
            drawPictureMarker((float) pts[i].x, (float) pts[i].y,
                (IPictureMarkerSymbol) sb);
          }
        }
      } else if (sb instanceof MarkerSymbol) {
        if (markerLineSymbol.getRotateMarker()) {
          float f = ((MarkerSymbol) sb).getAngle();
          for (int i = 0; i < k; i++) {
            ((MarkerSymbol) sb).setAngle(-pts[i].angle);
            drawMarker((float) pts[i].x, (float) pts[i].y, (MarkerSymbol) sb);
          }
          ((MarkerSymbol) sb).setAngle(f);
        } else {
          for (int i = 0; i < k; i++) {
            drawMarker((float) pts[i].x, (float) pts[i].y, (MarkerSymbol) sb);
          }
        }
      } else {
        MultiLayerSymbol layers = (MultiLayerSymbol) sb;
        for (int i = 0; i < k; i++) {
          for (int j = 0, cnt = layers.getSymbolCount(); j < cnt; j++) {
            MarkerSymbol layer = (MarkerSymbol) layers.getSymbol(j);

            // rotate the marker along the line if requested
            if (markerLineSymbol.getRotateMarker()) {
              float f = layer.getAngle();
              layer.setAngle(-pts[i].angle);
              if (layer instanceof IPictureMarkerSymbol) {
                drawPictureMarker((float) pts[i].x, (float) pts[i].y,
                    (IPictureMarkerSymbol) layer);
              } else {
                drawMarker((float) pts[i].x, (float) pts[i].y, layer);
              }
              layer.setAngle(f);
            } else {
              if (layer instanceof IPictureMarkerSymbol) {
                drawPictureMarker((float) pts[i].x, (float) pts[i].y,
                    (IPictureMarkerSymbol) layer);
              } else {
                drawMarker((float) pts[i].x, (float) pts[i].y, layer);
              }
            }
          }
        }
      }
    } else {
      // With one point only a dot is drawn, in whatever color the paint holds.
      this.canvas.drawPoint(part[1], part[2], paint);
    }

  }

  @Override
  public void DrawPolyline(IGeometry shape, SVGLineSymbol svgLineSymbol) {

	    // Type 12 recurses per member; types other than 3 and 4 draw nothing, and each LineStyle
	    // of the symbol is then stroked in order onto the same line.
	    if (shape.getGeometryType() == 12) {
	      MultiLineString polyline = (MultiLineString) shape;
	      for (int j = 0; j < polyline.getNumGeometries(); j++) {
	        DrawPolyline(polyline.getGeometry(j), svgLineSymbol);
	      }
	      return;
	    } else if (shape.getGeometryType() != 3
	        && shape.getGeometryType() != 4) {
	      return;
	    }

	    LineString pl = (LineString) shape;

	    float[] part = geometryConverter.toScreenPoints(pl);
	    int numPoint = (int) part[0];

	    if (numPoint > 1) {// Normal case
	    	// 2 * numPoint floats, the room computeOffsetCurves needs for each of its two flat
	    	// outputs.
	    	int size = numPoint << 1;
	    	LineStyle [] lineStyles = svgLineSymbol.getLineStyles();
	    	int lineStylesNum =  lineStyles.length;
	    	paint.setStyle(Paint.Style.STROKE);
	    	for(int i=0;i<lineStylesNum;i++){
	    		float [] otherParts1 = null;
	    		float [] otherParts2 = null;
	    		// A style with offset 0 is stroked on the centreline; a non-zero offset draws
	    		// offset curves: both sides when a friend style exists, the friend styling the
	    		// second curve, or one side chosen by the offset's sign otherwise.
	    		if(lineStyles[i].offset == 0){
	    			// A style color equal to the symbol's original color is replaced by the
	    			// symbol's current color, so recolouring the symbol changes only those parts
	    			// while other colors stay fixed.
	    			int color = lineStyles[i].color == svgLineSymbol.getOriginalColor()?svgLineSymbol.getColor():lineStyles[i].color;
		    		paint.setColor(color);
		    		if(lineStyles[i].dash != null){
		    			// A dashed style gets a DashPathEffect with phase 1; a style without dash
		    			// clears the effect so the previous style's dash does not carry over.
		    			DashPathEffect effect = new DashPathEffect(lineStyles[i].dash, 1f);
		    			paint.setPathEffect(effect);
		    		}else{
		    			paint.setPathEffect(null);
		    		}
		    		paint.setStrokeWidth(lineStyles[i].width);
		    		drawPath(part);
	    		}else{
	    			if(lineStyles[i].friendStyle != null){
	    				otherParts1 = new float[size];
			    		otherParts2 = new float[size];
			    		computeOffsetCurves(part, numPoint, otherParts1, otherParts2, lineStyles[i].offset);
			    		int color = lineStyles[i].color == svgLineSymbol.getOriginalColor()?svgLineSymbol.getColor():lineStyles[i].color;
			    		paint.setColor(color);
			    		if(lineStyles[i].dash != null){
			    			DashPathEffect effect = new DashPathEffect(lineStyles[i].dash, 1f);
			    			paint.setPathEffect(effect);
			    		}else{
			    			paint.setPathEffect(null);
			    		}
			    		paint.setStrokeWidth(lineStyles[i].width);
			    		drawPolylinePoints(otherParts1);
			    		int color1 = lineStyles[i].friendStyle.color == svgLineSymbol.getOriginalColor()?svgLineSymbol.getColor():lineStyles[i].friendStyle.color;
			    		paint.setColor(color1);
			    		if(lineStyles[i].friendStyle.dash != null){
			    			DashPathEffect effect = new DashPathEffect(lineStyles[i].friendStyle.dash, 1f);
			    			paint.setPathEffect(effect);
			    		}else{
			    			paint.setPathEffect(null);
			    		}
			    		paint.setStrokeWidth(lineStyles[i].friendStyle.width);
			    		drawPolylinePoints(otherParts2);
	    			}else{
	    				otherParts1 = new float[size];
			    		otherParts2 = new float[size];
			    		computeOffsetCurves(part, numPoint, otherParts1, otherParts2, lineStyles[i].offset);
			    		int color = lineStyles[i].color == svgLineSymbol.getOriginalColor()?svgLineSymbol.getColor():lineStyles[i].color;
			    		paint.setColor(color);
			    		if(lineStyles[i].dash != null){
			    			DashPathEffect effect1 = new DashPathEffect(lineStyles[i].dash, 1f);
			    			paint.setPathEffect(effect1);
			    		}else{
			    			paint.setPathEffect(null);
			    		}
			    		paint.setStrokeWidth(lineStyles[i].width);
			    		// outPath1 holds the same side whatever the offset's sign, so the sign
			    		// alone picks which curve is drawn here.
			    		if(lineStyles[i].offset>0){
			    			drawPolylinePoints(otherParts1);
			    		}else{
			    			drawPolylinePoints(otherParts2);
			    		}
	    			}
	    		}
	    	}
	    	// the last style's dash stays off the shared paint
	    	paint.setPathEffect(null);
	    } else {
	      // With a single screen point only a dot is drawn.
	      canvas.drawPoint(part[1], part[2], paint);
	    }
	  }

  @Override
  public final void DrawPolyline(IPoint[] pts, Canvas canvas, float width,
      int color) {
    // Draws on the canvas passed in, not the current one, converting each map point with the
    // display transformation; fewer than two points draw nothing.
    int cnt = pts.length - 1;
    if (cnt <= 0)
      return;
    paint.setColor(color);
    IPoint p1 = new Point(), p2 = new Point();
    displayTransformation.fromMapPoint(pts[0], p1);
    paint.setStrokeWidth(width);
    for (int i = 0; i < cnt; i++) {
      displayTransformation.fromMapPoint(pts[i + 1], p2);
      canvas.drawLine((int) p1.getX(), (int) p1.getY(), (int) p2.getX(),
          (int) p2.getY(), paint);
      // The end point is copied into p1, so each point is converted once and starts the next
      // segment.
      p1.setX(p2.getX());
      p1.setY(p2.getY());
    }
    // Only the stroke width is reset; the color stays as set.
    paint.setStrokeWidth(1);
  }

  /**
   * 
   * @param mbr
   *            the rectangle in map coordinates
   * @param rectSymbol
   *            a line symbol for the outline or a fill symbol
   */
  @Override
  public final void DrawRectangle(IEnvelope mbr, ISymbol rectSymbol) {
    // A line symbol strokes the converted rectangle and restores FILL. A fill symbol draws with
    // the paint's current style, so it fills only if the paint is in FILL. Any other symbol draws
    // nothing.
    if (rectSymbol instanceof ILineSymbol) {
      ILineSymbol lineSymbol = (ILineSymbol) rectSymbol;
      paint.setColor(lineSymbol.getColor());
      paint.setStyle(Paint.Style.STROKE);
      IEnvelope tempSpaceframe = new Envelope();
      displayTransformation.TransformRect(mbr, tempSpaceframe, false);
      canvas.drawRect((int) tempSpaceframe.getXMin(),
          (int) tempSpaceframe.getYMin(), (int) tempSpaceframe.getXMax(),
          (int) tempSpaceframe.getYMax(), paint);
      paint.setStyle(Paint.Style.FILL);
    } else if (rectSymbol instanceof IFillSymbol) {
      IFillSymbol fillSymbol = (IFillSymbol) rectSymbol;
      paint.setColor(fillSymbol.getColor());
      IEnvelope clientFrame = new Envelope();
      displayTransformation.TransformRect(mbr, clientFrame, false);
      canvas.drawRect((int) clientFrame.getXMin(),
          (int) clientFrame.getYMin(), (int) clientFrame.getXMax(),
          (int) clientFrame.getYMax(), paint);
    }
  }

  @Override
  public final void DrawSimpleline(IGeometry shape,
      ISimpleLineSymbol simpleLineSymbol) {
    // Type 12 recurses per member; types other than 3 and 4 draw nothing.
    if (shape.getGeometryType() == 12) {
      MultiLineString mLineString = (MultiLineString) shape;
      for (int i = 0; i < mLineString.getNumGeometries(); i++) {
        DrawSimpleline(mLineString.getGeometry(i), simpleLineSymbol);
      }
      return;
    } else if (shape.getGeometryType() != 3
        && shape.getGeometryType() != 4) {
      return;
    }

    // Style 0 is a cased line, 1 a line with a dashed inner stripe, 2 and 3 dashed lines, 4 and 5
    // a dotted wide pass under a plain line, 6 a centreline between two dashed offset curves;
    // other values draw nothing.
    int lineStyle = simpleLineSymbol.getStyle();

    switch (lineStyle) {
    case 0: {
      ILineSymbol lineSymbol = (ILineSymbol) simpleLineSymbol;
      int width = (int) lineSymbol.getWidth();
      LineString polyline = (LineString) shape;
      float[] part = geometryConverter.toScreenPoints(polyline);
      int numPoint = (int) part[0];
      if (numPoint > 1) {// Normal case
        Path path = new Path();
        path.moveTo(part[1], part[2]);
        for (int i = 1; i < numPoint; i++) {
          int index = i << 1;
          path.lineTo(part[index + 1], part[index + 2]);
        }

        // The path is stroked twice, first 2 pixels wider in getColor2 and then at its own width
        // in the main color, leaving a one-pixel border of color2 on each side.
        paint.setStyle(Paint.Style.STROKE);
        paint.setStrokeWidth(width + 2);
        paint.setColor(simpleLineSymbol.getColor2());
        canvas.drawPath(path, paint);
        paint.setStrokeWidth(width);
        paint.setColor(lineSymbol.getColor());
        canvas.drawPath(path, paint);
      } else {// Degenerate line
        paint.setColor(simpleLineSymbol.getColor2());
        canvas.drawPoint(part[1], part[2], paint);
      }
      break;
    }
    case 1: {
      ILineSymbol lineSymbol = (ILineSymbol) simpleLineSymbol;
      int width = (int) lineSymbol.getWidth();
      // At least width 3 is required so the inner stripe, 2 pixels narrower, keeps a visible
      // width; lines with fewer than two points are skipped.
      if (width < 3)
        return;
      LineString pl = (LineString) shape;
      if (pl.getNumPoints() - 1 <= 0)
        return;

      paint.setStyle(Paint.Style.STROKE);
      paint.setColor(lineSymbol.getColor());
      paint.setStrokeWidth(width);
      drawPlainPolyline(pl);

      // Inner stripe in a fixed color, width - 2, dashed 12 on and 12 off over the solid line; the
      // dash is cleared afterwards.
      paint.setColor(0xffffffff);
      paint.setStrokeWidth(width - 2);
      DashPathEffect effect = new DashPathEffect(
          new float[] { 12, 12 }, 1);
      paint.setPathEffect(effect);
      drawPlainPolyline(pl);
      paint.setPathEffect(null);
      break;
    }
    case 2: {
      // Pattern 10 on, 6 off, 2 on, 6 off; it survives DrawPolyline because that method does not
      // touch path effects, and is cleared after the draw.
      DashPathEffect effect = new DashPathEffect(new float[] { 10,
          6, 2, 6 }, 1);
      paint.setPathEffect(effect);
      DrawPolyline(shape, (LineSymbol) simpleLineSymbol);
      paint.setPathEffect(null);
      break;
    }
    case 3: {
      // Pattern 8 on, 6 off, repeated; applied and cleared as in case 2.
      DashPathEffect effect = new DashPathEffect(new float[] { 8,
          6, 8, 6 }, 1);
      paint.setPathEffect(effect);
      DrawPolyline(shape, (LineSymbol) simpleLineSymbol);
      paint.setPathEffect(null);
      break;
    }
    case 4: {
      // The symbol's own width is set to 5 for a dotted pass with pattern 1, 1.5, 1, 15, then
      // restored for a plain pass at the original width on top.
      paint.setColor(((LineSymbol) simpleLineSymbol).getColor());
      DashPathEffect effect = new DashPathEffect(new float[] { 1,
          1.5f, 1, 15 }, 1);
      paint.setPathEffect(effect);
      ILineSymbol lineSymbol = (ILineSymbol) simpleLineSymbol;
      float width = lineSymbol.getWidth();
      lineSymbol.setWidth(5);
      DrawPolyline(shape, lineSymbol);
      paint.setPathEffect(null);
      lineSymbol.setWidth(width);
      DrawPolyline(shape, lineSymbol);
      break;
    }
    case 5: {
      // Like case 4 with a 1 on, 9 off pattern for the wide pass.
      paint.setColor(((LineSymbol) simpleLineSymbol).getColor());
      DashPathEffect effect = new DashPathEffect(new float[] { 1, 9 },
          1);
      paint.setPathEffect(effect);
      ILineSymbol lineSymbol = (ILineSymbol) simpleLineSymbol;
      float width = lineSymbol.getWidth();
      lineSymbol.setWidth(5);
      DrawPolyline(shape, lineSymbol);
      paint.setPathEffect(null);
      lineSymbol.setWidth(width);
      DrawPolyline(shape, lineSymbol);
      break;
    }
    case 6: {

      LineString pl = (LineString) shape;
      float[] part = geometryConverter.toScreenPoints(pl);
      int numPoint = (int) part[0];

      if (numPoint > 1) {// Normal case
        int size = numPoint << 1;
        float[] otherParts1 = new float[size];
        float[] otherParts2 = new float[size];
        // Offset curves lie 2 pixels to either side and are stroked 4 pixels wide, one with 1 on 5
        // off dots and the other with 7 on 11 off dashes; the centreline follows at width 1 with
        // no dash.
        computeOffsetCurves(part, numPoint, otherParts1, otherParts2, 2);
        paint.setColor(((LineSymbol) simpleLineSymbol).getColor());
        paint.setStyle(Paint.Style.STROKE);
        DashPathEffect effect1 = new DashPathEffect(new float[] { 1, 5 },
            1);
        paint.setPathEffect(effect1);
        paint.setStrokeWidth(4);
        drawPolylinePoints(otherParts1);
        DashPathEffect effect2 = new DashPathEffect(new float[] { 7,
            11 }, 1);
        paint.setPathEffect(effect2);
        drawPolylinePoints(otherParts2);
        paint.setPathEffect(null);
        paint.setStrokeWidth(1);
        drawPath(part);
      } else {
        // With one point only a dot is drawn.
        canvas.drawPoint(part[1], part[2], paint);
      }
      break;
    }
    default:
      break;
    }

  }

  /**
   * 
   * @param geometry
   *            the map point where the text is drawn
   * @param labelContent
   *            the text and its color
   */
  @Override
  public final void DrawText(IGeometry geometry, LabelContent labelContent) {
    // Only IPoint geometries are drawn; any other geometry is ignored.
    if (geometry instanceof IPoint) {
      IPoint point = (IPoint) geometry;
      IPoint drawingPoint = new Point();
      displayTransformation.fromMapPoint(point, drawingPoint);
      paint.setColor(labelContent.getColor());
      // Font metrics top is negative, so subtracting bottom and top moves the baseline down by
      // -top - bottom: with top -15 and bottom 4 the text sits 11 pixels below the converted
      // point.
      canvas.drawText(labelContent.getText(), (int) drawingPoint.getX(), (int) drawingPoint.getY()- paint.getFontMetrics().bottom - paint.getFontMetrics().top, paint);
    }
  }

  /**
   * flush every path buffered at this time to the canvas
   */
  void flushBuffers() {
    // Draws what addLinePath and addLinePathAlt buffered, with the paint as it is now; it has to
    // run after the last add and before the line symbol changes, or buffered lines stay undrawn or
    // take the wrong style.
    if (pathCount > 0) {
      Path path = new Path();
      for (int i = 0; i < pathCount; i++) {
        // Merging into one Path lets a single drawPath draw the batch; nulling the slots drops the
        // references to the buffered paths.
        path.addPath(pathBuffer[i]);
        pathBuffer[i] = null;
      }
      canvas.drawPath(path, paint);
      pathCount = 0;
    }
    if (pointCount > 0) {
      // pointCount counts floats, matching drawPoints, which reads two floats per point.
      canvas.drawPoints(pointBuffer, 0, pointCount, paint);
      pointCount = 0;
    }
  }

  /**
   * apply a line symbol to canvas
   * 
   * @param symbol
   */
  void applyLineSymbol(ISymbol symbol) {
    // Null and non-line symbols are ignored, leaving the paint unchanged; this prepares the shared
    // paint for the batched adds and the flush.
    if (symbol == null || !(symbol instanceof ILineSymbol)) {
      return;
    }
    ILineSymbol ils = (ILineSymbol) symbol;
    paint.setColor(ils.getColor());
    paint.setStyle(Paint.Style.STROKE);
    paint.setStrokeWidth(ils.getWidth());
  }

  /**
   * Buffers a line's screen path instead of drawing it, so its look comes from the paint at flush
   * time; type 12 recurses into its members.
   */
  final void addLinePath(IGeometry shape, ILineSymbol ils) {
    if (shape.getGeometryType() == 12) {
      MultiLineString polyline = (MultiLineString) shape;
      for (int j = 0; j < polyline.getNumGeometries(); j++) {
        addLinePath(polyline.getGeometry(j), ils);
      }
      return;
    }

    LineString pl = (LineString) shape;

    // The result is read with the same layout as toScreenPoints: count at index 0, then x, y
    // pairs.
    float[] parts = geometryConverter.toBatchPoints(pl);
    int size = (int) parts[0];
    if (size > 1) {
      Path p = new Path();
      p.moveTo(parts[1], parts[2]);
      for (int i = 1; i < size; i++) {
        int flag = i << 1;
        p.lineTo(parts[flag + 1], parts[flag + 2]);
      }
      pathBuffer[pathCount++] = p;
      // Reaching 100 paths fills the array, so the batch is drawn at once and the next add finds a
      // free slot.
      if (pathCount > 99) {
        Path p1 = new Path();
        for (int i = 0; i < pathCount; i++) {
          p1.addPath(pathBuffer[i]);
          pathBuffer[i] = null;
        }
        canvas.drawPath(p1, paint);
        pathCount = 0;
      }
    } else {// Degenerate line
      // A line with one point goes to the point buffer as an x, y pair; at 2000 floats, 1000
      // points, the buffer is drawn and emptied.
      pointBuffer[pointCount++] = parts[1];
      pointBuffer[pointCount++] = parts[2];
      if (pointCount > 1999) { // flush buffer
        canvas.drawPoints(pointBuffer, 0, pointCount, paint);
        pointCount = 0;
      }
    }
  }

  /**
   * Same buffering as addLinePath with points from toBatchPointsAlt; both share the buffers, so
   * their lines can be mixed before one flush.
   */
  final void addLinePathAlt(IGeometry shape, ILineSymbol ils) {
    if (shape.getGeometryType() == 12) {
      MultiLineString polyline = (MultiLineString) shape;
      for (int j = 0; j < polyline.getNumGeometries(); j++) {
        addLinePathAlt(polyline.getGeometry(j), ils);
      }
      return;
    }

    LineString pl = (LineString) shape;

    float[] parts = geometryConverter.toBatchPointsAlt(pl);
    int size = (int) parts[0];
    if (size > 1) {
      Path p = new Path();
      p.moveTo(parts[1], parts[2]);
      for (int i = 1; i < size; i++) {
        int flag = i << 1;
        p.lineTo(parts[flag + 1], parts[flag + 2]);
      }
      pathBuffer[pathCount++] = p;
      if (pathCount > 99) {
        Path p1 = new Path();
        for (int i = 0; i < pathCount; i++) {
          p1.addPath(pathBuffer[i]);
          pathBuffer[i] = null;
        }
        canvas.drawPath(p1, paint);
        pathCount = 0;
      }
    } else {// Degenerate line
      pointBuffer[pointCount++] = parts[1];
      pointBuffer[pointCount++] = parts[2];
      if (pointCount > 1999) { // flush buffer
        canvas.drawPoints(pointBuffer, 0, pointCount, paint);
        pointCount = 0;
      }
    }
  }

  public void beginDraw() {
    // Must run after any change of transformation and before geometry is converted, because the
    // converter keeps its own reference, which setDisplayTransformation does not update.
    geometryConverter.setTransformation(this.displayTransformation);
  }

  @Override
  public final void clearGrid() {
    // Empties the grid and every layer's cached labels; the per-layer tables stay in labelCache,
    // only cleared.
    grid.clearGrid();
    Enumeration enumerator = labelCache.elements();
    while (enumerator.hasMoreElements()) {
      Hashtable ht = (Hashtable) enumerator.nextElement();
      ht.clear();
    }
  }

  /**
   * Moves the cached labels by the given offset, redraws those that are near
   * the screen and drops the others.
   */
  @Override
  public final void clearGrid(int offx, int offy, int width, int height) {
    // Rebuilds the grid after the view moved by (offx, offy), then puts the cached labels back in
    // their shifted places.
    grid.clearGrid();
    // Two bands starting at (offx, offy) are marked taken before any cached label is placed.
    grid.setGrid(true, offx, offy, offx + width, fontHeight);
    grid.setGrid(true, offx, offy, fontHeight, offy + height);
    paint.setStyle(Paint.Style.FILL);
    Enumeration enumerator = labelCache.elements();
    while (enumerator.hasMoreElements()) {
      Hashtable ht = (Hashtable) enumerator.nextElement();
      if (ht.isEmpty())
        continue;
      // All entries of one layer are drawn with the first entry's height as the text size.
      paint.setTextSize(((LabelEntry) ht.elements().nextElement()).height);
      Iterator itor = ht.entrySet().iterator();
      while (itor.hasNext()) {
        LabelEntry entry = (LabelEntry) ((Map.Entry) itor.next()).getValue();
        // Single labels of one or two lines are handled here; multi entries hold line labels as a
        // list of character positions.
        if (!entry.multi) {
          int label1Width = (int) paint.measureText(entry.text);
          if (entry.text2 == null) {
            // A label that reached outside the inner frame is shifted, dropped if wholly past the
            // extended frame, and otherwise redrawn with its halo; one wholly inside is shifted
            // and re-marked without a redraw. With fontHeight 16 on 480 by 800, the inner frame is
            // 8..472 by 8..792 and the extended one -8..488 by -8..808.
            if (entry.x < this.minX || entry.y - entry.height < this.minY
                || entry.x + label1Width > this.maxX || entry.y > this.maxY) {
              entry.x += offx;
              entry.y += offy;

              if (entry.x > this.extendedMaxX || entry.y - entry.height > this.extendedMaxY
                  || entry.x + label1Width < this.extendedMinX
                  || entry.y < this.extendedMinY) {
                // Removing through the iterator deletes the entry from the layer cache, so a later
                // caching label call may place that feature afresh.
                itor.remove();
                continue;
              }
              paint.setColor(labelShadowColor);
              canvas.drawText(entry.text, entry.x - 1, entry.y, paint);
              canvas.drawText(entry.text, entry.x, entry.y - 1, paint);
              canvas.drawText(entry.text, entry.x, entry.y + 1, paint);
              canvas.drawText(entry.text, entry.x + 1, entry.y, paint);
              paint.setColor(entry.color);
              canvas.drawText(entry.text, entry.x,
                  entry.y, paint);

              grid.setGrid(true, entry.x, entry.y - entry.height, entry.x
                  + label1Width, entry.y);
            } else {
              entry.x += offx;
              entry.y += offy;
              grid.setGrid(true, entry.x, entry.y - entry.height, entry.x
                  + label1Width, entry.y);
            }
          } else {
            // Two-line entries use the wider line's width and the box from y - height - gap to y +
            // height - gap, the same box the label code marked.
            int label2Width = (int) paint.measureText(entry.text2);
            int maxLabelWidth = (label1Width > label2Width) ? label1Width
                : label2Width;
            if (entry.x < this.minX || entry.y - entry.height - entry.gap < this.minY
                || entry.x + maxLabelWidth > this.maxX || entry.y + entry.height - entry.gap > this.maxY) {
              entry.x += offx;
              entry.y += offy;

              if (entry.x > this.extendedMaxX || entry.y - entry.height - entry.gap > this.extendedMaxY
                  || entry.x + maxLabelWidth < this.extendedMinX
                  || entry.y + entry.height - entry.gap < this.extendedMinY) {
                itor.remove();
                continue;
              }
              drawTwoLineText(entry.text, entry.text2, entry.x, entry.y,
                  entry.color, label1Width, label2Width);
              grid.setGrid(true, entry.x, entry.y - entry.height - entry.gap,
                  entry.x + maxLabelWidth, entry.y + entry.height - entry.gap);
            } else {
              entry.x += offx;
              entry.y += offy;
              grid.setGrid(true, entry.x, entry.y - entry.height - entry.gap,
                  entry.x + maxLabelWidth, entry.y + entry.height - entry.gap);
            }
          }
        } else { // label lines
          // beyond records whether any character box touched the inner frame before the shift,
          // acceptable whether any shifted box still meets the extended frame; an entry with no
          // acceptable box is dropped.
          boolean acceptable = false, beyond = false;
          int size = entry.positions.size() / 2;
          for (int i = 0; i < size; i++) {
            int x = ((Integer) entry.positions.elementAt(i << 1)).intValue();
            int y = ((Integer) entry.positions.elementAt((i << 1) + 1))
                .intValue();
            if (x < this.minX || y - entry.height < this.minY
                || x + entry.height > this.maxX || y > this.maxY) {
              beyond = true;
            }
            x += offx;
            y += offy;
            // The positions are updated in place, so the cached entry follows the view.
            entry.positions.set((i << 1), x);
            entry.positions.set((i << 1) + 1, y);
            if (x <= this.extendedMaxX && y - entry.height <= this.extendedMaxY
                && x + entry.height >= this.extendedMinX && y >= this.extendedMinY) {
              acceptable = true;
            }
          }
          if (!acceptable) {
            itor.remove();
            continue;
          }
          // Wholly inside: only the grid is re-marked, with the box placed half a cell left of and
          // below each stored position, as the label code placed it.
          if (!beyond) {
            for (int i = 0; i < size; i++) {
              int x = ((Integer) entry.positions.elementAt((i << 1)))
                  .intValue()
                  - entry.height / 2;
              int y = ((Integer) entry.positions.elementAt(((i << 1) + 1)))
                  .intValue()
                  + entry.height / 2;
              grid.setGrid(true, x, y - entry.height, x + entry.height, y);
            }
          } else {
            for (int i = 0; i < size; i++) {
              int x = ((Integer) entry.positions.elementAt((i << 1)))
                  .intValue()
                  - entry.height / 2;
              int y = ((Integer) entry.positions.elementAt(((i << 1) + 1)))
                  .intValue()
                  + entry.height / 2;
              // With rotated set, character i is redrawn alone, rotated about its own stored
              // position; otherwise the whole text is drawn once at the first position, rotated by
              // the entry's angle, after all boxes are marked.
              if (entry.rotated) {
                canvas.save();
                canvas.rotate((float) entry.angle, ((Integer) entry.positions
                    .elementAt(((i << 1)))).intValue(),
                    ((Integer) entry.positions.elementAt(((i << 1) + 1)))
                        .intValue());
                paint.setColor(labelShadowColor);
                canvas.drawText(entry.text, i, i + 1, x - 1, (float) y, paint);
                canvas.drawText(entry.text, i, i + 1, x, (float) y - 1, paint);
                canvas.drawText(entry.text, i, i + 1, x, (float) y + 1, paint);
                canvas.drawText(entry.text, i, i + 1, x + 1, (float) y, paint);
                paint.setColor(entry.color);
                canvas.drawText(entry.text, i, i + 1, x, (float) y, paint);
                canvas.restore();
              }
              grid.setGrid(true, x, y - entry.height, x + entry.height, y);
            }
            if (!entry.rotated) {
              int x = ((Integer) entry.positions.elementAt(0)).intValue()
                  - entry.height / 2;
              int y = ((Integer) entry.positions.elementAt(1)).intValue()
                  + entry.height / 2;
              canvas.save();
              canvas.rotate((float) entry.angle, ((Integer) entry.positions
                  .elementAt(0)).intValue(), ((Integer) entry.positions
                  .elementAt(1)).intValue());
              paint.setColor(labelShadowColor);
              canvas.drawText(entry.text, x - 1, (float) y, paint);
              canvas.drawText(entry.text, x, (float) y - 1, paint);
              canvas.drawText(entry.text, x, (float) y + 1, paint);
              canvas.drawText(entry.text, x + 1, (float) y, paint);
              paint.setColor(entry.color);
              canvas.drawText(entry.text, x, (float) y, paint);
              canvas.restore();
            }
          }
        }
      }
    }
  }

  @Override
  public final void fillGrid(IFeatureClass featureClass, int offset) {
    // Only point classes, shape type 1, reserve space; others return at once.
    if (featureClass.getShapeType() != 1)
      return;

    int length = featureClass.getFeatureCount();

    // offset is the full symbol size; halved, it gives a square from -offset / 2 to +offset / 2
    // around each point, so an offset of 20 reserves a 20 by 20 box that labels keep off.
    offset /= 2;

    for (int i = 0; i < length; i++) {
      IFeature feature = featureClass.getFeature(i);
      displayTransformation.fromMapPoint((IPoint) feature.getShape(), tempPoint);
      // gridy is passed where the horizontal coordinate goes and gridx where the vertical one
      // goes, the same use the label code makes of a cell id.
      GridID id = grid.ptIndex(tempPoint);
      grid
          .setGrid(true, id.gridy - offset, id.gridx - offset, id.gridy
              + offset, id.gridx + offset);
    }
  }

  /**
   * @return Returns the canvas.
   */
  @Override
  public Canvas getCanvas() {
    return canvas;
  }

  /**
   * @return Returns the displayTransformation.
   */
  @Override
  public final IDisplayTransformation getDisplayTransformation() {
    return displayTransformation;
  }

  @Override
  public int getLabelShadowColor() {
    return labelShadowColor;
  }

  public float getLabelSize() {
    return paint.getTextSize();
  }

  /**
   * Returns the shared paint itself, so changes made through it affect every later draw.
   */
  public Paint getPaint() {
    return paint;
  }

  @Override
  public void label(IFeatureClass featureClass, int fieldIndex, int offset) {
    // A null class is ignored; fieldIndex -1 labels with getName, any other index must be below
    // the field count.
    if (featureClass == null
        || (fieldIndex != -1 && fieldIndex >= featureClass.getFields().length))
      return;

    try {
      // Every box is tested with getGrid and drawn only when free, then marked, so earlier labels
      // and fillGrid marks win over later ones. Only shape types 1, 3 and 5 are handled; an
      // exception is printed and ends labelling of the class, keeping labels already drawn.
      paint.setColor(labelColor);
      paint.setStyle(Paint.Style.FILL);

      switch (featureClass.getShapeType()) {
      case 1: {

        int length = featureClass.getFeatureCount();
        IPoint ipoint = new Point();

        for (int i = 0; i < length; i++) {
          IFeature feature = featureClass.getFeature(i);
          String sLabel;
          if (fieldIndex == -1) {
            sLabel = feature.getName();
          } else {
            sLabel = feature.getValue(fieldIndex);
          }
          // Features with a missing or empty label are skipped.
          if (sLabel == null || sLabel.length() == 0)
            continue;
          IPoint point = (IPoint) feature.getShape();
          displayTransformation.fromMapPoint(point, ipoint);
          grid.ptIndex(ipoint);

          String s2ndLabel = feature.getName2();
          int l1labelSize = (int) paint.measureText(sLabel);

          // Bottom placement: centred under the point with the baseline fontHeight plus half the
          // symbol offset below it; if that box is taken the feature gets no label, the side
          // positions are not tried.
          if (labelLocation == 2) {// bottom
            int gridX = (int) ipoint.getX() - l1labelSize / 2, gridY = (int) ipoint
                .getY()
                + fontHeight + offset / 2;
            if (grid.getGrid(gridX, gridY - fontHeight, gridX + l1labelSize,
                gridY)) {
              continue;
            }

            paint.setColor(labelShadowColor);
            canvas.drawText(sLabel, gridX - 1, gridY, paint);
            canvas.drawText(sLabel, gridX, gridY - 1, paint);
            canvas.drawText(sLabel, gridX, gridY + 1, paint);
            canvas.drawText(sLabel, gridX + 1, gridY, paint);
            paint.setColor(labelColor);
            canvas.drawText(sLabel, gridX, gridY, paint);
            grid.setGrid(true, gridX, gridY - fontHeight, gridX
                + l1labelSize, gridY);
            continue;
          }

          // first try the right side of the point
          int gridX = (int) ipoint.getX() + offset / 2, gridY = (int) ipoint
              .getY()
              + fontHeight / 2;

          // Single line on the right: with fontHeight 16, labelGap 4 and the point at y 100,
          // lineDistance is 6 and the baseline is 100 + 8 + 6 = 114, so the box spans y 98 to 114.
          if (s2ndLabel == null) {
            int lineDistance = (fontHeight - labelGap) / 2;
            gridY += lineDistance;
            if (!grid.getGrid(gridX, gridY - fontHeight, gridX
                + l1labelSize, gridY)) {
              drawShadowedText(sLabel, gridX, gridY, labelColor);
              grid.setGrid(true, gridX, gridY - fontHeight, gridX
                  + l1labelSize, gridY);
              continue;
            }
          } else {
            // Two lines take the box from gridY - fontHeight - labelGap to gridY + fontHeight -
            // labelGap, covering the first line above the rule and the second below it.
            int l2labelSize = (int) paint.measureText(s2ndLabel);
            int maxLabelWidth = (l1labelSize > l2labelSize) ? l1labelSize
                : l2labelSize;
            if (!grid.getGrid(gridX, gridY - fontHeight - labelGap, gridX
                + maxLabelWidth, gridY + fontHeight - labelGap)) {
              drawTwoLineText(sLabel, s2ndLabel, gridX, gridY, labelColor,
                  l1labelSize, l2labelSize);
              grid.setGrid(true, gridX, gridY - fontHeight - labelGap,
                  gridX + maxLabelWidth, gridY + fontHeight - labelGap);
              continue;
            }
          }

          // then the left side
          if (s2ndLabel == null) {
            // Left side: the label ends offset / 2 left of the point with its baseline
            // lineDistance below the point; if this box is also taken, the feature stays
            // unlabelled.
            gridX = (int) ipoint.getX() - offset / 2 - l1labelSize;
            gridY = (int) ipoint.getY();
            int lineDistance = (fontHeight - labelGap) / 2;
            gridY += lineDistance;
            if (!grid.getGrid(gridX, gridY - fontHeight, gridX
                + l1labelSize, gridY)) {
              drawShadowedText(sLabel, gridX, gridY, labelColor);
              grid.setGrid(true, gridX, gridY - fontHeight, gridX
                  + l1labelSize, gridY);
              continue;
            }
          } else {
            int l2labelSize = (int) paint.measureText(s2ndLabel);
            int maxLabelWidth = (l1labelSize > l2labelSize) ? l1labelSize
                : l2labelSize;
            // The two-line box is placed so its wider line ends offset / 2 left of the point, with
            // the rule at the point's own y.
            gridX = (int) ipoint.getX() - offset / 2 - maxLabelWidth;
            gridY = (int) ipoint.getY();
            if (!grid.getGrid(gridX, gridY - fontHeight - labelGap, gridX
                + maxLabelWidth, gridY + fontHeight - labelGap)) {
              drawTwoLineText(sLabel, s2ndLabel, gridX, gridY, labelColor,
                  l1labelSize, l2labelSize);
              grid.setGrid(true, gridX, gridY - fontHeight - labelGap,
                  gridX + maxLabelWidth, gridY + fontHeight - labelGap);
              continue;
            }
          }

        }

        break;
      }
      case 3: {// scan line algorithm
        // Each line feature is clipped to the screen, and each visible piece may get its own copy
        // of the label.
        int length = featureClass.getFeatureCount();
        Vector curClipTrack = new Vector(2);
        for (int i = 0; i < length; i++) {
          IFeature feature = featureClass.getFeature(i);
          String sLabel;
          if (fieldIndex == -1) {
            sLabel = feature.getName();
          } else {
            sLabel = feature.getValue(fieldIndex);
          }

          if (sLabel == null || sLabel.length() == 0)
            continue;
          // Type 12 features go through labelFeature, which labels them as a polygon-type class at
          // the centre of their extent.
          if (feature.getShape().getGeometryType() == 12) {
            labelFeature(feature, fieldIndex);
            continue;
          }
          LineString polyline = (LineString) feature.getShape();
          float[] part = geometryConverter.toScreenPoints(polyline);
          // A line with fewer than two screen points cannot carry a label.
          if ((int) part[0] < 2)
            continue;

          int lineCnt = sLabel.length();
          Vector curveSet = clipPolyline(part);

          // label each line
          for (int j = 0; j < curveSet.size(); j++) {
            // each part counts the characters afresh
            lineCnt = sLabel.length();
            Vector curve = (Vector) curveSet.elementAt(j);
            // the line is too short for the label
            if (grid.getPlIndexNodeCount(curve) <= labelSpacing * lineCnt)
              continue;

            // plIndex gives the grid cells along the piece in order; a piece needs more cells than
            // labelSpacing per character.
            Vector indexOfLine = grid.plIndex(curve);
            if (indexOfLine == null
                || indexOfLine.size() <= sLabel.length() * labelSpacing)
              continue;

            // check for chinese of english
            char[] chCplxLabel = sLabel.toCharArray();
            // Any ASCII letter or digit makes the label latin: it is then drawn whole at the first
            // chosen position, while other labels are drawn one character per position.
            boolean latin = false;
            for (int k = 0; k < lineCnt; k++) {
              char ch = chCplxLabel[k];
              if (('a' <= ch && ch <= 'z') || ('A' <= ch && ch <= 'Z')
                  || ('0' <= ch && ch <= '9')) {
                latin = true;
                break;
              }
            }

            GridID id;
            boolean overlap = false;
            curClipTrack.removeAllElements();

            GridID firstPt = (GridID) indexOfLine.elementAt(0), lastPt = (GridID) indexOfLine
                .elementAt(indexOfLine.size() - 1);

            // Characters are placed around the middle cell, labelSpacing cells apart. With 100
            // cells, 4 characters and spacing 16, the start is 50 - (int)(1.5 * 16) = 26 and the
            // positions are 26, 42, 58, 74; when the piece runs toward smaller values on its main
            // axis they are taken from 74 down to 26. lineCnt counts the characters still to
            // place.
            if (Math.abs(lastPt.gridy - firstPt.gridy) > Math.abs(lastPt.gridx
                - firstPt.gridx)) {
              if (firstPt.gridy > lastPt.gridy) {
                int k = indexOfLine.size() / 2 + (int) ((lineCnt - 1) / 2.0f
                    * labelSpacing);
                for (; k >= 0; k -= labelSpacing) {
                  if (--lineCnt < 0)
                    break;
                  id = (GridID) indexOfLine.elementAt(k);
                  int yStt = id.gridy - fontHeight / 2, xStt = id.gridx
                      + fontHeight / 2;
                  // Each character takes a fontHeight square centred on its cell; one taken square
                  // rejects the whole piece.
                  if (grid.getGrid(yStt, xStt - fontHeight, yStt + fontHeight,
                      xStt)) {
                    overlap = true;
                    break;
                  }
                  curClipTrack.addElement(id);
                }
              } else {
                for (int k = indexOfLine.size() / 2 - (int) ((sLabel.length() - 1)
                    / 2.0f * labelSpacing); k < indexOfLine.size()
                    && --lineCnt >= 0; k += labelSpacing) {
                  id = (GridID) indexOfLine.elementAt(k);
                  int yStt = id.gridy - fontHeight / 2, xStt = id.gridx
                      + fontHeight / 2;
                  if (grid.getGrid(yStt, xStt - fontHeight, yStt + fontHeight,
                      xStt)) {
                    overlap = true;
                    break;
                  }
                  curClipTrack.addElement(id);
                }
              }
            } else {
              if (firstPt.gridx > lastPt.gridx) {
                int k = indexOfLine.size() / 2
                    + (int) ((sLabel.length() - 1) / 2.0f * labelSpacing);
                for (; k >= 0 && --lineCnt >= 0; k -= labelSpacing) {
                  id = (GridID) indexOfLine.elementAt(k);
                  int yStt = id.gridy - fontHeight / 2, xStt = id.gridx
                      + fontHeight / 2;
                  if (grid.getGrid(yStt, xStt - fontHeight, yStt + fontHeight,
                      xStt)) {
                    overlap = true;
                    break;
                  }
                  curClipTrack.addElement(id);
                }
              } else {
                for (int k = indexOfLine.size() / 2 - (int) ((sLabel.length() - 1)
                    / 2.0f * labelSpacing); k < indexOfLine.size()
                    && --lineCnt >= 0; k += labelSpacing) {
                  id = (GridID) indexOfLine.elementAt(k);
                  int yStt = id.gridy - fontHeight / 2, xStt = id.gridx
                      + fontHeight / 2;
                  if (grid.getGrid(yStt, xStt - fontHeight, yStt + fontHeight,
                      xStt)) {
                    overlap = true;
                    break;
                  }
                  curClipTrack.addElement(id);
                }
              }
            }
            if (overlap)
              continue;

            // draw string
            lineCnt = curClipTrack.size();
            GridID scrCrdStt = (GridID) curClipTrack.get(0), scrCrdLast = (GridID) curClipTrack
                .get(lineCnt - 1);

            // Angle in degrees from the first to the last chosen cell as atan(dy / dx) on screen;
            // a vertical run divides by zero in double arithmetic and gives plus or minus 90
            // rather than an exception.
            double angle = 180.0d
                * (Math.atan((double) (scrCrdLast.gridx - scrCrdStt.gridx)
                    / (double) (scrCrdLast.gridy - scrCrdStt.gridy)) / Math.PI);
            // A run going left and down on screen is reversed so the characters read in one order;
            // the angle stays valid because atan gives the same value for both directions.
            if (scrCrdStt.gridy > scrCrdLast.gridy
                && scrCrdStt.gridx < scrCrdLast.gridx) {
              // reverse writing order
              Collections.reverse(curClipTrack);
            }

            for (int k = 0; k < lineCnt; k++) {
              id = (GridID) curClipTrack.elementAt(k);
              int idStt = id.gridy - fontHeight / 2, xStt = id.gridx
                  + fontHeight / 2;

              paint.setColor(labelShadowColor);
              // Character k goes at cell k, rotated about the cell so it tilts with the line.
              String oneline = sLabel.substring(k, k + 1);

              // latin labels are written as a whole at the first point below
              if (!latin) {
                if (angle != 0) {
                  canvas.save();
                  canvas.rotate((float) angle, (float) id.gridy, (float) id.gridx);
                }
                canvas.drawText(oneline, idStt - 1, xStt, paint);
                canvas.drawText(oneline, idStt, xStt - 1, paint);

                canvas.drawText(oneline, idStt, xStt + 1, paint);
                canvas.drawText(oneline, idStt + 1, xStt, paint);
                paint.setColor(labelColor);
                canvas.drawText(oneline, idStt, xStt, paint);
                if (angle != 0) {
                  canvas.restore();
                }
              }
              // Each chosen cell's square is marked taken, for latin labels as well.
              grid.setGrid(true, idStt, xStt - fontHeight, idStt + fontHeight,
                  xStt);
            }

            if (latin) {// write the whole line in the first point
              id = (GridID) curClipTrack.elementAt(0);
              int idStt = id.gridy - fontHeight / 2, xStt = id.gridx
                  + fontHeight / 2;
              paint.setColor(labelShadowColor);
              if (angle != 0) {
                canvas.save();
                canvas.rotate((float) angle, (float) id.gridy, (float) id.gridx);
              }
              canvas.drawText(sLabel, idStt - 1, xStt, paint);
              canvas.drawText(sLabel, idStt, xStt - 1, paint);

              canvas.drawText(sLabel, idStt, xStt + 1, paint);
              canvas.drawText(sLabel, idStt + 1, xStt, paint);
              paint.setColor(labelColor);
              canvas.drawText(sLabel, idStt, xStt, paint);
              if (angle != 0) {
                canvas.restore();
              }
            }

            // Emptied so the next piece starts with no chosen cells.
            curClipTrack.removeAllElements();
          }
        }
        break;
      }
      case 5:
        // Polygons get a point inside the exterior ring from scan lines through the envelope's
        // middle, tried in turn: code-based horizontal, code-based vertical, intersection-test
        // horizontal, intersection-test vertical. The first three need exactly two crossings, the
        // last takes the first two of at least two; no point means no label. Other shapes use the
        // centre of their extent.
        int length = featureClass.getFeatureCount();
        for (int i = 0; i < length; i++) {
          IFeature feature = featureClass.getFeature(i);

          String sLabel;
          if (fieldIndex == -1) {
            sLabel = feature.getName();
          } else {
            sLabel = feature.getValue(fieldIndex);
          }
          if (sLabel == null || sLabel.length() == 0)
            continue;
          IEnvelope bounds = feature.getExtent();
          GridID id;

          if (feature.getShape() instanceof Polygon) {
            Polygon g = (Polygon) feature.getShape();
            IPoint preferedPoint = new Point();

            // The middle of the envelope in y; the label point becomes the midpoint of the two
            // crossings found on that line.
            double y = (g.getEnvelope().getYMin() + g.getEnvelope().getYMax()) / 2;

            boolean ok = false;

            Vector crossings = new Vector();

            // First try to find a horizontal
            collectCrossingsAtY(y, g, crossings);
            if (crossings.size() == 2) {
              IPoint a = (IPoint) crossings.elementAt(0);
              IPoint b = (IPoint) crossings.elementAt(1);

              preferedPoint.setX((a.getX() + b.getX()) / 2);
              preferedPoint.setY(a.getY());

              ok = true;
            }
            if (!ok) {
              // Try a vertical
              crossings.clear();
              collectXCrossings((g.getEnvelope().getXMin() + g.getEnvelope()
                  .getXMax()) / 2, g, crossings);
              if (crossings.size() == 2) {
                IPoint a = (IPoint) crossings.elementAt(0);
                IPoint b = (IPoint) crossings.elementAt(1);

                preferedPoint.setX(a.getX());
                preferedPoint.setY((a.getY() + b.getY()) / 2);

                ok = true;
              }
            }
            if (!ok) {
              // Try a horizontal across the whole polygon
              crossings.clear();
              collectHorizontalCrossings(y, g, crossings);
              if (crossings.size() == 2) {
                IPoint a = (IPoint) crossings.elementAt(0);
                IPoint b = (IPoint) crossings.elementAt(1);

                preferedPoint.setX((a.getX() + b.getX()) / 2);
                preferedPoint.setY(a.getY());

                ok = true;
              }
            }
            if (!ok) {
              // Try a vertical across the whole polygon
              crossings.clear();
              collectVerticalCrossings((g.getEnvelope().getXMin() + g
                  .getEnvelope().getXMax()) / 2, g, crossings);
              if (crossings.size() > 1) {
                IPoint a = (IPoint) crossings.elementAt(0);
                IPoint b = (IPoint) crossings.elementAt(1);

                preferedPoint.setX(a.getX());
                preferedPoint.setY((a.getY() + b.getY()) / 2);

                ok = true;
              }
            }

            if (!ok)
              continue;

            Point in = new Point();
            displayTransformation.fromMapPoint(preferedPoint, in);
            id = grid.ptIndex(in);
          } else {
            Point in = new Point();
            displayTransformation.fromMapPoint((bounds.getXMin() + bounds
                .getXMax()) / 2, (bounds.getYMin() + bounds.getYMax()) / 2, in);
            id = grid.ptIndex(in);
          }

          String s2ndLabel = feature.getName2();

          int l1labelSize = (int) paint.measureText(sLabel);

          // The label is centred horizontally on the point's cell, whose gridy and gridx serve as
          // screen x and y.
          int gridX = id.gridy - l1labelSize / 2, gridY = id.gridx;

          // One line: the baseline sits lineDistance below the cell, so the box straddles the
          // point.
          if (s2ndLabel == null) {
            int lineDistance = (fontHeight - labelGap) / 2;
            gridY += lineDistance;
            if (!grid.getGrid(gridX, gridY - fontHeight, gridX
                + l1labelSize, gridY)) {
              drawShadowedText(sLabel, gridX, gridY, labelColor);
              grid.setGrid(true, gridX, gridY - fontHeight, gridX
                  + l1labelSize, gridY);
            }
          } else {
            int l2labelSize = (int) paint.measureText(s2ndLabel);
            int maxLabelWidth = (l1labelSize > l2labelSize) ? l1labelSize
                : l2labelSize;
            if (!grid.getGrid(gridX, gridY - fontHeight - labelGap, gridX
                + maxLabelWidth, gridY + fontHeight - labelGap)) {
              drawTwoLineText(sLabel, s2ndLabel, gridX, gridY, labelColor,
                  l1labelSize, l2labelSize);
              grid.setGrid(true, gridX, gridY - fontHeight - labelGap,
                  gridX + maxLabelWidth, gridY + fontHeight - labelGap);
            }
          }
        }
        break;
      }
    } catch (Exception e) {
      e.printStackTrace();
    }
  }

  /**
   * Same placement as the three-argument label, but each placed label is stored as a LabelEntry
   * under the feature oid in the layer's cache, and features already cached are skipped, so labels
   * persist across clearGrid(offx, offy, width, height).
   */
  @Override
  public void label(IFeatureClass featureClass, int fieldIndex, int offset,
      int layerOid) {
    if (featureClass == null
        || (fieldIndex != -1 && fieldIndex >= featureClass.getFields().length))
      return;

    // The layer's table is created on first use; clearGrid empties it but never removes it.
    Hashtable labelLayer = (Hashtable) labelCache.get(layerOid);
    if (labelLayer == null) {
      labelLayer = new Hashtable();
      labelCache.put(layerOid, labelLayer);
    }
    try {
      paint.setColor(labelColor);
      paint.setStyle(Paint.Style.FILL);

      switch (featureClass.getShapeType()) {
      case 1: {

        int length = featureClass.getFeatureCount();
        IPoint ipoint = new Point();

        for (int i = 0; i < length; i++) {
          IFeature feature = featureClass.getFeature(i);
          String sLabel;
          if (fieldIndex == -1) {
            sLabel = feature.getName();
          } else {
            sLabel = feature.getValue(fieldIndex);
          }
          if (sLabel == null || sLabel.length() == 0
              || labelLayer.get(feature.getOid()) != null)
            continue;
          IPoint point = (IPoint) feature.getShape();
          displayTransformation.fromMapPoint(point, ipoint);

          String s2ndLabel = feature.getName2();
          int l1labelSize = (int) paint.measureText(sLabel);

          // Bottom placement applies only to single-line labels in this variant; two-line labels
          // go to the side positions.
          if (labelLocation == 2 && s2ndLabel == null) {// bottom
            int gridX = (int) ipoint.getX() - l1labelSize / 2, gridY = (int) ipoint
                .getY()
                + fontHeight + offset / 2;

            if (grid.getGrid(gridX, gridY - fontHeight, gridX
                + l1labelSize, gridY)) {
              continue;
            }

            paint.setColor(labelShadowColor);
            canvas.drawText(sLabel, gridX - 1, gridY, paint);
            canvas.drawText(sLabel, gridX, gridY - 1, paint);
            canvas.drawText(sLabel, gridX, gridY + 1, paint);
            canvas.drawText(sLabel, gridX + 1, gridY, paint);
            paint.setColor(labelColor);
            canvas.drawText(sLabel, gridX, gridY, paint);
            grid.setGrid(true, gridX, gridY - fontHeight, gridX + l1labelSize,
                gridY);
            // The entry keeps the baseline position and the fontHeight used, which clearGrid needs
            // to rebuild the box.
            labelLayer.put(feature.getOid(), new LabelEntry(this, gridX, gridY, sLabel,
                fontHeight, labelColor));
            continue;
          }

          // first try the right side of the point
          int gridX = (int) ipoint.getX() + offset / 2, gridY = (int) ipoint
              .getY();

          // In this variant the right-side baseline starts from the point's own y, with only
          // lineDistance added.
          if (s2ndLabel == null) {
            int lineDistance = (fontHeight - labelGap) / 2;
            gridY += lineDistance;
            if (!grid.getGrid(gridX, gridY - fontHeight, gridX
                + l1labelSize, gridY)) {
              drawShadowedText(sLabel, gridX, gridY, labelColor);
              grid.setGrid(true, gridX, gridY - fontHeight, gridX
                  + l1labelSize, gridY);
              labelLayer.put(feature.getOid(), new LabelEntry(this, gridX, gridY, sLabel,
                  fontHeight, labelColor));
              continue;
            }
          } else {
            int l2labelSize = (int) paint.measureText(s2ndLabel);
            int maxLabelWidth = (l1labelSize > l2labelSize) ? l1labelSize
                : l2labelSize;
            if (!grid.getGrid(gridX, gridY - fontHeight - labelGap, gridX
                + maxLabelWidth, gridY + fontHeight - labelGap)) {
              drawTwoLineText(sLabel, s2ndLabel, gridX, gridY, labelColor,
                  l1labelSize, l2labelSize);
              grid.setGrid(true, gridX, gridY - fontHeight - labelGap,
                  gridX + maxLabelWidth, gridY + fontHeight - labelGap);
              labelLayer.put(feature.getOid(), new LabelEntry(this, gridX, gridY, sLabel,
                  s2ndLabel, fontHeight, labelGap, labelColor));
              continue;
            }
          }

          // then the left side
          if (s2ndLabel == null) {
            gridX = (int) ipoint.getX() - offset / 2 - l1labelSize;
            gridY = (int) ipoint.getY();
            int lineDistance = (fontHeight - labelGap) / 2;
            gridY += lineDistance;
            if (!grid.getGrid(gridX, gridY - fontHeight, gridX
                + l1labelSize, gridY)) {
              drawShadowedText(sLabel, gridX, gridY, labelColor);
              grid.setGrid(true, gridX, gridY - fontHeight, gridX
                  + l1labelSize, gridY);
              labelLayer.put(feature.getOid(), new LabelEntry(this, gridX, gridY, sLabel,
                  fontHeight, labelColor));
              continue;
            }
          } else {
            int l2labelSize = (int) paint.measureText(s2ndLabel);
            int maxLabelWidth = (l1labelSize > l2labelSize) ? l1labelSize
                : l2labelSize;
            gridX = (int) ipoint.getX() - offset / 2 - maxLabelWidth;
            gridY = (int) ipoint.getY();
            if (!grid.getGrid(gridX, gridY - fontHeight - labelGap, gridX
                + maxLabelWidth, gridY + fontHeight - labelGap)) {
              drawTwoLineText(sLabel, s2ndLabel, gridX, gridY, labelColor,
                  l1labelSize, l2labelSize);
              grid.setGrid(true, gridX, gridY - fontHeight - labelGap,
                  gridX + maxLabelWidth, gridY + fontHeight - labelGap);
              labelLayer.put(feature.getOid(), new LabelEntry(this, gridX, gridY, sLabel,
                  s2ndLabel, fontHeight, labelGap, labelColor));
              continue;
            }
          }

        }

        break;
      }
      case 3: {// scan line algorithm
        int length = featureClass.getFeatureCount();
        Vector curClipTrack = new Vector(2);
        for (int i = 0; i < length; i++) {
          IFeature feature = featureClass.getFeature(i);
          String sLabel;
          if (fieldIndex == -1) {
            sLabel = feature.getName();
          } else {
            sLabel = feature.getValue(fieldIndex);
          }

          if (sLabel == null || sLabel.length() == 0)
            continue;
          // Multi lines go through labelFeature, which calls the uncached label, so they are never
          // stored here and are labelled again on every call.
          if (feature.getShape().getGeometryType() == 12) {
            labelFeature(feature, fieldIndex);
            continue;
          }
          if (labelLayer.get(feature.getOid()) != null)
            continue;
          LineString polyline = (LineString) feature.getShape();
          float[] part = geometryConverter.toScreenPoints(polyline);
          if ((int) part[0] < 2)
            continue;

          int lineCnt = sLabel.length();
          Vector curveSet = clipPolyline(part);

          // label each line
          for (int j = 0; j < curveSet.size(); j++) {
            // each part counts the characters afresh
            lineCnt = sLabel.length();
            Vector curve = (Vector) curveSet.elementAt(j);
            // the line is too short for the label
            if (grid.getPlIndexNodeCount(curve) <= labelSpacing * lineCnt)
              continue;

            Vector indexOfLine = grid.plIndex(curve);
            if (indexOfLine == null
                || indexOfLine.size() <= sLabel.length() * labelSpacing)
              continue;
            // check for chinese of english
            char[] chCplxLabel = sLabel.toCharArray();
            boolean latin = false;
            for (int k = 0; k < lineCnt; k++) {
              char ch = chCplxLabel[k];
              if (('a' <= ch && ch <= 'z') || ('A' <= ch && ch <= 'Z')
                  || ('0' <= ch && ch <= '9')) {
                latin = true;
                break;
              }
            }

            GridID id;
            boolean overlap = false;
            curClipTrack.removeAllElements();

            GridID firstPt = (GridID) indexOfLine.elementAt(0), lastPt = (GridID) indexOfLine
                .elementAt(indexOfLine.size() - 1);

            if (Math.abs(lastPt.gridy - firstPt.gridy) > Math.abs(lastPt.gridx
                - firstPt.gridx)) {
              if (firstPt.gridy > lastPt.gridy) {
                int k = indexOfLine.size() / 2 + (int) ((lineCnt - 1) / 2.0f
                    * labelSpacing);
                for (; k >= 0; k -= labelSpacing) {
                  if (--lineCnt < 0)
                    break;
                  id = (GridID) indexOfLine.elementAt(k);
                  int yStt = id.gridy - fontHeight / 2, xStt = id.gridx
                      + fontHeight / 2;
                  if (grid.getGrid(yStt, xStt - fontHeight, yStt + fontHeight,
                      xStt)) {
                    overlap = true;
                    break;
                  }
                  curClipTrack.addElement(id);
                }
              } else {
                for (int k = indexOfLine.size() / 2 - (int) ((sLabel.length() - 1)
                    / 2.0f * labelSpacing); k < indexOfLine.size()
                    && --lineCnt >= 0; k += labelSpacing) {
                  id = (GridID) indexOfLine.elementAt(k);
                  int yStt = id.gridy - fontHeight / 2, xStt = id.gridx
                      + fontHeight / 2;
                  if (grid.getGrid(yStt, xStt - fontHeight, yStt + fontHeight,
                      xStt)) {
                    overlap = true;
                    break;
                  }
                  curClipTrack.addElement(id);
                }
              }
            } else {
              if (firstPt.gridx > lastPt.gridx) {
                int k = indexOfLine.size() / 2
                    + (int) ((sLabel.length() - 1) / 2.0f * labelSpacing);
                for (; k >= 0 && --lineCnt >= 0; k -= labelSpacing) {
                  id = (GridID) indexOfLine.elementAt(k);
                  int yStt = id.gridy - fontHeight / 2, xStt = id.gridx
                      + fontHeight / 2;
                  if (grid.getGrid(yStt, xStt - fontHeight, yStt + fontHeight,
                      xStt)) {
                    overlap = true;
                    break;
                  }
                  curClipTrack.addElement(id);
                }
              } else {
                for (int k = indexOfLine.size() / 2 - (int) ((sLabel.length() - 1)
                    / 2.0f * labelSpacing); k < indexOfLine.size()
                    && --lineCnt >= 0; k += labelSpacing) {
                  id = (GridID) indexOfLine.elementAt(k);
                  int yStt = id.gridy - fontHeight / 2, xStt = id.gridx
                      + fontHeight / 2;
                  if (grid.getGrid(yStt, xStt - fontHeight, yStt + fontHeight,
                      xStt)) {
                    overlap = true;
                    break;
                  }
                  curClipTrack.addElement(id);
                }
              }
            }
            if (overlap)
              continue;

            // draw string
            lineCnt = curClipTrack.size();
            GridID scrCrdStt = (GridID) curClipTrack.get(0), scrCrdLast = (GridID) curClipTrack
                .get(lineCnt - 1);

            double angle = 180.0d
                * (Math.atan((double) (scrCrdLast.gridx - scrCrdStt.gridx)
                    / (double) (scrCrdLast.gridy - scrCrdStt.gridy)) / Math.PI);
            if (scrCrdStt.gridy > scrCrdLast.gridy
                && scrCrdStt.gridx < scrCrdLast.gridx) {
              // reverse writing order
              Collections.reverse(curClipTrack);
            }

            // Collects each chosen cell as an x, y pair, gridy then gridx, for the cache entry, in
            // drawing order.
            Vector screenPoints = new Vector();
            String oneline;
            for (int k = 0; k < lineCnt; k++) {
              id = (GridID) curClipTrack.elementAt(k);
              int idStt = id.gridy - fontHeight / 2, xStt = id.gridx
                  + fontHeight / 2;

              paint.setColor(labelShadowColor);
              oneline = sLabel.substring(k, k + 1);

              // latin labels are written as a whole at the first point below
              if (!latin) {
                if (angle != 0) {
                  canvas.save();
                  canvas.rotate((float) angle, (float) id.gridy, (float) id.gridx);
                }
                drawShadowedText(oneline, idStt, xStt, labelColor);
                if (angle != 0) {
                  canvas.restore();
                }
              }
              grid.setGrid(true, idStt, xStt - fontHeight, idStt + fontHeight,
                  xStt);
              screenPoints.addElement(id.gridy);
              screenPoints.addElement(id.gridx);
            }
            // Stored with !latin as the per-character flag and with the angle, which clearGrid
            // uses to redraw the entry the same way.
            labelLayer.put(feature.getOid(), new LabelEntry(this, screenPoints, !latin,
                angle, sLabel, fontHeight, labelColor));
            if (latin) {// write the whole line in the first point
              id = (GridID) curClipTrack.elementAt(0);
              int idStt = id.gridy - fontHeight / 2, xStt = id.gridx
                  + fontHeight / 2;
              paint.setColor(labelShadowColor);
              if (angle != 0) {
                canvas.save();
                canvas.rotate((float) angle, (float) id.gridy, (float) id.gridx);
              }
              canvas.drawText(sLabel, idStt - 1, xStt, paint);
              canvas.drawText(sLabel, idStt, xStt - 1, paint);

              canvas.drawText(sLabel, idStt, xStt + 1, paint);
              canvas.drawText(sLabel, idStt + 1, xStt, paint);
              paint.setColor(labelColor);
              canvas.drawText(sLabel, idStt, xStt, paint);
              if (angle != 0) {
                canvas.restore();
              }
            }

            curClipTrack.removeAllElements();
          }
        }
        break;
      }
      case 5:
        int length = featureClass.getFeatureCount();
        for (int i = 0; i < length; i++) {
          IFeature feature = featureClass.getFeature(i);

          String sLabel;
          if (fieldIndex == -1) {
            sLabel = feature.getName();
          } else {
            sLabel = feature.getValue(fieldIndex);
          }
          if (sLabel == null || sLabel.length() == 0
              || labelLayer.get(feature.getOid()) != null)
            continue;

          IEnvelope bounds = feature.getExtent();
          GridID id;

          if (feature.getShape() instanceof Polygon) {
            Polygon g = (Polygon) feature.getShape();
            IPoint preferedPoint = new Point();

            double y = (g.getEnvelope().getYMin() + g.getEnvelope().getYMax()) / 2;

            boolean ok = false;

            Vector crossings = new Vector();

            // First try to find a horizontal
            collectCrossingsAtY(y, g, crossings);
            if (crossings.size() == 2) {
              IPoint a = (IPoint) crossings.elementAt(0);
              IPoint b = (IPoint) crossings.elementAt(1);

              preferedPoint.setX((a.getX() + b.getX()) / 2);
              preferedPoint.setY(a.getY());

              ok = true;
            }
            if (!ok) {
              // Try a vertical
              crossings.clear();
              collectXCrossings((g.getEnvelope().getXMin() + g.getEnvelope()
                  .getXMax()) / 2, g, crossings);
              if (crossings.size() == 2) {
                IPoint a = (IPoint) crossings.elementAt(0);
                IPoint b = (IPoint) crossings.elementAt(1);

                preferedPoint.setX(a.getX());
                preferedPoint.setY((a.getY() + b.getY()) / 2);

                ok = true;
              }
            }
            if (!ok) {
              // Try a horizontal across the whole polygon
              crossings.clear();
              collectHorizontalCrossings(y, g, crossings);
              if (crossings.size() == 2) {
                IPoint a = (IPoint) crossings.elementAt(0);
                IPoint b = (IPoint) crossings.elementAt(1);

                preferedPoint.setX((a.getX() + b.getX()) / 2);
                preferedPoint.setY(a.getY());

                ok = true;
              }
            }
            if (!ok) {
              // Try a vertical across the whole polygon
              crossings.clear();
              collectVerticalCrossings((g.getEnvelope().getXMin() + g
                  .getEnvelope().getXMax()) / 2, g, crossings);
              if (crossings.size() > 1) {
                IPoint a = (IPoint) crossings.elementAt(0);
                IPoint b = (IPoint) crossings.elementAt(1);

                preferedPoint.setX(a.getX());
                preferedPoint.setY((a.getY() + b.getY()) / 2);

                ok = true;
              }
            }

            if (!ok)
              continue;

            Point in = new Point();
            displayTransformation.fromMapPoint(preferedPoint, in);
            id = grid.ptIndex(in);
          } else {
            Point in = new Point();
            displayTransformation.fromMapPoint((bounds.getXMin() + bounds
                .getXMax()) / 2, (bounds.getYMin() + bounds.getYMax()) / 2, in);
            id = grid.ptIndex(in);
          }

          String s2ndLabel = feature.getName2();

          int l1labelSize = (int) paint.measureText(sLabel);

          int gridX = id.gridy - l1labelSize / 2, gridY = id.gridx;

          if (s2ndLabel == null) {
            int lineDistance = (fontHeight - labelGap) / 2;
            gridY += lineDistance;
            if (!grid.getGrid(gridX, gridY - fontHeight, gridX
                + l1labelSize, gridY)) {
              drawShadowedText(sLabel, gridX, gridY, labelColor);
              grid.setGrid(true, gridX, gridY - fontHeight, gridX
                  + l1labelSize, gridY);
              labelLayer.put(feature.getOid(), new LabelEntry(this, gridX, gridY, sLabel,
                  fontHeight, labelColor));
            }
          } else {
            int l2labelSize = (int) paint.measureText(s2ndLabel);
            int maxLabelWidth = (l1labelSize > l2labelSize) ? l1labelSize
                : l2labelSize;
            if (!grid.getGrid(gridX, gridY - fontHeight - labelGap, gridX
                + maxLabelWidth, gridY + fontHeight - labelGap)) {
              drawTwoLineText(sLabel, s2ndLabel, gridX, gridY, labelColor,
                  l1labelSize, l2labelSize);
              grid.setGrid(true, gridX, gridY - fontHeight - labelGap,
                  gridX + maxLabelWidth, gridY + fontHeight - labelGap);
              labelLayer.put(feature.getOid(), new LabelEntry(this, gridX, gridY, sLabel,
                  s2ndLabel, fontHeight, labelGap, labelColor));
            }
          }
        }
        break;
      }
    } catch (Exception e) {
      e.printStackTrace();
    }

  }

  @Override
  public void labelFeature(IFeature feature, int fieldIndex) {
    // The feature is labelled as a class of its own: a point or a line as label places those, any
    // other shape (a multi line among them) at the centre of its extent.
    int type = feature.getShape().getGeometryType();
    String[] fields = new String[feature.getValues() == null ? 0 : feature.getValues().length];
    DynamicFeatureClass one = new DynamicFeatureClass(fields, type == 1 || type == 3 ? type : 5);
    one.addFeature(feature);
    // Offset 0 is passed, so a point label sits right against its point, and the uncached label
    // path is used.
    label(one, fieldIndex, 0);
  }

  /**
   * Labels a feature class on the given canvas with the given font size, then
   * restores the previous canvas.
   */
  public void labelFeatureClass(Canvas canvas, IFeatureClass featureClass,
      int fieldIndex, int offset, int fontSize) {
    // Lets a label pass run on another canvas; only the canvas is restored, while fontHeight keeps
    // fontSize and the grid keeps the new marks.
    Canvas oriCanvas = getCanvas();
    this.setCanvas(canvas);
    // Only box sizes follow fontSize; the paint's text size is not changed, so drawn text keeps
    // its current size.
    this.fontHeight = fontSize;

    // The grid is cleared first, then point symbols reserve their squares, then labels are placed
    // around them.
    this.clearGrid();
    this.fillGrid(featureClass, offset);
    label(featureClass, fieldIndex, offset);
    this.setCanvas(oriCanvas);
  }

  /**
   * Scans a polygon boundary and collects, for every scanline, the cells
   * where the boundary crosses it.
   * 
   * @param cellIDs
   *            crossing cells per scanline, filled here
   * @param screenPoints
   *            grid ids of the boundary's nodes
   * @param xOffset
   *            index of the first scanline
   */
  public final void scanPolygon(Vector[] cellIDs, Vector screenPoints,
      int xOffset) {
    // Needs at least two points; the list is read as a closed ring whose last point repeats the
    // first, so the point before the first is taken from size - 2.
    if (screenPoints.size() < 2)
      return;
    boolean firingYMax = false;
    int firstCellid;
    GridID sp, cp, np; // previous point, current point, next point

    sp = (GridID) screenPoints.elementAt(screenPoints.size() - 2);
    cp = (GridID) screenPoints.elementAt(0);
    np = (GridID) screenPoints.elementAt(1);
    firstCellid = cp.gridx; // mark first X index

    // begin first segment
    if (np.gridx != firstCellid) {
      // cellIDs holds one Vector per scanline, indexed by gridx - xOffset, and each entry is a
      // gridy where the boundary crosses; every index touched must lie inside the array.
      cellIDs[np.gridx - xOffset].addElement(new Integer(np.gridy));
      firstCellid = np.gridx;
    }

    // the first point is a turning point: count it twice
    if (np.gridx != cp.gridx && cp.gridx != sp.gridx
        && ((np.gridx > cp.gridx) == (cp.gridx > sp.gridx)) == false) {
      // A first vertex where the boundary reverses direction along gridx is added twice, so
      // crossings on that scanline still pair up.
      cellIDs[cp.gridx - xOffset].addElement(new Integer(cp.gridy));
      cellIDs[cp.gridx - xOffset].addElement(new Integer(cp.gridy));
    }
    // firingYMax records whether the boundary currently moves toward larger gridx.
    firingYMax = np.gridx > cp.gridx;
    // end first segment

    // others
    sp = np; // previous point = next point;
    int cpsEnd = screenPoints.size() - 1;
    for (int i = 2; i < screenPoints.size(); i++) {
      np = (GridID) screenPoints.elementAt(i); // next point
      // When the direction along gridx flips, the turning point sp is added once more.
      if ((np.gridx > sp.gridx) == !firingYMax) { // direction changes
        firingYMax = np.gridx > sp.gridx;
        cellIDs[sp.gridx - xOffset].addElement(new Integer(sp.gridy));
      }
      // then scan current X scanline
      if (np.gridx != firstCellid && (i != cpsEnd || (sp.gridx <= np.gridx
          && sp.gridy == np.gridy))) {
        // Only the first point reaching a new scanline is added; at the last point it is added
        // only if the final step keeps gridy and does not move toward smaller gridx.
        firstCellid = np.gridx;
        cellIDs[np.gridx - xOffset].addElement(new Integer(np.gridy));
      }
      sp = np; // previous point = current point
    }
  }

  public void setCanvas(Canvas canvas) {
    this.canvas = canvas;
  }

  @Override
  public final void setDisplayTransformation(IDisplayTransformation transformation) {
    // Required before labelling, clipping or either clearGrid: it sets the cell size and frames
    // and creates a new empty grid of the device frame's size, discarding old marks while cached
    // labels stay. The geometry converter is not updated; beginDraw does that.
    displayTransformation = (DisplayTransformation) transformation;
    // the width of one CJK character is used as the label cell size
    fontHeight = (int) paint.measureText("\u56fd");
    // Example: a measured width of 16 gives labelGap 4, a half cell of 8, an inner frame 8 pixels
    // inside the device edges, an extended frame 8 pixels outside them, and labelSpacing 16.
    labelGap = fontHeight / 4;
    deviceWidth = (int) transformation.getDeviceFrame().getXMax();
    deviceHeight = (int) transformation.getDeviceFrame().getYMax();
    int half = fontHeight / 2;
    minX = half;
    minY = half;
    maxX = deviceWidth - half;
    maxY = deviceHeight - half;
    extendedMinY = extendedMinX = -half;
    extendedMaxX = deviceWidth + half;
    extendedMaxY = deviceHeight + half;
    labelSpacing = fontHeight;
    grid = new ScreenGrid((int) transformation.getDeviceFrame().getWidth(),
        (int) transformation.getDeviceFrame().getHeight());
  }

  @Override
  public void setLabelColor(int color) {
    this.labelColor = color;
  }

  public void setLabelLocation(int location) {
    // Only 2 is acted on, putting point labels below the point; any other value gives the
    // right-then-left search.
    this.labelLocation = location;
  }

  @Override
  public void setLabelShadowColor(int color) {
    this.labelShadowColor = color;
  }

  public void setLabelSize(float size) {
    // The size is multiplied by the app-wide scale: size 12 at scale 1.5 gives text size 18,
    // fontHeight and labelSpacing 18, labelGap 4 and a half cell of 9. The frames use the device
    // size from the last setDisplayTransformation, so call this after it; the grid is not rebuilt,
    // and a later setDisplayTransformation re-derives fontHeight by measuring at this text size.
    float scaled = size * App.getInstance().scale;
    paint.setTextSize(scaled);
    int height = (int) scaled;
    fontHeight = height;
    labelSpacing = height;
    labelGap = height / 4;
    int half = height / 2;
    minX = half;
    minY = half;
    maxX = deviceWidth - half;
    maxY = deviceHeight - half;
    extendedMinY = extendedMinX = -half;
    extendedMaxX = deviceWidth + half;
    extendedMaxY = deviceHeight + half;
  }
}
