/*
 * Exercises the car list end to end: it opens the car screen from the main activity, adds a car
 * through the add form and the two-level car-type list, edits its engine number, then deletes it
 * after a confirm dialog. After each change it checks the main activity's car gallery, where the
 * stored cars come first and an "add car" page (添加车辆) follows them. The city preference is
 * committed before launch because the add form's licence prefix is expected to follow it. Small
 * helpers read views by id and join list rows into one space-separated string for comparison.
 */
package com.fm1039.assistant.zb;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.view.KeyEvent;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Gallery;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.bramelia.Host;
import com.bramelia.MmsPlayerActivity;
import com.fm1039.assistant.wz.R;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

@RunWith(RobolectricTestRunner.class)
public class CarActivityTest {

	@Test
	public void addEditAndDeleteACarAndTheGalleryFollows() throws Exception {
		// A phone on which 北京 was picked before: a new licence starts with its plate prefix.
		RuntimeEnvironment.getApplication().getSharedPreferences("city_def", 0).edit().putString("city", "101010100").commit();
		// Launched only after the commit above, so the stored city is already there when the main
		// activity starts.
		MmsPlayerActivity main = Host.launch();
		CarActivity cars = openCars(main);
		cars.findViewById(R.id.button_add).performClick();
		AddCarActivity add = Host.next(cars);
		// The licence field starts with the plate prefix alone, so it has to be blanked before the
		// empty-licence toast can be reached.
		assertEquals("京", text(add, R.id.edit_add_car_license));

		type(add, R.id.edit_add_car_license, "");
		add.findViewById(R.id.button_finish).performClick();
		// The licence is checked before the engine number: once the licence is filled in, the
		// engine message appears instead and the form stays open.
		assertEquals("车牌号码不能为空", Host.toast());
		type(add, R.id.edit_add_car_license, "京A12345");
		add.findViewById(R.id.button_finish).performClick();
		assertEquals("发动机号码不能为空", Host.toast());
		assertFalse(add.isFinishing());
		type(add, R.id.edit_add_car_engine, "E100");

		// The type tree: a brand, then its model; back steps up one level.
		add.findViewById(R.id.button_add_car_type_select).performClick();
		CarTypeActivity types = Host.next(add);
		ListView tree = (ListView) types.findViewById(R.id.list_cartype);
		// The type list fills in asynchronously, so its rows are read only once the adapter exists
		// and has at least one row.
		Host.waitFor("the car types", () -> tree.getAdapter() != null && tree.getAdapter().getCount() > 0);
		assertEquals("轿车 客车 货车", rows(tree));
		// A click replaces the rows of the same ListView with the brands of row 0 (轿车). The back
		// key then restores the top level rather than closing the screen.
		shadowOf(tree).performItemClick(0);
		assertEquals("大众 丰田", rows(tree));
		types.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		assertEquals("轿车 客车 货车", rows(tree));
		// Row 0 and then row 1 pick 轿车 and then 丰田, and that second pick ends the type screen and
		// hands its choice back to the form.
		shadowOf(tree).performItemClick(0);
		shadowOf(tree).performItemClick(1);
		Host.result(types, add);
		assertEquals("丰田", text(add, R.id.text_add_car_type_name));
		ImageView icon = (ImageView) add.findViewById(R.id.image_add_car_type_icon);
		// The icon arrives after the name, so the test waits until a drawable is set.
		Host.waitFor("the type's icon", () -> icon.getDrawable() != null);

		add.findViewById(R.id.button_finish).performClick();
		Host.result(add, cars);
		// row() waits for the list to lay out before it reads the first child.
		assertEquals("京A12345", text(row(cars), R.id.text_car_license));

		// Edit: the form shows the car; a new engine number replaces the old one.
		row(cars).findViewById(R.id.button_car_edit).performClick();
		AddCarActivity edit = Host.next(cars);
		assertEquals("京A12345", text(edit, R.id.edit_add_car_license));
		assertEquals("E100", text(edit, R.id.edit_add_car_engine));
		assertEquals("丰田", text(edit, R.id.text_add_car_type_name));
		type(edit, R.id.edit_add_car_engine, "E200");
		edit.findViewById(R.id.button_finish).performClick();
		Host.result(edit, cars);
		// One row after the edit shows that saving an existing licence replaces the car instead of
		// adding a second one.
		assertEquals(1, list(cars).getAdapter().getCount());
		// The stored record is read back as JSON by its licence, so the new engine number is
		// checked in storage as well as on screen.
		JSONObject car = new JSONObject(CarManager.getInstance(cars).getCar("京A12345"));
		assertEquals("E200", car.getString("engine"));
		assertEquals("12", car.getString("type"));

		cars.findViewById(R.id.button_cancel).performClick();
		Host.result(cars, main);
		Gallery gallery = (Gallery) main.findViewById(R.id.gallery_car);
		// Two pages: one for the single stored car and one for the add page after it.
		assertEquals(2, gallery.getCount());
		assertEquals("京A12345", page(gallery, 0));
		assertEquals("添加车辆", page(gallery, 1));

		// Delete after its confirm; the gallery keeps only the add page.
		cars = openCars(main);
		row(cars).findViewById(R.id.button_car_delete).performClick();
		AlertDialog confirm = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals("是否删除 京A12345 车辆信息？", shadowOf(confirm).getMessage().toString());
		confirm.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		// The pass lets the deletion reach the list before the row count is checked.
		Host.pass(10);
		assertEquals(0, list(cars).getAdapter().getCount());
		// After the delete, the back key finishes the car screen, and the gallery is checked once
		// its result reaches main.
		cars.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		assertTrue(cars.isFinishing());
		Host.result(cars, main);
		assertEquals(1, gallery.getCount());
		assertEquals("添加车辆", page(gallery, 0));
	}

