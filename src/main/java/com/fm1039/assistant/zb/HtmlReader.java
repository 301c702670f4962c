/*
 * Fetches a page or API response over HTTP and returns it as one decoded string, with an empty
 * string meaning failure. read does a GET in the given charset. When that yields nothing, it asks
 * replaceAddress for a retry, which only rewrites the primary api.ashx endpoint to the backup host
 * and calls read again. The UTF-8 and GB2312 helpers only fix the charset, and postWithUTF8 sends
 * a form body with no fallback.
 */
package com.fm1039.assistant.zb;

import android.text.TextUtils;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * 读取网页辅助类。
 */
final class HtmlReader {

	/**
	 * 禁止实例化这个类。
	 */
	private HtmlReader() {
	}

	/**
	 * 按给定的编码方式读取网页。
	 * 
	 * @param url
	 * @param enc
	 * @return 返回网页的源代码字符串。
	 */
	public static final String read(String url, final String enc) {
		// Stays empty on any failure, so the emptiness check below is the only signal for trying
		// the backup address.
		StringBuilder ret = new StringBuilder();
		try {
			URL u = new URL(url);
			HttpURLConnection con = (HttpURLConnection) u.openConnection();
			con.setConnectTimeout(20000);
			con.setReadTimeout(30000);
			con.setRequestMethod("GET");
			InputStream is = con.getInputStream();
			InputStreamReader in = new InputStreamReader(is, enc);
			BufferedReader reader = new BufferedReader(in);
			char[] buffer = new char[4096];  // chunks4k加载
			while (true) {
				// Reads up to 4096 chars per pass; -1 marks end of stream, and each chunk is
				// appended using only its actual count.
				int count = reader.read(buffer);
				if (count == -1) {
					break;
				}
				ret.append(buffer, 0, count);
			}
			reader.close();
		} catch (Exception e) {
			// Discards any partial page, so a half-read response is treated like no response.
			ret.setLength(0);
		}
		// 读取失败时改用备用 API 地址
		String page = ret.toString();
		// An empty body from a successful request also triggers the fallback, not only an
		// exception.
		if (TextUtils.isEmpty(page)) {
			page = replaceAddress(url, enc);
		} else {
			page = ret.toString();
		}
		return page;
	}

	/**
	 * 进行地址替换
	 * 
	 * @param url
	 * @return 返回网页的源代码字符串。
	 */
	private static String replaceAddress(final String url, final String enc) {
		// Example: for the primary address followed by ?a=1, end is the index of '?' and the retry
		// url is the backup address plus ?a=1. A url without '?' returns empty at once. The retry
		// cannot loop, because its own fallback sees the backup address, which does not match.
		int end = url.indexOf("?");
		if (end < 0) {
			return "";
		}
		String address = url.subSequence(0, end).toString(), strReturn = "";
		if (!TextUtils.isEmpty(address) && address.equals("http://app.primary-api.example/api.ashx")) {
			strReturn = HtmlReader.read("http://app.backup-api.example/api.ashx" + url.substring(end), enc);
		}
		return strReturn;
	}

	/**
	 * 按“UTF-8”编码方式读取网页。
	 * 
	 * @param url
	 * @return 返回网页的源代码字符串。
	 */
	public static final String readWithUTF8(final String url) {
		return HtmlReader.read(url, "UTF-8");
	}

	/**
	 * 按“GB2312”编码方式读取网页。
	 * 
	 * @param url
	 * @return 返回网页的源代码字符串。
	 */
	public static final String readWithGB2312(final String url) {
		return HtmlReader.read(url, "GB2312");
	}

	/**
	 * 以 POST 提交已编码的表单 form（凭据不放进地址），按“UTF-8”编码方式读取应答。
	 * 
	 * @param url
	 * @param form
	 * @return 返回应答的字符串，失败时返回空字符串。
	 */
	public static final String postWithUTF8(final String url, final String form) {
		HttpURLConnection con = null;
		try {
			con = (HttpURLConnection) new URL(url).openConnection();
			con.setConnectTimeout(20000);
			con.setReadTimeout(30000);
			con.setRequestMethod("POST");
			// Must be set before getOutputStream so the connection accepts a request body.
			con.setDoOutput(true);
			con.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
			con.getOutputStream().write(form.getBytes("UTF-8"));
			BufferedReader reader = new BufferedReader(new InputStreamReader(con.getInputStream(), "UTF-8"));
			StringBuilder ret = new StringBuilder();
			char[] buffer = new char[4096];
			for (int count; (count = reader.read(buffer)) != -1;) {
				ret.append(buffer, 0, count);
			}
			reader.close();
			return ret.toString();
		} catch (Exception e) {
			return "";
		} finally {
			if (con != null) {
				con.disconnect();
			}
		}
	}
}
