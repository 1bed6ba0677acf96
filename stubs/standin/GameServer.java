package standin;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.UUID;
import java.util.concurrent.Executors;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.imageio.ImageIO;

/**
 * STAND-IN for the SDK's game server (the real one can't be had). A plain HTTP server on 127.0.0.1 that
 * answers every path the SDK posts to, computing each reply from the request and from what it stored in
 * memory: devices, users, sessions, buddies, matches, posts, scores, client strings and push messages.
 * Under images/ it serves back the pictures uploaded to it, and draws avatars and game icons as plain placeholders.
 * It is not the product's server and speaks only what the SDK's own code sends and reads.
 */
public final class GameServer {
	private static final Charset UTF8 = Charset.forName("UTF-8"), LATIN1 = Charset.forName("ISO-8859-1");

	/** A user of the stand-in; guests become registered users in place on sign-up. */
	static final class User {
		final String id;
		String email, password, facebookToken, name, motto = "", birthday, city = "", countryCode = "US", imageUrl;
		int gender;
		final List<JsonObject> messages = new ArrayList<JsonObject>();
		int ack;

		User(String id, String name) {
			this.id = id;
			this.name = name;
		}
	}

	static final class Match {
		final int id, tournamentId;
		final String creatorUserId;
		final long created = System.currentTimeMillis() / 1000;
		final Map<String, Float> scores = new LinkedHashMap<String, Float>();
		final List<String> archivedBy = new ArrayList<String>();

		Match(int id, int tournamentId, String creatorUserId) {
			this.id = id;
			this.tournamentId = tournamentId;
			this.creatorUserId = creatorUserId;
		}
	}

	static final class Post {
		final String id, userId, text, imageUrl;
		final long created = System.currentTimeMillis() / 1000;
		final List<String> likedBy = new ArrayList<String>();

		Post(String id, String userId, String text, String imageUrl) {
			this.id = id;
			this.userId = userId;
			this.text = text;
			this.imageUrl = imageUrl;
		}
	}

	private final HttpServer server;
	private final Map<String, User> users = new LinkedHashMap<String, User>();
	private final Map<String, String> sessions = new HashMap<String, String>();
	private final Map<String, String> devices = new HashMap<String, String>();
	/** Buddy links: a request from key to value-set; approved when both directions stand. */
	private final Map<String, Map<String, Long>> requests = new HashMap<String, Map<String, Long>>();
	private final List<Match> matches = new ArrayList<Match>();
	/** Quick-play games: no match of their players', but their scores rank on the leaderboard. */
	private final List<Match> quickPlays = new ArrayList<Match>();
	private final List<Post> posts = new ArrayList<Post>();
	private final Map<String, String> clientStrings = new TreeMap<String, String>();
	private final Map<String, String> countries = new TreeMap<String, String>();
	private final Map<String, Integer> tournaments = new LinkedHashMap<String, Integer>();
	private final List<JsonObject> flags = new ArrayList<JsonObject>();
	/** Uploaded pictures (profile photos, post screenshots) by their name under images/. */
	private final Map<String, byte[]> images = new HashMap<String, byte[]>();
	/** The games of the ads: id to {name, package}; "1" is the example game. */
	private final Map<String, String[]> games = new LinkedHashMap<String, String[]>();
	private final List<String> paths = new ArrayList<String>();
	private final List<String> refused = new ArrayList<String>();
	private String tablerHost;
	private int tablerPort;
	private int nextId = 1;
	private long time = 1000, lastRequest;

	public GameServer(int port) throws IOException {
		server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
		server.setExecutor(Executors.newCachedThreadPool());
		server.createContext("/", new HttpHandler() {
			@Override
			public void handle(HttpExchange exchange) throws IOException {
				serve(exchange);
			}
		});
		games.put("1", new String[] { "Example Game", "com.pelverix.example" });
		games.put("2", new String[] { "Another Game", "com.pelverix.another" });
		tournaments.put("Quick race", 11);
		tournaments.put("Time trial", 12);
		countries.put("US", "United States");
		countries.put("GB", "United Kingdom");
		countries.put("FR", "France");
		countries.put("IL", "Israel");
	}

	public void start() {
		server.start();
	}

	public void stop() {
		server.stop(0);
	}

	public String getBaseUrl() {
		return "http://127.0.0.1:" + server.getAddress().getPort() + "/";
	}

	/** Where multiplayer/connect sends the players. */
	public synchronized void setTabler(String host, int port) {
		tablerHost = host;
		tablerPort = port;
	}

	/** A client string that misc/get-client-strings hands out from now on. */
	public synchronized void putClientString(String key, String text) {
		clientStrings.put(key, text);
		time++;
	}

	/** Adds a registered user, for a test's other player. */
	public synchronized String addUser(String name, String email, String password) {
		User user = newUser(name);
		user.email = email;
		user.password = password;
		return user.id;
	}

	/** For the tabler stand-in: the session tokens the user holds. */
	public synchronized List<String> sessionTokens(String userId) {
		List<String> tokens = new ArrayList<String>();
		for (Map.Entry<String, String> e : sessions.entrySet()) {
			if (e.getValue().equals(userId)) {
				tokens.add(e.getKey());
			}
		}
		return tokens;
	}

