/*
 * Persists the last weather reply as three strings (content, an "xx" value and an update date),
 * each in its own private SharedPreferences file under the same key. save() writes and commits the
 * three in turn, and each getter reads one back, returning "" when nothing was saved. One instance
 * is kept, holding the Context from the first getInstance call.
 */
package com.fm1039.assistant.zb;

import android.content.Context;
import android.content.SharedPreferences;

final class WeatherManager {
	
	private static final String FILE_WEATHER_CONTENT = "weather_content" ;
	private static final String FILE_WEATHER_XX = "weather_xx" ;
	private static final String FILE_WEATHER_UPDATE = "weather_update" ;
	
	private static final String KEY = "weather" ;
	
	/**
	 * Later calls ignore their context argument and reuse the first one.
	 */
	private static WeatherManager manager = null ;
	
	public static WeatherManager getInstance( Context context ) {
		if ( manager == null ) {
			manager = new WeatherManager(context) ;
		}
		return manager ;
	}
	
	private Context context ;
	
	private WeatherManager( Context context ) {
		this.context = context ;
	}
	
	// 保存
	public void save( String content , String xx , String date ) {
		SharedPreferences sp ;
		SharedPreferences .Editor spe ;
		sp = context .getSharedPreferences( FILE_WEATHER_CONTENT , Context.MODE_PRIVATE ) ;
		spe = sp .edit() ;
		spe .putString( KEY , content ) ;
		// commit() writes synchronously, so each file is stored before the next is edited. The
		// three are not written as one atomic set, so a failure partway can leave them mismatched.
		spe .commit() ;
		
		sp = context .getSharedPreferences( FILE_WEATHER_XX , Context.MODE_PRIVATE ) ;
		spe = sp .edit() ;
		spe .putString( KEY , xx ) ;
		spe .commit() ;
		
		sp = context .getSharedPreferences( FILE_WEATHER_UPDATE , Context.MODE_PRIVATE ) ;
		spe = sp .edit() ;
		spe .putString( KEY , date ) ;
		spe .commit() ;
	}
	
	// 读取
	public String getContent() {
		SharedPreferences sp ;
		sp = context .getSharedPreferences( FILE_WEATHER_CONTENT , Context.MODE_PRIVATE ) ;
		return sp .getString( KEY , "" ) ;
	}
	
	public String getXX() {
		SharedPreferences sp ;
		sp = context .getSharedPreferences( FILE_WEATHER_XX , Context.MODE_PRIVATE ) ;
		return sp .getString( KEY , "" ) ;
	}
	
	public String getDate() {
		SharedPreferences sp ;
		sp = context .getSharedPreferences( FILE_WEATHER_UPDATE , Context.MODE_PRIVATE ) ;
		return sp .getString( KEY , "" ) ;
	}
	
}
