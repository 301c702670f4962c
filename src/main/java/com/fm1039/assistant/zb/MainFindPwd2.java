/*
 * Second step of password recovery: the user enters the code received and the new password twice,
 * for the username passed in as the USERNAME extra. resetPwd checks the fields, transforms the
 * code with Security.toMD5 and the password with Security.md5. TaskUpdateInfo then sends them
 * through Api.updateUserInfo. A true status confirms and closes the screen; otherwise the server's
 * decoded message is shown.
 */
package com.fm1039.assistant.zb;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.EditText;
import android.widget.Toast;

import com.fm1039.assistant.wz.R;
import com.bramelia.MmsPlayerActivity;

import java.net.URLDecoder;

import org.json.JSONObject;

/**
 * 用户中心,找回密码第二步
 * 
 */
public class MainFindPwd2 extends Activity {

	private EditText	etYZM, etNewpwd1, etNewpwd2;
	private String		yzm, newPwd1, newPwd2;
	private String		username;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.main_user_find_pwd2);
		etYZM = (EditText) findViewById(R.id.et_main_user_find_pwd_yzm);
		etNewpwd1 = (EditText) findViewById(R.id.et_main_user_find_pwd_newpwd1);
		etNewpwd2 = (EditText) findViewById(R.id.et_main_user_find_pwd_newpwd2);
		// Set by MainFindPwd1 and used both for the code transform and for the request.
		username = getIntent().getStringExtra("USERNAME");
	}

	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.bt_main_user_find_pwd_sub:
			resetPwd();
			break;
		}
	}

	/**
	 * 重置密码
	 */
	private void resetPwd() {
		yzm = etYZM.getText().toString().trim();
		newPwd1 = etNewpwd1.getText().toString().trim();
		newPwd2 = etNewpwd2.getText().toString().trim();
		if (TextUtils.isEmpty(yzm) || TextUtils.isEmpty(newPwd1) || TextUtils.isEmpty(newPwd2)) {
			Toast.makeText(getApplicationContext(), "请完整填写验证码和新密码", Toast.LENGTH_LONG).show();
			return;
		}
		// Compared after trimming, so differences only in surrounding spaces are accepted.
		if (!newPwd1.equals(newPwd2)) {
			Toast.makeText(getApplicationContext(), "两次新密码不相同", Toast.LENGTH_LONG).show();
			return;
		}
		// 加密验证码
		yzm = Security.toMD5(username, yzm, MmsPlayerActivity.IS_WEIBO_USER);
		new TaskUpdateInfo(this).execute(username, yzm, Security.md5(newPwd1));
		System.out.println(username);
	}

	private class TaskUpdateInfo extends AsyncTask<String, Void, String> {

		private ProgressDialog	dialog;

		private Context		context;

		public TaskUpdateInfo(final Context context) {
			this.context = context;
		}

		@Override
		protected void onPreExecute() {
			dialog = new ProgressDialog(context);
			dialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
			dialog.setMessage("正在提交信息...");
			dialog.setCancelable(false);
			dialog.show();
		}

		@Override
		protected String doInBackground(final String... params) {
			// The fourth argument is sent as an empty string.
			return Api.updateUserInfo(params[0], params[1], params[2], "");
		}

		@Override
		protected void onPostExecute(final String result) {
			dialog.dismiss();
			// An empty response closes the dialog without any message.
			if (result.length() > 0) {
				try {
					JSONObject object = new JSONObject(result);
					boolean status = object.getBoolean("status");
					if (status) {
						Toast.makeText(context, "密码重置成功", Toast.LENGTH_SHORT).show();
						// Ends step two; step one already finished itself, so the user returns to
						// the screen that opened recovery.
						finish();
					} else {
						String code = object.getString("code");
						Toast.makeText(context, URLDecoder.decode(code), Toast.LENGTH_SHORT).show();
					}
				} catch (Exception e) {
					e.printStackTrace();
					Toast.makeText(context, "网络请求失败", Toast.LENGTH_SHORT).show();
				}
			}
		}
	}
}
