package standin;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.Base64;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.regex.Pattern;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Part of the stand-in program: the webkit rendering service and the live-clipping service.
 * "Rendering" a task fetches its url: servetype 1 writes json/{date}/{resourceId}-{taskId}.json
 * ({"url","html"}) and gives back its local path, servetype 2 saves html/{date}/... and gives
 * back its http URL. A page that can't be fetched gives a finished task with a message and no
 * result. Rendering is done before the send is answered.
 */
class Renderer {
	private static Log log = LogFactory.getLog(Renderer.class);

	private static final int SERVETYPE_JSON = 1;

	private static final int SERVETYPE_HTML = 2;

	// the old path's key is "yyyy-MM-dd/hash"
	private static final Pattern KEY = Pattern.compile("[A-Za-z0-9._-]+([/\\\\][A-Za-z0-9._-]+)*");

	private final StandInServer server;

	/** task id -> task, in the order they were sent */
	private final Map<String, RenderTask> tasks = new LinkedHashMap<String, RenderTask>();

	/** orders of the old path that are rendered and not yet listed */
	private final List<JSONObject> achieved = new ArrayList<JSONObject>();

	Renderer(StandInServer server) {
		this.server = server;
	}

	static class RenderTask {
		String id;

		String clientId;

		String resourceId;

		String url;

		String json = "";

		String html = "";

		String message = "";

		long leaseUntil;

		JSONObject toJson() {
			return new JSONObject().put("id", id).put("clientId", clientId).put("resourceId", resourceId).put("url", url)
					.put("json", json).put("html", html).put("message", message);
		}
	}

	// ---------------------------------------------------------------- /webkit/

	HttpHandler webkitHandler() {
		return new HttpHandler() {
			public void handle(HttpExchange ex) throws IOException {
				String path = ex.getRequestURI().getPath().substring("/webkit/".length());
				String method = ex.getRequestMethod();
				if ("POST".equals(method) && "tasks".equals(path)) {
					sendTask(ex);
				} else if ("GET".equals(method) && "tasks/finished".equals(path)) {
					queryFinished(ex);
				} else if ("DELETE".equals(method) && path.startsWith("tasks/")) {
					String id = path.substring("tasks/".length());
					RenderTask t;
					synchronized (tasks) {
						t = tasks.remove(id);
					}
					StandInServer.sendJson(ex, t != null ? 200 : 404, new JSONObject().put("id", id).put("deleted", t != null));
				} else {
					StandInServer.sendJson(ex, 404, new JSONObject().put("error", method + " " + path));
				}
			}
		};
	}

	private void sendTask(HttpExchange ex) throws IOException {
		JSONObject req;
		try {
			req = new JSONObject(new String(StandInServer.readAll(ex.getRequestBody()), StandardCharsets.UTF_8));
		} catch (Exception e) {
			StandInServer.sendJson(ex, 400, new JSONObject().put("error", "invalid JSON: " + e.getMessage()));
			return;
		}
		RenderTask t = new RenderTask();
		t.id = UUID.randomUUID().toString();
		t.clientId = req.optString("clientId");
		t.resourceId = req.optString("resourceId");
		t.url = req.optString("url");
		JSONObject option = req.optJSONObject("option");
		int servetype = option != null ? option.optInt("servetype") : 0;
		if (t.url.length() == 0) {
			StandInServer.sendJson(ex, 400, new JSONObject().put("error", "url is missing"));
			return;
		}
		render(t, servetype);
		synchronized (tasks) {
			tasks.put(t.id, t);
		}
		log.info("task " + t.id + " resourceId " + t.resourceId + " servetype " + servetype + " -> json=" + t.json
				+ " html=" + t.html + " message=" + t.message);
		StandInServer.sendJson(ex, 200, new JSONObject().put("id", t.id));
	}

