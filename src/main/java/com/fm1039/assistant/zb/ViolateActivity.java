/*
 * Shows the traffic-violation records for the vehicle licence passed in the launching intent.
 * onCreate binds the views, applies the background theme and starts a TaskLoadViolate. That task
 * looks up the stored car by licence on a background thread, queries the remote service with the
 * car's licence and engine fields, then parses the JSON reply into Violate rows that
 * ViolateAdapter displays. Besides filling the list, the task writes the record count into
 * MmsPlayerActivity's static TEXT_SELECTED_VIOLATE_COUNT text view, and the back path clears that
 * reference before finishing.
 */
package com.fm1039.assistant.zb;

import android.app.Activity;
import android.graphics.drawable.Drawable;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.baidu.mobstat.StatService;
import com.fm1039.assistant.wz.R;
import com.bramelia.MmsPlayerActivity;

import java.net.URLDecoder;
import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public final class ViolateActivity extends Activity implements View.OnClickListener , View.OnTouchListener {
	
	private RelativeLayout layoutRootFrame ;
	private Button buttonBack ;
	private Button buttonRefresh ;
	private TextView textViolateLicense ;
	ListView listViolate ;
	ProgressBar pbViolate;

	private String license ;
	
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView( R.layout.violate );
		
		// Must be non-null, because it is upper-cased below and used as the car lookup key.
		license = getIntent() .getStringExtra("LICENSE");
		
		layoutRootFrame = (RelativeLayout) findViewById( R.id.layout_root_frame );
		buttonBack = (Button) findViewById( R.id.button_back );
		buttonRefresh = (Button) findViewById( R.id.button_refresh_rect );
		
		textViolateLicense = (TextView) findViewById(R.id.text_violate_top_license);
		
		listViolate = (ListView) ViolateActivity.this.findViewById( R.id.list_violate );
		pbViolate = (ProgressBar) findViewById( R.id.pb_violate );
		
		// A system theme is a resource id applied at once. A custom theme is fetched as a Drawable
		// inside post(), so it runs after the root layout is attached, and the blue background is
		// used when none is returned.
		final ThemeManager themeManager = ThemeManager.getInstance( ViolateActivity.this );
		if ( themeManager .isSystem() ) {
			layoutRootFrame .setBackgroundResource( themeManager .getSystemTheme() );
		} else {
			layoutRootFrame .post( new Runnable() {
				public void run() {
					Drawable theme = themeManager .getCustomTheme( ViolateActivity.this );
					if ( theme == null ) {
						layoutRootFrame .setBackgroundResource( R.drawable.image_theme_bg_blue );
					} else {
						layoutRootFrame .setBackgroundDrawable( theme );
					}
				}
			});
		}
		
		buttonBack .setOnTouchListener( this );
		buttonRefresh .setOnTouchListener( this );
		
		textViolateLicense .setText( license.toUpperCase() );
		new TaskLoadViolate() .execute( license );
	}

	/**
	 * Each button shows its highlighted image on ACTION_DOWN and its normal image on ACTION_UP or
	 * ACTION_CANCEL. Returning false leaves the event unconsumed, so the view's own click handling
	 * still runs.
	 */
	public boolean onTouch( View view , MotionEvent event ) {
		switch ( view .getId() ) {
			case R.id.button_back :
				switch ( event .getAction() ) {
					case MotionEvent.ACTION_DOWN :
						view .setBackgroundResource( R.drawable.image_button_back_hd );
					break;
					case MotionEvent.ACTION_UP :
					case MotionEvent.ACTION_CANCEL :
						view .setBackgroundResource( R.drawable.image_button_back );
					break;
				}
			break;
			case R.id.button_refresh_rect :
				switch ( event .getAction() ) {
					case MotionEvent.ACTION_DOWN :
						view .setBackgroundResource( R.drawable.image_button_refresh_rect_hd );
					break;
					case MotionEvent.ACTION_UP :
					case MotionEvent.ACTION_CANCEL :
						view .setBackgroundResource( R.drawable.image_button_refresh_rect );
					break;
				}
			break;
		}
		return false;
	}

	/**
	 * Back clears the static count view reference before finishing, so MmsPlayerActivity no longer
	 * updates that view. Refresh starts a new load with the same licence.
	 */
	public void onClick( View view ) {
		switch ( view .getId() ) {
			case R.id.button_back :
				MmsPlayerActivity.TEXT_SELECTED_VIOLATE_COUNT = null;
				finish();
			break;
			case R.id.button_refresh_rect :
				new TaskLoadViolate() .execute( license );
			break;
		}
	}
	
	/**
	 * The search key is swallowed with no action. Back is routed through onClick, so it clears the
	 * shared count view the same way the button does. Any other key gets default handling.
	 */
	@Override
	public boolean onKeyDown( int keyCode , KeyEvent event ) {
		boolean result = true;
		if ( keyCode == KeyEvent.KEYCODE_SEARCH ) {
			
		} else if ( keyCode == KeyEvent.KEYCODE_BACK ) {
			onClick( buttonBack );
		} else {
			result = super .onKeyDown( keyCode , event );
		}
		return result;
	}
	
	protected void onResume() {
		super.onResume();
		StatService.onResume( this );
	}

	protected void onPause() {
		super.onPause();
		StatService.onPause( this );
	}
	
	/**
	 * Holds one violation record whose fields are set once from the parsed reply.
	 */
	private final class Violate {
		private String code ;
		private String time ;
		private String address ;
		private String content ;
		private String deducted ;
		private String amount ;
		public Violate( String code , String time , String address , String content , String deducted , String amount ) {
			this.code = code ;
			this.time = time ;
			this.address = address ;
			this.content = content ;
			this.deducted = deducted ;
			this.amount = amount ;
		}
		public String getCode() {
			return code ;
		}
		public String getTime() {
			return time ;
		}
		public String getAddress() {
			return address ;
		}
		public String getContent() {
			return content ;
		}
		public String getDeducted() {
			return deducted ;
		}
		public String getAmount() {
			return amount ;
		}
	}
	
	/**
	 * onPreExecute shows the spinner, doInBackground fetches the raw reply, and onPostExecute
	 * parses and binds it on the UI thread.
	 */
	private final class TaskLoadViolate extends AsyncTask<String, Void, String> {
		
		protected void onPreExecute() {
			pbViolate .setVisibility( View.VISIBLE );
		}

		protected String doInBackground( String... params ) {
			// Stays empty if the stored car record is not valid JSON or lacks license or engine,
			// and onPostExecute treats that as a failed query.
			String result = "" ;
			try {
				JSONObject _json = new JSONObject ( CarManager .getInstance( ViolateActivity.this ) .getCar(params[0]) );
				result = Api .getWZ( MmsPlayerActivity.ONLINE_USER , _json .getString( "license" ) , _json .getString( "engine" ) );
			} catch (JSONException Je) {
				Je.printStackTrace();
			}
			return result ;
		}
		
		protected void onPostExecute(String result) {
			pbViolate .setVisibility( View.INVISIBLE );
			ArrayList<Violate> v = new ArrayList<Violate>();
			// Set only when the server answered with status true and a violation list, and only
			// then is the shared count updated.
			boolean queried = false ; // 服务器答复了违章列表
			if ( result .trim() .length() > 0 ) {
				try {
					JSONObject _json = new JSONObject( result );
					if ( _json .getBoolean("status") ) {
						// A status-true reply carrying "code" means no data could be obtained. Its
						// decoded message is toasted, the count shows 0, and the list adapter is
						// left unchanged.
						if ( _json .has("code") ) { // 获取不到数据 ！！
							Toast .makeText( ViolateActivity.this , URLDecoder.decode( _json .getString("code") ) , Toast.LENGTH_SHORT ) .show();
							if ( MmsPlayerActivity.TEXT_SELECTED_VIOLATE_COUNT != null ) {
								MmsPlayerActivity.TEXT_SELECTED_VIOLATE_COUNT .setText( String.valueOf(0) );
							}
							return ;
						}
						// Every text field except wztime is URL-decoded; wztime is stored as
						// received.
						JSONArray _array = _json .getJSONArray("List");
						for ( int i = 0 ; i < _array .length() ; i ++ ) {
							JSONObject _data = _array .getJSONObject(i);
							v .add( new Violate( URLDecoder.decode( _data .getString("wzcode") ) ,
													_data .getString("wztime") ,
													URLDecoder.decode( _data .getString("wzaddres") ) ,
													URLDecoder.decode( _data .getString("wzcontent") ) ,
													URLDecoder.decode( _data .getString("deducted") ) ,
													URLDecoder.decode( _data .getString("amount") ) ) );
						}
						queried = true ;
					}
				} catch ( JSONException Je ) {
					Je .printStackTrace();
				}
				// The adapter is set even after a parse error or a status of false, showing
				// whatever rows were parsed before that point, possibly none. For example, status
				// false leaves v empty and queried false, which gives the failure toast and leaves
				// the count untouched.
				listViolate .setAdapter( new ViolateAdapter( getLayoutInflater() , v ) );
				// Not queried gives "违章查询失败" (query failed). Queried with zero rows gives
				// "恭喜你没有违章" (no violations). Queried with rows gives no toast.
				if ( !queried || v .size() == 0 ) {
					Toast .makeText( ViolateActivity.this , queried ? "恭喜你没有违章" : "违章查询失败" , Toast.LENGTH_SHORT ) .show();
				}
			} else {
				Toast .makeText( ViolateActivity.this , "违章查询失败" , Toast.LENGTH_SHORT ) .show();
			}
			if ( queried && MmsPlayerActivity.TEXT_SELECTED_VIOLATE_COUNT != null ) {
				MmsPlayerActivity.TEXT_SELECTED_VIOLATE_COUNT .setText( String.valueOf( v .size() ) );
			}
		}
	}
	
	/**
	 * Binds Violate rows to layout_violate_item views.
	 */
	private final class ViolateAdapter extends BaseAdapter {

		private LayoutInflater inflater ;
		private ArrayList< Violate > list ;
		
		public ViolateAdapter( LayoutInflater inflater , ArrayList< Violate > list ) {
			this.inflater = inflater ;
			this.list = list ;
		}
		
		public int getCount() {
			return list .size();
		}

		public Object getItem( int position ) {
			return list .get(position) ;
		}

		public long getItemId( int position ) {
			return position ;
		}

		public View getView( int position , View view , ViewGroup parent ) {
			Violate v = list .get(position);
			// Fields are filled only when a new row is inflated here; a passed-in view with a
			// non-null tag is returned as it is.
			if ( view == null || view .getTag() == null ) {
				view = inflater .inflate( R.layout.layout_violate_item , parent , false );
				TextView time = (TextView) view .findViewById(R.id.text_violate_time);
				time .setText( "时间：" + v .getTime() );
				TextView address = (TextView) view .findViewById(R.id.text_violate_address);
				address .setText( "地点：" + v .getAddress() );
				TextView content = (TextView) view .findViewById(R.id.text_violate_content);
				content .setText( "内容：" + v .getContent() );
				TextView code = (TextView) view .findViewById(R.id.text_violate_code);
				code .setText( v .getCode() );
				
				TextView deducted = (TextView) view .findViewById(R.id.text_violate_deducted);
				// An empty or whitespace-only value hides both the value and its title, so the row
				// shows no bare label.
				if ( v .getDeducted() .trim() .length() == 0 ) {
					TextView deductedTitle = (TextView) view .findViewById(R.id.text_violate_deducted_title);
					deductedTitle .setVisibility( View.GONE );
					deducted .setVisibility( View.GONE );
				} else {
					deducted .setText( v .getDeducted() );
				}
				
				TextView amount = (TextView) view .findViewById(R.id.text_violate_amount);
				if ( v .getAmount() .trim() .length() == 0 ) {
					TextView amountTitle = (TextView) view .findViewById(R.id.text_violate_amount_title);
					amountTitle .setVisibility( View.GONE );
					amount .setVisibility( View.GONE );
				} else {
					amount .setText( v .getAmount() );
				}
				
				TextView serial = (TextView) view .findViewById(R.id.text_violate_item_serial);
				// Serial numbers are 1-based, so position 0 shows "1".
				serial .setText( String.valueOf( position + 1 ) );
			}
			return view ;
		}
		
	}
	
}
