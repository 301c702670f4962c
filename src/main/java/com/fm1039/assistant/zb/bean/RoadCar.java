/*
 * Immutable pair of one driving-route instruction text and the map point where it applies.
 */
package com.fm1039.assistant.zb.bean;

import com.baidu.mapapi.GeoPoint;

/**
 * 驾车路线中的一步：提示文字及其位置
 */
public final class RoadCar {

	private String roadNavigate;

	private GeoPoint point;

	public RoadCar(String roadNavigate, GeoPoint point) {
		this.roadNavigate = roadNavigate;
		this.point = point;
	}

	public String getRoadNavigate() {
		return roadNavigate;
	}

	public GeoPoint getPoint() {
		return point;
	}
}
