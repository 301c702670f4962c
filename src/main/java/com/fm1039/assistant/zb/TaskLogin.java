/*
 * Runs a login in the background and applies the result to global state and the calling screen,
 * with classType choosing the path. Username and password come in params[0] and params[1], and
 * CLASS_NONE also reads an integer from params[2]. Success returns an array whose slot 0 holds a
 * User; failure returns a two-slot array with slot 0 null and a message in slot 1. After a
 * successful non-Weibo login, onPostExecute saves the account, stores the user in
 * MmsPlayerActivity statics and starts SocketClientThread. If the user has a uid, it then fetches
 * the followed users page by page.
 */
package com.fm1039.assistant.zb;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.AsyncTask;
import android.view.KeyEvent;
import android.widget.Toast;

import com.fm1039.assistant.zb.engin.PublicDate;
import com.fm1039.socketclient.SocketClientThread;
import com.bramelia.MmsPlayerActivity;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class TaskLogin extends AsyncTask<String, Void, Object[]> implements
		DialogInterface.OnKeyListener, DialogInterface.OnCancelListener {

	/**
	 * Only CLASS_MAIN and CLASS_LOGIN get screen-specific handling in the switch in onPostExecute;
	 * CLASS_LOGIN is also the only type that shows the progress dialog.
	 */
	public static final int CLASS_NONE = -1;
	public static final int CLASS_MAIN = 0;
	public static final int CLASS_LOGIN = 1;
	public static final int CLASS_WEIBO = -2;

	private Context context;
	private int classType;
	private ProgressDialog dialog = null;
	/**
	 * Set by onCancelled so onPostExecute returns right after dismissing the dialog.
	 */
	private boolean isCancelled = false;
	/**
	 * page and page_count are shared by the chained page requests and are never reset, so a second
	 * getFUsers on the same instance continues from the current page.
	 */
	private int page = 1;
	private int page_count = 0;
	private ArrayList<User> fUsers = new ArrayList<User>();

	public TaskLogin(Context context, int classType) {
		this.context = context;
		this.classType = classType;
	}

	@Override
	protected void onPreExecute() {
		if (classType == CLASS_LOGIN) {
			isCancelled = false;
			dialog = new ProgressDialog(context);
			dialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
			dialog.setOnKeyListener(this);
			dialog.setOnCancelListener(this);
			dialog.setCancelable(true);
			dialog.setCanceledOnTouchOutside(false);
			dialog.setMessage("正在登录...");
			dialog.show();
		}
	}

	@Override
	protected Object[] doInBackground(String... params) {
		Object failure[];
		String username = params[0];
		String password = params[1];

		if (classType == CLASS_NONE) {
			// For CLASS_NONE the stored lastid is the only effect, because the failure pair is
			// always returned and onPostExecute does nothing for this type.
			int isweibo = Integer.valueOf(params[2]);
			String response = Api.login(username, password, isweibo);
			try {
				JSONObject resultJson = new JSONObject(response);
				if (resultJson.getBoolean("status")) {
					MmsPlayerActivity.LAST_ID = resultJson.getInt("lastid");
				}
			} catch (JSONException e) {
				e.printStackTrace();
			}
			failure = new Object[2];
			failure[1] = "登录失败，请重试";
		} else if (classType == CLASS_WEIBO) {
			// No network call: the given credentials are wrapped as the user directly.
			return new Object[] { new User(username, password) };
		} else {
			String response = Api.login(username, password);
			try {
				JSONObject resultJson = new JSONObject(response);
				if (resultJson.getBoolean("status")) {
					MmsPlayerActivity.LAST_ID = resultJson.getInt("uid");
					// The value is discarded, but a missing avatar key throws and sends the flow
					// to the failure pair.
					resultJson.getString("avatar");

					// 为获取uid重新登录
					String newResponse = Api.loginNew(username, password);
					try {
						JSONObject newResultJson = new JSONObject(newResponse);
						if (newResultJson.getBoolean("status")) {
							String uid = newResultJson.getString("uid");

							Api.report(username, password);

							User onlineUser = new User(username, password, uid);
							PublicDate.selfUser = onlineUser;
							return new Object[] { onlineUser };
						}
					} catch (JSONException e) {
						e.printStackTrace();
					}

					// If the second login fails or cannot be parsed, login still succeeds with a
					// User built without a uid, and getFUsers runs only when getUid() is non-null.
					return new Object[] { new User(username, password) };
				}

				failure = new Object[2];
				failure[1] = "登录失败，请重试";
			} catch (JSONException e) {
				e.printStackTrace();
				failure = new Object[2];
				failure[1] = "登录失败，请重试";
			}
		}

		return failure;
	}

	@Override
	protected void onPostExecute(Object[] result) {
		if (classType == CLASS_LOGIN) {
			// The dialog exists only for CLASS_LOGIN, so it is dismissed only on this path.
			dialog.dismiss();
			if (isCancelled) {
				return;
			}
		}

		if (classType == CLASS_NONE) {

		} else if (classType == CLASS_WEIBO) {
			User user = (User) result[0];
			MmsPlayerActivity.TICK_OF_USERTIME = 0;
			MmsPlayerActivity.ONLINE_USER = user;
			MmsPlayerActivity.IS_WEIBO_USER = true;

			((LoginActivity) context).setResult(Activity.RESULT_OK);
			((LoginActivity) context).finish();
		} else {
			MmsPlayerActivity.IS_WEIBO_USER = false;
			// A null slot 0 marks the failure pair, whose slot 1 holds the message shown below.
			if (result[0] != null) {
				User user = (User) result[0];

				AccountManager.getInstance(context).save(user.getUsername(),
						user.getPassword(), true);

				MmsPlayerActivity.TICK_OF_USERTIME = 0;
				MmsPlayerActivity.ONLINE_USER = user;
				context.startService(new Intent(context, SocketClientThread.class));

				switch (classType) {
				case CLASS_MAIN:
					((MmsPlayerActivity) context).refreshAfterLogin();
					break;

				case CLASS_LOGIN:
					((LoginActivity) context).setResult(Activity.RESULT_OK);
					((LoginActivity) context).finish();
					break;

				default:
					break;
				}

				if (user.getUid() != null) {
					// 获取关注的人
					getFUsers(user);
				}
			} else {
				Toast.makeText(context, result[1].toString(),
						Toast.LENGTH_SHORT).show();
			}
		}
	}

	/**
	 * PublicDate.fUsers gets the same list object at once, and page results are appended to it
	 * later as they arrive.
	 */
	public void getFUsers(final User user) {
		// 获取该用户关注的人
		getPageFollows(user);

		// 将关注的人保存到全局变量
		PublicDate.fUsers = fUsers;
	}

	/**
	 * Each page is fetched in a new AsyncTask, and its onPostExecute on the UI thread appends the
	 * users and starts the next request while page <= page_count. With page_count 3, pages 1, 2
	 * and 3 are fetched and then it stops. An empty users array or a JSON error ends the chain
	 * early.
	 */
	private void getPageFollows(final User user) {
		new AsyncTask<Void, Void, String>() {
			@Override
			protected String doInBackground(Void... params) {
				return Api.getFollowByUid(user, user.getUid(), page + "");
			}

			@Override
			protected void onPreExecute() {
				super.onPreExecute();
			}

			@Override
			protected void onPostExecute(String result) {
				super.onPostExecute(result);

				JSONObject json_result;

				try {
					json_result = new JSONObject(result);
					json_result = json_result.getJSONObject("result");
					// 总页数
					page_count = json_result.getInt("page_count");

					JSONArray jsonUsers = json_result.getJSONArray("users");

					if (jsonUsers.length() > 0) {
						ArrayList<User> users = new ArrayList<User>();
						for (int i = 0; i < jsonUsers.length(); i++) {
							JSONObject jsonUser = jsonUsers.getJSONObject(i);

							User followedUser = new User(jsonUser.getString("username"), jsonUser.getString("uid"), jsonUser.getString("face"), jsonUser.getString("gender"), jsonUser.getString("city"), jsonUser.getString("topic_count")
									, jsonUser.getString("follow_count"), jsonUser.getString("fans_count"), jsonUser.getString("signature"), jsonUser.getString("level"), jsonUser.getString("credits"));
							users.add(followedUser);
						}
						fUsers.addAll(users);

						page++;
						if (page <= page_count) {
							getPageFollows(user);
						}
					}

				} catch (JSONException e) {
					e.printStackTrace();
				}
			}
		}.execute();
	}

	@Override
	protected void onCancelled() {
		isCancelled = true;
		dialog.dismiss();
	}

	/**
	 * Cancelling the dialog fires onCancel, which cancels the task, so the back key and other
	 * dialog cancels take the same path.
	 */
	@Override
	public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
		boolean flag = false;
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			dialog.cancel();
			flag = true;
		}

		return flag;
	}

	@Override
	public void onCancel(DialogInterface dialog) {
		cancel(true);
	}

}
