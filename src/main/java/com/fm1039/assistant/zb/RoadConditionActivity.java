/*
 * Collects a road report: a condition choice, a road direction, text or a voice recording made
 * while a button is held, and an optional photo. The direction follows the orientation sensor's
 * azimuth unless it is locked or chosen on the compass. Pressing send requires a logged-in user,
 * shows a blocking progress dialog and starts one location request. onLocationChanged stores the
 * coordinates in static fields, stops location updates and starts TaskTrafficSend with whether a
 * photo was taken. The static instance gives other classes the most recently created activity.
 */
package com.fm1039.assistant.zb;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Intent;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.location.Location;
import android.os.Bundle;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.baidu.mapapi.BMapManager;
import com.baidu.mapapi.LocationListener;
import com.bramelia.MmsPlayerActivity;
import com.fm1039.assistant.wz.R;
import com.fm1039.assistant.zb.engin.ClippingPicture;
import com.fm1039.assistant.zb.engin.PublicDate;
import com.fm1039.assistant.zb.ui.OrientationView;

import java.io.File;

/**
 * 我的路况：选路况、道路方向（方向传感器或点击罗盘）、文字或语音、照片，定位后由TaskTrafficSend发送
 */
public class RoadConditionActivity extends Activity implements View.OnClickListener, View.OnTouchListener,
		LocationListener, SensorEventListener {
	public static int Screen_Width;
	/**
	 * When either isLockedOrientationSensor or isShowAuto is true, onSensorChanged keeps turning
	 * the compass but leaves the direction text unchanged.
	 */
	public static boolean isHaveOrienSensor, isLockedOrientationSensor, isShowAuto;
	/**
	 * Empty strings mean no location was obtained; onLocationChanged rewrites both before each
	 * send.
	 */
	public static String latitude = "", longitude = "";
	private static RoadConditionActivity instance;
	public ProgressDialog dialogTrafficSend;
	public TextView tvImageTextDir;
	public EditText etRoadText;
	/**
	 * Selection state of the smooth, slow, crowded and accident buttons, in the same order as
	 * btOptions; the first three are mutually exclusive.
	 */
	public boolean[] options = new boolean[4];
	public int sendType;

	// 罗盘上、右、下、左对应的道路方向
	private static final String[] DIRECTIONS = { "由南向北", "由西向东", "由北向南", "由东向西" };

	private Button[] btOptions;
	private Button btRoadVoice;
	private ImageView ivRoadVoice, ivRoadText, ivPhoto;
	private OrientationView compass;
	private SensorManager sensorManager;
	private Sensor sensor;
	private BMapManager baiduMapManager;
	private boolean hasPhoto;

	public static RoadConditionActivity getInstance() {
		return instance;
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.road_condition);
		instance = this;
		isShowAuto = false;
		Screen_Width = getWindowManager().getDefaultDisplay().getWidth();
		btOptions = new Button[] { (Button) findViewById(R.id.bt_road_smooth), (Button) findViewById(R.id.bt_road_slow),
				(Button) findViewById(R.id.bt_road_crowded), (Button) findViewById(R.id.bt_road_accident) };
		tvImageTextDir = (TextView) findViewById(R.id.tv_image_text_dir);
		etRoadText = (EditText) findViewById(R.id.et_me_road_text);
		btRoadVoice = (Button) findViewById(R.id.bt_me_road_voice);
		btRoadVoice.setOnTouchListener(this);
		ivRoadVoice = (ImageView) findViewById(R.id.iv_road_voice);
		ivRoadText = (ImageView) findViewById(R.id.iv_road_text);
		ivPhoto = (ImageView) findViewById(R.id.my_camera);
		compass = (OrientationView) findViewById(R.id.camera_compass);

		sensorManager = (SensorManager) getSystemService(SENSOR_SERVICE);
		sensor = sensorManager.getDefaultSensor(Sensor.TYPE_ORIENTATION);
		// Without an orientation sensor nothing is registered in onResume, and the direction text
		// changes only through setDirection calls.
		isHaveOrienSensor = sensor != null;

		baiduMapManager = new BMapManager(this);
		baiduMapManager.init(PublicDate.baiduMapKey, null);
	}

	@Override
	protected void onResume() {
		super.onResume();
		if (sensor != null) {
			// Registered here and unregistered in onPause, so sensor events arrive only while the
			// activity is in the foreground.
			sensorManager.registerListener(this, sensor, SensorManager.SENSOR_DELAY_UI);
		}
	}

	@Override
	protected void onPause() {
		super.onPause();
		sensorManager.unregisterListener(this);
	}

	/**
	 * 锁定或放开方向传感器；放开后道路方向重新跟随传感器
	 */
	public void lockedSensorListener() {
		isLockedOrientationSensor = !isLockedOrientationSensor;
		isShowAuto = false;
		compass.invalidate();
	}

	/**
	 * 道路方向：0上 1右 2下 3左
	 */
	public void setDirection(int index) {
		// index must be 0 to 3; any other value throws ArrayIndexOutOfBoundsException.
		tvImageTextDir.setText(DIRECTIONS[index]);
	}

	public void onSensorChanged(SensorEvent event) {
		compass.setDegree(event.values[0], event.values[1], event.values[2]);
		// 没有点选方向时，道路方向取手机所朝的方向
		if (!isLockedOrientationSensor && !isShowAuto) {
			// values[0] is the azimuth in degrees. Dividing by 90 and rounding picks the nearest
			// quarter, and % 4 folds 4 back to 0. Example: 350 / 90 = 3.89 rounds to 4, and 4 % 4
			// = 0 gives the upward direction; 100 gives 1.
			setDirection(Math.round(event.values[0] / 90) % 4);
		}
	}

	public void onAccuracyChanged(Sensor sensor, int accuracy) {
	}

	public void onClick(View v) {
		switch (v.getId()) {
		// 畅通、缓慢、拥堵三选一，事故可另加
		case R.id.bt_road_smooth:
		case R.id.bt_road_slow:
		case R.id.bt_road_crowded:
			for (int i = 0; i < 3; i++) {
				// Only the clicked button can end up selected, and clicking an already selected
				// one clears it. Example: with options {true, false, false}, clicking smooth gives
				// !true = false, so all three become false.
				options[i] = btOptions[i] == v && !options[i];
				btOptions[i].setSelected(options[i]);
			}
			break;
		case R.id.bt_road_accident:
			options[3] = !options[3];
			v.setSelected(options[3]);
			break;
		// 切换到语音输入
		case R.id.iv_road_voice:
			ivRoadText.setVisibility(View.VISIBLE);
			ivRoadVoice.setVisibility(View.GONE);
			etRoadText.setVisibility(View.GONE);
			btRoadVoice.setVisibility(View.VISIBLE);
			break;
		// 切换到文字输入
		case R.id.iv_road_text:
			ivRoadText.setVisibility(View.GONE);
			ivRoadVoice.setVisibility(View.VISIBLE);
			btRoadVoice.setVisibility(View.GONE);
			etRoadText.setVisibility(View.VISIBLE);
			break;
		case R.id.btn_take_pic:
			// The photo is written to a fixed file on external storage, and onActivityResult reads
			// it back under the same name.
			PhotoCapture.getInstance().capture(this, Constant.REQUEST_CAMERA_TRAFFIC,
					new File(PublicDate.getMobileSdCardFile(), PhotoCapture.FILE_NAME));
			break;
		// 发布路况：先定位，定位结果到onLocationChanged后发送
		case R.id.bt_road_send:
			if (MmsPlayerActivity.ONLINE_USER == null) {
				// Nothing is sent in this case; after logging in, the user has to press send
				// again.
				startActivityForResult(new Intent(this, LoginActivity.class), Constant.REQUEST_LOGIN_ACTIVITY);
				return;
			}
			sendType = MmsPlayerActivity.SEND_TYPE_TRAFFIC;
			dialogTrafficSend = new ProgressDialog(this);
			dialogTrafficSend.setProgressStyle(ProgressDialog.STYLE_SPINNER);
			// The dialog cannot be cancelled, so the user cannot back out while the location
			// request and the send are pending.
			dialogTrafficSend.setCancelable(false);
			dialogTrafficSend.setMessage("正在获取定位信息");
			dialogTrafficSend.show();
			baiduMapManager.getLocationManager().requestLocationUpdates(this);
			baiduMapManager.start();
			break;
		}
	}

	/**
	 * 按住说话，松开结束录音
	 */
	public boolean onTouch(View v, MotionEvent event) {
		switch (event.getAction()) {
		case MotionEvent.ACTION_DOWN:
			btRoadVoice.setBackgroundResource(R.drawable.c_img_rep_break_rules_bt_voice2);
			VoiceRecorder.getInstance().start();
			break;
		case MotionEvent.ACTION_UP:
		case MotionEvent.ACTION_CANCEL:
			// 录音时间小于1s
			if (event.getEventTime() - event.getDownTime() < 1000) {
				VoiceRecorder.getInstance().delete();
				Toast.makeText(this, "录音时间小于1s", Toast.LENGTH_SHORT).show();
			} else if (VoiceRecorder.getInstance().stop()) {
				Toast.makeText(this, R.string.string_part_record_stop_success, Toast.LENGTH_SHORT).show();
			} else {
				VoiceRecorder.getInstance().delete();
				Toast.makeText(this, R.string.string_part_record_stop_failure, Toast.LENGTH_SHORT).show();
			}
			// The button image shows whether a recording is left on disk after this press,
			// whatever the outcome above.
			btRoadVoice.setBackgroundResource(VoiceRecorder.getInstance().isExist()
					? R.drawable.c_img_rep_break_rules_bt_voice3 : R.drawable.c_img_rep_break_rules_bt_voice1);
			break;
		}
		// Returning false also leaves the event to the button's own handling.
		return false;
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		File photo = new File(PublicDate.getMobileSdCardFile(), PhotoCapture.FILE_NAME);
		// Both the result code and the file's existence are required, so a cancelled camera leaves
		// hasPhoto unchanged.
		if (requestCode == Constant.REQUEST_CAMERA_TRAFFIC && resultCode == RESULT_OK && photo.exists()) {
			hasPhoto = true;
			ivPhoto.setImageBitmap(ClippingPicture.Resize(this, photo.getAbsolutePath()));
		}
	}

	/**
	 * 只定位一次；没有定位时不带位置发送
	 */
	public void onLocationChanged(Location location) {
		if (location != null) {
			latitude = String.valueOf(location.getLatitude());
			longitude = String.valueOf(location.getLongitude());
		} else {
			latitude = "";
			longitude = "";
		}
		// Updates are removed as soon as the first callback arrives, so each press of send
		// produces one report.
		baiduMapManager.getLocationManager().removeUpdates(this);
		baiduMapManager.stop();
		// hasPhoto tells the send task whether to include the captured picture.
		new TaskTrafficSend(this).execute(hasPhoto);
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		baiduMapManager.destroy();
	}
}