	/** For the tabler stand-in: the user as user/query describes it. */
	public synchronized JsonObject userDetails(String userId) {
		return details(other(userId));
	}

	/** Serves a request of another player (a test's other player) as their own client would send it. */
	public synchronized JsonObject actAs(String userId, String path, JsonObject args) {
		String token = UUID.randomUUID().toString();
		sessions.put(token, other(userId).id);
		JsonObject session = new JsonObject();
		session.addProperty("userId", userId);
		session.addProperty("sessionToken", token);
		JsonObject request = new JsonObject();
		request.add("session", session);
		request.add("arguments", args);
		return answer(path, request);
	}

	/** Makes the path answer with a server error from now on. */
	public synchronized void refuse(String path) {
		refused.add(path);
	}

	/** The paths served so far, in order. */
	public synchronized List<String> getPaths() {
		return new ArrayList<String>(paths);
	}

	private void serve(HttpExchange exchange) throws IOException {
		String path = exchange.getRequestURI().getPath().substring(1);
		byte[] body = readAll(exchange.getRequestBody());
		if (path.startsWith("images/")) {
			byte[] image = image(path.substring(7));
			exchange.sendResponseHeaders(image == null ? 404 : 200, image == null ? -1 : image.length);
			exchange.getResponseBody().write(image == null ? new byte[0] : image);
			exchange.close();
			return;
		}
		int status = 200;
		JsonObject reply;
		try {
			String type = exchange.getRequestHeaders().getFirst("Content-Type");
			JsonObject request = type != null && type.startsWith("multipart/") ? multipart(body, type) : parse(body);
			if (path.startsWith("v3/")) {
				reply = poll(request, path.equals("v3/user/fetch"));
			} else {
				synchronized (this) {
					paths.add(path);
					reply = answer(path, request);
				}
			}
		} catch (Refusal refusal) {
			status = refusal.status;
			reply = new JsonObject();
			if (refusal.getMessage() != null) {
				reply.addProperty("message", refusal.getMessage());
				reply.addProperty("errorCode", refusal.code);
			}
		}
		byte[] out = reply.toString().getBytes(UTF8);
		exchange.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
		exchange.getResponseHeaders().set("Cache-Control", "no-store");
		exchange.sendResponseHeaders(status, out.length);
		OutputStream os = exchange.getResponseBody();
		os.write(out);
		os.close();
	}

	static final class Refusal extends RuntimeException {
		final int status, code;

		Refusal(int status, int code, String message) {
			super(message);
			this.status = status;
			this.code = code;
		}
	}

