/*
 * Stand-in for the Baidu map SDK (com.baidu.mapapi), with only what the app calls.
 */
package com.baidu.mapapi;

import android.location.Location;

/**
 * 定位结果监听（在主线程回调，定位失败时为null）
 */
public interface LocationListener {

	public void onLocationChanged(Location location);
}
