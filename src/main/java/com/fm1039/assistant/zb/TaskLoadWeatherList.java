/*
 * Shows a cancellable spinner while the inherited background load runs, then turns its two result
 * strings into a six-day forecast list on a WeatherActivity. Blank results are replaced by the
 * values cached in WeatherManager, and a response whose status is true is saved back to that
 * cache. Each day's date is the parsed start date plus one day per step, and the adapter is
 * installed whether parsing worked or not. The context must be a WeatherActivity, because
 * onPostExecute casts it.
 */
package com.fm1039.assistant.zb;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.text.format.DateFormat;
import android.view.KeyEvent;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.TimeZone;

import org.json.JSONObject;

final class TaskLoadWeatherList extends TaskLoadWeather implements
		DialogInterface.OnKeyListener {

	private ProgressDialog dialog;

	public TaskLoadWeatherList(Context context) {
		super(context);
	}

	@Override
	protected void onPreExecute() {
		// The back key is routed to onKey, which cancels the task so onCancelled dismisses this
		// dialog instead of onPostExecute.
		dialog = new ProgressDialog(context);
		dialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
		dialog.setMessage("正在刷新天气列表");
		dialog.setCancelable(true);
		dialog.setOnKeyListener(this);
		dialog.show();
	}

	@Override
	protected void onPostExecute(String[] result) {
		dialog.dismiss();

		WeatherActivity activity = (WeatherActivity) context;

		Date date = new Date();
		String update = DateFormat.format("更新时间 yyyy-MM-dd", date).toString();

		WeatherManager manager = WeatherManager.getInstance(context);
		// A blank first result means nothing new was fetched, so both the content and its stored
		// update label come from the cache and the label matches the data shown.
		if (result[0].trim().length() == 0) {
			result[0] = manager.getContent();
			update = manager.getDate();
		}

		if (result[1].trim().length() == 0) {
			result[1] = manager.getXX();
		}

		ArrayList<Weather> data = new ArrayList<Weather>();
		try {
			JSONObject resp = new JSONObject(result[0]);
			// A false status leaves data empty, and the finally block still installs an empty
			// adapter.
			if (resp.getBoolean("status")) {
				JSONObject jsonWeather = resp.getJSONObject("weatherinfo");
				// The save runs only after getJSONObject found weatherinfo, so the cache is never
				// overwritten by a response without it.
				WeatherManager.getInstance(context).save(result[0], result[1],
						update);

				// date_y is read in a fixed GMT+8 zone with a year, month and day pattern; a
				// mismatch throws and the list ends up empty.
				SimpleDateFormat sdf = new SimpleDateFormat("yyyy年M月d日");
				sdf.setTimeZone(TimeZone.getTimeZone("GMT+08:00"));

				date = sdf.parse(jsonWeather.getString("date_y"));
				// Day n uses weatherN, tempN and images 2n-1 and 2n, so day 1 takes img1 and img2
				// and day 6 takes img11 and img12.
				Weather weather1 = new Weather(date,
						jsonWeather.getString("weather1"),
						jsonWeather.getString("temp1"),
						jsonWeather.getString("img1"),
						jsonWeather.getString("img2"));
				date = addDay(date);

				Weather weather2 = new Weather(date,
						jsonWeather.getString("weather2"),
						jsonWeather.getString("temp2"),
						jsonWeather.getString("img3"),
						jsonWeather.getString("img4"));
				date = addDay(date);

				Weather weather3 = new Weather(date,
						jsonWeather.getString("weather3"),
						jsonWeather.getString("temp3"),
						jsonWeather.getString("img5"),
						jsonWeather.getString("img6"));
				date = addDay(date);

				Weather weather4 = new Weather(date,
						jsonWeather.getString("weather4"),
						jsonWeather.getString("temp4"),
						jsonWeather.getString("img7"),
						jsonWeather.getString("img8"));
				date = addDay(date);

				Weather weather5 = new Weather(date,
						jsonWeather.getString("weather5"),
						jsonWeather.getString("temp5"),
						jsonWeather.getString("img9"),
						jsonWeather.getString("img10"));
				date = addDay(date);

				Weather weather6 = new Weather(date,
						jsonWeather.getString("weather6"),
						jsonWeather.getString("temp6"),
						jsonWeather.getString("img11"),
						jsonWeather.getString("img12"));

				data.add(weather1);
				data.add(weather2);
				data.add(weather3);
				data.add(weather4);
				data.add(weather5);
				data.add(weather6);
			}
		} catch (Exception e) {
			// Any missing key or parse failure lands here, so the list shows no days at all.
			data.clear();
			e.printStackTrace();
		} finally {
			WeatherAdapter adapter = new WeatherAdapter(
					activity.getLayoutInflater(), data);
			activity.listWeather.setAdapter(adapter);
		}
	}

	/**
	 * Adds one calendar day in the default time zone, rolling over month ends, so Jan 31 becomes
	 * Feb 1.
	 */
	private Date addDay(Date date) {
		Calendar calendar = Calendar.getInstance();
		calendar.setTime(date);
		calendar.add(Calendar.DAY_OF_MONTH, 1);

		return calendar.getTime();
	}

	@Override
	protected void onCancelled() {
		dialog.dismiss();
	}

	@Override
	public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
		boolean handled = false;
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			cancel(true);
			handled = true;
		}

		return handled;
	}

}
