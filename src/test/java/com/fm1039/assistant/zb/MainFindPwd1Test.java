/*
 * Walks the two-step password reset and then logs in with the new password. Step one checks the
 * username and phone and sends a code; step two checks the code and the new password typed twice.
 * The phone number is set on the TelephonyManager before launch, so step one prefills it without
 * the country code (+8613800000003 becomes 13800000003). Form checks answer with an immediate
 * toast, while replies to requests are waited for.
 */
package com.fm1039.assistant.zb;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.telephony.TelephonyManager;
import android.widget.EditText;
import android.widget.TextView;

import com.bramelia.Host;
import com.bramelia.MmsPlayerActivity;
import com.fm1039.assistant.wz.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

import standin.Store;

@RunWith(RobolectricTestRunner.class)
public class MainFindPwd1Test {

	@Test
	public void findPasswordByPhoneCodeThenLogInWithTheNewOne() {
		// Set before launch, because step one reads the line number when it opens.
		shadowOf((TelephonyManager) RuntimeEnvironment.getApplication().getSystemService(Context.TELEPHONY_SERVICE))
				.setLine1Number("+8613800000003");
		MmsPlayerActivity main = Host.launch();
		main.findViewById(R.id.button_login).performClick();
		LoginActivity login = Host.next(main);
		login.findViewById(R.id.button_feedback).performClick();
		MainFindPwd1 step1 = Host.next(login);
		// The prefilled number has the +86 prefix removed.
		assertEquals("13800000003", text(step1, R.id.et_main_user_find_pwd_phone));
		submit(step1, R.id.bt_main_user_find_pwd_go, R.id.et_main_user_find_pwd_username, "");
		assertEquals("请完整填写用户名和手机号", Host.toast());
		type(step1, R.id.et_main_user_find_pwd_username, "小鱼");
		// With the name filled in, a seven-digit number gets the phone-format toast before any
		// request is made.
		submit(step1, R.id.bt_main_user_find_pwd_go, R.id.et_main_user_find_pwd_phone, "1380000");
		assertEquals("请整填写正确的手机号", Host.toast());
		submit(step1, R.id.bt_main_user_find_pwd_go, R.id.et_main_user_find_pwd_phone, "13800000003");
		// A ProgressDialog is the latest dialog while the request runs; the wait ends once another
		// dialog has replaced it.
		Host.waitFor("the refusal", () -> !(ShadowAlertDialog.getLatestAlertDialog() instanceof ProgressDialog));
		assertEquals("用户名和手机号不符", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());

		submit(step1, R.id.bt_main_user_find_pwd_go, R.id.et_main_user_find_pwd_username, "主播阿明");
		Host.waitFor("the code", step1::isFinishing);
		// The phone in the toast keeps the first three and last four digits and masks the middle
		// four.
		assertEquals("验证码已发送到手机138****0003", Host.toast());
		MainFindPwd2 step2 = Host.next(step1);
		submit(step2, R.id.bt_main_user_find_pwd_sub, R.id.et_main_user_find_pwd_newpwd1, "jiaotong");
		assertEquals("请完整填写验证码和新密码", Host.toast());
		// 000000 passes the form checks, but it is not the stored code, so the refusal comes back
		// from the request.
		type(step2, R.id.et_main_user_find_pwd_yzm, "000000");
		submit(step2, R.id.bt_main_user_find_pwd_sub, R.id.et_main_user_find_pwd_newpwd2, "jiaotong2");
		assertEquals("两次新密码不相同", Host.toast());
		submit(step2, R.id.bt_main_user_find_pwd_sub, R.id.et_main_user_find_pwd_newpwd2, "jiaotong");
		Host.waitFor("the wrong code's refusal", () -> "用户名或密码错误".equals(Host.toast()));

		// The real code is read from the user's stored record.
		submit(step2, R.id.bt_main_user_find_pwd_sub, R.id.et_main_user_find_pwd_yzm, Store.USERS.get("主播阿明").code);
		Host.waitFor("the reset", step2::isFinishing);
		assertEquals("密码重置成功", Host.toast());
		// The login screen stays open under both reset steps, so the same instance is reused for
		// the final login.
		type(login, R.id.edit_username, "主播阿明");
		type(login, R.id.edit_password, "jiaotong");
		login.findViewById(R.id.button_login_big).performClick();
		Host.waitFor("the login", login::isFinishing);
		Host.result(login, main);
		assertTrue(MmsPlayerActivity.ONLINE_USER.getUsername().equals("主播阿明"));
	}

	private static void submit(Activity a, int button, int field, String s) {
		type(a, field, s);
		a.findViewById(button).performClick();
	}

	private static void type(Activity a, int id, String s) {
		((EditText) a.findViewById(id)).setText(s);
	}

	private static String text(Activity a, int id) {
		return ((TextView) a.findViewById(id)).getText().toString();
	}
}
