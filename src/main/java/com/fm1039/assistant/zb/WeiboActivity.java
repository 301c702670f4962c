/*
 * Shows a scrollable feed of tagged posts and lets a logged-in user report road conditions with
 * text, a voice clip and a photo. Feed loads run as AsyncTasks that fetch JSON through Api, turn
 * it into WeiboItem objects with one of four parsers, and hand the list to WeiboAdapter. The mode
 * string in addWhoWeibos, the page counters and max decide how the footer and the scroll listener
 * fetch later pages. Location updates from the Baidu map SDK feed both the nearby feed and the
 * report send. Voice recording is driven by touching the record button or by a key that reports
 * KEYCODE_UNKNOWN, with a floating volume view animated by a background thread through a Handler.
 */
package com.fm1039.assistant.zb;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.PixelFormat;
import android.location.Location;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.media.MediaPlayer.OnCompletionListener;
import android.media.MediaPlayer.OnErrorListener;
import android.media.MediaPlayer.OnPreparedListener;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.Parcel;
import android.os.Parcelable;
import android.os.SystemClock;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.View.OnTouchListener;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.WindowManager.LayoutParams;
import android.widget.AbsListView;
import android.widget.AbsListView.OnScrollListener;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.baidu.mapapi.BMapManager;
import com.baidu.mapapi.LocationListener;
import com.baidu.mapapi.MKLocationManager;
import com.baidu.mobstat.StatService;
import com.fm1039.assistant.wz.R;
import com.fm1039.assistant.zb.engin.ClippingPicture;
import com.fm1039.assistant.zb.engin.PublicDate;
import com.fm1039.assistant.zb.util.Distance;
import com.bramelia.MmsPlayerActivity;

import java.io.File;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.TreeSet;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The activity is its own click, touch, item-click and location listener; its onLocationChanged
 * serves only the report-send path, while the nearby feed uses the separate listener field.
 */
public final class WeiboActivity extends Activity implements OnClickListener, OnTouchListener, OnItemClickListener,LocationListener {
	
	/**
	 * Mode keys stored in addWhoWeibos and passed to TaskLoadWeiboAdd; they are compared with
	 * equals, so only their text matters and each must stay distinct from the others.
	 */
	private static String ADD_All_WEIBOS = "ADD_All_WEIBOS";
	private static String ADD_ME_WEIBOS = "ADD_ME_WEIBOS";
	private static String ADD_FRIEND_WEIBOS = "ADD_FRIEND_WEIBOS";
	private static String ADD_FIRE_WEIBOS = "ADD_FIRE_WEIBOS";
	private static String ADD_NEARBY_WEIBOS = "ADD_NEARBY_WEIBOS";
	private Button btPhotoPic;
	private Button btRoadSend;
	private Button btRoadSendPhoto;
	/**
	 * Request code for AddReplysActivity; onActivityResult reloads the feed when this request
	 * comes back with RESULT_OK.
	 */
	static final int INTENT_REPLYS = 0;
	/**
	 * Static reference to the most recently created instance, assigned in onCreate and readable
	 * from other classes.
	 */
	public static WeiboActivity instance;
	private Button buttonBack;
	private Button buttonTrafficMap;
	private Button buttonRefresh;
	private TextView textContent;
	private Button buttonAll;
	ListView listWeibo;
	ProgressBar pbWeibo;
	WeiboAdapter adapter;
	/**
	 * Static, so the guide overlay appears only for the first WeiboActivity created in the
	 * process; onCreate clears it right after adding the overlay.
	 */
	private static boolean FIRSTWEIBOHELP = true;
	/**
	 * Current feed page, reset to 1 by every full load and incremented by the scroll listener just
	 * before each load-more request.
	 */
	private int page = 1;
	private String stringTag;
	/**
	 * Posts per request, taken from the WEIBO_COUNT extra with a default of 10 and passed to every
	 * Api call.
	 */
	private int intCount;
	/**
	 * TOPIC_INDEX extra, default -1, forwarded unchanged to TrafficMapActivity.
	 */
	private int index;
	private View footView;
	private ProgressBar footProgressBar;
	private Button footButtonLoad;
	/**
	 * Current feed mode; it chooses which Api call TaskLoadWeiboAdd makes, which parser handles
	 * the result, and whether the scroll listener pages at all.
	 */
	private String addWhoWeibos = ADD_All_WEIBOS;
	/**
	 * dataTotal and dataPageCount come from the result object of the tag, me and friends
	 * responses; the scroll listener divides them to find the last page.
	 */
	private int dataTotal;
	private int dataPageCount;
	/**
	 * recd is read by parserAllWeibo and is 0 when absent; max is derived from recd and the topic
	 * keys, sent with load-more requests in the all mode, and while it is zero load-more is
	 * blocked in every mode except fire.
	 */
	private int recd;
	private int max;
	ImageView micVol;
	Bitmap newBitmap;
    private BMapManager mBMapMan;
    /**
     * cameraFile is where PhotoCapture writes the camera shot; photoPath holds the file last shown
     * in ivRepPic and is handed to BigPicActivity.
     */
    private File cameraFile;
    String photoPath;
    /**
     * Page count from the fire response's total_page; only the fire branch of the scroll listener
     * reads it.
     */
    private int dataTotalPage;
	/**
	 * 录音处理
	 */
	private Button btRoadVoice;
	/**
	 * These report-panel widgets are looked up only when the IS_REP_BREAK_RUL extra is true; on
	 * other paths they stay null.
	 */
	EditText etRoadText;
	private ImageView ivRoadVoice;
	private ImageView ivRoadText;
	private ImageView ivBtTop;
	private ImageView ivBtDown;
	private LinearLayout llRepAppend;
	private ImageView ivRepPic;
	private Button btTakePic;
	private LinearLayout llRepBreakRul;
	private FrameLayout flRepBreakRul;
	
	/**
	 * Static and shared with TaskPlaySound, which creates and releases it; onDestroy releases
	 * whatever instance is left.
	 */
	private static MediaPlayer player;
	/**
	 * Last location delivered to the nearby listener; TaskLoadWeibo sends it with the nearby query
	 * and parserNearbyWeibo measures distances from it.
	 */
	private Location loc;
	/**
	 * Set when a touch recording starts; the release handler compares against it to drop clips
	 * shorter than one second.
	 */
	long startTime;
	/**
	 * Filled by sendTraffic and onLocationChanged and read when the report task starts; latitude
	 * and longitude are empty strings when no location came back.
	 */
	boolean hasTrafficPhoto;
	String latitude;
	String longitude;
	ProgressDialog dialogTrafficSend;
	
