/*
 * Shows one user's profile and their microblog timeline, using the user id, face URL and nickname
 * passed in the launching Intent. onCreate wires the profile header, follow/unfollow buttons and
 * list, then fetches the profile counters in the background and fires the first timeline load by
 * simulating a refresh click. TaskLoadWeiboOfUser parses the first page into a fresh
 * WeiboOfUserAdapter. TaskLoadWeiboOfUserAdd appends later pages, triggered by the footer button
 * or by scrolling to the footer. The adapter keeps one view per item, placeholder TextViews
 * standing in for rows not yet built. A single playTask field is shared by every row so only one
 * voice clip plays at a time, and onPause stops it.
 */
package com.fm1039.assistant.zb;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.View.OnTouchListener;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.baidu.mobstat.StatService;
import com.fm1039.assistant.wz.R;
import com.fm1039.assistant.zb.AsyncImageLoader.ImageCallback;
import com.fm1039.assistant.zb.WeiboActivity.WeiboItem;
import com.fm1039.assistant.zb.engin.PublicDate;
import com.fm1039.assistant.zb.ui.CpeopleRelacionActivity;
import com.bramelia.MmsPlayerActivity;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * 用户微博列表页
 * 
 */
public final class WeiboOfUserActivity extends Activity implements
		OnClickListener, OnItemClickListener, OnTouchListener {

	/**
	 * Profile values from the launching Intent; the id drives every API call, and the nickname and
	 * face fill both the header and the title.
	 */
	private String stringFaceUrl;
	private String stringNickName;
	private String stringUID;
	private ImageView peopleFace;
	private ImageView peopleLv;
	
	private TextView peopleGrade;
	private TextView peopleName;
	private TextView peopleSignName;
	
	private TextView peopleAttentionNumber;
	private TextView peopleFsNumber;
	private TextView peopleConditionNumber;
	
	private Button peopleAttentionButton;
	private Button peopleDelAttentionButton;

	/**
	 * Number of topics asked for per request, passed to both the first-page and the later-page API
	 * calls.
	 */
	private int intCount = 20;
	/**
	 * Number of pages already shown, 1-based; refresh resets it to 1 and it grows only after a
	 * later page parses with at least one topic.
	 */
	private int page = 1;

	// 总数
	private int dataTotal;
	// 总页数
	private int dataPageCount;

	/**
	 * Footer row of the list; the scroll listener compares its list position with the last visible
	 * one to detect the bottom, and its button's enabled state keeps two page loads from
	 * overlapping.
	 */
	private View footView;
	private ProgressBar footProgressBar;
	private Button footButtonLoad;

	/**
	 * Replaced on every successful first-page load; the load-more task reads and appends to the
	 * list and view cache it holds.
	 */
	WeiboOfUserAdapter adapter;
	// 播放音频任务
	private WeiboActivity.TaskPlaySound playTask = null;

	// 页面
	ListView listWeibo;// 列表
	/**
	 * Spinner shown while the first page loads; the footer spinner covers later pages.
	 */
	ProgressBar pbWeibo;// 外部加载

	private Button buttonBack;// 返回
	private Button buttonTrafficMap;// 交通地图
	private Button buttonRefresh;// 刷新

	private TextView textContent;// 内容

	// Intent请求码
	static final int INTENT_REPLYS = 0;

	/**
	 * Builds the screen in a fixed order: the header and footer are added to the list before any
	 * adapter is set, and the initial refresh runs only after every view it touches has been
	 * found.
	 */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.weibo_of_user);
		
		// Later lines call equals on this id, so the Intent must carry WEIBO_USER_ID.
		this.stringUID = getIntent().getStringExtra("WEIBO_USER_ID");
		this.stringFaceUrl = getIntent().getStringExtra("WEIBO_USER_FACE");
		this.stringNickName = getIntent().getStringExtra("WEIBO_USER_NICKNAME");
		
		this.peopleFace = (ImageView) findViewById(R.id.iv_people_face);
		this.peopleLv   = (ImageView) findViewById(R.id.iv_people_lv);
		this.peopleGrade = (TextView) findViewById(R.id.tv_people_grade);
		this.peopleName = (TextView) findViewById(R.id.tv_people_name);
		this.peopleSignName = (TextView) findViewById(R.id.tv_people_sign_name);
		
		this.peopleAttentionNumber = (TextView) findViewById(R.id.tv_people_is_attention_number);
		this.peopleFsNumber = (TextView) findViewById(R.id.tv_people_is_fs_number);
		this.peopleAttentionNumber.setOnClickListener(this);
		this.peopleFsNumber.setOnClickListener(this);
		
		this.peopleConditionNumber = (TextView) findViewById(R.id.tv_people_is_condition_number);
		this.peopleConditionNumber.setOnClickListener(this);
		
		this.peopleAttentionButton = (Button) findViewById(R.id.bt_people_attention);
		this.peopleDelAttentionButton = (Button) findViewById(R.id.bt_people_del_attention);
		this.peopleAttentionButton.setOnClickListener(this);
		this.peopleDelAttentionButton.setOnClickListener(this);
		
		this.peopleName.setText(this.stringNickName);
		// When the viewed user is the logged-in user, the follow button is hidden and tapping the
		// face opens that user's own info screen instead.
		if(MmsPlayerActivity.ONLINE_USER!=null&&stringUID.equals(MmsPlayerActivity.ONLINE_USER.getUid())){
			this.peopleAttentionButton.setVisibility(View.INVISIBLE);
			this.peopleFace.setOnClickListener(new OnClickListener(){
				@Override
				public void onClick(View v) {
					startActivity(new Intent(WeiboOfUserActivity.this, InfoActivity.class));
				}
			});
		}
		
		//已关注该用户时显示取消关注按钮
		if(MmsPlayerActivity.ONLINE_USER!=null&&PublicDate.fUsers!=null){
			// Linear scan of the locally kept followed list; a match shows the unfollow button in
			// place of the follow button.
			for(int i=0;i<PublicDate.fUsers.size();i++){
				if(stringUID.equals(PublicDate.fUsers.get(i).getUid())){
					peopleAttentionButton.setVisibility(View.GONE);
					peopleDelAttentionButton.setVisibility(View.VISIBLE);
					break;
				}
			}
		}
		
		//初始化用户的属性
		new AsyncTask<Void,Void,String>(){
			@Override
			protected String doInBackground(Void... params) {
				// Runs on a worker thread; the raw response string is parsed on the UI thread in
				// onPostExecute.
				return Api.getPeopleInfoByUID(stringUID);
			}
			@Override
			protected void onPreExecute() {
				super.onPreExecute();
			}

			@Override
			protected void onPostExecute(String result) {
				 // A missing key, a non-JSON response or a null result throws here and is only
				 // printed, leaving the header counters as they were.
				 try {
					 JSONObject rst = new JSONObject(result).getJSONObject("result");
					 new User(rst.getString("username"),rst.getString("uid"), rst.getString("face"),
							   		   rst.getString("gender"),rst.getString("city"),rst.getString("topic_count"),
							   		   rst.getString("follow_count"),rst.getString("fans_count"),rst.getString("signature"),
							   		   rst.getString("level"),rst.getString("credits"));
					 peopleGrade.setText(rst.getString("credits"));
					 // An empty signature shows a fixed placeholder sentence instead.
					 peopleSignName.setText(TextUtils.isEmpty(rst.getString("signature"))?"这家伙很懒！什么也没留下。":rst.getString("signature"));
					 
					 peopleAttentionNumber.setText(rst.getString("follow_count"));
					 peopleFsNumber.setText(rst.getString("fans_count"));
					 peopleConditionNumber.setText(rst.getString("topic_count"));
					 
					 // Level picks the icon by adding it to the first level icon id. For example,
					 // level 3 gives c_image_clv00 + 3, and any level above 10 uses the level-10
					 // icon.
					 int cLv = Integer.parseInt(rst.getString("level"));
					 if(cLv<=10){
						 // 等级图标资源按等级连续排列
						 peopleLv.setImageResource(R.drawable.c_image_clv00 + cLv);
							}else{
						peopleLv.setImageResource(R.drawable.c_image_clv10);
					 }
					 
				 } catch (Exception e) {
						e.printStackTrace();
						}
					super.onPostExecute(result);
				}
		}.execute();
		
		
		
		// 按钮
		buttonBack = (Button) findViewById(R.id.button_back);
		// The traffic-map button belongs to the shared title bar and is hidden on this screen,
		// though it still gets the touch listener below.
		buttonTrafficMap = (Button) findViewById(R.id.button_traffic_map);
		buttonTrafficMap.setVisibility(View.INVISIBLE);
		buttonRefresh = (Button) findViewById(R.id.button_refresh);
		buttonRefresh.setOnClickListener(this);

		textContent = (TextView) findViewById(R.id.text_top_content);

		// 列表初始化
		listWeibo = (ListView)findViewById(R.id.list_weibo);
		// setHeader runs after the list is found and before the footer and adapter are attached,
		// because it adds the header view to the list.
		pbWeibo = (ProgressBar)findViewById(R.id.pb_weibo);
		setHeader();
		// Inflated against the list without attaching; addFooterView below adds it as a
		// non-selectable row.
		footView = getLayoutInflater().inflate(R.layout.weibo_foot, listWeibo, false);
		footProgressBar = (ProgressBar)footView.findViewById(R.id.pb_weibo_foot_load);
		footButtonLoad = (Button)footView.findViewById(R.id.button_weibo_foot_load);
		footButtonLoad.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				// Estimated page count is ceil(dataTotal / dataPageCount). For example, 45 and 20
				// give 2.25, which rounds up to 3, so more pages load while page is 1 or 2. A zero
				// divisor with a positive total gives infinity, which casts to Integer.MAX_VALUE,
				// while zero over zero gives NaN, which casts to 0.
				double f = dataTotal * 1.0 / dataPageCount;
				int pageCount = (int) Math.ceil(f);

				if (page < pageCount) {
					new TaskLoadWeiboOfUserAdd().execute();
				} else {
					Toast.makeText(WeiboOfUserActivity.this, "没了，就这些了", Toast.LENGTH_SHORT).show();
				}
			}
		});
		// Passing false makes the footer unselectable, so item clicks never reach onItemClick for
		// it.
		listWeibo.addFooterView(footView, null, false);
		listWeibo.setOnItemClickListener(this);

		// 触摸事件
		buttonBack.setOnTouchListener(this);
		buttonTrafficMap.setOnTouchListener(this);
		buttonRefresh.setOnTouchListener(this);

		// 文字初始化
		textContent.setText(String.format("%s的微博", stringNickName));

		// The first timeline load goes through the refresh case of onClick, so it resets page and
		// disables the refresh button exactly as a user refresh would.
		onClick(buttonRefresh);

		// 输入管理
		imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
	}

	/**
	 * Inflates the list header with the user's face and nickname; the face bitmap is also written
	 * to the profile face view above the list.
	 */
	private void setHeader() {
		// 首部
		View header = getLayoutInflater().inflate(R.layout.weibo_head_user, listWeibo, false);
		listWeibo.addHeaderView(header, null, false);

		// 初始化
		ImageView imageFace = (ImageView) header.findViewById(R.id.image_weibo_face);
		App app = (App) getApplication();

		// The image loader either returns a ready bitmap or null and delivers it later through the
		// callback; both paths set the same two views.
		Bitmap pic = app.IMAGE_LOADER.loadBitmap(this.stringFaceUrl,
				new ImageCallback() {
					@Override
					public void imageLoaded(Bitmap imageBitmap,
							String imageUrl) {
						imageFace.setImageBitmap(imageBitmap);
						peopleFace.setImageBitmap(imageBitmap);
					}
				});

		if (pic != null) {
			imageFace.setImageBitmap(pic);
			peopleFace.setImageBitmap(pic);
		}

		// 初始化昵称
		TextView textName = (TextView) header.findViewById(R.id.text_weibo_nickname);
		textName.setText(this.stringNickName);

		// 私信
		Button buttonPrivateChat = (Button) header.findViewById(R.id.button_weibo_head_private_chat);
		// Swaps the pressed background on down and restores it on up or cancel; returning false
		// lets the click still be delivered.
		buttonPrivateChat.setOnTouchListener(new OnTouchListener() {
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				switch (event.getAction()) {
				case MotionEvent.ACTION_DOWN:
					v.setBackgroundResource(R.drawable.image_button_weibo_head_private_chat_hd);
					break;
				case MotionEvent.ACTION_UP:
				case MotionEvent.ACTION_CANCEL:
					v.setBackgroundResource(R.drawable.image_button_weibo_head_private_chat);
					break;
				}
				return false;
			}
		});
		buttonPrivateChat.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
			}
		});
	}

	/**
	 * Gives the title-bar buttons a pressed background on down and restores it on up or cancel. It
	 * returns false so the normal click handling still runs afterwards.
	 */
	@Override
	public boolean onTouch(View v, MotionEvent event) {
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
		case R.id.button_refresh:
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
		}
		return false;
	}

	/**
	 * Single click handler for the title bar, the profile counters and the follow buttons. It is
	 * also called directly to trigger refresh and back.
	 */
	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.button_back:
			finish();
			break;
		case R.id.button_refresh:
			// Refresh always restarts from the first page; the new task then replaces the whole
			// adapter.
			page = 1;
			new WeiboOfUserActivity.TaskLoadWeiboOfUser().execute();
			break;
		// The fans and follow counters open the same relation screen, told apart only by
		// FORWARD_FLAG.
		case R.id.tv_people_is_fs_number :
			//粉丝
			Intent intent1 = new Intent(this,CpeopleRelacionActivity.class);
			intent1.putExtra("WEIBO_USER_ID", this.stringUID);
			intent1.putExtra("WEIBO_USER_NICKNAME", this.stringNickName);
			intent1.putExtra("FORWARD_FLAG", "PEOPLE_FANS");
			startActivity(intent1);
			break;
		case R.id.tv_people_is_attention_number :
			//关注
			Intent intent = new Intent(this,CpeopleRelacionActivity.class);
			intent.putExtra("WEIBO_USER_ID", this.stringUID);
			intent.putExtra("WEIBO_USER_NICKNAME", this.stringNickName);
			intent.putExtra("FORWARD_FLAG", "PEOPLE_FOLLOW");
			startActivity(intent);
			break;
		// Tapping the topic counter just reloads this user's timeline.
		case R.id.tv_people_is_condition_number :
			this.onClick(this.buttonRefresh);
			break;
		case R.id.bt_people_attention :
			// Without a logged-in user, a login screen opens with request code 1. onActivityResult
			// only reacts to INTENT_REPLYS, so returning from login does not refresh.
			if (MmsPlayerActivity.ONLINE_USER==null) {
				startActivityForResult(new Intent(this, LoginActivity.class),
						1);
			}else{
				 //关注
				new AsyncTask<Void,Void,String>(){
					@Override
					protected String doInBackground(Void... params) {
						return Api.addAttentionPeople(MmsPlayerActivity.ONLINE_USER,stringUID);
					}

					@Override
					protected void onPreExecute() {
						super.onPreExecute();
					}

					@Override
					protected void onPostExecute(String result) {
						// Success is detected by a marker substring in the raw response. On
						// success, the button pair is swapped and the followed user's id is added
						// to the shared followed list with empty other fields, so reopening this
						// screen shows the unfollow button.
						if(result.contains("follownew is ok")){
							peopleAttentionButton.setVisibility(View.GONE);
							peopleDelAttentionButton.setVisibility(View.VISIBLE);
							//记录已关注的用户
							PublicDate.fUsers.add(new User("","",stringUID));
							Toast.makeText(getApplicationContext(), "关注成功！", Toast.LENGTH_SHORT).show();
						}else{
							Toast.makeText(getApplicationContext(), "关注失败！", Toast.LENGTH_SHORT).show();
						}
						super.onPostExecute(result);
					}
				}.execute();
			}
			break;
		case R.id.bt_people_del_attention :
			if (MmsPlayerActivity.ONLINE_USER==null) {
				startActivityForResult(new Intent(this, LoginActivity.class),
						1);
			}else{
				 //取消关注
				new AsyncTask<Void,Void,String>(){
					@Override
					protected String doInBackground(Void... params) {
						return Api.delAttentionPeople(MmsPlayerActivity.ONLINE_USER,stringUID);
					}

					@Override
					protected void onPreExecute() {
						super.onPreExecute();
					}

					@Override
					protected void onPostExecute(String result) {
						// Uses the same substring check as follow. On success, only the first
						// matching entry is removed from the shared followed list, so a duplicated
						// id would leave later copies in place.
						if(result.contains("followdel is ok")){
							peopleAttentionButton.setVisibility(View.VISIBLE);
							peopleDelAttentionButton.setVisibility(View.GONE);
							Toast.makeText(getApplicationContext(), "取消关注成功！", Toast.LENGTH_SHORT).show();
							for(int i=0;i<PublicDate.fUsers.size();i++){
								if(stringUID.equals(PublicDate.fUsers.get(i).getUid())){
									PublicDate.fUsers.remove(i);
									break;
								}
							}
						}else{
							Toast.makeText(getApplicationContext(), "取消关注失败！", Toast.LENGTH_SHORT).show();
						}
					super.onPostExecute(result);
				}
			}.execute();
		}
			break;
		}
	}

	/**
	 * Back acts like the title-bar back button, which finishes the activity. Search is consumed
	 * and ignored, and every other key goes to the default handling.
	 */
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		switch (keyCode) {
		case KeyEvent.KEYCODE_SEARCH:
			
			break;

		case KeyEvent.KEYCODE_BACK:
			onClick(buttonBack);
			break;
		default:
			return super.onKeyDown(keyCode, event);
		}
		return true;
	}

	@Override
	protected void onResume() {
		super.onResume();
		StatService.onResume(this);
	}

	/**
	 * Stops any voice clip when the screen leaves the foreground; clearing the field makes the
	 * next play button press start fresh.
	 */
	@Override
	protected void onPause() {
		super.onPause();
		StatService.onPause(this);

		// 关闭音频播放
		if (playTask != null) {
			playTask.stop();
			playTask = null;
		}
	}

	/**
	 * Activity返回
	 */
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Only a successful return from the reply composer refreshes the timeline; other request
		// codes, such as the login launch, are ignored.
		if (requestCode == INTENT_REPLYS && resultCode == RESULT_OK) {
			onClick(buttonRefresh);
		}
	}

	/**
	 * Header and footer are added as non-selectable, so the clicked position maps to a WeiboItem,
	 * which is passed to the detail screen as a Parcelable.
	 */
	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		Intent intent = new Intent(this, WeiboDetailsActivity.class);

		Bundle bundle = new Bundle();
		bundle.putParcelable("WEIBO_ITEM", (WeiboItem) parent.getItemAtPosition(position));
		intent.putExtras(bundle);

		startActivity(intent);
	}

	/**
	 * Filled at the end of onCreate.
	 */
	private InputMethodManager imm = null;

	/**
	 * Row-level listener for the reply button. It keeps the topic id of its row and opens the
	 * reply composer with INTENT_REPLYS, so a successful reply triggers a refresh through
	 * onActivityResult.
	 */
	class JumpReplaysOfUser implements OnClickListener {

		private String mTID;

		public JumpReplaysOfUser(String tid) {
			mTID = tid;
		}

		@Override
		public void onClick(View v) {
			Intent intent = new Intent(WeiboOfUserActivity.this,AddReplysActivity.class);
			intent.putExtra("TID", mTID);
			startActivityForResult(intent, INTENT_REPLYS);
		}

	}

	/**
	 * 加载列表任务
	 * 
	 */
	final class TaskLoadWeiboOfUser extends AsyncTask<Void, Void, String> {
		/**
		 * Shows the outer spinner and disables refresh so a second first-page load cannot start
		 * while one is running.
		 */
		@Override
		protected void onPreExecute() {
			super.onPreExecute();

			pbWeibo.setVisibility(View.VISIBLE);
			buttonRefresh.setEnabled(false);
		}

		@Override
		protected String doInBackground(Void... params) {
			// Only the id and page size are sent, so this always asks for the newest page.
			return Api.getWeiboListByUID(stringUID,intCount);
		}

		@Override
		protected void onPostExecute(String result) {
			// Parses the first page into a new list. Each topic becomes a WeiboItem, including a
			// static map URL built from its coordinates and road status. A non-empty result
			// replaces the adapter.
			ArrayList<WeiboItem> list = new ArrayList<WeiboItem>();

			try {
				JSONObject object = new JSONObject(result);
				JSONObject rst = object.getJSONObject("result");

				// These two values feed the page-count estimate used by both load-more triggers,
				// and they are only updated here.
				dataTotal = Integer.parseInt(rst.getString("total"));
				dataPageCount = rst.getInt("page_count");

				// 初始化数据
				JSONArray topics = rst.getJSONArray("topics");
				// An empty topics array leaves the previous adapter and scroll listener in place,
				// so a refresh returning nothing keeps the old rows.
				if (topics.length() > 0) {
					for (int i = 0; i < topics.length(); i++) {
						JSONObject item = topics.getJSONObject(i);

						// Null coordinates and road type become empty strings; an empty latitude
						// later means the item gets no map URL.
						String laitude;
						if (item.isNull("latitude")) {
							laitude = "";
						} else {
							laitude = item.getString("latitude").trim();
						}

						String longitude;
						if (item.isNull("longitude")) {
							longitude = "";
						} else {
							longitude = item.getString("longitude").trim();
						}

						String lktype;
						if (item.isNull("lktype")) {
							lktype = "";
						} else {
							lktype = item.getString("lktype").trim();
						}

						// Road type codes 1, 2 and 3 pick the label text and hex colour for the
						// map label. For example, "2" gives the slow-traffic label with 0xffae00,
						// and any other code leaves both empty.
						String roadStuation = "";
						String colour = "";
						if ("1".equals(lktype)) {
							roadStuation = "畅通";
							colour = "0x02ae0a";
						} else if ("2".equals(lktype)) {
							roadStuation = "缓慢";
							colour = "0xffae00";
						} else if ("3".equals(lktype)) {
							roadStuation = "拥堵";
							colour = "0xff0000";
						}

						// Only the first entry of image_list is used. An empty array throws, and
						// the catch below then discards the whole page.
						if (!item.isNull("image_list")) {
							JSONObject imageList = item.getJSONArray(
									"image_list").getJSONObject(0);

							String image_url = imageList.getString("image")
									.trim();
							String image_big_url = imageList
									.getString("image_big").trim();

							// The map URL puts longitude before latitude in center, markers and
							// labels, and appends the road label and colour from above. The value
							// after the lkdescription text is always passed as an empty string.
							list.add(new WeiboItem(item.getString("tid").trim(),
									item.getString("uid").trim(), item
											.isNull("face") ? "" : item
											.getString("face").trim(), item
											.getString("username"), item
											.getString("dateline"), item
											.getString("content"), item
											.getString("raw_content"),
									image_url, image_big_url, item
											.getString("from_string"), item
											.getString("replys"), item
											.getString("musicid"), item
											.isNull("MusicUrl") ? "" : item
											.getString("MusicUrl"),
									TextUtils.isEmpty(laitude) ? ""
											: new StringBuilder()
													.append("http://api.map.baidu.com/staticimage?center=")
													.append(longitude)
													.append(",")
													.append(laitude)
													.append("&markers=")
													.append(longitude)
													.append(",")
													.append(laitude)
													.append("&zoom=14&markerStyles=m,Y,0xFF0000&width=120&height=70&labels=")
													.append(longitude)
													.append(",")
													.append(laitude)
													.append("&labelStyles=")
													.append(roadStuation)
													.append(",1,12,")
													.append(colour)
													.append(",0xffffff,1")
													.toString(), laitude,
									longitude, lktype,
									item.isNull("lkdescription") ? "" : item
											.getString("lkdescription").trim(),
									"", item.has("timelong") ? item.get(
											"timelong").toString() : ""));
						} else {
							// Same construction as the branch above, but with empty small and big
							// image URLs because the topic has no image list.
							list.add(new WeiboItem(item.getString("tid").trim(),
									item.getString("uid").trim(), item
											.isNull("face") ? "" : item
											.getString("face").trim(), item
											.getString("username"), item
											.getString("dateline"), item
											.getString("content"), item
											.getString("raw_content"), "", "",
									item.getString("from_string"), item
											.getString("replys"), item
											.getString("musicid"), item
											.isNull("MusicUrl") ? "" : item
											.getString("MusicUrl"),
									TextUtils.isEmpty(laitude) ? ""
											: "http://api.map.baidu.com/staticimage?center="
													+ longitude
													+ ","
													+ laitude
													+ "&markers="
													+ longitude
													+ ","
													+ laitude
													+ "&zoom=14&markerStyles=m,Y,0xFF0000&width=120&height=70&labels="
													+ longitude + "," + laitude
													+ "&labelStyles="
													+ roadStuation
													+ ",1,12," + colour
													+ ",0xffffff,1", laitude,
									longitude, lktype,
									item.isNull("lkdescription") ? "" : item
											.getString("lkdescription").trim(),
									"", item.has("timelong") ? item.get(
											"timelong").toString() : ""));
						}
					}

					// The adapter gets a placeholder view for each item, and the same list object
					// is handed to the scroll listener, so later appends are seen by both.
					adapter = new WeiboOfUserAdapter(getLayoutInflater(), list);
					listWeibo.setAdapter(adapter);

					// The scroll listener is attached only after a non-empty first page.
					listWbScrollBottom(list);
				}
			} catch (Exception e) {
				// Any parse failure, including a non-JSON or empty response, shows the "no posts
				// yet" toast; the spinner and refresh button are still restored below.
				Toast.makeText(WeiboOfUserActivity.this, "还没有微博信息哦", Toast.LENGTH_SHORT).show();
				e.printStackTrace();
			}

			pbWeibo.setVisibility(View.GONE);
			buttonRefresh.setEnabled(true);
		}
	}

	/**
	 * Loads the next page when scrolling stops with the footer as the last visible row. The footer
	 * button's enabled state doubles as the busy flag, because the load-more task disables it
	 * until it finishes.
	 */
	private void listWbScrollBottom(final ArrayList<WeiboItem> list) {
		listWeibo
				.setOnScrollListener(new android.widget.AbsListView.OnScrollListener() {

					@Override
					public void onScrollStateChanged(AbsListView view,
							int scrollState) {
						// The captured list is the adapter's own list, so it reflects appended
						// pages too.
						if (!list.isEmpty()) {
							boolean scrollEnd = false;
							try {
								// Exceptions from the position lookup are swallowed, which just
								// counts as not at the end.
								if (view.getPositionForView(footView) == view
										.getLastVisiblePosition()
										&& scrollState == SCROLL_STATE_IDLE)
									scrollEnd = true;
							} catch (Exception e) {
							}

							if (scrollEnd && footButtonLoad.isEnabled()) {
								// Same page estimate as the footer button: ceil(dataTotal /
								// dataPageCount), compared with the pages already shown.
								double f = dataTotal * 1.0 / dataPageCount;
								int pageCount = (int) Math.ceil(f);

								if (page < pageCount) {
									new TaskLoadWeiboOfUserAdd().execute();
								} else {
									Toast.makeText(WeiboOfUserActivity.this,
											"没了，就这些了", Toast.LENGTH_SHORT)
											.show();
								}

							}
						}
					}

					@Override
					public void onScroll(AbsListView view,
							int firstVisibleItem, int visibleItemCount,
							int totalItemCount) {
					}

				});
	}

	/**
	 * 加载更多任务
	 * 
	 */
	final class TaskLoadWeiboOfUserAdd extends AsyncTask<Void, Void, String> {
		/**
		 * Hides and disables the footer button while loading. That stops both the footer click
		 * path and the scroll path from starting another load.
		 */
		@Override
		protected void onPreExecute() {
			super.onPreExecute();

			footProgressBar.setVisibility(View.VISIBLE);
			footButtonLoad.setVisibility(View.INVISIBLE);
			footButtonLoad.setEnabled(false);
		}

		@Override
		protected String doInBackground(Void... params) {
			// The next page is requested as page + 1, together with the topic id of the first,
			// newest item shown as an upper bound. If the list adapter reports no rows, an empty
			// string is returned, which the JSON parse rejects, so the error toast appears.
			String s;
			if (listWeibo.getAdapter().getCount() == 0) {
				s = "";
			} else {
				int max = Integer.valueOf(adapter.getList().get(0).getTID());

				s = Api.getWeiboListByUIDWithPage(stringUID,intCount, page + 1, max);
			}
			return s;
		}

		@Override
		protected void onPostExecute(String result) {
			super.onPostExecute(result);

			// Appends into the adapter's own lists rather than creating a new adapter, so scroll
			// position and already built rows are kept.
			ArrayList<WeiboItem> list = adapter.getList();
			ArrayList<View> viewList = adapter.getViewList();
			try {
				JSONObject object = new JSONObject(result);
				JSONObject rst = object.getJSONObject("result");

				// 初始化数据
				JSONArray topics = rst.getJSONArray("topics");
				// New items are collected in a separate list and only added after every topic has
				// parsed, so a failure midway adds no items to the list.
				if (topics.length() > 0) {
					ArrayList<WeiboItem> newList = new ArrayList<WeiboItem>();

					// Each topic is parsed exactly like the first page. Every new item also gets a
					// placeholder view, keeping the view cache the same length as the item list.
					for (int i = 0; i < topics.length(); i++) {
						JSONObject item = topics.getJSONObject(i);

						String laitude;
						if (item.isNull("latitude")) {
							laitude = "";
						} else {
							laitude = item.getString("latitude").trim();
						}

						String longitude;
						if (item.isNull("longitude")) {
							longitude = "";
						} else {
							longitude = item.getString("longitude").trim();
						}

						String lktype;
						if (item.isNull("lktype")) {
							lktype = "";
						} else {
							lktype = item.getString("lktype").trim();
						}

						String roadStuation = "";
						String colour = "";
						if ("1".equals(lktype)) {
							roadStuation = "畅通";
							colour = "0x02ae0a";
						} else if ("2".equals(lktype)) {
							roadStuation = "缓慢";
							colour = "0xffae00";
						} else if ("3".equals(lktype)) {
							roadStuation = "拥堵";
							colour = "0xff0000";
						}

						if (!item.isNull("image_list")) {
							JSONObject imageList = item.getJSONArray(
									"image_list").getJSONObject(0);

							String image_url = imageList.getString("image")
									.trim();
							String image_big_url = imageList
									.getString("image_big").trim();

							newList.add(new WeiboItem(item.getString("tid").trim(),
									item.getString("uid").trim(), item
											.isNull("face") ? "" : item
											.getString("face").trim(), item
											.getString("username"), item
											.getString("dateline"), item
											.getString("content"), item
											.getString("raw_content"),
									image_url, image_big_url, item
											.getString("from_string"), item
											.getString("replys"), item
											.getString("musicid"), item
											.isNull("MusicUrl") ? "" : item
											.getString("MusicUrl"),
									TextUtils.isEmpty(laitude) ? ""
											: new StringBuilder()
													.append("http://api.map.baidu.com/staticimage?center=")
													.append(longitude)
													.append(",")
													.append(laitude)
													.append("&markers=")
													.append(longitude)
													.append(",")
													.append(laitude)
													.append("&zoom=14&markerStyles=m,Y,0xFF0000&width=120&height=70&labels=")
													.append(longitude)
													.append(",")
													.append(laitude)
													.append("&labelStyles=")
													.append(roadStuation)
													.append(",1,12,")
													.append(colour)
													.append(",0xffffff,1")
													.toString(), laitude,
									longitude, lktype,
									item.isNull("lkdescription") ? "" : item
											.getString("lkdescription").trim(),
									"", item.has("timelong") ? item.get(
											"timelong").toString() : ""));
						} else {
							newList.add(new WeiboItem(item.getString("tid").trim(),
									item.getString("uid").trim(), item
											.isNull("face") ? "" : item
											.getString("face").trim(), item
											.getString("username"), item
											.getString("dateline"), item
											.getString("content"), item
											.getString("raw_content"), "", "",
									item.getString("from_string"), item
											.getString("replys"), item
											.getString("musicid"), item
											.isNull("MusicUrl") ? "" : item
											.getString("MusicUrl"),
									TextUtils.isEmpty(laitude) ? ""
											: "http://api.map.baidu.com/staticimage?center="
													+ longitude
													+ ","
													+ laitude
													+ "&markers="
													+ longitude
													+ ","
													+ laitude
													+ "&zoom=14&markerStyles=m,Y,0xFF0000&width=120&height=70&labels="
													+ longitude + "," + laitude
													+ "&labelStyles="
													+ roadStuation
													+ ",1,12," + colour
													+ ",0xffffff,1", laitude,
									longitude, lktype,
									item.isNull("lkdescription") ? "" : item
											.getString("lkdescription").trim(),
									"", item.has("timelong") ? item.get(
											"timelong").toString() : ""));
						}

						// 填补View
						viewList.add(new TextView(WeiboOfUserActivity.this));
					}

					// Items are added, the list is told to redraw, and page is counted up
					// together. An empty topics array therefore leaves page unchanged.
					synchronized (list) {
						list.addAll(newList);

						adapter.notifyDataSetChanged();

						page++;
					}
				}
			} catch (Exception e) {
				Toast.makeText(WeiboOfUserActivity.this, "信息更新出错了", Toast.LENGTH_SHORT).show();
				e.printStackTrace();
			}

			// Runs after success or failure, re-enabling the footer button that also gates the
			// scroll trigger.
			footProgressBar.setVisibility(View.INVISIBLE);
			footButtonLoad.setVisibility(View.VISIBLE);
			footButtonLoad.setEnabled(true);
		}
	}

	/**
	 * Adapter that caches one row view per item in viewList, at the same index as the item. A
	 * plain TextView entry marks a row not built yet. getView builds such a row once and
	 * afterwards always returns the cached view, never the recycled convertView.
	 */
	final class WeiboOfUserAdapter extends BaseAdapter {
		private LayoutInflater inflater;
		private ArrayList<WeiboItem> list;
		private ArrayList<View> viewList;

		public WeiboOfUserAdapter(LayoutInflater inflater,
				ArrayList<WeiboItem> list) {
			// One placeholder per initial item. Anything that appends items must append
			// placeholders too, or getView would index past the end of viewList.
			this.viewList = new ArrayList<View>();
			this.inflater = inflater;
			this.list = list;

			for (int i = 0; i < this.list.size(); i++) {
				this.viewList.add(new TextView(inflater.getContext()));
			}
		}

		public ArrayList<WeiboItem> getList() {
			return this.list;
		}

		public ArrayList<View> getViewList() {
			return this.viewList;
		}

		@Override
		public int getCount() {
			return list.size();
		}

		@Override
		public Object getItem(int position) {
			return list.get(position);
		}

		@Override
		public long getItemId(int position) {
			// Row id is simply the position.
			return position;
		}

		/**
		 * Scratch holder for whichever bitmap the loader returned last; it is shared by every row
		 * and image slot.
		 */
		Bitmap pic = null;

		@Override
		public View getView(final int position, View convertView, ViewGroup parent) {
			// Checking the exact class means a built row, whose root is a different view type, is
			// never rebuilt.
			final WeiboItem item = list.get(position);
			final View view = viewList.get(position);

			// 占位的TextView说明该项尚未生成
			if (view.getClass() == TextView.class) {
				// The inflated row replaces the placeholder, so later calls for this position skip
				// all of the setup below.
				convertView = inflater.inflate(R.layout.layout_weibo_item,
						parent, false);
				viewList.set(position, convertView);

				final ImageView imageFace = (ImageView) convertView
						.findViewById(R.id.image_weibo_face);
				final App app = (App) getApplication();

				// As in the header, a bitmap returned at once is set immediately, otherwise the
				// callback sets it. Either way, the item's face is also written to the profile
				// face view.
				pic = app.IMAGE_LOADER.loadBitmap(item.getImageFace(),
						new ImageCallback() {
							@Override
							public void imageLoaded(Bitmap imageBitmap,
									String imageUrl) {
								imageFace.setImageBitmap(imageBitmap);
								peopleFace.setImageBitmap(imageBitmap);
							}
						});

				if (pic != null) {
					imageFace.setImageBitmap(pic);
					peopleFace.setImageBitmap(pic);
				}

				TextView nickname = (TextView) convertView
						.findViewById(R.id.text_weibo_nickname);
				nickname.setText(item.getNickName());

				// 填写时间
				TextView dateline = (TextView) convertView
						.findViewById(R.id.text_weibo_dateline);
				dateline.setText(item.getDateLine());

				TextView content = (TextView) convertView.findViewById(R.id.text_weibo_content);
		        String tempContent = item.getRawContent();
		        // If the raw text holds the location link marker, first with a full-width colon
		        // and then with an ASCII colon, only the text before it is shown as plain text.
		        // Otherwise, the full text goes through the emoticon replacement.
		        int tempContentIndex = tempContent.indexOf("位置：http://t.station.example/index.php?mod=plugin&plugin=map:map&q=");
		        if(tempContentIndex!=-1){
		        	content.setText(tempContent.substring(0,tempContentIndex));
		        }else{
		        	tempContentIndex = tempContent.indexOf("位置:http://t.station.example/index.php?mod=plugin&plugin=map:map&q=");
			        if(tempContentIndex!=-1){
			        	content.setText(tempContent.substring(0,tempContentIndex));
			        }else{
			        	content.setText(PublicDate.replaceTextToFace(WeiboOfUserActivity.this, item.getRawContent()));
			        }
		        }
		        
		        
				// 路况图片
				if (item.getMapUrl().trim().length() > 0) {
					final ImageView imageMap = (ImageView) convertView
							.findViewById(R.id.image_weibo_map_pic);

					pic = app.IMAGE_LOADER.loadBitmap(item.getMapUrl(),
							new ImageCallback() {
								@Override
								public void imageLoaded(Bitmap imageBitmap,
										String imageUrl) {
									imageMap.setImageBitmap(imageBitmap);
									imageMap.setVisibility(View.VISIBLE);
								}
							});

					if (pic != null) {
						imageMap.setImageBitmap(pic);
						imageMap.setVisibility(View.VISIBLE);
					}
					imageMap.setOnClickListener(new OnClickListener() {

						@Override
						public void onClick(View v) {
							Intent intent = new Intent(WeiboOfUserActivity.this, TrafficMapSingleActivity.class);
						    intent.putExtra("WEIBO_ITEM", item);
							startActivity(intent);
						}

					});
				}

				// 微博图片
				final ImageView image = (ImageView) convertView
						.findViewById(R.id.image_weibo_pic);

				// The post image becomes visible only once a bitmap arrives. The tap-to-enlarge
				// listener is attached on that same path and sends both the big and small URLs.
				pic = app.IMAGE_LOADER.loadBitmap(item.getImage(),
						new ImageCallback() {
							@Override
							public void imageLoaded(Bitmap imageBitmap,
									String imageUrl) {
								image.setImageBitmap(imageBitmap);
								image.setVisibility(View.VISIBLE);

								// 大图监听
								image.setOnClickListener(new OnClickListener() {

									@Override
									public void onClick(View v) {
										Intent intent = new Intent(
												WeiboOfUserActivity.this,
												BigPicActivity.class);
										intent.putExtra("WEIBO_IMAGE_URL",
												item.getImageBig());
										intent.putExtra("WEIBO_IMAGE_URL_SMALL",
												item.getImage());
										startActivity(intent);
									}

								});
							}
						});

				if (pic != null) {
					image.setImageBitmap(pic);
					image.setVisibility(View.VISIBLE);

					// 大图监听
					image.setOnClickListener(new OnClickListener() {

						@Override
						public void onClick(View v) {
							Intent intent = new Intent(
									WeiboOfUserActivity.this,
									BigPicActivity.class);
							intent.putExtra("WEIBO_IMAGE_URL",
									item.getImageBig());
							intent.putExtra("WEIBO_IMAGE_URL_SMALL",
									item.getImage());
							startActivity(intent);
						}

					});
				}

				// 音频播放
				final Button playStart = (Button) convertView
						.findViewById(R.id.button_weibo_sound_play_start);
				final Button playStop = (Button) convertView
						.findViewById(R.id.button_weibo_sound_play_stop);

				// Both play buttons show the clip length followed by a closing quote mark; an
				// empty length shows just the mark.
				playStart.setText(new StringBuilder().append(item.getmTimeLong()).append("”").toString());
				playStop.setText(new StringBuilder().append(item.getmTimeLong()).append("”").toString());
				
				playStart.setOnTouchListener(new OnTouchListener() {
					@Override
					public boolean onTouch(View v, MotionEvent event) {
						switch (event.getAction()) {
						case MotionEvent.ACTION_DOWN:
							v.setBackgroundResource(R.drawable.image_button_weibo_sound_play_start_hd);
							break;
						case MotionEvent.ACTION_UP:
						case MotionEvent.ACTION_CANCEL:
							v.setBackgroundResource(R.drawable.image_button_weibo_sound_play_start);
							break;
						}
						return false;
					}
				});
				// While the shared playTask reports loading, the stop button uses the loading
				// background in both the pressed and normal states.
				playStop.setOnTouchListener(new OnTouchListener() {
					@Override
					public boolean onTouch(View v, MotionEvent event) {
						switch (event.getAction()) {
						case MotionEvent.ACTION_DOWN:
							if (playTask != null && playTask.isLoading())
								v.setBackgroundResource(R.drawable.image_button_weibo_sound_play_load_hd);
							else
								v.setBackgroundResource(R.drawable.image_button_weibo_sound_play_stop_hd);
							break;
						case MotionEvent.ACTION_UP:
						case MotionEvent.ACTION_CANCEL:
							if (playTask != null && playTask.isLoading())
								v.setBackgroundResource(R.drawable.image_button_weibo_sound_play_load);
							else
								v.setBackgroundResource(R.drawable.image_button_weibo_sound_play_stop);
							break;
						}
						return false;
					}
				});

				// Voice clips are refused while the broadcast player is playing. Otherwise any
				// clip already playing, from this row or another, is stopped first, because
				// playTask is shared by all rows.
				playStart.setOnClickListener(new OnClickListener() {
					@Override
					public void onClick(View v) {
						// 广播正在播放时不播放语音
						if (MmsPlayerActivity.INSTANCE.player.isPlaying()) {
							Toast.makeText(WeiboOfUserActivity.this, "播放语音前，请先停止音频广播",Toast.LENGTH_SHORT).show();
						} else {
							if (playTask != null) {
								playTask.stop();
								playTask = null;
							}

							// The task gets both buttons of this row. The stop button is shown at
							// once with the loading background until the task takes over.
							playTask = new WeiboActivity.TaskPlaySound(WeiboOfUserActivity.this, item.getMusicUrl(),
									playStart, playStop);
							playTask.execute();

							playStart.setVisibility(View.GONE);
							playStop.setVisibility(View.VISIBLE);
							playStop.setBackgroundResource(R.drawable.image_button_weibo_sound_play_load);
						}
					}
				});

				// Stops whatever clip the shared task is playing, even one started from another
				// row, and resets this row's buttons.
				playStop.setOnClickListener(new OnClickListener() {
					@Override
					public void onClick(View v) {
						if (playTask != null) {
							playTask.stop();
							playTask = null;
						}

						playStart.setVisibility(View.VISIBLE);
						playStop.setVisibility(View.GONE);
					}
				});

				// Both buttons start hidden, and a music id of "0", compared ignoring case, keeps
				// them hidden. Any other id shows the play button.
				playStart.setVisibility(View.GONE);
				playStop.setVisibility(View.GONE);
				if (!item.getMusicID().equalsIgnoreCase("0")) {
					playStart.setVisibility(View.VISIBLE);
					playStop.setVisibility(View.GONE);
				}

				// 微博来源
				TextView from = (TextView) convertView
						.findViewById(R.id.text_weibo_from_string);
				from.setText(item.getFromString());

				// 评论
				Button replys = (Button) convertView
						.findViewById(R.id.button_weibo_replys);
				// The reply button shows the reply count and opens the reply composer for this
				// topic.
				replys.setText(String.format("评论: %s", item.getReplys()));
				replys.setOnClickListener(new JumpReplaysOfUser(item.getTID()));

				// 路况信息
				if (item.getLK1() != null && item.getLK1().trim().length() > 0) {
					TextView lk = (TextView) convertView
							.findViewById(R.id.text_weibo_lk);

					// The secondary road text and its icon are shown only when that text is
					// non-empty.
					if (item.getLK2() != null && item.getLK2().trim().length() > 0) {
						final TextView lk_sg = (TextView) convertView
								.findViewById(R.id.text_weibo_lk_sg);
						lk_sg.setText(item.getLK2());
						lk_sg.setVisibility(View.VISIBLE);

						convertView.findViewById(R.id.image_weibo_lk_sg)
								.setVisibility(View.VISIBLE);
					}
					lk.setText(String.format("%s", item.getLK1()));
					lk.setVisibility(View.VISIBLE);

					ImageView zt = (ImageView) convertView.findViewById(R.id.image_weibo_lk_zt);
					zt.setVisibility(View.VISIBLE);

					// The status text picks the colour and icon. For example, the congested text
					// gives 0xFFFF0000 and its icon, while unknown text stays black with no icon
					// set. The colour is applied to the status, source and reply texts.
					int c = Color.BLACK;
					if (item.getLK1().equalsIgnoreCase("畅通")) {
						c = 0xFF02AE0A;
						zt.setBackgroundResource(R.drawable.image_icon_weibo_lk_ct);
					} else if (item.getLK1().equalsIgnoreCase("缓慢")) {
						c = 0xFFFFAC01;
						zt.setBackgroundResource(R.drawable.image_icon_weibo_lk_hm);
					} else if (item.getLK1().equalsIgnoreCase("拥堵")) {
						c = 0xFFFF0000;
						zt.setBackgroundResource(R.drawable.image_icon_weibo_lk_yd);
					}

					lk.setTextColor(c);
					from.setTextColor(c);
					replys.setTextColor(c);
				} else {
					convertView.findViewById(R.id.text_weibo_split).setVisibility(View.GONE);
				}
			}

			// Returns the cached row, which is the row just built or one built on an earlier call.
			return viewList.get(position);
		}
	}

}
