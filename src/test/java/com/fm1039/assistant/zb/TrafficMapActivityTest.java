/*
 * Drives the traffic-map screen end to end under Robolectric, reaching it from the radio list or a
 * topic feed. It checks markers by road state, zoom, drag and recentre, and tapping a marker to
 * open its post. It also covers nearby-place search and driving routes, including route
 * replacement and swapping the two ends. The helpers share one flow: open the map, feed a GPS fix
 * through the shadow LocationManager, then wait for the draw output. Each check reads the
 * MapView's projection or the text description of a canvas it drew into, and input goes in as
 * synthetic touch events.
 */
package com.fm1039.assistant.zb;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Point;
import android.location.Location;
import android.location.LocationManager;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.baidu.mapapi.GeoPoint;
import com.baidu.mapapi.MapView;
import com.baidu.mapapi.PoiOverlay;
import com.baidu.mapapi.RouteOverlay;
import com.bramelia.Host;
import com.bramelia.MmsPlayerActivity;
import com.fm1039.assistant.wz.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class TrafficMapActivityTest {

	/**
	 * The reported jam's position in integer microdegrees, so 28000600 is 28.0006°. Both the
	 * marker-tap and the zoom checks measure against this point.
	 */
	private static final GeoPoint JAM = new GeoPoint(28000600, 120672200);

	/**
	 * Pushes a GPS fix through Robolectric's shadow LocationManager. Only listeners the app has
	 * already registered receive it, so callers send it after the screen that asks for a location
	 * has been started.
	 */
	private static void locate(double lat, double lng) {
		Location l = new Location(LocationManager.GPS_PROVIDER);
		l.setLatitude(lat);
		l.setLongitude(lng);
		l.setTime(System.currentTimeMillis());
		// The fix carries the current wall-clock time as its timestamp.
		shadowOf((LocationManager) RuntimeEnvironment.getApplication().getSystemService(Context.LOCATION_SERVICE))
				.simulateLocation(l);
	}

	/** The map from the radio-traffic list, with a fix at the given place. */
	private static TrafficMapActivity open(double lat, double lng) {
		// open() repeats the first test's navigation but sends the fix before the map activity is
		// taken. It then waits until at least one marker resource appears in the drawing, so
		// callers start from a populated map.
		MmsPlayerActivity main = Host.launch();
		main.findViewById(R.id.button_show_radio).performClick();
		Activity radio = Host.next(main);
		radio.findViewById(R.id.button_traffic_map).performClick();
		locate(lat, lng);
		TrafficMapActivity map = Host.next(radio);
		// Any marker counts here, because the match is on the common prefix of the numbered marker
		// resources.
		Host.waitFor("the markers", () -> drawn(map).contains("image_icon_map_point"));
		return map;
	}

	private static MapView mapView(Activity a) {
		return (MapView) a.findViewById(R.id.bmapsView);
	}

	/** What the map draws: the resources of its markers, with their places. */
	private static String drawn(Activity a) {
		// drawn() renders the MapView into an offscreen bitmap of its own size. It returns the
		// shadow canvas's description, which lists the drawn bitmaps by resource name, so tests
		// can assert on marker names as text.
		MapView map = mapView(a);
		Canvas canvas = new Canvas(Bitmap.createBitmap(map.getWidth(), map.getHeight(), Bitmap.Config.ARGB_8888));
		map.draw(canvas);
		return shadowOf(canvas).getDescription();
	}

	/**
	 * pixel() asks the map's current projection for a point's position, so the result changes with
	 * every zoom or pan.
	 */
	private static Point pixel(Activity a, GeoPoint p) {
		return mapView(a).getProjection().toPixels(p, null);
	}

	/**
	 * centre() uses integer division: a 481-pixel-wide map gives x = 240.
	 */
	private static Point centre(Activity a) {
		return new Point(mapView(a).getWidth() / 2, mapView(a).getHeight() / 2);
	}

	/**
	 * touch() sends down, move and up events 30 ms apart, all 8 pixels above the given point. The
	 * move and up events shift x by dx, so dx = 0 is a tap and a non-zero dx drags the map
	 * sideways by that many pixels.
	 */
	private static void touch(Activity a, Point at, int dx) {
		long t = SystemClock.uptimeMillis();
		MapView map = mapView(a);
		map.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, at.x, at.y - 8, 0));
		map.dispatchTouchEvent(MotionEvent.obtain(t, t + 30, MotionEvent.ACTION_MOVE, at.x + dx, at.y - 8, 0));
		map.dispatchTouchEvent(MotionEvent.obtain(t, t + 60, MotionEvent.ACTION_UP, at.x + dx, at.y - 8, 0));
	}

	/**
	 * text() casts the view to TextView, so a wrong id fails with a ClassCastException or a
	 * NullPointerException.
	 */
	private static String text(Activity a, int id) {
		return ((TextView) a.findViewById(id)).getText().toString();
	}

	@Test
	public void radioTrafficMapShowsReportsByStateAroundTheFixAndAMarkerOpensThePost() {
		MmsPlayerActivity main = Host.launch();
		main.findViewById(R.id.button_show_radio).performClick();
		Activity radio = Host.next(main);
		radio.findViewById(R.id.button_traffic_map).performClick();
		TrafficMapActivity map = Host.next(radio);
		// The title shows which entry point opened the map. A refresh before any fix exists only
		// toasts that location is in progress.
		assertEquals("路况直播", text(map, R.id.text_top_content));
		map.findViewById(R.id.button_refresh).performClick();
		assertEquals("正在定位，请稍后", Host.toast());

		// A fix of 28.0020, 120.6700 becomes the GeoPoint 28002000, 120670000. The map must centre
		// exactly on it and draw markers of at least state 3 and state 1.
		locate(28.0020, 120.6700);
		Host.waitFor("the markers", () -> drawn(map).contains("image_icon_map_point_3"));
		GeoPoint fix = new GeoPoint(28002000, 120670000);
		assertEquals(centre(map), pixel(map, fix));
		assertTrue(drawn(map).contains("image_icon_map_point_1"));

		// far is the jam's horizontal pixel distance from centre. Zooming out one step should
		// halve it, within 1 pixel, so a distance of 200 becomes about 100.
		int far = pixel(map, JAM).x - centre(map).x;
		map.findViewById(R.id.button_map_small).performClick();
		assertEquals(far / 2.0, pixel(map, JAM).x - centre(map).x, 1);
		// This zooms back in before dragging. A 120-pixel drag from the centre must carry the fix
		// 120 pixels to the right, within 2 pixels, and the centre button must put it back
		// exactly.
		map.findViewById(R.id.button_map_big).performClick();
		touch(map, centre(map), 120);
		assertEquals(centre(map).x + 120, pixel(map, fix).x, 2);
		map.findViewById(R.id.button_map_centre).performClick();
		assertEquals(centre(map), pixel(map, fix));

		// Tapping the jam's marker starts the details screen. The parcelled item's road state must
		// be the congested one.
		touch(map, pixel(map, JAM), 0);
		Intent details = shadowOf(map).getNextStartedActivity();
		assertEquals(WeiboDetailsActivity.class.getName(), details.getComponent().getClassName());
		assertEquals("拥堵", ((WeiboActivity.WeiboItem) details.getParcelableExtra("WEIBO_ITEM")).getLK1());
	}

	@Test
	public void feedMapShowsThatTopicsReportsOnly() {
		MmsPlayerActivity main = Host.launch();
		main.findViewById(R.id.bt_rep_break_rules).performClick();
		WeiboActivity feed = Host.next(main);
		feed.findViewById(R.id.button_traffic_map).performClick();
		locate(28.0100, 120.6550);
		TrafficMapActivity map = Host.next(feed);
		assertEquals("我要曝光", text(map, R.id.text_top_content));
		Host.waitFor("the marker", () -> drawn(map).contains("image_icon_map_point"));
		String drawn = drawn(map);
		// Splitting on the resource name and subtracting one counts its occurrences in the draw
		// description.
		assertEquals(drawn, 1, drawn.split("image_icon_map_point_4").length - 1);
		assertFalse(drawn, drawn.contains("image_icon_map_point_3"));
	}

	@Test
	public void nearbyPlacePopupPlansADrivingRouteToIt() {
		TrafficMapActivity map = open(28.0050, 120.6650);
		// This opens the nearby panel and picks the second category of public place. It then waits
		// until a PoiOverlay is added to the map.
		map.findViewById(R.id.button_traffic_map_nearby).performClick();
		map.findViewById(R.id.bt_map_public_place_02).performClick();
		Host.waitFor("the stations", () -> mapView(map).getOverlays().stream().anyMatch(o -> o instanceof PoiOverlay));

		// The tapped station sits at 28.0105, 120.6603. Tapping it toasts its name, and the go
		// button plans a route whose distance is shown in metres.
		touch(map, pixel(map, new GeoPoint(28010500, 120660300)), 0);
		assertEquals("解放路加油站", Host.toast());
		map.findViewById(R.id.bt_map_pop_loc_go).performClick();
		Host.waitFor("the route", () -> text(map, R.id.tv_road_car_look_space).length() > 0);
		assertEquals("解放路加油站", text(map, R.id.tv_road_car_look_name));
		assertEquals("温州 鹿城区解放路88号", text(map, R.id.tv_road_car_look_address));
		int metres = Integer.parseInt(text(map, R.id.tv_road_car_look_space));
		// The route from the fix at 28.0050, 120.6650 must be between 600 and 1200 metres long.
		// The assert message carries the actual value.
		assertTrue(String.valueOf(metres), metres > 600 && metres < 1200);
	}

	@Test
	public void aPlaceWithNoRouteToItListsNoSteps() {
		// The fix is placed exactly on the station that is tapped below, so a route to it has no
		// steps. The summary still becomes visible, but its step list is empty.
		TrafficMapActivity map = open(28.0105, 120.6603);
		map.findViewById(R.id.button_traffic_map_nearby).performClick();
		map.findViewById(R.id.bt_map_public_place_02).performClick();
		Host.waitFor("the stations", () -> mapView(map).getOverlays().stream().anyMatch(o -> o instanceof PoiOverlay));
		touch(map, pixel(map, new GeoPoint(28010500, 120660300)), 0);
		map.findViewById(R.id.bt_map_pop_loc_go).performClick();
		Host.waitFor("the answer", () -> map.findViewById(R.id.rl_road_car_look).getVisibility() == View.VISIBLE);
		map.findViewById(R.id.rl_road_car_look).performClick();
		assertEquals(0, ((ListView) map.findViewById(R.id.lv_road_car_list)).getCount());
	}

	@Test
	public void routeFromMyLocationToATypedAddressListsStepsThatMoveTheMap() {
		TrafficMapActivity map = open(28.0050, 120.6650);
		map.findViewById(R.id.button_traffic_map_roadline).performClick();
		EditText start = (EditText) map.findViewById(R.id.et_map_road_start);
		EditText end = (EditText) map.findViewById(R.id.et_map_road_end);
		// The start field is prefilled with the phrase for the user's own location. Clearing it
		// and searching toasts that both ends are required, and equal ends toast that they are the
		// same.
		assertEquals("我的位置", start.getText().toString());
		map.findViewById(R.id.iv_map_road_start_del).performClick();
		map.findViewById(R.id.button_map_road_srarch).performClick();
		assertEquals("请完整填写起始位置", Host.toast());
		start.setText("我的位置");
		end.setText("我的位置");
		map.findViewById(R.id.button_map_road_srarch).performClick();
		assertEquals("起始位置相同了", Host.toast());

		// Typing into the end field fills the suggestion list asynchronously. The first
		// suggestion's address text is then picked.
		end.setText("江心屿");
		ListView suggestions = (ListView) map.findViewById(R.id.lv_map_road_car_to);
		Host.waitFor("the suggestions", () -> suggestions.getAdapter() != null);
		shadowOf(suggestions).populateItems();
		assertEquals("温州 江心屿景点", ((TextView) suggestions.getChildAt(0).findViewById(R.id.tv_from_address)).getText());
		shadowOf(suggestions).performItemClick(0);
		// The swap button exchanges the two fields. Pressing it twice restores the original order
		// before the search.
		map.findViewById(R.id.imagebutton_map_roadname_change).performClick();
		assertEquals("温州 江心屿景点", start.getText().toString());
		assertEquals("我的位置", end.getText().toString());
		map.findViewById(R.id.imagebutton_map_roadname_change).performClick();
		Host.waitFor("the place search", () -> true);
		map.findViewById(R.id.button_map_road_srarch).performClick();
		Host.waitFor("the route", () -> text(map, R.id.tv_road_car_look_space).length() > 0);
		// The route to the picked place must exceed 2000 metres.
		assertTrue(Integer.parseInt(text(map, R.id.tv_road_car_look_space)) > 2000);

		// Opening the summary lists the route's three steps, numbered from 1. Clicking the third
		// step centres the map on that step's point.
		map.findViewById(R.id.rl_road_car_look).performClick();
		ListView steps = (ListView) map.findViewById(R.id.lv_road_car_list);
		shadowOf(steps).populateItems();
		assertEquals(3, steps.getCount());
		assertTrue(((TextView) steps.getChildAt(0).findViewById(R.id.tv_from_address)).getText().toString()
				.startsWith("1  从起点向"));
		shadowOf(steps).performItemClick(2);
		assertEquals(centre(map), pixel(map, new GeoPoint(28028100, 120650500)));
	}

	/** Types into an address field and picks the first suggestion. */
	private static void choose(TrafficMapActivity map, EditText field, String typed) {
		field.setText(typed);
		ListView suggestions = (ListView) map.findViewById(R.id.lv_map_road_car_to);
		Host.waitFor("the suggestions", () -> suggestions.getAdapter() != null
				&& suggestions.getAdapter().getItem(0).toString().contains(typed));
		shadowOf(suggestions).populateItems();
		shadowOf(suggestions).performItemClick(0);
	}

	@Test
	public void anotherDestinationReplacesTheRouteAndSwapReversesIt() {
		TrafficMapActivity map = open(28.0050, 120.6650);
		map.findViewById(R.id.button_traffic_map_roadline).performClick();
		EditText end = (EditText) map.findViewById(R.id.et_map_road_end);
		// The second destination must change the shown distance. The map must then hold exactly
		// one RouteOverlay, so the earlier route is removed rather than stacked.
		choose(map, end, "江心屿");
		map.findViewById(R.id.button_map_road_srarch).performClick();
		Host.waitFor("the route", () -> text(map, R.id.tv_road_car_look_space).length() > 0);
		String first = text(map, R.id.tv_road_car_look_space);
		choose(map, end, "五马街停车场");
		Host.waitFor("the second route", () -> !first.equals(text(map, R.id.tv_road_car_look_space)));
		assertEquals(1, mapView(map).getOverlays().stream().filter(o -> o instanceof RouteOverlay).count());

		// After the swap the route starts at the chosen place and ends at the fix. Its first step
		// heads east from the start.
		map.findViewById(R.id.imagebutton_map_roadname_change).performClick();
		map.findViewById(R.id.button_map_road_srarch).performClick();
		Host.pass(10);
		map.findViewById(R.id.rl_road_car_look).performClick();
		ListView steps = (ListView) map.findViewById(R.id.lv_road_car_list);
		shadowOf(steps).populateItems();
		assertTrue(((TextView) steps.getChildAt(0).findViewById(R.id.tv_from_address)).getText().toString()
				.startsWith("1  从起点向东"));
		shadowOf(steps).performItemClick(2);
		// The third step of the reversed route centres on 28005000, 120665000, which is the fix
		// given to open().
		assertEquals(centre(map), pixel(map, new GeoPoint(28005000, 120665000)));
	}
}
