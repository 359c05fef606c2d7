/*
 * Implements the xmemcached MemcachedClient interface without any server connection or stored
 * data: each method either does nothing or returns a fixed false, 0 or null. Because nothing is
 * kept, a value passed to set never comes back from get, setters never change what the matching
 * getters report, and no method throws any of the exceptions its signature declares. Arguments,
 * including null keys, negative deltas and zero or negative timeouts, are accepted and ignored.
 * When CacheHelperImpl holds this client, its put and remove return false, get returns null, and
 * increment and decrement return 0.
 */
package com.hp.hpl.ccs.jobserver.helper;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.Queue;
import java.util.concurrent.TimeoutException;

import net.rubyeye.xmemcached.CASOperation;
import net.rubyeye.xmemcached.Counter;
import net.rubyeye.xmemcached.GetsResponse;
import net.rubyeye.xmemcached.KeyIterator;
import net.rubyeye.xmemcached.MemcachedClient;
import net.rubyeye.xmemcached.MemcachedClientStateListener;
import net.rubyeye.xmemcached.auth.AuthInfo;
import net.rubyeye.xmemcached.buffer.BufferAllocator;
import net.rubyeye.xmemcached.exception.MemcachedException;
import net.rubyeye.xmemcached.impl.ReconnectRequest;
import net.rubyeye.xmemcached.networking.Connector;
import net.rubyeye.xmemcached.transcoders.Transcoder;
import net.rubyeye.xmemcached.utils.Protocol;

/**
 * Declares no fields, so every instance behaves the same and concurrent callers share no state.
 */
public class DummyMemcachedClient implements MemcachedClient {

	/* (non-Javadoc)
	 * @see net.rubyeye.xmemcached.MemcachedClient#add(java.lang.String, int, java.lang.Object)
	 */
	@Override
	public boolean add(String key, int exp, Object value)
			throws TimeoutException, InterruptedException, MemcachedException {
		
		// Reports the add as not performed, the same answer memcached gives when the key already
		// exists, so a caller cannot tell the two apart; the value is dropped.
		return false;
	}

	/* (non-Javadoc)
	 * @see net.rubyeye.xmemcached.MemcachedClient#add(java.lang.String, int, java.lang.Object, long)
	 */
	@Override
	public boolean add(String key, int exp, Object value, long timeout)
			throws TimeoutException, InterruptedException, MemcachedException {
		
		// The timeout is ignored, so this returns at once with false whatever its value, even 0.
		return false;
	}

	/* (non-Javadoc)
	 * @see net.rubyeye.xmemcached.MemcachedClient#add(java.lang.String, int, T, net.rubyeye.xmemcached.transcoders.Transcoder)
	 */
	@Override
	public <T> boolean add(String key, int exp, T value,
			Transcoder<T> transcoder) throws TimeoutException,
			InterruptedException, MemcachedException {
		
		// The transcoder is never called, so the value is not serialized and no encoding error can
		// surface.
		return false;
	}

	/* (non-Javadoc)
	 * @see net.rubyeye.xmemcached.MemcachedClient#add(java.lang.String, int, T, net.rubyeye.xmemcached.transcoders.Transcoder, long)
	 */
	@Override
	public <T> boolean add(String key, int exp, T value,
			Transcoder<T> transcoder, long timeout) throws TimeoutException,
			InterruptedException, MemcachedException {
		
		// Combines the ignored transcoder and the ignored timeout of the overloads above; the
		// result is still false.
		return false;
	}

	/* (non-Javadoc)
	 * @see net.rubyeye.xmemcached.MemcachedClient#addServer(java.net.InetSocketAddress)
	 */
	@Override
	public void addServer(InetSocketAddress address) throws IOException {
		
		
	}

	/* (non-Javadoc)
	 * @see net.rubyeye.xmemcached.MemcachedClient#addServer(java.lang.String)
	 */
	@Override
	public void addServer(String host) throws IOException {
		
		
	}

	/* (non-Javadoc)
	 * @see net.rubyeye.xmemcached.MemcachedClient#addServer(java.lang.String, int)
	 */
	@Override
	public void addServer(String host, int port) throws IOException {
		
		
	}

	/* (non-Javadoc)
	 * @see net.rubyeye.xmemcached.MemcachedClient#addServer(java.net.InetSocketAddress, int)
	 */
	@Override
	public void addServer(InetSocketAddress address, int weight)
			throws IOException {
		
		
	}

	/* (non-Javadoc)
	 * @see net.rubyeye.xmemcached.MemcachedClient#addServer(java.lang.String, int, int)
	 */
	@Override
	public void addServer(String host, int port, int weight) throws IOException {
		
		
	}

	/* (non-Javadoc)
	 * @see net.rubyeye.xmemcached.MemcachedClient#addStateListener(net.rubyeye.xmemcached.MemcachedClientStateListener)
	 */
	@Override
	public void addStateListener(MemcachedClientStateListener listener) {
		
		
	}

	/* (non-Javadoc)
	 * @see net.rubyeye.xmemcached.MemcachedClient#addWithNoReply(java.lang.String, int, java.lang.Object)
	 */
	@Override
	public void addWithNoReply(String key, int exp, Object value)
			throws InterruptedException, MemcachedException {
		
		
	}

	/* (non-Javadoc)
	 * @see net.rubyeye.xmemcached.MemcachedClient#addWithNoReply(java.lang.String, int, T, net.rubyeye.xmemcached.transcoders.Transcoder)
	 */
	@Override
	public <T> void addWithNoReply(String key, int exp, T value,
			Transcoder<T> transcoder) throws InterruptedException,
			MemcachedException {
		
		
	}

	/* (non-Javadoc)
	 * @see net.rubyeye.xmemcached.MemcachedClient#append(java.lang.String, java.lang.Object)
	 */
	@Override
	public boolean append(String key, Object addValue) throws TimeoutException,
			InterruptedException, MemcachedException {
		
		// Nothing is appended because no entry exists; a caller checking this boolean sees the
		// same false for every key.
		return false;
	}

