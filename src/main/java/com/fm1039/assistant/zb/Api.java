/*
 * Builds and sends every server request. Each public method names a module and an action and adds
 * its own parameters, each starting with "&". call puts mod, code and the fixed charset and output
 * options in the query string. It then posts the app key pair, the optional user fields and the
 * parameters as the form body through HtmlReader.postWithUTF8. Methods that take a User derive the
 * password field with Security.toMD5; others pass a ready token or send no user. Responses come
 * back as raw strings for callers to parse.
 */
package com.fm1039.assistant.zb;

import android.location.Location;

import com.bramelia.MmsPlayerActivity;
import com.fm1039.assistant.zb.engin.PublicDate;
import com.fm1039.assistant.zb.util.VoiceUpUtil;

import java.io.File;
import java.net.URLEncoder;

/**
 * 服务器接口。每个方法返回服务器的应答，失败时返回空字符串。
 */
public final class Api {

	/**
	 * {app_key, app_secret}
	 */
	public static String[] KEY_SECRET = { "fm1039_app", "fm1039_secret" };

	private static final String URL = "http://t.radio-portal.example/api.php";

	/**
	 * Every member is static, so the class is never instantiated.
	 */
	private Api() {
	}

	/**
	 * 以 POST 调用接口并读取应答：凭据和参数（其中有注册、改密码的密码）在表单正文里，不在地址里。username 为
	 * null 时不带用户，token 为 __API__[password] 口令，params 为以“&”开头、已编码的参数。
	 */
	private static String call(String mod, String code, String username, String token, String params) {
		// The jauth1 auth type is added only when a username is sent, so anonymous calls carry
		// just mod, code, charset and output in the address.
		String url = URL + "?mod=" + mod + "&code=" + code + "&__API__[charset]=utf-8&__API__[output]=json"
				+ (username == null ? "" : "&__API__[auth_type]=jauth1");
		// With multipart false, credentials returns "__API__[app_key]=..." with no leading "&".
		// params starts with "&", so it joins directly. When params is empty, the body is just the
		// credentials.
		return HtmlReader.postWithUTF8(url, credentials(username, token, false) + params);
	}

	/**
	 * 应用和用户的凭据（__API__[app_key]、[app_secret]、[username]、[password]），放在请求正文里而不在地址里：
	 * multipart 为 false 时是已编码的表单字段，为 true 时是 multipart 的各段，以上传的分界线开头，写在文件段之前。
	 * username 为 null 时不带用户。
	 */
	public static String credentials(String username, String token, boolean multipart) {
		// The array alternates name and value, so index i is a field name and i + 1 is its value;
		// the user pair occupies indexes 4 to 7.
		String[] fields = { "__API__[app_key]", KEY_SECRET[0], "__API__[app_secret]", KEY_SECRET[1],
				"__API__[username]", username, "__API__[password]", token };
		StringBuilder sb = new StringBuilder();
		// The loop visits two pairs (i = 0, 2) without a user and four pairs (i = 0, 2, 4, 6) with
		// one. A null token with a username is still sent; in form mode encode turns it into an
		// empty value.
		for (int i = 0; i < (username == null ? 4 : 8); i += 2) {
			// In multipart mode each pair becomes one part, opened by CRLF and the boundary line,
			// with the value written as is. Multipart output ends right after the last value, so
			// the caller appends the file part and the closing boundary. In form mode each value
			// goes through encode, and every pair except the first is prefixed with "&".
			sb.append(multipart ? "\r\n-----------------------------89322229629855\r\nContent-Disposition: form-data; name=\""
					+ fields[i] + "\"\r\n\r\n" + fields[i + 1] : (i == 0 ? "" : "&") + fields[i] + "=" + encode(fields[i + 1]));
		}
		return sb.toString();
	}

	/**
	 * 以用户（明文密码）调用，user 为 null 时不带用户。
	 */
	private static String call(String mod, String code, User user, String params) {
		// For a user, the password field is Security.toMD5 of the name and plain password.
		// MmsPlayerActivity.IS_WEIBO_USER is read at call time, so the token depends on that
		// static flag when the request is built.
		return user == null ? call(mod, code, null, null, params) : call(mod, code, user.getUsername(),
				Security.toMD5(user.getUsername(), user.getPassword(), MmsPlayerActivity.IS_WEIBO_USER), params);
	}

	private static String encode(Object value) {
		// null becomes an empty value rather than the text "null". Non-strings, such as a char, go
		// through toString first. The one-argument URLEncoder.encode uses the platform default
		// charset.
		return value == null ? "" : URLEncoder.encode(value.toString());
	}

	// 用户

	public static String login(String username, String password) {
		// A User is built here only to derive the token; nothing keeps it afterwards.
		return call("login", "login", new User(username, password), "");
	}

	public static String login(String username, String password, int isweibo) {
		// isweibo is appended as a plain number, so it needs no encoding.
		return call("login", "login", new User(username, password), "&isweibo=" + isweibo);
	}

