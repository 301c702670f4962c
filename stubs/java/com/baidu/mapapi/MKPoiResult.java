/*
 * Stand-in for the Baidu map SDK (com.baidu.mapapi), with only what the app calls.
 */
package com.baidu.mapapi;

import java.util.ArrayList;

/**
 * 地点检索结果
 */
public class MKPoiResult {

	private ArrayList<MKPoiInfo> list;

	MKPoiResult(ArrayList<MKPoiInfo> list) {
		this.list = list;
	}

	public MKPoiInfo getPoi(int index) {
		return list.get(index);
	}

	public ArrayList<MKPoiInfo> getAllPoi() {
		return list;
	}
}
