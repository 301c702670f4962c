/*
 * Tests the custom topic button on the topics tab. After logging in, the tab is selected and back
 * is pressed, and the last topic button starts as "+". Each save types into TagActivity, presses
 * finish and returns the result to the main screen, which puts the text on the button.
 * TagActivity's history list keeps earlier topics newest first; picking one and finishing sets it
 * again. A post sent afterwards must end with that topic between # signs.
 */
package com.fm1039.assistant.zb;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.view.KeyEvent;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListView;

import com.bramelia.Host;
import com.bramelia.MmsPlayerActivity;
import com.fm1039.assistant.wz.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import standin.Store;

/** The custom topic of the topics tab, chosen in TagActivity from the main screen's last topic button. */
@RunWith(RobolectricTestRunner.class)
public class TagActivityTest {

	@Test
	public void customTopicIsSavedWithItsHistoryAndPosted() {
		MmsPlayerActivity main = Host.launch();
		Host.login(main, "主播阿明", "123456");
		main.getTabHost().getTabWidget().getChildTabViewAt(1).performClick();
		main.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		Button custom = (Button) main.findViewById(R.id.button_part_topic_06);
		assertEquals("+", custom.getText().toString());

		TagActivity tag = edit(main, custom);
		// Empty text is refused and TagActivity stays open, so the same instance is saved next.
		tag.findViewById(R.id.button_finish).performClick();
		assertEquals("自定义标签内容不能为空", Host.toast());
		save(main, tag, "夜间施工");
		assertEquals("夜间施工", custom.getText().toString());

		tag = edit(main, custom);
		// The form reopens with the current topic already filled in.
		assertEquals("夜间施工", ((EditText) tag.findViewById(R.id.edit_tag_content)).getText().toString());
		save(main, tag, "周末加油");
		assertEquals("周末加油", custom.getText().toString());

		custom.performClick();
		tag = edit(main, custom);
		ListView history = (ListView) tag.findViewById(R.id.list_tag);
		assertEquals(2, history.getCount());
		// Newest first: the last saved topic is item 0 and the earlier one is item 1.
		assertEquals("周末加油", history.getAdapter().getItem(0));
		shadowOf(history).performItemClick(1);
		// Passing null keeps the text the history click put in the field.
		save(main, tag, null);
		assertEquals("夜间施工", custom.getText().toString());

		((EditText) main.findViewById(R.id.edit_part_content)).setText("今晚南塘路封闭");
		int before = Store.POSTS.size();
		main.findViewById(R.id.button_part_send).performClick();
		Host.waitFor("the post", () -> Store.POSTS.size() > before);
		// The topic is appended after a space, wrapped in # signs.
		assertEquals("今晚南塘路封闭 #夜间施工#", Store.POSTS.get(before).content);
	}

	/** Taps the custom topic, which opens TagActivity. */
	private static TagActivity edit(MmsPlayerActivity main, Button custom) {
		custom.performClick();
		return Host.next(main);
	}

	/** Finishes TagActivity with the given text (or the one it holds) and hands its result to the main screen. */
	private static void save(MmsPlayerActivity main, TagActivity tag, String text) {
		if (text != null) {
			((EditText) tag.findViewById(R.id.edit_tag_content)).setText(text);
		}
		tag.findViewById(R.id.button_finish).performClick();
		Host.result(tag, main);
	}
}
