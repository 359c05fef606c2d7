/*
 * A process-wide, unbounded queue of FeedItems: addJobs appends a batch, and getJobs removes and
 * returns the items queued when it starts, or an empty list if there are none.
 */
package com.hp.hpl.ccs.jobserver.job.data;

import com.hp.hpl.ccs.model.FeedItem;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class WebkitMJobData {
	private static Log mpjLog = LogFactory.getLog( "acw.mpj" );
	
	/**
	 * Unbounded BlockingQueue: take blocks until an element becomes available.
	 */
	private static BlockingQueue<FeedItem> jobQueue = new LinkedBlockingQueue<FeedItem> ();

	public static void addJobs( List<FeedItem> feedItems )
	{
		mpjLog.info( ":::[WebkitMJobData.addJobs]feedItems.size->" + ( feedItems != null ? feedItems.size() : 0 ) );
		// Null or empty batches are ignored.
		if ( feedItems == null || feedItems.size() <= 0 )
			return;
		for ( FeedItem feedItem : feedItems )
		{
			jobQueue.add( feedItem );
		}
	}
	
	public static List<FeedItem> getJobs()
	{
		List<FeedItem> items = new ArrayList<FeedItem> ();
		
		// Reading the size once bounds the drain to the items present at entry; items added
		// meanwhile stay for the next call.
		int size = jobQueue.size();
		
		for ( int i = 0; i < size; i++ )
		{
			try {
				items.add( jobQueue.take() );
			} catch (InterruptedException e) {
				mpjLog.error( ":::[WebkitMJobData.getJobs]msg->" + e.getMessage(), e );
				e.printStackTrace();
				// On interruption the flag is set again and the partial batch is returned.
				Thread.currentThread().interrupt();
				break;
			}
		}
		
		mpjLog.info( ":::[WebkitMJobData.getJobs]feedItems.size->" + ( items != null ? items.size() : 0 ) );
		
		return items;
	}
}
