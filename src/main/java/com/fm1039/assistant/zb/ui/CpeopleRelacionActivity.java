/*
 * Lists the users that a given user follows, or that follow that user, chosen by the FORWARD_FLAG
 * extra, and opens a user's posts when a row is tapped. getFUsers loads a page through Api and
 * replaces both the list and the adapter. The footer button raises page and runs TaskRelacionAdd,
 * which appends the next page to the same list object the adapter holds. page, dataPageCount, uid
 * and forward_flag are fields shared by both loaders, so the first load must set dataPageCount
 * before the footer can fetch more.
 */
package com.fm1039.assistant.zb.ui;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.fm1039.assistant.wz.R;
import com.fm1039.assistant.zb.Api;
import com.fm1039.assistant.zb.App;
import com.fm1039.assistant.zb.AsyncImageLoader;
import com.fm1039.assistant.zb.MainSearchActivity;
import com.fm1039.assistant.zb.User;
import com.fm1039.assistant.zb.WeiboOfUserActivity;
import com.bramelia.MmsPlayerActivity;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class CpeopleRelacionActivity extends Activity implements View.OnClickListener, AdapterView.OnItemClickListener {
	private Button btRefresh;
	private Button btBack;
	private TextView tvTopContent;
	private ListView relPeopleList;
	private ProgressBar pb;// 加载进度条
	
	private View footView;// 脚布局
	private Button footButtonLoad;// 底部加载
	private ProgressBar footProgressBar;// 底部进度条
	private PeopleRelcationAdapter adapter;
	/**
	 * Last page requested; it counts from 1, refresh resets it to 1, and only the footer button
	 * advances it.
	 */
	private int page = 1;// 需要获取数据的页面页数
	/**
	 * Set from page_count on each first-page response; until then it is 0, so the footer only
	 * reports that there is no more data.
	 */
	private int dataPageCount;// 总页数
	private int dataTotal;
	private String uid;
	private String forward_flag;
	//  关注人或者粉丝 集合
	private ArrayList<User> fUsers;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.c_people_relation);
		
		// With no MmsPlayerActivity instance the screen closes at once and skips all view setup.
		if (MmsPlayerActivity.INSTANCE == null) {
			Toast.makeText(getApplicationContext(), "您已退出应用！", Toast.LENGTH_SHORT).show();
			finish();
		}else{
			relPeopleList = (ListView)findViewById(R.id.list_peopel);
			pb = (ProgressBar)findViewById(R.id.pb_weibo);
			btRefresh = (Button)findViewById(R.id.button_refresh);
			btBack = (Button)findViewById(R.id.button_back);
			tvTopContent = (TextView)findViewById(R.id.text_top_content);
			btRefresh.setOnClickListener(this);
			btBack.setOnClickListener(this);
			
			uid = getIntent().getStringExtra("WEIBO_USER_ID");
			String username = getIntent().getStringExtra("WEIBO_USER_NICKNAME");
			forward_flag = getIntent().getStringExtra("FORWARD_FLAG");
			
			
			// Only the two known flags set a title and start a load; any other value leaves the
			// list empty.
			if ("PEOPLE_FOLLOW".equals(forward_flag)) {
				tvTopContent.setText(username+"的关注人");
				getFUsers(MmsPlayerActivity.ONLINE_USER, pb,uid,forward_flag);
			}else if ("PEOPLE_FANS".equals(forward_flag)) {
				tvTopContent.setText(username+"的粉丝人");
				getFUsers(MmsPlayerActivity.ONLINE_USER, pb,uid,forward_flag);
			}
			// 添加加载视图
			footView = getLayoutInflater().inflate(R.layout.weibo_foot, relPeopleList,
					false);
			footProgressBar = (ProgressBar) footView
					.findViewById(R.id.pb_weibo_foot_load);
			footButtonLoad = (Button) footView.findViewById(R.id.button_weibo_foot_load);
			footButtonLoad.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {

					if (page < dataPageCount) {
						page = page + 1;
						new TaskRelacionAdd().execute();
					} else {
						Toast.makeText(CpeopleRelacionActivity.this, "没了，就这些了", Toast.LENGTH_SHORT).show();
					}
				}
			});
			// Added before any adapter is set, so the footer appears under the rows once getFUsers
			// sets one.
			relPeopleList.addFooterView(footView);
			
			relPeopleList.setOnItemClickListener(this);
		}
	}

	@Override
	protected void onResume() {
		super.onResume();
		// Runs on a plain thread so the network call stays off the UI thread; it repeats on every
		// resume.
		if (MmsPlayerActivity.ONLINE_USER != null) {
			new Thread(){
				@Override
				public void run() {
					Api.resetWeiboCount(MmsPlayerActivity.ONLINE_USER, MmsPlayerActivity.ONLINE_USER.getUid(), "fans_new");
				}
			}.start();
		}
	}
	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.button_back:
			finish();
			break;
		case R.id.button_refresh:
			// Refresh goes back to the first page and rebuilds the list from scratch.
			page = 1;
			getFUsers(MmsPlayerActivity.ONLINE_USER, pb, uid, forward_flag);
			break;
		case R.id.button_main_search:
			startActivity(new Intent(this, MainSearchActivity.class));
			break;
		}
	}
	/**
	 * Loads the current page (normally 1) for the given flag and, on success, records the totals
	 * and swaps in a new list and adapter.
	 */
	public void getFUsers(final User user,final ProgressBar pb,final String uid,final String flag){
		new AsyncTask<Void, Void, String>(){

			@Override
			protected String doInBackground(Void... params) {
				// Any flag other than the two known ones returns an empty string, which then fails
				// JSON parsing and shows the empty-relation toast.
				if (flag.equals("PEOPLE_FANS")) {
					return Api.getFansByUid(user, uid, page+"");
				}else if (flag.equals("PEOPLE_FOLLOW")) {
					return Api.getFollowByUid(user, uid, page+"");
				}
				return "";
			}
			@Override
			protected void onPreExecute() {
				super.onPreExecute();
				pb.setVisibility(View.VISIBLE);
			}
			@Override
			protected void onPostExecute(String result) {
				super.onPostExecute(result);
				pb.setVisibility(View.GONE);
				try {
					JSONObject object = new JSONObject(result);
					JSONObject rst = object.getJSONObject("result");
					dataTotal = Integer.parseInt(rst.getString("total"));
					dataPageCount = Integer.parseInt(rst.getString("page_count"));
					JSONArray followUsers = rst.getJSONArray("users");
					
					// An empty users array leaves the previous list and adapter in place.
					if (followUsers.length()>0) {
						// A fresh list rather than a cleared one, so a refresh drops pages
						// appended earlier; the adapter gets this same reference, which
						// TaskRelacionAdd later appends to.
						fUsers = new ArrayList<User>();
						for(int i = 0;i < followUsers.length(); i++){
							JSONObject item = followUsers.getJSONObject(i);
							
							User user = new User(item.getString("username"), item.getString("uid"),
									item.getString("face"), item.getString("gender"), item.getString("city"),
									item.getString("topic_count"), item.getString("follow_count"),
									item.getString("fans_count"), item.getString("signature"), item.getString("level"),
									item.getString("credits"));
							fUsers.add(user);
						}
						adapter = new PeopleRelcationAdapter(CpeopleRelacionActivity.this, fUsers);
						relPeopleList.setAdapter(adapter);
					}
				} catch (JSONException e) {
					// Any missing key, or text that is not JSON, lands here and is reported as
					// having no relations.
					e.printStackTrace();
					Toast.makeText(getApplicationContext(), "亲，您的关系为零哦，快去获得你的新粉丝吧", Toast.LENGTH_LONG).show();
				}
			}
		}.execute();
	}
	
	/**
	 * Adapter over the list passed in; it keeps that reference, so additions made through the
	 * activity's fUsers appear after notifyDataSetChanged.
	 */
	class	PeopleRelcationAdapter extends BaseAdapter{
		private ArrayList<User> fUsers;
		private Context context;
		
		public PeopleRelcationAdapter(Context context,ArrayList<User> fUsers){
			this.context = context;
			this.fUsers = fUsers;
		}

		@Override
		public int getCount() {
			return fUsers.size();
		}

		@Override
		public Object getItem(int position) {
			return fUsers.get(position);
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			User fUser = fUsers.get(position);
			// A new row is inflated on every call; convertView is not reused.
			convertView = getLayoutInflater().inflate(R.layout.c_people_relation_item, relPeopleList, false);
			final ImageView imageFace = (ImageView)convertView.findViewById(R.id.iv_people_face);
			App app = (App)getApplication();
			
			// A non-null return is applied right away; otherwise the row waits for the callback to
			// set the face.
			Bitmap pic = app.IMAGE_LOADER.loadBitmap(fUser.getFaceUri(), new AsyncImageLoader.ImageCallback() {
				@Override
				public void imageLoaded(Bitmap imageDrawable, String imageUrl) {
					imageFace.setImageBitmap(imageDrawable);
					
				}
			});
			if (pic != null) {
				imageFace.setImageBitmap(pic);
			}
			TextView textName = (TextView)convertView.findViewById(R.id.tv_people_name);
			TextView textSignName = (TextView)convertView.findViewById(R.id.tv_people_sign_name);
			textName.setText(fUser.getName());
			// A blank or null signature shows default placeholder text.
			textSignName.setText(TextUtils.isEmpty(fUser.getSignature())?"这家伙很懒！什么也没留下。":fUser.getSignature());
			return convertView;
		}
		
	}
	/**
	 * Fetches the page number held in page, which the footer button has already advanced, and
	 * appends its users to the shown list.
	 */
	final class TaskRelacionAdd extends AsyncTask<Void, Void, String> {
		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			footProgressBar.setVisibility(View.VISIBLE);
			// Hiding and disabling the button while loading stops a second tap from requesting
			// another page before onPostExecute runs.
			footButtonLoad.setVisibility(View.INVISIBLE);
			footButtonLoad.setEnabled(false);
		}

		@Override
		protected String doInBackground(Void... params) {
			if ("PEOPLE_FOLLOW".equals(forward_flag)) {
				return Api.getFollowByUid(MmsPlayerActivity.ONLINE_USER, uid, page+"");
			}else if ("PEOPLE_FANS".equals(forward_flag)) {
				return Api.getFansByUid(MmsPlayerActivity.ONLINE_USER, uid, page+"");
			}
			return "";
		}
		@Override
		protected void onPostExecute(String result) {
			try {
				JSONObject object = new JSONObject(result);
				JSONObject rst = object.getJSONObject("result");
				JSONArray followUsers = rst.getJSONArray("users");
				if (followUsers.length()> 0) {
					ArrayList<User> newList = new ArrayList<User>();
					for(int i = 0;i < followUsers.length(); i++){
						JSONObject item = followUsers.getJSONObject(i);
						User user = new User(item.getString("username"), item.getString("uid"), item.getString("face"),
								item.getString("gender"), item.getString("city"), item.getString("topic_count"),
								item.getString("follow_count"), item.getString("fans_count"),
								item.getString("signature"), item.getString("level"), item.getString("credits"));
						newList.add(user);
					}
					// Appends to the list object the adapter holds; this assumes an earlier
					// getFUsers load already set fUsers and the adapter.
					synchronized (fUsers) {
						fUsers.addAll(newList);
						adapter.notifyDataSetChanged();
					}
				}
			} catch (JSONException e) {
				Toast.makeText(CpeopleRelacionActivity.this, "信息更新出错了", Toast.LENGTH_SHORT).show();
				e.printStackTrace();
			}
			// Restored whether or not parsing succeeded, so the footer is usable again.
			footProgressBar.setVisibility(View.INVISIBLE);
			footButtonLoad.setVisibility(View.VISIBLE);
			footButtonLoad.setEnabled(true);
		}
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position,
			long id) {
		// The row position indexes fUsers directly, the same list the adapter shows.
		User fUser = fUsers.get(position);
		Intent intent = new Intent(this, WeiboOfUserActivity.class);
		intent .putExtra("WEIBO_USER_ID", fUser.getUid());
		intent .putExtra("WEIBO_USER_FACE", fUser.getFaceUri());
		intent .putExtra("WEIBO_USER_NICKNAME", fUser.getUsername());
		startActivity(intent);
		
	}
}
