/*
 * Tests the car gallery on the main screen and the violation query its pages open. Cars are saved
 * through the CarManager singleton before launch, and the gallery shows one page per car plus a
 * final add-car page. A shared static TextView on MmsPlayerActivity carries the selected page's
 * count field into ViolateActivity. The tests use it to see the query write the count back, and
 * the back button clears it. Helpers select a page by its licence text, join the texts of a row,
 * and compute the expected driving restriction from Store.SETTINGS.
 */
package com.fm1039.assistant.zb;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.view.KeyEvent;
import android.view.View;
import android.widget.Gallery;
import android.widget.ListView;
import android.widget.TextView;

import com.bramelia.Host;
import com.bramelia.MmsPlayerActivity;
import com.fm1039.assistant.wz.R;

import java.util.Calendar;
import java.util.TimeZone;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import standin.Store;

/** The car gallery of the traffic tab and the violation query that its pages open. */
@RunWith(RobolectricTestRunner.class)
public class ViolateActivityTest {

	@Test
	public void galleryPagesAndTheirViolations() {
		// A phone with three saved cars: one with two violations, one with none, one whose plate lacks its province.
		CarManager cars = CarManager.getInstance(RuntimeEnvironment.getApplication());
		// Each car is saved with a region, a plate, a code and a type field. The plate without a
		// province prefix is the one expected to fail the query.
		cars.save("北京", "浙C12345", "123456", "11");
		cars.save("北京", "浙C54321", "654321", "11");
		cars.save("北京", "C12346", "111111", "11");
		MmsPlayerActivity main = Host.launch();
		Gallery gallery = (Gallery) main.findViewById(R.id.gallery_car);
		// Three saved cars plus the trailing add-car page give a count of 4. The add-car page sits
		// at index 3, after all cars.
		assertEquals(4, gallery.getCount());
		assertEquals("添加车辆", ((TextView) gallery.getAdapter().getView(3, null, gallery)
				.findViewById(R.id.button_gallery_violate_license)).getText().toString());

		View page = page(gallery, "浙C12345");
		TextView count = (TextView) page.findViewById(R.id.text_gallery_violate_count);
		// The page fills its count and its restriction block asynchronously. The test waits for
		// both before reading either.
		Host.waitFor("the count and the restriction", () -> count.length() > 0
				&& page.findViewById(R.id.layout_gallery_violate_xx).getVisibility() == View.VISIBLE);
		assertEquals("2", count.getText().toString());
		TextView today = (TextView) page.findViewById(R.id.text_gallery_violate_today);
		TextView tomorrow = (TextView) page.findViewById(R.id.text_gallery_violate_tomorrow);
		// The plate ends in 5, so the expected labels and colour come from restricted() for that
		// digit. A restricted day shows the restriction label in 0xfffff200, otherwise the label
		// is shown in white.
		assertEquals(restricted(0, '5') ? "限行" : "不限", today.getText().toString());
		assertEquals(restricted(0, '5') ? 0xfffff200 : 0xffffffff, today.getCurrentTextColor());
		assertEquals(restricted(1, '5') ? "限行" : "不限", tomorrow.getText().toString());

		// The list of its violations; the page's count follows the query.
		count.setText("");
		page.findViewById(R.id.button_gallery_violate_count).performClick();
		ViolateActivity violate = Host.next(main);
		ListView list = (ListView) violate.findViewById(R.id.list_violate);
		Host.waitFor("the violations", () -> list.getAdapter() != null);
		assertEquals("浙C12345", ((TextView) violate.findViewById(R.id.text_violate_top_license)).getText().toString());
		assertEquals(2, list.getAdapter().getCount());
		View row = list.getAdapter().getView(0, null, list);
		// A row's seven fields are joined by single spaces, serial first and amount last. The
		// labels for time, place and content are part of the field texts.
		assertEquals("1 时间：2026-11-20 08:12 地点：车站大道人民路口 内容：不按导向车道行驶 1345 2 100",
				text(row, R.id.text_violate_item_serial, R.id.text_violate_time, R.id.text_violate_address,
						R.id.text_violate_content, R.id.text_violate_code, R.id.text_violate_deducted, R.id.text_violate_amount));
		assertEquals("2", count.getText().toString());
		// Back finishes the query screen and must also null the shared count view. A later page
		// then gets a fresh reference.
		violate.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		assertTrue(violate.isFinishing());
		assertNull(MmsPlayerActivity.TEXT_SELECTED_VIOLATE_COUNT);

		assertEquals("恭喜你没有违章", query(main, gallery, "浙C54321"));
		assertEquals("车牌号码有误，查询失败", query(main, gallery, "C12346"));
	}

