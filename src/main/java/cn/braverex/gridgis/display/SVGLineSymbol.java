/*
 * Turns the line elements of a library SVG into LineStyle strokes placed by their offset from the
 * line's middle. The symbol's width spans all of those strokes. createFromLib parses the file,
 * computes each offset and pairs lower strokes with upper ones. It then hands the remaining array
 * to the private constructor.
 */
package cn.braverex.gridgis.display;

import cn.braverex.gridgis.util.LineStyle;
import cn.braverex.gridgis.util.SVGImage;
import cn.braverex.gridgis.util.SVGLine;
import cn.braverex.gridgis.util.SVGObject;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Vector;

/**
 * A line drawn as the strokes of an SVG file of the symbol library. The file draws a piece of the
 * line running left to right: each of its line elements becomes a stroke parallel to the line, at
 * its distance from the middle between the top and the bottom element; the strokes of one pair at
 * the same distance above and below are drawn together. Strokes in the original colour are drawn in
 * the symbol's colour.
 */
public class SVGLineSymbol extends LineSymbol {

  /**
   * The name of the file in the library.
   */
  public String fileName;
  /**
   * Kept as given so a drawer can tell which strokes take the symbol's colour.
   */
  private int originalColor;
  private LineStyle[] lineStyles;

  private SVGLineSymbol(LineStyle[] lineStyles, int originalColor, int color, String fileName) {
    super(0, color);
    this.lineStyles = lineStyles;
    this.originalColor = originalColor;
    this.fileName = fileName;
    // A stroke reaches |offset| plus half its width from the middle, so the full width is twice
    // that: offset 3 with stroke width 2 gives 8.
    float width = 0;
    for (int i = 0; i < lineStyles.length; i++) {
      width = Math.max(width, 2 * Math.abs(lineStyles[i].offset) + lineStyles[i].width);
    }
    setWidth(width);
  }

  /**
   * @return the symbol, or null when the library has no such file or it cannot be read
   */
  public static ISymbol createFromLib(String name, int originalColor, int replaceColor) {
    File file = new File(libraryFile(name));
    SVGObject[] objects;
    // Try-with-resources closes the stream. A missing file raises FileNotFoundException, which is
    // an IOException, so it also gives null.
    try (InputStream in = new FileInputStream(file)) {
      objects = SVGImage.getSVGObjects(in, originalColor, originalColor);
    } catch (IOException e) {
      return null;
    }
    if (objects == null) {
      return null;
    }
    Vector lines = new Vector();
    // With no line elements no styles are made, and the symbol ends up with no strokes and width
    // 0.
    float top = Float.MAX_VALUE, bottom = -Float.MAX_VALUE;
    for (int i = 0; i < objects.length; i++) {
      if (objects[i] instanceof SVGLine) {
        SVGLine line = (SVGLine) objects[i];
        lines.addElement(line);
        top = Math.min(top, (line.y1 + line.y2) / 2);
        bottom = Math.max(bottom, (line.y1 + line.y2) / 2);
      }
    }
    Vector styles = new Vector();
    for (int i = 0; i < lines.size(); i++) {
      SVGLine line = (SVGLine) lines.elementAt(i);
      LineStyle style = new LineStyle();
      // SVG y grows downward, so a positive offset lies above the middle: lines at y 2, 6 and 10
      // give a middle of 6 and offsets 4, 0 and -4.
      style.offset = Math.round((top + bottom) / 2 - (line.y1 + line.y2) / 2);
      style.color = line.color;
      style.dash = line.dash;
      style.width = line.strokeWidth;
      styles.addElement(style);
    }
    // A stroke below the middle (negative offset) goes with the first one above it at the same
    // distance, and is drawn by it.
    for (int i = styles.size() - 1; i >= 0; i--) {
      LineStyle style = (LineStyle) styles.elementAt(i);
      for (int j = 0; style.offset < 0 && j < styles.size(); j++) {
        LineStyle other = (LineStyle) styles.elementAt(j);
        if (other.offset == -style.offset && other.friendStyle == null) {
          other.friendStyle = style;
          styles.removeElementAt(i);
          break;
        }
      }
    }
    LineStyle[] result = new LineStyle[styles.size()];
    styles.copyInto(result);
    return new SVGLineSymbol(result, originalColor, replaceColor, name);
  }

  public LineStyle[] getLineStyles() {
    return lineStyles;
  }

  public int getOriginalColor() {
    return originalColor;
  }
}
