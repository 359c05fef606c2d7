package com.hp.hpl.ccs;

/**
 * Codes shared by the feed side of the job server: source types, yes/no flags, review flags, the
 * parameter names carried in a feed's source URL and the output types of tasks.
 */
public class CommonConsts {

	/**
	 * Kind of a feed source (FeedInfo.sourceType, FeedItem.feedItemType, ClippingInfo.contentType).
	 * The code is stored in the database; the description is the first folder of the FTP path the
	 * content XML is stored under.
	 */
	public enum SOURCE_TYPE {
		FEED(1, "Feed"),
		WEB_PAGE(2, "WebPage"),
		TWITTER_ID(3, "Twitter"),
		LIVE_CLIPPING(4, "LiveClipping"),
		CLIPPING_M(5, "ClippingM"),
		CLIPPING_C(6, "ClippingC"),
		SOURCELINK(7, "SourceLink"),
		RSS_ID(8, "RSS"),
		APFeed_ID(9, "APFeed"),
		USAToday_ID(10, "USAToday"),
		FEEDSSERVICE_ID(11, "Feedsservice"),
		RBMA(12, "RBMA"),
		FTP(13, "FTP"),
		FTPFEED(14, "FTPFeed"),
		ABC_CONTENT(15, "AbcContent"),
		BRAFTON(16, "Brafton");

		private int value;
		private String desc;

		SOURCE_TYPE(int value, String desc) {
			this.value = value;
			this.desc = desc;
		}

		public int v() {
			return value;
		}

		/**
		 * The constant with the given code, or null for null or an unknown code.
		 */
		public static SOURCE_TYPE get(Integer value) {
			if (value == null) {
				return null;
			}
			for (SOURCE_TYPE type : values()) {
				if (type.value == value.intValue()) {
					return type;
				}
			}
			return null;
		}

		/**
		 * The description of the given code; an unknown code gives the code itself as text.
		 */
		public static String findDesc(int value) {
			SOURCE_TYPE type = get(value);
			return type != null ? type.desc : String.valueOf(value);
		}
	}

	public enum COMMON_FLAG {
		YES(1),
		NO(0);

		private int value;

		COMMON_FLAG(int value) {
			this.value = value;
		}

		public int v() {
			return value;
		}
	}

	/**
	 * FeedItem.reviewFlag: items of a feed that needs review wait as NON_REVIEWED, the others are
	 * AUTO_REVIEWED.
	 */
	public enum REVIEW_FLAG {
		NON_REVIEWED(0),
		AUTO_REVIEWED(1);

		private int value;

		REVIEW_FLAG(int value) {
			this.value = value;
		}

		public int v() {
			return value;
		}
	}

	/**
	 * Names of the parameters a feed's source URL may carry after the indicator pair
	 * INDICATOR_DEF=INDICATOR_VAL, e.g. "...?tsextraindi=t0p01c&tsusername=u&tspassword=p".
	 * INDICATOR_VAL is the indicator's value, the others are parameter names.
	 */
	public enum FEED_URL_REQ_PARAM {
		INDICATOR_DEF("tsextraindi"),
		INDICATOR_VAL("t0p01c"),
		USERNAME_DEF("tsusername"),
		PASSWORD_DEF("tspassword"),
		FULL_CONTENT_DEF("tsisfullcontent"),
		FTP_WILDCARD_FILTER("tsftpfilter"),
		FTP_PREFER_DATE_FORMAT("tsftpdateformat");

		private String value;

		FEED_URL_REQ_PARAM(String value) {
			this.value = value;
		}

		public String v() {
			return value;
		}
	}

	/**
	 * Output type of a task (TaskInfo.resourceType).
	 */
	public enum OUTPUT_FLAG {
		PDF(1),
		INBOUNDPDF(2);

		private int key;

		OUTPUT_FLAG(int key) {
			this.key = key;
		}

		public int key() {
			return key;
		}
	}
}
