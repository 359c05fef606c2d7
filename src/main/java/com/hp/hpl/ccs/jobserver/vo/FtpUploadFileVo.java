/*
 * Gathers what one upload needs: the content, the remote target path, the transfer mode and
 * whether an earlier file is being replaced. It also carries the feed item, its id and its
 * publish, update and create times. The constructor fills every field except nitfStr, which stays
 * null until setNitfStr is called. The Timestamp and SyndFeedItemInfo objects are kept by
 * reference, so later changes a caller makes to them show through the getters.
 */
package com.hp.hpl.ccs.jobserver.vo;

import com.hp.hpl.ccs.jobserver.util.SyndFeedItemInfo;

import java.sql.Timestamp;

/**
 * Pairs page semantics content and a remote file path with the feed item data they belong to. No field is
 * checked, so nulls are stored as given.
 */
public class FtpUploadFileVo {
	
	//store the page semantics content
	private String content;
	//store the remote path
	private String remoteFile;
	//true: binary; false: ascii
	private boolean isBinaryTransfer;
	//Flag the history file or newly created file.
	private boolean isUpdateFile;
	
	private Timestamp publishDatetime;
	
	private SyndFeedItemInfo syndFeedItemInfo;
	
	/**
	 * Kept separate from syndFeedItemInfo, and nothing here checks that the two refer to the same
	 * item.
	 */
	private String feedItemId;
	
	private Timestamp updateDatetime;
	
	/**
	 * createDatetime and updateDatetime are independent fields, and no order between them is
	 * enforced.
	 */
	private Timestamp createDatetime;
	
	private String nitfStr;
	
	/**
	 * Assigns each argument straight to the field of the same name.
	 */
	public FtpUploadFileVo(String content, String remoteFile,
            boolean isBinaryTransfer, boolean isUpdateFile, 
            Timestamp publishDatetime, SyndFeedItemInfo syndFeedItemInfo, String feedItemId,
            Timestamp updateDatetime, Timestamp createDatetime) {
        this.content = content;
        this.remoteFile = remoteFile;
        this.isBinaryTransfer = isBinaryTransfer;
        this.isUpdateFile = isUpdateFile;
        this.publishDatetime = publishDatetime;
        this.syndFeedItemInfo = syndFeedItemInfo;
        this.feedItemId = feedItemId;
        this.updateDatetime = updateDatetime;
        this.createDatetime = createDatetime;
    }

	public String getContent() {
		return content;
	}

	public void setContent(String content) {
		this.content = content;
	}

	public String getRemoteFile() {
		return remoteFile;
	}

	public void setRemoteFile(String remoteFile) {
		this.remoteFile = remoteFile;
	}

	public boolean isBinaryTransfer() {
		return isBinaryTransfer;
	}

	/**
	 * The transfer mode and the update flag can still change after construction, and the last
	 * value set wins.
	 */
	public void setBinaryTransfer(boolean isBinaryTransfer) {
		this.isBinaryTransfer = isBinaryTransfer;
	}

	public boolean isUpdateFile() {
		return isUpdateFile;
	}

	public void setUpdateFile(boolean isUpdateFile) {
		this.isUpdateFile = isUpdateFile;
	}

	public Timestamp getPublishDatetime() {
        return publishDatetime;
    }

    public void setPublishDatetime(Timestamp publishDatetime) {
        this.publishDatetime = publishDatetime;
    }

    public SyndFeedItemInfo getSyndFeedItemInfo() {
        return syndFeedItemInfo;
    }

    public void setSyndFeedItemInfo(SyndFeedItemInfo syndFeedItemInfo) {
        this.syndFeedItemInfo = syndFeedItemInfo;
    }

    public String getFeedItemId() {
        return feedItemId;
    }

    public void setFeedItemId(String feedItemId) {
        this.feedItemId = feedItemId;
    }

    public Timestamp getUpdateDatetime() {
        return updateDatetime;
    }

    public void setUpdateDatetime(Timestamp updateDatetime) {
        this.updateDatetime = updateDatetime;
    }

    public Timestamp getCreateDatetime() {
        return createDatetime;
    }

    public void setCreateDatetime(Timestamp createDatetime) {
        this.createDatetime = createDatetime;
    }

    public String getNitfStr() {
        return nitfStr;
    }

    public void setNitfStr(String nitfStr) {
        this.nitfStr = nitfStr;
    }
	
	

}
