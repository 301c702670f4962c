/*
 * Shows a paged list of posts that mention the signed-in user, fetched as JSON through Api and
 * drawn by the inner WeiboAtMeAdapter. onCreate reads the credentials of MmsPlayerActivity's
 * online user and then calls onClick(buttonRefresh), which runs TaskLoadAtMeWeibo to fetch the
 * first page and install a fresh adapter. The footer button advances page and runs
 * TaskLoadWeiboAtMeAdd, which parses the next page and appends it to the adapter's list. The
 * fields page, dataPageCount, adapter, playTask, mediaPlayer and playingView are shared by the
 * activity, its tasks and the row listeners. Item clicks open WeiboDetailsActivity, and a
 * RESULT_OK return from a reply screen reloads the list.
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
import com.fm1039.assistant.zb.engin.MyMediaPlayer;
import com.fm1039.assistant.zb.engin.PublicDate;
import com.fm1039.assistant.zb.util.VoiceFileUtil;
import com.bramelia.MmsPlayerActivity;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Activity that acts as its own touch, click and item-click listener; onClick is also called
 * directly to run the back and refresh actions.
 */
public final class WeiboAtMeActivity extends Activity implements OnClickListener, OnTouchListener, OnItemClickListener{
	private Button buttonBack;
	Button buttonRefresh;
	ProgressBar pbWeibo;
	ListView listWeibo;
	
	WeiboAtMeAdapter adapter;
	private View footView;
	private ProgressBar footProgressBar;
	private Button footButtonLoad;
	
	/**
	 * Both are set only by parseReplies from the first page's "total" and "page_count"; the footer
	 * button compares page against dataPageCount.
	 */
	private int dataTotal;
	private int dataPageCount;
	/**
	 * 1-based page number: reset to 1 on refresh, raised before each append load and lowered again
	 * if that load fails.
	 */
	private int page = 1;
	/**
	 * Credentials passed as the two params of both load tasks; pass holds the digest built by
	 * Security.toMD5.
	 */
	private String name = "";
	private String pass = "";
	/**
	 * Sound task for a quoted root post, at most one at a time: starting another stops this one,
	 * and onPause stops it.
	 */
	private WeiboActivity.TaskPlaySound playTask = null;
	
