package com.hp.hpl.ccs.dao;

import org.springframework.orm.hibernate3.support.HibernateDaoSupport;
import org.springframework.transaction.annotation.Transactional;

@Transactional
@SuppressWarnings("deprecation")
public class FeedItemImageDAOImpl extends HibernateDaoSupport implements IFeedItemImageDAO {

	@Override
	public void deleteFeedItemImageByFeedItemId(Long feedItemId) {
		getHibernateTemplate().bulkUpdate("delete from FeedItemImage where feedItemId = ?", feedItemId);
	}
}
