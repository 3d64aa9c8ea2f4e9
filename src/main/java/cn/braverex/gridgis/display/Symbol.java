/*
 * Holds a symbol's colour as an int that subclasses share and may change, and builds paths to
 * symbol files in the application's svg folder.
 */
package cn.braverex.gridgis.display;

import cn.braverex.gridgis.controls.App;

import java.io.File;

/**
 * The base of every symbol, with its colour.
 */
public abstract class Symbol implements ISymbol {

  private int color;

  protected Symbol(int color) {
    this.color = color;
  }

  public int getColor() {
    return color;
  }

  public void setColor(int color) {
    this.color = color;
  }

  /**
   * @return the file of the SVG symbol library: the svg folder in the application's files folder
   */
  static String libraryFile(String name) {
    // Only joins names: "a.svg" gives the files folder, then svg, then a.svg. Nothing checks that
    // the file exists.
    return new File(new File(App.getInstance().getFilesDir(), "svg"), name).getPath();
  }
}
