/*
 * Shows a Baidu map centred on the device's position with live traffic, lays report markers
 * fetched in the background over it, and offers nearby-place search and driving routes. onCreate
 * picks the header tag from the TOPIC_INDEX extra, starts BMapManager and then calls init, which
 * wires up location, the MKSearch callbacks, the sliding drawer and the two address fields. Route
 * planning is asynchronous: the start and end points each arrive from their own source (a POI
 * search result, an address result or the device location), and each sets a ready flag. The
 * driving search runs only once both flags are set. Shared fields such as ETCHANGE, ROADCHOOSE and
 * isRoadLine record which field or mode a pending search belongs to, so the callbacks know how to
 * read the results that come back.
 */
package com.fm1039.assistant.zb;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Point;
import android.graphics.drawable.Drawable;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.TranslateAnimation;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.SlidingDrawer;
import android.widget.TextView;
import android.widget.Toast;

import com.baidu.mapapi.BMapManager;
import com.baidu.mapapi.GeoPoint;
import com.baidu.mapapi.ItemizedOverlay;
import com.baidu.mapapi.MKAddrInfo;
import com.baidu.mapapi.MKBusLineResult;
import com.baidu.mapapi.MKDrivingRouteResult;
import com.baidu.mapapi.MKPlanNode;
import com.baidu.mapapi.MKPoiInfo;
import com.baidu.mapapi.MKPoiResult;
import com.baidu.mapapi.MKRoute;
import com.baidu.mapapi.MKSearch;
import com.baidu.mapapi.MKSearchListener;
import com.baidu.mapapi.MKSuggestionResult;
import com.baidu.mapapi.MKTransitRouteResult;
import com.baidu.mapapi.MKWalkingRouteResult;
import com.baidu.mapapi.MapActivity;
import com.baidu.mapapi.MapController;
import com.baidu.mapapi.MapView;
import com.baidu.mapapi.MyLocationOverlay;
import com.baidu.mapapi.Overlay;
import com.baidu.mapapi.OverlayItem;
import com.baidu.mapapi.PoiOverlay;
import com.baidu.mapapi.Projection;
import com.baidu.mapapi.RouteOverlay;
import com.baidu.mobstat.StatService;
import com.fm1039.assistant.wz.R;
import com.fm1039.assistant.zb.bean.RoadCar;
import com.fm1039.assistant.zb.engin.PublicDate;
import com.bramelia.MmsPlayerActivity;

import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * A single onClick switch dispatches on the view id for every control that routes its clicks to
 * this activity, including the back key through onKeyDown.
 */
public final class TrafficMapActivity extends MapActivity implements View.OnClickListener{

	// 显示地图
	MapView mMapView = null;
	// 地图控制器
	MapController mMapController = null;
	// 当前位置覆盖物
	MyLocationOverlay myPoint;
	// 话题索引
	private int index = -1;
	/**
	 * True only when TOPIC_INDEX is -3. In that case tag stays null, and both the first-fix
	 * handler and refresh skip TaskLoadTrafficPoint, so only the location is shown.
	 */
	boolean locationOnly = false;
	/**
	 * Used both as the header text and, URL-encoded, as the third argument TaskLoadTrafficPoint
	 * passes to Api.getTrafficPoints.
	 */
	private String tag;
	public BMapManager mBMapMan = null;
	private Button buttonRefresh, buttonBack,overlayDel;
	private ProgressBar pbLoading;
	private TextView textContent;

	/**
	 * Set by MeRouteOverlay.setData from the route's distance and shown as a bare integer in
	 * tv_road_car_look_space.
	 */
	private int distance;
	private RouteOverlay routeOverlay;
	private PoiOverlay poioverlay;
	/**
	 * Empty until the first MeRouteOverlay is built. Each new route overlay clears it and setData
	 * refills it with one entry per step, so it always describes the most recent route, and the
	 * step list opened from rl_road_car_look reads it.
	 */
	private ArrayList<RoadCar> roadCars = new ArrayList<RoadCar>();
	/**
	 * One popup view reused for every POI tap. Callers remove it before adding it again, so it is
	 * never attached to the map twice.
	 */
	private View mPopView;

	// 创建SlidingDrawer
	private SlidingDrawer mDrawer;
	private EditText et_map_road_start, et_map_road_end;
	private ListView lv_road_car_list, lv_map_road_car_to;
	private LinearLayout ll_map_public_place, ll_map_road_traffic_adr,
			ll_road_car_list;
	private Button button_map_road_srarch;
	private RelativeLayout rl_road_car_look;
	private RelativeLayout mTitle;
	private TextView tv_road_car_look_name, tv_road_car_look_address,
			tv_road_car_look_space, tv_map_title_content;

	private MKSearch mkSearch;
	private InputMethodManager imm;
	/**
	 * Holds the latest suggestion strings in the form "city key". It is replaced on every
	 * non-empty suggestion result, and clicks on the suggestion list index into whatever list is
	 * current.
	 */
	private ArrayList<String> keywords;
	/**
	 * Each flag is set when its endpoint is resolved, and whichever side resolves second fires the
	 * driving search. Only the route-planning button clears them, so a point resolved in an
	 * earlier session still counts as ready.
	 */
	private boolean readyStart, readyEnd;
	/**
	 * Filled from POI results, address results, the device location or a tapped POI. Both must be
	 * non-null before getStartEndRoad is called.
	 */
	private GeoPoint pointStart, pointEnd;// 起始点、结束点
	private boolean isRoadLine; // 标示判断PoilineResult回调的结果用于路线,还是poi点搜索用于poioverlay

	// 判断et改变了，并且用坐标
	private int ETSTARTCHANGE = 1;
	private int ETENDCHANGE = 2;
	/**
	 * Each field's TextWatcher sets this to ETSTARTCHANGE or ETENDCHANGE, and onGetAddrResult and
	 * MePoiOverlay.setData read it to decide which endpoint a result fills. Calling setText on a
	 * field also fires its watcher, so after the swap button or the route reset it points at the
	 * end field, the last one set.
	 */
	private int ETCHANGE = 0;
	// 当前点击了start，还是end
	private int ROADSTART = 1;
	private int ROADEND = 2;
	/**
	 * Records which field the open suggestion list belongs to, so an item click writes its text
	 * back there. It is set only when the typed text is non-empty and is not the my-location text.
	 */
	private int ROADCHOOSE = 0;

