/*
 * Tests the list of replies and @-mentions addressed to a user. Posts are added to the Store
 * before launch, each a reply with its own `tid` and the replied-to `totid`. A page holds ten rows
 * plus a footer row, so `waitRows` waits for a count of rows + 1; the footer's load button fetches
 * the next page and toasts once nothing is left. Opening the list empties the user's new-message
 * counters in the Store. The second test opens @-me mode from the notification a pending `at_new`
 * count raises, and plays a reply's voice from its cached file.
 */
package com.fm1039.assistant.zb;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.bramelia.Host;
import com.bramelia.MmsPlayerActivity;
import com.fm1039.assistant.wz.R;
import com.fm1039.assistant.zb.util.ImageUtil;
import com.fm1039.assistant.zb.util.VoiceFileUtil;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.io.File;

import standin.Store;

@RunWith(RobolectricTestRunner.class)
public class ReplyOfUserActivityTest {

	private static final String VOICE = "http://t.radio-portal.example/files/radio.mp3";

	/** A reply by 小鱼 to a post (tid 7: 路况王's crash report; tid 6: 主播阿明's greeting). */
	private static Store.Post reply(int tid, int totid, String content) {
		Store.Post p = new Store.Post();
		p.tid = tid;
		p.uid = Store.USERS.get("小鱼").uid;
		p.totid = totid;
		p.time = System.currentTimeMillis();
		p.content = content;
		// Added straight to the Store and returned, so a caller can set more fields such as
		// `music`.
		Store.POSTS.add(p);
		return p;
	}

	private static ListView list(ReplyOfUserActivity r) {
		return (ListView) r.findViewById(R.id.list_weibo);
	}

	private static void waitRows(ReplyOfUserActivity r, int rows) {
		// The extra item is the footer row: ten rows means an adapter count of 11.
		Host.waitFor(rows + " rows", () -> list(r).getAdapter() != null && list(r).getAdapter().getCount() == rows + 1);
	}

	private static String text(View row, int id) {
		return ((TextView) row.findViewById(id)).getText().toString();
	}

	@Test
	public void repliesAndAtMeSwitchPageOpenThePostAndResetTheCounters() {
		// Eleven replies overflow a page of ten; with one reply already in the Store the second
		// page brings the total to the 12 checked below.
		for (int i = 1; i <= 11; i++) {
			reply(3000 + i, 7, "@路况王 第" + i + "条回复");
		}
		Store.User me = Store.USERS.get("路况王");
		me.counts.put("comment_new", 1);
		me.counts.put("at_new", 1);
		MmsPlayerActivity main = Host.launch();
		Host.login(main, "路况王", "123456");
		main.findViewById(R.id.button_show_reply).performClick();
		ReplyOfUserActivity r = Host.next(main);
		waitRows(r, 10);
		// The counters are removed, not zeroed, so the wait looks for an empty map.
		Host.waitFor("the counters to reset", () -> me.counts.isEmpty());
		View row = list(r).getAdapter().getView(0, null, list(r));
		// Newest first: the eleventh reply, added last, is row 0, and it shows the post it
		// answers.
		assertEquals("@路况王 第11条回复", text(row, R.id.text_weibo_content));
		assertTrue(text(row, R.id.text_weibo_root_nickname_and_content).startsWith("路况王 : 车站大道与人民路口两车相撞"));
		synchronized (Store.class) { // the server holds the page while the footer row, its button hidden, is tapped
			r.findViewById(R.id.button_weibo_foot_load).performClick();
			// Both taps happen while the Store lock is held, so a second load fired during the
			// first must not add rows twice; the count must still be 12.
			MainSearchActivityTest.tapFooter(list(r));
		}
		waitRows(r, 12);
		assertEquals("谢谢提醒，绕行学院路 @路况王", text(list(r).getAdapter().getView(11, null, list(r)), R.id.text_weibo_content));
		r.findViewById(R.id.button_weibo_foot_load).performClick();
		// With every reply shown, one more load only gives the end-of-list toast.
		assertEquals("没了，就这些了", Host.toast());

		// Each mode button reloads from its own first page of ten.
		r.findViewById(R.id.bt_message_user_reply).performClick();
		waitRows(r, 10);
		assertEquals(View.VISIBLE, r.findViewById(R.id.bt_message_user_atme).getVisibility());
		r.findViewById(R.id.button_weibo_foot_load).performClick();
		// This mode has 13 items, so the second page adds three.
		waitRows(r, 13);
		assertTrue(text(list(r).getAdapter().getView(12, null, list(r)), R.id.text_weibo_content).startsWith("#早高峰#"));

		r.findViewById(R.id.bt_message_user_atme).performClick();
		waitRows(r, 10);
		// The row opens post details with the reply's own tid, 3011 being the eleventh reply added
		// above, and the replied-to post as the parcelled item.
		list(r).performItemClick(list(r).getAdapter().getView(0, null, list(r)), 0, 0);
		Intent post = shadowOf(r).getNextStartedActivity();
		assertEquals(WeiboDetailsActivity.class.getName(), post.getComponent().getClassName());
		assertEquals("3011", post.getStringExtra("TID"));
		assertEquals("7", ((WeiboActivity.WeiboItem) post.getParcelableExtra("WEIBO_ITEM")).getTID());
		list(r).getAdapter().getView(0, null, list(r)).findViewById(R.id.image_weibo_face).performClick();
		// Tapping the face opens the replier's page; 2 is that user's uid in the Store.
		assertEquals("2", shadowOf(r).getNextStartedActivity().getStringExtra("WEIBO_USER_ID"));
	}

