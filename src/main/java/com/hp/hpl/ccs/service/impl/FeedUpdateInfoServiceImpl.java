/*
 * Upserts one FEED_UPDATE_INFO row per given feed id through Spring's JdbcTemplate.
 */
package com.hp.hpl.ccs.service.impl;

import java.sql.Timestamp;
import java.util.Map;

import org.springframework.jdbc.core.support.JdbcDaoSupport;

import com.hp.hpl.ccs.service.IFeedUpdateInfoService;

/**
 * Keeps one row per feed in FEED_UPDATE_INFO (schema.sql).
 */
public class FeedUpdateInfoServiceImpl extends JdbcDaoSupport implements IFeedUpdateInfoService {

	/**
	 * On a duplicate key the existing row takes the new published time and flag instead of the
	 * insert failing.
	 */
	private static final String UPSERT = "insert into FEED_UPDATE_INFO (feed_id, published_datetime, update_flag) values (?, ?, ?)"
			+ " on duplicate key update published_datetime = values(published_datetime), update_flag = values(update_flag)";

	@Override
	public void updateFeedUpdateInfo(Map<Long, Timestamp> feedIdToPublished, int flag) {
		for (Map.Entry<Long, Timestamp> entry : feedIdToPublished.entrySet()) {
			// One statement per map entry, all with the same flag; an empty map runs none.
			getJdbcTemplate().update(UPSERT, entry.getKey(), entry.getValue(), flag);
		}
	}
}
