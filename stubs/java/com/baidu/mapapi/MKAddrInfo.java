/*
 * Stand-in for the Baidu map SDK (com.baidu.mapapi), with only what the app calls.
 */
package com.baidu.mapapi;

/**
 * 地址解析结果
 */
public class MKAddrInfo {

	public GeoPoint geoPt;
}
