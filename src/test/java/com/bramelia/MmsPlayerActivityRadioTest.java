/*
 * Tests the radio tab against the programme list in Store and the media shadows. The first test
 * plays an http stream through ShadowMediaPlayer, then checks the on-air mark, the emcee gallery
 * turning every 20 s, the volume slider and key, muting during a call, the error for a failing
 * stream, and an mms stream decoded into AudioTrack writes. The second test checks that a failed
 * list download keeps the old list and that the decoder thread of a one-second mms stream ends.
 * Each test accepts the dialog that appears when tab 3 opens, and programmes edits the Store rows
 * under a lock on Store.class.
 */
package com.bramelia;

import static org.junit.Assert.assertEquals;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.media.AudioManager;
import android.telephony.TelephonyManager;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Gallery;
import android.widget.ListView;
import android.widget.SeekBar;
import android.widget.TextView;

import com.fm1039.assistant.wz.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowAudioTrack;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.TimeZone;

import standin.Store;

/** The radio tab: today's programmes with the one on air marked, playing an http or an mms stream, volume and calls. */
@RunWith(RobolectricTestRunner.class)
public class MmsPlayerActivityRadioTest {

	private static final String STREAM = "http://t.radio-portal.example/files/radio_live.mp3";

	@Test
	public void programmesPlayStopVolumeAndCalls() {
		// The stream is registered with a 3,600,000 ms duration and a 100 ms preparation delay,
		// which Host.pass(200) later lets run out.
		ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(STREAM), new ShadowMediaPlayer.MediaInfo(3600000, 100));
		programmes(4, "0000000", STREAM, "阿明|emcee_2|路况主播;小雅|emcee_3|路况信息员"); // 午后点歌台今天不播
		MmsPlayerActivity main = Host.launch();
		main.getTabWidget().getChildAt(3).performClick();
		ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		ListView list = (ListView) main.findViewById(R.id.list_program);
		Host.waitFor("the programmes", () -> list.getAdapter().getCount() > 0);

		// 按星期（东八区）取当天的节目，按时钟标出正在播出的一个
		int day = Calendar.getInstance(TimeZone.getTimeZone("GMT+08:00")).get(Calendar.DAY_OF_WEEK);
		// The third programme in the list depends on whether today is a weekend.
		String third = day == Calendar.SATURDAY || day == Calendar.SUNDAY ? "周末车友会" : "生活百事通";
		List<String> names = new ArrayList<String>();
		int marked = -1, onAir = -1;
		Calendar now = Calendar.getInstance();
		// Minutes since midnight; 08:30 gives 510.
		int minute = now.get(Calendar.HOUR_OF_DAY) * 60 + now.get(Calendar.MINUTE);
		for (int i = 0; i < list.getAdapter().getCount(); i++) {
			View row = list.getAdapter().getView(i, null, list);
			TextView name = (TextView) row.findViewById(R.id.text_program_name);
			names.add(name.getText().toString());
			marked = name.getCurrentTextColor() == Color.YELLOW ? i : marked;
			// The time text splits on "-" and ":", and its first two parts are the start hour and
			// minute.
			String[] start = ((TextView) row.findViewById(R.id.text_program_time)).getText().toString().split("[-:]");
			// onAir ends as the last row whose start is before now; at 510 with starts 0, 420 and
			// 720 it is row 1.
			onAir = minute > Integer.parseInt(start[0]) * 60 + Integer.parseInt(start[1]) ? i : onAir;
		}
		assertEquals(List.of("夜空音乐", "早高峰直播", third, "晚高峰直播", "夜间路况"), names);
		// Before the day's first start (onAir still -1), the last row must be the one marked.
		assertEquals(onAir < 0 ? names.size() - 1 : onAir, marked);

		// http 节目经 RadioPlayer 播放，显示主持人并每 20 秒轮换
		main.findViewById(R.id.button_player_start).performClick();
		Host.waitFor("loading", () -> text(main).equals("正在连接电台……"));
		// Passes the 100 ms preparation delay so the status text moves on from connecting to
		// playing.
		Host.pass(200);
		assertEquals("正在播放：" + names.get(marked), text(main));
		assertEquals(View.VISIBLE, main.findViewById(R.id.button_player_stop).getVisibility());
		Gallery emcees = (Gallery) main.findViewById(R.id.gallery_emcee);
		assertEquals(View.VISIBLE, emcees.getVisibility());
		assertEquals(2, emcees.getAdapter().getCount());
		int shown = emcees.getSelectedItemPosition();
		Host.pass(20000);
		// With two emcees the selection wraps around: 0 becomes 1 and 1 becomes 0.
		assertEquals((shown + 1) % 2, emcees.getSelectedItemPosition());

