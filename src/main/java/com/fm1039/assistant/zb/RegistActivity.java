/*
 * Collects a login name, nickname, password with confirmation and phone number, checks them on the
 * device, and registers the account in the background. onTouch only swaps button backgrounds for
 * pressed feedback. onClick either backs out with RESULT_CANCELED or runs the checks in order,
 * stopping at the first failure with a toast. TaskRegister shows a cancelable spinner and calls
 * Api.register_new. On success it saves the name and password through AccountManager and finishes
 * with RESULT_OK; otherwise it shows the server's code or a generic message.
 */
package com.fm1039.assistant.zb;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Toast;

import com.baidu.mobstat.StatService;
import com.fm1039.assistant.wz.R;

import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;

import org.json.JSONObject;

/**
 *
 * 注册 Activity
 *
 */
public class RegistActivity extends Activity implements
		View.OnClickListener, View.OnTouchListener {
	/*---------注册功能UI变量START---------*/
	private Button buttonBack; // 后退Button
	private Button buttonCommit; // 提交注册

	private EditText editUsername; // 账户Edit
	private EditText editNickname; // 昵称Edit
	private EditText editPassword; // 登录密码Edit
	private EditText editPasswordConfirm; // 确认密码Edit
	private EditText editPhone;//电话edit
	/*---------注册功能UI变量END---------*/

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.regist);

		buttonBack = (Button) findViewById( R.id.button_back );
		buttonCommit = (Button) findViewById( R.id.button_commit );
		editUsername = (EditText) findViewById( R.id.edit_regist_username );
		editNickname = (EditText) findViewById( R.id.edit_regist_nickname );
		editPassword = (EditText) findViewById( R.id.edit_regist_password );
		editPasswordConfirm = (EditText) findViewById( R.id.edit_regist_password_confirm );
		editPhone=(EditText)findViewById(R.id.edit_regist_phone);

		buttonBack.setOnTouchListener( this );
		buttonCommit.setOnTouchListener( this );
	}

	/**
	 * Returning false lets the touch continue to the button's normal handling, so clicks still
	 * fire; only the background changes on down and is restored on up or cancel.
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
						v.setBackgroundResource( R.drawable.image_button_regist_comit_hd );
						break;
					case MotionEvent.ACTION_UP:
					case MotionEvent.ACTION_CANCEL:
						v.setBackgroundResource( R.drawable.image_button_regist_comit );
						break;
				}
				break;
		}
		return false;
	}

	public void onClick(View v) {
		switch( v.getId() ) {
			case R.id.button_back:
				// RESULT_CANCELED lets the caller tell a back-out from the RESULT_OK set after a
				// successful registration.
				setResult( RESULT_CANCELED );
				finish();
				break;
			case R.id.button_commit:
				// Name, nickname and phone are trimmed but the passwords are kept as typed, so
				// leading or trailing spaces count toward their length and must match.
				String name = editUsername.getText().toString().trim();
				String nick = editNickname.getText().toString().trim();
				String pass = editPassword.getText().toString();
				String pass_confirm = editPasswordConfirm.getText().toString();
				String phone=editPhone.getText().toString().trim();
				if ( name.trim().length() == 0 ) {
					Toast.makeText( this, "登录名不能为空", Toast.LENGTH_SHORT ).show();
					// Each break leaves the switch, so a failed check shows exactly one toast and
					// skips the remaining checks and the request.
					break;
				}

				try {
					// Length is counted in GB2312 bytes: ASCII letters take one byte and common
					// Chinese characters take two. For example, 10 Chinese characters give 20
					// bytes and pass, while 11 give 22 and fail. If the charset is unsupported,
					// the stack trace is printed and this check is skipped.
					if ( name.getBytes( "GB2312" ).length > 20 ) {
						Toast.makeText( this, "登录名长度不能超过20个字符或10个汉字", Toast.LENGTH_SHORT ).show();
						break;
					}
				} catch ( UnsupportedEncodingException e ) {
					e.printStackTrace();
				}

				try {
					// The nickname has the same 20-byte limit but may be left empty, since only
					// the login name is tested for emptiness.
					if ( nick.getBytes( "GB2312" ).length > 20 ) {
						Toast.makeText( this, "昵称长度不能超过20个字符", Toast.LENGTH_SHORT ).show();
						break;
					}
				} catch ( UnsupportedEncodingException e ) {
					e.printStackTrace();
				}

				// Password length is counted in UTF-16 chars and must be 6 to 15. For example, 5
				// chars fail the lower bound below and 16 fail this one.
				if ( pass.toCharArray().length > 15 ) {
					Toast.makeText( this, "登录密码长度不能超过15个字符", Toast.LENGTH_SHORT ).show();
					break;
				}

				if ( pass.toCharArray().length < 6 ) {
					Toast.makeText( this, "登录密码长度不能少于6个字符", Toast.LENGTH_SHORT ).show();
					break;
				}

				if ( pass_confirm.toCharArray().length > 15 ) {
					Toast.makeText( this, "确认密码长度不能超过15个字符", Toast.LENGTH_SHORT ).show();
					break;
				}

				if ( pass_confirm.toCharArray().length < 6 ) {
					Toast.makeText( this, "确认密码长度不能少于6个字符", Toast.LENGTH_SHORT ).show();
					break;
				}

				// The match test comes after both length checks and compares exact characters,
				// case included.
				if ( !pass.equals( pass_confirm ) ) {
					Toast.makeText( this, "登录密码与确认密码不一致", Toast.LENGTH_SHORT ).show();
					break;
				}

				// Argument order matters: doInBackground reads args[0] to args[3] as name,
				// nickname, password and phone.
				new TaskRegister().execute( name, nick, pass, phone );
				break;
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

	/**
	 * The result array's first element is "true" or "false". On success it is followed by the name
	 * and password; on failure, by the text to show.
	 */
	class TaskRegister extends AsyncTask< String, Void, String[] > implements DialogInterface.OnKeyListener {
		private ProgressDialog dialog;

		@Override
		protected void onPreExecute() {
			dialog = new ProgressDialog( RegistActivity.this );
			dialog.setProgressStyle( ProgressDialog.STYLE_SPINNER );
			dialog.setMessage( "正在注册新用户" );
			// Because the dialog is cancelable and uses this listener, the back key cancels the
			// task through onKey; onCancelled then dismisses the dialog instead of onPostExecute.
			dialog.setCancelable( true );
			dialog.setOnKeyListener( this );
			dialog.show();
		}

		@Override
		protected String[] doInBackground(String... args) {
			String response = Api.register_new( args[0], args[1], args[2], args[3] );

			// An empty response skips parsing and falls through to the generic failure message.
			if ( response.length() > 0 ) {
				JSONObject obj;
				try {
					obj = new JSONObject(response);
					boolean status = obj.getBoolean("status");

					if( status ) {
						return new String[] { Boolean.TRUE.toString(), args[0], args[2] };
					} else {
						// The server's "code" field becomes the failure text; if it or "status" is
						// missing, the exception is caught and the generic message is returned.
						return new String[] { Boolean.FALSE.toString(), obj.getString("code") };
					}
				}
				catch ( Exception e ) {
					e.printStackTrace();
				}
			}

			// Reached for an empty response or any parsing error.
			return new String[] { Boolean.FALSE.toString(), "注册新用户失败" };
		}

		@Override
		protected void onPostExecute(String[] result) {
			dialog.dismiss();

			if ( Boolean.valueOf( result[0] ) ) {
				Toast.makeText( RegistActivity.this, "注册新用户成功", Toast.LENGTH_SHORT ).show();

				AccountManager manager = AccountManager.getInstance( RegistActivity.this );
				// Stores the name and password passed back from doInBackground so they are kept
				// after this screen closes.
				manager.save( result[1], result[2], true );

				setResult( RESULT_OK );
				finish();
			} else {
				// The server code is URL-decoded before display; the generic message contains no
				// escapes or plus signs, so decoding leaves it unchanged.
				Toast.makeText( RegistActivity.this, URLDecoder.decode( result[1] ), Toast.LENGTH_SHORT ).show();
			}
		}

		@Override
		protected void onCancelled() {
			dialog.dismiss();
		}

		public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
			if ( keyCode == KeyEvent.KEYCODE_BACK ) {
				cancel( true );
				return true;
			}
			return false;
		}
	}
}
