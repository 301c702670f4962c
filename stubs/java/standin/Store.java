/*
 * Stand-in for the servers' database: users, posts and replies, follows, chat, reminder counters,
 * pending pushes and uploads, held in memory and seeded from the plain files under stubs/data/.
 * Passwords are kept as md5(password); the token a client sends is md5(md5(password) + username),
 * or, for a web-login user, the password itself (see Security in the app).
 */
package standin;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.MessageDigest;
import java.text.SimpleDateFormat;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public final class Store {

	static final String HOST = "http://t.radio-portal.example";
	static final File DATA = new File(System.getProperty("standin.data", "stubs/data"));

	public static final class User {
		public int uid, credits;
		public String name, nick, pass, phone, gender, city, signature, face = "", code;
		public boolean web;
		public final Set<Integer> follows = new TreeSet<Integer>();
		public final Map<String, Integer> counts = new HashMap<String, Integer>();
		final ArrayDeque<String> pushes = new ArrayDeque<String>();
	}

	public static final class Post {
		public int tid, uid, totid;
		public long time;
		public String content, lat = "", lng = "", lktype = "", lkdesc = "", image = "", music = "", musicid = "0";
	}

	public static final Map<String, User> USERS = new LinkedHashMap<String, User>();
	public static final List<Post> POSTS = new ArrayList<Post>();
	/** 聊天：{id, name, msg, from} */
	public static final List<String[]> CHAT = new ArrayList<String[]>();
	/** 节目单（programs.txt）：{编号, 开始, 结束, 节目, 地址, 介绍, 主持人, 播出日, 聊天} */
	public static final List<String[]> PROGRAMS = new ArrayList<String[]>(lines("programs.txt"));
	public static final Map<String, byte[]> UPLOADS = new HashMap<String, byte[]>();
	public static final List<Map<String, String>> FEEDBACK = new ArrayList<Map<String, String>>();
	/** 接口请求的地址（路径和查询串，不含正文），依次记下。 */
	public static final List<String> URLS = Collections.synchronizedList(new ArrayList<String>());
	/** station.txt：轮询间隔、最新版本号和说明、各天的限行尾号等设置。 */
	public static final Map<String, String> SETTINGS = new HashMap<String, String>();
	static int nextId = 1;

	private static final Pattern MUSIC = Pattern.compile(" ?附加语音：(\\S+)");
	private static final Pattern AT = Pattern.compile("@([^\\s@#:：,，]+)");

	static {
		for (String[] s : lines("station.txt")) {
			SETTINGS.put(s[0], s[1]);
		}
		for (String[] u : lines("users.txt")) {
			User user = add(u[0], md5(u[1]), u[2], u[3]);
			user.gender = u[4];
			user.city = u[5];
			user.signature = u[6];
			user.credits = Integer.parseInt(u[7]);
			user.web = "1".equals(u[8]);
		}
		for (String[] f : lines("follows.txt")) {
			USERS.get(f[0]).follows.add(USERS.get(f[1]).uid);
		}
		List<Post> seeded = new ArrayList<Post>();
		for (String[] p : lines("posts.txt")) {
			int root = Integer.parseInt(p[2]);
			Post post = post(USERS.get(p[0]), p[7], root == 0 ? 0 : seeded.get(root - 1).tid, p[3], p[4], p[5], p[6], "");
			post.time -= Long.parseLong(p[1]) * 60000;
			seeded.add(post);
		}
		for (String[] c : lines("chat.txt")) {
			CHAT.add(new String[] { String.valueOf(nextId++), c[0], c[1], c[2] });
		}
		for (User u : USERS.values()) {
			u.counts.clear();
			u.pushes.clear();
		}
	}

	private Store() {
	}

	/** 数据文件的各行，以制表符分列，空行和“#”开头的行略过。 */
	static List<String[]> lines(String name) {
		List<String[]> list = new ArrayList<String[]>();
		try {
			for (String line : Files.readAllLines(new File(DATA, name).toPath(), StandardCharsets.UTF_8)) {
				if (line.trim().length() > 0 && !line.startsWith("#")) {
					list.add(line.split("\t", -1));
				}
			}
		} catch (Exception e) {
			throw new IllegalStateException("stand-in data " + name, e);
		}
		return list;
	}

	static byte[] file(String name) {
		byte[] b = UPLOADS.get(name);
		File f = new File(new File(DATA, "files"), name.replaceAll("[/\\\\]", ""));
		try {
			if (b == null && !f.isFile()) { // face_3.png、emcee_2.png 等没有专门图片时用 face.png、emcee.png
				f = new File(f.getParentFile(), name.replaceAll("_[^.]*", ""));
			}
			return b != null ? b : f.isFile() ? Files.readAllBytes(f.toPath()) : null;
		} catch (Exception e) {
			return null;
		}
	}

	static String upload(String prefix, String ext, byte[] data) {
		String name = prefix + "_" + nextId++ + "." + ext;
		UPLOADS.put(name, data);
		return HOST + "/files/" + name;
	}

	static String md5(String s) {
		try {
			StringBuilder sb = new StringBuilder();
			for (byte b : MessageDigest.getInstance("MD5").digest(s.getBytes(StandardCharsets.UTF_8))) {
				sb.append(String.format("%02x", b & 0xff));
			}
			return sb.toString();
		} catch (Exception e) {
			throw new IllegalStateException(e);
		}
	}

	static String date(long time) {
		return new SimpleDateFormat("yyyy-MM-dd HH:mm").format(new Date(time));
	}

	static User add(String name, String pass, String nick, String phone) {
		User u = new User();
		u.uid = nextId++;
		u.name = name;
		u.pass = pass;
		u.nick = nick.length() > 0 ? nick : name;
		u.phone = phone;
		u.gender = u.city = u.signature = "";
		USERS.put(name, u);
		return u;
	}

	static User byUid(String uid) {
		for (User u : USERS.values()) {
			if (String.valueOf(u.uid).equals(uid)) {
				return u;
			}
		}
		return null;
	}

	/** 检查用户名和口令，失败时返回 null。 */
	static User auth(String name, String token) {
		User u = USERS.get(name);
		if (u == null || token == null) {
			return null;
		}
		boolean ok = token.equals(md5(u.pass + name)) || u.web && md5(token).equals(u.pass)
				|| u.code != null && token.equals(md5(md5(u.code) + name));
		return ok ? u : null;
	}

	static String face(User u) {
		return u.face.length() > 0 ? u.face : HOST + "/files/face_" + u.uid + ".png";
	}

	static int level(User u) {
		return Math.min(u.credits / 50, 10);
	}

	/** 提醒计数加一，并交给推送服务器推送 type（ry 评论、at 提到、fs 粉丝）。 */
	static void remind(User to, User from, String field, String type) {
		if (to != null && to != from) {
			to.counts.put(field, count(to, field) + 1);
			to.pushes.add(type);
		}
	}

	static int count(User u, String field) {
		Integer n = u.counts.get(field);
		return n == null ? 0 : n;
	}

	/** 保存一条微博或评论（totid 为原微博），取出附加语音，提醒被评论、被 @ 的用户。 */
	static Post post(User u, String content, int totid, String lat, String lng, String lktype, String lkdesc, String image) {
		Post p = new Post();
		p.tid = nextId++;
		p.uid = u.uid;
		p.totid = totid;
		p.time = System.currentTimeMillis();
		Matcher m = MUSIC.matcher(content);
		if (m.find()) {
			p.music = m.group(1);
			p.musicid = String.valueOf(p.tid);
			content = m.replaceFirst("");
		}
		p.content = content.trim();
		p.lat = lat;
		p.lng = lng;
		p.lktype = lktype;
		p.lkdesc = lkdesc;
		p.image = image;
		POSTS.add(p);
		u.credits += 2;
		if (totid != 0) {
			remind(byUid(String.valueOf(topic(totid).uid)), u, "comment_new", "ry");
		}
		m = AT.matcher(p.content);
		while (m.find()) {
			remind(USERS.get(m.group(1)), u, "at_new", "at");
		}
		return p;
	}

	static Post topic(int tid) {
		for (Post p : POSTS) {
			if (p.tid == tid) {
				return p;
			}
		}
		return null;
	}

	static int replys(Post post) {
		int n = 0;
		for (Post p : POSTS) {
			n += p.totid == post.tid ? 1 : 0;
		}
		return n;
	}

	/** 把推送排队交给推送服务器，没有时返回 null。 */
	static synchronized String nextPush(User u) {
		return u.pushes.poll();
	}
}
