/*
 * Form for adding a car or editing an existing one, with the mode chosen by the boolean "FLAG"
 * extra (add when the extra is absent). Edit mode loads the car's JSON from CarManager by the
 * "LICENSE" extra, fills the fields and shows the car type's name and icon. An empty record or bad
 * JSON drops it back to add mode. Add mode prefills the plate prefix for the default city.
 * Finishing checks both fields, removes the old record when editing, saves the new one and returns
 * RESULT_OK.
 */
package com.fm1039.assistant.zb;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.baidu.mobstat.StatService;
import com.fm1039.assistant.wz.R;

import org.json.JSONObject;

public final class AddCarActivity extends Activity implements android.view.View.OnClickListener, android.view.View.OnTouchListener
{
	private LinearLayout layoutRootFrame;
	private Button buttonBack, buttonFinish;
	private EditText editLicense, editEngine;
	private ImageView imageIcon;
	private TextView textName;
	/**
	 * Car type id taken from the stored record or from CarTypeActivity. It stays "" until one is
	 * set and is saved as it stands.
	 */
	private String typeId = "";
	/**
	 * License under which the edited car was loaded, used to remove its old record before saving.
	 */
	private String license = "";
	
	/**
	 * True means finishing creates a record. False means the record under license is removed
	 * first.
	 */
	private boolean isAdd;
	
	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.add_car);
		isAdd = getIntent().getBooleanExtra("FLAG", true);
		layoutRootFrame = (LinearLayout) findViewById(R.id.layout_root_frame);
		buttonBack = (Button) findViewById(R.id.button_back);
		buttonFinish = (Button) findViewById(R.id.button_finish);
		editLicense = (EditText) findViewById(R.id.edit_add_car_license);
		editEngine = (EditText) findViewById(R.id.edit_add_car_engine);
		imageIcon = (ImageView) findViewById(R.id.image_add_car_type_icon);
		textName = (TextView) findViewById(R.id.text_add_car_type_name);
		final ThemeManager themeManager = ThemeManager.getInstance(this);
		// A system theme is applied as a resource at once. A custom theme drawable is fetched
		// inside post, so it runs on the UI thread after onCreate returns, and a null drawable
		// falls back to the blue background.
		if (themeManager.isSystem())
		{
			layoutRootFrame.setBackgroundResource(themeManager.getSystemTheme());
		}
		else
		{
			layoutRootFrame.post(new Runnable()
			{
				
				@Override
				public void run()
				{
					Drawable drawable = themeManager.getCustomTheme(AddCarActivity.this);
					if (drawable == null)
						layoutRootFrame.setBackgroundResource(R.drawable.image_theme_bg_blue);
					else
						layoutRootFrame.setBackgroundDrawable(drawable);
				}
			});
		}
		// Only press-state touch listeners are set here, and onTouch returns false so clicks still
		// reach onClick.
		buttonBack.setOnTouchListener(this);
		buttonFinish.setOnTouchListener(this);
		if (!isAdd)
		{
			license = getIntent().getStringExtra("LICENSE");
			String car = CarManager.getInstance(this).getCar(license);
			// A blank record means there is nothing to edit, so the screen switches to add mode.
			// The license field is then left empty, since the default-city prefill sits in the
			// other branch.
			if (car.trim().length() == 0)
				isAdd = true;
			else
			{
				try
				{
					JSONObject json = new JSONObject(car);
					editLicense.setText(json.getString("license"));
					editEngine.setText(json.getString("engine"));
					typeId = json.getString("type");
					
					// params[0] is the Context and params[1] the type id. The icon bitmap loads
					// off the UI thread and is set in onPostExecute, while the type name below is
					// read synchronously.
					new AsyncTask<Object, Void, Bitmap>()
					{

						@Override
						protected Bitmap doInBackground(Object... params)
						{
							return CarTypeManager.getInstance((Context) params[0]).loadIcon(params[1].toString());
						}

						@Override
						protected void onPostExecute(Bitmap result)
						{
							imageIcon.setImageBitmap(result);
						}
					}.execute(this, typeId);
					textName.setText(CarTypeManager.getInstance(this).getName(typeId));
				}
				catch (Exception e)
				{
					// On a JSON failure, fields filled before the error stay filled, the license
					// field is enabled, and saving will create a new record.
					editLicense.setEnabled(true);
					isAdd = true;
					e.printStackTrace();
				}
			}
		}
		else
		{
			CityManager manager = CityManager.getInstance(this);
			String defaultCity = manager.getDefaultCity();
			if (!defaultCity.equalsIgnoreCase(""))
			{
				// The plate prefix for the default city is written in, and the caret is placed
				// after it so typing continues the plate.
				String plate = Constant.getAreaPlate(defaultCity);
				editLicense.setText(plate);
				editLicense.setSelection(plate.length());
			}
		}
	}
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data)
	{
		// requestCode is not checked: any RESULT_OK return is treated as a car type pick, with the
		// id under CarTypeActivity.KEY, and data must then be non-null.
		if (resultCode == RESULT_OK)
		{
			Bundle bundle = data.getExtras();
			typeId = bundle.getString(CarTypeActivity.KEY);
			
			new AsyncTask<Object, Void, Bitmap>()
			{

				@Override
				protected Bitmap doInBackground(Object... params)
				{
					return CarTypeManager.getInstance((Context) params[0]).loadIcon(params[1].toString());
				}

				@Override
				protected void onPostExecute(Bitmap result)
				{
					imageIcon.setImageBitmap(result);
				}
			}.execute(this, typeId);
			
			textName.setText(CarTypeManager.getInstance(this).getName(typeId));
		}
	}

	@Override
	public boolean onTouch(View v, MotionEvent event)
	{
		switch (v.getId())
		{
			case R.id.button_back:
				switch (event.getAction())
				{
					case MotionEvent.ACTION_DOWN:
						v.setBackgroundResource(R.drawable.image_button_back_hd);
						break;
					case MotionEvent.ACTION_UP:
					case MotionEvent.ACTION_CANCEL:
						v.setBackgroundResource(R.drawable.image_button_back);
						break;
					default:
						break;
				}
				break;
			case R.id.button_finish:
				switch (event.getAction())
				{
					case MotionEvent.ACTION_DOWN:
						v.setBackgroundResource(R.drawable.image_button_finish_hd);
						break;
					case MotionEvent.ACTION_UP:
					case MotionEvent.ACTION_CANCEL:
						v.setBackgroundResource(R.drawable.image_button_finish);
						break;
					default:
						break;
				}
				break;
		}
		return false;
	}

	@Override
	public void onClick(View v)
	{
		switch (v.getId())
		{
			case R.id.button_back:
				setResult(RESULT_CANCELED);
				finish();
				break;
			case R.id.button_finish:
				// Both fields must be non-blank after trimming. Otherwise a toast is shown and
				// break leaves the activity open.
				if (editLicense.getText().toString().trim().length() == 0)
				{
					Toast.makeText(this, "车牌号码不能为空", Toast.LENGTH_SHORT).show();
					break;
				}
				if (editEngine.getText().toString().trim().length() == 0)
				{
					Toast.makeText(this, "发动机号码不能为空", Toast.LENGTH_SHORT).show();
					break;
				}
				if (!isAdd)
				{
					// The old record goes first, so an edit that changes the plate does not leave
					// the old record behind. When the plate is unchanged, save writes the same key
					// again.
					CarManager.getInstance(this).remove(license);
				}
				// The city argument is a fixed string, not the default city, and both field values
				// are trimmed.
				CarManager.getInstance(this).save("北京", editLicense.getText().toString().trim(), 
							editEngine.getText().toString().trim(), typeId);
				setResult(RESULT_OK);
				finish();
				break;
			case R.id.button_add_car_type_select:
				// Opens the car type picker, whose choice arrives in onActivityResult.
				startActivityForResult(new Intent(this, CarTypeActivity.class), Constant.REQUEST_CARTYPE);
				break;
		}
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event)
	{
		boolean result = true;
		switch (keyCode)
		{
			// Search is swallowed and reported as handled. Back goes through onClick with the back
			// button, which sets RESULT_CANCELED and finishes.
			case KeyEvent.KEYCODE_SEARCH:
				break;
			case KeyEvent.KEYCODE_BACK:
				onClick(buttonBack);
				break;
			default:
				result = super.onKeyDown(keyCode, event);
				break;
		}
		return result;
	}
	
	@Override
	protected void onResume()
	{
		super.onResume();
		// Reports this page to the Baidu statistics service; it is paired with onPause below.
		StatService.onResume(this);
	}
	
	@Override
	protected void onPause()
	{
		super.onPause();
		StatService.onPause(this);
	}
}
