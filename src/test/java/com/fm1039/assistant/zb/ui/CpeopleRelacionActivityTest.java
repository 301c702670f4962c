/*
 * Checks the follows and fans lists opened from my profile. The list helper taps a profile button
 * and waits until the adapter holds the given number of people plus one footer row. The test
 * checks row text and that tapping a row opens that user's page. It also checks that opening the
 * profile or the fans list clears the new-fans counter, and that refresh and footer loads page
 * through 21 added fans.
 */
package com.fm1039.assistant.zb.ui;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.bramelia.Host;
import com.bramelia.MmsPlayerActivity;
import com.fm1039.assistant.wz.R;
import com.fm1039.assistant.zb.InfoActivity;
import com.fm1039.assistant.zb.WeiboOfUserActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import standin.Store;

@RunWith(RobolectricTestRunner.class)
public class CpeopleRelacionActivityTest {

	private static CpeopleRelacionActivity list(InfoActivity info, int button, int rows) {
		info.findViewById(button).performClick();
		CpeopleRelacionActivity people = Host.next(info);
		Host.waitFor("the list", () -> rows(people).getAdapter() != null && rows(people).getAdapter().getCount() == rows + 1);
		return people;
	}

	private static ListView rows(CpeopleRelacionActivity people) {
		return (ListView) people.findViewById(R.id.list_peopel);
	}

	private static String text(View row, int id) {
		return ((TextView) row.findViewById(id)).getText().toString();
	}

	@Test
	public void followsAndFansOfMyProfileRefreshPageAndOpenAUser() {
		Store.User me = Store.USERS.get("路况王");
		me.counts.put("fans_new", 2);
		MmsPlayerActivity main = Host.launch();
		Host.login(main, "路况王", "123456");
		main.findViewById(R.id.button_more_info).performClick();
		InfoActivity info = Host.next(main);
		// Opening the profile clears the fans_new count on the server.
		Host.waitFor("my profile to reset the fans counter", () -> me.counts.isEmpty());

		CpeopleRelacionActivity follows = list(info, R.id.ll_info_attention, 1);
		assertEquals("路况王的关注人", ((TextView) follows.findViewById(R.id.text_top_content)).getText().toString());
		View row = rows(follows).getAdapter().getView(0, null, rows(follows));
		assertEquals("主播阿明", text(row, R.id.tv_people_name));
		assertEquals("早高峰见", text(row, R.id.tv_people_sign_name));
		rows(follows).performItemClick(row, 0, 0);
		Intent user = shadowOf(follows).getNextStartedActivity();
		assertEquals(WeiboOfUserActivity.class.getName(), user.getComponent().getClassName());
		// The followed account's uid, 3, is passed as a string extra.
		assertEquals("3", user.getStringExtra("WEIBO_USER_ID"));

		// The counter is set again to check that opening the fans list also resets it.
		me.counts.put("fans_new", 1);
		CpeopleRelacionActivity fans = list(info, R.id.bt_info_user_fs_bt, 1);
		assertEquals("路况王的粉丝人", ((TextView) fans.findViewById(R.id.text_top_content)).getText().toString());
		assertEquals("这家伙很懒！什么也没留下。", text(rows(fans).getAdapter().getView(0, null, rows(fans)), R.id.tv_people_sign_name));
		Host.waitFor("the fans counter to reset", () -> me.counts.isEmpty());

		// Twenty-one new fans are added, making 22 fans with the one already seeded.
		for (int i = 0; i < 21; i++) {
			Store.User u = new Store.User();
			u.uid = 2000 + i;
			u.name = u.nick = "听众" + i;
			u.pass = u.phone = u.gender = u.city = u.signature = "";
			u.follows.add(me.uid);
			Store.USERS.put(u.name, u);
		}
		fans.findViewById(R.id.button_refresh).performClick();
		// After refresh, 21 items means a first page of 20 plus the footer.
		Host.waitFor("the refreshed list", () -> rows(fans).getAdapter().getCount() == 21);
		fans.findViewById(R.id.button_weibo_foot_load).performClick();
		// The second page adds the remaining 2, giving 23, and the last added fan appears at index
		// 21.
		Host.waitFor("the second page", () -> rows(fans).getAdapter().getCount() == 23);
		assertEquals("听众20", text(rows(fans).getAdapter().getView(21, null, rows(fans)), R.id.tv_people_name));
		fans.findViewById(R.id.button_weibo_foot_load).performClick();
		assertEquals("没了，就这些了", Host.toast());
	}
}
