/*
 * Only stores the settings of a marker line: the marker, the spacing, the start offset and whether
 * markers turn. Placing the markers is left to whatever draws the line.
 */
package cn.braverex.gridgis.display;

/**
 * Markers along a line: the first at offset pixels from its start, then one every interval pixels.
 */
public class MarkerLineSymbol extends LineSymbol {

  private ISymbol marker;
  private float interval, offset;
  private boolean rotateMarker;

  /**
   * @param marker
   *            a MarkerSymbol, a picture marker, or a MultiLayerSymbol of them
   * @param rotateMarker
   *            whether markers turn with the line
   */
  public MarkerLineSymbol(ISymbol marker, float interval, float offset, boolean rotateMarker) {
    // Only a marker that is an IMarkerSymbol lends its size as the line width, and any other
    // marker gives width 1. The colour passed is 0.
    super(marker instanceof IMarkerSymbol ? ((IMarkerSymbol) marker).getSize() : 1, 0);
    this.marker = marker;
    this.interval = interval;
    this.offset = offset;
    this.rotateMarker = rotateMarker;
  }

  public ISymbol getMarker() {
    return marker;
  }

  public float getInterval() {
    return interval;
  }

  public float getOffset() {
    return offset;
  }

  public boolean getRotateMarker() {
    return rotateMarker;
  }
}
