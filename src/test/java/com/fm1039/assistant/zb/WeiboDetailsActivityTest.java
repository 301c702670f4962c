/*
 * Drives the post details screen through its UI as the anchor account, opening seeded posts from
 * the first topic feed. The helpers share one pattern: each taps a control, moves to the activity
 * that tap started, then waits for the details screen's progress bar to hide before reading rows.
 * The tests check the post row, the comment counter and the order of replies. They also check the
 * totid stored for a reply to a reply and for a forward, paging through replies with the footer,
 * and opening the screen from the replies-to-me list.
 */
package com.fm1039.assistant.zb;

import static com.fm1039.assistant.zb.WeiboActivityTest.words;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.bramelia.Host;
import com.bramelia.MmsPlayerActivity;
import com.fm1039.assistant.wz.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.List;

import standin.Store;

@RunWith(RobolectricTestRunner.class)
public class WeiboDetailsActivityTest {

	@Test
	public void showsThePostAndItsRepliesAndTakesAComment() {
		WeiboDetailsActivity d = details(1);
		List<String> replies = replies(d);
		View post = ((ListView) d.findViewById(R.id.list_weibo)).getChildAt(0);
		Host.waitFor("the map", () -> post.findViewById(R.id.image_weibo_map_pic).getVisibility() == View.VISIBLE);
		// The timestamp is stripped by undated, so the row text can be compared exactly.
		assertEquals("路况王 车站大道与人民路口两车相撞，东向西拥堵 #路况直播# 拥堵 事故 来自手机客户端", undated(post));
		assertTrue(replies.contains("小鱼儿 谢谢提醒，绕行学院路 @路况王"));
		// The counter label must equal the number of reply rows read.
		assertEquals("评论(" + replies.size() + ")", text(d, R.id.button_weibo_replys_icon));

		send(d, R.id.button_weibo_replys_icon, "发表评论", "注意安全");
		assertEquals("阿明 注意安全", replies(d).get(0));
		// A new comment is listed first, and the counter grows by one.
		assertEquals("评论(" + (replies.size() + 1) + ")", text(d, R.id.button_weibo_replys_icon));
		assertEquals(Activity.RESULT_OK, shadowOf(d).getResultCode());
	}

	@Test
	public void repliesToAReplyAndForwards() {
		WeiboDetailsActivity d = details(1);
		ListView list = (ListView) d.findViewById(R.id.list_weibo);
		// The offset of 1 skips the post itself, which is row 0.
		list.performItemClick(null, 1 + replies(d).indexOf("小鱼儿 谢谢提醒，绕行学院路 @路况王"), 0);
		// Button 0 is passed because the item click has already opened the compose screen.
		send(d, 0, "回复小鱼儿", "不客气");
		Store.Post reply = Store.POSTS.get(Store.POSTS.size() - 1);
		assertEquals("回复 小鱼儿: 不客气", reply.content);
		// The reply is stored against the opened post's tid, not against the reply that was
		// tapped.
		assertEquals(Store.POSTS.get(1).tid, reply.totid);
		assertEquals("阿明 回复 小鱼儿: 不客气", replies(d).get(0));

		send(d, R.id.button_weibo_forward_icon, "转发微博", "扩散");
		Store.Post forward = Store.POSTS.get(Store.POSTS.size() - 1);
		assertEquals("转发微博 扩散 //@路况王: 车站大道与人民路口两车相撞，东向西拥堵 #路况直播#", forward.content);
		// A forward has totid 0, so it is saved as a new post rather than as a comment.
		assertEquals(0, forward.totid);
	}

	@Test
	public void moreRepliesComeByTheFooter() {
		// Eleven replies are added to seeded post 2, one more than the first page holds.
		for (int i = 1; i <= 11; i++) {
			WeiboActivityTest.post("路况王", "第" + i + "条", "").totid = Store.POSTS.get(2).tid;
		}
		WeiboDetailsActivity d = details(2);
		assertEquals(10, replies(d).size());
		more(d);
		// After one footer load the 11th row appears at index 10.
		assertEquals("路况王 第1条", replies(d).get(10));
		more(d);
		// A second load with nothing left only shows the toast.
		assertEquals("没了，就这些了", Host.toast());
	}

