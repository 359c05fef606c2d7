/*
 * Feed lookups and bulk updates on top of the generic service. Single loads use the inherited id
 * query. A list of ids becomes one HQL in-clause with one positional placeholder per id. Type
 * filters sort by feedId.
 */
package com.hp.hpl.ccs.service.impl;

import java.util.ArrayList;
import java.util.List;

import com.hp.hpl.ccs.model.FeedInfo;
import com.hp.hpl.ccs.service.IFeedService;

/**
 * Feeds through the DAO.
 */
public class FeedServiceImpl extends CRUDServiceImpl<FeedInfo> implements IFeedService {

	public FeedServiceImpl() {
		setEntityClass(FeedInfo.class);
	}

	@Override
	public FeedInfo findById(Long feedId) {
		return get(feedId);
	}

	@Override
	public List<FeedInfo> findByIds(List<Long> ids) {
		return findByIds(ids, "FeedInfo", "feedId");
	}

	@Override
	@SuppressWarnings("unchecked")
	public List<FeedInfo> findByIds(List<Long> ids, String entityName, String idProperty) {
		// Returns a new empty list before any query is built, so a query with zero placeholders is
		// never sent.
		if (ids == null || ids.isEmpty()) {
			return new ArrayList<FeedInfo>(0);
		}
		// For ids [3, 7] the text is "from FeedInfo where feedId in (?,?)", bound in list order
		// from ids.toArray().
		StringBuilder hql = new StringBuilder("from " + entityName + " where " + idProperty + " in (");
		for (int i = 0; i < ids.size(); i++) {
			hql.append(i == 0 ? "?" : ",?");
		}
		hql.append(")");
		return dao.find(hql.toString(), ids.toArray());
	}

	@Override
	@SuppressWarnings("unchecked")
	public List<FeedInfo> findAllValidFeeds(int sourceType, Integer contentFlag) {
		if (contentFlag == null) {
			return dao.find("from FeedInfo where sourceType = ? order by feedId", new Object[] { sourceType });
		}
		return dao.find("from FeedInfo where sourceType = ? and contentFlag = ? order by feedId",
				new Object[] { sourceType, contentFlag });
	}

	@Override
	public void updateAll(List<FeedInfo> feeds) {
		// One DAO update per feed, in list order; an empty list does nothing.
		for (FeedInfo feed : feeds) {
			dao.update(feed);
		}
	}
}
