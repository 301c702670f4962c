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
import org.robolectric.shadows.ShadowNotificationManager;

import standin.Store;

@RunWith(RobolectricTestRunner.class)
public class SocketClientThreadTest {

	@Test
	public void afterLoginPushesAndReminderCountsBecomeNotificationsAndTheReplyBadge() throws Exception {
		MmsPlayerActivity main = Host.launch();
		Host.login(main, "路况王", "123456");
		Intent service = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
		assertEquals(SocketClientThread.class.getName(), service.getComponent().getClassName());
		Robolectric.buildService(SocketClientThread.class, service).create().startCommand(0, 1);
		Host.waitFor("the push login", () -> SocketClientThread.currentChecked > 0);

		NotificationManager manager = (NotificationManager) main.getSystemService(Context.NOTIFICATION_SERVICE);
		ShadowNotificationManager notes = shadowOf(manager);
		int tid = 0;
		for (Store.Post p : Store.POSTS) {
			tid = p.uid == Store.USERS.get("路况王").uid && p.totid == 0 ? p.tid : tid;
		}
		post("小鱼", "前方已经疏通", tid);
		Host.waitFor("the reply's push", () -> ticker(notes).equals("亲，你有1条新回复哦"));
		assertEquals("1", main.buttonShowReply.getText().toString());
		post("小鱼", "@路况王 学院路也堵了", 0);
		Host.waitFor("the mention's push", () -> ticker(notes).equals("亲，有1个微博@你哦"));
		Api.addAttentionPeople(new User("主播阿明", "123456"), String.valueOf(Store.USERS.get("路况王").uid));
		Host.waitFor("the new fan's push", () -> ticker(notes).equals("亲，你有1个新粉丝哦"));
		assertEquals("", main.buttonShowReply.getText().toString());

		// 心跳：发出后服务器回应，计数归零而不必重连
		int[] highest = { 0 };
		SocketClientThread.currentChecked = SocketClientThread.MAX_CHECKLINK - 1;
		Host.waitFor("the heartbeat", () -> {
			highest[0] = Math.max(highest[0], SocketClientThread.currentChecked);
			return highest[0] >= SocketClientThread.MAX_CHECKLINK && SocketClientThread.currentChecked < 5;
		});
		assertTrue(highest[0] < SocketClientThread.MAX_CHECKLINK + 5);

		// 主界面定时查提醒计数
		manager.cancelAll();
		Host.pass(MmsPlayerActivity.INTERVAL_WEIBO);
		Host.waitFor("the reminder counts", () -> main.buttonShowReply.getText().toString().equals("1"));
		assertEquals("亲，有1个微博@你哦", ticker(notes));
	}

	private static String ticker(ShadowNotificationManager notes) {
		Notification n = notes.getNotification(0);
		return n == null ? "" : String.valueOf(n.tickerText);
	}

	/** 另一位用户在自己手机上发微博或评论。 */
	private static void post(String name, String content, int totid) throws Exception {
		new URL("http://t.radio-assistant.example/api.php?mod=topic&code=add&__API__[username]="
				+ URLEncoder.encode(name, "UTF-8") + "&__API__[password]=" + Security.toMD5(name, "123456", false)
				+ "&content=" + URLEncoder.encode(content, "UTF-8") + "&totid=" + totid).openStream().close();
	}
}