	@Test
	public void aReplyToMeOpensReadyToAnswerIt() {
		MmsPlayerActivity main = Host.launch();
		Host.login(main, "路况王", "123456");
		main.findViewById(R.id.button_show_reply).performClick();
		ReplyOfUserActivity rou = Host.next(main);
		ListView list = (ListView) rou.findViewById(R.id.list_weibo);
		Host.waitFor("the replies", () -> list.getAdapter() != null && list.getChildCount() > 1);
		int i = 0;
		// Scans the rows until one starts with the prefix. There is no bound, so the seeded reply
		// must exist.
		while (!((WeiboDetailsActivity.ReplyItem) list.getAdapter().getItem(i)).getRawContent().startsWith("谢谢")) {
			i++;
		}
		list.performItemClick(null, i, 0);
		WeiboDetailsActivity d = Host.next(rou);
		// Waits for the replies to load before tapping reply.
		replies(d);
		send(d, R.id.button_weibo_replys_icon, "回复小鱼儿", "好的");
		assertEquals("回复 小鱼儿: 好的", Store.POSTS.get(Store.POSTS.size() - 1).content);
	}

	/** 主播阿明从“路况直播”里打开第post条种子微博。 */
	private static WeiboDetailsActivity details(int post) {
		MmsPlayerActivity main = Host.launch();
		Host.login(main, "主播阿明", "123456");
		WeiboActivity wa = WeiboActivityTest.topic(main, 0);
		ListView feed = (ListView) wa.findViewById(R.id.list_weibo);
		// Items are matched by tid as a string, because getTID returns a String.
		String tid = String.valueOf(Store.POSTS.get(post).tid);
		int i = 0;
		while (!((WeiboActivity.WeiboItem) feed.getAdapter().getItem(i)).getTID().equals(tid)) {
			i++;
		}
		feed.performItemClick(null, i, 0);
		return Host.next(wa);
	}

	/** 等评论下载完，返回各条评论显示的文字（不含时间），新的在前。 */
	private static List<String> replies(WeiboDetailsActivity d) {
		ListView list = (ListView) d.findViewById(R.id.list_weibo);
		Host.waitFor("the replies", () -> d.findViewById(R.id.pb_weibo).getVisibility() == View.GONE);
		List<String> rows = new ArrayList<String>();
		// Skips index 0, which is the post, and the last index, which is the footer row.
		for (int i = 1; i < list.getAdapter().getCount() - 1; i++) {
			rows.add(undated(list.getAdapter().getView(i, null, list)));
		}
		return rows;
	}

	private static void more(WeiboDetailsActivity d) {
		ListView list = (ListView) d.findViewById(R.id.list_weibo);
		list.getAdapter().getView(list.getAdapter().getCount() - 1, null, list).findViewById(R.id.button_weibo_foot_load)
				.performClick();
	}

	private static String undated(View row) {
		// Removes a " yyyy-MM-dd HH:mm" stamp, for example " 2024-05-01 08:30", wherever it
		// appears in the words.
		return words(row).replaceAll(" \\d{4}-\\d\\d-\\d\\d \\d\\d:\\d\\d", "");
	}

	/** 点按钮（0 为已点过），在评论页写下文字发送，等详情页重新下载评论。 */
	private static void send(WeiboDetailsActivity d, int button, String title, String content) {
		if (button != 0) {
			d.findViewById(button).performClick();
		}
		AddReplysActivity ara = Host.next(d);
		assertEquals(title, text(ara, R.id.text_top_content));
		((EditText) ara.findViewById(R.id.edit_weibo_replays)).setText(content);
		ara.findViewById(R.id.button_send).performClick();
		// Waits for the compose screen to finish, then hands its result back to the details screen
		// before waiting for the reload.
		Host.waitFor("the send", ara::isFinishing);
		Host.result(ara, d);
		Host.waitFor("the reload", () -> d.findViewById(R.id.pb_weibo).getVisibility() == View.GONE);
	}

	private static String text(Activity a, int id) {
		return ((TextView) a.findViewById(id)).getText().toString();
	}
}
