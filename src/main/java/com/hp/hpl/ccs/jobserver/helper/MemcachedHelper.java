/*
 * Writes feed items into memcached and lists the servers a client can currently reach. Each method
 * first checks for a null client and logs and returns when it gets one. The list form stores each
 * item under its item hash only when that key is absent. The single-item form stores under a hash
 * of the item URL and overwrites any existing value.
 */
package com.hp.hpl.ccs.jobserver.helper;

import com.hp.hpl.ccs.helper.HashUtil;
import com.hp.hpl.ccs.model.FeedItem;

import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;
import java.util.List;

import net.rubyeye.xmemcached.MemcachedClient;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class MemcachedHelper
{
    private static Log memcachedLog = LogFactory.getLog("acw.memcached");

    public static void updateMemcached(MemcachedClient memcachedClient,
            List<FeedItem> feedItems)
    {
       if (memcachedClient == null)
       {
          memcachedLog.warn(">>>[updateMemcached.m]memcachedClient is null,ignore<<<");
          return;
       }

       // A null or empty list is only logged at info level.
       if (feedItems != null && feedItems.size() > 0)
       {
          for (FeedItem feedItem : feedItems)
          {
             // A failure on one item is logged, and the loop moves on to the next.
             String itemHash = feedItem.makeItemHash();
             try
             {
                // The get and the add are two separate calls; add itself also stores nothing if
                // another writer filled the key in between. Expiry 0 gives the entry no time
                // limit.
                if (memcachedClient.get(itemHash) == null)
                {
                   memcachedClient.add(itemHash, 0, feedItem.getFeedItemData());
                   if (memcachedLog.isDebugEnabled())
                   {
                      memcachedLog
                            .debug(":::[updateMemcached.m]memcached is updated by key->"
                                    + itemHash);
                   }
                }
             }
             catch (Exception e)
             {
                memcachedLog
                      .error(":::[updateMemcached.m]update memcached failed, itemHash->"
                              + itemHash, e);
             }
          }
       }
       else
       {
          memcachedLog
                .info(">>>[updateMemcached.m]feedItems is empty,ignore<<<");
       }
    }

    public static void updateMemcached(MemcachedClient memcachedClient,
            FeedItem feedItem)
    {
       // A null item is skipped without any log.
       if (memcachedClient == null)
       {
          memcachedLog
                .warn(">>>[updateMemcached.s]memcachedClient is null,ignore<<<");
          return;
       }

       if (feedItem != null)
       {
          try
          {
             // The key comes from hashing the URL, not from makeItemHash as in the list form, and
             // set replaces any value already stored.
             String urlHash = HashUtil.hash(feedItem.getFeedItemUrl());
             memcachedClient.set(urlHash, 0, feedItem.getFeedItemData());
          }
          catch (Exception e)
          {
             memcachedLog.error(":::[updateMemcached.s]msg->" + e.getMessage(),
                   e);
          }
       }
    }

    public static List<MemcachedInfo> getMemcachedInfos(
            MemcachedClient memcachedClient)
    {
       // Returns null, not an empty list, when there is no client.
       if (memcachedClient == null)
       {
          memcachedLog
                .warn(">>>[getMemcachedInfos]memcachedClient is null,return null<<<");
          return null;
       }

       // Only servers the client reports as available are listed; host names come from
       // InetSocketAddress.getHostName, which can do a reverse lookup when the address was given
       // as an IP.
       Collection<InetSocketAddress> memServers = memcachedClient
             .getAvaliableServers();
       Iterator<InetSocketAddress> memServerIter = memServers.iterator();
       List<MemcachedInfo> result = new ArrayList<MemcachedInfo>();

       while (memServerIter.hasNext())
       {
          InetSocketAddress next = memServerIter.next();
          MemcachedInfo info = new MemcachedInfo();
          info.setHost(next.getHostName());
          info.setPort(next.getPort());
          result.add(info);
       }

       return result;
    }
}
