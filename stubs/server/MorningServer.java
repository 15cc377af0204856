package server;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.alibaba.fastjson.parser.Feature;
import com.alibaba.fastjson.serializer.SerializerFeature;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.BindException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.time.Instant;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Stands in for the app's server, http://api.alarm-server.example:8088/morning (HttpManageYQS).
 * Listens on port 8088 of the address the host name has in the JVM hosts file (stubs/server/hosts,
 * 127.0.0.1, given with -Djdk.net.hosts.file).
 *
 * Each param is a URL-encoded path segment, in order ("+" is a space):
 *   logStatics/userStatics/{userid}/{appversion}/{phoneversion}/{phonetype}/{areaid}  stores a usage report
 *   logStatics/themeStatics/{themename}                                              counts a theme pick
 *   list/{currentpage}                                                               a page of rings
 *   download/{ringid}                                                                counts a ring download
 *   clockcall/getClockCallList/{currentpage}/{userid}                                a page of reminders, iscalled per user
 *   clockcall/saveOrDeleteIsCall/{callid}/{userid}/{optype}                          lists joined by ", ": 0 adds, 1 removes
 *   files/{name}                                                                     the rings' sounds and the images
 * Answers: {"status":"0","msg":"ok","data":{...}}; a bad request gets status "1" and the reason in msg.
 *
 * Its seed data lies beside it (rings.json, reminders.json, files/), found at stubs/server under the
 * working directory (the project root). What changes (users' added reminders, download and theme
 * counts, usage reports) is kept in state.json of the data directory given at start.
 */
public class MorningServer {
	static final String BASE = "http://api.alarm-server.example:8088/morning";
	static final String HOST = "api.alarm-server.example";
	static final int PORT = 8088;
	static final int PAGE_SIZE = 6;
	static final File HOME = new File("stubs/server");
	/** System properties are shared by every class loader of the JVM: this one names the running server's data dir. */
	static final String DATA_DIR_PROPERTY = "morning.server.dataDir";
	static final Map<String, Integer> PARAMS = new LinkedHashMap<String, Integer>();
	static {
		PARAMS.put("logStatics/userStatics", 5);
		PARAMS.put("logStatics/themeStatics", 1);
		PARAMS.put("list", 1);
		PARAMS.put("download", 1);
		PARAMS.put("clockcall/getClockCallList", 2);
		PARAMS.put("clockcall/saveOrDeleteIsCall", 3);
	}

	private final File stateFile;
	private final JSONArray rings;
	private final JSONArray reminders;

	private MorningServer(File dataDir) throws IOException {
		stateFile = new File(dataDir, "state.json");
		rings = (JSONArray) JSON.parse(read(new File(HOME, "rings.json")), Feature.OrderedField);
		reminders = (JSONArray) JSON.parse(read(new File(HOME, "reminders.json")), Feature.OrderedField);
	}

	/** args: the data directory (default target/server-data). Runs until the process is stopped. */
	public static void main(String[] args) throws IOException {
		start(new File(args.length > 0 ? args[0] : "target/server-data"));
	}

	/**
	 * Starts the server with its state in dataDir, created empty when dataDir has none (an existing
	 * state is kept). Idempotent within the JVM: tests run in several Robolectric sandboxes, each with
	 * its own class loader and so its own copy of this class, in one JVM. The first start marks the
	 * JVM (a system property) and every later start returns at once, the first server going on
	 * serving with the first data dir. A port already bound elsewhere (say by the start command's
	 * server) is reported and left to that server; the test then talks to it.
	 */
	public static synchronized void start(File dataDir) throws IOException {
		if (System.getProperty(DATA_DIR_PROPERTY) != null) {
			return;
		}
		dataDir.mkdirs();
		MorningServer server = new MorningServer(dataDir);
		if (!server.stateFile.exists()) {
			reset(dataDir);
		}
		HttpServer http;
		try {
			http = HttpServer.create(new InetSocketAddress(InetAddress.getByName(HOST), PORT), 0);
		} catch (BindException e) {
			System.err.println("MorningServer: port " + PORT + " is in use, the server there answers");
			return;
		}
		http.createContext("/morning/", server::handle);
		http.start();
		System.setProperty(DATA_DIR_PROPERTY, dataDir.getAbsolutePath());
		System.out.println("MorningServer: " + BASE + " on " + InetAddress.getByName(HOST).getHostAddress() + ":" + PORT + ", data in " + dataDir);
	}

