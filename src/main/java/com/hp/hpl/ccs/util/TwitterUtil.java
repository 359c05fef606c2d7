/*
 * Fetches a user's timeline over HTTP and turns it either into a yes/no check that the user exists
 * or into a list of dated links. Both public methods go through loadTimeline, which checks the
 * id's form, builds the request URL from the configured base or the default, returns null for a
 * malformed id or a 404, and throws for any other non-200 status. Callers turn every exception
 * into false or an empty list, so they never throw. Each request opens and closes its own HTTP
 * client, and no state is shared beyond the logger and constants.
 */
package com.hp.hpl.ccs.util;

import com.hp.hpl.ccs.bean.TweetLink;
import com.hp.hpl.ccs.helper.ConfigProperties;

import java.io.IOException;
import java.time.OffsetDateTime;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.regex.Pattern;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.apache.http.client.config.RequestConfig;
import org.apache.http.client.methods.CloseableHttpResponse;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.CloseableHttpClient;
import org.apache.http.impl.client.HttpClients;
import org.apache.http.util.EntityUtils;
import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Reads a Twitter user's timeline as JSON from {twitter.service.url}{id}:
 * {"user":id,"tweets":[{"created_at":"2024-05-01T10:00:00Z","text":..,"urls":["http.."]}]}.
 * An unknown user answers 404.
 */
public class TwitterUtil {
	private static Log log = LogFactory.getLog(TwitterUtil.class);

	public static final String DEFAULT_SERVICE_URL = "http://127.0.0.1:8090/twitter/";

	// Twitter screen names: letters, digits and underscore, at most 15
	private static final Pattern TWITTER_ID = Pattern.compile("[A-Za-z0-9_]{1,15}");

	/**
	 * The same 30 000 ms limit is used for both the connect timeout and the socket read timeout in
	 * loadTimeline.
	 */
	private static final int TIMEOUT_MS = 30 * 1000;

	/**
	 * True when the id is a well-formed screen name and the service knows the user.
	 */
	public static boolean verifyTwitterID(String twitterId) {
		try {
			// A malformed id or a 404 gives null and so false. Any other failure, such as a 500 or
			// an unreachable service, is caught below and also gives false, so the caller cannot
			// tell it apart from an unknown user.
			return loadTimeline(twitterId) != null;
		} catch (Exception e) {
			log.error(":::[verifyTwitterID]twitterId->" + twitterId + ",msg->" + e.getMessage());
			return false;
		}
	}

	/**
	 * The links of the user's tweets created between from and to (both included), each with the
	 * tweet's date. Empty for an unknown user or a failed request.
	 */
	public static List<TweetLink> extractLinks(String twitterId, Date from, Date to) {
		List<TweetLink> links = new ArrayList<TweetLink>();
		JSONObject timeline;
		try {
			timeline = loadTimeline(twitterId);
		} catch (Exception e) {
			log.error(":::[extractLinks]twitterId->" + twitterId + ",msg->" + e.getMessage());
			return links;
		}
		if (timeline == null) {
			return links;
		}
		JSONArray tweets = timeline.optJSONArray("tweets");
		// A missing or non-array "tweets" makes optJSONArray return null, which ends the loop at
		// once and yields an empty list.
		for (int i = 0; tweets != null && i < tweets.length(); i++) {
			JSONObject tweet = tweets.optJSONObject(i);
			if (tweet == null) {
				continue;
			}
			Date createdAt;
			try {
				// A missing created_at becomes "" and fails to parse. OffsetDateTime also rejects
				// a timestamp without an offset, such as one lacking "Z" or "+02:00", so the tweet
				// is skipped rather than guessed at.
				createdAt = new Date(OffsetDateTime.parse(tweet.optString("created_at")).toInstant().toEpochMilli());
			} catch (Exception e) {
				log.warn(":::[extractLinks]twitterId->" + twitterId + ", tweet without a valid created_at: " + tweet);
				continue;
			}
			// before and after are strict, so a tweet dated exactly at from or to is kept. A null
			// bound leaves that side open.
			if ((from != null && createdAt.before(from)) || (to != null && createdAt.after(to))) {
				continue;
			}
			JSONArray urls = tweet.optJSONArray("urls");
			for (int j = 0; urls != null && j < urls.length(); j++) {
				// Blank entries are dropped. A tweet with two URLs yields two TweetLinks that
				// share the same createdAt.
				String url = urls.optString(j).trim();
				if (url.length() > 0) {
					TweetLink link = new TweetLink();
					link.setUrl(url);
					link.setCreatedAt(createdAt);
					links.add(link);
				}
			}
		}
		log.info(":::[extractLinks]twitterId->" + twitterId + ",links->" + links.size());
		return links;
	}

	/**
	 * The timeline, or null when the id is malformed or the user is unknown (404).
	 */
	private static JSONObject loadTimeline(String twitterId) throws IOException {
		// Matching is done on the trimmed id, and the trimmed id is also what goes into the URL,
		// so " bob " is accepted and requested as "bob".
		if (twitterId == null || !TWITTER_ID.matcher(twitterId.trim()).matches()) {
			return null;
		}
		String base = ConfigProperties.getInstance().getString("twitter.service.url");
		if (base == null || base.length() == 0) {
			base = DEFAULT_SERVICE_URL;
		}
		// A slash is added only when the base lacks one, so base "x" with id "bob" and base "x/"
		// with id "bob" both give "x/bob".
		HttpGet get = new HttpGet((base.endsWith("/") ? base : base + "/") + twitterId.trim());
		get.setConfig(RequestConfig.custom().setConnectTimeout(TIMEOUT_MS).setSocketTimeout(TIMEOUT_MS).build());
		CloseableHttpClient client = HttpClients.createDefault();
		try {
			CloseableHttpResponse response = client.execute(get);
			try {
				int status = response.getStatusLine().getStatusCode();
				// The body is read for every status, although only a 200 uses it.
				String body = response.getEntity() != null ? EntityUtils.toString(response.getEntity(), "UTF-8") : "";
				if (status == 404) {
					return null;
				}
				if (status != 200) {
					throw new IOException(get.getURI() + " answered " + status);
				}
				// A body that is not a JSON object throws a JSONException, a RuntimeException,
				// which the callers' catch of Exception also handles.
				return new JSONObject(body);
			} finally {
				// The response is closed before the client in the outer finally, on return and on
				// throw alike.
				response.close();
			}
		} finally {
			client.close();
		}
	}
}