		// 音量条和音量键，来电时静音，挂断后恢复
		AudioManager audio = (AudioManager) main.getSystemService(Context.AUDIO_SERVICE);
		SeekBar volume = (SeekBar) main.findViewById(R.id.seek_player_volume);
		// Slider progress sets the music stream volume directly: 5 gives 5.
		volume.setProgress(5);
		assertEquals(5, audio.getStreamVolume(AudioManager.STREAM_MUSIC));
		main.onKeyDown(KeyEvent.KEYCODE_VOLUME_UP, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_VOLUME_UP));
		// Volume up raises the slider and the stream by one step, from 5 to 6.
		assertEquals(6, volume.getProgress());
		assertEquals(6, audio.getStreamVolume(AudioManager.STREAM_MUSIC));
		call(main, TelephonyManager.EXTRA_STATE_RINGING);
		// Ringing mutes the stream to 0, and idle restores the 6 it had before.
		assertEquals(0, audio.getStreamVolume(AudioManager.STREAM_MUSIC));
		call(main, TelephonyManager.EXTRA_STATE_IDLE);
		assertEquals(6, audio.getStreamVolume(AudioManager.STREAM_MUSIC));

		main.findViewById(R.id.button_player_stop).performClick();
		Host.waitFor("stopped", () -> text(main).equals("已停止播放"));
		assertEquals(View.GONE, emcees.getVisibility());
		assertEquals(View.VISIBLE, main.findViewById(R.id.button_player_start).getVisibility());

		// 连不上的流：出错提示
		ShadowMediaPlayer.addException(DataSource.toDataSource(STREAM), new IOException("no stream"));
		main.findViewById(R.id.button_player_start).performClick();
		Host.waitFor("the error", () -> "播放出错，请检查网络后重试".equals(Host.toast()));
		assertEquals("已停止播放", text(main));

		// mms 节目经解码器（本地替身）和 mmsTrack 播放
		programmes(-1, null, "mms://t.radio.example/live", null);
		main.findViewById(R.id.button_refresh).performClick();
		Host.waitFor("the new list", () -> main.findViewById(R.id.pb_program).getVisibility() != View.VISIBLE);
		int[] pcm = { 0 };
		// Counts the PCM bytes written to any AudioTrack, which shows that decoded audio reached
		// playback.
		ShadowAudioTrack.addAudioDataListener((track, data, format) -> pcm[0] += data.length);
		main.findViewById(R.id.button_player_start).performClick();
		Host.waitFor("the mms stream", () -> text(main).startsWith("正在播放：") && pcm[0] > 0);
		main.findViewById(R.id.button_player_stop).performClick();
		Host.waitFor("stopped", () -> text(main).equals("已停止播放"));
	}

	@Test
	public void aFailedListDownloadKeepsTheListAndAnEndedStreamClosesItsDecoder() {
		MmsPlayerActivity main = Host.launch();
		main.getTabWidget().getChildAt(3).performClick();
		ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		ListView list = (ListView) main.findViewById(R.id.list_program);
		Host.waitFor("the programmes", () -> list.getAdapter().getCount() > 0);
		int count = list.getAdapter().getCount();

		// 新版本的节目单下载失败（替身的主持人一栏缺字段，服务器出错）：仍显示原来的节目单
		programmes(-1, null, "mms://t.radio.example/replay?seconds=1", "阿明");
		main.findViewById(R.id.button_refresh).performClick();
		Host.waitFor("the failed load", () -> main.findViewById(R.id.pb_program).getVisibility() != View.VISIBLE);
		// The row count is unchanged, so the old list is still shown.
		assertEquals(count, list.getAdapter().getCount());

		// 下次刷新再取到节目单；一秒长的 mms 流播完后解码线程关闭会话并结束
		programmes(-1, null, "mms://t.radio.example/replay?seconds=1", "阿明|emcee_2|路况主播");
		main.findViewById(R.id.button_refresh).performClick();
		Host.waitFor("the new list", () -> main.findViewById(R.id.pb_program).getVisibility() != View.VISIBLE);
		main.findViewById(R.id.button_player_start).performClick();
		Host.waitFor("the mms stream", () -> text(main).startsWith("正在播放："));
		// Polls the live threads until none has a class name ending in "$DecoderThread".
		Host.waitFor("the decoder to end", () -> Thread.getAllStackTraces().keySet().stream()
				.noneMatch(t -> t.getClass().getName().endsWith("$DecoderThread")));
	}

	/** 改替身节目单：第 id 个节目的播出日；所有节目的地址和主持人（为 null 的不改）。 */
	private static void programmes(int id, String days, String url, String emcees) {
		synchronized (Store.class) {
			for (int i = 0; i < Store.PROGRAMS.size(); i++) {
				// Each row is replaced by an edited copy rather than changed in place.
				String[] p = Store.PROGRAMS.get(i).clone();
				// Fields used here: 0 is the id, 4 the stream URL, 6 the emcees and 7 the
				// broadcast days.
				p[7] = p[0].equals(String.valueOf(id)) ? days : p[7];
				p[4] = url;
				p[6] = emcees == null ? p[6] : emcees;
				Store.PROGRAMS.set(i, p);
			}
		}
	}

	private static void call(MmsPlayerActivity main, String state) {
		main.sendBroadcast(new Intent(TelephonyManager.ACTION_PHONE_STATE_CHANGED).putExtra(TelephonyManager.EXTRA_STATE, state));
		// A condition that always holds idles the main looper once, which delivers the broadcast
		// before the volume is checked.
		Host.waitFor("the broadcast", () -> true);
	}

	private static String text(MmsPlayerActivity main) {
		return ((TextView) main.findViewById(R.id.text_player_info)).getText().toString();
	}
}
