// Stand-in for the app's backend (shared/api.md §4-§5): users, posts, places, comments, stars, follows and
// notifications kept in memory, with the rules of every /api/ endpoint. Every answer comes from stored requests.
package backend;

import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

public class Store {

	/** A refused request: answered as {"success":0,"error":{"message":…}}. */
	static class Fail extends RuntimeException {
		Fail(String message) {
			super(message);
		}
	}

	static final String[] NETS = { "facebook", "twitter", "foursquare", "instagram" };
	private static final String[] NET_KEYS = { "facebook_id", "twitter_id", "foursquare_id", "instagram_id" };
	private static final String[] NET_PREFIX = { "fb", "tw", "fsq", "ig" };

	static class User {
		int id;
		String email = "", username, password = "", desc = "", website = "";
		int avatarTs;
		byte[] avatar;
		String[] net = new String[4]; // credential per network (NETS order), null when not connected
		String twitterSecret;
		LinkedHashSet<Integer> following = new LinkedHashSet<Integer>(); // oldest follow first
	}

	static class Place {
		int id;
		String name;
		double lat, lon;
	}

	static class Post {
		int id, author, place, mediaType;
		String title;
		long created;
		byte[] picture, video;
		LinkedHashSet<Integer> starredBy = new LinkedHashSet<Integer>();
	}

	static class Comment {
		int id, post, user;
		String body;
		long created;
	}

	static class Note {
		int id, type, to, actor, post;
		String body, comment;
		long created;
	}

	private final Map<Integer, User> users = new LinkedHashMap<Integer, User>();
	private final Map<String, Integer> tokens = new HashMap<String, Integer>();
	private final Map<Integer, Place> places = new LinkedHashMap<Integer, Place>();
	private final TreeMap<Integer, Post> posts = new TreeMap<Integer, Post>();
	private final List<Comment> comments = new ArrayList<Comment>();
	private final List<Note> notes = new ArrayList<Note>();
	private final List<int[]> reports = new ArrayList<int[]>(); // {user, post}
	private final Map<Integer, Map<String, String>> devices = new HashMap<Integer, Map<String, String>>();
	private final List<String> passwordResets = new ArrayList<String>();
	private int userSeq, placeSeq, postSeq, commentSeq, noteSeq;
	private final SecureRandom random = new SecureRandom();

	/**
	 * Answers one /api/ request. path is what follows "/api/" (no query); q the query, f the form or multipart
	 * text fields, files the multipart file parts, token the raw "Basic" credential (unknown = anonymous).
	 */
	public synchronized String api(String method, String path, Map<String, String> q, Map<String, String> f,
			Map<String, byte[]> files, String token) {
		try {
			Integer uid = token == null ? null : tokens.get(token);
			User me = uid == null ? null : users.get(uid);
			return route(method, path.split("/"), q, f, files, me, token);
		} catch (Fail e) {
			return error(e.getMessage());
		} catch (NumberFormatException e) {
			return error("Bad number: " + e.getMessage());
		}
	}

	static String error(String message) {
		return new Json().obj().put("success", 0).key("error").obj().put("message", message).end().end().toString();
	}

	private static String ok(Json data) {
		return "{\"success\":1,\"data\":" + data + "}";
	}

