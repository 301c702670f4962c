/*
 * Shows the signed-in user's incoming replies or at-me posts in a paged list, with one button that
 * flips between the two modes. onCreate checks that the player activity is alive, reads the user's
 * credentials and starts a first-page load. TaskLoadReplyOfUser fetches page 1, parses it with the
 * parser for the current USER_MESSAGE mode and installs a new ReplyOfUserAdapter.
 * TaskLoadReplyOfUserAdd appends later pages, triggered by the footer button or by scrolling to
 * the footer, while page < dataPageCount. The adapter builds each row once, caches it, and wires
 * face, map and picture taps plus two kinds of voice playback that share activity-wide player
 * state.
 */
package com.fm1039.assistant.zb;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.media.MediaPlayer;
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
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.baidu.mobstat.StatService;
import com.fm1039.assistant.wz.R;
import com.fm1039.assistant.zb.AsyncImageLoader.ImageCallback;
import com.fm1039.assistant.zb.TaskCheckNewReply.LastVisitReplyByName;
import com.fm1039.assistant.zb.WeiboDetailsActivity.ReplyItem;
import com.fm1039.assistant.zb.engin.MyMediaPlayer;
import com.fm1039.assistant.zb.engin.PublicDate;
import com.fm1039.assistant.zb.util.VoiceFileUtil;
import com.bramelia.MmsPlayerActivity;

import java.util.ArrayList;
import java.util.Arrays;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The activity is its own touch, click and item-click listener, and each handler dispatches on the
 * view id.
 */
