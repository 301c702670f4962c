/*
 * Stand-in for the Baidu map SDK (com.baidu.mapapi), with only what the app calls.
 */
package com.baidu.mapapi;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Point;
import android.location.Location;
import android.os.Handler;
import android.os.Looper;

import java.util.ArrayList;

/**
 * 本机位置：取自MKLocationManager的定位（在主线程），画一个红点
 */
public class MyLocationOverlay extends Overlay implements LocationListener {

	private MKLocationManager locationManager;

	private MapView mapView;

	private Location lastFix;

	private ArrayList<Runnable> firstFix = new ArrayList<Runnable>();

	private Handler handler = new Handler(Looper.getMainLooper());

	public MyLocationOverlay(Context context, MapView mapView) {
		this.mapView = mapView;
		locationManager = new MKLocationManager(context);
	}

	public boolean enableMyLocation() {
		locationManager.requestLocationUpdates(this);
		locationManager.setStarted(true);
		return true;
	}

	/**
	 * 没有指南针
	 */
	public boolean enableCompass() {
		return false;
	}

	/**
	 * 第一次定位时在主线程运行runnable；已经定位过时马上运行
	 */
	public boolean runOnFirstFix(Runnable runnable) {
		if (lastFix != null) {
			handler.post(runnable);
			return true;
		}
		firstFix.add(runnable);
		return false;
	}

	public GeoPoint getMyLocation() {
		return lastFix == null ? null : new GeoPoint((int) (lastFix.getLatitude() * 1E6),
				(int) (lastFix.getLongitude() * 1E6));
	}

	public Location getLastFix() {
		return lastFix;
	}

	/**
	 * 没有定位（null）时不变
	 */
	public void onLocationChanged(Location location) {
		if (location == null) {
			return;
		}
		lastFix = location;
		ArrayList<Runnable> runnables = new ArrayList<Runnable>(firstFix);
		firstFix.clear();
		for (Runnable runnable : runnables) {
			runnable.run();
		}
		mapView.refresh();
	}

	@Override
	public void draw(Canvas canvas, MapView mapView, boolean shadow) {
		GeoPoint point = getMyLocation();
		if (point != null) {
			Point pixel = mapView.getProjection().toPixels(point, null);
			Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
			paint.setColor(Color.RED);
			canvas.drawCircle(pixel.x, pixel.y, 10, paint);
		}
	}
}
