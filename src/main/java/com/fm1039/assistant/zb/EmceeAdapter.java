/*
 * Feeds host entries to a gallery. Each row shows the name and summary, and each Emcee loads its
 * own photo into the row's ImageView.
 */
package com.fm1039.assistant.zb;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.fm1039.assistant.wz.R;

import java.util.List;

/**
 * 主持人画廊适配器
 */
public final class EmceeAdapter extends BaseAdapter {

	private LayoutInflater inflater;

	private List<Emcee> list;

	public EmceeAdapter(LayoutInflater inflater, List<Emcee> list) {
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
		return position;
	}

	public View getView(int position, View convertView, ViewGroup parent) {
		Emcee emcee = list.get(position);
		// A new view is inflated on every call, so scrolling back to a position creates a new
		// ImageView.
		View view = inflater.inflate(R.layout.layout_emcee_item, parent, false);
		((TextView) view.findViewById(R.id.text_anchor_name)).setText(emcee.getName());
		((TextView) view.findViewById(R.id.text_anchor_summary)).setText(emcee.getSummary());
		// startLoad runs again for each new view, because the ImageView passed in is never the one
		// from an earlier call.
		emcee.startLoad((ImageView) view.findViewById(R.id.image_anchor_photo));
		return view;
	}
}
