/*
 * Checks the push service started at login. Server-side actions by another user must become
 * notification tickers and the reply badge on the main screen. The heartbeat must reset the link
 * counter without reconnecting, and destroying the service must end the push thread. The main
 * screen's timed reminder check must then keep the badge in step once replies have been read. The
 * other user's posts are sent straight to the server by post, and tickers are read from
 * notification 0 by ticker.
 */
package com.fm1039.socketclient;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;

import com.bramelia.Host;
import com.bramelia.MmsPlayerActivity;
import com.fm1039.assistant.wz.R;
import com.fm1039.assistant.zb.Api;
import com.fm1039.assistant.zb.Security;
import com.fm1039.assistant.zb.User;

import java.net.URL;
import java.net.URLEncoder;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowNotificationManager;

import standin.Store;

@RunWith(RobolectricTestRunner.class)
public class SocketClientThreadTest {

	@Test
	public void afterLoginPushesAndReminderCountsBecomeNotificationsAndTheReplyBadge() throws Exception {
		MmsPlayerActivity main = Host.launch();
		Host.login(main, "路况王", "123456");
		// Login starts the service, and the service is built here from that same intent.
		Intent service = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
		assertEquals(SocketClientThread.class.getName(), service.getComponent().getClassName());
		ServiceController<SocketClientThread> controller = Robolectric.buildService(SocketClientThread.class, service)
				.create().startCommand(0, 1);
		// A positive link counter is taken as the sign that the push connection is up.
		Host.waitFor("the push login", () -> SocketClientThread.currentChecked > 0);

		NotificationManager manager = (NotificationManager) main.getSystemService(Context.NOTIFICATION_SERVICE);
		ShadowNotificationManager notes = shadowOf(manager);
		int tid = 0;
		// Leaves tid at the last top-level post (totid 0) of the logged-in account in store order.
		// Replies are made to that post.
		for (Store.Post p : Store.POSTS) {
			tid = p.uid == Store.USERS.get("路况王").uid && p.totid == 0 ? p.tid : tid;
		}
		post("小鱼", "前方已经疏通", tid);
		Host.waitFor("the reply's push", () -> ticker(notes).equals("亲，你有1条新回复哦"));
		// The badge counts the new reply.
		assertEquals("1", main.buttonShowReply.getText().toString());
		post("小鱼", "@路况王 学院路也堵了", 0);
		Host.waitFor("the mention's push", () -> ticker(notes).equals("亲，有1个微博@你哦"));
		Api.addAttentionPeople(new User("主播阿明", "123456"), String.valueOf(Store.USERS.get("路况王").uid));
		Host.waitFor("the new fan's push", () -> ticker(notes).equals("亲，你有1个新粉丝哦"));
		// A new fan does not change the badge.
		assertEquals("1", main.buttonShowReply.getText().toString());
		// 同一次读到的几条推送逐条提醒，条数接着累加
		post("小鱼", "学院路口也通了", tid);
		post("小鱼", "@路况王 谢谢提醒", 0);
		Host.waitFor("both pushes", () -> ticker(notes).equals("亲，有2个微博@你哦"));
		// The badge now reads 2.
		assertEquals("2", main.buttonShowReply.getText().toString());

		// 心跳：发出后服务器回应，计数归零而不必重连
		int[] highest = { 0 };
		// The counter is set one below MAX_CHECKLINK, so the next tick sends a heartbeat.
		SocketClientThread.currentChecked = SocketClientThread.MAX_CHECKLINK - 1;
		// The wait records the peak value and passes once the peak has reached the limit and the
		// server's answer has dropped the counter below 5.
		Host.waitFor("the heartbeat", () -> {
			highest[0] = Math.max(highest[0], SocketClientThread.currentChecked);
			return highest[0] >= SocketClientThread.MAX_CHECKLINK && SocketClientThread.currentChecked < 5;
		});
		// The counter never climbs 5 past the limit, so the answer arrives well before it runs
		// higher.
		assertTrue(highest[0] < SocketClientThread.MAX_CHECKLINK + 5);

		// 服务销毁后推送线程结束
		controller.destroy();
		// The push thread is recognised by a class name ending in $SocketThread.
		Host.waitFor("the push thread to end", () -> Thread.getAllStackTraces().keySet().stream()
				.noneMatch(t -> t.getClass().getName().endsWith("$SocketThread")));

		// 主界面定时查提醒计数：看过回复后计数回落，之后的新回复照样提醒
		main.findViewById(R.id.button_show_reply).performClick();
		Host.next(main);
		Store.User me = Store.USERS.get("路况王");
		Host.waitFor("the replies read", () -> !me.counts.containsKey("comment_new") && !me.counts.containsKey("at_new"));
		// Clears old notifications so that the later ticker wait sees only the new reminder.
		manager.cancelAll();
		// Advancing by INTERVAL_WEIBO triggers the main screen's periodic count check.
		Host.pass(MmsPlayerActivity.INTERVAL_WEIBO);
		Host.waitFor("the reminder counts", () -> main.buttonShowReply.getText().length() == 0);
		post("小鱼", "晚高峰又堵了", tid);
		Host.pass(MmsPlayerActivity.INTERVAL_WEIBO);
		Host.waitFor("the new reply's reminder", () -> ticker(notes).equals("亲，你有1条新回复哦"));
		assertEquals("1", main.buttonShowReply.getText().toString());
	}

	private static String ticker(ShadowNotificationManager notes) {
		// Only notification id 0 is read, and an empty string stands for none posted.
		Notification n = notes.getNotification(0);
		return n == null ? "" : String.valueOf(n.tickerText);
	}

	/** 另一位用户在自己手机上发微博或评论。 */
	private static void post(String name, String content, int totid) throws Exception {
		// Logs in as the named user with the MD5 form that Security.toMD5 builds from the name and
		// password. Opening and closing the stream is enough to send the request.
		new URL("http://t.radio-assistant.example/api.php?mod=topic&code=add&__API__[username]="
				+ URLEncoder.encode(name, "UTF-8") + "&__API__[password]=" + Security.toMD5(name, "123456", false)
				+ "&content=" + URLEncoder.encode(content, "UTF-8") + "&totid=" + totid).openStream().close();
	}
}
