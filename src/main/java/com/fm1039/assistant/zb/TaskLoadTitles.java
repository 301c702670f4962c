package com.fm1039.assistant.zb;

import android.os.AsyncTask;

import com.bramelia.MmsPlayerActivity;

import java.net.URLDecoder;

import org.json.JSONObject;

public class TaskLoadTitles extends AsyncTask<Void, Void, String> {

	@Override
	protected String doInBackground(Void... params) {
		return Api.getTitles();
	}

	@Override
	protected void onPostExecute(String result) {
		try {
			JSONObject response = new JSONObject(result);
			if (response.getBoolean("status")) {
				String s1 = response.isNull("participate") ? "" : response
						.getString("participate");
				String s2 = response.isNull("chat") ? "" : response
						.getString("chat");
				String s3 = response.isNull("radio") ? "" : response
						.getString("radio");
				if (s1.trim().length() > 0) {
					MmsPlayerActivity.INSTANCE.titles[1] = URLDecoder.decode(s1);
				}
				if (s2.trim().length() > 0) {
					MmsPlayerActivity.INSTANCE.titles[2] = URLDecoder.decode(s2);
				}
				if (s3.trim().length() > 0) {
					MmsPlayerActivity.INSTANCE.titles[3] = URLDecoder.decode(s3);
				}
			}
		} catch (Exception e) {
		}
	}

}
