/*
 * Fetches the polling interval and, when status is true, stores its seconds as milliseconds in
 * MmsPlayerActivity.INTERVAL_WEIBO (for example, 30 becomes 30000); any failure keeps the previous
 * value.
 */
package com.fm1039.assistant.zb;

import android.os.AsyncTask;

import com.bramelia.MmsPlayerActivity;

import org.json.JSONObject;

public class TaskLoadPollingTime extends AsyncTask<Void, Void, String> {

	@Override
	protected String doInBackground(Void... params) {
		return Api.getPollingTime();
	}

	@Override
	protected void onPostExecute(String result) {
		try {
			JSONObject response = new JSONObject(result);
			if (response.getBoolean("status")) {
				MmsPlayerActivity.INTERVAL_WEIBO=response.getInt("time")*1000;
			}
		} catch (Exception e) {
		}
	}

}
