/*
 * Wraps an injected memcached client behind the ICacheHelper operations and turns client failures
 * into IllegalArgumentException. Each data method first checks that the client field was set, then
 * makes one call on the client. put and get also set the client's operation timeout to 5000 ms
 * before that call. shutdown only calls shutdownMemcached, which closes the client if present and
 * does nothing when the field is null.
 */
package com.hp.hpl.ccs.jobserver.helper;

import java.io.IOException;

import javax.annotation.Resource;

import net.rubyeye.xmemcached.MemcachedClient;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class CacheHelperImpl implements ICacheHelper {
		
		private static Log log = LogFactory.getLog(CacheHelperImpl.class);
		
		/**
		 * Filled by resource injection from the bean named memcachedClient; the constructor leaves
		 * it null, so every data method throws until injection has happened.
		 */
		@Resource(name = "memcachedClient")
		private MemcachedClient memcachedClient;
		
		public CacheHelperImpl() {
		}
		
		@Override
		public void shutdown() {
				shutdownMemcached();
		}
		
		@Override
		public boolean put(String key, Object value) {
				
				if (memcachedClient != null) {
						// The timeout is set on the shared client object rather than passed per
						// call; remove, increment and decrement do not set it and run with
						// whatever value the client currently holds.
						memcachedClient.setOpTimeout(5000);	// ms
						try {
								// Expiry 0 is passed, which in memcached means the entry does not
								// expire by time; the client's boolean result is returned
								// unchanged.
								return memcachedClient.set(key, 0, value);
						} catch (Exception e) {
								// The original exception is kept as the cause, and its message
								// follows the ":::[put]msg->" prefix.
								throw new IllegalArgumentException(":::[put]msg->" + e.getMessage(), e);
						}
				} else {
						throw new IllegalArgumentException(":::[put]memcachedClient is null");
				}
				
		}
		
		@Override
		public Object get(String key) {
				
				if (memcachedClient != null) {
						memcachedClient.setOpTimeout(5000);	// ms
						try {
								return memcachedClient.get(key);
						} catch (Exception e) {
								throw new IllegalArgumentException(":::[get]msg->" + e.getMessage(), e);
						}
				} else {
						throw new IllegalArgumentException(":::[get]memcachedClient is null");
				}
				
		}
		
		@Override
		public boolean remove(String key) {
				
				if (memcachedClient != null) {
						try {
								return memcachedClient.delete(key);
						} catch (Exception e) {
								throw new IllegalArgumentException(":::[remove]msg->" + e.getMessage(), e);
						}
				} else {
						throw new IllegalArgumentException(":::[remove]memcachedClient is null");
				}
				
		}
		
		@Override
		public long increment(String key, long delta) {
				
				if (memcachedClient != null) {
						try {
								// Returns the counter value the client reports; if the injected
								// client is DummyMemcachedClient, the result is 0.
								return memcachedClient.incr(key, delta);
						} catch (Exception e) {
								throw new IllegalArgumentException(":::[increment]msg->" + e.getMessage(), e);
						}
				} else {
						throw new IllegalArgumentException(":::[increment]memcachedClient is null");
				}
				
		}
		
		@Override
		public long decrement(String key, long delta) {
				
				if (memcachedClient != null) {
						try {
								return memcachedClient.decr(key, delta);
						} catch (Exception e) {
								throw new IllegalArgumentException(":::[decrement]msg->" + e.getMessage(), e);
						}
				} else {
						throw new IllegalArgumentException(":::[decrement]memcachedClient is null");
				}
				
		}
		
		@Override
		public void shutdownMemcached() {
				if (memcachedClient != null)
						try {
								memcachedClient.shutdown();
						} catch (IOException e) {
								// Unlike the other rethrows here, this one keeps only the
								// IOException's message and does not attach it as the cause.
								throw new IllegalArgumentException(":::[shutdown]msg->" + e.getMessage());
						}
		}
		
}
