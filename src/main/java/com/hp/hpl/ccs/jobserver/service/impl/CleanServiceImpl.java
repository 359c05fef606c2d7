/*
 * Satisfies the clean-service contract with methods that do no work and ignore their arguments.
 */
package com.hp.hpl.ccs.jobserver.service.impl;

import com.hp.hpl.ccs.jobserver.service.ICleanService;
import com.hp.hpl.ccs.model.FeedItem;

import java.util.List;

public class CleanServiceImpl implements ICleanService {

	/* (non-Javadoc)
	 * @see com.hp.hpl.ccs.jobserver.service.ICleanService#getExpiredItems()
	 */
	@Override
	public List<FeedItem> getExpiredItems() {
		// Returns null rather than an empty list, so callers must check for null before iterating.
		return null;
	}

	/* (non-Javadoc)
	 * @see com.hp.hpl.ccs.jobserver.service.ICleanService#deleteFromDatabase(java.util.List)
	 */
	@Override
	public int deleteFromDatabase(List<FeedItem> items) {
		// Reports zero deletions for any list, including a null or empty one.
		return 0;
	}

	/* (non-Javadoc)
	 * @see com.hp.hpl.ccs.jobserver.service.ICleanService#deleteFromMemcachedServer(java.util.List)
	 */
	@Override
	public int deleteFromMemcachedServer(List<FeedItem> items) {
		// Returns the same zero count as deleteFromDatabase.
		return 0;
	}

	/* (non-Javadoc)
	 * @see com.hp.hpl.ccs.jobserver.service.ICleanService#deleteFromFileSystem(java.util.List)
	 */
	@Override
	public int deleteFromFileSystem(List<FeedItem> items) {
		return 0;
	}

}
