/*
 * Returns a bitmap from a cache keyed by URL, or starts a background download. The download fills
 * the cache and calls back on the main thread. A null return means either a blank URL or a load
 * now in progress; the caller gets the image when the callback fires.
 */
package com.fm1039.assistant.zb;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.AsyncTask;

import java.lang.ref.SoftReference;
import java.net.URL;
import java.util.HashMap;

/**
 * 异步加载网络图片，已加载的图片缓存在内存中
 */
public class AsyncImageLoader {

	/**
	 * Soft references let the VM reclaim bitmaps when memory is short. A cleared entry counts as a
	 * miss and is downloaded again.
	 */
	private final HashMap<String, SoftReference<Bitmap>> cache = new HashMap<String, SoftReference<Bitmap>>();

	public interface ImageCallback {
		public void imageLoaded(Bitmap imageBitmap, String imageUrl);
	}

	/**
	 * 返回缓存中的图片；没有时在后台下载，下载完成后在主线程回调
	 */
	public Bitmap loadBitmap(final String imageUrl, final ImageCallback callback) {
		if (imageUrl == null || imageUrl.trim().length() == 0) {
			return null;
		}
		synchronized (cache) {
			SoftReference<Bitmap> ref = cache.get(imageUrl);
			if (ref != null && ref.get() != null) {
				return ref.get();
			}
		}
		// Two calls for the same uncached URL each start a download, and the later one to finish
		// overwrites the cache entry.
		new AsyncTask<Void, Void, Bitmap>() {
			@Override
			protected Bitmap doInBackground(Void... params) {
				try {
					return BitmapFactory.decodeStream(new URL(imageUrl).openStream());
				}
				catch (Exception e) {
					e.printStackTrace();
					return null;
				}
			}

			@Override
			protected void onPostExecute(Bitmap result) {
				// If decoding fails, nothing is cached and the callback is not called, so a later
				// call tries again.
				if (result != null) {
					synchronized (cache) {
						cache.put(imageUrl, new SoftReference<Bitmap>(result));
					}
					callback.imageLoaded(result, imageUrl);
				}
			}
		}.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
		return null;
	}
}
