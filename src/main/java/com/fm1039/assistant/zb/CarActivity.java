/*
 * Shows the saved cars as a list of license plates and lets the user leave or add a car. The
 * activity starts with a cancelled result and switches it to OK after a child screen reports
 * success; the delete handler in CarAdapter sets the same OK result. The caller therefore learns
 * when the stored cars may have changed. Each refresh rebuilds the adapter from CarManager, so the
 * list mirrors the stored data.
 */
package com.fm1039.assistant.zb;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Button;
import android.widget.ListView;

import com.baidu.mobstat.StatService;
import com.fm1039.assistant.wz.R;

public final class CarActivity extends Activity implements
		View.OnClickListener, View.OnTouchListener 
{
	private Button buttonCancel;
	private ListView listCar;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) 
	{	
		super.onCreate(savedInstanceState);
		setContentView(R.layout.car);
		// This is the result of a plain exit; only a successful add, edit or delete raises it to
		// OK.
		setResult(Activity.RESULT_CANCELED);
		
		buttonCancel = (Button)findViewById(R.id.button_cancel);
		listCar = (ListView)findViewById(R.id.list_car);
		
		buttonCancel.setOnTouchListener(this);
		refresh();
	}
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) 
	{
		// Any successful child triggers a reload; the request code is not checked.
		if (resultCode == RESULT_OK)
		{
			refresh();
			setResult(Activity.RESULT_OK);
		}
	}
	
	public boolean onTouch(View view, MotionEvent event) 
	{
		switch(view.getId())
		{
		case R.id.button_cancel:
			switch(event.getAction())
			{
			case MotionEvent.ACTION_DOWN:
				view.setBackgroundResource(R.drawable.image_button_cancel_hd);
				break;
			case MotionEvent.ACTION_CANCEL:
			case MotionEvent.ACTION_UP:
				view.setBackgroundResource(R.drawable.image_button_cancel);
				break;
			}
			break;
		}
		
		// Returning false leaves the event unconsumed, so the button's normal press and click
		// handling still run after the background swap.
		return false;
	}

	public void onClick(View view) 
	{
		Intent intent = null;
		switch(view.getId())
		{
		case R.id.button_cancel:
			finish();
			break;
		case R.id.button_add:
			intent = new Intent(this, AddCarActivity.class);
			intent.putExtra("FLAG", true);
			startActivityForResult(intent, Constant.REQUEST_CAR_ADD);
			break;
		}
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) 
	{
		boolean result = true;
		
		switch(keyCode)
		{
		// The search key is swallowed: true is returned with no action.
		case KeyEvent.KEYCODE_SEARCH:
			break;
		case KeyEvent.KEYCODE_BACK:
			// Back goes through the cancel branch of onClick, so both routes finish the activity
			// the same way.
			onClick(buttonCancel);
			break;
		default:
			result = super.onKeyDown(keyCode, event);
			break;
		}
		
		return result;
	}
	
	/**
	 * Builds a fresh adapter over the license keys currently stored; called on create, after a
	 * successful child screen and after a delete.
	 */
	void refresh()
	{
		CarAdapter adapter = 
			new CarAdapter(getLayoutInflater(),
					CarManager.getInstance(this).getCarList());
		listCar.setAdapter(adapter);
	}
	
	@Override
	protected void onResume() 
	{
	    super.onResume();
	    StatService.onResume(this);
	}
	  
	@Override
	protected void onPause() 
	{
		super.onPause();
		StatService.onPause(this);
	}
}
