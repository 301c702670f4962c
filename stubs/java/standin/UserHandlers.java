/*
 * Stand-in for the servers' account calls: login, register, password reset, profile, avatar upload,
 * signature, follows and fans, user search, and the web-login page of the login portal, which sets
 * the cookies loginstate, username and password for a web-login user.
 */
package standin;

import static standin.HttpStandIn.enc;
import static standin.HttpStandIn.fail;
import static standin.HttpStandIn.json;
import static standin.HttpStandIn.obj;
import static standin.HttpStandIn.page;
import static standin.HttpStandIn.pages;

import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Random;

import standin.HttpStandIn.Handler;
import standin.HttpStandIn.Req;
import standin.Store.User;

final class UserHandlers {

	private static final String BAD_LOGIN = "用户名或密码错误";

	private UserHandlers() {
	}

	static void register(Map<String, Handler> h) {
		h.put("login/login", r -> {
			User u = r.user();
			return u == null ? fail(BAD_LOGIN)
					: json(obj("status", true, "uid", u.uid, "avatar", Store.face(u), "lastid", Store.nextId - 1));
		});
		h.put("login/login_new", r -> {
			User u = r.user();
			return u == null ? fail(BAD_LOGIN) : json(obj("status", true, "uid", String.valueOf(u.uid)));
		});
		h.put("login/report", r -> {
			User u = r.user();
			if (u != null) {
				u.credits++;
			}
			return json(obj("status", u != null));
		});
		for (String site : new String[] { "sinaLogin", "qqLogin", "sohuLogin" }) {
			h.put("login/" + site, UserHandlers::webLogin);
		}
		h.put("user/register", r -> {
			String name = r.param("username").trim();
			if (r.param("password").length() == 0) {
				return fail("密码不能为空");
			}
			if (name.length() == 0) { // 一键使用：由服务器起用户名
				name = "网友" + Store.nextId;
			}
			if (Store.USERS.containsKey(name)) {
				return fail("用户名已经存在");
			}
			User u = Store.add(name, r.param("password"), r.param("nickname").trim(), r.param("phone").trim());
			return json(obj("status", true, "username", u.name, "uid", String.valueOf(u.uid)));
		});
		h.put("user/find_pwd", r -> {
			User u = Store.USERS.get(r.param("username"));
			if (u == null || u.phone.length() == 0 || !u.phone.equals(r.param("phone").trim())) {
				return fail("用户名和手机号不符");
			}
			u.code = String.valueOf(100000 + new Random().nextInt(900000));
			System.out.println("stand-in SMS to " + u.phone + ": " + u.code);
			return json(obj("status", true, "code", enc("验证码已发送到手机" + u.phone.substring(0, 3) + "****"
					+ u.phone.substring(u.phone.length() - 4))));
		});
		h.put("user/update", r -> {
			User u = r.user();
			if (u == null) {
				return fail(BAD_LOGIN);
			}
			if (r.param("newpassword").length() > 0) {
				u.pass = r.param("newpassword");
				u.code = null;
			}
			if (r.param("phone").length() > 0) {
				u.phone = r.param("phone");
			}
			return json(obj("status", true));
		});
		h.put("user/update_name", r -> {
			User u = r.user();
			String name = r.param("newname").trim();
			if (u == null) {
				return fail(BAD_LOGIN);
			}
			if (name.length() == 0 || Store.USERS.containsKey(name)) {
				return fail(name.length() == 0 ? "用户名不能为空" : "用户名已经存在");
			}
			Store.USERS.remove(u.name);
			u.name = name;
			Store.USERS.put(name, u);
			return json(obj("status", true));
		});
		h.put("user/info", r -> {
			User u = r.user();
			return u == null ? fail(BAD_LOGIN) : json(obj("status", true, "mobile", u.phone, "avatar", Store.face(u)));
		});
		h.put("user/avatar", r -> {
			User u = r.user();
			if (u == null || !r.files.containsKey("file")) {
				return json(obj("status", false));
			}
			u.face = Store.upload("face", "jpg", r.files.get("file"));
			return json(obj("status", true, "avatar", u.face));
		});
		h.put("user/people", r -> {
			User u = Store.byUid(r.param("uid"));
			return u == null ? json(obj("status", false)) : json(obj("status", true, "result", user(u)));
		});
		h.put("user/signature", r -> {
			User u = r.user();
			if (u != null) {
				u.signature = r.param("signature").trim();
			}
			return json(obj("done", u != null));
		});
		h.put("user/follow_list", r -> relations(r, true));
		h.put("user/fans_list", r -> relations(r, false));
		h.put("user/follow", r -> {
			User u = r.user(), other = Store.byUid(r.param("uid"));
			if (u == null || other == null || other == u) {
				return "follow failed";
			}
			if (u.follows.add(other.uid)) {
				Store.remind(other, u, "fans_new", "fs");
			}
			return "follownew is ok";
		});
		h.put("user/unfollow", r -> {
			User u = r.user(), other = Store.byUid(r.param("uid"));
			return u != null && other != null && u.follows.remove(other.uid) ? "followdel is ok" : "unfollow failed";
		});
		h.put("search/user", r -> {
			List<Map<String, Object>> found = new ArrayList<Map<String, Object>>();
			for (User u : Store.USERS.values()) {
				if (r.param("q").length() > 0 && (u.name.contains(r.param("q")) || u.nick.contains(r.param("q")))) {
					found.add(user(u));
				}
			}
			int count = r.intParam("count", 10);
			return json(obj("page_arr", obj("total_page", pages(found.size(), count)), "member_list",
					page(found, r.intParam("page", 1), count)));
		});
	}

