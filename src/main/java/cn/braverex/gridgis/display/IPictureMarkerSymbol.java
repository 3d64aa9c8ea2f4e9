/*
 * PictureMarkerSymbol builds the reversed picture on the first request and keeps it for later
 * calls.
 */
package cn.braverex.gridgis.display;

import cn.braverex.gridgis.util.Image;

/**
 * Draws points as a picture centred on them.
 */
public interface IPictureMarkerSymbol extends IMarkerSymbol {

  Image getPicture();

  /**
   * @return the picture with its colours inverted, shown to pick a feature out
   */
  Image getReversePicture();
}
