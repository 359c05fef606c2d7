package standin;

import com.hp.hpl.pvplatform.pagesem.PageSemantics;
import com.hp.hpl.pvplatform.pagesem.ReadingPath;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Base64;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.json.JSONArray;
import org.json.JSONObject;
import org.jsoup.Jsoup;
import org.jsoup.nodes.Document;
import org.jsoup.nodes.Element;

/**
 * Part of the stand-in program: the algorithm server (extraction/mainContent). addTasks takes
 * the tasks and answers at once; a worker then reads each task's rendered JSON, extracts the
 * title, paragraphs and images, and writes page semantics to ps/{date}/{resourceId}-{pageNo}-ps.xml.
 *
 * Single pages (pageNo <= 0) are listed once by queryFinishedTasks, with the file's local path.
 * Pages of a multi-page article (pageNo n > 0) go to the M queue with the file's http URL (the
 * job server downloads them to join them); page n is reached by following rel="next" links n-1
 * times, and its pageNo comes back as -n when it has no next page. A task that fails gets the
 * one-letter path "E" (the process flag).
 */
class AlgorithmServer {
	private static Log log = LogFactory.getLog(AlgorithmServer.class);

	private static final String PREFIX = "/al/extraction/mainContent/";

	private static final String FAILED = "E";

	private final StandInServer server;

	private final ExecutorService worker = Executors.newSingleThreadExecutor();

	/** clientId -> results of single pages not yet listed */
	private final Map<String, List<JSONObject>> finished = new HashMap<String, List<JSONObject>>();

	/** clientId -> results of multi-page pages, kept until removed */
	private final Map<String, List<MResult>> mProcessed = new HashMap<String, List<MResult>>();

	AlgorithmServer(StandInServer server) {
		this.server = server;
	}

	private static class MResult {
		JSONObject task;

		boolean listed;
	}

	HttpHandler handler() {
		return new HttpHandler() {
			public void handle(HttpExchange ex) throws IOException {
				String path = ex.getRequestURI().getPath();
				String op = path.startsWith(PREFIX) ? path.substring(PREFIX.length()) : "";
				Map<String, String> p = StandInServer.params(ex);
				String clientId = p.containsKey("clientId") ? p.get("clientId") : "";
				if ("addTasks".equals(op)) {
					addTasks(ex, clientId, p.get("jsonTasks"));
				} else if ("queryFinishedTasks".equals(op)) {
					List<JSONObject> list;
					synchronized (finished) {
						list = finished.remove(clientId);
					}
					StandInServer.sendJson(ex, 200, new JSONObject().put("tasks", new JSONArray(list != null ? list : new ArrayList<JSONObject>())));
				} else if ("queryMProcessedTasks".equals(op)) {
					JSONArray arr = new JSONArray();
					synchronized (mProcessed) {
						List<MResult> list = mProcessed.get(clientId);
						if (list != null) {
							for (MResult r : list) {
								if (!r.listed) {
									r.listed = true;
									arr.put(r.task);
								}
							}
						}
					}
					StandInServer.sendJson(ex, 200, new JSONObject().put("tasks", arr));
				} else if ("removeMProcessedTasks".equals(op)) {
					StandInServer.sendJson(ex, 200, new JSONObject().put("removed", removeM(clientId, p.get("resourceStr"))));
				} else {
					StandInServer.sendJson(ex, 404, new JSONObject().put("error", path));
				}
			}
		};
	}

	private void addTasks(HttpExchange ex, final String clientId, String jsonTasks) throws IOException {
		JSONArray tasks;
		try {
			String json = new String(Base64.getMimeDecoder().decode(jsonTasks), StandardCharsets.UTF_8);
			tasks = new JSONObject(json).getJSONArray("tasks");
		} catch (Exception e) {
			StandInServer.sendJson(ex, 400, new JSONObject().put("error", "invalid jsonTasks: " + e.getMessage()));
			return;
		}
		for (int i = 0; i < tasks.length(); i++) {
			final JSONObject task = tasks.getJSONObject(i);
			worker.submit(new Runnable() {
				public void run() {
					try {
						process(clientId, task);
					} catch (Throwable t) {
						log.error("task " + task + " failed: " + t, t);
					}
				}
			});
		}
		StandInServer.sendJson(ex, 200, new JSONObject().put("accepted", tasks.length()));
	}

	private int removeM(String clientId, String resourceStr) {
		Set<Long> ids = new HashSet<Long>();
		if (resourceStr != null) {
			for (String s : resourceStr.split(",")) {
				try {
					ids.add(Long.valueOf(s.trim()));
				} catch (NumberFormatException e) {
					// not an id
				}
			}
		}
		int removed = 0;
		synchronized (mProcessed) {
			List<MResult> list = mProcessed.get(clientId);
			if (list != null) {
				for (Iterator<MResult> it = list.iterator(); it.hasNext();) {
					if (ids.contains(it.next().task.optLong("resourceId"))) {
						it.remove();
						removed++;
					}
				}
			}
		}
		return removed;
	}

