/*
 * A small chooser screen offering five feed filters. Tapping a row tells the running
 * WeiboActivity, reached through its static instance field, which feed to show, then closes this
 * screen. Any touch that no row handles also closes it, so it behaves like a dismissible dialog.
 */
package com.fm1039.assistant.zb;

import android.app.Activity;
import android.os.Bundle;
import android.view.MotionEvent;
import android.view.View;
import android.widget.LinearLayout;

import com.fm1039.assistant.wz.R;

public class WeiboChooseDialog extends Activity implements View.OnClickListener{
	
	private LinearLayout weiboAll;
	private LinearLayout weiboMe;
	private LinearLayout weiboFriend;
	private LinearLayout weiboNear;
	private LinearLayout weiboFire;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.weibo_choose_dialog);
		
		weiboAll = (LinearLayout)findViewById(R.id.ll_weibo_all);
		weiboMe = (LinearLayout)findViewById(R.id.ll_weibo_me);
		weiboFriend = (LinearLayout)findViewById(R.id.ll_weibo_friend);
		weiboNear = (LinearLayout)findViewById(R.id.ll_weibo_near);
		weiboFire = (LinearLayout)findViewById(R.id.ll_weibo_fire);
		
		weiboAll.setOnClickListener(this);
		weiboMe.setOnClickListener(this);
		weiboFriend.setOnClickListener(this);
		weiboNear.setOnClickListener(this);
		weiboFire.setOnClickListener(this);
	}
	
	/**
	 * Views that handle a touch consume it first, so this only sees touches outside the five rows;
	 * returning true marks the event as handled.
	 */
	@Override
	public boolean onTouchEvent(MotionEvent event) {
		finish();
		return true;
	}

	@Override
	public void onClick(View v) {
		WeiboActivity weibo = WeiboActivity.instance;
		switch (v.getId()) {
		case R.id.ll_weibo_all:
			weibo.showAllWeibo();
			break;
		case R.id.ll_weibo_me:
			weibo.showMeWeibo();
			break;
		case R.id.ll_weibo_friend:
			weibo.showFriendWeibo();
			break;
		case R.id.ll_weibo_near:
			weibo.showNearbyWeibo();
			break;
		case R.id.ll_weibo_fire:
			weibo.showFireWeibo();
			break;

		default:
			break;
		}
		// Runs after every click, including an unknown id, so the chooser always closes after one
		// choice.
		finish();
	}

}