	/* (non-Javadoc)
	 * @see net.rubyeye.xmemcached.MemcachedClient#append(java.lang.String, java.lang.Object, long)
	 */
	@Override
	public boolean append(String key, Object addValue, long timeout)
			throws TimeoutException, InterruptedException, MemcachedException {
		
		// Same false as the two-argument append; the timeout has no effect.
		return false;
	}

	/* (non-Javadoc)
	 * @see net.rubyeye.xmemcached.MemcachedClient#appendWithNoReply(java.lang.String, java.lang.Object)
	 */
	@Override
	public void appendWithNoReply(String key, Object addValue)
			throws InterruptedException, MemcachedException {
		
		
	}

	/* (non-Javadoc)
	 * @see net.rubyeye.xmemcached.MemcachedClient#cas(java.lang.String, net.rubyeye.xmemcached.CASOperation)
	 */
	@Override
	public <T> boolean cas(String key, CASOperation<T> operation)
			throws TimeoutException, InterruptedException, MemcachedException {
		
		// The CASOperation is never invoked, so no new value is computed and no retry takes place;
		// false reports the swap as not applied.
		return false;
	}

	/* (non-Javadoc)
	 * @see net.rubyeye.xmemcached.MemcachedClient#cas(java.lang.String, net.rubyeye.xmemcached.GetsResponse, net.rubyeye.xmemcached.CASOperation)
	 */
	@Override
	public <T> boolean cas(String key, GetsResponse<T> cacheItem,
			CASOperation<T> operation) throws TimeoutException,
			InterruptedException, MemcachedException {
		
		// The supplied GetsResponse, including its cas value, is ignored; a null cacheItem is
		// accepted and gives the same false.
		return false;
	}

	/* (non-Javadoc)
	 * @see net.rubyeye.xmemcached.MemcachedClient#cas(java.lang.String, int, net.rubyeye.xmemcached.CASOperation)
	 */
	@Override
	public <T> boolean cas(String key, int exp, CASOperation<T> operation)
			throws TimeoutException, InterruptedException, MemcachedException {
		
		// The expiry is unused; cas("k", 60, op) returns false exactly like cas("k", op).
		return false;
	}

	/* (non-Javadoc)
	 * @see net.rubyeye.xmemcached.MemcachedClient#cas(java.lang.String, int, java.lang.Object, long)
	 */
	@Override
	public boolean cas(String key, int exp, Object value, long cas)
			throws TimeoutException, InterruptedException, MemcachedException {
		
		// A cas value could never come from gets here, since gets returns null; the answer is
		// false for any cas number, including 0.
		return false;
	}

	/* (non-Javadoc)
	 * @see net.rubyeye.xmemcached.MemcachedClient#cas(java.lang.String, int, net.rubyeye.xmemcached.CASOperation, net.rubyeye.xmemcached.transcoders.Transcoder)
	 */
	@Override
	public <T> boolean cas(String key, int exp, CASOperation<T> operation,
			Transcoder<T> transcoder) throws TimeoutException,
			InterruptedException, MemcachedException {
		
		// Neither the operation nor the transcoder is called; false is returned without reading or
		// writing anything.
		return false;
	}

	/* (non-Javadoc)
	 * @see net.rubyeye.xmemcached.MemcachedClient#cas(java.lang.String, int, net.rubyeye.xmemcached.GetsResponse, net.rubyeye.xmemcached.CASOperation)
	 */
	@Override
	public <T> boolean cas(String key, int exp, GetsResponse<T> cacheItem,
			CASOperation<T> operation) throws TimeoutException,
			InterruptedException, MemcachedException {
		
		// Expiry, cached item and operation are all ignored; the result equals that of the shorter
		// overloads.
		return false;
	}

	/* (non-Javadoc)
	 * @see net.rubyeye.xmemcached.MemcachedClient#cas(java.lang.String, int, java.lang.Object, long, long)
	 */
	@Override
	public boolean cas(String key, int exp, Object value, long cas, long timeout)
			throws TimeoutException, InterruptedException, MemcachedException {
		
		// The extra timeout neither delays nor shortens anything; the call ends immediately with
		// false.
		return false;
	}

	/* (non-Javadoc)
	 * @see net.rubyeye.xmemcached.MemcachedClient#cas(java.lang.String, int, T, net.rubyeye.xmemcached.transcoders.Transcoder, long)
	 */
	@Override
	public <T> boolean cas(String key, int exp, T value,
			Transcoder<T> transcoder, long cas) throws TimeoutException,
			InterruptedException, MemcachedException {
		
		// The value is never passed to the transcoder, so a transcoder that would throw on it is
		// never reached.
		return false;
	}

	/* (non-Javadoc)
	 * @see net.rubyeye.xmemcached.MemcachedClient#cas(java.lang.String, int, net.rubyeye.xmemcached.GetsResponse, net.rubyeye.xmemcached.CASOperation, net.rubyeye.xmemcached.transcoders.Transcoder)
	 */
	@Override
	public <T> boolean cas(String key, int exp, GetsResponse<T> cacheItem,
			CASOperation<T> operation, Transcoder<T> transcoder)
			throws TimeoutException, InterruptedException, MemcachedException {
		
		// The widest GetsResponse overload still touches none of its five arguments and returns
		// false.
		return false;
	}

	/* (non-Javadoc)
	 * @see net.rubyeye.xmemcached.MemcachedClient#cas(java.lang.String, int, T, net.rubyeye.xmemcached.transcoders.Transcoder, long, long)
	 */
	@Override
	public <T> boolean cas(String key, int exp, T value,
			Transcoder<T> transcoder, long cas, long timeout)
			throws TimeoutException, InterruptedException, MemcachedException {
		
		// Returns false for any combination of value, cas number and timeout, including a timeout
		// of 0.
		return false;
	}

	/* (non-Javadoc)
	 * @see net.rubyeye.xmemcached.MemcachedClient#casWithNoReply(java.lang.String, net.rubyeye.xmemcached.CASOperation)
	 */
	@Override
	public <T> void casWithNoReply(String key, CASOperation<T> operation)
			throws TimeoutException, InterruptedException, MemcachedException {
		
		
	}

