/*
 * Builds a picture marker from a library SVG. load checks that the path is a file and parses it,
 * and createFromLib wraps the parsed bitmap in an Image. The private constructor copies size,
 * angle and colour from the SVG. SVGFillSymbol reuses load.
 */
package cn.braverex.gridgis.display;

import cn.braverex.gridgis.util.Image;
import cn.braverex.gridgis.util.SVGImage;

import java.io.File;

/**
 * A picture marker drawn from an SVG file of the symbol library.
 */
public class SVGMarkerSymbol extends PictureMarkerSymbol {

  private SVGImage svgImage;

  private SVGMarkerSymbol(SVGImage svgImage, Image picture) {
    // The size is the larger side of the SVG, the angle comes from it, the colour is the replace
    // colour and both offsets are 0.
    super(Math.max(svgImage.getWidth(), svgImage.getHeight()), svgImage.getAngle(),
        svgImage.getReplaceColor(), 0, 0, picture);
    this.svgImage = svgImage;
  }

  /**
   * @param name
   *            the file in the symbol library (see Symbol.libraryFile)
   * @param rateX
   *            scale of the SVG's width
   * @param rateY
   *            scale of the SVG's height
   * @param angle
   *            degrees, clockwise
   * @param originalColor
   *            the colour of the SVG drawn in replaceColor
   * @return the symbol, or null when the library has no such file
   */
  public static ISymbol createFromLib(String name, float rateX, float rateY, float angle,
      int originalColor, int replaceColor) {
    SVGImage svg = load(name, rateX, rateY, angle, originalColor, replaceColor);
    return svg == null ? null : new SVGMarkerSymbol(svg, new Image(svg.getBitmap(), name));
  }

  /**
   * @return the library's SVG file of that name, with the bare name as its fileName, or null
   */
  static SVGImage load(String name, float rateX, float rateY, float angle, int originalColor,
      int replaceColor) {
    String path = libraryFile(name);
    // A missing path or a directory gives null before any parsing.
    if (!new File(path).isFile()) {
      return null;
    }
    SVGImage svg = new SVGImage(path, rateX, rateY, angle, originalColor, replaceColor);
    // Stores the bare name rather than the full path.
    svg.fileName = name;
    return svg;
  }

  public SVGImage getSVGImage() {
    return svgImage;
  }
}
