/*
 * A process-wide, unbounded queue of changed FeedItems shared through static methods. Producers
 * add single items or collections. Consumers either drain everything present with popItems or wait
 * for one item with popItem.
 */
package com.hp.hpl.ccs.jobserver.job.data;

import com.hp.hpl.ccs.model.FeedItem;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * Queue of feed items whose resource has changed.
 */
public class WebkitJobData {
	private static Log jobLog = LogFactory.getLog( "acw.job" );
	/**
	 * Unbounded BlockingQueue: take blocks until an element becomes available.
	 */
	private static BlockingQueue<FeedItem> jobQueue = new LinkedBlockingQueue<FeedItem> ();
	
	/**
	 * The queue has no capacity bound set, so put waits for space only if the queue reaches
	 * Integer.MAX_VALUE items.
	 */
	public static void addChangedItem( FeedItem feedItem ) throws InterruptedException
	{
		jobQueue.put( feedItem );
	}
	
	public static void addChangedItems( Collection<FeedItem> feedItems )
	{
		jobLog.info( ":::[addItems]feedItems.size->" + ( feedItems != null ? feedItems.size() : 0 ) 
				+ " were added to job" );
		// Null or empty input adds nothing.
		if ( feedItems == null || feedItems.size() <= 0 )
			return;
		for ( FeedItem feedItem : feedItems )
		{
			jobQueue.add( feedItem );
		}
	}
	
	public static List<FeedItem> popItems()
	{
		List<FeedItem> items = new ArrayList<FeedItem> ();
		
		// The size is read once, so the loop takes only the items present at the start, and later
		// arrivals wait for the next call.
		int size = jobQueue.size();
		
		for ( int i = 0; i < size; i++ )
		{
			try {
				items.add( jobQueue.take() );
			} catch (InterruptedException e) {
				jobLog.error( ":::[popItems]msg->" + e.getMessage(), e );
				e.printStackTrace();
				// An interruption ends the drain early, restores the thread's interrupt flag and
				// returns the items taken so far.
				Thread.currentThread().interrupt();
				break;
			}
		}
		
		jobLog.info( ":::[popItems]feedItems.size->" + ( items != null ? items.size() : 0 ) );
		
		return items;
	}
	
	/**
	 * Waits for the next item.
	 * @return FeedItem, or null if interrupted
	 */
	public static FeedItem popItem()
	{
		try
		{
			// Blocks until an item arrives; on interruption it returns null, so callers must check
			// the result.
			return jobQueue.take();
		} catch (InterruptedException e)
		{
			jobLog.error( ":::[pop]msg->" + e.getMessage(), e );
			e.printStackTrace();
			return null;
		}
	}
}