	private void process(String clientId, JSONObject task) {
		long resourceId = task.optLong("resourceId");
		int pageNo = task.optInt("pageNo");
		String taskClientId = task.optString("clientId");
		JSONObject resp = new JSONObject().put("clientId", taskClientId.length() > 0 ? taskClientId : clientId)
				.put("resourceId", resourceId).put("pageNo", pageNo).put("batchNo", task.optString("batchNo"))
				.put("url", task.optString("url")).put("jsonFilePath", task.optString("jsonFilePath"));
		try {
			JSONObject rendered = new JSONObject(new String(Files.readAllBytes(new File(task.optString("jsonFilePath")).toPath()),
					StandardCharsets.UTF_8));
			Document doc = Jsoup.parse(rendered.optString("html"), rendered.optString("url", task.optString("url")));
			for (int n = 1; n < pageNo; n++) {
				String next = nextPage(doc);
				if (next == null) {
					throw new IOException("the article has no page " + pageNo);
				}
				StandInServer.Page page = StandInServer.fetch(next);
				if (page.doc == null) {
					throw new IOException(page.error);
				}
				doc = page.doc;
			}
			PageSemantics ps = new PageSemantics();
			ReadingPath rp = ps.newBackbone();
			String title = title(doc);
			if (title.length() > 0) {
				rp.addTitle().addText(title);
			}
			Element root = doc.selectFirst("article, [itemprop=articleBody], main");
			if (root == null) {
				root = doc.body();
			}
			int paras = 0;
			boolean article = false;
			for (Element e : root.select("p, img")) {
				if ("img".equals(e.tagName())) {
					String src = e.absUrl("src");
					if (src.startsWith("http")) {
						rp.addIllustration(src, src + "\uFFE5" + e.attr("alt"), intAttr(e, "width"), intAttr(e, "height"));
					}
				} else if (e.text().trim().length() > 0) {
					rp.addPara().addText(e.text().trim());
					paras++;
					article |= e.text().trim().length() > 20;
				}
			}
			if (paras == 0) {
				throw new IOException("no text found");
			}
			File f = new File(server.getFolder(), "ps/" + StandInServer.today() + "/" + resourceId + "-" + Math.abs(pageNo) + "-ps.xml");
			StandInServer.writeFile(f, ps.toXml().replaceAll("src=\"data:image, ", "src=\"").getBytes(StandardCharsets.UTF_8));
			resp.put("pageSemanticsFilePath", pageNo > 0 ? server.urlOf(f) : f.getAbsolutePath());
			resp.put("title", title);
			resp.put("articleFlag", article ? "1" : "0");
			if (pageNo > 0 && nextPage(doc) == null) {
				resp.put("pageNo", -pageNo);
			}
		} catch (Exception e) {
			log.error("resourceId " + resourceId + " page " + pageNo + ": " + e.getMessage());
			resp.put("pageSemanticsFilePath", FAILED);
			resp.put("articleFlag", "0");
		}
		log.info("algorithm result " + resp);
		if (pageNo > 0) {
			MResult r = new MResult();
			r.task = resp;
			synchronized (mProcessed) {
				List<MResult> list = mProcessed.get(clientId);
				if (list == null) {
					list = new ArrayList<MResult>();
					mProcessed.put(clientId, list);
				}
				list.add(r);
			}
		} else {
			synchronized (finished) {
				List<JSONObject> list = finished.get(clientId);
				if (list == null) {
					list = new ArrayList<JSONObject>();
					finished.put(clientId, list);
				}
				list.add(resp);
			}
		}
	}

	private static String title(Document doc) {
		Element og = doc.selectFirst("meta[property=og:title]");
		if (og != null && og.attr("content").trim().length() > 0) {
			return og.attr("content").trim();
		}
		Element h1 = doc.selectFirst("h1");
		if (h1 != null && h1.text().trim().length() > 0) {
			return h1.text().trim();
		}
		return doc.title().trim();
	}

	private static String nextPage(Document doc) {
		Element next = doc.selectFirst("link[rel=next], a[rel=next]");
		if (next == null) {
			return null;
		}
		String href = next.absUrl("href");
		return href.length() > 0 ? href : null;
	}

	private static int intAttr(Element e, String name) {
		try {
			return Integer.parseInt(e.attr(name).trim());
		} catch (NumberFormatException ex) {
			return 0;
		}
	}
}
