/*
 * Shows the signed-in user's profile screen: name, phone, avatar, signature, credits, level,
 * follow, fan and post counts, and a push-reminder switch, with links to related screens. onCreate
 * takes the user, then starts TaskLoadingInfo, which caches phone and avatar URL through
 * InfoManager before init draws them, and loadUserSignName, which fills signature and counters. An
 * avatar change goes from camera or gallery through onActivityResult request codes 0, 1 and 2 to
 * TaskUpdateInfoPic. That task posts the cropped file as multipart data and stores the returned
 * avatar URL. InfoManager keeps per-user phone and avatar values in the "info" preferences file.
 */
package com.fm1039.assistant.zb;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.provider.MediaStore;
import android.text.TextUtils;
import android.text.format.DateFormat;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.baidu.mobstat.StatService;
import com.fm1039.assistant.wz.R;
import com.fm1039.assistant.zb.engin.PublicDate;
import com.fm1039.assistant.zb.ui.CpeopleRelacionActivity;
import com.bramelia.MmsPlayerActivity;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.net.URLEncoder;
import java.util.Date;

import org.apache.http.HttpResponse;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.ByteArrayEntity;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.util.EntityUtils;
import org.json.JSONObject;

public final class InfoActivity extends Activity implements View.OnClickListener, View.OnTouchListener
{
    /**
     * Name format of the per-user cropped avatar inside dirFile; %s gets the URL-encoded username,
     * so a name "a b" gives fm1039_info_cut_pic_a+b.jpg.
     */
    private static final String FILE_INFO_CUT_NAME = "fm1039_info_cut_pic_%s.jpg";
    /**
     * Fixed name of the raw camera shot; every capture overwrites it before it is handed to the
     * crop step.
     */
    private static final String FILE_INFO_CAPTURE = "fm1039_info_capture_pic.jpg";

    /**
     * Static, and onCreate only replaces it when MmsPlayerActivity.ONLINE_USER is non-null, so a
     * user set by an earlier instance can be reused.
     */
    private static User user;
	private ImageView ivReOn,ivReOff;
    private ImageView iv_info_home;
    private ImageView imageInfoPicture;
    private Button buttonBack;
    private LinearLayout ll_info_attention, ll_info_fs, ll_info_broadcast;
    private TextView tv_info_name;
    private TextView tv_info_phone;
    private TextView tv_info_grade;
    private TextView tv_info_level;
    private TextView tv_info_attention;
    private TextView tv_info_fs;
    private TextView tv_info_broadcast;
    
    private TextView tv_info_signname;
    private ProgressBar pb_info;
    /**
     * Rebuilt at the start of every onClick and reused by promptDialog, so it carries whatever
     * FORWARDCODE extra was put last.
     */
    private Intent infoChangeIntent;
    
    /**
     * Assistant folder on the storage root, created in onCreate if absent; holds both the camera
     * shot and the cropped avatar.
     */
    private File dirFile;
    private File protraitFile;
    private File cameraFile;
    /**
     * Both Uris are set in the avatar-source dialog before any camera or picker launch, and
     * onActivityResult reads them when the result comes back.
     */
    private Uri origUri;
    private Uri cropUri;
    
    /**
     * Latest signature from loadUserSignName, passed as the SIGNNAME extra to the edit screen;
     * starts empty so the extra has a value before the first load finishes.
     */
    private String signName = "";
    
