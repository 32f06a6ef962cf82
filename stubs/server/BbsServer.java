/*
 * Stand-in for the forum's server, which can't be had here: a small working server on localhost that
 * answers the calls the app makes (see README). It reads users, categories, boards, threads, replies
 * and the release from bbs-data.txt beside it at start, computes every answer from that data and from
 * what users did since it started (logins, collections, replies, lights, recommendations), and keeps
 * all of it in memory.
 *
 * Run: java stubs/server/BbsServer.java [port] [data file]   (defaults 18080, stubs/server/bbs-data.txt)
 */
package server;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

public class BbsServer {
	static class User { String uid, name, password; }
	static class Board { String fid, cid, name, password; int ad; }
	static class Topic { long tid; String fid, subject, uid; long postdate; boolean locked; int digest, recs; String content; List<Reply> replies = new ArrayList<>(); }
	static class Reply { long pid; String authorid; long postdate; String content; int light; }

	private final Map<String, User> users = new LinkedHashMap<>();
	private final Map<String, String> categories = new LinkedHashMap<>();
	private final Map<String, Board> boards = new LinkedHashMap<>();
	private final Map<Long, Topic> threads = new LinkedHashMap<>();
	private final Map<String, String> tokens = new HashMap<>();
	private final Map<String, List<String>> collections = new HashMap<>();
	private final Set<String> lit = new HashSet<>();
	private final Set<String> recommended = new HashSet<>();
	private String releaseVersion, releaseContent;
	private int releaseLength;
	private long nextPid = 1;
	private final int port;
	private HttpServer http;

	public BbsServer(int port, Path data) throws IOException {
		this.port = port;
		for (String line : Files.readAllLines(data, StandardCharsets.UTF_8)) {
			if (line.isBlank() || line.startsWith("#")) continue;
			String[] f = line.split("\\|", -1);
			switch (f[0]) {
			case "user": { User u = new User(); u.uid = f[1]; u.name = f[2]; u.password = f[3]; users.put(u.uid, u); break; }
			case "category": categories.put(f[1], f[2]); break;
			case "board": { Board b = new Board(); b.fid = f[1]; b.cid = f[2]; b.name = f[3]; b.password = f[4]; b.ad = Integer.parseInt(f[5]); boards.put(b.fid, b); break; }
			case "thread": {
				Topic t = new Topic(); t.tid = Long.parseLong(f[1]); t.fid = f[2]; t.subject = f[3]; t.uid = f[4];
				t.postdate = Long.parseLong(f[5]); t.locked = "1".equals(f[6]); t.digest = Integer.parseInt(f[7]); t.content = f[8];
				threads.put(t.tid, t); break;
			}
			case "reply": {
				Reply r = new Reply(); r.pid = Long.parseLong(f[2]); r.authorid = f[3]; r.postdate = Long.parseLong(f[4]);
				r.content = f[5]; r.light = Integer.parseInt(f[6]);
				threads.get(Long.parseLong(f[1])).replies.add(r); nextPid = Math.max(nextPid, r.pid + 1); break;
			}
			case "release": releaseVersion = f[1]; releaseLength = Integer.parseInt(f[2]); releaseContent = f[3]; break;
			default: throw new IOException("unknown line: " + line);
			}
		}
	}

	public static void main(String[] args) throws Exception {
		int port = args.length > 0 ? Integer.parseInt(args[0]) : 18080;
		Path data = Paths.get(args.length > 1 ? args[1] : "stubs/server/bbs-data.txt");
		new BbsServer(port, data).start();
		System.out.println("forum stand-in listening on http://localhost:" + port + "/");
	}

	public void start() throws IOException {
		http = HttpServer.create(new InetSocketAddress("localhost", port), 0);
		http.createContext("/", this::handle);
		http.start();
	}

	public void stop() {
		http.stop(0);
	}