	/* (non-Javadoc)
	 * @see net.rubyeye.xmemcached.MemcachedClient#casWithNoReply(java.lang.String, net.rubyeye.xmemcached.GetsResponse, net.rubyeye.xmemcached.CASOperation)
	 */
	@Override
	public <T> void casWithNoReply(String key, GetsResponse<T> cacheItem,
			CASOperation<T> operation) throws TimeoutException,
			InterruptedException, MemcachedException {
		
		
	}

	/* (non-Javadoc)
	 * @see net.rubyeye.xmemcached.MemcachedClient#casWithNoReply(java.lang.String, int, net.rubyeye.xmemcached.CASOperation)
	 */
	@Override
	public <T> void casWithNoReply(String key, int exp,
			CASOperation<T> operation) throws TimeoutException,
			InterruptedException, MemcachedException {
		
		
	}

	/* (non-Javadoc)
	 * @see net.rubyeye.xmemcached.MemcachedClient#casWithNoReply(java.lang.String, int, net.rubyeye.xmemcached.GetsResponse, net.rubyeye.xmemcached.CASOperation)
	 */
	@Override
	public <T> void casWithNoReply(String key, int exp,
			GetsResponse<T> cacheItem, CASOperation<T> operation)
			throws TimeoutException, InterruptedException, MemcachedException {
		
		
	}

	/* (non-Javadoc)
	 * @see net.rubyeye.xmemcached.MemcachedClient#decr(java.lang.String, long)
	 */
	@Override
	public long decr(String key, long delta) throws TimeoutException,
			InterruptedException, MemcachedException {
		
		// Returns 0 for any delta; decr("n", 5) after incr("n", 10) is still 0, since no counter
		// is kept.
		return 0;
	}

	/* (non-Javadoc)
	 * @see net.rubyeye.xmemcached.MemcachedClient#decr(java.lang.String, long, long)
	 */
	@Override
	public long decr(String key, long delta, long defaultValue)
			throws TimeoutException, InterruptedException, MemcachedException {
		
		// defaultValue is not used as a result: decr("n", 1, 7) returns 0, not 7.
		return 0;
	}

	/* (non-Javadoc)
	 * @see net.rubyeye.xmemcached.MemcachedClient#decr(java.lang.String, long, long, long)
	 */
	@Override
	public long decr(String key, long delta, long defaultValue, long timeout)
			throws TimeoutException, InterruptedException, MemcachedException {
		
		// The timeout is ignored as well; the answer is 0 for every key and argument combination.
		return 0;
	}

	/* (non-Javadoc)
	 * @see net.rubyeye.xmemcached.MemcachedClient#decrWithNoReply(java.lang.String, long)
	 */
	@Override
	public void decrWithNoReply(String key, long delta)
			throws InterruptedException, MemcachedException {
		
		
	}

	/* (non-Javadoc)
	 * @see net.rubyeye.xmemcached.MemcachedClient#delete(java.lang.String)
	 */
	@Override
	public boolean delete(String key) throws TimeoutException,
			InterruptedException, MemcachedException {
		
		// Returns false even for a key just passed to set, because set stores nothing;
		// CacheHelperImpl.remove passes this false on.
		return false;
	}

	/* (non-Javadoc)
	 * @see net.rubyeye.xmemcached.MemcachedClient#delete(java.lang.String, int)
	 */
	@Override
	public boolean delete(String key, int opFlag) throws TimeoutException,
			InterruptedException, MemcachedException {
		
		// The opFlag argument is unused; delete("k", 0) and delete("k", 1) both give false.
		return false;
	}

	/* (non-Javadoc)
	 * @see net.rubyeye.xmemcached.MemcachedClient#deleteWithNoReply(java.lang.String)
	 */
	@Override
	public void deleteWithNoReply(String key) throws InterruptedException,
			MemcachedException {
		
		
	}

	/* (non-Javadoc)
	 * @see net.rubyeye.xmemcached.MemcachedClient#deleteWithNoReply(java.lang.String, int)
	 */
	@Override
	public void deleteWithNoReply(String key, int opFlag)
			throws InterruptedException, MemcachedException {
		
		
	}

	/* (non-Javadoc)
	 * @see net.rubyeye.xmemcached.MemcachedClient#flushAll()
	 */
	@Override
	public void flushAll() throws TimeoutException, InterruptedException,
			MemcachedException {
		
		
	}

	/* (non-Javadoc)
	 * @see net.rubyeye.xmemcached.MemcachedClient#flushAll(long)
	 */
	@Override
	public void flushAll(long timeout) throws TimeoutException,
			InterruptedException, MemcachedException {
		
		
	}

	/* (non-Javadoc)
	 * @see net.rubyeye.xmemcached.MemcachedClient#flushAll(java.net.InetSocketAddress)
	 */
	@Override
	public void flushAll(InetSocketAddress address) throws MemcachedException,
			InterruptedException, TimeoutException {
		
		
	}

	/* (non-Javadoc)
	 * @see net.rubyeye.xmemcached.MemcachedClient#flushAll(java.lang.String)
	 */
	@Override
	public void flushAll(String memcachedServer) throws TimeoutException,
			InterruptedException, MemcachedException {
		
		
	}

	/* (non-Javadoc)
	 * @see net.rubyeye.xmemcached.MemcachedClient#flushAll(java.net.InetSocketAddress, long)
	 */
	@Override
	public void flushAll(InetSocketAddress address, long timeout)
			throws MemcachedException, InterruptedException, TimeoutException {
		
		
	}

	/* (non-Javadoc)
	 * @see net.rubyeye.xmemcached.MemcachedClient#flushAll(int, long)
	 */
	@Override
	public void flushAll(int exp, long timeout) throws TimeoutException,
			InterruptedException, MemcachedException {
		
		
	}