	/** Empties the state of the server this JVM runs (whichever sandbox started it): no added reminders, counts or reports. */
	public static void reset() throws IOException {
		String dir = System.getProperty(DATA_DIR_PROPERTY);
		if (dir != null) {
			reset(new File(dir));
		}
	}

	static void reset(File dataDir) throws IOException {
		JSONObject state = new JSONObject(true);
		state.put("called", new JSONObject(true)); // userid -> ids of the reminders the user added
		state.put("downloads", new JSONObject(true)); // ring id -> downloads
		state.put("themes", new JSONObject(true)); // theme name -> picks
		state.put("reports", new JSONArray()); // usage reports
		write(new File(dataDir, "state.json"), state);
	}

	private void handle(HttpExchange exchange) throws IOException {
		List<String> segments = new ArrayList<String>();
		for (String s : exchange.getRequestURI().getRawPath().substring("/morning/".length()).split("/", -1)) {
			segments.add(URLDecoder.decode(s, "UTF-8"));
		}
		if (segments.size() == 2 && segments.get(0).equals("files")) {
			File file = new File(HOME, "files/" + segments.get(1));
			if (!segments.get(1).contains("/") && !segments.get(1).startsWith(".") && file.isFile()) {
				exchange.getResponseHeaders().set("Content-Type", file.getName().endsWith(".png") ? "image/png" : "audio/wav");
				send(exchange, 200, Files.readAllBytes(file.toPath()));
			} else {
				send(exchange, 404, "not found".getBytes(StandardCharsets.UTF_8));
			}
			return;
		}
		JSONObject answer;
		synchronized (MorningServer.class) {
			answer = answer(segments);
		}
		exchange.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
		// BrowserCompatible escapes non-ASCII characters, so the app's default-charset decoding reads it right.
		send(exchange, 200, JSON.toJSONString(answer, SerializerFeature.BrowserCompatible).getBytes(StandardCharsets.UTF_8));
	}

	private JSONObject answer(List<String> segments) throws IOException {
		String name = segments.get(0);
		int nameLength = name.equals("logStatics") || name.equals("clockcall") ? 2 : 1;
		if (segments.size() < nameLength) {
			return error("unknown path: " + name);
		}
		if (nameLength == 2) {
			name += "/" + segments.get(1);
		}
		List<String> p = segments.subList(nameLength, segments.size());
		Integer expected = PARAMS.get(name);
		if (expected == null) {
			return error("unknown path: " + name);
		}
		if (p.size() != expected) {
			return error(name + " takes " + expected + " params, got " + p.size());
		}
		JSONObject state = JSON.parseObject(read(stateFile), Feature.OrderedField);
		JSONObject data = new JSONObject(true);
		if (name.equals("logStatics/userStatics")) {
			JSONObject report = new JSONObject(true);
			String[] keys = {"userid", "appversion", "phoneversion", "phonetype", "areaid"};
			for (int i = 0; i < keys.length; i++) {
				report.put(keys[i], p.get(i));
			}
			report.put("time", Instant.now().toString());
			state.getJSONArray("reports").add(report);
			data.put("reports", state.getJSONArray("reports").size());
		} else if (name.equals("logStatics/themeStatics")) {
			data.put("themename", p.get(0));
			data.put("count", increment(state.getJSONObject("themes"), p.get(0)));
		} else if (name.equals("list")) {
			List<JSONObject> list = new ArrayList<JSONObject>();
			for (int i = 0; i < rings.size(); i++) {
				JSONObject ring = withUrls(rings.getJSONObject(i));
				ring.put("downloads", state.getJSONObject("downloads").getIntValue(ring.getString("id")));
				list.add(ring);
			}
			return page(p.get(0), list);
		} else if (name.equals("download")) {
			JSONObject ring = find(rings, p.get(0));
			if (ring == null) {
				return error("unknown ring: " + p.get(0));
			}
			data.put("ringid", ring.getIntValue("id"));
			data.put("downloads", increment(state.getJSONObject("downloads"), p.get(0)));
		} else if (name.equals("clockcall/getClockCallList")) {
			JSONArray called = state.getJSONObject("called").getJSONArray(p.get(1));
			List<JSONObject> list = new ArrayList<JSONObject>();
			for (int i = 0; i < reminders.size(); i++) {
				JSONObject reminder = withUrls(reminders.getJSONObject(i));
				reminder.put("userid", p.get(1));
				reminder.put("iscalled", called != null && called.contains(reminder.getString("id")) ? "1" : "0");
				list.add(reminder);
			}
			return page(p.get(0), list);
		} else {
			List<String> callids = split(p.get(0));
			List<String> optypes = split(p.get(2));
			if (callids.size() != optypes.size()) {
				return error(callids.size() + " callids but " + optypes.size() + " optypes");
			}
			for (int i = 0; i < callids.size(); i++) {
				if (find(reminders, callids.get(i)) == null) {
					return error("unknown reminder: " + callids.get(i));
				}
				if (!optypes.get(i).equals("0") && !optypes.get(i).equals("1")) {
					return error("optype must be 0 or 1: " + optypes.get(i));
				}
			}
			JSONArray called = state.getJSONObject("called").getJSONArray(p.get(1));
			if (called == null) {
				called = new JSONArray();
				state.getJSONObject("called").put(p.get(1), called);
			}
			for (int i = 0; i < callids.size(); i++) {
				called.remove(callids.get(i));
				if (optypes.get(i).equals("0")) {
					called.add(callids.get(i));
				}
			}
			data.put("userid", p.get(1));
			data.put("called", called);
		}
		write(stateFile, state);
		return ok(data);
	}

