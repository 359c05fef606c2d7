package standin;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.InetSocketAddress;
import java.net.URL;
import java.net.URLConnection;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.Map;
import java.util.TimeZone;
import java.util.concurrent.Executors;
import java.util.regex.Pattern;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.json.JSONObject;
import org.jsoup.Jsoup;
import org.jsoup.nodes.Document;
import org.jsoup.nodes.Element;

/**
 * Stand-in program for the hosts the job server talks to and that are not rebuilt: the webkit
 * rendering service (/webkit/ and the old REST path /wk/), the algorithm server (/al/), the
 * live-clipping service (/liveclipping/), Twitter (/twitter/) and the login form of a forum
 * (/login). It also serves its folder under /files/. Every answer is computed from the request;
 * the state lives in memory.
 *
 * Usage: java standin.StandInServer [[host:]port] [folder]  (default 127.0.0.1:8090 /tmp/jobserver/www)
 */
public class StandInServer {
	private static Log log = LogFactory.getLog(StandInServer.class);

	private static final Pattern TWITTER_ID = Pattern.compile("[A-Za-z0-9_]{1,15}");

	private final File folder;

	/** http://host:port/files/ */
	private final String filesUrl;

	private HttpServer server;

	public StandInServer(File folder, String filesUrl) {
		this.folder = folder.getAbsoluteFile();
		this.filesUrl = filesUrl;
	}

	public static void main(String[] args) throws IOException {
		String hostPort = args.length > 0 ? args[0] : "127.0.0.1:8090";
		String dir = args.length > 1 ? args[1] : "/tmp/jobserver/www";
		String host = "127.0.0.1";
		int port;
		int colon = hostPort.lastIndexOf(':');
		if (colon >= 0) {
			host = hostPort.substring(0, colon);
			port = Integer.parseInt(hostPort.substring(colon + 1));
		} else {
			port = Integer.parseInt(hostPort);
		}
		String urlHost = "0.0.0.0".equals(host) ? "127.0.0.1" : host;
		StandInServer s = new StandInServer(new File(dir), "http://" + urlHost + ":" + port + "/files/");
		s.start(new InetSocketAddress(host, port));
		log.info("stand-in program listening on " + host + ":" + port + ", folder " + s.folder);
	}

	public void start(InetSocketAddress address) throws IOException {
		if (!folder.isDirectory() && !folder.mkdirs()) {
			throw new IOException("cannot create folder " + folder);
		}
		server = HttpServer.create(address, 0);
		// several threads: a render may fetch a page from this same server
		server.setExecutor(Executors.newFixedThreadPool(16));
		Renderer renderer = new Renderer(this);
		server.createContext("/files/", guard(new HttpHandler() {
			public void handle(HttpExchange ex) throws IOException {
				serveFile(ex);
			}
		}));
		server.createContext("/webkit/", guard(renderer.webkitHandler()));
		server.createContext("/wk/", guard(renderer.oldRestHandler()));
		server.createContext("/liveclipping/", guard(renderer.liveClippingHandler()));
		server.createContext("/al/", guard(new AlgorithmServer(this).handler()));
		server.createContext("/twitter/", guard(new HttpHandler() {
			public void handle(HttpExchange ex) throws IOException {
				serveTimeline(ex);
			}
		}));
		server.createContext("/login", guard(new HttpHandler() {
			public void handle(HttpExchange ex) throws IOException {
				login(ex);
			}
		}));
		server.start();
	}

	public void stop() {
		if (server != null) {
			server.stop(0);
		}
	}

	public File getFolder() {
		return folder;
	}

	/** http URL of a file under the folder */
	public String urlOf(File f) {
		String rel = folder.toURI().relativize(f.getAbsoluteFile().toURI()).getRawPath();
		StringBuilder sb = new StringBuilder(filesUrl);
		String[] segs = rel.split("/");
		for (int i = 0; i < segs.length; i++) {
			if (i > 0) {
				sb.append('/');
			}
			sb.append(encode(urlDecode(segs[i])));
		}
		return sb.toString();
	}

	// ---------------------------------------------------------------- /files/ and /twitter/

