/*
 * Writes a comment on the second post of a topic feed opened through WeiboActivityTest.topic. Send
 * refuses empty text, the face grid inserts a code carrying an image span, and the at and topic
 * buttons insert placeholder text that is selected for typing over. Sending is refused until a
 * user logs in. After login, the saved post must carry the composed text and point at the
 * commented post, and no requested URL may contain credential words. The result then goes back to
 * the feed, whose comment count is polled.
 */
package com.fm1039.assistant.zb;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.text.Spanned;
import android.text.style.ImageSpan;
import android.view.View;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ListView;
import android.widget.TextView;

import com.bramelia.Host;
import com.bramelia.MmsPlayerActivity;
import com.fm1039.assistant.wz.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import standin.Store;

@RunWith(RobolectricTestRunner.class)
public class AddReplysActivityTest {

	@Test
	public void commentWithFaceAtAndTopicRefreshesTheFeed() {
		MmsPlayerActivity main = Host.launch();
		WeiboActivity wa = WeiboActivityTest.topic(main, 0);
		ListView feed = (ListView) wa.findViewById(R.id.list_weibo);
		// Row 1 is the post whose tid the saved comment must point at, as checked against
		// Store.POSTS.get(1) below.
		feed.getChildAt(1).findViewById(R.id.button_weibo_replys).performClick();
		AddReplysActivity ara = Host.next(wa);
		EditText edit = (EditText) ara.findViewById(R.id.edit_weibo_replays);
		ara.findViewById(R.id.button_send).performClick();
		assertEquals("评论内容不能为空", Host.toast());

		ara.findViewById(R.id.tweet_pub_footbar_face).performClick();
		GridView faces = (GridView) ara.findViewById(R.id.gv_face_image);
		assertEquals(View.VISIBLE, faces.getVisibility());
		// Grid position 0 inserts the first face's six-character code, and those six characters
		// carry exactly one ImageSpan.
		faces.performItemClick(null, 0, 0);
		assertEquals("[f001]", edit.getText().toString());
		assertEquals(1, edit.getText().getSpans(0, 6, ImageSpan.class).length);
		ara.findViewById(R.id.tweet_pub_footbar_atme).performClick();
		// The at button appends an @, the placeholder and a trailing space, and selects only the
		// placeholder.
		assertEquals("[f001]@请输入用户名 ", edit.getText().toString());
		assertEquals("请输入用户名", selected(edit));
		// Replacing the selection types the name; the cursor is moved to the end so the topic
		// lands after the trailing space.
		edit.getText().replace(edit.getSelectionStart(), edit.getSelectionEnd(), "小鱼");
		edit.setSelection(edit.length());
		ara.findViewById(R.id.tweet_pub_footbar_software).performClick();
		// The topic placeholder is left untyped and is sent wrapped in # marks, as the saved
		// content shows.
		assertEquals("请输入新话题", selected(edit));
		ara.findViewById(R.id.button_send).performClick();
		assertEquals("请登录后再发送评论", Host.toast());

		// URLS is cleared so only the requests made for this send are inspected.
		Store.URLS.clear();
		Host.login(main, "主播阿明", "123456");
		ara.findViewById(R.id.button_send).performClick();
		Host.waitFor("the send", ara::isFinishing);
		assertEquals("评论发布成功", Host.toast());
		Store.Post sent = Store.POSTS.get(Store.POSTS.size() - 1);
		assertEquals("[f001]@小鱼 #请输入新话题#", sent.content);
		assertEquals(Store.POSTS.get(1).tid, sent.totid);
		String urls = Store.URLS.toString(); // 凭据在正文里，不在地址里
		assertFalse(urls, urls.contains("password") || urls.contains("secret"));
		// Host.result hands the finished screen's result to the feed, which reloads until row 1's
		// label reads a count of 2.
		Host.result(ara, wa);
		Host.waitFor("the refreshed feed", () -> "评论: 2".equals(((TextView) ((ListView) wa.findViewById(R.id.list_weibo))
				.getChildAt(1).findViewById(R.id.button_weibo_replys)).getText().toString()));
	}

	private static String selected(EditText edit) {
		return edit.getText().subSequence(edit.getSelectionStart(), edit.getSelectionEnd()).toString();
	}
}
