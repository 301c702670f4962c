/*
 * Exercises a user's page as a listener reaches it through search. The page helper is shared by
 * all three tests. The first test checks the profile header, the counts, the level icon and post
 * paging, including a second-page load raced by a scroll to the end. The second checks that follow
 * and unfollow send a logged-out user to login, and that once logged in they update the store and
 * swap the two buttons. The third checks that the user's own page hides the follow button and that
 * its face icon opens the profile.
 */
package com.fm1039.assistant.zb;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.widget.AbsListView;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.bramelia.Host;
import com.bramelia.MmsPlayerActivity;
import com.fm1039.assistant.wz.R;
import com.fm1039.assistant.zb.engin.PublicDate;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import standin.Store;

@RunWith(RobolectricTestRunner.class)
public class WeiboOfUserActivityTest {

	/** Opens a user's page as a listener does: searches the name and taps the user found; waits for profile and posts. */
	private static WeiboOfUserActivity page(MmsPlayerActivity main, String name) {
		main.findViewById(R.id.button_main_search).performClick();
		MainSearchActivity search = Host.next(main);
		((EditText) search.findViewById(R.id.et_search_content)).setText(name);
		search.findViewById(R.id.bt_main_search).performClick();
		ListView found = (ListView) search.findViewById(R.id.lv_search_listview);
		// More than one item means at least one user row besides any footer.
		Host.waitFor("the user", () -> found.getAdapter().getCount() > 1);
		found.performItemClick(found.getAdapter().getView(0, null, found), 0, 0);
		WeiboOfUserActivity page = Host.next(search);
		ListView posts = (ListView) page.findViewById(R.id.list_weibo);
		// The page counts as ready once the signature is shown and the list holds more than two
		// items.
		Host.waitFor("the page", () -> text(page, R.id.tv_people_sign_name).length() > 0 && posts.getAdapter() != null && posts.getAdapter().getCount() > 2);
		return page;
	}

	private static String text(Activity a, int id) {
		return ((TextView) a.findViewById(id)).getText().toString();
	}

	private static Intent started(Activity a) {
		return shadowOf(a).getNextStartedActivity();
	}

	@Test
	public void pageShowsTheUserWithHeaderPostsAndMorePages() throws Exception {
		Store.User amin = Store.USERS.get("主播阿明");
		// Posts 1001 to 1024 are stamped with the current time, so they come before the seeded
		// posts.
		for (int i = 1; i <= 24; i++) {
			Store.Post p = new Store.Post();
			p.tid = 1000 + i;
			p.uid = amin.uid;
			p.time = System.currentTimeMillis();
			p.content = "第" + i + "条 #路况直播#";
			Store.POSTS.add(p);
		}
		MmsPlayerActivity main = Host.launch();
		WeiboOfUserActivity page = page(main, "主播");
		assertEquals("主播阿明的微博", text(page, R.id.text_top_content));
		assertEquals("早高峰见", text(page, R.id.tv_people_sign_name));
		assertEquals(String.valueOf(amin.credits), text(page, R.id.tv_people_grade));
		assertEquals("0", text(page, R.id.tv_people_is_attention_number));
		assertEquals("2", text(page, R.id.tv_people_is_fs_number));
		// The 24 added posts plus the account's seeded one give 25.
		assertEquals("25", text(page, R.id.tv_people_is_condition_number));
		ImageView level = (ImageView) page.findViewById(R.id.iv_people_lv);
		// The level icon is an offset from c_image_clv00 of credits / 50. For example, 120 credits
		// selects c_image_clv00 + 2.
		assertEquals(R.drawable.c_image_clv00 + amin.credits / 50, shadowOf(level.getDrawable()).getCreatedFromResId());

		ListView posts = (ListView) page.findViewById(R.id.list_weibo);
		assertEquals(1, posts.getHeaderViewsCount());
		View header = posts.getAdapter().getView(0, null, posts);
		assertEquals("主播阿明", ((TextView) header.findViewById(R.id.text_weibo_nickname)).getText().toString());
		// The adapter count includes the single header, so the first page does not show all 25
		// posts.
		assertEquals(22, posts.getAdapter().getCount());
		View first = posts.getAdapter().getView(1, null, posts);
		// The newest post, 24, comes first.
		assertEquals("第24条 #路况直播#", ((TextView) first.findViewById(R.id.text_weibo_content)).getText().toString());
		// Position 1 is used because the header takes position 0. The opened item must carry tid
		// 1024.
		posts.performItemClick(first, 1, 1);
		WeiboActivity.WeiboItem opened = started(page).getParcelableExtra("WEIBO_ITEM");
		assertEquals("1024", opened.getTID());

		View more = page.findViewById(R.id.button_weibo_foot_load);
		// Scrolls near the end so that an idle scroll can itself trigger a load.
		posts.setSelection(posts.getAdapter().getCount() - 2);
		Host.pass(100);
		synchronized (Store.class) { // the list is scrolled to its end again while the page loads
			more.performClick();
			shadowOf(posts).getOnScrollListener().onScrollStateChanged(posts, AbsListView.OnScrollListener.SCROLL_STATE_IDLE);
		}
		Host.waitFor("the second page", () -> posts.getAdapter().getCount() >= 27 && more.isEnabled());
		// The extra sleep and pass let any duplicate load land. Exactly 27 items then shows the
		// second page was added once.
		Thread.sleep(300);
		Host.pass(100);
		assertEquals(27, posts.getAdapter().getCount());
		View last = posts.getAdapter().getView(25, null, posts);
		// Index 25 is the last post before the footer, which is a seeded post.
		assertTrue(((TextView) last.findViewById(R.id.text_weibo_content)).getText().toString().startsWith("#早高峰#"));
		more.performClick();
		// A further load past the end gives only the toast.
		assertEquals("没了，就这些了", Host.toast());
	}

