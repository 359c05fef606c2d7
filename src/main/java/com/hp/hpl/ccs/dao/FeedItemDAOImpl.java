package com.hp.hpl.ccs.dao;

import org.springframework.orm.hibernate3.support.HibernateDaoSupport;
import org.springframework.transaction.annotation.Transactional;

@Transactional
@SuppressWarnings("deprecation")
public class FeedItemDAOImpl extends HibernateDaoSupport implements IFeedItemDAO {

	@Override
	public boolean isExistFeedItemHash(String feedItemHash) {
		Long count = (Long) getHibernateTemplate().find(
				"select count(*) from FeedItem where feedItemHash = ?", feedItemHash).get(0);
		return count.longValue() > 0;
	}
}
