/*
 * Shows radio traffic reports fetched from the server, merged with reports cached from earlier
 * visits. onCreate applies the theme background, sets touch listeners that swap button images, and
 * starts the first load by calling onClick with the refresh button. TaskLoadRadioTrafficList
 * fetches reports newer than the last ID held in TaskCheckNewRadioTraffic.LastVisitRadioTraffic
 * and keeps cached reports younger than 24 hours. It writes the merged array, its first ID and the
 * day back to that shared store. RadioTrafficAdapter then renders each RadioTrafficItem.
 */
package com.fm1039.assistant.zb;

import android.app.Activity;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.baidu.mobstat.StatService;
import com.fm1039.assistant.wz.R;
import com.bramelia.MmsPlayerActivity;

import java.net.URLDecoder;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;

import org.json.JSONArray;
import org.json.JSONObject;

/** 电台路况 */
public final class RadioTrafficActivity extends Activity implements
		View.OnClickListener, View.OnTouchListener {
	private RelativeLayout layoutRootFrame;
	private Button buttonBack;
	private Button buttonTrafficMap;
	private Button buttonRefresh;
	ListView listRadioTraffic;
	/**
	 * Shown while a request runs and hidden in onPostExecute before parsing, so it goes away even
	 * when parsing fails.
	 */
	ProgressBar pbRadioTraffic;

	/*
	 * (non-Javadoc)
	 * 
	 * @see android.app.Activity#onCreate(android.os.Bundle)
	 */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.radio_traffic);

		layoutRootFrame = (RelativeLayout) findViewById(R.id.layout_root_frame);
		buttonBack = (Button) findViewById(R.id.button_back);
		buttonTrafficMap = (Button) findViewById(R.id.button_traffic_map);
		buttonRefresh = (Button) findViewById(R.id.button_refresh_rect);
		listRadioTraffic = (ListView) findViewById(R.id.list_radio_traffic);
		pbRadioTraffic = (ProgressBar) findViewById(R.id.pb_radio_traffic);

		// 设置主题
		final ThemeManager themeManager = ThemeManager.getInstance(this);
		// A system theme is a resource ID applied at once. A custom theme is a Drawable loaded in
		// a Runnable posted to the root view, so it runs later on the UI thread, and the blue
		// background is used when getCustomTheme returns null.
		if (themeManager.isSystem()) {
			layoutRootFrame.setBackgroundResource(themeManager
					.getSystemTheme());
		} else {
			layoutRootFrame.post(new Runnable() {
				@Override
				public void run() {
					Drawable theme = themeManager
							.getCustomTheme(RadioTrafficActivity.this);
					if (theme == null) {
						layoutRootFrame
								.setBackgroundResource(R.drawable.image_theme_bg_blue);
					} else {
						layoutRootFrame.setBackgroundDrawable(theme);
					}
				}
			});
		}

		// Only touch listeners are set here. Because onTouch returns false, the event is not
		// consumed and the views still get their normal click handling after the image swap.
		buttonBack.setOnTouchListener(this);
		buttonTrafficMap.setOnTouchListener(this);
		buttonRefresh.setOnTouchListener(this);

		// 初始化网络访问
		this.onClick(buttonRefresh);
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see
	 * android.view.View.OnTouchListener#onTouch(android.view.View,
	 * android.view.MotionEvent)
	 */
	@Override
	public boolean onTouch(View v, MotionEvent event) {
		// ACTION_DOWN shows the pressed "_hd" image, and ACTION_UP or ACTION_CANCEL restores the
		// normal one, so a cancelled press also resets it. ACTION_MOVE and other actions leave the
		// image unchanged.
		switch (v.getId()) {
		case R.id.button_back:
			switch (event.getAction()) {
			case MotionEvent.ACTION_DOWN:
				v.setBackgroundResource(R.drawable.image_button_back_hd);
				break;
			case MotionEvent.ACTION_UP:
			case MotionEvent.ACTION_CANCEL:
				v.setBackgroundResource(R.drawable.image_button_back);
				break;
			}
			break;
		case R.id.button_traffic_map:
			switch (event.getAction()) {
			case MotionEvent.ACTION_DOWN:
				v.setBackgroundResource(R.drawable.image_button_traffic_map_hd);
				break;
			case MotionEvent.ACTION_UP:
			case MotionEvent.ACTION_CANCEL:
				v.setBackgroundResource(R.drawable.image_button_traffic_map);
				break;
			}
			break;
		case R.id.button_refresh_rect:
			switch (event.getAction()) {
			case MotionEvent.ACTION_DOWN:
				v.setBackgroundResource(R.drawable.image_button_refresh_rect_hd);
				break;
			case MotionEvent.ACTION_UP:
			case MotionEvent.ACTION_CANCEL:
				v.setBackgroundResource(R.drawable.image_button_refresh_rect);
				break;
			}
			break;
		}

		return false;
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see android.view.View.OnClickListener#onClick(android.view.View)
	 */
	@Override
	public void onClick(View v) {
		// Called by onCreate with the refresh button and by onKeyDown with the back button, as
		// well as for clicks.
		switch (v.getId()) {
		case R.id.button_back:
			// 返回按钮
			this.finish();
			break;
		case R.id.button_traffic_map:
		case R.id.ib_road_traffic_map:
			// 切换到路况地图
			Intent intent = new Intent(this, TrafficMapActivity.class);
			intent.putExtra("TOPIC_INDEX", -1);
			this.startActivity(intent);
			break;
		// Each refresh starts a new task that passes the stored last ID to
		// Api.getRadioTrafficList. A second tap while one is running starts another task.
		case R.id.button_refresh_rect:
			// 刷新按钮
			new TaskLoadRadioTrafficList()
					.execute(TaskCheckNewRadioTraffic.LastVisitRadioTraffic
							.getLastID());
			break;
		}
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see android.app.Activity#onKeyDown(int, android.view.KeyEvent)
	 */
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Back and search count as handled: back goes through onClick so it finishes like the
		// on-screen button, and search is swallowed. Other keys return the superclass result.
		boolean result = true;

		switch (keyCode) {
		case KeyEvent.KEYCODE_BACK:
			this.onClick(buttonBack);
			break;
		case KeyEvent.KEYCODE_SEARCH:
			// 屏蔽搜索键
			break;
		default:
			result = super.onKeyDown(keyCode, event);
		}

		return result;
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see android.app.Activity#onResume()
	 */
	@Override
	protected void onResume() {
		super.onResume();

		// sdk activity 启动接口
		StatService.onResume(this);
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see android.app.Activity#onPause()
	 */
	@Override
	protected void onPause() {
		super.onPause();

		// sdk activity 关闭接口
		StatService.onPause(this);
	}

	/**
	 * 电台路况信息的实体类
	 * 
	 */
	private class RadioTrafficItem {
		private int lkid;
		private String content;
		private String addtime;

		/**
		 * 创建一个新的实例 RadioTrafficItem.
		 * 
		 * @param id
		 * @param content
		 * @param time
		 */
		public RadioTrafficItem(int id, String content, String time) {
			this.lkid = id;
			// The content arrives URL-encoded and is decoded once here with the platform default
			// charset.
			this.content = URLDecoder.decode(content);
			this.addtime = time;
		}

		/**
		 * 获取id
		 * 
		 * @return
		 */
		public int getID() {
			return this.lkid;
		}

		/**
		 * 获取内容
		 * 
		 * @return
		 */
		public String getContent() {
			return this.content;
		}

		/**
		 * 获取时间
		 * 
		 * @return
		 */
		public String getTime() {
			return this.addtime;
		}
	}

	/**
	 * 电台路况适配器
	 * 
	 */
	private class RadioTrafficAdapter extends BaseAdapter {
		private ArrayList<RadioTrafficItem> list;

		/**
		 * 创建一个新的实例 RadioTrafficAdapter.
		 * 
		 * @param list
		 */
		public RadioTrafficAdapter(ArrayList<RadioTrafficItem> list) {
			this.list = list;
		}

		/**
		 * 返回长度
		 */
		@Override
		public int getCount() {
			return this.list.size();
		}

		/**
		 * 返回当前位置的实体项
		 */
		@Override
		public Object getItem(int position) {
			return this.list.get(position);
		}

		/**
		 * 实体的ID
		 */
		@Override
		public long getItemId(int position) {
			return position;
		}

		/**
		 * 生成视图
		 */
		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			RadioTrafficItem item = this.list.get(position);

			// A recycled row is reused and both of its text views are refilled, so nothing from
			// the previous item stays visible.
			if (convertView == null) {
				// 加载布局
				convertView = View.inflate(RadioTrafficActivity.this,
						R.layout.layout_radio_traffic_item, null);
			}

			TextView content = (TextView) convertView
					.findViewById(R.id.text_radio_traffic_item_content);
			content.setText(item.getContent());

			TextView time = (TextView) convertView
					.findViewById(R.id.text_radio_traffic_item_time);
			time.setText(String.format("发布时间：%s", item.getTime()));

			return convertView;
		}
	}

	/**
	 * 加载列表的异步线程
	 * 
	 */
	private class TaskLoadRadioTrafficList extends
			AsyncTask<Integer, Void, String> {

		/**
		 * 开始请求
		 */
		@Override
		protected void onPreExecute() {
			pbRadioTraffic.setVisibility(View.VISIBLE);
		}

		/**
		 * 后台任务
		 */
		@Override
		protected String doInBackground(Integer... params) {
			return Api.getRadioTrafficList(params[0]);
		}

		/**
		 * 请求结束
		 */
		@Override
		protected void onPostExecute(String result) {
			pbRadioTraffic.setVisibility(View.INVISIBLE);

			ArrayList<RadioTrafficItem> list = new ArrayList<RadioTrafficItem>();

			try {
				// A malformed result, a false status or any exception inside this block leaves
				// list empty, and the exception is only logged.
				JSONObject object = new JSONObject(result);

				// 获取信息成功
				if (object.getBoolean("status") == true) {
					// 获取未过时的信息，取出之前的数据 获取新的信息 新的信息放在就数前面 取一天内的数据存储
					JSONArray oldList = new JSONArray(
							TaskCheckNewRadioTraffic.LastVisitRadioTraffic
									.getData());
					// The fresh reports come first, and put appends the surviving cached reports
					// after them.
					JSONArray newList = object.getJSONArray("list");
					Date now = new Date();
					for (int i = 0; i < oldList.length(); i++) {
						String strTime = oldList.getJSONObject(i).getString(
								"addtime");
						SimpleDateFormat sdf = new SimpleDateFormat(
								"yyyy-MM-dd HH:mm:ss");
						Date date = sdf.parse(strTime);
						// A cached report is kept only if addtime plus 86,400,000 ms is later than
						// now. At 10:00, a report from 09:30 the previous day (24.5 h old) is
						// dropped, and one from 11:00 the previous day (23 h old) is kept. An
						// addtime outside yyyy-MM-dd HH:mm:ss throws ParseException and aborts the
						// whole update.
						if (date.getTime() + 24 * 60 * 60 * 1000 > now.getTime()) {
							newList.put(oldList.getJSONObject(i));
						}
					}
					TaskCheckNewRadioTraffic.LastVisitRadioTraffic
							.setData(newList.toString());
					// The last ID is the lkid at index 0. If the merged array is empty,
					// getJSONObject(0) throws after the data above is already saved, and the list
					// on screen is not updated.
					TaskCheckNewRadioTraffic.LastVisitRadioTraffic
							.setLastID(newList.getJSONObject(0).getInt("lkid"));

					TaskCheckNewRadioTraffic.LastVisitRadioTraffic
							.setLastDay((TaskCheckNewRadioTraffic.LastVisitRadioTraffic
									.getDay()));
					MmsPlayerActivity.INSTANCE.tickOfWeibo = Integer.MAX_VALUE - 1000;
					// Builds one RadioTrafficItem per entry: fresh reports first, then the cached
					// ones that passed the 24-hour filter.
					for (int i = 0; i < newList.length(); i++) {
						JSONObject item = newList.getJSONObject(i);
						list.add(new RadioTrafficItem(item.getInt("lkid"), item
								.getString("content"), item.getString("addtime")));
					}
				}

			} catch (Exception e) {
				e.printStackTrace();
			}

			// With an empty result the current adapter is kept, so a failed refresh does not clear
			// reports already on screen.
			if (list.size() > 0) {
				listRadioTraffic.setAdapter(new RadioTrafficAdapter(list));
			}
		}

	}
}
