/*
 * Keeps the layers in insertion order in a Vector; duplicates are allowed.
 */
package cn.braverex.gridgis.display;

import java.util.Vector;

/**
 * Symbols drawn one over another, the first at the bottom.
 */
public class MultiLayerSymbol extends Symbol {

  private Vector layers = new Vector();

  public MultiLayerSymbol() {
    super(0);
  }

  public void addLayer(ISymbol symbol) {
    layers.addElement(symbol);
  }

  public ISymbol getSymbol(int index) {
    // Valid indexes run from 0 to getSymbolCount() - 1; others throw from Vector.elementAt.
    return (ISymbol) layers.elementAt(index);
  }

  public int getSymbolCount() {
    return layers.size();
  }
}