	/* (non-Javadoc)
	 * @see net.rubyeye.xmemcached.MemcachedClient#flushAll(java.net.InetSocketAddress, long, int)
	 */
	@Override
	public void flushAll(InetSocketAddress address, long timeout, int exp)
			throws MemcachedException, InterruptedException, TimeoutException {
		
		
	}

	/* (non-Javadoc)
	 * @see net.rubyeye.xmemcached.MemcachedClient#flushAllWithNoReply()
	 */
	@Override
	public void flushAllWithNoReply() throws InterruptedException,
			MemcachedException {
		
		
	}

	/* (non-Javadoc)
	 * @see net.rubyeye.xmemcached.MemcachedClient#flushAllWithNoReply(java.net.InetSocketAddress)
	 */
	@Override
	public void flushAllWithNoReply(InetSocketAddress address)
			throws MemcachedException, InterruptedException {
		
		
	}

	/* (non-Javadoc)
	 * @see net.rubyeye.xmemcached.MemcachedClient#flushAllWithNoReply(int)
	 */
	@Override
	public void flushAllWithNoReply(int timeout) throws InterruptedException,
			MemcachedException {
		
		
	}

	/* (non-Javadoc)
	 * @see net.rubyeye.xmemcached.MemcachedClient#flushAllWithNoReply(java.net.InetSocketAddress, int)
	 */
	@Override
	public void flushAllWithNoReply(InetSocketAddress address, int timeout)
			throws MemcachedException, InterruptedException {
		
		
	}

	/* (non-Javadoc)
	 * @see net.rubyeye.xmemcached.MemcachedClient#get(java.lang.String)
	 */
	@Override
	public <T> T get(String key) throws TimeoutException, InterruptedException,
			MemcachedException {
		
		// A caller cannot tell this null from a cache miss; T is inferred at the call site, so the
		// null fits any target type.
		return null;
	}

	/* (non-Javadoc)
	 * @see net.rubyeye.xmemcached.MemcachedClient#get(java.util.Collection)
	 */
	@Override
	public <T> Map<String, T> get(Collection<String> keyCollection)
			throws TimeoutException, InterruptedException, MemcachedException {
		
		// Returns null rather than a map, even for an empty key collection, so callers must test
		// for null before reading entries.
		return null;
	}

	/* (non-Javadoc)
	 * @see net.rubyeye.xmemcached.MemcachedClient#get(java.lang.String, long)
	 */
	@Override
	public <T> T get(String key, long timeout) throws TimeoutException,
			InterruptedException, MemcachedException {
		
		// The timeout has no effect; the result is null as in the one-argument get.
		return null;
	}

	/* (non-Javadoc)
	 * @see net.rubyeye.xmemcached.MemcachedClient#get(java.lang.String, net.rubyeye.xmemcached.transcoders.Transcoder)
	 */
	@Override
	public <T> T get(String key, Transcoder<T> transcoder)
			throws TimeoutException, InterruptedException, MemcachedException {
		
		// The transcoder is never asked to decode anything, so its errors cannot appear here.
		return null;
	}

	/* (non-Javadoc)
	 * @see net.rubyeye.xmemcached.MemcachedClient#get(java.util.Collection, long)
	 */
	@Override
	public <T> Map<String, T> get(Collection<String> keyCollection, long timeout)
			throws TimeoutException, InterruptedException, MemcachedException {
		
		// Like the other batch get, this yields null rather than an empty map, with the timeout
		// ignored.
		return null;
	}

	/* (non-Javadoc)
	 * @see net.rubyeye.xmemcached.MemcachedClient#get(java.lang.String, long, net.rubyeye.xmemcached.transcoders.Transcoder)
	 */
	@Override
	public <T> T get(String key, long timeout, Transcoder<T> transcoder)
			throws TimeoutException, InterruptedException, MemcachedException {
		
		// Timeout and transcoder are both ignored; null is returned at once.
		return null;
	}

	/* (non-Javadoc)
	 * @see net.rubyeye.xmemcached.MemcachedClient#getAvaliableServers()
	 */
	@Override
	public Collection<InetSocketAddress> getAvaliableServers() {
		
		// Returns null even after addServer calls, since those add nothing; iterating the result
		// without a null check throws NullPointerException.
		return null;
	}

	/* (non-Javadoc)
	 * @see net.rubyeye.xmemcached.MemcachedClient#getConnectTimeout()
	 */
	@Override
	public long getConnectTimeout() {
		
		// setConnectTimeout stores nothing, so this reads 0 even after setConnectTimeout(5000).
		return 0;
	}

	/* (non-Javadoc)
	 * @see net.rubyeye.xmemcached.MemcachedClient#getConnector()
	 */
	@Override
	public Connector getConnector() {
		
		// No connector object exists; dereferencing this result throws NullPointerException.
		return null;
	}

	/* (non-Javadoc)
	 * @see net.rubyeye.xmemcached.MemcachedClient#getCounter(java.lang.String)
	 */
	@Override
	public Counter getCounter(String key) {
		
		// No Counter is created, so any method called on the result throws NullPointerException.
		return null;
	}

	/* (non-Javadoc)
	 * @see net.rubyeye.xmemcached.MemcachedClient#getCounter(java.lang.String, long)
	 */
	@Override
	public Counter getCounter(String key, long defaultValue) {
		
		// defaultValue is dropped together with the key; the result is null, not a counter
		// starting at that value.
		return null;
	}

	/* (non-Javadoc)
	 * @see net.rubyeye.xmemcached.MemcachedClient#getKeyIterator(java.net.InetSocketAddress)
	 */
	@Override
	public KeyIterator getKeyIterator(InetSocketAddress address)
			throws MemcachedException, InterruptedException, TimeoutException {
		
		// The address is not checked and no keys exist; the result is null, not an empty iterator.
		return null;
	}

	/* (non-Javadoc)
	 * @see net.rubyeye.xmemcached.MemcachedClient#getOpTimeout()
	 */
	@Override
	public long getOpTimeout() {
		
		// Reads 0 even right after CacheHelperImpl calls setOpTimeout(5000), because that setter
		// keeps nothing.
		return 0;
	}

