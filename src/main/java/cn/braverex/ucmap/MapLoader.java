/*
 * Holds the path of the open web-tile map's XML file for the code that saves the view, and the
 * licence check of tile layers. That check always answers null, so any caller needing per-level
 * scales must handle a missing array.
 */
package cn.braverex.ucmap;

import android.telephony.TelephonyManager;

/**
 * The XML map file of a web-tile map, and the licence check of tile layers.
 */
public class MapLoader
{
	/**
	 * The XML map file of the open OpenSourceMapLayer, set by whoever opens it. Its line holding
	 * center="lon,lat" zoom="z"> keeps the view (MapControl.saveMapVisibleBounds).
	 */
	public static String XMLPathName;
	
	/**
	 * Checks the licence of a tile layer, bound to this device (telephony) and package, and gives
	 * the scale of each level (map units a pixel), or null to refuse the layer. The licence's
	 * format is not known, so no licence can be verified here and every layer is refused.
	 */
	public static double[] initLayer(Object context, float minX, float minY, float maxX, float maxY, Object extent,
			int levels, int tileWidth, int tileHeight, int bands, byte projType, byte[] licence, Object layerParams,
			TelephonyManager telMgr, String packageName)
	{
		return null;
	}
}