	// 地图显示级别
	private int MAPSHOWSIZE = 16;

	@Override
	protected boolean isRouteDisplayed() {
		return false;
	}

	/**
	 * Maps TOPIC_INDEX to tag. -1 and -2 use fixed headers and -3 sets locationOnly. Any other index takes
	 * the text of MmsPlayerActivity.INSTANCE.buttonTopic[index], and if that throws (for example
	 * an index out of range) it falls back to the SEARCH_TAG extra. The map manager is initialised
	 * and handed to initMapActivity before init() runs, because init passes mBMapMan to MKSearch.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.traffic_map);

		// 初始化popview
		mPopView = View.inflate(this, R.layout.layout_map_pop_view, null);

		index = getIntent().getIntExtra("TOPIC_INDEX", -1);
		if (index == -1) {
			tag = "路况直播";
		} else if (index == -2) {
			tag = "我要曝光";
		}else if(index==-3){
			locationOnly=true;
		}else {
			try {
				tag = MmsPlayerActivity.INSTANCE.buttonTopic[index].getText().toString().trim();
			} catch (Exception ex) {
				tag = getIntent().getStringExtra("SEARCH_TAG");
			}
		}
		//初始化地图上的一些按钮
		overlayDel = (Button) findViewById(R.id.button_map_item_del);
		overlayDel.setOnClickListener(this);
		buttonBack = (Button) findViewById(R.id.button_back);

		buttonRefresh = (Button) findViewById(R.id.button_refresh);
		textContent = (TextView) findViewById(R.id.text_top_content);
		textContent.setText(tag);
		pbLoading = (ProgressBar) findViewById(R.id.pb_loading);
		rl_road_car_look = (RelativeLayout) findViewById(R.id.rl_road_car_look);
		tv_road_car_look_name = (TextView) findViewById(R.id.tv_road_car_look_name);
		tv_road_car_look_address = (TextView) findViewById(R.id.tv_road_car_look_address);
		tv_road_car_look_space = (TextView) findViewById(R.id.tv_road_car_look_space);

		// 初始化百度的地图
		mBMapMan = new BMapManager(this);
		mBMapMan.init(PublicDate.baiduMapKey, null);
		mBMapMan.start();
		// Must follow init and start of mBMapMan, so the MapView found later in init is bound to a
		// running manager.
		super.initMapActivity(mBMapMan);
		// 获取地图控件引用

		init();

	}



	// 初始化地图数据,主要是将地图显示处理
	void init() {
		mMapView = (MapView) findViewById(R.id.bmapsView);
		// 设置启用内置的缩放控件
		mMapView.setBuiltInZoomControls(true);
		// 显示实时交通图
		mMapView.setTraffic(true);
		// Index 2 is removed before index 1 so that the first removal does not shift the child the
		// second call targets.
		mMapView.removeViewAt(2);
		mMapView.removeViewAt(1);
		// 获取地图控制器
		mMapController = mMapView.getController();
		// MAPSHOWSIZE is the shared zoom level that the zoom buttons later step up or down.
		mMapController.setZoom(MAPSHOWSIZE);// 设置地图缩放级别
		// 当前位置图层
		myPoint = new MyLocationOverlay(this, mMapView);

		// Runs once, when the first location fix arrives. Only then is the map centred, the
		// location overlay added and the traffic points requested with the fix's latitude and
		// longitude. If no location is available, nothing is shown or loaded until refresh is
		// pressed.
		myPoint.runOnFirstFix(new Runnable() {
			public void run() {
				mMapView.setVisibility(View.VISIBLE);

				if (myPoint != null && myPoint.getMyLocation() != null) {
					mMapController.animateTo(myPoint.getMyLocation());
					mMapView.getOverlays().add(myPoint);
					// With locationOnly set there is nothing to load, so only the progress bar is hidden.
					if (!locationOnly)
						new TaskLoadTrafficPoint().execute(String.valueOf(myPoint.getLastFix().getLatitude()),
							String.valueOf(myPoint.getLastFix().getLongitude()), URLEncoder.encode(tag));
					else 
						pbLoading.setVisibility(View.INVISIBLE);
				}
			}
		});

		// 开启定位图层(mMapView)
		myPoint.enableMyLocation();
		myPoint.enableCompass();

		// MKSearch是用来请求数据的方法和接口
		mkSearch = new MKSearch();
		// Every search result in this screen arrives through this one listener, so the callbacks
		// rely on the shared mode fields rather than on which request was sent.
		mkSearch.init(mBMapMan, new MKSearchListener() {

			@Override
			public void onGetWalkingRouteResult(MKWalkingRouteResult res,
					int err) {

			}

			@Override
			public void onGetTransitRouteResult(MKTransitRouteResult res,
					int err) {

			}

			@Override
			public void onGetSuggestionResult(MKSuggestionResult res, int err) {
				// A suggestion with city C and key K becomes "C K", and the item click later takes
				// split(" ")[0] as the city. When the result is null or empty, the previous list
				// and adapter stay in place.
				if (res != null) {
					int keynumber = res.getSuggestionNum();
					if (keynumber > 0) {
						keywords = new ArrayList<String>();
						String address;
						for (int i = 0; i < keynumber; i++) {
							address = res.getSuggestion(i).city + " "
									+ res.getSuggestion(i).key;
							keywords.add(address);
						}
						// 刷新listview
						AddressInfoAdapter fromadapter = new AddressInfoAdapter(
								TrafficMapActivity.this, keywords);
						lv_map_road_car_to.setAdapter(fromadapter);
					}
				}

			}

			@Override
			public void onGetRGCShareUrlResult(String url, int error) {

			}

			@Override
			public void onGetPoiResult(MKPoiResult res, int type, int err) {
				// Both lines run even when res is null, so the progress bar always stops when a
				// POI result arrives.
				pbLoading.setVisibility(View.GONE);
				overlayDel.setVisibility(View.VISIBLE);
				if (res != null) {
					mMapController.animateTo(res.getPoi(0).pt);
					poioverlay = new MePoiOverlay(TrafficMapActivity.this,
							mMapView);
					// In route mode, MePoiOverlay.setData consumes the first POI as an endpoint,
					// and the overlay is then deliberately left off the map.
					poioverlay.setData(res.getAllPoi());
					// 非路线查询时显示poi点
					if (!isRoadLine) {

						mMapView.getOverlays().add(poioverlay);
					}

				}
			}

			@Override
			public void onGetPoiDetailSearchResult(int type, int error) {

			}

			@Override
			public void onGetDrivingRouteResult(MKDrivingRouteResult res,
					int error) {
				// The map pans to pointStart before the result is checked. Building MeRouteOverlay
				// empties roadCars, and setData then refills it and updates the distance text.
				// Only the first plan's first route is drawn.
				pbLoading.setVisibility(View.GONE);
				overlayDel.setVisibility(View.VISIBLE);
				rl_road_car_look.setVisibility(View.VISIBLE);
				mMapController.animateTo(pointStart);
				if (res != null) {
					mMapView.getOverlays().remove(routeOverlay);
					routeOverlay = new MeRouteOverlay(TrafficMapActivity.this,
							mMapView);
					// 此处仅展示一个方案作为示例
					routeOverlay.setData(res.getPlan(0).getRoute(0));
					// 开始画出路线
					mMapView.getOverlays().add(routeOverlay);
				}

			}

			@Override
			public void onGetBusDetailResult(MKBusLineResult result, int error) {
			}

			@Override
			public void onGetAddrResult(MKAddrInfo info, int error) {
				// Fills the endpoint that ETCHANGE points at and marks it ready, then fires the
				// route search if the other endpoint is already ready. A null info only shows a
				// toast and leaves both flags unchanged.
				if (info != null) {
					if (ETCHANGE == ETSTARTCHANGE) {
						pointStart = info.geoPt;
						readyStart = true;
						if (readyEnd) {
							showStartEndRoad(getStartEndRoad());
						}

					} else if (ETCHANGE == ETENDCHANGE) {
						pointEnd = info.geoPt;
						readyEnd = true;
						if (readyStart) {
							showStartEndRoad(getStartEndRoad());
						}
					}
				} else {
					Toast.makeText(getApplicationContext(), "检索不到这个位置哦",
							Toast.LENGTH_SHORT).show();
				}
			}

		});

		mDrawer = (SlidingDrawer) findViewById(R.id.slidingDrawer1);
		mTitle = (RelativeLayout) findViewById(R.id.traffic_map_title_bar);
		mDrawer.setOnDrawerOpenListener(new SlidingDrawer.OnDrawerOpenListener() {

			@Override
			public void onDrawerOpened() {
				// Moves the title bar up by its own full height (-1 relative to itself) over 200
				// ms. fillAfter keeps it hidden while the drawer stays open.
				TranslateAnimation titleup = new TranslateAnimation(
						Animation.RELATIVE_TO_SELF, 0, Animation.RELATIVE_TO_SELF,
						0, Animation.RELATIVE_TO_SELF, 0,
						Animation.RELATIVE_TO_SELF, -1);
				titleup.setDuration(200);
				titleup.setFillAfter(true);
				mTitle.startAnimation(titleup);
			}

		});

		mDrawer.setOnDrawerCloseListener(new SlidingDrawer.OnDrawerCloseListener() {

			@Override
			public void onDrawerClosed() {
				// The reverse of the open animation: it slides the title from one height above
				// back to its resting place.
				TranslateAnimation titledn = new TranslateAnimation(
						Animation.RELATIVE_TO_SELF, 0, Animation.RELATIVE_TO_SELF,
						0, Animation.RELATIVE_TO_SELF, -1,
						Animation.RELATIVE_TO_SELF, 0);
				titledn.setDuration(200);
				titledn.setFillAfter(true);
				mTitle.startAnimation(titledn);
			}

		});

		et_map_road_start = (EditText) findViewById(R.id.et_map_road_start);
		// This is set before the watchers are attached at the lines below, so it starts no
		// suggestion search. The search button later resolves this exact text to the device
		// location.
		et_map_road_start.setText("我的位置");
		et_map_road_end = (EditText) findViewById(R.id.et_map_road_end);

		lv_map_road_car_to = (ListView) findViewById(R.id.lv_map_road_car_to);

		lv_road_car_list = (ListView) findViewById(R.id.lv_road_car_list);

		ll_map_public_place = (LinearLayout) findViewById(R.id.ll_map_public_place);
		ll_map_road_traffic_adr = (LinearLayout) findViewById(R.id.ll_map_road_traffic_adr);

		ll_road_car_list = (LinearLayout) findViewById(R.id.ll_road_car_list);

		button_map_road_srarch = (Button) findViewById(R.id.button_map_road_srarch);

		tv_map_title_content = (TextView) findViewById(R.id.tv_map_title_content);

		// Watches the start field. The end field's watcher below is identical except that it sets
		// the end constants.
		et_map_road_start.addTextChangedListener(new TextWatcher() {
			@Override
			public void onTextChanged(CharSequence s, int start, int before,
					int count) {
			}

			@Override
			public void beforeTextChanged(CharSequence s, int start, int count,
					int after) {
			}

			@Override
			public void afterTextChanged(Editable s) {
				// ETCHANGE is updated even for empty or my-location text. Any other text starts an
				// asynchronous suggestion search whose result replaces keywords.
				ETCHANGE = ETSTARTCHANGE;
				String keywords = s.toString();
				lv_map_road_car_to.setVisibility(View.VISIBLE);
				if ("".equals(keywords) || "我的位置".equals(keywords)) {
					lv_map_road_car_to.setVisibility(View.GONE);
				} else {
					ROADCHOOSE = ROADSTART;
					mkSearch.suggestionSearch(keywords);
				}
			}
		});

		et_map_road_end.addTextChangedListener(new TextWatcher() {
			@Override
			public void onTextChanged(CharSequence s, int start, int before,
					int count) {

			}

			@Override
			public void beforeTextChanged(CharSequence s, int start, int count,
					int after) {

			}

			@Override
			public void afterTextChanged(Editable s) {
				ETCHANGE = ETENDCHANGE;
				String keywords = s.toString();
				lv_map_road_car_to.setVisibility(View.VISIBLE);
				if ("".equals(keywords) || "我的位置".equals(keywords)) {
					lv_map_road_car_to.setVisibility(View.GONE);

				} else {
					ROADCHOOSE = ROADEND;
					mkSearch.suggestionSearch(keywords);
				}
			}
		});

		// 加入Listview条目的点击
		lv_map_road_car_to
				.setOnItemClickListener(new AdapterView.OnItemClickListener() {
					public void onItemClick(AdapterView<?> parent, View view,
							int position, long id) {
						// The setText calls here fire the field's watcher synchronously, which
						// sets ETCHANGE to match ROADCHOOSE and starts another suggestion search.
						// The list is then hidden below, so the later suggestion result only swaps
						// the adapter of a hidden list.
						String fromaddress = keywords.get(position);
						if (ROADCHOOSE == ROADSTART) {
							et_map_road_start.setText(fromaddress);
							// Searches for the chosen text within its city. The result goes to
							// onGetPoiResult and on to MePoiOverlay.setData, which in route mode
							// makes the first POI this field's endpoint.
							mkSearch.poiSearchInCity(
									fromaddress.split(" ")[0], fromaddress);
						} else if (ROADCHOOSE == ROADEND) {
							et_map_road_end.setText(fromaddress);
							mkSearch.poiSearchInCity(
									fromaddress.split(" ")[0], fromaddress);
						}
						lv_map_road_car_to.setVisibility(View.GONE);

					}
				});

		// 编辑框获得焦点时显示软键盘，失去焦点时隐藏
		imm = (InputMethodManager) this
				.getSystemService(Context.INPUT_METHOD_SERVICE);

		// The keyboard follows focus on each address field: shown when the field gains focus and
		// hidden when it loses it.
		et_map_road_start
				.setOnFocusChangeListener(new View.OnFocusChangeListener() {

					@Override
					public void onFocusChange(View v, boolean hasFocus) {
						if (hasFocus) {
							imm.showSoftInput(v, 0);
						} else {
							imm.hideSoftInputFromWindow(v.getWindowToken(), 0);
						}
					}
				});
		et_map_road_end
				.setOnFocusChangeListener(new View.OnFocusChangeListener() {

					@Override
					public void onFocusChange(View v, boolean hasFocus) {
						if (hasFocus) {
							imm.showSoftInput(v, 0);
						} else {
							imm.hideSoftInputFromWindow(v.getWindowToken(), 0);
						}
					}
				});

	}

	@Override
	public void onClick(View v) {
		// Both fields are read for every click, because the search and swap cases need the trimmed
		// text.
		String startRoad = et_map_road_start.getText().toString().trim();
		String endRoad = et_map_road_end.getText().toString().trim();
		switch (v.getId()) {
		case R.id.button_back:
			finish();
			break;
		case R.id.button_refresh:
			// TaskLoadTrafficPoint
			pbLoading.setVisibility(View.VISIBLE);
			// This removes every overlay, including report markers, routes and POIs, before the
			// location overlay is re-added and the points are reloaded.
			mMapView.getOverlays().clear();
			// If there is no fix yet, a location or last-fix call here throws, and the catch shows
			// the "locating, please wait" toast instead of loading.
			try {
				mMapController.animateTo(myPoint.getMyLocation());
				mMapView.getOverlays().add(myPoint);
				mMapView.setVisibility(View.VISIBLE);
				if(!locationOnly)
					new TaskLoadTrafficPoint().execute(String.valueOf(myPoint
							.getLastFix().getLatitude()), String.valueOf(myPoint
							.getLastFix().getLongitude()), URLEncoder.encode(tag));
			} catch (Exception ex) {
				ex.printStackTrace();
				Toast.makeText(this, "正在定位，请稍后", Toast.LENGTH_LONG).show();
			}
			break;
		case R.id.button_map_road_srarch:
			// Only my-location endpoints are resolved here. Typed endpoints must already have been
			// resolved through a suggestion click and its POI search. For example, with the start
			// set to the my-location text and the end already resolved (readyEnd true), the route
			// search fires at once. If the end is still pending, its POI result fires it later.
			if (!TextUtils.isEmpty(startRoad) && !TextUtils.isEmpty(endRoad)) {
				if (startRoad.equals(endRoad)) {
					Toast.makeText(getApplicationContext(), "起始位置相同了",
							Toast.LENGTH_SHORT).show();
				} else {
					if ("我的位置".equals(startRoad)) {
						readyStart = true;
						pointStart = myPoint.getMyLocation();
						if (readyEnd) {
							showStartEndRoad(getStartEndRoad());
						}
					}
					if ("我的位置".equals(endRoad)) {
						readyEnd = true;
						pointEnd = myPoint.getMyLocation();
						if (readyStart) {
							showStartEndRoad(getStartEndRoad());
						}
					}
					// The drawer closes whether or not the route could be requested yet.
					mDrawer.animateClose();
				}

			} else {
				Toast.makeText(getApplicationContext(), "请完整填写起始位置",
						Toast.LENGTH_SHORT).show();
			}

			break;
		case R.id.imagebutton_map_roadname_change:
			// setText fires the start watcher and then the end watcher, so ETCHANGE ends at
			// ETENDCHANGE and non-empty texts start suggestion searches. The ready flags and
			// stored points are swapped with the texts.
			et_map_road_start.setText(endRoad);
			et_map_road_end.setText(startRoad);
			GeoPoint point = pointStart; pointStart = pointEnd; pointEnd = point;
			boolean ready = readyStart; readyStart = readyEnd; readyEnd = ready;
			break;
		case R.id.iv_map_road_start_del:
			et_map_road_start.setText("");
			break;
		case R.id.iv_map_road_end_del:
			et_map_road_end.setText("");
			break;
		case R.id.button_back_road_search:
			pbLoading.setVisibility(View.GONE);
			mDrawer.animateClose();
			break;
		case R.id.bt_map_public_place_02:
			// Each place button passes its category keyword to a nearby search around the device
			// location.
			getNearbyPublicPlace("加油站");
			break;
		case R.id.bt_map_public_place_03:
			getNearbyPublicPlace("厕所");
			break;
		case R.id.bt_map_public_place_04:
			getNearbyPublicPlace("ATM");
			break;
		case R.id.bt_map_public_place_01:
			getNearbyPublicPlace("停车场");
			break;
		case R.id.bt_map_public_place_05:
			getNearbyPublicPlace("美食");
			break;
		case R.id.bt_map_public_place_06:
			getNearbyPublicPlace("景点");
			break;
		case R.id.bt_map_public_place_07:
			getNearbyPublicPlace("公交站");
			break;
		case R.id.bt_map_public_place_08:
			getNearbyPublicPlace("医院");
			break;
		case R.id.bt_map_public_place_09:
			getNearbyPublicPlace("酒店");
			break;
		case R.id.bt_map_public_place_10:
			getNearbyPublicPlace("超市");
			break;
		case R.id.bt_map_public_place_11:
			getNearbyPublicPlace("KTV");
			break;
		case R.id.bt_map_public_place_12:
			getNearbyPublicPlace("电影院");
			break;
		case R.id.rl_road_car_look:
			// Switches the drawer to the step list of the last route. The adapter reads roadCars
			// live and numbers the rows from 1, so the first step shows as "1  <step text>".
			isRoadLine = false;
			tv_map_title_content.setText("去往路线");
			button_map_road_srarch.setVisibility(View.GONE);
			ll_map_road_traffic_adr.setVisibility(View.GONE);
			ll_map_public_place.setVisibility(View.GONE);
			ll_road_car_list.setVisibility(View.VISIBLE);
			mDrawer.animateOpen();

			lv_road_car_list.setAdapter(new BaseAdapter() {

				@Override
				public View getView(int position, View convertView,
						ViewGroup parent) {
					View view = View.inflate(TrafficMapActivity.this,
							R.layout.from_address_item, null);
					TextView from_address = (TextView) view
							.findViewById(R.id.tv_from_address);
					from_address.setText((position + 1) + "  "
							+ roadCars.get(position).getRoadNavigate());
					return view;
				}

				@Override
				public long getItemId(int position) {
					return position;
				}

				@Override
				public Object getItem(int position) {
					return roadCars.get(position);
				}

				@Override
				public int getCount() {
					return roadCars.size();
				}
			});

			lv_road_car_list
					.setOnItemClickListener(new AdapterView.OnItemClickListener() {
						public void onItemClick(AdapterView<?> parent,
								View view, int position, long id) {
							// Choosing a step closes the drawer and pans the map to that step's
							// point.
							GeoPoint point = roadCars.get(position).getPoint();
							mDrawer.animateClose();
							mMapController.animateTo(point);

						}
					});

			break;
		case R.id.button_traffic_map_roadline:
			tv_road_car_look_address.setVisibility(View.GONE);
			rl_road_car_look.setVisibility(View.GONE);
			tv_road_car_look_name.setText("路线规划");
			// Enters route mode. Both watchers fire from the setText calls but hide the list,
			// because the texts are my-location and empty. Clearing the ready flags forces both
			// endpoints to be resolved again.
			isRoadLine = true;
			tv_map_title_content.setText("指定路线查询");
			et_map_road_start.setText("我的位置");
			et_map_road_end.setText("");
			readyEnd = false;
			readyStart = false;
			overlayDel.setVisibility(View.GONE);
			mMapView.removeView(mPopView);
			if (routeOverlay != null) {
				mMapView.getOverlays().remove(routeOverlay);
			}
			if (poioverlay != null) {
				mMapView.getOverlays().remove(poioverlay);
			}

			pbLoading.setVisibility(View.VISIBLE);
			overlayDel.setVisibility(View.GONE);
			button_map_road_srarch.setVisibility(View.VISIBLE);
			ll_map_road_traffic_adr.setVisibility(View.VISIBLE);
			ll_road_car_list.setVisibility(View.GONE);
			ll_map_public_place.setVisibility(View.GONE);
			mDrawer.animateOpen();
			break;
		// Enters nearby-places mode with isRoadLine false, so POI results are drawn on the map
		// rather than used as endpoints.
		case R.id.button_traffic_map_nearby:
			tv_road_car_look_address.setVisibility(View.GONE);
			rl_road_car_look.setVisibility(View.GONE);
			isRoadLine = false;
			tv_map_title_content.setText("附近公共设施");
			pbLoading.setVisibility(View.VISIBLE);
			overlayDel.setVisibility(View.GONE);
			mMapView.removeView(mPopView);
			if (routeOverlay != null) {
				mMapView.getOverlays().remove(routeOverlay);
			}
			if (poioverlay != null) {
				mMapView.getOverlays().remove(poioverlay);
			}
			button_map_road_srarch.setVisibility(View.GONE);
			ll_map_road_traffic_adr.setVisibility(View.GONE);
			ll_road_car_list.setVisibility(View.GONE);
			ll_map_public_place.setVisibility(View.VISIBLE);
			mDrawer.animateOpen();
			break;
		case R.id.button_map_big:
			// MAPSHOWSIZE counts only presses of these two buttons. The built-in zoom controls do
			// not update it, so a press sets the level to the stored value plus or minus one (16
			// becomes 17, for example). No bounds are applied here.
			MAPSHOWSIZE += 1;
			mMapController.setZoom(MAPSHOWSIZE);
			break;
		case R.id.button_map_small:
			MAPSHOWSIZE -= 1;
			mMapController.setZoom(MAPSHOWSIZE);
			break;
		case R.id.button_map_centre:

			mMapController.animateTo(myPoint.getMyLocation());
			break;
		case R.id.button_map_item_del:

			// Removes the popup, the route and the POI overlays and hides the info panel. Report
			// markers and the location overlay stay on the map.
			overlayDel.setVisibility(View.GONE);
			mMapView.removeView(mPopView);
			if (routeOverlay != null) {
				mMapView.getOverlays().remove(routeOverlay);
			}
			if (poioverlay != null) {
				mMapView.getOverlays().remove(poioverlay);
			}
			tv_road_car_look_address.setVisibility(View.GONE);
			rl_road_car_look.setVisibility(View.GONE);
			break;
		default:
			break;
		}
	}

	/**
	 * The result arrives in onGetPoiResult, which treats it as displayable POIs only while
	 * isRoadLine is false.
	 */
	private void getNearbyPublicPlace(String keywords) {
		// Searches for keywords within a radius of 5000 around the current device location, which
		// must be known at this point.
		mkSearch.poiSearchNearBy(keywords, myPoint.getMyLocation(), 5000);
		mDrawer.animateClose();
	}