public final class ReplyOfUserActivity extends Activity implements OnClickListener, OnTouchListener
,OnItemClickListener{
	/**
	 * One-based number of the last page loaded. Each first-page load resets it to 1, each append
	 * increments it before starting, and it is always checked against dataPageCount.
	 */
	private int page=1;
	private Button buttonBack;
	Button buttonRefresh;
	ListView listWeibo;
	ProgressBar pbWeibo;
	ReplyOfUserAdapter adapter;
	private Button reply;
	private Button atme;
	/**
	 * name and pass are filled in onCreate and passed as params[0] and params[1] to both load
	 * tasks.
	 */
	private String name = "";
	private String pass = "";
	/**
	 * Only one root-post sound task is held at a time. Starting another stops this one, and
	 * onPause stops it too.
	 */
	private WeiboActivity.TaskPlaySound playTask = null;
	/**
	 * A single player shared by every reply-voice row. It is created with the object, so onDestroy
	 * can release it even when onCreate finished early.
	 */
	private MediaPlayer mediaPlayer = new MediaPlayer();
	private String USER_REPLY = "USER_REPLY";
	private String USER_ATME = "USER_ATME";
	/**
	 * Current mode, tested with USER_REPLY.equals. Any other value means at-me mode, and it
	 * decides which API call and parser both tasks use.
	 */
	private String USER_MESSAGE = USER_REPLY;
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.reply_of_user);
		// Without a player-activity instance, ONLINE_USER cannot be read, so the activity shows a
		// toast and finishes before any view or listener is set up.
		if(null==MmsPlayerActivity.INSTANCE)
		{
			Toast.makeText(getApplicationContext(), "您已退出应用！", Toast.LENGTH_SHORT).show();
			ReplyOfUserActivity.this.finish();
		}
		else
		{
			reply = (Button)findViewById(R.id.bt_message_user_reply);
			atme = (Button)findViewById(R.id.bt_message_user_atme);
			// A missing or different extra selects at-me mode. Only the button matching the
			// current mode is made visible.
			if(USER_REPLY.equals(getIntent().getStringExtra("USER_MESSAGE")))
			{
				USER_MESSAGE = USER_REPLY;
				reply.setVisibility(View.VISIBLE);
				atme.setVisibility(View.GONE);
			}else
			{
				USER_MESSAGE = USER_ATME;
				reply.setVisibility(View.GONE);
				atme.setVisibility(View.VISIBLE);
			}
			name = MmsPlayerActivity.ONLINE_USER.getUsername();
			pass = Security.toMD5(MmsPlayerActivity.ONLINE_USER.getUsername(),
					MmsPlayerActivity.ONLINE_USER.getPassword(),
					MmsPlayerActivity.IS_WEIBO_USER);
			buttonBack = (Button)findViewById(R.id.button_back);
			buttonRefresh = (Button)findViewById(R.id.button_refresh);
			listWeibo = (ListView)findViewById(R.id.list_weibo);
			listWeibo.setOnItemClickListener(this);
			pbWeibo = (ProgressBar)findViewById(R.id.pb_weibo);
			// The footer is inflated against the list with attachToRoot false, so it gets list
			// layout params without being added twice.
			footView = getLayoutInflater().inflate(R.layout.weibo_foot, listWeibo, false);
			footProgressBar = (ProgressBar)footView.findViewById(R.id.pb_weibo_foot_load);
			footButtonLoad = (Button)footView.findViewById(R.id.button_weibo_foot_load);
			footButtonLoad.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
					// This uses the same bound as the scroll-end load. For example, with
					// dataPageCount 3 and page 1, clicks load pages 2 and 3, then the toast
					// appears.
					if (page < dataPageCount) {
						page++;
						new TaskLoadReplyOfUserAdd().execute(new String[] { name, pass });
					} else
						Toast.makeText(ReplyOfUserActivity.this, "没了，就这些了", Toast.LENGTH_SHORT).show();
				}
			});
			// The footer is added before any adapter exists, since the tasks set the adapter
			// later, which older ListView versions require. Passing false for selectable keeps the
			// footer out of item clicks, so onItemClick positions index the adapter list.
			listWeibo.addFooterView(footView, null, false); 
			buttonBack.setOnTouchListener(this);
			buttonRefresh.setOnTouchListener(this);
			reply.setOnClickListener(this);
			atme.setOnClickListener(this);
			// The first load runs through the same path as a manual refresh.
			onClick(buttonRefresh);
		}
	}
	@Override
	public boolean onTouch(View v, MotionEvent event) {
		switch (v.getId()) {
		case R.id.button_back:
			switch (event.getAction()) {
			case MotionEvent.ACTION_DOWN:
				v.setBackgroundResource(R.drawable.image_button_back_hd);
				break;
			case MotionEvent.ACTION_UP:
				v.setBackgroundResource(R.drawable.image_button_back);
				break;
			case MotionEvent.ACTION_CANCEL:
				v.setBackgroundResource(R.drawable.image_button_back);
				break;
			default:
				break;
			}
			break;
		case R.id.button_refresh:
			switch (event.getAction()) {
			case MotionEvent.ACTION_DOWN:
				v.setBackgroundResource(R.drawable.image_button_refresh_rect_hd);
				break;
			case MotionEvent.ACTION_UP:
				v.setBackgroundResource(R.drawable.image_button_refresh_rect);
				break;
			case MotionEvent.ACTION_CANCEL:
				v.setBackgroundResource(R.drawable.image_button_refresh_rect);
				break;
			default:
				break;
			}
			break;
		}
		return false;
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.button_back:
			ReplyOfUserActivity.this.finish();
			break;
		case R.id.button_refresh:
			page = 1;
			new TaskLoadReplyOfUser().execute(new String[] { name, pass });
			break;
		// Whichever mode button is visible is the one the user can press, and pressing it switches
		// to the other mode. Here the at-me button, shown in at-me mode, switches to reply mode
		// and reloads from page 1.
		case R.id.bt_message_user_atme://USER_REPLY
			USER_MESSAGE = USER_REPLY;
			page = 1;
			reply.setVisibility(View.VISIBLE);
			atme.setVisibility(View.GONE);
			new TaskLoadReplyOfUser().execute(new String[] { name, pass });
			break;
		// The reply button, shown in reply mode, switches to at-me mode, swaps which button is
		// visible and reloads page 1.
		case R.id.bt_message_user_reply://USER_ATME
			USER_MESSAGE = USER_ATME;
			page = 1;
			reply.setVisibility(View.GONE);
			atme.setVisibility(View.VISIBLE);
			new TaskLoadReplyOfUser().execute(new String[] { name, pass });
			break;
		}
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		boolean isKeyHandled = true;
		switch (keyCode) {
		// Back goes through the back button's click so both exits finish the same way. The search
		// key is consumed and does nothing.
		case KeyEvent.KEYCODE_BACK:
			onClick(buttonBack);
			break;
		case KeyEvent.KEYCODE_SEARCH:
			break;
		default:
			isKeyHandled = super.onKeyDown(keyCode, event);
			break;
		}
		return isKeyHandled;
	}

	@Override
	protected void onResume() {
		super.onResume();
		StatService.onResume(this);
		
		// On every resume a background thread resets the two counters named "comment_new" and
		// "at_new" for the online user, keeping these Api calls off the UI thread. Their results
		// are ignored.
		new Thread(){
			public void run() {
				Api.resetWeiboCount(MmsPlayerActivity.ONLINE_USER, MmsPlayerActivity.ONLINE_USER.getUid(), "comment_new");
				Api.resetWeiboCount(MmsPlayerActivity.ONLINE_USER, MmsPlayerActivity.ONLINE_USER.getUid(), "at_new");
			};
		}.start();
	}

	@Override
	protected void onPause() {
		super.onPause();
		StatService.onPause(this);
		// Stops any root-post sound when the activity leaves the foreground.
		if (playTask != null) {
			playTask.stop();
			playTask = null;
		}
	}
	@Override
	protected void onDestroy() {
		super.onDestroy();
		mediaPlayer.release();
	}
	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position,
			long id) {
		// The footer is not selectable, so position is always a valid index into the adapter's
		// list.
		WeiboDetailsActivity.ReplyItem item = adapter.getList()
				.get(position);
		// A reply without a quoted root post opens as a post on its own. Its WeiboItem is built
		// from the reply's own fields, with blank image, map and location fields and music id "0".
		if (item.getRoot() == null){
			Intent intent = new Intent(this, WeiboDetailsActivity.class);
			Bundle bundle = new Bundle();
			bundle.putParcelable("WEIBO_ITEM", new WeiboActivity.WeiboItem(item.getTID(), item.getUID(), item.getImageFace(), 
					item.getNickName(), item.getDateLine(), item.getContent(), item.getRawContent(), "", "", "", "", "0", "","","","","","",
					"", ""));
			intent.putExtras(bundle);
			startActivity(intent);
		}else
		{
			// A reply with a root post passes the root, the reply's TID and nickname, and asks for
			// a result so the list can refresh afterwards.
			Intent intent = new Intent(this, WeiboDetailsActivity.class);
			intent.putExtra("TID", item.getTID());
			intent.putExtra("WEIBO_ITEM", item.getRoot());
			intent.putExtra("NICKNAME", item.getNickName());
			startActivityForResult(intent, INTENT_REPLYS);
		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Only RESULT_OK from the details request reloads the list, and it restarts from page 1.
		if (requestCode == INTENT_REPLYS && resultCode == RESULT_OK)
			onClick(buttonRefresh);
	}

	/**
	 * 监听listview的底部，实现自动加载
	 */
	private void listWbScrollBottom(final ArrayList<ReplyItem> list) {
		// Each call replaces the previous scroll listener. The captured list is the adapter's own
		// list, so items appended later also count as non-empty.
		listWeibo.setOnScrollListener(new AbsListView.OnScrollListener() {
			@Override
			public void onScrollStateChanged(AbsListView view, int scrollState) {
				if (!list.isEmpty())
				{
					boolean scrollEnd = false;
					// getPositionForView can throw. Any exception is treated as not being at the
					// end.
					try {
						if (scrollState == SCROLL_STATE_IDLE &&
							view.getPositionForView(footView) == view.getLastVisiblePosition()) {
							scrollEnd = true;
						}
					} catch (Exception e) {
					}
					// footButtonLoad is disabled while an append task runs, which stops scroll
					// events from starting overlapping loads.
					if (scrollEnd && footButtonLoad.isEnabled()) {
						if (page  < dataPageCount) {
							page++;
							new TaskLoadReplyOfUserAdd().execute(new String[] { name, pass });
						} else
							Toast.makeText(ReplyOfUserActivity.this, "没了，就这些了", Toast.LENGTH_SHORT).show();
					}
				}
			}
			@Override
			public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
			}
		});
	}

	private void parserAtMeJson(String result, ArrayList<ReplyItem> list) throws JSONException
	{
		// Expects result.total as a numeric string and result.page_count as an int, and stores
		// both in the fields. Topics are read from an array in array order.
		JSONObject object = new JSONObject(result);
		JSONObject rst = object.getJSONObject("result");
		dataTotal = Integer.parseInt(rst.getString("total"));
		dataPageCount = rst.getInt("page_count");
		JSONArray topics = rst.getJSONArray("topics");

		for (int i = 0; i < topics.length(); i++) {
			JSONObject item = topics.getJSONObject(i);
			// A null face or voice becomes "". A null nickname falls back to username, which must
			// then exist or a JSONException is thrown.
			String face = item.isNull("face") == true ? "" : item.getString("face").trim();
			String voice = item.isNull("MusicUrl") == true ? "" : item.getString("MusicUrl").trim();
			String name = item.isNull("nickname") == true ? item.getString("username").trim()
					: item.getString("nickname").trim();
			WeiboActivity.WeiboItem root = null;
			// A root post is built only when to_topics exists and is a JSON object. Any other
			// value leaves root null, so the row shows no quoted post.
			if (item.has("to_topics") && item.get("to_topics").getClass() == JSONObject.class) {
				JSONObject rootItem = item.getJSONObject("to_topics");
				if (!rootItem.isNull("image_list")) {
					// In this response image_list is an array, and only its first element's image
					// and image_big are used.
					JSONObject imageList = rootItem.getJSONArray("image_list").getJSONObject(0);
					String image_url = imageList.getString("image");
					String image_big_url = imageList.getString("image_big");
					root = new WeiboActivity.WeiboItem(rootItem.getString("tid"), rootItem.getString("uid").trim(),
							rootItem.isNull("face") ? "" : rootItem.getString("face").trim(),
							rootItem.getString("username"), rootItem.getString("dateline"), rootItem
									.getString("content"), rootItem.getString("raw_content"), image_url, image_big_url,
							rootItem.getString("from_string"), rootItem.getString("replys"),
							rootItem.getString("musicid"),
							rootItem.isNull("MusicUrl") ? "" : rootItem.getString("MusicUrl"),
							rootItem.isNull("mapUrl") ? "" : rootItem.getString("mapUrl").trim(), 
							rootItem.isNull("latitude") ? "" : rootItem.getString("latitude").trim(), 
							rootItem.isNull("longitude") ? "" : rootItem.getString("longitude").trim(), 
							rootItem.isNull("lktype") ? "" : rootItem.getString("lktype").trim(), 
							rootItem.isNull("lkdescription") ? "" : rootItem.getString("lkdescription").trim(),"",
							rootItem.has("timelong")?rootItem.get("timelong").toString():"");
				} else {
					root = new WeiboActivity.WeiboItem(rootItem.getString("tid"), rootItem.getString("uid").trim(),
							rootItem.isNull("face") ? "" : rootItem.getString("face").trim(),
							rootItem.getString("username"), rootItem.getString("dateline"), rootItem
									.getString("content"), rootItem.getString("raw_content"), "", "", rootItem
									.getString("from_string"), rootItem.getString("replys"), rootItem
									.getString("musicid"), rootItem.isNull("MusicUrl") ? "" : rootItem
									.getString("MusicUrl"), rootItem.isNull("mapUrl") ? "" : rootItem
									.getString("mapUrl").trim(), rootItem.isNull("latitude") ? "" : rootItem
									.getString("latitude").trim(), rootItem.isNull("longitude") ? "" : rootItem
									.getString("longitude").trim(), 
									rootItem.isNull("lktype") ? "" : rootItem.getString("lktype").trim(), 
									rootItem.isNull("lkdescription") ? "" : rootItem.getString("lkdescription").trim(),"",
									rootItem.has("timelong")?rootItem.get("timelong").toString():"");
				}
			}
			list.add(new ReplyItem(item.getString("tid").trim(), item.getString("roottid").trim(), item
					.getString("uid"), face, name, item.getString("dateline"), item.getString("content"), item
					.getString("raw_content"), root, voice,item.has("timelong")?item.get("timelong").toString():""));
		}
	}
	
	/**
	 * Same output as parserAtMeJson, but topics[0] is one object whose keys are numeric ids, each
	 * mapping to a reply.
	 */
	private void parserReplyJson(String result, ArrayList<ReplyItem> list) throws JSONException
	{
		JSONObject object = new JSONObject(result);
		JSONObject rst = object.getJSONObject("result");
		dataTotal = Integer.parseInt(rst.getString("total"));
		dataPageCount = rst.getInt("page_count");
		JSONArray topics = rst.getJSONArray("topics");

		if (topics.length() > 0) {
			JSONObject topic = topics.getJSONObject(0);
			JSONArray names = topic.names();
			// Keys are sorted as ints, not as strings, and read from largest to smallest. Keys
			// "12", "5" and "30" sort to [5, 12, 30] and are added as 30, 12, 5. A non-numeric key
			// throws NumberFormatException, which the caller's catch handles.
			int[] namearr = new int[names.length()];
			for (int j = 0; j < names.length(); j++) {
				namearr[j] = Integer.valueOf(names.getString(j));
			}
			Arrays.sort(namearr);
			for (int i = namearr.length - 1; i >= 0; i--) {
				JSONObject item = topic.getJSONObject(String.valueOf(namearr[i]));
				String face = item.isNull("face") == true ? "" : item.getString("face").trim();
				String voice = item.isNull("MusicUrl") == true ? "" : item.getString("MusicUrl").trim();
				String name = item.isNull("nickname") == true ? item.getString("username").trim()
						: item.getString("nickname").trim();
				WeiboActivity.WeiboItem root = null;
				// Unlike the at-me parser, totid must be present, because get throws JSONException
				// when it is missing. Only the object form yields a root post.
				if (item.get("totid").getClass() == JSONObject.class) {
					JSONObject rootItem = item.getJSONObject("totid");
					if (!rootItem.isNull("image_list")) {
						// Here image_list is an object, and the entry under the first name that
						// names() returns supplies both image URLs.
						JSONObject imageList = rootItem.getJSONObject("image_list");
						String image_url = imageList.getJSONObject(imageList.names().getString(0)).getString("image")
								.trim();
						String image_big_url = imageList.getJSONObject(imageList.names().getString(0)).getString(
								"image_big").trim();
						root = new WeiboActivity.WeiboItem(rootItem.getString("tid"),
								rootItem.getString("uid").trim(),  rootItem.isNull("face") ? "" : rootItem.getString("face").trim(), 
								rootItem.getString("username"),
								rootItem.getString("dateline"), rootItem.getString("content"), rootItem
										.getString("raw_content"), image_url, image_big_url, rootItem
										.getString("from_string"), rootItem.getString("replys"), rootItem
										.getString("musicid"),
										rootItem.isNull("MusicUrl") ? "" : rootItem.getString("MusicUrl"),
												rootItem.isNull("mapUrl") ? "" : rootItem.getString("mapUrl").trim(), 
												rootItem.isNull("latitude") ? "" : rootItem.getString("latitude").trim(), 
														rootItem.isNull("longitude") ? "" : rootItem.getString("longitude").trim(), 
														rootItem.isNull("lktype") ? "" : rootItem.getString("lktype").trim(), 
														rootItem.isNull("lkdescription") ? "" : rootItem.getString("lkdescription").trim(),"",
														rootItem.has("timelong")?rootItem.get("timelong").toString():"");
					} else {
						root = new WeiboActivity.WeiboItem(rootItem.getString("tid"),
								rootItem.getString("uid").trim(),  rootItem.isNull("face") ? "" : rootItem.getString("face").trim(),
								rootItem.getString("username"),
								rootItem.getString("dateline"), rootItem.getString("content"), rootItem
										.getString("raw_content"), "", "", rootItem
										.getString("from_string"), rootItem.getString("replys"), rootItem
										.getString("musicid"), rootItem.isNull("MusicUrl") ? "" : rootItem
										.getString("MusicUrl"), rootItem.isNull("mapUrl") ? "" : rootItem
										.getString("mapUrl").trim(), rootItem.isNull("latitude") ? "" : rootItem
										.getString("latitude").trim(), rootItem.isNull("longitude") ? "" : rootItem
										.getString("longitude").trim(), 
										rootItem.isNull("lktype") ? "" : rootItem.getString("lktype").trim(), 
										rootItem.isNull("lkdescription") ? "" : rootItem.getString("lkdescription").trim(),"",
										rootItem.has("timelong")?rootItem.get("timelong").toString():"");
					}
				}
				list.add(new ReplyItem(item.getString("tid").trim(), item
						.getString("roottid").trim(), item.getString("uid"), face, name, item
						.getString("dateline"), item.getString("content"), item.getString("raw_content"), root, voice,item.has("timelong")?item.get("timelong").toString():""));
			}
		}
	}
	
	private ArrayList<ReplyItem> parserReplyAdd(String result, ArrayList<View> viewList) throws JSONException
	{
		// Parses an appended reply page with the same key ordering as parserReplyJson. It does not
		// touch dataTotal or dataPageCount, and it returns the items instead of filling a list.
		ArrayList<ReplyItem> newList = new ArrayList<ReplyItem>();
		
		JSONObject object = new JSONObject(result);
		JSONObject rst = object.getJSONObject("result");
		JSONArray topics = rst.getJSONArray("topics");
		if (topics.length() > 0) {
			JSONObject topic = topics.getJSONObject(0);
			JSONArray names = topic.names();
			int[] namearr = new int[names.length()];
			for (int j = 0; j < names.length(); j++) {
				namearr[j] = Integer.valueOf(names.getString(j));
			}
			Arrays.sort(namearr);
			for (int i = namearr.length - 1; i >= 0; i--) {
				JSONObject item = topic.getJSONObject(String.valueOf(namearr[i]));
				String face = item.isNull("face") == true ? "" : item.getString("face").trim();
				String voice = item.isNull("MusicUrl") == true ? "" : item.getString("MusicUrl").trim();
				String name = item.isNull("nickname") == true ? item.getString("username").trim()
						: item.getString("nickname").trim();
				WeiboActivity.WeiboItem root = null;
				if (item.get("totid").getClass() == JSONObject.class) {
					JSONObject rootItem = item.getJSONObject("totid");
					if (!rootItem.isNull("image_list")) {
						JSONObject imageList = rootItem.getJSONObject("image_list");
						String image_url = imageList.getJSONObject(imageList.names().getString(0)).getString("image")
								.trim();
						String image_big_url = imageList.getJSONObject(imageList.names().getString(0)).getString(
								"image_big").trim();
						root = new WeiboActivity.WeiboItem(rootItem.getString("tid"),
								rootItem.getString("uid").trim(),  rootItem.isNull("face") ? "" : rootItem.getString("face").trim(),
								rootItem.getString("username"),
								rootItem.getString("dateline"), rootItem.getString("content"), rootItem
										.getString("raw_content"), image_url, image_big_url, rootItem
										.getString("from_string"), rootItem.getString("replys"), rootItem
										.getString("musicid"), rootItem.isNull("MusicUrl") ? "" : rootItem
										.getString("MusicUrl"), rootItem.isNull("mapUrl") ? "" : rootItem
										.getString("mapUrl").trim(), rootItem.isNull("latitude") ? "" : rootItem
										.getString("latitude").trim(), rootItem.isNull("longitude") ? "" : rootItem
										.getString("longitude").trim(), 
										rootItem.isNull("lktype") ? "" : rootItem.getString("lktype").trim(), 
										rootItem.isNull("lkdescription") ? "" : rootItem.getString("lkdescription").trim(),"",
										rootItem.has("timelong")?rootItem.get("timelong").toString():"");
					} else {
						root = new WeiboActivity.WeiboItem(rootItem.getString("tid"),
								rootItem.getString("uid").trim(),  rootItem.isNull("face") ? "" : rootItem.getString("face").trim(),
								rootItem.getString("username"),
								rootItem.getString("dateline"), rootItem.getString("content"), rootItem
										.getString("raw_content"), "", "", rootItem
										.getString("from_string"), rootItem.getString("replys"), rootItem
										.getString("musicid"), rootItem.isNull("MusicUrl") ? "" : rootItem
										.getString("MusicUrl"), rootItem.isNull("mapUrl") ? "" : rootItem
										.getString("mapUrl").trim(), rootItem.isNull("latitude") ? "" : rootItem
										.getString("latitude").trim(), rootItem.isNull("longitude") ? "" : rootItem
										.getString("longitude").trim(), 
										rootItem.isNull("lktype") ? "" : rootItem.getString("lktype").trim(), 
										rootItem.isNull("lkdescription") ? "" : rootItem.getString("lkdescription").trim(),"",
										rootItem.has("timelong")?rootItem.get("timelong").toString():"");
					}
				}
				newList.add(new ReplyItem(item.getString("tid").trim(), item.getString("roottid").trim(), item
						.getString("uid"), face, name, item.getString("dateline"), item.getString("content"),
						item.getString("raw_content"), root, voice,item.has("timelong")?item.get("timelong").toString():""));
				// One placeholder per new item keeps viewList the same length as the adapter list
				// it will be appended to. getView indexes both by position.
				viewList.add(new TextView(this));
			}
			// When topics is empty, newList is returned empty, and the caller then leaves the
			// adapter unchanged.
			return newList;
		}
		else
			return newList;
	}

	/**
	 * The at-me counterpart of parserReplyAdd: array order, optional to_topics, image_list as an
	 * array, and a placeholder view added for each item.
	 */
	private ArrayList<ReplyItem> parserAtmeAdd(String result, ArrayList<View> viewList) throws JSONException
	{
		JSONObject object = new JSONObject(result);
		JSONObject rst = object.getJSONObject("result");
		JSONArray topics = rst.getJSONArray("topics");
		ArrayList<ReplyItem> newList = new ArrayList<ReplyItem>();
		for (int i = 0; i < topics.length(); i++) {
			JSONObject item = topics.getJSONObject(i);
			String face = item.isNull("face") == true ? "" : item.getString("face").trim();
			String voice = item.isNull("MusicUrl") == true ? "" : item.getString("MusicUrl").trim();
			String name = item.isNull("nickname") == true ? item.getString("username").trim()
					: item.getString("nickname").trim();
			WeiboActivity.WeiboItem root = null;
			if (item.has("to_topics") && item.get("to_topics").getClass() == JSONObject.class) {
				JSONObject rootItem = item.getJSONObject("to_topics");
				if (!rootItem.isNull("image_list")) {
					JSONObject imageList = rootItem.getJSONArray("image_list").getJSONObject(0);
					String image_url = imageList.getString("image").trim();
					String image_big_url = imageList.getString("image_big").trim();
					root = new WeiboActivity.WeiboItem(rootItem.getString("tid"), rootItem.getString("uid").trim(),
							rootItem.isNull("face") ? "" : rootItem.getString("face").trim(),
							rootItem.getString("username"), rootItem.getString("dateline"), rootItem
									.getString("content"), rootItem.getString("raw_content"), image_url, image_big_url,
							rootItem.getString("from_string"), rootItem.getString("replys"),
							rootItem.getString("musicid"), rootItem.isNull("MusicUrl") ? "" : rootItem
									.getString("MusicUrl"), rootItem.isNull("mapUrl") ? "" : rootItem
									.getString("mapUrl").trim(), rootItem.isNull("latitude") ? "" : rootItem
									.getString("latitude").trim(), rootItem.isNull("longitude") ? "" : rootItem
									.getString("longitude").trim(), 
									rootItem.isNull("lktype") ? "" : rootItem.getString("lktype").trim(), 
									rootItem.isNull("lkdescription") ? "" : rootItem.getString("lkdescription").trim(),"",
									rootItem.has("timelong")?rootItem.get("timelong").toString():"");
				} else {
					root = new WeiboActivity.WeiboItem(rootItem.getString("tid"), rootItem.getString("uid").trim(),
							rootItem.isNull("face") ? "" : rootItem.getString("face").trim(),
							rootItem.getString("username"), rootItem.getString("dateline"), rootItem
									.getString("content"), rootItem.getString("raw_content"), "", "", rootItem
									.getString("from_string"), rootItem.getString("replys"), rootItem
									.getString("musicid"), rootItem.isNull("MusicUrl") ? "" : rootItem
									.getString("MusicUrl"), rootItem.isNull("mapUrl") ? "" : rootItem
									.getString("mapUrl").trim(), rootItem.isNull("latitude") ? "" : rootItem
									.getString("latitude").trim(), rootItem.isNull("longitude") ? "" : rootItem
									.getString("longitude").trim(), 
									rootItem.isNull("lktype") ? "" : rootItem.getString("lktype").trim(), 
									rootItem.isNull("lkdescription") ? "" : rootItem.getString("lkdescription").trim(),"",
									rootItem.has("timelong")?rootItem.get("timelong").toString():"");
				}
			}
			newList.add(new ReplyItem(item.getString("tid").trim(), item.getString("roottid").trim(), item.getString("uid"),
					face, name, item.getString("dateline"), item.getString("content"),item.getString("raw_content"), root, voice,item.has("timelong")?item.get("timelong").toString():""));
			viewList.add(new TextView(this));
		}
		return newList;

	}
	/**
	 * Loads page 1 for the current mode and replaces the adapter. Buttons that could start another
	 * load are disabled until onPostExecute runs.
	 */
	final class TaskLoadReplyOfUser extends AsyncTask<String, Void, String> {
		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			pbWeibo.setVisibility(View.VISIBLE);
			buttonRefresh.setEnabled(false);
			reply.setEnabled(false);
			atme.setEnabled(false);
		}
		@Override
		protected String doInBackground(String... params) {
			// The reply API gets page size 10 only. The at-me API gets page 1 and size 10.
			return USER_REPLY.equals(USER_MESSAGE)?Api.getReplyListOfUser(params[0], params[1], 10):Api.getWeiboAtMeList(params[0], params[1], 1, 10);
		}
		@Override
		protected void onPostExecute(String result) {
			// A fresh list and adapter are built, so every cached row view from the previous
			// adapter is discarded.
			ArrayList<ReplyItem> list = new ArrayList<ReplyItem>();
			try {
				if(USER_REPLY.equals(USER_MESSAGE))
					parserReplyJson(result, list);
				else
					parserAtMeJson(result, list);
				// A non-empty page stores the first item's TID for this user name, sets the
				// adapter and installs the scroll listener. An empty page still gets an empty
				// adapter, but no new listener.
				if (list.size() > 0) {
					LastVisitReplyByName.setLastTID(name, list.get(0).getTID());
					MmsPlayerActivity.INSTANCE.tickOfWeibo = Integer.MAX_VALUE - 1000;
					adapter = new ReplyOfUserAdapter(getLayoutInflater(), list);
					listWeibo.setAdapter(adapter);
					listWbScrollBottom(list);
				}
				else
					listWeibo.setAdapter(adapter = new ReplyOfUserAdapter(getLayoutInflater(), list));
			} catch (Exception e) {
				Toast.makeText(ReplyOfUserActivity.this, "您还没有新消息哦", Toast.LENGTH_SHORT).show();
				e.printStackTrace();
			}
			// The spinner and buttons are restored on both the success and failure paths.
			pbWeibo.setVisibility(View.GONE);
			buttonRefresh.setEnabled(true);
			reply.setEnabled(true);
			atme.setEnabled(true);
		}
	}
	
	/**
	 * Appends the next page, whose number was already incremented, to the current adapter. The
	 * footer button stays disabled while this runs, which also blocks scroll-end loads.
	 */
	final class TaskLoadReplyOfUserAdd extends AsyncTask<String, Void, String> {
		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			footProgressBar.setVisibility(View.VISIBLE);
			footButtonLoad.setVisibility(View.INVISIBLE);
			footButtonLoad.setEnabled(false);
			buttonRefresh.setEnabled(false);
			reply.setEnabled(false);
			atme.setEnabled(false);
		}
		@Override
		protected String doInBackground(String... params) {
			String result = "";
			// With an empty adapter the result is "", which fails to parse and shows the failure
			// toast.
			if (listWeibo.getAdapter().getCount() == 0)
				result = "";
			else {
				// The first item's TID, parsed as an int, is passed as max to the paged reply
				// call. The at-me call uses only page and size 10.
				int max = Integer.valueOf((adapter.getList().get(0)).getTID());
				result = USER_REPLY.equals(USER_MESSAGE)?Api.getReplyListOfUserWithPage(params[0], params[1], 10, page, max):Api.getWeiboAtMeList(params[0], params[1], page, 10);
			}
			return result;
		}
		@Override
		protected void onPostExecute(String result) {
			// These are the adapter's own lists, changed in place. The parsers add placeholder
			// views, and the new items are appended below.
			ArrayList<ReplyItem> list = adapter.getList();
			ArrayList<View> viewList = adapter.getViewList();
			try {
					ArrayList<ReplyItem> newList = new ArrayList<ReplyItem>();;
					if(USER_REPLY.equals(USER_MESSAGE))
						newList = parserReplyAdd(result, viewList);
					else
						newList = parserAtmeAdd(result, viewList);
					// New items are appended and the adapter notified together, and only when the
					// page had items.
					synchronized (list) {
						if (newList.size() > 0){
							list.addAll(newList);
							adapter.notifyDataSetChanged();
						}
					}
			} catch (Exception e) {
				Toast.makeText(ReplyOfUserActivity.this, "下载评论列表失败，请重试", Toast.LENGTH_SHORT).show();
				e.printStackTrace();
			}
			// The footer and mode buttons are re-enabled after both success and failure.
			footProgressBar.setVisibility(View.INVISIBLE);
			footButtonLoad.setVisibility(View.VISIBLE);
			footButtonLoad.setEnabled(true);
			buttonRefresh.setEnabled(true);
			reply.setEnabled(true);
			atme.setEnabled(true);
		}
	}
	
	/**
	 * Request code for opening a reply's root post. onActivityResult refreshes on it.
	 */
	static final int INTENT_REPLYS = 0;
	private ProgressBar footProgressBar;
	private Button footButtonLoad;
	private View footView;
	/**
	 * dataTotal and dataPageCount are written only by the first-page parsers. dataPageCount is the
	 * upper bound for page in both append triggers.
	 */
	private int dataTotal;
	private int dataPageCount;
	/**
	 * The row whose reply voice was started last. It is used to pause playback through that row's
	 * own buttons.
	 */
	private View playingView;//正在播放的语音

	/**
	 * Rows are cached per position in viewList instead of recycling convertView. Each row is
	 * inflated and wired once, the first time it is requested.
	 */
	public final class ReplyOfUserAdapter extends BaseAdapter {
		private LayoutInflater inflater;
		private ArrayList<ReplyItem> list;

		public ArrayList<ReplyItem> getList() {
			return list;
		}

		/**
		 * 每行对应的视图，尚未生成的行用TextView占位
		 */
		private ArrayList<View> viewList = new ArrayList<View>();
		/**
		 * Scratch holder for the last bitmap returned directly by the image loader, reused by each
		 * load in getView.
		 */
		Bitmap pic = null;

		public ArrayList<View> getViewList() {
			return viewList;
		}

		/**
		 * Starts with one TextView placeholder per item, so getView can tell unbuilt rows by their
		 * exact class.
		 */
		public ReplyOfUserAdapter(LayoutInflater inflater, ArrayList<ReplyItem> list) {
			this.inflater = inflater;
			this.list = list;
			for (int i = 0; i < list.size(); i++)
				viewList.add(new TextView(inflater.getContext()));
		}

		public int getCount() {
			return list.size();
		}

		public Object getItem(int position) {
			return list.get(position);
		}

		/**
		 * The id is just the position, and onItemClick uses the position to index the list.
		 */
		public long getItemId(int position) {
			return position;
		}

		public View getView(final int position, View convertView, ViewGroup parent) {
			final ReplyItem item = list.get(position);
			// convertView is ignored. The cached view for this position is returned whenever one
			// has been built.
			View view = viewList.get(position);
			// 只在占位视图时生成该行视图，之后一直复用
			if (view.getClass() == TextView.class) {
				view = inflater.inflate(R.layout.layout_reply_item, parent, false);
				viewList.set(position, view);
				final ImageView imageFace = (ImageView) view.findViewById(R.id.image_weibo_face);
				// Images come from the application-wide IMAGE_LOADER.
				App app = (App) getApplication();
				// When loadBitmap returns a bitmap it is shown at once below. The callback also
				// sets the image whenever it fires.
				pic = app.IMAGE_LOADER.loadBitmap(item.getImageFace(), new ImageCallback() {
					public void imageLoaded(Bitmap imageBitmap, String imageUrl) {
						imageFace.setImageBitmap(imageBitmap);
					}
				});
				if (pic != null)
					imageFace.setImageBitmap(pic);
				// Tapping the face opens that user's posts with their id, face and nickname.
				imageFace.setOnClickListener(new OnClickListener() {
					@Override
					public void onClick(View v) {
						Intent intent = new Intent(ReplyOfUserActivity.this, WeiboOfUserActivity.class);
						intent.putExtra("WEIBO_USER_ID", item.getUID());
						intent.putExtra("WEIBO_USER_FACE", item.getImageFace());
						intent.putExtra("WEIBO_USER_NICKNAME", item.getNickName());
						startActivity(intent);
					}
				});

				TextView nickname = (TextView) view.findViewById(R.id.text_weibo_nickname);
				nickname.setText(item.getNickName());
				TextView dateline = (TextView) view.findViewById(R.id.text_weibo_dateline);
				dateline.setText(item.getDateLine());
				TextView content = (TextView) view.findViewById(R.id.text_weibo_content);
				// The raw content is passed through replaceTextToFace before display.
				content.setText(PublicDate.replaceTextToFace(ReplyOfUserActivity.this, item.getRawContent()));
				// This final copy of the row lets the voice click record which row is playing.
				final View lastView = view;
				// The reply-voice controls are wired only when the reply has a voice URL.
				if (!TextUtils.isEmpty(item.getmVoice())) {
					final Button replyPlaying = (Button) view.findViewById(R.id.button_weibo_reply_sound_play_start);
					final Button replyPause = (Button) view.findViewById(R.id.button_weibo_reply_sound_play_stop);
					replyPlaying.setVisibility(View.VISIBLE);
					// Both buttons show the duration followed by a closing quote mark, for example
					// "12”".
					replyPlaying.setText(item.getmTimeLong() + "”");
					replyPause.setText(item.getmTimeLong() + "”");
					replyPlaying.setOnClickListener(new OnClickListener() {
						@Override
						public void onClick(View v) {
							// If another row's voice is playing, it is paused through that row's
							// buttons so their state resets before this row takes over the shared
							// mediaPlayer.
							if (null!= playingView) {
								Button btPlaying = (Button) playingView.findViewById(R.id.button_weibo_reply_sound_play_start);
								Button btPause = (Button) playingView.findViewById(R.id.button_weibo_reply_sound_play_stop);
								if (null!= mediaPlayer && mediaPlayer.isPlaying())
									MyMediaPlayer.pauseVoice(mediaPlayer, btPlaying, btPause);
							}
							playingView = lastView;
							// Both buttons and the shared player are handed to downloadRoadVoice,
							// which handles fetching and playback from here.
							VoiceFileUtil.downloadRoadVoice(item.getmVoice(), replyPlaying, replyPause,
									ReplyOfUserActivity.this, mediaPlayer);
						}
					});
					replyPause.setOnClickListener(new OnClickListener() {
						@Override
						public void onClick(View v) {
							if (null != mediaPlayer)
								MyMediaPlayer.pauseVoice(mediaPlayer, replyPlaying, replyPause);
						}
					});
				}
				// Rows with a root post show it in frame1. frame2 appears only once a map or
				// picture image is available.
				if (item.getRoot() != null) {
					final LinearLayout frame1 = (LinearLayout) view.findViewById(R.id.layout_replay_item_image_frame_1);
					final LinearLayout frame2 = (LinearLayout) view.findViewById(R.id.layout_replay_item_image_frame_2);
					frame1.setVisibility(View.VISIBLE);
					TextView rootContent = (TextView) view.findViewById(R.id.text_weibo_root_nickname_and_content);
					String tempContent = item.getRoot().getRawContent();
					// Everything from the location-link marker onward is dropped, whether it is
					// written with a full-width or an ASCII colon. Root content "road busy"
					// followed by the marker and its query shows as "road busy". Without a marker
					// the whole raw content is kept.
					int tempContentIndex = tempContent.indexOf("位置：http://t.radio.example/index.php?mod=plugin&plugin=map:map&q=");
					String finalContent;
					if(-1 != tempContentIndex){
						finalContent = tempContent.substring(0, tempContentIndex);
					}else
					{
						tempContentIndex = tempContent.indexOf("位置:http://t.radio.example/index.php?mod=plugin&plugin=map:map&q=");
						if(-1 != tempContentIndex)
							finalContent = tempContent.substring(0, tempContentIndex);
						else
							finalContent = item.getRoot().getRawContent();
					}
					rootContent.setText(PublicDate.replaceTextToFace(ReplyOfUserActivity.this,  
							String.format("%s : %s", item.getRoot().getNickName(), finalContent)));
					final ImageView imageMap = (ImageView) view.findViewById(R.id.image_weibo_root_map_pic);
					// The map image and its tap-to-open handler exist only when the root's map URL
					// is not blank.
					if (item.getRoot().getMapUrl().trim().length() > 0) {
						pic = app.IMAGE_LOADER.loadBitmap(item.getRoot().getMapUrl(), new ImageCallback() {
							public void imageLoaded(Bitmap imageBitmap, String imageUrl) {
								imageMap.setImageBitmap(imageBitmap);
								imageMap.setVisibility(View.VISIBLE);
								frame2.setVisibility(View.VISIBLE);
							}
						});
						if (pic != null) {
							imageMap.setImageBitmap(pic);
							imageMap.setVisibility(View.VISIBLE);
							frame2.setVisibility(View.VISIBLE);
						}
						imageMap.setOnClickListener(new OnClickListener() {
							@Override
							public void onClick(View v) {
								Intent intent = new Intent(ReplyOfUserActivity.this, TrafficMapSingleActivity.class);
								intent.putExtra("WEIBO_ITEM", item.getRoot());
								startActivity(intent);
							}
						});
					}
					final ImageView imageRootPic = (ImageView) view.findViewById(R.id.image_weibo_root_pic);
					// The tap handler opening the large picture is attached only once a bitmap is
					// available, either returned directly or delivered by the callback.
					pic = app.IMAGE_LOADER.loadBitmap(item.getRoot().getImage(), new ImageCallback() {
						public void imageLoaded(Bitmap imageBitmap, String imageUrl) {
							imageRootPic.setImageBitmap(imageBitmap);
							imageRootPic.setVisibility(View.VISIBLE);
							frame2.setVisibility(View.VISIBLE);
							imageRootPic.setOnClickListener(new OnClickListener() {
								@Override
								public void onClick(View v) {
									Intent intent = new Intent(ReplyOfUserActivity.this, BigPicActivity.class);
									intent.putExtra("WEIBO_IMAGE_URL", item.getRoot().getImageBig());
									intent.putExtra("WEIBO_IMAGE_URL_SMALL", item.getRoot().getImage());
									startActivity(intent);
								}
							});
						}
					});
					if (pic != null) {
						imageRootPic.setImageBitmap(pic);
						imageRootPic.setVisibility(View.VISIBLE);
						frame2.setVisibility(View.VISIBLE);
						imageRootPic.setOnClickListener(new OnClickListener() {
							@Override
							public void onClick(View v) {
								Intent intent = new Intent(ReplyOfUserActivity.this, BigPicActivity.class);
								intent.putExtra("WEIBO_IMAGE_URL", item.getRoot().getImageBig());
								intent.putExtra("WEIBO_IMAGE_URL_SMALL", item.getRoot().getImage());
								startActivity(intent);
							}
						});
					}
					// Root-post sound uses WeiboActivity.TaskPlaySound through the activity-wide
					// playTask, separate from the reply-voice mediaPlayer.
					final Button playStart = (Button) view.findViewById(R.id.button_weibo_root_sound_play_start);
					final Button playStop = (Button) view.findViewById(R.id.button_weibo_root_sound_play_stop);
					playStart.setText(item.getRoot().getmTimeLong() + "”");
					playStop.setText(item.getRoot().getmTimeLong() + "”");
					playStart.setOnTouchListener(new OnTouchListener() {
						public boolean onTouch(View v, MotionEvent event) {
							switch (event.getAction()) {
								case MotionEvent.ACTION_DOWN:
									v.setBackgroundResource(R.drawable.image_button_weibo_sound_play_start_hd);
									break;
								case MotionEvent.ACTION_UP:
									v.setBackgroundResource(R.drawable.image_button_weibo_sound_play_start);
									break;
								case MotionEvent.ACTION_CANCEL:
									v.setBackgroundResource(R.drawable.image_button_weibo_sound_play_start);
									break;
							}
							return false;
						}
					});
					playStop.setOnTouchListener(new OnTouchListener() {
						public boolean onTouch(View v, MotionEvent event) {
							switch (event.getAction()) {
								case MotionEvent.ACTION_DOWN:
									// While playTask is still loading, the stop button keeps the
									// loading artwork in both pressed and normal states.
									if (playTask != null && playTask.isLoading())
										v.setBackgroundResource(R.drawable.image_button_weibo_sound_play_load_hd);
									else
										v.setBackgroundResource(R.drawable.image_button_weibo_sound_play_stop_hd);
									break;
								case MotionEvent.ACTION_UP:
									if (playTask != null && playTask.isLoading())
										v.setBackgroundResource(R.drawable.image_button_weibo_sound_play_load);
									else
										v.setBackgroundResource(R.drawable.image_button_weibo_sound_play_stop);
									break;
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
					playStart.setOnClickListener(new OnClickListener() {
						public void onClick(View v) {
							// Root sound will not start while the main broadcast player is
							// playing. A toast asks the user to stop it first.
							if (MmsPlayerActivity.INSTANCE.player.isPlaying())
								Toast.makeText(ReplyOfUserActivity.this, "播放语音前，请先停止音频广播", Toast.LENGTH_SHORT).show();
							else {
								// Any running root sound, possibly from another row, is stopped
								// first, so at most one plays.
								if (playTask != null) {
									playTask.stop();
									playTask = null;
								}
								playTask = new WeiboActivity.TaskPlaySound(ReplyOfUserActivity.this, item.getRoot().getMusicUrl(), playStart, playStop);
								playTask.execute();
								// The stop button is shown with the loading artwork until the task
								// changes it.
								playStart.setVisibility(View.GONE);
								playStop.setVisibility(View.VISIBLE);
								playStop.setBackgroundResource(R.drawable.image_button_weibo_sound_play_load);
							}
						}
					});
					// Stopping clears playTask and restores the start button.
					playStop.setOnClickListener(new OnClickListener() {
						public void onClick(View v) {
							if (playTask != null) {
								playTask.stop();
								playTask = null;
							}
							playStart.setVisibility(View.VISIBLE);
							playStop.setVisibility(View.GONE);
						}
					});
					// Both sound buttons start hidden. The start button is shown only when the
					// root's music id is not "0", compared case-insensitively.
					playStart.setVisibility(View.GONE);
					playStop.setVisibility(View.GONE);
					if (!item.getRoot().getMusicID().equalsIgnoreCase("0")) {
						playStart.setVisibility(View.VISIBLE);
						playStop.setVisibility(View.GONE);
					}
					TextView rootFrom = (TextView) view.findViewById(R.id.text_weibo_root_from_string);
					rootFrom.setText(item.getRoot().getFromString());
					// The delete label is always hidden in this list.
					view.findViewById(R.id.text_weibo_root_delete).setVisibility(View.GONE);
				} else {
					// Without a root post, the quoted-content and source lines are hidden.
					view.findViewById(R.id.text_weibo_root_nickname_and_content).setVisibility(View.GONE);
					view.findViewById(R.id.text_weibo_root_from_string).setVisibility(View.GONE);
				}
			}
			// Returns the cached row, which was built here on the first call for this position.
			return view;
		}
	}
}
