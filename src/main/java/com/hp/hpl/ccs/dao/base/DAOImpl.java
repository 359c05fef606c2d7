package com.hp.hpl.ccs.dao.base;

import java.sql.SQLException;
import java.util.List;

import org.hibernate.Criteria;
import org.hibernate.HibernateException;
import org.hibernate.Query;
import org.hibernate.Session;
import org.hibernate.criterion.Criterion;
import org.springframework.orm.hibernate3.HibernateCallback;
import org.springframework.orm.hibernate3.support.HibernateDaoSupport;
import org.springframework.transaction.annotation.Transactional;

/**
 * DAO on Hibernate: HibernateTemplate translates Hibernate's exceptions into Spring's.
 */
@Transactional
@SuppressWarnings({ "rawtypes", "unchecked", "deprecation" })
public class DAOImpl extends HibernateDaoSupport implements DAO {

	@Override
	public void save(Object entity) {
		getHibernateTemplate().save(entity);
	}

	@Override
	public void update(Object entity) {
		getHibernateTemplate().update(entity);
	}

	@Override
	public void saveOrUpdate(Object entity) {
		getHibernateTemplate().saveOrUpdate(entity);
	}

	@Override
	public List find(String hql) {
		return getHibernateTemplate().find(hql);
	}

	@Override
	public List find(String hql, Object[] params) {
		return getHibernateTemplate().find(hql, params);
	}

	@Override
	public List find(String hql, int firstResult, int maxResults) {
		return find(hql, null, firstResult, maxResults);
	}

	@Override
	public List find(final String hql, final Object[] params, final int firstResult, final int maxResults) {
		return getHibernateTemplate().execute(new HibernateCallback<List>() {
			public List doInHibernate(Session session) throws HibernateException, SQLException {
				Query query = session.createQuery(hql);
				for (int i = 0; params != null && i < params.length; i++) {
					query.setParameter(i, params[i]);
				}
				query.setFirstResult(firstResult);
				query.setMaxResults(maxResults);
				return query.list();
			}
		});
	}

	@Override
	public <T> List<T> getList(final Class<T> entityClass, final Criterion[] criterions) {
		return getHibernateTemplate().execute(new HibernateCallback<List<T>>() {
			public List<T> doInHibernate(Session session) throws HibernateException, SQLException {
				Criteria criteria = session.createCriteria(entityClass);
				for (int i = 0; criterions != null && i < criterions.length; i++) {
					criteria.add(criterions[i]);
				}
				return criteria.list();
			}
		});
	}

	@Override
	public int executeUpdate(String hql, Object[] params) {
		return getHibernateTemplate().bulkUpdate(hql, params);
	}
}
