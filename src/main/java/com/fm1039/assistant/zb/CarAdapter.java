/*
 * Binds an array of license strings to list rows, each with edit and delete buttons. Every row
 * gets its own listener objects that capture its license, so a tap acts on the car shown in that
 * row. Edit opens AddCarActivity for that license. Delete asks for confirmation, removes the entry
 * through CarManager, then refreshes the hosting CarActivity and marks its result OK. Because the
 * inflater's context is used as the host activity, it must be a CarActivity.
 */
package com.fm1039.assistant.zb;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.TextView;

import com.fm1039.assistant.wz.R;

final class CarAdapter extends BaseAdapter
{
	private LayoutInflater inflater;
	private String[] list;
	
	public CarAdapter(LayoutInflater inflater, String[] list)
	{
		this.inflater = inflater;
		this.list = list;
	}
	
	public int getCount() 
	{
		return list.length;
	}

	public Object getItem(int position)
	{
		return list[position];
	}

	public long getItemId(int position) 
	{
		return position;
	}

	/**
	 * A new row is inflated on every call and convertView is ignored, so each row's listeners are
	 * always the ones created here for its own license.
	 */
	public View getView(int position, View convertView, ViewGroup parent) 
	{
		String item = list[position];
		
		// 使用布局定义项
		View view = inflater.inflate(R.layout.layout_car_item, parent, false);
		
		// 获取车辆车牌号安键
		TextView text = (TextView)view.findViewById(R.id.text_car_license);
		text.setText(item);
		
		// 获取修改安键并填充事件
		Button edit = (Button)view.findViewById(R.id.button_car_edit);
		CarEdit editListener = 
			new CarEdit(inflater.getContext(), item);
		edit.setOnClickListener(editListener);
		
		// 获取删除按扭并填充事件
		Button delete = (Button)view.findViewById(R.id.button_car_delete);
		CarDelete deleteListener = 
			new CarDelete(inflater.getContext(), item);
		delete.setOnClickListener(deleteListener);
		// The same object serves as the click and the touch listener: touch swaps the pressed
		// image, and click opens the confirmation dialog.
		delete.setOnTouchListener(deleteListener);
		
		return view;
	}
	
	private final class CarDelete implements View.OnClickListener, View.OnTouchListener
	{
		private Context context;
		private String license;
		
		public CarDelete(Context context, String license)
		{
			this.context = context;
			this.license = license;
		}

		public boolean onTouch(View view, MotionEvent event) 
		{
			switch(event.getAction())
			{
			case MotionEvent.ACTION_DOWN:
				view.setBackgroundResource(R.drawable.image_button_list_delete_hd);
				break;
			case MotionEvent.ACTION_CANCEL:
			case MotionEvent.ACTION_UP:
				view.setBackgroundResource(R.drawable.image_button_list_delete);
				break;
			}
			
			// Returning false lets the click still fire after the pressed image is shown.
			return false;
		}
		
		public void onClick(View view)
		{
			final AlertDialog.Builder builder = new AlertDialog.Builder(context);
			builder.setTitle("警告");
			builder.setIcon(android.R.drawable.ic_dialog_alert);
			builder.setMessage(String.format("是否删除 %s 车辆信息？", license));
			builder.setPositiveButton("删除", new DialogInterface.OnClickListener() 
			{
				public void onClick(DialogInterface dialog, int which) 
				{
					// Removal, list refresh and the result change run only in this confirm
					// callback; the cancel button just closes the dialog and leaves storage
					// untouched.
					dialog.dismiss();
					// 删除车辆信息
					CarManager.getInstance(context).remove(license);
					
					// 刷新
					CarActivity activity = (CarActivity)context;
					activity.refresh();
					
					// 修改返回值
					activity.setResult(Activity.RESULT_OK);
				}
			});
			builder.setNegativeButton("取消", new DialogInterface.OnClickListener() 
			{
				public void onClick(DialogInterface dialog, int which) 
				{
					dialog.dismiss();
				}
			});
			builder.create().show();
		}
	}

	private final class CarEdit implements View.OnClickListener
	{
		private Context context;;
		private String license;
		
		public CarEdit(Context context, String license) 
		{
			this.context = context;
			this.license = license;
		}

		public void onClick(View view) 
		{
			Intent intent = new Intent(context, AddCarActivity.class);
			// FLAG false plus LICENSE marks this as an edit of an existing car, unlike
			// CarActivity's add path, which sends FLAG true and no license.
			intent.putExtra("FLAG", false);
			intent.putExtra("LICENSE", license);
			
			((Activity)context).startActivityForResult(intent, Constant.REQUEST_CAR_ADD);
		}
	}
}