	private JsonObject answer(String path, JsonObject request) {
		JsonObject args = request.has("arguments") && request.get("arguments").isJsonObject() ? request.getAsJsonObject("arguments") : new JsonObject();
		JsonObject r = new JsonObject();
		if (refused.contains(path)) {
			throw new Refusal(500, 0, null);
		} else if (path.equals("device/awake")) {
			if (request.has("session")) {
				user(request);
			}
			String androidId = str(args, "androidId", "device");
			String deviceId = devices.get(androidId);
			if (deviceId == null) {
				deviceId = "D" + (nextId++);
				devices.put(androidId, deviceId);
			}
			r.addProperty("deviceId", deviceId);
			r.addProperty("gpuBlacklist", "(?!)");
			r.addProperty("performAutoRegister", 1);
			r.addProperty("currentTime", System.currentTimeMillis() / 1000);
		} else if (path.equals("user/register")) {
			signIn(r, newUser("Guest " + nextId));
		} else if (path.equals("login/signin")) {
			User user = byEmail(str(args, "email", ""));
			if (user == null || !str(args, "password", "").equals(user.password)) {
				throw new Refusal(400, 2, "Wrong e-mail or password");
			}
			signIn(r, user);
		} else if (path.equals("login/signup")) {
			User user = user(request);
			String email = str(args, "email", "");
			if (byEmail(email) != null) {
				throw new Refusal(400, 1, "This e-mail is already registered");
			}
			user.email = email;
			user.password = str(args, "password", "");
		} else if (path.equals("login/facebook/signup")) {
			String token = str(args, "accessToken", "");
			User user = null;
			for (User u : users.values()) {
				if (token.equals(u.facebookToken)) {
					user = u;
				}
			}
			if (user == null) {
				user = newUser("Facebook " + nextId);
				user.facebookToken = token;
			}
			signIn(r, user);
		} else if (path.equals("login/signout")) {
			if (request.has("session")) {
				sessions.remove(str(request.getAsJsonObject("session"), "sessionToken", ""));
			}
		} else if (path.equals("login/reset")) {
			if (byEmail(str(args, "email", "")) == null) {
				throw new Refusal(400, 3, "No user has this e-mail");
			}
		} else if (path.equals("user/settings")) {
			settings(r, user(request));
		} else if (path.equals("user/me")) {
			r.add("userDetails", details(user(request)));
		} else if (path.equals("user/query")) {
			user(request);
			r.add("userDetails", details(other(str(args, "queryUserId", ""))));
		} else if (path.equals("user/update")) {
			User user = user(request);
			user.name = str(args, "name", user.name);
			user.motto = str(args, "motto", user.motto);
			user.birthday = str(args, "birthday", user.birthday);
			user.gender = args.has("gender") ? args.get("gender").getAsInt() : user.gender;
			user.city = str(args, "city", user.city);
			user.countryCode = str(args, "countryCode", user.countryCode);
			if (request.has("file:customAvatar")) {
				user.imageUrl = keep(request, "file:customAvatar", "avatar-" + user.id + "-" + (nextId++) + ".png");
			} else if (args.has("nextpeerAvatarId")) {
				user.imageUrl = getBaseUrl() + "images/avatar" + str(args, "nextpeerAvatarId", "0") + ".png";
			}
			r.addProperty("imageUrl", user.imageUrl);
		} else if (path.equals("user/search")) {
			User me = user(request);
			String query = str(args, "query", "").toLowerCase();
			JsonArray results = new JsonArray();
			for (User u : users.values()) {
				if (u != me && (u.name.toLowerCase().contains(query) || u.id.equals(query))) {
					JsonObject o = new JsonObject();
					o.addProperty("id", u.id);
					o.addProperty("name", u.name);
					o.addProperty("avatarUrl", u.imageUrl);
					o.addProperty("status", buddyStatus(me.id, u.id));
					results.add(o);
				}
			}
			r.add("results", results);
		} else if (path.equals("user/flag")) {
			user(request);
			other(str(args, "flagUserId", ""));
			flags.add(args);
		} else if (path.equals("user/list-avatars")) {
			JsonArray avatars = new JsonArray();
			for (int i = 1; i <= 4; i++) {
				JsonObject o = new JsonObject();
				o.addProperty("id", String.valueOf(i));
				o.addProperty("imageUrl", getBaseUrl() + "images/avatar" + i + ".png");
				avatars.add(o);
			}
			r.add("avatars", avatars);
		} else if (path.equals("misc/get-client-strings")) {
			JsonObject strings = new JsonObject();
			for (Map.Entry<String, String> e : clientStrings.entrySet()) {
				strings.addProperty(e.getKey(), e.getValue());
			}
			JsonObject countryNames = new JsonObject();
			for (Map.Entry<String, String> e : countries.entrySet()) {
				countryNames.addProperty(e.getKey(), e.getValue());
			}
			r.add("strings", strings);
			r.add("countries", countryNames);
			r.addProperty("currentTime", String.valueOf(time));
		} else if (path.equals("misc/get-city")) {
			String prefix = str(args, "cityPrefix", "").toLowerCase();
			JsonArray cities = new JsonArray();
			for (String city : cities(str(args, "countryCode", ""))) {
				if (city.toLowerCase().startsWith(prefix)) {
					cities.add(city);
				}
			}
			r.add("cities", cities);
		} else if (path.startsWith("buddy/")) {
			buddies(path, user(request), args, r);
		} else if (path.startsWith("match/") || path.equals("multiplayer/connect") || path.equals("leaderboard/fetch")) {
			matches(path, user(request), args, r);
		} else if (path.startsWith("stream/")) {
			stream(path, user(request), args, request, r);
		} else if (path.startsWith("ads/")) {
			ads(path, user(request), args, r);
		} else if (!path.startsWith("log/")) {
			throw new Refusal(404, 0, null);
		}
		return r;
	}

	private void settings(JsonObject r, User user) {
		r.add("userDetails", details(user));
		JsonObject game = new JsonObject();
		game.addProperty("gameId", "1");
		game.addProperty("name", "Example Game");
		game.addProperty("storeUrl", "market://details?id=com.pelverix.example");
		JsonArray list = new JsonArray();
		for (Map.Entry<String, Integer> e : tournaments.entrySet()) {
			list.add(tournament(e.getKey(), e.getValue()));
		}
		game.add("tournaments", list);
		r.add("gameDetails", game);
		JsonObject screenshot = new JsonObject();
		screenshot.addProperty("quality", 0.8f);
		screenshot.addProperty("forceKHR", 0);
		screenshot.addProperty("format", 0);
		r.add("screenshot", screenshot);
		JsonObject avatar = new JsonObject();
		avatar.addProperty("quality", 0.8f);
		avatar.addProperty("format", 1);
		r.add("avatar", avatar);
		JsonObject tabler = new JsonObject();
		tabler.addProperty("tcpConnectionTimeout", 5f);
		tabler.addProperty("tcpReadTimeout", 10f);
		tabler.addProperty("tcpHeartbeatInterval", 2f);
		r.add("tabler", tabler);
		JsonObject screen = new JsonObject();
		JsonObject flag = new JsonObject();
		JsonArray options = new JsonArray();
		String[] reasons = { "Cheating", "Offensive name", "Offensive picture" };
		for (int i = 0; i < reasons.length; i++) {
			JsonObject o = new JsonObject();
			o.addProperty("key", String.valueOf(i));
			o.addProperty("text", reasons[i]);
			options.add(o);
		}
		flag.add("flagOptions", options);
		screen.add("flagOpponent", flag);
		JsonObject moments = new JsonObject();
		moments.addProperty("enabled", 1);
		moments.addProperty("maxScreenshots", 5);
		moments.addProperty("intervalBetweenScreenshots", 3);
		moments.addProperty("firstScreenshotTime", 1);
		moments.addProperty("signedInShowNFirstGames", 100);
		moments.addProperty("guestShowNFirstGames", 100);
		moments.addProperty("guestShowInEveryNthGame", 1);
		screen.add("inGameMoments", moments);
		JsonObject leaderboard = new JsonObject();
		leaderboard.addProperty("maxTopPlayers", 10);
		leaderboard.addProperty("maxSurroundingPlayers", 5);
		screen.add("leaderboard", leaderboard);
		JsonObject global = new JsonObject();
		global.addProperty("showXPIndicator", 1);
		global.addProperty("emailValidationPattern", "^[^@\\s]+@[^@\\s]+\\.[^@\\s]+$");
		// the client checks the e-mail typed at sign-up, sign-in and password reset against nameRule.pattern
		JsonObject nameRule = new JsonObject();
		nameRule.addProperty("pattern", "[^@\\s]+@[^@\\s]+\\.[^@\\s]+");
		screen.add("nameRule", nameRule);
		screen.add("global", global);
		r.add("screenSettings", screen);
	}

