/*
 * Holds one day's forecast: the date, description and temperature text, and two numeric icon
 * codes, with a helper that reads the weekday in UTC+8.
 */
package com.fm1039.assistant.zb;

import java.util.Calendar;
import java.util.Date;
import java.util.TimeZone;

// 一天的天气信息
final class Weather {
	
	private Date day ;
	private String weather ;
	private String temperature ;
	private int image01 ;
	private int image02 ;
	
	public Weather( Date day , String weather , String temperature , String image01 , String image02 ) {
		this.day = day ;
		this.weather = weather ;
		this.temperature = temperature ;
		// Integer.valueOf throws NumberFormatException for a null or non-numeric code, so
		// construction fails on such input.
		this.image01 = Integer .valueOf( image01 ) ;
		this.image02 = Integer .valueOf( image02 ) ;
	}
	
	public Date getDay() {
		return day ;
	}
	
	public int getWeekDay() {
		// The weekday is read in GMT+08:00 whatever the device zone, giving Calendar.SUNDAY (1)
		// through Calendar.SATURDAY (7).
		Calendar c = Calendar.getInstance( TimeZone .getTimeZone("GMT+08:00") ) ;
		c .setTime( day ) ;
		return c .get( Calendar.DAY_OF_WEEK ) ;
	}
	
	public String getWeather() {
		return weather ;
	}
	
	public String getTemperature() {
		return temperature ;
	}
	
	public int getImage01() {
		return image01 ;
	}
	
	public int getImage02() {
		return image02 ;
	}
	
}
