package com.hp.hpl.ccs.dao;

/**
 * Feed item lookups.
 */
public interface IFeedItemDAO {

	/** True when a feed item with this item hash is stored. */
	boolean isExistFeedItemHash(String feedItemHash);
}
