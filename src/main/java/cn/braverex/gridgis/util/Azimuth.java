/*
 * Computes the forward azimuth on a sphere from the two points' latitudes and their longitude
 * difference.
 */
package cn.braverex.gridgis.util;

public final class Azimuth {

	private Azimuth() {
	}

	/**
	 * Initial bearing of the great circle from lon1, lat1 to lon2, lat2 (degrees), in degrees from
	 * north, clockwise, in [0, 360).
	 */
	public static double calc(double lon1, double lat1, double lon2, double lat2) {
		double phi1 = Math.toRadians(lat1), phi2 = Math.toRadians(lat2);
		double dLon = Math.toRadians(lon2 - lon1);
		double y = Math.sin(dLon) * Math.cos(phi2);
		double x = Math.cos(phi1) * Math.sin(phi2) - Math.sin(phi1) * Math.cos(phi2) * Math.cos(dLon);
		// Due west along the equator, from 0,0 to -90,0, atan2 gives -90, and adding 360 then
		// taking % 360 turns that into 270.
		return (Math.toDegrees(Math.atan2(y, x)) + 360) % 360;
	}
}
