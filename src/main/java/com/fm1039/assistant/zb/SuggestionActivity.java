/*
 * Sends user feedback with an optional phone number. On commit, onClick rejects empty content,
 * starts TaskSuggestionSend and closes the screen without waiting for the result; the back key is
 * routed to the back button's handler. The task gathers the app version and device details and
 * builds credentials from the online user or a guest account. It then posts everything to the
 * feedback API. A thank-you toast appears only when the server replies with HTTP 200 and a status
 * that is not false.
 */
package com.fm1039.assistant.zb;

import android.app.Activity;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Toast;

import com.baidu.mobstat.StatService;
import com.fm1039.assistant.wz.R;
import com.bramelia.MmsPlayerActivity;

import java.net.URLEncoder;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.ByteArrayEntity;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.util.EntityUtils;
import org.json.JSONObject;

/**
* 
* 意见或建议反馈
*
*/
public final class SuggestionActivity extends Activity implements View.OnClickListener, View.OnTouchListener {
	private Button buttonBack; // 后退Button
	private Button buttonCommit; // 提交意见或建议 

	
    private EditText editSuggestionContent;//意见或建议输入
	private EditText editSuggestionPhone;//手机号码输入
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.suggestion);
		
		buttonBack = (Button) findViewById( R.id.button_back );
		buttonCommit = (Button) findViewById( R.id.button_commit );
		
		editSuggestionContent = (EditText) findViewById( R.id.edit_suggestion_content );
		editSuggestionPhone = (EditText) findViewById(R.id.et_suggestion_user_phone);
		
		buttonBack.setOnTouchListener( this );
		buttonCommit.setOnTouchListener( this );
	}

	/**
	 * Returning false keeps normal click handling; only the pressed and released backgrounds are
	 * swapped here.
	 */
	public boolean onTouch(View v, MotionEvent event) {
		switch ( v.getId() ) {
			case R.id.button_back:
				switch ( event.getAction() ) {
					case MotionEvent.ACTION_DOWN:
						v.setBackgroundResource( R.drawable.image_button_back_hd );
						break;
					case MotionEvent.ACTION_UP:
					case MotionEvent.ACTION_CANCEL:
						v.setBackgroundResource( R.drawable.image_button_back );
						break;
				}
				break;
			case R.id.button_commit:
				switch ( event.getAction() ) {
					case MotionEvent.ACTION_DOWN:
						v.setBackgroundResource( R.drawable.image_button_commit_hd );
						break;
					case MotionEvent.ACTION_UP:
					case MotionEvent.ACTION_CANCEL:
						v.setBackgroundResource( R.drawable.image_button_commit );
						break;
				}
				break;
		}
		return false;
	}

	public void onClick(View v) {
		switch( v.getId() ) {
			case R.id.button_back:
				finish();
				break;
			case R.id.button_commit:
				String msg = editSuggestionContent.getText().toString().trim();
				String user_phone = editSuggestionPhone.getText().toString().trim();
				
				if ( msg.length() == 0 ) {
					Toast.makeText( this, "意见或建议内容不能为空", Toast.LENGTH_SHORT ).show();
					break;
				}
				// Parameter order is content then phone. The activity finishes right away, so the
				// outcome is shown only as a later toast on success.
				new TaskSuggestionSend().execute( msg, user_phone );
				finish();
				break;
		}
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// true means the key is consumed: search is swallowed with no action, back closes the
		// screen through onClick(buttonBack), and other keys get default handling.
		boolean ret = true;
		
		switch( keyCode ) {
			case KeyEvent.KEYCODE_SEARCH:
				break;
			case KeyEvent.KEYCODE_BACK:
				onClick( buttonBack );
				break;
			default:
				ret = super.onKeyDown( keyCode, event );
				break;
		}
		
		return ret;
	}
	
	private final class TaskSuggestionSend extends AsyncTask<String, Void, Boolean> {
		@Override
		protected Boolean doInBackground(String... params) {
				// "N/A" is sent as the app version if the package lookup fails.
				String version = "N/A";
				PackageManager manager = getPackageManager();
				
				try {
					PackageInfo info = manager.getPackageInfo( getPackageName(), PackageManager.GET_ACTIVITIES );
					version = info.versionName;
				} catch ( PackageManager.NameNotFoundException e ) {
					e.printStackTrace();
				}
				
				// The content is URL-encoded here and the other query values inline below; an
				// empty phone gives an empty mobile parameter.
				String message = URLEncoder.encode( params[0] );
				
				String username = null;
				String password = null;
				// With no logged-in user, a fixed guest name and password are hashed. Otherwise
				// the user's name, password and the weibo flag are passed to Security.toMD5.
				if (MmsPlayerActivity.ONLINE_USER == null) {
					username = "1039网友";
					password = Security.toMD5( "1039网友", "GUEST_PASSWORD_PLACEHOLDER", false );
				} else {
					boolean isWeibo = MmsPlayerActivity.IS_WEIBO_USER;
					User user = MmsPlayerActivity.ONLINE_USER;
					username = user.getUsername();
					password = Security.toMD5( user.getUsername(), user.getPassword(), isWeibo );
				}
				
				DefaultHttpClient httpclient = null;
				
				try {
					// All feedback fields travel in the query string; the POST body carries only
					// the form-encoded credentials from Api.credentials.
					String url = String.format("%s?mod=app&code=feedback&__API__[charset]=utf-8&__API__[output]=json&__API__[auth_type]=jauth1&content=%s&brand=%s&series=%s&systemver=%s&softver=%s&mobile=%s", "http://feedback-host.example/api.ashx", message, URLEncoder.encode( android.os.Build.MANUFACTURER ), URLEncoder.encode( android.os.Build.MODEL ), URLEncoder.encode( "Android " + Build.VERSION.RELEASE ), URLEncoder.encode( version ) , URLEncoder.encode( params[1] ));
					httpclient = new DefaultHttpClient();
					HttpPost httppost = new HttpPost( url );
					ByteArrayEntity form = new ByteArrayEntity( Api.credentials( username, password, false ).getBytes() );
					form.setContentType( "application/x-www-form-urlencoded" );
					httppost.setEntity( form );
					
					HttpResponse response = httpclient.execute(httppost);
					
					if ( response.getStatusLine().getStatusCode() == 200 ) {						
						HttpEntity entity = response.getEntity();
						byte[] data =EntityUtils.toByteArray(entity);
					    // The body is decoded with the platform default charset.
					    String body=new String(data);
					    JSONObject jsonobject=new JSONObject(body);
					    // A reply without "status" counts as success; only an explicit false
					    // fails. A non-200 reply or any exception ends in FALSE below.
					    if(jsonobject.has("status")){
					    	boolean status=Boolean.valueOf(jsonobject.getBoolean("status"));
					    	if(!status)      return Boolean.FALSE;
					    }     
					    return Boolean.TRUE;
					}
				} catch (Exception e) {
					e.printStackTrace();
				} finally {
					if (httpclient != null) {
						// A new client is created for each send, so its connection manager is shut
						// down whether the request succeeded or threw.
						httpclient.getConnectionManager().shutdown();
					}
				}
				
				return Boolean.FALSE;
		}
		
		protected void onPostExecute(Boolean result) {
			// A failed send is silent; the user sees nothing.
			if ( result ) {
				Toast.makeText( SuggestionActivity.this, "感谢您的反馈", Toast.LENGTH_SHORT ).show();
			}
		}
	}
	
	@Override
	protected void onResume() {
		super.onResume();
		StatService.onResume(this);
	}
	
	@Override
	protected void onPause() {
		super.onPause();
		StatService.onPause(this);
	}
}
