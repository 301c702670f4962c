/*
 * Checks the weather panel on the main activity and the two-level city picker that changes it.
 * Expected texts are built from Api.getWeather for the same city id, so the panel is compared with
 * whatever that source returns rather than with fixed values. The flow launches with a stored
 * city, waits for the weather, refreshes it, backs out of the picker twice without a change, then
 * picks a province and a city and waits for the panel to switch.
 */
package com.fm1039.assistant.zb;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.view.KeyEvent;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.bramelia.Host;
import com.bramelia.MmsPlayerActivity;
import com.fm1039.assistant.wz.R;

import java.text.SimpleDateFormat;
import java.util.Date;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The weather panel of the traffic tab and the city picker that changes it. */
@RunWith(RobolectricTestRunner.class)
public class CityActivityTest {

	@Test
	public void thePanelShowsTheWeatherOfThePickedCity() throws Exception {
		// A phone on which 北京 was picked before.
		RuntimeEnvironment.getApplication().getSharedPreferences("city_def", 0).edit().putString("city", "101010100").commit();
		MmsPlayerActivity main = Host.launch();
		// The weather loads asynchronously; an empty today field means it has not arrived yet.
		Host.waitFor("the weather", () -> text(main, R.id.text_report_weather_today_content).length() > 0);
		assertEquals("北京", text(main, R.id.button_report_city));
		// The same "weatherinfo" object the panel reads supplies the expected strings: weather1
		// and temp1 for today, temp2 and temp3 for the next two days, and index_xc for the
		// car-wash line.
		JSONObject info = weather("101010100");
		assertEquals(info.getString("weather1") + "\n" + info.getString("temp1"), text(main, R.id.text_report_weather_today_content));
		assertEquals("明天\n" + info.getString("temp2"), text(main, R.id.text_report_weather_tomorrow_content));
		assertEquals("后天\n" + info.getString("temp3"), text(main, R.id.text_report_weather_after_tomorrow_content));
		assertEquals("今日：" + info.getString("index_xc") + "洗车", text(main, R.id.text_report_today_xc));
		assertEquals(View.VISIBLE, main.findViewById(R.id.text_report_today_xc).getVisibility());
		// The expected refresh line uses today's date in yyyy-MM-dd form, taken from the clock
		// when the assertion runs.
		assertEquals("更新时间 " + new SimpleDateFormat("yyyy-MM-dd").format(new Date()), text(main, R.id.text_report_weather_refresh));
		for (int id : new int[] { R.id.image_report_weather_today, R.id.image_report_weather_tomorrow, R.id.image_report_weather_after_tomorrow }) {
			assertNotNull(main.findViewById(id).getBackground());
		}

		// Refresh loads it again.
		((TextView) main.findViewById(R.id.text_report_weather_today_content)).setText("");
		main.findViewById(R.id.button_report_weather_refresh).performClick();
		Host.waitFor("the refresh", () -> text(main, R.id.text_report_weather_today_content).length() > 0);
		assertEquals(info.getString("weather1") + "\n" + info.getString("temp1"), text(main, R.id.text_report_weather_today_content));

		// Province, then city; back steps up to the provinces, then leaves.
		main.findViewById(R.id.button_report_city).performClick();
		CityActivity city = Host.next(main);
		ListView provinces = (ListView) city.findViewById(R.id.list_parent);
		ListView cities = (ListView) city.findViewById(R.id.list_child);
		// Rows are expected in this order, so row 0 is 浙江 in the clicks below.
		assertEquals("浙江 北京 上海", rows(provinces));
		shadowOf(provinces).performItemClick(0);
		assertEquals("温州 杭州 宁波", rows(cities));
		// The first back only swaps visibility from the city list to the province list, and the
		// screen stays open.
		city.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		assertEquals(View.VISIBLE, provinces.getVisibility());
		assertEquals(View.INVISIBLE, cities.getVisibility());
		// The second back finishes the picker with RESULT_CANCELED, so the panel keeps 北京.
		city.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		assertTrue(city.isFinishing());
		assertEquals(Activity.RESULT_CANCELED, shadowOf(city).getResultCode());
		Host.result(city, main);
		assertEquals("北京", text(main, R.id.button_report_city));

		main.findViewById(R.id.button_report_city).performClick();
		city = Host.next(main);
		// Row 0 of the provinces (浙江) and then row 1 of its cities (杭州).
		shadowOf((ListView) city.findViewById(R.id.list_parent)).performItemClick(0);
		shadowOf((ListView) city.findViewById(R.id.list_child)).performItemClick(1);
		Host.result(city, main);
		assertEquals("杭州", text(main, R.id.button_report_city));
		JSONObject hangzhou = weather("101210101");
		// The wait compares exact text, because the panel still shows 北京's non-empty weather, so a
		// length check would pass at once.
		Host.waitFor("杭州's weather", () -> text(main, R.id.text_report_weather_today_content)
				.equals(hangzhou.optString("weather1") + "\n" + hangzhou.optString("temp1")));
		assertEquals("明天\n" + hangzhou.getString("temp2"), text(main, R.id.text_report_weather_tomorrow_content));
	}

	private static JSONObject weather(String cityId) throws Exception {
		return new JSONObject(Api.getWeather(cityId)).getJSONObject("weatherinfo");
	}

	private static String text(Activity a, int id) {
		return ((TextView) a.findViewById(id)).getText().toString();
	}

	/**
	 * Joins each row's text with single spaces, building every row through the adapter; every row
	 * view must be a TextView.
	 */
	private static String rows(ListView list) {
		StringBuilder b = new StringBuilder();
		for (int i = 0; i < list.getAdapter().getCount(); i++) {
			TextView row = (TextView) list.getAdapter().getView(i, null, list);
			b.append(i > 0 ? " " : "").append(row.getText());
		}
		return b.toString();
	}
}
