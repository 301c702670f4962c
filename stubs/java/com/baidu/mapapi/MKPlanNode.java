/*
 * Stand-in for the Baidu map SDK (com.baidu.mapapi), with only what the app calls.
 */
package com.baidu.mapapi;

/**
 * 路线的起点或终点
 */
public class MKPlanNode {

	public GeoPoint pt;
}
