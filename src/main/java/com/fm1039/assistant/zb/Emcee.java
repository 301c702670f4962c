/*
 * Announcer record with a name, icon URL and summary that downloads its photo in an AsyncTask and
 * caches the bitmap. startLoad starts a download only when no photo is cached and none is in
 * progress. Otherwise it just shows the cached photo, which is null while a download is running or
 * after one failed.
 */
package com.fm1039.assistant.zb;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.AsyncTask;
import android.widget.ImageView;

import java.io.InputStream;
import java.net.URL;

/**
 * 播音员
 */
final class Emcee {
	
	private String name, icon, summary;
	
	/**
	 * Reset after every download, so a failed download, which leaves the photo null, is tried
	 * again on the next startLoad.
	 */
	private boolean loading = false;
	
	private Bitmap photo;
	
	public Emcee(String name, String icon, String summary) {
		this.name = name;
		this.icon = icon;
		this.summary = summary;
	}
	
	public String getName() {
		return name;
	}
	
	public String getIcon() {
		return icon;
	}
	
	public String getSummary() {
		return summary;
	}
	
	private synchronized void setPhoto(Bitmap bitmap) {
		this.photo = bitmap;
	}
	
	public synchronized Bitmap getPhoto() {
		return photo;
	}
	
	public void startLoad(ImageView view) {
		if (getPhoto() == null && !loading) {
			loading = true;
			new TaskLoadEmceePhoto().execute(icon, view);
		}
		else {
			view.setImageBitmap(getPhoto());
		}
	}
	
	private final class TaskLoadEmceePhoto extends AsyncTask<Object, Void, Bitmap> {

		private ImageView view;
		
		@Override
		protected Bitmap doInBackground(Object... params) {
			view = (ImageView)params[1];
			Bitmap bitmap = null;
			try (InputStream in = new URL(params[0].toString()).openStream()) {
				bitmap = BitmapFactory.decodeStream(in);
			}
			catch (Exception e) {
				e.printStackTrace();
				bitmap = null;
			}
			return bitmap;
		}

		@Override
		protected void onPostExecute(Bitmap result) {
			setPhoto(result);
			// Only the view passed to the call that started this download receives the bitmap.
			view.setImageBitmap(getPhoto());
			loading = false;
		}
		
	}
}
