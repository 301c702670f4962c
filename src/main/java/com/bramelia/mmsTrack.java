/*
 * Plays decoded PCM through an Android AudioTrack in streaming mode. The constructor only stores
 * the format. init must run before playAudioTrack, play or pause, because those use the track
 * without a null check. getPlayState and release also work when no track exists, and after release
 * the track stays null until init runs again.
 */
package com.bramelia;

import android.media.AudioFormat;
import android.media.AudioManager;
import android.media.AudioTrack;

/**
 * mms解码后的PCM数据输出
 */
public class mmsTrack {

	private int sampleRate, channels, bits;

	private AudioTrack track;

	public mmsTrack(int sampleRate, int channels, int bits) {
		this.sampleRate = sampleRate;
		this.channels = channels;
		this.bits = bits;
	}

	/**
	 * 按采样率、声道数和位数建立音轨并开始播放
	 */
	public void init() {
		// A channel count other than 1 is treated as stereo, and a bit depth other than 8 is
		// treated as 16-bit.
		int channelConfig = channels == 1 ? AudioFormat.CHANNEL_OUT_MONO
				: AudioFormat.CHANNEL_OUT_STEREO;
		int encoding = bits == 8 ? AudioFormat.ENCODING_PCM_8BIT
				: AudioFormat.ENCODING_PCM_16BIT;
		// The buffer is twice the larger of the platform minimum and 4096 bytes; for example, a
		// minimum of 3000 gives 4096 * 2 = 8192 bytes.
		int size = AudioTrack.getMinBufferSize(sampleRate, channelConfig, encoding);
		track = new AudioTrack(AudioManager.STREAM_MUSIC, sampleRate, channelConfig,
				encoding, Math.max(size, 4096) * 2, AudioTrack.MODE_STREAM);
		track.play();
	}

	public void playAudioTrack(byte[] data, int offset, int length) {
		track.write(data, offset, length);
	}

	public int getPlayState() {
		return track == null ? AudioTrack.PLAYSTATE_STOPPED : track.getPlayState();
	}

	public void play() {
		track.play();
	}

	public void pause() {
		track.pause();
	}

	public void release() {
		if (track != null) {
			track.release();
			track = null;
		}
	}
}
