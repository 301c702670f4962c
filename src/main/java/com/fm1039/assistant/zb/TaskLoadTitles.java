/*
 * Fetches section titles and overwrites entries 1 to 3 of MmsPlayerActivity.INSTANCE.titles with
 * the decoded participate, chat and radio values. Blank or absent values keep the existing title,
 * and any failure silently keeps all current titles.
 */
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
				// isNull is true both for a missing key and for JSON null, so either becomes ""
				// and is skipped below.
				String participate = response.isNull("participate") ? "" : response
						.getString("participate");
				String chat = response.isNull("chat") ? "" : response
						.getString("chat");
				String radio = response.isNull("radio") ? "" : response
						.getString("radio");
				if (participate.trim().length() > 0) {
					MmsPlayerActivity.INSTANCE.titles[1] = URLDecoder.decode(participate);
				}
				if (chat.trim().length() > 0) {
					MmsPlayerActivity.INSTANCE.titles[2] = URLDecoder.decode(chat);
				}
				if (radio.trim().length() > 0) {
					MmsPlayerActivity.INSTANCE.titles[3] = URLDecoder.decode(radio);
				}
			}
		} catch (Exception e) {
		}
	}

}
