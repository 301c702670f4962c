/*
 * Keeps the program schedule cached in SharedPreferences and downloads the full list only when the
 * server's version string differs from the stored one. The background step touches only the
 * network and preferences. onPostExecute then builds today's programs from the cache and gives
 * them to MmsPlayerActivity. Because it always reads the cache, the last stored schedule is still
 * shown when a download is skipped or fails.
 */
package com.fm1039.assistant.zb;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.view.View;

import com.bramelia.MmsPlayerActivity;

import java.net.URLDecoder;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.TimeZone;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class TaskLoadProgram extends AsyncTask<Void, Void, Void> {

	private static final String FILE_PROGRAM_LIST = "program_list";
	private static final String KEY_VERSION = "version";
	private static final String KEY_PROGRAM = "list_zb";

	private Context context;

	public TaskLoadProgram(Context context) {
		this.context = context;
	}

	@Override
	protected void onPreExecute() {
		MmsPlayerActivity main = (MmsPlayerActivity) this.context;
		main.pbProgram.setVisibility(View.VISIBLE);
	}

	@Override
	protected Void doInBackground(Void... params) {

		SharedPreferences shared = this.context.getSharedPreferences(
				FILE_PROGRAM_LIST, Context.MODE_PRIVATE);
		String oldVersion = shared.getString(KEY_VERSION, "");
		String newVersion = Api.getProgramVersion();

		// An empty version response skips the download and leaves the cache as it is.
		if (newVersion.trim().length() == 0)
			return null;

		try {
			JSONObject response = new JSONObject(newVersion);
			if (response.getBoolean("status")) {
				newVersion = response.getString("ver");
			} else {
				// An unavailable version becomes "", which still differs from a non-empty stored
				// version and so triggers a download.
				newVersion = "";
			}
		} catch (JSONException e) {
			newVersion = "";
			e.printStackTrace();
		}

		if (!oldVersion.equalsIgnoreCase(newVersion)) {
			String result = Api.getProgramList();
			// An empty list response leaves both keys untouched, so the stored version and list
			// stay paired.
			if (result.trim().length() == 0)
				return null;
			shared = this.context.getSharedPreferences(FILE_PROGRAM_LIST,
					Context.MODE_PRIVATE);
			SharedPreferences.Editor editor = shared.edit();
			// The version and the list are written in a single commit.
			editor.putString(KEY_VERSION, newVersion);
			editor.putString(KEY_PROGRAM, result);
			editor.commit();
		}

		return null;
	}

	@Override
	protected void onPostExecute(Void result) {

		ArrayList<Program> arraylistProgram = new ArrayList<Program>();

		String program = this.context.getSharedPreferences(FILE_PROGRAM_LIST,
				Context.MODE_PRIVATE).getString(KEY_PROGRAM, "");

		if (program.trim().length() > 0) {
			try {
				JSONObject response = new JSONObject(program);
				if (response.getBoolean("status")) {

					Calendar day = Calendar.getInstance();
					// The weekday is computed in UTC+8 whatever the device zone is. DAY_OF_WEEK
					// runs from 1 (Sunday) to 7, so iDay runs from 0 to 6.
					day.setTimeZone(TimeZone.getTimeZone("GMT+08:00"));
					day.setTime(new Date());
					int iDay = day.get(Calendar.DAY_OF_WEEK) - 1;

					JSONArray programArray = response
							.getJSONArray("streamList");
					for (int i = 0; i < programArray.length(); i++) {
						JSONObject jsonProgram = programArray.getJSONObject(i);
						// "day" holds one flag per weekday, starting with Sunday; for example,
						// "0111110" with iDay 1 (Monday) includes the program.
						if (jsonProgram.getString("day").charAt(iDay) == '1') {
							Program p = new Program(jsonProgram.getString("id"),
									URLDecoder.decode(jsonProgram
											.getString("programName")),
									jsonProgram.getString("url"), 
									jsonProgram.getString("starttime"),
									jsonProgram.getString("endtime"), 
									URLDecoder.decode(jsonProgram.getString("jieshao")));
							arraylistProgram.add(p);
						}
					}
				}
			} catch (JSONException e) {
				// One malformed entry discards the whole list, so the activity gets an empty
				// schedule rather than a partial one.
				arraylistProgram.clear();
				e.printStackTrace();
			}
		}

		MmsPlayerActivity main = (MmsPlayerActivity) this.context;
		// The UI list is replaced even when empty, and refreshProgram runs after the adapter has
		// been notified.
		main.arraylistProgram.clear();
		main.arraylistProgram.addAll(arraylistProgram);
		main.adapterProgram.notifyDataSetChanged();
		main.refreshProgram();
		main.pbProgram.setVisibility(View.INVISIBLE);
	}
}
