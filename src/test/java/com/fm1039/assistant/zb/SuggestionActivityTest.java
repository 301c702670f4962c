/*
 * Tests that feedback reaches the Store, first from a guest and then from a logged-in user. `open`
 * switches the main screen to tab 4 and starts the form. `send` fills content and phone, commits,
 * and requires the form to finish at once. It then waits for the thank-you toast and returns the
 * one new `Store.FEEDBACK` entry. An empty content is refused without a request and keeps the form
 * open.
 */
package com.fm1039.assistant.zb;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.widget.EditText;

import com.bramelia.Host;
import com.bramelia.MmsPlayerActivity;
import com.fm1039.assistant.wz.R;

import java.util.Map;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import standin.Store;

@RunWith(RobolectricTestRunner.class)
public class SuggestionActivityTest {

	@Test
	public void feedbackReachesTheStationAsGuestOrUser() {
		MmsPlayerActivity main = Host.launch();
		// Cleared before any request, so the final URL check covers both submissions.
		Store.URLS.clear();
		SuggestionActivity form = open(main);
		form.findViewById(R.id.button_commit).performClick();
		assertEquals("意见或建议内容不能为空", Host.toast());
		assertFalse(form.isFinishing());

		Map<String, String> sent = send(form, "早高峰请多播报温州大道的路况", "13800000001");
		assertEquals("早高峰请多播报温州大道的路况", sent.get("content"));
		assertEquals("13800000001", sent.get("mobile"));
		// A guest's feedback is sent under the default name checked here.
		assertEquals("1039网友", sent.get("user"));

		Host.login(main, "小鱼", "123456");
		// An empty phone number is allowed.
		sent = send(open(main), "希望增加违章提醒", "");
		assertEquals("希望增加违章提醒", sent.get("content"));
		assertEquals("小鱼", sent.get("user"));
		String urls = Store.URLS.toString(); // 凭据在正文里，不在地址里
		assertFalse(urls, urls.contains("password") || urls.contains("secret"));
	}

	private static SuggestionActivity open(MmsPlayerActivity main) {
		main.getTabHost().setCurrentTab(4);
		main.findViewById(R.id.button_suggestion).performClick();
		return Host.next(main);
	}

	/** Sends the feedback; returns what the station stored, once the thank-you toast shows. */
	private static Map<String, String> send(SuggestionActivity form, String text, String phone) {
		// `before` indexes the new entry; anything but exactly one new entry fails the size check.
		int before = Store.FEEDBACK.size();
		// Clearing toasts keeps an earlier thank-you from satisfying this wait.
		ShadowToast.reset();
		((EditText) form.findViewById(R.id.edit_suggestion_content)).setText(text);
		((EditText) form.findViewById(R.id.et_suggestion_user_phone)).setText(phone);
		form.findViewById(R.id.button_commit).performClick();
		// The form closes before the server answers, so the toast comes later and must be waited
		// for.
		assertTrue(form.isFinishing());
		Host.waitFor("the thank-you toast", () -> "感谢您的反馈".equals(Host.toast()));
		assertEquals(before + 1, Store.FEEDBACK.size());
		return Store.FEEDBACK.get(before);
	}
}