	/* (non-Javadoc)
	 * @see net.rubyeye.xmemcached.MemcachedClient#getProtocol()
	 */
	@Override
	public Protocol getProtocol() {
		
		// No protocol is chosen, so the result is null rather than any Protocol constant.
		return null;
	}

	/* (non-Javadoc)
	 * @see net.rubyeye.xmemcached.MemcachedClient#getServersDescription()
	 */
	@Override
	public List<String> getServersDescription() {
		
		// Returns null, not an empty list, even though no servers are known.
		return null;
	}

	/* (non-Javadoc)
	 * @see net.rubyeye.xmemcached.MemcachedClient#getStateListeners()
	 */
	@Override
	public Collection<MemcachedClientStateListener> getStateListeners() {
		
		// Listeners passed to addStateListener are not kept, so this is null rather than a
		// collection holding them.
		return null;
	}

	/* (non-Javadoc)
	 * @see net.rubyeye.xmemcached.MemcachedClient#getStats()
	 */
	@Override
	public Map<InetSocketAddress, Map<String, String>> getStats()
			throws MemcachedException, InterruptedException, TimeoutException {
		
		// No servers are queried; the result is null rather than a map keyed by server address.
		return null;
	}

	/* (non-Javadoc)
	 * @see net.rubyeye.xmemcached.MemcachedClient#getStats(long)
	 */
	@Override
	public Map<InetSocketAddress, Map<String, String>> getStats(long timeout)
			throws MemcachedException, InterruptedException, TimeoutException {
		
		// The timeout changes nothing; the stats result is null as in the no-argument form.
		return null;
	}

	/* (non-Javadoc)
	 * @see net.rubyeye.xmemcached.MemcachedClient#getStatsByItem(java.lang.String)
	 */
	@Override
	public Map<InetSocketAddress, Map<String, String>> getStatsByItem(
			String itemName) throws MemcachedException, InterruptedException,
			TimeoutException {
		
		// The itemName is not inspected, so any item name yields null.
		return null;
	}

	/* (non-Javadoc)
	 * @see net.rubyeye.xmemcached.MemcachedClient#getStatsByItem(java.lang.String, long)
	 */
	@Override
	public Map<InetSocketAddress, Map<String, String>> getStatsByItem(
			String itemName, long timeout) throws MemcachedException,
			InterruptedException, TimeoutException {
		
		// Same null result as the one-argument form, with the timeout unused.
		return null;
	}

	/* (non-Javadoc)
	 * @see net.rubyeye.xmemcached.MemcachedClient#getTranscoder()
	 */
	@Override
	public Transcoder getTranscoder() {
		
		// Returns null even after setTranscoder, which keeps nothing.
		return null;
	}

	/* (non-Javadoc)
	 * @see net.rubyeye.xmemcached.MemcachedClient#getVersions()
	 */
	@Override
	public Map<InetSocketAddress, String> getVersions() throws TimeoutException,
			InterruptedException, MemcachedException {
		
		// No version strings are collected; the result is null rather than a per-server map.
		return null;
	}

	/* (non-Javadoc)
	 * @see net.rubyeye.xmemcached.MemcachedClient#getVersions(long)
	 */
	@Override
	public Map<InetSocketAddress, String> getVersions(long timeout)
			throws TimeoutException, InterruptedException, MemcachedException {
		
		// The timeout is ignored; null as in the no-argument getVersions.
		return null;
	}

	/* (non-Javadoc)
	 * @see net.rubyeye.xmemcached.MemcachedClient#gets(java.lang.String)
	 */
	@Override
	public <T> GetsResponse<T> gets(String key) throws TimeoutException,
			InterruptedException, MemcachedException {
		
		// No GetsResponse is built, so there is no value and no cas number for a later cas call.
		return null;
	}

	/* (non-Javadoc)
	 * @see net.rubyeye.xmemcached.MemcachedClient#gets(java.util.Collection)
	 */
	@Override
	public <T> Map<String, GetsResponse<T>> gets(Collection<String> keyCollection)
			throws TimeoutException, InterruptedException, MemcachedException {
		
		// The batch form returns null rather than a map of responses, also for an empty
		// collection.
		return null;
	}

	/* (non-Javadoc)
	 * @see net.rubyeye.xmemcached.MemcachedClient#gets(java.lang.String, long)
	 */
	@Override
	public <T> GetsResponse<T> gets(String key, long timeout)
			throws TimeoutException, InterruptedException, MemcachedException {
		
		// Null for every key; the timeout is not waited on.
		return null;
	}

	/* (non-Javadoc)
	 * @see net.rubyeye.xmemcached.MemcachedClient#gets(java.lang.String, net.rubyeye.xmemcached.transcoders.Transcoder)
	 */
	@Override
	public <T> GetsResponse<T> gets(String key, Transcoder transcoder)
			throws TimeoutException, InterruptedException, MemcachedException {
		
		// The raw Transcoder parameter is never used; the answer is null.
		return null;
	}

	/* (non-Javadoc)
	 * @see net.rubyeye.xmemcached.MemcachedClient#gets(java.util.Collection, long)
	 */
	@Override
	public <T> Map<String, GetsResponse<T>> gets(
			Collection<String> keyCollection, long timeout)
			throws TimeoutException, InterruptedException, MemcachedException {
		
		// Null, with both the key collection and the timeout ignored.
		return null;
	}

	/* (non-Javadoc)
	 * @see net.rubyeye.xmemcached.MemcachedClient#gets(java.lang.String, long, net.rubyeye.xmemcached.transcoders.Transcoder)
	 */
	@Override
	public <T> GetsResponse<T> gets(String key, long timeout,
			Transcoder<T> transcoder) throws TimeoutException,
			InterruptedException, MemcachedException {
		
		// Null regardless of key, timeout or transcoder.
		return null;
	}

	/* (non-Javadoc)
	 * @see net.rubyeye.xmemcached.MemcachedClient#incr(java.lang.String, long)
	 */
	@Override
	public long incr(String key, long delta) throws TimeoutException,
			InterruptedException, MemcachedException {
		
		// Returns 0 for any delta: incr("n", 3) followed by incr("n", 4) gives 0 both times, since
		// no running total is kept, and CacheHelperImpl.increment therefore returns 0.
		return 0;
	}

