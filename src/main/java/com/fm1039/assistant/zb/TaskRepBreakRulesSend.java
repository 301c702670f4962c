/*
 * Sends an exposure post from WeiboActivity in the background. It first uploads any recorded voice
 * via Api.uploadMusic, then builds one HTTP POST: the query string carries the text, the voice
 * value and the activity's coordinates, and the body carries either the credentials plus a
 * downscaled JPEG as multipart data or the credentials alone as a form. Progress messages go to
 * the activity's dialogTrafficSend, which must already exist when the task runs. doInBackground
 * sets the content flags and creditsAction, and onPostExecute reads them on the UI thread to pick
 * the toast, clear the inputs and refresh.
 */
package com.fm1039.assistant.zb;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.AsyncTask;
import android.text.TextUtils;
import android.text.format.DateFormat;
import android.widget.Toast;

import com.fm1039.assistant.wz.R;
import com.fm1039.assistant.zb.engin.ClippingPicture;
import com.fm1039.assistant.zb.engin.PublicDate;
import com.bramelia.MmsPlayerActivity;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.net.URLEncoder;
import java.util.Date;

import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.ByteArrayEntity;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.util.EntityUtils;
import org.json.JSONObject;

/**
 * 曝光信息发送
 */
final class TaskRepBreakRulesSend extends AsyncTask<Boolean, Integer, Boolean> {

	/**
	 * Progress codes passed through publishProgress; onProgressUpdate maps each one to a dialog
	 * message.
	 */
	private static final int VALUE_UPLOADING_MUSIC = 0;
	private static final int VALUE_UPLOADING_INFORMATION = 1;
	private Context context;
	WeiboActivity breakRules;
	/**
	 * Points awarded by the server, parsed from result.creditsAction; stays 0 when the field is
	 * absent or the reply can't be parsed.
	 */
	private int creditsAction;
	/**
	 * Set only when there is no picture, voice or text, so onPostExecute shows the no-content
	 * message instead of the generic failure.
	 */
	private boolean isNotWrite;
	private boolean isHasPic;
	private boolean isHasMusic;
	private boolean isHasSay;
	
	/**
	 * The context must be a WeiboActivity, or the cast throws ClassCastException; the task reads
	 * and resets fields on that activity.
	 */
	public TaskRepBreakRulesSend(Context context) {
		this.context = context;
		breakRules = (WeiboActivity) context;
	}
	

	@Override
	protected void onProgressUpdate(Integer... values) {
		// Runs on the UI thread for each publishProgress call; outside touches are blocked so the
		// dialog stays up while sending.
		breakRules.dialogTrafficSend.setCanceledOnTouchOutside(false);
		switch (values[0]) {
		case VALUE_UPLOADING_MUSIC:
			breakRules.dialogTrafficSend.setMessage("正在上传语音文件");
			break;
		case VALUE_UPLOADING_INFORMATION:
			breakRules.dialogTrafficSend.setMessage("正在发送曝光信息");
			break;
		}
	}