	private String route(String m, String[] s, Map<String, String> q, Map<String, String> f, Map<String, byte[]> files,
			User me, String token) {
		int n = s.length;
		if (s[0].equals("users") && n == 2) {
			if (s[1].equals("register")) return register(f);
			if (s[1].equals("login")) return login(f);
			if (s[1].equals("search")) return search(need(me), q);
			if (s[1].equals("regdevice")) {
				devices.put(me == null ? 0 : me.id, f);
				return ok(new Json().obj().end());
			}
			if (s[1].equals("unregdevice")) {
				devices.remove(me == null ? 0 : me.id);
				return ok(new Json().obj().end());
			}
			if (m.equals("POST")) return editUser(need(me), user(s[1]), f, files);
			return ok(user(new Json(), user(s[1]), need(me)));
		}
		if (s[0].equals("users") && n == 3) {
			if (s[1].equals("connect")) return connect(me, net(s[2]), f, token);
			if (s[1].equals("disconnect")) return disconnect(need(me), net(s[2]));
			if (s[1].equals("invite")) return invite(need(me), s[2], q);
			User u = user(s[1]);
			if (s[2].equals("follow")) return follow(need(me), u);
			if (s[2].equals("followers")) return users(followers(u), need(me), q);
			if (s[2].equals("following")) {
				List<User> list = new ArrayList<User>();
				for (Integer id : u.following) list.add(0, users.get(id));
				return users(list, need(me), q);
			}
			if (s[2].equals("notifications")) return notifications(need(me), u, q);
		}
		if (s[0].equals("posts")) {
			if (n == 1) return m.equals("POST") ? createPost(need(me), f, files) : posts(me, q);
			Post p = post(s[1]);
			if (n == 2 && m.equals("DELETE")) return delete(need(me), p);
			if (n == 2) return ok(post(new Json(), p, me, 1));
			if (s[2].equals("starpin")) return starpin(need(me), p);
			if (s[2].equals("report")) {
				reports.add(new int[] { need(me).id, p.id });
				return ok(new Json().obj().put("post_id", "" + p.id).end());
			}
			if (s[2].equals("comments")) return m.equals("POST") ? comment(need(me), p, f) : ok(comments(p));
		}
		if (s[0].equals("places") && n == 2) {
			if (s[1].equals("search")) return placeSearch(q);
			return place(s[1]);
		}
		throw new Fail("Unknown request: " + m + " " + String.join("/", s));
	}

	// ---- users and tokens

	private static String v(Map<String, String> map, String key) {
		String value = map.get(key);
		return value == null ? "" : value;
	}

	private static User need(User me) {
		if (me == null) throw new Fail("Please log in");
		return me;
	}

	private User user(String id) {
		User u = users.get(Integer.valueOf(id));
		if (u == null) throw new Fail("No such user");
		return u;
	}

	private User byName(String name) {
		for (User u : users.values()) {
			if (u.username.equalsIgnoreCase(name)) return u;
		}
		return null;
	}

	private static int net(String name) {
		for (int i = 0; i < NETS.length; i++) {
			if (NETS[i].equals(name)) return i;
		}
		throw new Fail("Unknown network: " + name);
	}

	private User newUser(String username) {
		User u = new User();
		u.id = ++userSeq;
		u.username = username;
		u.avatarTs = now();
		users.put(u.id, u);
		return u;
	}

	private static int now() {
		return (int) (System.currentTimeMillis() / 1000);
	}

	private static int ago(long createdSeconds) {
		return Math.max(0, now() - (int) createdSeconds);
	}

	/** The login-shaped answer (getLoginResponse): id, token, social_ids. */
	private String loginShape(User u, String token) {
		Json j = new Json().obj().put("id", "" + u.id).put("token", token);
		return ok(socialIds(j, u).end());
	}

	private String newToken(User u) {
		byte[] b = new byte[16];
		random.nextBytes(b);
		StringBuilder t = new StringBuilder();
		for (byte x : b) t.append(String.format("%02x", x));
		tokens.put(t.toString(), u.id);
		return t.toString();
	}

	private String register(Map<String, String> f) {
		String email = v(f, "email").trim(), nick = v(f, "nickname").trim(), password = v(f, "password");
		if (email.isEmpty() || nick.isEmpty() || password.isEmpty()) throw new Fail("Email, nickname and password are required");
		for (User u : users.values()) {
			if (u.email.equalsIgnoreCase(email)) throw new Fail("This email is already registered");
		}
		if (byName(nick) != null) throw new Fail("This nickname is already taken");
		User u = newUser(nick);
		u.email = email;
		u.password = password;
		return loginShape(u, newToken(u));
	}

