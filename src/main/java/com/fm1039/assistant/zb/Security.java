/*
 * Derives the password token sent to the server from MD5 hashes of the password and the username.
 */
package com.fm1039.assistant.zb;

import java.security.MessageDigest;

/**
 * 密码加密
 */
public final class Security {

	private Security() {
	}

	/**
	 * 小写十六进制的 MD5。
	 */
	public static String md5(String s) {
		try {
			StringBuilder sb = new StringBuilder();
			// Each byte is masked with 0xff so that negative bytes also print as two hex digits,
			// giving 32 characters in all; any exception returns an empty string.
			for (byte b : MessageDigest.getInstance("MD5").digest(s.getBytes("UTF-8"))) {
				sb.append(String.format("%02x", b & 0xff));
			}
			return sb.toString();
		} catch (Exception e) {
			return "";
		}
	}

	/**
	 * 接口 __API__[password] 的口令。服务器保存 md5(密码)，普通用户的口令为 md5(md5(密码)+用户名)；
	 * 网页登录用户的密码是服务器写在 cookie 里的口令，原样使用。
	 */
	public static String toMD5(String username, String password, boolean isWeiboUser) {
		return isWeiboUser ? password : md5(md5(password) + username);
	}
}