	/** A tournament as gameDetails.tournaments lists it. */
	private JsonObject tournament(String name, int id) {
		JsonObject o = new JsonObject();
		o.addProperty("id", id);
		o.addProperty("tournamentId", "T" + id);
		o.addProperty("name", name);
		o.addProperty("displayName", name);
		o.addProperty("protocolMode", 0);
		return o;
	}

	private void buddies(String path, User me, JsonObject args, JsonObject r) {
		String other = str(args, "buddyUserId", str(args, "queryUserId", me.id));
		if (path.equals("buddy/add")) {
			link(me.id, other(other).id);
			push(other(other), 1, buddyStatus(me.id, other) == 2 ? 201 : 200, me.name + (buddyStatus(me.id, other) == 2 ? " is now your buddy" : " wants to be your buddy"));
		} else if (path.equals("buddy/approve")) {
			if (!linked(other, me.id)) {
				throw new Refusal(400, 0, "There is no request to approve");
			}
			link(me.id, other);
			push(other(other), 1, 201, me.name + " is now your buddy");
		} else if (path.equals("buddy/remove")) {
			unlink(me.id, other);
			unlink(other, me.id);
		} else if (path.equals("buddy/list-buddies") || path.equals("buddy/list-buddies-user")) {
			String of = path.endsWith("user") ? other(other).id : me.id;
			JsonArray list = new JsonArray();
			for (User u : users.values()) {
				if (buddyStatus(of, u.id) == 2) {
					// approved: the buddy took up this user's request (theirs came after it)
					JsonObject buddy = details(u);
					buddy.addProperty("approved", requests.get(u.id).get(of) > requests.get(of).get(u.id));
					list.add(buddy);
				}
			}
			r.add("buddies", list);
		} else if (path.equals("buddy/list-incoming-requests") || path.equals("buddy/list-sent-requests")) {
			boolean incoming = path.contains("incoming");
			JsonArray list = new JsonArray();
			for (User u : users.values()) {
				String from = incoming ? u.id : me.id, to = incoming ? me.id : u.id;
				if (linked(from, to) && !linked(to, from)) {
					JsonObject o = new JsonObject();
					o.addProperty("openTimestamp", String.valueOf(requests.get(from).get(to)));
					o.add("userDetails", details(u));
					list.add(o);
				}
			}
			r.add("requests", list);
		} else {
			throw new Refusal(404, 0, null);
		}
	}

	/** 0 none, 1 a request stands (either way), 2 buddies. */
	private int buddyStatus(String a, String b) {
		return linked(a, b) && linked(b, a) ? 2 : linked(a, b) || linked(b, a) ? 1 : 0;
	}

	private boolean linked(String from, String to) {
		return requests.containsKey(from) && requests.get(from).containsKey(to);
	}

	private void link(String from, String to) {
		if (!requests.containsKey(from)) {
			requests.put(from, new HashMap<String, Long>());
		}
		if (!linked(from, to)) {
			// each request is stamped later than the one before, so two requests in one millisecond keep their order
			lastRequest = Math.max(System.currentTimeMillis(), lastRequest + 1);
			requests.get(from).put(to, lastRequest);
		}
	}

	private void unlink(String from, String to) {
		if (requests.containsKey(from)) {
			requests.get(from).remove(to);
		}
	}