	private synchronized void handle(HttpExchange ex) throws IOException {
		String path = ex.getRequestURI().getPath();
		Map<String, String> q = params(ex.getRequestURI().getRawQuery());
		if ("POST".equals(ex.getRequestMethod())) {
			q.putAll(params(new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8)));
		}
		if (path.equals("/release/package.apk")) {
			byte[] bytes = releaseBytes();
			ex.getResponseHeaders().set("Content-Type", "application/vnd.android.package-archive");
			ex.sendResponseHeaders(200, bytes.length);
			try (OutputStream out = ex.getResponseBody()) { out.write(bytes); }
			return;
		}
		Object answer;
		try {
			answer = answer(path, q);
		} catch (RuntimeException e) {
			answer = error(400, "请求有误: " + e.getMessage());
		}
		if (answer == null) {
			ex.sendResponseHeaders(404, -1);
			ex.close();
			return;
		}
		byte[] body = (json(answer) + "\n").getBytes(StandardCharsets.UTF_8);
		ex.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
		ex.sendResponseHeaders(200, body.length);
		try (OutputStream out = ex.getResponseBody()) { out.write(body); }
	}

	private Object answer(String path, Map<String, String> q) {
		switch (path) {
		case "/login": return login(q.get("username"), q.get("password"));
		case "/release/majorupdate":
		case "/release/update": return update(q.get("version"));
		}
		if (!path.startsWith("/api/")) return null;
		String call = path.substring(5);
		String uid = null;
		if (q.containsKey("token")) {
			uid = tokens.get(q.get("token"));
			if (uid == null) {
				Map<String, Object> m = error(401, "登录已过期，请重新登录");
				m.put("islogin", 0);
				return m;
			}
		}
		switch (call) {
		case "getboards": return q.containsKey("fid") ? result(boardsOf(q.get("fid"))) : result(categoryList());
		case "getboardthreads": return threadList(q);
		case "getthreaddata": return threadData(q);
		case "getthreadreplies": return replyPage(q);
		}
		if (uid == null) return error(403, "请先登录");
		switch (call) {
		case "getusercollectedboards": return result(collected(uid));
		case "addusercollectedboards": return collect(uid, q.get("boardid"), true);
		case "delusercollectedboards": return collect(uid, q.get("boardid"), false);
		case "replythread": return reply(uid, q);
		case "recommendthread": return recommend(uid, q);
		case "setbbslights": return light(uid, q);
		}
		return null;
	}

	private Object login(String username, String password) {
		for (User u : users.values()) {
			if (u.name.equals(username)) {
				if (!md5(u.password).equals(password)) return error(200, "密码错误，请重新输入");
				String token = UUID.randomUUID().toString();
				tokens.put(token, u.uid);
				return result(map("user", map("uid", u.uid, "username", u.name, "token", token)));
			}
		}
		return error(201, "用户名不存在");
	}

	private Object update(String version) {
		if (compareVersions(releaseVersion, version) <= 0) return result(map("update", 0));
		return result(map("update", 1, "content", releaseContent,
				"download", "http://localhost:" + port + "/release/package.apk", "length", String.valueOf(releaseLength)));
	}

	static int compareVersions(String a, String b) {
		String[] x = a.split("\\."), y = b.split("\\.");
		for (int i = 0; i < Math.max(x.length, y.length); i++) {
			int m = i < x.length ? Integer.parseInt(x[i]) : 0, n = i < y.length ? Integer.parseInt(y[i]) : 0;
			if (m != n) return Integer.compare(m, n);
		}
		return 0;
	}

	/**
	 * The download is not an installable package here: it repeats the version, a space and the
	 * release notes until releaseLength bytes are filled, so with length 5 and seed "1.2 x" the
	 * reply is exactly "1.2 x".
	 */
	private byte[] releaseBytes() {
		byte[] seed = (releaseVersion + " " + releaseContent).getBytes(StandardCharsets.UTF_8);
		byte[] bytes = new byte[releaseLength];
		for (int i = 0; i < bytes.length; i++) bytes[i] = seed[i % seed.length];
		return bytes;
	}

	private List<Object> categoryList() {
		List<Object> list = new ArrayList<>();
		categories.forEach((cid, name) -> list.add(map("fid", cid, "name", name)));
		return list;
	}

	private List<Object> boardsOf(String cid) {
		List<Object> list = new ArrayList<>();
		for (Board b : boards.values()) if (b.cid.equals(cid)) list.add(map("fid", b.fid, "name", b.name));
		return list;
	}

	private List<Object> collected(String uid) {
		List<Object> list = new ArrayList<>();
		for (String fid : collections.getOrDefault(uid, List.of())) {
			Board b = boards.get(fid);
			list.add(map("cid", b.cid, "fid", b.fid, "name", b.name));
		}
		return list;
	}

	private Object collect(String uid, String fid, boolean add) {
		if (!boards.containsKey(fid)) return error(409, "版块不存在");
		List<String> list = collections.computeIfAbsent(uid, k -> new ArrayList<>());
		boolean changed = add ? !list.contains(fid) && list.add(fid) : list.remove(fid);
		return result(changed ? 1 : 0);
	}

	/** The board's password check: boardpw is the MD5 of what the user typed. */
	private Map<String, Object> denied(String fid, String boardpw) {
		Board b = boards.get(fid);
		if (b == null) return error(405, "版块不存在");
		if (!b.password.isEmpty() && !md5(b.password).equals(boardpw)) return error(404, "版块需要密码");
		return null;
	}

	private Topic thread(Map<String, String> q) {
		Topic t = threads.get(Long.parseLong(q.get("tid")));
		if (t == null) throw new IllegalArgumentException("没有这个帖子");
		return t;
	}

	private long lastpost(Topic t) {
		return t.replies.isEmpty() ? t.postdate : t.replies.get(t.replies.size() - 1).postdate;
	}

	private int lights(Topic t) {
		int n = 0;
		for (Reply r : t.replies) if (r.light > 0) n++;
		return n;
	}

	private Object threadList(Map<String, String> q) {
		String fid = q.get("fid");
		Map<String, Object> no = denied(fid, q.get("boardpw"));
		if (no != null) return no;
		List<Topic> list = new ArrayList<>();
		for (Topic t : threads.values()) if (t.fid.equals(fid)) list.add(t);
		list.sort(Comparator.comparingLong(this::lastpost).reversed());
		int num = Integer.parseInt(q.get("num")), page = Integer.parseInt(q.get("page"));
		int from = Math.min((page - 1) * num, list.size()), to = Math.min(page * num, list.size());
		List<Object> out = new ArrayList<>();
		for (int i = from; i < to; i++) {
			Topic t = list.get(i);
			Map<String, Object> m = map("tid", t.tid, "fid", t.fid, "subject", t.subject, "postdate", t.postdate,
					"lastpost", lastpost(t), "replies", t.replies.size(), "lights", lights(t));
			if (i == list.size() - 1) m.put("next", 0);
			out.add(m);
		}
		return result(out);
	}

	private Object threadData(Map<String, String> q) {
		Topic t = thread(q);
		Map<String, Object> no = denied(t.fid, q.get("boardpw"));
		if (no != null) return no;
		Board b = boards.get(t.fid);
		String lastposter = t.replies.isEmpty() ? users.get(t.uid).name : users.get(t.replies.get(t.replies.size() - 1).authorid).name;
		return result(map("tid", t.tid, "fid", t.fid, "subject", t.subject, "postdate", t.postdate, "lastpost", lastpost(t),
				"lastposter", lastposter, "username", users.get(t.uid).name, "uid", t.uid, "replies", t.replies.size(),
				"content", t.content, "locked", t.locked ? 1 : 0, "digest", t.digest, "lights", lights(t), "recs", t.recs,
				"boardname", b.name, "boardurl", "http://localhost:" + port + "/board/" + b.fid,
				"url", "http://localhost:" + port + "/thread/" + t.tid + ".html"));
	}

	private Map<String, Object> replyJson(Reply r) {
		return map("pid", r.pid, "author", users.get(r.authorid).name, "authorid", r.authorid,
				"postdate", r.postdate, "content", r.content, "light", r.light);
	}

	private Object replyPage(Map<String, String> q) {
		Topic t = thread(q);
		Map<String, Object> no = denied(t.fid, q.get("boardpw"));
		if (no != null) return no;
		int size = Integer.parseInt(q.get("pagecount"));
		int pages = Math.max(1, (t.replies.size() + size - 1) / size);
		int page = Math.min(Math.max(1, Integer.parseInt(q.get("page"))), pages);
		List<Object> lightReplies = new ArrayList<>();
		if (page == 1) {
			List<Reply> litList = new ArrayList<>();
			for (Reply r : t.replies) if (r.light > 0) litList.add(r);
			litList.sort(Comparator.comparingInt((Reply r) -> r.light).reversed());
			for (Reply r : litList) lightReplies.add(replyJson(r));
		}
		List<Object> replies = new ArrayList<>();
		int from = (page - 1) * size, to = Math.min(page * size, t.replies.size());
		for (int i = from; i < to; i++) {
			Map<String, Object> m = replyJson(t.replies.get(i));
			if (i == t.replies.size() - 1) m.put("next", 0);
			replies.add(m);
		}
		return result(map("ad", boards.get(t.fid).ad, "pagecount", pages, "page", String.valueOf(page),
				"data", map("lightReplies", lightReplies, "replies", replies)));
	}

	private Object reply(String uid, Map<String, String> q) {
		Topic t = thread(q);
		Map<String, Object> no = denied(t.fid, q.get("boardpw"));
		if (no != null) return no;
		if (t.locked) return error(406, "本帖已经锁定，不能回复");
		String content = q.getOrDefault("content", "");
		if (content.isBlank()) return error(407, "回复内容不能为空");
		String html = escape(content).replace("\r\n", "\n").replace("\n", "<br>");
		String quote = q.getOrDefault("quotepid", "");
		if (!quote.isEmpty()) {
			for (Reply r : t.replies) {
				if (String.valueOf(r.pid).equals(quote)) {
					html = "<blockquote>引用 " + escape(users.get(r.authorid).name) + ": " + r.content + "</blockquote>" + html;
				}
			}
		}
		Reply r = new Reply();
		r.pid = nextPid++; r.authorid = uid; r.postdate = System.currentTimeMillis() / 1000; r.content = html;
		t.replies.add(r);
		return result(map("pid", r.pid, "content", r.content, "postdate", r.postdate));
	}

	private Object recommend(String uid, Map<String, String> q) {
		Topic t = thread(q);
		Map<String, Object> no = denied(t.fid, q.get("boardpw"));
		if (no != null) return no;
		if (!recommended.add(uid + ":" + t.tid)) return result(0);
		t.recs++;
		return result(1);
	}

	private Object light(String uid, Map<String, String> q) {
		Topic t = thread(q);
		for (Reply r : t.replies) {
			if (String.valueOf(r.pid).equals(q.get("pid"))) {
				if (!lit.add(uid + ":" + r.pid)) return result(map("light", 0));
				r.light++;
				return result(map("light", r.light));
			}
		}
		return error(408, "没有这个回帖");
	}

	static Map<String, Object> result(Object value) {
		return map("result", value);
	}

	static Map<String, Object> error(int id, String text) {
		return map("error", map("id", id, "text", text));
	}

	static Map<String, Object> map(Object... kv) {
		Map<String, Object> m = new LinkedHashMap<>();
		for (int i = 0; i < kv.length; i += 2) m.put((String) kv[i], kv[i + 1]);
		return m;
	}

	static Map<String, String> params(String raw) {
		Map<String, String> m = new HashMap<>();
		if (raw == null) return m;
		for (String pair : raw.split("&")) {
			if (pair.isEmpty()) continue;
			int eq = pair.indexOf('=');
			String k = eq < 0 ? pair : pair.substring(0, eq), v = eq < 0 ? "" : pair.substring(eq + 1);
			m.put(URLDecoder.decode(k, StandardCharsets.UTF_8), URLDecoder.decode(v, StandardCharsets.UTF_8));
		}
		return m;
	}

	static String md5(String s) {
		try {
			StringBuilder sb = new StringBuilder();
			for (byte b : MessageDigest.getInstance("MD5").digest(s.getBytes(StandardCharsets.UTF_8))) sb.append(String.format("%02x", b));
			return sb.toString();
		} catch (Exception e) {
			throw new IllegalStateException(e);
		}
	}

	static String escape(String s) {
		return s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
	}

	/** JSON on one line: maps, lists, strings and numbers. */
	static String json(Object o) {
		StringBuilder sb = new StringBuilder();
		if (o instanceof Map) {
			sb.append('{');
			for (Map.Entry<?, ?> e : ((Map<?, ?>) o).entrySet()) {
				if (sb.length() > 1) sb.append(',');
				sb.append(json(e.getKey())).append(':').append(json(e.getValue()));
			}
			sb.append('}');
		} else if (o instanceof List) {
			sb.append('[');
			for (Object v : (List<?>) o) {
				if (sb.length() > 1) sb.append(',');
				sb.append(json(v));
			}
			sb.append(']');
		} else if (o instanceof Number) {
			sb.append(o);
		} else {
			sb.append('"');
			for (char c : o.toString().toCharArray()) {
				switch (c) {
				case '"': sb.append("\\\""); break;
				case '\\': sb.append("\\\\"); break;
				case '\n': sb.append("\\n"); break;
				case '\r': sb.append("\\r"); break;
				case '\t': sb.append("\\t"); break;
				default: if (c < 0x20) sb.append(String.format("\\u%04x", (int) c)); else sb.append(c);
				}
			}
			sb.append('"');
		}
		return sb.toString();
	}
}
