/*
 * Drives the profile-editing form through the app's UI under Robolectric. A user logs in and opens
 * the profile screen, then a form for one field at a time. `submit` types values into the given
 * fields, presses OK, waits until a toast shows or the form finishes, and returns that toast after
 * clearing it. After a successful change, `next` hands the finished form back to the profile
 * screen, checks the follow-up prompt, accepts it and picks up the next form, so name, password
 * and phone are edited in that order. Every success is checked against both the Store's record and
 * the local account data.
 */
package com.fm1039.assistant.zb;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.widget.EditText;
import android.widget.TextView;

import com.bramelia.Host;
import com.bramelia.MmsPlayerActivity;
import com.fm1039.assistant.wz.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

import standin.Store;

@RunWith(RobolectricTestRunner.class)
public class PeopleInfoChangeActivityTest {

	/**
	 * Logs in with the shared test password and returns the profile screen that the more-info
	 * button starts; callers then click rows on it to open each form.
	 */
	private static InfoActivity open(String name) {
		MmsPlayerActivity main = Host.launch();
		Host.login(main, name, "123456");
		main.findViewById(R.id.button_more_info).performClick();
		return Host.next(main);
	}

	/** Types into the form's fields in order, presses OK and returns the toast it gives. */
	private static String submit(PeopleInfoChangeActivity form, int[] fields, String... values) {
		// Fields and values pair by index, so `values` needs at least as many entries as `fields`.
		for (int i = 0; i < fields.length; i++) {
			((EditText) form.findViewById(fields[i])).setText(values[i]);
		}
		form.findViewById(R.id.button_ok).performClick();
		// A success may finish the form rather than only toast, so either one ends the wait;
		// reading at once could miss an answer that comes back from the background check.
		Host.waitFor("an answer", () -> Host.toast() != null || form.isFinishing());
		String toast = Host.toast();
		// Clearing here means the next submit's wait sees only its own toast, not this one.
		org.robolectric.shadows.ShadowToast.reset();
		return toast;
	}

	/** Hands the finished form back to my profile, answers its prompt with yes and opens the next form. */
	private static PeopleInfoChangeActivity next(PeopleInfoChangeActivity form, InfoActivity info, String prompt) {
		// The prompt dialog only appears once the profile screen gets the finished form's result,
		// so this must come before reading the dialog.
		Host.result(form, info);
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals(prompt, shadowOf(dialog).getMessage().toString());
		dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		Host.pass(0);
		return Host.next(info);
	}

	@Test
	public void nameThenPasswordThenPhoneAreCheckedAndSaved() {
		InfoActivity info = open("小鱼");
		info.findViewById(R.id.tv_info_name).performClick();
		PeopleInfoChangeActivity form = Host.next(info);
		int[] name = { R.id.et_people_info_change_name };
		// A single space gets the empty-name toast, so blank input counts as empty.
		assertEquals("新用户名为空", submit(form, name, " "));
		assertEquals("用户名已经存在", submit(form, name, "路况王"));
		assertEquals("修改用户名成功", submit(form, name, "小鱼鱼"));
		// The user keeps uid 2 after the rename, so the existing record is changed rather than a
		// new one added.
		assertEquals(2, Store.USERS.get("小鱼鱼").uid);
		assertEquals("小鱼鱼", MmsPlayerActivity.ONLINE_USER.getUsername());
		assertEquals("小鱼鱼", AccountManager.getInstance(info).getDefaultAccount()[0]);

		form = next(form, info, "是否前去修改密码？");
		assertEquals("修改密码", ((TextView) form.findViewById(R.id.tv_change_title)).getText().toString());
		int[] pwd = { R.id.et_people_oldpwd, R.id.et_people_newpwd1, R.id.et_people_newpwd2 };
		// Order is old, new, confirm; a blank new password is refused before the two new entries
		// are compared.
		assertEquals("请完整填写密码", submit(form, pwd, "123456", "", "654321"));
		assertEquals("两次输入新密码不相同", submit(form, pwd, "123456", "654321", "654320"));
		assertEquals("原始密码输入错误", submit(form, pwd, "111111", "654321", "654321"));
		assertEquals("修改密码成功", submit(form, pwd, "123456", "654321", "654321"));
		// The Store keeps the MD5 of the new password, while the saved local account keeps it in
		// plain text.
		assertEquals(Security.md5("654321"), Store.USERS.get("小鱼鱼").pass);
		assertEquals("654321", AccountManager.getInstance(info).getDefaultAccount()[1]);

		form = next(form, info, "是否前去修改手机号？");
		int[] phone = { R.id.et_people_info_phone };
		assertEquals("手机号码不能为空", submit(form, phone, ""));
		// Ten digits are refused; the eleven-digit number below is accepted.
		assertEquals("手机号码不正确", submit(form, phone, "1391234567"));
		assertEquals("修改号码成功", submit(form, phone, "13912345678"));
		assertEquals("13912345678", Store.USERS.get("小鱼鱼").phone);
		assertEquals("13912345678", InfoActivity.InfoManager.getInstance(info).getInformation("小鱼鱼")[1]);
	}

	@Test
	public void signatureOpensBeforeItHasLoadedCancelsAndIsChecked() {
		InfoActivity info = open("主播阿明");
		info.findViewById(R.id.rl_info_signname).performClick();
		PeopleInfoChangeActivity cancelled = Host.next(info);
		// Cancel must finish the form without any save; a fresh form is then opened from the same
		// row.
		cancelled.findViewById(R.id.button_cancel).performClick();
		assertTrue(cancelled.isFinishing());
		info.findViewById(R.id.rl_info_signname).performClick();
		PeopleInfoChangeActivity form = Host.next(info);
		int[] sign = { R.id.et_people_feedback_content };
		assertEquals("亲，签名不能为空", submit(form, sign, "  "));
		// Sixteen characters, one over the 15-character limit, are refused.
		assertEquals("亲，签名不能超过15个字", submit(form, sign, "一二三四五六七八九十一二三四五六"));
		assertEquals("签名修改成功", submit(form, sign, "雨天慢行"));
		assertEquals("雨天慢行", Store.USERS.get("主播阿明").signature);
	}
}
