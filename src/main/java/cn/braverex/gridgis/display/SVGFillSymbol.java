/*
 * Wraps an SVG read through SVGMarkerSymbol.load as a polygon fill. The private constructor is
 * reached only through createFromLib, which returns null when load finds no file.
 */
package cn.braverex.gridgis.display;

import cn.braverex.gridgis.util.SVGImage;

/**
 * Fills polygons with an SVG picture of the symbol library, repeated.
 */
public class SVGFillSymbol extends FillSymbol {

  private SVGImage svgImage;

  private SVGFillSymbol(SVGImage svgImage, ILineSymbol outline) {
    // The fill colour handed to FillSymbol is the SVG's replace colour.
    super(svgImage.getReplaceColor(), outline);
    this.svgImage = svgImage;
  }

  /**
   * Reads the picture as SVGMarkerSymbol.createFromLib does.
   * 
   * @return the symbol, or null when the library has no such file
   */
  public static ISymbol createFromLib(String name, float rateX, float rateY, float angle,
      int originalColor, int replaceColor, ILineSymbol outline) {
    SVGImage svg = SVGMarkerSymbol.load(name, rateX, rateY, angle, originalColor, replaceColor);
    return svg == null ? null : new SVGFillSymbol(svg, outline);
  }

  public SVGImage getSVGImage() {
    return svgImage;
  }
}
