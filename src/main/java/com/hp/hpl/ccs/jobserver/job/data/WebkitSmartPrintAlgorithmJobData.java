/*
 * A process-wide queue of FeedItems fed in batches by addJobs and emptied by getJobs, which
 * returns the items present when it starts.
 */
package com.hp.hpl.ccs.jobserver.job.data;

import com.hp.hpl.ccs.model.FeedItem;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class WebkitSmartPrintAlgorithmJobData {
	private static Log smaLog = LogFactory.getLog( "acw.sma" );
	/**
	 * Unbounded BlockingQueue: take blocks until an element becomes available.
	 */
	private static BlockingQueue<FeedItem> jobQueue = new LinkedBlockingQueue<FeedItem> ();
	
	/**
	 * The queue is created without a capacity, so put waits only if it reaches Integer.MAX_VALUE
	 * items, though the method still declares InterruptedException.
	 */
	public static void addJobs( List<FeedItem> feedItems ) throws InterruptedException
	{
		smaLog.info( ":::[WebkitSmartPrintAlgorithmJob.addJobs]feedItems.size->" + ( feedItems != null ? feedItems.size() : 0 ) );
		if ( feedItems == null || feedItems.size() <= 0 )
			return;
		for ( FeedItem feedItem : feedItems )
		{
			jobQueue.put( feedItem );
		}
	}
	
	public static List<FeedItem> getJobs()
	{
		List<FeedItem> items = new ArrayList<FeedItem> ();
		
		// The size snapshot limits the loop to the items queued at entry.
		int size = jobQueue.size();
		
		for ( int i = 0; i < size; i++ )
		{
			try {
				items.add( jobQueue.take() );
			} catch (InterruptedException e) {
				smaLog.error( ":::[WebkitSmartPrintAlgorithmJob.getJobs]msg->" + e.getMessage(), e );
				e.printStackTrace();
				// An interrupt stops the loop, sets the flag again and returns what was taken.
				Thread.currentThread().interrupt();
				break;
			}
		}
		
		smaLog.info( ":::[WebkitSmartPrintAlgorithmJob.getJobs]feedItems.size->" + ( items != null ? items.size() : 0 ) );
		
		return items;
	}
}
