/*
 * Stand-in for the servers' post calls: posting topics, replies and forwards (with picture and voice
 * uploads), the feeds by tag, user, friends, heat and distance, replies and @-mentions of a user,
 * new-post checks, reminder counters, topic and tag search, traffic points for the map, and the
 * station's radio traffic reports.
 */
package standin;

import static standin.HttpStandIn.enc;
import static standin.HttpStandIn.fail;
import static standin.HttpStandIn.json;
import static standin.HttpStandIn.obj;
import static standin.HttpStandIn.page;
import static standin.HttpStandIn.pages;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.Predicate;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import standin.HttpStandIn.Handler;
import standin.HttpStandIn.Req;
import standin.Store.Post;
import standin.Store.User;

final class TopicHandlers {

	private static final Pattern TAG = Pattern.compile("#([^#\\s]+)#");
	/** 电台路况：{lkid, content, addtime} */
	private static final List<Object[]> RADIO_TRAFFIC = new ArrayList<Object[]>();

	static {
		int lkid = 1;
		for (String[] t : Store.lines("radiotraffic.txt")) {
			long time = System.currentTimeMillis() - Long.parseLong(t[0]) * 60000;
			RADIO_TRAFFIC.add(0, new Object[] { lkid++, t[1], new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date(time)) });
		}
	}

	private TopicHandlers() {
	}

	static void register(Map<String, Handler> h) {
		h.put("topic/add", TopicHandlers::add);
		h.put("music/mp3", r -> {
			User u = r.user();
			byte[] voice = r.files.get("file");
			return u == null || voice == null ? json(obj("status", "false"))
					: json(obj("status", "true", "filename", Store.upload("voice", "3gp", voice)));
		});
		h.put("topic/tag", r -> {
			int max = r.intParam("max", 0), count = r.intParam("count", 10);
			String uid = r.param("uid");
			List<Post> all = roots(r.param("tag"), p -> (uid.length() == 0 || uid.equals(String.valueOf(p.uid))) && (max == 0 || p.tid < max));
			Map<String, Object> topics = keyed(page(all, r.intParam("page", 1), count));
			return json(obj("result", obj("total", all.size(), "page_count", count, "topics",
					topics.isEmpty() ? null : Arrays.asList(topics))));
		});
		h.put("topic/user", r -> {
			int max = r.intParam("max", 0), count = r.intParam("count", 20);
			List<Post> all = roots("", p -> r.param("uid").equals(String.valueOf(p.uid)) && (max == 0 || p.tid <= max));
			return json(obj("result", obj("total", all.size(), "page_count", count, "topics", list(page(all, r.intParam("page", 1), count), true))));
		});
		h.put("topic/friends", r -> {
			User u = r.user();
			if (u == null) {
				return fail("请先登录");
			}
			int count = r.intParam("count", 10);
			List<Post> all = roots(r.param("tag"), p -> u.follows.contains(p.uid));
			List<Object> topics = list(page(all, r.intParam("page", 1), count), true);
			Collections.reverse(topics); // 客户端从最后一条往前显示
			return json(obj("result", obj("total", all.size(), "page_count", count, "topics", topics.isEmpty() ? null : topics)));
		});
		h.put("topic/fire", r -> {
			int count = r.intParam("count", 10);
			List<Post> all = roots(r.param("tag"), p -> true);
			Collections.sort(all, Comparator.comparingInt((Post p) -> -Store.replys(p)).thenComparingInt(p -> -p.tid));
			return json(obj("list", list(page(all, r.intParam("page", 1), count), false), "total_page", pages(all.size(), count)));
		});
		h.put("topic/nearby", r -> {
			double lat = Double.parseDouble(r.param("latitude")), lng = Double.parseDouble(r.param("longitude"));
			List<Post> all = roots(r.param("tag"), p -> p.lat.length() > 0);
			Collections.sort(all, Comparator.comparingDouble(p -> distance(p, lat, lng)));
			return json(obj("list", keyed(page(all, 1, r.intParam("count", 10)))));
		});
		h.put("topic/traffic_points", r -> {
			double lat = Double.parseDouble(r.param("latitude")), lng = Double.parseDouble(r.param("longitude"));
			Map<String, Object> points = keyed(roots(r.param("tag"), p -> p.lat.length() > 0 && distance(p, lat, lng) < 50000));
			return points.isEmpty() ? "null" : json(obj("list", points));
		});
		h.put("topic/at_me", r -> {
			User u = r.user();
			if (u == null) {
				return fail("请先登录");
			}
			List<Post> all = new ArrayList<Post>();
			for (Post p : Store.POSTS) {
				if (mentions(p, u)) {
					all.add(0, p);
				}
			}
			int count = r.intParam("count", 10);
			List<Object> topics = new ArrayList<Object>();
			for (Post p : page(all, r.intParam("page", 1), count)) {
				Map<String, Object> t = topic(p, true);
				t.put("to_topics", p.totid == 0 ? (Object) 0 : topic(Store.topic(p.totid), true));
				topics.add(t);
			}
			return json(obj("result", obj("total", String.valueOf(all.size()), "page_count", pages(all.size(), count), "topics", topics)));
		});
		h.put("topic/replies", r -> {
			User u = r.user();
			if (u == null) {
				return fail("请先登录");
			}
			int max = r.intParam("max", 0), count = r.intParam("count", 10);
			List<Post> all = replies(u, max);
			Map<String, Object> topics = keyed(page(all, r.intParam("page", 1), count));
			for (Object t : topics.values()) {
				@SuppressWarnings("unchecked")
				Map<String, Object> reply = (Map<String, Object>) t;
				reply.put("totid", topic(Store.topic(Integer.parseInt((String) reply.get("roottid"))), false));
			}
			return json(obj("result", obj("total", String.valueOf(all.size()), "page_count", pages(all.size(), count), "topics",
					topics.isEmpty() ? topics.values() : Arrays.asList(topics))));
		});
		h.put("topic/reply_list", r -> {
			Post root = Store.topic(r.intParam("tid", 0));
			List<Post> all = new ArrayList<Post>();
			for (Post p : Store.POSTS) {
				if (root != null && p.totid == root.tid) {
					all.add(0, p);
				}
			}
			int count = r.intParam("count", 10);
			Map<String, Object> topics = keyed(page(all, r.intParam("page", 1), count));
			for (Object t : topics.values()) {
				@SuppressWarnings("unchecked")
				Map<String, Object> reply = (Map<String, Object>) t;
				reply.put("totid", topic(root, false));
			}
			return json(obj("result", obj("total", String.valueOf(all.size()), "page_count", count, "topics",
					topics.isEmpty() ? topics.values() : Arrays.asList(topics))));
		});
		h.put("topic/check", r -> {
			r.type = "text/plain; charset=utf-8";
			return check(roots(r.param("tag"), p -> true), r.param("tid"));
		});
		h.put("topic/reply_check", r -> {
			User u = r.user();
			r.type = "text/plain; charset=utf-8";
			return u == null ? "" : check(replies(u, 0), r.param("tid"));
		});
		h.put("topic/weibo_count", r -> {
			User u = r.user();
			return u == null ? fail("请先登录") : json(obj("status", true, "result", counts(u)));
		});
		h.put("topic/reset_count", r -> {
			User u = r.user();
			if (u != null && r.param("field").endsWith("_new")) {
				u.counts.remove(r.param("field"));
			}
			return json(obj("status", u != null));
		});
		h.put("search/topic", r -> {
			int count = r.intParam("count", 10);
			List<Post> all = roots("", p -> r.param("q").length() > 0 && p.content.contains(r.param("q")));
			return json(obj("page", obj("total_page", pages(all.size(), count)), "list", list(page(all, r.intParam("page", 1), count), false)));
		});
		h.put("search/tag", r -> {
			Set<String> names = new LinkedHashSet<String>();
			for (String[] t : Store.lines("tags.txt")) {
				names.add(t[0]);
			}
			for (Post p : Store.POSTS) {
				for (Matcher m = TAG.matcher(p.content); m.find();) {
					names.add(m.group(1));
				}
			}
			List<Object> found = new ArrayList<Object>();
			int id = 0;
			for (String name : names) {
				id++;
				if (r.param("q").length() > 0 && name.contains(r.param("q"))) {
					found.add(obj("id", String.valueOf(id), "name", name, "topic_count", roots(name, p -> true).size()));
				}
			}
			int count = r.intParam("count", 10);
			return json(obj("page", obj("total_page", pages(found.size(), count)), "list", page(found, r.intParam("page", 1), count)));
		});
		h.put("radio/traffic_list", r -> {
			List<Object> list = new ArrayList<Object>();
			for (Object[] t : RADIO_TRAFFIC) {
				if ((Integer) t[0] > r.intParam("lastid", 0)) {
					list.add(obj("lkid", t[0], "content", enc((String) t[1]), "addtime", t[2]));
				}
			}
			return json(obj("status", true, "list", list));
		});
		h.put("radio/traffic_count", r -> {
			int n = 0;
			for (Object[] t : RADIO_TRAFFIC) {
				n += (Integer) t[0] > r.intParam("lastid", 0) ? 1 : 0;
			}
			return json(obj("status", true, "count", n));
		});
	}

	/** 发微博（#话题#、@用户、附加语音写在内容里），或以 totid 评论、转发。 */
	private static String add(Req r) {
		User u = r.user();
		String content = r.param("content").trim();
		if (u == null) {
			r.status = 403;
			return fail("用户名或密码错误");
		}
		Post root = Store.topic(r.intParam("totid", 0));
		if (content.length() == 0 && !r.files.containsKey("pic")) {
			return fail("内容不能为空");
		}
		if (root != null && root.totid != 0 && "reply".equals(r.param("type"))) {
			root = Store.topic(root.totid); // 回复评论也是原微博的评论
		}
		if (root != null && "forward".equals(r.param("type"))) {
			content += " //@" + Store.byUid(String.valueOf(root.uid)).name + ": " + root.content;
			root = null;
		}
		String lat = r.param("latitude").trim(), lng = r.param("longitude").trim();
		try {
			if (Double.parseDouble(lat) == 0 || Double.parseDouble(lng) == 0) {
				lat = lng = "";
			}
		} catch (NumberFormatException e) {
			lat = lng = "";
		}
		String image = r.files.containsKey("pic") ? Store.upload("pic", "jpg", r.files.get("pic")) : "";
		Post p = Store.post(u, content, root == null ? 0 : root.tid, lat, lng, r.param("lktype").trim(),
				r.param("lkdescription").trim(), image);
		return json(obj("status", true, "result", obj("tid", String.valueOf(p.tid), "creditsAction", 2)));
	}

	/** 话题中的原创微博，新的在前。 */
	private static List<Post> roots(String tag, Predicate<Post> filter) {
		List<Post> list = new ArrayList<Post>();
		for (Post p : Store.POSTS) {
			if (p.totid == 0 && (tag.length() == 0 || p.content.contains("#" + tag + "#")) && filter.test(p)) {
				list.add(0, p);
			}
		}
		return list;
	}

	/** 别人对 u 的微博的评论，新的在前；max 不为 0 时只取 tid 不大于 max 的。 */
	private static List<Post> replies(User u, int max) {
		List<Post> list = new ArrayList<Post>();
		for (Post p : Store.POSTS) {
			if (p.totid != 0 && p.uid != u.uid && Store.topic(p.totid).uid == u.uid && (max == 0 || p.tid <= max)) {
				list.add(0, p);
			}
		}
		return list;
	}

	private static boolean mentions(Post p, User u) {
		return Pattern.compile("@" + Pattern.quote(u.name) + "(?![^\\s@#:：,，])").matcher(p.content).find();
	}

	/** 上次看到 lastTid 以后的新条数；lastTid 为 -1 时答“最大 tid,总条数”。 */
	private static String check(List<Post> posts, String lastTid) {
		if ("-1".equals(lastTid)) {
			return (posts.isEmpty() ? 0 : posts.get(0).tid) + "," + posts.size();
		}
		int n = 0;
		for (Post p : posts) {
			n += p.tid > Integer.parseInt(lastTid.trim()) ? 1 : 0;
		}
		return String.valueOf(n);
	}

	/** 提醒计数，也是推送服务器登录时的应答。 */
	static Map<String, Object> counts(User u) {
		Set<String> tags = new LinkedHashSet<String>();
		int topics = 0, at = 0;
		for (Post p : Store.POSTS) {
			if (p.uid == u.uid) {
				topics += p.totid == 0 ? 1 : 0;
				for (Matcher m = TAG.matcher(p.content); m.find();) {
					tags.add(m.group(1));
				}
			}
			at += mentions(p, u) ? 1 : 0;
		}
		Map<String, Object> user = UserHandlers.user(u);
		return obj("newpm", 0, "use_tag_count", tags.size(), "topic_count", topics, "at_count", at, "follow_count",
				Integer.valueOf((String) user.get("follow_count")), "fans_count", Integer.valueOf((String) user.get("fans_count")),
				"at_new", Store.count(u, "at_new"), "comment_new", Store.count(u, "comment_new"), "fans_new",
				Store.count(u, "fans_new"), "vote_new", 0, "topic_new", 0);
	}

	private static double distance(Post p, double lat, double lng) {
		double dy = (Double.parseDouble(p.lat) - lat) * 111195, dx = (Double.parseDouble(p.lng) - lng) * 111195
				* Math.cos(Math.toRadians(lat));
		return Math.sqrt(dx * dx + dy * dy);
	}

	private static Map<String, Object> keyed(List<Post> posts) {
		Map<String, Object> m = new LinkedHashMap<String, Object>();
		for (Post p : posts) {
			m.put(String.valueOf(p.tid), topic(p, false));
		}
		return m;
	}

	private static List<Object> list(List<Post> posts, boolean arrayImages) {
		List<Object> list = new ArrayList<Object>();
		for (Post p : posts) {
			list.add(topic(p, arrayImages));
		}
		return list;
	}

	/** 一条微博；image_list 按调用方的读法为数组或以 id 为键的对象，没有图片时不出现。 */
	static Map<String, Object> topic(Post p, boolean arrayImages) {
		User u = Store.byUid(String.valueOf(p.uid));
		String date = Store.date(p.time);
		Map<String, Object> t = obj("tid", String.valueOf(p.tid), "roottid", String.valueOf(p.totid), "uid",
				String.valueOf(p.uid), "face", Store.face(u), "username", u.name, "nickname", u.nick, "dateline", date,
				"lastupdate", date, "content", p.content, "raw_content", p.content, "from_string", "来自手机客户端",
				"replys", String.valueOf(Store.replys(p)), "musicid", p.musicid, "mapUrl", p.lat.length() == 0 ? ""
						: "http://api.map.baidu.com/staticimage?center=" + p.lng + "," + p.lat + "&markers=" + p.lng + ","
								+ p.lat + "&zoom=14&width=120&height=70");
		if (p.music.length() > 0) {
			t.put("MusicUrl", p.music);
		}
		if (p.lat.length() > 0) {
			t.put("latitude", p.lat);
			t.put("longitude", p.lng);
		}
		if (p.lktype.length() > 0) {
			t.put("lktype", p.lktype);
		}
		if (p.lkdesc.length() > 0) {
			t.put("lkdescription", p.lkdesc);
		}
		if (p.image.length() > 0) {
			Map<String, Object> image = obj("image", p.image, "image_big", p.image);
			t.put("image_list", arrayImages ? Arrays.asList(image) : obj(String.valueOf(p.tid), image));
		}
		return t;
	}
}
