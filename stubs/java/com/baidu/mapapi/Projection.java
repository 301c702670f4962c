/*
 * Stand-in for the Baidu map SDK (com.baidu.mapapi), with only what the app calls.
 */
package com.baidu.mapapi;

import android.graphics.Point;

/**
 * 经纬度与地图上像素位置的换算
 */
public interface Projection {

	/**
	 * 点在地图视图中的像素位置；out为null时新建一个Point
	 */
	public Point toPixels(GeoPoint point, Point out);
}
