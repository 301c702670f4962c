/*
 * Login screen: it prefills the stored default account, logs in with typed credentials, and opens
 * registration, password recovery or a web login page. It also offers a one-tap path that
 * registers a fresh account and logs straight in. Each login path ends in TaskLogin with the
 * username, password and MmsPlayerActivity.LAST_ID as its three arguments; web logins come back
 * through onActivityResult with CLASS_WEIBO, and the others use CLASS_LOGIN. The isFirstUse flag
 * in the cnewconfig preferences is written after a successful one-tap registration and hides that
 * button on later visits.
 */
package com.fm1039.assistant.zb;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Toast;

import com.baidu.mobstat.StatService;
import com.fm1039.assistant.wz.R;
import com.bramelia.MmsPlayerActivity;

import java.util.UUID;

import org.json.JSONObject;

/**
 * 登录界面。
 */
public final class LoginActivity extends Activity implements View.OnClickListener, View.OnTouchListener {

	private EditText		editUsername;
	private EditText		editPassword;
	private Button			buttonRegistBig;
	private Button			buttonLoginBig;
	private Button			buttonCancel;
	private Button			buttonFeedback;

	private Button			bt_login_use;
	/**
	 * Holds the cnewconfig preferences; onCreate reads isFirstUse from it and TaskRegisterLogin
	 * writes it.
	 */
	private SharedPreferences	sp;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.login);
		sp = getSharedPreferences("cnewconfig", MODE_PRIVATE);
		buttonCancel = (Button) findViewById(R.id.button_cancel);
		buttonFeedback = (Button) findViewById(R.id.button_feedback);
		editUsername = (EditText) findViewById(R.id.edit_username);
		editPassword = (EditText) findViewById(R.id.edit_password);
		buttonRegistBig = (Button) findViewById(R.id.button_regist_big);
		buttonLoginBig = (Button) findViewById(R.id.button_login_big);
		bt_login_use = (Button) findViewById(R.id.bt_login_use);
		buttonCancel.setOnTouchListener(this);
		buttonFeedback.setOnTouchListener(this);
		buttonRegistBig.setOnTouchListener(this);
		buttonLoginBig.setOnTouchListener(this);
		AccountManager manager = AccountManager.getInstance(this);
		// Index 0 is the username and index 1 the password, as used for the two fields below.
		String[] user = manager.getDefaultAccount();
		editUsername.setText(user[0]);
		editPassword.setText(user[1]);
		if (sp.getBoolean("isFirstUse", false)) {
			bt_login_use.setVisibility(View.GONE);
		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Coming back from registration always reloads the default account, whatever the result
		// code, so the fields show whatever is now stored.
		if (requestCode == Constant.REQUEST_REGIST) {
			AccountManager manager = AccountManager.getInstance(this);
			String[] user = manager.getDefaultAccount();
			editUsername.setText(user[0]);
			editPassword.setText(user[1]);
		} else {
			// Every other request code is the web login started with code 0 in onClick; on success
			// its Username and Password extras feed a CLASS_WEIBO login.
			if (resultCode == RESULT_OK) {
				String name = data.getStringExtra("Username");
				String pass = data.getStringExtra("Password");
				new TaskLogin(this, TaskLogin.CLASS_WEIBO).execute(name, pass, String.valueOf(MmsPlayerActivity.LAST_ID));
			} else if (resultCode == RESULT_CANCELED) {
				Toast.makeText(this, "账户绑定或登录失败", Toast.LENGTH_SHORT).show();
			}
		}
	}

	@Override
	public void onClick(final View v) {
		String name, pass;
		switch (v.getId()) {
			case R.id.button_login_sina:
			case R.id.button_login_tencent:
			case R.id.button_login_sohu:
				Intent intent = new Intent(this, WebLoginActivity.class);
				// The three ids differ only in the code query value of the login page URL handed
				// to WebLoginActivity.
				String url = null;
				if (v.getId() == R.id.button_login_sina) {
					url = "http://t.login-portal.example/api.php?mod=login&code=sinaLogin&__API__[app_key]=YOUR_APP_KEY&__API__[app_secret]=YOUR_APP_SECRET";
				} else if (v.getId() == R.id.button_login_tencent) {
					url = "http://t.login-portal.example/api.php?mod=login&code=qqLogin&__API__[app_key]=YOUR_APP_KEY&__API__[app_secret]=YOUR_APP_SECRET";
				} else if (v.getId() == R.id.button_login_sohu) {
					url = "http://t.login-portal.example/api.php?mod=login&code=sohuLogin&__API__[app_key]=YOUR_APP_KEY&__API__[app_secret]=YOUR_APP_SECRET";
				}
				intent.putExtra("URL", url);
				startActivityForResult(intent, 0);
				break;
			case R.id.button_cancel:
				// Also reached from the back key through onKeyDown, so back and cancel end the
				// screen the same way.
				setResult(RESULT_CANCELED);
				finish();
				break;
			case R.id.button_feedback:
				startActivity(new Intent(LoginActivity.this, MainFindPwd1.class));
				break;
			case R.id.button_regist_big:
				startActivityForResult(new Intent(this, RegistActivity.class), Constant.REQUEST_REGIST);
				break;
			case R.id.button_login_big:
				name = editUsername.getText().toString().trim();
				pass = editPassword.getText().toString().trim();
				// Checked after trimming, so fields holding only spaces count as empty.
				if (name.length() == 0 || pass.length() == 0) {
					Toast.makeText(this, R.string.string_login_empty, Toast.LENGTH_SHORT).show();
				} else {
					new TaskLogin(this, TaskLogin.CLASS_LOGIN).execute(name, pass, String.valueOf(MmsPlayerActivity.LAST_ID));
				}
				break;
			case R.id.bt_login_use:
				// A random UUID has 32 hex digits once its dashes are removed, and the first 12 of
				// them become the password.
				String psw = UUID.randomUUID().toString().replace("-", "").substring(0, 12); // 每个账号自己的密码，存在账号里供自动登录
				// The first, second and fourth arguments are sent empty; only the third, the
				// generated password, is set.
				new TaskRegisterLogin().execute("", "", psw, "");
				break;
			default:
				break;
		}
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		boolean ret = true;
		switch (keyCode) {
			// The search key is consumed with no action, because ret stays true.
			case KeyEvent.KEYCODE_SEARCH:
				break;
			case KeyEvent.KEYCODE_BACK:
				onClick(buttonCancel);
				break;
			default:
				ret = super.onKeyDown(keyCode, event);
				break;
		}
		return ret;
	}

	@Override
	public boolean onTouch(final View v, final MotionEvent event) {
		switch (v.getId()) {
			case R.id.button_cancel:
				switch (event.getAction()) {
					case MotionEvent.ACTION_DOWN:
						// Swaps in the pressed image on down and restores the normal one on up or
						// cancel; the registration and login buttons also get this listener but
						// fall to default.
						v.setBackgroundResource(R.drawable.image_button_cancel_hd);
						break;
					case MotionEvent.ACTION_UP:
					case MotionEvent.ACTION_CANCEL:
						v.setBackgroundResource(R.drawable.image_button_cancel);
						break;
					default:
						break;
				}
				break;
			case R.id.button_feedback:
				switch (event.getAction()) {
					case MotionEvent.ACTION_DOWN:
						v.setBackgroundResource(R.drawable.image_button_feedback_hd);
						break;
					case MotionEvent.ACTION_UP:
					case MotionEvent.ACTION_CANCEL:
						v.setBackgroundResource(R.drawable.image_button_feedback);
						break;
					default:
						break;
				}
				break;
			default:
				break;
		}
		// Returning false leaves the event unconsumed, so the button's normal press and click
		// handling still run.
		return false;
	}

	@Override
	protected void onResume() {
		super.onResume();
		// Paired with StatService.onPause below, so the statistics library sees each period the
		// screen is in front.
		StatService.onResume(this);
	}

	@Override
	protected void onPause() {
		super.onPause();
		StatService.onPause(this);

	}

	/**
	 * Registers an account in the background, then hands it to TaskLogin. The result array is
	 * {true, username, password} on success or {false, message} on failure.
	 */
	class TaskRegisterLogin extends AsyncTask<String, Void, String[]> implements DialogInterface.OnKeyListener {

		private ProgressDialog	dialog;

		@Override
		protected void onPreExecute() {
			dialog = new ProgressDialog(LoginActivity.this);
			dialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
			dialog.setMessage("正在自动注册新用户");
			// Cancelable so the back key reaches onKey, which cancels the task rather than only
			// closing the dialog.
			dialog.setCancelable(true);
			dialog.setOnKeyListener(this);
			dialog.show();
		}

		@Override
		protected String[] doInBackground(String... params) {
			String result = Api.register_new(params[0], params[1], params[2], params[3]);
			if (result.length() > 0) {
				try {
					JSONObject object = new JSONObject(result);
					// A missing or non-boolean status, or bad JSON, throws and ends in the failure
					// array below.
					if (object.getBoolean("status")) {
						// The password comes from params[2] because the response only supplies the
						// username.
						return new String[] { Boolean.TRUE.toString(), object.getString("username"), params[2] };
					}
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
			return new String[] { Boolean.FALSE.toString(), "自动注册新用户失败" };
		}

		@Override
		protected void onPostExecute(String[] result) {
			dialog.dismiss();
			if (Boolean.valueOf(result[0])) {
				// Saves the account before logging in, and sets isFirstUse so onCreate hides the
				// one-tap button next time; on failure nothing happens beyond closing the dialog.
				AccountManager.getInstance(LoginActivity.this).save(result[1], result[2], true);
				SharedPreferences.Editor editor = sp.edit();
				editor.putBoolean("isFirstUse", true);
				editor.commit();
				new TaskLogin(LoginActivity.this, TaskLogin.CLASS_LOGIN).execute(result[1], result[2], String.valueOf(MmsPlayerActivity.LAST_ID));
			}
		}

		@Override
		protected void onCancelled() {
			// After cancel, onCancelled runs instead of onPostExecute, so the dialog must be
			// closed here.
			dialog.dismiss();
		}

		@Override
		public boolean onKey(final DialogInterface dialog, final int keyCode, final KeyEvent event) {
			boolean ret = true;
			if (keyCode == KeyEvent.KEYCODE_BACK) {
				// cancel(true) may interrupt the running request.
				cancel(true);
			} else {
				ret = false;
			}
			return ret;
		}
	}
}
