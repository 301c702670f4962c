/*
 * Stand-in for the Baidu map SDK (com.baidu.mapapi), with only what the app calls.
 */
package com.baidu.mapapi;

import android.content.Context;
import android.location.Location;
import android.location.LocationManager;
import android.os.Handler;
import android.os.Looper;

import java.util.ArrayList;

/**
 * 定位：取自系统的GPS定位，在主线程通知各监听者；
 * 已启动且有监听者时才向系统请求，请求后TIMEOUT毫秒内没有定位则通知null
 */
public class MKLocationManager implements android.location.LocationListener {

	private static final long TIMEOUT = 10000;

	private LocationManager system;

	private Handler handler = new Handler(Looper.getMainLooper());

	private ArrayList<LocationListener> listeners = new ArrayList<LocationListener>();

	private boolean started, requesting;

	private Runnable timeout = new Runnable() {
		public void run() {
			deliver(null);
		}
	};

	MKLocationManager(Context context) {
		system = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
	}

	public void requestLocationUpdates(LocationListener listener) {
		if (!listeners.contains(listener)) {
			listeners.add(listener);
		}
		update();
	}

	public void removeUpdates(LocationListener listener) {
		listeners.remove(listener);
		update();
	}

	/**
	 * 只有GPS一种来源
	 */
	public boolean enableProvider(int provider) {
		return true;
	}

	void setStarted(boolean started) {
		this.started = started;
		update();
	}

	private void update() {
		boolean want = started && !listeners.isEmpty();
		if (want == requesting) {
			return;
		}
		requesting = want;
		if (!want) {
			system.removeUpdates(this);
			handler.removeCallbacks(timeout);
			return;
		}
		handler.postDelayed(timeout, TIMEOUT);
		try {
			// Only the system GPS provider is asked, whereas the SDK can also locate by network.
			// If the request throws, the error is printed and the listeners get only the timeout's
			// null.
			system.requestLocationUpdates(LocationManager.GPS_PROVIDER, 1000, 0, this,
					Looper.getMainLooper());
			final Location last = system.getLastKnownLocation(LocationManager.GPS_PROVIDER);
			if (last != null) {
				handler.post(new Runnable() {
					public void run() {
						deliver(last);
					}
				});
			}
		} catch (RuntimeException e) {
			e.printStackTrace();
		}
	}

	public void onLocationChanged(Location location) {
		deliver(location);
	}

	private void deliver(Location location) {
		handler.removeCallbacks(timeout);
		for (LocationListener listener : new ArrayList<LocationListener>(listeners)) {
			listener.onLocationChanged(location);
		}
	}
}
