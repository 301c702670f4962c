/*
 * Shows the splash layout, then finishes itself after DELAY milliseconds, revealing the activity
 * beneath it. The Handler is created in onCreate, so the delayed finish runs on the main thread.
 */
package com.fm1039.assistant.zb;

import android.app.Activity;
import android.os.Bundle;
import android.os.Handler;

import com.fm1039.assistant.wz.R;

/**
 * 启动画面：显示片刻后自行关闭，回到主界面
 */
public final class FrontActivity extends Activity {

	private static final int DELAY = 2000;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.front);
		new Handler().postDelayed(new Runnable() {
			@Override
			public void run() {
				finish();
			}
		}, DELAY);
	}
}
