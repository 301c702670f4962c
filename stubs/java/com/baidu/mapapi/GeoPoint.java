/*
 * Stand-in for the Baidu map SDK (com.baidu.mapapi), with only what the app calls.
 */
package com.baidu.mapapi;

/**
 * 经纬度点，单位为百万分之一度，纬度在前
 */
public class GeoPoint {

	private int latitudeE6, longitudeE6;

	public GeoPoint(int latitudeE6, int longitudeE6) {
		this.latitudeE6 = latitudeE6;
		this.longitudeE6 = longitudeE6;
	}

	public int getLatitudeE6() {
		return latitudeE6;
	}

	public int getLongitudeE6() {
		return longitudeE6;
	}
}