	/** The page of items numbered currentpage (from 1), PAGE_SIZE to a page. */
	private static JSONObject page(String currentpage, List<JSONObject> items) {
		int total = (items.size() + PAGE_SIZE - 1) / PAGE_SIZE;
		int page;
		try {
			page = Integer.parseInt(currentpage);
		} catch (NumberFormatException e) {
			page = 0;
		}
		if (page < 1 || page > total) {
			return error("no page " + currentpage + ", pages are 1 to " + total);
		}
		JSONObject data = new JSONObject(true);
		data.put("totalpage", total);
		data.put("currentpage", page);
		data.put("list", new JSONArray(new ArrayList<Object>(items.subList((page - 1) * PAGE_SIZE, Math.min(page * PAGE_SIZE, items.size())))));
		return ok(data);
	}

	/** A copy of a seed item whose relative imgpath and ringpath point at this server. */
	private static JSONObject withUrls(JSONObject item) {
		JSONObject copy = new JSONObject(new LinkedHashMap<String, Object>(item));
		for (String key : new String[] {"imgpath", "ringpath"}) {
			if (copy.containsKey(key)) {
				copy.put(key, BASE + "/" + copy.getString(key));
			}
		}
		return copy;
	}

	private static JSONObject find(JSONArray items, String id) {
		for (int i = 0; i < items.size(); i++) {
			if (items.getJSONObject(i).getString("id").equals(id)) {
				return items.getJSONObject(i);
			}
		}
		return null;
	}

	private static int increment(JSONObject counts, String key) {
		int n = counts.getIntValue(key) + 1;
		counts.put(key, n);
		return n;
	}

	/** "101, 105" gives [101, 105]; an empty value gives no items. */
	private static List<String> split(String list) {
		List<String> items = new ArrayList<String>();
		if (!list.trim().isEmpty()) {
			for (String s : list.split(",")) {
				items.add(s.trim());
			}
		}
		return items;
	}

	private static JSONObject ok(JSONObject data) {
		JSONObject answer = new JSONObject(true);
		answer.put("status", "0");
		answer.put("msg", "ok");
		answer.put("data", data);
		return answer;
	}

	private static JSONObject error(String msg) {
		JSONObject answer = new JSONObject(true);
		answer.put("status", "1");
		answer.put("msg", msg);
		return answer;
	}

	private static void send(HttpExchange exchange, int code, byte[] body) throws IOException {
		exchange.sendResponseHeaders(code, body.length);
		OutputStream out = exchange.getResponseBody();
		out.write(body);
		out.close();
	}

	private static String read(File file) throws IOException {
		return new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8);
	}

	private static void write(File file, JSONObject json) throws IOException {
		Files.write(file.toPath(), JSON.toJSONString(json, SerializerFeature.PrettyFormat).getBytes(StandardCharsets.UTF_8));
	}
}