	/** GET/HEAD of a file under the folder, with ETag/Last-Modified and 304 answers. */
	private void serveFile(HttpExchange ex) throws IOException {
		String method = ex.getRequestMethod();
		if (!"GET".equals(method) && !"HEAD".equals(method)) {
			sendText(ex, 405, "method not allowed");
			return;
		}
		File f = resolve(ex.getRequestURI().getPath().substring("/files/".length()));
		if (f == null || !f.isFile()) {
			sendText(ex, 404, "not found");
			return;
		}
		long modifiedSec = f.lastModified() / 1000;
		String etag = "\"" + Long.toHexString(f.length()) + "-" + Long.toHexString(f.lastModified()) + "\"";
		ex.getResponseHeaders().set("ETag", etag);
		ex.getResponseHeaders().set("Last-Modified", httpDate(modifiedSec * 1000));
		String inm = ex.getRequestHeaders().getFirst("If-None-Match");
		String ims = ex.getRequestHeaders().getFirst("If-Modified-Since");
		boolean notModified = false;
		if (inm != null) {
			notModified = inm.contains(etag);
		} else if (ims != null) {
			Date d = parseHttpDate(ims);
			notModified = d != null && modifiedSec <= d.getTime() / 1000;
		}
		if (notModified) {
			ex.sendResponseHeaders(304, -1);
			ex.close();
			return;
		}
		String type = URLConnection.guessContentTypeFromName(f.getName());
		if (f.getName().endsWith(".json")) {
			type = "application/json";
		} else if (f.getName().endsWith(".xml") || f.getName().endsWith(".rss")) {
			type = "application/xml";
		}
		if (type == null) {
			type = "application/octet-stream";
		}
		ex.getResponseHeaders().set("Content-Type", type);
		if ("HEAD".equals(method)) {
			ex.getResponseHeaders().set("Content-Length", String.valueOf(f.length()));
			ex.sendResponseHeaders(200, -1);
			ex.close();
			return;
		}
		ex.sendResponseHeaders(200, f.length() == 0 ? -1 : f.length());
		OutputStream os = ex.getResponseBody();
		Files.copy(f.toPath(), os);
		os.close();
	}

	/** GET /twitter/{id}: the timeline file twitter/{id}.json of the folder. */
	private void serveTimeline(HttpExchange ex) throws IOException {
		// Unlike Twitter, which builds a user's timeline from the live account, this answers only
		// with a file already placed in the folder as twitter/{id}.json, so a valid user name with
		// no such file gets a 404 here.
		String id = ex.getRequestURI().getPath().substring("/twitter/".length());
		if (id.endsWith(".json")) {
			id = id.substring(0, id.length() - ".json".length());
		}
		File f = new File(new File(folder, "twitter"), id + ".json");
		if (!TWITTER_ID.matcher(id).matches() || !f.isFile()) {
			sendJson(ex, 404, new JSONObject().put("error", "unknown user: " + id));
			return;
		}
		send(ex, 200, "application/json; charset=UTF-8", Files.readAllBytes(f.toPath()));
	}

	/**
	 * POST /login: a forum's login form (fields uid and pwd), for user and password jobserver unless
	 * -Dstandin.user / -Dstandin.password say otherwise. A wrong pair is answered with a script
	 * alert, as such forums do.
	 */
	private void login(HttpExchange ex) throws IOException {
		Map<String, String> form = params(ex);
		String page;
		if (System.getProperty("standin.user", "jobserver").equals(form.get("uid"))
				&& System.getProperty("standin.password", "jobserver").equals(form.get("pwd"))) {
			ex.getResponseHeaders().set("Set-Cookie", "session=" + Long.toHexString(System.nanoTime()) + "; Path=/");
			page = "<html><body>Welcome " + form.get("uid") + "</body></html>";
		} else {
			page = "<html><body><script>alert('wrong user or password');</script></body></html>";
		}
		send(ex, 200, "text/html; charset=UTF-8", page.getBytes(StandardCharsets.UTF_8));
	}

	/** file under the folder, or null when the path leaves it */
	File resolve(String relPath) throws IOException {
		File f = new File(folder, relPath).getCanonicalFile();
		String base = folder.getCanonicalPath() + File.separator;
		return f.getPath().startsWith(base) ? f : null;
	}

	// ---------------------------------------------------------------- shared helpers

	/** A fetched page: its final url and the parsed document, or the error. */
	static class Page {
		String url;

		Document doc;

		String error;
	}

	/** GET of an http(s) page; any failure is given back as Page.error. */
	static Page fetch(String url) {
		Page page = new Page();
		page.url = url;
		try {
			URL u = new URL(url);
			if (!"http".equalsIgnoreCase(u.getProtocol()) && !"https".equalsIgnoreCase(u.getProtocol())) {
				page.error = "not an http url: " + url;
				return page;
			}
			HttpURLConnection c = (HttpURLConnection) u.openConnection();
			c.setConnectTimeout(10 * 1000);
			c.setReadTimeout(30 * 1000);
			c.setInstanceFollowRedirects(true);
			c.setRequestProperty("User-Agent", "Mozilla/5.0 (stand-in renderer)");
			int status = c.getResponseCode();
			if (status != 200) {
				page.error = "HTTP " + status + " for " + url;
				c.disconnect();
				return page;
			}
			String charset = null;
			String type = c.getContentType();
			if (type != null) {
				for (String part : type.split(";")) {
					part = part.trim();
					if (part.toLowerCase(Locale.ENGLISH).startsWith("charset=")) {
						charset = part.substring(8).replace("\"", "").trim();
					}
				}
			}
			byte[] bytes;
			InputStream in = c.getInputStream();
			try {
				bytes = readAll(in);
			} finally {
				in.close();
			}
			page.url = c.getURL().toString();
			page.doc = Jsoup.parse(new ByteArrayInputStream(bytes), charset, page.url);
		} catch (Exception e) {
			page.error = e.getClass().getSimpleName() + ": " + e.getMessage();
		}
		return page;
	}

