/*
 * Stand-in for the station's calls: programmes with their emcees, the programme's chat, bulletins,
 * tab titles, polling time, topic tags, cities, weather, driving restrictions by plate number, car
 * types, traffic violations, the app's version and recommended apps, and feedback.
 */
package standin;

import static standin.HttpStandIn.enc;
import static standin.HttpStandIn.fail;
import static standin.HttpStandIn.json;
import static standin.HttpStandIn.obj;

import java.net.URLEncoder;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.TimeZone;

import standin.HttpStandIn.Handler;
import standin.Store.User;

final class StationHandlers {

	private static final TimeZone ZONE = TimeZone.getTimeZone("GMT+08:00");
	private StationHandlers() {
	}

	static void register(Map<String, Handler> h) {
		h.put("radio/program_version", r -> {
			StringBuilder all = new StringBuilder();
			for (String[] p : Store.PROGRAMS) {
				all.append(String.join("\t", p)).append('\n');
			}
			return json(obj("status", true, "ver", Store.md5(all.toString())));
		});
		h.put("radio/program_list", r -> {
			List<Object> list = new ArrayList<Object>();
			for (String[] p : Store.PROGRAMS) {
				List<Object> emcees = new ArrayList<Object>();
				for (String e : p[6].split(";")) {
					String[] emcee = e.split("\\|");
					emcees.add(obj("name", enc(emcee[0]), "icon", Store.HOST + "/files/" + emcee[1] + ".png", "summary", enc(emcee[2])));
				}
				list.add(obj("id", p[0], "programName", enc(p[3]), "url", p[4], "starttime", p[1], "endtime", p[2],
						"jieshao", enc(p[5]), "day", p[7], "emcee", emcees));
			}
			return json(obj("status", true, "streamList", list));
		});
		h.put("radio/titles", r -> json(obj("status", true, "participate", enc("今日话题：#" + Store.lines("tags.txt").get(0)[0] + "#"),
				"chat", enc(onAir(3) + "·听众互动"), "radio", enc("正在直播：" + onAir(3)))));
		h.put("radio/polling_time", r -> json(obj("status", true, "time", Integer.parseInt(Store.SETTINGS.get("polling")))));
		h.put("radio/bulletin", r -> {
			List<Object> list = new ArrayList<Object>();
			for (String[] b : Store.lines("bulletins.txt")) {
				list.add(obj("id", Integer.parseInt(b[0]), "content", URLEncoder.encode(b[2], "GB2312"), "kstime", b[1]));
			}
			return json(obj("status", true, "app_list", list));
		});
		h.put("chat/list", r -> {
			if ("0".equals(onAir(8))) { // 正在播出的节目不提供聊天
				return json(obj("status", false));
			}
			int index = r.intParam("index", 0);
			List<Object> list = new ArrayList<Object>();
			for (int i = Store.CHAT.size() - 1; i >= 0 && list.size() < 20; i--) {
				String[] c = Store.CHAT.get(i);
				if (Integer.parseInt(c[0]) > index) {
					list.add(obj("name", URLEncoder.encode(c[1], "GB2312"), "msg", URLEncoder.encode(c[2], "GB2312"), "from",
							Integer.parseInt(c[3])));
				}
			}
			String[] last = Store.CHAT.isEmpty() ? null : Store.CHAT.get(Store.CHAT.size() - 1);
			return json(obj("status", true, "index", last == null ? index : Integer.parseInt(last[0]), "list", list));
		});
		h.put("chat/send", r -> {
			User u = r.user();
			if (u == null) {
				return fail("用户名或密码错误");
			}
			if (r.param("content").trim().length() == 0) {
				return fail("发言内容不能为空");
			}
			Store.CHAT.add(new String[] { String.valueOf(Store.nextId++), u.nick, r.param("content").trim(), "1" });
			return json(obj("status", true));
		});
		h.put("tag/list", r -> {
			List<Object> list = new ArrayList<Object>();
			for (String[] t : Store.lines("tags.txt")) {
				List<Object> users = new ArrayList<Object>();
				for (String name : t[1].split(",")) {
					if (name.length() > 0) {
						users.add(obj("username", enc(name)));
					}
				}
				list.add(obj("tagname", enc(t[0]), "userlist", users));
			}
			return json(obj("result", true, "list", list));
		});
		h.put("city/list", r -> {
			List<Object> provinces = new ArrayList<Object>();
			for (String[] p : Store.lines("cities.txt")) {
				List<Object> cities = new ArrayList<Object>();
				for (String c : p[1].split(";")) {
					String[] city = c.split(" ");
					cities.add(obj("id", Integer.parseInt(city[0]), "name", enc(city[1])));
				}
				provinces.add(obj("name", enc(p[0]), "city", cities));
			}
			return json(obj("status", true, "province", provinces));
		});
		h.put("weather/get", r -> {
			String city = cityName(r.param("cityid"));
			if (city == null) {
				return fail("没有这个城市");
			}
			List<String[]> days = Store.lines("weather.txt");
			int first = (int) (Long.parseLong(r.param("cityid")) % days.size());
			SimpleDateFormat f = new SimpleDateFormat("yyyy年M月d日");
			f.setTimeZone(ZONE);
			Map<String, Object> info = obj("city", city, "cityid", r.param("cityid"), "date_y", f.format(new java.util.Date()));
			for (int i = 0; i < 6; i++) {
				String[] d = days.get((first + i) % days.size());
				info.put("weather" + (i + 1), d[0]);
				info.put("temp" + (i + 1), d[1]);
				info.put("img" + (2 * i + 1), d[2]);
				info.put("img" + (2 * i + 2), d[3]);
			}
			info.put("index_xc", ((String) info.get("weather1")).contains("雨") || ((String) info.get("weather2")).contains("雨")
					? "不宜" : "适宜");
			return json(obj("status", true, "weatherinfo", info));
		});
		h.put("car/xx", r -> {
			Calendar day = Calendar.getInstance(ZONE);
			String[] info = new String[2];
			for (int i = 0; i < 2; i++) {
				String digits = Store.SETTINGS.get("xx." + day.get(Calendar.DAY_OF_WEEK));
				char n = r.param("number").length() == 0 ? ' ' : r.param("number").charAt(0);
				n = Character.isDigit(n) || n == ' ' ? n : '0'; // 尾号是字母的按 0 算
				info[i] = (i == 0 ? "今日" : "明日") + (n != ' ' ? (digits != null && digits.indexOf(n) >= 0 ? "限行" : "不限")
						: digits == null ? "不限行" : "限行尾号" + digits);
				day.add(Calendar.DAY_OF_MONTH, 1);
			}
			return json(obj("status", true, "Info", info[0] + "，" + info[1]));
		});
		h.put("car/type", r -> json(obj("status", true, "image", Store.HOST + "/files/car_*.png", "all_type", carTypes("0"))));
		h.put("car/wz", r -> {
			if (!r.param("license").trim().toUpperCase().matches("\\p{IsHan}[A-Z][A-Z0-9]{5,6}")) { // 交管只查完整的车牌，查不到数据
				return json(obj("status", true, "code", enc("车牌号码有误，查询失败")));
			}
			List<Object> list = new ArrayList<Object>();
			boolean known = false; // 交管有这辆车的记录时，发动机号不符就查询失败
			for (String[] v : Store.lines("violations.txt")) {
				known |= v[0].equalsIgnoreCase(r.param("license").trim());
				if (v[0].equalsIgnoreCase(r.param("license").trim()) && v[1].equalsIgnoreCase(r.param("engine").trim())) {
					list.add(obj("wzcode", enc(v[2]), "wztime", v[3], "wzaddres", enc(v[4]), "wzcontent", enc(v[5]),
							"deducted", enc(v[6]), "amount", enc(v[7])));
				}
			}
			if (known && list.isEmpty()) {
				return fail("发动机号码有误，查询失败");
			}
			return json(obj("status", true, "List", list));
		});
		h.put("app/version", r -> json(obj("status", true, "vermessage", enc(Store.SETTINGS.get("vermessage")), "subver",
				Store.SETTINGS.get("subver"), "installurl", enc(Store.HOST + "/files/app.apk"))));
		h.put("app/list", r -> {
			List<Object> list = new ArrayList<Object>();
			for (String[] a : Store.lines("apps.txt")) {
				list.add(obj("appname", enc(a[0]), "appimg", enc(Store.HOST + "/files/" + a[6]), "packname", a[1], "ver", a[2],
						"subver", Integer.parseInt(a[3]), "packsize", Integer.parseInt(a[4]), "installurl",
						enc(Store.HOST + "/files/" + a[7]), "describe", enc(a[5])));
			}
			return json(obj("status", true, "app_list", list));
		});
		h.put("app/feedback", r -> {
			User u = r.user();
			if (u == null || r.param("content").trim().length() == 0) {
				return json(obj("status", false));
			}
			Map<String, String> f = new HashMap<String, String>(r.params);
			f.put("user", u.name);
			Store.FEEDBACK.add(f);
			return json(obj("status", true));
		});
	}

