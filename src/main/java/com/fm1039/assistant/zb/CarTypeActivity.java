/*
 * Lets the user drill through a tree of car types and returns the chosen leaf's id. path is a
 * stack of the levels shown so far, and its last entry is the list on screen. A tap on an entry
 * with children pushes them, and the cancel action pops back one level or, at the root, finishes
 * with a cancelled result. A tap on an entry with no children finishes with RESULT_OK and the id
 * under KEY.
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

public final class CarTypeActivity extends Activity implements 
		View.OnClickListener, View.OnTouchListener,
		AdapterView.OnItemClickListener 
{
	public static final String KEY = "CARTYPEID";
	
	private Button buttonCancel;
	private ListView listCarType;
	private ArrayList<CarType> list;
	private ArrayList<ArrayList<CarType>> path;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) 
	{	
		super.onCreate(savedInstanceState);
		setContentView(R.layout.cartype);
		
		buttonCancel = (Button)findViewById(R.id.button_cancel);
		listCarType = (ListView)findViewById(R.id.list_cartype);
		
		buttonCancel.setOnTouchListener(this);
		listCarType.setOnItemClickListener(this);
		
		// When no types are stored yet, a TaskLoadCarType is started instead of refresh, so path
		// stays null until refresh runs.
		if (CarTypeManager.getInstance(this).isEmpty())
		{ 
			new TaskLoadCarType(this).execute();
		}
		else
		{
			refresh();
		}
	}
	
	public boolean onTouch(View view, MotionEvent event) 
	{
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
		
		return false;
	}

	public void onClick(View view) 
	{
		// A null path (no levels loaded) or a one-level stack both mean exit. After opening one
		// sub-level the stack has size 2: one back press returns to the root, and a second
		// finishes.
		if (path == null || path.size() <= 1)
		{
			setResult(Activity.RESULT_CANCELED);
			finish();
		}
		else
		{
			path.remove(path.size() - 1);
			listCarType.setAdapter(new CarTypeAdapter(getLayoutInflater(), path.get(path.size() - 1)));
		}
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) 
	{
		boolean result = true;
		
		switch(keyCode)
		{
		case KeyEvent.KEYCODE_SEARCH:
			break;
		case KeyEvent.KEYCODE_BACK:
			onClick(buttonCancel);
			break;
		default:
			result = super.onKeyDown(keyCode, event);
			break;
		}
		
		return result;
	}
	
	void refresh()
	{
		list = CarTypeManager.getInstance(this).load();
		listCarType.setAdapter(new CarTypeAdapter(getLayoutInflater(), list));
		
		// Resets the stack to just the root level each time the types are reloaded.
		path = new ArrayList<ArrayList<CarType>>();
		path.add(list);
	}

	public void onItemClick(AdapterView<?> view, View Item, int position, long id) 
	{
		// position indexes the level currently shown, which is always the top of the stack.
		ArrayList<CarType> subTypes = path.get(path.size() - 1).get(position).getList();
		if (subTypes.size() == 0)
		{
			Intent result = new Intent();
			// The id is returned as a string, not a number.
			result.putExtra(KEY, 
					String.valueOf(path.get(path.size() - 1).get(position).getId()));
			setResult(RESULT_OK, result);
			finish();
		}
		else
		{
			path.add(subTypes);
			listCarType.setAdapter(new CarTypeAdapter(getLayoutInflater(), subTypes));
		}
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
