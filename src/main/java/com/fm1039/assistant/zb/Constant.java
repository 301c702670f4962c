/*
 * Holds app-wide constants: weekday labels starting with Sunday, request codes, and a weather-icon
 * table of 33 entries in which several indices share one drawable, so valid indices are 0 to 32.
 * Static helpers give screen size, bitmap downscaling, a province-to-plate-prefix lookup and dp/px
 * conversion. Request codes run from 0 to 10, plus a separate block from 32768 to 32771 for the
 * theme flow, so no two codes collide.
 */
package com.fm1039.assistant.zb;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Matrix;
import android.util.DisplayMetrics;

import com.fm1039.assistant.wz.R;

/**
 * 常量
 */
public class Constant {
	
	/**
	 * 空字符串
	 */
	public static final String STRING_NULL = "";

	/**
	 * 星期
	 */
	public static final String[] WEEKS = {
		"周日", "周一", "周二", "周三", "周四", "周五", "周六"
	};
	
	/**
	 * 天气图标
	 */
	public static final int[] WEATHER_ICONS = {
		R.drawable.image_weather_99, R.drawable.image_weather_0, R.drawable.image_weather_1, 
		R.drawable.image_weather_2, R.drawable.image_weather_3, R.drawable.image_weather_4, 
		R.drawable.image_weather_5, R.drawable.image_weather_6, R.drawable.image_weather_4, 
		R.drawable.image_weather_8, R.drawable.image_weather_9, R.drawable.image_weather_10, 
		R.drawable.image_weather_10, R.drawable.image_weather_10, R.drawable.image_weather_13, 
		R.drawable.image_weather_14, R.drawable.image_weather_14, R.drawable.image_weather_16, 
		R.drawable.image_weather_16, R.drawable.image_weather_18, R.drawable.image_weather_19, 
		R.drawable.image_weather_20, R.drawable.image_weather_8, R.drawable.image_weather_9, 
		R.drawable.image_weather_10, R.drawable.image_weather_10, R.drawable.image_weather_10, 
		R.drawable.image_weather_14, R.drawable.image_weather_16, R.drawable.image_weather_16, 
		R.drawable.image_weather_20, R.drawable.image_weather_20, R.drawable.image_weather_20
	};
	
	/**
	 * 前台返回
	 */
	public static final int REQUEST_FRONT_ACTIVITY = 0;
	
	/**
	 * 登录返回
	 */
	public static final int REQUEST_LOGIN_ACTIVITY = 1;
	
	/**
	 * 复现摄像头
	 */
	public static final int REQUEST_CAMERA_TRAFFIC = 2;
	
	/**
	 * 实况摄像头
	 */
	public static final int REQUEST_CAMERA_PART = 3;
	
	/**
	 * Sits between the camera and city codes in the small 0 to 10 range.
	 */
	public static final int REQUEST_PICTURE_PART = 4;
	
	/**
	 * 城市选择
	 */
	public static final int REQUEST_CITY = 5;
	
	/**
	 * 车型信息
	 */
	public static final int REQUEST_CARTYPE = 6;
	
	/**
	 * 添加爱车
	 */
	public static final int REQUEST_CAR_ADD = 7;
	
	/**
	 * 爱车信息
	 */
	public static final int REQUEST_CAR_MORE = 8;
	
	/**
	 * 广播拍照主题
	 */
	public static final int REQUEST_THEME = 32768;
	
	/**
	 * 广播拍照主题拍摄
	 */
	public static final int REQUEST_THEME_CAPTURE = 32768 + 1;
	
	/**
	 * 广播拍照主题选择
	 */
	public static final int REQUEST_THEME_PICK = 32768 + 2;
	
	/**
	 * 广播拍照主题裁剪
	 */
	public static final int REQUEST_THEME_CUT = 32768 + 3;
	
	/**
	 * 规章注册
	 */
	public static final int REQUEST_REGIST = 9;
	
	/**
	 * 标签
	 */
	public static final int REQUEST_TAG = 10;
	
	/**
	 * The private constructor keeps this static-only holder from being instantiated.
	 */
	private Constant() {
	}
	
