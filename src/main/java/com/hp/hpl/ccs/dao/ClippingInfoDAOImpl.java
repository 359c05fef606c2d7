package com.hp.hpl.ccs.dao;

import java.util.List;

import org.springframework.orm.hibernate3.support.HibernateDaoSupport;
import org.springframework.transaction.annotation.Transactional;

import com.hp.hpl.ccs.model.ClippingInfo;

@Transactional
@SuppressWarnings("deprecation")
public class ClippingInfoDAOImpl extends HibernateDaoSupport implements ClippingInfoDAO {

	@Override
	public ClippingInfo findLatestClippingInfoByFeedId(Long feedId) {
		List<?> list = getHibernateTemplate().find(
				"from ClippingInfo c where c.feedInfo.feedId = ? and c.latestFlag = 1 order by c.clippingId desc", feedId);
		return list.isEmpty() ? null : (ClippingInfo) list.get(0);
	}

	@Override
	public void save(ClippingInfo clippingInfo) {
		getHibernateTemplate().save(clippingInfo);
	}

	@Override
	public void saveOrUpdate(ClippingInfo clippingInfo) {
		getHibernateTemplate().saveOrUpdate(clippingInfo);
	}
}
