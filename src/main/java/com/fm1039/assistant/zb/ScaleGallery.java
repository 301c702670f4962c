/*
 * A Gallery that sends pinch gestures to the selected ScaleImageView and leaves single-finger
 * gestures to the Gallery for swiping between images.
 */
package com.fm1039.assistant.zb;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.widget.Gallery;

/**
 * 图片画廊：双指缩放当前图片，单指滑动切换图片
 */
public class ScaleGallery extends Gallery {

	private ScaleGestureDetector detector;

	public ScaleGallery(Context context, AttributeSet attrs) {
		super(context, attrs);
		detector = new ScaleGestureDetector(context,
				new ScaleGestureDetector.SimpleOnScaleGestureListener() {
					@Override
					public boolean onScale(ScaleGestureDetector detector) {
						if (getSelectedView() instanceof ScaleImageView) {
							((ScaleImageView) getSelectedView()).zoom(detector.getScaleFactor(),
									detector.getFocusX(), detector.getFocusY());
						}
						return true;
					}
				});
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		detector.onTouchEvent(event);
		// Every event goes to the detector first. While a pinch is in progress or more than one
		// finger is down, the event is consumed, so the Gallery does not scroll.
		if (detector.isInProgress() || event.getPointerCount() > 1) {
			return true;
		}
		return super.onTouchEvent(event);
	}
}
