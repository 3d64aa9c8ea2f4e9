/*
 * Builds tile addresses from a base address and a server id; the layer argument is not kept.
 */
package cn.braverex.ucmap;

/**
 * Makes the address of a tile: <baseUrl>/<serverId>/<level>/<col>/<row>.png, row 0 at the top. The
 * base address is the layer's setting, e.g. http://127.0.0.1:8900/tiles.
 */
final class TileUrlBuilder
{
	private String baseUrl;
	private int serverId;
	
	TileUrlBuilder(TileLayer layer, String baseUrl, int serverId)
	{
		this.baseUrl = baseUrl;
		this.serverId = serverId;
	}
	
	String getUrl(int level, int row, int col)
	{
		// Column comes before row: level 5, row 10, col 20 give <baseUrl>/<serverId>/5/20/10.png.
		return baseUrl + "/" + serverId + "/" + level + "/" + col + "/" + row + ".png";
	}
}
