/*
 * Records microphone audio to one hidden 3GP/AAC file on the SD card through a shared instance.
 * start() creates a fresh file and recorder and schedules a 500 ms tick. Each tick in
 * handleMessage adds 500 ms and calls stop() at the one-minute limit. stop() finalizes and
 * releases the recorder and reports whether a recording was completed; delete() stops and removes
 * the file, and isExist() checks whether it is there.
 */
package com.fm1039.assistant.zb;

import android.media.MediaRecorder;
import android.os.Handler;
import android.os.Message;

import com.fm1039.assistant.zb.engin.PublicDate;

import java.io.File;

public class VoiceRecorder implements Handler.Callback {
	
	/** 录音的最大时长，单位：毫秒 */
	private static final int MAX_MILLIS = 1 * 60 * 1000 ;
	
	static final String FILE_NAME = ".fm1039_voice_record.3gp" ;
	
	private static final int MSG_TICK = 0 ;
	
	/**
	 * Created on the first getInstance call, and its constructor deletes any file left from an
	 * earlier recording.
	 */
	private static VoiceRecorder singleRecorder = null ;
	
	public static VoiceRecorder getInstance() {
		if ( singleRecorder == null ) {
			singleRecorder = new VoiceRecorder() ;
		}
		return singleRecorder ;
	}
	
	private MediaRecorder recorder = null ;
	
	/**
	 * Handler() binds to the Looper of the thread that builds the instance, so that thread must
	 * have one. Ticks are delivered to handleMessage below.
	 */
	private Handler handler = new Handler( this ) ;
	
	private int millis ;
	
	private boolean isSuccess = false ;
	
	private VoiceRecorder() {
		// 删除上次录制的声音文件
		delete() ;
	}
	
	/**
	 * 点击录音按钮，启动录音控件。
	 * @return
	 */
	public boolean start() {
		// A call made while already recording is ignored. The method returns true whether or not
		// setup succeeded; on failure the recorder is released and cleared, and stop() later
		// reports false.
		if ( recorder == null ) { // 如果录音控件没有启动，则启动。
			// 初始化
			millis = 0 ;
			isSuccess = false ;
			
			try {
				File file = new File( PublicDate .getMobileSdCardFile() , FILE_NAME ) ;
				file .delete() ;
				file .createNewFile() ;
				
				recorder = new MediaRecorder() ;
				recorder .setAudioSource( MediaRecorder.AudioSource.MIC ) ;
				recorder .setOutputFormat( MediaRecorder.OutputFormat.THREE_GPP ) ;
				recorder .setAudioEncoder( MediaRecorder.AudioEncoder.AAC ) ;
				recorder .setOutputFile( file .getAbsolutePath() ) ;
				recorder .prepare() ; // 准备录音。
				recorder .start() ; // 开始录制。
				handler .sendEmptyMessageDelayed( MSG_TICK , 500 ) ; // 通过handler的计时器监听录音的最大时长。
			} catch ( Exception e ) {
				e .printStackTrace() ;
				if ( recorder != null ) {
					recorder .release() ;
				}
				recorder = null ;
				isSuccess = false ;
			}
		}
		return true ;
	}
	
	/**
	 * 点击录音按钮，返回录制结果，并关闭录音控件。
	 * @return
	 */
	public synchronized boolean stop() {
		// Cancelling pending ticks first keeps the timer from calling stop() again later.
		handler .removeMessages( MSG_TICK ) ;
		if ( recorder != null ) {
			try {
				recorder .stop() ;
				recorder .release() ;
				recorder = null ;
				// Becomes true only after MediaRecorder.stop succeeds. If stop throws, the
				// recorder is still released and the false set by start() is returned. A later
				// call with no recorder returns the last value.
				isSuccess = true ;
			} catch ( Exception e ) {
				recorder .release() ;
				recorder = null ;
			}
		}
		return isSuccess ;
	}
	
	/**
	 * 重置 录音按钮
	 * @return
	 */
	public boolean delete() {
		stop() ;
		File file = new File( PublicDate .getMobileSdCardFile() , FILE_NAME ) ;
		if ( file .exists() ) {
			file .delete() ;
		}
		return true ;
	}

	public boolean isExist() {
		return new File( PublicDate .getMobileSdCardFile() , FILE_NAME ) .exists() ;
	}

	public boolean handleMessage( Message msg ) {
		switch ( msg .what ) {
			case MSG_TICK :
				millis += 500 ;
				// 如果录音的时间超过了录音的最大时长，就停止录音。
				if ( millis >= MAX_MILLIS ) {
					millis = 0 ;
					stop() ;
				} else {
					handler .sendEmptyMessageDelayed( MSG_TICK , 500 ) ;
				}
			break ;
		}
		return true ;
	}
	
}