	/**
	 * Packs both endpoints as E6 integers in the order start latitude, start longitude, end
	 * latitude, end longitude. A latitude of 39.9 degrees becomes 39900000.
	 */
	private int[] getStartEndRoad() {
		return new int[] { pointStart.getLatitudeE6(),
				pointStart.getLongitudeE6(), pointEnd.getLatitudeE6(),
				pointEnd.getLongitudeE6(), };
	}

	/**
	 * Rebuilds the plan nodes from the packed array and starts a driving search with null cities.
	 * The result arrives in onGetDrivingRouteResult.
	 */
	private void showStartEndRoad(int[] pointLocations) {

		MKPlanNode start = new MKPlanNode();
		start.pt = new GeoPoint(pointLocations[0], pointLocations[1]);
		MKPlanNode end = new MKPlanNode();
		end.pt = new GeoPoint(pointLocations[2], pointLocations[3]);

		// 设置驾车路线搜索策略，时间优先、费用最少或距离最短
		mkSearch.setDrivingPolicy(0);
		// Starts a new search without clearing any route already drawn. Callers that need a clean
		// map remove routeOverlay first.
		mkSearch.drivingSearch(null, start, null, end);

	}

	@Override
	protected void onPause() {
		// The manager is stopped before super.onPause and started again before super.onResume,
		// which pairs map activity with the activity's visible lifetime.
		if (mBMapMan != null) {
			mBMapMan.stop();
		}
		super.onPause();
		StatService.onPause(TrafficMapActivity.this);
	}

