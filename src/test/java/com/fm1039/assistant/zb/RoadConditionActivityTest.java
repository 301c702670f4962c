/*
 * Tests the road-report screen. The user picks a state and type, sets the direction from the
 * compass view or the orientation sensor, records voice by holding a button, adds text and a
 * photo, then sends with a location. `touch` sends a down and an up event with the hold time
 * between them; both the compass taps and the recordings are timed this way. The first test checks
 * the post that reaches the Store and that no credentials appear in request URLs. The second
 * checks that the sensor drives the direction until a compass tap locks it, and that a recording
 * under a second is refused without ending the next one early.
 */
package com.fm1039.assistant.zb;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.media.MediaRecorder;
import android.location.Location;
import android.location.LocationManager;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.bramelia.Host;
import com.bramelia.MmsPlayerActivity;
import com.fm1039.assistant.wz.R;
import com.fm1039.assistant.zb.engin.PublicDate;

import java.io.File;
import java.io.FileOutputStream;
import java.lang.reflect.Field;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowMediaRecorder;
import org.robolectric.shadows.ShadowSensor;

import standin.Store;

@RunWith(RobolectricTestRunner.class)
public class RoadConditionActivityTest {

	/**
	 * Feeds a GPS fix through the shadow location manager; the sent post is later checked for
	 * these exact coordinates.
	 */
	private static void locate(double lat, double lng) {
		Location l = new Location(LocationManager.GPS_PROVIDER);
		l.setLatitude(lat);
		l.setLongitude(lng);
		l.setTime(System.currentTimeMillis());
		shadowOf((LocationManager) RuntimeEnvironment.getApplication().getSystemService(Context.LOCATION_SERVICE))
				.simulateLocation(l);
	}

