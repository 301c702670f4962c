/*
 * Tests choosing the main screen's background from the theme screen, which opens from the profile
 * screen. A built-in theme sets a drawable resource on the tab host, checked by the resource id it
 * was created from. A photo takes two activity results: capture then crop, or gallery pick then
 * crop. `answer` plays each outside app by writing a 16x16 JPEG to any requested output and
 * replying OK. The resulting background is checked by its 16-pixel width. The last part rebuilds
 * the theme screen while the camera is out and checks that the crop still gets the photo.
 */
package com.fm1039.assistant.zb;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.provider.MediaStore;
import android.view.View;

import com.bramelia.Host;
import com.bramelia.MmsPlayerActivity;
import com.fm1039.assistant.wz.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity.IntentForResult;

import java.io.FileOutputStream;

@RunWith(RobolectricTestRunner.class)
public class ThemeActivityTest {

	/** Plays the camera's, gallery's or crop's part: writes a picture where the app asked for one and answers OK with data. */
	private static Intent answer(Activity a, Intent data) throws Exception {
		IntentForResult started = shadowOf(a).getNextStartedActivityForResult();
		Uri out = started.intent.getParcelableExtra(MediaStore.EXTRA_OUTPUT);
		// Only requests with an EXTRA_OUTPUT uri get a file; the gallery pick has none and is
		// answered through `data` instead.
		if (out != null) {
			try (FileOutputStream f = new FileOutputStream(out.getPath())) {
				Bitmap.createBitmap(16, 16, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, f);
			}
		}
		// The started intent is passed back so the shadow can match it to its request code.
		shadowOf(a).receiveResult(started.intent, Activity.RESULT_OK, data);
		return started.intent;
	}

	private static int background(MmsPlayerActivity main) {
		// Only works while the background is a resource drawable; a photo background is read as a
		// BitmapDrawable instead.
		return shadowOf(main.getTabHost().getBackground()).getCreatedFromResId();
	}

	@Test
	public void systemThemesAndCroppedPhotosFromCameraOrGalleryTakeEffect() throws Exception {
		MmsPlayerActivity main = Host.launch();
		Host.login(main, "路况王", "123456");
		main.findViewById(R.id.button_more_info).performClick();
		InfoActivity info = Host.next(main);

		info.findViewById(R.id.button_more_theme).performClick();
		ThemeActivity theme = Host.next(info);
		// Blue is marked as selected the first time the screen opens.
		assertEquals(View.VISIBLE, theme.findViewById(R.id.image_theme_blue_selected).getVisibility());
		theme.findViewById(R.id.button_theme_grass).performClick();
		Host.result(theme, info);
		assertEquals(R.drawable.image_theme_bg_grass, background(main));

		info.findViewById(R.id.button_more_theme).performClick();
		ThemeActivity camera = Host.next(info);
		assertEquals(View.VISIBLE, camera.findViewById(R.id.image_theme_grass_selected).getVisibility());
		camera.findViewById(R.id.button_theme_capture).performClick();
		// The camera answer carries no data; the photo is in the output file.
		assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, answer(camera, null).getAction());
		assertEquals("com.android.camera.action.CROP", answer(camera, new Intent()).getAction());
		Host.result(camera, info);
		Host.pass(0);
		assertEquals(16, ((BitmapDrawable) main.getTabHost().getBackground()).getBitmap().getWidth());

		info.findViewById(R.id.button_more_theme).performClick();
		ThemeActivity gallery = Host.next(info);
		gallery.findViewById(R.id.button_theme_blue).performClick();
		Host.result(gallery, info);
		assertEquals(R.drawable.image_theme_bg_blue, background(main));
		info.findViewById(R.id.button_more_theme).performClick();
		gallery = Host.next(info);
		gallery.findViewById(R.id.button_theme_pick).performClick();
		Uri picked = Uri.parse("content://media/external/images/media/7");
		assertEquals(Intent.ACTION_GET_CONTENT, answer(gallery, new Intent().setData(picked)).getAction());
		// The crop request must carry the picked uri as its data.
		assertEquals(picked, answer(gallery, new Intent()).getData());
		Host.result(gallery, info);
		Host.pass(0);
		assertEquals(16, ((BitmapDrawable) main.getTabHost().getBackground()).getBitmap().getWidth());

		// 照相时系统回收了界面，回来的新界面仍裁剪这张照片
		info.findViewById(R.id.button_more_theme).performClick();
		// Built by hand from the started intent so the controller can recreate the activity later.
		ActivityController<ThemeActivity> recreated = Robolectric.buildActivity(ThemeActivity.class,
				shadowOf(info).getNextStartedActivity()).setup();
		recreated.get().findViewById(R.id.button_theme_capture).performClick();
		Uri photo = shadowOf(recreated.get()).getNextStartedActivityForResult().intent.getParcelableExtra(MediaStore.EXTRA_OUTPUT);
		// The rebuilt instance gets the camera result directly, with request code 32769 and no
		// data; the crop can only use the earlier uri if it survives the rebuild.
		recreated.recreate().get().onActivityResult(32769, Activity.RESULT_OK, null);
		assertEquals(photo, shadowOf(recreated.get()).getNextStartedActivityForResult().intent.getData());
	}
}