    /**
     * "cnewconfig" preferences; the isopenremind key holds the push-reminder switch, read with
     * default true.
     */
    SharedPreferences sp;
    SharedPreferences.Editor editor;

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.info);
    	sp = getSharedPreferences("cnewconfig", Context.MODE_PRIVATE);
    	editor = sp.edit();
        pb_info = (ProgressBar) findViewById(R.id.pb_info);
        buttonBack = (Button) findViewById(R.id.button_back);
        buttonBack.setOnTouchListener(this);
        imageInfoPicture = (ImageView) findViewById(R.id.image_info_picture);
        tv_info_signname = (TextView) findViewById(R.id.tv_info_signname);
        tv_info_name = (TextView) findViewById(R.id.tv_info_name);
        tv_info_phone = (TextView) findViewById(R.id.tv_info_phone);
        ivReOn = (ImageView) findViewById(R.id.iv_remind_on);
        ivReOn.setOnClickListener(this);
        ivReOff = (ImageView) findViewById(R.id.iv_remind_off);
        ivReOff.setOnClickListener(this);
        tv_info_grade = (TextView) findViewById(R.id.tv_info_grade);
        tv_info_level = (TextView) findViewById(R.id.tv_info_level);
        tv_info_attention = (TextView) findViewById(R.id.tv_info_attention);
        tv_info_fs = (TextView) findViewById(R.id.tv_info_fs);
        tv_info_broadcast = (TextView) findViewById(R.id.tv_info_broadcast);
        iv_info_home = (ImageView) findViewById(R.id.iv_info_home);
        iv_info_home.setOnClickListener(this);
        ll_info_attention = (LinearLayout) findViewById(R.id.ll_info_attention);
        ll_info_fs = (LinearLayout) findViewById(R.id.ll_info_fs);
        ll_info_broadcast = (LinearLayout) findViewById(R.id.ll_info_broadcast);
        
        ll_info_attention.setOnClickListener(this);
        ll_info_fs.setOnClickListener(this);
        ll_info_broadcast.setOnClickListener(this);
        
        dirFile = new File(PublicDate.getMobileSdCardFile(), "Assistant");
        
        if (!dirFile.exists()) {
        	dirFile.mkdirs();
		}
        //提示是否开启推送通知
        if(sp.getBoolean("isopenremind", true)){
        	ivReOff.setVisibility(View.GONE);
        	ivReOn.setVisibility(View.VISIBLE);
        }else{
        	ivReOff.setVisibility(View.VISIBLE);
        	ivReOn.setVisibility(View.GONE);
        }
        
        // ONLINE_USER takes priority; otherwise the static user left from before is used.
        if(MmsPlayerActivity.ONLINE_USER != null) user = MmsPlayerActivity.ONLINE_USER;
        if (user == null) {
        	// With no user nothing is loaded and the screen closes.
        	Toast.makeText(this, "请重试", Toast.LENGTH_SHORT).show();
        	finish();
		} else {
			try {
				user.getUsername();
			} catch (Exception e) {
				Toast.makeText(this, "请重试", Toast.LENGTH_SHORT).show();
				finish();
			}
        
	        String username = user.getUsername();
	        // The request token comes from Security.toMD5 over name, password and the weibo-user
	        // flag; onActivityResult repeats the same derivation before an avatar upload.
	        String token = Security.toMD5(username, user.getPassword(), MmsPlayerActivity.IS_WEIBO_USER);
	        // This load and loadUserSignName run at the same time and fill different views, so
	        // their order of completion does not matter.
	        new TaskLoadingInfo(this).execute(username, token);
	        
	        loadUserSignName();
		}
        
	}
	
	 //  获取用户个性签名
 	private void loadUserSignName(){
 		// Fetches the profile by uid off the UI thread while pb_info is shown. The reply must hold
 		// a "result" object with signature, credits, level, follow_count, fans_count and
 		// topic_count. A missing key or non-JSON reply throws, and the exception is only logged.
 		// Views set before the failing key keep their new text.
 		new AsyncTask<Void, Void, String>(){

 			@Override
 			protected String doInBackground(Void... params){
 				return Api.getPeopleInfoByUID(user.getUid());
 			}

 			protected void onPreExecute(){
 				super.onPreExecute();
 				pb_info.setVisibility(View.VISIBLE);
 			}

 			protected void onPostExecute(String result){
 				pb_info.setVisibility(View.GONE);
 				try{
 					JSONObject json = new JSONObject(result);
 					json = json.getJSONObject("result");
 					signName = json.getString("signature");
 					// An empty signature shows a fixed placeholder text instead of a blank line.
 					tv_info_signname.setText((signName == null || TextUtils.isEmpty(signName) ? "这家伙很懒！什么也没留下。" : signName));
 					tv_info_grade.setText("积分："+json.getString("credits"));
 					tv_info_level.setText("等级："+json.getString("level"));
 					tv_info_attention.setText(json.getString("follow_count"));
 					tv_info_fs.setText(json.getString("fans_count"));
 					tv_info_broadcast.setText(json.getString("topic_count"));
 				}catch(Exception e){
 					e.printStackTrace();
 				}
 				super.onPostExecute(result);
 			}
 		}.execute();
 	}
 	
	
	
    /**
     * Called by TaskLoadingInfo after phone and avatar URL are cached. A cropped avatar file saved
     * on this device is preferred. Otherwise the cached URL goes to AsyncImageLoader: a non-null
     * return is shown directly, and the callback also sets the view with the bitmap it receives.
     */
    private void init() {
    	String[] info = InfoManager.getInstance(this).getInformation(user.getUsername());
    	
		tv_info_name.setText(user.getUsername());
		// Index 1 is the phone; getInformation always returns "" at index 0.
		tv_info_phone.setText(info[1]);
        Bitmap img =  BitmapFactory.decodeFile(new File(dirFile, String.format(FILE_INFO_CUT_NAME, URLEncoder.encode(user.getUsername()))).getAbsolutePath());
        if (img != null) {
        	imageInfoPicture.setImageBitmap(img);
		} else {
			img = new AsyncImageLoader().loadBitmap(InfoManager.getInstance(this).getInformationPic(user.getUsername()), new AsyncImageLoader.ImageCallback() {
				@Override
				public void imageLoaded(Bitmap imageBitmap, String imageUrl) {
					imageInfoPicture.setImageBitmap(imageBitmap);
				}
			});
			if (img != null) {
				imageInfoPicture.setImageBitmap(img);
			}
		}
        
	}
    
    /**
     * Runs when coming back from another screen, such as the edit screen. It redraws the name and
     * phone, showing a prompt text when no phone is cached, and refetches signature and counters.
     * The avatar is not reloaded here.
     */
    @Override
    protected void onRestart() {
    	super.onRestart();
        tv_info_name.setText(user.getUsername());
    	
        String[] info = InfoManager.getInstance(this).getInformation(user.getUsername());
        if (info[1].length() > 0) {
        	tv_info_phone.setText(info[1]);
		} else {
			tv_info_phone.setText("请输入手机号码");
		}
        
        loadUserSignName();
    }
    

	/**
	 * Swaps the back button background to the pressed image on ACTION_DOWN and back to normal on
	 * UP or CANCEL. It returns false so the touch still reaches normal click handling.
	 */
	@Override
    public boolean onTouch(View v, MotionEvent event) {
		switch (v.getId()) {
		case R.id.button_back:
			switch (event.getAction()) {
			case MotionEvent.ACTION_DOWN:
				v.setBackgroundResource(R.drawable.image_button_back_hd);
				break;
			case MotionEvent.ACTION_CANCEL:
			case MotionEvent.ACTION_UP:
				v.setBackgroundResource(R.drawable.image_button_back);
				break;
			default:
				break;
			}
			break;
		default:
			break;
		}
		return false;
	}


	@Override
	public void onClick(View v) {
		infoChangeIntent = new Intent(InfoActivity.this, PeopleInfoChangeActivity.class);
		switch (v.getId()) {
		case R.id.button_back:
			this.finish();
			break;
		case R.id.button_main_search:
			this.startActivity(new Intent(InfoActivity.this, MainSearchActivity.class));
			break;
	    // Builds the avatar source dialog: item 0 opens the camera, item 1 the gallery. Both
	    // target files are worked out again from the current username on every choice.
	    case R.id.image_info_picture:
	    	AlertDialog.Builder builder = new AlertDialog.Builder(InfoActivity.this);
	    	builder.setIcon(android.R.drawable.ic_dialog_info);
	    	builder.setTitle("图片源");
	    	builder.setItems(new String[]{"照相机","图片库"}, new DialogInterface.OnClickListener() {
				
				@Override
				public void onClick(DialogInterface dialog, int which) {
					dialog.dismiss();
					protraitFile = new File(dirFile, String.format(FILE_INFO_CUT_NAME, URLEncoder.encode(user.getUsername())));
					cameraFile = new File(dirFile, FILE_INFO_CAPTURE);
					origUri = Uri.fromFile(cameraFile);
					cropUri = Uri.fromFile(protraitFile);
					if (which == 0) {
						startActionCamera(origUri);
					} else if(which == 1) {
						startActionPickCrop(cropUri);
					}
					
				}
			});
	    	builder.setPositiveButton("关闭", new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					dialog.dismiss();
				}
			});
	    	builder.create().show();
	    	break;
	    case R.id.tv_info_name:
	    case R.id.iv_info_change_name:
	    	// Requests 21 to 24 all open PeopleInfoChangeActivity; the FORWARDCODE extra equals
	    	// the request code and tells that screen which field to edit.
	    	infoChangeIntent.putExtra("FORWARDCODE", 24);
	    	this.startActivityForResult(infoChangeIntent, 24);
	    	break;
		 case R.id.iv_info_home:
		 case R.id.ll_info_broadcast:
		 case R.id.bt_info_user_bc_bt:
			Intent bcIntent = new Intent(InfoActivity.this, WeiboOfUserActivity.class);
			bcIntent.putExtra("WEIBO_USER_ID", user.getUid());
			bcIntent.putExtra("WEIBO_USER_NICKNAME", user.getUsername());
			// The avatar URL comes from the InfoManager cache, so it is "" until TaskLoadingInfo
			// has stored one.
			bcIntent.putExtra("WEIBO_USER_FACE", InfoManager.getInstance(InfoActivity.this).getInformationPic(user.getUsername()));
			startActivity(bcIntent);
			break;
		 case R.id.ll_info_attention:
		 case R.id.bt_info_user_at_bt:
			Intent atIntent = new Intent(InfoActivity.this, CpeopleRelacionActivity.class);
			atIntent.putExtra("WEIBO_USER_ID", user.getUid());
			atIntent.putExtra("WEIBO_USER_NICKNAME", user.getUsername());
			atIntent.putExtra("FORWARD_FLAG", "PEOPLE_FOLLOW");
			startActivity(atIntent);
			break;
		 case R.id.ll_info_fs:
		 case R.id.bt_info_user_fs_bt:
			Intent fsIntent = new Intent(InfoActivity.this, CpeopleRelacionActivity.class);
			fsIntent.putExtra("WEIBO_USER_ID", user.getUid());
			fsIntent.putExtra("WEIBO_USER_NICKNAME", user.getUsername());
			fsIntent.putExtra("FORWARD_FLAG", "PEOPLE_FANS");
			startActivity(fsIntent);
			break;
	    case R.id.rl_info_phone:
	    	infoChangeIntent.putExtra("FORWARDCODE", 21);
	    	this.startActivityForResult(infoChangeIntent, 21);
	    	break;
	    case R.id.rl_info_signname:
	    	infoChangeIntent.putExtra("FORWARDCODE", 22);
	    	infoChangeIntent.putExtra("SIGNNAME", signName);
	    	startActivityForResult(infoChangeIntent, 22);
	    	break;
	    case R.id.button_more_theme:
	    	this.startActivityForResult(new Intent(this, ThemeActivity.class), Constant.REQUEST_THEME);
	    	break;
	    case R.id.rl_info_change_pwd:
	    	infoChangeIntent.putExtra("FORWARDCODE", 23);
	    	this.startActivityForResult(infoChangeIntent, 23);
	    	break;
	    case R.id.iv_remind_on://点击提示关闭
	    	// commit writes synchronously, so the new setting is saved before the icons flip.
	    	editor.putBoolean("isopenremind", false);
	    	editor.commit();
	    	ivReOn.setVisibility(View.GONE);
	    	ivReOff.setVisibility(View.VISIBLE);
	    	break;
	    case R.id.iv_remind_off://点击提示开启
	    	editor.putBoolean("isopenremind", true);
	    	editor.commit();
	    	ivReOn.setVisibility(View.VISIBLE);
	    	ivReOff.setVisibility(View.GONE);
	    	break;
		default:
			break;
		}
	}
	
    /**
     * Gallery pick that asks the picker to crop in place to a 128x128 square written to output.
     * Request 1 goes straight to upload in onActivityResult, skipping startActionCrop.
     */
    private void startActionPickCrop(Uri output) {
        Intent intent = new Intent(Intent.ACTION_PICK);
        intent.setType("image/*");
        intent.putExtra(MediaStore.EXTRA_OUTPUT, output);
        intent.putExtra("crop", "true");
        intent.putExtra("scale", true);
        intent.putExtra("noFaceDetection", true);
        intent.putExtra("aspectX", 128);
        intent.putExtra("aspectY", 128);
        intent.putExtra("outputX", 128);
        intent.putExtra("outputY", 128);
        startActivityForResult(Intent.createChooser(intent, "选择图片"), 1);
    }
	
	/**
	 * The camera writes the full-size shot to output; request 0 then leads to the crop step.
	 */
	private void startActionCamera(Uri output) {
		Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
		intent.putExtra(MediaStore.EXTRA_OUTPUT, output);
		startActivityForResult(intent, 0);
	}
	
    /**
     * Crops the image at data to a 128x128 square written to output; request 2 then triggers the
     * upload.
     */
    private void startActionCrop(Uri data, Uri output) {
        Intent intent = new Intent("com.android.camera.action.CROP");
        intent.setDataAndType(data, "image/*");
        intent.putExtra(MediaStore.EXTRA_OUTPUT, output);
        intent.putExtra("crop", true);
        intent.putExtra("scale", true);
        intent.putExtra("noFaceDetection", true);
        intent.putExtra("aspectX", 128);
        intent.putExtra("aspectY", 128);
        intent.putExtra("outputX", 128);
        intent.putExtra("outputY", 128);
        startActivityForResult(intent, 2);
    }
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Avatar flow: 0 (camera done) crops origUri into cropUri, and 1 (gallery) or 2 (crop
		// done) uploads protraitFile, which is the file behind cropUri. Cancelled steps stop the
		// chain.
		switch (requestCode) {
		case 0: // 照相
			if (resultCode == Activity.RESULT_OK) {
				startActionCrop(origUri, cropUri);
			}
			break;
		case 1: // 图片库
		case 2: // 剪裁
			if (resultCode == Activity.RESULT_OK) {
            	String username = user.getUsername();
                String token = Security.toMD5(username, user.getPassword(), MmsPlayerActivity.IS_WEIBO_USER);
				// Upload arguments are username, token and the cropped file path, in the order
				// TaskUpdateInfoPic reads params.
				new TaskUpdateInfoPic(this).execute(username, token, protraitFile.getAbsolutePath());
			}
			break;
		// Any return from request 23 or 24, including a cancel, opens a prompt. The boolean
		// decides which request promptDialog starts next.
		case 23:
			promptDialog("是否前去修改手机号？", false);
			break;
		case 24:
			promptDialog("是否前去修改密码？", true);
			break;
		case Constant.REQUEST_THEME:
			if (resultCode == Activity.RESULT_OK) {
				
				final ThemeManager themeManager = ThemeManager.getInstance(this);
				
				// Theme changes apply to the main activity's tabHost only while that activity
				// exists. A system theme is set by resource id. A custom theme is loaded inside a
				// posted Runnable, and the blue background is used when it yields no drawable.
				if (MmsPlayerActivity.INSTANCE != null) {
					if (themeManager.isSystem()) {
						MmsPlayerActivity.INSTANCE.tabHost.setBackgroundResource(themeManager.getSystemTheme());
					} else {
						MmsPlayerActivity.INSTANCE.tabHost.post(new Runnable() {
							@Override
							public void run() {
								Drawable drawable = themeManager.getCustomTheme(InfoActivity.this);
								if (drawable != null) {
									MmsPlayerActivity.INSTANCE.tabHost.setBackgroundDrawable(drawable);
								} else {
									MmsPlayerActivity.INSTANCE.tabHost.setBackgroundResource(R.drawable.image_theme_bg_blue);
								}
							}
						});
					}
				}
			}
			break;
		default:
			break;
		}
	}
	
	/**
	 * Yes relaunches the edit screen with FORWARDCODE and request code 23 when changePassword is
	 * true, else 21, reusing infoChangeIntent; No just closes the dialog.
	 */
	private void promptDialog(String content, final boolean changePassword){
		AlertDialog.Builder builder = new AlertDialog.Builder(InfoActivity.this);
		builder.setTitle("温馨提示");
		builder.setIcon(R.drawable.icon);
		builder.setMessage(content);
		builder.setPositiveButton("是", new DialogInterface.OnClickListener() {
			
			@Override
			public void onClick(DialogInterface dialog, int which) {
				if (changePassword) {
					infoChangeIntent.putExtra("FORWARDCODE", 23);
					startActivityForResult(infoChangeIntent, 23);
				} else {
					infoChangeIntent.putExtra("FORWARDCODE", 21);
					startActivityForResult(infoChangeIntent, 21);
				}
			}
		});
		builder.setNegativeButton("否", new DialogInterface.OnClickListener() {

			@Override
			public void onClick(DialogInterface dialog, int which) {
				dialog.dismiss();
			}
		});
		builder.create().show();
	}
	
	
	/**
	 * 重置count数
	 */
	@Override
	protected void onResume(){
		super.onResume();
		// Each time the screen comes to the front, the "fans_new" counter is reset on a plain
		// background thread so the network call stays off the UI thread.
		if(MmsPlayerActivity.ONLINE_USER != null){
			new Thread(){
				public void run(){
					Api.resetWeiboCount(MmsPlayerActivity.ONLINE_USER, MmsPlayerActivity.ONLINE_USER.getUid(), "fans_new");
				}
			}.start();
		}
	}
	
	@Override
	protected void onPause() {
		super.onPause();
		// Reports the pause to the statistics service.
		StatService.onPause(this);
	}
	
	/**
	 * params[0] is the username and params[1] the token; the name is kept so onPostExecute can key
	 * the cache. The reply must be JSON with a boolean "status". When it is true, mobile and
	 * avatar are cached and init redraws. An empty reply or false status leaves the screen as it
	 * was.
	 */
	private class TaskLoadingInfo extends AsyncTask<String, Void, String> {

		private Context context;
		private String name;
		
		public TaskLoadingInfo(Context context) {
			super();
			this.context = context;
		}

		@Override
		protected String doInBackground(String... params) {
			this.name = params[0];
			return Api.getUserInfo(params[0], params[1]);
		}
		
		protected void onPostExecute(String result) {
			if (result.length() > 0) {
				try {
					JSONObject object = new JSONObject(result);
					if (object.getBoolean("status")) {
						String phone = object.getString("mobile");
						String pic = object.getString("avatar");
						// saveInformation stores only the phone, so the empty nick argument has no
						// effect.
						InfoManager.getInstance(this.context).saveInformation(name, "", phone);
						InfoManager.getInstance(this.context).saveInformationPic(name, pic);
						init();
					}
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		};
	}
	
	/**
	 * Uploads the cropped avatar behind a spinner dialog that cannot be cancelled. params are
	 * username, token and file path. The result is the new avatar URL, or "" when the file is
	 * missing, the status is not 200, the reply status is false, or anything throws.
	 */
	private class TaskUpdateInfoPic extends AsyncTask<String, Void, String> {
 
		private Context context;
		private ProgressDialog dialog;
		private String name;
		private String pass;
		
		
		public TaskUpdateInfoPic(Context context) {
			super();
			this.context = context;
		}
		
		@Override
		protected void onPreExecute() {
			this.dialog = new ProgressDialog(this.context);
			this.dialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
			this.dialog.setMessage("正在提交用户头像信息...");
			this.dialog.setCancelable(false);
			this.dialog.show();
		}
		
		@Override
		protected String doInBackground(String... params) {
			String result = "";
			this.name = params[0];
			this.pass = params[1];
			
			File file = new File(params[2]);
			if (file.exists()) {
				DefaultHttpClient httpClient = null;
				try {
					
					// The whole body is built in memory: credentials text, a boundary line, one
					// part named "file", the raw image bytes and the closing boundary. Body
					// delimiter lines carry two more leading dashes than the boundary in the
					// Content-Type header, as multipart form data requires.
					ByteArrayOutputStream fOut = new ByteArrayOutputStream();
					DataOutputStream dOut = new DataOutputStream(fOut);
					dOut.write(Api.credentials(this.name, this.pass, true).getBytes("UTF-8"));
					dOut.writeBytes("\r\n-----------------------------89322229629855\r\n");
					// The part's filename is the current time in yyyy-MM-dd HH:mm:ss followed by
					// ".jpg".
					dOut.writeBytes("Content-Disposition: form-data; name=\"file\"; filename=\"" + DateFormat.format("yyyy-MM-dd HH:mm:ss", new Date()) + ".jpg\"\r\n");
					dOut.writeBytes("Content-Type: application/octet-stream\r\n\r\n");
					InputStream fIn = new FileInputStream(file);
					int count = 0;
					byte[] buffer = new byte[4096];
					// Copies the file in chunks of up to 4096 bytes until read returns -1 at end
					// of file.
					while (true) {
						count = fIn.read(buffer);
						if (count == -1) {
							break;
						}
						dOut.write(buffer, 0, count);
					}
					fIn.close();
					dOut.writeBytes("\r\n-----------------------------89322229629855--\r\n");
					dOut.flush();
					dOut.close();
					
					ByteArrayEntity entity = new ByteArrayEntity(fOut.toByteArray());
					entity.setContentType("multipart/form-data; boundary=---------------------------89322229629855");
					
					// The request goes to the API endpoint with query mod=user&code=avatar.
					String url = String.format("%s?mod=user&code=avatar", "http://app.radio-helper.example/api.ashx");
					HttpPost post = new HttpPost(url);
					post.setEntity(entity);
					
					httpClient = new DefaultHttpClient();
					HttpResponse response = httpClient.execute(post);
					// Only HTTP 200 with "status" true yields a URL; every other outcome keeps
					// result as "".
					if (response.getStatusLine().getStatusCode() == 200) {
						JSONObject object = new JSONObject(EntityUtils.toString(response.getEntity()));
						if (object.getBoolean("status")) {
							result = object.getString("avatar");
						}
					}
				} catch (Exception e) {
					result = "";
					e.printStackTrace();
				} finally {
					// Runs on success or failure; httpClient is still null when the failure
					// happened before the client was created.
					if (httpClient != null) {
						httpClient.getConnectionManager().shutdown();
					}
				}
			}
			
			return result;
		}
		
		@Override
		protected void onPostExecute(String result) {
			// The dialog is dismissed first so it closes on both success and failure.
			this.dialog.dismiss();
			if (result.length() > 0) {
				// The new URL is cached first. The redraw then prefers the cropped file just
				// uploaded from this device and uses the network loader only when that file cannot
				// be decoded.
				InfoManager.getInstance(this.context).saveInformationPic(name, result);
		        Bitmap img =  BitmapFactory.decodeFile(new File(dirFile, String.format(FILE_INFO_CUT_NAME, URLEncoder.encode(user.getUsername()))).getAbsolutePath());
		        if (img != null) {
		        	imageInfoPicture.setImageBitmap(img);
				} else {
					img = new AsyncImageLoader().loadBitmap(result, new AsyncImageLoader.ImageCallback() {
						@Override
						public void imageLoaded(Bitmap imageBitmap, String imageUrl) {
							imageInfoPicture.setImageBitmap(imageBitmap);
						}
					});
					if (img != null) {
						imageInfoPicture.setImageBitmap(img);
					}
				}
			} else {
				Toast.makeText(this.context, "头像上传失败", Toast.LENGTH_SHORT).show();
			}
		}
	}
	
	
	/**
	 * Process-wide single instance that holds the application context rather than an activity.
	 * Every value is stored under the username plus a suffix in the "info" preferences file.
	 */
	public static class InfoManager {
		private static InfoManager manager;
		private Context context;
		private static final String FILE = "info";

		public static InfoManager getInstance(Context context) {
			if (manager == null) {
				manager = new InfoManager(context.getApplicationContext());
			}
			return manager;
		}
		
		private InfoManager(Context context) {
			super();
			this.context = context;
		}
		
		/**
		 * Returns a two-element array: index 0 is always "", index 1 is the phone under key
		 * name+"_p", such as "user1_p", or "" when none is stored.
		 */
		public String[] getInformation(String name) {
			SharedPreferences shared = this.context.getSharedPreferences(FILE, Context.MODE_PRIVATE);
			String phone = shared.getString(name + "_p", "");
			return new String[]{"", phone};
		}

		/**
		 * Avatar URL under key name+"_t", or "" when none is stored.
		 */
		public String getInformationPic(String name) {
			SharedPreferences shared = this.context.getSharedPreferences(FILE, Context.MODE_PRIVATE);
			return shared.getString(name + "_t", "");
		}
		
		/**
		 * Only the phone is written, under name+"_p"; commit saves synchronously before returning.
		 */
		public void saveInformation(String name, String nick, String phone) {
			SharedPreferences shared = this.context.getSharedPreferences(FILE, Context.MODE_PRIVATE);
			SharedPreferences.Editor edit = shared.edit();
			edit.putString(name + "_p", phone);
			edit.commit();
		}
		
		/**
		 * Overwrites the avatar URL under name+"_t"; init and the post-upload redraw read it back
		 * through getInformationPic.
		 */
		public void saveInformationPic(String name, String pic) {
			SharedPreferences shared = this.context.getSharedPreferences(FILE, Context.MODE_PRIVATE);
			SharedPreferences.Editor edit = shared.edit();
			edit.putString(name + "_t", pic);
			edit.commit();
		}
	}
}
