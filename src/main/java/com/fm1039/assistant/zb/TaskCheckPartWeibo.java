/*
 * Runs the same per-tag new-post check as TaskCheckNewWeibo and writes the count into the main
 * activity's textWeiboPart entry chosen by the index given to the constructor. It sets no RUNNING
 * flag, so several instances, one per index, can run at once. A zero count clears the text, and
 * unlike the traffic badge, the count is shown in full without a "99+" cap.
 */
package com.fm1039.assistant.zb;

import android.os.AsyncTask;

import com.bramelia.MmsPlayerActivity;

public class TaskCheckPartWeibo extends AsyncTask<String, Void, String> {

	private String tag;
	private int index;
	
	/**
	 * The index must be within the bounds of textWeiboPart, since it is used unchecked in
	 * onPostExecute.
	 */
	public TaskCheckPartWeibo(int index) {

		this.index = index;
		
	}

	@Override
	protected String doInBackground(String... params) {

		tag = params[0];
		String tid = TaskCheckNewWeibo.LastVisitWeiboByTag.getLastTID(tag);

		return Api.getWeiboCheck(tag, tid);

	}

	@Override
	protected void onPostExecute(String result) {

		if (result != null && result.trim().length() > 0) {

			int count = 0;

			// Same rule as TaskCheckNewWeibo: with no stored id ("-1"), the count is the second
			// comma-separated field of the reply; otherwise the whole reply is the count.
			if (Integer.valueOf(TaskCheckNewWeibo.LastVisitWeiboByTag.getLastTID(tag)) == -1) {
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

				MmsPlayerActivity.INSTANCE.textWeiboPart[index].setText("");

			} else {

				MmsPlayerActivity.INSTANCE.textWeiboPart[index].setText(String.valueOf(count));

			}
		}

	}

}
