package com.hp.hpl.ccs.service;

/**
 * Load, insert and update of one entity type.
 */
public interface CRUDService<T> {

	/** The loaded object, or null if there is none with this id. */
	T get(Long id);

	void save(T entity);

	void update(T entity);
}
