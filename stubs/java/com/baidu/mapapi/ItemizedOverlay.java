/*
 * Stand-in for the Baidu map SDK (com.baidu.mapapi), with only what the app calls.
 */
package com.baidu.mapapi;

import android.graphics.Canvas;
import android.graphics.Point;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.ShapeDrawable;
import android.graphics.drawable.shapes.OvalShape;

import java.util.ArrayList;

/**
 * 一组标注，每个标注在其位置画一个标记；点中标记时调用onTap(index)
 */
public abstract class ItemizedOverlay<Item extends OverlayItem> extends Overlay {

	private Drawable marker;

	private ArrayList<Item> items = new ArrayList<Item>();

	public ItemizedOverlay(Drawable defaultMarker) {
		marker = defaultMarker;
	}

	/**
	 * 让图片的底边中点落在标注位置上
	 */
	public static Drawable boundCenterBottom(Drawable drawable) {
		int width = drawable.getIntrinsicWidth();
		drawable.setBounds(-width / 2, -drawable.getIntrinsicHeight(), width - width / 2, 0);
		return drawable;
	}

	// 圆点标记
	static Drawable dot(int color) {
		ShapeDrawable drawable = new ShapeDrawable(new OvalShape());
		drawable.setIntrinsicWidth(24);
		drawable.setIntrinsicHeight(24);
		drawable.getPaint().setColor(color);
		return boundCenterBottom(drawable);
	}

	protected abstract Item createItem(int index);

	public abstract int size();

	protected final void populate() {
		items.clear();
		for (int i = 0; i < size(); i++) {
			items.add(createItem(i));
		}
	}

	protected boolean onTap(int index) {
		return false;
	}

	/**
	 * 各标注所占范围的中心
	 */
	public GeoPoint getCenter() {
		int minLat = Integer.MAX_VALUE, maxLat = Integer.MIN_VALUE;
		int minLng = Integer.MAX_VALUE, maxLng = Integer.MIN_VALUE;
		for (Item item : items) {
			if (item != null) {
				minLat = Math.min(minLat, item.getPoint().getLatitudeE6());
				maxLat = Math.max(maxLat, item.getPoint().getLatitudeE6());
				minLng = Math.min(minLng, item.getPoint().getLongitudeE6());
				maxLng = Math.max(maxLng, item.getPoint().getLongitudeE6());
			}
		}
		return minLat > maxLat ? null
				: new GeoPoint((int) (((long) minLat + maxLat) / 2), (int) (((long) minLng + maxLng) / 2));
	}

	@Override
	public void draw(Canvas canvas, MapView mapView, boolean shadow) {
		for (Item item : items) {
			if (item != null) {
				Point point = mapView.getProjection().toPixels(item.getPoint(), null);
				canvas.save();
				canvas.translate(point.x, point.y);
				marker.draw(canvas);
				canvas.restore();
			}
		}
	}

	@Override
	public boolean onTap(GeoPoint tap, MapView mapView) {
		Point at = mapView.getProjection().toPixels(tap, null);
		for (int i = items.size() - 1; i >= 0; i--) {
			if (items.get(i) != null) {
				Point point = mapView.getProjection().toPixels(items.get(i).getPoint(), null);
				if (marker.getBounds().contains(at.x - point.x, at.y - point.y)) {
					return onTap(i);
				}
			}
		}
		return false;
	}
}
