/*
 * Shows a list of Program entries as rows of "start-end" time and programme name, each row
 * inflated from one item layout. The caller passes the position of the programme on air through
 * setCurrent, and that row's texts are drawn in yellow; the default -1 matches no row.
 */
package com.fm1039.assistant.zb;

import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.fm1039.assistant.wz.R;

import java.util.ArrayList;

/**
 * 节目单适配器，正在播出的节目以醒目颜色标出
 */
public final class ProgramAdapter extends BaseAdapter {

	private LayoutInflater inflater;

	private ArrayList<Program> list;

	/**
	 * Index into list of the row to highlight. setCurrent only stores it and does not refresh the
	 * list, so the caller must trigger a redraw.
	 */
	private int current = -1;

	public ProgramAdapter(LayoutInflater inflater, ArrayList<Program> list) {
		this.inflater = inflater;
		this.list = list;
	}

	public void setCurrent(int current) {
		this.current = current;
	}

	public int getCount() {
		return list.size();
	}

	public Object getItem(int position) {
		return list.get(position);
	}

	public long getItemId(int position) {
		return position;
	}

	public View getView(int position, View convertView, ViewGroup parent) {
		Program program = list.get(position);
		View view = inflater.inflate(R.layout.layout_program_item, parent, false);
		TextView time = (TextView) view.findViewById(R.id.text_program_time);
		TextView name = (TextView) view.findViewById(R.id.text_program_name);
		time.setText(program.getStarttime() + "-" + program.getEndtime());
		name.setText(program.getProgramName());
		if (position == current) {
			time.setTextColor(Color.YELLOW);
			name.setTextColor(Color.YELLOW);
		}
		return view;
	}
}
