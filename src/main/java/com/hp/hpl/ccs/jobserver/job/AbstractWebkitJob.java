/*
 * Runs one guarded pass that finds feeds needing a check, splits them into fixed-size batches,
 * collects the feed items of each batch that need processing, and sends those items through
 * webkitJobService. continueProcessing, setExclusiveFlag and clearExclusiveFlag bracket the pass,
 * so an overlapping call returns at once and the flag is released in the finally once the main try
 * has begun. A failure in one stage is logged and that stage counts as empty or unsent, so the
 * pass keeps going. Metrics go to TaskMetricsManager only when the job name contains "monitorjob",
 * and batches are paced by a short sleep.
 */
package com.hp.hpl.ccs.jobserver.job;

import com.hp.hpl.ccs.CoreConsts;
import com.hp.hpl.ccs.helper.ConfigProperties;
import com.hp.hpl.ccs.jobserver.service.IWebkitJobService;
import com.hp.hpl.ccs.jobserver.stat.TaskMetric;
import com.hp.hpl.ccs.jobserver.stat.TaskMetricsManager;
import com.hp.hpl.ccs.model.FeedInfo;
import com.hp.hpl.ccs.model.FeedItem;
import com.hp.hpl.ccs.util.monitor.MonitorUtility;
import com.hp.hpl.helper.misc.StopWatch15;

import java.util.ArrayList;
import java.util.List;

import javax.annotation.Resource;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * Scheduled job for checking updates of feeds items
 */
