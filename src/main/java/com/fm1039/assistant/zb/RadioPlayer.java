/*
 * Plays a stream URL with one MediaPlayer at a time and reports status codes 0 to 3 to a single
 * listener. start releases any previous player, reports loading and prepares asynchronously;
 * onPrepared then starts playback and reports playing. Errors and the end of the stream release
 * the player and report 3 or 2. Each callback first checks that it comes from the current player,
 * so a late callback from a released player is ignored.
 */
package com.fm1039.assistant.zb;

import android.content.Context;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.Handler;
import android.os.Looper;

/**
 * 电台直播播放器（非mms地址），状态变化在主线程通知：0 加载中，1 播放中，2 已停止，3 出错
 */
public final class RadioPlayer implements MediaPlayer.OnPreparedListener,
		MediaPlayer.OnErrorListener, MediaPlayer.OnCompletionListener {

	public interface OnStatusChangedListener {
		public void onStatusChanged(int status);
	}

	private OnStatusChangedListener listener;

	private Handler handler = new Handler(Looper.getMainLooper());

	private MediaPlayer player;

	private int status = 2;

	public RadioPlayer(Context context, OnStatusChangedListener listener) {
		this.listener = listener;
	}

	public void start(String url) {
		release();
		setStatus(0);
		player = new MediaPlayer();
		player.setAudioStreamType(AudioManager.STREAM_MUSIC);
		player.setOnPreparedListener(this);
		player.setOnErrorListener(this);
		player.setOnCompletionListener(this);
		try {
			player.setDataSource(url);
			player.prepareAsync();
		} catch (Exception e) {
			e.printStackTrace();
			release();
			setStatus(3);
		}
	}

	public void stop() {
		release();
		setStatus(2);
	}

	public boolean isPlaying() {
		return status == 0 || status == 1;
	}

	public int getStatus() {
		return status;
	}

	public void destroy() {
		release();
	}

	public void onPrepared(MediaPlayer mp) {
		if (mp == player) {
			mp.start();
			setStatus(1);
		}
	}

	public boolean onError(MediaPlayer mp, int what, int extra) {
		if (mp == player) {
			release();
			setStatus(3);
		}
		// Returning true marks the error as handled, so MediaPlayer does not go on to call
		// onCompletion.
		return true;
	}

	public void onCompletion(MediaPlayer mp) {
		if (mp == player) {
			release();
			setStatus(2);
		}
	}

	private void release() {
		if (player != null) {
			player.release();
			player = null;
		}
	}

	/**
	 * The field is set at once, so getStatus and isPlaying see the new value immediately; the
	 * listener call is posted to the main looper.
	 */
	private void setStatus(final int status) {
		this.status = status;
		handler.post(new Runnable() {
			public void run() {
				listener.onStatusChanged(status);
			}
		});
	}
}
