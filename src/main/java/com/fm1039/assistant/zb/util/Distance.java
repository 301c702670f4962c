/*
 * Returns the great-circle distance in metres between two points given in degrees (longitude
 * before latitude), using the haversine formula on a sphere of radius 6371 km.
 */
package com.fm1039.assistant.zb.util;

/**
 * 两个经纬度之间的距离
 */
public final class Distance {

	// 地球半径（米）
	private static final double EARTH_RADIUS = 6371000;

	/**
	 * 两点间的球面距离（米），参数为度
	 */
	public static double GetShortDistance(double lon1, double lat1, double lon2, double lat2) {
		double radLat1 = Math.toRadians(lat1);
		double radLat2 = Math.toRadians(lat2);
		double a = Math.sin((radLat2 - radLat1) / 2);
		double b = Math.sin(Math.toRadians(lon2 - lon1) / 2);
		double h = a * a + Math.cos(radLat1) * Math.cos(radLat2) * b * b;
		// Math.min keeps rounding just above 1 from making asin return NaN.
		return 2 * EARTH_RADIUS * Math.asin(Math.min(1, Math.sqrt(h)));
	}
}
