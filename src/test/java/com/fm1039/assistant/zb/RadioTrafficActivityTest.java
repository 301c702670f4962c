/*
 * Checks how the radio traffic list merges new reports with the ones cached for the day. Before
 * launch, a preference file marked with today's day holds two cached reports, one two hours old
 * and one 25 hours old. The main screen then polls for new reports and shows their count on its
 * badge button. Opening the list must show new items first, then only the cached ones under a day
 * old, and clear the badge. A refresh with nothing new must rebuild the same list.
 */
package com.fm1039.assistant.zb;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.widget.Button;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.bramelia.Host;
import com.bramelia.MmsPlayerActivity;
import com.fm1039.assistant.wz.R;

import java.net.URLEncoder;
import java.text.SimpleDateFormat;
import java.util.Date;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class RadioTrafficActivityTest {

	/**
	 * Builds a cached entry in the stored layout: URL-encoded content, `lkid` fixed at 0, and an
	 * `addtime` that many hours before now, formatted to the second.
	 */
	private static JSONObject cached(String content, int hoursAgo) throws Exception {
		return new JSONObject().put("lkid", 0).put("content", URLEncoder.encode(content, "UTF-8")).put("addtime",
				new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date(System.currentTimeMillis() - hoursAgo * 3600000L)));
	}

	/**
	 * Reads an inflated child, so `populateItems` must have run before any position is asked for.
	 */
	private static String row(ListView list, int position, int id) {
		return ((TextView) list.getChildAt(position).findViewById(id)).getText().toString();
	}

	@Test
	public void newItemsComeFirstThenCachedOnesUnderADayAndTheBadgeClears() throws Exception {
		// Visited today before: one report of two hours ago and one of yesterday are kept.
		RuntimeEnvironment.getApplication().getSharedPreferences("last_visit_radio_traffic_lyg", 0).edit()
				.putString("day", TaskCheckNewRadioTraffic.LastVisitRadioTraffic.getDay())
				.putString("data", new JSONArray().put(cached("学院路早上积水", 2)).put(cached("昨天的旧路况", 25)).toString())
				.commit();
		MmsPlayerActivity main = Host.launch();
		Button badge = (Button) main.findViewById(R.id.button_show_radio);
		// Each poll advances 500 ms so the background check can post its count; three new reports
		// plus the two-hour-old cached one make the four rows checked below, and the 25-hour-old
		// one is dropped.
		Host.waitFor("the badge", () -> {
			Host.pass(500);
			return "3".equals(badge.getText().toString());
		});
		badge.performClick();
		RadioTrafficActivity radio = Host.next(main);
		ListView list = (ListView) radio.findViewById(R.id.list_radio_traffic);
		Host.waitFor("the list", () -> list.getAdapter() != null);
		shadowOf(list).populateItems();
		assertEquals(4, list.getCount());
		assertEquals("车站大道与人民路口事故，已处理完毕", row(list, 0, R.id.text_radio_traffic_item_content));
		assertEquals("市区温州大道东向西车多缓行", row(list, 2, R.id.text_radio_traffic_item_content));
		assertEquals("学院路早上积水", row(list, 3, R.id.text_radio_traffic_item_content));
		// Only the label prefix is compared, because the time after it depends on when the test
		// runs.
		assertEquals("发布时间：", row(list, 3, R.id.text_radio_traffic_item_time).substring(0, 5));
		Host.waitFor("the badge to clear", () -> {
			Host.pass(500);
			return badge.getText().length() == 0;
		});

		// Nothing new since: refresh shows the same reports, now all from the cache.
		ListAdapter before = list.getAdapter();
		radio.findViewById(R.id.button_refresh_rect).performClick();
		Host.waitFor("the reload", () -> list.getAdapter() != before);
		// Still four rows: the three reports just shown are now cached alongside the older one.
		assertEquals(4, list.getCount());
	}
}
