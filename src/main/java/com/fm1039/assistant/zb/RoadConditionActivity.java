package com.fm1039.assistant.zb;

import android.app.Activity;
import android.app.ProgressDialog;
import android.widget.EditText;
import android.widget.TextView;

public class RoadConditionActivity extends Activity {
	public static int Screen_Width;
	public static boolean isHaveOrienSensor, isLockedOrientationSensor, isShowAuto;
	public static String latitude = "", longitude = "";
	private static RoadConditionActivity instance;
	public ProgressDialog dialogTrafficSend;
	public TextView tvImageTextDir;
	public EditText etRoadText;
	public boolean[] options = new boolean[4];
	public int sendType;

	public static RoadConditionActivity getInstance() {
		return instance;
	}

	public void lockedSensorListener() {
	}

	public void setDegree(int index) {
	}
}
