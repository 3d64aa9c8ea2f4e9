/*
 * Adds a style number and a second colour to a plain line; SimpleLineSymbol stores both without
 * checking them.
 */
package cn.braverex.gridgis.display;

/**
 * A line in one of the styles 0 Road, 1 Railway, 2 DashDot, 3 Dash, 4 CarStorageBracket, 5
 * TrafficBarrier, 6 FloodControlWall.
 */
public interface ISimpleLineSymbol extends ILineSymbol {

  byte getStyle();

  /**
   * @return the second colour: the edges of a road
   */
  int getColor2();

  void setColor2(int color2);
}
