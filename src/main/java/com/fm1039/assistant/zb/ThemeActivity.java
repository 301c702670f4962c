/*
 * Lets the user choose a background theme: one of two built-in images, or a custom one made from a
 * camera photo or a gallery image that is then cropped. Choosing a built-in theme, or finishing
 * the crop, saves the choice through the shared ThemeManager and finishes with RESULT_OK; back
 * finishes with RESULT_CANCELED. The camera, gallery and crop steps run as separate activities.
 * Their results return through onActivityResult, which chains capture or pick into the crop step.
 */
package com.fm1039.assistant.zb;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;

import com.fm1039.assistant.wz.R;
import com.fm1039.assistant.zb.engin.PublicDate;

import java.io.File;

public final class ThemeActivity extends Activity implements View.OnClickListener,
		View.OnTouchListener {

	private ThemeManager manager = null;

	private Button buttonThemeBack = null;
	private Button buttonThemeGrass = null;
	private Button buttonThemeBlue = null;

	private ImageView imageThemeGrass = null;
	private ImageView imageThemeBlue = null;

	/**
	 * takePhotoYsUri holds the raw camera output and must survive activity recreation; the other
	 * two are crop targets that share one file path.
	 */
	private Uri takePhotoUri = null;
	private Uri takePhotoYsUri = null;
	private Uri pickPhotoUri = null;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.theme);

		manager = ThemeManager.getInstance(this);
		if (savedInstanceState != null) { // 照相时界面可能被系统回收重建
			takePhotoYsUri = savedInstanceState.getParcelable("takePhotoYsUri");
		}

		buttonThemeBack = (Button) this
				.findViewById(R.id.button_theme_back);
		buttonThemeGrass = (Button) this
				.findViewById(R.id.button_theme_grass);
		buttonThemeBlue = (Button) this
				.findViewById(R.id.button_theme_blue);

		imageThemeGrass = (ImageView) this.findViewById(R.id.image_theme_grass_selected);
		imageThemeBlue = (ImageView) this.findViewById(R.id.image_theme_blue_selected);

		buttonThemeBack.setOnTouchListener(this);
		buttonThemeGrass.setOnTouchListener(this);
		buttonThemeBlue.setOnTouchListener(this);

		// Both ticks start hidden and only a built-in theme matching getSystemTheme gets one, so a
		// custom theme shows neither.
		imageThemeGrass.setVisibility(View.INVISIBLE);
		imageThemeBlue.setVisibility(View.INVISIBLE);
		
		if(manager.isSystem()){
			switch (manager.getSystemTheme()) {
				case R.drawable.image_theme_bg_grass :
					imageThemeGrass.setVisibility(View.VISIBLE);
					break;
					
				case R.drawable.image_theme_bg_blue :
					imageThemeBlue.setVisibility(View.VISIBLE);
					break;
					
				default :
					break;
			}
		}
	}

	@Override
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		outState.putParcelable("takePhotoYsUri", takePhotoYsUri);
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {

		// The capture result is tested before the data != null check because it reads nothing from
		// data; it relies on takePhotoYsUri, set when capture began.
		if (requestCode == Constant.REQUEST_THEME_CAPTURE) {

			if (resultCode == Activity.RESULT_OK) {
				File takePhotofile = new File(PublicDate
						.getMobileSdCardFile(), ".fm1039_theme_photo.jpg");
				takePhotoUri = Uri.fromFile(takePhotofile);
				// The last cut argument is true only when Constant.getWidth exceeds 1000, e.g.
				// 1080 gives true and 720 gives false; picked images always pass false.
				if (Constant.getWidth(this) > 1000) {
					manager.cut(this, takePhotoYsUri, takePhotoUri, true);
				} else {
					manager.cut(this, takePhotoYsUri, takePhotoUri, false);
				}
			}

		} else if (data != null) {

			if (requestCode == Constant.REQUEST_THEME_PICK) {

				if (resultCode == Activity.RESULT_OK) {
					File pickPhotofile = new File(PublicDate
							.getMobileSdCardFile(), ".fm1039_theme_photo.jpg");
					pickPhotoUri = Uri.fromFile(pickPhotofile);
					// The gallery returns the chosen image as data.getData(), which becomes the
					// crop source.
					manager.cut(this, data.getData(), pickPhotoUri, false);
				}

			} else if (requestCode == Constant.REQUEST_THEME_CUT) {

				if (resultCode == Activity.RESULT_OK) {
					// A successful crop is the only path here that applies a custom theme.
					manager.setCustomTheme();
					setResult(RESULT_OK);
					finish();
				}

			}
		}
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.button_theme_grass: {
			manager.setSystemTheme(R.drawable.image_theme_bg_grass);
			setResult(RESULT_OK);
			finish();
			break;
		}
		case R.id.button_theme_blue: {
			manager.setSystemTheme(R.drawable.image_theme_bg_blue);
			setResult(RESULT_OK);
			finish();
			break;
		}
		case R.id.button_theme_capture: {
			File takePhotoYsfile = new File(PublicDate
					.getMobileSdCardFile(), ".YS_fm1039_theme_photo.jpg");
			// Kept in a field so the REQUEST_THEME_CAPTURE result can hand this same file to the
			// crop step.
			takePhotoYsUri = Uri.fromFile(takePhotoYsfile);
			manager.capture(this, takePhotoYsUri);
			break;
		}
		case R.id.button_theme_pick: {
			manager.pick(this);
			break;
		}
		case R.id.button_theme_back: {
			setResult(RESULT_CANCELED);
			finish();
			break;
		}
		default:
			break;
		}
	}

	public boolean onTouch(View v, MotionEvent event) {
		switch (v.getId()) {
		case R.id.button_theme_grass:
		case R.id.button_theme_blue: {
			switch (event.getAction()) {
			case MotionEvent.ACTION_DOWN: {
				// 0x7f000000 is black at alpha 127 of 255, a roughly half-transparent press shade,
				// cleared to fully transparent on release or cancel.
				v.setBackgroundColor(0x7f000000);
				break;
			}
			case MotionEvent.ACTION_UP:
			case MotionEvent.ACTION_CANCEL: {
				v.setBackgroundColor(0x00000000);
				break;
			}
			default:
				break;
			}
			break;
		}
		case R.id.button_theme_back: {
			switch (event.getAction()) {
			case MotionEvent.ACTION_DOWN: {
				v.setBackgroundResource(R.drawable.image_button_theme_back_hd);
				break;
			}
			case MotionEvent.ACTION_UP:
			case MotionEvent.ACTION_CANCEL: {
				v.setBackgroundResource(R.drawable.image_button_theme_back);
				break;
			}
			default:
				break;
			}
			break;
		}
		default:
			break;
		}

		// Returning false leaves the button's own touch handling in place.
		return false;
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		boolean result = true;
		switch (keyCode) {
		case KeyEvent.KEYCODE_SEARCH: {
			break;
		}
		case KeyEvent.KEYCODE_BACK: {
			// Back goes through the back button's click path, so it cancels exactly like the
			// on-screen button; search is consumed and does nothing.
			onClick(buttonThemeBack);
			break;
		}
		default:
			result = super.onKeyDown(keyCode, event);
			break;
		}
		return result;
	}

}
