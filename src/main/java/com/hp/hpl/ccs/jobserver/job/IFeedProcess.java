/*
 * Two-step feed contract: pick the feeds to check, then add the items needing processing to the
 * caller's list.
 */
package com.hp.hpl.ccs.jobserver.job;

import com.hp.hpl.ccs.exception.ServiceException;
import com.hp.hpl.ccs.model.FeedInfo;
import com.hp.hpl.ccs.model.FeedItem;

import java.util.List;

public interface IFeedProcess{
	List<FeedInfo> getFeedInfosNeedCheck() ;

	void getFeedItemsNeedProcess(List<FeedInfo> feedInfos,List<FeedItem> allItems)
			throws ServiceException;
}
