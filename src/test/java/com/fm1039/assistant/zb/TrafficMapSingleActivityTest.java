/*
 * Tests the single-report map, which shows one post's position. One test follows the UI: it opens
 * the map from a feed's map thumbnail, checks that the report is centred with its state marker,
 * and taps the marker to open the post's details. The other builds the activity directly from a
 * parcelled item the map cannot place, and expects a toast and no marker.
 */
package com.fm1039.assistant.zb;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Point;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.widget.Button;
import android.widget.ListView;

import com.baidu.mapapi.GeoPoint;
import com.baidu.mapapi.MapView;
import com.bramelia.Host;
import com.bramelia.MmsPlayerActivity;
import com.fm1039.assistant.wz.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class TrafficMapSingleActivityTest {

	/** What the map draws: the resources of its markers. */
	private static String drawn(MapView map) {
		// This renders the MapView into a bitmap of its size and returns the shadow canvas's
		// description, which names the drawn bitmap resources.
		Canvas canvas = new Canvas(Bitmap.createBitmap(map.getWidth(), map.getHeight(), Bitmap.Config.ARGB_8888));
		map.draw(canvas);
		return shadowOf(canvas).getDescription();
	}

	@Test
	public void thumbnailOfAReportShowsItsMarkerByRoadStateAndOpensThePost() {
		// Tab 1 holds the topic buttons. The test waits until the first button's label is loaded,
		// because a long press before then could open another topic's feed.
		MmsPlayerActivity main = Host.launch();
		// the 路况直播 topic's feed, from a long press on its button
		main.getTabHost().setCurrentTab(1);
		Button topic = (Button) main.findViewById(R.id.button_part_topic_01);
		Host.waitFor("the topics", () -> topic.getText().toString().equals("路况直播"));
		topic.performLongClick();
		WeiboActivity feed = Host.next(main);
		ListView list = (ListView) feed.findViewById(R.id.list_weibo);
		// More than two rows are needed, since the second post is used. populateItems makes
		// Robolectric lay out the rows so getChildAt returns them.
		Host.waitFor("the feed", () -> list.getCount() > 2);
		shadowOf(list).populateItems();
		// 路况王's jam report at the station: the second post of the feed
		list.getChildAt(1).findViewById(R.id.image_weibo_map_pic).performClick();
		TrafficMapSingleActivity single = Host.next(feed);
		MapView map = (MapView) single.findViewById(R.id.bmapsView);
		// The report's position in microdegrees, 28.0006° N and 120.6722° E. The map must put it
		// at the exact centre pixel of the view.
		GeoPoint report = new GeoPoint(28000600, 120672200);
		Point at = map.getProjection().toPixels(report, null);
		assertEquals(new Point(map.getWidth() / 2, map.getHeight() / 2), at);
		String drawn = drawn(map);
		assertTrue(drawn, drawn.contains("image_icon_map_point_3"));

		// A down and an up event 50 ms apart, 8 pixels above the marker's point, act as a tap. It
		// must start the details screen with the post as the WEIBO_ITEM extra.
		long t = SystemClock.uptimeMillis();
		map.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, at.x, at.y - 8, 0));
		map.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_UP, at.x, at.y - 8, 0));
		Intent details = shadowOf(single).getNextStartedActivity();
		assertEquals(WeiboDetailsActivity.class.getName(), details.getComponent().getClassName());
		WeiboActivity.WeiboItem item = details.getParcelableExtra("WEIBO_ITEM");
		assertEquals("拥堵", item.getLK1());
	}

	@Test
	public void reportWithoutPositionToastsAndDrawsNoMarker() {
		// The item is built positionally and parcelled into the intent. The expected toast and the
		// missing marker depend on these fields leaving the report without a usable position.
		WeiboActivity.WeiboItem item = new WeiboActivity.WeiboItem("9", "1", "", "路况王", "刚刚", "堵车", "堵车", "", "",
				"来自网页", "0", "0", "", "http://api.map.baidu.com/staticimage", "", "", "3", "", "", "");
		Intent intent = new Intent(RuntimeEnvironment.getApplication(), TrafficMapSingleActivity.class);
		// setup() runs the activity through create, start and resume, so the toast is already
		// raised when it is read.
		TrafficMapSingleActivity single = Robolectric
				.buildActivity(TrafficMapSingleActivity.class, intent.putExtra("WEIBO_ITEM", item)).setup().get();
		assertEquals("位置未定位", Host.toast());
		assertFalse(drawn((MapView) single.findViewById(R.id.bmapsView)).contains("image_icon_map_point"));
	}
}
