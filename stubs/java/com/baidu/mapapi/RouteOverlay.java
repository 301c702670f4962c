/*
 * Stand-in for the Baidu map SDK (com.baidu.mapapi), with only what the app calls.
 */
package com.baidu.mapapi;

import android.app.Activity;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Point;

/**
 * 路线：蓝色折线连起各步，每步的位置画一个蓝点
 */
public class RouteOverlay extends ItemizedOverlay<OverlayItem> {

	private MKRoute route;

	public RouteOverlay(Activity activity, MapView mapView) {
		super(dot(Color.BLUE));
	}

	public void setData(MKRoute route) {
		this.route = route;
		populate();
	}

	@Override
	protected OverlayItem createItem(int index) {
		MKStep step = route.getStep(index);
		return new OverlayItem(step.getPoint(), step.getContent(), "");
	}

	@Override
	public int size() {
		return route == null ? 0 : route.getNumSteps();
	}

	@Override
	public void draw(Canvas canvas, MapView mapView, boolean shadow) {
		Path path = new Path();
		for (int i = 0; i < size(); i++) {
			Point point = mapView.getProjection().toPixels(route.getStep(i).getPoint(), null);
			if (i == 0) {
				path.moveTo(point.x, point.y);
			} else {
				path.lineTo(point.x, point.y);
			}
		}
		Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
		paint.setColor(Color.BLUE);
		paint.setStyle(Paint.Style.STROKE);
		paint.setStrokeWidth(6);
		canvas.drawPath(path, paint);
		super.draw(canvas, mapView, shadow);
	}
}
