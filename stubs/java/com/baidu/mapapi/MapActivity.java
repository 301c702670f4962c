/*
 * Stand-in for the Baidu map SDK (com.baidu.mapapi), with only what the app calls.
 */
package com.baidu.mapapi;

import android.app.Activity;

/**
 * 含地图的界面
 */
public abstract class MapActivity extends Activity {

	/**
	 * 地图视图不依赖管理器，这里只确认它已建立
	 */
	public boolean initMapActivity(BMapManager manager) {
		return manager != null;
	}

	protected abstract boolean isRouteDisplayed();
}
