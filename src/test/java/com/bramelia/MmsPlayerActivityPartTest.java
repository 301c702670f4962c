/*
 * Tests the topics tab of the main screen. openPartTab launches the app, opens tab 1 and waits for
 * the programme load and the tag load that follows it, after which the help overlay is still on
 * the window; help finds that overlay among the views the window manager holds. The tests cover
 * the six topic buttons and their post counts with a periodic reload, removing the help with the
 * back key, posting with a topic, voice, camera photo and GPS fix, deleting a gallery photo and a
 * recording, and opening a topic's feed with a long press. Gallery is the picture library that
 * answers the gallery pick with one file path.
 */
package com.bramelia;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.graphics.Bitmap;
import android.location.Location;
import android.location.LocationManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Environment;
import android.provider.MediaStore;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import com.fm1039.assistant.wz.R;
import com.fm1039.assistant.zb.WeiboActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowWindowManagerImpl;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;

import standin.Store;

/** The topics tab of the main screen: its topic buttons, the post with voice, photo and position, and its help. */
@RunWith(RobolectricTestRunner.class)
public class MmsPlayerActivityPartTest {

	/**
	 * Topic buttons in screen order; COUNTS holds the count label for the topic at the same index.
	 */
	private static final int[] TOPICS = { R.id.button_part_topic_01, R.id.button_part_topic_02,
			R.id.button_part_topic_03, R.id.button_part_topic_04, R.id.button_part_topic_05, R.id.button_part_topic_06 };
	private static final int[] COUNTS = { R.id.text_part_topic_weibo_01, R.id.text_part_topic_weibo_02,
			R.id.text_part_topic_weibo_03, R.id.text_part_topic_weibo_04, R.id.text_part_topic_weibo_05,
			R.id.text_part_topic_weibo_06 };

	@Test
	public void tagsFillTheTopicButtonsWithTheirNewPostsAndReloadEveryMinute() {
		MmsPlayerActivity main = openPartTab();
		help(main).performClick();
		assertNull(help(main));
		// Expected tags in button order; the sixth button shows "+", and its count is never
		// checked.
		String[] tags = { "路况直播", "我要曝光", "早高峰", "美食推荐", "违章求助", "+" };
		for (int i = 0; i < TOPICS.length; i++) {
			assertEquals(tags[i], text(main, TOPICS[i]));
			assertEquals(View.VISIBLE, main.findViewById(TOPICS[i]).getVisibility());
		}
		// After 20 s the counts load: each label shows the number of posts with totid 0 whose text
		// contains "#tag#", or stays empty when there are none.
		Host.pass(20000);
		Host.waitFor("the counts of posts under each topic", () -> {
			boolean all = true;
			for (int i = 0; i < 5; i++) {
				int n = posts("#" + tags[i] + "#");
				all &= text(main, COUNTS[i]).equals(n == 0 ? "" : String.valueOf(n));
			}
			// The first count must also be non-empty, so an all-empty screen from before the load
			// cannot pass early.
			return all && text(main, COUNTS[0]).length() > 0;
		});

		((Button) main.findViewById(TOPICS[2])).setText("");
		Host.pass(60000);
		Host.waitFor("the tags again", () -> text(main, TOPICS[2]).equals("早高峰"));
	}

	@Test
	public void backRemovesTheHelp() {
		MmsPlayerActivity main = openPartTab();
		// an app adds only application windows to its screen
		assertTrue(((WindowManager.LayoutParams) help(main).getLayoutParams()).type
				<= WindowManager.LayoutParams.LAST_APPLICATION_WINDOW);
		// With the help showing, back removes only the help and opens no exit dialog.
		main.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		assertNull(help(main));
		assertNull(ShadowAlertDialog.getLatestAlertDialog());
	}

