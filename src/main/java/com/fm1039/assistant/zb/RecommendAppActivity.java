/*
 * Lists apps recommended by the server and marks each one as not installed, updatable or current,
 * with buttons to download, update or open it. TaskRecommend fetches the list on create and on
 * every restart and compares it with the copy cached under "applist" in the "config" preferences.
 * On a change it saves the new copy and clears the icon folder, then showData parses the list,
 * builds RecommendApp entries and sets a new RecommendAppAdapter. Icons load through ImageUtil,
 * and iconLoaded refreshes the rows. Download and update buttons start a TaskUpdateVersion, which
 * streams the package to a fixed SD card file under a progress dialog and then opens the
 * installer.
 */
package com.fm1039.assistant.zb;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.fm1039.assistant.wz.R;
import com.fm1039.assistant.zb.bean.RecommendApp;
import com.fm1039.assistant.zb.engin.PublicDate;
import com.fm1039.assistant.zb.util.FileUtils;
import com.fm1039.assistant.zb.util.ImageUtil;
import com.fm1039.assistant.zb.util.RecommendAppUtils;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.math.BigDecimal;
import java.net.URI;
import java.net.URL;
import java.net.URLConnection;
import java.net.URLDecoder;
import java.util.ArrayList;
import java.util.List;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class RecommendAppActivity extends Activity implements View.OnClickListener {
	// 创建一个list来存放下载应用的信息
	private List<RecommendApp> recommendApps;

	// 获取SharedPreferences存储
	private SharedPreferences.Editor editor;
	// 存放更新数据
	private String applist;

	private ListView lv_recommendApp;

	// 进度条
	private ProgressBar pb_recommend;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.recommendapp_activity);
		// 初始化控件
		initFindViewById();
		// 应用配置config
		SharedPreferences sp = getSharedPreferences("config", 0);
		editor = sp.edit();
		// applist holds the cached response read once here. onPostExecute compares each fresh
		// response with it, and it is not reassigned later, so every restart compares with this
		// initial value.
		applist = sp.getString("applist", "");
		// 开启任务 渲染页面
		new TaskRecommend().execute();

	}

	/**
	 * 初始化控件
	 */
	private void initFindViewById() {
		Button bt_back = (Button) findViewById(R.id.button_back);
		lv_recommendApp = (ListView) findViewById(R.id.lv_recommend_app);
		// 返回按钮绑定事件
		bt_back.setOnClickListener(this);
		// 进度条
		pb_recommend = (ProgressBar) findViewById(R.id.recommend_pb);
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.button_back:
			finish();
			break;

		}
	}

	@Override
	protected void onRestart() {
		super.onRestart();
		// Coming back to this screen fetches the list again, so install states are recomputed
		// after the user installs or updates an app.
		new TaskRecommend().execute();
	}

	// 数据显示, 数据来源由web 端获取
	private void showData(String result) {
		// 如果服务器有返回数据
		try {
			// A false status, an empty app_list or a JSONException leaves the current adapter in
			// place, and the exception is only logged.
			JSONObject object = new JSONObject(result);
			// 是否成功
			boolean status = object.getBoolean("status");
			if (status) {
				// 获取数组，进行数据渲染
				JSONArray array = new JSONArray(object.getString("app_list"));
				// 判断界面是否需要显示,返回的数据是否有内容
				if (array.length() > 0) {
					recommendApps = new ArrayList<RecommendApp>();
					// 类型初始化为0== 未下载, 1==可更新，2==版本最新

					// 1.先获取到该手机装备的所有应用保存到list集合中
					List<String> packages = RecommendAppUtils
							.getAllInstalledpackageNames(getApplicationContext());
					// i is the position in the server array, not in recommendApps. Icon files keep
					// the server positions, so an entry skipped because it is this app's own
					// package leaves a gap in the numbering.
					for (int i = 0; i < array.length(); i++) {
						// 依次获取json 中的数据
						JSONObject item = array.getJSONObject(i);
						// 应用程序名字
						String appname = item.getString("appname");
						// 应用程序图标
						String appimg = item.getString("appimg");
						// 应用程序包名
						String packname = item.getString("packname");
						// 程序版本名
						String ver = item.getString("ver");
						// 程序版本号
						int subver = item.getInt("subver");
						// 程序应用程序包大小
						int packsize = item.getInt("packsize");
						// 下载连接
						String installurl = item.getString("installurl");
						// 前台显示信息
						String describe = item.getString("describe");

						// 同程首先应该判断该item 是否为该应用，如果是，则不显示改应用
						if (!packname.equals(this.getPackageName())) {
							// 判断该手机是否有该应用,并设置应用状态
							// 获取图片
							String imagepath = PublicDate.getMobileSdCardFile()
									+ "/Assistant/icon/icon" + i + ".png";
							// The icon file is named by server index under Assistant/icon, and
							// iconLoaded refreshes the list when a download finishes.
							ImageUtil.loadImage(imagepath, URLDecoder.decode(appimg), iconLoaded, this);
							RecommendApp recommendApp = new RecommendApp();
							boolean installed = packages.contains(packname);
							if (installed) {// 检查当前手机是否安装了该应用
								// 获取应用版本号
								int version = RecommendAppUtils
										.getVersionCodeFromPackageName(
												getApplicationContext(),
												packname);
								// The installed versionCode is compared with the server's subver.
								// With 5 installed and subver 7 the state is "1" (update button);
								// with 7 or 8 installed it is "2" (open button). A package that is
								// not installed gets "0" (download button).
								if (version < subver) {
									recommendApp.setInstallState("1");
								} else if (version >= subver) {
									recommendApp.setInstallState("2");
								}

							} else {
								recommendApp.setInstallState("0");
							}

							// 程序名字
							recommendApp.setAppname(URLDecoder.decode(appname));
							recommendApp.setImgpath(imagepath);
							// 应用程序包名
							recommendApp.setPackname(packname);
							// 程序版本名:
							recommendApp.setVer(ver);
							recommendApp.setSubver(subver);
							// 获取应用程序安装url下载位置
							recommendApp.setInstallurl(URLDecoder
									.decode(installurl));
							// 向前台显示的信息
							recommendApp.setDescribe(URLDecoder
									.decode(describe));
							// 应用程序包大小
							recommendApp.setPacksize(String.valueOf(packsize));

							recommendApps.add(recommendApp);
						}
					}
					// 设置列表适配器
					RecommendAppAdapter adapter = new RecommendAppAdapter(
							recommendApps, this);
					// iconLoaded reads the adapter from lv_recommendApp, so it refreshes whichever
					// adapter was set here last.
					lv_recommendApp.setAdapter(adapter);
				}

			}

		} catch (JSONException e) {
			e.printStackTrace();
		}
	}

	// 图标下载完成后刷新列表
	private ImageUtil.ImageCallback iconLoaded = new ImageUtil.ImageCallback() {
		// Each finished icon refreshes all visible rows, and getView reads every icon again from
		// its SD card path.
		@Override
		public void loadImage(Bitmap bmp, String imageUrl) {
			((BaseAdapter) lv_recommendApp.getAdapter()).notifyDataSetChanged();
		}
	};

	/**
	 * 按键事件
	 */
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Back finishes the activity here, and the key still goes to the superclass, whose result
		// is returned.
		switch (keyCode) {
		case KeyEvent.KEYCODE_BACK:
			this.finish();
			break;
		}

		return super.onKeyDown(keyCode, event);
	}

	// 创建listview对应的Adapter
	private class RecommendAppAdapter extends BaseAdapter {
		// 从activity 传递过来的 list集合
		private List<RecommendApp> recommendApps;
		// 上下文对象
		private Context context;
		// 视图
		private View view;
		// 缓存的holder
		private ViewHolders holder;

		/**
		 * 创建一个新的实例 RecommendAppAdapter.
		 * 
		 * @param recommendApps
		 * @param context
		 */
		public RecommendAppAdapter(List<RecommendApp> recommendApps,
				Context context) {
			this.recommendApps = recommendApps;
			this.context = context;
		}

		@Override
		public int getCount() {
			return this.recommendApps.size();
		}

		/**
		 * 通过索引获取
		 * 
		 */
		@Override
		public Object getItem(int position) {
			return this.recommendApps.get(position);
		}

		/**
		 * 获取位置
		 */
		@Override
		public long getItemId(int position) {
			return position;
		}

		/**
		 * 生成视图
		 * 
		 * @param position
		 * @param convertView
		 * @param parent
		 * @return
		 * @see android.widget.Adapter#getView(int, android.view.View,
		 *      android.view.ViewGroup)
		 */
		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			// view and holder are fields shared by every call, and each call resets them before
			// use. The tag stores the ViewHolders, so a recycled row skips the findViewById
			// lookups.
			if (convertView == null) {
				// 创建视图
				this.view = View.inflate(context,
						R.layout.recommend_app_item, null);
				this.holder = new ViewHolders();
				// 找相关的按钮
				holder.icon = (ImageView) view.findViewById(R.id.iv_app_img);
				holder.appname = (TextView) view.findViewById(R.id.tv_appname);
				holder.describe = (TextView) view
						.findViewById(R.id.tv_app_describe);
				holder.download = (Button) view.findViewById(R.id.bt_download);
				holder.update = (Button) view.findViewById(R.id.bt_update);
				holder.open = (Button) view.findViewById(R.id.bt_open);
				holder.packsize = (TextView) view
						.findViewById(R.id.tv_app_size);

				this.view.setTag(holder);

			} else {
				this.view = convertView;
				this.holder = (ViewHolders) this.view.getTag();
			}
			// 获取当前位置
			final RecommendApp recommendApp = this.recommendApps.get(position);
			// 填充信息
			holder.appname.setText(recommendApp.getAppname());
			holder.describe.setText(recommendApp.getDescribe());
			// packsize is divided by 1024 and rounded half up to two places. For example, 3000
			// gives 2.9296875, shown as 2.93M, and 5120 gives 5.0M.
			float size = Float.valueOf(recommendApp.getPacksize()) / 1024;
			BigDecimal bd = new BigDecimal(size);
			bd = bd.setScale(2, BigDecimal.ROUND_HALF_UP);
			double number = bd.doubleValue();
			holder.packsize.setText(number + "M");
			holder.icon.setImageBitmap(ImageUtil.getImageFromSdk(recommendApp
					.getImgpath()));
			// States "0", "1" and "2" each show exactly one button. Any other value leaves the
			// visibility the recycled row already had.
			if (recommendApp.getInstallState().equals("0")) {
				holder.download.setVisibility(View.VISIBLE);
				holder.update.setVisibility(View.GONE);
				holder.open.setVisibility(View.GONE);
			} else if (recommendApp.getInstallState().equals("1")) {
				holder.download.setVisibility(View.GONE);
				holder.update.setVisibility(View.VISIBLE);
				holder.open.setVisibility(View.GONE);
			} else if (recommendApp.getInstallState().equals("2")) {
				holder.download.setVisibility(View.GONE);
				holder.update.setVisibility(View.GONE);
				holder.open.setVisibility(View.VISIBLE);
			}

			// Listeners are set again on every call because rows are recycled. Each one captures
			// this position's recommendApp, so a reused row acts on its current app. Download and
			// update start the same task with the same URL.
			holder.download.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					new TaskUpdateVersion(context).execute(recommendApp
							.getInstallurl());
				}
			});
			holder.update.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					new TaskUpdateVersion(context).execute(recommendApp
							.getInstallurl());
				}
			});
			holder.open.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					RecommendAppUtils.startAppByPackageName(
							recommendApp.getPackname(), context);
				}
			});

			return view;
		}

	}

	// 定义异步线程用于异步加载应用程序信息
	private class TaskRecommend extends AsyncTask<Void, Void, String> {
		@Override
		protected String doInBackground(Void... params) {
			return Api.getApplicationJson();
		}

		protected void onPreExecute() {
			pb_recommend.setVisibility(View.VISIBLE);
			super.onPreExecute();
		};

		protected void onPostExecute(String result) {
			pb_recommend.setVisibility(View.GONE);
			// 如果与之前的数据有所更改
			if (!applist.equals(result)) {
				// 说明服务器端信息改变了，就存储起来
				editor.putString("applist", result);
				// Saving the response means the next onCreate reads it as the cached copy.
				editor.commit();
				// 同时删除之前用户下载的所有的图片；
				File file = new File(PublicDate.getMobileSdCardFile()
						+ "/Assistant/icon/");
				// The folder is created if missing and then passed to FileUtils.deleteDir. Icon
				// files are named only by list position, so files from the old list would share
				// names with the new list's icons.
				if (!file.exists()) {
					file.mkdirs();
				}

				FileUtils.deleteDir(file);
				// 进行数据展示
				showData(result);
			} else {
				// 否则，从config中保存的数据进行解析
				showData(applist);
			}
			super.onPostExecute(result);
		}

	}

	// 列表项控件缓存
	static class ViewHolders {
		ImageView icon;
		TextView appname;
		TextView describe;
		TextView packsize;
		Button download;
		Button update;
		Button open;
	}

	/**
	 * 更新版本
	 * 
	 */
	final class TaskUpdateVersion extends AsyncTask<String, Integer, Boolean>
			implements DialogInterface.OnCancelListener, DialogInterface.OnKeyListener {
		/** 文件名 */
		private static final String FILE_NAME = ".cn.fm1039.taxi.passenger.apk";

		/** 显示对话框 */
		private static final int VALUE_SHOW_DIALOG = 1;

		/** 写入文件字节 */
		private static final int VALUE_FILE_LENGTH = 2;

		/** 写入更新包 */
		private static final int VALUE_UPDATE = 3;

		/** SD卡失败 */
		private static final int VALUE_SDCARD_ERROR = -1;

		/** 更新过程中发生错误 */
		private static final int VALUE_ERROR = -2;

		/** 进度条 */
		private ProgressDialog dialog;

		/** 上下文 */
		private Context context;

		/**
		 * 创建一个新的实例 TaskUpdateVersion.
		 * 
		 * @param context
		 */
		public TaskUpdateVersion(Context context) {
			this.context = context;
		}

		/**
		 * 开始执行更新任务
		 */
		@Override
		protected void onPreExecute() {
			// The dialog is built here but shown only when doInBackground publishes
			// VALUE_SHOW_DIALOG. Max and progress start at 0 and are set by later progress values.
			dialog = new ProgressDialog(context);

			// 设置为横向进度条
			dialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);

			// 设置对话框相关属性
			dialog.setTitle("下载最新版本");
			dialog.setIcon(android.R.drawable.ic_dialog_info);
			// The dialog can be cancelled with the back key but not by touching outside it.
			// Cancelling reaches onCancel, which cancels the task.
			dialog.setCancelable(true);
			dialog.setCanceledOnTouchOutside(false);

			// 设置监听事件
			dialog.setOnCancelListener(this);
			dialog.setOnKeyListener(this);

			dialog.setMax(0);
			dialog.setProgress(0);
		}

		/**
		 * 利用进度条发出的信息
		 */
		@Override
		protected void onProgressUpdate(Integer... values) {
			// 利用返回的值对进度条进行控制
			switch (values[0]) {
			// values[0] is a VALUE_ code, and for VALUE_FILE_LENGTH and VALUE_UPDATE, values[1] is
			// a byte count. This runs on the UI thread, which is why the background task shows the
			// dialog and toasts through publishProgress.
			case VALUE_ERROR:
				// 下载失败
				Toast.makeText(context, "下载失败，请重试", Toast.LENGTH_SHORT).show();
				break;

			case VALUE_SDCARD_ERROR:
				// 未检测到SD卡
				Toast.makeText(context, "未加载SD存储卡", Toast.LENGTH_SHORT).show();
				break;

			case VALUE_SHOW_DIALOG:
				// 显示进度条
				dialog.show();
				break;

			case VALUE_FILE_LENGTH:
				// 显示文件长度
				dialog.setMax(values[1]);
				break;

			case VALUE_UPDATE:
				// 写入字节长度
				dialog.setProgress(dialog.getProgress() + values[1]);
				break;
			}
		}

		/**
		 * 后台更新任务
		 */
		@Override
		protected Boolean doInBackground(String... params) {
			// Every download writes the same FILE_NAME at the SD card root, replacing the previous
			// package.
			File cachePath = new File(PublicDate.getMobileSdCardFile(),
					FILE_NAME);

			// 显示对话框
			publishProgress(VALUE_SHOW_DIALOG);

			// The URL is requested twice. An HttpClient GET is used only to read the
			// Content-Length for the dialog's max, then a URLConnection streams the body. A
			// missing length is -1 and is cast to int unchanged.
			try {
				// 尝试获取文件长度
				HttpClient httpclient = new DefaultHttpClient();
				HttpGet httpget = new HttpGet();
				httpget.setURI(new URI(params[0]));

				HttpResponse response = httpclient.execute(httpget);
				HttpEntity entity = response.getEntity();
				long fileLength = entity.getContentLength();

				// 关闭连接
				httpclient.getConnectionManager().shutdown();
				// 返回文件长度
				publishProgress(VALUE_FILE_LENGTH, (int) fileLength);

				// 获取连接，写入文件
				URL url = new URL(params[0]);
				URLConnection conn = url.openConnection();
				conn.connect();

				InputStream is = conn.getInputStream();
				FileOutputStream fos = new FileOutputStream(cachePath);
				byte[] buffer = new byte[4096];
				int length;

				// 判断是否读取成功
				while ((length = is.read(buffer)) != -1) {
					// Each chunk is written and its length published, and onProgressUpdate adds it
					// to the progress. For a 10000-byte file read in full buffers, the steps are
					// 4096, 4096 and 1808.
					fos.write(buffer, 0, length);
					publishProgress(VALUE_UPDATE, length);
				}

				// 关闭输入输出流
				fos.flush();
				fos.close();
				is.close();
			} catch (Exception e) {
				// Any failure, including a bad URL or an unwritable file, publishes VALUE_ERROR
				// for the toast and returns false, so no install starts.
				e.printStackTrace();
				// 错误异常
				publishProgress(VALUE_ERROR);
				return false;
			}

			return true;
		}

		/**
		 * 返回请求结果
		 */
		@Override
		protected void onPostExecute(Boolean result) {
			// 取消进度条
			dialog.dismiss();

			// Only a completed download is opened, using ACTION_VIEW with the Android package MIME
			// type, which hands the file to the system installer.
			if (result == true) {
				// 安装下载的软件包
				Intent intent = new Intent(Intent.ACTION_VIEW);
				intent.setDataAndType(
						Uri.fromFile(new File(PublicDate.getMobileSdCardFile(),
								FILE_NAME)),
						"application/vnd.android.package-archive");

				// 开启Intent
				context.startActivity(intent);
			}
		}

		/**
		 * 取消更新任务，终止当前操作
		 */
		@Override
		public void onCancel(DialogInterface dialog) {
			// cancel(true) marks the task cancelled and interrupts its thread, so AsyncTask skips
			// onPostExecute and the installer is not launched.
			cancel(true);
		}

		/**
		 * 响应Key事件
		 */
		@Override
		public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
			// Back cancels the dialog, which triggers onCancel. Search is consumed with no action,
			// and other keys return false to the dialog's default handling.
			boolean result = true;

			switch (keyCode) {
			case KeyEvent.KEYCODE_BACK:
				// 返回键
				dialog.cancel();
				break;
			case KeyEvent.KEYCODE_SEARCH:
				// 搜索键
				break;
			default:
				result = false;
			}

			return result;
		}
	}
}
