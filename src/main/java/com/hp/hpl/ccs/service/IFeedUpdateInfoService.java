package com.hp.hpl.ccs.service;

import java.sql.Timestamp;
import java.util.Map;

/**
 * Records which feeds have new items.
 */
public interface IFeedUpdateInfoService {

	/** Stores for each feed id its latest published time and the flag. */
	void updateFeedUpdateInfo(Map<Long, Timestamp> feedIdToPublished, int flag);
}
