/*
 * Plays a voice file on a caller-owned MediaPlayer and swaps two buttons between a play icon and a
 * seconds label. The static file field remembers which file the player was last prepared with. A
 * repeat call for that file skips reset and prepare, so start resumes from the current position,
 * which is how playback continues after pauseVoice.
 */
package com.fm1039.assistant.zb.engin;

import android.content.Context;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.media.MediaPlayer.OnCompletionListener;
import android.media.MediaPlayer.OnErrorListener;
import android.view.View;
import android.widget.Button;
import android.widget.Toast;

import com.fm1039.assistant.wz.R;

import java.io.File;

public class MyMediaPlayer
{
	public static File file;
	
	public static void playVoice(final MediaPlayer mediaPlayer,final File voiceFile, final Button playButton,final Button durationButton,final Context context)
	{
		try
		{
			if(voiceFile.exists())
			{
				// file is only updated after prepare succeeds, so a failed prepare leaves it
				// unchanged and the next call tries again.
				if(!voiceFile.equals(file))
				{
					mediaPlayer.reset();
					mediaPlayer.setDataSource(voiceFile.getAbsolutePath());
					mediaPlayer.prepare();
					file = voiceFile;
				}
				
				AudioManager audioManager = (AudioManager)context.getSystemService(Context.AUDIO_SERVICE);
				// Sets the music stream to index 20 on every play; flags 0 means no volume panel
				// is shown.
				audioManager.setStreamVolume(AudioManager.STREAM_MUSIC, 20, 0); // 调节音量
				
				mediaPlayer.start();
				// getDuration is in milliseconds and integer division drops the rest, so 2500
				// becomes 2 whole seconds.
				int voiceLength = mediaPlayer.getDuration()/1000;
				if(voiceLength > 5000)
				{
					Toast.makeText(context, "声音文件损坏，请重新下载", Toast.LENGTH_SHORT).show();
					if(voiceFile != null){
						voiceFile.delete();
					}
				}
				
				if(playButton != null && durationButton != null)
				{
					playButton.setText(voiceLength+"”");
					durationButton.setText(voiceLength+"”");
					playButton.setVisibility(View.GONE);
					durationButton.setVisibility(View.VISIBLE);
				}
				
				mediaPlayer.setOnCompletionListener(new OnCompletionListener()
				{
					@Override
					public void onCompletion(MediaPlayer mp)
					{
						if(playButton != null && durationButton != null)
						{
							playButton.setVisibility(View.VISIBLE);
							playButton.setBackgroundResource(R.drawable.image_button_weibo_sound_play_start);
							durationButton.setVisibility(View.GONE);
						}
					}
				});
				mediaPlayer.setOnErrorListener(new OnErrorListener()
				{
					@Override
					public boolean onError(MediaPlayer mp, int what, int extra)
					{
						mediaPlayer.reset();
						Toast.makeText(context, "声音文件损坏，请重新下载", Toast.LENGTH_SHORT).show();
						if(voiceFile != null){
							voiceFile.delete();
						}
						// Returning false reports the error as unhandled, which by the MediaPlayer
						// contract also leads to the completion callback that restores the play
						// button.
						return false;
					}
				});
			}
			else
			{
				Toast.makeText(context, "声音文件不存在或已删除", Toast.LENGTH_SHORT).show();
			}
		}
		catch(Exception e)
		{
			e.printStackTrace();
		}
	}
	
	public static void pauseVoice(MediaPlayer mediaPlayer,Button playButton,Button durationButton)
	{
		// Only a player that is playing is paused, so calling this when idle or with null does
		// nothing.
		if(mediaPlayer != null && mediaPlayer.isPlaying())
		{
			mediaPlayer.pause();
			if(playButton != null && durationButton != null)
			{
				playButton.setVisibility(View.VISIBLE);
				playButton.setBackgroundResource(R.drawable.image_button_weibo_sound_play_start);
				durationButton.setVisibility(View.GONE);
			}
		}
	}
}
