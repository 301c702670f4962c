/*
 * Opens the six-day forecast from the main screen's weather button once the main screen has loaded
 * today's weather. Each row is checked against the same Api.getWeather response for city code
 * 101210701. Row i is built from date_y plus i days, a weekday name, and the response's weather
 * and temp fields numbered i+1. Refresh must install a new adapter that again has six rows.
 */
package com.fm1039.assistant.zb;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNotSame;

import android.view.View;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.bramelia.Host;
import com.bramelia.MmsPlayerActivity;
import com.fm1039.assistant.wz.R;

import java.time.LocalDate;
import java.time.format.DateTimeFormatter;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class WeatherActivityTest {

	@Test
	public void sixDaysOfTheCityAndRefresh() throws Exception {
		MmsPlayerActivity main = Host.launch();
		// The button is only tapped once it is enabled and today's text is filled, so the list
		// screen starts after the main screen has its data.
		Host.waitFor("the weather", () -> main.findViewById(R.id.button_report_weather_to_list).isEnabled()
				&& ((TextView) main.findViewById(R.id.text_report_weather_today_content)).length() > 0);
		main.findViewById(R.id.button_report_weather_to_list).performClick();
		WeatherActivity weather = Host.next(main);
		assertEquals("温州天气", ((TextView) weather.findViewById(R.id.text_top_content)).getText().toString());
		ListView list = (ListView) weather.findViewById(R.id.list_weather);
		Host.waitFor("the list", () -> list.getAdapter() != null);

		// The expected texts come from the same API call as the app's, so the test holds for
		// whatever forecast the response contains.
		JSONObject info = new JSONObject(Api.getWeather("101210701")).getJSONObject("weatherinfo");
		LocalDate first = LocalDate.parse(info.getString("date_y"), DateTimeFormatter.ofPattern("yyyy年M月d日"));
		ListAdapter rows = list.getAdapter();
		assertEquals(6, rows.getCount());
		for (int i = 0; i < 6; i++) {
			View row = rows.getView(i, null, list);
			LocalDate day = first.plusDays(i);
			// getDayOfWeek() runs Monday = 1 to Sunday = 7, so % 7 maps Sunday to index 0 of
			// Constant.WEEKS and Monday to 1. The date prints without zero padding, as yyyy.M.d,
			// followed by two spaces.
			assertEquals(day.format(DateTimeFormatter.ofPattern("yyyy.M.d")) + "  " + Constant.WEEKS[day.getDayOfWeek().getValue() % 7]
					+ "\n" + info.getString("weather" + (i + 1)) + "\n温度  " + info.getString("temp" + (i + 1)),
					((TextView) row.findViewById(R.id.text_weather_day_content)).getText().toString());
			assertNotNull(row.findViewById(R.id.image_weather_day_icon).getBackground());
		}

		weather.findViewById(R.id.button_refresh).performClick();
		// The refresh must replace the adapter object, not refill the old one, which assertNotSame
		// confirms.
		Host.waitFor("the refreshed list", () -> list.getAdapter() != rows);
		assertNotSame(rows, list.getAdapter());
		assertEquals(6, list.getAdapter().getCount());
	}
}
