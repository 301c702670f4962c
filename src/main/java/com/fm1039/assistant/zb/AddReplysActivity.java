/*
 * Screen for writing a comment, a reply to a named user, or a forward of a post, and posting it in
 * the background. onCreate reads the type, target id and nickname from the launching intent and
 * wires the emoji grid and the @ and # buttons. These buttons all edit the one EditText, and the
 * face button's tag records whether the emoji panel or the soft keyboard is showing. On send,
 * onClick builds the final text for the type, rejects empty text or a missing logged-in user, then
 * runs TaskSendReplays, whose result decides whether the activity finishes with RESULT_OK.
 */
package com.fm1039.assistant.zb;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.graphics.drawable.Drawable;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.Spannable;
import android.text.style.ImageSpan;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.View.OnTouchListener;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.baidu.mobstat.StatService;
import com.fm1039.assistant.wz.R;
import com.fm1039.assistant.zb.engin.PublicDate;
import com.bramelia.MmsPlayerActivity;

import java.net.URLEncoder;

import org.json.JSONObject;

public class AddReplysActivity extends Activity implements OnClickListener, OnTouchListener {

	/**
	 * Values of the "TYPE" intent extra. They pick the header in onCreate, the prefix added to the
	 * sent text, and the request's type parameter, which is "forward" only for TYPE_FORWARD.
	 */
	public static final int TYPE_RE_REPLY = -1, TYPE_REPLY = 0, TYPE_FORWARD = 1;

	/**
	 * 用户名前缀
	 */
	private static final String TEXT_ATME = "@请输入用户名 ";
	/**
	 * 话题前缀
	 */
	private static final String TEXT_TOPIC = "#请输入新话题#";

	/**
	 * 输入的最大长度
	 */
	private static final int MAX_TEXT_LENGTH = 160;

	/**
	 * Comes from the NICKNAME extra and is read only in the TYPE_RE_REPLY header and sent text.
	 */
	private String nickname = null;
	/**
	 * 类型
	 */
	private int type;

	/**
	 * 顶部显示的内容
	 */
	private TextView textContent;
	/**
	 * 隐藏的ID
	 */
	private String tid;
	/**
	 * 输入内容
	 */
	private EditText editContent;

	/**
	 * 表情面板
	 */
	private GridView gvFaceImage;

	/**
	 * 表情按钮
	 */
	private ImageView mFace;
	/**
	 * @人 按钮
	 */
	private ImageView mAtme;
	/**
	 * #话题 按钮
	 */
	private ImageView mTopic;

	private InputMethodManager imm;

