/*
 * Drives the main screen's chat tab through one ordered scenario against the shared Store data: it
 * loads the list, refuses a send without a login and an empty send, inserts a face, sends, refuses
 * an exact repeat, auto-refreshes and then shows the notice for a programme without chat. The chat
 * and say helpers change Store while holding a lock on Store.class, and later steps depend on the
 * state that earlier steps leave behind.
 */
package com.bramelia;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.text.style.ImageSpan;
import android.view.View;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ListView;
import android.widget.TextView;

import com.fm1039.assistant.wz.R;
import com.fm1039.assistant.zb.LoginActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import standin.Store;

/** The chat tab: the list, sending with a face, the refusals, auto refresh and a programme without chat. */
@RunWith(RobolectricTestRunner.class)
public class MmsPlayerActivityChatTest {

	@Test
	public void listSendAutoRefreshAndNoChat() {
		// Every programme offers chat before launch, so the tab loads the message list rather than
		// the notice.
		chat("1");
		MmsPlayerActivity main = Host.launch();
		main.getTabWidget().getChildAt(2).performClick();
		ListView list = (ListView) main.findViewById(R.id.list_chat);
		Host.waitFor("the chat", () -> list.getAdapter().getCount() == 3);
		assertEquals("icon路况王: 车站大道有事故，注意绕行", row(list, 0));
		assertEquals("阿明: 各位早上好，欢迎收听早高峰", row(list, 2));

		// 发言要先登录
		main.findViewById(R.id.button_chat_send).performClick();
		// The send only starts LoginActivity; getNextStartedActivity consumes that intent so that
		// Host.login finds the one started by its own button click.
		assertEquals(LoginActivity.class.getName(), shadowOf((Activity) main).getNextStartedActivity().getComponent().getClassName());
		Host.login(main, "小鱼", "123456");
		main.findViewById(R.id.button_chat_send).performClick();
		assertEquals("聊天内容不能为空", Host.toast());

		// 表情格子把 :em03 插在光标处，显示为图片
		EditText edit = (EditText) main.findViewById(R.id.edit_chat_content);
		edit.setText("东门大桥畅通");
		edit.setSelection(edit.length());
		main.findViewById(R.id.button_chat_face).performClick();
		GridView faces = (GridView) main.findViewById(R.id.grid_chat_face);
		assertEquals(View.VISIBLE, faces.getVisibility());
		// Grid position 2 inserts ":em03" at the cursor, and the text carries exactly one
		// ImageSpan that draws it.
		faces.performItemClick(null, 2, 0);
		assertEquals("东门大桥畅通:em03", edit.getText().toString());
		assertEquals(1, edit.getText().getSpans(0, edit.length(), ImageSpan.class).length);
		main.findViewById(R.id.button_chat_send).performClick();
		// The list row shows the face as "icon" after the text, while Store keeps the raw ":em03"
		// code in field 2 of the newest row.
		Host.waitFor("the message in the list", () -> edit.length() == 0 && row(list, 0).endsWith(": 东门大桥畅通icon"));
		int sent = Store.CHAT.size();
		assertEquals("东门大桥畅通:em03", Store.CHAT.get(sent - 1)[2]);
		edit.setText("东门大桥畅通:em03");
		main.findViewById(R.id.button_chat_send).performClick();
		// An identical resend is refused on the device: the toast appears and Store gains no row.
		assertEquals("不能重复发言", Host.toast());
		assertEquals(sent, Store.CHAT.size());

		// 自动刷新：打开时马上取一次，之后每 30 秒
		say("新消息一");
		// Switching on auto refresh fetches at once; Host.pass(30000) then moves the looper clock
		// on to the next periodic fetch.
		main.findViewById(R.id.image_chat_auto).performClick();
		Host.waitFor("the first message", () -> row(list, 0).equals("老张: 新消息一"));
		say("新消息二");
		Host.pass(30000);
		Host.waitFor("the second message", () -> row(list, 0).equals("老张: 新消息二"));

		// 节目不提供聊天时的提示
		chat("0");
		main.findViewById(R.id.button_refresh).performClick();
		TextView none = (TextView) main.findViewById(R.id.text_chat_none);
		Host.waitFor("the notice", () -> none.getVisibility() == View.VISIBLE);
		assertEquals("本节目不提供聊天功能，谢谢！", none.getText().toString());
	}

	/** 替身节目单里各节目是否提供聊天。 */
	private static void chat(String flag) {
		synchronized (Store.class) {
			for (String[] p : Store.PROGRAMS) {
				// Field 8 of each programme row is the chat flag: "1" offers chat and "0" does
				// not.
				p[8] = flag;
			}
		}
	}

	/** 另一位听众在聊天室发言。 */
	private static void say(String msg) {
		synchronized (Store.class) {
			// The new id is one more than the id of the last row, so Store.CHAT must already hold
			// at least one message.
			int id = Integer.parseInt(Store.CHAT.get(Store.CHAT.size() - 1)[0]) + 1;
			Store.CHAT.add(new String[] { String.valueOf(id), "老张", msg, "0" });
		}
	}

	private static String row(ListView list, int i) {
		// Builds a fresh row view from the adapter and returns its text.
		return ((TextView) list.getAdapter().getView(i, null, list)).getText().toString();
	}
}
