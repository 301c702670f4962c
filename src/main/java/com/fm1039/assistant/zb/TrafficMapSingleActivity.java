/*
 * Shows a traffic map centred on the location of one item passed in the launching Intent, marked
 * with an icon chosen from the item's status text. onCreate sets up the map manager and view, then
 * calls the refresh handler directly to draw the marker. Refresh clears all overlays and rebuilds
 * a one-item overlay, and tapping that marker opens the item's details screen. The map manager is
 * started and stopped with the activity's resume and pause, and destroyed with it.
 */
package com.fm1039.assistant.zb;

import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Button;
import android.widget.Toast;

import com.baidu.mapapi.BMapManager;
import com.baidu.mapapi.GeoPoint;
import com.baidu.mapapi.ItemizedOverlay;
import com.baidu.mapapi.MapActivity;
import com.baidu.mapapi.MapController;
import com.baidu.mapapi.MapView;
import com.baidu.mapapi.OverlayItem;
import com.baidu.mobstat.StatService;
import com.fm1039.assistant.wz.R;
import com.fm1039.assistant.zb.engin.PublicDate;

public final class TrafficMapSingleActivity extends MapActivity implements
		View.OnClickListener, View.OnTouchListener {

	private MapView mMapView = null;
	private MapController mMapController = null;
	private Button buttonBack;
	private Button buttonRefresh;

	private Drawable marker1 = null;
	private Drawable marker2 = null;
	private Drawable marker3 = null;
	private Drawable marker4 = null;

	/**
	 * Read from the WEIBO_ITEM extra; when it is null, refresh draws nothing.
	 */
	private WeiboActivity.WeiboItem item = null;

	private BMapManager mBMapMan = null;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.traffic_map_single);

		item = (WeiboActivity.WeiboItem) getIntent().getParcelableExtra("WEIBO_ITEM");

		marker1 = getResources().getDrawable(
				R.drawable.image_icon_map_point_1);
		marker2 = getResources().getDrawable(
				R.drawable.image_icon_map_point_2);
		marker3 = getResources().getDrawable(
				R.drawable.image_icon_map_point_3);
		marker4 = getResources().getDrawable(
				R.drawable.image_icon_map_point_4);

		buttonBack = (Button) this
				.findViewById(R.id.button_back);
		buttonBack.setOnTouchListener(this);
		buttonRefresh = (Button) this
				.findViewById(R.id.button_refresh);
		buttonRefresh.setOnTouchListener(this);

		// The manager is initialised and registered with initMapActivity before the MapView is
		// looked up and configured.
		mBMapMan = new BMapManager(this);
		mBMapMan.init(PublicDate.baiduMapKey, null);
		super.initMapActivity(mBMapMan);

		mMapView = (MapView) findViewById(R.id.bmapsView);
		mMapView.setBuiltInZoomControls(true);
		mMapView.setTraffic(true);
		mMapController = mMapView.getController();
		// Zoom 16 is set once here; refresh only moves the centre, so later refreshes keep the
		// current zoom.
		mMapController.setZoom(16);

		// Calling the handler directly draws the initial marker without a user tap.
		onClick(buttonRefresh);
	}

	@Override
	protected boolean isRouteDisplayed() {
		return false;
	}

	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.button_back: {
			finish();
			break;
		}
		case R.id.button_refresh: {
			// Clearing first keeps repeated refreshes from stacking overlays.
			mMapView.getOverlays().clear();

			if (item != null) {
				String type = item.getLK1();
				Drawable marker;
				// getLK1() is compared case-insensitively against three fixed status strings to
				// pick marker1 to marker3; any other text, including empty, falls back to marker4.
				if (type.equalsIgnoreCase("畅通")) {
					marker = marker1;
				} else if (type.equalsIgnoreCase("缓慢")) {
					marker = marker2;
				} else if (type.equalsIgnoreCase("拥堵")) {
					marker = marker3;
				} else {
					marker = marker4;
				}

				TrafficSingleOverlayItemT point = new TrafficSingleOverlayItemT(
						this, marker, item);
				// An overlay without a located point has size 0, so the map is recentred only when
				// a point exists; the empty overlay is still added.
				if (point.size() != 0) {
					mMapController.setCenter(point.getCenter());
				}
				mMapView.getOverlays().add(point);
			}

			break;
		}
		default:
			break;
		}
	}

	@Override
	protected void onPause() {
		// Stops the map manager while the activity is paused, mirroring the start in onResume.
		if (mBMapMan != null) {
			mBMapMan.stop();
		}
		super.onPause();

		// BaiduMobStatistics
		StatService.onPause(this);
	}

	@Override
	protected void onResume() {
		if (mBMapMan != null) {
			mBMapMan.start();
		}
		super.onResume();

		// BaiduMobStatistics
		StatService.onResume(this);
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		if (mBMapMan != null) {
			// Destroyed after super.onDestroy and then nulled, so the null checks in onPause and
			// onResume skip it.
			mBMapMan.destroy();
			mBMapMan = null;
		}
	}

	/**
	 * Overlay holding at most one point for the given item; size() and createItem() describe that
	 * single point to populate().
	 */
	private class TrafficSingleOverlayItemT extends ItemizedOverlay<OverlayItem> {

		private Context mContext;

		private OverlayItem mOverlayItem = null;

		private View mPopView = null;

		private WeiboActivity.WeiboItem mWeiboItem = null;

		public TrafficSingleOverlayItemT(Context context,
				Drawable defaultMarker, WeiboActivity.WeiboItem item) {
			// boundCenterBottom places the marker's bottom centre on the point, like a map pin.
			super(ItemizedOverlay.boundCenterBottom(defaultMarker));
			this.mContext = context;
			this.mWeiboItem = item;

			if (mWeiboItem != null) {
				// A blank or zero latitude or longitude counts as not located: a toast is shown
				// and no point is made, so size() stays 0. Non-numeric text makes parseDouble
				// throw NumberFormatException out of the constructor.
				if (TextUtils.isEmpty(item.getLatitude().trim())
						|| Double.parseDouble(item.getLatitude().trim()) == 0
						|| TextUtils.isEmpty(item.getLongitude().trim())
						|| Double.parseDouble(item.getLongitude().trim()) == 0) {
					// 位置未定位
					Toast.makeText(context, "位置未定位", Toast.LENGTH_SHORT).show();
				} else {
					// Degrees are scaled to integer microdegrees, e.g. latitude 31.2304 becomes
					// 31230400; the item's getTID() is the title and the snippet is empty.
					mOverlayItem = new OverlayItem(new GeoPoint(
							(int) (Double.parseDouble(mWeiboItem.getLatitude()
									.trim()) * 1E6), (int) (Double
									.parseDouble(mWeiboItem.getLongitude()
											.trim()) * 1E6)), mWeiboItem.getTID(),
							"");

					// The popup view is anchored at the point and added to the map hidden.
					mPopView = View.inflate(mContext,
							R.layout.layout_map_pop_view, null);

					// gravity 81: horizontally centered, bottom
					mMapView.addView(mPopView, new MapView.LayoutParams(
							MapView.LayoutParams.WRAP_CONTENT,
							MapView.LayoutParams.WRAP_CONTENT, mOverlayItem
									.getPoint(), 81));

					mPopView.setVisibility(View.GONE);
				}
			}

			// populate() runs after mOverlayItem is settled, since it reads size() and
			// createItem() to build the overlay.
			populate();
		}

		@Override
		protected OverlayItem createItem(int i) {
			// The index is ignored because size() is at most 1.
			return mOverlayItem;
		}

		@Override
		public int size() {
			return mOverlayItem == null ? 0 : 1;
		}

		@Override
		protected boolean onTap(int index) {
			// Tapping the marker opens the details screen for the same item under the WEIBO_ITEM
			// key.
			Intent intent = new Intent(TrafficMapSingleActivity.this, WeiboDetailsActivity.class);
			Bundle bundle = new Bundle();
			bundle.putParcelable("WEIBO_ITEM", item);
			intent.putExtras(bundle);
			
			TrafficMapSingleActivity.this.startActivity(intent);
			
			return true;
		}

	}

	public boolean onTouch(View v, MotionEvent event) {
		switch (v.getId()) {
		case R.id.button_back: {
			switch (event.getAction()) {
			case MotionEvent.ACTION_DOWN: {
				v.setBackgroundResource(R.drawable.image_button_back_hd);
				break;
			}
			case MotionEvent.ACTION_UP:
			case MotionEvent.ACTION_CANCEL: {
				v.setBackgroundResource(R.drawable.image_button_back);
				break;
			}
			default:
				break;
			}
			break;
		}
		case R.id.button_refresh: {
			switch (event.getAction()) {
			case MotionEvent.ACTION_DOWN: {
				v.setBackgroundResource(R.drawable.image_button_refresh_rect_hd);
				break;
			}
			case MotionEvent.ACTION_UP:
			case MotionEvent.ACTION_CANCEL: {
				v.setBackgroundResource(R.drawable.image_button_refresh_rect);
				break;
			}
			default:
				break;
			}
			break;
		}
		default:
			break;
		}
		// Only swaps the pressed and normal backgrounds; returning false lets the button's own
		// handling continue.
		return false;
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		boolean result = true;
		switch (keyCode) {
		case KeyEvent.KEYCODE_SEARCH: {
			break;
		}
		case KeyEvent.KEYCODE_BACK: {
			// Back takes the back button's path and finishes; search is consumed.
			onClick(buttonBack);
			break;
		}
		default:
			result = super.onKeyDown(keyCode, event);
			break;
		}
		return result;
	}

}
