/*
 * Asks the server for the radio traffic count for the integer given to execute, then sets the
 * badge on the main activity's radio button. A count of zero or less, or a reply that cannot be
 * read, blanks the badge and shows the "none" background; otherwise the number, capped at "99+",
 * is shown with the "have" background. The static RUNNING flag is set before the request and
 * cleared when the result arrives, so callers can check it before starting another check. The
 * nested LastVisitRadioTraffic keeps the last seen id, a day stamp and a cached data string in one
 * preferences file.
 */
package com.fm1039.assistant.zb;

import android.content.SharedPreferences;
import android.os.AsyncTask;

import com.fm1039.assistant.wz.R;
import com.bramelia.MmsPlayerActivity;

import java.util.Calendar;
import java.util.TimeZone;

import org.json.JSONObject;

public class TaskCheckNewRadioTraffic extends AsyncTask<Integer, Void, String> {

	/**
	 * Read and written only through the synchronized accessors below, so the UI thread and other
	 * threads see a consistent value.
	 */
	private static boolean RUNNING = false;
	
	public static synchronized void setRunning(boolean value) {
		RUNNING = value;
	}
	
	public static synchronized boolean getRunning() {
		return RUNNING;
	}

	@Override
	protected void onPreExecute() {
		
		setRunning(true);
		
	}

	@Override
	protected String doInBackground(Integer... params) {
		// At least one argument must be passed to execute, or reading params[0] throws.
		return Api.getRadioTrafficCount(params[0]);
	}

	@Override
	protected void onPostExecute(String result) {

		setRunning(false);
		
		int count = 0;
		
		// A null or malformed reply, or a false status, leaves count at 0, which the branch below
		// shows as no new items.
		try {
			JSONObject object = new JSONObject(result);
			if (object.getBoolean("status")) {
				count = object.getInt("count");
			}
		} catch (Exception e) {}

		if (count <= 0) {
			
			MmsPlayerActivity.INSTANCE.buttonShowRadio.setText("");
			MmsPlayerActivity.INSTANCE.buttonShowRadio.setBackgroundResource(R.drawable.image_button_show_radio_none);
			
		} else {
			
			// Example: a count of 150 is shown as "99+", while a count of 7 is shown as "7".
			if (count > 99) {
				MmsPlayerActivity.INSTANCE.buttonShowRadio.setText("99+");
			} else {
				MmsPlayerActivity.INSTANCE.buttonShowRadio.setText(String.valueOf(count));
			}
			MmsPlayerActivity.INSTANCE.buttonShowRadio.setBackgroundResource(R.drawable.image_button_show_radio_have);
		}

	}

	public static class LastVisitRadioTraffic {

		private static final String FILE = "last_visit_radio_traffic_lyg";
		private static final String KEY = "maxid";
		private static final String KEY_DATA = "data";
		private static final String KEY_DAY = "day";

		/**
		 * Returns 0 when no id has been stored yet.
		 */
		public static int getLastID() {
			return MmsPlayerActivity.INSTANCE.getSharedPreferences(FILE, 0).getInt(
					KEY, 0);
		}

		public static void setLastID(int id) {
			SharedPreferences shared = MmsPlayerActivity.INSTANCE.getSharedPreferences(
					FILE, 0);
			SharedPreferences.Editor editor = shared.edit();
			editor.putInt(KEY, id);
			editor.commit();
		}
		
		public static String getDay() {
			
			// The day is always taken in the Asia/Shanghai time zone, whatever the device zone is.
			// Calendar.MONTH is zero-based, hence the +1, and %02d pads month and day so the
			// eight-character stamp can be compared as text with getLastDay.
			Calendar c = Calendar.getInstance(TimeZone.getTimeZone("Asia/Shanghai"));
			return String.format("%4d%02d%02d", c.get(Calendar.YEAR), c.get(Calendar.MONTH) + 1, c.get(Calendar.DAY_OF_MONTH));
			
		}
		
		public static String getLastDay() {
			
			// Empty until setLastDay is called, so on first run it never equals getDay().
			return MmsPlayerActivity.INSTANCE.getSharedPreferences(FILE, 0).getString(KEY_DAY, "");
			
		}
		
		public static void setLastDay(String day) {
			
			SharedPreferences shared = MmsPlayerActivity.INSTANCE.getSharedPreferences(FILE, 0);
			SharedPreferences.Editor editor = shared.edit();
			editor.putString(KEY_DAY, day);
			editor.commit();
			
		}
		
		public static String getData() {
			
			// Defaults to "[]", the same empty JSON array text that clearData writes.
			return MmsPlayerActivity.INSTANCE.getSharedPreferences(FILE, 0).getString(KEY_DATA, "[]");
			
		}
		
		public static void setData(String data) {
			
			SharedPreferences shared = MmsPlayerActivity.INSTANCE.getSharedPreferences(FILE, 0);
			SharedPreferences.Editor editor = shared.edit();
			editor.putString(KEY_DATA, data);
			editor.commit();
			
		}
		
		public static void clearData() {
			
			SharedPreferences shared = MmsPlayerActivity.INSTANCE.getSharedPreferences(FILE, 0);
			SharedPreferences.Editor editor = shared.edit();
			editor.putString(KEY_DATA, "[]");
			editor.commit();
			
		}
		
	}
}
