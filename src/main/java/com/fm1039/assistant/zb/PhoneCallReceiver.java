/*
 * Mutes the music stream while a call rings or is active, and restores the saved volume when the
 * phone state extra of a later broadcast reports idle.
 */
package com.fm1039.assistant.zb;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.media.AudioManager;
import android.telephony.TelephonyManager;

/**
 * 电话状态广播监听类
 */
public class PhoneCallReceiver extends BroadcastReceiver {
	/**
	 * -1 means no volume is saved; static so the value survives between broadcasts.
	 */
	private static int PLAYER_VOLUME = -1;

	@Override
	public void onReceive(Context context, Intent intent) {
		AudioManager audioManager = (AudioManager) context
				.getSystemService(Context.AUDIO_SERVICE);
		String phone_state = intent.getStringExtra(TelephonyManager.EXTRA_STATE);

		// Saving only from -1 keeps the first volume: at 7, RINGING saves 7 and mutes, the OFFHOOK
		// that follows is skipped instead of saving 0, and IDLE restores 7.
		if ((phone_state.equalsIgnoreCase(TelephonyManager.EXTRA_STATE_RINGING) || phone_state.equalsIgnoreCase(TelephonyManager.EXTRA_STATE_OFFHOOK)) && PLAYER_VOLUME == -1) {// 来电状态
			PLAYER_VOLUME =audioManager.getStreamVolume(AudioManager.STREAM_MUSIC);// 记下当前音量后静音
			audioManager.setStreamVolume(AudioManager.STREAM_MUSIC, 0, 0);
		} else if (phone_state.equalsIgnoreCase(TelephonyManager.EXTRA_STATE_IDLE) && PLAYER_VOLUME != -1) {// 空闲状态
			audioManager.setStreamVolume(AudioManager.STREAM_MUSIC, PLAYER_VOLUME, 0);
			PLAYER_VOLUME = -1;
		}
	}

}
