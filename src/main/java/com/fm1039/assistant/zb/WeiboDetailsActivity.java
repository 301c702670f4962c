/*
 * Shows one post in a list header and its comments as list rows, in pages of dataPageCount, with a
 * footer button that loads the next page. Comments are fetched by TaskLoadReplys: page 1 replaces
 * the list and later pages are appended. Comment, reply and forward open AddReplysActivity for a
 * result. On success this activity sets its own result to OK and reloads from page 1. Voice
 * playback of the post runs through WeiboActivity.TaskPlaySound and is stopped in onPause.
 */
package com.fm1039.assistant.zb;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.view.View.OnClickListener;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.baidu.mobstat.StatService;
import com.fm1039.assistant.wz.R;
import com.fm1039.assistant.zb.engin.PublicDate;
import com.bramelia.MmsPlayerActivity;

import java.util.ArrayList;
import java.util.Arrays;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * 微博详情：原微博和它的评论，可以评论、回复评论、转发
 */
public class WeiboDetailsActivity extends Activity implements OnClickListener, OnItemClickListener {

	/**
	 * Request code for AddReplysActivity, checked in onActivityResult.
	 */
	static final int INTENT_REPLYS = 0;
	private WeiboActivity.WeiboItem item;
	/**
	 * 从评论进入时要回复的评论及其作者
	 */
	private String replyTid, replyNickname;
	private ListView listReplys;
	private ProgressBar pbWeibo;
	private Button buttonReplys;
	private View footView;
	private ArrayList<ReplyItem> list = new ArrayList<ReplyItem>();
	private ReplyAdapter adapter = new ReplyAdapter();
	/**
	 * 1-based page of comments last requested; the footer button increments it and a successful
	 * reply resets it to 1.
	 */
	private int page = 1;
	/**
	 * Total number of comments reported by the server; it sets the page count and the comment
	 * button label.
	 */
	private int dataTotal;
	private int dataPageCount = 10;
	private WeiboActivity.TaskPlaySound playTask;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.weibo_details);
		item = getIntent().getParcelableExtra("WEIBO_ITEM");
		replyTid = getIntent().getStringExtra("TID");
		replyNickname = getIntent().getStringExtra("NICKNAME");
		pbWeibo = (ProgressBar) findViewById(R.id.pb_weibo);
		buttonReplys = (Button) findViewById(R.id.button_weibo_replys_icon);
		listReplys = (ListView) findViewById(R.id.list_weibo);
		View content = getLayoutInflater().inflate(R.layout.weibo_details_content, listReplys, false);
		showWeibo(content);
		// Header and footer are added with isSelectable false, so clicks on them do not reach
		// onItemClick. Both are added before setAdapter.
		listReplys.addHeaderView(content, null, false);
		footView = getLayoutInflater().inflate(R.layout.weibo_foot, listReplys, false);
		footView.findViewById(R.id.button_weibo_foot_load).setOnClickListener(this);
		listReplys.addFooterView(footView, null, false);
		listReplys.setAdapter(adapter);
		listReplys.setOnItemClickListener(this);
		new TaskLoadReplys().execute();
	}

	/**
	 * 显示原微博：头像、内容、路况、地图、图片、语音
	 */
	private void showWeibo(View view) {
		final ImageView face = (ImageView) view.findViewById(R.id.image_weibo_face);
		App app = (App) getApplication();
		// loadBitmap can return a bitmap at once, which is set right below, or deliver it later
		// through the callback; both paths set the same view.
		Bitmap pic = app.IMAGE_LOADER.loadBitmap(item.getImageFace(), new AsyncImageLoader.ImageCallback() {
			public void imageLoaded(Bitmap imageBitmap, String imageUrl) {
				face.setImageBitmap(imageBitmap);
			}
		});
		if (pic != null) {
			face.setImageBitmap(pic);
		}
		face.setOnClickListener(this);
		((TextView) view.findViewById(R.id.text_weibo_nickname)).setText(item.getNickName());
		((TextView) view.findViewById(R.id.text_weibo_dateline)).setText(item.getDateLine());
		((TextView) view.findViewById(R.id.text_weibo_content)).setText(PublicDate.replaceTextToFace(this, item.getRawContent()));
		((TextView) view.findViewById(R.id.text_weibo_from_string)).setText(item.getFromString());
		TextView lk = (TextView) view.findViewById(R.id.text_weibo_lk);
		// trim drops the separating space when one of the two parts is empty.
		lk.setText(String.format("%s %s", item.getLK1(), item.getLK2()).trim());
		showPic((ImageView) view.findViewById(R.id.image_weibo_map_pic), item.getMapUrl());
		showPic((ImageView) view.findViewById(R.id.image_weibo_pic), item.getImage());
		final Button playStart = (Button) view.findViewById(R.id.button_weibo_sound_play_start);
		final Button playStop = (Button) view.findViewById(R.id.button_weibo_sound_play_stop);
		playStart.setText(item.getmTimeLong() + "”");
		playStop.setText(item.getmTimeLong() + "”");
		// The play button is hidden when the post's music id is "0" or the post has no music URL.
		playStart.setVisibility("0".equals(item.getMusicID()) || TextUtils.isEmpty(item.getMusicUrl()) ? View.GONE : View.VISIBLE);
		playStart.setOnClickListener(new OnClickListener() {
			public void onClick(View v) {
				// Voice playback is refused while the live radio player is playing, so the two
				// audio streams do not overlap.
				if (MmsPlayerActivity.INSTANCE.player.isPlaying()) {
					Toast.makeText(WeiboDetailsActivity.this, "播放语音前，请先停止音频广播", Toast.LENGTH_SHORT).show();
				} else {
					playTask = new WeiboActivity.TaskPlaySound(WeiboDetailsActivity.this, item.getMusicUrl(), playStart, playStop);
					playTask.execute();
				}
			}
		});
		playStop.setOnClickListener(new OnClickListener() {
			public void onClick(View v) {
				stopPlay();
			}
		});
	}

	/**
	 * 图片下载后显示，点击地图看地图，点击图片看大图
	 */
	private void showPic(final ImageView view, String url) {
		// The view is made visible only once a bitmap is available, whether it is returned at once
		// or through the callback.
		view.setOnClickListener(this);
		Bitmap pic = ((App) getApplication()).IMAGE_LOADER.loadBitmap(url, new AsyncImageLoader.ImageCallback() {
			public void imageLoaded(Bitmap imageBitmap, String imageUrl) {
				view.setImageBitmap(imageBitmap);
				view.setVisibility(View.VISIBLE);
			}
		});
		if (pic != null) {
			view.setImageBitmap(pic);
			view.setVisibility(View.VISIBLE);
		}
	}

	private void stopPlay() {
		if (playTask != null) {
			// Clearing the reference means later calls, from the stop button or from onPause, do
			// nothing.
			playTask.stop();
			playTask = null;
		}
	}

	@Override
	public void onClick(View v) {
		Intent intent;
		switch (v.getId()) {
		case R.id.button_back:
			finish();
			break;
		case R.id.image_weibo_face:
			intent = new Intent(this, WeiboOfUserActivity.class);
			intent.putExtra("WEIBO_USER_ID", item.getUID());
			intent.putExtra("WEIBO_USER_FACE", item.getImageFace());
			intent.putExtra("WEIBO_USER_NICKNAME", item.getNickName());
			startActivity(intent);
			break;
		case R.id.image_weibo_map_pic:
			intent = new Intent(this, TrafficMapSingleActivity.class);
			intent.putExtra("WEIBO_ITEM", item);
			startActivity(intent);
			break;
		case R.id.image_weibo_pic:
			intent = new Intent(this, BigPicActivity.class);
			intent.putExtra("WEIBO_IMAGE_URL", item.getImageBig());
			intent.putExtra("WEIBO_IMAGE_URL_SMALL", item.getImage());
			startActivity(intent);
			break;
		//评论原微博，从评论进入时回复那条评论
		case R.id.button_weibo_replys_icon:
			// replyTid is set only when this screen was opened from a comment; in that case the
			// comment button replies to that comment instead of the post.
			if (replyTid == null) {
				reply(AddReplysActivity.TYPE_REPLY, item.getTID(), null);
			} else {
				reply(AddReplysActivity.TYPE_RE_REPLY, replyTid, replyNickname);
			}
			break;
		case R.id.button_weibo_forward_icon:
			reply(AddReplysActivity.TYPE_FORWARD, item.getTID(), null);
			break;
		case R.id.button_weibo_foot_load:
			// Another page loads only while page is below the page count. Example: dataTotal 25
			// with 10 per page gives ceil(2.5) = 3, so pages 2 and 3 can load and then the toast
			// appears. Multiplying by 1.0 keeps the division from being truncated.
			if (page < Math.ceil(dataTotal * 1.0 / dataPageCount)) {
				page++;
				new TaskLoadReplys().execute();
			} else {
				Toast.makeText(this, "没了，就这些了", Toast.LENGTH_SHORT).show();
			}
			break;
		}
	}

	/**
	 * 点击评论：回复这条评论
	 */
	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		// getItemAtPosition goes through the list's wrapping adapter, so the header row is counted
		// and position maps to the right comment.
		ReplyItem reply = (ReplyItem) parent.getItemAtPosition(position);
		reply(AddReplysActivity.TYPE_RE_REPLY, reply.getTID(), reply.getNickName());
	}

	private void reply(int type, String tid, String nickname) {
		Intent intent = new Intent(this, AddReplysActivity.class);
		intent.putExtra("TYPE", type);
		intent.putExtra("TID", tid);
		intent.putExtra("NICKNAME", nickname);
		startActivityForResult(intent, INTENT_REPLYS);
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		if (requestCode == INTENT_REPLYS && resultCode == RESULT_OK) {
			// Tells the caller that the post changed, then reloads the first page so the new
			// comment appears.
			setResult(RESULT_OK);
			page = 1;
			new TaskLoadReplys().execute();
		}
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
		// Stops any voice playback when the screen is left.
		stopPlay();
	}

	/**
	 * 下载第page页评论，第一页时替换列表
	 */
	final class TaskLoadReplys extends AsyncTask<Void, Void, String> {
		/**
		 * The page is captured when the task is created, so later changes to page do not change
		 * which page this task fetches or whether it clears the list.
		 */
		private int loadPage = page;

		@Override
		protected void onPreExecute() {
			pbWeibo.setVisibility(View.VISIBLE);
		}

		@Override
		protected String doInBackground(Void... params) {
			return Api.getWeiboReplyList(item.getTID(), dataPageCount, loadPage);
		}

		@Override
		protected void onPostExecute(String result) {
			pbWeibo.setVisibility(View.GONE);
			try {
				// Any failure here, such as a null result or a missing field, goes to the catch
				// and shows a toast; entries added before the failure stay in the list.
				JSONObject rst = new JSONObject(result).getJSONObject("result");
				dataTotal = Integer.parseInt(rst.getString("total"));
				JSONArray topics = rst.getJSONArray("topics");
				if (loadPage == 1) {
					list.clear();
				}
				if (topics.length() > 0) {
					// Only the first element of topics is read: an object whose keys are numbers,
					// each key holding one comment.
					JSONObject topic = topics.getJSONObject(0);
					JSONArray names = topic.names();
					int[] namearr = new int[names.length()];
					for (int j = 0; j < names.length(); j++) {
						namearr[j] = Integer.valueOf(names.getString(j));
					}
					// Keys are sorted numerically and read from the largest down, so comments are
					// added in descending key order. A non-numeric key throws and ends in the
					// catch.
					Arrays.sort(namearr);
					for (int i = namearr.length - 1; i >= 0; i--) {
						JSONObject reply = topic.getJSONObject(String.valueOf(namearr[i]));
						// nickname falls back to username when it is null, and a missing face or
						// MusicUrl becomes an empty string. timelong is read with
						// get().toString(), so either a number or a string is accepted.
						list.add(new ReplyItem(reply.getString("tid").trim(), reply.getString("roottid").trim(), reply
								.getString("uid"), reply.isNull("face") ? "" : reply.getString("face").trim(), reply
								.isNull("nickname") ? reply.getString("username").trim() : reply.getString("nickname")
								.trim(), reply.getString("dateline"), reply.getString("content"), reply
								.getString("raw_content"), item, reply.isNull("MusicUrl") ? "" : reply.getString(
								"MusicUrl").trim(), reply.has("timelong") ? reply.get("timelong").toString() : ""));
					}
				}
				buttonReplys.setText(String.format("评论(%d)", dataTotal));
				adapter.notifyDataSetChanged();
			} catch (Exception e) {
				Toast.makeText(WeiboDetailsActivity.this, "下载评论列表失败，请重试", Toast.LENGTH_SHORT).show();
				e.printStackTrace();
			}
		}
	}

	/**
	 * Inflates a new row for every position and fills in face, nickname, date and raw content,
	 * with face codes replaced by images.
	 */
	final class ReplyAdapter extends BaseAdapter {

		public int getCount() {
			return list.size();
		}

		public Object getItem(int position) {
			return list.get(position);
		}

		public long getItemId(int position) {
			return position;
		}

		public View getView(int position, View convertView, ViewGroup parent) {
			final ReplyItem reply = list.get(position);
			View view = getLayoutInflater().inflate(R.layout.layout_reply_item, parent, false);
			final ImageView face = (ImageView) view.findViewById(R.id.image_weibo_face);
			Bitmap pic = ((App) getApplication()).IMAGE_LOADER.loadBitmap(reply.getImageFace(),
					new AsyncImageLoader.ImageCallback() {
						public void imageLoaded(Bitmap imageBitmap, String imageUrl) {
							face.setImageBitmap(imageBitmap);
						}
					});
			if (pic != null) {
				face.setImageBitmap(pic);
			}
			((TextView) view.findViewById(R.id.text_weibo_nickname)).setText(reply.getNickName());
			((TextView) view.findViewById(R.id.text_weibo_dateline)).setText(reply.getDateLine());
			((TextView) view.findViewById(R.id.text_weibo_content)).setText(PublicDate.replaceTextToFace(
					WeiboDetailsActivity.this, reply.getRawContent()));
			return view;
		}
	}

	/**
	 * One comment as parsed by TaskLoadReplys, holding a reference to the post it belongs to.
	 */
	public static class ReplyItem {
		private String tid, rootTid, uid, imageFace, nickName, dateLine, content, rawContent, voice, timeLong;
		private WeiboActivity.WeiboItem root;

		public ReplyItem(String tid, String rootTid, String uid, String imageFace, String nickName, String dateLine,
				String content, String rawContent, WeiboActivity.WeiboItem root, String voice, String timeLong) {
			this.tid = tid;
			this.rootTid = rootTid;
			this.uid = uid;
			this.imageFace = imageFace;
			this.nickName = nickName;
			this.dateLine = dateLine;
			this.content = content;
			this.rawContent = rawContent;
			this.root = root;
			this.voice = voice;
			this.timeLong = timeLong;
		}

		public String getTID() { return tid; }
		public String getUID() { return uid; }
		public String getImageFace() { return imageFace; }
		public String getNickName() { return nickName; }
		public String getDateLine() { return dateLine; }
		public String getContent() { return content; }
		public String getRawContent() { return rawContent; }
		public WeiboActivity.WeiboItem getRoot() { return root; }
		public String getmVoice() { return voice; }
		public String getmTimeLong() { return timeLong; }
	}
}
