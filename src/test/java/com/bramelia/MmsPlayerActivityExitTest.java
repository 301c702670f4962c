/*
 * Checks that the back key asks before leaving and that answering no keeps the screen. Confirming
 * through the more tab's exit button then saves the slider's volume to the "sound" preferences,
 * restores the music volume from before, stops the push client if one exists and kills the
 * process.
 */
package com.bramelia;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.media.AudioManager;
import android.os.Process;
import android.view.KeyEvent;
import android.widget.SeekBar;

import com.fm1039.assistant.wz.R;
import com.fm1039.socketclient.SocketClientThread;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowProcess;

/** Leaving the app: the back key and the exit button ask first; yes saves the volume and stops the push service. */
@RunWith(RobolectricTestRunner.class)
public class MmsPlayerActivityExitTest {

	@Test
	public void backAndExitAskThenSaveTheVolume() {
		Host.launch(); // an earlier player screen: the volume is saved from the one that exits
		MmsPlayerActivity main = Host.launch();
		AudioManager audio = (AudioManager) main.getSystemService(Context.AUDIO_SERVICE);
		int before = audio.getStreamVolume(AudioManager.STREAM_MUSIC);
		((SeekBar) main.findViewById(R.id.seek_player_volume)).setProgress(before == 7 ? 8 : 7);
		// The volume that the slider actually set is the value expected in the preferences.
		int chosen = audio.getStreamVolume(AudioManager.STREAM_MUSIC);

		main.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		AlertDialog ask = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals("是否退出程序？", shadowOf(ask).getMessage().toString());
		// The negative button declines the exit.
		ask.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
		Host.waitFor("the dialog to close", () -> !ask.isShowing());
		assertFalse(main.isFinishing());

		// Tab 4 holds the exit button.
		main.getTabWidget().getChildAt(4).performClick();
		main.findViewById(R.id.iv_main_more_exit).performClick();
		ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		Host.waitFor("the exit", main::isFinishing);
		assertEquals(chosen, main.getSharedPreferences("sound", Context.MODE_PRIVATE).getInt("volume", -1));
		// The music stream is back at its value from before the slider moved it.
		assertEquals(before, audio.getStreamVolume(AudioManager.STREAM_MUSIC));
		// The push client may not exist in this run, so its stop is only checked when there is an
		// instance.
		if (SocketClientThread.getInstance() != null) {
			assertTrue(shadowOf(SocketClientThread.getInstance()).isStoppedBySelf());
		}
		assertTrue(ShadowProcess.wasKilled(Process.myPid()));
	}
}