	private void matches(String path, User me, JsonObject args, JsonObject r) {
		if (path.equals("match/create") || path.equals("match/random")) {
			int tournamentId = args.get("tournamentId").getAsInt();
			Match match = null;
			if (path.equals("match/random")) {
				for (Match m : matches) {
					if (m.tournamentId == tournamentId && m.scores.size() < 2 && !m.scores.containsKey(me.id)) {
						match = m;
					}
				}
			}
			if (match == null) {
				match = new Match(nextId++, tournamentId, me.id);
				matches.add(match);
			}
			match.scores.put(me.id, null);
			if (args.has("invitees")) {
				for (JsonElement invitee : args.getAsJsonArray("invitees")) {
					User u = other(invitee.getAsString());
					match.scores.put(u.id, null);
					push(u, 1, 100, me.name + " challenges you");
				}
			}
			r.addProperty("matchId", String.valueOf(match.id));
		} else if (path.equals("match/archive")) {
			match(args.get("matchId").getAsInt()).archivedBy.add(me.id);
		} else if (path.equals("match/fetch")) {
			JsonArray list = new JsonArray();
			for (Match m : matches) {
				if (m.scores.containsKey(me.id) && !m.archivedBy.contains(me.id)) {
					list.add(match(m));
				}
			}
			r.add("matches", list);
		} else if (path.equals("multiplayer/connect")) {
			if (tablerHost == null) {
				throw new Refusal(503, 0, "No tournament server is running");
			}
			JsonObject tabler = new JsonObject();
			tabler.addProperty("host", tablerHost);
			tabler.addProperty("port", tablerPort);
			r.add("tablerServer", tabler);
		} else if (path.equals("leaderboard/fetch")) {
			int tournamentId = args.has("tournamentId") ? args.get("tournamentId").getAsInt() : 0;
			final Map<String, Float> best = new HashMap<String, Float>();
			List<Match> games = new ArrayList<Match>(matches);
			games.addAll(quickPlays);
			for (Match m : games) {
				for (Map.Entry<String, Float> e : m.scores.entrySet()) {
					if (m.tournamentId == tournamentId && e.getValue() != null && (!best.containsKey(e.getKey()) || best.get(e.getKey()) < e.getValue())) {
						best.put(e.getKey(), e.getValue());
					}
				}
			}
			List<String> ranked = new ArrayList<String>(best.keySet());
			Collections.sort(ranked, new java.util.Comparator<String>() {
				@Override
				public int compare(String a, String b) {
					return Float.compare(best.get(b), best.get(a));
				}
			});
			JsonArray entries = new JsonArray();
			for (int i = 0; i < ranked.size() && i < (args.has("amount") ? args.get("amount").getAsInt() : 50); i++) {
				User u = users.get(ranked.get(i));
				JsonObject o = new JsonObject();
				o.addProperty("rank", i + 1);
				o.addProperty("userId", u.id);
				o.addProperty("name", u.name);
				o.addProperty("imageUrl", u.imageUrl);
				o.addProperty("score", best.get(u.id));
				entries.add(o);
			}
			r.add("entries", entries);
		} else {
			throw new Refusal(404, 0, null);
		}
	}

	/** Records a finished player's score, as the tabler stand-in reports it. */
	public synchronized void recordScore(int matchId, String userId, float score) {
		match(matchId).scores.put(userId, score);
	}

	/** Records a finished player's score of a quick-play game, as the tabler stand-in reports it. */
	public synchronized void recordQuickPlayScore(int tournamentId, String userId, float score) {
		Match game = new Match(nextId++, tournamentId, userId);
		game.scores.put(userId, score);
		quickPlays.add(game);
	}

	/** A match the first user created with the others, none of whom has played yet (a test's other player's challenge). */
	public synchronized int addMatch(int tournamentId, String... userIds) {
		Match match = new Match(nextId++, tournamentId, userIds[0]);
		for (String userId : userIds) {
			match.scores.put(other(userId).id, null);
		}
		matches.add(match);
		return match.id;
	}

	private Match match(int id) {
		for (Match m : matches) {
			if (m.id == id) {
				return m;
			}
		}
		throw new Refusal(404, 0, "No such match");
	}

	private JsonObject match(Match m) {
		JsonObject o = new JsonObject();
		o.addProperty("id", m.id);
		o.addProperty("tournamentId", String.valueOf(m.tournamentId));
		o.addProperty("creatorUserId", m.creatorUserId);
		boolean done = !m.scores.containsValue(null);
		o.addProperty("status", done ? 1 : 0);
		o.addProperty("timeCreated", String.valueOf(m.created));
		o.addProperty("expirationTime", String.valueOf(m.created + 86400));
		// the players ranked by score, those who have not played last, as the results screen numbers them
		List<Map.Entry<String, Float>> ranked = new ArrayList<Map.Entry<String, Float>>(m.scores.entrySet());
		Collections.sort(ranked, new java.util.Comparator<Map.Entry<String, Float>>() {
			@Override
			public int compare(Map.Entry<String, Float> a, Map.Entry<String, Float> b) {
				return Float.compare(b.getValue() == null ? Float.NEGATIVE_INFINITY : b.getValue(), a.getValue() == null ? Float.NEGATIVE_INFINITY : a.getValue());
			}
		});
		JsonArray list = new JsonArray();
		for (Map.Entry<String, Float> e : ranked) {
			User u = users.get(e.getKey());
			JsonObject p = new JsonObject();
			p.addProperty("userId", u.id);
			p.addProperty("name", u.name);
			p.addProperty("imageUrl", u.imageUrl);
			p.addProperty("countryCode", u.countryCode);
			p.addProperty("status", e.getValue() == null ? 0 : 1);
			p.addProperty("playTime", e.getValue() == null ? null : String.valueOf(e.getValue()));
			p.addProperty("finalScore", e.getValue());
			list.add(p);
		}
		o.add("users", list);
		return o;
	}