	private String login(Map<String, String> f) {
		// the app's field is labelled Username and may hold the e-mail or the nickname
		String name = v(f, "email").trim();
		for (User u : users.values()) {
			boolean match = name.length() > 0 && (u.email.equalsIgnoreCase(name) || u.username.equalsIgnoreCase(name));
			if (match && u.password.length() > 0 && u.password.equals(v(f, "password"))) return loginShape(u, newToken(u));
		}
		throw new Fail("Wrong e-mail or password");
	}

	private String connect(User me, int k, Map<String, String> f, String token) {
		String credential = v(f, "token");
		if (credential.isEmpty()) credential = v(f, "access_token");
		if (credential.isEmpty()) throw new Fail("Missing " + NETS[k] + " token");
		if (k == 0 && me == null) {
			// Facebook sign-in: offline the access token is the only key to the account
			User u = null;
			for (User x : users.values()) {
				if (credential.equals(x.net[0])) u = x;
			}
			if (u == null) {
				u = newUser("");
				String name = "facebook" + u.id;
				while (byName(name) != null) name += "_";
				u.username = name;
				u.net[0] = credential;
			}
			return loginShape(u, newToken(u));
		}
		need(me).net[k] = credential;
		if (k == 1) me.twitterSecret = v(f, "secret");
		if (k == 0) return loginShape(me, token);
		return ok(user(new Json(), me, me));
	}

	private String disconnect(User me, int k) {
		me.net[k] = null;
		if (k == 1) me.twitterSecret = null;
		return ok(user(new Json(), me, me));
	}

	private Json socialIds(Json j, User u) {
		j.key("social_ids").obj();
		for (int k = 0; k < NETS.length; k++) j.put(NET_KEYS[k], u.net[k] == null ? "" : NET_PREFIX[k] + u.id);
		return j.end();
	}

	private static String avatarUrl(User u) {
		return "http://static.photoapp.example/user/" + p4("" + u.id) + "/" + u.id + "/100x100.jpg";
	}

	/** The id cut or right-padded with zeros to four characters, as the app builds static URLs. */
	static String p4(String id) {
		return id.length() < 4 ? (id + "0000").substring(0, 4) : id.substring(0, 4);
	}

	/** The USER object (getUser, getUserList): every field for every user. */
	private Json user(Json j, User u, User me) {
		int photos = 0, videos = 0, starred = 0, lastPhoto = 0, lastVideo = 0;
		for (Post p : posts.values()) {
			if (p.author == u.id && p.mediaType == 0) { photos++; lastPhoto = p.id; }
			if (p.author == u.id && p.mediaType == 1) { videos++; lastVideo = p.id; }
			if (p.starredBy.contains(u.id)) starred++;
		}
		j.obj().put("id", "" + u.id).put("username", u.username).put("user_type", 0).put("avatar_timestamp", u.avatarTs)
				.put("avatar_url", avatarUrl(u)).put("desc", u.desc).put("website", u.website)
				.put("isfollowing", me.following.contains(u.id) ? 1 : 0);
		j.key("counts").obj().put("starpin", "" + starred).put("photos", "" + photos).put("videos", "" + videos)
				.put("follows", "" + u.following.size()).put("followed_by", "" + followers(u).size())
				.put("photo_post_id", "" + lastPhoto).put("video_post_id", "" + lastVideo).end();
		return socialIds(j, u).end();
	}

	private List<User> followers(User u) {
		List<User> list = new ArrayList<User>();
		for (User x : users.values()) {
			if (x.following.contains(u.id)) list.add(x);
		}
		return list;
	}

