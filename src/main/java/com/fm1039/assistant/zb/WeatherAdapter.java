/*
 * Turns a list of Weather days into list rows showing an icon, date, weekday, description and
 * temperature. The icon code comes from image01 in the morning and image02 in the afternoon, is
 * mapped into Constant.WEATHER_ICONS, and falls back to image01 on code 99.
 */
package com.fm1039.assistant.zb;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.fm1039.assistant.wz.R;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.TimeZone;

final class WeatherAdapter extends BaseAdapter {
	
	private LayoutInflater inflater ;
	private ArrayList< Weather > list ;
	
	public WeatherAdapter( LayoutInflater inflater , ArrayList< Weather > list ) {
		this.inflater = inflater ;
		this.list = list ;
	}
	
	public int getCount() {
		return list .size() ;
	}

	public Object getItem( int position ) {
		return list .get( position ) ;
	}

	public long getItemId( int position ) {
		return position ;
	}

	/**
	 * A fresh row is inflated on each call, so the passed-in view is not reused and every field is
	 * set each time.
	 */
	public View getView( int position , View view , ViewGroup parent ) {
		Calendar c = Calendar.getInstance() ;
		c .setTime( new Date() ) ;
		// AM_PM is read in the device's default time zone.
		int amPm = c .get( Calendar.AM_PM ) ; // 0 上午 , 1 下午

		Weather weather = list .get( position ) ;
		view = inflater .inflate( R.layout.layout_weather_item , parent , false ) ;
		ImageView icon = (ImageView) view .findViewById( R.id.image_weather_day_icon ) ;
		int image = amPm == 0 ? weather .getImage01() : weather .getImage02() ;
		// Example: codes 3 and 99 in the afternoon give 99, which falls back to 3.
		if ( image == 99 ) { // 为 99 时改用第一张图片
			image = weather .getImage01() ;
		}
		// Offset by one, so code n reads entry n+1; code 3 reads WEATHER_ICONS[4].
		icon .setBackgroundResource( Constant.WEATHER_ICONS[image+1] ) ;
		TextView content = (TextView) view .findViewById( R.id.text_weather_day_content ) ;
		
		SimpleDateFormat sdf = new SimpleDateFormat( "yyyy.M.d" ) ;
		sdf .setTimeZone( TimeZone .getTimeZone("GMT+08:00") ) ;
		// WEEKS is indexed by getWeekDay()-1, so Sunday (1) reads WEEKS[0]. The date uses yyyy.M.d
		// in GMT+8, with no leading zeros on month or day.
		content .setText( String .format( "%s  %s\n%s\n温度  %s" ,
				sdf .format( weather .getDay() ) , Constant.WEEKS[weather .getWeekDay()-1] , weather .getWeather() , weather .getTemperature() ) ) ;
		return view ;
	}
	
}
