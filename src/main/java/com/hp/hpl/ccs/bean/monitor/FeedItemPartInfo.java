package com.hp.hpl.ccs.bean.monitor;

import java.util.Date;

/**
 * A feed item for the monitor, built by the "select new" queries of FeedItemServiceImpl (the
 * constructor takes the selected values in their order; Hibernate gives dates as Date).
 */
public class FeedItemPartInfo {

	private Long feedId;
	private Long feedItemId;
	private String feedItemUrl;
	private String processFlag;
	private Long charCount;
	private Integer pic;
	private Integer reviewFlag;
	private Integer deleteFlag;
	private Date createDatetime;
	private Date publishDatetime;

	public FeedItemPartInfo(Long feedId, Long feedItemId, String feedItemUrl, String processFlag, Long charCount,
			Integer pic, Integer reviewFlag, Integer deleteFlag, Date createDatetime, Date publishDatetime) {
		this.feedId = feedId;
		this.feedItemId = feedItemId;
		this.feedItemUrl = feedItemUrl;
		this.processFlag = processFlag;
		this.charCount = charCount;
		this.pic = pic;
		this.reviewFlag = reviewFlag;
		this.deleteFlag = deleteFlag;
		this.createDatetime = createDatetime;
		this.publishDatetime = publishDatetime;
	}
}