	/** Writes a fetched page as UTF-8 HTML with absolute links, so the copy works from anywhere. */
	static void saveHtml(Document doc, File target) throws IOException {
		Document copy = doc.clone();
		for (Element e : copy.select("[src]")) {
			if (e.absUrl("src").length() > 0) {
				e.attr("src", e.absUrl("src"));
			}
		}
		for (Element e : copy.select("[href]")) {
			if (e.absUrl("href").length() > 0) {
				e.attr("href", e.absUrl("href"));
			}
		}
		copy.charset(StandardCharsets.UTF_8);
		writeFile(target, copy.outerHtml().getBytes(StandardCharsets.UTF_8));
	}

	static void writeFile(File target, byte[] data) throws IOException {
		File dir = target.getParentFile();
		if (!dir.isDirectory() && !dir.mkdirs() && !dir.isDirectory()) {
			throw new IOException("cannot create " + dir);
		}
		File tmp = new File(dir, target.getName() + ".tmp");
		FileOutputStream os = new FileOutputStream(tmp);
		try {
			os.write(data);
		} finally {
			os.close();
		}
		Files.move(tmp.toPath(), target.toPath(), java.nio.file.StandardCopyOption.REPLACE_EXISTING);
	}

	static byte[] readAll(InputStream in) throws IOException {
		ByteArrayOutputStream bos = new ByteArrayOutputStream();
		byte[] buf = new byte[8192];
		int n;
		while ((n = in.read(buf)) > 0) {
			bos.write(buf, 0, n);
		}
		return bos.toByteArray();
	}

	/** Parameters of the query string and, for a form POST, of the body. */
	static Map<String, String> params(HttpExchange ex) throws IOException {
		Map<String, String> map = new LinkedHashMap<String, String>();
		parseForm(ex.getRequestURI().getRawQuery(), map);
		String type = ex.getRequestHeaders().getFirst("Content-Type");
		if ("POST".equals(ex.getRequestMethod()) && (type == null || type.startsWith("application/x-www-form-urlencoded"))) {
			parseForm(new String(readAll(ex.getRequestBody()), StandardCharsets.UTF_8), map);
		}
		return map;
	}

	private static void parseForm(String s, Map<String, String> map) {
		if (s == null || s.length() == 0) {
			return;
		}
		for (String pair : s.split("&")) {
			int eq = pair.indexOf('=');
			String k = eq < 0 ? pair : pair.substring(0, eq);
			String v = eq < 0 ? "" : pair.substring(eq + 1);
			if (k.length() > 0) {
				map.put(urlDecode(k), urlDecode(v));
			}
		}
	}

	static String urlDecode(String s) {
		try {
			return URLDecoder.decode(s, "UTF-8");
		} catch (Exception e) {
			return s;
		}
	}

	static String encode(String s) {
		try {
			return URLEncoder.encode(s, "UTF-8").replace("+", "%20");
		} catch (IOException e) {
			throw new IllegalStateException(e);
		}
	}

	static String today() {
		return new SimpleDateFormat("yyyy-MM-dd").format(new Date());
	}

	private static String httpDate(long ms) {
		SimpleDateFormat f = new SimpleDateFormat("EEE, dd MMM yyyy HH:mm:ss 'GMT'", Locale.ENGLISH);
		f.setTimeZone(TimeZone.getTimeZone("GMT"));
		return f.format(new Date(ms));
	}

	private static Date parseHttpDate(String s) {
		SimpleDateFormat f = new SimpleDateFormat("EEE, dd MMM yyyy HH:mm:ss zzz", Locale.ENGLISH);
		f.setTimeZone(TimeZone.getTimeZone("GMT"));
		try {
			return f.parse(s.trim());
		} catch (Exception e) {
			return null;
		}
	}

	static void sendJson(HttpExchange ex, int status, Object json) throws IOException {
		send(ex, status, "application/json; charset=UTF-8", json.toString().getBytes(StandardCharsets.UTF_8));
	}

	static void sendText(HttpExchange ex, int status, String text) throws IOException {
		send(ex, status, "text/plain; charset=UTF-8", text.getBytes(StandardCharsets.UTF_8));
	}

	static void send(HttpExchange ex, int status, String type, byte[] body) throws IOException {
		ex.getResponseHeaders().set("Content-Type", type);
		ex.sendResponseHeaders(status, body.length == 0 ? -1 : body.length);
		OutputStream os = ex.getResponseBody();
		os.write(body);
		os.close();
	}

	/** Logs each request and turns an uncaught failure into a 500 answer. */
	private static HttpHandler guard(final HttpHandler h) {
		return new HttpHandler() {
			public void handle(HttpExchange ex) throws IOException {
				try {
					if (log.isDebugEnabled()) {
						log.debug(ex.getRequestMethod() + " " + ex.getRequestURI());
					}
					h.handle(ex);
				} catch (Exception e) {
					log.error(ex.getRequestMethod() + " " + ex.getRequestURI() + " failed: " + e, e);
					try {
						sendJson(ex, 500, new JSONObject().put("error", String.valueOf(e.getMessage())));
					} catch (Exception ignore) {
						// the answer was already started
					}
				} finally {
					ex.close();
				}
			}
		};
	}
}
