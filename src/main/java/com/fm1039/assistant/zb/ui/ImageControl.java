/*
 * Shows a bitmap on an ImageView through an image Matrix, which imageInit first fits and centres
 * on the screen; imageInit also stores the status-bar offset and the listener that the touch
 * methods use. Touch events come in from the caller: mouseDown starts a drag, mousePointDown
 * switches to a two-finger zoom, mouseMove rebuilds the matrix from the copy saved when the
 * gesture began, and mouseUp ends the gesture. A one-finger touch that never moves more than 10
 * pixels counts as a tap, which flips the full-screen flag and reports it to the ICustomMethod.
 */
package com.fm1039.assistant.zb.ui;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Matrix;
import android.graphics.PointF;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.widget.ImageView;

/**
 * 可拖动、双指缩放的图片；单击时切换全屏状态并通知ICustomMethod
 */
public class ImageControl extends ImageView {

	public interface ICustomMethod {
		public void customMethod(Boolean currentStatus);
	}

	private static final int NONE = 0, DRAG = 1, ZOOM = 2;

	/**
	 * NONE between gestures; mouseMove changes the matrix only in DRAG or ZOOM.
	 */
	private int mode = NONE;

	private Matrix matrix = new Matrix();
	/**
	 * Snapshot of matrix taken when a gesture starts; each move applies the gesture's total offset
	 * or scale to this copy, so successive moves don't compound.
	 */
	private Matrix savedMatrix = new Matrix();

	private PointF start = new PointF();
	/**
	 * Centre of the pinch, in the same status-bar-shifted coordinates as start.
	 */
	private PointF mid = new PointF();
	private float oldDist;

	// 本次触摸是否移动或缩放过（未移动即为单击）
	private boolean moved;

	// 当前是否全屏（隐藏标题栏）
	private boolean fullScreen;

	private int statusBarHeight;

	private ICustomMethod method;

	public ImageControl(Context context, AttributeSet attrs) {
		super(context, attrs);
		// setImageMatrix only takes effect under the MATRIX scale type.
		setScaleType(ScaleType.MATRIX);
	}

	/**
	 * 显示图片，按屏幕大小缩放并居中
	 */
	public void imageInit(Bitmap bitmap, int screenWidth, int screenHeight,
			int statusBarHeight, ICustomMethod method) {
		this.statusBarHeight = statusBarHeight;
		this.method = method;
		setImageBitmap(bitmap);
		// For a 2000x1000 bitmap on a 1000x1600 screen, scale is min(0.5, 1.6) = 0.5, giving
		// 1000x500, which is then shifted by (0, 550) to centre it vertically.
		float scale = Math.min((float) screenWidth / bitmap.getWidth(),
				(float) screenHeight / bitmap.getHeight());
		matrix.setScale(scale, scale);
		matrix.postTranslate((screenWidth - bitmap.getWidth() * scale) / 2,
				(screenHeight - bitmap.getHeight() * scale) / 2);
		setImageMatrix(matrix);
	}

	public void mouseDown(MotionEvent event) {
		savedMatrix.set(matrix);
		start.set(event.getX(), event.getY() - statusBarHeight);
		mode = DRAG;
		moved = false;
	}

	public void mousePointDown(MotionEvent event) {
		oldDist = spacing(event);
		// Fingers closer than 10 pixels, or a single pointer (spacing 0), don't start a zoom, so
		// the drag continues; this also keeps oldDist above 10 as the divisor in mouseMove.
		if (oldDist > 10f) {
			savedMatrix.set(matrix);
			mid.set((event.getX(0) + event.getX(1)) / 2,
					(event.getY(0) + event.getY(1)) / 2 - statusBarHeight);
			mode = ZOOM;
			moved = true;
		}
	}

	public void mouseMove(MotionEvent event) {
		if (mode == DRAG) {
			float dx = event.getX() - start.x;
			// start.y was stored with the offset already removed, so subtracting it again here
			// makes the offset cancel out of dy.
			float dy = event.getY() - statusBarHeight - start.y;
			// Once the combined x and y movement exceeds 10 pixels the gesture is no longer a tap;
			// moved is only cleared by the next mouseDown.
			if (Math.abs(dx) + Math.abs(dy) > 10f) {
				moved = true;
			}
			matrix.set(savedMatrix);
			matrix.postTranslate(dx, dy);
		} else if (mode == ZOOM && event.getPointerCount() > 1) {
			float scale = spacing(event) / oldDist;
			matrix.set(savedMatrix);
			matrix.postScale(scale, scale, mid.x, mid.y);
		}
		setImageMatrix(matrix);
	}

	public void mouseUp() {
		// A pinch sets moved, so lifting after a zoom never toggles full screen.
		if (mode == DRAG && !moved && method != null) {
			fullScreen = !fullScreen;
			method.customMethod(fullScreen);
		}
		mode = NONE;
	}

	private float spacing(MotionEvent event) {
		// Fewer than two pointers yields 0.
		if (event.getPointerCount() < 2) {
			return 0f;
		}
		float x = event.getX(0) - event.getX(1);
		float y = event.getY(0) - event.getY(1);
		return (float) Math.sqrt(x * x + y * y);
	}
}
