/*
 * Stores the theme choice in a private preferences file: either a built-in background drawable id,
 * or a flag for the user's custom photo, which is read from a fixed file on external storage.
 * capture and pick start the camera or the gallery. cut starts the crop activity and has it write
 * to the given Uri. Each of the three uses its own request code, so the calling activity can tell
 * the results apart.
 */
package com.fm1039.assistant.zb;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.provider.MediaStore;

import com.fm1039.assistant.wz.R;
import com.fm1039.assistant.zb.engin.PublicDate;

import java.io.File;

/**
 * 主题：系统自带的背景或用户裁剪的照片
 */
public final class ThemeManager {

	private static final String FILE_THEME = "theme";
	private static final String KEY_SYSTEM = "system";
	private static final String KEY_THEME = "theme";

	// 裁剪后的主题照片
	private static final String FILE_PHOTO = ".fm1039_theme_photo.jpg";

	private static ThemeManager instance;

	private SharedPreferences shared;

	private ThemeManager(Context context) {
		// Uses the application context, so the singleton does not keep an activity alive.
		shared = context.getApplicationContext().getSharedPreferences(FILE_THEME, Context.MODE_PRIVATE);
	}

	public static synchronized ThemeManager getInstance(Context context) {
		if (instance == null) {
			instance = new ThemeManager(context);
		}
		return instance;
	}

	public boolean isSystem() {
		// With nothing stored, the built-in theme is assumed, and getSystemTheme then defaults to
		// the blue background.
		return shared.getBoolean(KEY_SYSTEM, true);
	}

	public int getSystemTheme() {
		return shared.getInt(KEY_THEME, R.drawable.image_theme_bg_blue);
	}

	public void setSystemTheme(int drawableId) {
		// The flag and the id are written in one commit.
		shared.edit().putBoolean(KEY_SYSTEM, true).putInt(KEY_THEME, drawableId).commit();
	}

	public void setCustomTheme() {
		// Only the flag is changed; the stored drawable id is kept, and getSystemTheme still
		// returns it.
		shared.edit().putBoolean(KEY_SYSTEM, false).commit();
	}

	/**
	 * 裁剪好的主题照片，没有时返回null
	 */
	public Drawable getCustomTheme(Context context) {
		File file = new File(PublicDate.getMobileSdCardFile(), FILE_PHOTO);
		// Returns null both when the file is missing and when it cannot be decoded.
		Bitmap bitmap = file.exists() ? BitmapFactory.decodeFile(file.getPath()) : null;
		return bitmap == null ? null : new BitmapDrawable(context.getResources(), bitmap);
	}

	// 拍照
	public void capture(Activity activity, Uri output) {
		Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
		intent.putExtra(MediaStore.EXTRA_OUTPUT, output);
		activity.startActivityForResult(intent, Constant.REQUEST_THEME_CAPTURE);
	}

	// 从相册选取
	public void pick(Activity activity) {
		Intent intent = new Intent(Intent.ACTION_GET_CONTENT);
		intent.setType("image/*");
		activity.startActivityForResult(intent, Constant.REQUEST_THEME_PICK);
	}

	/**
	 * 按屏幕比例裁剪图片到output；大屏幕时输出屏幕一半的大小
	 */
	public void cut(Activity activity, Uri source, Uri output, boolean bigScreen) {
		int width = Constant.getWidth(activity);
		int height = Constant.getHeight(activity);
		// Example: a 720x1280 screen with bigScreen gives 360x640. Aspect and output size are set
		// to the same numbers, so the crop keeps the screen's ratio.
		if (bigScreen) {
			width /= 2;
			height /= 2;
		}
		Intent intent = new Intent("com.android.camera.action.CROP");
		intent.setDataAndType(source, "image/*");
		intent.putExtra("crop", "true");
		intent.putExtra("aspectX", width);
		intent.putExtra("aspectY", height);
		intent.putExtra("outputX", width);
		intent.putExtra("outputY", height);
		intent.putExtra("scale", true);
		// With return-data false, the cropped image is written to the output Uri instead of being
		// returned in the result Intent.
		intent.putExtra("return-data", false);
		intent.putExtra("outputFormat", Bitmap.CompressFormat.JPEG.toString());
		intent.putExtra(MediaStore.EXTRA_OUTPUT, output);
		activity.startActivityForResult(intent, Constant.REQUEST_THEME_CUT);
	}
}
