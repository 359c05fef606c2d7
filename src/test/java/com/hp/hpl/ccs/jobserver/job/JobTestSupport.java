package com.hp.hpl.ccs.jobserver.job;

import com.hp.hpl.ccs.helper.ConfigProperties;
import com.hp.hpl.ccs.jobserver.helper.ICacheHelper;
import com.hp.hpl.ccs.jobserver.service.IFeedItemService;
import com.hp.hpl.ccs.jobserver.vo.TaskCached;
import com.hp.hpl.ccs.model.FeedInfo;
import com.hp.hpl.ccs.model.FeedItem;
import com.hp.hpl.ccs.service.IFeedService;

import java.awt.image.BufferedImage;
import java.io.File;
import java.lang.reflect.Field;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Properties;
import java.util.concurrent.Callable;

import javax.imageio.ImageIO;
import javax.sql.DataSource;

import org.apache.commons.io.FileUtils;
import org.springframework.context.support.ClassPathXmlApplicationContext;
import org.springframework.jdbc.core.JdbcTemplate;

/**
 * What the job tests share: the context as JobServer builds it (without the schedule), input
 * pages served by the stand-in program from their own folder under /tmp/jobserver/www, feeds
 * and items of their own, and the clean-up of all of them.
 */
public class JobTestSupport {

	public static final String WWW = "/tmp/jobserver/www/";

	public final ClassPathXmlApplicationContext ctx = new ClassPathXmlApplicationContext("applicationContext.xml");
	public final JdbcTemplate jdbc = new JdbcTemplate((DataSource) ctx.getBean("dataSource"));
	public final IFeedItemService feedItemService = (IFeedItemService) ctx.getBean("feedItemService");
	public final ICacheHelper cacheHelper = (ICacheHelper) ctx.getBean("cacheHelper");
	public final String dir = "test-" + System.nanoTime();
	private final List<Long> feedIds = new ArrayList<Long>();

	@SuppressWarnings("unchecked")
	public <T> T bean(String name) {
		return (T) ctx.getBean(name);
	}

	/** Writes a file of this test and gives its URL on the stand-in program. */
	public String page(String name, String content) throws Exception {
		FileUtils.writeStringToFile(new File(WWW + dir, name), content, "UTF-8");
		return "http://127.0.0.1:8090/files/" + dir + "/" + name;
	}

	/** An article page of two paragraphs and a picture; with next, a link to its next page. */
	public String article(String name, String title, String next) throws Exception {
		File pic = new File(WWW + dir, "pic.png");
		if (!pic.exists()) {
			pic.getParentFile().mkdirs();
			ImageIO.write(new BufferedImage(60, 40, BufferedImage.TYPE_INT_RGB), "png", pic);
		}
		return page(name, "<html><head><title>" + title + "</title>"
				+ (next != null ? "<link rel=\"next\" href=\"" + next + "\">" : "") + "</head><body><article><h1>" + title
				+ "</h1><p>The council of " + title + " met on Tuesday and agreed on a new bus line to the harbour.</p>"
				+ "<img src=\"pic.png\" width=\"60\" height=\"40\" alt=\"The bus\">"
				+ "<p>Buses will run every twenty minutes from May, and the first one leaves at six.</p></article></body></html>");
	}

	/** An RSS file with one dated entry per link. */
	public String rss(String name, String... links) throws Exception {
		StringBuilder sb = new StringBuilder("<?xml version=\"1.0\" encoding=\"UTF-8\"?><rss version=\"2.0\"><channel>"
				+ "<title>t</title><link>http://127.0.0.1:8090/</link><description>d</description>"
				+ "<pubDate>Mon, 14 Dec 2026 10:00:00 GMT</pubDate>");
		for (int i = 0; i < links.length; i++) {
			sb.append("<item><title>Entry ").append(i).append("</title><link>").append(links[i])
					.append("</link><pubDate>Mon, 14 Dec 2026 0").append(i).append(":00:00 GMT</pubDate></item>");
		}
		return page(name, sb.append("</channel></rss>").toString());
	}