	/**
	 * Reads the default display's current metrics; the width is in pixels.
	 */
	public static int getWidth(Activity activity) {
		DisplayMetrics dm = new DisplayMetrics();
		activity.getWindowManager().getDefaultDisplay().getMetrics(dm);
		return dm.widthPixels;
	}
	
	/**
	 * Same as getWidth, but returns the height in pixels.
	 */
	public static int getHeight(Activity activity) {
		DisplayMetrics dm = new DisplayMetrics();
		activity.getWindowManager().getDefaultDisplay().getMetrics(dm);
		return dm.heightPixels;
	}
	
	/**
	 * Scales the bitmap so its longer side equals length while keeping the aspect ratio. For
	 * example, 800x600 with length 400 gives ih 0.75, a target of 400x300 and a scale of 0.5 on
	 * both axes. A bitmap already within length on both sides is returned unchanged.
	 */
	public static Bitmap resize(Bitmap bitmap, int length) {
		int width = bitmap.getWidth();
		int height = bitmap.getHeight();
		if (width > length || height > length) {
			int dw;
			int dh;
			float iw;
			float ih;
			if (width > height) {
				ih = ((float)height) / width;
				dw = length;
				dh = (int)(dw * ih);
			}
			else {
				iw = ((float)width) / height;
				dh = length;
				dw = (int)(dh * iw);
			}
			float scaleWidth = ((float)dw) / width;
			float scaleHeight = ((float)dh) / height;
			Matrix matrix = new Matrix();
			matrix.postScale(scaleWidth, scaleHeight);
			Bitmap img = Bitmap.createBitmap(bitmap, 0, 0, width, height, matrix, true);
			// Once the scaled copy exists the source bitmap is recycled, so after a resize the
			// caller must use only the returned bitmap.
			bitmap.recycle();
			bitmap = img;			
		}
		return bitmap;
	}
	
	public static String getAreaPlate(String area) {
		// Maps a province name to its one-character plate prefix and returns an empty string for
		// any name not listed.
		return area.equalsIgnoreCase("北京") ? "京" :
			area.equals("上海") ? "沪" :
			area.equals("天津") ? "津" :
			area.equals("重庆") ? "渝" :
			area.equals("河北") ? "冀" :
			area.equals("山西") ? "晋" :
			area.equals("内蒙古") ? "蒙" :
			area.equals("辽宁") ? "辽" :
			area.equals("吉林") ? "吉" :
			area.equals("黑龙江") ? "黑" :
			area.equals("江苏") ? "苏" :
			area.equals("浙江") ? "浙" :
			area.equals("安徽") ? "皖" :
			area.equals("福建") ? "闽" :
			area.equals("江西") ? "赣" :
			area.equals("山东") ? "鲁" :
			area.equals("河南") ? "豫" :
			area.equals("湖北") ? "鄂" :
			area.equals("湖南") ? "湘" :
			area.equals("广东") ? "粤" :
			area.equals("广西") ? "桂" :
			area.equals("海南") ? "琼" :
			area.equals("四川") ? "川" :
			area.equals("贵州") ? "贵" :
			area.equals("云南") ? "云" :
			area.equals("西藏") ? "藏" :
			area.equals("陕西") ? "陕" :
			area.equals("甘肃") ? "甘" :
			area.equals("青海") ? "青" :
			area.equals("宁夏") ? "宁" :
			area.equals("新疆") ? "新" : "";
	}
	
	/** 
	* 根据手机的分辨率从 dp 的单位 转成为 px(像素) 
	*/ 
	public static int dip2px(Context context, float dpValue) { 
		// Adding 0.5 before truncating rounds to the nearest pixel; for example, 3dp at density
		// 1.5 is 4.5, plus 0.5 gives 5.0, which becomes 5px.
		final float scale = context.getResources().getDisplayMetrics().density; 
		return (int) (dpValue * scale + 0.5f); 
	} 
		
	/** 
	 * 根据手机的分辨率从 px(像素) 的单位 转成为 dp 
	 */ 
	public static int px2dip(Context context, float pxValue) { 
		final float scale = context.getResources().getDisplayMetrics().density; 
		// This is the inverse rounding; for example, 5px at density 1.5 is about 3.33, plus 0.5
		// gives 3.83, which truncates to 3dp.
		return (int) (pxValue / scale + 0.5f); 
	} 
}
