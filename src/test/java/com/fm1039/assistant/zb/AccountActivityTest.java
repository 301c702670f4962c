/*
 * Manages saved accounts. Adding with an empty name leaves no row, and two named accounts are
 * added. Clicking a row's name makes it the default and gives its row the default icon, and
 * deleting asks for confirmation first. Pressing OK finishes the account list and opens login with
 * the default's password filled in. The login result is handed to the main activity, whose title
 * then shows the user. The helpers add, names and row all work on the AccountActivity's list, and
 * results travel back through Host.result and receiveResult.
 */
package com.fm1039.assistant.zb;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.bramelia.Host;
import com.bramelia.MmsPlayerActivity;
import com.fm1039.assistant.wz.R;

import java.util.Arrays;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

@RunWith(RobolectricTestRunner.class)
public class AccountActivityTest {

	@Test
	public void accountsAreAddedMadeDefaultDeletedAndLogIn() {
		MmsPlayerActivity main = Host.launch();
		main.findViewById(R.id.button_more_account).performClick();
		AccountActivity accounts = Host.next(main);
		// The empty attempt must leave no row, which is why only two names are expected below.
		add(accounts, "", "");
		add(accounts, "小鱼", "123456");
		add(accounts, "路况王", "123456");
		assertEquals(Arrays.asList("小鱼", "路况王"), names(accounts));

		row(accounts, "小鱼").findViewById(R.id.text_account_username).performClick();
		// getDefaultAccount returns an array whose element 0 is the user name.
		assertEquals("小鱼", AccountManager.getInstance(accounts).getDefaultAccount()[0]);
		assertEquals(R.drawable.image_icon_account_hd,
				shadowOf(row(accounts, "小鱼").findViewById(R.id.image_icon_account).getBackground()).getCreatedFromResId());

		// Delete first asks with a dialog naming the account; the list then updates
		// asynchronously, so the names are polled.
		row(accounts, "路况王").findViewById(R.id.button_account_delete).performClick();
		AlertDialog confirm = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals("是否删除 路况王 用户信息？", shadowOf(confirm).getMessage().toString());
		confirm.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		Host.waitFor("the delete", () -> names(accounts).equals(Arrays.asList("小鱼")));

		// OK finishes the list screen and starts LoginActivity with the default account's saved
		// password already filled in.
		accounts.findViewById(R.id.button_ok).performClick();
		assertTrue(accounts.isFinishing());
		LoginActivity login = Host.next(accounts);
		assertEquals("123456", ((TextView) login.findViewById(R.id.edit_password)).getText().toString());
		login.findViewById(R.id.button_login_big).performClick();
		Host.waitFor("the login", login::isFinishing);
		// FLAG_ACTIVITY_FORWARD_RESULT: 登录的结果交给打开账号管理的主界面
		shadowOf((Activity) main).receiveResult(accounts.getIntent(), shadowOf(login).getResultCode(), null);
		assertEquals("小鱼", ((TextView) main.findViewById(R.id.text_top_content)).getText().toString());
	}

	/** 添加账号；用户名或密码为空时不保存。 */
	private static void add(AccountActivity accounts, String name, String pass) {
		// Opens the add screen, fills both fields and presses OK. With an empty name the screen
		// stays open and shows a toast, so cancel closes it. Either way the screen must be
		// finishing, and its result is passed back to the list.
		accounts.findViewById(R.id.button_add).performClick();
		AddAccountActivity add = Host.next(accounts);
		((EditText) add.findViewById(R.id.edit_username)).setText(name);
		((EditText) add.findViewById(R.id.edit_password)).setText(pass);
		add.findViewById(R.id.button_ok).performClick();
		if (name.length() == 0) {
			assertEquals(add.getString(R.string.string_login_empty), Host.toast());
			add.findViewById(R.id.button_cancel).performClick();
		}
		assertTrue(add.isFinishing());
		Host.result(add, accounts);
	}

	private static List<String> names(AccountActivity accounts) {
		ListView list = (ListView) accounts.findViewById(R.id.list_account);
		// Names are read from the adapter rather than from child views, so rows not yet laid out
		// still count.
		String[] names = new String[list.getAdapter().getCount()];
		for (int i = 0; i < names.length; i++) {
			names[i] = (String) list.getAdapter().getItem(i);
		}
		// Sorting makes the comparison independent of the adapter's order.
		Arrays.sort(names);
		return Arrays.asList(names);
	}

	private static View row(AccountActivity accounts, String name) {
		ListView list = (ListView) accounts.findViewById(R.id.list_account);
		// populateItems makes the ListView build its child rows so they can be searched by their
		// name text; an absent name fails with an AssertionError.
		shadowOf(list).populateItems();
		for (int i = 0; i < list.getChildCount(); i++) {
			if (((TextView) list.getChildAt(i).findViewById(R.id.text_account_username)).getText().toString().equals(name)) {
				return list.getChildAt(i);
			}
		}
		throw new AssertionError("no row " + name);
	}
}
