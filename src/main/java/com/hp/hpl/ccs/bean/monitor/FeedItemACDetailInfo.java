package com.hp.hpl.ccs.bean.monitor;

/**
 * The numbers of items of a feed per process flag (PE, JE, E, HE, CE, AS, SS, CS, NEW).
 */
public class FeedItemACDetailInfo {

	private Long feedId;
	private Long pCount;
	private Long jCount;
	private Long eCount;
	private Long hCount;
	private Long cCount;
	private Long asCount;
	private Long ssCount;
	private Long csCount;
	private Long nCount;

	public FeedItemACDetailInfo(Long feedId) {
		this.feedId = feedId;
	}

	public void setpCount(Long pCount) {
		this.pCount = pCount;
	}

	public void setjCount(Long jCount) {
		this.jCount = jCount;
	}

	public void seteCount(Long eCount) {
		this.eCount = eCount;
	}

	public void sethCount(Long hCount) {
		this.hCount = hCount;
	}

	public void setcCount(Long cCount) {
		this.cCount = cCount;
	}

	public void setAsCount(Long asCount) {
		this.asCount = asCount;
	}

	public void setSsCount(Long ssCount) {
		this.ssCount = ssCount;
	}

	public void setCsCount(Long csCount) {
		this.csCount = csCount;
	}

	public void setnCount(Long nCount) {
		this.nCount = nCount;
	}
}