	/* (non-Javadoc)
	 * @see net.rubyeye.xmemcached.MemcachedClient#incr(java.lang.String, long, long)
	 */
	@Override
	public long incr(String key, long delta, long defaultValue)
			throws TimeoutException, InterruptedException, MemcachedException {
		
		// defaultValue is not returned either: incr("n", 1, 100) gives 0, not 100 or 101.
		return 0;
	}

	/* (non-Javadoc)
	 * @see net.rubyeye.xmemcached.MemcachedClient#incr(java.lang.String, long, long, long)
	 */
	@Override
	public long incr(String key, long delta, long defaultValue, long timeout)
			throws TimeoutException, InterruptedException, MemcachedException {
		
		// Adds an ignored timeout to the overload above; the result is still 0.
		return 0;
	}

	/* (non-Javadoc)
	 * @see net.rubyeye.xmemcached.MemcachedClient#incrWithNoReply(java.lang.String, long)
	 */
	@Override
	public void incrWithNoReply(String key, long delta)
			throws InterruptedException, MemcachedException {
		
		
	}

	/* (non-Javadoc)
	 * @see net.rubyeye.xmemcached.MemcachedClient#isSanitizeKeys()
	 */
	@Override
	public boolean isSanitizeKeys() {
		
		// Reads false even after setSanitizeKeys(true), because that setter keeps nothing.
		return false;
	}

	/* (non-Javadoc)
	 * @see net.rubyeye.xmemcached.MemcachedClient#isShutdown()
	 */
	@Override
	public boolean isShutdown() {
		
		// Reads false even after shutdown(), so a caller polling this flag never sees the client
		// as shut down.
		return false;
	}

	/* (non-Javadoc)
	 * @see net.rubyeye.xmemcached.MemcachedClient#prepend(java.lang.String, java.lang.Object)
	 */
	@Override
	public boolean prepend(String key, Object addValue) throws TimeoutException,
			InterruptedException, MemcachedException {
		
		// No entry exists to prepend to, so false is returned for every key.
		return false;
	}

	/* (non-Javadoc)
	 * @see net.rubyeye.xmemcached.MemcachedClient#prepend(java.lang.String, java.lang.Object, long)
	 */
	@Override
	public boolean prepend(String key, Object addValue, long timeout)
			throws TimeoutException, InterruptedException, MemcachedException {
		
		// Same as the two-argument prepend, with the timeout unused.
		return false;
	}

	/* (non-Javadoc)
	 * @see net.rubyeye.xmemcached.MemcachedClient#prependWithNoReply(java.lang.String, java.lang.Object)
	 */
	@Override
	public void prependWithNoReply(String key, Object addValue)
			throws InterruptedException, MemcachedException {
		
		
	}

	/* (non-Javadoc)
	 * @see net.rubyeye.xmemcached.MemcachedClient#removeServer(java.lang.String)
	 */
	@Override
	public void removeServer(String hostList) {
		
		
	}

	/* (non-Javadoc)
	 * @see net.rubyeye.xmemcached.MemcachedClient#removeStateListener(net.rubyeye.xmemcached.MemcachedClientStateListener)
	 */
	@Override
	public void removeStateListener(MemcachedClientStateListener listener) {
		
		
	}

	/* (non-Javadoc)
	 * @see net.rubyeye.xmemcached.MemcachedClient#replace(java.lang.String, int, java.lang.Object)
	 */
	@Override
	public boolean replace(String key, int exp, Object value)
			throws TimeoutException, InterruptedException, MemcachedException {
		
		// With nothing stored, there is never an existing key to replace, and false reports that.
		return false;
	}

	/* (non-Javadoc)
	 * @see net.rubyeye.xmemcached.MemcachedClient#replace(java.lang.String, int, java.lang.Object, long)
	 */
	@Override
	public boolean replace(String key, int exp, Object value, long timeout)
			throws TimeoutException, InterruptedException, MemcachedException {
		
		// The timeout is ignored; false as in the three-argument replace.
		return false;
	}

	/* (non-Javadoc)
	 * @see net.rubyeye.xmemcached.MemcachedClient#replace(java.lang.String, int, T, net.rubyeye.xmemcached.transcoders.Transcoder)
	 */
	@Override
	public <T> boolean replace(String key, int exp, T value,
			Transcoder<T> transcoder) throws TimeoutException,
			InterruptedException, MemcachedException {
		
		// The transcoder is not invoked; false is returned for any value.
		return false;
	}

	/* (non-Javadoc)
	 * @see net.rubyeye.xmemcached.MemcachedClient#replace(java.lang.String, int, T, net.rubyeye.xmemcached.transcoders.Transcoder, long)
	 */
	@Override
	public <T> boolean replace(String key, int exp, T value,
			Transcoder<T> transcoder, long timeout) throws TimeoutException,
			InterruptedException, MemcachedException {
		
		// False for every key, value, expiry, transcoder and timeout.
		return false;
	}

	/* (non-Javadoc)
	 * @see net.rubyeye.xmemcached.MemcachedClient#replaceWithNoReply(java.lang.String, int, java.lang.Object)
	 */
	@Override
	public void replaceWithNoReply(String key, int exp, Object value)
			throws InterruptedException, MemcachedException {
		
		
	}

	/* (non-Javadoc)
	 * @see net.rubyeye.xmemcached.MemcachedClient#replaceWithNoReply(java.lang.String, int, T, net.rubyeye.xmemcached.transcoders.Transcoder)
	 */
	@Override
	public <T> void replaceWithNoReply(String key, int exp, T value,
			Transcoder<T> transcoder) throws InterruptedException,
			MemcachedException {
		
		
	}

