/*
 * Generic load, insert and update over the shared DAO bean named dao, for the one entity class a
 * subclass registers.
 */
package com.hp.hpl.ccs.service.impl;

import java.util.List;

import javax.annotation.Resource;

import org.hibernate.criterion.Criterion;
import org.hibernate.criterion.Restrictions;

import com.hp.hpl.ccs.dao.base.DAO;
import com.hp.hpl.ccs.service.CRUDService;

/**
 * CRUDService through the DAO; a subclass names its entity class with setEntityClass.
 */
public class CRUDServiceImpl<T> implements CRUDService<T> {

	protected @Resource(name = "dao") DAO dao;

	private Class<T> entityClass;

	public void setEntityClass(Class<T> entityClass) {
		this.entityClass = entityClass;
	}

	@Override
	public T get(Long id) {
		// entityClass must be set before this runs. An id-equality criterion yields a list, so a
		// missing id gives an empty list and thus null.
		List<T> list = dao.getList(entityClass, new Criterion[] { Restrictions.idEq(id) });
		return list.isEmpty() ? null : list.get(0);
	}

	@Override
	public void save(T entity) {
		dao.save(entity);
	}

	@Override
	public void update(T entity) {
		dao.update(entity);
	}
}
