/*
 * Stand-in for the Baidu map SDK (com.baidu.mapapi), with only what the app calls.
 */
package com.baidu.mapapi;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Point;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.widget.TextView;
import android.widget.ZoomControls;

import java.util.ArrayList;
import java.util.List;

/**
 * 地图视图：没有瓦片，画一块带网格的底色，其上依次画各图层；
 * 单指拖动平移，点击交给图层。子视图0是画面，1是缩放按钮，2是标志；
 * 以MapView.LayoutParams加入的子视图放在它的经纬度处
 */
public class MapView extends ViewGroup implements Projection {

	public static class LayoutParams extends ViewGroup.LayoutParams {

		// 为null时alignment相对整个地图视图
		GeoPoint point;

		int alignment;

		public LayoutParams(int width, int height, GeoPoint point, int alignment) {
			super(width, height);
			this.point = point;
			this.alignment = alignment;
		}
	}

	// 墨卡托投影下整个世界在0级时的像素宽度
	private static final double TILE = 256;

	private GeoPoint center = new GeoPoint(0, 0);

	private int zoom = 12;

	private MapController controller = new MapController(this);

	private View surface;

	private ZoomControls zoomControls;

	private float lastX, lastY, downX, downY;

	private boolean dragged;

	private List<Overlay> overlays = new ArrayList<Overlay>() {
		@Override
		public boolean add(Overlay overlay) {
			refresh();
			return super.add(overlay);
		}

		@Override
		public boolean remove(Object overlay) {
			refresh();
			return super.remove(overlay);
		}

		@Override
		public void clear() {
			refresh();
			super.clear();
		}
	};

