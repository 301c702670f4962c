/*
 * Downloads an APK from the URL given as the first execute argument into a hidden file on external
 * storage while showing a horizontal progress dialog, and on success opens the system package
 * installer on it. onPreExecute builds the dialog, doInBackground streams the bytes and reports
 * through publishProgress, and onProgressUpdate reads the first value of each report as a message
 * code. This way the dialog is only touched on the UI thread. Cancelling the dialog, directly or
 * with the back key, cancels the task.
 */
package com.fm1039.assistant.zb;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.AsyncTask;
import android.view.KeyEvent;
import android.widget.Toast;

import com.fm1039.assistant.zb.engin.PublicDate;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.net.URI;
import java.net.URL;
import java.net.URLConnection;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;

final class TaskUpdateVersion extends AsyncTask<String, Integer, Boolean> implements
		DialogInterface.OnCancelListener, DialogInterface.OnKeyListener {
	/**
	 * Codes sent as the first publishProgress value; for VALUE_FILE_LENGTH and VALUE_UPDATE the
	 * second value carries a byte count.
	 */
	private static final int VALUE_ERROR = -2;
	private static final int VALUE_SDCARD_ERROR = -1;
	private static final int VALUE_SHOW_DIALOG = 1;
	private static final int VALUE_FILE_LENGTH = 2;
	private static final int VALUE_UPDATE = 3;

	private static final String FILE_NAME = ".cn.fm1039.apk";

	private Context context = null;
	private ProgressDialog dialog = null;
	private File downFile = null;

	public TaskUpdateVersion(Context context) {
		this.context = context;
	}

	@Override
	protected void onPreExecute() {
		dialog = new ProgressDialog(context);
		dialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
		dialog.setTitle("下载最新版本");
		dialog.setIcon(android.R.drawable.ic_dialog_info);
		dialog.setCanceledOnTouchOutside(false);
		dialog.setCancelable(true);
		dialog.setOnCancelListener(this);
		dialog.setOnKeyListener(this);
		dialog.setMax(0);
		dialog.setProgress(0);
	}

	@Override
	protected void onProgressUpdate(Integer... values) {
		switch (values[0]) {
		case VALUE_ERROR: {
			Toast.makeText(context, "下载失败，请重试", Toast.LENGTH_SHORT).show();
			break;
		}
		case VALUE_SDCARD_ERROR: {
			Toast.makeText(context, "未加载SD存储卡", Toast.LENGTH_SHORT).show();
			break;
		}
		case VALUE_SHOW_DIALOG: {
			dialog.show();
			break;
		}
		case VALUE_FILE_LENGTH: {
			dialog.setMax(values[1]);
			break;
		}
		case VALUE_UPDATE: {
			// Progress accumulates each chunk's byte count, so with a max of 10000 bytes, reads of
			// 4096, 4096 and 1808 move it to 4096, 8192 and 10000.
			dialog.setProgress(dialog.getProgress() + values[1]);
			break;
		}
		default:
			break;
		}
	}

	@Override
	protected Boolean doInBackground(String... params) {
		downFile = new File(PublicDate.getMobileSdCardFile(), FILE_NAME);

		// The dialog is shown through onProgressUpdate because doInBackground runs off the UI
		// thread.
		publishProgress(VALUE_SHOW_DIALOG);

		try {
			HttpClient client = new DefaultHttpClient();
			HttpGet httpGet = new HttpGet();
			httpGet.setURI(new URI(params[0]));
			// This first request only reads the Content-Length; the body is then fetched through a
			// separate URLConnection below.
			HttpResponse response = client.execute(httpGet);
			HttpEntity entity = response.getEntity();
			long fileSize = entity.getContentLength();
			client.getConnectionManager().shutdown();

			// The long length is narrowed to int because setMax takes an int.
			publishProgress(VALUE_FILE_LENGTH, (int) fileSize);

			URL url = new URL(params[0]);
			URLConnection con = url.openConnection();
			con.connect();

			InputStream is = con.getInputStream();
			FileOutputStream fos = new FileOutputStream(downFile);
			byte[] buffer = new byte[4096];
			int count = 0;
			// 写入文件
			while ((count = is.read(buffer)) != -1) {
				fos.write(buffer, 0, count);
				// Reports the count actually read, not the buffer size, so a final partial read of
				// 1808 bytes adds 1808.
				publishProgress(VALUE_UPDATE, count);
			}

			fos.flush();
			fos.close();
			is.close();
		} catch (Exception e) {
			e.printStackTrace();
			// Any exception, such as an unreachable URL or an unwritable file, shows the failure
			// toast and returns false, so onPostExecute only dismisses the dialog.
			publishProgress(VALUE_ERROR);
			return false;
		}

		return true;
	}

	@Override
	protected void onPostExecute(Boolean result) {
		dialog.dismiss();
		// After cancel(true), AsyncTask calls onCancelled instead of onPostExecute, so a cancelled
		// download never reaches this install step.
		if (result == true) {
			Intent intent = new Intent(Intent.ACTION_VIEW);
			intent.setDataAndType(Uri.fromFile(downFile),
					"application/vnd.android.package-archive");
			context.startActivity(intent);
		}
	}

	@Override
	public void onCancel(DialogInterface dialog) {
		this.cancel(true);
	}

	@Override
	public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			// Back cancels the dialog, which fires onCancel and cancels the task; the search key
			// is consumed so it does nothing while downloading.
			dialog.cancel();
			return true;
		} else if (keyCode == KeyEvent.KEYCODE_SEARCH) {
			return true;
		}
		return false;
	}
}
