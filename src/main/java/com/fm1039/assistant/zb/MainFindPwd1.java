/*
 * First step of password recovery: the user gives a username and phone number, and the phone field
 * is prefilled from the device's own line number. upLoadInfo checks the input and sends both
 * through Api.findPwdForPhone on a background task. A true status opens MainFindPwd2 with the
 * username and shows the server's decoded message; a false status shows that message in a dialog.
 */
package com.fm1039.assistant.zb;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.telephony.TelephonyManager;
import android.text.TextUtils;
import android.view.View;
import android.widget.EditText;
import android.widget.Toast;

import com.fm1039.assistant.wz.R;

import java.net.URLDecoder;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 用户中心,找回密码第一步
 * 
 */
public class MainFindPwd1 extends Activity {

	private EditText	etUserName;
	private EditText	etPhone;
	/**
	 * Set by upLoadInfo before the task starts, so the task's callbacks read the values taken at
	 * submit time.
	 */
	private String		name, phone;
	private ProgressDialog		dialog;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.main_user_find_pwd);
		etUserName = (EditText) findViewById(R.id.et_main_user_find_pwd_username);
		etPhone = (EditText) findViewById(R.id.et_main_user_find_pwd_phone);
		etPhone.setText(getPhoneNumber(this));
	}

	/**
	 * Handles only the cancel and submit ids; any other view is ignored.
	 */
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.bt_main_user_find_pwd_cancel:
			finish();
			break;
		case R.id.bt_main_user_find_pwd_go:
			upLoadInfo();
			break;
		}
	}

	/**
	 * 同网络发送用户信息,找回密码
	 */
	private void upLoadInfo() {
		name = etUserName.getText().toString().trim();
		phone = etPhone.getText().toString().trim();
		if (!TextUtils.isEmpty(name) && !TextUtils.isEmpty(phone)) {
			// Rejects numbers shorter than 11 characters; longer ones pass.
			if (phone.length() < 11) {
				Toast.makeText(getApplicationContext(), "请整填写正确的手机号", Toast.LENGTH_SHORT).show();
				return;
			}
			new AsyncTask<Void, Void, String>() {

				@Override
				protected String doInBackground(Void... params) {
					return Api.findPwdForPhone(name, phone);
				}

				@Override
				protected void onPreExecute() {
					super.onPreExecute();
					dialog = new ProgressDialog(MainFindPwd1.this);
					dialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
					dialog.setMessage("正在提交信息...");
					// Not cancelable, so the screen stays blocked until onPostExecute dismisses
					// it.
					dialog.setCancelable(false);
					dialog.show();
				}

				@Override
				protected void onPostExecute(String result) {
					super.onPostExecute(result);
					dialog.dismiss();
					try {
						JSONObject obj = new JSONObject(result);
						boolean status = obj.getBoolean("status");
						if (status) {
							// On both branches the code field carries a URL-encoded message for
							// the user, which is decoded before display.
							String tell = obj.getString("code");
							Intent intent = new Intent(MainFindPwd1.this, MainFindPwd2.class);
							intent.putExtra("USERNAME", name);
							startActivity(intent);
							Toast.makeText(getApplicationContext(), URLDecoder.decode(tell), Toast.LENGTH_LONG).show();
							// Finishing here keeps the back key from returning to step one.
							finish();
						} else {
							String error = obj.getString("code");
							DialogErrorMessage(MainFindPwd1.this, "温馨提示", URLDecoder.decode(error));
						}
					} catch (JSONException e) {
						// Any unparsable response is reported as a network problem.
						Toast.makeText(getApplicationContext(),
								"网络不好，请重试", Toast.LENGTH_LONG)
								.show();
						e.printStackTrace();
					}
				}
			}.execute();
		} else {
			Toast.makeText(getApplicationContext(), "请完整填写用户名和手机号", Toast.LENGTH_SHORT).show();
			return;
		}
	}

	/**
	 * 获取手机号码
	 * 
	 * @param context
	 * @return
	 */
	private String getPhoneNumber(Context context) {
		TelephonyManager mTelephonyMgr;
		mTelephonyMgr = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
		// May be null or empty when the device does not expose its number; such values are
		// returned unchanged.
		String mobile = mTelephonyMgr.getLine1Number();
		if (!TextUtils.isEmpty(mobile) && mobile.startsWith("+")) {
			// Drops the plus sign and the two characters after it, taking them as a two-digit
			// country code: +CC followed by 11 digits leaves the 11 digits.
			mobile = mobile.substring(3);
		}
		return mobile;
	}

	/**
	 * 弹出提示框
	 * 
	 * @param context
	 * @param title
	 * @param msg
	 */
	public void DialogErrorMessage(Context context, String title, String msg) {
		new AlertDialog.Builder(context).setIcon(context.getResources().getDrawable(R.drawable.login_error_icon))
				.setTitle(title).setMessage(msg).create().show();
	}

}
