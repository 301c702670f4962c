/*
 * Loads weather for the first execute argument in the background while hiding the refresh button,
 * showing a progress bar and disabling the list button. It then fills the today, tomorrow and
 * day-after widgets. An empty response falls back to WeatherManager's stored content and date. A
 * successful parse saves the content again with its update label. The finally block restores the
 * controls whatever happens.
 */
package com.fm1039.assistant.zb;

import android.content.Context;
import android.os.AsyncTask;
import android.text.format.DateFormat;
import android.view.View;

import com.bramelia.MmsPlayerActivity;

import java.util.Calendar;
import java.util.Date;

import org.json.JSONException;
import org.json.JSONObject;

public class TaskLoadWeather extends AsyncTask<String, Void, String[]> {

	protected Context context;

	public TaskLoadWeather(Context context) {
		this.context = context;
	}

	@Override
	protected void onPreExecute() {
		MmsPlayerActivity main=(MmsPlayerActivity)this.context;
		main.buttonReportWeatherRefresh.setVisibility(View.GONE);
		main.pbReportWeatherRefresh.setVisibility(View.VISIBLE);
		main.buttonReportToList.setEnabled(false);
	}

	@Override
	protected String[] doInBackground(String... params) {
		return new String[]{Api.getWeather(params[0]),Api.getXX() };
	}

	@Override
	protected void onPostExecute(String[] result) {
		MmsPlayerActivity main=(MmsPlayerActivity)this.context;
		Date today = new Date();
		// The label defaults to today's date and is replaced by the stored date when the cached
		// content is used.
		String update = DateFormat.format("更新时间 yyyy-MM-dd", today).toString();
		WeatherManager manager=WeatherManager.getInstance(this.context);
		if( result[0].trim().length()==0 ) {
			result[0]=manager.getContent();
			update=manager.getDate();
		}
		
		try {
			final JSONObject response = new JSONObject(result[0]);
			if( response.getBoolean("status") ) {
				Calendar cal = Calendar.getInstance();
				cal.setTime(today);
				// Before noon the img1, img3 and img5 codes are used, and after noon img2, img4
				// and img6.
				int am=cal.get(Calendar.AM_PM);
				JSONObject info=response.getJSONObject("weatherinfo");
				// Saved with the label computed above, so reused cached content keeps its original
				// date.
				WeatherManager.getInstance(this.context).save(result[0],null, update);
				int no = Integer.valueOf(info.getString( am==Calendar.AM ? "img1":"img2"));
				// When the chosen code is 99, the earlier code is used instead, with values above
				// 32 set to 0. For example, PM with img2 "99" and img1 "3" shows WEATHER_ICONS[4].
				if( no==99 ) {
					no=Integer.valueOf(info.getString("img1"));
					if( no>32 ) no=0;
				}

				// WEATHER_ICONS is indexed at code + 1, so code 0 maps to entry 1.
				main.imageReportWeatherToday.setBackgroundResource(Constant.WEATHER_ICONS[no + 1]);
				main.textReportWeatherTodayDate.setText(String.format("%s  %s",
						DateFormat.format("yyyy.M.d", today),
						Constant.WEEKS[cal.get(Calendar.DAY_OF_WEEK) - 1]));
				main.textReportWeatherTodayContent.setText(String.format(
						"%s\n%s", info.getString("weather1"),
						info.getString("temp1")));
				main.textReportTodayXC.setText(String.format("今日：%s洗车",info.getString("index_xc")));

				no = Integer.valueOf(info.getString( am==Calendar.AM ? "img3":"img4"));
				if( no==99 ) {
					no=Integer.valueOf(info.getString("img3"));
					if( no>32 ) no=0;
				}

				main.imageReportWeatherTomorrow.setBackgroundResource(Constant.WEATHER_ICONS[no + 1]);
				main.textReportWeatherTomorrowContent.setText(String.format(
						"明天\n%s", info.getString("temp2")));
				no = Integer.valueOf(info.getString( am==Calendar.AM ? "img5":"img6"));
				if( no==99 ) {
					no=Integer.valueOf(info.getString("img5"));
					if( no>32 ) no=0;
				}

				main.imageReportWeatherAfterTomorrow.setBackgroundResource(Constant.WEATHER_ICONS[no + 1]);
				main.textReportWeatherAfterTomorrowContent.setText(String.format(
						"后天\n%s", info.getString("temp3")));
			}
		} catch (JSONException e) {
			e.printStackTrace();
		} finally {
			// Runs even when parsing throws, so the refresh button, the progress bar, the update
			// label and the list button are always restored.
			main.buttonReportWeatherRefresh.setVisibility(View.VISIBLE);
			main.pbReportWeatherRefresh.setVisibility(View.GONE);
			main.textReportWeatherRefresh.setText(update);
			main.buttonReportToList.setEnabled(true);
		}
	}
}
