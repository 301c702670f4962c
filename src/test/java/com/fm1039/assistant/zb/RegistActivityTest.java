/*
 * Tests the registration form's input checks and its handoff to the login screen. Each refused row
 * fills the four fields, commits, and expects one toast. The rows go in the order the form checks:
 * login name, nickname, password, then confirm. A name the server already has is refused only
 * after a wait and leaves the form open. A valid entry finishes the form and stores the nickname,
 * and its result fills the login screen's fields.
 */
package com.fm1039.assistant.zb;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import android.app.Activity;
import android.widget.EditText;
import android.widget.TextView;

import com.bramelia.Host;
import com.bramelia.MmsPlayerActivity;
import com.fm1039.assistant.wz.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import standin.Store;

@RunWith(RobolectricTestRunner.class)
public class RegistActivityTest {

	@Test
	public void registerRefusesEachBadFieldThenSavesTheAccount() {
		MmsPlayerActivity main = Host.launch();
		main.findViewById(R.id.button_login).performClick();
		LoginActivity login = Host.next(main);
		login.findViewById(R.id.button_regist_big).performClick();
		RegistActivity regist = Host.next(login);
		// Each row keeps the earlier fields valid so that only the next check fails; for example,
		// the row with password 12345 passes the name checks and gets the six-character minimum
		// toast.
		String[][] refused = { // 登录名、昵称、密码、确认密码、提示
				{ "", "", "", "", "登录名不能为空" },
				{ "高架桥上堵车的司机们好", "", "", "", "登录名长度不能超过20个字符或10个汉字" },
				{ "阿强", "高架桥上堵车的司机们好", "", "", "昵称长度不能超过20个字符" },
				{ "阿强", "", "1234567890123456", "", "登录密码长度不能超过15个字符" },
				{ "阿强", "", "12345", "", "登录密码长度不能少于6个字符" },
				{ "阿强", "", "123456", "1234567890123456", "确认密码长度不能超过15个字符" },
				{ "阿强", "", "123456", "12345", "确认密码长度不能少于6个字符" },
				{ "阿强", "", "123456", "654321", "登录密码与确认密码不一致" } };
		for (String[] r : refused) {
			fill(regist, r[0], r[1], r[2], r[3]);
			// These toasts are read at once, with no wait, so they must come from checks made
			// before any request.
			assertEquals(r[4], Host.toast());
		}
		fill(regist, "小鱼", "", "123456", "123456");
		// This refusal needs a wait because it only comes back from the server.
		Host.waitFor("the server's refusal", () -> "用户名已经存在".equals(Host.toast()));
		assertFalse(regist.isFinishing());

		fill(regist, "阿强", "强哥", "abcdef", "abcdef");
		Host.waitFor("the register", regist::isFinishing);
		assertEquals("注册新用户成功", Host.toast());
		assertEquals("强哥", Store.USERS.get("阿强").nick);
		// Handing the result back is what fills the login form with the new name and password.
		Host.result(regist, login);
		assertEquals("阿强", ((TextView) login.findViewById(R.id.edit_username)).getText().toString());
		assertEquals("abcdef", ((TextView) login.findViewById(R.id.edit_password)).getText().toString());
	}

	@Test
	public void registerFromTheMoreTabLeadsToLogin() {
		MmsPlayerActivity main = Host.launch();
		// Coming from the more tab there is no login screen yet, so the main screen must start one
		// when it gets the result.
		main.findViewById(R.id.button_more_regist).performClick();
		RegistActivity regist = Host.next(main);
		fill(regist, "老司机", "", "qwerty", "qwerty");
		Host.waitFor("the register", regist::isFinishing);
		Host.result(regist, main);
		LoginActivity login = Host.next(main);
		assertEquals("老司机", ((TextView) login.findViewById(R.id.edit_username)).getText().toString());
	}

	/**
	 * Sets all four fields in form order and presses commit; callers read or wait for the toast
	 * themselves.
	 */
	private static void fill(Activity a, String name, String nick, String pass, String confirm) {
		((EditText) a.findViewById(R.id.edit_regist_username)).setText(name);
		((EditText) a.findViewById(R.id.edit_regist_nickname)).setText(nick);
		((EditText) a.findViewById(R.id.edit_regist_password)).setText(pass);
		((EditText) a.findViewById(R.id.edit_regist_password_confirm)).setText(confirm);
		a.findViewById(R.id.button_commit).performClick();
	}
}