	public MapView(Context context, AttributeSet attrs) {
		super(context, attrs);
		surface = new View(context) {
			@Override
			protected void onDraw(Canvas canvas) {
				drawMap(canvas);
			}
		};
		addView(surface, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT,
				null, Gravity.FILL));
		zoomControls = new ZoomControls(context);
		zoomControls.setOnZoomInClickListener(new OnClickListener() {
			public void onClick(View v) {
				controller.zoomIn();
			}
		});
		zoomControls.setOnZoomOutClickListener(new OnClickListener() {
			public void onClick(View v) {
				controller.zoomOut();
			}
		});
		zoomControls.setVisibility(GONE);
		addView(zoomControls, new LayoutParams(LayoutParams.WRAP_CONTENT,
				LayoutParams.WRAP_CONTENT, null, Gravity.BOTTOM | Gravity.RIGHT));
		TextView logo = new TextView(context);
		logo.setText("地图");
		logo.setTextColor(Color.DKGRAY);
		addView(logo, new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT,
				null, Gravity.BOTTOM | Gravity.LEFT));
	}

	public void setBuiltInZoomControls(boolean on) {
		zoomControls.setVisibility(on ? VISIBLE : GONE);
	}

	/**
	 * 没有实时路况数据，不画路况
	 */
	public void setTraffic(boolean on) {
	}

	public MapController getController() {
		return controller;
	}

	public List<Overlay> getOverlays() {
		return overlays;
	}

	public Projection getProjection() {
		return this;
	}

	GeoPoint getMapCenter() {
		return center;
	}

	int getZoomLevel() {
		return zoom;
	}

	void setMap(GeoPoint center, int zoom) {
		this.center = center;
		this.zoom = zoom;
		requestLayout();
		refresh();
	}

	void refresh() {
		surface.invalidate();
	}

	public Point toPixels(GeoPoint point, Point out) {
		if (out == null) {
			out = new Point();
		}
		out.x = (int) Math.round(worldX(point) - worldX(center) + getWidth() / 2);
		out.y = (int) Math.round(worldY(point) - worldY(center) + getHeight() / 2);
		return out;
	}

	private GeoPoint fromPixels(float x, float y) {
		double size = TILE * Math.pow(2, zoom);
		double wx = worldX(center) + x - getWidth() / 2;
		double wy = worldY(center) + y - getHeight() / 2;
		double lng = (wx / size - 0.5) * 360;
		double lat = Math.toDegrees(2 * Math.atan(Math.exp((0.5 - wy / size) * 2 * Math.PI)) - Math.PI / 2);
		return new GeoPoint((int) (lat * 1E6), (int) (lng * 1E6));
	}

	private double worldX(GeoPoint point) {
		return (point.getLongitudeE6() / 1E6 / 360 + 0.5) * TILE * Math.pow(2, zoom);
	}

	private double worldY(GeoPoint point) {
		double lat = Math.toRadians(point.getLatitudeE6() / 1E6);
		double y = Math.log(Math.tan(Math.PI / 4 + lat / 2));
		return (0.5 - y / (2 * Math.PI)) * TILE * Math.pow(2, zoom);
	}

	private void drawMap(Canvas canvas) {
		canvas.drawColor(Color.rgb(236, 232, 220));
		Paint grid = new Paint();
		grid.setColor(Color.rgb(210, 204, 190));
		// 网格随地图平移
		int step = 64;
		double left = worldX(center) - getWidth() / 2.0;
		double top = worldY(center) - getHeight() / 2.0;
		for (double x = step - left % step; x < getWidth(); x += step) {
			canvas.drawLine((float) x, 0, (float) x, getHeight(), grid);
		}
		for (double y = step - top % step; y < getHeight(); y += step) {
			canvas.drawLine(0, (float) y, getWidth(), (float) y, grid);
		}
		long when = getDrawingTime();
		for (Overlay overlay : new ArrayList<Overlay>(overlays)) {
			overlay.draw(canvas, this, false, when);
		}
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		measureChildren(widthMeasureSpec, heightMeasureSpec);
		setMeasuredDimension(getDefaultSize(getSuggestedMinimumWidth(), widthMeasureSpec),
				getDefaultSize(getSuggestedMinimumHeight(), heightMeasureSpec));
	}

	@Override
	protected void onLayout(boolean changed, int l, int t, int r, int b) {
		Rect container = new Rect();
		Rect frame = new Rect();
		for (int i = 0; i < getChildCount(); i++) {
			View child = getChildAt(i);
			int gravity = Gravity.TOP | Gravity.LEFT;
			container.set(0, 0, r - l, b - t);
			if (child.getLayoutParams() instanceof LayoutParams) {
				LayoutParams params = (LayoutParams) child.getLayoutParams();
				gravity = params.alignment;
				if (params.point != null) {
					Point p = toPixels(params.point, null);
					container.set(p.x, p.y, p.x, p.y);
				}
			}
			Gravity.apply(gravity, child.getMeasuredWidth(), child.getMeasuredHeight(), container, frame);
			child.layout(frame.left, frame.top, frame.right, frame.bottom);
		}
	}

	/**
	 * Only a one-finger drag and a tap are handled. Unlike the SDK's map, there is no pinch zoom,
	 * so zoom changes only through MapController or the built-in zoom buttons.
	 */
	@Override
	public boolean onTouchEvent(MotionEvent event) {
		switch (event.getActionMasked()) {
		case MotionEvent.ACTION_DOWN:
			downX = lastX = event.getX();
			downY = lastY = event.getY();
			dragged = false;
			break;
		case MotionEvent.ACTION_MOVE:
			if (Math.abs(event.getX() - downX) + Math.abs(event.getY() - downY)
					> ViewConfiguration.get(getContext()).getScaledTouchSlop()) {
				dragged = true;
			}
			if (dragged) {
				setMap(fromPixels(getWidth() / 2 + lastX - event.getX(),
						getHeight() / 2 + lastY - event.getY()), zoom);
				lastX = event.getX();
				lastY = event.getY();
			}
			break;
		case MotionEvent.ACTION_UP:
			if (!dragged) {
				GeoPoint point = fromPixels(event.getX(), event.getY());
				List<Overlay> list = new ArrayList<Overlay>(overlays);
				for (int i = list.size() - 1; i >= 0; i--) {
					if (list.get(i).onTap(point, this)) {
						break;
					}
				}
			}
			break;
		}
		return true;
	}
}
