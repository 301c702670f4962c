/*
 * Stand-in for the Baidu map SDK (com.baidu.mapapi), with only what the app calls.
 */
package com.baidu.mapapi;

/**
 * 地图中心和缩放级别的控制
 */
public class MapController {

	private MapView mapView;

	MapController(MapView mapView) {
		this.mapView = mapView;
	}

	/**
	 * 级别限制在3到19之间
	 */
	public void setZoom(int zoom) {
		mapView.setMap(mapView.getMapCenter(), Math.max(3, Math.min(19, zoom)));
	}

	/**
	 * 没有位置（null）时不动
	 */
	public void animateTo(GeoPoint point) {
		setCenter(point);
	}

	public void setCenter(GeoPoint point) {
		if (point != null) {
			mapView.setMap(point, mapView.getZoomLevel());
		}
	}

	boolean zoomIn() {
		setZoom(mapView.getZoomLevel() + 1);
		return true;
	}

	boolean zoomOut() {
		setZoom(mapView.getZoomLevel() - 1);
		return true;
	}
}
