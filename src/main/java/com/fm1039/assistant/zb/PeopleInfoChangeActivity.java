/*
 * Shows one of four edit forms, chosen by the FORWARDCODE intent extra (24 user name, 21 phone, 22
 * signature, 23 password), and submits it through an AsyncTask that calls Api off the UI thread.
 * onCreate reveals only the matching layout and focuses its field. onClick on OK checks the input
 * for the same code and starts TaskUpdateUserName, TaskUpdateInfo or the inline signature task.
 * Each task shows a non-cancelable spinner, parses the JSON reply, and on success updates the
 * shared user and AccountManager or InfoManager, then closes the activity. The password and phone
 * forms share TaskUpdateInfo, which tells them apart by whether newpwd2 was filled.
 */
package com.fm1039.assistant.zb;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.baidu.mobstat.StatService;
import com.fm1039.assistant.wz.R;
import com.bramelia.MmsPlayerActivity;

import java.net.URLDecoder;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 修改用户信息(用户名,密码)
 */
public final class PeopleInfoChangeActivity extends Activity implements
		View.OnClickListener, View.OnTouchListener {

	private Button buttonCancel;
	private Button buttonOk;
	private EditText et_people_info_change_name,
			et_people_info_phone, et_people_feedback_content;
	/**
	 * Set only by the password form in onClick; TaskUpdateInfo reads it after the reply to decide
	 * whether the request was a password change or a phone change.
	 */
	private String newpwd2;
	private EditText et_people_oldpwd, et_people_newpwd1, et_people_newpwd2;
	private TextView tv_change_title;
	private LinearLayout ll_people_info_change_name, ll_people_info_phone,
			ll_people_change_pwd;

	/**
	 * Selects both the visible form and the submit path in onClick; a missing extra gives 0, which
	 * matches no case, so no form is shown and OK does nothing.
	 */
	private int forwardCode;
	private ProgressDialog dialog;

	/**
	 * Holds the same reference as MmsPlayerActivity.ONLINE_USER, so setPassword and setName below
	 * change that shared object.
	 */
	private User user = MmsPlayerActivity.ONLINE_USER;
	private SharedPreferences sp;
	private SharedPreferences.Editor editor;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.people_info_chage);
		
		// These preferences hold the isFirstUse flag, which the password form reads and which is
		// cleared after a successful password change.
		this.sp = getSharedPreferences("cnewconfig", MODE_PRIVATE);
		this.editor = this.sp.edit();

		this.buttonCancel = (Button) findViewById(R.id.button_cancel);
		this.buttonOk = (Button) findViewById(R.id.button_ok);
		// Cancel gets a touch listener only to swap its pressed background; OK has no pressed
		// state.
		this.buttonCancel.setOnTouchListener(this);
		this.buttonCancel.setOnClickListener(this);
		this.buttonOk.setOnClickListener(this);

		tv_change_title = (TextView) findViewById(R.id.tv_change_title);
		ll_people_info_change_name = (LinearLayout) findViewById(R.id.ll_people_info_change_name);
		ll_people_info_phone = (LinearLayout) findViewById(R.id.ll_people_info_phone);
		et_people_info_phone = (EditText) findViewById(R.id.et_people_info_phone);
		et_people_feedback_content = (EditText) findViewById(R.id.et_people_feedback_content);
		et_people_info_change_name = (EditText) findViewById(R.id.et_people_info_change_name);
		et_people_oldpwd = (EditText) findViewById(R.id.et_people_oldpwd);
		et_people_newpwd1 = (EditText) findViewById(R.id.et_people_newpwd1);
		et_people_newpwd2 = (EditText) findViewById(R.id.et_people_newpwd2);

		ll_people_change_pwd = (LinearLayout) findViewById(R.id.ll_people_change_pwd);

		this.forwardCode = getIntent().getIntExtra("FORWARDCODE", 0);
		switch (this.forwardCode) {
	      case 24:
	        this.tv_change_title.setText("修改用户名");
	        this.ll_people_info_change_name.setVisibility(View.VISIBLE);
	        getFocus(this.et_people_info_change_name);
	        break;
	      case 21:
	        this.tv_change_title.setText("修改手机号码");
	        this.ll_people_info_phone.setVisibility(View.VISIBLE);
	        getFocus(this.et_people_info_phone);
	        // Element 1 of the stored information for this user name is put in the phone field
	        // when it is non-empty.
	        String[] info = InfoActivity.InfoManager.getInstance(this).getInformation(this.user.getUsername());
	        if (info[1].length() > 0)
	        	this.et_people_info_phone.setText(info[1]);
	        break;
	      case 22:
	        this.tv_change_title.setText("修改个性签名");
	        this.et_people_feedback_content.setVisibility(View.VISIBLE);
	        getFocus(this.et_people_feedback_content);
	        String signName = getIntent().getStringExtra("SIGNNAME");
	        if (signName.length() > 0)
	        	this.et_people_feedback_content.setText(signName);
	        break;
	      case 23:
	        this.tv_change_title.setText("修改密码");
	        this.ll_people_change_pwd.setVisibility(View.VISIBLE);
	        // When isFirstUse is set, the old password is filled in from the in-memory user and
	        // focus skips to the first new-password field, so only the new password is typed.
	        if (this.sp.getBoolean("isFirstUse", false)) {
	          this.et_people_oldpwd.setText(this.user.getPassword());
	          Toast toast = Toast.makeText(getApplicationContext(), "您是直接使用的用户，本次密码修改默认填写", Toast.LENGTH_LONG);
	          toast.setGravity(Gravity.CENTER, 0, 0);
	          toast.show();
	          getFocus(this.et_people_newpwd1);
	        }
	        else {
	          getFocus(this.et_people_oldpwd);
	        }
	        break;
		}
	}
	
	/**
	 * 获取焦点
	 */
	private void getFocus(EditText et)
	{
		et.setFocusable(true);
		et.requestFocus();
	}

	@Override
	public boolean onTouch(View v, MotionEvent event) {
		switch (v.getId()) {
		case R.id.button_cancel:
			switch (event.getAction()) {
			case MotionEvent.ACTION_DOWN:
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

		default:
			break;
		}
		// Returning false leaves the event unconsumed, so the click listener still gets the tap
		// and finishes the activity.
		return false;
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.button_cancel:
			finish();
			break;
		case R.id.button_ok:
			switch (forwardCode) {
			case 24: {
				// 修改用户名
				String newUserName = et_people_info_change_name.getText().toString()
						.trim();
				if (TextUtils.isEmpty(newUserName))
					Toast.makeText(getApplicationContext(), "新用户名为空", Toast.LENGTH_SHORT).show();
				else {
					String name = this.user.getUsername();
					// The request is authenticated with the current name and the hash that
					// Security.toMD5 builds from the stored password and IS_WEIBO_USER, not with
					// the password itself.
					String pass = Security
							.toMD5(name, this.user.getPassword(), MmsPlayerActivity.IS_WEIBO_USER);
					new TaskUpdateUserName(this).execute(
							name, pass, newUserName);
				}
				break;
			}
			case 23: {
				// 修改密码
				String oldpwd = et_people_oldpwd.getText().toString().trim();
				String newpwd = et_people_newpwd1.getText().toString().trim();
				// Kept in a field rather than a local because TaskUpdateInfo checks it when the
				// reply arrives.
				newpwd2 = et_people_newpwd2.getText().toString().trim();
				if (TextUtils.isEmpty(oldpwd) || TextUtils.isEmpty(newpwd)
						|| TextUtils.isEmpty(newpwd2)) {
					Toast.makeText(getApplicationContext(), "请完整填写密码",
							Toast.LENGTH_SHORT).show();
				} else {
					// Checks run in order (all three filled, the two new entries equal, the old
					// entry equal to the plain password held in user), and only the first failure
					// is reported.
					if (!newpwd.equals(newpwd2)) {
						Toast.makeText(getApplicationContext(), "两次输入新密码不相同",
								Toast.LENGTH_SHORT).show();
					} else {
						if (oldpwd.equals(user.getPassword())) {
							String name = user.getUsername();
							String pass = Security.toMD5(name, user.getPassword(), MmsPlayerActivity.IS_WEIBO_USER);
							// Arguments are name, auth hash, md5 of the new password and an empty
							// phone; the phone form passes an empty password and the phone
							// instead.
							new TaskUpdateInfo(this).execute(name,
									pass, Security.md5(newpwd2), "");
						} else
							Toast.makeText(getApplicationContext(), "原始密码输入错误",
									Toast.LENGTH_SHORT).show();
					}
				}
				break;
			}
			case 21: {
				// 修改手机号
				String phone = et_people_info_phone.getText().toString()
						.trim();
				if (TextUtils.isEmpty(phone)) {
					Toast.makeText(getApplicationContext(), "手机号码不能为空",
							Toast.LENGTH_SHORT).show();
				} else {
					// Only the length is checked: exactly 11 characters after trimming, so
					// 13800000000 passes and a 10-digit entry is rejected; the characters are not
					// checked to be digits.
					if (phone.length() != 11)
						Toast.makeText(getApplicationContext(), "手机号码不正确",
								Toast.LENGTH_SHORT).show();
					else {
						String name = user.getUsername();
						String pass = Security.toMD5(name, user.getPassword(), MmsPlayerActivity.IS_WEIBO_USER);
						new TaskUpdateInfo(this).execute(name,
								pass, "", phone);
					}
				}
				break;
			}
			case 22: {
				// 修改个性签名
				changeSignName();
				break;
			}
			}

			break;

		default:
			break;
		}
	}
	@Override
	protected void onResume() {
	    super.onResume();
	    StatService.onResume(this);
	}
	@Override
	protected void onPause() {
	    super.onPause();
	    StatService.onPause(this);
	}

	/**
	 * 修改个性签名
	 */
	private void changeSignName() {
		// Both limits use the trimmed text: more than 15 characters is rejected first, then an
		// empty entry; doInBackground sends the untrimmed text.
		if (et_people_feedback_content.getText().toString().trim().length() > 15) {
			Toast.makeText(getApplicationContext(), "亲，签名不能超过15个字",
					Toast.LENGTH_SHORT).show();
			return;
		}
		if (et_people_feedback_content.getText().toString().trim().length() == 0) {
			Toast.makeText(getApplicationContext(), "亲，签名不能为空",
					Toast.LENGTH_SHORT).show();
			return;
		}
		new AsyncTask<Void, Void, String>() {
			@Override
			protected void onPreExecute() {
				super.onPreExecute();
				// Stored in the activity's dialog field so onPostExecute can dismiss it;
				// setCancelable(false) keeps the spinner up until the reply arrives.
				dialog = new ProgressDialog(PeopleInfoChangeActivity.this);
				dialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
				dialog.setMessage("正在修改个性签名...");
				dialog.setCancelable(false);
				dialog.show();
			}

			@Override
			protected String doInBackground(Void... params) {
				return Api.changeMeSignName(user, 
						user.getUid(),
						et_people_feedback_content.getText().toString());
			}

			@Override
			protected void onPostExecute(String result) {
				if (dialog != null)
					dialog.dismiss();
				try {
					JSONObject object = new JSONObject(result);
					// Success is read from the done key here, while the other two tasks read
					// status; a reply that cannot be parsed, or has no done key, ends in the
					// JSONException branch as a network failure.
					if (object.getBoolean("done")) {
						Toast.makeText(getApplicationContext(), "签名修改成功",
								Toast.LENGTH_SHORT).show();
						finish();
					} else
						Toast.makeText(getApplicationContext(), "签名修改失败，请重试",
								Toast.LENGTH_SHORT).show();
				} catch (JSONException e) {
					e.printStackTrace();
					Toast.makeText(getApplicationContext(), "网络请求失败",
							Toast.LENGTH_SHORT).show();
				}
				super.onPostExecute(result);
			}

		}.execute();
	}

	/**
	 * 修改个人资料
	 */
	private class TaskUpdateInfo extends AsyncTask<String, Void, String> {

		private Context context;
		private ProgressDialog dialog;
		private String name,phone;

		public TaskUpdateInfo(Context context) {
			this.context = context;
		}

		@Override
		protected void onPreExecute() {
			dialog = new ProgressDialog(this.context);
			dialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
			dialog.setMessage("正在提交信息...");
			dialog.setCancelable(false);
			dialog.show();
		}

		@Override
		protected String doInBackground(String... params) {
			// name and phone are kept from the arguments so onPostExecute can update local storage
			// under the same user name.
			name = params[0];
			phone = params[3];
			return Api.updateUserInfo(params[0], params[1], params[2],
					params[3]);
		}

		@Override
		protected void onPostExecute(String result) {
			// An empty result is reported as a network failure without parsing, and any exception
			// while parsing or saving gives the same message.
			dialog.dismiss();
			if (result.length() > 0) {
				try {
					JSONObject object = new JSONObject(result);
					if (object.getBoolean("status")) {
						// A non-empty newpwd2 means the password form started this task; otherwise
						// the phone form did, and the phone is saved to InfoManager with an empty
						// second argument.
						if (!TextUtils.isEmpty(newpwd2)) {
							// The plain new password replaces the one in user and in
							// AccountManager, so later toMD5 calls and old-password checks use it.
							user.setPassword(newpwd2);
							AccountManager.getInstance(PeopleInfoChangeActivity.this)
							  	.changePwd(this.name, newpwd2);
							Toast.makeText(context, "修改密码成功", Toast.LENGTH_SHORT)
									.show();

							// Clearing isFirstUse stops the next password form from prefilling the
							// old password.
							if (sp.getBoolean("isFirstUse", false)) {
								editor.putBoolean("isFirstUse", false);
								editor.commit();
							}
						} else {
							InfoActivity.InfoManager.getInstance(context).saveInformation(name, "", this.phone);
							Toast.makeText(context, "修改号码成功", Toast.LENGTH_SHORT)
									.show();
						}
						finish();

					} else {
						Toast.makeText(context, "修改失败", Toast.LENGTH_SHORT).show();
					}
				} catch (Exception e) {
					e.printStackTrace();
					Toast.makeText(context, "网络请求失败", Toast.LENGTH_SHORT).show();
				}
			} else {
				Toast.makeText(context, "网络请求失败", Toast.LENGTH_SHORT).show();
			}
		}
	}

	/**
	 * 修改用户名实现
	 */
	private class TaskUpdateUserName extends AsyncTask<String, Void, String> {

		private Context context;
		private ProgressDialog dialog;
		private String newUserName;

		public TaskUpdateUserName(Context context) {
			this.context = context;
		}

		@Override
		protected void onPreExecute() {
			dialog = new ProgressDialog(this.context);
			dialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
			dialog.setMessage("正在提交新用户名...");
			dialog.setCancelable(false);
			dialog.show();
		}

		@Override
		protected String doInBackground(String... params) {
			// Kept for onPostExecute, which renames the user and saves the account under this
			// name.
			newUserName = params[2];
			return Api.updateUserName(params[0], params[1], params[2]);
		}

		@Override
		protected void onPostExecute(String result) {
			dialog.dismiss();
			if (result.length() > 0) {
				try {
					JSONObject object = new JSONObject(result);
					if (object.getBoolean("status")) {
						Toast.makeText(context, "修改用户名成功", Toast.LENGTH_SHORT)
								.show();
						// The entry stored under the current user name is removed first; then the
						// user is renamed and the account is saved under newUserName with the
						// unchanged password.
						AccountManager.getInstance(PeopleInfoChangeActivity.this).remove(user.getUsername());
						user.setName(newUserName);
						AccountManager.getInstance(PeopleInfoChangeActivity.this).save(newUserName, user.getPassword(), true);
						// Logs in again with the new name on a separate thread; its result is not
						// awaited, and the activity finishes right away.
						new Thread() {
							@Override
							public void run() {
								Api.loginNew(newUserName, user.getPassword());
							};
						}.start();
						finish();
					} else {
						// On failure, the server's code field is URL-decoded and shown as the
						// message.
						Toast.makeText(context, URLDecoder.decode(object.getString("code")), Toast.LENGTH_SHORT).show();
					}
				} catch (Exception e) {
					e.printStackTrace();
					Toast.makeText(context, "网络请求失败", Toast.LENGTH_SHORT).show();
				}
			} else {
				Toast.makeText(context, "网络请求失败", Toast.LENGTH_SHORT).show();
			}
		}
	}
}
