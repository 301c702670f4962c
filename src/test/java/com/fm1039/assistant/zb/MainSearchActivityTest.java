/*
 * Tests search in three categories (users, broadcasts and labels), page-by-page loading of
 * broadcast results, and a voice playing in a result row. search() picks a category, types the
 * keyword, waits for the expected rows, then clicks the first row and returns it, so the activity
 * that row starts can be read with getNextStartedActivity. tapFooter() sends real touch events, so
 * the footer row is tapped through the list's own touch handling. Extra posts are added to Store
 * before launch, so the searches can find them.
 */
package com.fm1039.assistant.zb;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.bramelia.Host;
import com.bramelia.MmsPlayerActivity;
import com.fm1039.assistant.wz.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

import standin.Store;

@RunWith(RobolectricTestRunner.class)
public class MainSearchActivityTest {

	/** Searches the keyword in the chosen category and returns the first row once the results show. */
	private static View search(MainSearchActivity s, int category, String keyword, int rows) {
		s.findViewById(category).performClick();
		((EditText) s.findViewById(R.id.et_search_content)).setText(keyword);
		s.findViewById(R.id.bt_main_search).performClick();
		ListView list = list(s);
		// The adapter count includes the footer row, so ten results mean eleven items.
		Host.waitFor("the results", () -> list.getAdapter().getCount() == rows + 1);
		View row = list.getAdapter().getView(0, null, list);
		// The item click starts the detail activity that each test then reads from the shadow.
		list.performItemClick(row, 0, 0);
		return row;
	}

	private static ListView list(MainSearchActivity s) {
		return (ListView) s.findViewById(R.id.lv_search_listview);
	}

	private static String text(View row, int id) {
		return ((TextView) row.findViewById(id)).getText().toString();
	}