	/* (non-Javadoc)
	 * @see net.rubyeye.xmemcached.MemcachedClient#set(java.lang.String, int, java.lang.Object)
	 */
	@Override
	public boolean set(String key, int exp, Object value)
			throws TimeoutException, InterruptedException, MemcachedException {
		
		// Reports the set as failed and keeps nothing; CacheHelperImpl.put returns this false, and
		// a following get still gives null.
		return false;
	}

	/* (non-Javadoc)
	 * @see net.rubyeye.xmemcached.MemcachedClient#set(java.lang.String, int, java.lang.Object, long)
	 */
	@Override
	public boolean set(String key, int exp, Object value, long timeout)
			throws TimeoutException, InterruptedException, MemcachedException {
		
		// The timeout does not matter; false is returned at once.
		return false;
	}

	/* (non-Javadoc)
	 * @see net.rubyeye.xmemcached.MemcachedClient#set(java.lang.String, int, T, net.rubyeye.xmemcached.transcoders.Transcoder)
	 */
	@Override
	public <T> boolean set(String key, int exp, T value, Transcoder<T> transcoder)
			throws TimeoutException, InterruptedException, MemcachedException {
		
		// The value is not handed to the transcoder, so it is neither encoded nor stored.
		return false;
	}

	/* (non-Javadoc)
	 * @see net.rubyeye.xmemcached.MemcachedClient#set(java.lang.String, int, T, net.rubyeye.xmemcached.transcoders.Transcoder, long)
	 */
	@Override
	public <T> boolean set(String key, int exp, T value,
			Transcoder<T> transcoder, long timeout) throws TimeoutException,
			InterruptedException, MemcachedException {
		
		// False for every argument combination, including a timeout of 0.
		return false;
	}

	/* (non-Javadoc)
	 * @see net.rubyeye.xmemcached.MemcachedClient#setBufferAllocator(net.rubyeye.xmemcached.buffer.BufferAllocator)
	 */
	@Override
	public void setBufferAllocator(BufferAllocator bufferAllocator) {
		
		
	}

	/* (non-Javadoc)
	 * @see net.rubyeye.xmemcached.MemcachedClient#setConnectTimeout(long)
	 */
	@Override
	public void setConnectTimeout(long connectTimeout) {
		
		
	}

	/* (non-Javadoc)
	 * @see net.rubyeye.xmemcached.MemcachedClient#setConnectionPoolSize(int)
	 */
	@Override
	public void setConnectionPoolSize(int connectionPoolSize) {
		
		
	}

	/* (non-Javadoc)
	 * @see net.rubyeye.xmemcached.MemcachedClient#setEnableHeartBeat(boolean)
	 */
	@Override
	public void setEnableHeartBeat(boolean enableHeartBeat) {
		
		
	}

	/* (non-Javadoc)
	 * @see net.rubyeye.xmemcached.MemcachedClient#setHealSessionInterval(long)
	 */
	@Override
	public void setHealSessionInterval(long healConnectionInterval) {
		
		
	}

	/* (non-Javadoc)
	 * @see net.rubyeye.xmemcached.MemcachedClient#setLoggingLevelVerbosity(java.net.InetSocketAddress, int)
	 */
	@Override
	public void setLoggingLevelVerbosity(InetSocketAddress address,
			int level) throws TimeoutException, InterruptedException,
			MemcachedException {
		
		
	}

	/* (non-Javadoc)
	 * @see net.rubyeye.xmemcached.MemcachedClient#setLoggingLevelVerbosityWithNoReply(java.net.InetSocketAddress, int)
	 */
	@Override
	public void setLoggingLevelVerbosityWithNoReply(InetSocketAddress address,
			int level) throws InterruptedException, MemcachedException {
		
		
	}

	/* (non-Javadoc)
	 * @see net.rubyeye.xmemcached.MemcachedClient#setMergeFactor(int)
	 */
	@Override
	public void setMergeFactor(int mergeFactor) {
		
		
	}

	/* (non-Javadoc)
	 * @see net.rubyeye.xmemcached.MemcachedClient#setOpTimeout(long)
	 */
	@Override
	public void setOpTimeout(long opTimeout) {
		
		
	}

	/* (non-Javadoc)
	 * @see net.rubyeye.xmemcached.MemcachedClient#setOptimizeGet(boolean)
	 */
	@Override
	public void setOptimizeGet(boolean optimizeGet) {
		
		
	}

	/* (non-Javadoc)
	 * @see net.rubyeye.xmemcached.MemcachedClient#setOptimizeMergeBuffer(boolean)
	 */
	@Override
	public void setOptimizeMergeBuffer(boolean optimizeMergeBuffer) {
		
		
	}

	/* (non-Javadoc)
	 * @see net.rubyeye.xmemcached.MemcachedClient#setPrimitiveAsString(boolean)
	 */
	@Override
	public void setPrimitiveAsString(boolean primitiveAsString) {
		
		
	}

	/* (non-Javadoc)
	 * @see net.rubyeye.xmemcached.MemcachedClient#setSanitizeKeys(boolean)
	 */
	@Override
	public void setSanitizeKeys(boolean sanitizeKeys) {
		
		
	}

	/* (non-Javadoc)
	 * @see net.rubyeye.xmemcached.MemcachedClient#setTranscoder(net.rubyeye.xmemcached.transcoders.Transcoder)
	 */
	@Override
	public void setTranscoder(Transcoder transcoder) {
		
		
	}

	/* (non-Javadoc)
	 * @see net.rubyeye.xmemcached.MemcachedClient#setWithNoReply(java.lang.String, int, java.lang.Object)
	 */
	@Override
	public void setWithNoReply(String key, int exp, Object value)
			throws InterruptedException, MemcachedException {
		
		
	}

	/* (non-Javadoc)
	 * @see net.rubyeye.xmemcached.MemcachedClient#setWithNoReply(java.lang.String, int, T, net.rubyeye.xmemcached.transcoders.Transcoder)
	 */
	@Override
	public <T> void setWithNoReply(String key, int exp, T value,
			Transcoder<T> transcoder) throws InterruptedException,
			MemcachedException {
		
		
	}

