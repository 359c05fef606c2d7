/*
 * Declares one operation that takes a list of feed infos and returns an int.
 */
package com.hp.hpl.ccs.jobserver.service;

import com.hp.hpl.ccs.model.FeedInfo;

import java.util.List;

public interface IBraftonFeedService {
	
	int processBraftonFeeds(List<FeedInfo> feedInfos);
}
