/*
 * Tests the profile screen of a logged-in user: the fields loaded from the account, the reminder
 * switch stored in preferences, and a new avatar taken through the camera and then crop screens. A
 * gallery pick that leaves no picture ends in the upload-failure toast. open(), text() and
 * answer() are package-visible, so other tests can reuse them. answer() plays the external app's
 * part for each activity the profile starts for a result.
 */
package com.fm1039.assistant.zb;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.provider.MediaStore;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.bramelia.Host;
import com.bramelia.MmsPlayerActivity;
import com.fm1039.assistant.wz.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity.IntentForResult;
import org.robolectric.shadows.ShadowAlertDialog;

import java.io.File;
import java.io.FileOutputStream;

import standin.Store;

@RunWith(RobolectricTestRunner.class)
public class InfoActivityTest {

	/** My profile of 路况王, opened from the topics tab's home button once the profile has loaded. */
	static InfoActivity open() {
		MmsPlayerActivity main = Host.launch();
		Host.login(main, "路况王", "123456");
		main.findViewById(R.id.bt_main_info_home).performClick();
		InfoActivity info = Host.next(main);
		// The profile loads asynchronously; the test waits until both the level and the phone have
		// text.
		Host.waitFor("the profile", () -> text(info, R.id.tv_info_level).length() > 0 && text(info, R.id.tv_info_phone).length() > 0);
		return info;
	}

	static String text(Activity a, int id) {
		return ((TextView) a.findViewById(id)).getText().toString();
	}

	/** Plays the camera's, gallery's or crop's part: writes a picture where the app asked for it (if asked) and answers OK. */
	static Intent answer(Activity a, boolean write) throws Exception {
		// Takes the next activity started for a result, so each call answers exactly one request,
		// in the order they were made.
		IntentForResult started = shadowOf(a).getNextStartedActivityForResult();
		// When the app wrapped its intent in a chooser, the real request sits in EXTRA_INTENT, and
		// its action and output URI are read from there.
		Intent intent = started.intent.hasExtra(Intent.EXTRA_INTENT) ? (Intent) started.intent.getParcelableExtra(Intent.EXTRA_INTENT) : started.intent;
		// The request must carry EXTRA_OUTPUT; otherwise out.getPath() throws in both branches.
		Uri out = intent.getParcelableExtra(MediaStore.EXTRA_OUTPUT);
		if (write) {
			try (FileOutputStream f = new FileOutputStream(out.getPath())) {
				// A 16×16 bitmap saved as JPEG at quality 90 is a small but readable picture at
				// the place the app named.
				Bitmap.createBitmap(16, 16, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, f);
			}
		} else {
			// Deleting the file leaves nothing at the output place, which is what the failure path
			// below needs.
			new File(out.getPath()).delete();
		}
		// The result is matched to the outer started intent, the one the app actually launched,
		// and it carries the output URI as its data.
		shadowOf(a).receiveResult(started.intent, Activity.RESULT_OK, new Intent().setData(out));
		return intent;
	}

	@Test
	public void profileShowsTheUserAndTheReminderSwitchToggles() {
		InfoActivity info = open();
		assertEquals("路况王", text(info, R.id.tv_info_name));
		assertEquals("13800000001", text(info, R.id.tv_info_phone));
		assertEquals("每天早上报路况", text(info, R.id.tv_info_signname));
		assertTrue(text(info, R.id.tv_info_grade).startsWith("积分：12"));
		assertEquals("等级：2", text(info, R.id.tv_info_level));
		assertEquals("1", text(info, R.id.tv_info_attention));
		assertEquals("1", text(info, R.id.tv_info_fs));
		assertEquals("2", text(info, R.id.tv_info_broadcast));
		ImageView avatar = (ImageView) info.findViewById(R.id.image_info_picture);
		// The avatar loads later; the wait ends once the drawable no longer comes from the default
		// picture resource.
		Host.waitFor("the avatar", () -> shadowOf(avatar.getDrawable()).getCreatedFromResId() != R.drawable.image_info_picture_d);

		info.findViewById(R.id.iv_remind_on).performClick();
		// Each getBoolean default is the opposite of the expected value, so a missing key fails
		// the check too.
		assertFalse(info.getSharedPreferences("cnewconfig", 0).getBoolean("isopenremind", true));
		assertEquals(View.VISIBLE, info.findViewById(R.id.iv_remind_off).getVisibility());
		info.findViewById(R.id.iv_remind_off).performClick();
		assertTrue(info.getSharedPreferences("cnewconfig", 0).getBoolean("isopenremind", false));
		assertEquals(View.VISIBLE, info.findViewById(R.id.iv_remind_on).getVisibility());
	}

	@Test
	public void avatarFromTheCameraIsCroppedAndUploadedAndAMissingPictureFails() throws Exception {
		InfoActivity info = open();
		// The old face is kept to detect the change, and URLS is cleared so only this test's
		// requests are inspected below.
		String before = Store.USERS.get("路况王").face;
		Store.URLS.clear();
		info.findViewById(R.id.image_info_picture).performClick();
		// Dialog item 0 leads to the camera; item 1, used later, leads to the gallery.
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0);
		assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, answer(info, true).getAction());
		// The order matters: the first answer serves the capture, and only after it does the app
		// start the crop.
		assertEquals("com.android.camera.action.CROP", answer(info, true).getAction());
		// The upload counts as done when the user's face has changed and equals the value cached
		// in the "info" preferences under the user's name plus "_t".
		Host.waitFor("the upload", () -> !Store.USERS.get("路况王").face.equals(before)
				&& Store.USERS.get("路况王").face.equals(info.getSharedPreferences("info", 0).getString("路况王_t", "")));
		// Stripping everything up to the last slash turns the face URL into the file name the
		// uploads are keyed by, and the upload must hold some bytes.
		assertTrue(Store.UPLOADS.get(Store.USERS.get("路况王").face.replaceAll(".*/", "")).length > 0);
		String urls = Store.URLS.toString(); // 凭据在正文里，不在地址里
		assertFalse(urls, urls.contains("password") || urls.contains("secret"));

		info.findViewById(R.id.image_info_picture).performClick();
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(1);
		// Passing false deletes the file at the output place, so the app finds no picture and
		// shows the failure toast.
		assertEquals(Intent.ACTION_PICK, answer(info, false).getAction());
		Host.waitFor("the failure", () -> "头像上传失败".equals(Host.toast()));
	}
}
