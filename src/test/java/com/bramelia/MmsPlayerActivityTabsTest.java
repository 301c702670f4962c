/*
 * Drives the main activity's tab bar through one long scenario. It launches the activity through
 * Host, clicks tabs by index, and checks which top-bar views each tab shows and what the title
 * reads. It then edits the first programme in Store, presses refresh on the radio tab and polls
 * the list adapter until the new name appears. After that it checks that search starts
 * MainSearchActivity and that login and logout swap the title and buttons. The helpers share
 * nothing but the activity passed in; searchClearOfLogout lets time pass through Host before it
 * compares positions.
 */
package com.bramelia;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.DialogInterface;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.fm1039.assistant.wz.R;
import com.fm1039.assistant.zb.MainSearchActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

import standin.Store;

/** The tabs and the top bar: what each tab shows in the bar, its refresh, search, login and logout. */
@RunWith(RobolectricTestRunner.class)
public class MmsPlayerActivityTabsTest {

	@Test
	public void tabsRefreshSearchLoginAndLogout() {
		MmsPlayerActivity main = Host.launch();
		View top = main.findViewById(R.id.layout_top), refresh = main.findViewById(R.id.button_refresh),
				home = main.findViewById(R.id.bt_main_info_home);
		// Before any tab click the top bar is GONE, so each visibility check below depends on a
		// tab click having shown it.
		assertEquals(View.GONE, top.getVisibility());

		tab(main, 1);
		assertEquals(View.VISIBLE, top.getVisibility());
		assertEquals(View.GONE, refresh.getVisibility());
		assertEquals(View.VISIBLE, home.getVisibility());
		// For tab 1 the title comes from the activity's own titles array, not from a literal.
		assertEquals(main.titles[1], text(main, R.id.text_top_content));
		// Both conditions must hold: search lies right of logout and ends left of the home button,
		// so the three buttons do not overlap.
		assertTrue(searchClearOfLogout(main) && main.findViewById(R.id.button_main_search).getRight() <= home.getLeft());
		tab(main, 4);
		assertEquals(View.GONE, refresh.getVisibility());
		assertEquals(View.GONE, home.getVisibility());
		// Tab 4 hides home as well as refresh, and its title is checked as a literal.
		assertEquals("更多", text(main, R.id.text_top_content));
		assertTrue(searchClearOfLogout(main));

		// 电台页的刷新重新取节目单
		tab(main, 3);
		// Opening tab 3 shows a dialog, and its positive button must be pressed before the refresh
		// button and title are checked.
		ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		assertEquals(View.VISIBLE, refresh.getVisibility());
		assertEquals("电台", text(main, R.id.text_top_content));
		// Store is locked on its class while row 0 is swapped. The row is cloned so the shared
		// array is not edited in place, and element 3 is the value the list row shows as the name.
		synchronized (Store.class) {
			String[] p = Store.PROGRAMS.get(0).clone();
			p[3] = "午夜音乐";
			Store.PROGRAMS.set(0, p);
		}
		refresh.performClick();
		ListView programs = (ListView) main.findViewById(R.id.list_program);
		// Refresh loads in the background, so the poll builds row 0's view from the adapter each
		// time until it shows the changed name.
		Host.waitFor("the new programme list", () -> "午夜音乐".equals(
				((TextView) programs.getAdapter().getView(0, null, programs).findViewById(R.id.text_program_name)).getText()));

		main.findViewById(R.id.button_main_search).performClick();
		// Robolectric records the started intent instead of opening the screen, so the target
		// class is read from that intent.
		assertEquals(MainSearchActivity.class.getName(), shadowOf((Activity) main).getNextStartedActivity().getComponent().getClassName());

		// After login the title shows the user name and login and logout trade visibility; logout
		// clears the static ONLINE_USER and the title returns to the radio tab's.
		Host.login(main, "小鱼", "123456");
		assertEquals("小鱼", text(main, R.id.text_top_content));
		assertEquals(View.INVISIBLE, main.findViewById(R.id.button_login).getVisibility());
		assertEquals(View.VISIBLE, main.findViewById(R.id.button_logout).getVisibility());
		main.findViewById(R.id.button_logout).performClick();
		assertNull(MmsPlayerActivity.ONLINE_USER);
		assertEquals("电台", text(main, R.id.text_top_content));
		assertEquals(View.VISIBLE, main.findViewById(R.id.button_login).getVisibility());
		assertEquals(View.INVISIBLE, main.findViewById(R.id.button_logout).getVisibility());
	}

	/**
	 * Asserting the current tab right after the click makes a click that did not switch tabs fail
	 * here, not at a later visibility check.
	 */
	private static void tab(MmsPlayerActivity main, int index) {
		main.getTabWidget().getChildAt(index).performClick();
		assertEquals(index, main.getTabHost().getCurrentTab());
	}

	/** Lays the top bar out and tells whether the search button stands right of the logout button. */
	private static boolean searchClearOfLogout(MmsPlayerActivity main) {
		// Lets 50 ms pass through Host so the top bar is laid out before the left and right edges
		// are compared.
		Host.pass(50);
		return main.findViewById(R.id.button_main_search).getLeft() >= main.findViewById(R.id.button_logout).getRight();
	}

	private static String text(MmsPlayerActivity main, int id) {
		return ((TextView) main.findViewById(id)).getText().toString();
	}
}