	/** A touch on the view, held for the given time. */
	private static void touch(View v, float x, float y, long held) {
		// Both events keep the same down time; only the up event's time is shifted by `held`,
		// which makes the gap between the two events the hold.
		long t = SystemClock.uptimeMillis();
		v.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0));
		v.dispatchTouchEvent(MotionEvent.obtain(t, t + held, MotionEvent.ACTION_UP, x, y, 0));
	}

	@Test
	public void reportReachesTheServerWithStateDirectionVoiceAndPhoto() throws Exception {
		MmsPlayerActivity main = Host.launch();
		Host.login(main, "路况王", "123456");
		main.findViewById(R.id.bt_my_road_condition).performClick();
		RoadConditionActivity road = Host.next(main);

		// Slow, then accident: the sent post is checked below for the `lktype` and `lkdesc` these
		// taps leave set.
		road.findViewById(R.id.bt_road_slow).performClick();
		road.findViewById(R.id.bt_road_accident).performClick();
		View compass = road.findViewById(R.id.camera_compass);
		// Drawing once before the tap gives the compass its first frame; the tap then lands at the
		// top centre, 5 px down, which gives south to north.
		compass.draw(new Canvas(Bitmap.createBitmap(compass.getWidth(), compass.getHeight(), Bitmap.Config.ARGB_8888)));
		touch(compass, compass.getWidth() / 2, 5, 50);
		assertEquals("由南向北", ((TextView) road.findViewById(R.id.tv_image_text_dir)).getText().toString());

		// Held 1500 ms, above the one-second minimum, so the recording is kept.
		touch(road.findViewById(R.id.bt_me_road_voice), 5, 5, 1500);
		assertEquals("录音成功", Host.toast());
		road.findViewById(R.id.iv_road_text).performClick();
		((EditText) road.findViewById(R.id.et_me_road_text)).setText("学院路口施工");

		road.findViewById(R.id.btn_take_pic).performClick();
		// Writes a JPEG where the camera would leave its picture, then answers the pending request
		// with OK so the screen takes it up.
		File photo = new File(PublicDate.getMobileSdCardFile(), PhotoCapture.FILE_NAME);
		FileOutputStream out = new FileOutputStream(photo);
		Bitmap.createBitmap(40, 30, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, out);
		out.close();
		shadowOf(road).receiveResult(shadowOf(road).getNextStartedActivityForResult().intent, Activity.RESULT_OK, null);

		locate(28.0061, 120.6633);
		// The old size indexes the new post; URLS is cleared so only this send's requests are
		// checked.
		int posts = Store.POSTS.size();
		Store.URLS.clear();
		road.findViewById(R.id.bt_road_send).performClick();
		Host.waitFor("the report", road::isFinishing);
		assertEquals("交通广播感谢您的路况信息，奖励2分", Host.toast());
		Store.Post p = Store.POSTS.get(posts);
		assertEquals("2", p.lktype);
		assertEquals("事故", p.lkdesc);
		assertEquals("28.0061", p.lat);
		assertEquals("120.6633", p.lng);
		// The content starts with the direction, then the text, then the topic tag; anything after
		// is not checked.
		assertTrue(p.content, p.content.startsWith("由南向北 学院路口施工#路况直播#"));
		assertTrue(p.music.length() > 0);
		assertTrue(p.image.length() > 0);
		String urls = Store.URLS.toString(); // 凭据在正文里，不在地址里
		assertFalse(urls, urls.contains("password") || urls.contains("secret"));
		// A successful send finishes the report screen and opens the feed on its live-traffic
		// topic.
		WeiboActivity feed = Host.next(road);
		assertEquals("路况直播", ((TextView) feed.findViewById(R.id.text_top_content)).getText().toString());
	}

	@Test
	public void directionFollowsTheSensorUntilLockedAndAShortRecordingIsRefused() throws Exception {
		SensorManager sensors = (SensorManager) RuntimeEnvironment.getApplication().getSystemService(Context.SENSOR_SERVICE);
		// The orientation sensor must be registered before launch so the screen can listen to it.
		Sensor orientation = ShadowSensor.newInstance(Sensor.TYPE_ORIENTATION);
		shadowOf(sensors).addSensor(orientation);
		MmsPlayerActivity main = Host.launch();
		main.findViewById(R.id.bt_my_road_condition).performClick();
		RoadConditionActivity road = Host.next(main);
		TextView direction = (TextView) road.findViewById(R.id.tv_image_text_dir);
		// An azimuth of 92 gives west to east.
		shadowOf(sensors).sendSensorEventToListeners(SensorEventBuilder.newBuilder(orientation, new float[] { 92, 0, 0 }).build());
		assertEquals("由西向东", direction.getText().toString());

		View compass = road.findViewById(R.id.camera_compass);
		compass.draw(new Canvas(Bitmap.createBitmap(compass.getWidth(), compass.getHeight(), Bitmap.Config.ARGB_8888)));
		// A tap at the centre locks the direction, so the later 180 reading leaves the text
		// unchanged.
		touch(compass, compass.getWidth() / 2, compass.getHeight() / 2, 50);
		shadowOf(sensors).sendSensorEventToListeners(SensorEventBuilder.newBuilder(orientation, new float[] { 180, 0, 0 }).build());
		assertEquals("由西向东", direction.getText().toString());
		// A tap at the left edge still sets the direction by hand, here east to west.
		touch(compass, 5, compass.getHeight() / 2, 50);
		assertEquals("由东向西", direction.getText().toString());
		// The locked compass is drawn once, not again and again.
		Host.waitFor("the compass", () -> true);
		compass.draw(new Canvas(Bitmap.createBitmap(compass.getWidth(), compass.getHeight(), Bitmap.Config.ARGB_8888)));
		Host.waitFor("the compass", () -> true);
		// Not dirty means no new invalidate followed the draw.
		assertFalse(compass.isDirty());

		View voice = road.findViewById(R.id.bt_me_road_voice);
		// 300 ms is under a second, so it is refused and no recording file is left.
		touch(voice, 5, 5, 300);
		assertEquals("录音时间小于1s", Host.toast());
		assertFalse(VoiceRecorder.getInstance().isExist());
		// The next recording still has its whole minute.
		long t = SystemClock.uptimeMillis();
		voice.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 5, 5, 0));
		Host.pass(40000);
		// Reflection reads VoiceRecorder's private `recorder` to see its state after 40 seconds of
		// holding.
		Field recorder = VoiceRecorder.class.getDeclaredField("recorder");
		recorder.setAccessible(true);
		assertEquals(ShadowMediaRecorder.STATE_RECORDING,
				shadowOf((MediaRecorder) recorder.get(VoiceRecorder.getInstance())).getState());
		voice.dispatchTouchEvent(MotionEvent.obtain(t, t + 40000, MotionEvent.ACTION_UP, 5, 5, 0));
		assertEquals("录音成功", Host.toast());
	}
}