	private void render(RenderTask t, int servetype) {
		String name = safeName(t.resourceId) + "-" + t.id;
		if (servetype != SERVETYPE_JSON && servetype != SERVETYPE_HTML) {
			t.message = "unsupported servetype " + servetype;
			return;
		}
		StandInServer.Page page = StandInServer.fetch(t.url);
		if (page.doc == null) {
			t.message = page.error;
			return;
		}
		try {
			if (servetype == SERVETYPE_JSON) {
				File f = new File(server.getFolder(), "json/" + StandInServer.today() + "/" + name + ".json");
				writeRenderedJson(page, f);
				t.json = f.getAbsolutePath();
			} else {
				File f = new File(server.getFolder(), "html/" + StandInServer.today() + "/" + name + ".html");
				StandInServer.saveHtml(page.doc, f);
				t.html = server.urlOf(f);
			}
		} catch (IOException e) {
			t.message = "cannot write result: " + e.getMessage();
		}
	}

	/** The rendered JSON file: {"url": final url, "html": the page}, read by the algorithm server. */
	static void writeRenderedJson(StandInServer.Page page, File f) throws IOException {
		JSONObject o = new JSONObject().put("url", page.url).put("html", page.doc.outerHtml());
		StandInServer.writeFile(f, o.toString().getBytes(StandardCharsets.UTF_8));
	}

	private void queryFinished(HttpExchange ex) throws IOException {
		Map<String, String> p = StandInServer.params(ex);
		String clientId = p.get("clientId");
		int count = parseInt(p.get("count"), 20);
		int lease = parseInt(p.get("lease"), 0);
		long now = System.currentTimeMillis();
		JSONArray results = new JSONArray();
		synchronized (tasks) {
			for (RenderTask t : tasks.values()) {
				if (results.length() >= count) {
					break;
				}
				if ((clientId == null || clientId.length() == 0 || clientId.equals(t.clientId)) && t.leaseUntil <= now) {
					t.leaseUntil = now + lease * 1000L;
					results.put(t.toJson());
				}
			}
		}
		StandInServer.sendJson(ex, 200, new JSONObject().put("results", results));
	}

	// ---------------------------------------------------------------- /wk/ (old REST path)

	HttpHandler oldRestHandler() {
		return new HttpHandler() {
			public void handle(HttpExchange ex) throws IOException {
				String path = ex.getRequestURI().getPath().substring("/wk/".length());
				if ("POST".equals(ex.getRequestMethod()) && "CreateList".equals(path)) {
					createList(ex);
				} else if ("GET".equals(ex.getRequestMethod()) && "GetList/Achieved".equals(path)) {
					JSONArray list;
					synchronized (achieved) {
						list = new JSONArray(achieved);
						achieved.clear();
					}
					JSONObject resp = new JSONObject().put("orderBackgroundService.getAchievedOrderListResponse",
							new JSONObject().put("orderList", list));
					StandInServer.sendJson(ex, 200, resp);
				} else {
					StandInServer.sendJson(ex, 404, new JSONObject().put("error", ex.getRequestMethod() + " " + path));
				}
			}
		};
	}

