/*
 * Exercises the post feed behind topics, traffic live and the report-exposure screen under
 * Robolectric. Posts are seeded straight into Store.POSTS through post() before launch, and the
 * tests read back Store.POSTS, UPLOADS and URLS to check what the app sent. Feeds are paged ten
 * rows at a time, with a footer row whose button loads more. list() waits for a loaded feed,
 * more() pages it, and words() flattens a row's visible text. Location comes from simulated GPS
 * fixes sent after the action that waits for them. The @Before method resets the process-wide
 * accounts and online user, and some tests remove their own posts so that later tests count only
 * theirs.
 */
package com.fm1039.assistant.zb;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.location.Location;
import android.location.LocationManager;
import android.text.Spanned;
import android.text.style.ImageSpan;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.bramelia.Host;
import com.bramelia.MmsPlayerActivity;
import com.fm1039.assistant.wz.R;
import com.fm1039.assistant.zb.engin.PublicDate;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.io.FileOutputStream;

import standin.Store;

@RunWith(RobolectricTestRunner.class)
public class WeiboActivityTest {

	static final String FILES = "http://t.radio-portal.example/files/";

	/** 一部没有人登录过的手机（账号管理和在线用户是进程里的单例）。 */
	@Before
	public void nobodyLoggedIn() {
		// Every saved account is removed before each test.
		AccountManager accounts = AccountManager.getInstance(RuntimeEnvironment.getApplication());
		for (String name : accounts.getAccountList()) {
			accounts.remove(name);
		}
		MmsPlayerActivity.ONLINE_USER = null;
	}

	@Test
	public void topicFeedShowsEachPartAndPagesToTheEnd() {
		// Eleven plain posts and one rich post are added, and the rich post is newest, so it is
		// the first row. The first page shows 10, and the adapter's extra item is the footer row.
		for (int i = 1; i <= 11; i++) {
			post("小鱼", "第" + i + "家[f001] #美食推荐#", "");
		}
		Store.Post rich = post("路况王", "新开的面馆 #美食推荐#", "28.0");
		// The rich post has an image, a voice clip, a road type and a position. Its row must show
		// the photo, the map thumbnail, the avatar and the play button.
		rich.image = FILES + "map.png";
		rich.music = FILES + "radio.mp3";
		rich.musicid = "1";
		rich.lktype = "2";
		WeiboActivity wa = topic(Host.launch(), 3);
		ListView list = list(wa);
		assertEquals(10, list.getAdapter().getCount() - 1);
		View row = list.getChildAt(0);
		Host.waitFor("the pictures", () -> row.findViewById(R.id.image_weibo_pic).getVisibility() == View.VISIBLE
				&& row.findViewById(R.id.image_weibo_map_pic).getVisibility() == View.VISIBLE
				&& ((ImageView) row.findViewById(R.id.image_weibo_face)).getDrawable() != null);
		// The timestamp is cut out with a regex so the row's text is stable. The topic tag is
		// stripped from the content, leaving the trailing space.
		assertEquals("路况王 新开的面馆  ”缓慢 | 来自手机客户端 评论: 0", words(row).replaceAll(" \\d{4}-\\d\\d-\\d\\d \\d\\d:\\d\\d", ""));
		assertEquals(View.VISIBLE, row.findViewById(R.id.button_weibo_sound_play_start).getVisibility());
		CharSequence face = ((TextView) list.getChildAt(1).findViewById(R.id.text_weibo_content)).getText();
		// The face code stays in the text but is covered by exactly one ImageSpan, which draws it
		// as an image.
		assertEquals("第11家[f001] ", face.toString());
		assertEquals(1, ((Spanned) face).getSpans(0, face.length(), ImageSpan.class).length);

		// Page two brings all 12 posts. A further load finds nothing and toasts the end of the
		// feed.
		more(list);
		Host.waitFor("page 2", () -> list.getAdapter().getCount() - 1 == 12);
		more(list);
		assertEquals("没了，就这些了", Host.toast());
	}

