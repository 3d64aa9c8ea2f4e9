/*
 * Declares the drawing surface used by symbols and renderers. The shape methods pair a geometry
 * with a symbol type, and the label methods work on a whole feature class through a field index.
 * The transformation set here is what turns map coordinates into pixels.
 */
package cn.braverex.gridgis.display;

import android.graphics.Canvas;

import cn.braverex.gridgis.geodatabase.IFeature;
import cn.braverex.gridgis.geodatabase.IFeatureClass;
import cn.braverex.gridgis.geometry.IEnvelope;
import cn.braverex.gridgis.geometry.IGeometry;
import cn.braverex.gridgis.geometry.IPoint;
import cn.braverex.gridgis.util.Image;

/**
 * Draws shapes, images and labels given in map coordinates onto a canvas.
 */
public interface IDisplay {

  void DrawCross(IPoint pt);

  void DrawImage(IPoint point, Image image);

  void DrawImageNoTrans(int sx, int sy, Image image);

  void DrawImagePoint(IGeometry shape, IPictureMarkerSymbol pictureMarkerSymbol);

  void DrawImagePoint(IGeometry shape, Image image);

  void DrawPoint(IGeometry geometry, IMarkerSymbol markerSymbol);

  /**
   * Overloads are chosen at compile time from the declared type, so an SVGFillSymbol held as an
   * IFillSymbol goes to the IFillSymbol version.
   */
  void DrawPolygon(IGeometry shape, IFillSymbol fillSymbol);

  void DrawPolygon(IGeometry shape, SVGFillSymbol svgFillSymbol);

  void DrawPolyline(IGeometry shape, ILineSymbol lineSymbol);

  void DrawPolyline(IGeometry shape, MarkerLineSymbol markerLineSymbol);

  void DrawPolyline(IGeometry shape, SVGLineSymbol svgLineSymbol);

  /**
   * The only drawing call that takes its own canvas, width and colour instead of a symbol.
   */
  void DrawPolyline(IPoint[] pts, Canvas canvas, float width, int color);

  void DrawRectangle(IEnvelope mbr, ISymbol rectSymbol);

  void DrawSimpleline(IGeometry shape, ISimpleLineSymbol simpleLineSymbol);

  void DrawText(IGeometry geometry, LabelContent labelContent);

  void clearGrid();

  void clearGrid(int offx, int offy, int width, int height);

  void fillGrid(IFeatureClass featureClass, int offset);

  Canvas getCanvas();

  IDisplayTransformation getDisplayTransformation();

  int getLabelShadowColor();

  void label(IFeatureClass featureClass, int fieldIndex, int offset);

  void label(IFeatureClass featureClass, int fieldIndex, int offset, int layerOid);

  void labelFeature(IFeature feature, int fieldIndex);

  void setDisplayTransformation(IDisplayTransformation transformation);

  void setLabelColor(int color);

  void setLabelShadowColor(int color);
}
