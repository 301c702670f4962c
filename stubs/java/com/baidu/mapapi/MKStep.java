/*
 * Stand-in for the Baidu map SDK (com.baidu.mapapi), with only what the app calls.
 */
package com.baidu.mapapi;

/**
 * 路线中的一步：提示文字和它的位置
 */
public class MKStep {

	private String content;

	private GeoPoint point;

	MKStep(String content, GeoPoint point) {
		this.content = content;
		this.point = point;
	}

	public String getContent() {
		return content;
	}

	public GeoPoint getPoint() {
		return point;
	}
}
