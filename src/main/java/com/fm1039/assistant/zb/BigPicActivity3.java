/*
 * Full-screen viewer for one bitmap. onCreate takes it from a local photo path, or from a URL
 * through the disk cache or an asynchronous download. That single bitmap field is replaced by a
 * rotated copy when a rotate button is pressed, written out as a PNG by the save branch, and
 * recycled in onDestroy. A download ends in the callback field, which shows the image, reveals the
 * button bar and hides the progress bar.
 */
package com.fm1039.assistant.zb;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Matrix;
import android.os.Bundle;
import android.os.Environment;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.Toast;

import com.baidu.mobstat.StatService;
import com.fm1039.assistant.wz.R;
import com.fm1039.assistant.zb.engin.ClippingPicture;
import com.fm1039.assistant.zb.util.ImageUtil;

import java.io.File;
import java.io.FileOutputStream;
import java.util.Date;

public final class BigPicActivity3 extends Activity implements View.OnClickListener, View.OnTouchListener{
	private ScaleGallery gallery;	
	private Button buttonBack,buttonSave, buttonLeft, buttonRight;
	private LinearLayout llbut;
	private Bitmap bitmap;
	private String imageBigUrl, imageUrl_small, imageBigPath, photoPath;
	/**
	 * Static, so it is shared by all instances of this activity and outlives any one of them,
	 * which is why onDestroy resets it to 0.
	 */
	private static float turnRote;
	
	public static int screenWidth,screenHeight;
	private ProgressBar progress;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		this.setContentView(R.layout.bigpic);

		gallery = (ScaleGallery)this.findViewById(R.id.gallery_scale_pic);
		
		buttonBack = (Button)this.findViewById(R.id.button_back);
		buttonSave = (Button)this.findViewById(R.id.button_save);
		buttonLeft = (Button)this.findViewById(R.id.imageview_turnleft);
		buttonRight = (Button)this.findViewById(R.id.imageview_turnright);
		buttonBack.setOnTouchListener(this);
		buttonSave.setOnTouchListener(this);
		buttonLeft.setOnClickListener(this);
		buttonRight.setOnClickListener(this);
		progress = (ProgressBar)this.findViewById(R.id.pb_loading);
		llbut = (LinearLayout)this.findViewById(R.id.ll_bigpic_but);
		
		imageBigUrl = getIntent().getStringExtra("WEIBO_IMAGE_URL");
		imageUrl_small =  getIntent().getStringExtra("WEIBO_IMAGE_URL_SMALL");
		photoPath = getIntent().getStringExtra("photoPath");
		screenWidth=Constant.getWidth(this);
		screenHeight=Constant.getHeight(this);