	@Override
	protected void onResume() {
		if (mBMapMan != null) {
			mBMapMan.start();
		}
		super.onResume();
		StatService.onResume(TrafficMapActivity.this);
	}

	@Override
	protected void onDestroy() {
		// mBMapMan is nulled after destroy, so the null checks in onPause and onResume skip it
		// from then on.
		super.onDestroy();
		if (mBMapMan != null) {
			mBMapMan.destroy();
			mBMapMan = null;
		}
	}

	@Override
	public boolean onKeyDown(int keycode, KeyEvent event) {
		// The search key is consumed and does nothing. The back key closes an open drawer first,
		// and otherwise goes through onClick with buttonBack, which finishes the activity.
		boolean bRet = false;
		switch (keycode) {
		case KeyEvent.KEYCODE_SEARCH:
			bRet = true;
			break;
		case KeyEvent.KEYCODE_BACK:
			if (mDrawer.isOpened()) {
				mDrawer.animateClose();
				pbLoading.setVisibility(View.GONE);
			} else {
				onClick(buttonBack);
			}
			bRet = true;
			break;
		default:
			bRet = super.onKeyDown(keycode, event);
			break;
		}
		return bRet;
	}

	// 在指定坐标处画一个红点
	class GetOverlay extends Overlay {
		/**
		 * The point to mark. draw skips it while it is null.
		 */
		GeoPoint geo;

