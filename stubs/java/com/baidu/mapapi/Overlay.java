/*
 * Stand-in for the Baidu map SDK (com.baidu.mapapi), with only what the app calls.
 */
package com.baidu.mapapi;

import android.graphics.Canvas;

/**
 * 地图图层
 */
public abstract class Overlay {

	public void draw(Canvas canvas, MapView mapView, boolean shadow) {
	}

	/**
	 * 地图视图每次重画时调用
	 */
	public boolean draw(Canvas canvas, MapView mapView, boolean shadow, long when) {
		draw(canvas, mapView, shadow);
		return false;
	}

	/**
	 * 点击地图时从最上层起依次调用，返回true表示已处理
	 */
	public boolean onTap(GeoPoint point, MapView mapView) {
		return false;
	}
}