	/* (non-Javadoc)
	 * @see net.rubyeye.xmemcached.MemcachedClient#shutdown()
	 */
	@Override
	public void shutdown() throws IOException {
		
		
	}

	/* (non-Javadoc)
	 * @see net.rubyeye.xmemcached.MemcachedClient#stats(java.net.InetSocketAddress)
	 */
	@Override
	public Map<String, String> stats(InetSocketAddress address)
			throws MemcachedException, InterruptedException, TimeoutException {
		
		// The address is neither contacted nor validated; a null address also yields null.
		return null;
	}

	/* (non-Javadoc)
	 * @see net.rubyeye.xmemcached.MemcachedClient#stats(java.net.InetSocketAddress, long)
	 */
	@Override
	public Map<String, String> stats(InetSocketAddress address, long timeout)
			throws MemcachedException, InterruptedException, TimeoutException {
		
		// The timeout is ignored; null as in the one-argument stats.
		return null;
	}

	/**
	 * The timeToLive variant of decr; neither the time to live nor the default value affects the
	 * result.
	 */
	@Override
	public long decr(String key, long delta, long defaultValue, long timeout,
			int timeToLive) throws TimeoutException, InterruptedException,
			MemcachedException {
		
		// 0 for any input, matching the other decr overloads.
		return 0;
	}

	/**
	 * The long second argument is not read; delete("k", 5L) returns false like delete("k").
	 */
	@Override
	public boolean delete(String key, long l) throws TimeoutException,
			InterruptedException, MemcachedException {
		
		// False even for keys never set, so the result says nothing about whether a key was
		// present.
		return false;
	}

	/**
	 * Batch get with a transcoder; the transcoder is never used and no map is built.
	 */
	@Override
	public <T> Map<String, T> get(Collection<String> keyCollection,
			Transcoder<T> transcoder) throws TimeoutException,
			InterruptedException, MemcachedException {
		
		// Null rather than a map, for an empty collection too.
		return null;
	}

	/**
	 * Adds a timeout to the overload above; both extra arguments are ignored.
	 */
	@Override
	public <T> Map<String, T> get(Collection<String> keyCollection,
			long timeout, Transcoder<T> transcoder) throws TimeoutException,
			InterruptedException, MemcachedException {
		
		// Null, as with every batch get in this class.
		return null;
	}

	/**
	 * Fetches nothing and extends no expiry; newExp is unused.
	 */
	@Override
	public <T> T getAndTouch(String key, int newExp) throws TimeoutException,
			InterruptedException, MemcachedException {
		
		// Null for any key, so a caller cannot distinguish it from a miss.
		return null;
	}

	/**
	 * The opTimeout argument is ignored alongside newExp.
	 */
	@Override
	public <T> T getAndTouch(String key, int newExp, long opTimeout)
			throws TimeoutException, InterruptedException, MemcachedException {
		
		// Null as in the two-argument getAndTouch.
		return null;
	}

	/**
	 * Reports no authentication settings at all.
	 */
	@Override
	public Map<InetSocketAddress, AuthInfo> getAuthInfoMap() {
		
		// Null even after setAuthInfoMap, which stores nothing.
		return null;
	}

	/**
	 * Getter paired with setHealSessionInterval.
	 */
	@Override
	public long getHealSessionInterval() {
		
		// Reads 0 even after setHealSessionInterval(2000), since the setter keeps nothing.
		return 0;
	}

	/**
	 * Has no name to report.
	 */
	@Override
	public String getName() {
		
		// Null even after setName("cache"), because setName discards its argument.
		return null;
	}

	/**
	 * No reconnect requests are ever queued, as no connection exists.
	 */
	@Override
	public Queue<ReconnectRequest> getReconnectRequestQueue() {
		
		// Null rather than an empty queue, so callers must check before polling it.
		return null;
	}

	/**
	 * Batch gets with a transcoder; nothing is decoded.
	 */
	@Override
	public <T> Map<String, GetsResponse<T>> gets(
			Collection<String> keyCollection, Transcoder<T> transcoder)
			throws TimeoutException, InterruptedException, MemcachedException {
		
		// Null, not a map of GetsResponse objects.
		return null;
	}

	/**
	 * Same as the overload above, with an ignored timeout.
	 */
	@Override
	public <T> Map<String, GetsResponse<T>> gets(
			Collection<String> keyCollection, long timeout,
			Transcoder<T> transcoder) throws TimeoutException,
			InterruptedException, MemcachedException {
		
		// Null regardless of collection size, timeout or transcoder.
		return null;
	}

	/**
	 * The timeToLive variant of incr; expiry, default value and timeout are all ignored.
	 */
	@Override
	public long incr(String key, long delta, long defaultValue, long timeout,
			int timeToLive) throws TimeoutException, InterruptedException,
			MemcachedException {
		
		// 0, as for every incr overload, so no counter ever advances.
		return 0;
	}

	/**
	 * Reports failure mode as off regardless of setFailureMode calls.
	 */
	@Override
	public boolean isFailureMode() {
		
		// False even after setFailureMode(true).
		return false;
	}

	/**
	 * Discards the map, so getAuthInfoMap keeps returning null.
	 */
	@Override
	public void setAuthInfoMap(Map<InetSocketAddress, AuthInfo> authInfoMap) {
		
		
	}

	/**
	 * Discards the flag, so isFailureMode stays false.
	 */
	@Override
	public void setFailureMode(boolean failureMode) {
		
		
	}

	/**
	 * Discards the name, so getName stays null.
	 */
	@Override
	public void setName(String name) {
		
		
	}

	/**
	 * Extends no expiry; newExp is unused.
	 */
	@Override
	public boolean touch(String key, int newExp) throws TimeoutException,
			InterruptedException, MemcachedException {
		
		// False for every key, since no entry exists to touch.
		return false;
	}

	/**
	 * The opTimeout is ignored alongside newExp.
	 */
	@Override
	public boolean touch(String key, int newExp, long opTimeout)
			throws TimeoutException, InterruptedException, MemcachedException {
		
		// False as in the two-argument touch.
		return false;
	}

}
