package com.hp.hpl.ccs.bean.monitor;

/**
 * The number of items of a feed with one process flag, built by a "select new" query of
 * FeedItemServiceImpl.
 */
public class FeedItemACProcessInfo {

	private Long feedId;
	private String processFlag;
	private Long count;

	public FeedItemACProcessInfo(Long feedId, String processFlag, Long count) {
		this.feedId = feedId;
		this.processFlag = processFlag;
		this.count = count;
	}

	public Long getFeedId() {
		return feedId;
	}

	public String getProcessFlag() {
		return processFlag;
	}

	public Long getCount() {
		return count;
	}
}
