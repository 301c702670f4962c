/*
 * Runs the main tabbed screen, with five tabs for road reports, topic posts, chat, radio and more,
 * plus an audio path that decodes mms stream URLs through native methods. onCreate finds the
 * views, wires the listeners and starts a 500 ms heartbeat in handleMessage; tick counters in that
 * heartbeat drive title swaps, periodic checks, chat auto-refresh, program tracking and bulletin
 * loads. Many fields are public or static, and many background tasks are built with the activity
 * itself. mms playback uses a DecoderThread that opens and decodes the stream and a PlayerThread
 * that feeds bytes to track; flag fields shared with the UI thread coordinate the two threads.
 */
package com.bramelia;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.app.TabActivity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.Configuration;
import android.graphics.PixelFormat;
import android.graphics.drawable.Drawable;
import android.location.Location;
import android.media.AudioManager;
import android.media.AudioTrack;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.Spannable;
import android.text.style.ImageSpan;
import android.util.Log;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.WindowManager.LayoutParams;
import android.view.animation.AlphaAnimation;
import android.view.inputmethod.InputMethodManager;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Gallery;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.TabHost;
import android.widget.TabWidget;
import android.widget.TextView;
import android.widget.Toast;

import com.baidu.mapapi.BMapManager;
import com.baidu.mapapi.LocationListener;
import com.baidu.mobstat.StatService;
import com.fm1039.assistant.wz.R;
import com.fm1039.assistant.zb.AboutActivity;
import com.fm1039.assistant.zb.AccountActivity;
import com.fm1039.assistant.zb.AccountManager;
import com.fm1039.assistant.zb.BulletinActivity;
import com.fm1039.assistant.zb.BulletinManager;
import com.fm1039.assistant.zb.CarActivity;
import com.fm1039.assistant.zb.CarItemAdapter;
import com.fm1039.assistant.zb.CarManager;
import com.fm1039.assistant.zb.Chat;
import com.fm1039.assistant.zb.ChatAdapter;
import com.fm1039.assistant.zb.CityActivity;
import com.fm1039.assistant.zb.CityManager;
import com.fm1039.assistant.zb.Constant;
import com.fm1039.assistant.zb.EmceeAdapter;
import com.fm1039.assistant.zb.FrontActivity;
import com.fm1039.assistant.zb.InfoActivity;
import com.fm1039.assistant.zb.LoginActivity;
import com.fm1039.assistant.zb.MainSearchActivity;
import com.fm1039.assistant.zb.PhoneCallReceiver;
import com.fm1039.assistant.zb.PhotoCapture;
import com.fm1039.assistant.zb.Program;
import com.fm1039.assistant.zb.ProgramAdapter;
import com.fm1039.assistant.zb.RadioPlayer;
import com.fm1039.assistant.zb.RadioTrafficActivity;
import com.fm1039.assistant.zb.RecommendAppActivity;
import com.fm1039.assistant.zb.RegistActivity;
import com.fm1039.assistant.zb.ReplyOfUserActivity;
import com.fm1039.assistant.zb.RoadConditionActivity;
import com.fm1039.assistant.zb.SoundManager;
import com.fm1039.assistant.zb.SuggestionActivity;
import com.fm1039.assistant.zb.Tag;
import com.fm1039.assistant.zb.TagActivity;
import com.fm1039.assistant.zb.TagManager;
import com.fm1039.assistant.zb.TaskCheckNewRadioTraffic;
import com.fm1039.assistant.zb.TaskCheckNewRemind;
import com.fm1039.assistant.zb.TaskCheckNewWeibo;
import com.fm1039.assistant.zb.TaskCheckPartWeibo;
import com.fm1039.assistant.zb.TaskCheckVersion;
import com.fm1039.assistant.zb.TaskLoadBulletin;
import com.fm1039.assistant.zb.TaskLoadChat;
import com.fm1039.assistant.zb.TaskLoadPollingTime;
import com.fm1039.assistant.zb.TaskLoadProgram;
import com.fm1039.assistant.zb.TaskLoadTag;
import com.fm1039.assistant.zb.TaskLoadTitles;
import com.fm1039.assistant.zb.TaskLoadWeather;
import com.fm1039.assistant.zb.TaskLogin;
import com.fm1039.assistant.zb.TaskPartSend;
import com.fm1039.assistant.zb.TaskSendChat;
import com.fm1039.assistant.zb.TaskTrafficSend;
import com.fm1039.assistant.zb.ThemeManager;
import com.fm1039.assistant.zb.User;
import com.fm1039.assistant.zb.VoiceRecorder;
import com.fm1039.assistant.zb.WeatherActivity;
import com.fm1039.assistant.zb.WeiboActivity;
import com.fm1039.assistant.zb.engin.PublicDate;
import com.fm1039.socketclient.SocketClientThread;

import java.io.File;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;

/**
 * The activity is its own listener for clicks, touches, tab changes, the volume seek bar, handler
 * ticks, dialog keys, face-grid item clicks, long clicks on topic buttons and location updates.
 * Each callback therefore switches on the view id or the request code to find its case.
 */
