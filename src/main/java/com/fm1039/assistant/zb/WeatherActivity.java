/*
 * Shows the forecast for one city, identified by the "CITYID" intent extra. The title is built
 * from the city name that CityManager looks up. Every load goes through onClick(buttonRefresh),
 * which runs a TaskLoadWeatherList with this activity and the city id. That happens in onCreate
 * and again each time the activity restarts after being stopped. Back, by button or key, finishes
 * the activity.
 */
package com.fm1039.assistant.zb;

import android.app.Activity;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;

import com.baidu.mobstat.StatService;
import com.fm1039.assistant.wz.R;

public final class WeatherActivity extends Activity implements View.OnClickListener , View.OnTouchListener {
	
	private Button buttonBack ;
	private Button buttonRefresh ;
	private TextView textContent ;
	ListView listWeather ;
	
	private String cityid ;
	
	protected void onCreate( Bundle savedInstanceState ) {
		super .onCreate( savedInstanceState ) ;
		setContentView( R.layout.weather ) ;
		
		buttonBack = (Button) findViewById( R.id.button_back ) ;
		buttonRefresh = (Button) findViewById( R.id.button_refresh ) ;
		textContent = (TextView) findViewById( R.id.text_top_content ) ;
		listWeather = (ListView) findViewById( R.id.list_weather ) ;
		
		buttonBack .setOnTouchListener( this ) ;
		buttonRefresh .setOnTouchListener( this ) ;
		
		cityid = getIntent() .getStringExtra( "CITYID" ) ;
		
		// "%s天气" yields "<city name> weather".
		textContent .setText( String .format( "%s天气" , CityManager .getInstance( this ) .getCityName( cityid ) ) ) ;
		// Starts the first load without a user tap.
		onClick( buttonRefresh ) ;
	}
	
	protected void onRestart() {
		super .onRestart() ;
		// onRestart runs only when returning from the stopped state, so the forecast reloads each
		// time the user comes back.
		onClick( buttonRefresh ) ;
	}
	
	/**
	 * Swaps the pressed and normal backgrounds; returning false lets click handling continue.
	 */
	public boolean onTouch( View view , MotionEvent event ) {
		switch ( view .getId() ) {
			case R.id.button_back :
				switch ( event .getAction() ) {
					case MotionEvent.ACTION_DOWN :
						view .setBackgroundResource( R.drawable.image_button_back_hd ) ;
					break ;
					case MotionEvent.ACTION_UP :
					case MotionEvent.ACTION_CANCEL :
						view .setBackgroundResource( R.drawable.image_button_back ) ;
					break ;
				}
			break ;
			case R.id.button_refresh :
				switch ( event .getAction() ) {
					case MotionEvent.ACTION_DOWN :
						view .setBackgroundResource( R.drawable.image_button_refresh_rect_hd ) ;
					break ;
					case MotionEvent.ACTION_UP :
					case MotionEvent.ACTION_CANCEL :
						view .setBackgroundResource( R.drawable.image_button_refresh_rect ) ;
					break ;
				}
			break ;
		}
		return false ;
	}

	public void onClick( View view ) {
		switch ( view .getId() ) {
			case R.id.button_back :
				finish() ;
			break ;
			case R.id.button_refresh :
				new TaskLoadWeatherList( this ) .execute( cityid ) ;
			break ;
		}
	}
	
	/**
	 * The search key is consumed with no action, back finishes through onClick, and other keys get
	 * default handling.
	 */
	@Override
	public boolean onKeyDown( int keyCode , KeyEvent event ) {
		boolean result = true ;
		if ( keyCode == KeyEvent.KEYCODE_SEARCH ) {
			
		} else if ( keyCode == KeyEvent.KEYCODE_BACK ) {
			onClick( buttonBack ) ;
		} else {
			result = super .onKeyDown( keyCode , event ) ;
		}
		return result ;
	}
	
	/**
	 * StatService.onResume and onPause are paired so the statistics session covers the visible
	 * period.
	 */
	protected void onResume() {
		super .onResume() ;
		StatService .onResume( this ) ;
	}

	protected void onPause() {
		super .onPause() ;
		StatService .onPause( this ) ;
	}
	
}
