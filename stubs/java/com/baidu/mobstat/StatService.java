/*
 * Stand-in for the Baidu stats service (com.baidu.mobstat): it records nothing.
 */
package com.baidu.mobstat;

import android.content.Context;

/**
 * 页面统计（不记录）
 */
public class StatService {

	public static void onResume(Context context) {
	}

	public static void onPause(Context context) {
	}
}