		/**
		 * Projects geo to screen pixels on every draw and paints a red dot at a fixed pixel offset
		 * from that point.
		 */
		@Override
		public void draw(Canvas canvas, MapView mapView, boolean shadow) {
			super.draw(canvas, mapView, shadow);
			if (geo != null) {
				Projection projection = mapView.getProjection();
				Point point = projection.toPixels(geo, null);

				Paint paintText = new Paint();
				paintText.setColor(Color.RED);
				paintText.setTextSize(35);
				canvas.drawText("●", point.x - 9, point.y + 13, paintText);
			}
		}

		/**
		 * Logs the tapped position in degrees by dividing the E6 values. For example, 116404000
		 * prints as 116.404.
		 */
		@Override
		public boolean onTap(GeoPoint geo, MapView mapView) {
			System.out.println(geo.getLongitudeE6() / 1E6 + "----------"
					+ geo.getLatitudeE6() / 1E6);
			return super.onTap(geo, mapView);
		}

	}

	/**
	 * A POI overlay whose data either becomes displayable POIs or, in route mode, becomes a route
	 * endpoint.
	 */
	class MePoiOverlay extends PoiOverlay {
		private ArrayList<MKPoiInfo> pois;

		public MePoiOverlay(Activity activity, MapView mapView) {
			super(activity, mapView);
		}

