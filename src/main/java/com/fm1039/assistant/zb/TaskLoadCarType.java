/*
 * Downloads car type data behind a cancellable spinner, saves it through CarTypeManager, and asks
 * the CarTypeActivity to refresh. Pressing Back cancels the task, and the spinner is dismissed in
 * whichever of onPostExecute or onCancelled runs.
 */
package com.fm1039.assistant.zb;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.AsyncTask;
import android.view.KeyEvent;

final class TaskLoadCarType extends AsyncTask<Void, Void, String> implements
		DialogInterface.OnKeyListener {

	private Context context;
	private ProgressDialog dialog;

	public TaskLoadCarType(Context context) {
		this.context = context;
	}

	@Override
	protected void onPreExecute() {
		this.dialog = new ProgressDialog(this.context);
		this.dialog.setCancelable(true);
		this.dialog.setOnKeyListener(this);
		this.dialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
		this.dialog.setMessage("正在下载车型信息");
		this.dialog.show();
	}

	@Override
	protected String doInBackground(Void... params) {
		return Api.getCarType();
	}

	@Override
	protected void onPostExecute(String result) {
		this.dialog.dismiss();
		// Saving runs on the UI thread. The context must be a CarTypeActivity because of the cast
		// on the next line.
		CarTypeManager.getInstance(this.context).save(result);
		((CarTypeActivity)this.context).refresh();
	}

	@Override
	protected void onCancelled() {
		this.dialog.dismiss();
	}

	@Override
	public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
		boolean bRet = false;
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			// Consumes Back so the dialog does not also handle it itself; cancellation then leads
			// to onCancelled.
			this.cancel(true);
			bRet = true;
		}
		return bRet;
	}
}