	@Test
	public void trafficLiveOpensNearbyWithoutOwnPosts() {
		MmsPlayerActivity main = Host.launch();
		Host.login(main, "路况王", "123456");
		main.findViewById(R.id.button_show_traffic).performClick();
		WeiboActivity wa = Host.next(main);
		locate(28.0, 120.67);
		ListView list = list(wa);
		// The logged-in account's own posts are left out, leaving one post. Its distance from the
		// fix at 28.0, 120.67 is shown as 2.97km.
		assertEquals(1, list.getAdapter().getCount() - 1);
		View row = list.getChildAt(0);
		assertEquals("小鱼", ((TextView) row.findViewById(R.id.text_weibo_nickname)).getText().toString());
		assertEquals("2.97km", ((TextView) row.findViewById(R.id.text_weibo_distance)).getText().toString());
	}

	@Test
	public void exposeOpensOnHotPostsThatPageOnAndTheLoadingFooterRowOpensNothing() {
		java.util.List<Store.Post> hot = new java.util.ArrayList<Store.Post>();
		// Ten posts fill the first page exactly, and page two adds one more, for 11 in total.
		for (int i = 1; i <= 10; i++) {
			hot.add(post("小鱼", "第" + i + "辆违停 #我要曝光#", ""));
		}
		ListView list = list(expose());
		assertEquals(10, list.getAdapter().getCount() - 1);
		synchronized (Store.class) { // the server holds the page while the footer row, its button hidden, is tapped
			more(list);
			MainSearchActivityTest.tapFooter(list);
		}
		Host.waitFor("page 2", () -> list.getAdapter().getCount() - 1 == 11);
		more(list);
		assertEquals("没了，就这些了", Host.toast());
		Store.POSTS.removeAll(hot); // 别的曝光测试要自己的报料在最前
	}

	@Test
	@Config(qualifiers = "xxhdpi")
	public void exposeOnATallPhoneShowsThePhotoAndTheMicAnimationEndsWithTheScreen() throws Exception {
		MmsPlayerActivity main = Host.launch();
		Host.login(main, "路况王", "123456");
		main.findViewById(R.id.bt_rep_break_rules).performClick();
		// The started intent is built through an ActivityController so the test can later pause,
		// stop and destroy the screen itself.
		ActivityController<WeiboActivity> c = Robolectric.buildActivity(WeiboActivity.class,
				shadowOf((android.app.Activity) main).getNextStartedActivity()).setup();
		WeiboActivity wa = c.get();
		wa.findViewById(R.id.iv_bt_top).performClick();
		takePhoto(wa);
		assertTrue(((ImageView) wa.findViewById(R.id.iv_rep_break_rules_pic)).getDrawable() != null);

		View voice = wa.findViewById(R.id.bt_me_road_voice);
		long t = android.os.SystemClock.uptimeMillis();
		// A press of 100 ms is under one second, so the recording is refused with a toast.
		voice.dispatchTouchEvent(android.view.MotionEvent.obtain(t, t, android.view.MotionEvent.ACTION_DOWN, 5, 5, 0));
		voice.dispatchTouchEvent(android.view.MotionEvent.obtain(t, t + 100, android.view.MotionEvent.ACTION_UP, 5, 5, 0));
		assertEquals("录音时间小于1s", Host.toast());
		// The private micAnimation thread is read by reflection. Destroying the screen must end it
		// within the 5-second join.
		java.lang.reflect.Field animation = WeiboActivity.class.getDeclaredField("micAnimation");
		animation.setAccessible(true);
		Thread mic = (Thread) animation.get(wa);
		c.pause().stop().destroy();
		mic.join(5000);
		assertFalse(mic.isAlive());
	}

	@Test
	public void chooserSwitchesTheKindAndMineNeedsLogin() {
		MmsPlayerActivity main = Host.launch();
		WeiboActivity wa = topic(main, 0);
		// The "mine" kind opens the login screen while nobody is logged in. After login it lists
		// only that user's posts.
		choose(wa, R.id.ll_weibo_me);
		assertEquals(LoginActivity.class, Host.next(wa).getClass());
		Host.login(main, "小鱼", "123456");
		choose(wa, R.id.ll_weibo_me);
		assertEquals("[小鱼]", nicknames(wa));
		choose(wa, R.id.ll_weibo_friend);
		assertEquals("[路况王]", nicknames(wa));
		// The new post must appear in the hot and all kinds. The all kind lists the newest post
		// first.
		post("小鱼", "新的 #路况直播#", "");
		choose(wa, R.id.ll_weibo_fire);
		assertEquals("[路况王, 小鱼, 小鱼]", nicknames(wa));
		choose(wa, R.id.ll_weibo_all);
		assertEquals("[小鱼, 小鱼, 路况王]", nicknames(wa));
	}