	private void stream(String path, User me, JsonObject args, JsonObject request, JsonObject r) {
		if (path.equals("stream/post/add")) {
			String image = request.has("file:screenshot") ? keep(request, "file:screenshot", "post" + nextId + ".png") : null;
			posts.add(0, new Post("P" + (nextId++), me.id, str(args, "text", null), image));
		} else if (path.equals("stream/post/like")) {
			Post post = post(str(args, "postId", ""));
			post.likedBy.remove(me.id);
			if (args.has("isLiked") && args.get("isLiked").getAsInt() == 1) {
				post.likedBy.add(me.id);
			}
			r.addProperty("isLiked", post.likedBy.contains(me.id) ? 1 : 0);
			r.addProperty("likesCount", post.likedBy.size());
		} else if (path.equals("stream/post/get")) {
			r.add("post", post(post(str(args, "postId", "")), me));
		} else {
			String of = path.equals("stream/me") ? me.id : path.equals("stream/user") ? other(str(args, "queryUserId", "")).id : null;
			// position is "<newest>-<oldest>" post number the client holds; section 0 PRESENT, 1 FUTURE (newer), 2 PAST (older, 10 a page);
			// with no position yet, any section gets the newest page
			int section = args.has("section") && args.has("position") ? args.get("section").getAsInt() : 0;
			String[] position = str(args, "position", "0-" + Integer.MAX_VALUE).split("-");
			int newest = section == 0 ? 0 : Integer.parseInt(position[0]), oldest = section == 0 ? Integer.MAX_VALUE : Integer.parseInt(position[1]);
			JsonArray list = new JsonArray();
			for (Post p : posts) {
				int n = Integer.parseInt(p.id.substring(1));
				if ((of == null || of.equals(p.userId)) && (section == 1 ? n > newest : n < oldest && list.size() < 10)) {
					list.add(post(p, me));
					newest = section == 2 ? newest : Math.max(newest, n);
					oldest = section == 1 ? oldest : Math.min(oldest, n);
				}
			}
			r.add("posts", list);
			JsonObject settings = new JsonObject();
			settings.addProperty("autoRefreshInterval", 60);
			r.add("settings", settings);
			r.addProperty("position", newest + "-" + oldest);
		}
	}

	private Post post(String id) {
		for (Post p : posts) {
			if (p.id.equals(id)) {
				return p;
			}
		}
		throw new Refusal(404, 0, "No such post");
	}

	private JsonObject post(Post p, User me) {
		User poster = users.get(p.userId);
		JsonObject o = new JsonObject();
		o.addProperty("type", 0);
		o.addProperty("id", p.id);
		o.addProperty("userId", p.userId);
		o.addProperty("gameId", "1");
		o.addProperty("creationTimestamp", String.valueOf(p.created));
		o.addProperty("likesCount", p.likedBy.size());
		o.addProperty("isLiked", p.likedBy.contains(me.id) ? 1 : 0);
		o.addProperty("text", p.text);
		o.addProperty("imageUrl", p.imageUrl);
		o.addProperty("title", poster.name);
		o.addProperty("titleImageUrl", poster.imageUrl);
		o.addProperty("userName", poster.name);
		o.addProperty("userImageUrl", poster.imageUrl);
		o.addProperty("gameName", "Example Game");
		// a tap on the text opens the post (4), on the picture the picture (1); the footer button shares (3)
		o.add("textActions", actions(4, null));
		o.add("imageActions", p.imageUrl == null ? new JsonArray() : actions(1, null));
		o.add("buttonActions", actions(3, "Share"));
		return o;
	}

	private static JsonArray actions(int type, String text) {
		JsonObject action = new JsonObject();
		action.addProperty("type", type);
		action.addProperty("text", text);
		JsonArray list = new JsonArray();
		list.add(action);
		return list;
	}

	/** ads/native/fetch {ads}, ads/profile/fetch {challenges, installedGames}, ads/view, ads/get-install-details {primaryUri, fallbackUri}. */
	private void ads(String path, User me, JsonObject args, JsonObject r) {
		if (path.equals("ads/native/fetch")) {
			JsonArray ads = new JsonArray();
			for (String gameId : games.keySet()) {
				if (!gameId.equals("1")) {
					ads.add(ad(3, gameId, 0, "Install"));
				}
			}
			r.add("ads", ads);
		} else if (path.equals("ads/profile/fetch")) {
			// the queried user's games are those they played (every match here is the example game's); the rest are offered
			String of = other(str(args, "queryUserId", "")).id;
			boolean played = false;
			for (Match m : matches) {
				played |= m.scores.containsKey(of);
			}
			JsonArray installed = new JsonArray(), challenges = new JsonArray();
			for (String gameId : games.keySet()) {
				if (gameId.equals("1") && played) {
					installed.add(ad(2, gameId, 2, "Challenge"));
				} else {
					challenges.add(ad(2, gameId, 0, "Install"));
				}
			}
			r.add("challenges", challenges);
			r.add("installedGames", installed);
		} else if (path.equals("ads/view")) {
			for (JsonElement ad : args.getAsJsonArray("ads")) {
				if (!games.containsKey(str(ad.getAsJsonObject(), "objectId", ""))) {
					throw new Refusal(400, 0, "No such ad");
				}
			}
		} else if (path.equals("ads/get-install-details")) {
			String[] game = games.get(str(args, "objectId", ""));
			if (game == null) {
				throw new Refusal(404, 0, "No such ad");
			}
			r.addProperty("primaryUri", "market://details?id=" + game[1]);
			r.addProperty("fallbackUri", getBaseUrl() + "store/" + game[1]);
		} else {
			throw new Refusal(404, 0, null);
		}
	}

