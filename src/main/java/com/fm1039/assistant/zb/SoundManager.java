/*
 * Keeps the player's volume setting across runs and puts the system music volume back afterwards.
 * loadSoundVolume records the current music stream volume and applies any saved value to the
 * player's seek bar. saveSoundVolume stores the seek bar's progress and resets the music stream to
 * the recorded volume. If save runs before load, the stream is set to 0.
 */
package com.fm1039.assistant.zb;

import android.content.Context;
import android.content.SharedPreferences;
import android.media.AudioManager;

import com.bramelia.MmsPlayerActivity;

/**
 * 声音管理类
 *
 */
public class SoundManager {
	private static final String FILE = "sound";
	private static final String KEY = "volume";
	private static SoundManager manager = null;
	
	private Context context;
	private int systemVolume = 0;
	
	public static SoundManager getInstance(Context context) {
		if (manager == null) {
			manager = new SoundManager(context);
		}
		// The shared instance always takes the latest context; both methods cast it to
		// MmsPlayerActivity, so callers must pass that activity.
		manager.context = context;
		return manager;
	}
	
	private SoundManager(Context context) {
		this.context = context;
	}
	
	/**
	 * 加载声音
	 */
	public void loadSoundVolume() {
		AudioManager audioManager = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
		systemVolume = audioManager.getStreamVolume(AudioManager.STREAM_MUSIC);
		
		SharedPreferences pre = context.getSharedPreferences( FILE, Context.MODE_PRIVATE );
		// -1 marks that nothing was saved yet, in which case the seek bar keeps its current
		// progress.
		int volume = pre.getInt( KEY, -1);
		if (volume != -1) {
			((MmsPlayerActivity)context).seekPlayerVolume.setProgress(volume);
		}
	}
	
	/**
	 * 保存声音
	 */
	public void saveSoundVolume() {
		SharedPreferences pre = context.getSharedPreferences( FILE, Context.MODE_PRIVATE );
		SharedPreferences.Editor editor = pre.edit();
		editor.putInt( KEY, ((MmsPlayerActivity)context).seekPlayerVolume.getProgress() );
		editor.commit();
		
		AudioManager audioManager = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
		audioManager.setStreamVolume(AudioManager.STREAM_MUSIC, systemVolume, 0);
	}
}