	public static String loginNew(String username, String password) {
		return call("login", "login_new", new User(username, password), "");
	}

	public static String report(String username, String password) {
		return call("login", "report", new User(username, password), "");
	}

	public static String register_new(String username, String nickname, String password, String phone) {
		// Registration sends no user fields. The password goes in the body as Security.md5 of the
		// plain text, appended without encode. Username, nickname and phone are URL-encoded.
		return call("user", "register", null, null, "&username=" + encode(username) + "&nickname=" + encode(nickname)
				+ "&password=" + Security.md5(password) + "&phone=" + encode(phone));
	}

	public static String findPwdForPhone(String username, String phone) {
		return call("user", "find_pwd", null, null, "&username=" + encode(username) + "&phone=" + encode(phone));
	}

	/**
	 * token 为 Security.toMD5 口令（或验证码口令），newPassword 为 Security.md5 后的新密码。
	 */
	public static String updateUserInfo(String username, String token, String newPassword, String phone) {
		// The token goes through unchanged, so the caller chooses between a toMD5 token and a
		// verification token.
		return call("user", "update", username, token, "&newpassword=" + encode(newPassword) + "&phone=" + encode(phone));
	}

	public static String updateUserName(String username, String token, String newName) {
		return call("user", "update_name", username, token, "&newname=" + encode(newName));
	}

	public static String getUserInfo(String username, String token) {
		return call("user", "info", username, token, "");
	}

	public static String getPeopleInfoByUID(String uid) {
		return call("user", "people", null, null, "&uid=" + encode(uid));
	}

	public static String changeMeSignName(User user, String uid, String signature) {
		return call("user", "signature", user, "&uid=" + encode(uid) + "&signature=" + encode(signature));
	}

	public static String getFollowByUid(User user, String uid, String page) {
		return call("user", "follow_list", user, "&uid=" + encode(uid) + "&page=" + encode(page));
	}

	public static String getFansByUid(User user, String uid, String page) {
		return call("user", "fans_list", user, "&uid=" + encode(uid) + "&page=" + encode(page));
	}

	public static String addAttentionPeople(User user, String uid) {
		return call("user", "follow", user, "&uid=" + encode(uid));
	}

	public static String delAttentionPeople(User user, String uid) {
		return call("user", "unfollow", user, "&uid=" + encode(uid));
	}

	public static String getSearchUser(String key, String count, String page) {
		return call("search", "user", null, null, "&q=" + encode(key) + "&count=" + encode(count) + "&page=" + encode(page));
	}

	// 微博

	public static String getWeiboListByTag(String tag, int count) {
		// Same as the paged form with page 1 and max 0.
		return getWeiboListByTagWithPage(tag, count, 1, 0);
	}

	public static String getWeiboListByTagWithPage(String tag, int count, int page, int max) {
		return call("topic", "tag", null, null, "&tag=" + encode(tag) + "&count=" + count + "&page=" + page + "&max=" + max);
	}

	public static String getWeiboListByTag(String tag, int count, Location location) {
		// location must not be null. Latitude and longitude are appended as Java double text, for
		// example 31.2304, without encoding.
		return call("topic", "nearby", null, null, "&tag=" + encode(tag) + "&count=" + count + "&latitude="
				+ location.getLatitude() + "&longitude=" + location.getLongitude());
	}

	public static String getWeiboCheckByUid(String tag, String uid, int count) {
		// Same as the paged form with page 1.
		return getWeiboCheckByUidWithPage(tag, uid, count, 1);
	}

	public static String getWeiboCheckByUidWithPage(String tag, String uid, int count, int page) {
		// Uses the same "tag" action as getWeiboListByTagWithPage, filtered by uid, and sends no
		// max.
		return call("topic", "tag", null, null, "&tag=" + encode(tag) + "&uid=" + encode(uid) + "&count=" + count + "&page=" + page);
	}

	public static String getWeiboByFriends(String tag, User user, int count) {
		// Same as the paged form with page 1.
		return getWeiboByFriendsWithPage(tag, user, count, 1);
	}

	public static String getWeiboByFriendsWithPage(String tag, User user, int count, int page) {
		return call("topic", "friends", user, "&tag=" + encode(tag) + "&count=" + count + "&page=" + page);
	}

	public static String getWeiboByFire(String tag, User user, int count, int page) {
		return call("topic", "fire", user, "&tag=" + encode(tag) + "&count=" + count + "&page=" + page);
	}

	public static String getWeiboListByUID(String uid, int count) {
		return getWeiboListByUIDWithPage(uid, count, 1, 0);
	}

	public static String getWeiboListByUIDWithPage(String uid, int count, int page, int max) {
		return call("topic", "user", null, null, "&uid=" + encode(uid) + "&count=" + count + "&page=" + page + "&max=" + max);
	}

	public static String getWeiboAtMeList(String username, String token, int page, int count) {
		return call("topic", "at_me", username, token, "&page=" + page + "&count=" + count);
	}

