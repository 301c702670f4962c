/*
 * Covers three ways into an account: name and password with empty and wrong-password refusals,
 * quick registration that creates a new account and then hides its button, and web login in a
 * WebView where the cookies decide the outcome. get() fetches a page over HttpURLConnection and,
 * when asked, copies each Set-Cookie header into CookieManager as a WebView would. Calling the
 * WebView client's onPageFinished then lets the app read those cookies as if the page had loaded.
 */
package com.fm1039.assistant.zb;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.view.View;
import android.webkit.CookieManager;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.TextView;

import com.bramelia.Host;
import com.bramelia.MmsPlayerActivity;
import com.fm1039.assistant.wz.R;
import com.fm1039.assistant.zb.engin.PublicDate;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import standin.Store;

@RunWith(RobolectricTestRunner.class)
public class LoginActivityTest {

	@Test
	public void loginRefusesEmptyAndWrongPasswordThenSavesTheAccountAndLoadsFollows() {
		MmsPlayerActivity main = Host.launch();
		LoginActivity login = openLogin(main);
		type(login, R.id.edit_username, "");
		click(login, R.id.button_login_big);
		// An empty name is refused before any request, so the toast is read without waiting.
		assertEquals(login.getString(R.string.string_login_empty), Host.toast());

		type(login, R.id.edit_username, "路况王");
		type(login, R.id.edit_password, "654321");
		click(login, R.id.button_login_big);
		// The wrong password is refused asynchronously; the test waits for the toast, and the
		// login screen must stay open.
		Host.waitFor("the refusal", () -> "登录失败，请重试".equals(Host.toast()));
		assertFalse(login.isFinishing());

		type(login, R.id.edit_password, "123456");
		click(login, R.id.button_login_big);
		Host.waitFor("the login", login::isFinishing);
		Host.result(login, main);
		assertEquals("路况王", text(main, R.id.text_top_content));
		assertEquals(View.VISIBLE, main.findViewById(R.id.button_logout).getVisibility());
		// The saved default account holds the name at index 0 and the password as typed at index
		// 1.
		String[] account = AccountManager.getInstance(main).getDefaultAccount();
		assertEquals("路况王/123456", account[0] + "/" + account[1]);
		// The followed users arrive in PublicDate.fUsers after login; the test waits until exactly
		// one is there.
		Host.waitFor("the followed users", () -> PublicDate.fUsers.size() == 1);
		assertEquals("主播阿明", PublicDate.fUsers.get(0).getUsername());
	}

	@Test
	public void quickRegisterLogsInAsANewUserAndHidesItself() {
		MmsPlayerActivity main = Host.launch();
		LoginActivity login = openLogin(main);
		click(login, R.id.bt_login_use);
		Host.waitFor("the quick login", login::isFinishing);
		Host.result(login, main);
		String name = text(main, R.id.text_top_content);
		// The shown name must belong to a newly stored account, not to the fixture user.
		assertTrue(name, Store.USERS.containsKey(name) && !name.equals("路况王"));
		assertEquals(name, AccountManager.getInstance(main).getDefaultAccount()[0]);
		String password = AccountManager.getInstance(main).getDefaultAccount()[1];
		// The stored password is the MD5 of the generated one saved on the phone, and the
		// generated one differs from the fixture password.
		assertEquals(Security.md5(password), Store.USERS.get(name).pass);
		assertFalse(password, password.equals("123456"));
		// A second opening of the login screen has the quick-register button gone, not just
		// invisible.
		assertEquals(View.GONE, openLogin(main).findViewById(R.id.bt_login_use).getVisibility());
	}

	@Test
	public void webLoginReadsThePortalCookiesOrRefuses() throws Exception {
		MmsPlayerActivity main = Host.launch();
		LoginActivity login = openLogin(main);
		// The first pass uses a refused password and the second a valid one; each pass opens a new
		// WebLoginActivity from the same login screen.
		for (String password : new String[] { "wrong", "weibo123" }) {
			click(login, R.id.button_login_sina);
			WebLoginActivity web = Host.next(login);
			WebView view = (WebView) web.findViewById(R.id.web_login_view);
			// The WebView must have loaded the portal page for sina login, and that page must
			// contain the account field.
			String page = shadowOf(view).getLastLoadedUrl();
			assertTrue(page.contains("code=sinaLogin"));
			assertTrue(get(page, false).contains("name=\"account\""));
			// 网页上填表提交，WebView 存下网站写的 cookie，页面加载完
			String submitted = "http://t.login-portal.example/api.php?mod=login&code=sinaLogin&account="
					+ URLEncoder.encode("微博网友", "UTF-8") + "&pwd=" + password;
			get(submitted, true);
			// Calling onPageFinished directly with the submitted URL runs the app's cookie check,
			// and the web screen finishes on both passes.
			shadowOf(view).getWebViewClient().onPageFinished(view, submitted);
			assertTrue(web.isFinishing());
			Host.result(web, login);
		}
		// The refusal toast from the first pass is checked only after the loop, before the login
		// screen finishes from the second pass.
		assertEquals("账户绑定或登录失败", Host.toast());
		Host.waitFor("the web login", login::isFinishing);
		Host.result(login, main);
		assertEquals("微博网友", text(main, R.id.text_top_content));
		assertTrue(MmsPlayerActivity.IS_WEIBO_USER);
		click(main, R.id.button_logout); // 网页用户注销后，其他测试才以普通账号登录
	}

	/** 取网页；cookies 为 true 时把应答的 Set-Cookie 交给 CookieManager，如同 WebView。 */
	private static String get(String url, boolean cookies) throws Exception {
		HttpURLConnection c = (HttpURLConnection) new URL(url).openConnection();
		// Index 0 of HttpURLConnection's header fields is the status line, whose key is null, so
		// the scan starts at 1 and stops at the first null key. With cookies false, the loop does
		// not run at all.
		for (int i = 1; cookies && c.getHeaderFieldKey(i) != null; i++) {
			if (c.getHeaderFieldKey(i).equalsIgnoreCase("Set-Cookie")) {
				CookieManager.getInstance().setCookie(url, c.getHeaderField(i));
			}
		}
		// The body is read whole and decoded as UTF-8, so the Chinese form text can be searched as
		// a string.
		try (InputStream in = c.getInputStream()) {
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			in.transferTo(out);
			return out.toString("UTF-8");
		}
	}

	private static LoginActivity openLogin(MmsPlayerActivity main) {
		click(main, R.id.button_login);
		return Host.next(main);
	}

	private static void click(Activity a, int id) {
		a.findViewById(id).performClick();
	}

	private static void type(Activity a, int id, String s) {
		((EditText) a.findViewById(id)).setText(s);
	}

	private static String text(Activity a, int id) {
		return ((TextView) a.findViewById(id)).getText().toString();
	}
}
