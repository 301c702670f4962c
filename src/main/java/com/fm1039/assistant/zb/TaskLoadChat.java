/*
 * Polls chat messages incrementally and keeps one newest-first list, capped at 100 entries, that
 * is shared by all task instances through the static INDEX and LIST. The background step requests
 * messages after INDEX, prepends them, trims the oldest, and reports through progress whether chat
 * is available. onPostExecute copies the list into the activity's adapter. The RUNNING flag is set
 * in onPreExecute and cleared in onPostExecute, so callers can tell whether a poll is in flight.
 */
package com.fm1039.assistant.zb;

import android.content.Context;
import android.os.AsyncTask;
import android.view.View;

import com.bramelia.MmsPlayerActivity;

import java.net.URLDecoder;
import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

public class TaskLoadChat extends AsyncTask<Boolean, Integer, ArrayList<Chat>> {

	/**
	 * Server cursor sent with each request and replaced by the response's index, so the next poll
	 * asks only for later messages.
	 */
	public static int INDEX = 0;
	/**
	 * Shared across instances and changed on the background thread; element 0 is the newest
	 * message.
	 */
	public static ArrayList<Chat> LIST = new ArrayList<Chat>();
	private static final int MAX = 100;
	private static boolean RUNNING = false;

	private Context context;
	private boolean gotoTop;

	public static synchronized void setRunning(boolean value) {
		RUNNING = value;
	}

	public static synchronized boolean getRunning() {
		return RUNNING;
	}

	public TaskLoadChat(Context context) {
		this.context = context;
		this.gotoTop = false;
	}

	@Override
	protected void onPreExecute() {
		setRunning(true);
		MmsPlayerActivity main = (MmsPlayerActivity) this.context;
		main.pbChat.setVisibility(View.VISIBLE);
	}

	@Override
	protected void onProgressUpdate(Integer... values) {
		MmsPlayerActivity main = (MmsPlayerActivity) this.context;
		// 0 is published when status is false; it shows the no-chat notice and turns off automatic
		// chat refresh.
		if (values[0] == 0) {
			main.textChatNone.setVisibility(View.VISIBLE);
			main.textChatNone.setText("本节目不提供聊天功能，谢谢！");
			main.isChatAuto = false;
			main.imageChatAuto.setImageDrawable(null);
		} else {
			main.textChatNone.setVisibility(View.GONE);
		}
	}

	@Override
	protected ArrayList<Chat> doInBackground(Boolean... params) {

		this.gotoTop = params[0];

		String result = Api.getChatListWithUTF8(INDEX);
		// On an empty response, LIST and INDEX stay unchanged and no progress is published.
		if (result == null || result.trim().length() == 0) {
			return LIST;
		}

		try {
			JSONObject response = new JSONObject(result);
			if (response.getBoolean("status")) {

				INDEX = response.getInt("index");
				JSONArray listChat = response.getJSONArray("list");

				if (listChat != null && listChat.length() > 0) {
					// Walking backwards and inserting each item at 0 keeps the batch in its own
					// order at the front: batch [a,b,c] before old [x] gives [a,b,c,x].
					for (int i = listChat.length() - 1; i >= 0; i--) {
						JSONObject chat = listChat.getJSONObject(i);
						LIST.add(0, new Chat(URLDecoder.decode(
								chat.getString("name"), "GB2312"), URLDecoder
								.decode(chat.getString("msg"), "GB2312"),
								chat.getInt("from")));
					}

					// Trims from the tail, so the oldest entries go; for example, 95 old plus 10
					// new removes 5.
					while (LIST.size() > MAX) {
						LIST.remove(LIST.size() - 1);
					}
				}

				publishProgress(1);
			} else {
				publishProgress(0);
			}
		} catch (Exception e) {
			e.printStackTrace();
		}

		return LIST;
	}

	@Override
	protected void onPostExecute(ArrayList<Chat> result) {
		MmsPlayerActivity main = (MmsPlayerActivity) this.context;
		main.arraylistChat.clear();
		main.arraylistChat.addAll(result);
		main.adapterChat.notifyDataSetChanged();
		main.pbChat.setVisibility(View.INVISIBLE);
		// Resets the activity's chat timeout tick after each completed load.
		main.tickOfChatTimeout = 0;
		if (this.gotoTop) {
			main.listChat.setSelection(0);
		}
		setRunning(false);
	}
}