	private String editUser(User me, User u, Map<String, String> f, Map<String, byte[]> files) {
		if (u != me) throw new Fail("You can only edit your own profile");
		if (f.containsKey("username")) {
			String name = f.get("username").trim();
			User other = byName(name);
			if (name.isEmpty()) throw new Fail("The nickname is empty");
			if (other != null && other != me) throw new Fail("This nickname is already taken");
			me.username = name;
		}
		if (f.containsKey("website")) me.website = f.get("website");
		if (f.containsKey("desc")) me.desc = f.get("desc");
		byte[] avatar = files.get("media_body");
		if (avatar != null && avatar.length > 0) { // an empty upload (RegisterActivity with no picture) is ignored
			me.avatar = avatar;
			me.avatarTs = Math.max(now(), me.avatarTs + 1); // a new timestamp makes the app load the new picture
		}
		return ok(user(new Json(), me, me));
	}

	private String follow(User me, User u) {
		if (u == me) throw new Fail("You cannot follow yourself");
		boolean on = !me.following.remove(u.id);
		if (on) {
			me.following.add(u.id);
			notify(2, u.id, me.id, 0, "", "");
		}
		return ok(new Json().obj().put("isfollowing", on ? 1 : 0).end());
	}

	/** A USER array, paged by anchor: older_than = the users after that id in list order, newer_than = before it. */
	private String users(List<User> list, User me, Map<String, String> q) {
		int limit = q.containsKey("limit") ? Integer.parseInt(q.get("limit")) : Integer.MAX_VALUE;
		int from = 0, to = list.size();
		String older = q.get("older_than"), newer = q.get("newer_than");
		for (int i = 0; i < list.size(); i++) {
			if (older != null && older.equals("" + list.get(i).id)) from = i + 1;
			if (newer != null && newer.equals("" + list.get(i).id)) to = i;
		}
		if (older != null && from == 0 || newer != null && to == list.size()) from = to; // unknown anchor
		if (newer != null) from = Math.max(from, to - limit);
		else to = (int) Math.min(to, (long) from + limit);
		Json j = new Json().arr();
		for (User u : list.subList(from, to)) user(j, u, me);
		return ok(j.end());
	}

	private String search(User me, Map<String, String> q) {
		String text = v(q, "text").toLowerCase();
		List<User> list = new ArrayList<User>();
		for (User u : users.values()) {
			if (u.username.toLowerCase().contains(text)) list.add(u);
		}
		return users(list, me, q);
	}

	private String invite(User me, String what, Map<String, String> q) {
		List<User> list = new ArrayList<User>();
		if (what.equals("popular")) {
			for (User u : users.values()) {
				if (u != me) list.add(u);
			}
			final Map<Integer, Integer> count = new HashMap<Integer, Integer>();
			for (User u : list) count.put(u.id, followers(u).size());
			list.sort((a, b) -> {
				int d = count.get(b.id) - count.get(a.id);
				return d != 0 ? d : a.id - b.id;
			});
		} else {
			// offline the real friends are unknown: the users who connected the same network
			int k = net(what);
			for (User u : users.values()) {
				if (u != me && u.net[k] != null) list.add(u);
			}
		}
		return users(list, me, q);
	}

	// ---- notifications

	private void notify(int type, int to, int actor, int post, String body, String comment) {
		if (to == actor) return;
		Note n = new Note();
		n.id = ++noteSeq;
		n.type = type;
		n.to = to;
		n.actor = actor;
		n.post = post;
		n.body = body;
		n.comment = comment;
		n.created = now();
		notes.add(n);
	}

