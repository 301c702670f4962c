/*
 * Checks the start-up path. A saved default account is logged in automatically. The top title then
 * alternates every 10 s between a prompt and the user name. The periodic check fills the traffic,
 * radio and reply badges. The reply count is seeded in Store before launch, so its badge value is
 * known in advance.
 */
package com.bramelia;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.view.View;
import android.widget.TextView;

import com.fm1039.assistant.wz.R;
import com.fm1039.assistant.zb.AccountManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import standin.Store;

/** The start: splash, auto-login with the saved account, the swapping title and the heartbeat's checks. */
@RunWith(RobolectricTestRunner.class)
public class MmsPlayerActivityTest {

	@Test
	public void startLogsInSwapsTheTitleAndRunsTheChecks() {
		// Seeds two new comments for this account, which is why the reply badge must read 2.
		Store.USERS.get("路况王").counts.put("comment_new", 2);
		// The true flag makes this the default account, the one start-up logs in with.
		AccountManager.getInstance(RuntimeEnvironment.getApplication()).save("路况王", "123456", true);
		MmsPlayerActivity main = Host.launch();
		Host.waitFor("the auto-login", () -> MmsPlayerActivity.ONLINE_USER != null);
		assertEquals("路况王", text(main, R.id.text_top_content));
		assertEquals(View.INVISIBLE, main.findViewById(R.id.button_login).getVisibility());
		assertEquals(View.VISIBLE, main.findViewById(R.id.button_logout).getVisibility());

		// 标题每 10 秒在提示语和用户名之间切换
		Host.pass(10000);
		assertEquals(main.titles[0], text(main, R.id.text_top_content));
		Host.pass(10000);
		assertEquals("路况王", text(main, R.id.text_top_content));

		// 心跳每 20 秒查一次新路况、电台路况条数，登录后还查回复提醒
		Host.waitFor("the badges", () -> {
			Host.pass(500);
			return text(main, R.id.button_show_reply).length() > 0;
		});
		// Traffic and radio counts depend on Store's data, so they are only required to be
		// positive.
		assertTrue(Integer.parseInt(text(main, R.id.button_show_traffic)) > 0);
		assertTrue(Integer.parseInt(text(main, R.id.button_show_radio)) > 0);
		assertEquals("2", text(main, R.id.button_show_reply));
	}

	private static String text(MmsPlayerActivity main, int id) {
		return ((TextView) main.findViewById(id)).getText().toString();
	}
}
