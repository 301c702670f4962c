/*
 * Covers bulletins end to end from tab 4. The background load marks both the bulletin button text
 * and the tab icon as new, and opening the list clears both marks. The list shows the newer
 * bulletin first, with its date, and hands its HTML to a WebView. The test then empties the button
 * text and moves time on by a minute. The next load must leave the marks off, since the bulletins
 * were seen. tabIcon reads the resource id that tab 4's icon drawable was made from.
 */
package com.fm1039.assistant.zb;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.view.View;
import android.webkit.WebView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.bramelia.Host;
import com.bramelia.MmsPlayerActivity;
import com.fm1039.assistant.wz.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Bulletins: loaded in the background, marked new on the more tab, listed newest first, and the mark cleared. */
@RunWith(RobolectricTestRunner.class)
public class BulletinActivityTest {

	@Test
	public void newBulletinsAreMarkedListedAndCleared() {
		MmsPlayerActivity main = Host.launch();
		main.getTabWidget().getChildAt(4).performClick();
		TextView button = (TextView) main.findViewById(R.id.button_more_bulletin);
		// Bulletins load in the background, so each poll passes 500 ms until the button text gains
		// the new marker.
		Host.waitFor("the new mark", () -> {
			Host.pass(500);
			return button.getText().toString().equals("公告信息  icon");
		});
		assertEquals(R.drawable.image_a_05_new, tabIcon(main));

		// The second bulletin button clears both marks at once, before the list screen is even
		// checked.
		main.findViewById(R.id.button_more_bulletin2).performClick();
		assertEquals("公告信息", button.getText().toString());
		assertEquals(R.drawable.image_a_05, tabIcon(main));
		BulletinActivity bulletins = Host.next(main);
		ListView list = (ListView) bulletins.findViewById(R.id.list_bulletin);
		// Two bulletins are expected, and position 0 must be the newer one.
		assertEquals(2, list.getAdapter().getCount());
		View newest = list.getAdapter().getView(0, null, list);
		assertEquals("2026-12-15", ((TextView) newest.findViewById(R.id.text_bulletin_datetime)).getText().toString());
		assertEquals("元旦期间市区部分道路临时交通管制",
				shadowOf((WebView) newest.findViewById(R.id.web_bulletin_msg)).getLastLoadDataWithBaseURL().data);
		View older = list.getAdapter().getView(1, null, list);
		assertEquals("2026-12-01", ((TextView) older.findViewById(R.id.text_bulletin_datetime)).getText().toString());
		// 内容按 GB2312 只解码一次，其中的“+”和“%”照原样显示
		assertEquals("交通广播助手新版上线：路况+语音播报，好评率99%，欢迎使用",
				shadowOf((WebView) older.findViewById(R.id.web_bulletin_msg)).getLastLoadDataWithBaseURL().data);

		// 看过之后，下一次后台加载（一分钟后）不再标新
		button.setText("");
		Host.pass(60000);
		Host.waitFor("the next load", () -> button.getText().length() > 0);
		assertEquals("公告信息", button.getText().toString());
		assertEquals(R.drawable.image_a_05, tabIcon(main));
	}

	private static int tabIcon(MmsPlayerActivity main) {
		// android.R.id.icon is the image view inside the tab indicator, and getCreatedFromResId
		// gives the resource its drawable came from.
		ImageView icon = (ImageView) main.getTabWidget().getChildAt(4).findViewById(android.R.id.icon);
		return shadowOf(icon.getDrawable()).getCreatedFromResId();
	}
}