		@Override
		public void setData(ArrayList<MKPoiInfo> pois) {
			// In route mode the first POI becomes the endpoint selected by ETCHANGE. If the other
			// side is already ready, the driving search starts. An empty result only shows a
			// toast.
			if (isRoadLine) {
				if (pois.size() > 0) {
					if (ETCHANGE == ETSTARTCHANGE) {
						pointStart = pois.get(0).pt;
						readyStart = true;
						if (readyEnd) {
							showStartEndRoad(getStartEndRoad());
						}

					} else if (ETCHANGE == ETENDCHANGE) {
						pointEnd = pois.get(0).pt;
						readyEnd = true;
						if (readyStart) {
							showStartEndRoad(getStartEndRoad());
						}
					}
				} else {
					Toast.makeText(getApplicationContext(), "检索不到这个位置哦",
							Toast.LENGTH_SHORT).show();
				}
			} else {
				// pois is stored only outside route mode. onTap depends on it, and only in that
				// mode is the overlay added to the map and so able to receive taps.
				this.pois = pois;
			}
			// The base data is always set, even in route mode, where the overlay is then kept off
			// the map.
			super.setData(pois);
		}

		/**
		 * Moves the shared popup to the tapped POI, shows its name as a toast and binds the
		 * popup's go button to that POI.
		 */
		@Override
		protected boolean onTap(final int index) {
			mMapView.removeView(mPopView);
			// The popup is anchored at the POI's point, using the alignment value 81 passed to
			// MapView.LayoutParams.
			mMapView.addView(mPopView,
					new MapView.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,
							ViewGroup.LayoutParams.WRAP_CONTENT, pois.get(index).pt,
							81));
			Button btGo = (Button) mPopView.findViewById(R.id.bt_map_pop_loc_go);

