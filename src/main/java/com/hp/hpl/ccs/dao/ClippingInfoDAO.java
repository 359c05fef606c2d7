package com.hp.hpl.ccs.dao;

import com.hp.hpl.ccs.model.ClippingInfo;

/**
 * Clippings of live-clipping feeds.
 */
public interface ClippingInfoDAO {

	/** The feed's latest clipping (latestFlag 1), loaded, or null if it has none. */
	ClippingInfo findLatestClippingInfoByFeedId(Long feedId);

	/** Inserts the clipping and sets its id. */
	void save(ClippingInfo clippingInfo);

	void saveOrUpdate(ClippingInfo clippingInfo);
}