	/**
	 * Tab index 4 holds the "more car" button. Each call starts a new CarActivity, so the delete
	 * step works on a fresh list.
	 */
	private static CarActivity openCars(MmsPlayerActivity main) {
		main.getTabHost().setCurrentTab(4);
		main.findViewById(R.id.button_more_car).performClick();
		return Host.next(main);
	}

	private static ListView list(CarActivity cars) {
		return (ListView) cars.findViewById(R.id.list_car);
	}

	/**
	 * Passing time first lets the list lay out its children. The null check fails with a clear
	 * message instead of a NullPointerException.
	 */
	private static android.view.View row(CarActivity cars) {
		Host.pass(10);
		assertNotNull(list(cars).getChildAt(0));
		return list(cars).getChildAt(0);
	}

	/** The licence that the gallery's page shows. */
	private static String page(Gallery gallery, int position) {
		// Passing a null convertView builds a new page from the adapter's current data instead of
		// reusing a laid-out child.
		android.view.View page = gallery.getAdapter().getView(position, null, gallery);
		return ((Button) page.findViewById(R.id.button_gallery_violate_license)).getText().toString();
	}

	private static void type(Activity a, int id, String text) {
		((EditText) a.findViewById(id)).setText(text);
	}

	private static String text(android.view.View v, int id) {
		return ((TextView) v.findViewById(id)).getText().toString();
	}

	private static String text(Activity a, int id) {
		return ((TextView) a.findViewById(id)).getText().toString();
	}

	/**
	 * Each row is built through the adapter, so rows that are not on screen count too. Every row
	 * view must be a TextView; three rows give, for example, "轿车 客车 货车".
	 */
	private static String rows(ListView list) {
		StringBuilder b = new StringBuilder();
		for (int i = 0; i < list.getAdapter().getCount(); i++) {
			TextView row = (TextView) list.getAdapter().getView(i, null, list);
			b.append(i > 0 ? " " : "").append(row.getText());
		}
		return b.toString();
	}
}
