/*
 * Draws a direction dial that either tilts and turns with device orientation readings or, when the
 * sensor is absent or locked, stays flat and lets the user pick one of four directions by tapping.
 * Angles arrive through setDegree and are stored in the degree fields. onDraw turns them into a
 * Matrix built from a Camera tilt about X plus a rotation about the view centre. Bitmaps are
 * loaded and scaled on the first draw and recycled on detach. Sensor and lock state are read from
 * static fields on RoadConditionActivity, and taps report back through its instance methods.
 */
package com.fm1039.assistant.zb.ui;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Camera;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.os.Handler;
import android.os.Message;
import android.util.AttributeSet;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;

import com.fm1039.assistant.wz.R;
import com.fm1039.assistant.zb.RoadConditionActivity;

import java.io.IOException;
import java.io.InputStream;

public class OrientationView extends ImageView {

	/**
	 * Angles in degrees as set by setDegree: degreeX drives the in-plane rotation and degreeY the
	 * tilt, while degreeZ is only stored.
	 */
	private float degreeX, degreeY, degreeZ;
	private Paint paint;
	private Camera camera;
	private Matrix matrix;
	/**
	 * bitmap is the dial and the others are overlays, all scaled by one factor in createNewBitmap;
	 * a null bitmap is what makes onDraw load everything.
	 */
	private Bitmap bitmap, lock, unlock, arrow, arrow_right, arrow_left, arrow_bottom;

	private int centerX, centerY;

	/**
	 * Half the scaled lock icon's width and height, used both to centre the icon and as its tap
	 * hit box.
	 */
	private int lockW, lockH;

	private int bWidth, bHeight;
	/**
	 * False while sensor rotation is active and true after a direction tap; the handler only steps
	 * degreeX when this is true.
	 */
	private boolean isManualControl = true;
	private int currentX, currentY;
	/**
	 * Arrow overlay to draw: 0 top, 1 right, 2 bottom, 3 left, matching the tap regions in
	 * onTouchEvent.
	 */
	private int orientationIndex = 0;
	/**
	 * Degrees the handler adds per message, set to +30 or -30 by each tap.
	 */
	private int mStep;

	public OrientationView(Context context) {
		super(context);
		init();
	}

