/*
 * Static image helpers that save a bitmap as a timestamped JPEG into a fixed folder, pick a decode
 * sample size from the image bounds and the screen height, convert between Drawable and Bitmap,
 * and delete a file. Both save methods take their name from setTalkFileNames, which also stores
 * the last generated name in talkPicName. Resize and getOpts first decode only the bounds, then
 * set inSampleSize from width and height ratios against targets that depend on the screen height.
 */
package com.fm1039.assistant.zb.engin;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.PixelFormat;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.view.Display;
import android.view.WindowManager;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.sql.Date;
import java.text.SimpleDateFormat;

public class ClippingPicture
{
	public static String talkPicName;// 想说中图片名称
	// 保存文件的地址 ===想说
	public static final String TALK_FILES =  PublicDate.getMobileSdCardFile()+ "/BJtraffic/pic/";
	
	public static String signinPicName = "";// 签到用的图片名

	/** 保存想说中bitmap为图片到本地 */
	public static File saveTalkBitmap(Bitmap bitmap)
	{
		File myCaptureFile = new File(TALK_FILES);
		if (!myCaptureFile.exists()) {
			myCaptureFile.mkdirs();
		}
		// The name has one-second resolution, so two saves within the same second get the same
		// name and the later write replaces the earlier file.
		File f = new File(myCaptureFile + "/" + setTalkFileNames());
		try {
			BufferedOutputStream bos = new BufferedOutputStream(
					new FileOutputStream(f));
			bitmap.compress(Bitmap.CompressFormat.JPEG, 50, bos);
			bos.flush();
			bos.close();
		} catch (Exception e) {
			e.printStackTrace();
			// A failed write returns null instead of throwing, so callers must check the result.
			f = null;
		}
		return f;
	}
	
	/** 保存想说中bitmap为图片到本地 不需要压缩不损失画质 */
	public static File saveTalkBitmap2(Bitmap bitmap)
	{
		File myCaptureFile = new File(TALK_FILES);
		if (!myCaptureFile.exists()) {
			myCaptureFile.mkdirs();
		}
		File f = new File(myCaptureFile + "/" + setTalkFileNames());
		try {
			BufferedOutputStream bos = new BufferedOutputStream(
					new FileOutputStream(f));
			// Differs from saveTalkBitmap only in using JPEG quality 100 instead of 50.
			bitmap.compress(Bitmap.CompressFormat.JPEG, 100, bos);
			bos.flush();
			bos.close();
		} catch (Exception e) {
			e.printStackTrace();
			f = null;
		}
		return f;
	}

	/** 给想说中裁剪的图片设置名称 */
	public static String setTalkFileNames()
	{
		// 用日期作为文件名称
		Date date = new Date(System.currentTimeMillis());
		SimpleDateFormat dateFormat = new SimpleDateFormat("'IMG'_yyyyMMdd_HHmmss");
		talkPicName = dateFormat.format(date) + "_talk" + ".jpg";
		return talkPicName;
	}
	
	/** 获取屏幕宽 */
	public static int getWindowWidth(Context context){
		Display display = getDisplay(context);
		return display.getWidth(); // deprecated
	}
	/** 获取屏幕高 */
	public static int getWindowHeigth(Context context){
		Display display = getDisplay(context);
		return display.getHeight(); // deprecated
	}

	/**
	 *  压缩bitmap并返回
	 * @param filepath 文件路径
	 */
	public static Bitmap Resize(Context context,String filepath) {
		//获取屏幕的宽和高
		BitmapFactory.Options opts = new BitmapFactory.Options();
		opts.inJustDecodeBounds = true;//只解析图片边沿获取高和宽
		BitmapFactory.decodeFile(filepath, opts);
		double x, y;
		double width = opts.outWidth;
		double height = opts.outHeight;
		
		// 根据屏的大小和图片大小计算出缩放比例 
		if (getWindowHeigth(context) < 860 && getWindowHeigth(context) > 500) {//分辨率 800 480
			x = width / 410;
			y = height / 700;// 横屏时 要调换
		} else {
			if (getWindowHeigth(context) <= 500) {//分辨率 480 320
				x = width / getWindowWidth(context);
				y = height / getWindowHeigth(context);
			} else {//分辨率 1280 720
				x = width / 350;
				y = height / 600;
			}
		}
		// The larger ratio wins, rounded to the nearest integer; Math.rint rounds halves to even,
		// and ratios under 0.5 round to 0, which BitmapFactory treats like 1.
		if (x >= y) {
			opts.inSampleSize = (int) Math.rint(x);
		}
		if (y >= x) {
			opts.inSampleSize = (int) Math.rint(y);
		}
		// A very tall or very wide image overrides the rounding: 300 by 3500 on an 800-high screen
		// gives x about 0.73 and y = 5, so the sample size is forced from 5 to 8.
		if ((y > 4 && x < 1) || (y < 1 && x > 4)) {
			opts.inSampleSize = 8;
		}
		opts.inJustDecodeBounds = false;//显示图片
		return BitmapFactory.decodeFile(filepath, opts);
	}

