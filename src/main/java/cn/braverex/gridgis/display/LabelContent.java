/*
 * Both fields are set once in the constructor and only read after that; the pair is what
 * IDisplay.DrawText takes.
 */
package cn.braverex.gridgis.display;

/**
 * A text and its colour.
 */
public class LabelContent {

  private String text;
  private int color;

  public LabelContent(String text, int color) {
    this.text = text;
    this.color = color;
  }

  public String getText() {
    return text;
  }

  public int getColor() {
    return color;
  }
}
