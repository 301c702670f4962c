/*
 * Turns the server's counts of new replies, new fans and new @-mentions into status-bar
 * notifications and updates the reply badge on the main activity. The async task fetches the
 * counts for the online user and passes the reply to parserAndNotify, which can also be called
 * directly with a reply already fetched. pushMsgNotify handles a single pushed event by adding one
 * to the matching counter instead of reading server totals. Both paths share the static old*Count
 * fields, so a count is only announced when it rises above the last announced or reduced value.
 * Notifications respect the "isopenremind" preference, which defaults to on.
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

import org.json.JSONException;
import org.json.JSONObject;

public class TaskCheckNewRemind extends AsyncTask<Void, Void, String> {

	private static SharedPreferences sp;
	private Context context;
	/**
	 * These counters are static, so they persist across task instances for the life of the process
	 * and are shared by parserAndNotify and pushMsgNotify.
	 */
	private static int oldCommentCount = 0;
	private static int oldFansCount = 0;
	private static int oldAtMeCount = 0;
	private static boolean RUNNING = false;

	public static synchronized void setRunning(boolean value) {
		RUNNING = value;
	}

	public static synchronized boolean getRunning() {
		return RUNNING;
	}

	public TaskCheckNewRemind(Context context) {
		this.context = context;
	}

	@Override
	protected void onPreExecute() {

		setRunning(true);

	}

	@Override
	protected String doInBackground(Void... params) {

		return Api.getWeiboCount(MmsPlayerActivity.ONLINE_USER,
				MmsPlayerActivity.ONLINE_USER.getUid());

	}

	@Override
	protected void onPostExecute(String result) {

		setRunning(false);
		
		parserAndNotify(context, result);

	}

	public static void parserAndNotify(Context context, String result) {
		
		try {

			JSONObject object = new JSONObject(result);
			if (object.getBoolean("status")) {
				JSONObject rst = object.getJSONObject("result");
				// getInt throws when a key is missing, so all eleven keys must be present even
				// though only three values are kept. One missing key skips every notification and
				// the badge update.
				rst.getInt("newpm");
				rst.getInt("use_tag_count");
				rst.getInt("topic_count");
				rst.getInt("at_count");
				rst.getInt("follow_count");
				rst.getInt("fans_count");
				int at_new = rst.getInt("at_new");
				int comment_new = rst.getInt("comment_new");
				int fans_new = rst.getInt("fans_new");
				rst.getInt("vote_new");
				rst.getInt("topic_new");

				sp = context.getSharedPreferences("cnewconfig", 0);
				boolean isopenremind = sp.getBoolean("isopenremind", true);
				// 计数回落（已查看）后，再超过回落后的数就提醒
				oldCommentCount = Math.min(oldCommentCount, comment_new);
				oldFansCount = Math.min(oldFansCount, fans_new);
				oldAtMeCount = Math.min(oldAtMeCount, at_new);
				
				if (isopenremind) {

				// 评论
					if (comment_new > 0
							&& comment_new > oldCommentCount) {
						// Example: old 3 and server 5 notifies and sets old to 5; server 2 then
						// lowers old to 2 through the min above; server 4 notifies again.
						Intent repIntent = new Intent(context,
								ReplyOfUserActivity.class);
						repIntent.putExtra("USER_MESSAGE", "USER_REPLY");

						topNotificationRemind(context, "亲，你有" + comment_new
								+ "条新回复哦", repIntent);
						// Counters only advance while reminders are on, so after re-enabling them
						// the current counts are announced once.
						oldCommentCount = comment_new;

					}
					// 新粉丝
					if (fans_new > 0
							&& fans_new > oldFansCount) {
						Intent infoIntent = new Intent(context,
								InfoActivity.class);

						topNotificationRemind(context, "亲，你有" + fans_new
								+ "个新粉丝哦", infoIntent);
						oldFansCount = fans_new;

					}
					// 微博@
					if (at_new > 0
							&& at_new > oldAtMeCount) {
						Intent atIntent = new Intent(context,
								ReplyOfUserActivity.class);
						atIntent.putExtra("USER_MESSAGE", "USER_ATME");

						topNotificationRemind(context, "亲，有" + at_new + "个微博@你哦",
								atIntent);
						oldAtMeCount = at_new;

						}

					}

				// The badge is updated even when reminders are off.
				if (comment_new == 0) {
					
					MmsPlayerActivity.INSTANCE.buttonShowReply.setText("");
					MmsPlayerActivity.INSTANCE.buttonShowReply.setBackgroundResource(R.drawable.image_button_show_reply_none);
					
				} else {
					
					if (comment_new > 99) {
						MmsPlayerActivity.INSTANCE.buttonShowReply.setText("99+");
					} else {
						MmsPlayerActivity.INSTANCE.buttonShowReply.setText(String.valueOf(comment_new));
					}
					MmsPlayerActivity.INSTANCE.buttonShowReply.setBackgroundResource(R.drawable.image_button_show_reply_have);
					
				}
					
				}
			} catch (JSONException e) {
				e.printStackTrace();
			}
		
		}

	// 给用户各种提示
	private static void topNotificationRemind(Context context, String remStr,
			Intent intent) {
	// 自定义提醒
		NotificationManager nm = (NotificationManager) context
				.getSystemService(Context.NOTIFICATION_SERVICE);
		Notification notification = new Notification(R.drawable.notification,
				remStr, System.currentTimeMillis());

		notification.flags = Notification.FLAG_AUTO_CANCEL;
		notification.sound = Uri
				.parse("content://settings/system/notification_sound");
		notification.icon = R.drawable.notification;
		// Request code 0 with FLAG_UPDATE_CURRENT reuses one PendingIntent, so the latest intent's
		// extras replace those of the previous one.
		PendingIntent contentIntent = PendingIntent.getActivity(context, 0,
				intent, PendingIntent.FLAG_UPDATE_CURRENT);
		notification.setLatestEventInfo(context, "交通广播提醒您", remStr + "，点击查看哦",
				contentIntent);
		// Id 0 is used for every reminder here and in TaskCheckNewReply, so each new notification
		// replaces the one currently shown.
		nm.notify(0, notification);

	}

	// 推送消息，JSON格式
	public static void pushMsgNotify(Context context, String result) {
		try {
			int atAll = 0;
			// Starts from the current reply counter so the badge below shows the running reply
			// total even when the pushed type is "at" or "fs".
			int ryAll = oldCommentCount;
			int fsAll = 0;

			JSONObject object = new JSONObject(result);

			if(object.has("type")){
				String type = object.getString("type");

				sp = context.getSharedPreferences("cnewconfig", 0);
				boolean isopenremind = sp.getBoolean("isopenremind", true);
				if (isopenremind) {

					// Each counter is incremented only while reminders are on; an unknown type
					// posts nothing but still refreshes the badge.
					if(type.equals("at")){
						atAll = ++oldAtMeCount;
					Intent atIntent = new Intent(context,
							ReplyOfUserActivity.class);
					atIntent.putExtra("USER_MESSAGE", "USER_ATME");
					topNotificationRemind(context, "亲，有" + atAll+ "个微博@你哦", atIntent);
					
					} else if (type.equals("ry")) {
						ryAll = ++oldCommentCount;
						// 回复
						Intent repIntent = new Intent(context,
								ReplyOfUserActivity.class);
						repIntent.putExtra("USER_MESSAGE", "USER_REPLY");

						topNotificationRemind(context, "亲，你有" + ryAll
								+ "条新回复哦", repIntent);

					} else if (type.equals("fs")) {
						fsAll = ++oldFansCount;
						
						// 粉丝
						Intent infoIntent = new Intent(context,
								InfoActivity.class);

						topNotificationRemind(context, "亲，你有" + fsAll
								+ "个新粉丝哦", infoIntent);
					}

				 }
				 
			 // Reached whenever the message has a "type", whether or not reminders are enabled.
			 if (ryAll == 0) {
					
					MmsPlayerActivity.INSTANCE.buttonShowReply.setText("");
					MmsPlayerActivity.INSTANCE.buttonShowReply.setBackgroundResource(R.drawable.image_button_show_reply_none);
					
				} else {
					
					if (ryAll > 99) {
						MmsPlayerActivity.INSTANCE.buttonShowReply.setText("99+");
					} else {
						MmsPlayerActivity.INSTANCE.buttonShowReply.setText(String.valueOf(ryAll));
					}
					MmsPlayerActivity.INSTANCE.buttonShowReply.setBackgroundResource(R.drawable.image_button_show_reply_have);
					
				}
			}

			
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

}
