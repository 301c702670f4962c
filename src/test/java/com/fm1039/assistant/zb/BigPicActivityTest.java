/*
 * Checks the full picture viewer opened from the feed. The first test gives a post an image file
 * and opens topic 2. It waits for the picture to load, opens BigPicActivity, reads the bitmap size
 * before and after a right turn, then saves it. The other two tests pick a picture through the
 * exposure screen and answer the pick intent with a content URI. The Gallery provider, registered
 * under the authority gallery, serves that URI and returns a file path for every path but /cloud.
 * A real path shows the JPEG written to PICTURE; a null path is refused with a toast.
 */
package com.fm1039.assistant.zb;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.provider.MediaStore;
import android.view.View;
import android.widget.ImageView;

import com.bramelia.Host;
import com.fm1039.assistant.wz.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;

import standin.Store;

@RunWith(RobolectricTestRunner.class)
public class BigPicActivityTest {

	@Test
	public void postPictureShowsTurnsAndSaves() {
		Store.Post p = WeiboActivityTest.post("小鱼", "看图 #早高峰#", "");
		// The image is set on the post before the feed is opened, so the feed picks it up when it
		// loads.
		p.image = WeiboActivityTest.FILES + "map.png";
		WeiboActivity wa = WeiboActivityTest.topic(Host.launch(), 2);
		View pic = ((android.widget.ListView) wa.findViewById(R.id.list_weibo)).getChildAt(0).findViewById(R.id.image_weibo_pic);
		// The picture loads in the background and its view is not VISIBLE until then.
		Host.waitFor("the picture", () -> pic.getVisibility() == View.VISIBLE);
		pic.performClick();
		BigPicActivity big = Host.next(wa);
		Host.waitFor("the big picture", () -> big.findViewById(R.id.ll_bigpic_but).getVisibility() == View.VISIBLE);
		// A right turn swaps width and height: 120x70 becomes 70x120.
		assertEquals("120x70", size(big));
		big.findViewById(R.id.imageview_turnright).performClick();
		assertEquals("70x120", size(big));

		big.findViewById(R.id.button_save).performClick();
		String saved = Host.toast();
		assertTrue(saved, saved.startsWith("图片已经保存到\n"));
		// As with the other viewer, the toast's first eight characters are the prefix and the rest
		// is the saved path.
		assertTrue(new File(saved.substring(8)).length() > 0);
	}

	@Test
	public void photoFromTheGalleryShowsBig() throws Exception {
		WeiboActivity wa = WeiboActivityTest.expose();
		wa.findViewById(R.id.iv_bt_top).performClick();
		wa.findViewById(R.id.bt_rep_break_rules_photo_pic).performClick();
		// The photo button starts a GET_CONTENT pick for a result, and the test answers that
		// request itself with receiveResult.
		Intent pick = shadowOf(wa).getNextStartedActivityForResult().intent;
		assertEquals(Intent.ACTION_GET_CONTENT, pick.getAction());
		// The JPEG must exist at PICTURE before the provider hands out its path.
		WeiboActivityTest.jpeg(PICTURE);
		Robolectric.setupContentProvider(Gallery.class, "gallery");
		shadowOf(wa).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(Uri.parse("content://gallery/1")));
		assertEquals(wa.getString(R.string.string_part_photo_sucess), Host.toast());
		wa.findViewById(R.id.iv_rep_break_rules_pic).performClick();
		BigPicActivity big = Host.next(wa);
		assertEquals(View.VISIBLE, big.findViewById(R.id.ll_bigpic_but).getVisibility());
		// The big view shows the picked file unturned, at 64x48.
		assertEquals("64x48", size(big));
	}

	@Test
	public void aGalleryPictureWithNoPathIsRefused() {
		WeiboActivity wa = WeiboActivityTest.expose();
		wa.findViewById(R.id.iv_bt_top).performClick();
		wa.findViewById(R.id.bt_rep_break_rules_photo_pic).performClick();
		Intent pick = shadowOf(wa).getNextStartedActivityForResult().intent;
		Robolectric.setupContentProvider(Gallery.class, "gallery");
		// The /cloud path makes the provider return a null DATA column, which the screen refuses.
		shadowOf(wa).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(Uri.parse("content://gallery/cloud")));
		assertEquals(wa.getString(R.string.string_part_photo_failed), Host.toast());
	}

	/**
	 * A shared file: the provider reports its path and the tests write the picture to it.
	 */
	static final File PICTURE = new File(RuntimeEnvironment.getApplication().getCacheDir(), "gallery.jpg");

	/** 相册：每张图片给出它的文件路径，云端的没有。 */
	public static class Gallery extends ContentProvider {
		public boolean onCreate() {
			return true;
		}

		/**
		 * Every query answers one row with one DATA column, whatever projection, selection or
		 * order is asked for; the value is null only for the /cloud path.
		 */
		public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) {
			MatrixCursor cursor = new MatrixCursor(new String[] { MediaStore.Images.Media.DATA });
			cursor.addRow(new Object[] { uri.getPath().equals("/cloud") ? null : PICTURE.getPath() });
			return cursor;
		}

		public String getType(Uri uri) {
			return "image/jpeg";
		}

		/**
		 * Writes play no part in these tests: insert returns null, and delete and update report
		 * zero rows.
		 */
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

	/**
	 * The main image view's drawable must be a BitmapDrawable, or the cast fails before any size
	 * is read.
	 */
	private static String size(BigPicActivity big) {
		Bitmap b = ((BitmapDrawable) ((ImageView) big.findViewById(R.id.common_imageview_imageControl1)).getDrawable()).getBitmap();
		return b.getWidth() + "x" + b.getHeight();
	}
}