	@Test
	public void followAndUnfollowNeedALogin() {
		MmsPlayerActivity main = Host.launch();
		Host.login(main, "主播阿明", "123456");
		main.findViewById(R.id.button_logout).performClick();
		WeiboOfUserActivity page = page(main, "小鱼");
		page.findViewById(R.id.bt_people_attention).performClick();
		// While logged out, tapping follow starts the login screen.
		assertEquals(LoginActivity.class.getName(), started(page).getComponent().getClassName());

		Host.login(main, "主播阿明", "123456");
		WeiboOfUserActivity page2 = page(main, "小鱼");
		page2.findViewById(R.id.bt_people_attention).performClick();
		Host.waitFor("the follow", () -> "关注成功！".equals(Host.toast()));
		// The followed user has uid 2.
		assertTrue(Store.USERS.get("主播阿明").follows.contains(2));
		assertEquals(View.GONE, page2.findViewById(R.id.bt_people_attention).getVisibility());
		assertEquals(View.VISIBLE, page2.findViewById(R.id.bt_people_del_attention).getVisibility());

		WeiboOfUserActivity page3 = page(main, "小鱼");
		// A freshly opened page already shows the unfollow button, so the follow state comes from
		// the server.
		assertEquals(View.VISIBLE, page3.findViewById(R.id.bt_people_del_attention).getVisibility());
		page3.findViewById(R.id.bt_people_del_attention).performClick();
		Host.waitFor("the unfollow", () -> "取消关注成功！".equals(Host.toast()));
		assertFalse(Store.USERS.get("主播阿明").follows.contains(2));
		// Unfolllowing also empties PublicDate.fUsers.
		assertTrue(PublicDate.fUsers.isEmpty());
		assertEquals(View.VISIBLE, page3.findViewById(R.id.bt_people_attention).getVisibility());
		assertEquals(View.GONE, page3.findViewById(R.id.bt_people_del_attention).getVisibility());
	}

	@Test
	public void ownPageOpensMyProfile() {
		MmsPlayerActivity main = Host.launch();
		Host.login(main, "路况王", "123456");
		main.findViewById(R.id.bt_main_info_home).performClick();
		InfoActivity info = Host.next(main);
		info.findViewById(R.id.iv_info_home).performClick();
		WeiboOfUserActivity page = Host.next(info);
		// On the user's own page the follow button is INVISIBLE rather than GONE.
		assertEquals(View.INVISIBLE, page.findViewById(R.id.bt_people_attention).getVisibility());
		page.findViewById(R.id.iv_people_face).performClick();
		assertEquals(InfoActivity.class.getName(), started(page).getComponent().getClassName());
	}
}
