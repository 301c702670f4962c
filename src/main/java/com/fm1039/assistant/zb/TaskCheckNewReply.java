/*
 * Polls the server for new replies for the given name and password, posts a notification when the
 * count rises, and sets the reply badge on the main activity. The request sends the last reply id
 * stored for that name; "-1" means none is stored. In that case the reply is read as
 * comma-separated text whose second field is the count; otherwise the whole reply is the count.
 * The static oldCount limits notifications to increases, and the RUNNING flag brackets each
 * request.
 */
package com.fm1039.assistant.zb;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.AsyncTask;

import com.fm1039.assistant.wz.R;
import com.bramelia.MmsPlayerActivity;

final class TaskCheckNewReply extends AsyncTask<String, Void, String> {

	
	/**
	 * Kept separately from TaskCheckNewRemind's reply counter, so the two checks track increases
	 * independently.
	 */
	private static int oldCount = 0;
	private static boolean RUNNING = false;
	
	public static synchronized void setRunning(boolean value) {
		RUNNING = value;
	}
	
	public static synchronized boolean getRunning() {
		return RUNNING;
	}
	
	private Context context;
	private SharedPreferences sp;
	private String name;
	private String pass;

	public TaskCheckNewReply(Context context) {

		this.context = context;
		this.sp = context.getSharedPreferences("cnewconfig", 0);

	}

	@Override
	protected void onPreExecute() {
		
		setRunning(true);
		
	}

	@Override
	protected String doInBackground(String... params) {

		// execute must be given the name first and the password second; name is kept for
		// onPostExecute, which AsyncTask runs after this method returns.
		name = params[0];
		pass = params[1];
		return Api.getReplyCheck(name, pass,
				LastVisitReplyByName.getLastTID(name));

	}

	@Override
	protected void onPostExecute(String result) {

		setRunning(false);
		
		// A null or blank reply leaves both the notification and the badge untouched.
		if (result != null && result.trim().length() > 0) {
			
			int count = 0;
			
			// Example: with no stored id, a reply of "123,5" gives a count of 5; with a stored id,
			// a reply of "5" gives 5. A reply that cannot be parsed leaves the count at 0.
			if (Integer.valueOf(LastVisitReplyByName.getLastTID(name)) == -1) {
				String[] ss = result.trim().split(",");
				try {
					count = Integer.valueOf(ss[1]);
				} catch (Exception e) {}
			} else {
				try {
					count = Integer.valueOf(result.trim());
				} catch (Exception e) {}
			}
			
			// Lowering oldCount to a smaller server count, for example after replies are read,
			// lets a later rise trigger a notification again.
			oldCount = Math.min(oldCount, count);
			if (count > oldCount) {

				boolean isopenremind = sp.getBoolean("isopenremind", true);

				if (isopenremind) {//用户没有关闭时才提醒

					NotificationManager nm = (NotificationManager) context
							.getSystemService(Context.NOTIFICATION_SERVICE);
					Notification notification = new Notification(
							R.drawable.notification, "亲，您有" + count + "条新回复哦",
							System.currentTimeMillis());

					notification.flags = Notification.FLAG_AUTO_CANCEL;
					notification.sound = Uri
							.parse("content://settings/system/notification_sound");
					notification.icon = R.drawable.notification;
					
					Intent intent = new Intent(context, ReplyOfUserActivity.class);
					intent.putExtra("USER_MESSAGE", "USER_REPLY");
					PendingIntent contentIntent = PendingIntent.getActivity(context, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT);

					notification.setLatestEventInfo(context, "FM1039提醒您", "您有"
							+ count + "条新回复哦，点击查看新回复哦", contentIntent);

					nm.notify(0, notification);//声音+通知栏
					
					// Updated only when a notification is posted, so with reminders off oldCount
					// does not advance.
					oldCount = count;

				}
			}			

			// The badge is shown whether or not reminders are enabled.
			if (count == 0) {
				
				MmsPlayerActivity.INSTANCE.buttonShowReply.setText("");
				MmsPlayerActivity.INSTANCE.buttonShowReply.setBackgroundResource(R.drawable.image_button_show_reply_none);
				
			} else {
				
				if (count > 99) {
					MmsPlayerActivity.INSTANCE.buttonShowReply.setText("99+");
				} else {
					MmsPlayerActivity.INSTANCE.buttonShowReply.setText(String.valueOf(count));
				}
				MmsPlayerActivity.INSTANCE.buttonShowReply.setBackgroundResource(R.drawable.image_button_show_reply_have);
				
			}

		}

	}

	static class LastVisitReplyByName {

		private static final String FILE = "last_visit_reply";

		/**
		 * "-1" is the value that onPostExecute treats as no id stored.
		 */
		public static String getLastTID(String name) {
			return MmsPlayerActivity.INSTANCE.getSharedPreferences(FILE, 0).getString(name,
					"-1");
		}

		public static void setLastTID(String name, String tid) {
			SharedPreferences shared = MmsPlayerActivity.INSTANCE.getSharedPreferences(FILE, 0);
			SharedPreferences.Editor editor = shared.edit();
			editor.putString(name, tid);
			editor.commit();
		}

	}
}
