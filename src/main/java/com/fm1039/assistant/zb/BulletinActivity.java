/*
 * Lists the bulletins BulletinManager has stored, each shown as HTML in a WebView with its time
 * above it. The list reference is taken once in onCreate. The manager's clear runs only after that
 * reference is taken and the adapter is set.
 */
package com.fm1039.assistant.zb;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.fm1039.assistant.wz.R;

import java.util.ArrayList;

/**
 * 公告信息：列出保存的公告，新的在前；看过后清除新公告标志
 */
public class BulletinActivity extends Activity {

	private ArrayList<BulletinItem> list;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.bulletin);
		list = BulletinManager.getInstance(this).getList();
		((ListView) findViewById(R.id.list_bulletin)).setAdapter(new BaseAdapter() {

			public int getCount() {
				return list.size();
			}

			public Object getItem(int position) {
				return list.get(position);
			}

			public long getItemId(int position) {
				// The item id is the bulletin's own id, not its position.
				return list.get(position).getId();
			}

			public View getView(int position, View convertView, ViewGroup parent) {
				BulletinItem item = list.get(position);
				// A new row, with its own WebView, is inflated on every call; convertView is never
				// reused.
				View view = getLayoutInflater().inflate(R.layout.layout_bulletin_item, parent, false);
				((TextView) view.findViewById(R.id.text_bulletin_datetime)).setText(item.getDatetime());
				((WebView) view.findViewById(R.id.web_bulletin_msg)).loadDataWithBaseURL(null,
						item.getMsg(), "text/html", "utf-8", null);
				return view;
			}
		});
		BulletinManager.getInstance(this).clear();
	}
}
