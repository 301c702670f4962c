/*
 * Shows a full-screen help image chosen by the FORWARD_CODE extra, which holds the layout id of
 * the calling screen, and closes on any touch.
 */
package com.fm1039.assistant.zb;

import android.app.Activity;
import android.os.Bundle;
import android.view.MotionEvent;
import android.widget.LinearLayout;

import com.fm1039.assistant.wz.R;

public class ParticipationActivity extends Activity  {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.participation);
		LinearLayout ll_participation = (LinearLayout) findViewById(R.id.ll_participation);
		// Integer.MAX_VALUE as the default matches no case, so a missing extra leaves the layout's
		// own background.
		int forwardCode = getIntent().getIntExtra("FORWARD_CODE", Integer.MAX_VALUE);
		switch (forwardCode) {
			case R.layout.main:
				ll_participation.setBackgroundResource(R.drawable.participation);
				break;
			case R.layout.weibo:
				ll_participation.setBackgroundResource(R.drawable.weibo_help);
				break;
			default:
				break;
		}
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		// Returning true consumes the touch after finishing.
		finish();
		return true;
	}

}
