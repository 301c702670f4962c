/*
 * Downloads images over HTTP into files on external storage and decodes files back into Bitmaps.
 * save streams a URL into a file and backs both download paths: loadImage runs it on an AsyncTask
 * and hands the decoded bitmap to the callback on the main thread, while downFile runs it on a new
 * thread and blocks the caller until that thread ends.
 */
package com.fm1039.assistant.zb.util;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.AsyncTask;

import com.fm1039.assistant.zb.engin.PublicDate;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;
import java.security.MessageDigest;

/**
 * 图片的下载与本地缓存
 */
public final class ImageUtil {

	public interface ImageCallback {
		public void loadImage(Bitmap bmp, String imageUrl);
	}

	/**
	 * Returns the lowercase hex MD5 of the text's UTF-8 bytes, or the decimal hashCode of the text
	 * if anything throws.
	 */
	public static String md5(String text) {
		try {
			byte[] digest = MessageDigest.getInstance("MD5").digest(text.getBytes("UTF-8"));
			StringBuilder builder = new StringBuilder();
			for (byte b : digest) {
				// Masking to 0..255 and padding to two digits gives 32 characters for the 16-byte
				// digest.
				builder.append(String.format("%02x", b & 0xff));
			}
			return builder.toString();
		} catch (Exception e) {
			return String.valueOf(text.hashCode());
		}
	}

	/**
	 * 大图缓存目录，以"/"结尾
	 */
	public static String getCacheImgPath() {
		String path = PublicDate.getMobileSdCardFile().getPath() + "/Assistant/imgcache/";
		// Runs on every call so the returned directory exists; mkdirs simply returns false when it
		// already does.
		new File(path).mkdirs();
		return path;
	}

	public static Bitmap getImageFromSdk(String path) {
		// Null for a null or missing path, and also when BitmapFactory cannot decode the file.
		if (path == null || !new File(path).exists()) {
			return null;
		}
		return BitmapFactory.decodeFile(path);
	}

	public static Bitmap getImageFromLocal(String path, Context context) {
		return getImageFromSdk(path);
	}

	/**
	 * 后台把图片下载到path，完成后在主线程回调（失败时图片为null）
	 */
	public static void loadImage(final String path, final String url, final ImageCallback callback, Context context) {
		new AsyncTask<Void, Void, Bitmap>() {
			@Override
			protected Bitmap doInBackground(Void... params) {
				// save swallows its own errors, so success is judged only by whether the file
				// decodes afterwards; otherwise the callback receives null.
				save(url, new File(path));
				return getImageFromSdk(path);
			}

			@Override
			protected void onPostExecute(Bitmap result) {
				callback.loadImage(result, url);
			}
		}.execute();
	}

	/**
	 * 把图片下载到SD卡的dir/fileName，返回本地路径。在主线程中调用，下载放在子线程中并等它结束
	 */
	public static String downFile(final String url, String dir, String fileName) {
		File folder = new File(PublicDate.getMobileSdCardFile(), dir);
		folder.mkdirs();
		final File file = new File(folder, fileName);
		Thread thread = new Thread() {
			public void run() {
				save(url, file);
			}
		};
		thread.start();
		try {
			// join makes the call synchronous; the path is returned whether the download
			// succeeded, failed or the wait was interrupted.
			thread.join();
		} catch (InterruptedException e) {
			e.printStackTrace();
		}
		return file.getPath();
	}

	private static void save(String url, File file) {
		try {
			// Parent folders are created so that FileOutputStream can open the file.
			file.getParentFile().mkdirs();
			InputStream in = new URL(url).openStream();
			OutputStream out = new FileOutputStream(file);
			byte[] buffer = new byte[4096];
			int count;
			while ((count = in.read(buffer)) != -1) {
				out.write(buffer, 0, count);
			}
			out.close();
			in.close();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
}