	private JsonObject ad(int objectType, String gameId, int actionType, String button) {
		JsonObject o = new JsonObject();
		o.addProperty("objectType", objectType);
		o.addProperty("objectId", gameId);
		o.addProperty("gameId", gameId);
		o.addProperty("gameName", games.get(gameId)[0]);
		o.addProperty("title", games.get(gameId)[0]);
		o.addProperty("text", "Play " + games.get(gameId)[0]);
		o.addProperty("imageUrl", getBaseUrl() + "images/game" + gameId + ".png");
		JsonArray actions = new JsonArray();
		JsonObject action = new JsonObject();
		action.addProperty("type", actionType);
		action.addProperty("text", button);
		actions.add(action);
		o.add("buttonActions", actions);
		return o;
	}

	/** Long-poll of the push service: v3/user/fetch waits a little for messages of the session's user; v3/game/fetch (game-wide messages) has none here. */
	private JsonObject poll(JsonObject request, boolean userMessages) throws IOException {
		User user;
		synchronized (this) {
			user = user(request);
		}
		JsonObject reply = new JsonObject();
		JsonArray list = new JsonArray();
		synchronized (user) {
			JsonObject args = request.has("arguments") ? request.getAsJsonObject("arguments") : new JsonObject();
			// each queued message carries the ack of its push; those the client acknowledged are dropped
			int acked = args.has("messageAck") ? args.get("messageAck").getAsInt() : 0;
			for (java.util.Iterator<JsonObject> i = user.messages.iterator(); i.hasNext();) {
				if (i.next().get("ack").getAsInt() <= acked) {
					i.remove();
				}
			}
			if (!userMessages || user.messages.isEmpty()) {
				try {
					user.wait(2000);
				} catch (InterruptedException e) {
					Thread.currentThread().interrupt();
				}
			}
			for (JsonObject m : userMessages ? user.messages : new ArrayList<JsonObject>()) {
				JsonObject out = new JsonObject();
				out.add("payload", m.get("payload"));
				list.add(out);
			}
			reply.addProperty("ack", userMessages ? user.ack : acked);
		}
		reply.add("messages", list);
		return reply;
	}

	private void push(User to, int type, int messageType, String text) {
		JsonObject badge = new JsonObject();
		badge.addProperty("type", 0);
		badge.addProperty("badgeType", messageType >= 200 ? 1 : 0);
		JsonObject payload = new JsonObject();
		payload.addProperty("type", type);
		JsonObject push = new JsonObject();
		push.addProperty("messageType", messageType);
		push.addProperty("message", text);
		payload.add("push", push);
		synchronized (to) {
			to.ack++;
			for (JsonObject message : new JsonObject[] { badge, payload }) {
				JsonObject m = new JsonObject();
				m.add("payload", message);
				m.addProperty("ack", to.ack);
				to.messages.add(m);
			}
			to.notifyAll();
		}
	}

	private User newUser(String name) {
		User user = new User("U" + (nextId++), name);
		// a new user starts with one of the avatars, in turn
		user.imageUrl = getBaseUrl() + "images/avatar" + (users.size() % 4 + 1) + ".png";
		users.put(user.id, user);
		return user;
	}

	private void signIn(JsonObject r, User user) {
		String token = UUID.randomUUID().toString();
		sessions.put(token, user.id);
		r.addProperty("userId", user.id);
		r.addProperty("sessionToken", token);
	}

	/** The session's user; an unknown session is refused with 401. */
	private User user(JsonObject request) {
		JsonObject session = request.has("session") && request.get("session").isJsonObject() ? request.getAsJsonObject("session") : new JsonObject();
		String userId = sessions.get(str(session, "sessionToken", ""));
		if (userId == null || !userId.equals(str(session, "userId", ""))) {
			throw new Refusal(401, 0, null);
		}
		return users.get(userId);
	}

	private User other(String id) {
		User user = users.get(id);
		if (user == null) {
			throw new Refusal(404, 0, "No such user");
		}
		return user;
	}

	private User byEmail(String email) {
		for (User u : users.values()) {
			if (email.equalsIgnoreCase(u.email)) {
				return u;
			}
		}
		return null;
	}