	/** 用户资料，各项都是字符串。 */
	static Map<String, Object> user(User u) {
		int follows = u.follows.size(), fans = 0, topics = 0;
		for (User other : Store.USERS.values()) {
			fans += other.follows.contains(u.uid) ? 1 : 0;
		}
		for (Store.Post p : Store.POSTS) {
			topics += p.uid == u.uid && p.totid == 0 ? 1 : 0;
		}
		return obj("username", u.name, "uid", String.valueOf(u.uid), "face", Store.face(u), "gender", u.gender,
				"city", u.city, "topic_count", String.valueOf(topics), "follow_count", String.valueOf(follows),
				"fans_count", String.valueOf(fans), "signature", u.signature, "level", String.valueOf(Store.level(u)),
				"credits", String.valueOf(u.credits));
	}

	/** uid 所关注的人或 uid 的粉丝，每页 20 人；page_count 为页数。 */
	private static String relations(Req r, boolean follows) {
		User of = Store.byUid(r.param("uid"));
		if (of == null) {
			return json(obj("status", false));
		}
		List<Map<String, Object>> users = new ArrayList<Map<String, Object>>();
		for (User u : Store.USERS.values()) {
			if (follows ? of.follows.contains(u.uid) : u.follows.contains(of.uid)) {
				users.add(user(u));
			}
		}
		return json(obj("result", obj("total", String.valueOf(users.size()), "page_count",
				String.valueOf(pages(users.size(), 20)), "users", page(users, r.intParam("page", 1), 20))));
	}

	/** 网页登录：没有账号时给出登录表单；登录后在 cookie 里写入登录状态、GB2312 编码（“%”换成“/”）的用户名和密码。 */
	private static String webLogin(Req r) throws Exception {
		String account = r.param("account").trim(), password = r.param("pwd");
		if (account.length() == 0) {
			return "<html><head><meta charset=\"utf-8\"><title>账号登录</title></head><body><form action=\"/api.php\">"
					+ "<input type=\"hidden\" name=\"mod\" value=\"login\"><input type=\"hidden\" name=\"code\" value=\""
					+ r.param("code") + "\">账号 <input name=\"account\"><br>密码 <input name=\"pwd\" type=\"password\"><br>"
					+ "<input type=\"submit\" value=\"登录\"></form></body></html>";
		}
		User u = Store.USERS.get(account);
		boolean ok = u != null && u.web && Store.md5(password).equals(u.pass);
		r.ex.getResponseHeaders().add("Set-Cookie", "loginstate=" + ok + "; Path=/");
		if (ok) {
			r.ex.getResponseHeaders().add("Set-Cookie", "username=" + URLEncoder.encode(u.name, "GB2312").replace('%', '/') + "; Path=/");
			r.ex.getResponseHeaders().add("Set-Cookie", "password=" + password + "; Path=/");
		}
		return "<html><head><meta charset=\"utf-8\"></head><body>" + (ok ? "登录成功" : "登录失败") + "</body></html>";
	}
}
