/*
 * Asks the server how many new posts exist for one tag since the last post id stored for that tag,
 * then shows the count on the main activity's traffic button. A stored id of "-1" (none) means the
 * reply is comma-separated with the count in its second field; otherwise the whole reply is the
 * count. No notification is posted; only the badge changes, capped at "99+". LastVisitWeiboByTag
 * holds the per-tag last id and is also read by TaskCheckPartWeibo.
 */
package com.fm1039.assistant.zb;

import android.content.SharedPreferences;
import android.os.AsyncTask;

import com.fm1039.assistant.wz.R;
import com.bramelia.MmsPlayerActivity;

public class TaskCheckNewWeibo extends AsyncTask<String, Void, String> {

	private static boolean RUNNING = false;
	
	public static synchronized void setRunning(boolean value) {
		RUNNING = value;
	}
	
	public static synchronized boolean getRunning() {
		return RUNNING;
	}
	
	private String tag;

	public TaskCheckNewWeibo() {

	}

	@Override
	protected void onPreExecute() {

		setRunning(true);

	}

	@Override
	protected String doInBackground(String... params) {

		// Stored so that onPostExecute can read the same tag's id again when choosing how to parse
		// the reply.
		tag = params[0];
		String tid = LastVisitWeiboByTag.getLastTID(tag);

		return Api.getWeiboCheck(tag, tid);

	}

	@Override
	protected void onPostExecute(String result) {

		setRunning(false);

		// A null or blank reply leaves the badge unchanged; a reply that cannot be parsed leaves
		// the count at 0, which blanks it.
		if (result != null && result.trim().length() > 0) {

			int count = 0;

			if (Integer.valueOf(LastVisitWeiboByTag.getLastTID(tag)) == -1) {
				String[] ss = result.trim().split(",");
				try {
					count = Integer.valueOf(ss[1]);
				} catch (Exception e) {
				}
			} else {
				try {
					count = Integer.valueOf(result.trim());
				} catch (Exception e) {
				}
			}

			if (count == 0) {

				MmsPlayerActivity.INSTANCE.buttonShowTraffic.setText("");
				MmsPlayerActivity.INSTANCE.buttonShowTraffic
						.setBackgroundResource(R.drawable.image_button_show_traffic_none);

			} else {

				if (count > 99) {
					MmsPlayerActivity.INSTANCE.buttonShowTraffic.setText("99+");
				} else {
					MmsPlayerActivity.INSTANCE.buttonShowTraffic.setText(String.valueOf(count));
				}
				MmsPlayerActivity.INSTANCE.buttonShowTraffic
						.setBackgroundResource(R.drawable.image_button_show_traffic_have);

			}
		}

	}

	/**
	 * Keyed by the tag text itself, so each tag has its own last id in one preferences file.
	 */
	static class LastVisitWeiboByTag {

		private static final String FILE = "last_visit_weibo";

		public static String getLastTID(String tag) {
			return MmsPlayerActivity.INSTANCE.getSharedPreferences(FILE, 0).getString(tag,
					"-1");
		}

		public static void setLastTID(String tag, String tid) {
			SharedPreferences shared = MmsPlayerActivity.INSTANCE.getSharedPreferences(FILE, 0);
			SharedPreferences.Editor editor = shared.edit();
			editor.putString(tag, tid);
			editor.commit();
		}

	}
	
}