public final class MmsPlayerActivity extends TabActivity implements
		RadioPlayer.OnStatusChangedListener, View.OnClickListener, View.OnTouchListener,
		TabHost.OnTabChangeListener, SeekBar.OnSeekBarChangeListener, Handler.Callback,
		DialogInterface.OnKeyListener, AdapterView.OnItemClickListener, View.OnLongClickListener, LocationListener {
	/**
	 * Set to the running activity at the start of onCreate and never cleared in this class.
	 */
	public static MmsPlayerActivity INSTANCE = null;
	/**
	 * A null value means nobody is logged in. Sending chat, sending a topic post, showing replies
	 * and the info pages all check it and fall back to the login screen when it is null.
	 * refreshAfterLogout sets it back to null.
	 */
	public static User ONLINE_USER = null;
	public static boolean IS_WEIBO_USER = false;
	
	/**
	 * Passed as a string to TaskLogin during auto-login in onActivityResult case 0, and reset to 0
	 * on logout.
	 */
	public static int LAST_ID=0;//登陆用户的最大后台id
	/**
	 * refreshAfterLogin sets it to INTERVAL_USER_TIME and refreshAfterLogout sets it to 0; nothing
	 * else in this class reads it.
	 */
	public static int TICK_OF_USERTIME=0;//登陆用户第一次登陆后获取时间

	/**
	 * sendType holds one of these values, and onLocationChanged uses it to pick which send task to
	 * start once a location arrives.
	 */
	public static final int SEND_TYPE_NONE = 0, SEND_TYPE_TRAFFIC = 1;
	static final int SEND_TYPE_PART = 2;

	/**
	 * These indices must match the order in which initUIControls adds the tabs, which is the order
	 * of TAB_ICONS and TAB_CONTENTS. Index 4 is also used to change the more-tab icon for new bulletins.
	 */
	private static final int TAB_INDEX_TRAFFIC = 0, TAB_INDEX_PART = 1,
			TAB_INDEX_CHAT = 2, TAB_INDEX_RADIO = 3,
			TAB_INDEX_MORE = 4;
	/**
	 * Content view ids, kept parallel to TAB_ICONS; entry i becomes the body of tab i.
	 */
	private static final int[] TAB_CONTENTS = { R.id.layout_tab_01,
			R.id.layout_tab_02, R.id.layout_tab_03, R.id.layout_tab_04,
			R.id.layout_tab_05 };

	/**
	 * Tab icons; the length of this array sets how many tabs initUIControls creates.
	 */
	private static final int[] TAB_ICONS = { R.drawable.image_a_01,
			R.drawable.image_a_02, R.drawable.image_a_03, R.drawable.image_a_04,
			R.drawable.image_a_05 };
	/**
	 * Background for the selected tab, indexed like TAB_ICONS and chosen in onTabChanged when the index
	 * equals the current tab.
	 */
	private static final int[] TAB_BG_HD = { R.drawable.image_a_01_bg,
			R.drawable.image_a_02_bg, R.drawable.image_a_03_bg,
			R.drawable.image_a_04_bg, R.drawable.image_a_05_bg };
	/**
	 * Background for unselected tabs; every entry is the same drawable, but the array keeps the
	 * same indexing as TAB_BG_HD.
	 */
	private static final int[] TAB_BG = { R.drawable.image_a_00_bg,
			R.drawable.image_a_00_bg, R.drawable.image_a_00_bg,
			R.drawable.image_a_00_bg, R.drawable.image_a_00_bg };

	/**
	 * Six topic buttons. Entries 0 to 4 start hidden and are filled by tag loading. The last entry
	 * holds the user's custom tag, or "+" when none is saved.
	 */
	private static final int[] BUTTON_PART_TOPIC = { R.id.button_part_topic_01,
			R.id.button_part_topic_02, R.id.button_part_topic_03,
			R.id.button_part_topic_04, R.id.button_part_topic_05,
			R.id.button_part_topic_06 };
	public static TextView TEXT_SELECTED_VIOLATE_COUNT;
	/**
	 * Kept parallel to BUTTON_PART_TOPIC. The heartbeat passes index i to TaskCheckPartWeibo for
	 * each topic button whose text is not "+".
	 */
	private static final int[] TEXT_PART_TOPIC_WEIBO = {
			R.id.text_part_topic_weibo_01, R.id.text_part_topic_weibo_02,
			R.id.text_part_topic_weibo_03, R.id.text_part_topic_weibo_04,
			R.id.text_part_topic_weibo_05, R.id.text_part_topic_weibo_06 };

	/**
	 * wm and helpView hold the help overlay added in onTabChanged. A non-null helpView means the
	 * overlay is on screen; the overlay's own click, the back key and onDestroy each remove it and
	 * null the field.
	 */
	private WindowManager wm;
	private View helpView;
	
	/**
	 * The only message id the main handler processes; handleMessage re-posts it every tick.
	 */
	private static final int MSG_PRIMARY_TICK = 0x0;
	/**
	 * All intervals are in milliseconds, and each heartbeat tick adds INTERVAL_PRIMARY_TICK to a
	 * counter. For example, the title swaps after 10000 / 500 = 20 ticks and the chat timeout
	 * fires after 300000 / 500 = 600 ticks.
	 */
	private static final int INTERVAL_PRIMARY_TICK = 500,
			INTERVAL_TOP_TITLE_CHANGE = 10000, INTERVAL_CHAT_AUTO = 30000,
			INTERVAL_EMCEE_SCROLL = 20000, INTERVAL_PROGRAM_CHECK = 60000,
			INTERVAL_BULLETIN_AUTO = 60000, INTERVAL_CHAT_TIMEOUT=300000, INTERVAL_USER_TIME = 60000;
	/**
	 * Public, static and mutable, so the weibo check period can be changed from elsewhere; the
	 * heartbeat reads it on every tick.
	 */
	public static int INTERVAL_WEIBO = 20000;

	public TabHost tabHost;
	private TabWidget tabWidget;
	private RelativeLayout layoutTop;
	private Button buttonRefresh, buttonLogin, buttonLogout,bt_main_info_home;
	private TextView textTopContent;
	private Handler handler;
	Button btMyRoadCon,btRepBR;//我的路况、曝光
	// 报告总内容
	private Gallery galleryCar;
	public ImageView imageReportWeatherToday;
	public TextView textReportTomorrowXX,textReportTodayXC;
	public TextView textReportWeatherTodayDate,
			textReportWeatherTodayContent;
	public ImageView imageReportWeatherTomorrow;
	public TextView textReportWeatherTomorrowContent;
	public ImageView imageReportWeatherAfterTomorrow;
	public TextView textReportWeatherAfterTomorrowContent;
	public Button buttonReportToList, buttonReportCity,
			buttonReportWeatherRefresh;
	public ProgressBar pbReportWeatherRefresh;
	public TextView textReportWeatherRefresh;
	public Button buttonShowTraffic, buttonShowReply, buttonShowRadio;

	public Button[] buttonTopic;
	public Button buttonPartRecord, buttonPartRecordDelete;
	private Button buttonPartPhoto;
	public Button buttonPartPhotoDelete;
	public EditText editPartContent;
	private Button buttonPartPositionCheck, buttonPartSend;
	public TextView[] textWeiboPart;

	public ListView listChat;
	public ProgressBar pbChat;
	public EditText editChatContent;
	private Button buttonChatSend;
	public ImageView imageChatAuto;
	public TextView textChatNone;
	private Button buttonChatFace;

	private GridView gridChatFace;
	private Gallery galleryEmcee;
	private ListView listProgram;
	public ProgressBar pbProgram;

	private Button buttonPlayerStart, buttonPlayerStop;
	private TextView textPlayerInfo;
	public SeekBar seekPlayerVolume;

	public RadioPlayer player;
	public ChatAdapter adapterChat;
	public ArrayList<Chat> arraylistChat;
	public ProgramAdapter adapterProgram;
	public ArrayList<Program> arraylistProgram;
 
	public ArrayList<Tag> arraylistTag;
	private PhoneCallReceiver phoneCallReceiver;

	public boolean[] buttonTopicSelected;
	public int sendType = SEND_TYPE_NONE;

	/**
	 * Alternate top-bar texts, indexed by current tab and shown while showDownloadTitle is true.
	 * The heartbeat replaces them with the tab label or the username every 10 s.
	 */
	public String[] titles = { "报路况", "长按标签试试", "聊天室", "听广播", "更多" };
	private int tickOfTitle = 0;
	private boolean showDownloadTitle = false;

	/**
	 * An empty cityId means no city is chosen, and the city and weather-refresh buttons then do
	 * nothing. latitude and longitude are strings filled by onLocationChanged, and they go back to
	 * empty when the location is null.
	 */
	public String cityId = "", latitude = "", longitude = "";
	/**
	 * Starts at 60000, already at or above INTERVAL_WEIBO's 20000, so the first heartbeat tick
	 * runs the weibo checks at once.
	 */
	public int tickOfWeibo = 60000;
	public boolean isPartPositionCheck = false;
	private boolean isTagPrompt = false;
	private String preChatContent = "";

	/**
	 * Resets to 0 whenever a chat load is started by hand, so the next automatic reload comes a
	 * full INTERVAL_CHAT_AUTO later.
	 */
	public int tickOfChatAuto = 0;
	/**
	 * Counts toward INTERVAL_CHAT_TIMEOUT, after which the heartbeat resets TaskLoadChat.INDEX to
	 * 0.
	 */
	public int tickOfChatTimeout=0;
	/**
	 * Set when auto-refresh is first switched on and cleared by the heartbeat after
	 * INTERVAL_CHAT_AUTO. While it is set, toggling auto-refresh on again does not start another
	 * immediate load.
	 */
	private boolean isChatAutoFirst = false;
	private int tickOfChatAutoFirst = 0;
	public boolean isChatAuto = false;
	/**
	 * Makes the radio-tab data-usage dialog appear only once per activity instance.
	 */
	private boolean isStreamPrompt = false;
	/**
	 * Set by onStatusChanged(1) only when the current program has more than one emcee; it makes
	 * the heartbeat rotate galleryEmcee.
	 */
	private boolean isEmceeScroll = false;
	private int tickOfEmcee = 0;
	private boolean isProgramUpdating = false;
	private int tickOfProgram = 0;
	/**
	 * Starts at 50000 against a 60000 interval, so the first bulletin load happens after 20 ticks,
	 * about 10 s, instead of a full minute.
	 */
	int tickOfBulletinAuto = 50000;

	/**
	 * The location progress dialog, shared by sendTraffic and sendPart. The part-send path
	 * dismisses it in onLocationChanged, and the back key dismisses it in onKey.
	 */
	ProgressDialog dialogTrafficSend;
	private Boolean hasTrafficPhoto;
	/**
	 * Static and shared with onLocationChanged and onKey. It is created in onCreate, and sendPart
	 * replaces it with a new instance on every call.
	 */
	public static BMapManager baiduMapManager;

	/**
	 * Native decoder entry points. The Java code treats a 0 from openmms as an opened stream and a
	 * result <= 0 from wmaDecoder as the end of decoding. initmms is called once at the end of
	 * onCreate.
	 */
	static {
		System.loadLibrary("mms");
	}

	private native int initmms();

	private native int openmms(String url);

	private native byte[] getmmsBytes();

	private native int wmaDecoder();

	private native int wmasamplerate();

	private native int wmasamplesize();

	private native int wmachannels();

	private native int wmabytespersec();

	private native int wmaalign();

	private native int wmabit();

	private native int closemms();

	private native int getmmslistsize();

	/**
	 * Runs startPlay off the UI thread, because startPlay blocks in its decode loop for as long as
	 * playback lasts.
	 */
	private class DecoderThread extends Thread {
		private String mmsUrl;

		public void setUrl(String url) {
			mmsUrl = "file://" + url;
		}

		/**
		 * Any exception from startPlay is printed and logged under the "mms" tag, and then the
		 * thread ends.
		 */
		public void run() {
			try {
				startPlay(mmsUrl);
				sleep(1000);
			} catch (InterruptedException e) {
				e.printStackTrace();
				Log.e("mms", e.getMessage());
			} catch (Exception e) {
				e.printStackTrace();
				Log.e("mms", e.getMessage());
			}
		}
	}

	/**
	 * Turns a decoder exception into status 3, which shows the error toast, and returns 0.
	 * startPlay's loop reads 0 as the end of decoding and sets decoderState to 0.
	 */
	private int javawmaDecoder() {
		try {
			return wmaDecoder();
		} catch (Exception e) {
			runOnUiThread(new Runnable() {
				public void run() {
					onStatusChanged(3);
				}
			});
			return 0;
		}
	}

	/**
	 * Consumer side of mms playback: it reads decoded bytes and hands them to track until isMmsRunning
	 * goes false or decoderState drops to 0.
	 */
	private class PlayerThread extends Thread {

		public void run() {

			try {
				byte[] bytes;
				while (isMmsRunning) {
					// While track is paused the loop waits 2 s per iteration before doing the rest
					// of the iteration.
					if (track != null
							&& track.getPlayState() == AudioTrack.PLAYSTATE_PAUSED) {
						Thread.sleep(2000);
					}
					// decoderState is 0 before startPlay sets it to 1 and again once the decoder reports
					// its end. At that point the thread releases track itself and leaves the loop.
					if (decoderState == 0) {
						track.release();
						break;
					}

					try {
						bytes = getmmsBytes();
						// announcePlaying makes the first successful read post message 101 exactly once,
						// which switches the UI to the playing state on the UI thread.
						if (announcePlaying) {
							playingHandler.sendEmptyMessage(101);
							announcePlaying = false;
						}
						// A clone of the bytes is passed, so track never shares the array that
						// getmmsBytes returned; an exception for one chunk is printed and the loop
						// goes on.
						track.playAudioTrack(bytes.clone(), 0, bytes.length);
					} catch (Exception e) {
						e.printStackTrace();
					}
				}
			} catch (Exception e) {
			}
		}

	}

	private PlayerThread playerThread;
	private DecoderThread decoderThread;
	private mmsTrack track;
	/**
	 * Set to 1 by startPlay just before PlayerThread starts, and set to 0 when a decoder result is
	 * <= 0; PlayerThread exits when it reads 0.
	 */
	private int decoderState = 0;
	/**
	 * Loop condition for PlayerThread and startPlay's decode loop. closePlayer clears it, and the
	 * start button sets it again before new playback.
	 */
	private boolean isMmsRunning = true;
	/**
	 * One-shot flag for the "now playing" message. The start button re-arms it, and closePlayer
	 * clears it.
	 */
	private boolean announcePlaying = true;

	/**
	 * Created as a field initializer while the activity is being constructed on the main thread,
	 * so handleMessage here runs on the UI thread. That lets PlayerThread request status 1 without
	 * touching views itself.
	 */
	Handler playingHandler = new Handler() {
		public void handleMessage(Message msg) {
			if (msg.what == 101) {
				MmsPlayerActivity.this
						.onStatusChanged(1);
			}
			return;
		}
	};

	/**
	 * Shows the stopped state first, then clears both flags so the decode loop and PlayerThread's
	 * loop end and no playing message is sent, then interrupts both threads. The finally block
	 * runs even when the catch returns early, so track is always released and all three
	 * references are always nulled.
	 */
	private void closePlayer() {
		onStatusChanged(2);

		announcePlaying = false;
		isMmsRunning = false;
		try {
			playerThread.interrupt();
			decoderThread.interrupt();
		} catch (Exception e) {
			return;
		} finally {

			if (track != null) {
				track.release();
			}
			track = null;
			playerThread = null;
			decoderThread = null;
		}

	}

	/**
	 * Starts a new DecoderThread each time; the UI thread returns at once while decoding goes on
	 * in the background.
	 */
	private void openPlayer(String url) {
		decoderThread = new DecoderThread();
		decoderThread.setUrl(url);
		decoderThread.start();
	}

	/**
	 * Called on DecoderThread. It opens the stream, reads the format from the native side, builds
	 * and starts track, and then keeps decoding until the end or until closePlayer clears isMmsRunning.
	 * Then, or if the open fails, it closes the native session and returns the close result.
	 */
	private int startPlay(String urlStr) {
		int result = openmms(urlStr);
		if (result == 0) {
			int channels = wmachannels();
			int bit = wmabit();
			result = javawmaDecoder();

			// The sample rate, the channel count and the bit value all come from the native side
			// after a successful open, and the first decode runs before track exists.
			track = new mmsTrack(wmasamplerate(), channels, bit);

			track.init();

			// decoderState must be 1 before PlayerThread starts, or its first iteration would see 0 and
			// release track at once.
			decoderState = 1;
			playerThread = new PlayerThread();
			playerThread.start();

			// 解码结束后通知播放线程退出
			while (isMmsRunning) {
				if (result <= 0) {
					decoderState = 0;
					break;
				}
				try {
					result = javawmaDecoder();
				} catch (Exception e) {
					e.printStackTrace();
					Log.e("mms", e.getMessage());
					return result;
				}
			}
		}
		// Reached when openmms returned non-zero, and when decoding ends or playback is closed.
		result = closemms();
		return result;
	}

	/**
	 * Face icons for the chat grid. A position p inserts the code ":em" followed by p + 1 in two
	 * digits, so the array order fixes the meaning of each code.
	 */
	public int[] ICONS = { R.drawable.image_chat_icon_01_hd,
			R.drawable.image_chat_icon_02_hd, R.drawable.image_chat_icon_03_hd,
			R.drawable.image_chat_icon_04_hd, R.drawable.image_chat_icon_05_hd,
			R.drawable.image_chat_icon_06_hd, R.drawable.image_chat_icon_07_hd,
			R.drawable.image_chat_icon_08_hd, R.drawable.image_chat_icon_09_hd,
			R.drawable.image_chat_icon_10_hd, R.drawable.image_chat_icon_11_hd,
			R.drawable.image_chat_icon_12_hd, R.drawable.image_chat_icon_13_hd,
			R.drawable.image_chat_icon_14_hd, R.drawable.image_chat_icon_15_hd };

	/** Called when the activity is first created. */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		// Order matters here: the static INSTANCE and the map manager are set before views are
		// wired. findUIControls must run before initUIControls, because the latter uses every
		// field the former fills.
		super.onCreate(savedInstanceState);
		setContentView(R.layout.main);
		MmsPlayerActivity.INSTANCE = this;

		// The map manager must be created before sendTraffic or onLocationChanged use it; sendPart
		// builds its own instance instead.
		baiduMapManager = new BMapManager(this);
		baiduMapManager.init(PublicDate.baiduMapKey, null);

		// 注册监听电话呼叫状态
		phoneCallReceiver = new PhoneCallReceiver();
		// Listens for phone state broadcasts; onDestroy unregisters the same receiver instance.
		this.registerReceiver(phoneCallReceiver, new IntentFilter(
				"android.intent.action.PHONE_STATE"));

		findUIControls();
		initUIControls();
		// Starts the first background loads. It runs after the adapters exist, because tasks such
		// as TaskLoadProgram and TaskLoadTag are built with this activity.
		startTask();

		// Opens the front screen with request code 0; when it returns, onActivityResult case 0
		// attempts auto-login with the default account.
		startActivityForResult(new Intent(MmsPlayerActivity.this,
				FrontActivity.class), Constant.REQUEST_FRONT_ACTIVITY);

		SoundManager.getInstance(this).loadSoundVolume();
		Intent intent;
        // A launch extra picks an optional second screen: -21 opens the report view with the fire
        // and topic-index -2 extras, -22 opens the nearby road-report view, and the default 0
        // opens nothing.
        int tag=getIntent().getIntExtra("TAXI_TAG", 0);
        switch(tag)
        {
        case -21://我要曝光
        	intent = new Intent(MmsPlayerActivity.this,
					WeiboActivity.class);
			intent.putExtra("WEIBO_TAG", "我要曝光");
			intent.putExtra("IS_REP_BREAK_RUL", true);
			intent.putExtra("IS_SHOW_FIRE", true);
			intent.putExtra("TOPIC_INDEX", -2);
			startActivity(intent);
        	break;
        case -22://路况直播
        	intent = new Intent(MmsPlayerActivity.this,
					WeiboActivity.class);
			intent.putExtra("WEIBO_TAG", "路况直播");
			intent.putExtra("IS_SHOW_NEARBY", true);
			startActivity(intent);
        }
		// Native init runs last, after the UI is ready and before any playback can start.
		initmms();
	}

	/**
	 * Teardown order: mms playback stops first, then the RadioPlayer, the phone receiver, the map
	 * manager and any help overlay still on screen are released. After super.onDestroy the whole
	 * process exits.
	 */
	protected void onDestroy() {
		closePlayer();
		player.destroy();
		this.unregisterReceiver(phoneCallReceiver);
		if (baiduMapManager != null) {
			baiduMapManager.destroy();
		}
		if (helpView != null) {
			wm.removeView(helpView);
			helpView = null;
		}
		super.onDestroy();
		System.exit(0);
	}

	@Override
	protected void onResume() {
		super.onResume();
		StatService.onResume(this);
	}

	@Override
	protected void onPause() {
		super.onPause();
		StatService.onPause(this);
	}

	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
	}

	public void onClick(View v) {
		// Hides the soft keyboard on every click before the button-specific handling runs.
		InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
		if (imm.isActive()) {
			imm.hideSoftInputFromWindow(this.getCurrentFocus().getWindowToken(),
					InputMethodManager.HIDE_NOT_ALWAYS);
		}
		Intent intent;
		switch (v.getId()) {
		case R.id.button_suggestion:
			startActivity(new Intent(this, SuggestionActivity.class));
			break;
		case R.id.button_refresh:
			// Refresh acts on the current tab: the part tab reloads tags, chat reloads messages,
			// radio reloads the program list, and traffic and more do nothing.
			switch (tabHost.getCurrentTab()) {
			case TAB_INDEX_PART:
				new TaskLoadTag(this).execute();
				break;
			case TAB_INDEX_CHAT:
				// TaskLoadChat keeps a static running flag, and it is checked so that two loads
				// never overlap. The auto-refresh counter is reset in both cases.
				if (!TaskLoadChat.getRunning()) {
					new TaskLoadChat(this).execute(false);
				}
				tickOfChatAuto = 0;
				break;
			case TAB_INDEX_RADIO:
				new TaskLoadProgram(this).execute((Void) null);
				break;
			case TAB_INDEX_TRAFFIC:
				break;
			case TAB_INDEX_MORE:
				break;
			}
			break;
		case R.id.button_main_search:
			startActivity(new Intent(this, MainSearchActivity.class));
			break;
		case R.id.bt_main_info_home:
			// Logged-in users go to the info page; others go to login with request code 1, and
			// refreshAfterLogin runs on success.
			if (ONLINE_USER != null) {
				startActivity(new Intent(this, InfoActivity.class));
			} else {
				startActivityForResult(new Intent(this, LoginActivity.class), Constant.REQUEST_LOGIN_ACTIVITY);
			}
			break;
		case R.id.button_login:
			startActivityForResult(new Intent(this, LoginActivity.class), Constant.REQUEST_LOGIN_ACTIVITY);
			break;
		case R.id.button_logout:
			refreshAfterLogout();
			break;

		case R.id.button_report_city:
			// Only opens the city picker when a city is already known; the result arrives as
			// request code 5.
			if (this.cityId.trim().length() > 0) {
				startActivityForResult(new Intent(this, CityActivity.class), Constant.REQUEST_CITY);
			}
			break;
		case R.id.button_report_weather_to_list:
			intent = new Intent(this, WeatherActivity.class);
			intent.putExtra("CITYID", cityId);
			startActivity(intent);
			break;
		case R.id.button_report_weather_refresh:
			if (this.cityId.trim().length() > 0) {
				if (CityManager.getInstance(this).getCityName(cityId).trim()
						.equalsIgnoreCase("淄博")) {
					textReportTomorrowXX.setVisibility(View.INVISIBLE);
					textReportTodayXC.setVisibility(View.INVISIBLE);
				} else {
					textReportTomorrowXX.setVisibility(View.INVISIBLE);
					textReportTodayXC.setVisibility(View.INVISIBLE);
				}
				// Starts the weather load for the current city id.
				new TaskLoadWeather(this).execute(cityId);
			}
			break;
		case R.id.button_show_traffic:
			intent = new Intent(this, WeiboActivity.class);
			intent.putExtra("WEIBO_TAG", "路况直播");
			intent.putExtra("IS_SHOW_NEARBY", true);
			startActivity(intent);
			break;
		case R.id.button_show_radio:
			startActivity(new Intent(this, RadioTrafficActivity.class));
			break;
		case R.id.button_show_reply:
			if (ONLINE_USER != null) {
				intent = new Intent(this, ReplyOfUserActivity.class);
				intent.putExtra("USER_MESSAGE", "USER_REPLY");
				startActivity(intent);
			} else {
				startActivityForResult(new Intent(this, LoginActivity.class),
						Constant.REQUEST_LOGIN_ACTIVITY);
			}
			break;
		case R.id.bt_my_road_condition:
			intent = new Intent(this, RoadConditionActivity.class);
			startActivity(intent);
			break;
		case R.id.bt_rep_break_rules:
			intent = new Intent(this, WeiboActivity.class);
			intent.putExtra("WEIBO_TAG", "我要曝光");
			intent.putExtra("IS_REP_BREAK_RUL", true);
			intent.putExtra("IS_SHOW_FIRE", true);
			intent.putExtra("TOPIC_INDEX", -2);
			startActivity(intent);
			break;
		case R.id.button_part_topic_01:
		case R.id.button_part_topic_02:
		case R.id.button_part_topic_03:
		case R.id.button_part_topic_04:
		case R.id.button_part_topic_05:
		case R.id.button_part_topic_06:
			// Maps the pressed button id to its slot in buttonTopic; the case list guarantees that
			// one of the six branches matches.
			int index = -1;
			if (v.getId() == R.id.button_part_topic_01) {
				index = 0;
			} else if (v.getId() == R.id.button_part_topic_02) {
				index = 1;
			} else if (v.getId() == R.id.button_part_topic_03) {
				index = 2;
			} else if (v.getId() == R.id.button_part_topic_04) {
				index = 3;
			} else if (v.getId() == R.id.button_part_topic_05) {
				index = 4;
			} else if (v.getId() == R.id.button_part_topic_06) {
				index = 5;
			}
			// The custom topic opens TagActivity when it is selected, so that its tag can be changed;
			// while it is still "+" there is nothing to select yet.
			if (index == BUTTON_PART_TOPIC.length - 1 && !buttonTopicSelected[index]) {
				startActivityForResult(new Intent(this, TagActivity.class), Constant.REQUEST_TAG);
				if (buttonTopic[index].getText().toString().equals("+")) {
					break;
				}
			}
			// Topics are single-select: tapping a selected topic clears it, and tapping another
			// selects it and clears the rest. For example, with topic 2 selected, tapping topic 4
			// leaves only topic 4 selected.
			if (buttonTopicSelected[index]) {
				buttonTopic[index]
						.setBackgroundResource(R.drawable.image_button_part_topic);
				buttonTopicSelected[index] = false;
			} else {
				buttonTopic[index]
						.setBackgroundResource(R.drawable.image_button_part_topic_hd);
				buttonTopicSelected[index] = true;
				for (int i = 0; i < buttonTopicSelected.length; i++) {
					if (i != index) {
						buttonTopic[i]
								.setBackgroundResource(R.drawable.image_button_part_topic);
						buttonTopicSelected[i] = false;
					}
				}
			}
			break;
		case R.id.button_part_record_delete:
			// Deleting the recording resets the record button and hides the delete button; if the
			// delete fails, a toast appears and the UI stays as it is.
			if (VoiceRecorder.getInstance().delete()) {
				buttonPartRecord
						.setBackgroundResource(R.drawable.image_button_part_record);
				buttonPartRecordDelete.setVisibility(View.GONE);
			} else {
				Toast.makeText(this, R.string.string_delete_failure,
						Toast.LENGTH_SHORT).show();
			}
			break;
		case R.id.button_part_photo:
			// Asks for a photo source. Item 0 captures with the camera into a fixed file on the SD
			// card under request code 3, and item 1 picks from the gallery under request code 4.
			AlertDialog.Builder builder = new AlertDialog.Builder(this);
			builder.setIcon(android.R.drawable.ic_dialog_info);
			builder.setTitle("图片源");
			builder.setItems(new String[] { "照相机", "图片库" },
					new DialogInterface.OnClickListener() {

						public void onClick(DialogInterface dialog, int which) {
							dialog.dismiss();
							if (which == 0) {
								File file = new File(PublicDate
										.getMobileSdCardFile(),
										PhotoCapture.FILE_NAME);
								PhotoCapture.getInstance().capture(
										MmsPlayerActivity.this, Constant.REQUEST_CAMERA_PART, file);
							} else if (which == 1) {
								PhotoCapture.getInstance().pick(
										MmsPlayerActivity.this, Constant.REQUEST_PICTURE_PART);
							}
						}
					});
			builder.setPositiveButton("关闭",
					new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int which) {
							dialog.dismiss();
						}
					});
			builder.create().show();
			break;
		case R.id.button_part_photo_delete:
			// The photo is deleted only after the user confirms. On success the delete button is
			// disabled and greyed out, matching its state when no photo exists.
			builder = new AlertDialog.Builder(this);
			builder.setIcon(android.R.drawable.ic_dialog_alert);
			builder.setTitle(R.string.dialog_title_alert);
			builder.setMessage(R.string.dialog_title_message_delete);
			builder.setPositiveButton(R.string.dialog_button_ok,
					new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int which) {
							if (PhotoCapture.getInstance().delete()) {
								buttonPartPhotoDelete
										.setBackgroundResource(R.drawable.image_button_part_delete_d);
								buttonPartPhotoDelete.setEnabled(false);
							} else {
								Toast
										.makeText(MmsPlayerActivity.this,
												R.string.string_delete_failure,
												Toast.LENGTH_SHORT).show();
							}
						}
					});
			builder.setNegativeButton(R.string.dialog_button_cancel,
					new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int which) {
							dialog.dismiss();
						}
					});
			builder.create().show();
			break;
		// Toggles whether a topic post waits for a location fix before sending; button_part_send
		// reads the flag.
		case R.id.button_part_position_check:
			if (isPartPositionCheck) {
				buttonPartPositionCheck
						.setBackgroundResource(R.drawable.image_button_part_position_check);
				isPartPositionCheck = false;
			} else {
				buttonPartPositionCheck
						.setBackgroundResource(R.drawable.image_button_part_position_check_hd);
				isPartPositionCheck = true;
			}
			break;
		case R.id.button_part_send:
			if (ONLINE_USER != null) {
				// sendType is set before any branch, so a location result that arrives later is
				// sent as a topic post.
				sendType = SEND_TYPE_PART;
				boolean anySelected = false;
				// ORs all selection flags together; at least one topic must be selected, or the
				// "no topic" toast appears in the middle of the screen.
				for (int i = 0; i < buttonTopicSelected.length; i++) {
					anySelected |= buttonTopicSelected[i];
				}
				if (anySelected) {
					// With position checking on, sendPart first gets a location and
					// onLocationChanged then starts TaskPartSend; without it the post is sent at
					// once.
					if (isPartPositionCheck) {
						sendPart();
					} else {
						new TaskPartSend(this).execute();
					}
				} else {
					Toast toast = Toast.makeText(this,
							R.string.string_part_topic_na, Toast.LENGTH_SHORT);
					toast.setGravity(Gravity.CENTER, 0, 0);
					toast.show();
				}
			} else {
				// Not logged in, so this acts as a tap on the login button, opening login with
				// request code 1.
				onClick(buttonLogin);
			}
			break;
		case R.id.button_chat_face:
			if (gridChatFace.getVisibility() == View.VISIBLE) {
				gridChatFace.setVisibility(View.GONE);
			} else {
				gridChatFace.setVisibility(View.VISIBLE);
			}
			break;
		case R.id.image_chat_auto:
			// Toggles chat auto-refresh. The first switch-on loads chat at once and opens the
			// isChatAutoFirst window. Switching on again within that window does not trigger
			// another immediate load; the heartbeat then reloads every INTERVAL_CHAT_AUTO.
			isChatAuto = !isChatAuto;
			if (isChatAuto) {
				imageChatAuto
						.setBackgroundResource(R.drawable.image_chat_auto_checked);
				if (!isChatAutoFirst) {
					isChatAutoFirst = true;
					if (!TaskLoadChat.getRunning()) {
						new TaskLoadChat(this).execute(false);
					}
					tickOfChatAuto = 0;
				}
			} else {
				imageChatAuto
						.setBackgroundResource(R.drawable.image_chat_auto_refresh_bg);
			}
			break;
		case R.id.button_chat_send:
			if (ONLINE_USER != null) {
				String content = editChatContent.getText().toString();
				if (content.trim().length() > 0) {
					// A message is refused when it matches the previous one, ignoring case.
					// preChatContent is updated before the send task runs, so the same text is
					// blocked even if that send fails.
					if (preChatContent.trim().length() > 0
							&& preChatContent.equalsIgnoreCase(content)) {
						Toast.makeText(this, "不能重复发言", Toast.LENGTH_SHORT)
								.show();
					} else {
						preChatContent = content;
						new TaskSendChat(this).execute(ONLINE_USER
								.getUsername(), ONLINE_USER.getPassword(),
								content);
					}
				} else {
					Toast.makeText(this, R.string.string_chat_content_empty,
							Toast.LENGTH_SHORT).show();
				}
			} else {
				onClick(buttonLogin);
			}
			break;
		case R.id.button_player_start:
			// With no program loaded only a toast is shown. Otherwise the first program is used
			// when none is current, and its emcee list is refreshed before playback.
			if (arraylistProgram.size() > 0) {
				if (currentProgram == null) {
					currentProgram = arraylistProgram.get(0);
				}
				currentProgram.refreshEmceeList();
				System.out.println("音频播放地址："+currentProgram.getUrl());
				// URLs that start with "mms" take the native path; all others go to RadioPlayer.
				if(currentProgram.getUrl().startsWith("mms")){
					// Both flags are re-armed so that a new PlayerThread loops and posts its "now
					// playing" message once.
					announcePlaying = true;
					isMmsRunning = true;
					MmsPlayerActivity.this
					.onStatusChanged(0);
					// A paused track is resumed instead of opening the stream again; otherwise a
					// fresh DecoderThread opens the URL.
					if(track != null && track.getPlayState() == AudioTrack.PLAYSTATE_PAUSED){
						track.play();
					}else{
						openPlayer(currentProgram.getUrl());
					}
				}else{
					player.start(currentProgram.getUrl());
				}
			} else {
				Toast.makeText(this, R.string.string_program_empty,
						Toast.LENGTH_SHORT).show();
			}
			break;
		case R.id.button_player_stop:
			// Stop shows the stopped state, then pauses the mms track if it is playing; the stream
			// and its threads stay open, so the start button can resume it.
			MmsPlayerActivity.this
			.onStatusChanged(2);
			if(track != null && track.getPlayState() == AudioTrack.PLAYSTATE_PLAYING){
				track.pause();
			}
			if (player.isPlaying()) {
				player.stop();
			}
			break;
		case R.id.button_more_account:
			startActivityForResult(new Intent(this, AccountActivity.class), Constant.REQUEST_LOGIN_ACTIVITY);
			break;
		case R.id.button_more_car:
			startActivityForResult(new Intent(this, CarActivity.class), Constant.REQUEST_CAR_MORE);
			break;
		case R.id.button_more_regist:
			startActivityForResult(new Intent(this, RegistActivity.class), Constant.REQUEST_REGIST);
			break;
		case R.id.button_more_info:
			if (ONLINE_USER != null) {
				startActivity(new Intent(this, InfoActivity.class));
			} else {
				startActivityForResult(new Intent(this, LoginActivity.class), Constant.REQUEST_LOGIN_ACTIVITY);
			}
			break;
		// Opening the bulletin list clears the new-bulletin marks: the button text goes back to
		// its normal label and the more-tab icon loses its "new" variant.
		case R.id.button_more_bulletin2:
			((Button) this.findViewById(R.id.button_more_bulletin))
					.setText("公告信息");
			((ImageView) tabWidget.getChildAt(TAB_INDEX_MORE).findViewById(
					android.R.id.icon)).setImageResource(R.drawable.image_a_05);
			startActivity(new Intent(this, BulletinActivity.class));
			break;
		case R.id.button_more_about:
			startActivity(new Intent(this, AboutActivity.class));
			break;
		case R.id.iv_main_more_app://app推荐
			startActivity(new Intent(this, RecommendAppActivity.class));
			break;
		case R.id.iv_main_more_exit://退出程序操作
			exitDialog();
			break;
		default:
			break;
		}
	}

	/**
	 * Swaps each button's background between its pressed and normal drawables. It returns false,
	 * so the event still reaches the view and onClick still fires.
	 */
	public boolean onTouch(View v, MotionEvent event) {
		switch (v.getId()) {
		case R.id.button_refresh:
			switch (event.getAction()) {
			case MotionEvent.ACTION_DOWN:
				v
						.setBackgroundResource(R.drawable.image_button_refresh_rect_hd);
				break;
			case MotionEvent.ACTION_UP:
			case MotionEvent.ACTION_CANCEL:
				v.setBackgroundResource(R.drawable.image_button_refresh_rect);
				break;
			}
			break;
		case R.id.button_login:
			switch (event.getAction()) {
			case MotionEvent.ACTION_DOWN:
				v.setBackgroundResource(R.drawable.image_button_login_hd);
				break;
			case MotionEvent.ACTION_UP:
			case MotionEvent.ACTION_CANCEL:
				v.setBackgroundResource(R.drawable.image_button_login);
				break;
			}
			break;
		case R.id.button_logout:
			switch (event.getAction()) {
			case MotionEvent.ACTION_DOWN:
				v.setBackgroundResource(R.drawable.image_button_logout_hd);
				break;
			case MotionEvent.ACTION_UP:
			case MotionEvent.ACTION_CANCEL:
				v.setBackgroundResource(R.drawable.image_button_logout);
				break;
			}
			break;

		case R.id.button_report_city:
			switch (event.getAction()) {
			case MotionEvent.ACTION_DOWN:
				v
						.setBackgroundResource(R.drawable.image_button_report_city_hd);
				break;
			case MotionEvent.ACTION_UP:
			case MotionEvent.ACTION_CANCEL:
				v.setBackgroundResource(R.drawable.image_button_report_city);
				break;
			}
			break;

		case R.id.button_show_traffic:
			switch (event.getAction()) {
			case MotionEvent.ACTION_DOWN:
				// These three buttons have two looks each, and an empty text selects the "none"
				// drawables while any text selects the "have" ones; the check is repeated on
				// release.
				if (buttonShowTraffic.getText().toString().trim().length() == 0) {
					v
							.setBackgroundResource(R.drawable.image_button_show_traffic_none_hd);
				} else {
					v
							.setBackgroundResource(R.drawable.image_button_show_traffic_have_hd);
				}
				break;
			case MotionEvent.ACTION_UP:
			case MotionEvent.ACTION_CANCEL:
				if (buttonShowTraffic.getText().toString().trim().length() == 0) {
					v
							.setBackgroundResource(R.drawable.image_button_show_traffic_none);
				} else {
					v
							.setBackgroundResource(R.drawable.image_button_show_traffic_have);
				}
				break;
			}
			break;
		case R.id.button_show_radio:
			switch (event.getAction()) {
			case MotionEvent.ACTION_DOWN:
				if (buttonShowRadio.getText().toString().trim().length() == 0) {
					v
							.setBackgroundResource(R.drawable.image_button_show_radio_none_hd);
				} else {
					v
							.setBackgroundResource(R.drawable.image_button_show_radio_have_hd);
				}
				break;
			case MotionEvent.ACTION_UP:
			case MotionEvent.ACTION_CANCEL:
				if (buttonShowRadio.getText().toString().trim().length() == 0) {
					v
							.setBackgroundResource(R.drawable.image_button_show_radio_none);
				} else {
					v
							.setBackgroundResource(R.drawable.image_button_show_radio_have);
				}
				break;
			}
			break;
		case R.id.button_show_reply:
			switch (event.getAction()) {
			case MotionEvent.ACTION_DOWN:
				if (buttonShowReply.getText().toString().trim().length() == 0) {
					v
							.setBackgroundResource(R.drawable.image_button_show_reply_none_hd);
				} else {
					v
							.setBackgroundResource(R.drawable.image_button_show_reply_have_hd);
				}
				break;
			case MotionEvent.ACTION_UP:
			case MotionEvent.ACTION_CANCEL:
				if (buttonShowReply.getText().toString().trim().length() == 0) {
					v
							.setBackgroundResource(R.drawable.image_button_show_reply_none);
				} else {
					v
							.setBackgroundResource(R.drawable.image_button_show_reply_have);
				}
				break;
			}
			break;
		case R.id.button_part_photo_delete:
			switch (event.getAction()) {
			case MotionEvent.ACTION_DOWN:
				v.setBackgroundResource(R.drawable.image_button_part_delete_hd);
				break;
			case MotionEvent.ACTION_UP:
			case MotionEvent.ACTION_CANCEL:
				v.setBackgroundResource(R.drawable.image_button_part_delete);
				break;
			}
			break;
		case R.id.button_part_send:
			switch (event.getAction()) {
			case MotionEvent.ACTION_DOWN:
				v.setBackgroundResource(R.drawable.image_button_part_send_hd);
				break;
			case MotionEvent.ACTION_UP:
			case MotionEvent.ACTION_CANCEL:
				v.setBackgroundResource(R.drawable.image_button_part_send);
				break;
			}
			break;
		case R.id.button_player_start:
			switch (event.getAction()) {
			case MotionEvent.ACTION_DOWN:
				v.setBackgroundResource(R.drawable.image_button_player_start_hd);
				break;
			case MotionEvent.ACTION_UP:
			case MotionEvent.ACTION_CANCEL:
				v.setBackgroundResource(R.drawable.image_button_player_start);
				break;
			}
			break;
		case R.id.button_player_stop:
			switch (event.getAction()) {
			case MotionEvent.ACTION_DOWN:
				v.setBackgroundResource(R.drawable.image_button_player_stop_hd);
				break;
			case MotionEvent.ACTION_UP:
			case MotionEvent.ACTION_CANCEL:
				v.setBackgroundResource(R.drawable.image_button_player_stop);
				break;
			}
			break;
		}
		return false;
	}

	public void onTabChanged(String tabId) {
		// Only the current tab gets the highlighted background; every other tab gets the plain
		// one.
		for (int i = 0; i < tabWidget.getChildCount(); i++) {
			tabWidget.getChildAt(i).setBackgroundResource(
					tabHost.getCurrentTab() == i ? TAB_BG_HD[i] : TAB_BG[i]);
		}
		// Uses the same rule as the heartbeat, so the title a user sees after a tab switch matches
		// the current phase of the 10 s swap.
		if (showDownloadTitle) {
			textTopContent.setText(titles[tabHost.getCurrentTab()]);
		} else {
			if(ONLINE_USER==null){
				textTopContent.setText(getResources().getStringArray(
				R.array.array_tab_label)[tabHost.getCurrentTab()]);
			}else{
				textTopContent.setText(ONLINE_USER.getUsername());
			}
		}
		// Fades the new tab content in over 333 ms.
		AlphaAnimation alpha = new AlphaAnimation(0, 1);
		alpha.setDuration(333);
		tabHost.getCurrentView().startAnimation(alpha);
		// The traffic tab shows no top bar, and the more tab shows no refresh button.
		if (tabHost.getCurrentTab() == TAB_INDEX_TRAFFIC) {
			layoutTop.setVisibility(View.GONE);
		} else {
			layoutTop.setVisibility(View.VISIBLE);
		}
		if (tabHost.getCurrentTab() == TAB_INDEX_MORE) {
			buttonRefresh.setVisibility(View.GONE);
		} else {
			buttonRefresh.setVisibility(View.VISIBLE);
		}
		// Entering the chat tab always triggers a load unless one is already running.
		if (tabHost.getCurrentTab() == TAB_INDEX_CHAT) {
			if (!TaskLoadChat.getRunning()) {
				new TaskLoadChat(this).execute(false);
			}
			tickOfChatAuto = 0;
		}
		// The data-usage hint is shown only the first time the radio tab is opened in this
		// activity.
		if (tabHost.getCurrentTab() == TAB_INDEX_RADIO && !isStreamPrompt) {
			AlertDialog.Builder builder = new AlertDialog.Builder(this);
			builder.setTitle("温馨提示");
			builder.setIcon(R.drawable.icon);
			builder.setMessage("收听高清广播会消耗网络流量\n建议使用 WIFI 收听广播");
			builder.setPositiveButton("确定",
					new DialogInterface.OnClickListener() {

						public void onClick(DialogInterface dialog, int which) {
							dialog.dismiss();
						}
					});
			builder.create().show();
			isStreamPrompt = true;
		}
		// On the first visit to the part tab, a full-screen help overlay is added straight to the
		// window manager instead of the layout. It therefore stays on screen until the click
		// handler below, the back key or onDestroy removes it.
		if (tabHost.getCurrentTab() == TAB_INDEX_PART && !isTagPrompt) {
			isTagPrompt = true;

			textTopContent.setText(titles[tabHost.getCurrentTab()]);
			wm = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
			helpView = View.inflate(this, R.layout.participation, null);
			LinearLayout ll_participation=(LinearLayout) helpView.findViewById(R.id.ll_participation);
			ll_participation.setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {
					// 关闭提示
					if (helpView != null) {
						wm.removeView(helpView);
						helpView = null;
					}
				}
			});
			final WindowManager.LayoutParams params = new WindowManager.LayoutParams();
			params.gravity = Gravity.CENTER;
			params.height = LayoutParams.FILL_PARENT;
			params.width = LayoutParams.FILL_PARENT;
			// FLAG_NOT_FOCUSABLE keeps key focus away from the overlay, so the back key still
			// reaches onKeyDown, which removes the overlay.
			params.flags = LayoutParams.FLAG_KEEP_SCREEN_ON | LayoutParams.FLAG_NOT_FOCUSABLE ;
			params.format = PixelFormat.TRANSLUCENT;
			params.type = LayoutParams.TYPE_APPLICATION;
			wm.addView(helpView, params);
		}
		// On the part tab, the personal-center button takes the place of the refresh button. On
		// other tabs the refresh button comes back, except on the more tab where it stays hidden.
		if (tabHost.getCurrentTab() == TAB_INDEX_PART) {// 长按标签个人中心
			bt_main_info_home.setVisibility(View.VISIBLE);
			buttonRefresh.setVisibility(View.GONE);
		} else {
			bt_main_info_home.setVisibility(View.GONE);
			if(tabHost.getCurrentTab() != TAB_INDEX_MORE){
				buttonRefresh.setVisibility(View.VISIBLE);
			}
		}
	}

	/**
	 * Request codes: 0 is the front screen, 1 login, 2 and 3 camera capture, 4 gallery pick, 5
	 * city, 7 and 8 car list, 9 registration and 10 the custom tag.
	 */
	protected void onActivityResult(int requestCode, int resultCode, Intent result) {
		File file;
		switch (requestCode) {
		case Constant.REQUEST_FRONT_ACTIVITY:
			// Auto-login runs only when nobody is online and the default account has a non-blank
			// name; the account array is read as name, then password.
			String[] account = AccountManager.getInstance(this)
					.getDefaultAccount();
			if (ONLINE_USER == null) {
				if (account[0].trim().length() != 0) {
					new TaskLogin(this, TaskLogin.CLASS_MAIN).execute(account[0], account[1],String.valueOf(LAST_ID));
				}
			}
			break;
		case Constant.REQUEST_LOGIN_ACTIVITY:
			if (resultCode == RESULT_OK) {
				refreshAfterLogin();
			}
			break;
		case Constant.REQUEST_CAMERA_TRAFFIC:
			if (resultCode == RESULT_OK) {
				file = new File(PublicDate.getMobileSdCardFile(),
						PhotoCapture.FILE_NAME);
				// The result code alone is not trusted; the capture counts as a success only if
				// the file now exists on the SD card.
				if (file.exists()) {
					buttonPartPhotoDelete.setEnabled(true);
					buttonPartPhotoDelete
							.setBackgroundResource(R.drawable.image_button_part_delete);
				} else {
					buttonPartPhotoDelete.setEnabled(false);
					buttonPartPhotoDelete.setBackgroundResource(R.drawable.image_button_part_delete_d);
					Toast.makeText(this, "拍照失败，请检查SD卡", Toast.LENGTH_SHORT).show();
				}
			} else {
				buttonPartPhotoDelete.setEnabled(false);
				buttonPartPhotoDelete
						.setBackgroundResource(R.drawable.image_button_part_delete_d);
				Toast.makeText(this, R.string.string_part_photo_cancel,
						Toast.LENGTH_SHORT).show();
			}
			break;
		case Constant.REQUEST_CAMERA_PART:
			if (resultCode == RESULT_OK) {
				file = new File(PublicDate.getMobileSdCardFile(),
						PhotoCapture.FILE_NAME);
				if (file.exists()) {
					buttonPartPhotoDelete.setEnabled(true);
					buttonPartPhotoDelete
							.setBackgroundResource(R.drawable.image_button_part_delete);
					Toast.makeText(this, R.string.string_part_photo_sucess,
							Toast.LENGTH_SHORT).show();
				} else {
					buttonPartPhotoDelete.setEnabled(false);
					buttonPartPhotoDelete.setBackgroundResource(R.drawable.image_button_part_delete_d);
					Toast.makeText(this, "拍照失败，请检查SD卡", Toast.LENGTH_SHORT).show();
				}
			} else {
				buttonPartPhotoDelete.setEnabled(false);
				buttonPartPhotoDelete
						.setBackgroundResource(R.drawable.image_button_part_delete_d);
				Toast.makeText(this, R.string.string_part_photo_cancel,
						Toast.LENGTH_SHORT).show();
			}
			break;
		case Constant.REQUEST_PICTURE_PART:
			if (resultCode == RESULT_OK) {
				// The chosen gallery image is copied into the app's photo file, and a null return
				// is treated as failure.
				File temp = PhotoCapture.getInstance().copy(this,
						result.getData());
				if (temp != null) {
					buttonPartPhotoDelete.setEnabled(true);
					buttonPartPhotoDelete
							.setBackgroundResource(R.drawable.image_button_part_delete);
					Toast.makeText(this, R.string.string_part_photo_sucess,
							Toast.LENGTH_SHORT).show();
				} else {
					buttonPartPhotoDelete.setEnabled(false);
					buttonPartPhotoDelete
							.setBackgroundResource(R.drawable.image_button_part_delete_d);
					Toast.makeText(this, R.string.string_part_photo_failed,
							Toast.LENGTH_SHORT).show();
				}
			} else {
				buttonPartPhotoDelete.setEnabled(false);
				buttonPartPhotoDelete
						.setBackgroundResource(R.drawable.image_button_part_delete_d);
				Toast.makeText(this, R.string.string_part_photo_cancel,
						Toast.LENGTH_SHORT).show();
			}
			break;
		case Constant.REQUEST_CITY:
			if (resultCode == RESULT_OK) {
				// A missing extra gives -1, which becomes the string "-1" as the city id.
				int id = result.getIntExtra("CITYID", -1);
				cityId = String.valueOf(id);
				buttonReportCity.setText(CityManager.getInstance(this)
						.getCityName(cityId));
				if (buttonReportCity.getText().toString().trim()
						.equalsIgnoreCase("淄博")) {
					textReportTomorrowXX.setVisibility(View.INVISIBLE);
					textReportTodayXC.setVisibility(View.INVISIBLE);
				} else {
					textReportTomorrowXX.setVisibility(View.INVISIBLE);
					textReportTodayXC.setVisibility(View.INVISIBLE);
				}
				// The chosen city is stored as the default before weather for it loads.
				CityManager.getInstance(this).setDefaultCity(cityId);
				new TaskLoadWeather(this).execute(cityId);
			}
			break;
		case Constant.REQUEST_CAR_ADD:
		case Constant.REQUEST_CAR_MORE:
			if (resultCode == RESULT_OK) {

				// The car gallery is rebuilt from CarManager's current list, because the car
				// screen may have changed it.
				galleryCar.setAdapter(new CarItemAdapter(this
						.getLayoutInflater(), CarManager.getInstance(this)
						.getCarItemList()));
			}
			break;
		case Constant.REQUEST_REGIST:// 注册
			if (resultCode == RESULT_OK) {
				// A completed registration leads straight to the login screen.
				onClick(buttonLogin);
			}
			break;
		case Constant.REQUEST_TAG:
			if (resultCode == RESULT_OK) {
				// Only the last topic button holds the custom tag, so it alone is updated.
				buttonTopic[BUTTON_PART_TOPIC.length - 1].setText(TagManager
						.getInstance(this).load().trim());
			}
			break;
		}
	}

	public void onProgressChanged(SeekBar seekBar, int progress,
			boolean fromUser) {
		// The seek bar's progress is used directly as the music-stream volume index;
		// initUIControls seeds it from the same stream, so the two scales agree.
		AudioManager am = (AudioManager) getSystemService(Context.AUDIO_SERVICE);
		am.setStreamVolume(AudioManager.STREAM_MUSIC, progress, 0);
	}

	public void onStartTrackingTouch(SeekBar seekBar) {
	}

	public void onStopTrackingTouch(SeekBar seekBar) {
	}

	public boolean onKeyDown(int keyCode, KeyEvent event) {
		boolean result = true;
		// Back first closes the help overlay if it is shown; only when no overlay is open does it
		// offer the exit dialog.
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			if (helpView != null) {
				// 关闭提示
				if (helpView != null) {
					wm.removeView(helpView);
					helpView = null;
				}
			} else {
				exitDialog();
			}
		} else if (keyCode == KeyEvent.KEYCODE_SEARCH) {
			// 屏蔽搜索键
		} else if (keyCode == KeyEvent.KEYCODE_VOLUME_UP
				&& player.getStatus() == 1) {
			// The volume keys move the seek bar by one step only while player.getStatus() is 1,
			// and stay within 0 to max. For example, at progress 15 of max 15, volume up stays at
			// 15. The seek bar listener then applies the new volume.
			int progress = seekPlayerVolume.getProgress() + 1;
			if (progress > seekPlayerVolume.getMax()) {
				progress = seekPlayerVolume.getMax();
			}
			seekPlayerVolume.setProgress(progress);
		} else if (keyCode == KeyEvent.KEYCODE_VOLUME_DOWN
				&& player.getStatus() == 1) {
			int progress = seekPlayerVolume.getProgress() - 1;
			if (progress < 0) {
				progress = 0;
			}
			seekPlayerVolume.setProgress(progress);
		} else {
			// All other keys, and volume keys while the player status is not 1, go to the default
			// handling.
			result = super.onKeyDown(keyCode, event);
		}
		return result;
	}

	/**
	 * Exit asks for confirmation. On "yes" the volume is saved and the socket thread is stopped,
	 * and the process is killed before finish is reached.
	 */
	private void exitDialog() {
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setTitle("温馨提示");
		builder.setIcon(R.drawable.icon);
		builder.setMessage("是否退出程序？");
		builder.setPositiveButton("是", new DialogInterface.OnClickListener() {

			public void onClick(DialogInterface dialog, int which) {
				SoundManager.getInstance(MmsPlayerActivity.this)
						.saveSoundVolume();
				if (SocketClientThread.getInstance() != null)
					SocketClientThread.getInstance().stopSelf();
				android.os.Process.killProcess(android.os.Process.myPid());
				finish();
			}
		});
		builder.setNegativeButton("否", new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				dialog.dismiss();
			}
		});
		builder.create().show();
	}

	// 0: 加载中, 1: 播放中, 2: 已停止, 3: 出错
	public void onStatusChanged(int status) {
		if (status == 0) {
			buttonPlayerStart.setVisibility(View.INVISIBLE);
			buttonPlayerStop.setVisibility(View.VISIBLE);
			textPlayerInfo.setText(R.string.string_player_loading);
		} else if (status == 1) {
			buttonPlayerStart.setVisibility(View.INVISIBLE);
			buttonPlayerStop.setVisibility(View.VISIBLE);
			if (currentProgram != null) {
				textPlayerInfo
						.setText(String.format(
								getString(R.string.string_player_playing_with_name),
								currentProgram.getProgramName()));
				refreshProgram();
				if (currentProgram.getList().size() > 0) {
					galleryEmcee.setAdapter(new EmceeAdapter(this
							.getLayoutInflater(), currentProgram.getList()));
					galleryEmcee.setVisibility(View.VISIBLE);
					// Rotation is enabled only with two or more emcees; a single one stays fixed.
					if (currentProgram.getList().size() > 1) {
						isEmceeScroll = true;
					}
				}
			} else {
				textPlayerInfo.setText(R.string.string_player_playing);
			}
		} else if (status == 2
				|| status == 3) {
			buttonPlayerStart.setVisibility(View.VISIBLE);
			buttonPlayerStop.setVisibility(View.INVISIBLE);
			textPlayerInfo.setText(R.string.string_player_stopped);
			galleryEmcee.setVisibility(View.GONE);
			isEmceeScroll = false;
			if (status == 3) {
				Toast.makeText(this, R.string.string_player_error,
						Toast.LENGTH_SHORT).show();
			}
		}
	}

	/**
	 * One-shot: after the first callback, updates are removed and the map manager stops. A null
	 * location clears the coordinates, and the send still goes ahead.
	 */
	public void onLocationChanged(Location location) {
		if (location != null) {
			latitude = String.valueOf(location.getLatitude());
			longitude = String.valueOf(location.getLongitude());
		} else {
			latitude = "";
			longitude = "";
		}
		baiduMapManager.getLocationManager().removeUpdates(this);
		baiduMapManager.stop();
		if (sendType == SEND_TYPE_TRAFFIC) {
			// hasTrafficPhoto was stored by sendTraffic and is handed to the traffic send task.
			new TaskTrafficSend(this).execute(hasTrafficPhoto);
		} else if (sendType == SEND_TYPE_PART) {
			// The topic-post path closes the progress dialog before sending.
			dialogTrafficSend.dismiss();
			new TaskPartSend(this).execute();
		}
	}

	public boolean onLongClick(View v) {
		Intent intent;
		// A long press opens the feed for that topic's current button text, with its slot index.
		// Returning true consumes the press, so the single-select toggle in onClick does not fire.
		switch (v.getId()) {
		case R.id.button_part_topic_01:
			intent = new Intent(MmsPlayerActivity.this, WeiboActivity.class);
			intent
					.putExtra("WEIBO_TAG", buttonTopic[0].getText().toString()
							.trim());
			intent.putExtra("TOPIC_INDEX", 0);
			startActivity(intent);
			break;
		case R.id.button_part_topic_02:
			intent = new Intent(MmsPlayerActivity.this, WeiboActivity.class);
			intent
					.putExtra("WEIBO_TAG", buttonTopic[1].getText().toString()
							.trim());
			intent.putExtra("TOPIC_INDEX", 1);
			startActivity(intent);
			break;
		case R.id.button_part_topic_03:
			intent = new Intent(MmsPlayerActivity.this, WeiboActivity.class);
			intent
					.putExtra("WEIBO_TAG", buttonTopic[2].getText().toString()
							.trim());
			intent.putExtra("TOPIC_INDEX", 2);
			startActivity(intent);
			break;
		case R.id.button_part_topic_04:
			intent = new Intent(MmsPlayerActivity.this, WeiboActivity.class);
			intent
					.putExtra("WEIBO_TAG", buttonTopic[3].getText().toString()
							.trim());
			intent.putExtra("TOPIC_INDEX", 3);
			startActivity(intent);
			break;
		case R.id.button_part_topic_05:
			intent = new Intent(MmsPlayerActivity.this, WeiboActivity.class);
			intent
					.putExtra("WEIBO_TAG", buttonTopic[4].getText().toString()
							.trim());
			intent.putExtra("TOPIC_INDEX", 4);
			startActivity(intent);
			break;
		case R.id.button_part_topic_06:
			intent = new Intent(MmsPlayerActivity.this, WeiboActivity.class);
			intent
					.putExtra("WEIBO_TAG", buttonTopic[5].getText().toString()
							.trim());
			intent.putExtra("TOPIC_INDEX", 5);
			startActivity(intent);
			break;
		}
		return true;
	}

	/**
	 * The heartbeat: each tick adds 500 ms to every active counter, runs the work whose interval
	 * has been reached, and then posts itself again. Ticking therefore never stops while the
	 * activity lives.
	 */
	public boolean handleMessage(Message msg) {
		switch (msg.what) {
		case MSG_PRIMARY_TICK:
			tickOfTitle += INTERVAL_PRIMARY_TICK;
			// Flips between the alternate title and the normal one (tab label, or username when
			// logged in) every 10 s.
			if (tickOfTitle >= INTERVAL_TOP_TITLE_CHANGE) {
				showDownloadTitle = !showDownloadTitle;
				if (showDownloadTitle) {
					textTopContent.setText(titles[tabHost.getCurrentTab()]);
				} else {
					if(ONLINE_USER==null){
						textTopContent.setText(getResources().getStringArray(
						R.array.array_tab_label)[tabHost.getCurrentTab()]);
					}else{
						textTopContent.setText(ONLINE_USER.getUsername());
					}
				}
				tickOfTitle = 0;
			}

			tickOfWeibo += INTERVAL_PRIMARY_TICK;
			// Every INTERVAL_WEIBO: the traffic tab checks new road posts and radio traffic, a
			// logged-in user's reminders are checked, and on the part tab each topic whose text is
			// not "+" is checked. Each check is skipped while its task is already running.
			if (tickOfWeibo >= INTERVAL_WEIBO) {
				if (tabHost.getCurrentTab() == TAB_INDEX_TRAFFIC) {
					if (!TaskCheckNewWeibo.getRunning()) {
						new TaskCheckNewWeibo().execute("路况直播");
					}
					if (!TaskCheckNewRadioTraffic.getRunning()) {
						new TaskCheckNewRadioTraffic()
								.execute(TaskCheckNewRadioTraffic.LastVisitRadioTraffic
										.getLastID());
					}
				}
				if (ONLINE_USER != null) {
					if (!TaskCheckNewRemind.getRunning()) {
						new TaskCheckNewRemind(this).execute();
					}
				}
				if (tabHost.getCurrentTab() == TAB_INDEX_PART) {
					for (int i = 0; i < TEXT_PART_TOPIC_WEIBO.length; i++) {
						if (!buttonTopic[i].getText().toString().trim()
								.equalsIgnoreCase("+")) {
							new TaskCheckPartWeibo(i).execute(buttonTopic[i]
									.getText().toString().trim());
						}
					}
				}
				tickOfWeibo = 0;
			}
			// While auto-refresh is off, the counter is held at 0, so turning it on waits a full
			// interval before the first timed reload.
			if (isChatAuto) {
				tickOfChatAuto += INTERVAL_PRIMARY_TICK;
				if (tickOfChatAuto >= INTERVAL_CHAT_AUTO) {
					if (!TaskLoadChat.getRunning()) {
						new TaskLoadChat(this).execute(false);
					}
					tickOfChatAuto = 0;
				}
			} else {
				tickOfChatAuto = 0;
			}
			// Closes the isChatAutoFirst window after INTERVAL_CHAT_AUTO, which allows another
			// immediate load on the next switch-on.
			if (isChatAutoFirst) {
				tickOfChatAutoFirst += INTERVAL_PRIMARY_TICK;
				if (tickOfChatAutoFirst >= INTERVAL_CHAT_AUTO) {
					isChatAutoFirst = false;
					tickOfChatAutoFirst = 0;
				}
			} else {
				tickOfChatAutoFirst = 0;
			}
			tickOfChatTimeout += INTERVAL_PRIMARY_TICK;
			// Every 300000 ms, 600 ticks, the chat load position starts again from 0.
			if(tickOfChatTimeout>=INTERVAL_CHAT_TIMEOUT){//每5分钟重置聊天加载位置
				TaskLoadChat.INDEX = 0;
				tickOfChatTimeout=0;
			}
			
			// isProgramUpdating is set at the end of initUIControls, so the current program is
			// recomputed every 60 s.
			if (isProgramUpdating) {
				tickOfProgram += INTERVAL_PRIMARY_TICK;
				if (tickOfProgram >= INTERVAL_PROGRAM_CHECK) {
					refreshProgram();
					tickOfProgram = 0;
				}
			} else {
				tickOfProgram = 0;
			}
			if (isEmceeScroll) {
				tickOfEmcee += INTERVAL_PRIMARY_TICK;
				// Every 20 s the emcee gallery moves one item and wraps around; for example, with
				// 3 emcees and item 2 selected, (2 + 1) % 3 = 0. When nothing is selected yet, it
				// goes to item 0.
				if (tickOfEmcee >= INTERVAL_EMCEE_SCROLL) {
					if (currentProgram.getList().size() > 0) {
						if (galleryEmcee.getSelectedItemPosition() < 0) {
							galleryEmcee.setSelection(0);
						} else {
							galleryEmcee
									.setSelection((galleryEmcee
											.getSelectedItemPosition() + 1)
											% currentProgram.getList().size());
						}
					}
					tickOfEmcee = 0;
				}
			} else {
				tickOfEmcee = 0;
			}
			// The bulletin list reloads every 60 s, starting 10 s after launch because of the
			// counter's starting value.
			tickOfBulletinAuto += INTERVAL_PRIMARY_TICK;
			if (tickOfBulletinAuto >= INTERVAL_BULLETIN_AUTO) {// 定时刷新公告
				new TaskLoadBulletin(this).execute();
				tickOfBulletinAuto = 0;
			}
			// Re-posting at the end, not the start, means each tick is scheduled 500 ms after the
			// previous one finishes.
			handler.sendEmptyMessageDelayed(MSG_PRIMARY_TICK,
					INTERVAL_PRIMARY_TICK);
			break;
		}
		return true;
	}

	/**
	 * Only looks up views and fills the view fields; the two road-condition buttons are the only
	 * listeners set here.
	 */
	private void findUIControls() {
		tabHost = getTabHost();
		tabWidget = getTabWidget();

		layoutTop = (RelativeLayout) findViewById(R.id.layout_top);
		buttonRefresh = (Button) this.findViewById(R.id.button_refresh);
		buttonLogin = (Button) this.findViewById(R.id.button_login);
		buttonLogout = (Button) this.findViewById(R.id.button_logout);
		bt_main_info_home=(Button) this.findViewById(R.id.bt_main_info_home);
		textTopContent = (TextView) findViewById(R.id.text_top_content);

		galleryCar = (Gallery) findViewById(R.id.gallery_car);
		imageReportWeatherToday = (ImageView) findViewById(R.id.image_report_weather_today);
		textReportWeatherTodayDate = (TextView) findViewById(R.id.text_report_weather_today_date);
		textReportWeatherTodayContent = (TextView) findViewById(R.id.text_report_weather_today_content);
		textReportTomorrowXX = (TextView) findViewById(R.id.text_report_tomorrow_xx);
		textReportTodayXC = (TextView) findViewById(R.id.text_report_today_xc);
		imageReportWeatherTomorrow = (ImageView) findViewById(R.id.image_report_weather_tomorrow);
		textReportWeatherTomorrowContent = (TextView) findViewById(R.id.text_report_weather_tomorrow_content);
		imageReportWeatherAfterTomorrow = (ImageView) findViewById(R.id.image_report_weather_after_tomorrow);
		textReportWeatherAfterTomorrowContent = (TextView) findViewById(R.id.text_report_weather_after_tomorrow_content);
		buttonReportToList = (Button) findViewById(R.id.button_report_weather_to_list);
		buttonReportCity = (Button) findViewById(R.id.button_report_city);
		buttonReportWeatherRefresh = (Button) findViewById(R.id.button_report_weather_refresh);
		pbReportWeatherRefresh = (ProgressBar) findViewById(R.id.pb_report_weather_refresh);
		textReportWeatherRefresh = (TextView) findViewById(R.id.text_report_weather_refresh);
		buttonShowTraffic = (Button) findViewById(R.id.button_show_traffic);
		buttonShowReply = (Button) findViewById(R.id.button_show_reply);
		buttonShowRadio = (Button) findViewById(R.id.button_show_radio);
		
		btMyRoadCon=(Button)findViewById(R.id.bt_my_road_condition);
		btMyRoadCon.setOnClickListener(this);
		btRepBR=(Button)findViewById(R.id.bt_rep_break_rules);
		btRepBR.setOnClickListener(this);

		// Both topic arrays are sized from BUTTON_PART_TOPIC, so buttonTopic[i] and
		// buttonTopicSelected[i] describe the same button.
		buttonTopic = new Button[BUTTON_PART_TOPIC.length];
		buttonTopicSelected = new boolean[BUTTON_PART_TOPIC.length];
		for (int i = 0; i < BUTTON_PART_TOPIC.length; i++) {
			buttonTopic[i] = (Button) findViewById(BUTTON_PART_TOPIC[i]);
		}
		buttonPartRecord = (Button) findViewById(R.id.button_part_record);
		buttonPartRecordDelete = (Button) findViewById(R.id.button_part_record_delete);
		buttonPartPhoto = (Button) findViewById(R.id.button_part_photo);
		buttonPartPhotoDelete = (Button) findViewById(R.id.button_part_photo_delete);
		editPartContent = (EditText) findViewById(R.id.edit_part_content);
		buttonPartPositionCheck = (Button) findViewById(R.id.button_part_position_check);
		buttonPartSend = (Button) findViewById(R.id.button_part_send);
		textWeiboPart = new TextView[TEXT_PART_TOPIC_WEIBO.length];
		for (int i = 0; i < TEXT_PART_TOPIC_WEIBO.length; i++) {
			textWeiboPart[i] = (TextView) findViewById(TEXT_PART_TOPIC_WEIBO[i]);
		}

		listChat = (ListView) this.findViewById(R.id.list_chat);
		pbChat = (ProgressBar) this.findViewById(R.id.pb_chat);
		editChatContent = (EditText) findViewById(R.id.edit_chat_content);
		buttonChatSend = (Button) findViewById(R.id.button_chat_send);
		imageChatAuto = (ImageView) this.findViewById(R.id.image_chat_auto);
		textChatNone = (TextView) findViewById(R.id.text_chat_none);
		buttonChatFace = (Button) findViewById(R.id.button_chat_face);

		gridChatFace = (GridView) findViewById(R.id.grid_chat_face);
		galleryEmcee = (Gallery) findViewById(R.id.gallery_emcee);
		listProgram = (ListView) this.findViewById(R.id.list_program);
		pbProgram = (ProgressBar) this.findViewById(R.id.pb_program);

		buttonPlayerStart = (Button) this.findViewById(R.id.button_player_start);
		buttonPlayerStop = (Button) this.findViewById(R.id.button_player_stop);
		textPlayerInfo = (TextView) this.findViewById(R.id.text_player_info);
		seekPlayerVolume = (SeekBar) findViewById(R.id.seek_player_volume);
	}

	private void initUIControls() {
		// The handler uses this activity as its callback, so handleMessage receives the ticks; the
		// first tick comes 500 ms after setup.
		handler = new Handler(this);
		this.handler.sendEmptyMessageDelayed(MSG_PRIMARY_TICK,
				INTERVAL_PRIMARY_TICK);

		// The tab strip drawables are replaced before any tab is added.
		hideTabWidgetStrip();
		// Adds one tab per icon in TAB_ICONS with empty tag and label, gives it the plain background and
		// removes its margins so the tabs touch.
		for (int i = 0; i < TAB_ICONS.length; i++) {
			tabHost.addTab(tabHost.newTabSpec("").setIndicator("",
					getResources().getDrawable(TAB_ICONS[i])).setContent(
					TAB_CONTENTS[i]));
			tabWidget.getChildAt(i).setBackgroundResource(TAB_BG[i]);
			ViewGroup.MarginLayoutParams params = (ViewGroup.MarginLayoutParams) tabWidget
					.getChildAt(i).getLayoutParams();
			params.setMargins(0, 0, 0, 0);
			tabWidget.getChildAt(i).setLayoutParams(params);
		}
		tabHost.setOnTabChangedListener(this);
		// Tab 0 is current at startup, so it gets the highlighted background and its label as the
		// title here.
		tabWidget.getChildAt(0).setBackgroundResource(TAB_BG_HD[0]);
		textTopContent.setText(getResources().getStringArray(
				R.array.array_tab_label)[tabHost.getCurrentTab()]);

		// The more-tab icon shows its "new" version when BulletinManager reports unseen bulletins.
		if(BulletinManager.getInstance(this).hasNew()){
			((ImageView) tabWidget.getChildAt(TAB_INDEX_MORE).findViewById(
			android.R.id.icon)).setImageResource(R.drawable.image_a_05_new);
		}else{
			((ImageView) tabWidget.getChildAt(TAB_INDEX_MORE).findViewById(
					android.R.id.icon)).setImageResource(R.drawable.image_a_05);
		}

		final ThemeManager themeManager = ThemeManager.getInstance(this);
		if (themeManager.isSystem()) {
			tabHost.setBackgroundResource(themeManager.getSystemTheme());
		} else {
			// A custom theme is applied in a posted runnable, after the tab host is laid out; a
			// null drawable falls back to the blue background.
			tabHost.post(new Runnable() {
				public void run() {
					Drawable d = themeManager.getCustomTheme(MmsPlayerActivity.this);
					if (d == null) {
						tabHost.setBackgroundResource(R.drawable.image_theme_bg_blue);
					} else {
						tabHost.setBackgroundDrawable(d);
					}
				}
			});
		}
		layoutTop.setVisibility(View.GONE);
		buttonRefresh.setOnTouchListener(this);
		buttonLogin.setOnTouchListener(this);
		buttonLogout.setOnTouchListener(this);

		galleryCar.setAdapter(new CarItemAdapter(this.getLayoutInflater(),
				CarManager.getInstance(this).getCarItemList()));
		buttonReportCity.setOnTouchListener(this);

		buttonShowTraffic.setOnTouchListener(this);
		buttonShowReply.setOnTouchListener(this);
		buttonShowRadio.setOnTouchListener(this);

		// The first five topic buttons start hidden and unselected until tags load. The last
		// button always shows, with the saved tag or "+", and all six open a feed on long press.
		for (int i = 0; i < BUTTON_PART_TOPIC.length - 1; i++) {
			buttonTopic[i].setVisibility(View.INVISIBLE);
			buttonTopicSelected[i] = false;
			buttonTopic[i].setOnLongClickListener(this);
		}

		String customTag = TagManager.getInstance(this).load().trim();
		buttonTopic[BUTTON_PART_TOPIC.length - 1]
				.setText(customTag.length() == 0 ? "+" : customTag);
		buttonTopic[BUTTON_PART_TOPIC.length - 1].setVisibility(View.VISIBLE);
		buttonTopicSelected[BUTTON_PART_TOPIC.length - 1] = false;
		buttonTopic[BUTTON_PART_TOPIC.length - 1]
				.setOnLongClickListener(this);

		// Press and hold to record: touch-down starts the recorder and touch-up or cancel stops
		// it. A failed stop deletes the partial file and hides the delete button. Returning false
		// lets the button's normal handling go on.
		buttonPartRecord.setOnTouchListener(new View.OnTouchListener() {
			public boolean onTouch(View v, MotionEvent event) {
				switch (event.getAction()) {
				case MotionEvent.ACTION_DOWN:
					buttonPartRecord
							.setBackgroundResource(R.drawable.image_button_part_record_hd);
					if (VoiceRecorder.getInstance().start()) {
						Toast toast = Toast.makeText(getApplicationContext(),
								R.string.string_part_record_start,
								Toast.LENGTH_SHORT);
						// The start toast is moved up by a quarter of the screen height; for a
						// height of 800 the y offset is -(800 >> 2) = -200.
						toast.setGravity(Gravity.CENTER, 0, -(Constant.getHeight(MmsPlayerActivity.this) >> 2));
						toast.show();
					}
					break;
				case MotionEvent.ACTION_UP:
				case MotionEvent.ACTION_CANCEL:
					if (VoiceRecorder.getInstance().stop()) {
						buttonPartRecordDelete.setVisibility(View.VISIBLE);
						Toast
								.makeText(
										getApplicationContext(),
										R.string.string_part_record_stop_success,
										Toast.LENGTH_SHORT).show();
					} else {
						VoiceRecorder.getInstance().delete();
						buttonPartRecordDelete.setVisibility(View.GONE);
						Toast
								.makeText(
										getApplicationContext(),
										R.string.string_part_record_stop_failure,
										Toast.LENGTH_SHORT).show();
					}
					// The record button shows the "recorded" look only while a recording file
					// exists.
					if (VoiceRecorder.getInstance().isExist()) {
						buttonPartRecord
								.setBackgroundResource(R.drawable.image_button_part_record_r);
					} else {
						buttonPartRecord
								.setBackgroundResource(R.drawable.image_button_part_record);
					}
					break;
				}
				return false;
			}
		});
		buttonPartRecordDelete.setOnTouchListener(this);

		buttonPartPhoto.setOnTouchListener(this);
		buttonPartPhotoDelete.setOnTouchListener(this);
		buttonPartPhotoDelete.setEnabled(false);

		buttonPartSend.setOnTouchListener(this);

		// TaskLoadChat keeps static state between launches, so its index, cached list and running
		// flag are reset before the chat list is bound.
		TaskLoadChat.INDEX = 0;
		TaskLoadChat.LIST.clear();
		TaskLoadChat.setRunning(false);
		arraylistChat = new ArrayList<Chat>();
		adapterChat = new ChatAdapter(this.getLayoutInflater(), arraylistChat);
		listChat.setAdapter(adapterChat);
		adapterChat.notifyDataSetChanged();
		buttonChatSend.setOnTouchListener(this);

		// Chat auto-refresh starts off.
		imageChatAuto.setImageDrawable(null);
		isChatAuto = false;
		textChatNone.setVisibility(View.GONE);
		buttonChatFace.setOnTouchListener(this);
		gridChatFace.setOnItemClickListener(this);
		gridChatFace.setAdapter(new BaseAdapter() {

			// Each face cell is a 48 dp square whose background is the icon at that position.
			public View getView(int position, View convertView, ViewGroup parent) {
				int len = Constant.dip2px(MmsPlayerActivity.this, 48);
				ImageView image = new ImageView(MmsPlayerActivity.this);
				image.setLayoutParams(new AbsListView.LayoutParams(len, len));
				image.setBackgroundResource(ICONS[position]);
				return image;
			}

			// The item id and the item are both the drawable resource id of the icon.
			public long getItemId(int position) {
				return ICONS[position];
			}

			public Object getItem(int position) {
				return ICONS[position];
			}

			public int getCount() {
				return ICONS.length;
			}
		});

		galleryEmcee.setVisibility(View.GONE);
		arraylistProgram = new ArrayList<Program>();
		adapterProgram = new ProgramAdapter(this.getLayoutInflater(),
				arraylistProgram);
		listProgram.setAdapter(adapterProgram);
		adapterProgram.notifyDataSetChanged();

		buttonPlayerStart.setOnTouchListener(this);
		buttonPlayerStop.setOnTouchListener(this);
		seekPlayerVolume.setOnSeekBarChangeListener(this);
		// The seek bar starts at the current music-stream volume, so moving it continues from the
		// device's level.
		seekPlayerVolume
				.setProgress(((AudioManager) getSystemService(Context.AUDIO_SERVICE))
						.getStreamVolume(AudioManager.STREAM_MUSIC));
		// RadioPlayer reports its states back to onStatusChanged through this activity.
		player = new RadioPlayer(this, this);

		isProgramUpdating = true;
	}

	private void startTask() {
		// When the day stored for radio-traffic visits differs from the last recorded day, the
		// stored data is cleared.
		if (!TaskCheckNewRadioTraffic.LastVisitRadioTraffic
				.getDay()
				.equalsIgnoreCase(
						TaskCheckNewRadioTraffic.LastVisitRadioTraffic
								.getLastDay())) {
			TaskCheckNewRadioTraffic.LastVisitRadioTraffic.clearData();
		}
		// Leftover photo and voice files from an earlier run are deleted, so a new post never
		// carries old media.
		PhotoCapture.getInstance().delete();
		VoiceRecorder.getInstance().delete();

		// Background loads at startup: polling time, titles, the city manager, tags, the program
		// list and a version check.
		new TaskLoadPollingTime().execute();
		new TaskLoadTitles().execute();
		CityManager.getInstance(this);
		new TaskLoadTag(this).execute();
		new TaskLoadProgram(this).execute();
		new TaskCheckVersion(this, false).execute(false);
	}

	private Program currentProgram;

	/**
	 * Works out minutes since midnight and keeps the last program whose start is earlier; this
	 * relies on the list being sorted by start time. With starts 0, 360 and 720, at 08:30 the
	 * minute is 510, so the 360 program is chosen.
	 */
	public void refreshProgram() {
		Calendar calendar = Calendar.getInstance();
		Date currentDate = new Date();
		calendar.setTime(currentDate);
		int minute = calendar.get(Calendar.HOUR_OF_DAY) * 60
				+ calendar.get(Calendar.MINUTE);

		Program p = null;
		for (int i = 0; i < arraylistProgram.size(); i++) {
			if (minute > arraylistProgram.get(i).getStartTimeMinutes()) {
				p = arraylistProgram.get(i);
			} else {
				break;
			}
		}
		// When no start is earlier than now, as at minute 0, the last program in the list is used.
		if (p == null && arraylistProgram.size() > 0) {
			p = arraylistProgram.get(arraylistProgram.size() - 1);
		}

		// Reloads chat only when the program actually changes, so the periodic check does not
		// reload it every minute.
		if (p != null && !p.equals(currentProgram)) {
			if (!TaskLoadChat.getRunning()) {
				new TaskLoadChat(this).execute(false);
			}
			tickOfChatAuto = 0;
		}

		currentProgram = p;
		if (currentProgram != null) {
			// Marks, selects and scrolls to the current program in the list, then reloads the
			// tags.
			int i = arraylistProgram.indexOf(currentProgram);
			adapterProgram.setCurrent(i);
			adapterProgram.notifyDataSetChanged();
			listProgram.setSelection(i);
			listProgram.setSelected(true);

			new TaskLoadTag(this).execute();
		}

	}

	/**
	 * Requires ONLINE_USER to be set already, since its username becomes the title.
	 */
	public void refreshAfterLogin() {
		buttonLogin.setVisibility(View.INVISIBLE);
		buttonLogout.setVisibility(View.VISIBLE);
		textTopContent.setText(ONLINE_USER.getUsername());
		TICK_OF_USERTIME=INTERVAL_USER_TIME;
	}

	/**
	 * Clears every static login field and restores the tab label as the title.
	 */
	private void refreshAfterLogout() {
		ONLINE_USER = null;
		IS_WEIBO_USER = false;
		TICK_OF_USERTIME=0;
		LAST_ID=0;
		buttonLogin.setVisibility(View.VISIBLE);
		buttonLogout.setVisibility(View.INVISIBLE);
		textTopContent.setText(getResources().getStringArray(
				R.array.array_tab_label)[tabHost.getCurrentTab()]);
	}

	/**
	 * Shows the cancelable location dialog, keeps the photo flag for onLocationChanged, and starts
	 * location updates on the shared manager.
	 */
	private void sendTraffic(Boolean isTrafficPhoto) {
		dialogTrafficSend = new ProgressDialog(this);
		dialogTrafficSend.setProgressStyle(ProgressDialog.STYLE_SPINNER);
		dialogTrafficSend.setCancelable(true);
		dialogTrafficSend.setOnKeyListener(this);
		dialogTrafficSend.setCanceledOnTouchOutside(false);
		dialogTrafficSend.setMessage("正在获取定位信息");
		dialogTrafficSend.show();
		hasTrafficPhoto = isTrafficPhoto;
		baiduMapManager.getLocationManager().requestLocationUpdates(this);
		baiduMapManager.start();
	}

	private void sendPart() {
		dialogTrafficSend = new ProgressDialog(this);
		dialogTrafficSend.setProgressStyle(ProgressDialog.STYLE_SPINNER);
		dialogTrafficSend.setCancelable(true);
		dialogTrafficSend.setOnKeyListener(this);
		dialogTrafficSend.setCanceledOnTouchOutside(false);
		dialogTrafficSend.setMessage("正在获取定位信息");
		dialogTrafficSend.show();
		// A new map manager is created and initialized for every topic post that needs a location,
		// and it replaces the static one.
		baiduMapManager = new BMapManager(this);
		baiduMapManager.init(PublicDate.baiduMapKey, null);
		baiduMapManager.getLocationManager().requestLocationUpdates(this);
		baiduMapManager.start();
	}

	/**
	 * Back in the location dialog stops location updates before closing the dialog, so
	 * onLocationChanged never sends the cancelled post.
	 */
	public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
		boolean result = false;
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			baiduMapManager.getLocationManager().removeUpdates(this);
			baiduMapManager.stop();
			dialog.dismiss();
			result = true;
		}
		return result;
	}

	public void onItemClick(AdapterView<?> parent, View view, int position,
			long id) {
		// Builds the face code from the grid position; position 0 gives ":em01" and position 14
		// gives ":em15".
		String str = String.format(":em%02d", position + 1);
		setFace(editChatContent, str, position);
	}

	/**
	 * Inserts the face code as plain text at the cursor and then covers exactly those characters
	 * with an image span. The text still holds the code while the icon is shown, with the icon
	 * shrunk by 24 dp on each axis.
	 */
	public void setFace(EditText meEditText, String iconstr, int position) {
		int start = meEditText.getSelectionStart();
		Spannable spannableString = meEditText.getText().insert(start, iconstr);
		Drawable drawable = getResources().getDrawable(ICONS[position]);// 得到icon
		drawable.setBounds(0, 0,
				drawable.getIntrinsicWidth() - Constant.dip2px(this, 24),
				drawable.getIntrinsicHeight() - Constant.dip2px(this, 24)); // 设置图片的宽高
		ImageSpan span = new ImageSpan(drawable, iconstr + ".gif",
				ImageSpan.ALIGN_BASELINE);
		spannableString.setSpan(span, start, start + iconstr.length(),
				Spannable.SPAN_EXCLUSIVE_EXCLUSIVE); // 插入替换

	}

	/**
	 * Uses reflection to replace TabWidget's private strip drawables with image_tab_strip. On SDK
	 * levels up to ECLAIR_MR1 the field names get an extra prefix, and any exception is ignored,
	 * so the default strips remain when the fields are not found.
	 */
	private void hideTabWidgetStrip() {
		try {
			Field leftStripField = tabWidget
					.getClass()
					.getDeclaredField(
							(Build.VERSION.SDK_INT <= Build.VERSION_CODES.ECLAIR_MR1 ? "mBotto"
									: "")
									+ "mLeftStrip");
			Field rightStripField = tabWidget
					.getClass()
					.getDeclaredField(
							(Build.VERSION.SDK_INT <= Build.VERSION_CODES.ECLAIR_MR1 ? "mBotto"
									: "")
									+ "mRightStrip");
			if (!leftStripField.isAccessible()) {
				leftStripField.setAccessible(true);
			}
			if (!rightStripField.isAccessible()) {
				rightStripField.setAccessible(true);
			}
			leftStripField.set(tabWidget, getResources().getDrawable(
					R.drawable.image_tab_strip));
			rightStripField.set(tabWidget, getResources().getDrawable(
					R.drawable.image_tab_strip));
		} catch (Exception e) {
		}
	}
}
