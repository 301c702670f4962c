/*
 * Sends a road-condition post from RoadConditionActivity. It uploads any voice note, then builds
 * either a multipart body holding the credentials and a photo scaled around 700 px wide, or a form
 * body holding the credentials alone, and posts it with the text, coordinates and road-type fields
 * in the query string. The activity's dialogTrafficSend shows progress, its options flags pick
 * lktype and lkdescription, and the static RoadConditionActivity coordinates are read and then
 * cleared. On success it clears the flags, deletes the voice and photo, finishes the activity and
 * opens WeiboActivity on the 路况直播 tag.
 */
package com.fm1039.assistant.zb;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.AsyncTask;
import android.text.format.DateFormat;
import android.widget.Toast;

import com.fm1039.assistant.wz.R;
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
 * 路况信息发送
 */
public class TaskTrafficSend extends AsyncTask<Boolean, Integer, Boolean> {

	private Context context;
	RoadConditionActivity roadCon;
	/**
	 * Points from result.creditsAction, read later by onPostExecute; 0 when absent.
	 */
	private int creditsAction;

	private static final int VALUE_UPLOADING_MUSIC = 0;
	private static final int VALUE_UPLOADING_INFORMATION = 1;

	/**
	 * The context must be a RoadConditionActivity, or the cast throws.
	 */
	public TaskTrafficSend(Context context) {
		this.context = context;
		roadCon = (RoadConditionActivity) context;
	}

	@Override
	protected void onProgressUpdate(Integer... values) {
		// Runs on the UI thread for each publishProgress call; the dialog must not be null here.
		roadCon.dialogTrafficSend.setCanceledOnTouchOutside(false);
		switch (values[0]) {
		case VALUE_UPLOADING_MUSIC:
			roadCon.dialogTrafficSend.setMessage("正在上传语音文件");
			break;
		case VALUE_UPLOADING_INFORMATION:
			roadCon.dialogTrafficSend.setMessage("正在发送路况信息");
			break;
		}
	}

