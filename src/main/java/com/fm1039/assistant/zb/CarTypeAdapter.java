/*
 * Shows one level of the CarType tree as a list of names. The list is held by reference, so a
 * caller's changes show after notifyDataSetChanged.
 */
package com.fm1039.assistant.zb;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.fm1039.assistant.wz.R;

import java.util.ArrayList;

/**
 * 车型列表适配器
 */
final class CarTypeAdapter extends BaseAdapter {

	private LayoutInflater inflater;

	private ArrayList<CarType> list;

	public CarTypeAdapter(LayoutInflater inflater, ArrayList<CarType> list) {
		this.inflater = inflater;
		this.list = list;
	}

	public int getCount() {
		return list.size();
	}

	public Object getItem(int position) {
		return list.get(position);
	}

	public long getItemId(int position) {
		// The id is the position, so a given item's id changes if the list is reordered.
		return position;
	}

	public View getView(int position, View convertView, ViewGroup parent) {
		// Inflates a new row on every call without reusing convertView.
		View view = inflater.inflate(R.layout.layout_car_type_item, parent, false);
		TextView text = (TextView) view.findViewById(R.id.text_car_type_name);
		text.setText(list.get(position).getName());
		return view;
	}
}
