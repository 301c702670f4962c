/*
 * Checks the four-page help pager: moving pages moves the focused dot, a tap on a middle page
 * leaves the activity open, and a tap on the last page finishes it.
 */
package com.fm1039.assistant.zb.help;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.support.v4.view.ViewPager;
import android.view.View;

import com.fm1039.assistant.wz.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.Shadows;
import org.robolectric.android.controller.ActivityController;

@RunWith(RobolectricTestRunner.class)
public class FirstHelpActivityTest {

	private static int background(View v) {
		return Shadows.shadowOf(v.getBackground()).getCreatedFromResId();
	}

	@Test
	public void pagesMoveTheDotAndTheLastPageCloses() {
		ActivityController<FirstHelpActivity> c = Robolectric.buildActivity(FirstHelpActivity.class).setup();
		FirstHelpActivity a = c.get();
		ViewPager pager = (ViewPager) a.findViewById(R.id.vp_help);
		assertEquals(4, pager.getAdapter().getCount());

		pager.setCurrentItem(1, false);
		// Dots are numbered from 1 while pages are numbered from 0, so page 1 focuses dot_2.
		assertEquals(R.drawable.page_indicator_focused, background(a.findViewById(R.id.dot_2)));
		assertEquals(R.drawable.page_indicator_unfocused, background(a.findViewById(R.id.dot_1)));

		pager.setCurrentItem(2, false);
		pager.getChildAt(0).performClick();
		assertFalse(a.isFinishing());

		pager.setCurrentItem(3, false);
		assertEquals(R.drawable.page_indicator_focused, background(a.findViewById(R.id.dot_4)));
		assertEquals(R.drawable.page_indicator_unfocused, background(a.findViewById(R.id.dot_3)));
		// The pager's child order need not match page order, so the last page is found by its w04
		// background before it is clicked.
		for (int i = 0; i < pager.getChildCount(); i++) {
			View page = pager.getChildAt(i);
			if (page.getBackground() != null && background(page) == R.drawable.w04) page.performClick();
		}
		assertTrue(a.isFinishing());
	}
}