	/**
	 * {"send":{"orders":[{id, orderString, priority, pageNo, url}]}}; orderString is Base64 of
	 * the header "WEBKIT", the byte length and [{"data":[{"url"}],"service","type","key"}]. The
	 * JSON is written to json/{key}.json and the order is listed as achieved with
	 * result {"content":"<its local path>"} (blank when the page can't be fetched).
	 */
	private void createList(HttpExchange ex) throws IOException {
		JSONArray orders;
		try {
			JSONObject req = new JSONObject(new String(StandInServer.readAll(ex.getRequestBody()), StandardCharsets.UTF_8));
			orders = req.getJSONObject("send").getJSONArray("orders");
		} catch (Exception e) {
			StandInServer.sendJson(ex, 400, new JSONObject().put("error", "invalid request: " + e.getMessage()));
			return;
		}
		int done = 0;
		for (int i = 0; i < orders.length(); i++) {
			JSONObject order = orders.getJSONObject(i);
			String url = order.optString("url");
			String key = null;
			try {
				JSONObject msg = parseOrderString(order.getString("orderString"));
				key = msg.optString("key", null);
				JSONArray data = msg.optJSONArray("data");
				if (data != null && data.length() > 0 && data.getJSONObject(0).optString("url").length() > 0) {
					url = data.getJSONObject(0).getString("url");
				}
			} catch (Exception e) {
				log.error("order " + order.opt("id") + ": bad orderString: " + e.getMessage());
			}
			if (key == null || !KEY.matcher(key).matches() || key.contains("..")) {
				key = StandInServer.today() + "/" + order.opt("id") + "-" + UUID.randomUUID();
			}
			String content = "";
			StandInServer.Page page = StandInServer.fetch(url);
			if (page.doc != null) {
				File f = new File(server.getFolder(), "json/" + key.replace('\\', '/') + ".json");
				writeRenderedJson(page, f);
				content = f.getAbsolutePath();
			} else {
				log.error("order " + order.opt("id") + ": " + page.error);
			}
			JSONObject a = new JSONObject().put("id", order.getLong("id"))
					.put("result", "{\"content\":\"" + content + "\"}").put("pageNo", order.optInt("pageNo"))
					.put("batchNo", "").put("url", url);
			synchronized (achieved) {
				achieved.add(a);
			}
			done++;
		}
		StandInServer.sendJson(ex, 200, new JSONObject().put("accepted", done));
	}

	private static JSONObject parseOrderString(String orderString) {
		String msg = new String(Base64.getMimeDecoder().decode(orderString), StandardCharsets.UTF_8);
		int i = msg.indexOf("WEBKIT");
		if (i < 0) {
			throw new IllegalArgumentException("no WEBKIT header");
		}
		i += "WEBKIT".length();
		while (i < msg.length() && msg.charAt(i) == ' ') {
			i++;
		}
		while (i < msg.length() && Character.isDigit(msg.charAt(i))) {
			i++;
		}
		return new JSONArray(msg.substring(i)).getJSONObject(0);
	}

	// ---------------------------------------------------------------- /liveclipping/

	/**
	 * GET /liveclipping/getClipping?url=..: saves the page as liveclipping/{sha1 of url}.html and
	 * answers {"clippingUrl": its http URL}; 502 with a blank clippingUrl when it can't be fetched.
	 */
	HttpHandler liveClippingHandler() {
		return new HttpHandler() {
			public void handle(HttpExchange ex) throws IOException {
				String path = ex.getRequestURI().getPath().substring("/liveclipping/".length());
				String url = StandInServer.params(ex).get("url");
				if (!"getClipping".equals(path) || url == null || url.length() == 0) {
					StandInServer.sendJson(ex, 400, new JSONObject().put("clippingUrl", ""));
					return;
				}
				StandInServer.Page page = StandInServer.fetch(url);
				if (page.doc == null) {
					log.error("clipping of " + url + " failed: " + page.error);
					StandInServer.sendJson(ex, 502, new JSONObject().put("clippingUrl", ""));
					return;
				}
				File f = new File(server.getFolder(), "liveclipping/" + sha1(url) + ".html");
				StandInServer.saveHtml(page.doc, f);
				StandInServer.sendJson(ex, 200, new JSONObject().put("clippingUrl", server.urlOf(f)));
			}
		};
	}

	// ---------------------------------------------------------------- helpers

	static String sha1(String s) {
		try {
			byte[] d = MessageDigest.getInstance("SHA-1").digest(s.getBytes(StandardCharsets.UTF_8));
			StringBuilder sb = new StringBuilder();
			for (byte b : d) {
				sb.append(String.format("%02x", b & 0xff));
			}
			return sb.toString();
		} catch (Exception e) {
			throw new IllegalStateException(e);
		}
	}

	private static String safeName(String s) {
		String n = s == null ? "" : s.replaceAll("[^A-Za-z0-9_-]", "_");
		return n.length() == 0 ? "task" : n;
	}

	private static int parseInt(String s, int dflt) {
		try {
			return Integer.parseInt(s);
		} catch (Exception e) {
			return dflt;
		}
	}
}
