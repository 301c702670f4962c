/*
 * Starts camera or gallery intents for a photo and keeps a working copy in one fixed file,
 * FILE_NAME under PublicDate.getMobileSdCardFile(), through a lazily created single instance.
 * capture deletes the given file before launching the camera, and pick deletes the fixed file
 * before opening the chooser. copy then fills the fixed file from the picked image's path, and
 * delete removes it.
 */
package com.fm1039.assistant.zb;

import android.app.Activity;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.provider.MediaStore;

import com.fm1039.assistant.zb.engin.PublicDate;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * @Description: 照片拍摄/选择处理
 */
public class PhotoCapture {

	private static PhotoCapture singlePhoto = null;

	public static String FILE_NAME = "fm1039_photo.jpg";
	/**
	 * 获取单例对象
	 */
	public static PhotoCapture getInstance() {
		// Not synchronized; the first caller creates the instance.
		if (singlePhoto == null) {
			singlePhoto = new PhotoCapture();
		}
		return singlePhoto;
	}

	private PhotoCapture() {
	};

	/**
	 * 开启照相功能
	 * @param activity
	 * @param request_code
	 * @param file
	 */
	public void capture(Activity activity, int request_code, File file) {
		try {
			file.delete();
			Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
			// The camera app writes the full image to the given file.
			intent.putExtra(MediaStore.EXTRA_OUTPUT, Uri.fromFile(file));
			activity.startActivityForResult(intent, request_code);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * 开启图片选择应用程序
	 * 
	 * @param activity
	 * @param request_code
	 */
	public void pick(Activity activity, int request_code) {
		File file = new File(PublicDate.getMobileSdCardFile(), FILE_NAME);
		file.delete();

		Intent photoPickerIntent = new Intent(Intent.ACTION_GET_CONTENT);
		photoPickerIntent.setType("image/*");
		activity.startActivityForResult(photoPickerIntent, request_code);
	}

	/**
	 * 复制图片到指定目录
	 * 
	 * @param activity
	 * @param uri
	 */
	public File copy(Activity activity, Uri uri) {
		try {
		String[] proj = { MediaStore.Images.Media.DATA };
		// Resolves the content Uri to a file path through the MediaStore DATA column of the first
		// row; any failure on the way, including a missing path, makes copy return null.
		Cursor cursor = activity.managedQuery(uri, proj, null, null, null);
		int actual_image_column_index = cursor
				.getColumnIndexOrThrow(MediaStore.Images.Media.DATA);
		cursor.moveToFirst();
		File source = new File(cursor.getString(actual_image_column_index));
		File target = new File(PublicDate.getMobileSdCardFile(), FILE_NAME);
			InputStream inputStream = new FileInputStream(source);
			OutputStream outputStream = new FileOutputStream(target);
			byte buffer[] = new byte[1024];
			int length;
			// Copies in 1024-byte chunks until read returns -1, overwriting any earlier copy in
			// the target.
			while ((length = inputStream.read(buffer)) > 0) {
				outputStream.write(buffer, 0, length);
			}
			inputStream.close();
			outputStream.close();
			return target;
		} catch (Exception e) {
			e.printStackTrace();
		}
		return null;
	}

	/**
	 * 删除SD卡内的图片
	 */
	public boolean delete() {
		boolean result = false;
		File file = new File(PublicDate.getMobileSdCardFile(), FILE_NAME);
		file.delete();
		// Success means the file is absent afterwards, so the result is also true when the file
		// never existed.
		result = !file.exists();
		return result;
	}
}
