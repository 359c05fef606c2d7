/*
 * Wraps an injected memcached client with put, get, remove, increment and decrement by key. The
 * client is set through the @Resource injection named memcachedClient or through
 * setMemcachedClient. Each operation throws IllegalArgumentException when no client is set, and it
 * wraps any exception from the client in one, so callers see a single unchecked exception type.
 */
package com.hp.hpl.ccs.jobserver.helper;

import javax.annotation.Resource;

import net.rubyeye.xmemcached.MemcachedClient;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

@Deprecated
public class MemcachedbHelper
{
    private static Log jobLog = LogFactory.getLog("acw.job");

    public MemcachedbHelper()
    {
        super();
    }

    /**
     * Filled by the container from a resource named memcachedClient; it stays null when the object
     * is created outside such a container until the setter is called.
     */
    @Resource(name = "memcachedClient")
    private MemcachedClient memcachedClient;

    public boolean put(String key, Object value)
    {
       if (memcachedClient != null)
       {
          try
          {
             // Expiry 0 stores the value without a time limit; the boolean is the client's report
             // of whether the store succeeded.
             return memcachedClient.set(key, 0, value);
          }
          catch (Exception e)
          {
             throw new IllegalArgumentException(":::[put]msg->" + e.getMessage(), e);
          }
       }
       else
          throw new IllegalArgumentException(":::[put]memcachedClient is null");
    }

    public Object get(String key)
    {
       if (memcachedClient != null)
       {
          try
          {
             return memcachedClient.get(key);
          }
          catch (Exception e)
          {
             throw new IllegalArgumentException(":::[get]msg->" + e.getMessage(), e);
          }
       }
       else
          throw new IllegalArgumentException(":::[get]memcachedClient is null");
    }

    public boolean remove(String key)
    {
       if (memcachedClient != null)
       {
          try
          {
             // Returns the client's result for the delete.
             return memcachedClient.delete(key);
          }
          catch (Exception e)
          {
             throw new IllegalArgumentException(":::[remove]msg->" + e.getMessage(), e);
          }
       }
       else
          throw new IllegalArgumentException(":::[remove]memcachedClient is null");
    }

    public long increment(String key, long delta)
    {
       if (memcachedClient != null)
       {
          try
          {
             // Returns the counter value the client reports after the change.
             return memcachedClient.incr(key, delta);
          }
          catch (Exception e)
          {
             throw new IllegalArgumentException(":::[increment]msg->" + e.getMessage(), e);
          }
       }
       else
          throw new IllegalArgumentException(":::[increment]memcachedClient is null");
    }

    public long decrement(String key, long delta)
    {
       if (memcachedClient != null)
       {
          try
          {
             return memcachedClient.decr(key, delta);
          }
          catch (Exception e)
          {
             throw new IllegalArgumentException(":::[decrement]msg->" + e.getMessage(), e);
          }
       }
       else
          throw new IllegalArgumentException(":::[decrement]memcachedClient is null");
    }

    public MemcachedClient getMemcachedClient()
    {
        return memcachedClient;
    }

    public void setMemcachedClient(MemcachedClient memcachedClient)
    {
        this.memcachedClient = memcachedClient;
    }
}
