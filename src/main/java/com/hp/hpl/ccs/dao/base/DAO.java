package com.hp.hpl.ccs.dao.base;

import java.util.List;

import org.hibernate.criterion.Criterion;

/**
 * Generic data access over the mapped entities. Each call runs in its own transaction (unless
 * the caller already has one); failures are Spring's unchecked DataAccessException, a duplicate
 * key a DataIntegrityViolationException. Query parameters are positional "?", bound in array
 * order.
 */
@SuppressWarnings("rawtypes")
public interface DAO {

	/** Inserts the object and sets its generated id. */
	void save(Object entity);

	void update(Object entity);

	void saveOrUpdate(Object entity);

	List find(String hql);

	List find(String hql, Object[] params);

	List find(String hql, int firstResult, int maxResults);

	List find(String hql, Object[] params, int firstResult, int maxResults);

	/** The objects of the class that meet every criterion. */
	<T> List<T> getList(Class<T> entityClass, Criterion[] criterions);

	/** Runs an HQL update or delete; returns the number of rows. */
	int executeUpdate(String hql, Object[] params);
}
