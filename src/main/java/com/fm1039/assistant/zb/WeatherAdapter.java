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

	public View getView( int position , View view , ViewGroup parent ) {
		Calendar c = Calendar.getInstance() ;
		c .setTime( new Date() ) ;
		int hh = c .get( Calendar.AM_PM ) ; // 0 上午 , 1 下午

		Weather w = list .get( position ) ;
		view = inflater .inflate( R.layout.layout_weather_item , parent , false ) ;
		ImageView icon = (ImageView) view .findViewById( R.id.image_weather_day_icon ) ;
		int _image = hh == 0 ? w .getImage01() : w .getImage02() ;
		if ( _image == 99 ) { // 为 99 时改用第一张图片
			_image = w .getImage01() ;
		}
		icon .setBackgroundResource( Constant.WEATHER_ICONS[_image+1] ) ;
		TextView content = (TextView) view .findViewById( R.id.text_weather_day_content ) ;
		
		SimpleDateFormat sdf = new SimpleDateFormat( "yyyy.M.d" ) ;
		sdf .setTimeZone( TimeZone .getTimeZone("GMT+08:00") ) ;
		content .setText( String .format( "%s  %s\n%s\n温度  %s" ,
				sdf .format( w .getDay() ) , Constant.WEEKS[w .getWeekDay()-1] , w .getWeather() , w .getTemplate() ) ) ;
		return view ;
	}
	
}