	@Override
	protected Boolean doInBackground(Boolean... params) {
		boolean haveImg = params[0];

		publishProgress(VALUE_UPLOADING_MUSIC);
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
				// The photo part is added only if the caller passed true and the file exists.
				if (haveImg && photo.exists()) {
					ByteArrayOutputStream byteArrayOutputStream = new ByteArrayOutputStream();
					DataOutputStream dataOutputStream = new DataOutputStream(byteArrayOutputStream);
					dataOutputStream.write(Api.credentials(user.getUsername(), Security.toMD5(user.getUsername(), user.getPassword(), MmsPlayerActivity.IS_WEIBO_USER), true).getBytes("UTF-8"));
			
					dataOutputStream.writeBytes("\r\n-----------------------------89322229629855\r\n");
					dataOutputStream.writeBytes("Content-Disposition: form-data; name=\"pic\"; filename=\"" + DateFormat.format("yyyy-MM-dd HH:mm:ss" , new Date()) + ".jpg\"\r\n");
					dataOutputStream.writeBytes("Content-Type: application/octet-stream\r\n\r\n");
					
					BitmapFactory.Options options = new BitmapFactory.Options();
					options.inJustDecodeBounds = true;
					Bitmap b = BitmapFactory.decodeFile(photo.getAbsolutePath(), options);

					// Keeps the decoded width near 700 px. A 3264 px wide photo gives 3264/700 =
					// 4.66, truncated to 4, which decodes at 816 px. Anything narrower than 1400
					// px decodes at full size.
					int sampleSize = (int) (options.outWidth / 700f);
					sampleSize = sampleSize <= 0 ? 1 : sampleSize;
					
					options.inSampleSize = sampleSize;
					options.inJustDecodeBounds = false;
					b = BitmapFactory.decodeFile(photo.getAbsolutePath(), options);

					// The sampled bitmap is passed to Constant.resize with 700, and the returned
					// bitmap is the one compressed and recycled.
					b = com.fm1039.assistant.zb.Constant.resize(b, 700);
					ByteArrayOutputStream baos = new ByteArrayOutputStream();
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
				
				String latitude = RoadConditionActivity.latitude;
				String longitude = RoadConditionActivity.longitude;
				// The direction label and the typed text are joined, and then the placeholder
				// label is removed. With no direction chosen and the text 堵车, the join gives
				// "请选择道路方向 堵车", which becomes "堵车".
				String say = (roadCon.tvImageTextDir.getText().toString() + " " + roadCon.etRoadText.getText().toString().trim()).replace("请选择道路方向", "").trim();

				if(music == null || music.trim().length() == 0){
					music = "";
				}else{
					music = String.format(" 附加语音：%s", music);
				}
				
				// Any voice value follows the hashtag; the one-argument encode uses the platform
				// default charset.
				String content = URLEncoder.encode(String.format("%s#路况直播#%s", say, music));
				String lktype;
				// The first set flag wins: options[0] gives type 1, options[1] gives type 2, and
				// otherwise the type is 3, even when neither is set.
				if(roadCon.options[0]){
					lktype = "1";
				}else if(roadCon.options[1]){
					lktype = "2";
				}else{
					lktype = "3";
				}
				String lkdescription;
				// Only options[3] adds the 事故 description, which is URL-encoded while the
				// coordinates go in raw.
				if(roadCon.options[3]){
					lkdescription = "事故";
				}else{
					lkdescription = "";
				}
			
				String url = String.format("%s?mod=topic&code=add&__API__[charset]=utf-8&__API__[output]=json&__API__[auth_type]=jauth1&content=%s&latitude=%s&longitude=%s&lktype=%s&lkdescription=%s", "http://weibo.radio.example/api.php",
						content, latitude, longitude, lktype, URLEncoder.encode(lkdescription));
				if (byteArrayEntity == null) { // 没有图片时，凭据以表单提交
					// Form variant of the credentials, with false as the last argument.
					byteArrayEntity = new ByteArrayEntity(Api.credentials(user.getUsername(), Security.toMD5(user.getUsername(), user.getPassword(), MmsPlayerActivity.IS_WEIBO_USER), false).getBytes());
					byteArrayEntity.setContentType("application/x-www-form-urlencoded");
				}

				HttpPost httpPost = new HttpPost(url);
				if(byteArrayEntity != null){
					httpPost.setEntity(byteArrayEntity);
				}
				
				defaultHttpClient  = new DefaultHttpClient();
				HttpResponse httpResponse = defaultHttpClient.execute(httpPost);
				// Only HTTP 200 counts as success; an unparseable body still returns true with
				// creditsAction 0.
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
				// Releases the connection on every path, including the returns inside try.
				if (defaultHttpClient != null) {
					defaultHttpClient.getConnectionManager().shutdown();
				}
			}
			return false;
		}
	}

	@Override
	protected void onPostExecute(Boolean result) {

		// The null checks tolerate a dialog already gone; sendType and the static coordinates are
		// reset whatever the outcome.
		if(roadCon != null){
			if(roadCon.dialogTrafficSend != null){
				roadCon.dialogTrafficSend.dismiss();
				roadCon.dialogTrafficSend = null;
			}
			roadCon.sendType = 0;
			RoadConditionActivity.latitude = "";
			RoadConditionActivity.longitude = "";
			
			if (result) {
				// Clearing every option flag resets the form for the next post.
				for (int i = 0; i < roadCon.options.length; i++) {
					roadCon.options[i] = false;
				}
				VoiceRecorder.getInstance().delete();
				PhotoCapture.getInstance().delete();

				if (creditsAction > 0) {
					Toast.makeText(context, "交通广播感谢您的路况信息，奖励" + creditsAction + "分", Toast.LENGTH_LONG).show();
				}
				// The activity finishes before WeiboActivity is started with the 路况直播 tag and
				// IS_SHOW_NEARBY set to true.
				roadCon.finish();
				
				Intent intent = new Intent(context , WeiboActivity.class);
				intent.putExtra("WEIBO_TAG", "路况直播");
				intent.putExtra("IS_SHOW_NEARBY", true);
				context.startActivity(intent);
				
			} else {
				// Every failure, including having no logged-in user, shows this same toast.
				Toast.makeText(context, R.string.dialog_message_send_failure, Toast.LENGTH_SHORT).show();
			}
		}
	}
}