	/** 现在（东八区）播出的节目的一列。 */
	private static String onAir(int column) {
		Calendar now = Calendar.getInstance(ZONE);
		String time = String.format("%02d:%02d", now.get(Calendar.HOUR_OF_DAY), now.get(Calendar.MINUTE));
		String value = "";
		for (String[] p : Store.PROGRAMS) {
			boolean today = p[7].charAt(now.get(Calendar.DAY_OF_WEEK) - 1) == '1';
			value = today && p[1].compareTo(time) <= 0 ? p[column] : value;
		}
		return value;
	}

	private static String cityName(String id) {
		for (String[] p : Store.lines("cities.txt")) {
			for (String c : p[1].split(";")) {
				if (c.startsWith(id + " ")) {
					return c.substring(id.length() + 1);
				}
			}
		}
		return null;
	}

	/** parent 之下的车型树，没有下级时 list 为 null。 */
	private static List<Object> carTypes(String parent) {
		List<Object> list = new ArrayList<Object>();
		for (String[] t : Store.lines("cartypes.txt")) {
			if (t[1].equals(parent)) {
				List<Object> sub = carTypes(t[0]);
				list.add(obj("id", Integer.parseInt(t[0]), "name", enc(t[2]), "list", sub.isEmpty() ? null : sub));
			}
		}
		return list;
	}
}