	/**
	 * The guide overlay, non-null only while attached to wm; every remover nulls it, so removeView
	 * runs at most once.
	 */
	View helpView;
	WindowManager wm;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.weibo);
		//如果是第一次启动微博界面则显示操作引导
		if(FIRSTWEIBOHELP){
			wm = (WindowManager) getSystemService(WINDOW_SERVICE);
			helpView = View.inflate(this, R.layout.participation, null);
			LinearLayout ll_participation = (LinearLayout) helpView.findViewById(R.id.ll_participation);
			ll_participation.setBackgroundResource(R.drawable.weibo_help);
			// Tapping the overlay removes it; the null check matters because the BACK key and
			// onDestroy can also remove it.
			ll_participation.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
					if(helpView != null){
						wm.removeView(helpView);
						helpView = null;
					}
				}
			});
			// TYPE_PRIORITY_PHONE is a system window type, so the view is not part of the
			// activity's own window and stays until one of the removers detaches it.
			LayoutParams params = new LayoutParams();
			params.gravity = Gravity.CENTER;
			params.height = LayoutParams.FILL_PARENT;
			params.width = LayoutParams.FILL_PARENT;
			params.flags = LayoutParams.FLAG_KEEP_SCREEN_ON | LayoutParams.FLAG_NOT_FOCUSABLE;
			params.format = PixelFormat.TRANSLUCENT;
		    params.type = LayoutParams.TYPE_PRIORITY_PHONE;
			wm.addView(helpView, params);
			FIRSTWEIBOHELP = false;
		}
		instance = this;
		// Extras read here: WEIBO_TAG is the topic tag used by every Api call and shown as the
		// title, and IS_REP_BREAK_RUL decides whether the report panel is wired.
		stringTag = this.getIntent().getStringExtra("WEIBO_TAG");
		intCount = this.getIntent().getIntExtra("WEIBO_COUNT", 10);
		index = this.getIntent().getIntExtra("TOPIC_INDEX", -1);
		boolean isRepBreakRul = this.getIntent().getBooleanExtra("IS_REP_BREAK_RUL", false);
		// The report panel is part of the layout but is shown and given listeners only on this
		// path.
		if(isRepBreakRul){
			//路况播报布局加载
			llRepBreakRul = (LinearLayout) findViewById(R.id.ll_rep_break_rules_all);
			llRepBreakRul.setVisibility(View.VISIBLE);
			ivBtTop = (ImageView) findViewById(R.id.iv_bt_top);
			ivBtDown = (ImageView) findViewById(R.id.iv_bt_down);
			ivRoadVoice = (ImageView) findViewById(R.id.iv_road_voice);
			ivRoadText = (ImageView) findViewById(R.id.iv_road_text);
			btRoadVoice = (Button) findViewById(R.id.bt_me_road_voice);
			etRoadText = (EditText) findViewById(R.id.et_me_road_text);
			btRoadSend = (Button) findViewById(R.id.bt_road_send);
			ivRepPic = (ImageView) findViewById(R.id.iv_rep_break_rules_pic);
			ivRepPic.setOnClickListener(this);
			ivBtTop.setOnClickListener(this);
			ivBtDown.setOnClickListener(this);
			ivRoadVoice.setOnClickListener(this);
			ivRoadText.setOnClickListener(this);
			btRoadVoice.setOnTouchListener(this);
			btRoadSend.setOnClickListener(this);
			llRepAppend = (LinearLayout) findViewById(R.id.ll_rep_break_rules_append);
			btTakePic = (Button) findViewById(R.id.bt_rep_break_rules_take_pic);
			btPhotoPic = (Button) findViewById(R.id.bt_rep_break_rules_photo_pic);
			btTakePic.setOnClickListener(this);
			btPhotoPic.setOnClickListener(this);
		}
		buttonAll = (Button)findViewById(R.id.button_all);
		buttonAll.setVisibility(View.VISIBLE);
		// Opens WeiboChooseDialog; the background of this button is swapped by each show method to
		// mark the active mode.
		buttonAll.setOnClickListener(new OnClickListener() {
			public void onClick(View view) {
				Intent intent = new Intent(WeiboActivity.this, WeiboChooseDialog.class);
				WeiboActivity.this.startActivity(intent);
			}
		});
		buttonBack = (Button)findViewById(R.id.button_back);
		buttonTrafficMap = (Button)findViewById(R.id.button_traffic_map);
		buttonRefresh = (Button)findViewById(R.id.button_refresh);
		textContent = (TextView)findViewById(R.id.text_top_content);
		listWeibo = (ListView)findViewById(R.id.list_weibo);
		pbWeibo = (ProgressBar)findViewById(R.id.pb_weibo);
		// Inflated against listWeibo without attaching, so the footer gets list layout params
		// before addFooterView adds it.
		footView = this.getLayoutInflater().inflate(R.layout.weibo_foot, listWeibo, false);
		footProgressBar = (ProgressBar) footView.findViewById(R.id.pb_weibo_foot_load);
		footButtonLoad = (Button) footView.findViewById(R.id.button_weibo_foot_load);
		// The footer is added as not selectable, so its taps never reach onItemClick and every
		// position given there indexes the adapter list.
		listWeibo.addFooterView(footView, null, false);
		listWeibo.setOnItemClickListener(this);
		footButtonLoad.setOnClickListener(this);
		
		// These touch listeners only swap pressed backgrounds; onTouch returns false, so the
		// normal click on refresh and the other buttons still fires.
		buttonBack.setOnTouchListener(this);
		buttonTrafficMap.setOnTouchListener(this);
		buttonRefresh.setOnTouchListener(this);
		buttonRefresh.setOnClickListener(this);
		
		textContent.setText(stringTag);
		//查看是否跳入显示火点
		if (getIntent().getBooleanExtra("IS_SHOW_FIRE", false)) {
			showFireWeibo();
		} else if (getIntent().getBooleanExtra("IS_SHOW_NEARBY", false)) {
			showNearbyWeibo();
		} else {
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
		//按下录音按钮
		case R.id.bt_me_road_voice:
			boolean m=false;
			switch (event.getAction()) {
			case MotionEvent.ACTION_DOWN:
				btRoadVoice.setBackgroundResource(R.drawable.c_img_rep_break_rules_bt_voice2);
				m= VoiceRecorder.getInstance().start();
				//如果成功录音
				if(m){
					startTime = System.currentTimeMillis();
					// The floating volume view is wrap-content and not focusable, so the finger's
					// touch stream stays with the record button beneath it.
					windowManager = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
					WindowManager.LayoutParams params = new WindowManager.LayoutParams();
					params.gravity = Gravity.CENTER;
					params.height = WindowManager.LayoutParams.WRAP_CONTENT;
					params.width = WindowManager.LayoutParams.WRAP_CONTENT;
					params.flags = WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON
					| WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE;
					params.format = PixelFormat.TRANSLUCENT;
				    params.type = WindowManager.LayoutParams.TYPE_PRIORITY_PHONE;					
					recordView = View.inflate(this, R.layout.record_voiceview, null);
					windowManager.addView(recordView, params);
					micVol = (ImageView) recordView.findViewById(R.id.iv_voice_mic_vol);
					// A Thread can be started only once, so isAlive guards the start; after the
					// first start the thread keeps running and posts frames only while recordView
					// is non-null.
					if(!micAnimation.isAlive()){
						micAnimation.start();
					}
				
				}
				break;
			case MotionEvent.ACTION_UP:
			case MotionEvent.ACTION_CANCEL:
					// The 200 ms sleep runs before endTime is taken, so it counts toward the
					// length: an 850 ms press measures about 1050 ms and is kept, while a 700 ms
					// press measures about 900 ms and is deleted.
					SystemClock.sleep(200);
					if(recordView != null){
						windowManager.removeView(recordView);
						recordView = null;
					}
					long endTime = System.currentTimeMillis();
					//录音时间小于1s
					if(endTime-startTime<1000){
						btRoadVoice.setBackgroundResource(R.drawable.c_img_rep_break_rules_bt_voice1);
						VoiceRecorder.getInstance().delete();
						Toast.makeText(this.getApplicationContext(), "录音时间小于1s", Toast.LENGTH_SHORT).show();
						
					}else{
						// A failed stop deletes the file; the isExist check that follows then sets
						// the button, with the third background marking a saved clip.
						m = VoiceRecorder.getInstance().stop();
						//停止录音
						if (m) {
							Toast.makeText(this, R.string.string_part_record_stop_success, Toast.LENGTH_SHORT).show();
							
						} else {
							VoiceRecorder.getInstance().delete();
							Toast.makeText(this, R.string.string_part_record_stop_failure, Toast.LENGTH_SHORT).show();
							
						}
						m = VoiceRecorder.getInstance().isExist();
						if(m){
							btRoadVoice.setBackgroundResource(R.drawable.c_img_rep_break_rules_bt_voice3);
						}else{
							btRoadVoice.setBackgroundResource(R.drawable.c_img_rep_break_rules_bt_voice1);
						}
					}
										
				break;
			}
			break;
		}
		return false;
	}

	@Override
	public void onClick(final View v) {
		switch (v.getId()) {
		case R.id.button_back:
			finish();
			break;
		case R.id.button_refresh:
			// Refresh restarts from page 1 and reloads whichever of the tag and nearby feeds is
			// active.
			page = 1;
			refresh();
			break;
		//点击加载更多，同滚动到底部
		case R.id.button_weibo_foot_load:
			// The footer button reuses the scroll listener's end-of-list logic by faking an idle
			// scroll state; before any list has loaded there is no listener and the tap does
			// nothing.
			if (scrollBottom != null) {
				scrollBottom.onScrollStateChanged(listWeibo, OnScrollListener.SCROLL_STATE_IDLE);
			}
			break;
		case R.id.button_traffic_map:
			//进入交通地图页面
			Intent intent = new Intent(this, TrafficMapActivity.class);
			intent.putExtra("TOPIC_INDEX", index);
			intent.putExtra("SEARCH_TAG", stringTag);
			this.startActivity(intent);
			break;
		//切换到语音输入
		case R.id.iv_road_voice:
			ivRoadText.setVisibility(View.VISIBLE);
			ivRoadVoice.setVisibility(View.GONE);
			etRoadText.setVisibility(View.GONE);
			btRoadVoice.setVisibility(View.VISIBLE);			
			break;
		//切换到文字输入
		case R.id.iv_road_text:
			ivRoadText.setVisibility(View.GONE);
			ivRoadVoice.setVisibility(View.VISIBLE);
			btRoadVoice.setVisibility(View.GONE);
			etRoadText.setVisibility(View.VISIBLE);
			break;
		//发布路况
		case R.id.bt_road_send:		
			// The panel is reset to its collapsed voice-input state and the preview cleared before
			// the login check, so the reset runs whether or not the send goes ahead; a logged-out
			// user is sent to LoginActivity with code 1.
			llRepAppend.setVisibility(View.GONE);
			ivBtTop.setVisibility(View.VISIBLE);
			ivBtDown.setVisibility(View.GONE);
			ivRoadText.setVisibility(View.VISIBLE);
			ivRoadVoice.setVisibility(View.GONE);
			etRoadText.setVisibility(View.GONE);
			btRoadVoice.setVisibility(View.VISIBLE);
			ivRepPic.setImageBitmap(null);	
			btRoadVoice.setBackgroundResource(R.drawable.c_img_rep_break_rules_bt_voice1);
			if(MmsPlayerActivity.ONLINE_USER == null){
				startActivityForResult(new Intent(this, LoginActivity.class), 1);
				return;
			}
			sendTraffic(true);
			break;
			//展开顶部
		case R.id.iv_bt_top:			
			llRepAppend.setVisibility(View.VISIBLE);
			ivBtTop.setVisibility(View.GONE);
			ivBtDown.setVisibility(View.VISIBLE);
			break;
		//关闭顶部
		case R.id.iv_bt_down:
			llRepAppend.setVisibility(View.GONE);
			ivBtTop.setVisibility(View.VISIBLE);
			ivBtDown.setVisibility(View.GONE);
			break;
		//拍照
		case R.id.bt_rep_break_rules_take_pic:
			// Photo actions also need a logged-in user; request codes 2 and 4 match the camera and
			// gallery cases in onActivityResult.
			if(MmsPlayerActivity.ONLINE_USER == null){
				startActivityForResult(new Intent(this, LoginActivity.class), 1);
				return;
			}
			// The shot always goes to the same file name on the SD card, so each new capture
			// overwrites the previous one.
			cameraFile = new File(PublicDate.getMobileSdCardFile(),PhotoCapture.FILE_NAME);
			PhotoCapture.getInstance().capture(this, 2, cameraFile);
			break;
		//选择图片
		case R.id.bt_rep_break_rules_photo_pic:
			if(MmsPlayerActivity.ONLINE_USER == null){
				startActivityForResult(new Intent(this, LoginActivity.class), 1);
				return;
			}
			PhotoCapture.getInstance().pick(this, 4);
			break;
		//点击查看大图
		case R.id.iv_rep_break_rules_pic:
			// Passes the local path of the last previewed photo; photoPath is null until a photo
			// has been taken or picked.
			Intent intentPhoto = new Intent(this, BigPicActivity.class);
			intentPhoto.putExtra("photoPath", photoPath);
			this.startActivity(intentPhoto);
			break;
		}
	
	}
	/**
	 * Each show method resets paging, marks the mode as non-nearby so the footer shows, swaps the
	 * mode button background and starts its load; addWhoWeibos is set after execute, but
	 * onPostExecute, which reads it, always runs later on the UI thread.
	 */
	public void showAllWeibo() {
		page = 1;
		isNotNearbyWeibo = true;
		isShowFootButton();
		buttonAll.setBackgroundResource(R.drawable.image_weibo_all_selector);
		new TaskLoadWeibo().execute(true);
		addWhoWeibos = ADD_All_WEIBOS;
	}
	
	/**
	 * Me and friends share TaskLoadMeWeibo; true asks for the user's own posts and false for
	 * friends' posts.
	 */
	public void showMeWeibo() {
		page = 1;
		isNotNearbyWeibo = true;
		isShowFootButton();
		buttonAll.setBackgroundResource(R.drawable.image_weibo_me_selector);
		new TaskLoadMeWeibo().execute(true);
		addWhoWeibos = ADD_ME_WEIBOS;
	}
	
	public void showFriendWeibo() {
		page = 1;
		isNotNearbyWeibo = true;
		isShowFootButton();
		buttonAll.setBackgroundResource(R.drawable.image_weibo_friend_selector);
		new TaskLoadMeWeibo().execute(false);
		addWhoWeibos = ADD_FRIEND_WEIBOS;
	}
	
	/**
	 * Fire mode loads page 1 through TaskLoadFireWeibo and pages later using dataTotalPage instead
	 * of dataTotal.
	 */
	public void showFireWeibo() {
		page = 1;
		isNotNearbyWeibo = true;
		isShowFootButton();
		buttonAll.setBackgroundResource(R.drawable.image_weibo_fire_selector);
		new TaskLoadFireWeibo().execute();
		addWhoWeibos = ADD_FIRE_WEIBOS;
	}
	
	/**
	 * Nearby mode does not load at once: it starts a map manager and waits for a location, whose
	 * listener then runs TaskLoadWeibo with false. The footer is hidden because the scroll
	 * listener never pages this mode.
	 */
	public void showNearbyWeibo() {
		buttonAll.setBackgroundResource(R.drawable.image_weibo_nearby_selector);
	    // Each call builds a new manager and replaces the previous reference; onPause, onResume
	    // and onDestroy act on whichever one is current.
	    mBMapMan = new BMapManager(this);  
	    mBMapMan.init(PublicDate.baiduMapKey, null); 
        mBMapMan.start();
        isNotNearbyWeibo = false;
		MKLocationManager mLocationManager = mBMapMan.getLocationManager();    						    	        
	    mLocationManager.enableProvider(1);	        
	    mLocationManager.requestLocationUpdates(listener);
		isShowFootButton();
		addWhoWeibos = ADD_NEARBY_WEIBOS;
	}

    /**
     * One-shot listener: after its first callback, with or without a location, it removes itself
     * and stops the manager, so each showNearbyWeibo yields at most one nearby load.
     */
    LocationListener listener = new LocationListener(){
        public void onLocationChanged(Location location){
            if (location != null) {
            	loc = location;
                new TaskLoadWeibo().execute(false);     
            } else {     
                Toast.makeText(getApplicationContext(), "获取位置失败", Toast.LENGTH_SHORT).show();
            }
			mBMapMan.getLocationManager().removeUpdates(this);
			mBMapMan.stop();
        }
    };
    
	/**
	 * True for every mode except nearby; the adapter reads it to show distances, refresh reads it
	 * to pick the feed, and TaskLoadWeibo sets it from its argument.
	 */
	boolean isNotNearbyWeibo = true;
	/**
	 * Shows the footer button and spinner for pageable modes and hides both for the nearby feed.
	 */
	private void isShowFootButton() {
		if(isNotNearbyWeibo) {
			footButtonLoad.setVisibility(View.VISIBLE);
			footProgressBar.setVisibility(View.VISIBLE);
		} else {
			footButtonLoad.setVisibility(View.GONE);
			footProgressBar.setVisibility(View.GONE);
		}
	}
	
	/**
	 * Opens a cancelable spinner dialog, then starts a fresh map manager whose first location,
	 * handled in this activity's onLocationChanged, launches TaskRepBreakRulesSend with the photo
	 * flag.
	 */
	private void sendTraffic(Boolean photo) {
		// 弹出进度窗
		dialogTrafficSend = new ProgressDialog(this);
		dialogTrafficSend.setProgressStyle(ProgressDialog.STYLE_SPINNER);
		dialogTrafficSend.setCancelable(true);
		dialogTrafficSend.setMessage("正在获取定位信息");
		dialogTrafficSend.show();
		// 开始定位，获取地理坐标
		hasTrafficPhoto = photo;
	    baiduMapManager = new BMapManager(this);  
	    baiduMapManager.init(PublicDate.baiduMapKey, null); 
		baiduMapManager.getLocationManager().requestLocationUpdates(this);
		baiduMapManager.start();
	}
	
    BMapManager baiduMapManager;
	@Override
	public void onLocationChanged(Location location) {
		if (location != null) {
			latitude = String.valueOf(location.getLatitude());
			longitude = String.valueOf(location.getLongitude());
		} else {
			latitude = "";
			longitude =  "";
		}
		baiduMapManager.getLocationManager().removeUpdates(this);
		baiduMapManager.stop();
		// 发送路况
		new TaskRepBreakRulesSend(this).execute(hasTrafficPhoto);
	}
	
	WindowManager windowManager;
	View recordView;
	/**
	 * isShow blocks the repeated key-down events a held key produces, so recording starts once per
	 * press; onKeyUp sets it back only when the overlay was shown.
	 */
	private boolean isShow=true;
	
	private long startTime2;
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		boolean m=true;
		//搜索键直接消费
		if(keyCode==KeyEvent.KEYCODE_SEARCH){
			
		}else if(keyCode==KeyEvent.KEYCODE_BACK){
			if(helpView != null){
				wm.removeView(helpView);
				helpView = null;
			}else {
				onClick(buttonBack);
			}
		}else{
			switch (keyCode) {
			// A hardware key that reports KEYCODE_UNKNOWN acts as push-to-talk, mirroring the
			// record button's ACTION_DOWN path but timing with startTime2.
			case KeyEvent.KEYCODE_UNKNOWN:
				if(isShow){
					isShow=false;
					btRoadVoice.setBackgroundResource(R.drawable.c_img_rep_break_rules_bt_voice2);
					m= VoiceRecorder.getInstance().start();
					//如果成功录音
					if(m){
						startTime2 = System.currentTimeMillis();
						windowManager = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
						recordView = View.inflate(this, R.layout.record_voiceview, null);
						WindowManager.LayoutParams params = new WindowManager.LayoutParams();
						params.gravity = Gravity.CENTER;
						params.height = WindowManager.LayoutParams.WRAP_CONTENT;
						params.width = WindowManager.LayoutParams.WRAP_CONTENT;
						params.flags = WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON
						| WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE;
						params.format = PixelFormat.TRANSLUCENT;
					    params.type = WindowManager.LayoutParams.TYPE_PRIORITY_PHONE;	
					    windowManager.addView(recordView, params);
						micVol = (ImageView) recordView.findViewById(R.id.iv_voice_mic_vol);
						if(!micAnimation.isAlive()){
							micAnimation.start();
						}
					}
	
				}
				
				break;
			
			default:
				break;
			}
			// The recorder's start result held in m is replaced here, so the return value reflects
			// only the default key handling.
			m=super.onKeyDown(keyCode, event);	
		}
		return m;
	}
	
	@Override
	public boolean onKeyUp(int keyCode, KeyEvent event) {
		boolean m=false;
		switch (keyCode) {
			case KeyEvent.KEYCODE_UNKNOWN:
				SystemClock.sleep(200);
				if(recordView != null){
					windowManager.removeView(recordView);
					isShow=true;
					recordView = null;
				}
				long endTime = System.currentTimeMillis();
				//录音时间小于1s
				if(endTime-startTime2<1000){
					btRoadVoice.setBackgroundResource(R.drawable.c_img_rep_break_rules_bt_voice1);
					VoiceRecorder.getInstance().delete();
					Toast.makeText(this.getApplicationContext(), "录音时间小于1s", Toast.LENGTH_SHORT).show();
					
				}else{
					m = VoiceRecorder.getInstance().stop();
					//停止录音
					if (m) {
						Toast.makeText(this, R.string.string_part_record_stop_success, Toast.LENGTH_SHORT).show();
						
					} else {
						VoiceRecorder.getInstance().delete();
						Toast.makeText(this, R.string.string_part_record_stop_failure, Toast.LENGTH_SHORT).show();
						
					}
					m = VoiceRecorder.getInstance().isExist();
					//录音成功
					if(m){
						btRoadVoice.setBackgroundResource(R.drawable.c_img_rep_break_rules_bt_voice3);
					}else{
						btRoadVoice.setBackgroundResource(R.drawable.c_img_rep_break_rules_bt_voice1);
					}
				}
				break;
		
		default:
			break;
		}
		return false;
	}
	
	@Override
	protected void onPause() {
		super.onPause();
		pbWeibo.setVisibility(View.GONE);
		StatService.onPause(this);
		if(playTask != null){
			playTask.stop();
			playTask = null;
		}
		if(mBMapMan != null ) {
			mBMapMan.stop();
		}
		if(baiduMapManager != null ) {
			baiduMapManager.stop();
		}
	}

	@Override
	protected void onResume() {
		// Managers are restarted before super.onResume, matching the stop calls made in onPause.
		if(mBMapMan != null) {
	        mBMapMan.start();
		}
		if(baiduMapManager != null) {
			baiduMapManager.start();
		}
		super.onResume();
		StatService.onResume(this);
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		if(baiduMapManager != null ) {
			baiduMapManager.stop();
		}
		if(mBMapMan != null ) {
			mBMapMan.stop();
		}
		if(player != null){
			player.release();
		}
		micAnimation.interrupt();
		if(helpView != null){
			wm.removeView(helpView);
			helpView = null;
		}
	}
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Code 0 with RESULT_OK reloads the feed; other codes fall through to the switch below.
		if (requestCode == INTENT_REPLYS && resultCode == RESULT_OK) {
			onClick(buttonRefresh);
		}
		switch (requestCode) {
		//按下拍照
		case 2:	
				// For the camera, resultCode is not checked; the presence of the file decides
				// whether a preview is shown, scaled by ClippingPicture.Resize.
				if(cameraFile!=null&&cameraFile.exists()){
					newBitmap = ClippingPicture.Resize(WeiboActivity.this, cameraFile.getAbsolutePath());	
					ivRepPic.setImageBitmap(newBitmap);	
					photoPath=cameraFile.getAbsolutePath();
				}
			break;
		//选择图片
		case 4:
			if (resultCode == RESULT_OK) {
				// A picked image is copied into a local file first, so photoPath always points at
				// a file the app owns; a null copy shows the failure toast.
				File copyTo = PhotoCapture.getInstance().copy(this, data.getData());
				if (copyTo != null) {
					Toast.makeText(this, R.string.string_part_photo_sucess, Toast.LENGTH_SHORT).show();

					newBitmap = ClippingPicture.Resize(WeiboActivity.this, copyTo.getAbsolutePath());	
					ivRepPic.setImageBitmap(newBitmap);	
					photoPath=copyTo.getAbsolutePath();
				} else {
					Toast.makeText(this, R.string.string_part_photo_failed, Toast.LENGTH_SHORT).show();
				}
			} else {
				Toast.makeText(this, R.string.string_part_photo_cancel, Toast.LENGTH_SHORT).show();
			}
			break;
		}
	}
	
	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		Intent intent = new Intent(this, WeiboDetailsActivity.class);
		Bundle bundle = new Bundle();
		bundle.putParcelable("WEIBO_ITEM", adapter.getList().get(position));
		intent.putExtras(bundle);
		this.startActivity(intent);
	}
	
	private OnScrollListener scrollBottom;
	/**
	 * Installs a scroll listener bound to the given list; when the list settles with the footer as
	 * its last visible row, it requests the next page unless a load is running or paging is
	 * exhausted.
	 */
	private void listWbScrollBottom(final ArrayList<WeiboItem> list) {
		listWeibo.setOnScrollListener(scrollBottom = new OnScrollListener() {
			
			@Override
			public void onScrollStateChanged(AbsListView view, int scrollState) {
				if(list.isEmpty()) {
					return;
				}
				boolean scrollEnd = false;
				try {
					// getPositionForView can throw when the footer is not attached; that case is
					// treated as not at the end.
					if (scrollState == OnScrollListener.SCROLL_STATE_IDLE
							&& view.getPositionForView(footView) == view
									.getLastVisiblePosition())
						scrollEnd = true;
				} catch (Exception e) {
				}

				// The footer button is disabled while TaskLoadWeiboAdd runs, which blocks a second
				// concurrent request; non-fire modes page only once max is non-zero.
				if (scrollEnd && footButtonLoad.isEnabled() && (max != 0 || addWhoWeibos.equals(ADD_FIRE_WEIBOS))) {
					if (addWhoWeibos.equals(ADD_FIRE_WEIBOS)) {
						if (page < dataTotalPage) {
							page++;
							new TaskLoadWeiboAdd().execute(addWhoWeibos);
						} else {
							Toast.makeText(WeiboActivity.this, "没了，就这些了", Toast.LENGTH_SHORT).show();
						}
					} else if (addWhoWeibos.equals(ADD_NEARBY_WEIBOS)) {
						
					} else {
						// Example: dataTotal 45 with dataPageCount 10 gives ceil(4.5) = 5, so
						// pages 2 to 5 load and the next attempt shows the end toast.
						double tp = Math.ceil(dataTotal * 1.0 / dataPageCount);
						if (page < (int) tp) {
							page++;
							new TaskLoadWeiboAdd().execute(addWhoWeibos);
						} else {
							Toast.makeText(WeiboActivity.this, "没了，就这些了", Toast.LENGTH_SHORT).show();
						}
					}
				}
			}
			
			@Override
			public void onScroll(AbsListView view, int firstVisibleItem,
					int visibleItemCount, int totalItemCount) {
			}
		});
		
	}

	/**
	 * Nearby response: list is an object keyed by arbitrary names; each entry becomes a WeiboItem
	 * with its distance from loc, and a TreeSet orders them through compareTo, nearest first,
	 * falling back to TID order when a distance is not numeric.
	 */
	private void parserNearbyWeibo(String result, ArrayList<WeiboItem> list) throws JSONException {
		TreeSet<WeiboItem> tree = new TreeSet<WeiboItem>();
		JSONObject object = new JSONObject(result);
		JSONObject nearbylist = object.getJSONObject("list");
		JSONArray names = nearbylist.names();

		for (int i = 0; i < names.length(); i++) {
			JSONObject item = nearbylist.getJSONObject(names.getString(i));
			String type = "";
			if (!item.isNull("lktype")) {
				type = item.getString("lktype").trim();
			}
			String tid = item.getString("tid");
			String faceUrl = "";
			// face is optional, while username, dateline, content, latitude and longitude are
			// required; a missing one throws JSONException out of the parser.
			if (item.has("face")) { 
				faceUrl = item.get("face").toString();
			}
			String name = item.getString("username").toString();
			String mNickname = item.get("username").toString();
			String mDateline = item.get("dateline").toString();
			String mContent = item.get("content").toString();
			String mLatitude = item.get("latitude").toString();
			String mLongitude = item.get("longitude").toString();
			String image_url = "";
			String image_big_url = "";
			String music_url = "";
			if (!item.isNull("image_list")) {
				JSONObject imageList = item.getJSONObject("image_list");
				// Only the first key of image_list is used for the thumbnail and large image; any
				// further images are ignored.
				image_url = imageList.getJSONObject(imageList.names().getString(0)).getString("image").trim();
				image_big_url = imageList.getJSONObject(imageList.names().getString(0)).getString("image_big").trim();
			}
			// The distance is stored as whole-number text, or kept as the placeholder label when
			// loc or either coordinate cannot be used; getDisStr treats numeric values as metres.
			String disStr = "未知";
			try {
				int mDistance = (int) Distance.GetShortDistance(loc
						.getLongitude(), loc.getLatitude(), Double
						.parseDouble(mLongitude), Double.parseDouble(mLatitude));
				disStr = mDistance + "";
			} catch (Exception e) {
			}
			if (!item.isNull("MusicUrl")) {
				music_url = item.get("MusicUrl").toString().trim();
			}
			// With a self user known, posts whose username equals it are left out; with none,
			// every post is kept.
			if (PublicDate.selfUser!=null) {//微博列表不显示用户自己的微博
				if(!name.equals(PublicDate.selfUser.getUsername())){
					tree.add(new WeiboItem(tid, item.getString("uid").trim(),
							faceUrl, mNickname, mDateline,
							mContent, item.getString("raw_content"), image_url, 
							image_big_url, item.getString("from_string"),
							item.getString("replys"), item.getString("musicid"), music_url,
							item.getString("mapUrl").trim(), mLatitude, mLongitude,
							type, item.isNull("lkdescription") ? "" : item.getString(
									"lkdescription").trim(), disStr, item
									.has("timelong") ? item.get("timelong")
									.toString() : ""));
				}
			}else{
				tree.add(new WeiboItem(tid, item.getString("uid").trim(),
						faceUrl, mNickname, mDateline,
						mContent, item.getString("raw_content"), image_url, 
						image_big_url, item.getString("from_string"),
						item.getString("replys"), item.getString("musicid"), music_url,
						item.getString("mapUrl").trim(), mLatitude, mLongitude,
						type, item.isNull("lkdescription") ? "" : item.getString(
								"lkdescription").trim(), disStr, item
								.has("timelong") ? item.get("timelong")
								.toString() : ""));
			}						
		}
		// tree is always non-null here; the loop copies the ordered set into the caller's list.
		if(tree != null){
			for (WeiboItem wb : tree) {
				list.add(wb);
			}
		}
	}
	/**
	 * Fire response: list is a JSON array read in order, and total_page, when present, updates
	 * dataTotalPage for paging. Each entry becomes a WeiboItem with an empty distance.
	 */
	private void parserFireWeibo(String result, ArrayList<WeiboItem> list)
			throws JSONException {
		JSONObject object = new JSONObject(result);
		JSONArray firelist = object.getJSONArray("list");
		if (object.has("total_page")) {
        	dataTotalPage = Integer.parseInt(object.getString("total_page"));
        }
		for (int i = 0; i < firelist.length(); i++) {
			JSONObject item = firelist.getJSONObject(i);
			String laitude = item.isNull("latitude") ? "" : item.getString(
					"latitude").trim();
			String longitude = item.isNull("longitude") ? "" : item.getString(
					"longitude").trim();
			String lktype = item.isNull("lktype") ? "" : item
					.getString("lktype").trim();
			String roadStuation = "";
			String colour = "";
			// lktype 1, 2 and 3 pick a road-condition label and a label colour for the static map
			// image; any other value leaves both empty.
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
			if (!item.has("image_list")) {
				// The map image URL is built only when latitude is non-empty; it centres, marks
				// and labels the same longitude,latitude point at zoom 14 and 120x70 pixels, and
				// WeiboItem later URL-encodes the label text inside it.
				list.add(new WeiboItem(item.getString("tid").trim(), item
						.getString("uid").trim(), item.isNull("face") ? "" : item
						.getString("face").trim(), item.getString("username"),
						item.getString("dateline"), item.getString("content"),
						item.getString("raw_content"), "", "", item
								.getString("from_string"), item
								.getString("replys"), item.getString("musicid"),
						item.isNull("MusicUrl") ? "" : item
								.getString("MusicUrl"), TextUtils.isEmpty(laitude) ? ""
								: "http://api.map.baidu.com/staticimage?center="
										+ longitude + "," + laitude
										+ "&markers=" + longitude + ","
										+ laitude
										+ "&zoom=14&markerStyles=m,Y,0xFF0000"
										+ "&width=120&height=70&labels="
										+ longitude + "," + laitude
										+ "&labelStyles=" + roadStuation
										+ ",1,12," + colour + ",0xffffff,1",
						laitude, longitude, lktype, item
								.isNull("lkdescription") ? "" : item.getString(
								"lkdescription").trim(), "",
						item.has("timelong") ? item.get("timelong").toString()
								: ""));
			} else {
				JSONObject imageLists = item.getJSONObject("image_list");
				JSONObject imageList = imageLists.getJSONObject(imageLists
						.names().getString(0));
				String image_url = imageList.getString("image").trim();
				String image_big_url = imageList.getString("image_big").trim();
				list.add(new WeiboItem(item.getString("tid").trim(), item
						.getString("uid").trim(), item.isNull("face") ? ""
						: item.getString("face").trim(), item
						.getString("username"), item.getString("dateline"),
						item.getString("content"), item
								.getString("raw_content"), image_url,
						image_big_url, item.getString("from_string"), item
								.getString("replys"), item
								.getString("musicid"), item
								.isNull("MusicUrl") ? "" : item
								.getString("MusicUrl"), TextUtils
								.isEmpty(laitude) ? ""
								: ("http://api.map.baidu.com/staticimage?center="
										+ longitude + "," + laitude
										+ "&markers=" + longitude + ","
										+ laitude
										+ "&zoom=14&markerStyles=m,Y,0xFF0000"
										+ "&width=120&height=70&labels="
										+ longitude + "," + laitude
										+ "&labelStyles=" + roadStuation
										+ ",1,12," + colour + ",0xffffff,1"),
						laitude, longitude, lktype,
						item.isNull("lkdescription") ? "" : item.getString(
								"lkdescription").trim(), "",
						item.has("timelong") ? item.get("timelong")
								.toString() : ""));
			}
		}
	}
	
	/**
	 * Friends response: result.topics is an array read from last to first, and each image_list is
	 * an array whose first element is used. It updates dataTotal and dataPageCount but leaves max
	 * and recd as they were.
	 */
	private void parserFriendAllWeibo(String result, ArrayList<WeiboItem> list) throws JSONException {
		JSONObject object = new JSONObject(result);
		JSONObject rst = object.getJSONObject("result");
		dataTotal = Integer.parseInt(rst.getString("total"));
		dataPageCount = rst.getInt("page_count");
		JSONArray topics = rst.getJSONArray("topics");
		if (topics.length() > 0) {
			for (int k = topics.length() - 1; k >= 0 ; k--) {
				JSONObject item= topics.getJSONObject(k);
				String laitude = item.isNull("latitude") ? "" : item.getString("latitude").trim();
				String longitude = item.isNull("longitude") ? "" : item.getString("longitude").trim();
				String lktype = item.isNull("lktype") ? "" : item.getString("lktype").trim();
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
				if(!item.isNull("image_list")) {
					JSONArray imageLists = item.getJSONArray("image_list");
					JSONObject imageList = imageLists.getJSONObject(0);
					String image_url = imageList.getString("image").trim();
					String image_big_url = imageList.getString("image_big").trim();
					list.add(new WeiboItem(item.getString("tid").trim(), item.getString("uid").trim(), item.isNull("face") ? "" :
						item.getString("face").trim(), item.getString("username"), item.getString("dateline"), item.getString("content"),
						item.getString("raw_content"), image_url, image_big_url, item.getString("from_string"), 
						item.getString("replys"), item.getString("musicid"),
						item.isNull("MusicUrl") ? "" : item.getString("MusicUrl"), 
						TextUtils.isEmpty(laitude) ? "" : ("http://api.map.baidu.com/staticimage?center=" 
								+ longitude + "," + laitude + "&markers="+ longitude+ ","+laitude+ "&zoom=14&markerStyles=m,Y,0xFF0000&width=120&height=70&labels="
								+ longitude + "," + laitude+ "&labelStyles=" + roadStuation + ",1,12," + colour + ",0xffffff,1")
								, laitude, longitude, lktype, 
								item.isNull("lkdescription") ? "" : item.getString("lkdescription").trim(), ""
												, item.has("timelong") ? item.get("timelong").toString() : ""));
				} else {
					list.add(new WeiboItem(item.getString("tid").trim(), item.getString("uid").trim(), item.isNull("face") ? "" :
							item.getString("face").trim(), item.getString("username"), item.getString("dateline"), item.getString("content"),
							item.getString("raw_content"), "", "", item.getString("from_string"), 
							item.getString("replys"), item.getString("musicid"),
							item.isNull("MusicUrl") ? "" : item.getString("MusicUrl"), 
							TextUtils.isEmpty(laitude) ? "" : ("http://api.map.baidu.com/staticimage?center="
									+ longitude + "," + laitude + "&markers="+ longitude + ","+laitude+
									"&zoom=14&markerStyles=m,Y,0xFF0000&width=120&height=70&labels="+
							longitude + "," + laitude + "&labelStyles=" + roadStuation + ",1,12," + colour + ",0xffffff,1")
									, laitude, longitude, lktype, 
									item.isNull("lkdescription") ? "" : item.getString("lkdescription").trim(), "",
									item.has("timelong") ? item.get("timelong").toString() : ""));
				}
			}
		}
	}
	
	/**
	 * Tag and me responses: result.topics[0] is an object keyed by numeric strings. Keys are
	 * sorted ascending and read from largest to smallest, so the list runs from the highest key
	 * down; recd and the keys together set max for the next page request.
	 */
	private void parserAllWeibo(String result, ArrayList<WeiboItem> list) throws JSONException {
		JSONObject object = new JSONObject(result);
		JSONObject rst = object.getJSONObject("result");
		dataTotal = Integer.parseInt(rst.getString("total"));
		dataPageCount = rst.getInt("page_count");
		recd = rst.has("recd") ? rst.getInt("recd") : 0;
		JSONArray topics = rst.getJSONArray("topics");
		if (topics.length() > 0) {
			JSONObject topic = topics.getJSONObject(0);
			JSONArray names = topic.names();
			int namearr[] = new int[names.length()];
			for (int k = 0; k < names.length(); k++) {
				namearr[k] = Integer.valueOf(names.getString(k)).intValue();
			}
			Arrays.sort(namearr);
			// Example: keys 3, 7, 12 and 20 with recd 1 give namearr[4-1-1] + 1 = 12 + 1 = 13.
			// When recd is at least the key count, max keeps its earlier value.
			if (namearr.length > recd) {
				max = namearr[namearr.length - 1 - recd] + 1;
			}
			for (int ll = namearr.length - 1; ll >= 0; ll--) {
				JSONObject item = topic.getJSONObject(String
						.valueOf(namearr[ll]));
				String laitude = item.isNull("latitude") ? "" : item.getString(
						"latitude").trim();
				String longitude = item.isNull("longitude") ? "" : item
						.getString("longitude").trim();
				String lktype = item.isNull("lktype") ? "" : item
						.getString("lktype").trim();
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
					JSONObject imageList = item.getJSONObject("image_list");
					String image_url = imageList.getJSONObject(
							imageList.names().getString(0)).getString("image")
							.trim();
					String image_big_url = imageList.getJSONObject(
							imageList.names().getString(0)).getString(
							"image_big").trim();
					// Only this parser passes lastupdate, through the longer WeiboItem
					// constructor; a post missing lastupdate throws JSONException.
					list.add(new WeiboItem(item.getString("tid").trim(), item
							.getString("uid").trim(),
							item.isNull("face") ? "" : item.getString("face")
									.trim(), item.getString("username"), item
									.getString("dateline"), item
									.getString("content"),
							item.getString("raw_content"), image_url,
							image_big_url, item.getString("from_string"), item
									.getString("replys"), item
									.getString("musicid"), item
									.isNull("MusicUrl") ? "" : item
									.getString("MusicUrl"), TextUtils
									.isEmpty(laitude) ? "" : ("http://api.map.baidu.com/staticimage?center="
									+ longitude
									+ ","
									+ laitude
									+ "&markers="
									+ longitude
									+ ","
									+ laitude
									+ "&zoom=14&markerStyles=m,Y,0xFF0000&width=120&height=70&labels="
									+ longitude
									+ ","
									+ laitude
									+ "&labelStyles=" + roadStuation + ",1,12,"
									+ colour + ",0xffffff,1"), laitude,
									longitude, lktype, item
											.isNull("lkdescription") ? ""
											: item.getString("lkdescription")
													.trim(), "", item
											.has("timelong") ? item.get(
											"timelong").toString() : "", item
											.getString("lastupdate")));
				} else {
					list.add(new WeiboItem(item.getString("tid").trim(), item
							.getString("uid").trim(),
							item.isNull("face") ? "" : item.getString("face")
									.trim(), item.getString("username"), item
									.getString("dateline"), item
									.getString("content"),
							item.getString("raw_content"), "", "", item
									.getString("from_string"), item
									.getString("replys"), item
									.getString("musicid"), item
									.isNull("MusicUrl") ? "" : item
									.getString("MusicUrl"), TextUtils
									.isEmpty(laitude) ? ""
									: ("http://api.map.baidu.com/staticimage?center="
											+ longitude + "," + laitude
											+ "&markers=" + longitude + ","
											+ laitude
											+ "&zoom=14&markerStyles=m,Y,0xFF0000"
											+ "&width=120&height=70&labels="
											+ longitude + "," + laitude
											+ "&labelStyles=" + roadStuation
											+ ",1,12," + colour + ",0xffffff,1"),
									laitude, longitude, lktype, item
											.isNull("lkdescription") ? ""
											: item.getString("lkdescription")
													.trim(), "", item
											.has("timelong") ? item.get(
											"timelong").toString() : "", item
											.getString("lastupdate")));
				}
			}
		}
	}

	/**
	 * Reloads page 1 of whichever of the tag and nearby feeds is active; any other mode falls back
	 * to the tag feed. Nearby reuses loc, so with no location yet the load returns empty and the
	 * list is left as it is.
	 */
	public void refresh() {
		page = 1;
		isShowFootButton();
		if (isNotNearbyWeibo) {
			buttonAll.setBackgroundResource(R.drawable.image_weibo_all_selector);
			addWhoWeibos = ADD_All_WEIBOS;
		} else {
			buttonAll.setBackgroundResource(R.drawable.image_weibo_nearby_selector);
			addWhoWeibos = ADD_NEARBY_WEIBOS;
		}
		new TaskLoadWeibo().execute(isNotNearbyWeibo);
	}

	/**
	 * Click listener bound to one post's TID; it opens AddReplysActivity for a result, so a
	 * successful reply reloads the feed.
	 */
	class JumpReplays implements OnClickListener {
		private String mTID;

		public JumpReplays(String tid) {
			mTID = tid;
		}

		public void onClick(View v) {
			Intent intent = new Intent(WeiboActivity.this, AddReplysActivity.class);
			intent.putExtra("TID", mTID);
			startActivityForResult(intent, INTENT_REPLYS);
		}
	}
	
    private TaskPlaySound playTask = null;
    
	/**
	 * Streams one audio clip with a MediaPlayer and toggles the row's start and stop buttons
	 * through publishProgress, so the UI changes run on the main thread even when player callbacks
	 * trigger them. doInBackground only starts asynchronous preparation and returns; playback
	 * continues after the task has finished.
	 */
	public static class TaskPlaySound extends AsyncTask<Void, Integer, Void> implements OnPreparedListener, OnCompletionListener, OnErrorListener 
	{
		/**
		 * True from doInBackground until onPrepared; the stop button's touch feedback reads it to
		 * choose the loading or stop background.
		 */
		private boolean loading = false;
		private static final int VALUE_STOP_PLAYING = 0;
		private static final int VALUE_LOAD_PLAYING = 1;
		private static final int VALUE_START_PLAYING = 2;
		
		private Button buttonStart;
		private Button buttonStop;
		private Context context;
		private String playUrl;
		
		private int volume;
		
		public TaskPlaySound(Context context, String url, Button buttonStart, Button buttonStop) {
			this.context = context;
			playUrl = url;
			this.buttonStart = buttonStart;
			this.buttonStop = buttonStop;
		}
		
		public boolean isLoading() {
			return loading;
		}

		@Override
		protected void onProgressUpdate(Integer... values) {
			// Progress values act as commands: 0 stops and restores the buttons, 1 shows the stop
			// button in its loading look, 2 switches it to the stop image.
			switch (values[0]) {
			case VALUE_STOP_PLAYING:
				stop();
				break;
			case VALUE_LOAD_PLAYING:
				buttonStart.setVisibility(View.GONE);
				buttonStop.setVisibility(View.VISIBLE);
				buttonStop.setBackgroundResource(R.drawable.image_button_weibo_sound_play_load); 
				break;
			case VALUE_START_PLAYING:
				buttonStop.setBackgroundResource(R.drawable.image_button_weibo_sound_play_stop);
				break;
			}
		}

		@Override
		protected Void doInBackground(Void... params) {
			loading = true;
			
			// The current music-stream volume is saved before the stream is set to 20; stop puts
			// the saved value back.
			AudioManager mAudioManager = (AudioManager) context .getSystemService(Context.AUDIO_SERVICE);
		    volume = mAudioManager.getStreamVolume(AudioManager.STREAM_MUSIC);
		    mAudioManager.setStreamVolume(AudioManager.STREAM_MUSIC, 20, 0);
		    
			// Assigns the activity-wide static player, so a new task must stop the old one first;
			// the adapter's start button does that before executing.
			player = new MediaPlayer();
			player.setAudioStreamType(AudioManager.STREAM_MUSIC);
			player.setOnErrorListener(this);
			player.setOnPreparedListener(this);
			player.setOnCompletionListener(this);
			try {
				player.setDataSource(playUrl);
				player.prepareAsync();
				// Loading state is published only after setDataSource and prepareAsync were
				// accepted; an exception there publishes the stop command instead.
				publishProgress(VALUE_LOAD_PLAYING);
			} catch (Exception e) {
				publishProgress(VALUE_STOP_PLAYING);
			}
			return null;
		}
		
		/**
		 * Called on the UI thread by the stop button, onPause, a new play request or a stop
		 * command; it restores the volume, releases the player and shows the start button again. A
		 * second call skips the release because player is already null.
		 */
		public void stop() {
			AudioManager mAudioManager = (AudioManager) context .getSystemService(Context.AUDIO_SERVICE);
		    mAudioManager.setStreamVolume(AudioManager.STREAM_MUSIC, volume, 0);
			if (player != null) {
				player.reset();
				player.release();
				player = null;
			}
			buttonStart.setVisibility(View.VISIBLE);
			buttonStop.setVisibility(View.GONE);
		}

		@Override
		public void onPrepared(MediaPlayer mp) {
			try {
				loading = false;
				// Playback starts only once preparation completes; the stop button then switches
				// from its loading to its stop image.
				mp.start();
				publishProgress(VALUE_START_PLAYING);
			} catch (Exception e) {
				publishProgress(VALUE_STOP_PLAYING);
			}
		}

		@Override
		public boolean onError(MediaPlayer mp, int what, int extra) {
			publishProgress(VALUE_STOP_PLAYING);
			return true;
		}

		@Override
		public void onCompletion(MediaPlayer mp) {
			publishProgress(VALUE_STOP_PLAYING);
		}
	}
	
	// 查看最新微博
	final class TaskLoadWeibo extends AsyncTask<Boolean, Void, String> {
		
		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			pbWeibo.setVisibility(View.VISIBLE);
			buttonRefresh.setEnabled(false);
		}
		
		/**
		 * Loads the tag feed when given true and the feed around loc when given false; the result
		 * is parsed and shown in onPostExecute, and the refresh button is disabled in between.
		 */
		@Override
		protected String doInBackground(Boolean... params) {
			String result = "";
			// The mode flag is written here on the worker thread and read in onPostExecute to pick
			// the parser; with false and no location yet, the result stays empty and nothing is
			// shown.
			if(params[0]) {
				isNotNearbyWeibo = true;
				result = Api.getWeiboListByTag(stringTag, intCount);
			} else if(loc != null) {
				isNotNearbyWeibo = false;
				result = Api.getWeiboListByTag(stringTag, intCount, loc);
			} 
			return result;
		}
		
		@Override
		protected void onPostExecute(String result) {
			ArrayList<WeiboItem> list = new ArrayList<WeiboItem>();
			try {
				// An empty result leaves the old list; a non-empty result with no items shows the
				// network toast; a parse failure shows the no-data toast. The first item's TID is
				// stored as the last seen post for this tag.
				if (!TextUtils.isEmpty(result)) {
					if(isNotNearbyWeibo) {
						parserAllWeibo(result, list);
					} else {
						parserNearbyWeibo(result, list);
					}
					if (list.size() > 0) {
						TaskCheckNewWeibo.LastVisitWeiboByTag.setLastTID(stringTag, list.get(0).getTID());
						MmsPlayerActivity.INSTANCE.tickOfWeibo = 2147482647;
						adapter = new WeiboAdapter(getLayoutInflater(), list);
						listWeibo.setAdapter(adapter);
						// Nearby lists get no scroll listener, so the one bound earlier keeps its
						// captured list.
						if(!addWhoWeibos.equals(ADD_NEARBY_WEIBOS)) {
							listWbScrollBottom(list);
						}
					} else {
						Toast.makeText(WeiboActivity.this, "亲，网络不给力啊，请手动刷新", Toast.LENGTH_SHORT).show();
					}
				}
			} catch (Exception e) {
				Toast.makeText(WeiboActivity.this, "还没有新的数据，赶快发一个吧^^", Toast.LENGTH_SHORT).show();
				e.printStackTrace();
			}
			pbWeibo.setVisibility(View.GONE);
			buttonRefresh.setEnabled(true);
		}
		
	}
	
	//查看自己或者好友的微博
	final class TaskLoadMeWeibo extends AsyncTask<Boolean, Void, String> {
		
		boolean isMeWeibo;
		
		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			pbWeibo.setVisibility(View.VISIBLE);
			buttonRefresh.setEnabled(false);
		}
		
		@Override
		protected String doInBackground(Boolean... params) {
			String result = "";
			if(params[0]) {
				isMeWeibo = true;
				result = MmsPlayerActivity.ONLINE_USER == null ? "" :
					TextUtils.isEmpty(MmsPlayerActivity.ONLINE_USER.getUid())
						? "" : Api.getWeiboCheckByUid(stringTag, MmsPlayerActivity.ONLINE_USER.getUid(), intCount);
			} else {
				isMeWeibo = false;
				result = MmsPlayerActivity.ONLINE_USER == null ? "" : Api.getWeiboByFriends(stringTag,
						MmsPlayerActivity.ONLINE_USER, intCount);
			}
			return result;
		}
		
		@Override
		protected void onPostExecute(String result) {
			ArrayList<WeiboItem> list = new ArrayList<WeiboItem>();
			try {
				if (!TextUtils.isEmpty(result)) {
					// Own posts share the keyed-object format of the tag feed, while friends'
					// posts come as an array, hence the two parsers.
					if(isMeWeibo) {
						parserAllWeibo(result, list);
					} else {
						parserFriendAllWeibo(result, list);
					}
					if (list.size() > 0) {
						TaskCheckNewWeibo.LastVisitWeiboByTag.setLastTID(stringTag, list.get(0).getTID());
						MmsPlayerActivity.INSTANCE.tickOfWeibo = 2147482647;
						adapter = new WeiboAdapter(getLayoutInflater(), list);
						// No new scroll listener is bound on this path, so the listener from the
						// previous feed, with its captured list, stays in place.
						listWeibo.setAdapter(adapter);
					} else {
						Toast.makeText(WeiboActivity.this, "亲，网络不给力啊，请手动刷新", Toast.LENGTH_SHORT).show();
					}
				} else {
					startActivityForResult(new Intent(WeiboActivity.this, LoginActivity.class), 1);
				}
			} catch (Exception e) {
				Toast.makeText(WeiboActivity.this, "没有路况呢，赶快发一个吧^^", Toast.LENGTH_SHORT).show();
				e.printStackTrace();
			}
			pbWeibo.setVisibility(View.GONE);
			buttonRefresh.setEnabled(true);
		}
	}
	