	@Override
	protected Boolean doInBackground(Boolean... params) {
		// params[0] says whether the caller wants the photo attached; the file must also exist for
		// it to be sent.
		boolean haveImg = params[0];
		
		publishProgress(VALUE_UPLOADING_MUSIC);
		// A null or blank return is treated below as no voice note.
		String music = Api.uploadMusic();
		publishProgress(VALUE_UPLOADING_INFORMATION);
		User user = MmsPlayerActivity.ONLINE_USER;
		if (user == null) {
			return false;
		} else {
			File photo = new File(PublicDate.getMobileSdCardFile(), PhotoCapture.FILE_NAME);
			DefaultHttpClient defaultHttpClient = null;
			try {
				ByteArrayEntity byteArrayEntity = null;
				if (haveImg && photo.exists()) {
					isHasPic = true;
					ByteArrayOutputStream byteArrayOutputStream = new ByteArrayOutputStream();
					DataOutputStream dataOutputStream = new DataOutputStream(byteArrayOutputStream);
					// The credentials text is written at the very start of the body, ahead of the
					// first part delimiter, encoded as UTF-8.
					dataOutputStream.write(Api.credentials(user.getUsername(), Security.toMD5(user.getUsername(), user.getPassword() , MmsPlayerActivity.IS_WEIBO_USER), true).getBytes("UTF-8"));
			
					// Delimiter lines are two dashes plus the boundary declared in the content
					// type; the closing one adds a trailing "--".
					dataOutputStream.writeBytes("\r\n-----------------------------89322229629855\r\n");
					dataOutputStream.writeBytes("Content-Disposition: form-data; name=\"pic\"; filename=\"" + DateFormat.format("yyyy-MM-dd HH:mm:ss" , new Date()) + ".jpg\"\r\n");
					dataOutputStream.writeBytes("Content-Type: application/octet-stream\r\n\r\n");
					
					BitmapFactory.Options options = new BitmapFactory.Options();
					// First pass reads only the image size; with inJustDecodeBounds set,
					// decodeFile returns no bitmap.
					options.inJustDecodeBounds = true;
					Bitmap b = BitmapFactory.decodeFile(photo.getAbsolutePath(), options);

					int w = options.outWidth;
					int h = options.outHeight;
					// Integer ratios of photo to screen size pick inSampleSize. Example on a
					// 480x800 screen: a 3264x2448 photo gives ratioW 6 and ratioH 3, so it decodes
					// at one sixth size. When both ratios are below 1, the default sample size of
					// 1 stays.
					int ratioW = w / ClippingPicture.getWindowWidth(context);
					int ratioH = h / ClippingPicture.getWindowHeigth(context);
					if (ClippingPicture.getWindowHeigth(context) < 1000) {
						if (ratioW >= ratioH && ratioH >= 1) {
							options.inSampleSize = ratioW;
						}

						if (ratioH > ratioW && ratioW >= 1) {
							options.inSampleSize = ratioH;
						}

						// A very elongated photo, more than four times the screen on one side but
						// smaller than it on the other, decodes at size 8.
						if (ratioH > 4 && ratioW < 1 || ratioH < 1 && ratioW > 4) {
							options.inSampleSize = 8;
						}
					} else {
						// Screens 1000 px tall or more sample 5/4 harder: on 720x1280 the same
						// photo gives ratioW 4 and ratioH 1, so inSampleSize is 4*5/4 = 5.
						if (ratioW >= ratioH && ratioH >= 1) {
							options.inSampleSize = ratioW*5/4;
						}

						if (ratioH > ratioW && ratioW >= 1) {
							options.inSampleSize = ratioH*5/4;
						}

						if (ratioH > 4 && ratioW < 1 || ratioH < 1 && ratioW > 4) {
							options.inSampleSize = 8;
						}
					}

					options.inJustDecodeBounds = false;
					b = BitmapFactory.decodeFile(photo.getAbsolutePath(), options);
					ByteArrayOutputStream baos = new ByteArrayOutputStream();
					// JPEG at quality 66; the bitmap is recycled right after to free its pixel
					// memory.
					b.compress(Bitmap.CompressFormat.JPEG, 66, baos);
					b.recycle();
					dataOutputStream.write(baos.toByteArray());
					baos.close();
					dataOutputStream.writeBytes("\r\n-----------------------------89322229629855--\r\n");
					dataOutputStream.flush();
					dataOutputStream.close();
					
					byteArrayEntity = new ByteArrayEntity(byteArrayOutputStream.toByteArray());
					byteArrayEntity.setContentType("multipart/form-data; boundary=---------------------------89322229629855");
				}
				
				String latitude = breakRules.latitude;
				String longitude = breakRules.longitude;
				String say = breakRules.etRoadText.getText().toString().trim();
				if(!TextUtils.isEmpty(say)){
					isHasSay = true;
				}
				
				if(music == null || music.trim().length() == 0){
					music = "";
				}else{
					isHasMusic = true;
					music = String.format(" 附加语音：%s", music);
				}
				
				// Stops before any network call when picture, voice and text are all missing.
				if(!isHasMusic && !isHasPic && !isHasSay){
					isNotWrite = true;
					return false;
				}
				
				// The one-argument URLEncoder.encode uses the platform default charset; latitude
				// and longitude go into the URL unencoded.
				String content = URLEncoder.encode(String.format("%s#我要曝光#%s", say, music));
				String url = String.format("%s?mod=topic&code=add&__API__[charset]=utf-8&__API__[output]=json&__API__[auth_type]=jauth1&content=%s&latitude=%s&longitude=%s", "http://weibo.radio.example/api.php", content , latitude , longitude);
				if (byteArrayEntity == null) { // 没有图片时，凭据以表单提交
					// Form variant of the credentials, differing from the multipart call only by
					// false as the last argument.
					byteArrayEntity = new ByteArrayEntity(Api.credentials(user.getUsername(), Security.toMD5(user.getUsername(), user.getPassword() , MmsPlayerActivity.IS_WEIBO_USER), false).getBytes());
					byteArrayEntity.setContentType("application/x-www-form-urlencoded");
				}
				HttpPost httpPost = new HttpPost(url);
				if(byteArrayEntity != null){
					httpPost.setEntity(byteArrayEntity);
				}
				
				defaultHttpClient  = new DefaultHttpClient();
				HttpResponse httpResponse = defaultHttpClient.execute(httpPost);
				// Only HTTP 200 counts as success; a 200 whose body lacks a result object still
				// returns true with creditsAction left at 0.
				if (httpResponse.getStatusLine().getStatusCode()  == HttpStatus.SC_OK) {
					String result = new String(EntityUtils.toByteArray(httpResponse.getEntity()));
					try {
						JSONObject jsonObject = new JSONObject(result);
						JSONObject jsonResult = jsonObject.getJSONObject("result");
						creditsAction = jsonResult.has("creditsAction") ? jsonResult.getInt("creditsAction") : 0;
					} catch (Exception e) {
						e.printStackTrace();
					}
					return true;
				} else {
					return false;
				}
			} catch (Exception e) {
				e.printStackTrace();
			} finally {
				// Shutting down the connection manager releases the connection on every path,
				// including the returns inside try.
				if (defaultHttpClient != null) {
					defaultHttpClient.getConnectionManager().shutdown();
				}
			}
			// Reached only after an exception, which is logged and reported as failure.
			return false;
		}
	}
	
	@Override
	protected void onPostExecute(Boolean result) {
		// The dialog is dismissed and the stored coordinates are cleared whatever the outcome.
		breakRules.dialogTrafficSend.dismiss();
		breakRules.dialogTrafficSend = null;
		breakRules.latitude = "";
		breakRules.longitude = "";

		if (result) {
			// On success the recorded voice and photo are deleted and the text is cleared, so the
			// next post starts empty; a positive creditsAction gets a long toast naming the
			// points.
			VoiceRecorder.getInstance().delete();
			PhotoCapture.getInstance().delete();
			breakRules.etRoadText.setText("");
			if (creditsAction > 0) {
				Toast.makeText(context, "交通广播感谢您的曝光信息，奖励" + creditsAction + "分", Toast.LENGTH_LONG).show();
			} else {
				Toast.makeText(context, R.string.dialog_message_send_success,  Toast.LENGTH_SHORT).show();
			}
			
			breakRules.refresh();
		} else {
			if(isNotWrite){
				Toast.makeText(context, "对不起，没有曝光内容",  Toast.LENGTH_SHORT).show();
			}else{
				Toast.makeText(context, R.string.dialog_message_send_failure,  Toast.LENGTH_SHORT).show();
			}
		}
	}

}