		if(TextUtils.isEmpty(photoPath)){
			// The cache file name is the MD5 of the large URL plus ".jpg", so the same URL always
			// maps to the same file and a later download into that path is found here next time.
			imageBigPath = ImageUtil.getCacheImgPath().concat(ImageUtil.md5(imageBigUrl)) + ".jpg";
			bitmap = ImageUtil.getImageFromLocal(imageBigPath, this);
			if(bitmap !=null){
				gallery.setGravity(Gravity.CENTER);
				gallery.setAdapter(new ScaleGalleryAdapter(this, screenWidth, screenHeight, new Bitmap[] {bitmap}));
				llbut.setVisibility(View.VISIBLE);
				progress.setVisibility(View.INVISIBLE);
			}else{
				// On a cache miss the button bar stays hidden until callback receives the
				// downloaded bitmap.
				ImageUtil.loadImage(imageBigPath, imageBigUrl, callback, this);				
			}
		}else{
			bitmap = ClippingPicture.Resize(this, photoPath);
			gallery.setGravity(Gravity.CENTER);
			gallery.setAdapter(new ScaleGalleryAdapter(this, screenWidth, screenHeight, new Bitmap[] {bitmap}));
			llbut.setVisibility(View.VISIBLE);
			progress.setVisibility(View.INVISIBLE);
		}
	}


	
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// The search key is consumed so it does nothing on this screen; every other key gets
		// default handling.
		if(keyCode == KeyEvent.KEYCODE_SEARCH) {
			return true;
		}
		return super.onKeyDown(keyCode, event);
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

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.button_back:
			this.finish();
			break;
		case R.id.button_save://保存
			//1.创建目录
			File dir = new File(Environment.getExternalStorageDirectory(),"pictures");
			dir.mkdir();
			
			//2.创建空白文件
			File file = new File(Environment.getExternalStorageDirectory(),String.format("pictures/%d.png", new Date().getTime()));
			try {
				file.createNewFile();
				
				//3.写入文件内容
				FileOutputStream out = new FileOutputStream(file);
				// Quality 100 is ignored for lossless PNG; because the current bitmap field is
				// written, a rotated image is saved rotated.
				bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
				out.flush();
				out.close();
				Toast.makeText(this, String.format("图片已经保存到\n%s", file.getAbsolutePath()), Toast.LENGTH_LONG).show();
			}
			catch (Exception e) 
			{
				e.printStackTrace();
				Toast.makeText(this, "保存图片文件失败，请检查SD卡", Toast.LENGTH_SHORT).show();
			}
			break;
		case R.id.imageview_turnleft:
			// Each press rotates the current bitmap again, so turns add up; negative degrees turn
			// counterclockwise on screen.
			turnRote = -90f;
			turn(turnRote);
			break;
		case R.id.imageview_turnright:
			turnRote = 90f;
			turn(turnRote);
			break;
		default:
			break;
		}

	}

	/**
	 * Makes a rotated copy and shows it in a new adapter sized to the copy, so an 800x600 image
	 * becomes 600x800 after one turn.
	 */
	private synchronized void turn(float turnRote){
		//旋转图片 动作
		Matrix matrix = new Matrix();; 
		matrix.postRotate(turnRote);
		System.gc();
		bitmap = Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(), bitmap.getHeight(), matrix, true);  
		System.gc();
		//重新显示图片
		gallery.setAdapter(new ScaleGalleryAdapter(this, bitmap.getWidth(), bitmap.getHeight(), new Bitmap[] {bitmap}));
		
	}
	
	/**
	 * A null bitmap leaves the screen unchanged, with the progress bar still showing.
	 */
	private ImageUtil.ImageCallback callback = new ImageUtil.ImageCallback() {
		@Override
		public void loadImage(Bitmap bmp, String imageUrl) {
			if(bmp !=null){
				// Row bytes times height is the pixel buffer size, so a 1000x1000 image at 4 bytes
				// per pixel is exactly 4,000,000 bytes. That triggers a load of the small URL into
				// the same cache path, which calls back here again.
				if(bmp.getRowBytes() * bmp.getHeight() >= 4000000){
					ImageUtil.loadImage(imageBigPath, imageUrl_small, callback, BigPicActivity3.this);
				}else{
					gallery.setGravity(Gravity.CENTER);
					gallery.setAdapter(new ScaleGalleryAdapter(BigPicActivity3.this, screenWidth, screenHeight, new Bitmap[] {bmp}));
				}
				llbut.setVisibility(View.VISIBLE);
				progress.setVisibility(View.INVISIBLE);
				bitmap = bmp;
			}
		}
	};//回调接口

	@Override
	public boolean onTouch(View v, MotionEvent event) {
		switch (v.getId()) {
		case R.id.button_back:
			switch (event.getAction()) {
			case MotionEvent.ACTION_DOWN:
				v.setBackgroundResource(R.drawable.image_button_back_hd);				
				break;
			case MotionEvent.ACTION_UP:
			case MotionEvent.ACTION_CANCEL:
				v.setBackgroundResource(R.drawable.image_button_back);	
				break;
			}
			break;
			case R.id.button_save:
				switch (event.getAction()) {
				case MotionEvent.ACTION_DOWN:
					v.setBackgroundResource(R.drawable.image_button_save_hd);				
					break;
				case MotionEvent.ACTION_UP:
				case MotionEvent.ACTION_CANCEL:
					v.setBackgroundResource(R.drawable.image_button_save);	
					break;
				}
				break;
		}
		// Returning false lets the view handle the event as usual, so only the background changes
		// here.
		return false;
	}
	
	@Override
	protected void onDestroy() {
		super.onDestroy();
		turnRote = 0f;
		if(bitmap != null)
			bitmap.recycle();
	}
}
