/*
 * Supplies a Gallery with one full-screen ScaleImageView per bitmap, each built from the screen
 * size and that bitmap's own width and height.
 */
package com.fm1039.assistant.zb;

import android.content.Context;
import android.graphics.Bitmap;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Gallery;

/**
 *
 * 缩放图片列表适配器
 *
 */
public class ScaleGalleryAdapter extends BaseAdapter {
	private Context context;
	private int screenWidth, screenHeight;
	private Bitmap[] images;
	
	public ScaleGalleryAdapter(Context context, int screenWidth, int screenHeight, Bitmap[] images) {
		this.context = context;
		this.screenWidth = screenWidth;
        this.screenHeight = screenHeight;
		this.images = images;
	}	
	
	public int getCount() {
		return images.length;
	}

	/**
	 * Items and ids are not exposed; the gallery works only with positions and the views returned
	 * by getView.
	 */
	public Object getItem(int position) {
		return null;
	}

	public long getItemId(int position) {
		return 0;
		}
	
	/**
	 * 依据图片位置取得当前View
	 */
	public View getView(int position, View convertView, ViewGroup parent)  {
		// A new view is built on every call without reusing convertView; a null bitmap slot yields
		// a plain empty View, so the gallery still gets a non-null view.
		ScaleImageView view = null;
		Bitmap image = images[position];
		
		if ( image != null ) {
			view = new ScaleImageView(context, screenWidth, screenHeight, image.getWidth(), image.getHeight());
			view.setLayoutParams(new Gallery.LayoutParams( Gallery.LayoutParams.FILL_PARENT, Gallery.LayoutParams.FILL_PARENT ) );
			view.setImageBitmap(images[position]);
		}
		return view != null ? view : new View(context);
	}	
}
