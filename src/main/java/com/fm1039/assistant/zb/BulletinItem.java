/*
 * An immutable bulletin record; its message and time come in URL-encoded as GB2312 and are decoded
 * once, in the constructor.
 */
package com.fm1039.assistant.zb;

import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;

final class BulletinItem {
	
	private int id;
	private String msg;
	private String datetime;
	
	public BulletinItem(int id, String msg, String datetime) {
		super();
		this.id = id;
		try {
			// If GB2312 is unsupported the exception is swallowed and the field stays null.
			this.msg = URLDecoder.decode(msg, "GB2312");
		} catch (UnsupportedEncodingException e) {
		}
		try {
			this.datetime = URLDecoder.decode(datetime, "GB2312");
		} catch (UnsupportedEncodingException e) {
		}
	}

	public int getId() {
		return id;
	}

	public String getMsg() {
		return msg;
	}

	public String getDatetime() {
		return datetime;
	}
	
}
