package com.fm1039.assistant.zb;

import android.app.Activity;

public class WeiboDetailsActivity extends Activity {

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