	private JsonObject details(User u) {
		JsonObject o = new JsonObject();
		o.addProperty("userId", u.id);
		o.addProperty("name", u.name);
		o.addProperty("motto", u.motto);
		o.addProperty("birthday", u.birthday);
		o.addProperty("gender", u.gender);
		o.addProperty("city", u.city);
		o.addProperty("countryCode", u.countryCode);
		o.addProperty("imageUrl", u.imageUrl);
		o.addProperty("searchCode", u.id);
		o.addProperty("rank", String.valueOf(1 + new ArrayList<String>(users.keySet()).indexOf(u.id)));
		o.addProperty("level", 1);
		o.addProperty("gameExperience", 0);
		o.addProperty("totalExperience", 0);
		int buddies = 0;
		for (String other : users.keySet()) {
			buddies += buddyStatus(u.id, other) == 2 ? 1 : 0;
		}
		o.addProperty("buddiesCount", buddies);
		o.addProperty("registered", u.email != null || u.facebookToken != null ? 1 : 0);
		return o;
	}

	private static List<String> cities(String countryCode) {
		if ("FR".equals(countryCode)) {
			return java.util.Arrays.asList("Paris", "Lyon", "Marseille", "Lille");
		} else if ("GB".equals(countryCode)) {
			return java.util.Arrays.asList("London", "Leeds", "Liverpool", "Manchester");
		} else if ("US".equals(countryCode)) {
			return java.util.Arrays.asList("New York", "Newark", "Boston", "Chicago");
		}
		return Collections.emptyList();
	}

	/** Keeps the bytes of an uploaded file and returns the address that serves them. */
	private String keep(JsonObject request, String part, String name) {
		images.put(name, request.get(part).getAsString().getBytes(LATIN1));
		return getBaseUrl() + "images/" + name;
	}

	/** An uploaded picture, or for an avatar or a game icon a placeholder: one solid shape (a disc, a square) in its id's colour. */
	private synchronized byte[] image(String name) throws IOException {
		Matcher m = Pattern.compile("(avatar|game)(\\d+)\\.png").matcher(name);
		if (images.containsKey(name) || !m.matches()) {
			return images.get(name);
		}
		int[] colours = { 0xFFE53935, 0xFF43A047, 0xFFFDD835, 0xFF8E24AA, 0xFFFB8C00, 0xFF4FC3F7 };
		int colour = colours[Integer.parseInt(m.group(2)) % colours.length];
		BufferedImage picture = new BufferedImage(64, 64, BufferedImage.TYPE_INT_ARGB);
		for (int x = 0; x < 64; x++) {
			for (int y = 0; y < 64; y++) {
				boolean inside = m.group(1).equals("game") || (x - 31.5) * (x - 31.5) + (y - 31.5) * (y - 31.5) <= 32 * 32;
				picture.setRGB(x, y, inside ? colour : 0);
			}
		}
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		ImageIO.write(picture, "png", out);
		return out.toByteArray();
	}

	private static String str(JsonObject o, String key, String fallback) {
		return o.has(key) && !o.get(key).isJsonNull() ? o.get(key).getAsString() : fallback;
	}

	private static JsonObject parse(byte[] body) {
		if (body.length == 0) {
			return new JsonObject();
		}
		return new JsonParser().parse(new String(body, UTF8)).getAsJsonObject();
	}

	/** multipart/form-data: the JSON payload in a text part; a file part's bytes are kept as "file:<name>", ISO-8859-1 text. */
	private static JsonObject multipart(byte[] body, String type) {
		String boundary = "--" + type.substring(type.indexOf("boundary=") + 9).split(";")[0].replace("\"", "");
		String text = new String(body, Charset.forName("ISO-8859-1"));
		JsonObject payload = new JsonObject();
		Map<String, String> files = new LinkedHashMap<String, String>();
		for (String part : text.split(java.util.regex.Pattern.quote(boundary))) {
			int split = part.indexOf("\r\n\r\n");
			if (split < 0) {
				continue;
			}
			String headers = part.substring(0, split);
			String content = part.substring(split + 4).replaceAll("\r\n\\z", "");
			int name = headers.indexOf("name=\"");
			String partName = name < 0 ? "" : headers.substring(name + 6, headers.indexOf('"', name + 6));
			if (headers.contains("filename=")) {
				files.put(partName, content);
			} else if (content.trim().startsWith("{")) {
				payload = parse(content.getBytes(Charset.forName("ISO-8859-1")));
			} else {
				if (!payload.has("arguments")) {
					payload.add("arguments", new JsonObject());
				}
				payload.getAsJsonObject("arguments").addProperty(partName, new String(content.getBytes(Charset.forName("ISO-8859-1")), UTF8));
			}
		}
		for (Map.Entry<String, String> file : files.entrySet()) {
			payload.addProperty("file:" + file.getKey(), file.getValue());
		}
		return payload;
	}

	private static byte[] readAll(InputStream in) throws IOException {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		byte[] buffer = new byte[8192];
		for (int n; (n = in.read(buffer)) > 0;) {
			out.write(buffer, 0, n);
		}
		return out.toByteArray();
	}
}