	/** Scrolls to the list's end and taps its footer row beside the button, as a finger does. */
	static void tapFooter(ListView list) {
		// Selecting the item just before the footer scrolls the list to its end; the pass lets
		// layout run before the last child is read.
		list.setSelection(list.getAdapter().getCount() - 2);
		Host.pass(100);
		View row = list.getChildAt(list.getChildCount() - 1);
		// The tap lands in the vertical middle of the last child, at x = 2 near the left edge,
		// away from the footer's button.
		float y = row.getTop() + row.getHeight() / 2f;
		long t = SystemClock.uptimeMillis();
		// A down and an up 50 ms apart at the same point make a single tap.
		list.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 2, y, 0));
		list.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_UP, 2, y, 0));
		Host.pass(200);
	}

	@Test
	public void usersBroadcastsAndLabelsAreFoundAndOpened() {
		MmsPlayerActivity main = Host.launch();
		main.findViewById(R.id.button_main_search).performClick();
		MainSearchActivity s = Host.next(main);
		s.findViewById(R.id.bt_main_search).performClick();
		// An empty keyword is refused with a toast before any search is made.
		assertEquals("搜索为空哦", Host.toast());

		assertEquals("小鱼", text(search(s, R.id.search_catalog_user, "小", 1), R.id.tv_people_name));
		Intent user = shadowOf(s).getNextStartedActivity();
		assertEquals(WeiboOfUserActivity.class.getName(), user.getComponent().getClassName());
		assertEquals("2", user.getStringExtra("WEIBO_USER_ID"));

		assertEquals("温州大道一路畅通 #路况直播#", text(search(s, R.id.search_catalog_broadcast, "畅通", 1), R.id.text_weibo_content));
		Intent post = shadowOf(s).getNextStartedActivity();
		assertEquals(WeiboDetailsActivity.class.getName(), post.getComponent().getClassName());
		assertEquals("8", ((WeiboActivity.WeiboItem) post.getExtras().getParcelable("WEIBO_ITEM")).getTID());

		View label = search(s, R.id.search_catalog_label, "路况", 1);
		assertEquals("#路况直播#", text(label, R.id.tv_search_label_name));
		assertEquals("2", text(label, R.id.tv_search_label_broadcast_count));
		Intent tag = shadowOf(s).getNextStartedActivity();
		assertEquals(WeiboActivity.class.getName(), tag.getComponent().getClassName());
		assertEquals("路况直播", tag.getStringExtra("WEIBO_TAG"));
		// The tag is passed without its # marks, and TOPIC_INDEX is expected to be -199 for a
		// label search.
		assertEquals(-199, tag.getIntExtra("TOPIC_INDEX", 0));
	}

	@Test
	public void moreResultsLoadPageByPage() {
		// Eleven posts (tids 5001 to 5011) match 堵车, one more than the first page's ten, so
		// exactly one post is left for the second page.
		for (int i = 1; i <= 11; i++) {
			Store.Post p = new Store.Post();
			p.tid = 5000 + i;
			p.uid = 1;
			p.time = System.currentTimeMillis();
			p.content = "学院路堵车" + i;
			Store.POSTS.add(p);
		}
		MmsPlayerActivity main = Host.launch();
		main.findViewById(R.id.button_main_search).performClick();
		MainSearchActivity s = Host.next(main);
		search(s, R.id.search_catalog_broadcast, "堵车", 10);
		// The button press and the footer tap both happen while the lock is held, so two loads are
		// asked for before any reply. Twelve items afterwards (eleven results plus the footer)
		// show the page was added only once.
		synchronized (Store.class) { // the server holds the page while the footer row, its button hidden, is tapped
			s.findViewById(R.id.button_weibo_foot_load).performClick();
			tapFooter(list(s));
		}
		Host.waitFor("the second page", () -> list(s).getAdapter().getCount() == 12);
		// Index 10 is the eleventh and last result, just before the footer.
		assertEquals("学院路堵车1", text(list(s).getAdapter().getView(10, null, list(s)), R.id.text_weibo_content));
		// A further press after the last page brings the "no more" toast.
		s.findViewById(R.id.button_weibo_foot_load).performClick();
		assertEquals("没了，就这些了", Host.toast());

		// another category has no pages of this keyword until it is searched there
		s.findViewById(R.id.search_catalog_label).performClick();
		// Counting toasts shows that the press in the label category produces exactly one toast.
		int toasts = ShadowToast.shownToastCount();
		s.findViewById(R.id.button_weibo_foot_load).performClick();
		assertEquals(toasts + 1, ShadowToast.shownToastCount());
		assertEquals("没了，就这些了", Host.toast());
	}

	@Test
	public void aVoiceLeftShowingAfterAPauseStopsAtATouch() {
		// The post gets a music path and id so its row shows the play controls; MediaInfo
		// registers a 3000 ms length, so the shadow player can prepare that source.
		Store.Post p = WeiboActivityTest.post("小鱼", "听我说 #路况直播#", "");
		p.music = WeiboActivityTest.FILES + "radio.mp3";
		p.musicid = "1";
		ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(p.music), new ShadowMediaPlayer.MediaInfo(3000, 0));
		MmsPlayerActivity main = Host.launch();
		main.findViewById(R.id.button_main_search).performClick();
		// The search activity is built from the intent main started, under an ActivityController,
		// so the test can pause and resume it.
		ActivityController<MainSearchActivity> c = Robolectric.buildActivity(MainSearchActivity.class,
				shadowOf((android.app.Activity) main).getNextStartedActivity()).setup();
		View row = search(c.get(), R.id.search_catalog_broadcast, "听我说", 1);
		View start = row.findViewById(R.id.button_weibo_sound_play_start);
		View stop = row.findViewById(R.id.button_weibo_sound_play_stop);
		start.performClick();
		c.pause().resume(); // the voice that was on its way still shows its stop button
		Host.waitFor("the stop button", () -> stop.getVisibility() == View.VISIBLE);
		long t = SystemClock.uptimeMillis();
		// A down event reaches the stop button before the click, as a finger's would, and after
		// the stop the start button shows again.
		stop.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 5, 5, 0));
		stop.performClick();
		assertEquals(View.VISIBLE, start.getVisibility());
	}
}
