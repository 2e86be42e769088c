/*
 * Stand-in for the app's remote web service (the endpoint behind HttpService.BASE_URLNEW).
 * A small local HTTP server on 127.0.0.1: it takes the XML envelope that HttpService POSTs
 * (multipart for uploadImage), dispatches on public/functioncode and answers every code from its
 * own in-memory state, seeded from stubs/server/seed.json. Users are bound to the device id
 * (unitid) by doBindLogin/doBindMobile. It also serves a placeholder PNG for every photo URL,
 * uploaded files, small pages for advert links and, as the JVM's HTTP proxy, the update apk.
 */
package com.android.torrania.zhekou.server;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.awt.Color;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.StringReader;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.concurrent.ConcurrentHashMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import javax.imageio.ImageIO;
import javax.xml.parsers.DocumentBuilderFactory;

import org.json.JSONArray;
import org.json.JSONObject;
import org.w3c.dom.Document;
import org.w3c.dom.Node;
import org.xml.sax.InputSource;

import static java.nio.charset.StandardCharsets.ISO_8859_1;
import static java.nio.charset.StandardCharsets.UTF_8;

public class StubServer {

	private static final String SEED = "stubs/server/seed.json";
	private static final int CHECK_IN_POINTS = 5;
	private static final long HOUR = 3600 * 1000L;

	private final HttpServer http;
	private final String base;
	private final JSONObject db;
	private final Map<String, Integer> binds = new HashMap<String, Integer>();
	private final Map<String, String> codes = new ConcurrentHashMap<String, String>();
	private final Map<String, List<Long>> codeTimes = new HashMap<String, List<Long>>();
	private final Map<String, byte[]> uploads = new HashMap<String, byte[]>();
	private final Random random = new Random();

	// the request being answered
	private final Map<String, String> req = new HashMap<String, String>();
	private String unitid;
	private String fileName;
	private byte[] file;

	private StubServer() throws Exception {
		db = new JSONObject(new String(Files.readAllBytes(Paths.get(SEED)), UTF_8));
		http = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		base = "http://127.0.0.1:" + http.getAddress().getPort();
		http.createContext("/", this::handle);
		http.start();
	}

	public static StubServer start() throws Exception {
		return new StubServer();
	}

	public String getBaseUrl() {
		return base;
	}

	public void stop() {
		http.stop(0);
	}

	/** How many times a call that the server only records (sendClientInfo, sendFeedBack) came in. */
	public synchronized int received(String fc) throws Exception {
		return !db.has(fc) ? 0 : db.get(fc) instanceof JSONArray ? db.getJSONArray(fc).length() : 1;
	}

	/** The last verification code sent to this number, or null. */
	public String lastCode(String mobile) {
		return codes.get(mobile);
	}

	public synchronized void setSoftVersion(String version, String minversion) throws Exception {
		db.put("version", o("version", version, "minversion", minversion));
	}

	/** Sets one field of a stored record, e.g. set("shops", 2, "lat", "") for a shop not on the map. */
	public synchronized void set(String table, int id, String field, Object value) throws Exception {
		set(table, "id", id, field, value);
	}

	/** Sets one field of the record found by another field, e.g. set("adverts", "photo", "ad_hz1", "href", "seller/3"). */
	public synchronized void set(String table, String key, Object keyValue, String field, Object value) throws Exception {
		find(table, key, keyValue).put(field, value);
	}