	private String notifications(User me, User u, Map<String, String> q) {
		if (u != me) throw new Fail("These are not your notifications");
		int limit = q.containsKey("limit") ? Integer.parseInt(q.get("limit")) : Integer.MAX_VALUE;
		long skip = (long) limit * (q.containsKey("page") ? Integer.parseInt(q.get("page")) : 0);
		Json j = new Json().arr();
		int taken = 0;
		for (int i = notes.size() - 1; i >= 0 && taken < limit; i--) {
			Note n = notes.get(i);
			if (n.to != me.id || skip-- > 0) continue;
			User actor = users.get(n.actor);
			Post p = posts.get(n.post);
			j.obj().put("id", "" + n.id).put("notification_type", n.type).put("notification_body", n.body)
					.put("user_id", "" + actor.id).put("username", actor.username).put("post_id", "" + n.post)
					.put("media_type", p == null ? 0 : p.mediaType).put("comment", n.comment)
					.put("avatar_timestamp", "" + actor.avatarTs).put("secondsago", ago(n.created))
					.put("instagram_url", "").end();
			taken++;
		}
		return ok(j.end());
	}

	// ---- posts

	private Post post(String id) {
		Post p = posts.get(Integer.valueOf(id));
		if (p == null) throw new Fail("This post does not exist");
		return p;
	}

	private int commentCount(Post p) {
		int n = 0;
		for (Comment c : comments) {
			if (c.post == p.id) n++;
		}
		return n;
	}

	/** The POST object: every field the list, single and map parsers read. */
	private Json post(Json j, Post p, User me, int groupCount) {
		User a = users.get(p.author);
		Place pl = places.get(p.place);
		j.obj().put("post_id", "" + p.id).put("post_type", 0).put("media_type", p.mediaType).put("title", p.title)
				.put("comments", commentCount(p)).put("starpin", p.starredBy.size())
				.put("haspin", me != null && p.starredBy.contains(me.id) ? 1 : 0).put("secondsago", ago(p.created))
				.put("promotion", 0).put("group_count", groupCount);
		j.key("author").obj().put("id", "" + a.id).put("username", a.username).put("user_type", 0)
				.put("avatar_timestamp", a.avatarTs).put("avatar_url", avatarUrl(a)).end();
		j.key("place").obj().put("place_id", "" + pl.id).put("place_name", pl.name).put("lat", pl.lat)
				.put("lon", pl.lon).end();
		j.key("instagram_urls").obj().put("small_url", "").put("medium_url", "").put("big_url", "").end();
		return j.end();
	}

	/** Great-circle distance in metres. */
	static double metres(double lat1, double lon1, double lat2, double lon2) {
		double dLat = Math.toRadians(lat2 - lat1), dLon = Math.toRadians(lon2 - lon1);
		double a = Math.pow(Math.sin(dLat / 2), 2)
				+ Math.cos(Math.toRadians(lat1)) * Math.cos(Math.toRadians(lat2)) * Math.pow(Math.sin(dLon / 2), 2);
		return 2 * 6371000 * Math.asin(Math.min(1, Math.sqrt(a)));
	}

