/*
 * Lets the user edit one custom tag. onCreate fills the edit box with the trimmed text from
 * TagManager.load and lists the entries from TagManager.getList; tapping an entry copies it into
 * the box. Finish saves non-empty trimmed text through TagManager and returns RESULT_OK, while
 * cancel and the back key return RESULT_CANCELED. Both buttons hide the soft keyboard first.
 */
package com.fm1039.assistant.zb;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.baidu.mobstat.StatService;
import com.fm1039.assistant.wz.R;

import java.util.ArrayList;

/**
 *
 * 网友自定义标签
 *
 */
public final class TagActivity extends Activity implements View.OnClickListener, View.OnTouchListener, AdapterView.OnItemClickListener{
	private Button buttonCancel;
	private Button buttonFinish;
	private EditText editTagContent;
	private ListView listTag;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.tag);
		
		buttonCancel = (Button) findViewById( R.id.button_cancel );
		buttonFinish = (Button) findViewById( R.id.button_finish );
		editTagContent = (EditText) findViewById( R.id.edit_tag_content );
		listTag = (ListView) findViewById( R.id.list_tag );
		
		buttonCancel.setOnTouchListener( this );
		buttonFinish.setOnTouchListener( this );
		
		listTag.setOnItemClickListener( this );
		
		TagManager manager = TagManager.getInstance( this );
		// The stored tag is trimmed before display, so the box starts without surrounding spaces.
		editTagContent.setText( manager.load().trim() );
		listTag.setAdapter( new TagAdapter( this ) );
	}
	
	public void onClick(View v) {

		// The keyboard is hidden before either button acts, so it does not stay open after the
		// screen closes.
		InputMethodManager inputMethodManager = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
		if (inputMethodManager.isActive()) { 
			inputMethodManager.hideSoftInputFromWindow(getCurrentFocus()
			.getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
		}

		switch( v.getId() ) {
			case R.id.button_cancel:
				setResult(RESULT_CANCELED);
				finish();
				break;
			case R.id.button_finish:
				String content = editTagContent.getText().toString().trim();
				
				// Because the text was trimmed, whitespace-only input counts as empty and nothing
				// is saved.
				if (content.length() == 0) {
					Toast.makeText( this, "自定义标签内容不能为空", Toast.LENGTH_SHORT ).show();
					break;
				} 
				
				TagManager manager = TagManager.getInstance( this );
				// The trimmed text is what gets stored, and it is what onCreate shows next time.
				manager.save(content);
				setResult(RESULT_OK);
				finish();
				break;
		}
	}
	
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Search is swallowed, and back behaves exactly like the cancel button, including hiding
		// the keyboard and returning RESULT_CANCELED.
		boolean ret = true;
		
		switch ( keyCode ) {
			case KeyEvent.KEYCODE_SEARCH:
				break;
			case KeyEvent.KEYCODE_BACK:
				onClick( buttonCancel );
				break;
			default:
				ret = super.onKeyDown( keyCode, event );
				break;
		}
		
		return ret;
	}

	/**
	 * Returning false lets clicks still fire; only the button backgrounds change here.
	 */
	public boolean onTouch(View v, MotionEvent event) {
		switch ( v.getId() ) {
			case R.id.button_cancel:
				switch ( event.getAction() ) {
					case MotionEvent.ACTION_DOWN:
						v.setBackgroundResource( R.drawable.image_button_cancel_hd );
						break;
					case MotionEvent.ACTION_CANCEL:
					case MotionEvent.ACTION_UP:
						v.setBackgroundResource( R.drawable.image_button_cancel );
						break;
				}
				break;
			case R.id.button_finish:
				switch ( event.getAction() ) {
					case MotionEvent.ACTION_DOWN:
						v.setBackgroundResource( R.drawable.image_button_finish_hd );
						break;
					case MotionEvent.ACTION_CANCEL:
					case MotionEvent.ACTION_UP:
						v.setBackgroundResource( R.drawable.image_button_finish );
						break;
				}
				break;
		}
		
		return false;
	}

	public void onItemClick(AdapterView<?> adapter, View view, int position, long id) {
		// Guards against INVALID_POSITION. The row's string, taken from the adapter, replaces
		// whatever is in the edit box.
		if ( position != AdapterView.INVALID_POSITION) {
			String text = listTag.getAdapter().getItem( position ).toString();
			editTagContent.setText( text );
		}
	}
	
	private class TagAdapter extends BaseAdapter {
		/**
		 * The empty list is replaced in the constructor by TagManager.getList, read once, so
		 * entries saved later appear only when the adapter is built again.
		 */
		private ArrayList<String> list = new ArrayList<String>();
		private Context context;
		private TagManager manager;
	
		public TagAdapter(Context context) {
			this.context = context;
			manager = TagManager.getInstance( this.context );
			list = manager.getList();
		}
		
		public int getCount() {
			return list.size();
		}

		public Object getItem(int position) {
			return list.get(position);
		}

		public long getItemId(int position) {
			// Each row's id is simply its position.
			return position;
		}
		
		public View getView(int position, View convertView, ViewGroup parent) {
			String item = list.get( position );
			
			// A row is inflated and its text set only when convertView is missing or untagged; a
			// tagged recycled view is returned as it is, keeping the text it already shows.
			if ( convertView == null || convertView.getTag() == null) {
				convertView = ((Activity) context).getLayoutInflater().inflate( R.layout.layout_tag_item, parent, false);
				
				TextView content = (TextView) convertView.findViewById( R.id.text_tag_content );
				content.setText(item);
			}
			
			return convertView;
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
