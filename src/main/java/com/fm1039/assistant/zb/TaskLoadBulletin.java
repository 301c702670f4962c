/*
 * Fetches bulletins for the current online user in the background and stores them through
 * BulletinManager. On the UI thread it then adds a "new" badge to the bulletin button and switches
 * the fifth tab's icon when BulletinManager reports new items; otherwise it restores the plain
 * text and the normal icon. The context must be an MmsPlayerActivity with button_more_bulletin in
 * its layout.
 */
package com.fm1039.assistant.zb;

import android.app.Activity;
import android.content.Context;
import android.graphics.drawable.Drawable;
import android.os.AsyncTask;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.SpannableStringBuilder;
import android.text.style.ImageSpan;
import android.widget.Button;
import android.widget.ImageView;

import com.fm1039.assistant.wz.R;
import com.bramelia.MmsPlayerActivity;

public class TaskLoadBulletin extends AsyncTask<Void, Void, Void> {
	
	private Context context;

	public TaskLoadBulletin(Context context) {
		this.context=context;
	}

	@Override
	protected Void doInBackground(Void... params) {
		String result = Api.getBulletin(MmsPlayerActivity.ONLINE_USER);
		// The insert runs before onPostExecute, so the hasNew check there already sees the data
		// just stored.
		BulletinManager.getInstance(context).insert(result);
		return null;
	}
	
	@Override
	protected void onPostExecute(Void result) {
		Button button_bulletin = (Button) ((Activity)context).findViewById(R.id.button_more_bulletin);
		// getChildAt(4) picks the fifth tab, so this depends on the tab order set up by the
		// activity.
		if( BulletinManager.getInstance(context).hasNew() ) {
			SpannableStringBuilder strBuilder = new SpannableStringBuilder("公告信息  ");
			int width=Constant.dip2px(context, 27.75f);
			int height=Constant.dip2px(context, 14.25f);
			Drawable d = context.getResources().getDrawable(R.drawable.image_more_icon_new);
			d.setBounds(0, 0, width, height);
			SpannableString span=new SpannableString("icon");
			ImageSpan imgSpan = new ImageSpan(d, ImageSpan.ALIGN_BASELINE);
			span.setSpan(imgSpan, 0, 4, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
			strBuilder.append(span);
			button_bulletin.setText(strBuilder.subSequence(0, strBuilder.length()));
			((ImageView)((MmsPlayerActivity)context).getTabWidget().getChildAt(4).findViewById(android.R.id.icon)).setImageResource(R.drawable.image_a_05_new);
		} else {
			button_bulletin.setText("公告信息");
			((ImageView)((MmsPlayerActivity)context).getTabWidget().getChildAt(4).findViewById(android.R.id.icon)).setImageResource(R.drawable.image_a_05);			
		}
	}		
}
