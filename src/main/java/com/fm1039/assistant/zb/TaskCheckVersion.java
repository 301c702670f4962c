/*
 * Asks the server for the latest version record in the background, compares its build number with
 * the installed package's versionCode, and then updates the "check version" button and may show an
 * update dialog on the UI thread. The background step returns a two-element array holding a
 * download URL and a release message. An empty URL means no update, and that includes any request
 * or parse failure. An optional spinner is shown before the request and dismissed on completion or
 * cancellation, and pressing Back on it cancels the task. Accepting the dialog passes the URL to
 * TaskUpdateVersion.
 */
package com.fm1039.assistant.zb;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.drawable.Drawable;
import android.os.AsyncTask;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.SpannableStringBuilder;
import android.text.style.ImageSpan;
import android.view.KeyEvent;
import android.widget.Button;
import android.widget.Toast;

import com.fm1039.assistant.wz.R;

import java.net.URLDecoder;

import org.json.JSONObject;

public class TaskCheckVersion extends AsyncTask<Boolean, Void, String[]>
		implements DialogInterface.OnKeyListener {

	/**
	 * The spinner is created in onPreExecute only when this is true, so dialog is non-null only
	 * then; each dismiss checks this flag first.
	 */
	private boolean isShow;
	/**
	 * Taken from the first execute argument; when true, a toast confirms the app is current if no
	 * update is found.
	 */
	private boolean isPrompt;
	private ProgressDialog dialog;
	private Context context;

	public TaskCheckVersion(Context context) {
		this.context = context;
		this.isShow = true;
		this.isPrompt = false;
	}

	public TaskCheckVersion(Context context, boolean show) {
		this.context = context;
		this.isShow = show;
	}

	@Override
	protected void onPreExecute() {
		if (isShow) {
			this.dialog = new ProgressDialog(this.context);
			this.dialog.setCancelable(true);
			this.dialog.setOnKeyListener(this);
			this.dialog.setCanceledOnTouchOutside(false);
			this.dialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
			this.dialog.setMessage("正在检查软件版本......");
			this.dialog.show();
		}
	}

	@Override
	protected String[] doInBackground(Boolean... params) {

		// execute must be given at least one Boolean, or params[0] throws.
		this.isPrompt = params[0];
		String url = "";
		String message = "";

		String result = Api.getVersion();
		try {
			JSONObject response = new JSONObject(result);
			if (response.getBoolean("status")) {
				message = URLDecoder.decode(response.getString("vermessage"));
				PackageManager pm = this.context.getPackageManager();
				PackageInfo pi = pm.getPackageInfo(this.context.getPackageName(),
						PackageManager.GET_ACTIVITIES);
				// An update is offered only when subver parses to a larger int. For example,
				// installed 12 with subver "13" sets url, while "12" leaves url empty even though
				// message is filled.
				if (pi.versionCode < Integer.valueOf(response.getString("subver"))) {
					url = URLDecoder.decode(response.getString("installurl"));
				}
			}
		} catch (Exception e) {
			// Bad JSON, a missing key or a non-numeric subver all clear url, so the UI reports the
			// app as up to date.
			url = "";
			e.printStackTrace();
		}
		return new String[] { url, message };
	}

	@Override
	protected void onPostExecute(String result[]) {

		if (this.isShow) {
			this.dialog.dismiss();
		}
		// The context must be an Activity whose layout holds button_more_check.
		Button button_check_version = (Button) ((Activity) this.context)
				.findViewById(R.id.button_more_check);
		if (result[0].trim().length() > 0) {
			SpannableStringBuilder strBuilder = new SpannableStringBuilder(
					"检查软件版本  ");
			// Badge size is given in dp and converted to pixels so it scales with screen density.
			int width = Constant.dip2px(this.context, 27.75f);
			int height = Constant.dip2px(this.context, 14.25f);
			Drawable d = this.context.getResources().getDrawable(
					R.drawable.image_more_icon_new);
			d.setBounds(0, 0, width, height);
			// The ImageSpan covers all four placeholder characters (0 to 4), so the drawable is
			// drawn in their place.
			SpannableString span = new SpannableString("icon");
			ImageSpan imgSpan = new ImageSpan(d, ImageSpan.ALIGN_BASELINE);
			span.setSpan(imgSpan, 0, 4, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
			strBuilder.append(span);
			button_check_version.setText(strBuilder.subSequence(0,
					strBuilder.length()));
			AlertDialog.Builder builder = new AlertDialog.Builder(this.context);
			builder.setTitle("立即更新");
			builder.setIcon(android.R.drawable.ic_dialog_info);
			builder.setMessage("检查到最新版本，是否更新？" + "\n" + result[1]);
			builder.setPositiveButton("更新",
					new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							new TaskUpdateVersion(context).execute(result[0]);
						}
					});
			builder.setNegativeButton("以后再说",
					new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							dialog.dismiss();
						}
					});
			builder.create().show();
		} else {
			button_check_version.setText("检查软件版本");
			if (this.isPrompt) {
				Toast.makeText(this.context, "当前版本已经是最新版本", Toast.LENGTH_SHORT)
						.show();
			}
		}
	}

	@Override
	protected void onCancelled() {
		if (this.isShow) {
			this.dialog.dismiss();
		}
	}

	@Override
	public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
		boolean bRet = false;
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			// cancel(true) makes the framework call onCancelled instead of onPostExecute, and the
			// spinner is dismissed there.
			this.cancel(true);
			bRet = true;
		}
		return bRet;
	}
}
