/*
 * Stand-in for the Baidu map SDK (com.baidu.mapapi), with only what the app calls.
 */
package com.baidu.mapapi;

/**
 * 一个地点
 */
public class MKPoiInfo {

	public GeoPoint pt;

	public String name, city, address;
}