	private String posts(User me, Map<String, String> q) {
		String sort = v(q, "sort");
		int userId = q.containsKey("user_id") ? Integer.parseInt(q.get("user_id")) : -1;
		int placeId = q.containsKey("place_id") ? Integer.parseInt(q.get("place_id")) : -1;
		int source = q.containsKey("source") ? Integer.parseInt(q.get("source")) : 0;
		double distance = q.containsKey("distance") ? Double.parseDouble(q.get("distance")) : 0;
		boolean near = distance > 0 && q.containsKey("lat") && q.containsKey("lon");
		double lat = near ? Double.parseDouble(q.get("lat")) : 0, lon = near ? Double.parseDouble(q.get("lon")) : 0;
		int older = anchor(q.get("older_than"), Integer.MAX_VALUE);
		int newer = anchor(q.get("newer_than"), Integer.MIN_VALUE);
		int limit = q.containsKey("limit") ? Integer.parseInt(q.get("limit")) : Integer.MAX_VALUE;
		boolean map = sort.equals("map");

		List<Post> list = new ArrayList<Post>();
		for (Post p : posts.descendingMap().values()) {
			if (sort.equals("starred")) {
				// user_id with sort=starred: that user's stars; without: the requester's, or any starred post when anonymous
				if (userId >= 0 ? !p.starredBy.contains(userId) : me != null ? !p.starredBy.contains(me.id) : p.starredBy.isEmpty()) continue;
			} else if (userId >= 0 && p.author != userId) {
				continue;
			}
			if (sort.equals("following") && (me == null || p.author != me.id && !me.following.contains(p.author))) continue;
			if (placeId >= 0 && p.place != placeId) continue;
			if (source == 2) continue; // Instagram posts cannot be imported offline; every stored post is native
			Place pl = places.get(p.place);
			if (near && metres(lat, lon, pl.lat, pl.lon) > distance) continue;
			if (!map && (p.id >= older || p.id <= newer)) continue;
			list.add(p);
		}
		Json j = new Json().arr();
		if (map) {
			int page = q.containsKey("page") ? Integer.parseInt(q.get("page")) : 0;
			long from = Math.min(list.size(), (long) page * limit);
			for (Post p : list.subList((int) from, (int) Math.min(list.size(), from + limit))) {
				int group = 0;
				for (Post x : list) {
					if (x.place == p.place) group++;
				}
				post(j, p, me, group);
			}
			return "{\"success\":1,\"post_count\":" + list.size() + ",\"data\":" + j.end() + "}";
		}
		for (Post p : list.subList(0, (int) Math.min(list.size(), (long) limit))) post(j, p, me, 1);
		return ok(j.end());
	}

	private String createPost(User me, Map<String, String> f, Map<String, byte[]> files) {
		byte[] media = files.get("media_body");
		if (media == null || media.length == 0) throw new Fail("The picture or video is missing");
		Place pl;
		if (!v(f, "place_id").isEmpty()) {
			pl = places.get(Integer.valueOf(f.get("place_id")));
			if (pl == null) throw new Fail("This place does not exist");
		} else {
			pl = new Place();
			pl.lat = Double.parseDouble(v(f, "lat"));
			pl.lon = Double.parseDouble(v(f, "lon"));
			pl.name = v(f, "place_name");
			pl.id = ++placeSeq;
			places.put(pl.id, pl);
		}
		Post p = new Post();
		p.id = ++postSeq;
		p.author = me.id;
		p.place = pl.id;
		p.mediaType = "1".equals(f.get("media_type")) ? 1 : 0;
		p.title = v(f, "title");
		p.created = now();
		if (p.mediaType == 1) { // video: media_body is the mp4, thumb_body its poster picture
			p.video = media;
			p.picture = files.get("thumb_body");
		} else {
			p.picture = media;
		}
		posts.put(p.id, p);
		for (User u : followers(me)) notify(16, u.id, me.id, p.id, pl.name, "");
		return ok(post(new Json(), p, me, 1));
	}

	private String delete(User me, Post p) {
		if (p.author != me.id) throw new Fail("You can only delete your own posts");
		posts.remove(p.id);
		comments.removeIf(c -> c.post == p.id);
		notes.removeIf(n -> n.post == p.id);
		reports.removeIf(r -> r[1] == p.id);
		return ok(new Json().obj().put("post_id", "" + p.id).end());
	}

	private String starpin(User me, Post p) {
		boolean on = !p.starredBy.remove(me.id);
		if (on) {
			p.starredBy.add(me.id);
			notify(1, p.author, me.id, p.id, "", "");
		}
		return ok(new Json().obj().put("starpin", on ? 1 : 0).end());
	}

	private Json comments(Post p) {
		Json j = new Json().arr();
		for (Comment c : comments) {
			if (c.post != p.id) continue;
			j.obj().put("id", "" + c.id).put("user_id", "" + c.user).put("username", users.get(c.user).username)
					.put("body", c.body).put("secondsago", ago(c.created)).end();
		}
		return j.end();
	}