public abstract class AbstractWebkitJob implements IJob, ITracable,
                                                   IFeedProcess, Runnable {
  /**
   * One logger, "acw.job", is shared by every job built on this class.
   */
  protected static Log jobLog = LogFactory.getLog("acw.job");

  /**
   * Injected by name and used only to send each batch's items.
   */
  @Resource(name = "webkitJobService")
  private IWebkitJobService webkitJobService;

  /**
   * Delegates to execute so the job can be handed to a thread or executor as a Runnable.
   */
  @Override
  public void run ( ) {
    execute ( );
  }

  /**
   * Main job execute routine
   */
  @Override
  public void execute ( ) {
    String jobName = getJobName ( );

    // A busy job only logs the same notice three times and returns, without setting or clearing
    // the flag.
    if ( !continueProcessing ( ) ) {
      jobLog.info ( "===========================================" +
                    "another " + jobName + " is running ,return" +
                    "====================<<<" );
      jobLog.info ( ">>>[" + jobName + "]=======================" +
                    "another " + jobName + " is running ,return" +
                    "====================<<<" );
      jobLog.info ( "===========================================" +
                    "another " + jobName + " is running ,return" +
                    "====================<<<" );
      return;
    }

    setExclusiveFlag ( );

    boolean useWebkitService = ConfigProperties.getInstance ( )
                                                           .useWebkitService ( );
    jobLog.warn ( ( useWebkitService ? "Using External Webkit Cluster"
                                       : "Using local Webkit Server" ) );

    // The name test is case-insensitive and decides only whether TaskMetricsManager metrics are
    // recorded, not how feeds are processed.
    boolean isWebkitJob = jobName.toLowerCase ( )
                                 .contains ( "monitorjob" );
    StopWatch15 sw = new StopWatch15 ( );
    sw.start ( );
    try {
      if ( jobLog.isInfoEnabled ( ) ) {
        jobLog.info ( ">>>[" + jobName + "]" + "updating latest feedItems<<<" );
      }
      List<FeedInfo> feeds = null;
      int checkedFeedCount = 0;
      // fetch the feeds that need to be checked
      try {
        // If this throws, feeds stays null and checkedFeedCount stays 0, so the pass ends in the
        // "no feeds" branch after logging and recording -1 as a failed metric.
        feeds = getFeedInfosNeedCheck ( );
        jobLog.info ( ":::[" + jobName + ".getFeedInfosNeedCheck()]feeds.size->" +
                      ( feeds != null ? feeds.size ( )
                                      : 0 ) );

        checkedFeedCount = feeds != null ? feeds.size ( )
                                         : 0;

        if ( isWebkitJob ) {
          TaskMetricsManager.addMetrics ( getBatchNo ( ),
                                          TaskMetric.METRICS_TYPE.WEBKITJOB_AVAILABLE_FEEDS_EVENT.value ( ),
                                          checkedFeedCount );
        }
      }
      catch ( Exception ex ) {
        jobLog.error ( ">>>[" + jobName + "],msg->" + ex.getMessage ( ) + "<<<",
                       ex );

        if ( isWebkitJob ) {
          TaskMetricsManager.addMetrics ( getBatchNo ( ),
                                          TaskMetric.METRICS_TYPE.WEBKITJOB_AVAILABLE_FEEDS_FAILED_EVENT.value ( ),
                                          -1 );
        }
      }

      jobLog.info ( ">>>[" + jobName + "],checkedFeedCount->" +
                    checkedFeedCount );

      if ( checkedFeedCount > 0 ) {
        int needProcessedItemCountTotal = 0;
        int sendCountTotal = 0;
        int totalAmount = checkedFeedCount;
        System.out.println ( jobName + "->total amount is " + totalAmount );
        int monitorJobBatchSize = ConfigProperties.getMonitorJobBatchSize ( );

        // Ceiling division gives the batch count: 250 feeds with a batch size of 100 give 2
        // remainder 50, so batchAmount becomes 3. A batch size of 0 makes this division throw
        // ArithmeticException, which leaves execute after the finally clears the flag.
        int batchAmount = totalAmount / monitorJobBatchSize;
        int modValue = totalAmount % monitorJobBatchSize;
        if ( modValue != 0 ) {
          batchAmount++;
        }

        for ( int i = 0; i < batchAmount; i++ ) {
          // startIndex is inclusive, and lastIndex is first computed as inclusive, clamped to the
          // last feed, then raised by one to serve as subList's exclusive end. For batch i=2 of
          // 250 feeds with size 100, the range is 200 to 299, clamped to 249, then 250, giving
          // subList(200, 250).
          int startIndex = i * monitorJobBatchSize;
          int lastIndex = ( i + 1 ) * monitorJobBatchSize - 1;

          if ( lastIndex > totalAmount - 1 ) {
            lastIndex = totalAmount - 1;
          }
          lastIndex = lastIndex + 1;

          // FeedItems of this batch that need processing
          List<FeedItem> needProcessedFeedItems = new ArrayList<> ( );

          // check whether a FeedItem need to process
          try {
            // needProcessedFeedItems is filled in place by getFeedItemsNeedProcess. If that call
            // throws, any items it added before the failure stay in the list and are still sent
            // below.
            getFeedItemsNeedProcess ( feeds.subList ( startIndex,
                                                      lastIndex ),
                                      needProcessedFeedItems );

            if ( isWebkitJob ) {
              TaskMetricsManager.addMetrics ( getBatchNo ( ),
                                              TaskMetric.METRICS_TYPE.WEBKITJOB_NEED_PROCESSED_ITEMS_EVENT.value ( ),
                                              ( needProcessedFeedItems != null ? needProcessedFeedItems.size ( )
                                                                               : 0 ) );
            }
          }
          catch ( Exception ex ) {
            jobLog.error ( ">>>[" + jobName + ".getFeedItemsNeedProcess],msg->" +
                           ex.getMessage ( ) + "<<<",
                           ex );

            if ( isWebkitJob ) {
              TaskMetricsManager.addMetrics ( getBatchNo ( ),
                                              TaskMetric.METRICS_TYPE.WEBKITJOB_NEED_PROCESSED_ITEMS_FAILED_EVENT.value ( ),
                                              -1 );
            }
          }

          int needProcessedItemCount = needProcessedFeedItems != null
                                       ? needProcessedFeedItems.size ( )
                                       : 0;
          jobLog.info ( ">>>[" + jobName + "],needProcessedItemCount->" +
                        needProcessedItemCount );

          int sendCount = 0;
          try {
            if ( needProcessedItemCount > 0 ) {
              // send the feedItem tasks to webkit
              if ( MonitorUtility.IS_MONITOR_ENABLE ) {
                for ( FeedItem feedItem : needProcessedFeedItems ) {
                  MonitorUtility.sendLogContent ( null,
                                                  null,
                                                  null,
                                                  feedItem.getFeedItemId ( ),
                                                  "Webkit-JSON",
                                                  "Start",
                                                  "Send feeditem's URL to Webkit for JSON" );
                }
              }

              // sendCount is whatever the service reports for this batch, and the item-processing
              // algorithm type is fixed to ARTICLECLIPPER.
              sendCount = webkitJobService.sendJobs ( needProcessedFeedItems,
                                                      getBatchNo ( ),
                                                      CoreConsts.ALGORITHM_TYPE.ARTICLECLIPPER.v ( ) );
              jobLog.info ( ">>>[" + jobName + "],sendCount->" + sendCount );
            }

            // The send metric is recorded even for a batch with nothing to process, with a value
            // of 0.
            if ( isWebkitJob ) {
              TaskMetricsManager.addMetrics ( getBatchNo ( ),
                                              TaskMetric.METRICS_TYPE.WEBKITJOB_SEND_EVENT.value ( ),
                                              sendCount );
            }
          }
          catch ( Exception ex ) {
            jobLog.error ( ">>>[" +
                           jobName +
                           ".sendJobs],msg->" +
                           ex.getMessage ( ) +
                           "<<<",
                           ex );

            // On a send failure the metric records how many items were meant to be sent, while
            // sendCount stays 0, so sendCountTotal does not include them.
            if ( isWebkitJob ) {
              TaskMetricsManager.addMetrics ( getBatchNo ( ),
                                              TaskMetric.METRICS_TYPE.WEBKITJOB_SEND_FAILED_EVENT.value ( ),
                                              needProcessedItemCount );
            }
          }

          needProcessedItemCountTotal += needProcessedItemCount;
          sendCountTotal += sendCount;

          jobLog.info ( ">>>[" + jobName + "],needProcessedItemCountTotal->" +
                        needProcessedItemCountTotal );

          try {
            // Batches are paced 200 ms apart. An interrupt ends the pause and no further batch
            // starts.
            Thread.sleep ( 200 );
          }
          catch ( InterruptedException e ) {
            // Restoring the interrupt status lets the caller see the interrupt. The break skips
            // the remaining batches, but the summary log below still runs.
            Thread.currentThread ( ).interrupt ( );
            break;
          }
        }

        // compute the time
        sw.stop ( );
        // The elapsed time runs from sw.start before the fetch and includes every 200 ms pause
        // between batches.
        long elapsedTime = sw.getElapsedMs ( );

        if ( jobLog.isInfoEnabled ( ) ) {
          jobLog.info ( ">>>[" + jobName + "]" + "job finished,items->" +
                        needProcessedItemCountTotal + ",send->" +
                        sendCountTotal + ",took->" + elapsedTime + " ms<<<" );
        }
      }
      else if ( jobLog.isInfoEnabled ( ) ) {
        jobLog.info ( ">>>[" + jobName + "]" + "no feeds - done" );
      }
    }
    finally {
      // Runs on normal completion and on any exception thrown inside the try, so the next
      // scheduled run is not blocked.
      clearExclusiveFlag ( );
    }
  }
}