			Toast.makeText(getApplicationContext(), pois.get(index).name,
					Toast.LENGTH_SHORT).show();

			// Sets both endpoints directly, from the device location to the POI, and calls
			// showStartEndRoad at once, so the ready flags are not involved. The info panel gets
			// the POI name and its "city address" text.
			btGo.setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {
					pbLoading.setVisibility(View.VISIBLE);
					pointStart = myPoint.getMyLocation();
					pointEnd = pois.get(index).pt;
					mMapView.removeView(mPopView);
					if (routeOverlay != null) {
						mMapView.getOverlays().remove(routeOverlay);
					}
					showStartEndRoad(getStartEndRoad());

					MKPoiInfo info = pois.get(index);
					String result = info.city + " " + info.address;
					String poiName = info.name;
					tv_road_car_look_name.setText(poiName);
					tv_road_car_look_address.setText(result);
					tv_road_car_look_address.setVisibility(View.VISIBLE);
				}
			});
			return true;
		}
	}

	/**
	 * A route overlay that also fills roadCars with the route's steps for the drawer list.
	 */
	class MeRouteOverlay extends RouteOverlay {

		/**
		 * Building a new overlay resets roadCars, so it must happen before setData. Otherwise the
		 * steps of an earlier route would remain in the list.
		 */
		public MeRouteOverlay(Activity activity, MapView mapView) {
			super(activity, mapView);
			if (roadCars != null) {
				roadCars.clear();
			} else {
				roadCars = new ArrayList<RoadCar>();
			}
		}


		@Override
		public boolean draw(Canvas canvas, MapView mapView, boolean shadow,
				long when) {
			return super.draw(canvas, mapView, shadow, when);
		}
		
		/**
		 * Draws the route through super, then records its distance and appends one RoadCar for
		 * each step, holding the step's text and point.
		 */
		@Override
		public void setData(MKRoute res) {
			super.setData(res);
			distance = res.getDistance();
			tv_road_car_look_space.setText(distance + "");
			for (int i = 0; i < res.getNumSteps(); i++) {
				String roadNavigate = res.getStep(i).getContent();
				GeoPoint point = res.getStep(i).getPoint();
				roadCars.add(new RoadCar(roadNavigate, point));
			}

		}

		/**
		 * Consumes every tap on the route so that no default handling runs.
		 */
		@Override
		protected boolean onTap(int index) {
			return true;
		}

		@Override
		public int size() {
			return super.size();
		}
	}

	/**
	 * Feeds the suggestion list. It keeps the list it is given, and a new adapter is built for
	 * each suggestion result.
	 */
	class AddressInfoAdapter extends BaseAdapter {
		private Context context;
		private List<String> keywords;

		public AddressInfoAdapter(Context context, List<String> keywords) {
			this.context = context;
			this.keywords = keywords;
		}

		@Override
		public int getCount() {
			return keywords.size();
		}

		@Override
		public Object getItem(int position) {
			return keywords.get(position);
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		/**
		 * Inflates a fresh row on each call and shows the "city key" string at that position.
		 */
		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			View view = View.inflate(context, R.layout.from_address_item, null);
			TextView from_address = (TextView) view.findViewById(R.id.tv_from_address);
			from_address.setText(keywords.get(position));
			return view;
		}

	}

	/**
	 * 显示交通点信息
	 * 
	 */
	private class TaskLoadTrafficPoint extends AsyncTask<String, Void, String> {

		/**
		 * Refresh stays disabled until onPostExecute runs, so only one load is in progress at a
		 * time from this button.
		 */
		@Override
		protected void onPreExecute() {
			buttonRefresh.setEnabled(false);
		}

		/**
		 * params holds latitude, longitude and the encoded tag, in the order the callers pass
		 * them.
		 */
		@Override
		protected String doInBackground(String... params) {
			return Api.getTrafficPoints(params[0], params[1],params[2]);
		}

		/**
		 * Runs on the UI thread. It parses the response, adds one marker overlay for each point
		 * with usable coordinates, and always finishes by hiding the progress bar and enabling
		 * refresh again.
		 */
		@Override
		protected void onPostExecute(String result) {

			// An empty or literal "null" body skips parsing and adds no markers.
			if (result.trim().length() > 0
					&& !result.equalsIgnoreCase("null")) {
				Drawable marker1 = getResources().getDrawable(
						R.drawable.image_icon_map_point_1);
				Drawable marker2 = getResources().getDrawable(
						R.drawable.image_icon_map_point_2);
				Drawable marker3 = getResources().getDrawable(
						R.drawable.image_icon_map_point_3);
				Drawable marker4 = getResources().getDrawable(
						R.drawable.image_icon_map_point_4);
				int intLength = 0;
				try {
					
					JSONObject json = new JSONObject(result);
					// The payload is an object whose "list" member maps arbitrary keys to point
					// objects, so the points are reached through names() rather than by index.
					JSONObject trafficPoints = json.getJSONObject("list");
					JSONArray array = trafficPoints.names();//获取list对象的所有key
					intLength = array.length();
					
					for (int i = 0; i < intLength; i++) {
						// marker4 is the default. Only when index is -1 do lktype values "1", "2"
						// and "3" select marker1, marker2 and marker3.
						Drawable marker = marker4;
						JSONObject point = trafficPoints.getJSONObject(array.getString(i));//根据单个key值进行查询
						
						String lktype;
						if (point.isNull("lktype")){
							lktype = "";
						}else{
							lktype = point.getString("lktype").trim();
						}
						
						if (index == -1) {
							if (lktype.equalsIgnoreCase("1")) {
								marker = marker1;
							} else if (lktype.equalsIgnoreCase("2")) {
								marker = marker2;
							} else if (lktype.equalsIgnoreCase("3")) {
								marker = marker3;
							}
						}
						 
						WeiboActivity.WeiboItem weiboItem;

						// When image_list is present, the image and image_big URLs come from its
						// first entry. Without it, both are passed as empty strings.
						if (!point.isNull("image_list")) { //有图片数据
							JSONObject imageList = point.getJSONObject("image_list");
							
							// tid, uid, username, dateline, content, raw_content, from_string,
							// replys, musicid and mapUrl are read with getString, so a missing key
							// throws and ends the loop through the catch. Optional fields fall
							// back to empty strings.
							String image_url = imageList
									.getJSONObject(
											imageList.names().getString(0))
											.getString("image").trim();
							String image_big_url = imageList
									.getJSONObject(
											imageList.names().getString(0))
											.getString("image_big").trim();
							
							weiboItem = new WeiboActivity.WeiboItem(
									point.getString("tid"),
									point.getString("uid").trim(),
									point.isNull("face") ? "" : point.getString("face").trim(), 
									point.getString("username"),
									point.getString("dateline"), 
									point.getString("content"),
									point.getString("raw_content"), 
									image_url,
									image_big_url,
									point.getString("from_string"), 
									point.getString("replys"),
									point.getString("musicid"), 
									point.isNull("MusicUrl") ? ""
											: point.getString("MusicUrl"), 
									point.getString("mapUrl").trim(),
									point.isNull("latitude") ? ""
											: point.getString("latitude").trim(), 
									point
											.isNull("longitude") ? ""
											: point.getString("longitude")
											.trim(), 
											point.isNull("lktype") ? ""
													: point.getString("lktype").trim(),
											point.isNull("lkdescription") ? ""
															: point.getString("lkdescription")
																	.trim(), "",
																	point.has("timelong")? point.get("timelong").toString():"");

						} else {
							weiboItem = new WeiboActivity.WeiboItem(
									point.getString("tid"),
									point.getString("uid").trim(),
									point.isNull("face") ? "" : point.getString("face").trim(), 
									point.getString("username"),
									point.getString("dateline"), 
									point.getString("content"),
									point.getString("raw_content"), 
									"",
									"",
									point.getString("from_string"), 
									point.getString("replys"),
									point.getString("musicid"), 
									point.isNull("MusicUrl") ? ""
											: point.getString("MusicUrl"), 
									point.getString("mapUrl").trim(),
									point.isNull("latitude") ? ""
											: point.getString("latitude").trim(), 
									point
											.isNull("longitude") ? ""
											: point.getString("longitude")
											.trim(), 
											point.isNull("lktype") ? ""
													: point.getString("lktype").trim(),
											point.isNull("lkdescription") ? ""
															: point.getString("lkdescription")
																	.trim(), "",
																	point.has("timelong")? point.get("timelong").toString():"");
						}
						// A point is skipped when its latitude or longitude is empty or parses to
						// 0. Only points with both coordinates set and non-zero get a marker.
						if (TextUtils
								.isEmpty(weiboItem.getLatitude().trim()))
							;
						else if (Double.parseDouble(weiboItem
								.getLatitude().trim()) == 0)
							;
						else if (TextUtils
								.isEmpty(weiboItem.getLongitude().trim()))
							;
						else if (Double.parseDouble(weiboItem
								.getLongitude().trim()) == 0)
							;
						else {
							// Each point gets its own single-item overlay, so taps resolve to that
							// point's item.
							TrafficOverlayItemT itemOverlay = new TrafficOverlayItemT(
									TrafficMapActivity.this, marker,
									weiboItem);
							
							mMapView.getOverlays().add(itemOverlay);
						}

					}
				} catch (Exception ex) {
					// Any parse failure stops the loop. Markers added before the failing point
					// stay on the map.
					ex.printStackTrace();
					Toast.makeText(TrafficMapActivity.this, "网络不给力呀，下载路况信息失败", Toast.LENGTH_SHORT).show();
				}

			}

			// Runs whether parsing succeeded, failed or was skipped.
			pbLoading.setVisibility(View.INVISIBLE);
			buttonRefresh.setEnabled(true);
		}

	}

	/**
	 * An itemized overlay holding exactly one marker, which opens the details screen for its
	 * report when tapped.
	 */
	private class TrafficOverlayItemT extends ItemizedOverlay<OverlayItem> {
		private Context mContext;
		private OverlayItem mOverlayItem;
		private WeiboActivity.WeiboItem mWeiboItem;

		public TrafficOverlayItemT(Context context, Drawable marker,
				WeiboActivity.WeiboItem weiboItem) {
			// boundCenterBottom anchors the marker image at its bottom centre, so the icon's tip
			// sits on the point.
			super(boundCenterBottom(marker));
			mContext = context;
			mWeiboItem = weiboItem;
			// Repeats the coordinate check from onPostExecute, so in the shown use mOverlayItem is
			// always built. Degrees are converted to E6 and truncated, so "31.2304" becomes
			// 31230400.
			if (mWeiboItem == null || TextUtils.isEmpty(mWeiboItem.getLatitude().trim()))
				;
			else if (Double.parseDouble(mWeiboItem.getLatitude().trim()) == 0)
				;
			else if (TextUtils.isEmpty(mWeiboItem.getLongitude().trim()))
				;
			else if (Double.parseDouble(mWeiboItem.getLongitude().trim()) == 0)
				;
			else {
				mOverlayItem = new OverlayItem(
						new GeoPoint((int) (Double.parseDouble(mWeiboItem
								.getLatitude().trim()) * 1E6),
								(int) (Double.parseDouble(mWeiboItem
										.getLongitude().trim()) * 1E6)),
										mWeiboItem.getTID(), "");
				populate();
			}

		}

		/**
		 * Only index 0 is ever requested, because size is fixed at 1.
		 */
		@Override
		protected OverlayItem createItem(int i) {
			return mOverlayItem;
		}

		@Override
		public int size() {
			return 1;
		}

		/**
		 * Passes the report to WeiboDetailsActivity as the "WEIBO_ITEM" parcelable and consumes
		 * the tap.
		 */
		@Override
		protected boolean onTap(int id) {
			Intent intent = new Intent(mContext, WeiboDetailsActivity.class);
			Bundle data = new Bundle();
			data.putParcelable("WEIBO_ITEM", mWeiboItem);
			intent.putExtras(data);
			mContext.startActivity(intent);
			return true;
		}

	}
}