	@Test
	public void notificationsOpenTheirModeAndAReplysVoicePlays() {
		// Setting `music` gives this reply a voice button.
		reply(4000, 6, "听我说").music = VOICE;
		// A pending `at_new` count is what makes the app raise the reminder.
		Store.USERS.get("主播阿明").counts.put("at_new", 9);
		MmsPlayerActivity main = Host.launch();
		Host.login(main, "主播阿明", "123456");
		NotificationManager nm = (NotificationManager) main.getSystemService(Context.NOTIFICATION_SERVICE);
		Host.waitFor("the reminder", () -> {
			Host.pass(500);
			return shadowOf(nm).size() > 0;
		});
		// The notification's saved intent is started directly to check that it opens in @-me mode.
		Intent atIntent = shadowOf(shadowOf(nm).getAllNotifications().get(0).contentIntent).getSavedIntent();
		ReplyOfUserActivity at = Robolectric.buildActivity(ReplyOfUserActivity.class, atIntent).setup().get();
		assertEquals(View.VISIBLE, at.findViewById(R.id.bt_message_user_atme).getVisibility());

		main.findViewById(R.id.button_show_reply).performClick();
		ReplyOfUserActivity r = Host.next(main);
		waitRows(r, 1);
		// The voice is cached under the md5 of its URL; ShadowMediaPlayer needs media info for
		// that path, here 3000 ms, before it can prepare it.
		String file = VoiceFileUtil.SDCARD_CACHE_VOICE_PATH + ImageUtil.md5(VOICE) + ".mp3";
		ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(file), new ShadowMediaPlayer.MediaInfo(3000, 0));
		View row = list(r).getAdapter().getView(0, null, list(r));
		row.findViewById(R.id.button_weibo_reply_sound_play_start).performClick();
		View stop = row.findViewById(R.id.button_weibo_reply_sound_play_stop);
		Host.waitFor("the voice", () -> stop.getVisibility() == View.VISIBLE);
		assertTrue(new File(file).length() > 0);
		// The 3000 ms duration shows as 3 seconds on the stop button.
		assertEquals("3”", text(row, R.id.button_weibo_reply_sound_play_stop));

		r.findViewById(R.id.bt_message_user_reply).performClick(); // nobody @ him: the replies go
		waitRows(r, 0);
	}
}