	public FeedInfo feed(int sourceType, String url) {
		jdbc.update("insert into FEED_INFO (source_type, source_url, need_review_flag, need_upload_ftp_flag) values (?, ?, 0, 0)",
				sourceType, url);
		Long id = jdbc.queryForObject("select max(feed_id) from FEED_INFO where source_url = ?", Long.class, url);
		feedIds.add(id);
		return ((IFeedService) ctx.getBean("feedService")).findById(id);
	}

	/** A saved item of the feed. */
	public FeedItem item(FeedInfo feed, String url, String processFlag, Integer pageNo) {
		FeedItem item = new FeedItem();
		item.setFeedInfo(feed);
		item.setFeedItemUrl(url);
		item.setFeedItemHeadline("N/A");
		Timestamp now = new Timestamp(System.currentTimeMillis());
		item.setPublishDatetime(now);
		item.setCreateDatetime(now);
		item.setFeedItemData(new byte[0]);
		item.setProcessFlag(processFlag);
		item.setPageNo(pageNo);
		item.setFeedItemHash(String.valueOf(System.nanoTime()));
		return feedItemService.saveAllItems(new ArrayList<FeedItem>(Collections.singletonList(item))).get(0);
	}

	public List<FeedItem> items(FeedInfo feed) throws Exception {
		List<Long> ids = jdbc.queryForList("select id from FEED_ITEM where feed_id = ? order by id", Long.class, feed.getFeedId());
		return ids.isEmpty() ? new ArrayList<FeedItem>() : feedItemService.getList(ids);
	}

	public FeedItem reload(FeedItem item) throws Exception {
		return feedItemService.getList(Collections.singletonList(item.getFeedItemId())).get(0);
	}

	public long charCount(FeedItem item) {
		return jdbc.queryForObject("select char_count from FEED_ITEM where id = ?", Long.class, item.getFeedItemId());
	}

	public TaskCached cached(FeedItem item) {
		return (TaskCached) cacheHelper.get(TaskCached.makeKey(JobResource.getInstance().getClientId(),
				String.valueOf(item.getFeedItemId())));
	}

	/** Runs the jobs in turn until the condition holds, at most 30 s. */
	public void until(Callable<Boolean> condition, IJob... jobs) throws Exception {
		long end = System.currentTimeMillis() + 30 * 1000;
		while (!condition.call()) {
			if (System.currentTimeMillis() > end) {
				throw new AssertionError("condition not met in 30 s");
			}
			for (IJob job : jobs) {
				job.execute();
			}
			Thread.sleep(300);
		}
	}

	/** Sets a key of config.properties for this JVM; gives the old value. */
	public static String setting(String key, String value) throws Exception {
		Field f = ConfigProperties.class.getDeclaredField("properties");
		f.setAccessible(true);
		Properties p = (Properties) f.get(ConfigProperties.getInstance());
		return (String) (value == null ? p.remove(key) : p.setProperty(key, value));
	}

	/** Rendered, page-semantics and joined files the pipeline left for an item. */
	private static void deleteFiles(String prefix) {
		for (String d : new String[] { WWW + "json", WWW + "html", WWW + "ps", "/tmp/jobserver/json",
				"/tmp/jobserver/tmp/jobserver/json", "/tmp/jobserver/resource/store/pageSemantics" }) {
			if (new File(d).isDirectory()) {
				for (File f : FileUtils.listFiles(new File(d), null, true)) {
					if (f.getName().startsWith(prefix)) {
						f.delete();
					}
				}
			}
		}
	}

	public void close() throws Exception {
		for (Long id : feedIds) {
			// tasks left at the renderer are then dropped by the next WebkitForwardJob as not in cache
			for (Long itemId : jdbc.queryForList("select id from FEED_ITEM where feed_id = ?", Long.class, id)) {
				cacheHelper.remove(TaskCached.makeKey(JobResource.getInstance().getClientId(), String.valueOf(itemId)));
				deleteFiles(itemId + "-");
			}
			jdbc.update("delete from FEED_ITEM_IMAGE where feed_item_id in (select id from FEED_ITEM where feed_id = ?)", id);
			jdbc.update("delete from FEED_ITEM where feed_id = ?", id);
			jdbc.update("delete from FEED_UPDATE_INFO where feed_id = ?", id);
			jdbc.update("delete from FEED_INFO where feed_id = ?", id);
		}
		FileUtils.deleteQuietly(new File(WWW + dir));
		ctx.close();
	}
}
