/*
 * Fetches a road voice clip from a URL into a cache folder on external storage, then plays it
 * through MyMediaPlayer, swapping the play button's background while the download runs. The cache
 * file name is the MD5 of the URL plus .mp3, so a clip already on disk is not written again.
 */
package com.fm1039.assistant.zb.util;

import android.content.Context;
import android.media.MediaPlayer;
import android.os.AsyncTask;
import android.text.TextUtils;
import android.util.Log;
import android.widget.Button;
import android.widget.Toast;

import com.fm1039.assistant.wz.R;
import com.fm1039.assistant.zb.engin.MyMediaPlayer;
import com.fm1039.assistant.zb.engin.PublicDate;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.net.URL;
import java.net.URLConnection;

public class VoiceFileUtil {

	
	/**
	 * Resolved once when the class loads, from PublicDate's SD card location.
	 */
	public static final String SDCARD_CACHE_VOICE_PATH = PublicDate.getMobileSdCardFile().getPath() + "/Assistant/voicedow/";
	
	public static void makeDir(){
		File FileDIR = new File(SDCARD_CACHE_VOICE_PATH);
		if(!FileDIR.exists()){
			FileDIR.mkdirs();
		}
	}
	
	/**
	 * Copies in 1 KB chunks until read returns -1; both streams are closed after a complete copy.
	 */
	public static void inputstreamToFile(InputStream ins,File file){  
        try {  
            FileOutputStream os = new FileOutputStream(file);  
            int bytesRead = 0;  
            byte[] buffer = new byte[1024];  
            while ((bytesRead = ins.read(buffer)) != -1) {  
                os.write(buffer, 0, bytesRead);  
            }  
            os.close();  
            ins.close();  
        } catch (Exception e) {  
            e.printStackTrace();  
            file.delete(); // 下载中断，不留半个文件当缓存
        } 
    } 
	
	/**
	 * An empty or null URL shows a toast and starts no task. Otherwise network and file work run
	 * in doInBackground, while the button change and playback run on the UI thread before and
	 * after it.
	 */
	public static void downloadRoadVoice(final String roadVoiceUrl,final Button playButton,final Button broadButton,final Context context,final MediaPlayer mediaPlayer){
		if(TextUtils.isEmpty(roadVoiceUrl)){
			Toast.makeText(context, "没有声音文件", Toast.LENGTH_SHORT).show();
			return;
		}
		new AsyncTask<Void, Void, Void>() {
			// Set in the background and read in onPostExecute.
			private File 	voiceFile;
			@Override
			protected Void doInBackground(Void... params) {
				try {
					URL url = new URL(roadVoiceUrl);
					Log.e("声音加载", roadVoiceUrl);
					URLConnection conn = url.openConnection();
					InputStream input = conn.getInputStream();
					String voiceFilePath = SDCARD_CACHE_VOICE_PATH.concat(ImageUtil.md5(roadVoiceUrl))+".mp3";
					VoiceFileUtil.makeDir();
					voiceFile = new File(voiceFilePath);
					// On a cache hit the existing file is kept as is and the opened connection's
					// data is not read.
					if(!voiceFile.exists()){
						VoiceFileUtil.inputstreamToFile(input, voiceFile);
					}
				} catch (Exception e) {
					e.printStackTrace();
				}
				return null;
			}
			@Override
			protected void onPreExecute() {
				super.onPreExecute();
				playButton.setBackgroundResource(R.drawable.image_button_weibo_sound_play_load_hd);
			}
			@Override
			protected void onPostExecute(Void result) {
				super.onPostExecute(result);
				playButton.setBackgroundResource(R.drawable.image_button_weibo_sound_play_stop);
				MyMediaPlayer.playVoice(mediaPlayer,voiceFile, playButton,broadButton, context);
			}
		}.execute();
		
	}
}