	private String comment(User me, Post p, Map<String, String> f) {
		String body = v(f, "body").trim();
		if (body.isEmpty()) throw new Fail("The comment is empty");
		LinkedHashSet<Integer> earlier = new LinkedHashSet<Integer>();
		for (Comment c : comments) {
			if (c.post == p.id && c.user != p.author) earlier.add(c.user);
		}
		Comment c = new Comment();
		c.id = ++commentSeq;
		c.post = p.id;
		c.user = me.id;
		c.body = body;
		c.created = now();
		comments.add(c);
		notify(4, p.author, me.id, p.id, "", body);
		for (Integer u : earlier) notify(8, u, me.id, p.id, "", body);
		return ok(comments(p));
	}

	// ---- places

	private String placeSearch(Map<String, String> q) {
		final boolean near = q.containsKey("lat") && q.containsKey("lon");
		final double lat = near ? Double.parseDouble(q.get("lat")) : 0, lon = near ? Double.parseDouble(q.get("lon")) : 0;
		double distance = q.containsKey("distance") ? Double.parseDouble(q.get("distance")) : 0;
		int limit = q.containsKey("limit") ? Integer.parseInt(q.get("limit")) : Integer.MAX_VALUE;
		String text = v(q, "text").toLowerCase();
		List<Place> list = new ArrayList<Place>();
		for (Place pl : places.values()) {
			if (near && distance > 0 && metres(lat, lon, pl.lat, pl.lon) > distance) continue;
			if (pl.name.toLowerCase().contains(text)) list.add(pl);
		}
		if (near) list.sort((a, b) -> Double.compare(metres(lat, lon, a.lat, a.lon), metres(lat, lon, b.lat, b.lon)));
		Json j = new Json().arr();
		for (Place pl : list.subList(0, Math.min(list.size(), limit))) {
			j.obj().put("id", "" + pl.id).put("name", pl.name).put("lat", pl.lat).put("lon", pl.lon).end();
		}
		return ok(j.end());
	}

	private String place(String id) {
		Place pl = places.get(Integer.valueOf(id));
		if (pl == null) throw new Fail("This place does not exist");
		int photos = 0, videos = 0;
		for (Post p : posts.values()) {
			if (p.place == pl.id && p.mediaType == 0) photos++;
			if (p.place == pl.id && p.mediaType == 1) videos++;
		}
		return ok(new Json().obj().put("id", "" + pl.id).put("name", pl.name).put("photos_count", photos)
				.put("videos_count", videos).put("lat", pl.lat).put("lon", pl.lon).end());
	}

	// ---- static files and pages

	/** The stored bytes behind a static URL: kind "user" (avatar), "picture" or "video"; null when none. */
	public synchronized byte[] media(String kind, String id) {
		try {
			if (kind.equals("user")) {
				User u = users.get(Integer.valueOf(id));
				return u == null ? null : u.avatar;
			}
			Post p = posts.get(Integer.valueOf(id));
			if (p == null) return null;
			return kind.equals("video") ? p.video : p.picture;
		} catch (NumberFormatException e) {
			return null;
		}
	}

	/** Records a password-reset request (the /auth/passwd form); true when the address is registered. */
	public synchronized boolean passwordReset(String email) {
		passwordResets.add(email);
		for (User u : users.values()) {
			if (u.email.length() > 0 && u.email.equalsIgnoreCase(email.trim())) return true;
		}
		return false;
	}

	/** A new access token for the Foursquare/Instagram authorize pages; users/connect/… then stores it. */
	public synchronized String oauthToken() {
		byte[] b = new byte[12];
		random.nextBytes(b);
		StringBuilder t = new StringBuilder();
		for (byte x : b) t.append(String.format("%02x", x));
		return t.toString();
	}

	/** A paging anchor; after an empty first page the app sends "null", read as no anchor. */
	private static int anchor(String id, int none) {
		try {
			return Integer.parseInt(id);
		} catch (NumberFormatException e) {
			return none;
		}
	}
}