//查看火点微博
final class TaskLoadFireWeibo extends AsyncTask<Void, Void, String> {
		
		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			pbWeibo.setVisibility(View.VISIBLE);
			buttonRefresh.setEnabled(false);
		}
		
		@Override
		protected String doInBackground(Void... params) {
			// Always fetches page 1; later pages go through TaskLoadWeiboAdd with the current
			// page.
			return Api.getWeiboByFire(stringTag, MmsPlayerActivity.ONLINE_USER, intCount, 1);
		}
		
		@Override
		protected void onPostExecute(String result) {
			ArrayList<WeiboItem> list = new ArrayList<WeiboItem>();
			try {
				if (!TextUtils.isEmpty(result)) {
					parserFireWeibo(result, list);
					if (list.size() > 0) {
						TaskCheckNewWeibo.LastVisitWeiboByTag.setLastTID(stringTag, list.get(0).getTID());
						MmsPlayerActivity.INSTANCE.tickOfWeibo = 2147482647;
						adapter = new WeiboAdapter(getLayoutInflater(), list);
						listWeibo.setAdapter(adapter);
						if(!addWhoWeibos.equals(ADD_NEARBY_WEIBOS)) {
							listWbScrollBottom(list);
						}
					} else {
						Toast.makeText(WeiboActivity.this, "亲，网络不给力啊，请手动刷新", Toast.LENGTH_SHORT).show();
					}
				}
			} catch (Exception e) {
				Toast.makeText(WeiboActivity.this, "还没有新的数据，赶快发一个吧^^", Toast.LENGTH_SHORT).show();
				e.printStackTrace();
			}
			pbWeibo.setVisibility(View.GONE);
			buttonRefresh.setEnabled(true);
		}
	}
	
	/**
	 * Appends the next page to the current adapter. While it runs the footer shows its spinner and
	 * the button is disabled, which the scroll listener checks before starting another request.
	 */
	final class TaskLoadWeiboAdd extends AsyncTask<String, Void, String> {
		
		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			footProgressBar.setVisibility(View.VISIBLE);
			footButtonLoad.setVisibility(View.INVISIBLE);
			footButtonLoad.setEnabled(false);
		}
		
		@Override
		protected String doInBackground(String... params) {
			String result = "";
			// With an empty adapter nothing is requested and the result stays empty.
			if(listWeibo.getAdapter().getCount() == 0) {
				// 列表为空时不加载下一页
			} else {
				ArrayList<WeiboItem> list = adapter.getList();
				// 按当前显示的微博类别加载下一页
				if (params[0].equals(ADD_All_WEIBOS)) {
					result = Api.getWeiboListByTagWithPage(stringTag,
							intCount, page, max);
				} else if (params[0].equals(ADD_ME_WEIBOS)) {
					result = Api.getWeiboCheckByUidWithPage(stringTag, MmsPlayerActivity.ONLINE_USER.getUid(),
							intCount, page);
				} else if (params[0].equals(ADD_FRIEND_WEIBOS)) {
					result = Api.getWeiboByFriendsWithPage(stringTag,
							MmsPlayerActivity.ONLINE_USER, intCount, page);
				} else if (addWhoWeibos.equals(ADD_FIRE_WEIBOS)) {
					result = Api.getWeiboByFire(stringTag, MmsPlayerActivity.ONLINE_USER, intCount, page);
				}
			}
			return result;
		}
		
		@Override
		protected void onPostExecute(String result) {
			// The footer is restored before the result is checked, so load-more works again even
			// after an empty result.
			footProgressBar.setVisibility(View.GONE);
			footButtonLoad.setVisibility(View.VISIBLE);
			footButtonLoad.setEnabled(true);
			if (!TextUtils.isEmpty(result)) {
				// Each appended item needs one placeholder view in viewList, because the adapter
				// indexes both lists by the same position.
				ArrayList<WeiboItem> list = adapter.getList();
				ArrayList<View> viewList = adapter.getViewList();
				ArrayList<WeiboItem> newList = new ArrayList<WeiboItem>();
				if (addWhoWeibos.equals(ADD_FRIEND_WEIBOS)) {
					try {
						parserFriendAllWeibo(result, newList);
						if (newList.size() > 0) {
							for (int i = 0; i < newList.size(); i++) {
								viewList.add(new TextView(WeiboActivity.this));
							}
							// Synchronizing on the list does not move the work off the UI thread;
							// the append and notifyDataSetChanged both happen here.
							synchronized (list) {
								list.addAll(newList);
								adapter.notifyDataSetChanged();
							}
						} else {
							Toast.makeText(WeiboActivity.this, "没有更多了", Toast.LENGTH_SHORT).show();
						}
					} catch (JSONException e) {
						Toast.makeText(WeiboActivity.this, "信息更新出错了",
								Toast.LENGTH_SHORT).show();
						e.printStackTrace();
					}
				} else if(addWhoWeibos.equals(ADD_FIRE_WEIBOS)) {
					try {
						parserFireWeibo(result, newList);
						if (newList.size() > 0) {
							for (int i = 0; i < newList.size(); i++) {
								viewList.add(new TextView(WeiboActivity.this));
							}
							synchronized (list) {
								list.addAll(newList);
								adapter.notifyDataSetChanged();
							}
						} else {
							Toast.makeText(WeiboActivity.this, "没有更多了", Toast.LENGTH_SHORT).show();
						}
					} catch (JSONException e) {
						Toast.makeText(WeiboActivity.this, "信息更新出错了",
								Toast.LENGTH_SHORT).show();
						e.printStackTrace();
					}
				} else {
					// All and me pages are parsed inline in the same key order as parserAllWeibo,
					// and items go straight into the adapter's list with one placeholder each;
					// max, recd and dataTotal are not updated by this path.
					try {
						JSONObject object = new JSONObject(result);
						JSONObject rst = object.getJSONObject("result");
						JSONArray topics = rst.getJSONArray("topics");
						if (topics.length() > 0) {
							JSONObject topic = topics.getJSONObject(0);
							JSONArray names = topic.names();
							int namearr[] = new int[names.length()];
							for (int k = 0; k < names.length(); k++) {
								namearr[k] = Integer.valueOf(names.getString(k)).intValue();
							}
							Arrays.sort(namearr);
							for (int ll = namearr.length - 1; ll >= 0; ll--) {
								JSONObject item = topic.getJSONObject(String.valueOf(namearr[ll]));
								String laitude = item.isNull("latitude") ? ""
										: item.getString("latitude").trim();
								String longitude = item.isNull("longitude") ? ""
										: item.getString("longitude").trim();
								String lktype = item.isNull("lktype") ? ""
										: item.getString("lktype").trim();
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
									JSONObject imageList = item.getJSONObject("image_list");
									String image_url = imageList.getJSONObject(imageList.names()
													.getString(0)).getString("image")
											.trim();
									String image_big_url = imageList.getJSONObject(imageList.names()
													.getString(0)).getString("image_big")
											.trim();
									list.add(new WeiboItem(item.getString("tid")
											.trim(), item.getString("uid").trim(), item
											.isNull("face") ? "" : item.getString(
											"face").trim(),
											item.getString("username"), item
													.getString("dateline"), item
													.getString("content"),
											item.getString("raw_content"),
											image_url, image_big_url, item
													.getString("from_string"),
											item.getString("replys"), item
													.getString("musicid"),
											item.isNull("MusicUrl") ? ""
													: item.getString("MusicUrl"),
											TextUtils.isEmpty(laitude) ? ""
													: ("http://api.map.baidu.com/staticimage?center="
															+ longitude
															+ ","
															+ laitude
															+ "&markers="
															+ longitude
															+ ","
															+ laitude
															+ "&zoom=14&markerStyles=m,Y,0xFF0000"
															+ "&width=120&height=70&labels="
															+ longitude
															+ ","
															+ laitude
															+ "&labelStyles="
															+ roadStuation
															+ ",1,12,"
															+ colour
															+ ",0xffffff,1"),
											laitude,
											longitude,
											lktype,
											item.isNull("lkdescription") ? ""
													: item.getString(
															"lkdescription")
															.trim(), "", item
													.has("timelong") ? item
													.get("timelong")
													.toString() : ""));
								} else {
									list.add(new WeiboItem(item.getString("tid")
											.trim(), item.getString("uid").trim(),
											item.isNull("face") ? ""
													: item.getString("face").trim(), item
													.getString("username"), item
													.getString("dateline"), item
													.getString("content"), item
													.getString("raw_content"), "",
											"", item.getString("from_string"),
											item.getString("replys"), item
													.getString("musicid"), item
													.isNull("MusicUrl") ? ""
													: item.getString("MusicUrl"),
											TextUtils.isEmpty(laitude) ? ""
													: ("http://api.map.baidu.com/staticimage?center="
															+ longitude
															+ ","
															+ laitude
															+ "&markers="
															+ longitude
															+ ","
															+ laitude
															+ "&zoom=14&markerStyles=m,Y,0xFF0000"
															+ "&width=120&height=70&labels="
															+ longitude
															+ ","
															+ laitude
															+ "&labelStyles="
															+ roadStuation
															+ ",1,12,"
															+ colour
															+ ",0xffffff,1"),
											laitude,
											longitude,
											lktype,
											item.isNull("lkdescription") ? ""
													: item.getString(
															"lkdescription")
															.trim(), "", item
													.has("timelong") ? item
													.get("timelong")
													.toString() : ""));
								}
								viewList.add(new TextView(WeiboActivity.this));
							}
							synchronized (list) {
								list.addAll(newList);
								adapter.notifyDataSetChanged();
							}
						}
					} catch (Exception e) {
						Toast.makeText(WeiboActivity.this, "信息更新出错了",
								Toast.LENGTH_SHORT).show();
						e.printStackTrace();
					}
				}
			}
		}
		
	}
	
	/**
	 * Cycles eight drawables from p01 onward, one every 200 ms, so a full cycle takes 1.6 s;
	 * frames are taken as volId + i, so the eight drawables need consecutive ids. Frames are
	 * posted only while recordView exists, and the interrupt flag is checked only between cycles.
	 */
	private Thread micAnimation = new Thread(){
		@Override
		public void run() {
			int volId=R.drawable.p01;
			while(!isInterrupted()){
				for (int i = 0; i < 8; i++) {	
					Message msg = Message.obtain();
					msg.obj=volId+i;
					if(recordView != null) handler.sendMessage(msg);	
					SystemClock.sleep(200);
				}
			}
		}
	};
	/**
	 * Created with the activity on the main thread, so handleMessage updates micVol on the UI
	 * thread.
	 */
	private Handler handler = new Handler(){
		public void handleMessage(android.os.Message msg) {
			int ivId = (Integer) msg.obj;
			micVol.setImageResource(ivId);	
		};
	};

	/**
	 * Builds each row once and keeps it: viewList holds a TextView placeholder per item until that
	 * row is first drawn, then the inflated row replaces it. convertView is ignored, so every
	 * loaded row stays in memory and is bound only on first display.
	 */
	final class WeiboAdapter extends BaseAdapter {

		private LayoutInflater inflater;
		private ArrayList<WeiboItem> list;
		private ArrayList<View> viewList = new ArrayList<View>();
		Bitmap pic = null;
		public WeiboAdapter(LayoutInflater inflater, ArrayList<WeiboItem> list) {
			this.inflater = inflater;
			// One placeholder per initial item; load-more appends more so that viewList and list
			// keep the same size.
			this.list = list;
			for(int i = 0; i < this.list.size(); i++) {
				viewList.add(new TextView(this.inflater.getContext()));
			}
		}

		/**
		 * Returns the live list, not a copy; TaskLoadWeiboAdd and onItemClick work on it directly.
		 */
		public ArrayList<WeiboItem> getList() {
			return list;
		}
		
		public ArrayList<View> getViewList() {
			return viewList;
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

		public View getView(final int position, View convertView, ViewGroup parent) {
			final WeiboItem item = list.get(position);
			View itemView = viewList.get(position);
			// A placeholder's class is exactly TextView and an inflated row is not, so this test
			// separates unbound rows from cached ones.
			if (itemView.getClass() == TextView.class) {
				itemView = inflater.inflate(R.layout.layout_weibo_item, parent, false);
				viewList.set(position, itemView);
				final ImageView imageFace = (ImageView) itemView.findViewById(R.id.image_weibo_face);
				// Distance is shown only if the feed is in nearby mode when the row is first
				// built.
				if(!isNotNearbyWeibo) {
					TextView distance = (TextView) itemView.findViewById(R.id.text_weibo_distance);
					distance.setVisibility(View.VISIBLE);
					distance.setText(item.getDisStr());
				}
				App app = (App) getApplication();
				// loadBitmap either returns a bitmap at once or returns null and calls back later;
				// both paths set the image. The pic field is reused by the three loads in this
				// method.
				pic = app.IMAGE_LOADER.loadBitmap(item.getImageFace(),
						new AsyncImageLoader.ImageCallback() {
							
							public void imageLoaded(Bitmap imageBitmap, String imageUrl) {
								imageFace.setImageBitmap(imageBitmap);
							}
						});
				if (pic != null) {
					imageFace.setImageBitmap(pic);
				}
				imageFace.setOnClickListener(new OnClickListener() {
					
					// Opening the author's page passes the uid, face URL and nickname of this
					// row's item.
					public void onClick(View v) {
						Intent intent = new Intent(WeiboActivity.this, WeiboOfUserActivity.class);
						intent.putExtra("WEIBO_USER_ID", item.getUID());
						intent.putExtra("WEIBO_USER_FACE", item.getImageFace());
						intent.putExtra("WEIBO_USER_NICKNAME", item.getNickName());
						WeiboActivity.this.startActivity(intent);
					}
				});

				TextView nickname = (TextView) itemView.findViewById(R.id.text_weibo_nickname);
				nickname.setText(item.getNickName());

				TextView dateline = (TextView) itemView.findViewById(R.id.text_weibo_dateline);
				dateline.setText(item.getDateLine());

				TextView content = (TextView) itemView.findViewById(R.id.text_weibo_content);
				String tempContent = item.getRawContent();
				//去掉内容里的话题标签
				tempContent=tempContent.replaceAll("#"+stringTag+"#", ""); 
				
				// Text from the location link onward is cut off; the full-width and ASCII colon
				// forms are both checked, and face-symbol conversion applies only when neither is
				// present.
				int tempContentIndex = tempContent.indexOf("位置：http://t.microblog.example/index.php?mod=plugin&plugin=map:map&q=");
				if (tempContentIndex != -1) {
					content.setText(tempContent.substring(0, tempContentIndex));
				} else {
					tempContentIndex = tempContent.indexOf("位置:http://t.microblog.example/index.php?mod=plugin&plugin=map:map&q=");
					if (tempContentIndex != -1) {
						content.setText(tempContent.substring(0, tempContentIndex));
					} else {
						content.setText(PublicDate.replaceTextToFace(WeiboActivity.this, tempContent));
					}
				}
				
				// The map thumbnail stays hidden unless a map URL exists and a bitmap arrives for
				// it.
				if (item.getMapUrl().trim().length() > 0) {
					final ImageView imageMap = (ImageView) itemView.findViewById(R.id.image_weibo_map_pic);
					pic = app.IMAGE_LOADER.loadBitmap(item.getMapUrl(),
							new AsyncImageLoader.ImageCallback() {
								
								public void imageLoaded(Bitmap imageBitmap, String imageUrl) {
									imageMap.setImageBitmap(imageBitmap);
									imageMap.setVisibility(View.VISIBLE);
								}
							});
					if (pic != null) {
						imageMap.setImageBitmap(pic);
						imageMap.setVisibility(View.VISIBLE);
					}
					imageMap.setOnClickListener(new View.OnClickListener() {
						
						public void onClick(View v) {
							Intent intent = new Intent(WeiboActivity.this, TrafficMapSingleActivity.class);
							// The whole item is passed as a Parcelable extra, so the map screen
							// gets its coordinates and road label.
							intent.putExtra("WEIBO_ITEM", item);
							WeiboActivity.this.startActivity(intent);
						}
					});
				}

				// The post image and its click-through to the large picture are set only once a
				// bitmap is available, on either the immediate or the callback path.
				final ImageView image = (ImageView) itemView.findViewById(R.id.image_weibo_pic);
				pic = app.IMAGE_LOADER.loadBitmap(item.getImage(),
						new AsyncImageLoader.ImageCallback() {
							
							public void imageLoaded(Bitmap imageBitmap, String imageUrl) {
									image.setImageBitmap(imageBitmap);
									image.setVisibility(View.VISIBLE);
									image.setOnClickListener(new OnClickListener() {
										
										public void onClick(View v) {
											Intent intent = new Intent(WeiboActivity.this, BigPicActivity.class);
											intent.putExtra("WEIBO_IMAGE_URL", item.getImageBig());
											intent.putExtra("WEIBO_IMAGE_URL_SMALL", item.getImage());
											WeiboActivity.this.startActivity(intent);
										}
									});
							}
						});
				if (pic != null) {
					image.setImageBitmap(pic);
					image.setVisibility(View.VISIBLE);
					image.setOnClickListener(new OnClickListener() {
						
						public void onClick(View v) {
							Intent intent = new Intent(WeiboActivity.this, BigPicActivity.class);
							intent.putExtra("WEIBO_IMAGE_URL", item.getImageBig());
							intent.putExtra("WEIBO_IMAGE_URL_SMALL", item.getImage());
							WeiboActivity.this.startActivity(intent);
						}
					});
				}
				
				final Button playStart = (Button) itemView.findViewById(R.id.button_weibo_sound_play_start);
				final Button playStop = (Button) itemView.findViewById(R.id.button_weibo_sound_play_stop);
				// Clip duration text with a closing quote mark, shown on both play buttons.
				playStart.setText(item.getmTimeLong() + "”");
				playStop.setText(item.getmTimeLong() + "”");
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
				playStop.setOnTouchListener(new OnTouchListener() {
					@Override
					public boolean onTouch(View v, MotionEvent event) {
						switch (event.getAction()) {
						case MotionEvent.ACTION_DOWN:
							// Pressed feedback depends on whether the shared playTask is still
							// loading.
							if(playTask != null && playTask.isLoading()) {
								v.setBackgroundResource(R.drawable.image_button_weibo_sound_play_load_hd);
							} else {
								v.setBackgroundResource(R.drawable.image_button_weibo_sound_play_stop_hd);
							}
							break;
						case MotionEvent.ACTION_UP:
						case MotionEvent.ACTION_CANCEL:
							if(playTask != null && playTask.isLoading()) {
								v.setBackgroundResource(R.drawable.image_button_weibo_sound_play_load);
							} else {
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
						// Playback is refused while the player on MmsPlayerActivity.INSTANCE is
						// playing; otherwise any earlier clip is stopped so only one task owns the
						// static player.
						if (MmsPlayerActivity.INSTANCE.player.isPlaying()) {
							Toast.makeText(WeiboActivity.this, "播放语音前，请先停止音频广播", Toast.LENGTH_SHORT).show();
						} else {
							if(playTask != null){
								playTask.stop();
								playTask = null;
							}
							playTask = new TaskPlaySound(WeiboActivity.this, item.getMusicUrl(), playStart, playStop);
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
						if(playTask != null){
							playTask.stop();
							playTask = null;
						}
						playStart.setVisibility(View.VISIBLE);
						playStop.setVisibility(View.GONE);
					}
				});		
				// A musicid of "0", compared ignoring case, hides both play buttons; any other
				// value shows the start button.
				playStart.setVisibility(View.GONE);
				playStop.setVisibility(View.GONE);
				if (!item.getMusicID().equalsIgnoreCase("0")) {
					playStart.setVisibility(View.VISIBLE);
					playStop.setVisibility(View.GONE);
				}
				
				TextView from = (TextView) itemView.findViewById(R.id.text_weibo_from_string);
				from.setText(item.getFromString());

				Button replys = (Button) itemView.findViewById(R.id.button_weibo_replys);
				replys.setText(String.format("评论: %s", item.getReplys()));
				replys.setOnClickListener(new JumpReplays(item.getTID()));
				// A road label shows the label, an icon and the optional description, and colours
				// the label, source and reply count alike; posts without a label hide the split
				// view.
				if (item.getLK1() != null && item.getLK1().trim().length() > 0) {
					TextView lk = (TextView) itemView.findViewById(R.id.text_weibo_lk);
					if (item.getLK2() != null && item.getLK2().trim().length() > 0) {
						TextView lk_sg = (TextView) itemView.findViewById(R.id.text_weibo_lk_sg);
						lk_sg.setText(item.getLK2());
						lk_sg.setVisibility(View.VISIBLE);
						itemView.findViewById(R.id.image_weibo_lk_sg).setVisibility(View.VISIBLE);
					}
					lk.setText(String.format("%s", item.getLK1()));
					lk.setVisibility(View.VISIBLE);
					ImageView zt = (ImageView) itemView.findViewById(R.id.image_weibo_lk_zt);
					zt.setVisibility(View.VISIBLE);
					int c = Color.BLACK;				
					// Colour per label: smooth 0xFF02AE0A, slow 0xFFFFAC01, congested red; an
					// unmatched label stays black.
					if (item.getLK1().equalsIgnoreCase("畅通")) {
						c = 0xFF02AE0A;
						zt.setBackgroundResource(R.drawable.image_icon_weibo_lk_ct);
					} else if (item.getLK1().equalsIgnoreCase("缓慢")) {
						c = 0xFFFFAC01;
						zt.setBackgroundResource(R.drawable.image_icon_weibo_lk_hm);
					} else if (item.getLK1().equalsIgnoreCase("拥堵")) {
						c = Color.RED;
						zt.setBackgroundResource(R.drawable.image_icon_weibo_lk_yd);
					}
					lk.setTextColor(c);
					from.setTextColor(c);
					replys.setTextColor(c);
				} else {
					itemView.findViewById(R.id.text_weibo_split).setVisibility(View.GONE);
				}
			} 
			return itemView;
		}
	}

	/**
	 * Post value built by the parsers, parcelled to detail and map screens and ordered by the
	 * nearby parser. The two long constructors differ only in lastupdate.
	 */
	public static final class WeiboItem implements Parcelable, Comparable<WeiboItem> {

		private String mTID;
		private String mUID;
		private String mImageFace;
		private String mNickName;
		private String mDateLine;
		private String mContent;
		private String mRawContent;
		private String mImage;
		private String mImageBig;
		private String mFromString;
		private String mReplys;
		private String mMusicID;
		private String mMusicUrl;
		private String mMapUrl = "";
		private String mLK1 = "";
		private String mLK2 = "";
		private String mLatitude = "";
		private String mLongitude = "";
		/**
		 * Distance text from parserNearbyWeibo, empty for the other feeds; it and lastupdate are
		 * not written to the parcel.
		 */
		private String disStr;
		private String mTimeLong;
		private String lastupdate;

		/**
		 * Values under four characters get "m"; longer ones are parsed as metres and shown in km
		 * with two decimals, so "850" gives "850m" and "1234" gives "1.23km". A non-numeric value
		 * of four or more characters throws NumberFormatException.
		 */
		public String getDisStr() {
			if (TextUtils.isEmpty(disStr)) {
				return "";
			} else if (disStr.length() < 4) {
				return disStr + "m";
			} else {
				return String.format("%.2f", 
						Integer.parseInt(disStr) / 1000f)+ "km";
			}
		}
		
		public String getLastupdate() {
			return lastupdate;
		}
		
		public String getmTimeLong() {
			return mTimeLong;
		}

		public String getTID() {
			return mTID;
		}

		public String getUID() {
			return mUID;
		}
		
		public String getImageFace() {
			return mImageFace;
		}

		public String getNickName() {
			return mNickName;
		}
		
		public String getDateLine() {
			return mDateLine;
		}
		
		public String getContent() {
			return mContent;
		}

		public String getRawContent() {
			return mRawContent;
		}

		public String getImage() {
			return mImage;
		}
		
		public String getImageBig() {
			return mImageBig;
		}
		
		public String getFromString() {
			return mFromString;
		}

		public String getReplys() {
			return mReplys;
		}

		public String getMusicID() {
			return mMusicID;
		}

		public String getMusicUrl() {
			return mMusicUrl;
		}

		public String getMapUrl() {
			return mMapUrl;
		}

		public String getLK1() {
			return mLK1;
		}

		public String getLK2() {
			return mLK2;
		}

		public String getLatitude() {
			return mLatitude;
		}

		public String getLongitude() {
			return mLongitude;
		}

		public int describeContents() {
			return 0;
		}

		/**
		 * Field order here must match the Parcel constructor exactly; disStr and lastupdate are
		 * not written.
		 */
		public void writeToParcel(Parcel dest, int flags) {
			dest.writeString(mTID);
			dest.writeString(mUID);		
			dest.writeString(mImageFace);
			dest.writeString(mNickName);
			dest.writeString(mDateLine);
			dest.writeString(mContent);
			dest.writeString(mRawContent);
			dest.writeString(mImage);
			dest.writeString(mImageBig);
			dest.writeString(mFromString);
			dest.writeString(mReplys);
			dest.writeString(mMusicID);
			dest.writeString(mMusicUrl);
			dest.writeString(mMapUrl);
			dest.writeString(mLK1);
			dest.writeString(mLK2);
			dest.writeString(mLatitude);
			dest.writeString(mLongitude);
			dest.writeString(mTimeLong);
		}

		/**
		 * Required by the Parcelable contract; it rebuilds items through the private Parcel
		 * constructor.
		 */
		public static final Parcelable.Creator<WeiboItem> CREATOR = new Parcelable.Creator<WeiboItem>() {
			public WeiboItem createFromParcel(Parcel in) {
				return new WeiboItem(in);
			}

			public WeiboItem[] newArray(int size) {
				return new WeiboItem[size];
			}
		};

		/**
		 * Reads fields in the same order writeToParcel wrote them; disStr and lastupdate stay
		 * null.
		 */
		private WeiboItem(Parcel in) {
			mTID = in.readString();
			mUID = in.readString();
			mImageFace = in.readString();
			mNickName = in.readString();
			mDateLine = in.readString();
			mContent = in.readString();
			mRawContent = in.readString();
			mImage = in.readString();
			mImageBig = in.readString();
			mFromString = in.readString();
			mReplys = in.readString();
			mMusicID = in.readString();
			mMusicUrl = in.readString();
			mMapUrl = in.readString();
			mLK1 = in.readString();
			mLK2 = in.readString();
			mLatitude = in.readString();
			mLongitude = in.readString();
			mTimeLong = in.readString();
		}

		/**
		 * The short constructors leave every field null except those with an empty-string
		 * initializer.
		 */
		public WeiboItem() {}

		public WeiboItem(String nickName) {
			mNickName = nickName;
		}
		
		/**
		 * Normalizes inputs: the first road label found in mapUrl is URL-encoded, zero or blank
		 * coordinates stay empty, lktype 1 to 3 maps to a label and other values leave it empty,
		 * and a blank description leaves mLK2 empty. mapUrl must be non-null, and non-numeric
		 * coordinates throw NumberFormatException.
		 */
		public WeiboItem(String tid, String uid, String imageFace, String nickName, String dateLine, String content,
				String rawContent, String image, String imageBig, String fromString, String replys, 
				String musicID, String musicUrl, String mapUrl, String latitude, String longitude, String lktype,
				String lkdescription, String disStr, String mTimeLong) {
			this.mTimeLong = mTimeLong;
			mTID = tid;
			mUID = uid;
			mImageFace = imageFace;
			mNickName = nickName;
			mDateLine = dateLine;
			mContent = content;
			mRawContent = rawContent;
			mImage = image;
			mImageBig = imageBig;
			mFromString = fromString;
			mReplys = replys;
			mMusicID = musicID;
			mMusicUrl = musicUrl;
			this.disStr = disStr;
			//解决车流量图片url包含中文，URLEncoder.encode() 对路况进行转码
			if(mapUrl.indexOf("畅通")!=-1){
				this.mMapUrl = mapUrl.replace("畅通", URLEncoder.encode("畅通"));
			}else if(mapUrl.indexOf("缓慢")!=-1){
				this.mMapUrl = mapUrl.replace("缓慢", URLEncoder.encode("缓慢"));
			}else if(mapUrl.indexOf("拥堵")!=-1){
				this.mMapUrl = mapUrl.replace("拥堵", URLEncoder.encode("拥堵"));
			}else{
				this.mMapUrl = mapUrl;
			}
			
			// Example: "0" or "0.000" fails the non-zero test and the field stays empty, while "
			// 31.2 " is stored as "31.2".
			if (latitude != null && latitude.trim().length() > 0
					&& Double.parseDouble(latitude.trim()) != 0) {
				this.mLatitude = latitude.trim();
			}
			if (longitude != null && longitude.trim().length() > 0
					&& Double.parseDouble(longitude.trim()) != 0) {
				this.mLongitude = longitude.trim();
			}
			if (lktype != null && lktype.trim().length() > 0) {
				if (lktype.trim().equalsIgnoreCase("1")) {
					this.mLK1 = "畅通";
				} else if (lktype.trim().equalsIgnoreCase("2")) {
					this.mLK1 = "缓慢";
				} else if (lktype.trim().equalsIgnoreCase("3")) {
					this.mLK1 = "拥堵";
				}
			}
			if (lkdescription != null && lkdescription.trim().length() > 0) {
				this.mLK2 = lkdescription.trim();
			}
		}
		
		/**
		 * Same normalization as the other full constructor, plus lastupdate, which only
		 * parserAllWeibo supplies.
		 */
		public WeiboItem(String tid, String uid, String imageFace, String nickName, String dateLine, String content,
				String rawContent, String image, String imageBig, String fromString, String replys, 
				String musicID, String musicUrl, String mapUrl, String latitude, String longitude, String lktype,
				String lkdescription, String disStr, String mTimeLong, String lastupdate) {
			this.mTimeLong = mTimeLong;
			mTID = tid;
			mUID = uid;
			mImageFace = imageFace;
			mNickName = nickName;
			mDateLine = dateLine;
			mContent = content;
			mRawContent = rawContent;
			mImage = image;
			mImageBig = imageBig;
			mFromString = fromString;
			mReplys = replys;
			mMusicID = musicID;
			mMusicUrl = musicUrl;
			this.disStr = disStr;
			this.lastupdate = lastupdate;
			//解决车流量图片url包含中文，URLEncoder.encode() 对路况进行转码
			if(mapUrl.indexOf("畅通")!=-1){
				this.mMapUrl = mapUrl.replace("畅通", URLEncoder.encode("畅通"));
			}else if(mapUrl.indexOf("缓慢")!=-1){
				this.mMapUrl = mapUrl.replace("缓慢", URLEncoder.encode("缓慢"));
			}else if(mapUrl.indexOf("拥堵")!=-1){
				this.mMapUrl = mapUrl.replace("拥堵", URLEncoder.encode("拥堵"));
			}else{
				this.mMapUrl = mapUrl;
			}
			
			if (latitude != null && latitude.trim().length() > 0
					&& Double.parseDouble(latitude.trim()) != 0) {
				this.mLatitude = latitude.trim();
			}
			if (longitude != null && longitude.trim().length() > 0
					&& Double.parseDouble(longitude.trim()) != 0) {
				this.mLongitude = longitude.trim();
			}
			if (lktype != null && lktype.trim().length() > 0) {
				if (lktype.trim().equalsIgnoreCase("1")) {
					this.mLK1 = "畅通";
				} else if (lktype.trim().equalsIgnoreCase("2")) {
					this.mLK1 = "缓慢";
				} else if (lktype.trim().equalsIgnoreCase("3")) {
					this.mLK1 = "拥堵";
				}
			}
			if (lkdescription != null && lkdescription.trim().length() > 0) {
				this.mLK2 = lkdescription.trim();
			}
		}

		/**
		 * Orders by numeric distance, ascending; that branch returns 1 or -1 and never 0, so two
		 * posts at the same distance both stay in the TreeSet. If either distance fails to parse,
		 * TIDs are compared numerically, and a non-numeric TID throws.
		 */
		public int compareTo(WeiboItem another) {
			try {
				int thisDistance = Integer.parseInt(disStr);				
				int anotherDistance = Integer.parseInt(another.disStr);
				return thisDistance > anotherDistance ? 1 : -1;
			} catch (Exception e) {
				return Integer.parseInt(mTID) - Integer.parseInt(another.mTID);
			}
		}
	}
}
