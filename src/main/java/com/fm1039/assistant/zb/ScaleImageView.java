/*
 * Fits an image inside the given screen size, centred, and keeps a zoom factor relative to that
 * fit.
 */
package com.fm1039.assistant.zb;

import android.content.Context;
import android.graphics.Matrix;
import android.widget.ImageView;

/**
 * 按屏幕大小缩放居中的图片，可由ScaleGallery放大缩小
 */
public class ScaleImageView extends ImageView {

	private Matrix matrix = new Matrix();

	// 相对于适应屏幕时的放大倍数
	private float zoom = 1f;

	public ScaleImageView(Context context, int screenWidth, int screenHeight,
			int imageWidth, int imageHeight) {
		super(context);
		// Example: for a 480x800 screen and a 960x640 image, scale = min(0.5, 1.25) = 0.5. The
		// image becomes 480x320 and is offset by (0, 240).
		float scale = Math.min((float) screenWidth / imageWidth, (float) screenHeight / imageHeight);
		matrix.setScale(scale, scale);
		matrix.postTranslate((screenWidth - imageWidth * scale) / 2,
				(screenHeight - imageHeight * scale) / 2);
		setScaleType(ScaleType.MATRIX);
		setImageMatrix(matrix);
	}

	/**
	 * 以(x, y)为中心缩放，放大倍数限制在1到4之间
	 */
	public void zoom(float factor, float x, float y) {
		float target = Math.max(1f, Math.min(4f, zoom * factor));
		// Scales by the ratio of target to zoom, so the total zoom equals target. Example: zoom
		// 3.5 with factor 1.5 gives 5.25, which is clamped to 4, so postScale uses 4 / 3.5.
		matrix.postScale(target / zoom, target / zoom, x, y);
		zoom = target;
		setImageMatrix(matrix);
	}
}
