/*
 * Maps text values of one attribute field to symbols. setSymbol fills a table keyed by value and a
 * list that keeps the order in which values first arrive. getSymbolByFeature reads the feature's
 * value in the chosen field and looks it up in that table. The zoom and angle settings are only
 * held here, for callers to read.
 */
package cn.braverex.gridgis.display;

import cn.braverex.gridgis.geodatabase.IFeature;
import cn.braverex.gridgis.shapefile.IShapefileLayer;

import java.util.Hashtable;
import java.util.Vector;

/**
 * Draws each feature with the symbol kept for the value of one of its fields.
 */
public class UniqueValueRenderer extends FeatureRenderer {

  /**
   * Holds each distinct key once, in the order of its first setSymbol, so getKeys and the
   * null-feature default stay stable.
   */
  private Vector keys = new Vector();
  private Hashtable symbols = new Hashtable();
  private int fieldIndex;
  private int angleFieldIndex = -1;
  private float standardZoom;
  private IShapefileLayer layer;

  /**
   * The two texts (always null in the code) are not read anywhere.
   */
  public UniqueValueRenderer(String label, String description) {
  }

  /**
   * @return the symbol for the feature's value, null when there is none
   */
  @Override
  public ISymbol getSymbolByFeature(IFeature feature) {
    // With no feature, the symbol of the first value set stands in; with no values set, the result
    // is null.
    if (feature == null) {
      return keys.isEmpty() ? null : getSymbol((String) keys.elementAt(0));
    }
    // fieldIndex starts at 0, so the first field is used until setFieldIndex is called.
    String value = feature.getValue(fieldIndex);
    return value == null ? null : getSymbol(value);
  }

  public void setSymbol(String key, ISymbol symbol) {
    // A repeated key replaces the symbol but keeps its first place in the order. Hashtable rejects
    // a null key or symbol with NullPointerException.
    if (!symbols.containsKey(key)) {
      keys.addElement(key);
    }
    symbols.put(key, symbol);
  }

  public ISymbol getSymbol(String key) {
    return (ISymbol) symbols.get(key);
  }

  /**
   * @return the values, in the order their symbols were set
   */
  public String[] getKeys() {
    String[] result = new String[keys.size()];
    keys.copyInto(result);
    return result;
  }

  public int getSymbolCount() {
    return keys.size();
  }

  public int getFieldIndex() {
    return fieldIndex;
  }

  public void setFieldIndex(int fieldIndex) {
    this.fieldIndex = fieldIndex;
  }

  /**
   * @return the field that gives each marker its angle, or -1
   */
  public int getAngleFieldIndex() {
    return angleFieldIndex;
  }

  public void setAngleFieldIndex(int angleFieldIndex) {
    this.angleFieldIndex = angleFieldIndex;
  }

  /**
   * @return the zoom at which the symbols have their own size
   */
  public float getStandardZoom() {
    return standardZoom;
  }

  public void setStandardZoom(float standardZoom) {
    this.standardZoom = standardZoom;
  }

  /**
   * The layer drawn with this renderer; the map sets it once the layer is made.
   */
  public void setLayer(IShapefileLayer layer) {
    this.layer = layer;
  }
}
