package com.hp.hpl.ccs.dao;

import org.springframework.orm.hibernate3.support.HibernateDaoSupport;
import org.springframework.transaction.annotation.Transactional;

import com.hp.hpl.ccs.model.FeedInfo;

@Transactional
@SuppressWarnings("deprecation")
public class FeedInfoDAOImpl extends HibernateDaoSupport implements IFeedInfoDAO {

	@Override
	public FeedInfo getFeedInfo(Long feedId) {
		return getHibernateTemplate().get(FeedInfo.class, feedId);
	}
}
