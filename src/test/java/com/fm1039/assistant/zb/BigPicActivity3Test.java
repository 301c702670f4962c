/*
 * Opens the gallery picture viewer directly, with an intent carrying a photoPath extra, built and
 * set up by Robolectric. One test writes a 40 by 30 JPEG to the cache directory, turns it right,
 * saves it, and reads the saved path back out of the toast. The other writes bytes that do not
 * decode and checks that the gallery still holds one child.
 */
package com.fm1039.assistant.zb;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.graphics.Bitmap;

import com.bramelia.Host;
import com.fm1039.assistant.wz.R;

import java.io.File;
import java.io.FileOutputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowBitmapFactory;

/** The picture viewer with a gallery, opened on a photo of the phone. */
@RunWith(RobolectricTestRunner.class)
public class BigPicActivity3Test {

	private static BigPicActivity3 open(File photo) {
		Intent intent = new Intent(RuntimeEnvironment.getApplication(), BigPicActivity3.class)
				.putExtra("photoPath", photo.getPath());
		// setup() takes the activity through create, start and resume before it is returned, so
		// its views are ready to click.
		return Robolectric.buildActivity(BigPicActivity3.class, intent).setup().get();
	}

	@Test
	public void aPhotoTurnedIsSaved() throws Exception {
		File photo = new File(RuntimeEnvironment.getApplication().getCacheDir(), "photo.jpg");
		FileOutputStream out = new FileOutputStream(photo);
		Bitmap.createBitmap(40, 30, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, out);
		out.close();
		BigPicActivity3 big = open(photo);
		big.findViewById(R.id.imageview_turnright).performClick();
		big.findViewById(R.id.button_save).performClick();
		String saved = Host.toast();
		assertTrue(saved, saved.startsWith("图片已经保存到\n"));
		// The toast is seven characters plus a newline, eight in all, followed by the path;
		// substring(8) is therefore the saved file, which must not be empty.
		assertTrue(new File(saved.substring(8)).length() > 0);
	}

	@Test
	public void aPhotoThatDoesNotDecodeShowsAnEmptyGallery() throws Exception {
		ShadowBitmapFactory.setAllowInvalidImageData(false); // as a phone's decoder: no picture, no bitmap
		File photo = new File(RuntimeEnvironment.getApplication().getCacheDir(), "broken.jpg");
		FileOutputStream out = new FileOutputStream(photo);
		out.write("not a picture".getBytes());
		out.close();
		ScaleGallery gallery = (ScaleGallery) open(photo).findViewById(R.id.gallery_scale_pic);
		// Time is passed so queued work runs before the child count is read; one child is expected
		// even though no bitmap was made.
		Host.pass(10);
		assertEquals(1, gallery.getChildCount());
	}
}