	/**
	 * 取消按钮
	 */
	private Button buttonCancel;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.add_weibo_replys);
		imm = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);

		// The default result is cancelled, so the back key, the cancel button or a failed send all
		// report RESULT_CANCELED; only a successful non-forward send switches it to RESULT_OK.
		setResult(RESULT_CANCELED);
		// A missing TYPE extra makes this a plain comment.
		type = getIntent().getIntExtra("TYPE", TYPE_REPLY);
		tid = getIntent().getStringExtra("TID");
		nickname = getIntent().getStringExtra("NICKNAME");
		buttonCancel = (Button) findViewById(R.id.button_cancel);

		editContent = (EditText) findViewById(R.id.edit_weibo_replays);
		textContent = (TextView) findViewById(R.id.text_top_content);

		mFace = (ImageView) findViewById(R.id.tweet_pub_footbar_face);
		mFace.setOnClickListener(faceClickListener);

		mAtme = (ImageView) findViewById(R.id.tweet_pub_footbar_atme);
		mAtme.setOnClickListener(atmeClickListener);

		mTopic = (ImageView) findViewById(R.id.tweet_pub_footbar_software);
		mTopic.setOnClickListener(topicClickListener);

		gvFaceImage = (GridView) findViewById(R.id.gv_face_image);
		// Grid position indexes PublicDate.mImageIds, and the click listener below uses the same
		// position in mImageNames, so the two arrays are paired by index.
		gvFaceImage.setAdapter(new BaseAdapter() {

			@Override
			public View getView(int position, View convertView, ViewGroup parent) {
				ImageView iv = new ImageView(AddReplysActivity.this);
				iv.setImageResource(PublicDate.mImageIds[position]);
				return iv;
			}

			@Override
			public long getItemId(int position) {
				return position;
			}

			@Override
			public Object getItem(int position) {
				return position;
			}

			@Override
			public int getCount() {
				return PublicDate.mImageIds.length;
			}
		});

		gvFaceImage.setOnItemClickListener(new OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				// The emoji's name in brackets becomes the text token that is sent; setFace draws
				// the picture over it.
				String iconstr = "[" + PublicDate.mImageNames[position] + "]";
				AddReplysActivity.this.setFace(iconstr, position);
			}
		});

		// Any other type value leaves the header as the layout sets it.
		if (type == TYPE_REPLY) {
			textContent.setText("发表评论");
		} else if (type == TYPE_RE_REPLY) {
			textContent.setText(String.format("回复%s", nickname));
		} else if (type == TYPE_FORWARD) {
			textContent.setText("转发微博");
		}
	}

	/**
	 * Inserts the bracketed token at the cursor and covers exactly those characters with an
	 * ImageSpan. The field shows the picture, but getText().toString() still yields the token
	 * text, and that text is what onClick sends. The drawable is drawn smaller than its intrinsic
	 * size by Constant.dip2px(this, 8) in each dimension.
	 */
	private void setFace(String iconstr, int position) {
		int start = editContent.getSelectionStart();
		Spannable spannable = editContent.getText().insert(start, iconstr);
		Drawable drawable = getResources().getDrawable(PublicDate.mImageIds[position]);
		drawable.setBounds(0, 0, drawable.getIntrinsicWidth() - Constant.dip2px(this, 8), drawable.getIntrinsicHeight() - Constant.dip2px(this, 8));
		ImageSpan span = new ImageSpan(drawable, iconstr + ".gif", ImageSpan.ALIGN_BASELINE);
		// SPAN_EXCLUSIVE_EXCLUSIVE keeps text typed right before or after the token out of the
		// span.
		spannable.setSpan(span, start, start + iconstr.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {

			case R.id.button_cancel:
				finish();
				break;

			case R.id.button_send:
				// sendType stays "reply" for both comments and replies.
				String txt = null, cont = null, sendType = "reply";

				if (type == TYPE_REPLY) {
					txt = "评论";
					cont = editContent.getText().toString().trim();
				} else if (type == TYPE_RE_REPLY) {
					txt = "回复";
					// Example: nickname "Tom" and input " hi " give "回复 Tom: hi".
					cont = String.format("回复 %s: %s", nickname, editContent.getText().toString().trim());
				} else if (type == TYPE_FORWARD) {
					txt = "转发";
					cont = String.format("转发微博 %s", editContent.getText().toString().trim());
					sendType = "forward";
				}
				// For replies and forwards the prefix keeps cont non-empty, so this check only
				// stops a blank plain comment.
				if (cont.length() == 0) {
					Toast.makeText(this, txt + "内容不能为空", Toast.LENGTH_SHORT).show();
					break;
				}
				// doInBackground reads ONLINE_USER again for the credentials, relying on this
				// check having passed.
				if (MmsPlayerActivity.ONLINE_USER == null) {
					Toast.makeText(this, "请登录后再发送" + txt, Toast.LENGTH_SHORT).show();
				} else {
					new TaskSendReplays().execute(cont, sendType);
				}
				break;
		}
	}

	/**
	 * Setting the tag makes showOrHideIMM take its keyboard branch, so the panel closes and the
	 * user can type over the selected placeholder.
	 */
	private void showIMM() {
		mFace.setTag(1);
		showOrHideIMM();
	}

	private void showFace() {
		mFace.setImageResource(R.drawable.widget_bar_keyboard);
		mFace.setTag(1);
		gvFaceImage.setVisibility(View.VISIBLE);
	}

	private void hideFace() {
		mFace.setImageResource(R.drawable.widget_bar_face);
		mFace.setTag(null);
		gvFaceImage.setVisibility(View.GONE);
	}

	/**
	 * 表情按钮无标记时隐藏输入法并显示表情面板，否则显示输入法并隐藏表情面板
	 */
	private void showOrHideIMM() {
		// The tag is the only toggle state: showFace sets it and hideFace clears it, so a null tag
		// means the panel is hidden.
		if (mFace.getTag() == null) {
			imm.hideSoftInputFromWindow(editContent.getWindowToken(), 0);
			showFace();
		} else {
			imm.showSoftInput(editContent, 0);
			hideFace();
		}
	}

	/**
	 * @人 事件
	 */
	private OnClickListener atmeClickListener = new OnClickListener() {

		@Override
		public void onClick(View v) {
			showIMM();
			int curTextLength = editContent.getText().length();
			// Inserts nothing once the text holds 160 characters.
			if (curTextLength < MAX_TEXT_LENGTH) {
				int start, end;
				String atme = TEXT_ATME;
				// With room, the full 8-character prefix goes in and the selection covers the six
				// characters between '@' and the trailing space. With the cursor at 0, start=1 and
				// end=7, so typing replaces the placeholder name.
				if (MAX_TEXT_LENGTH - curTextLength >= atme.length()) {
					start = editContent.getSelectionStart() + 1;
					end = start + atme.length() - 2;
				} else {
					// With too little room the prefix is cut to fit. Length 155 gives num=5 and
					// "@请输入用", and the selection then covers everything after '@'.
					int num = MAX_TEXT_LENGTH - curTextLength;
					if (num < atme.length()) {
						atme = atme.substring(0, num);
					}
					start = editContent.getSelectionStart() + 1;
					end = start + atme.length() - 1;
				}

				// If the selection would pass the limit, both ends collapse to 160.
				if (start > MAX_TEXT_LENGTH || end > MAX_TEXT_LENGTH) {
					start = end = MAX_TEXT_LENGTH;
				}

				// Inserts at the cursor read before the insert, the same position start and end
				// were computed from.
				editContent.getText().insert(editContent.getSelectionStart(), atme);
				editContent.setSelection(start, end);
			}
		}
	};

	/**
	 * #话题 事件
	 */
	private OnClickListener topicClickListener = new OnClickListener() {

		@Override
		public void onClick(View v) {
			showIMM();
			int curTextLength = editContent.getText().length();
			if (curTextLength < MAX_TEXT_LENGTH) {
				int start, end;
				String topic = TEXT_TOPIC;
				// Same scheme as the @ button. With room, the selection starts after the opening
				// '#' and stops before the closing '#': cursor 0 gives start=1 and end=7.
				if (MAX_TEXT_LENGTH - curTextLength >= topic.length()) {
					start = editContent.getSelectionStart() + 1;
					end = start - 2 + topic.length();
				} else {
					int num = MAX_TEXT_LENGTH - curTextLength;
					if (num < topic.length()) {
						topic = topic.substring(0, num);
					}
					start = editContent.getSelectionStart() + 1;
					end = start - 1 + topic.length();
				}

				if (start > MAX_TEXT_LENGTH || end > MAX_TEXT_LENGTH) {
					start = end = MAX_TEXT_LENGTH;
				}

				editContent.getText().insert(editContent.getSelectionStart(), topic);
				editContent.setSelection(start, end);
			}
		}
	};

	private OnClickListener faceClickListener = new OnClickListener() {

		@Override
		public void onClick(View v) {
			// Each tap alternates between the emoji panel and the keyboard.
			showOrHideIMM();
		}
	};

	/**
	 * params[0] is the text and params[1] the request type. The task returns the raw response on
	 * success and "" otherwise, and onPostExecute tests only for non-empty.
	 */
	public class TaskSendReplays extends AsyncTask<String, Void, String> {
		private ProgressDialog dialog;

		@Override
		protected void onPreExecute() {
			dialog = new ProgressDialog(AddReplysActivity.this);
			dialog.setMessage("正在发送...");
			dialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
			dialog.setCancelable(true);

			// Back dismisses the dialog and calls cancel(true), so onCancelled runs instead of
			// onPostExecute. Search is consumed and does nothing. Other keys fall through to the
			// dialog's default handling.
			dialog.setOnKeyListener(new DialogInterface.OnKeyListener() {

				@Override
				public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
					switch (keyCode) {
						case KeyEvent.KEYCODE_BACK:
							dialog.dismiss();
							cancel(true);
							break;
						case KeyEvent.KEYCODE_SEARCH:
							break;
						default:
							return false;
					}
					return true;
				}
			});

			dialog.show();
		}

		@Override
		protected String doInBackground(String... params) {
			String content = params[0];
			String type = params[1];
			String name = MmsPlayerActivity.ONLINE_USER.getUsername();
			String pass = MmsPlayerActivity.ONLINE_USER.getPassword();

			// The password sent is the value Security.toMD5 returns, which also depends on the
			// IS_WEIBO_USER flag.
			pass = Security.toMD5(name, pass, MmsPlayerActivity.IS_WEIBO_USER);

			// Only content is URL-encoded. tid, from the TID extra, goes in as totid, and it and
			// type are inserted as they are.
			String url = String.format("%s?mod=topic&code=add&__API__[charset]=utf-8&__API__[output]=json&content=%s&totid=%s&type=%s", "http://t.radio-assistant.example/api.php", URLEncoder.encode(content), tid, type);
			String result = HtmlReader.postWithUTF8(url, Api.credentials(name, pass, false));
			try { // 服务器拒绝（如登录失败）时也有应答，只有 status 为 true 才算发送成功
				return new JSONObject(result).getBoolean("status") ? result : "";
			} catch (Exception e) {
				return "";
			}
		}

		@Override
		protected void onCancelled() {
			dialog.dismiss();
			Toast.makeText(AddReplysActivity.this, "发送任务已取消", Toast.LENGTH_SHORT).show();
		}

		@Override
		protected void onPostExecute(String result) {
			dialog.dismiss();
			if (result.trim().length() > 0) {
				Toast.makeText(AddReplysActivity.this, "评论发布成功", Toast.LENGTH_SHORT).show();
				// A forward finishes without setting RESULT_OK, so the caller sees RESULT_CANCELED
				// even after it succeeds.
				if (type != TYPE_FORWARD) {
					AddReplysActivity.this.setResult(RESULT_OK);
				}
				AddReplysActivity.this.finish();
			} else {
				Toast.makeText(AddReplysActivity.this, "评论发布失败", Toast.LENGTH_SHORT).show();
			}
		}
	}

	@Override
	public boolean onTouch(View v, MotionEvent event) {
		switch (v.getId()) {
			case R.id.button_cancel:
				switch (event.getAction()) {
					case MotionEvent.ACTION_DOWN:
						v.setBackgroundResource(R.drawable.image_button_cancel_hd);
						break;
					case MotionEvent.ACTION_CANCEL:
					case MotionEvent.ACTION_UP:
						v.setBackgroundResource(R.drawable.image_button_cancel);
						break;
				}
				break;

			case R.id.button_send:
				switch (event.getAction()) {
					case MotionEvent.ACTION_DOWN:
						v.setBackgroundResource(R.drawable.image_button_send_hd);
						break;
					case MotionEvent.ACTION_CANCEL:
					case MotionEvent.ACTION_UP:
						v.setBackgroundResource(R.drawable.image_button_send);
						break;
				}
				break;
		}
		return false;
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		boolean isKeyHandled = true;
		switch (keyCode) {
			case KeyEvent.KEYCODE_BACK:
				// Back goes through the cancel button's path, finishing with the result already
				// set.
				onClick(buttonCancel);
				break;

			// Search is swallowed so it does nothing on this screen.
			case KeyEvent.KEYCODE_SEARCH:
				break;

			default:
				isKeyHandled = super.onKeyDown(keyCode, event);
		}
		return isKeyHandled;
	}

	@Override
	protected void onResume() {
		super.onResume();
		// The StatService calls in onResume and onPause are paired so the statistics library sees
		// when this screen enters and leaves the foreground.
		StatService.onResume(this);
	}

	@Override
	protected void onPause() {
		super.onPause();
		StatService.onPause(this);
	}

}
