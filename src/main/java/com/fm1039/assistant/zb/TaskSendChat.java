/*
 * Posts a chat message through Api.sendChat in the background, then on the UI thread either
 * reloads the chat and clears the input of the MmsPlayerActivity context or shows an error toast.
 */
package com.fm1039.assistant.zb;

import android.content.Context;
import android.os.AsyncTask;
import android.widget.Toast;

import com.bramelia.MmsPlayerActivity;

import java.net.URLDecoder;

import org.json.JSONException;
import org.json.JSONObject;

public class TaskSendChat extends AsyncTask<String, Void, String> {

	private Context context;

	public TaskSendChat(Context context) {
		this.context = context;
	}

	@Override
	protected String doInBackground(String... params) {
		// Expects username, password and content in that order; an exception yields an empty
		// string.
		String username = params[0];
		String password = params[1];
		String content = params[2];
		String result;
		try {
			result = Api.sendChat(username, password, content);
		} catch (Exception e) {
			result = "";
			e.printStackTrace();
		}
		return result;
	}

	@Override
	protected void onPostExecute(String result) {
		// Stays the message when the reply can't be parsed, including the empty string from a
		// failed request.
		String errorMessage = "发送信息出错，请重试";
		try {
			JSONObject jsonObject = new JSONObject(result);
			boolean status = jsonObject.getBoolean("status");
			if (status) {
				errorMessage = "";
				new TaskLoadChat(context).execute(true);
				//重置自动刷新计数
				((MmsPlayerActivity) context).tickOfChatAuto = 0;
				((MmsPlayerActivity) context).editChatContent.setText("");
			} else {
				// On status false, the code field is URL-decoded and shown; a blank one shows no
				// toast.
				errorMessage = URLDecoder.decode(jsonObject.getString("code"));
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}

		if (errorMessage.trim().length() > 0) {
			Toast.makeText(context, errorMessage, Toast.LENGTH_SHORT).show();
		}
	}

}
