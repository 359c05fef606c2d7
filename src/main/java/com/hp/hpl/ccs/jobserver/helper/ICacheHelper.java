/*
 * Declares cache operations by string key (store, fetch, remove, counter adjustment) plus
 * shutdown, implemented by CacheHelperImpl.
 */
package com.hp.hpl.ccs.jobserver.helper;

public interface ICacheHelper {
		
		public void shutdown();
		
		public boolean put(String key, Object value);
		
		public Object get(String key);
		
		public boolean remove(String key);
		
		public long increment(String key, long delta);
		
		public long decrement(String key, long delta);
		
		public void shutdownMemcached();
		
}
