/*
 * Holds the map name, distance unit, layer count, full extent and one parameter record for each
 * layer.
 */
package cn.braverex.gridgis.geodatabase;

import cn.braverex.gridgis.geometry.IEnvelope;

/**
 * The header of the user data file.
 */
public class UserDataInterface$FileHeader {

	public String mapName;
	public byte distanceUnit;
	public byte layerCount;
	public IEnvelope fullExtent;
	public UserDataInterface$LayerParameter[] layers;

	UserDataInterface$FileHeader(UserDataInterface owner) {
	}
}
