/*
 * Two-step city picker. The parent list shows CityManager's provinces; tapping one swaps in a
 * second list of that province's cities, and tapping a city finishes the activity with RESULT_OK
 * and the city's id in the "CITYID" extra. Both lists stay in the layout and are switched by
 * visibility. isChildList records which list is showing, so that back first returns from cities to
 * provinces and only then cancels the activity.
 */
package com.fm1039.assistant.zb;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ListView;

import com.baidu.mobstat.StatService;
import com.fm1039.assistant.wz.R;

import java.util.ArrayList;

/**
 * 城市列表
 */
public final class CityActivity extends Activity 
	implements View.OnClickListener, View.OnTouchListener, 
	AdapterView.OnItemClickListener {
	
	private Button buttonCancel;
	
	private ListView listParent, listChild;
	
	/**
	 * True while the city list is showing and the province list is hidden.
	 */
	private boolean isChildList;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.city);
		isChildList = false;
		buttonCancel = (Button)findViewById(R.id.button_cancel);
		listParent = (ListView)findViewById(R.id.list_parent);
		listChild = (ListView)findViewById(R.id.list_child);
		buttonCancel.setOnTouchListener(this);
		listParent.setOnItemClickListener(this);
		listChild.setOnItemClickListener(this);
		ArrayList<City> list =
			CityManager.getInstance(this).getCityList();
		listParent.setAdapter(new CityAdapter(getLayoutInflater(), list));
	}

	@Override
	public boolean onTouch(View v, MotionEvent event) {
		switch (event.getAction()) {
			case MotionEvent.ACTION_DOWN:
				v.setBackgroundResource(R.drawable.image_button_cancel_hd);
				break;
			case MotionEvent.ACTION_CANCEL:
			case MotionEvent.ACTION_UP:
				v.setBackgroundResource(R.drawable.image_button_cancel);
				break;
		}
		// Returning false lets the button's normal touch handling continue after its background is
		// swapped for the pressed or normal image.
		return false;
	}

	@Override
	public void onClick(View v) {
		// onKeyDown calls this with the cancel button when the back key is pressed.
		if (isChildList) {
			isChildList = false;
			listChild.setVisibility(View.INVISIBLE);
			listParent.setVisibility(View.VISIBLE);
		} else {
			setResult(Activity.RESULT_CANCELED);
			finish();
		}
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		switch (parent.getId()) {
			case R.id.list_parent:
				// Positions line up with this list because the parent adapter was built from the
				// same CityManager list in onCreate.
				ArrayList<City> list = 
					CityManager.getInstance(this).getCityList();
				City city = list.get(position);
				CityAdapter adapter = 
					new CityAdapter(getLayoutInflater(), city.getChildList());
				listChild.setAdapter(adapter);
				listParent.setVisibility(View.INVISIBLE);
				listChild.setVisibility(View.VISIBLE);
				isChildList = true;
				break;
			case R.id.list_child:
				CityAdapter cityAdapter = (CityAdapter)listChild.getAdapter();
				City child = (City)cityAdapter.getItem(position);
				Intent intent = new Intent();
				intent.putExtra("CITYID", child.getId());
				setResult(Activity.RESULT_OK, intent);
				finish();
				break;
		}
	}
	
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		boolean ret;
		switch (keyCode) {
			// The search key is consumed and does nothing.
			case KeyEvent.KEYCODE_SEARCH:
				ret = true;
				break;
			case KeyEvent.KEYCODE_BACK:
				onClick(buttonCancel);
				ret = true;
				break;
			default:
				ret = super.onKeyDown(keyCode, event);
				break;
		}
		return ret;
	}
	
	@Override
	protected void onResume() {
		super.onResume();
		// StatService records when this page is shown and hidden; each onResume call is paired
		// with the onPause call below.
		StatService.onResume(this);
	}
	
	@Override
	protected void onPause() {
		super.onPause();
		StatService.onPause(this);
	}
}
