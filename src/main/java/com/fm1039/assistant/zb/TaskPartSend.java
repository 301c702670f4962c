/*
 * Builds and posts a participation message from the state of an MmsPlayerActivity: selected topic
 * tags, trimmed text, optional location, an uploaded voice URL and an optional photo.
 * doInBackground reports its stage through publishProgress, which updates the dialog text. It
 * returns true only when the server answers HTTP 200. onPostExecute then resets the activity's
 * send state, clears the editor and attachments on success, and shows a toast that depends on the
 * flags set during the send.
 */
package com.fm1039.assistant.zb;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.AsyncTask;
import android.text.TextUtils;
import android.text.format.DateFormat;
import android.view.KeyEvent;
import android.view.View;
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

public class TaskPartSend extends AsyncTask<Void, Integer, Boolean> implements
		DialogInterface.OnKeyListener {

	/**
	 * Stage codes passed to publishProgress and mapped to dialog messages in onProgressUpdate.
	 */
	private static final int VALUE_UPLOADING_MUSIC = 0;
	private static final int VALUE_UPLOADING_INFORMATION = 1;

	private Context context;
	private ProgressDialog dialog;

	/**
	 * Set in doInBackground and read in onPostExecute: isNotWrite tells the empty-message case
	 * apart from a send failure, and creditsAction chooses the reward toast.
	 */
	private boolean isHasPic;
	private boolean isHasSay;
	private boolean isHasMusic;
	private boolean isNotWrite;
	private int creditsAction;

	public TaskPartSend(Context context) {
		this.context = context;
	}

	@Override
	protected void onPreExecute() {
		dialog = new ProgressDialog(context);
		dialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
		dialog.setOnKeyListener(this);
		// The dialog cannot be dismissed by the user, so the back key handled in onKey is the only
		// way to stop the send.
		dialog.setCancelable(false);
		dialog.setCanceledOnTouchOutside(false);
		dialog.setMessage("准备发送参与信息");
		dialog.show();
	}

	@Override
	protected void onProgressUpdate(Integer... values) {
		switch (values[0]) {
		case VALUE_UPLOADING_MUSIC:
			dialog.setMessage("正在上传语音文件");
			break;

		case VALUE_UPLOADING_INFORMATION:
			dialog.setMessage("正在发送参与信息");
			break;

		default:
			break;
		}
	}

	@Override
	protected Boolean doInBackground(Void... params) {
		HttpPost httpPost;
		String content;
		String latitude;
		String longitude;
		String information;
		MmsPlayerActivity activity = (MmsPlayerActivity) context;
		StringBuilder topicBuffer = new StringBuilder();
		// Covers every topic button except the last, within the tag list size. A selected tag
		// named X with list ["a", " ", "b"] adds "#X# @a @b ", because blank entries are skipped.
		for (int i = 0; i < activity.arraylistTag.size() && i < activity.buttonTopic.length - 1; i++) {
			if (activity.buttonTopicSelected[i]) {
				Tag bean = activity.arraylistTag.get(i);
				topicBuffer.append(String.format("#%s# ", bean.getName()));
				for (int j = 0; j < bean.getList().length; j++) {
					if (bean.getList()[j].trim().length() > 0) {
						topicBuffer
								.append(String.format("@%s ", bean.getList()[j]));
					}
				}
			}
		}

		// Button 5 is not tied to a tag; its own text is used as the topic.
		if (activity.buttonTopicSelected[5]) {
			topicBuffer
					.append(String.format(
							"#%s# ",
							activity.buttonTopic[5].getText().toString()
									.trim()));
		}

		// 发送信息
		publishProgress(VALUE_UPLOADING_MUSIC);
		// The voice upload runs before the user check, so it happens even when no user is online.
		String musicUrl = Api.uploadMusic();

		publishProgress(VALUE_UPLOADING_INFORMATION);
		User user = MmsPlayerActivity.ONLINE_USER;
		// Returns false with isNotWrite unset, so the generic failure toast is shown.
		if (user == null) {
			return false;
		}

		File fileImage = new File(PublicDate.getMobileSdCardFile(),
				PhotoCapture.FILE_NAME);

		DefaultHttpClient httpClient = null;
		try {
			ByteArrayEntity entity = null;
			// With a photo, the body is the credentials string followed by one multipart part
			// holding the JPEG.
			if (fileImage.exists()) {
				isHasPic = true;

				ByteArrayOutputStream baos = new ByteArrayOutputStream();
				DataOutputStream dos = new DataOutputStream(baos);
				dos.write(Api.credentials(user.getUsername(), Security.toMD5(user.getUsername(),
						user.getPassword(), MmsPlayerActivity.IS_WEIBO_USER), true).getBytes("UTF-8"));

				dos.writeBytes("\r\n-----------------------------89322229629855\r\n");
				dos.writeBytes("Content-Disposition: form-data; name=\"pic\"; filename=\""
						+ DateFormat.format("yyyy-MM-dd HH:mm:ss", new Date())
						+ ".jpg\"\r\n");
				dos.writeBytes("Content-Type: application/octet-stream\r\n\r\n");

				BitmapFactory.Options options = new BitmapFactory.Options();
				options.inJustDecodeBounds = true;
				BitmapFactory.decodeFile(fileImage.getAbsolutePath(), options);
				// Sample size is the width divided by 640 and truncated, at least 1, so a
				// 2000-pixel-wide image decodes with inSampleSize 3 and a 500-pixel one with 1.
				int scale = (int) (options.outWidth / (float) 640);
				if (scale <= 0) {
					scale = 1;
				}

				options.inSampleSize = scale;
				options.inJustDecodeBounds = false;
				Bitmap oldBitmap = BitmapFactory.decodeFile(
						fileImage.getAbsolutePath(), options);
				Bitmap resizedBitmap = Constant.resize(oldBitmap, 640);
				ByteArrayOutputStream jpegStream = new ByteArrayOutputStream();
				resizedBitmap.compress(Bitmap.CompressFormat.JPEG, 66, jpegStream);
				resizedBitmap.recycle();
				dos.write(jpegStream.toByteArray());
				jpegStream.close();

				// The delimiter lines carry two more dashes than the boundary in the content type,
				// as multipart framing requires, and the trailing double dash closes the body.
				dos.writeBytes("\r\n-----------------------------89322229629855--\r\n");
				dos.flush();
				dos.close();
				entity = new ByteArrayEntity(baos.toByteArray());
				entity.setContentType("multipart/form-data; boundary=---------------------------89322229629855");
			}

			latitude = "";
			longitude = "";

			// 参与位置
			if (activity.isPartPositionCheck) {
				latitude = activity.latitude;
				longitude = activity.longitude;
			}

			// 参与文字
			if (activity.editPartContent.getText().toString().trim().length() == 0) {
				content = "";
			} else {
				// The trailing space separates the text from the topic tags appended after it.
				content = new StringBuilder(activity.editPartContent.getText()
						.toString().trim()).append(" ").toString();
			}

			if (!TextUtils.isEmpty(content)) {
				isHasSay = true;
			}

			information = "";
			if (musicUrl != null && musicUrl.trim().length() != 0) {
				isHasMusic = true;
				information = String.format(" 附加语音：%s", musicUrl);
			}

			// 当图片文字语音全无的时候，不发送
			if (!isHasMusic && !isHasPic && !isHasSay) {
				isNotWrite = true;
				return false;
			}

			// Text, tags and voice link are joined and URL-encoded into the query string, while
			// the body carries only the credentials and photo.
			content = URLEncoder.encode(String.format("%s%s%s", content,
					topicBuffer.toString(), information));
			// Without a photo, the credentials are sent as the form body, built with the last
			// argument false instead of true.
			if (entity == null) { // 没有图片时，凭据以表单提交
				entity = new ByteArrayEntity(Api.credentials(user.getUsername(), Security.toMD5(user.getUsername(),
						user.getPassword(), MmsPlayerActivity.IS_WEIBO_USER), false).getBytes());
				entity.setContentType("application/x-www-form-urlencoded");
			}
			httpPost = new HttpPost(
					String.format(
							"%s?mod=topic&code=add&__API__[charset]=utf-8&__API__[output]=json&__API__[auth_type]=jauth1&content=%s&latitude=%s&longitude=%s",
							"http://t.broadcast.example/api.php", content,
							latitude, longitude));

			if (entity != null) {
				httpPost.setEntity(entity);
			}

			httpClient = new DefaultHttpClient();
			HttpResponse response = httpClient.execute(httpPost);
			// Any other status falls through to return false. A reply whose creditsAction cannot
			// be read still counts as success, with creditsAction left at 0.
			if (response.getStatusLine().getStatusCode() == HttpStatus.SC_OK) {
				String result = new String(EntityUtils.toByteArray(response.getEntity()));

				try {
					JSONObject json = new JSONObject(result);
					JSONObject rstJson = json.getJSONObject("result");
					creditsAction = rstJson.has("creditsAction") ? rstJson
							.getInt("creditsAction") : 0;
				} catch (Exception e) {
					e.printStackTrace();
				}

				return true;
			}
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			// Shuts down the connection manager on every exit from the try block, including
			// exceptions.
			if (httpClient != null) {
				httpClient.getConnectionManager().shutdown();
			}
		}

		return false;
	}

	@Override
	protected void onPostExecute(Boolean result) {
		dialog.dismiss();

		// 初始化
		MmsPlayerActivity activity = (MmsPlayerActivity) context;
		// Send type and location are reset on both success and failure; onCancelled resets only
		// sendType.
		activity.sendType = 0;
		activity.latitude = "";
		activity.longitude = "";

		if (result) { // 清空编辑器
			activity.editPartContent.setText("");
			// Unlike the building loop, this clears every topic button, including the last one.
			for (int i = 0; i < activity.buttonTopic.length; i++) {
				activity.buttonTopic[i]
						.setBackgroundResource(R.drawable.image_button_part_topic);
				activity.buttonTopicSelected[i] = false;
			}

			// The record buttons are reset only when the stored recording was actually deleted;
			// the photo buttons follow the same rule.
			if (VoiceRecorder.getInstance().delete()) {
				activity.buttonPartRecord
						.setBackgroundResource(R.drawable.image_button_part_record);
				activity.buttonPartRecordDelete.setVisibility(View.GONE);
			}

			if (PhotoCapture.getInstance().delete()) {
				activity.buttonPartPhotoDelete
						.setBackgroundResource(R.drawable.image_button_part_delete_d);
				activity.buttonPartPhotoDelete.setEnabled(false);
			}

			if (creditsAction > 0) {
				Toast.makeText(context,
						"交通广播感谢您参与信息，奖励" + creditsAction + "分", Toast.LENGTH_LONG).show();
			} else {
				Toast.makeText(context, R.string.dialog_message_send_success,
						Toast.LENGTH_SHORT).show();
			}
		} else {
			if (isNotWrite) {
				Toast.makeText(context, "请选择发送文字，图片，声音中的至少一条",
						Toast.LENGTH_SHORT).show();
			} else {
				Toast.makeText(context, R.string.dialog_message_send_failure,
						Toast.LENGTH_SHORT).show();
			}
		}
	}

	@Override
	protected void onCancelled() {
		dialog.dismiss();

		// 初始化
		MmsPlayerActivity activity = (MmsPlayerActivity) context;
		activity.sendType = 0;
	}

	@Override
	public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
		boolean flag = false;

		if (keyCode == KeyEvent.KEYCODE_BACK) {
			cancel(true);
			flag = true;
		}

		return flag;
	}

}