	private static Display getDisplay(Context context) {
		WindowManager windowManager = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
		return windowManager.getDefaultDisplay(); // deprecated
	}
	
	/**
	 * 图片缩放比例计算
     * @param context
     * @param inputStream 图片输入流
     * @return
     */
	public static BitmapFactory.Options getOpts(Context context,InputStream inputStream){
		Display display = getDisplay(context);
	    BitmapFactory.Options opts = new BitmapFactory.Options();
		opts.inJustDecodeBounds = true;//只解析图片边沿获取高和宽
		BitmapFactory.decodeStream(inputStream, null, opts);
		double x, y;
		double width = opts.outWidth;
		double height = opts.outHeight;
		int windowwidth  = display.getWidth(); // deprecated
		int windowheigth  = display.getHeight(); // deprecated
		
	      // 根据屏的大小和图片大小计算出缩放比例 
	      if (windowheigth < 860 && windowheigth > 500) {//分辨率 800 480
	    	  x = width / 410;
			  y = height / 700;// 横屏时 要调换
	      } else {
	    	  if (windowheigth <= 500) {//分辨率 480 320
	    		  x = width / windowwidth;
					y = height / windowheigth;
			  } else {//分辨率 1280 720
					x = width / 350;
					y = height / 600;

	    	  }
		 }
			 // Unlike Resize, a ratio of 1 or below leaves inSampleSize at its default, and 0.05
			 // is added before rounding, so x = 2.46 becomes 3 rather than 2.
			 if (x >= y && x > 1) {
				 opts.inSampleSize = (int) Math.rint(0.05 + x);
			 }
			 if (y >= x && y > 1) {
				 opts.inSampleSize = (int) Math.rint(0.05 + y);
			 }
			 if ((y > 4 && x < 1) || (y < 1 && x > 4)) {
				 opts.inSampleSize = 8;
			 }
			 opts.inJustDecodeBounds = false;//显示图片
		   // Only the bounds have been read from inputStream; decoding the pixels with these
		   // options is left to the caller.
		   return opts;
	 }
	
	/**
	 * Drawable转换成Bitmap
	 * @param drawable
	 * @return
	 */
	public static Bitmap drawableToBitmap( Drawable drawable ) { 
		// Needs a drawable with a positive intrinsic size; the bitmap has an alpha channel unless
		// the drawable reports itself opaque, in which case RGB_565 is used.
		Bitmap bitmap = Bitmap.createBitmap(
		drawable .getIntrinsicWidth(), 
		drawable .getIntrinsicHeight(), 
		drawable .getOpacity() != PixelFormat.OPAQUE ? Bitmap.Config. ARGB_8888 : Bitmap.Config.RGB_565); 
		Canvas canvas = new Canvas(bitmap); 
		drawable .setBounds(0, 0, drawable .getIntrinsicWidth(), drawable .getIntrinsicHeight()); 
		drawable .draw(canvas); 
		return bitmap; 
	}
	
	/** Bitmap转换成Drawable */
	@SuppressWarnings("deprecation")
	public static Drawable bitmapToDrawable(Bitmap bmp)
	{
		return new BitmapDrawable(bmp);
	}
	
	/**
	 * 删除sdcard上的文件
	 * @param fileName 文件名
	 */
	public static void deleteSDFile(String fileName) {
		File file = new File(fileName);
		// Missing paths and directories are ignored, and the result of delete is not checked.
		if (file == null || !file.exists() || file.isDirectory())
			return;
		file.delete();
	}
	
}