	public OrientationView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		init();
	}

	public OrientationView(Context context, AttributeSet attrs) {
		super(context, attrs);
		init();
	}

	private void setBestCompassSize() {
	}

	/**
	 * Picks a fixed square size from the screen width the activity stored, e.g. a 480-pixel-wide
	 * screen gives 280x280; any other width takes the parent's offered sizes, so the view need not
	 * be square then.
	 */
	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		int specSize = MeasureSpec.getSize(heightMeasureSpec);
		int w = MeasureSpec.getSize(widthMeasureSpec);
		switch (RoadConditionActivity.Screen_Width) {
		case 480:
			setMeasuredDimension(280, 280);
			break;
		case 320:
			setMeasuredDimension(130, 130);
			break;
		case 540:
			setMeasuredDimension(340, 340);
			break;
		case 720:
			setMeasuredDimension(400, 400);
			break;
		default:
			setMeasuredDimension(w, specSize);
		}
	}

	private void init() {
	}

	/**
	 * Scales the dial and every overlay by bWidth and bHeight over the dial's own pixel size, so
	 * all images share one factor; e.g. a 560-pixel dial in a 280-pixel view halves each image. It
	 * fills the lock, unlock and arrow fields as a side effect.
	 */
	private Bitmap createNewBitmap(Bitmap bitmap, float newWidth, float newHeight) {
		Matrix matrix = new Matrix();
		float scaleWidth = ((float) bWidth) / bitmap.getWidth();
		float scaleHeight = ((float) bHeight) / bitmap.getHeight();
		matrix.postScale(scaleWidth, scaleHeight);
		Bitmap newBitmap = Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(), bitmap.getHeight(), matrix, true);
		
		InputStream inputStream = getResources().openRawResource(R.drawable.sensor_lock);
		lock = BitmapFactory.decodeStream(inputStream);
		lock = Bitmap.createBitmap(lock, 0, 0, lock.getWidth(), lock.getHeight(), matrix, true);
		lockW = lock.getWidth() >> 1;
		lockH = lock.getHeight() >> 1;

		unlock = BitmapFactory.decodeStream(getResources().openRawResource(R.drawable.sensor_unlock));
		unlock = Bitmap.createBitmap(unlock, 0, 0, unlock.getWidth(), unlock.getHeight(), matrix, true);

		arrow = BitmapFactory.decodeStream(getResources().openRawResource(R.drawable.tb_arrow_top));
		arrow = Bitmap.createBitmap(arrow, 0, 0, arrow.getWidth(), arrow.getHeight(), matrix, true);
		arrow_left = BitmapFactory.decodeStream(getResources().openRawResource(R.drawable.tb_arrow_left));
		arrow_left = Bitmap.createBitmap(arrow_left, 0, 0, arrow_left.getWidth(), arrow_left.getHeight(), matrix, true);
		arrow_right = BitmapFactory.decodeStream(getResources().openRawResource(R.drawable.tb_arrow_right));
		arrow_right = Bitmap.createBitmap(arrow_right, 0, 0, arrow_right.getWidth(), arrow_right.getHeight(), matrix, true);
		inputStream = getResources().openRawResource(R.drawable.tb_arrow_bottom);
		arrow_bottom = BitmapFactory.decodeStream(inputStream);
		arrow_bottom = Bitmap.createBitmap(arrow_bottom, 0, 0, arrow_bottom.getWidth(), arrow_bottom.getHeight(), matrix, true);
		
		try {
			inputStream.close();
		} catch (IOException e) {
			e.printStackTrace();
		}
		return newBitmap;
	}

	@Override
	protected void onDraw(android.graphics.Canvas canvas) {
		// By the first draw the view has been laid out, so right minus left and bottom minus top
		// give the size the images are scaled to.
		if (bitmap == null) {
			bitmap = BitmapFactory.decodeStream(getResources().openRawResource(R.drawable.img_orientation));
			currentX = getX(this);
			currentY = getY(this);
			bWidth = getRight() - currentX;
			bHeight = getBottom() - currentY;
			bitmap = createNewBitmap(bitmap, bWidth, bHeight);
			centerX = bWidth >> 1;
			centerY = bHeight >> 1;
			matrix = new Matrix();
			camera = new Camera();
			paint = new Paint();
		}

		if (RoadConditionActivity.isHaveOrienSensor && !RoadConditionActivity.isLockedOrientationSensor) {
			isManualControl = false;
			camera.save();
			// Tilt is clamped to plus or minus 70 degrees so the dial stays short of edge-on at
			// 90; e.g. -85 becomes -70.
			if (degreeY > 70) {
				degreeY = 70;
			} else if (degreeY < -70) {
				degreeY = -70;
			}

			camera.rotateX(degreeY);
			camera.getMatrix(matrix);
			camera.restore();

			// Applied to each point in this order: move the centre to the origin, rotate by
			// degreeX, apply the camera tilt, then move back by the centre.
			matrix.preRotate(degreeX);
			matrix.preTranslate(-centerX, -centerY);
			matrix.postTranslate(centerX, centerY);
		} else {
			// Any angle left over from sensor mode is zeroed, and the matrix is rebuilt as a flat
			// identity, since the two translations cancel and both rotations are zero.
			if (degreeX % 360 != 0 || degreeY != 0) {
				camera.save();
				camera.rotateX(0);
				degreeY = degreeX = 0;
				camera.getMatrix(matrix);
				camera.restore();
				matrix.preTranslate(-centerX, -centerY);
				matrix.postTranslate(centerX, centerY);
				matrix.postRotate(degreeX, (bitmap.getWidth() >> 1), (bitmap.getHeight() >> 1));
				if (degreeX % 90 != 0) {
					Log.e("degreeX == ", "@ " + degreeX);
					handler.sendEmptyMessage(0);
				}
			}
		}

		canvas.drawBitmap(bitmap, matrix, paint);
		if (RoadConditionActivity.isHaveOrienSensor && !RoadConditionActivity.isLockedOrientationSensor) {
			canvas.drawBitmap(unlock, centerX - lockW, centerY - lockH, paint);
		} else {
			canvas.drawBitmap(lock, centerX - lockW, centerY - lockH, paint);
			// The arrow shows only when degreeX is a multiple of 90; each overlay is drawn at the
			// view's top-left, because centerX minus half of bWidth is zero.
			if (degreeX % 90 == 0) {
				switch (orientationIndex) {
				case 0:
					canvas.drawBitmap(arrow, centerX - (bWidth >> 1), centerY - (bHeight >> 1), paint);
					break;
				case 1:
					canvas.drawBitmap(arrow_right, centerX - (bWidth >> 1), centerY - (bHeight >> 1), paint);
					break;
				case 2:
					canvas.drawBitmap(arrow_bottom, centerX - (bWidth >> 1), centerY - (bHeight >> 1), paint);
					break;
				case 3:
					canvas.drawBitmap(arrow_left, centerX - (bWidth >> 1), centerY - (bHeight >> 1), paint);
					break;

				default:
					break;
				}
			}
		}
	}

	/**
	 * Bound to the looper of the thread that builds the view. Each message steps degreeX up by one
	 * until it is a multiple of 30, adds mStep, and resets past plus or minus 360 to 0; e.g. 45
	 * with mStep -30 becomes 60 and then 30.
	 */
	private Handler handler = new Handler() {

		@Override
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			if (isManualControl) {
				while (degreeX % 30 != 0) {
					degreeX++;
				}
				degreeX += mStep;
				if (degreeX < -360 || degreeX > 360)
					degreeX = 0;
				postInvalidate();
			}
		}
	};

	/**
	 * Converts raw sensor angles, e.g. x 90 gives degreeX 270 and y 20 gives a tilt of -20;
	 * postInvalidate allows calls from a non-UI thread.
	 */
	public void setDegree(float x, float y, float z) {
		degreeX = 360 - x;
		degreeY = -y;
		degreeZ = 360 - z;
		postInvalidate();
	}

	int lastMouseX, lastMouseY;

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		int x = (int) event.getX();
		int y = (int) event.getY();
		switch (event.getAction()) {
		case MotionEvent.ACTION_DOWN:
			break;
		case MotionEvent.ACTION_UP:
			if (x > centerX - lockW && x < centerX + lockW && y > centerY - lockH && y < centerY + lockH) {
				orientationIndex = 0;
				RoadConditionActivity.getInstance().lockedSensorListener();
			} else if (x > centerX - 40 && x < centerX + 40 && y < bHeight + 35 && y > centerY) {
				mStep = -30;
				setNoSensorDegree(2);
			} else if (x > centerX - 40 && x < centerX + 40 && y < centerY && y > -35) {
				mStep = -30;
				setNoSensorDegree(0);
			} else if (x < centerX - 10) {
				mStep = 30;
				setNoSensorDegree(3);
			} else if (x > centerX + 10) {
				mStep = -30;
				setNoSensorDegree(1);
			}
			break;
		case MotionEvent.ACTION_MOVE:

			break;
		default:
			break;
		}
		invalidate();
		postInvalidate();
		// Consuming ACTION_DOWN is what makes the later ACTION_UP arrive here.
		return true;
	}

	/**
	 * Indices outside -3..3 fall back to 0, and a negative index is shifted by 4, e.g. -1 becomes
	 * 3, before it goes to setDirection.
	 */
	private void setNoSensorDegree(int index) {
		isManualControl = true;
		orientationIndex = index;
		if (orientationIndex < -3 || orientationIndex > 3) {
			orientationIndex = 0;
		}
		int directionIndex = orientationIndex;
		if (directionIndex < 0)
			directionIndex += 4;

		RoadConditionActivity.isShowAuto = true;
		RoadConditionActivity.getInstance().setDirection(Math.abs(directionIndex));
	}

	private int getX(View view) {
		return view.getLeft();
	}

	private int getY(View view) {
		return view.getTop();
	}

	/**
	 * Setting bitmap to null makes a later onDraw reload and rescale every image, so the view can
	 * be attached again.
	 */
	@Override
	protected void onDetachedFromWindow() {
		super.onDetachedFromWindow();
		if (bitmap != null && !bitmap.isRecycled()) {
			bitmap.recycle();
			bitmap = null;
		}
		if (lock != null && !lock.isRecycled()) {
			lock.recycle();
			lock = null;
		}
		if (unlock != null && !unlock.isRecycled()) {
			unlock.recycle();
			unlock = null;
		}
		if (arrow != null && !arrow.isRecycled()) {
			arrow.recycle();
			arrow = null;
		}
		if (arrow_bottom != null && !arrow_bottom.isRecycled()) {
			arrow_bottom.recycle();
			arrow_bottom = null;
		}
		if (arrow_left != null && !arrow_left.isRecycled()) {
			arrow_left.recycle();
			arrow_left = null;
		}
		if (arrow_right != null && !arrow_right.isRecycled()) {
			arrow_right.recycle();
			arrow_right = null;
		}
		System.gc();
		Log.e("onDetachedFromWindow", "onDetachedFromWindow");
	}
}
