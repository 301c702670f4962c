/*
 * Stand-in for the Baidu map SDK (com.baidu.mapapi), with only what the app calls.
 */
package com.baidu.mapapi;

import android.content.Context;

/**
 * 地图服务管理：start()与stop()之间才提供定位
 */
public class BMapManager {

	private MKLocationManager locationManager;

	public BMapManager(Context context) {
		locationManager = new MKLocationManager(context);
	}

	/**
	 * key不作检查，listener不使用
	 */
	public boolean init(String key, Object listener) {
		return true;
	}

	public boolean start() {
		locationManager.setStarted(true);
		return true;
	}

	public boolean stop() {
		locationManager.setStarted(false);
		return true;
	}

	public void destroy() {
		stop();
	}

	public MKLocationManager getLocationManager() {
		return locationManager;
	}
}