	@Test
	public void voicePlaysButNotWhileTheRadioPlays() {
		Store.Post p = post("小鱼", "听我说 #违章求助#", "");
		p.music = FILES + "radio.mp3";
		p.musicid = "1";
		// Registering a 3000 ms duration lets the shadow MediaPlayer prepare and play this source.
		// The play button then turns into the stop button with its stop drawable.
		ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(p.music), new ShadowMediaPlayer.MediaInfo(3000, 0));
		MmsPlayerActivity main = Host.launch();
		View row = list(topic(main, 4)).getChildAt(0);
		View start = row.findViewById(R.id.button_weibo_sound_play_start);
		View stop = row.findViewById(R.id.button_weibo_sound_play_stop);
		start.performClick();
		Host.waitFor("the voice to play", () -> stop.getVisibility() == View.VISIBLE
				&& shadowOf(stop.getBackground()).getCreatedFromResId() == R.drawable.image_button_weibo_sound_play_stop);
		stop.performClick();
		assertEquals(View.VISIBLE, start.getVisibility());

		String radio = FILES + "radio_night.mp3";
		// With the radio playing a 600000 ms stream, tapping play only toasts a refusal and the
		// stop button stays gone.
		ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(radio), new ShadowMediaPlayer.MediaInfo(600000, 0));
		main.player.start(radio); // 电台在播放
		start.performClick();
		assertEquals("播放语音前，请先停止音频广播", Host.toast());
		assertEquals(View.GONE, stop.getVisibility());
	}

	@Test
	public void exposeSendsTextPhotoAndLocation() throws Exception {
		WeiboActivity wa = expose();
		// 默认的320dp屏上，顶栏的分类、标题和地图互不遮挡
		Host.pass(50);
		View all = wa.findViewById(R.id.button_all), title = wa.findViewById(R.id.text_top_content);
		// The category button, the title and the map button must not overlap: each view's right
		// edge is at or left of the next one's left edge.
		assertTrue(all.getRight() <= title.getLeft() && title.getRight() <= wa.findViewById(R.id.button_traffic_map).getLeft());
		// Sending with no text, photo or voice is refused after the fix arrives. The fix is sent
		// after the tap because the send waits for a location.
		wa.findViewById(R.id.bt_road_send).performClick();
		locate(28.01, 120.65);
		Host.waitFor("the refusal", () -> "对不起，没有曝光内容".equals(Host.toast()));

		wa.findViewById(R.id.iv_road_text).performClick();
		((EditText) wa.findViewById(R.id.et_me_road_text)).setText("公交车道被占");
		wa.findViewById(R.id.iv_bt_top).performClick();
		takePhoto(wa);
		assertTrue(((ImageView) wa.findViewById(R.id.iv_rep_break_rules_pic)).getDrawable() != null);
		int posts = Store.POSTS.size();
		wa.findViewById(R.id.bt_road_send).performClick();
		locate(28.01, 120.65);
		Host.waitFor("the post", () -> Store.POSTS.size() > posts);
		// The new post is appended at index posts. Its content is the typed text followed by the
		// topic tag, and its latitude is stored as the string "28.01".
		Store.Post sent = Store.POSTS.get(posts);
		assertEquals("公交车道被占#我要曝光#", sent.content);
		assertEquals("28.01", sent.lat);
		assertFalse(sent.image.isEmpty());
		Host.waitFor("the feed", () -> words(list(wa).getChildAt(0)).contains("公交车道被占"));
		assertEquals("交通广播感谢您的曝光信息，奖励2分", Host.toast());
	}

	@Test
	public void exposeSendsCredentialsInTheBodyAndScalesAPhotoTwiceTheScreen() throws Exception {
		WeiboActivity wa = expose();
		Store.URLS.clear();
		wa.findViewById(R.id.iv_road_text).performClick();
		((EditText) wa.findViewById(R.id.et_me_road_text)).setText("公交车道被占");
		int posts = Store.POSTS.size();
		wa.findViewById(R.id.bt_road_send).performClick();
		locate(28.01, 120.65);
		// The text report is sent and finished first, shown by the send dialog being cleared, so
		// the photo report is a separate second post.
		Host.waitFor("the text report", () -> Store.POSTS.size() > posts && wa.dialogTrafficSend == null);
		takePhoto(wa);
		// 照片的宽和高都是屏幕（320x470）的两倍，发送前缩小一半
		try (FileOutputStream out = new FileOutputStream(new File(PublicDate.getMobileSdCardFile(), PhotoCapture.FILE_NAME))) {
			Bitmap.createBitmap(640, 940, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, out);
		}
		wa.findViewById(R.id.bt_road_send).performClick();
		locate(28.01, 120.65);
		Host.waitFor("the photo report", () -> Store.POSTS.size() > posts + 1);
		// Upload keys are the last path segment of the image URL: ".../a.jpg" gives "a.jpg".
		byte[] pic = Store.UPLOADS.get(Store.POSTS.get(posts + 1).image.replaceAll(".*/", ""));
		assertEquals(320, android.graphics.BitmapFactory.decodeByteArray(pic, 0, pic.length).getWidth());
		String urls = Store.URLS.toString(); // 凭据在正文里，不在地址里
		assertFalse(urls, urls.contains("password") || urls.contains("secret"));
		Store.POSTS.subList(posts, Store.POSTS.size()).clear(); // 热门曝光的测试数自己的报料
	}

	@Test
	public void exposeSendsAVoiceRecordingWithoutTheLastReportsText() throws Exception {
		WeiboActivity wa = expose();
		wa.findViewById(R.id.iv_road_text).performClick();
		((EditText) wa.findViewById(R.id.et_me_road_text)).setText("公交车道被占");
		wa.findViewById(R.id.bt_road_send).performClick();
		locate(28.01, 120.65);
		Host.waitFor("the text report", () -> wa.dialogTrafficSend == null);
		// 宿主的假时钟让话筒动画线程的 SystemClock.sleep 立即返回，线程会塞满主线程：换成一条安静的线程
		java.lang.reflect.Field animation = WeiboActivity.class.getDeclaredField("micAnimation");
		animation.setAccessible(true);
		// The replacement Thread is never started, so the screen keeps no live animation thread.
		animation.set(wa, new Thread());
		View voice = wa.findViewById(R.id.bt_me_road_voice);
		long t = android.os.SystemClock.uptimeMillis();
		voice.dispatchTouchEvent(android.view.MotionEvent.obtain(t, t, android.view.MotionEvent.ACTION_DOWN, 5, 5, 0));
		// A real 1.1-second wait and event times 1100 ms apart make the recording long enough to
		// succeed.
		Thread.sleep(1100);
		voice.dispatchTouchEvent(android.view.MotionEvent.obtain(t, t + 1100, android.view.MotionEvent.ACTION_UP, 5, 5, 0));
		assertEquals("录音成功", Host.toast());
		int posts = Store.POSTS.size();
		wa.findViewById(R.id.bt_road_send).performClick();
		locate(28.01, 120.65);
		Host.waitFor("the post", () -> Store.POSTS.size() > posts);
		// The voice post carries only the tag, so the text of the previous report is not reused.
		assertEquals("#我要曝光#", Store.POSTS.get(posts).content);
		assertTrue(Store.POSTS.get(posts).music.startsWith(FILES));
	}

	/** 照相机把照片写到应用给的文件，返回结果。 */
	private static void takePhoto(WeiboActivity wa) throws Exception {
		wa.findViewById(R.id.bt_rep_break_rules_take_pic).performClick();
		// The camera intent is captured, the photo file is written where the app reads it, and
		// then RESULT_OK is delivered for that intent.
		Intent camera = shadowOf(wa).getNextStartedActivityForResult().intent;
		jpeg(new File(PublicDate.getMobileSdCardFile(), PhotoCapture.FILE_NAME));
		shadowOf(wa).receiveResult(camera, android.app.Activity.RESULT_OK, null);
	}

	/** 一张 64x48 的照片。 */
	static void jpeg(File file) throws Exception {
		// The stream is closed explicitly, so an exception from compress leaves it open.
		FileOutputStream out = new FileOutputStream(file);
		Bitmap.createBitmap(64, 48, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, out);
		out.close();
	}

	/** 路况王从首页打开“我要曝光”。 */
	static WeiboActivity expose() {
		MmsPlayerActivity main = Host.launch();
		Host.login(main, "路况王", "123456");
		main.findViewById(R.id.bt_rep_break_rules).performClick();
		return Host.next(main);
	}

	static Store.Post post(String user, String content, String lat) {
		Store.Post p = new Store.Post();
		// tid is 10000 plus the list size, so ids stay unique while tests only append. After a
		// removal an id can repeat.
		p.tid = 10000 + Store.POSTS.size();
		p.uid = Store.USERS.get(user).uid;
		p.time = System.currentTimeMillis();
		p.content = content;
		p.lat = lat;
		// An empty latitude means a post with no position. Otherwise the longitude is always
		// 120.6.
		p.lng = lat.isEmpty() ? "" : "120.6";
		Store.POSTS.add(p);
		return p;
	}

	/** 长按参与页第index个话题，等微博列表出来。 */
	static WeiboActivity topic(MmsPlayerActivity main, int index) {
		main.getTabHost().setCurrentTab(1);
		// index picks one of the five topic buttons. An index outside 0 to 4 throws
		// ArrayIndexOutOfBoundsException.
		View topic = main.findViewById(new int[] { R.id.button_part_topic_01, R.id.button_part_topic_02,
				R.id.button_part_topic_03, R.id.button_part_topic_04, R.id.button_part_topic_05 }[index]);
		Host.waitFor("the topics", () -> topic.getVisibility() == View.VISIBLE);
		topic.performLongClick();
		WeiboActivity wa = Host.next(main);
		// The return value is discarded; the call only blocks until the feed has loaded.
		list(wa);
		return wa;
	}

	static ListView list(WeiboActivity wa) {
		ListView list = (ListView) wa.findViewById(R.id.list_weibo);
		// The feed counts as loaded when the progress bar is gone, an adapter is set and more than
		// one child is laid out. The footer row alone is not enough.
		Host.waitFor("the feed", () -> wa.findViewById(R.id.pb_weibo).getVisibility() == View.GONE
				&& list.getAdapter() != null && list.getChildCount() > 1);
		return list;
	}

	static void locate(double lat, double lng) {
		Location l = new Location(LocationManager.GPS_PROVIDER);
		l.setLatitude(lat);
		l.setLongitude(lng);
		l.setTime(System.currentTimeMillis());
		shadowOf((LocationManager) RuntimeEnvironment.getApplication().getSystemService(Context.LOCATION_SERVICE))
				.simulateLocation(l);
	}

	private static void choose(WeiboActivity wa, int kind) {
		// The category button opens a chooser activity. The chosen kind's view is clicked there,
		// and the feed reloads.
		wa.findViewById(R.id.button_all).performClick();
		Host.next(wa).findViewById(kind).performClick();
		list(wa);
	}

	/** 滚到底，点“更多”。 */
	private static void more(ListView list) {
		// Index count minus 2 is the last post before the footer row. The footer's load button is
		// then clicked after 100 passes of layout.
		list.setSelection(list.getAdapter().getCount() - 2);
		Host.pass(100);
		list.findViewById(R.id.button_weibo_foot_load).performClick();
	}

	private static String nicknames(WeiboActivity wa) {
		ListView list = list(wa);
		java.util.List<String> names = new java.util.ArrayList<String>();
		// The loop stops before the last adapter item, which is the footer row.
		for (int i = 0; i < list.getAdapter().getCount() - 1; i++) {
			names.add(((WeiboActivity.WeiboItem) list.getAdapter().getItem(i)).getNickName());
		}
		return names.toString();
	}

	/** 一个视图显示的文字。 */
	static String words(View v) {
		// words() gives hidden views no text. A TextView gives its text after a space, and a group
		// joins its children's texts and trims the result. Any other view gives "".
		if (v.getVisibility() != View.VISIBLE) {
			return "";
		}
		if (v instanceof TextView) {
			CharSequence t = ((TextView) v).getText();
			return t.length() > 0 ? " " + t : "";
		}
		StringBuilder b = new StringBuilder();
		for (int i = 0; v instanceof ViewGroup && i < ((ViewGroup) v).getChildCount(); i++) {
			b.append(words(((ViewGroup) v).getChildAt(i)));
		}
		return b.toString().trim();
	}
}