	private void handle(HttpExchange ex) throws IOException {
		byte[] body = ex.getRequestBody().readAllBytes();
		String path = ex.getRequestURI().getPath(), type = "application/json; charset=utf-8";
		byte[] out = null;
		synchronized (this) {
			try {
				if ("POST".equals(ex.getRequestMethod())) {
					out = api(ex.getRequestHeaders().getFirst("Content-Type"), body).getBytes(UTF_8);
				} else if (path.startsWith("/img/")) {
					out = png(path);
					type = "image/png";
				} else if (path.startsWith("/upload/")) {
					out = uploads.get(path);
					type = "image/jpeg";
				} else if (path.endsWith(".apk")) {
					out = apk();
					type = "application/vnd.android.package-archive";
				} else if (path.endsWith(".html")) {
					out = page(path);
					type = "text/html; charset=utf-8";
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		if (out == null) {
			ex.sendResponseHeaders(404, -1);
		} else {
			ex.getResponseHeaders().set("Content-Type", type);
			ex.sendResponseHeaders(200, out.length);
			ex.getResponseBody().write(out);
		}
		ex.close();
	}

	private String api(String contentType, byte[] body) throws Exception {
		String xml = new String(body, UTF_8);
		file = null;
		if (contentType != null && contentType.startsWith("multipart/")) {
			String boundary = "--" + contentType.replaceAll(".*boundary=\"?([^\";]+)\"?.*", "$1");
			for (String part : new String(body, ISO_8859_1).split(Pattern.quote(boundary))) {
				int h = part.indexOf("\r\n\r\n");
				if (h < 0) continue;
				String data = part.substring(h + 4);
				if (data.endsWith("\r\n")) data = data.substring(0, data.length() - 2);
				Matcher m = Pattern.compile("filename=\"([^\"]*)\"").matcher(part.substring(0, h));
				if (m.find() && file == null) {
					fileName = m.group(1).replaceAll("[^A-Za-z0-9._-]", "_");
					file = data.getBytes(ISO_8859_1);
				} else if (data.trim().startsWith("<")) {
					xml = new String(data.getBytes(ISO_8859_1), UTF_8);
				}
			}
		}
		Document d = DocumentBuilderFactory.newInstance().newDocumentBuilder()
				.parse(new InputSource(new StringReader(xml.trim())));
		unitid = d.getElementsByTagName("unitid").item(0).getTextContent();
		req.clear();
		for (Node n = d.getElementsByTagName("reqdata").item(0).getFirstChild(); n != null; n = n.getNextSibling()) {
			if (n.getNodeType() == Node.ELEMENT_NODE) {
				req.put(n.getNodeName(), n.getTextContent().equals("null") ? "" : n.getTextContent());
			}
		}
		String fc = d.getElementsByTagName("functioncode").item(0).getTextContent();
		return call(fc).replace("&", "\\u0026");
	}

	private String call(String fc) throws Exception {
		JSONObject u = binds.containsKey(unitid) ? find("users", "id", binds.get(unitid)) : null;
		String city = p("city"), now = time("yyyy-MM-dd HH:mm:ss", System.currentTimeMillis());
		String today = now.substring(0, 10);
		JSONArray a = new JSONArray();
		switch (fc) {
		case "getAPIUrl":
			return ok(0, "url", base);
		case "getCityList":
			for (JSONObject c : all("cities"))
				a.put(o("city", o("citycode", c.getString("citycode"), "cityname", c.getString("cityname"))));
			return ok(0, "cities", a);
		case "sendClientInfo":
		case "sendFeedBack":
			db.accumulate(fc, new JSONObject(req));
			return ok(0);
		case "getSoftVersion":
			return ok(0, "version", db.getJSONObject("version").getString("version"), "minversion",
					db.getJSONObject("version").getString("minversion"));
		case "getCityAdvertising":
			for (JSONObject ad : all("adverts"))
				if (ad.getString("city").equals(city)) // an activity's href is the vote page address the app parses
					a.put(o("ad", o("path", img(ad.getString("photo")), "href",
							(ad.getString("href").startsWith("http") ? "" : base + "/") + ad.getString("href"))));
			return ok(0, "ads", a);
		case "getCityAreaList": {
			JSONObject c = find("cities", "citycode", city);
			return c == null ? reply(0, o("return", 1)) : ok(0, "areas", wrap(c.getJSONArray("areas"), "area"));
		}
		case "getClassTag":
			for (JSONObject c : all("classes"))
				if (p("classid").matches("0?") || p("classid").equals(c.getString("classid"))) a.put(c);
			return ok(0, "classes", a);
		case "getMobileVerifyCode": {
			List<Long> times = codeTimes.computeIfAbsent(p("mobile"), k -> new ArrayList<Long>());
			times.removeIf(t -> System.currentTimeMillis() - t > 60000);
			if (times.size() >= 3) return ok(1);
			times.add(System.currentTimeMillis());
			String code = String.valueOf(100000 + random.nextInt(900000));
			codes.put(p("mobile"), code);
			System.out.println("verification code for " + p("mobile") + ": " + code);
			return ok(0);
		}
		case "doBindMobile":
		case "doBindLogin": {
			JSONObject user = find("users", "mobile", p("mobile"));
			String type = fc.equals("doBindMobile") ? "0" : p("actiontype");
			boolean codeOk = p("code").equals(codes.get(p("mobile")));
			int ret;
			if (type.equals("1")) {
				ret = user == null ? 1 : user.getString("password").equals(p("password")) ? 0 : 2;
			} else if (type.equals("2")) {
				ret = user != null ? 1 : codeOk ? 0 : 2;
			} else {
				ret = !codeOk ? 2 : user == null && type.equals("3") ? 1 : 0;
			}
			if (ret != 0) return ok(ret);
			if (user == null) {
				user = o("id", all("users").size() + 1, "mobile", p("mobile"), "password", p("password"), "nick",
						p("mobile"), "avator", "", "birthday", "", "city", city, "point", 0, "vip", "0",
						"favs", new JSONArray(), "steps", new JSONArray(), "votes", new JSONObject(), "coupons", new JSONArray());
				db.getJSONArray("users").put(user);
				ret = type.equals("0") ? 1 : 0;
			} else if (type.equals("3")) {
				user.put("password", p("password"));
			}
			if (!type.equals("1")) codes.remove(p("mobile"));
			binds.put(unitid, user.getInt("id"));
			return ok(ret, "id", user.getInt("id"));
		}
		case "doUnbindMobile":
			binds.remove(unitid);
			return ok(0);
		case "getSellerList":
			return shopList(search(), true);
		case "getBestCouponList":
		case "getRecSellerList":
		case "getLatestSellerList": {
			List<JSONObject> list = new ArrayList<JSONObject>();
			for (JSONObject s : all("shops"))
				if (s.getString("city").equals(city) && (!fc.startsWith("getBest") || coupon(s) != null)) list.add(s);
			list.sort(fc.startsWith("getBest") ? Comparator.comparingInt(this::downs).reversed()
					: fc.startsWith("getRec") ? Comparator.comparingInt((JSONObject s) -> -s.optInt("star") * 100000 - s.optInt("hits"))
					: Comparator.comparing((JSONObject s) -> s.optString("added")).reversed());
			return shopList(list, true);
		}
		case "getSellerBranch": {
			List<JSONObject> list = new ArrayList<JSONObject>();
			for (JSONObject s : all("shops"))
				if (!p("groupid").matches("0?") && s.optString("groupid").equals(p("groupid"))
						&& !s.getString("id").equals(p("sid"))) list.add(s);
			return shopList(list, false);
		}
		case "getRecSeller":
			for (JSONObject s : all("shops"))
				if (s.getString("city").equals(city) && s.optInt("rec") == 1)
					a.put(o("shop", o("id", s.getInt("id"), "photo", img("rec" + s.getInt("id")))));
			return ok(0, "shops", a);
		case "getSellerDetail": {
			JSONObject s = find("shops", "id", p("sellerid"));
			if (s == null) return reply(0, o("return", 1));
			s.put("hits", s.getInt("hits") + 1);
			if (u != null) {
				remove(u.getJSONArray("steps"), s.getInt("id"));
				JSONArray steps = new JSONArray().put(s.getInt("id"));
				for (int i = 0; i < u.getJSONArray("steps").length(); i++) steps.put(u.getJSONArray("steps").get(i));
				u.put("steps", steps);
			}
			return ok(0, "shopinfo", shopInfo(s, u));
		}
		case "getShopRemark": {
			List<JSONObject> list = remarks("sid", p("sid"));
			for (JSONObject r : slice(list)) {
				JSONObject au = find("users", "id", r.getInt("uid"));
				a.put(o("remark", o("remark_id", r.getInt("id"), "author", au.getString("nick"), "author_id",
						au.getInt("id"), "vip", au.getInt("vip"), "logo", img(au.getString("avator")), "pic",
						img(r.getString("pic")), "content", r.getString("content"), "star", r.getInt("star"),
						"enviroment", r.getInt("enviroment"), "service", r.getInt("service"), "price",
						r.getInt("price"), "time", r.getString("time"), "source", r.getInt("source"),
						"favourite", r.getJSONArray("likes").length())));
			}
			return ok(0, "number", list.size(), "remarks", a);
		}
		case "getHotCommentList": {
			List<JSONObject> list = new ArrayList<JSONObject>();
			for (JSONObject r : remarks(null, null))
				if (find("shops", "id", r.getInt("sid")).getString("city").equals(city)) list.add(r);
			list.sort(Comparator.comparingInt((JSONObject r) -> -r.optJSONArray("likes").length()));
			for (JSONObject r : slice(list)) {
				JSONObject s = find("shops", "id", r.getInt("sid"));
				a.put(o("remark", o("remark_id", r.getInt("id"), "author",
						find("users", "id", r.getInt("uid")).getString("nick"), "author_id", r.getInt("uid"),
						"content", r.getString("content"), "time", r.getString("time"), "source", r.getInt("source"),
						"shop", o("shopid", s.getInt("id"), "shopname", s.getString("name"), "photo", img("shop" + s.getInt("id"))))));
			}
			return ok(0, "number", list.size(), "remarks", a);
		}
		case "getActivityUserList": {
			JSONObject act = find("activities", "aiid", p("aiid"));
			if (act == null) return ok(0, "number", 0, "endtime", "", "users", a);
			List<JSONObject> list = all(act.getJSONArray("users"));
			list.sort(Comparator.comparingInt((JSONObject c) -> -c.optInt("votes")));
			for (JSONObject c : list) {
				long last = u == null ? 0 : u.getJSONObject("votes").optLong(p("aiid") + ":" + c.getInt("id"));
				a.put(o("user", o("id", c.getInt("id"), "name", c.getString("name"), "photo", img(c.getString("photo")),
						"rank", a.length() + 1, "votes", c.getInt("votes"), "voted",
						System.currentTimeMillis() - last < HOUR ? 1 : 0,
						"last_vote", last == 0 ? "" : time("yyyy/MM/dd HH:mm:ss", last))));
			}
			return ok(0, "number", list.size(), "endtime", act.getString("endtime"), "users", a);
		}
		case "uploadImage": {
			if (file == null) return ok(1);
			String path = "/upload/" + (uploads.size() + 1) + "_" + fileName;
			uploads.put(path, file);
			return ok(0, "url", base + path);
		}
		case "sendTicket": {
			JSONObject c = find("coupons", "id", p("cid"));
			if (c == null) return ok(1);
			System.out.println("coupon sms to " + p("mobile") + ": " + c.getString("name"));
			return ok(0);
		}
		}
		// everything below needs the user bound to this device
		if (u == null) return ok(202);
		switch (fc) {
		case "getUserInfo": {
			// the city is bound by its code and shown by its name
			JSONObject c = find("cities", "citycode", u.getString("city"));
			return ok(0, "user", o("id", u.getInt("id"), "mobile", u.getString("mobile"), "nick", u.getString("nick"),
					"avator", img(u.getString("avator")), "birthday", u.getString("birthday"), "city",
					c == null ? u.getString("city") : c.getString("cityname"), "point", u.getString("point"), "vip",
					u.getString("vip"), "check", today.equals(u.optString("checkin")) ? "0" : String.valueOf(CHECK_IN_POINTS)));
		}
		case "updateUserInfo": {
			JSONObject user = find("users", "id", p("uid"));
			if (user == null) return ok(1);
			for (String k : new String[] { "avator", "nick", "birthday" })
				if (req.containsKey(k)) user.put(k, p(k));
			return ok(0);
		}
		case "doCheckIn":
		case "shakeForPoints": {
			String key = fc.equals("doCheckIn") ? "checkin" : "shake";
			if (today.equals(u.optString(key))) return ok(1);
			int points = key.equals("checkin") ? CHECK_IN_POINTS : num("point", 0);
			u.put(key, today).put("point", u.getInt("point") + points);
			return ok(0, "integral", points);
		}
		case "voteForUser": {
			JSONObject act = find("activities", "aiid", p("aiid"));
			JSONObject c = act == null ? null : find(act.getJSONArray("users"), "id", p("avid"));
			if (c == null) return ok(3);
			String key = p("aiid") + ":" + p("avid");
			if (System.currentTimeMillis() - u.getJSONObject("votes").optLong(key) < HOUR) return ok(1);
			u.getJSONObject("votes").put(key, System.currentTimeMillis());
			c.put("votes", c.getInt("votes") + Math.max(1, num("votecount", 1)));
			return ok(0);
		}
		case "attentShop":
			if (find("shops", "id", p("sid")) == null) return ok(2);
			if (has(u.getJSONArray("favs"), p("sid"))) return ok(1);
			u.getJSONArray("favs").put(Integer.parseInt(p("sid")));
			return ok(0);
		case "deleteShopAttention":
			for (String id : p("sid").split(",")) remove(u.getJSONArray("favs"), id.trim());
			return ok(0);
		case "getMyFavorate":
		case "getMyFootMark": {
			List<JSONObject> list = new ArrayList<JSONObject>();
			JSONArray ids = u.getJSONArray(fc.equals("getMyFavorate") ? "favs" : "steps");
			for (int i = 0; i < ids.length(); i++) list.add(find("shops", "id", ids.get(i)));
			return shopList(list, fc.equals("getMyFavorate"));
		}
		case "doLikeRemark": {
			JSONObject r = find("remarks", "id", p("cid"));
			if (r == null) return ok(3);
			if (r.getInt("uid") == u.getInt("id")) return ok(2);
			if (has(r.getJSONArray("likes"), u.getString("id"))) return ok(1);
			r.getJSONArray("likes").put(u.getInt("id"));
			return ok(0);
		}
		case "addShopRemark": {
			if (find("shops", "id", p("sid")) == null) return ok(1);
			db.getJSONArray("remarks").put(o("id", all("remarks").size() + 1, "sid", num("sid", 0), "uid", u.getInt("id"),
					"content", p("content"), "star", num("star", 0), "enviroment", num("enviroment", 0), "service",
					num("service", 0), "price", num("price", 0), "time", now, "source", 1, "pic", p("image"),
					"likes", new JSONArray()));
			return ok(0);
		}
		case "getMyComment": {
			List<JSONObject> list = remarks("uid", u.getString("id"));
			for (JSONObject r : slice(list)) {
				JSONObject s = find("shops", "id", r.getInt("sid"));
				a.put(o("remark", o("content", r.getString("content"), "star", r.getInt("star"), "envire",
						r.getInt("enviroment"), "service", r.getInt("service"), "price", r.getInt("price"), "time",
						r.getString("time"), "shop", o("shopid", s.getInt("id"), "shopname", s.getString("name")))));
			}
			return ok(0, "number", list.size(), "remarks", a);
		}
		case "getMyMessageList":
		case "getMyUnreadMsgCount": {
			List<JSONObject> list = new ArrayList<JSONObject>();
			int unread = 0;
			for (JSONObject m : all("messages"))
				if (m.getInt("uid") == u.getInt("id")) {
					list.add(m);
					unread += 1 - m.getInt("status");
				}
			if (fc.equals("getMyUnreadMsgCount")) return ok(0, "count", unread);
			list.sort(Comparator.comparing((JSONObject m) -> m.optString("time")).reversed());
			for (JSONObject m : slice(list))
				a.put(o("message", o("id", m.getInt("id"), "author", m.getString("author"), "title", m.getString("title"),
						"content", m.getString("content"), "time", m.getString("time"), "status", m.getInt("status"))));
			return ok(0, "number", list.size(), "messages", a);
		}
		case "updateMsgState":
		case "deleteMsg": {
			JSONArray kept = new JSONArray();
			for (JSONObject m : all("messages")) {
				boolean hit = m.getInt("uid") == u.getInt("id") && ("," + p("mid").replace(" ", "") + ",").contains("," + m.getInt("id") + ",");
				if (hit && fc.equals("updateMsgState")) m.put("status", 1);
				if (!hit || fc.equals("updateMsgState")) kept.put(m);
			}
			db.put("messages", kept);
			return ok(0);
		}
		case "getMyCouponList": {
			List<JSONObject> list = all(u.getJSONArray("coupons"));
			for (JSONObject mine : slice(list)) a.put(o("discount", discount(find("coupons", "id", mine.getInt("cid")), mine)));
			return ok(0, "number", list.size(), "discounts", a);
		}
		case "downCoupon": {
			JSONObject c = find("coupons", "id", p("cid"));
			if (c == null) return ok(1);
			if (c.getInt("vip") == 1 && !u.getString("vip").equals("1")) return ok(3);
			JSONObject mine = find(u.getJSONArray("coupons"), "cid", p("cid"));
			if (mine == null) {
				mine = o("cid", c.getInt("id"), "code", String.valueOf(10000000 + random.nextInt(90000000)), "time", now, "used", 0);
				c.put("downs", c.getInt("downs") + 1);
				if (p("flag").equals("1")) u.getJSONArray("coupons").put(mine);
			}
			if (p("flag").equals("2"))
				System.out.println("coupon sms to " + p("mobile") + ": " + c.getString("name") + " " + mine.getString("code"));
			return ok(0, "discount", discount(c, mine));
		}
		}
		return reply(0, o("return", 1));
	}

	/** getSellerList: city (none: any, as nearby sends), area, storearea, maintype, flag (coupon level), key, range and order. */
	private List<JSONObject> search() throws Exception {
		String key = p("key");
		JSONObject c = find("cities", "citycode", p("city"));
		// a place name sent with the place ids (business circles) is no keyword; alone it is one
		if (key.equals("全部") || !p("area").isEmpty() && c != null && c.getJSONArray("areas").toString().contains("\"name\":\"" + key + "\"")) key = "";
		List<JSONObject> list = new ArrayList<JSONObject>();
		for (JSONObject s : all("shops")) {
			JSONObject cp = coupon(s);
			double d = dist(s);
			if ((p("city").isEmpty() || s.getString("city").equals(p("city"))) && (p("area").isEmpty() || s.getString("area").equals(p("area")))
					&& (p("storearea").isEmpty() || s.getString("storearea").equals(p("storearea")))
					&& (p("maintype").isEmpty() || s.getString("mainkind").equals(p("maintype")))
					&& (num("flag", 1) <= 1 || cp != null && cp.getInt("level") == num("flag", 1))
					&& (key.isEmpty() || (s.getString("name") + s.getString("tag") + s.getString("address")).contains(key))
					&& (num("range", 0) == 0 || d < 0 || d <= num("range", 0))) list.add(s);
		}
		int order = num("order", 1);
		if (order == 2) list.sort(Comparator.comparingDouble(this::dist));
		if (order == 3) list.sort(Comparator.comparingInt((JSONObject s) -> -s.optInt("hits")));
		if (order == 4) list.sort(Comparator.comparing((JSONObject s) -> s.optString("added")).reversed());
		return list;
	}

	private String shopList(List<JSONObject> shops, boolean paged) throws Exception {
		JSONArray a = new JSONArray();
		for (JSONObject s : paged ? slice(shops) : shops) {
			JSONObject c = coupon(s), item = o("id", s.getInt("id"), "name", s.getString("name"), "photo",
					img("shop" + s.getInt("id")), "address", s.getString("address"), "tag", s.getString("tag"), "vip",
					c == null ? 0 : c.getInt("vip"), "distance", distance(dist(s)), "longitude", s.getString("lon"),
					"latitude", s.getString("lat"), "mainkind", s.getInt("mainkind"));
			if (c != null) item.put("discount", o("id", c.getInt("id"), "name", c.getString("name"), "vip", c.getInt("vip")));
			a.put(o("shop", item));
		}
		return ok(0, "number", shops.size(), "shops", a);
	}

	private JSONObject shopInfo(JSONObject s, JSONObject u) throws Exception {
		int id = s.getInt("id");
		JSONArray photos = new JSONArray(), discounts = new JSONArray();
		JSONArray labels = s.getJSONArray("photos");
		for (int i = 0; i < labels.length(); i++)
			photos.put(o("shop_photo", o("url", img("shop" + id + "_" + i), "bigimage", img("shop" + id + "_" + i + "_big"),
					"label", labels.getString(i))));
		for (JSONObject c : all("coupons"))
			if (c.getInt("sid") == id)
				discounts.put(o("discount", o("id", c.getInt("id"), "name", c.getString("name"), "notes", c.getString("notes"),
						"photo", img("coupon" + c.getInt("id")), "endtime", c.getString("endtime"), "percent",
						c.getString("percent"), "vip", c.getInt("vip"))));
		return o("shopid", id, "shopname", s.getString("name"), "photo", img("shop" + id), "price", s.getInt("price"),
				"remark", remarks("sid", s.getString("id")).size(), "phone", s.getString("phone"), "address",
				s.getString("address"), "longitude", s.getString("lon"), "latitude", s.getString("lat"), "introduce",
				s.getString("introduce"), "star", s.getInt("star"), "envire", s.getInt("envire"), "service",
				s.getInt("service"), "bus", s.getString("bus"), "park", s.getString("park"), "box", s.getString("box"),
				"bstcard", s.getInt("bstcard"), "attend", u != null && has(u.getJSONArray("favs"), s.getString("id")) ? 1 : 0,
				"groupid", s.optString("groupid", "0"), "shop_photos", photos, "discounts", discounts);
	}

	private JSONObject discount(JSONObject c, JSONObject mine) throws Exception {
		JSONObject s = find("shops", "id", c.getInt("sid"));
		long left = new SimpleDateFormat("yyyy-MM-dd").parse(c.getString("endtime")).getTime() - System.currentTimeMillis();
		return o("id", c.getInt("id"), "name", c.getString("name"), "notes", c.getString("notes"), "photo",
				img("coupon" + c.getInt("id")), "code", mine.getString("code"), "userflag", mine.getInt("used"), "dhtime",
				mine.getString("time"), "endtime", c.getString("endtime"), "overday", (int) Math.max(0, left / (24 * HOUR) + 1),
				"vip", c.getInt("vip"), "shop", o("id", s.getInt("id"), "name", s.getString("name"), "addr",
						s.getString("address"), "tel", s.getString("phone"), "longitude", s.getString("lon"), "latitude",
						s.getString("lat")));
	}

	/** Remarks whose field equals value (all when field is null), newest first. */
	private List<JSONObject> remarks(String field, String value) throws Exception {
		List<JSONObject> list = new ArrayList<JSONObject>();
		for (JSONObject r : all("remarks"))
			if (field == null || r.getString(field).equals(value)) list.add(r);
		list.sort(Comparator.comparing((JSONObject r) -> r.optString("time")).thenComparing(r -> r.optInt("id")).reversed());
		return list;
	}

	private JSONObject coupon(JSONObject s) throws Exception {
		return find("coupons", "sid", s.getInt("id"));
	}

	private int downs(JSONObject s) {
		int n = 0;
		for (JSONObject c : all("coupons"))
			if (c.optInt("sid") == s.optInt("id")) n += c.optInt("downs");
		return n;
	}

	/** Metres from the request's longitude/latitude, or -1 when the device is not located. */
	private double dist(JSONObject s) {
		double lon = dbl("longitude"), lat = dbl("latitude");
		if (lon == 0 || lat == 0) return -1;
		double dLat = Math.toRadians(s.optDouble("lat") - lat), dLon = Math.toRadians(s.optDouble("lon") - lon);
		double h = Math.pow(Math.sin(dLat / 2), 2) + Math.cos(Math.toRadians(lat))
				* Math.cos(Math.toRadians(s.optDouble("lat"))) * Math.pow(Math.sin(dLon / 2), 2);
		return 2 * 6371000 * Math.asin(Math.sqrt(h));
	}

	private static String distance(double d) {
		return d < 0 ? "" : d < 1000 ? (int) d + "米" : String.format("%.1f公里", d / 1000);
	}

	private String img(String name) {
		return name.isEmpty() || name.startsWith("http") ? name : base + "/img/" + name + ".png";
	}

	/** A solid square whose colour comes from the image name. */
	private static byte[] png(String path) throws IOException {
		BufferedImage im = new BufferedImage(120, 120, BufferedImage.TYPE_INT_RGB);
		int rgb = Color.HSBtoRGB((path.hashCode() & 0xff) / 255f, 0.5f, 0.85f);
		for (int y = 0; y < 120; y++)
			for (int x = 0; x < 120; x++) im.setRGB(x, y, rgb);
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		ImageIO.write(im, "png", out);
		return out.toByteArray();
	}

	private byte[] apk() throws Exception {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		// The update served is a zip holding only version.txt, not an installable Android package
		// as a real update is.
		try (ZipOutputStream zip = new ZipOutputStream(out)) {
			zip.putNextEntry(new ZipEntry("version.txt"));
			zip.write(db.getJSONObject("version").getString("version").getBytes(UTF_8));
		}
		return out.toByteArray();
	}

	private byte[] page(String path) throws Exception {
		JSONObject ad = find("adverts", "href", path.substring(1));
		return ad == null ? null : ("<html><body><h1>" + ad.getString("title") + "</h1></body></html>").getBytes(UTF_8);
	}

	// ---- helpers ----

	private String p(String tag) {
		String v = req.get(tag);
		return v == null ? "" : v.trim();
	}

	private int num(String tag, int def) {
		try {
			return Integer.parseInt(p(tag));
		} catch (NumberFormatException e) {
			return def;
		}
	}

	private double dbl(String tag) {
		try {
			return Double.parseDouble(p(tag));
		} catch (NumberFormatException e) {
			return 0;
		}
	}

	private <T> List<T> slice(List<T> all) {
		int size = num("pagesize", 10), from = Math.min(all.size(), (Math.max(num("pageno", 1), 1) - 1) * size);
		return all.subList(from, Math.min(all.size(), from + size));
	}

	private static String time(String pattern, long ms) {
		return new SimpleDateFormat(pattern).format(new Date(ms));
	}

	private List<JSONObject> all(String key) {
		return all(db.optJSONArray(key));
	}

	private static List<JSONObject> all(JSONArray a) {
		List<JSONObject> list = new ArrayList<JSONObject>();
		for (int i = 0; i < a.length(); i++) list.add(a.optJSONObject(i));
		return list;
	}

	private JSONObject find(String key, String field, Object value) {
		return find(db.optJSONArray(key), field, value);
	}

	private static JSONObject find(JSONArray a, String field, Object value) {
		for (JSONObject x : all(a))
			if (x.optString(field).equals(String.valueOf(value))) return x;
		return null;
	}

	private static boolean has(JSONArray ids, String id) {
		for (int i = 0; i < ids.length(); i++)
			if (ids.optString(i).equals(id)) return true;
		return false;
	}

	private static void remove(JSONArray ids, Object id) {
		for (int i = ids.length() - 1; i >= 0; i--)
			if (ids.optString(i).equals(String.valueOf(id))) ids.remove(i);
	}

	private static JSONArray wrap(JSONArray items, String name) throws Exception {
		JSONArray a = new JSONArray();
		for (JSONObject x : all(items)) {
			JSONObject copy = new JSONObject(x.toString());
			if (copy.has("business_areas")) copy.put("business_areas", wrap(copy.getJSONArray("business_areas"), name));
			a.put(o(name, copy));
		}
		return a;
	}

	private static JSONObject o(Object... kv) throws Exception {
		JSONObject j = new JSONObject();
		for (int i = 0; i < kv.length; i += 2) j.put((String) kv[i], kv[i + 1]);
		return j;
	}

	private String ok(int ret, Object... kv) throws Exception {
		return reply(1, o(kv).put("return", ret));
	}

	private static String reply(int retcode, JSONObject reqdata) throws Exception {
		return o("public", o("retcode", retcode), "reqdata", reqdata).toString();
	}
}