	@Test
	public void aFailedQueryIsShownAsAFailureWithNoCount() {
		// The code saved for this car makes the query fail. The failure is checked through the
		// toast and a count left empty.
		CarManager.getInstance(RuntimeEnvironment.getApplication()).save("北京", "浙C12345", "999999", "11");
		MmsPlayerActivity main = Host.launch();
		page((Gallery) main.findViewById(R.id.gallery_car), "浙C12345").findViewById(R.id.button_gallery_violate_license)
				.performClick();
		// The shared view is read right after the click, while ViolateActivity has not yet been
		// taken, because back would clear it.
		TextView count = MmsPlayerActivity.TEXT_SELECTED_VIOLATE_COUNT;
		ViolateActivity violate = Host.next(main);
		Host.waitFor("the query", () -> violate.findViewById(R.id.pb_violate).getVisibility() == View.INVISIBLE);
		assertEquals("违章查询失败", Host.toast());
		assertEquals("", count.getText().toString());
	}

	/** Opens the violations of a car from its page's licence; returns the toast, once the page's count shows 0. */
	private static String query(MmsPlayerActivity main, Gallery gallery, String license) {
		View page = page(gallery, license);
		page.findViewById(R.id.button_gallery_violate_license).performClick();
		// query() blanks the shared count and then waits for the progress bar to hide and the
		// count to read "0". A query with no violations and a failed plate therefore both leave
		// the list empty and the count at 0. Only their toasts, read after back, tell them apart.
		TextView count = MmsPlayerActivity.TEXT_SELECTED_VIOLATE_COUNT;
		count.setText("");
		ViolateActivity violate = Host.next(main);
		Host.waitFor("the query", () -> violate.findViewById(R.id.pb_violate).getVisibility() == View.INVISIBLE
				&& count.getText().toString().equals("0"));
		assertEquals(0, ((ListView) violate.findViewById(R.id.list_violate)).getCount());
		violate.findViewById(R.id.button_back).performClick();
		return Host.toast();
	}

	/** Brings the page of the car to the front, as a swipe would. */
	private static View page(Gallery gallery, String license) {
		// page() selects each page in turn and lets Host run 10 passes so the gallery lays out the
		// selection. It compares the licence button text and throws an AssertionError when no page
		// matches.
		for (int i = 0; i < gallery.getCount(); i++) {
			gallery.setSelection(i);
			Host.pass(10);
			View page = gallery.getSelectedView();
			if (license.equals(text(page, R.id.button_gallery_violate_license))) {
				return page;
			}
		}
		throw new AssertionError("no page of " + license);
	}

	/** Whether the stand-in's rule restricts a plate ending in the digit, today (0) or tomorrow (1). */
	private static boolean restricted(int days, char digit) {
		// restricted() takes the day in the GMT+08:00 zone, moved forward by days, and reads the
		// setting "xx." plus Calendar's day of week, where Sunday is 1 and Saturday is 7. A Monday
		// reads "xx.2". A missing setting means no restriction, otherwise the digit must occur in
		// the stored string.
		Calendar day = Calendar.getInstance(TimeZone.getTimeZone("GMT+08:00"));
		day.add(Calendar.DAY_OF_MONTH, days);
		String digits = Store.SETTINGS.get("xx." + day.get(Calendar.DAY_OF_WEEK));
		return digits != null && digits.indexOf(digit) >= 0;
	}

	/**
	 * text() joins the texts of the given ids in order, with one space between non-empty parts.
	 * The first id's text is never preceded by a space.
	 */
	private static String text(View v, int... ids) {
		StringBuilder b = new StringBuilder();
		for (int id : ids) {
			b.append(b.length() > 0 ? " " : "").append(((TextView) v.findViewById(id)).getText());
		}
		return b.toString();
	}
}
