/*
 * Dialog-style activity that shows a grid of six image cells. Tapping a cell shows that cell's
 * position number in a toast and then closes the activity. The adapter reads both its cells and
 * its count from one drawable array.
 */
package com.fm1039.assistant.zb;

import android.app.Activity;
import android.os.Bundle;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.Toast;

import com.fm1039.assistant.wz.R;

public class BottomDialogActivity extends Activity 
{
	private GridView gdv;
	/**
	 * Six copies of the same camera drawable; the grid's cell count follows this array's length.
	 */
	private int[] bottomItemID ={R.drawable.btn_report_camera,
								 R.drawable.btn_report_camera,
								 R.drawable.btn_report_camera,
								 R.drawable.btn_report_camera,
								 R.drawable.btn_report_camera,
								 R.drawable.btn_report_camera,};
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.main_bottom_dialog);
		gdv = (GridView)findViewById(R.id.gdi_grid);
		gdv.setAdapter(new BaseAdapter() {
			
			@Override
			public View getView(int position, View convertView, ViewGroup parent) {
				// A new ImageView is built on each call and convertView is not used; the drawable
				// is set as the background, so it stretches to fill the cell.
				ImageView imvBackGround = new ImageView(BottomDialogActivity.this);
				imvBackGround.setBackgroundResource(bottomItemID[position]);
				return imvBackGround;
			}
			
			@Override
			public long getItemId(int position) {
				return position;
			}
			
			@Override
			public Object getItem(int position) {
				return bottomItemID[position];
			}
			
			@Override
			public int getCount() {
				return bottomItemID.length;
			}
		});
		gdv.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position,
					long id) {
				
				// Each position shows its own index as a toast, and the dialog closes after any
				// tap.
				switch (position) {
				case 0:
					Toast.makeText(getApplicationContext(), "0", Toast.LENGTH_SHORT).show();
					break;
				case 1:
					Toast.makeText(getApplicationContext(), "1", Toast.LENGTH_SHORT).show();
					break;
				case 2:
					Toast.makeText(getApplicationContext(), "2", Toast.LENGTH_SHORT).show();
					break;
				case 3:
					Toast.makeText(getApplicationContext(), "3", Toast.LENGTH_SHORT).show();
					break;
				case 4:
					Toast.makeText(getApplicationContext(), "4", Toast.LENGTH_SHORT).show();
					break;
				case 5:
					Toast.makeText(getApplicationContext(), "5", Toast.LENGTH_SHORT).show();
					break;
				default:
					break;
				}
				BottomDialogActivity.this.finish();
			}
		});
		
		
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		this.finish();
		return true;
	}
	
	
}
