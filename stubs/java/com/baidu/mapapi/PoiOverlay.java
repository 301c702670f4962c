/*
 * Stand-in for the Baidu map SDK (com.baidu.mapapi), with only what the app calls.
 */
package com.baidu.mapapi;

import android.app.Activity;
import android.graphics.Color;

import java.util.ArrayList;

/**
 * 检索到的地点，每个画一个橙色圆点
 */
public class PoiOverlay extends ItemizedOverlay<OverlayItem> {

	private ArrayList<MKPoiInfo> pois = new ArrayList<MKPoiInfo>();

	public PoiOverlay(Activity activity, MapView mapView) {
		super(dot(Color.rgb(255, 140, 0)));
	}

	public void setData(ArrayList<MKPoiInfo> pois) {
		this.pois = pois;
		populate();
	}

	@Override
	protected OverlayItem createItem(int index) {
		MKPoiInfo poi = pois.get(index);
		return new OverlayItem(poi.pt, poi.name, poi.address);
	}

	@Override
	public int size() {
		return pois.size();
	}
}