	public static String getReplyListOfUser(String username, String token, int count) {
		// Same as the paged form with page 1 and max 0.
		return getReplyListOfUserWithPage(username, token, count, 1, 0);
	}

	public static String getReplyListOfUserWithPage(String username, String token, int count, int page, int max) {
		return call("topic", "replies", username, token, "&count=" + count + "&page=" + page + "&max=" + max);
	}

	/**
	 * 一条微博的评论，形式同 getReplyListOfUser。
	 */
	public static String getWeiboReplyList(String tid, int count, int page) {
		return call("topic", "reply_list", null, null, "&tid=" + encode(tid) + "&count=" + count + "&page=" + page);
	}

	public static String getWeiboCheck(String tag, String lastTid) {
		return call("topic", "check", null, null, "&tag=" + encode(tag) + "&tid=" + encode(lastTid));
	}

	public static String getReplyCheck(String username, String password, String lastTid) {
		// Like login, this builds a User from the plain name and password to get the token.
		return call("topic", "reply_check", new User(username, password), "&tid=" + encode(lastTid));
	}

	public static String getWeiboCount(User user, String uid) {
		return call("topic", "weibo_count", user, "&uid=" + encode(uid));
	}

	public static String resetWeiboCount(User user, String uid, String field) {
		return call("topic", "reset_count", user, "&uid=" + encode(uid) + "&field=" + encode(field));
	}

	public static String getSearchBroadcast(String key, String count, String page) {
		return call("search", "topic", null, null, "&q=" + encode(key) + "&count=" + encode(count) + "&page=" + encode(page));
	}

	public static String getSearchLabel(String key, String count, String page) {
		return call("search", "tag", null, null, "&q=" + encode(key) + "&count=" + encode(count) + "&page=" + encode(page));
	}

	/**
	 * tag 已经过 URL 编码。
	 */
	public static String getTrafficPoints(String latitude, String longitude, String tag) {
		// tag is appended without encode because the caller has already encoded it; encoding it
		// again would turn each "%" into "%25".
		return call("topic", "traffic_points", null, null, "&latitude=" + encode(latitude) + "&longitude=" + encode(longitude)
				+ "&tag=" + tag);
	}

	/**
	 * 上传录音文件，返回语音地址，没有录音或上传失败时返回空字符串。
	 */
	public static String uploadMusic() {
		// The recording is read from the directory returned by PublicDate.getMobileSdCardFile
		// under VoiceRecorder.FILE_NAME. If the file is absent, no request is made. This upload
		// bypasses call and passes null as the first argument of VoiceUpUtil.uploadMusic.
		File file = new File(PublicDate.getMobileSdCardFile(), VoiceRecorder.FILE_NAME);
		return file.exists() ? VoiceUpUtil.uploadMusic(null, file) : "";
	}

	// 电台

	public static String getProgramVersion() {
		return call("radio", "program_version", null, null, "");
	}

	public static String getProgramList() {
		return call("radio", "program_list", null, null, "");
	}

	public static String getChatListWithUTF8(int index) {
		// index is sent as a plain number.
		return call("chat", "list", null, null, "&index=" + index);
	}

	public static String sendChat(String username, String password, String content) {
		return call("chat", "send", new User(username, password), "&content=" + encode(content));
	}

	public static String getBulletin(User user) {
		return call("radio", "bulletin", user, "");
	}

	public static String getTitles() {
		return call("radio", "titles", null, null, "");
	}

	public static String getPollingTime() {
		return call("radio", "polling_time", null, null, "");
	}

	public static String getRadioTrafficList(int lastId) {
		// lastId is sent as a plain number, so a 0 default is sent as "0".
		return call("radio", "traffic_list", null, null, "&lastid=" + lastId);
	}

	public static String getRadioTrafficCount(int lastId) {
		return call("radio", "traffic_count", null, null, "&lastid=" + lastId);
	}

	public static String getTagList() {
		return call("tag", "list", null, null, "");
	}

	// 城市、天气、车辆

	public static String getCityList() {
		return call("city", "list", null, null, "");
	}

	public static String getWeather(String cityId) {
		return call("weather", "get", null, null, "&cityid=" + encode(cityId));
	}

	public static String getXX() {
		return call("car", "xx", null, null, "");
	}

	public static String getXXWithNumber(char number) {
		// The char is boxed and goes through encode, so a non-ASCII character is percent-encoded
		// in the platform charset.
		return call("car", "xx", null, null, "&number=" + encode(number));
	}

	public static String getCarType() {
		return call("car", "type", null, null, "");
	}

	public static String getWZ(User user, String license, String engine) {
		return call("car", "wz", user, "&license=" + encode(license) + "&engine=" + encode(engine));
	}

	// 软件

	public static String getVersion() {
		return call("app", "version", null, null, "");
	}

	public static String getApplicationJson() {
		return call("app", "list", null, null, "");
	}
}
