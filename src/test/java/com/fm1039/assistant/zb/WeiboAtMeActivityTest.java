/*
 * Checks that a voice clip played from the @-me list has its MediaPlayer ended once the list
 * screen is torn down. A seeded post gets a voice URL, and the cache file the app plays for that
 * URL is registered with ShadowMediaPlayer. A create listener records every MediaPlayer that is
 * built. The test then logs in, opens the list, taps play on the first row and waits for the stop
 * button. After pause, stop and destroy, every recorded player whose data source is that file must
 * be in state END.
 */
package com.fm1039.assistant.zb;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.media.MediaPlayer;
import android.view.View;
import android.widget.ListView;

import com.bramelia.Host;
import com.bramelia.MmsPlayerActivity;
import com.fm1039.assistant.wz.R;
import com.fm1039.assistant.zb.util.ImageUtil;
import com.fm1039.assistant.zb.util.VoiceFileUtil;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.util.ArrayList;
import java.util.List;

import standin.Store;

@RunWith(RobolectricTestRunner.class)
public class WeiboAtMeActivityTest {

	@Test
	public void anAtMeVoiceStopsWhenTheScreenCloses() {
		String voice = WeiboActivityTest.FILES + "radio.mp3";
		WeiboActivityTest.post("小鱼", "@路况王 听我说", "").music = voice;
		// The cached file path is the voice cache directory, then the md5 of the URL, then ".mp3".
		// Its MediaInfo gives a 3000 ms duration and no preparation delay, so prepare succeeds at
		// once.
		DataSource file = DataSource.toDataSource(VoiceFileUtil.SDCARD_CACHE_VOICE_PATH + ImageUtil.md5(voice) + ".mp3");
		ShadowMediaPlayer.addMediaInfo(file, new ShadowMediaPlayer.MediaInfo(3000, 0));
		List<MediaPlayer> players = new ArrayList<MediaPlayer>();
		ShadowMediaPlayer.setCreateListener((player, shadow) -> players.add(player));
		MmsPlayerActivity main = Host.launch();
		Host.login(main, "路况王", "123456");
		ActivityController<WeiboAtMeActivity> c = Robolectric.buildActivity(WeiboAtMeActivity.class).setup();
		ListView list = (ListView) c.get().findViewById(R.id.list_weibo);
		Host.waitFor("the @ list", () -> list.getAdapter() != null && list.getAdapter().getCount() > 1);
		View row = list.getAdapter().getView(0, null, list);
		row.findViewById(R.id.button_weibo_reply_sound_play_start).performClick();
		View stop = row.findViewById(R.id.button_weibo_reply_sound_play_stop);
		// The stop button becoming visible is the sign that playback has started.
		Host.waitFor("the voice", () -> stop.getVisibility() == View.VISIBLE);
		c.pause().stop().destroy();
		// Players with any other data source are skipped; if none matches, the loop asserts
		// nothing.
		for (MediaPlayer p : players) {
			if (file.equals(shadowOf(p).getDataSource())) {
				assertEquals(ShadowMediaPlayer.State.END, shadowOf(p).getState());
			}
		}
	}
}