	@Test
	public void postWithTopicVoicePhotoAndPosition() throws Exception {
		MmsPlayerActivity main = openPartTab();
		help(main).performClick();
		// Sending before login starts LoginActivity; the intent is consumed so that Host.login
		// finds the one its own click starts.
		main.findViewById(R.id.button_part_send).performClick();
		assertEquals("com.fm1039.assistant.zb.LoginActivity",
				shadowOf((Activity) main).getNextStartedActivity().getComponent().getClassName());
		Host.login(main, "路况王", "123456");

		main.findViewById(R.id.button_part_send).performClick();
		// A send with no topic chosen is refused.
		assertEquals("请先选择一个话题", Host.toast());

		main.findViewById(TOPICS[0]).performClick();
		((EditText) main.findViewById(R.id.edit_part_content)).setText("东门大桥堵车");
		View record = main.findViewById(R.id.button_part_record);
		// Between the press and the release the test writes a three-byte file at the recording
		// path, and the release then reports success.
		record.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 0, 0, 0));
		Files.write(new File(Environment.getExternalStorageDirectory(), ".fm1039_voice_record.3gp").toPath(),
				new byte[] { 1, 2, 3 });
		record.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, 0, 0, 0));
		assertEquals("录音成功", Host.toast());

		main.findViewById(R.id.button_part_photo).performClick();
		// Item 0 of the photo dialog starts the camera; the test writes an 800x600 JPEG to the
		// intent's EXTRA_OUTPUT path and returns RESULT_OK with no data.
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0);
		Intent camera = shadowOf((Activity) main).getNextStartedActivityForResult().intent;
		assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, camera.getAction());
		Uri output = camera.getParcelableExtra(MediaStore.EXTRA_OUTPUT);
		try (FileOutputStream out = new FileOutputStream(output.getPath())) {
			Bitmap.createBitmap(800, 600, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, out);
		}
		shadowOf((Activity) main).receiveResult(camera, Activity.RESULT_OK, null);
		assertEquals("图片添加成功", Host.toast());
		assertTrue(main.findViewById(R.id.button_part_photo_delete).isEnabled());

		main.findViewById(R.id.button_part_position_check).performClick();
		int before = Store.POSTS.size();
		// URLS is cleared so that it holds only the requests made by this send.
		Store.URLS.clear();
		main.findViewById(R.id.button_part_send).performClick();
		Location fix = new Location(LocationManager.GPS_PROVIDER);
		fix.setLatitude(28.0);
		fix.setLongitude(120.7);
		// The fix is delivered after the send click and waited for, and the post is stored with
		// the latitude "28.0".
		shadowOf((LocationManager) main.getSystemService(Context.LOCATION_SERVICE)).simulateLocation(fix);
		Host.waitFor("the post", () -> Store.POSTS.size() > before && Host.toast().startsWith("交通广播感谢"));
		Store.Post post = Store.POSTS.get(before);
		// The stored text is the typed text followed by the topic as "#tag#" and a mention.
		assertEquals("东门大桥堵车 #路况直播# @主播阿明", post.content);
		assertTrue(post.music.length() > 0);
		assertTrue(post.image.length() > 0);
		assertEquals("28.0", post.lat);
		String urls = Store.URLS.toString(); // 凭据在正文里，不在地址里
		assertFalse(urls, urls.contains("password") || urls.contains("secret"));
		assertEquals("交通广播感谢您参与信息，奖励2分", Host.toast());
		// After a successful post the text is cleared and the photo delete button is disabled.
		assertEquals("", text(main, R.id.edit_part_content));
		assertFalse(main.findViewById(R.id.button_part_photo_delete).isEnabled());
	}

	@Test
	public void galleryPhotoAndVoiceAreDeletedSoNothingIsLeftToSend() throws Exception {
		MmsPlayerActivity main = openPartTab();
		help(main).performClick();
		Host.login(main, "小鱼", "123456");
		View record = main.findViewById(R.id.button_part_record);
		record.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 0, 0, 0));
		record.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, 0, 0, 0));
		// Recording without writing any file and then deleting it hides the delete button.
		main.findViewById(R.id.button_part_record_delete).performClick();
		assertEquals(View.GONE, main.findViewById(R.id.button_part_record_delete).getVisibility());

		// Gallery returns this path for every query; after the pick, the image must exist as a
		// file on external storage.
		Gallery.path = new File(main.getCacheDir(), "picked.jpg").getPath();
		Files.write(new File(Gallery.path).toPath(), new byte[] { 9, 9 });
		// Registers Gallery under the authority used in the content URI below.
		Robolectric.setupContentProvider(Gallery.class, "part.gallery");
		main.findViewById(R.id.button_part_photo).performClick();
		// Item 1 of the photo dialog opens the picker through ACTION_GET_CONTENT.
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(1);
		Intent pick = shadowOf((Activity) main).getNextStartedActivityForResult().intent;
		assertEquals(Intent.ACTION_GET_CONTENT, pick.getAction());
		shadowOf((Activity) main).receiveResult(pick, Activity.RESULT_OK,
				new Intent().setData(Uri.parse("content://part.gallery/images/1")));
		assertEquals("图片添加成功", Host.toast());
		File photo = new File(Environment.getExternalStorageDirectory(), "fm1039_photo.jpg");
		assertTrue(photo.exists());
		main.findViewById(R.id.button_part_photo_delete).performClick();
		// Deleting asks first: the file remains until the dialog's positive button is clicked.
		assertTrue(photo.exists());
		ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		Host.waitFor("the photo's deletion", () -> !photo.exists());
		assertFalse(main.findViewById(R.id.button_part_photo_delete).isEnabled());

		// With a topic but no text, photo or voice, the send is refused.
		main.findViewById(TOPICS[3]).performClick();
		main.findViewById(R.id.button_part_send).performClick();
		Host.waitFor("the refusal", () -> "请选择发送文字，图片，声音中的至少一条".equals(Host.toast()));
	}

	@Test
	public void longPressOpensTheFeedOfTheTopic() {
		MmsPlayerActivity main = openPartTab();
		help(main).performClick();
		// A long press on topic 1 opens WeiboActivity with that button's tag in WEIBO_TAG.
		main.findViewById(TOPICS[1]).performLongClick();
		WeiboActivity feed = Host.next(main);
		assertEquals("我要曝光", feed.getIntent().getStringExtra("WEIBO_TAG"));
	}

	/** A picture library: the one picture's file, in the DATA column. */
	public static class Gallery extends ContentProvider {
		/**
		 * Static because the test sets it before setupContentProvider builds the instance.
		 */
		static String path;

		public boolean onCreate() {
			return true;
		}

		/**
		 * Ignores the URI, projection and selection: every query yields one row that holds path in
		 * the DATA column.
		 */
		public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) {
			MatrixCursor c = new MatrixCursor(new String[] { MediaStore.Images.Media.DATA });
			c.addRow(new Object[] { path });
			return c;
		}

		public String getType(Uri uri) {
			return "image/jpeg";
		}

		public Uri insert(Uri uri, ContentValues values) {
			return null;
		}

		public int delete(Uri uri, String selection, String[] args) {
			return 0;
		}

		public int update(Uri uri, ContentValues values, String selection, String[] args) {
			return 0;
		}
	}

	private static MmsPlayerActivity openPartTab() {
		MmsPlayerActivity main = Host.launch();
		// Tab 1 is the topics tab.
		main.getTabHost().getTabWidget().getChildTabViewAt(1).performClick();
		// the programmes' load reloads the tags: both are done once the tasks started so far are
		Host.waitFor("the programmes", () -> main.findViewById(R.id.pb_program).getVisibility() == View.INVISIBLE);
		// execute() uses the serial executor, so this empty task finishes only after every task
		// queued before it.
		AsyncTask<Void, Void, Void> last = new AsyncTask<Void, Void, Void>() {
			protected Void doInBackground(Void... none) {
				return null;
			}
		}.execute();
		Host.waitFor("the tags", () -> last.getStatus() == AsyncTask.Status.FINISHED);
		// The help overlay is shown when the tab is first opened.
		assertNotNull(help(main));
		return main;
	}

	/** The help overlay on the main screen's window, or null. */
	private static View help(MmsPlayerActivity main) {
		// The shadow lists the views added directly to the window manager, which is where the
		// overlay lives.
		ShadowWindowManagerImpl wm = Shadow.extract(main.getSystemService(Context.WINDOW_SERVICE));
		for (View v : wm.getViews()) {
			if (v.getId() == R.id.ll_participation) {
				return v;
			}
		}
		return null;
	}

	private static int posts(String tag) {
		int n = 0;
		for (Store.Post p : Store.POSTS) {
			// Counts only posts with totid 0 whose text contains the tag.
			n += p.totid == 0 && p.content.contains(tag) ? 1 : 0;
		}
		return n;
	}

	private static String text(Activity a, int id) {
		return ((TextView) a.findViewById(id)).getText().toString();
	}
}