	/**
	 * Request code for the details screen; only this code with RESULT_OK triggers a reload in
	 * onActivityResult.
	 */
	static final int INTENT_REPLYS = 0;
	/**
	 * One player shared by every reply voice button in the list; released in onDestroy.
	 */
	private MediaPlayer mediaPlayer = new MediaPlayer();
	/**
	 * Row whose reply voice was started last, so starting another row can pause the first row's
	 * playback.
	 */
	private View playingView;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.at_me);
		// Without a running MmsPlayerActivity there is no online user to read, so the screen shows
		// a toast that the user has left the app and finishes. All view setup is in the else
		// branch because finish() does not return early.
		if(MmsPlayerActivity.INSTANCE == null){
			Toast.makeText(getApplicationContext(), "您已退出应用！", Toast.LENGTH_SHORT).show();
			finish();
		}else{
			name = MmsPlayerActivity.ONLINE_USER.getUsername();
			pass = Security.toMD5(MmsPlayerActivity.ONLINE_USER.getUsername(), MmsPlayerActivity.ONLINE_USER.getPassword(), MmsPlayerActivity.IS_WEIBO_USER);
			
			buttonBack = (Button)findViewById(R.id.button_back);
			buttonRefresh = (Button)findViewById(R.id.button_refresh);
			listWeibo = (ListView)findViewById(R.id.list_weibo);
			listWeibo.setOnItemClickListener(this);
			pbWeibo = (ProgressBar)findViewById(R.id.pb_weibo);
			// Inflated with the list as parent for layout params but not attached; it is added as
			// a footer below.
			footView = getLayoutInflater().inflate(R.layout.weibo_foot, listWeibo, false);
			footProgressBar = (ProgressBar)footView.findViewById(R.id.pb_weibo_foot_load);
			footButtonLoad = (Button)footView.findViewById(R.id.button_weibo_foot_load);
			footButtonLoad.setOnClickListener(new OnClickListener() {
				
				@Override
				public void onClick(View view) {
					int last = (int)Math.ceil(( (dataTotal*1.0)/dataPageCount ));
					// Loads only while pages remain: with page 3 and page_count 3 the toast
					// reports there is nothing more. page is raised before execute because
					// doInBackground reads the field.
					if(page < dataPageCount){
						page++;
						new TaskLoadWeiboAtMeAdd().execute(name,pass);	
					}else{
						Toast.makeText(WeiboAtMeActivity.this, "没了，就这些了", Toast.LENGTH_SHORT).show();
					}
				}
			});
			// Footer added before any adapter is set, with isSelectable false so it never reaches
			// onItemClick.
			listWeibo.addFooterView(footView, null, false);
			buttonBack.setOnTouchListener(this);
			buttonRefresh.setOnTouchListener(this);
			
			// Direct call that starts the first load of page 1.
			onClick(buttonRefresh);
			
			Button atme = (Button) findViewById(R.id.bt_message_user_atme);
			atme.setOnClickListener(new OnClickListener() {
				
				@Override
				public void onClick(View v) {
					
				}
			});
			
			
		}
	}
	
	/**
	 * Swaps each button's pressed and normal backgrounds; returning false leaves the event
	 * unconsumed so normal click handling still runs.
	 */
	@Override
	public boolean onTouch(View v, MotionEvent event) {
		switch(v.getId())
		{
		case R.id.button_back:
			switch(event.getAction())
			{
			case MotionEvent.ACTION_DOWN:
				
				v.setBackgroundResource(R.drawable.image_button_back_hd);
				break;
			case MotionEvent.ACTION_CANCEL:
			case MotionEvent.ACTION_UP:
				
				v.setBackgroundResource(R.drawable.image_button_back);
				break;
			}
			break;
		case R.id.button_refresh:
			switch(event.getAction())
			{
			case MotionEvent.ACTION_DOWN:
			
				v.setBackgroundResource(R.drawable.image_button_refresh_rect_hd);
				break;
			case MotionEvent.ACTION_CANCEL:
			case MotionEvent.ACTION_UP:
				
				v.setBackgroundResource(R.drawable.image_button_refresh_rect);
				break;
			}
			break;
		}
		return false;
	}
	
	@Override
	public void onClick(View v) {
		// Shared action handler, also called from onCreate, onKeyDown and onActivityResult with
		// the button views.
		switch(v.getId())
		{
		case R.id.button_back:
			finish();
			break;
		case R.id.button_refresh:
			
			// A refresh always restarts at page 1, so the footer's later loads count from the new
			// first page.
			page = 1;
			new TaskLoadAtMeWeibo().execute(name,pass);
			break;
		}
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// The search key is swallowed; back goes through onClick(buttonBack), which finishes the
		// activity.
		if(keyCode == KeyEvent.KEYCODE_SEARCH)
		{
			return true;
		}
		else if(keyCode == KeyEvent.KEYCODE_BACK)
		{
			onClick(buttonBack);
			return true;
		}
		else
		{
			return super.onKeyDown(keyCode, event);
		}
	}
	
	@Override
	protected void onResume() {
		super.onResume();
		StatService.onResume(this);
		// A new thread on each resume calls Api.resetWeiboCount for the "at_new" counter without
		// blocking the UI thread.
		new Thread() {
			@Override
			public void run() {
				Api.resetWeiboCount(MmsPlayerActivity.ONLINE_USER, MmsPlayerActivity.ONLINE_USER.getUid(), "at_new");
			}
		}.start();
	}
	
	@Override
	protected void onPause() {
		super.onPause();
		StatService.onPause(this);
		// Stops root-post sound when the screen leaves the foreground; the reply voice player is
		// left to onDestroy.
		if(playTask != null)
		{
			playTask.stop();
			playTask = null;
		}
	}
	
	@Override
	protected void onDestroy() {
		super.onDestroy();
		// After release the shared player cannot be used again, so it must happen only when the
		// activity is gone.
		mediaPlayer.release();
	}
	
	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		// position indexes the adapter list directly; the footer is not selectable, so it never
		// arrives here.
		WeiboDetailsActivity.ReplyItem item = adapter.getList().get(position);
		// A reply with no quoted root is turned into a WeiboItem from its own fields, with blank
		// image, map and location fields, and opened without a result. A reply with a root passes
		// its TID, the root and the nickname and waits for a result, so that RESULT_OK can reload
		// the list.
		if (item.getRoot() == null) {
			Intent intent = new Intent(WeiboAtMeActivity.this, WeiboDetailsActivity.class);
			Bundle b = new Bundle();
			b.putParcelable("WEIBO_ITEM", new WeiboActivity.WeiboItem(item.getTID(), item.getUID(), item.getImageFace(), 
					item.getNickName(), item.getDateLine(), item.getContent(), item.getRawContent(), 
					"", "", "", "", "", "", "", "", "", "", "", "", item.getmTimeLong()));
			intent.putExtras(b);
			startActivity(intent);
		}
		else
		{
			Intent intent = new Intent(WeiboAtMeActivity.this, WeiboDetailsActivity.class);
			intent.putExtra("TID", item.getTID());
			intent.putExtra("WEIBO_ITEM", item.getRoot());
			intent.putExtra("NICKNAME", item.getNickName());
			
			startActivityForResult(intent, INTENT_REPLYS);
		}
	}
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		if (requestCode == INTENT_REPLYS && resultCode == RESULT_OK)
		{
			onClick(buttonRefresh);
		}
	}
	
	/**
	 * Parses one appended page into new ReplyItems the same way parseReplies does, but leaves
	 * dataTotal and dataPageCount untouched and trims the image URLs. For each item it also adds a
	 * placeholder TextView to vl, keeping the adapter's view list the same length as its item
	 * list. A JSONException goes to the caller.
	 */
	private ArrayList<WeiboDetailsActivity.ReplyItem> atmeAdd(String r, ArrayList<View> vl) throws JSONException {
		JSONObject jo = new JSONObject(r);
		JSONObject result = jo.getJSONObject("result");
		JSONArray topics = result.getJSONArray("topics");
		ArrayList<WeiboDetailsActivity.ReplyItem> nl = new ArrayList<WeiboDetailsActivity.ReplyItem>();
		for(int i = 0; i < topics.length(); i++) {
			JSONObject temp = topics.getJSONObject(i);
			// A null face or MusicUrl becomes ""; a null nickname falls back to the trimmed
			// username.
			String imageFace = temp.isNull("face") ? "" : temp.getString("face").trim();
			String musicUrl = temp.isNull("MusicUrl") ? "" : temp.getString("MusicUrl").trim();
			String nickname = temp.isNull("nickname") ? temp.getString("username").trim() : temp.getString("nickname").trim();
			WeiboActivity.WeiboItem root = null;
			// to_topics counts as a quoted root only when its value is exactly a JSONObject; any
			// other value leaves root null.
			if (temp.has("to_topics") && temp.get("to_topics").getClass() == JSONObject.class) {
				JSONObject toTopic = temp.getJSONObject("to_topics");
				// Only the first entry of image_list supplies the small and big image URLs.
				if (!toTopic.isNull("image_list")) {
					JSONObject image = toTopic.getJSONArray("image_list").getJSONObject(0);
					String imageUrl = image.getString("image").trim();
					String imageBigUrl = image.getString("image_big").trim();
					root = new WeiboActivity.WeiboItem(
							toTopic.getString("tid"),
							toTopic.getString("uid").trim(),
							toTopic.isNull("face") ? "" : toTopic.getString("face").trim(),
							toTopic.getString("username"),
							toTopic.getString("dateline"),
							toTopic.getString("content"),
							toTopic.getString("raw_content"),
							imageUrl,
							imageBigUrl,
							toTopic.getString("from_string"),
							toTopic.getString("replys"),
							toTopic.getString("musicid"),
							toTopic.isNull("MusicUrl") ? "" : toTopic.getString("MusicUrl"),
							toTopic.isNull("mapUrl") ? "" : toTopic.getString("mapUrl").trim(),
							toTopic.isNull("latitude") ? "" : toTopic.getString("latitude").trim(),
							toTopic.isNull("longitude") ? "" : toTopic.getString("longitude").trim(),
							toTopic.isNull("lktype") ? "" : toTopic.getString("lktype").trim(),
							toTopic.isNull("lkdescription") ? "" : toTopic.getString("lkdescription").trim()
							,""
							,toTopic.has("timelong") ?toTopic.get("timelong").toString() : ""
							);
				}
				else
				{
					// Without an image list both image URLs are blank; every other field is read
					// as in the branch above.
					root = new WeiboActivity.WeiboItem(
							toTopic.getString("tid"),
							toTopic.getString("uid").trim(),
							toTopic.isNull("face") ? "" : toTopic.getString("face").trim(),
							toTopic.getString("username"),
							toTopic.getString("dateline"),
							toTopic.getString("content"),
							toTopic.getString("raw_content"),
							"",
							"",
							toTopic.getString("from_string"),
							toTopic.getString("replys"),
							toTopic.getString("musicid"),
							toTopic.isNull("MusicUrl") ? "" : toTopic.getString("MusicUrl"),
							toTopic.isNull("mapUrl") ? "" : toTopic.getString("mapUrl").trim(),
							toTopic.isNull("latitude") ? "" : toTopic.getString("latitude").trim(),
							toTopic.isNull("longitude") ? "" : toTopic.getString("longitude").trim(),
							toTopic.isNull("lktype") ? "" : toTopic.getString("lktype").trim(),
							toTopic.isNull("lkdescription") ? "" : toTopic.getString("lkdescription").trim()
							,""
							,toTopic.has("timelong") ?toTopic.get("timelong").toString() : ""
							);
				}
			}
			// tid and roottid are trimmed, uid is not; timelong becomes "" when absent.
			nl.add(new WeiboDetailsActivity.ReplyItem(temp.getString("tid").trim(), 
					temp.getString("roottid").trim(), 
					temp.getString("uid"), 
					imageFace, 
					nickname, 
					temp.getString("dateline"), 
					temp.getString("content"), 
					temp.getString("raw_content"), 
					root,
					musicUrl
					,temp.has("timelong") ?temp.get("timelong").toString() : ""
					));
			// Placeholder that the adapter's getView later swaps for a built row.
			vl.add(new TextView(this));
		}
		return nl;
	}
	
	/**
	 * Adapter that keeps one view per position in viewList instead of recycling convertView. An
	 * entry that is exactly a TextView is a placeholder; getView replaces it once with a built row
	 * and returns that same row from then on.
	 */
	public final class WeiboAtMeAdapter extends BaseAdapter {
		private LayoutInflater inflater;
		private ArrayList<WeiboDetailsActivity.ReplyItem> list;
		private ArrayList<View> viewList = new ArrayList<View>();
		/**
		 * Holds the latest immediate result of loadBitmap and is overwritten by each image
		 * request.
		 */
		Bitmap pic = null;

		public WeiboAtMeAdapter(LayoutInflater inflater, ArrayList<WeiboDetailsActivity.ReplyItem> list) {
			this.inflater = inflater;
			this.list = list;
			// One placeholder per item in the starting list, so viewList.get(position) is valid
			// for each position.
			for (int i = 0; i < this.list.size(); i++) {
				viewList.add(new TextView(this.inflater.getContext()));
			}
		}

		public ArrayList<WeiboDetailsActivity.ReplyItem> getList() {
			return list;
		}

		/**
		 * Exposed so TaskLoadWeiboAtMeAdd can add placeholders in step with new items.
		 */
		public ArrayList<View> getViewList() {
			return viewList;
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
			// Item ids are just positions.
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			final WeiboDetailsActivity.ReplyItem item = list.get(position);
			// convertView is ignored; the view cached for this position is used instead.
			View view = viewList.get(position);
			// Exact class test: only a placeholder is a plain TextView, so a row that is already
			// built is returned unchanged.
			if (view.getClass() == TextView.class)
			{
				
				view = inflater.inflate(R.layout.layout_reply_item, parent, false);
				viewList.set(position, view);
				
				final ImageView imageFace = (ImageView)view.findViewById(R.id.image_weibo_face);
				App application = ((App)getApplication());
				// A non-null return is shown at once, and the callback sets the image when it
				// fires, so either path fills the face.
				pic = application.IMAGE_LOADER.loadBitmap(item.getImageFace(), new ImageCallback() {
					@Override
					public void imageLoaded(Bitmap imageBitmap, String imageUrl) {
						imageFace.setImageBitmap(imageBitmap);
					}
				});
				if (pic != null) {
					imageFace.setImageBitmap(pic);
				}
				// Tapping the face opens that user's post list with their uid, face URL and
				// nickname.
				imageFace.setOnClickListener(new OnClickListener() {
					@Override
					public void onClick(View v) {
						Intent intent = new Intent(WeiboAtMeActivity.this, WeiboOfUserActivity.class);
						intent.putExtra("WEIBO_USER_ID", item.getUID());
						intent.putExtra("WEIBO_USER_FACE", item.getImageFace());
						intent.putExtra("WEIBO_USER_NICKNAME", item.getNickName());
						startActivity(intent);
					}
				});
				TextView nickname = (TextView)view.findViewById(R.id.text_weibo_nickname);
				nickname.setText(item.getNickName());
				TextView dateline = (TextView)view.findViewById(R.id.text_weibo_dateline);
				dateline.setText(item.getDateLine());
				TextView content = (TextView)view.findViewById(R.id.text_weibo_content);
				content.setText(PublicDate.replaceTextToFace(WeiboAtMeActivity.this , item.getRawContent()));
				
				// Captured so the play click can record this row as playingView.
				final View lastView =view;
    			// Reply voice controls are set up only when the item has a voice URL; both buttons
    			// show the duration followed by a closing quote mark.
    			if (!TextUtils.isEmpty(item.getmVoice())) {
        			final Button replyPlaying=(Button) view.findViewById(R.id.button_weibo_reply_sound_play_start);
        			final Button replyPause=(Button) view.findViewById(R.id.button_weibo_reply_sound_play_stop);
        			replyPlaying.setVisibility(View.VISIBLE);
        			replyPlaying.setText(item.getmTimeLong()+"”");
        			replyPause.setText(item.getmTimeLong()+"”");
        			replyPlaying.setOnClickListener(new OnClickListener() {
        				
        				@Override
        				public void onClick(View v) {
        					// Before playing, pauses the shared player through the previous row's
        					// buttons if it is playing, then records this row and hands the URL,
        					// buttons and shared player to VoiceFileUtil.
        					if (playingView!=null) {
    							final Button btnPlaying=(Button) playingView.findViewById(R.id.button_weibo_reply_sound_play_start);
                    			final Button btnPause=(Button) playingView.findViewById(R.id.button_weibo_reply_sound_play_stop);
        						if (mediaPlayer!=null&&mediaPlayer.isPlaying()) {
            						MyMediaPlayer.pauseVoice(mediaPlayer,btnPlaying,btnPause);	
            					}
    						}
        					playingView = lastView;
        					VoiceFileUtil.downloadRoadVoice(item.getmVoice(), replyPlaying, replyPause, WeiboAtMeActivity.this, mediaPlayer);
        				}
        			});
        			
        			replyPause.setOnClickListener(new OnClickListener() {
        				
        				@Override
        				public void onClick(View v) {
        					if (mediaPlayer!=null) {
        						MyMediaPlayer.pauseVoice(mediaPlayer,replyPlaying,replyPause);	
        					}	
        				}
        			});
        			}
				
				// Rows with a quoted root show frame1 and the text "nickname : content".
				if (item.getRoot() != null)
				{
					LinearLayout frame1 = (LinearLayout)view.findViewById(R.id.layout_replay_item_image_frame_1);
					final LinearLayout frame2 = (LinearLayout)view.findViewById(R.id.layout_replay_item_image_frame_2);
					frame1.setVisibility(View.VISIBLE);
					TextView rootNicknameAndContent = (TextView)view.findViewById(R.id.text_weibo_root_nickname_and_content);
					String temp = item.getRoot().getRawContent();
					// Root content is cut before a location marker, tried first with a full-width
					// colon and then an ASCII colon, so a post written as some text followed by
					// the marker and map link shows only that text; with neither marker the whole
					// raw content is used.
					int iIndexMap = temp.indexOf("位置：http://t.weibo-site.example/index.php?mod=plugin&plugin=map:map&q=");
					String tempRst = "";
					if (iIndexMap != -1) {
						tempRst = temp.substring(0, iIndexMap);
					}
					else {
						iIndexMap = temp.indexOf("位置:http://t.weibo-site.example/index.php?mod=plugin&plugin=map:map&q=");
						if (iIndexMap != -1) {
							tempRst = temp.substring(0, iIndexMap);
						}
						else {
							tempRst = item.getRoot().getRawContent();
						}
					}
					rootNicknameAndContent.setText(PublicDate.replaceTextToFace(WeiboAtMeActivity.this, String.format("%s : %s", item.getRoot().getNickName(), tempRst)));
					
					final ImageView imageMap = (ImageView)view.findViewById(R.id.image_weibo_root_map_pic);
					// The map is requested only for a non-blank map URL; the map image and frame2
					// become visible only once a bitmap is available, either at once or in the
					// callback.
					if (item.getRoot().getMapUrl().trim().length() > 0)
					{
						pic = application.IMAGE_LOADER.loadBitmap(item.getRoot().getMapUrl(), new ImageCallback() {
							@Override
							public void imageLoaded(Bitmap imageBitmap, String imageUrl) {
								imageMap.setImageBitmap(imageBitmap);
								imageMap.setVisibility(View.VISIBLE);
								frame2.setVisibility(View.VISIBLE);
							}
						});
						if (pic != null)
						{
							imageMap.setImageBitmap(pic);
							imageMap.setVisibility(View.VISIBLE);
							frame2.setVisibility(View.VISIBLE);
						}
						// Tapping the map opens the single-map screen with the root item.
						imageMap.setOnClickListener(new OnClickListener() {
							@Override
							public void onClick(View v) {
								
								Intent intent = new Intent(WeiboAtMeActivity.this,TrafficMapSingleActivity.class);
								intent.putExtra("WEIBO_ITEM",item.getRoot());
								startActivity(intent);
							}
						});
					}
					
					// The big-picture click listener is attached only when a bitmap exists, either
					// at once or in the callback, and it passes both the big and small URLs.
					final ImageView imageRootPic = (ImageView)view.findViewById(R.id.image_weibo_root_pic);
					pic = application.IMAGE_LOADER.loadBitmap(item.getRoot().getImage(), new ImageCallback() {
						@Override
						public void imageLoaded(Bitmap imageBitmap, String imageUrl) {
							imageRootPic.setImageBitmap(imageBitmap);							
							imageRootPic.setVisibility(View.VISIBLE);
							frame2.setVisibility(View.VISIBLE);
							
							imageRootPic.setOnClickListener(new OnClickListener() {
								
								@Override
								public void onClick(View v) {
									Intent intent = new Intent(WeiboAtMeActivity.this, BigPicActivity.class);
									intent.putExtra("WEIBO_IMAGE_URL", item.getRoot().getImageBig());
									intent.putExtra("WEIBO_IMAGE_URL_SMALL", item.getRoot().getImage());
									startActivity(intent);
								}
							});
						}
					});
					if (pic != null)
					{
						imageRootPic.setImageBitmap(pic);
						imageRootPic.setVisibility(View.VISIBLE);
						frame2.setVisibility(View.VISIBLE);
						imageRootPic.setOnClickListener(new OnClickListener() {
							
							@Override
							public void onClick(View v) {
								Intent intent = new Intent(WeiboAtMeActivity.this, BigPicActivity.class);
								intent.putExtra("WEIBO_IMAGE_URL", item.getRoot().getImageBig());
								intent.putExtra("WEIBO_IMAGE_URL_SMALL", item.getRoot().getImage());
								startActivity(intent);
							}
						});	
					}
					final Button playStart = (Button)view.findViewById(R.id.button_weibo_root_sound_play_start);
					final Button playStop = (Button)view.findViewById(R.id.button_weibo_root_sound_play_stop);
					playStart.setText(item.getRoot().getmTimeLong() +"”");
					playStop.setText(item.getRoot().getmTimeLong()+"”");
					// Press feedback only; returning false lets the click listener below still
					// fire.
					playStart.setOnTouchListener(new OnTouchListener() {
						@Override
						public boolean onTouch(View v, MotionEvent event) {
							switch(event.getAction())
							{
							case MotionEvent.ACTION_DOWN:
								
								v.setBackgroundResource(R.drawable.image_button_weibo_sound_play_start_hd);
								break;
							case MotionEvent.ACTION_CANCEL:
							case MotionEvent.ACTION_UP:
								
								v.setBackgroundResource(R.drawable.image_button_weibo_sound_play_start);
								break;
							}
							return false;
						}
					});
					playStop.setOnTouchListener(new OnTouchListener() {
						@Override
						public boolean onTouch(View v, MotionEvent event) {
							switch(event.getAction())
							{
							case MotionEvent.ACTION_DOWN:
								
								// While playTask is still loading, the stop button uses the
								// loading art instead of the stop art.
								if (playTask != null && playTask.isLoading()) {
									v.setBackgroundResource(R.drawable.image_button_weibo_sound_play_load_hd);
								}
								else
								{
									v.setBackgroundResource(R.drawable.image_button_weibo_sound_play_stop_hd);
								}
								break;
							case MotionEvent.ACTION_CANCEL:
							case MotionEvent.ACTION_UP:
								
								if (playTask != null && playTask.isLoading()) {
									v.setBackgroundResource(R.drawable.image_button_weibo_sound_play_load);
								}
								else
								{
									v.setBackgroundResource(R.drawable.image_button_weibo_sound_play_stop);
								}
								break;
							}
							return false;
						}
					});
					
					playStart.setOnClickListener(new OnClickListener() {
						@Override
						public void onClick(View v) {
							// 广播正在播放时，提示先停止广播
							if (MmsPlayerActivity.INSTANCE.player.isPlaying()) {
								Toast.makeText(WeiboAtMeActivity.this, "播放语音前，请先停止音频广播", Toast.LENGTH_SHORT).show();
							}
							else
							{
								// Any earlier sound task, from any row, is stopped first so only
								// one runs; the start button is then swapped for the stop button
								// shown with the loading art.
								if (playTask != null)
								{
									playTask.stop();
									playTask = null;
								}
								playTask = new WeiboActivity.TaskPlaySound(WeiboAtMeActivity.this, item.getRoot().getMusicUrl(), playStart, playStop);
								playTask.execute();
								playStart.setVisibility(View.GONE);
								playStop.setVisibility(View.VISIBLE);
								playStop.setBackgroundResource(R.drawable.image_button_weibo_sound_play_load);
							}
						}
					});
					
					playStop.setOnClickListener(new OnClickListener() {
						@Override
						public void onClick(View v) {
							// Stops the task if any and swaps the buttons back.
							if (playTask != null)
							{
								playTask.stop();
								playTask = null;
							}
							playStart.setVisibility(View.VISIBLE);
							playStop.setVisibility(View.GONE);
						}
					});
					
					// Both buttons start hidden, and the play button is shown only when musicid is
					// not "0" (case-insensitive).
					playStart.setVisibility(View.GONE);
					playStop.setVisibility(View.GONE);
					if (!item.getRoot().getMusicID().equalsIgnoreCase("0"))
					{
						playStart.setVisibility(View.VISIBLE);
						playStop.setVisibility(View.GONE);
					}
					TextView rootFromString = (TextView)view.findViewById(R.id.text_weibo_root_from_string);
					rootFromString.setText(item.getRoot().getFromString());
					// The delete control is always hidden for the quoted root on this screen.
					view.findViewById(R.id.text_weibo_root_delete).setVisibility(View.GONE);
				}
				else
				{
					// Rows without a root hide the quoted text and the source line.
					view.findViewById(R.id.text_weibo_root_nickname_and_content).setVisibility(View.GONE);
					view.findViewById(R.id.text_weibo_root_from_string).setVisibility(View.GONE);
				}
				
				
			}
			return view;
		}
	}
	
	/**
	 * Loads the first page and replaces the adapter, which also discards every cached row view.
	 */
	final class TaskLoadAtMeWeibo extends AsyncTask<String, Void, String> {
		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			
			// The refresh button stays disabled until onPostExecute, so it cannot start a second
			// load while one is running.
			pbWeibo.setVisibility(View.VISIBLE);
			buttonRefresh.setEnabled(false);
		}

		@Override
		protected String doInBackground(String... params) {
			// Always asks for page 1 with 10 items, whatever the page field holds.
			return Api.getWeiboAtMeList(params[0],params[1], 1,10);
		}

		@Override
		protected void onPostExecute(String result) {
			// Any exception during parsing shows a failure toast and keeps the previous adapter.
			ArrayList<WeiboDetailsActivity.ReplyItem> list = new ArrayList<WeiboDetailsActivity.ReplyItem>();
			try {
				parseReplies(result, list);
				if (list.size() > 0) {
					// The first item's TID is recorded as this user's last seen reply, and
					// MmsPlayerActivity's tickOfWeibo is assigned.
					TaskCheckNewReply.LastVisitReplyByName.setLastTID(name, list.get(0).getTID());
					MmsPlayerActivity.INSTANCE.tickOfWeibo = 2147482647;
				}
	
				// A new adapter is installed even for an empty list.
				adapter = new WeiboAtMeAdapter(getLayoutInflater(), list);
				listWeibo.setAdapter(adapter);
			} catch (Exception e) {
				Toast.makeText(WeiboAtMeActivity.this, "下载评论列表失败，请重试", Toast.LENGTH_SHORT).show();
				e.printStackTrace();
			}
			
			// Runs after both success and failure, so the spinner always hides and refresh is
			// re-enabled.
			pbWeibo.setVisibility(View.GONE);
			buttonRefresh.setEnabled(true);
		}
		
		/**
		 * Fills list from the response and sets dataTotal and dataPageCount, which the footer
		 * button reads next. A non-numeric "total" throws NumberFormatException, which
		 * onPostExecute's catch handles; image URLs are not trimmed here.
		 */
		private void parseReplies(String r, ArrayList<WeiboDetailsActivity.ReplyItem> list) throws JSONException {
			JSONObject jo = new JSONObject(r);
			JSONObject result = jo.getJSONObject("result");
			dataTotal = Integer.parseInt(result.getString("total"));
			dataPageCount = result.getInt("page_count");
			JSONArray topics = result.getJSONArray("topics");
			for(int i = 0; i < topics.length(); i++) {
				JSONObject temp = topics.getJSONObject(i);
				String imageFace = temp.isNull("face") ? "" : temp.getString("face").trim();
				String musicUrl = temp.isNull("MusicUrl") ? "" : temp.getString("MusicUrl").trim();
				String nickname = temp.isNull("nickname") ? temp.getString("username").trim() : temp.getString("nickname").trim();
				WeiboActivity.WeiboItem root = null;
				if (temp.has("to_topics") && temp.get("to_topics").getClass() == JSONObject.class) {
					JSONObject toTopic = temp.getJSONObject("to_topics");
					if (!toTopic.isNull("image_list")) {
						JSONObject image = toTopic.getJSONArray("image_list").getJSONObject(0);
						String imageUrl = image.getString("image");
						String imageBigUrl = image.getString("image_big");
						root = new WeiboActivity.WeiboItem(
								toTopic.getString("tid"),
								toTopic.getString("uid").trim(),
								toTopic.isNull("face") ? "" : toTopic.getString("face").trim(),
								toTopic.getString("username"),
								toTopic.getString("dateline"),
								toTopic.getString("content"),
								toTopic.getString("raw_content"),
								imageUrl,
								imageBigUrl,
								toTopic.getString("from_string"),
								toTopic.getString("replys"),
								toTopic.getString("musicid"),
								toTopic.isNull("MusicUrl") ? "" : toTopic.getString("MusicUrl"),
								toTopic.isNull("mapUrl") ? "" : toTopic.getString("mapUrl").trim(),
								toTopic.isNull("latitude") ? "" : toTopic.getString("latitude").trim(),
								toTopic.isNull("longitude") ? "" : toTopic.getString("longitude").trim(),
								toTopic.isNull("lktype") ? "" : toTopic.getString("lktype").trim(),
								toTopic.isNull("lkdescription") ? "" : toTopic.getString("lkdescription").trim()
								,""
								,toTopic.has("timelong") ?toTopic.get("timelong").toString() : ""
								);
					}
					else
					{
						root = new WeiboActivity.WeiboItem(
								toTopic.getString("tid"),
								toTopic.getString("uid").trim(),
								toTopic.isNull("face") ? "" : toTopic.getString("face").trim(),
								toTopic.getString("username"),
								toTopic.getString("dateline"),
								toTopic.getString("content"),
								toTopic.getString("raw_content"),
								"",
								"",
								toTopic.getString("from_string"),
								toTopic.getString("replys"),
								toTopic.getString("musicid"),
								toTopic.isNull("MusicUrl") ? "" : toTopic.getString("MusicUrl"),
								toTopic.isNull("mapUrl") ? "" : toTopic.getString("mapUrl").trim(),
								toTopic.isNull("latitude") ? "" : toTopic.getString("latitude").trim(),
								toTopic.isNull("longitude") ? "" : toTopic.getString("longitude").trim(),
								toTopic.isNull("lktype") ? "" : toTopic.getString("lktype").trim(),
								toTopic.isNull("lkdescription") ? "" : toTopic.getString("lkdescription").trim()
								,""
								,toTopic.has("timelong") ?toTopic.get("timelong").toString() : ""
								);
					}
				}
				list.add(new WeiboDetailsActivity.ReplyItem(temp.getString("tid").trim(), 
						temp.getString("roottid").trim(), 
						temp.getString("uid"), 
						imageFace, 
						nickname, 
						temp.getString("dateline"), 
						temp.getString("content"), 
						temp.getString("raw_content"), 
						root,
						musicUrl
						,temp.has("timelong") ?temp.get("timelong").toString() : ""
						));
			}
		}
	}
	
	/**
	 * Loads the page named by the page field and appends it to the current adapter.
	 */
	final class TaskLoadWeiboAtMeAdd extends AsyncTask<String, Void, String> {
		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			
			// The footer button is hidden and disabled while loading, so a second click cannot run
			// during this task.
			footProgressBar.setVisibility(View.VISIBLE);
			footButtonLoad.setVisibility(View.INVISIBLE);
			footButtonLoad.setEnabled(false);
		}

		@Override
		protected String doInBackground(String... params) {
			String r = "";
			// With no items there is nothing to append; the returned "" then fails to parse in
			// onPostExecute, which rolls page back.
			if (adapter.getCount() == 0)
			{
				return r;
			}
			int start = Integer.valueOf(adapter.getList().get(0).getTID());
			// Uses the page value already raised by the footer click.
			r = Api.getWeiboAtMeList(params[0],params[1], page,10);
			return r;
		}

		@Override
		protected void onPostExecute(String result) {
			ArrayList<WeiboDetailsActivity.ReplyItem> list = adapter.getList();
			ArrayList<View> viewList = adapter.getViewList();
			try {
				ArrayList<WeiboDetailsActivity.ReplyItem> nl = atmeAdd(result, viewList);
				// Adds the new items and notifies the list, so getView builds rows for the new
				// positions from their placeholders.
				synchronized (list) {
					list.addAll(nl);
					adapter.notifyDataSetChanged();
				}
			} catch (Exception e) {
				// Rolls page back so the next footer click asks for the same page again.
				page--;
				Toast.makeText(WeiboAtMeActivity.this, "获取@列表失败，请重试", Toast.LENGTH_SHORT).show();
				e.printStackTrace();
			}
			// The footer is restored after both success and failure.
			footProgressBar.setVisibility(View.INVISIBLE);
			footButtonLoad.setVisibility(View.VISIBLE);
			footButtonLoad.setEnabled(true);
		}
	}
}
