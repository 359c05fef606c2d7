/*
 * Polls the algorithm service for this client's finished multi-page tasks and routes the results
 * through the shared MultiplePageTask: its webkit tasks go to WebkitMJobData, and its finished
 * tasks have their resources removed from the service and are applied to feed items. Updated items
 * are written to memcached and queued with WebkitJobData, items the update reports as failed go to
 * WebkitSmartPrintAlgorithmJobData, and the finished resources' page-semantics files are then
 * deleted. The running flag, stopwatch, empty-poll counter and last log line are static, so every
 * instance shares them and a run that finds the flag set returns at once.
 */
package com.hp.hpl.ccs.jobserver.job;

import com.hp.hpl.ccs.exception.ServiceException;
import com.hp.hpl.ccs.helper.ConfigProperties;
import com.hp.hpl.ccs.jobserver.helper.MemcachedHelper;
import com.hp.hpl.ccs.jobserver.job.data.MultiplePageTask;
import com.hp.hpl.ccs.jobserver.job.data.WebkitJobData;
import com.hp.hpl.ccs.jobserver.job.data.WebkitMJobData;
import com.hp.hpl.ccs.jobserver.job.data.WebkitSmartPrintAlgorithmJobData;
import com.hp.hpl.ccs.jobserver.service.IAlgorithmService;
import com.hp.hpl.ccs.jobserver.service.IFeedItemService;
import com.hp.hpl.ccs.jobserver.stat.TaskMetric;
import com.hp.hpl.ccs.jobserver.vo.AlgorithmTaskResponse;
import com.hp.hpl.ccs.model.FeedItem;
import com.hp.hpl.helper.misc.StopWatch15;

import java.io.File;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import javax.annotation.Resource;

import net.rubyeye.xmemcached.MemcachedClient;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * Scheduled job to process multi-page results from the algorithm service
 */
public class AlgorithmMResponseJob implements IJob {
  private static Log mpjLog = LogFactory.getLog ( "acw.mpj" );

  /**
   * Holds the last empty-poll summary that was written, so an identical line is not logged again.
   */
  private static String lastLog = null;

  /**
   * A single stopwatch shared by all runs; it is started at the top of each run and stopped at the
   * end of a productive run or when the empty-poll counter rolls over.
   */
  private static StopWatch15 sw = new StopWatch15 ( );

  /**
   * Volatile so that a flag set by one scheduler thread is seen by runs on other threads.
   */
  private static volatile boolean runningStatus = false;

  /**
   * Counts consecutive polls that returned no results; it is reset whenever a poll returns
   * something.
   */
  private static int zeroCount = 0;

  @Resource(name = "algorithmService")
  private IAlgorithmService algorithmService;

  @Resource(name = "feedItemService")
  private IFeedItemService feedItemService;

  @Resource(name = "memcachedClient")
  private MemcachedClient memcachedClient;

  public AlgorithmMResponseJob ( ) {
  }

  // -------------------------------------------------------------------------
  // Implementation of IJob methods
  // ------------------------------------------------------------------------

  @Override
  public String getJobName ( ) {
    return ( this.getClass ( )
                 .getSimpleName ( ) );
  }

  @Override
  public boolean continueProcessing ( ) {
    return ( !runningStatus );
  }

  @Override
  public void setExclusiveFlag ( ) {
    runningStatus = true;
  }

  @Override
  public void clearExclusiveFlag ( ) {
    runningStatus = false;
  }

  @Override
  public void execute ( ) {
    String jobName = getJobName ( );

    if ( !continueProcessing ( ) ) {
      if ( mpjLog.isInfoEnabled ( ) ) {
        mpjLog.info ( ">>>[" + jobName + "]Another Instance is running ," +
                      "return<<<" );
      }

      return;
    }

    // The stopwatch starts before the flag is set. An empty poll that does not roll the counter
    // over returns without stopping it.
    sw.start ( );
    setExclusiveFlag ( );

    try {
      String clientId = JobResource.getInstance ( )
                                   .getClientId ( );

      List<AlgorithmTaskResponse> results =
        algorithmService.queryForMFinishedTasks ( clientId );
      mpjLog.info ( ":::[" + jobName + "]return results from algorithm:" +
                    ( results != null ? results.size ( )
                                      : 0 ) );

      // Null and empty results are treated alike. Twelve empty polls raise the counter to 12, and
      // the thirteenth makes it 13, which passes the check, resets it to 0 and writes the summary.
      if ( results == null || results.size ( ) == 0 ) {
        zeroCount++;
        if ( zeroCount > 12 ) {
          zeroCount = 0;

          if ( mpjLog.isInfoEnabled ( ) ) {
            StringBuffer sb1 = new StringBuffer (
                ">>>[" + jobName + "]returned results from algorithm: 0 <<<" );
            // The message depends only on jobName, so once it has been logged, later rollovers
            // match lastLog and log nothing.
            if ( !sb1.toString ( )
                     .equals ( lastLog ) ) {
              mpjLog.info ( sb1.toString ( ) );
              lastLog = sb1.toString ( );
            }
          }

          // update for total time
          sw.stop ( );
        }

        return;
      }

      zeroCount = 0;

      // The results are handed to MultiplePageTask before its webkit-task and finished-task lists
      // are read, so both reads reflect this poll.
      MultiplePageTask.getInstance ( )
                      .updateTaskStatus ( results );
      WebkitMJobData.addJobs ( MultiplePageTask.getInstance ( )
                                               .getNClearWebkitTasks ( ) );
      List<AlgorithmTaskResponse> finishedTasks =
        MultiplePageTask.getInstance ( )
                        .getNClearFinishedTasks ( );

      // Remove the tasks from algorithm
      Collection<Long> resourceIds = getResourceIds ( finishedTasks );
      algorithmService.removeMProcessedTasks ( clientId,
                                               resourceIds );

      int feedItemCount = 0;

      if ( finishedTasks == null || finishedTasks.size ( ) == 0 ) {
        if ( mpjLog.isInfoEnabled ( ) ) {
          mpjLog.info ( ":::[" + jobName + "]no finished tasks, exiting" );
        }
      }
      else {
        List<FeedItem> outputFailedFeedItems = new ArrayList<> ( );

        // outputFailedFeedItems is filled in place by the update and then queued for the
        // smart-print algorithm job.
        List<FeedItem> feedItems =
          feedItemService.updateByAlgorithmTaskResponse ( finishedTasks,
                                                          outputFailedFeedItems );

        feedItemCount = feedItems != null ? feedItems.size ( )
                                          : 0;
        mpjLog.info ( ":::[" + jobName +
                      "]multipage request - update feedItems - " +
                      feedItemCount );

        MemcachedHelper.updateMemcached ( memcachedClient,
                                          feedItems );

        WebkitSmartPrintAlgorithmJobData.addJobs ( outputFailedFeedItems );

        WebkitJobData.addChangedItems ( feedItems );

        // the pages of the finished resources are read by now
        removePageSemanticsFile ( MultiplePageTask.getInstance ( )
                                                  .getNClearFinishedTaskMap ( ) );
      }

      sw.stop ( );

      if ( mpjLog.isInfoEnabled ( ) ) {
        StringBuffer sb = new StringBuffer ( );
        sb.append ( ">>>[" +
                    jobName +
                    "]" +
                    "tasks->" +
                    results.size ( ) +
                    ",feedItems->" +
                    feedItemCount +
                    ",tooks->" ).append ( sw.getElapsedMs ( ) );
        mpjLog.info ( sb.toString ( ) );
      }
    }
    catch ( ServiceException e ) {
      mpjLog.error ( ">>>[" + jobName + "]job crashed!msg->" + e.getMessage ( ) +
                     "<<<",
                     e );
      e.printStackTrace ( );
    }
    catch ( InterruptedException e ) {
      mpjLog.error ( ">>>[" + jobName + "]job crashed!msg->" + e.getMessage ( ) +
                     "<<<",
                     e );
      e.printStackTrace ( );
    }
    finally {
      clearExclusiveFlag ( );
    }
  }

  /**
   * Remove page semantics files
   */
  private void removePageSemanticsFile (
                                         Map<Long, List<AlgorithmTaskResponse>> tasks ) {
    // For each resource's task list, it checks that each task's page-semantics file exists. It
    // counts and logs the missing files, and deletes the files that exist only when
    // ConfigProperties.isRemovePageSemantics is set.
    if ( tasks == null ) {
      return;
    }

    String jobName = getJobName ( );
    List<AlgorithmTaskResponse> resourceTasks = null;
    File psFile = null;
    AlgorithmTaskResponse tmpTask = null;
    int missedPaSeFiles = 0;

    for ( Iterator<List<AlgorithmTaskResponse>> taskIter = tasks.values ( )
                                                                .iterator ( ); taskIter.hasNext ( ); ) {
      resourceTasks = taskIter.next ( );
      // a resource that gave no valid page has no list
      if ( resourceTasks == null ) {
        continue;
      }

      for ( Iterator<AlgorithmTaskResponse> it = resourceTasks.iterator ( ); it.hasNext ( ); ) {
        // Each task has its own try, so a bad path can fail alone and the loop goes on. A null
        // path makes new File throw NullPointerException, which is logged here.
        try {
          tmpTask = it.next ( );
          psFile = new File ( tmpTask.getPageSemanticsFilePath ( ) );
          // A missing file is counted and logged but not treated as an error, and the delete step
          // is skipped.
          if ( !psFile.exists ( ) ) {
            missedPaSeFiles++;
            mpjLog.error ( ":::[" +
                           jobName +
                           "]Missed PaSeFilePath->" +
                           tmpTask.getPageSemanticsFilePath ( ) );
            continue;
          }
          if ( ConfigProperties.isRemovePageSemantics ) {
            // A failed delete is only logged; the file stays on disk.
            if ( !psFile.delete ( ) ) {
              mpjLog.error ( ":::[" +
                             jobName +
                             "]deleting ps->" +
                             psFile.getAbsolutePath ( ) +
                             "-Failed" );
            }
          }
        }
        catch ( Exception e ) {
          mpjLog.error ( ":::[" + jobName + "]msg->" + e.getMessage ( ), e );
        }
      }
    }

    if ( mpjLog.isInfoEnabled ( ) ) {
      StringBuffer sb = new StringBuffer ( );
      sb.append ( ">>>[" + jobName + "]missedPaSeFiles->" + missedPaSeFiles +
                  "<<<" );
      mpjLog.info ( sb.toString ( ) );
    }
  }

  /**
   * Builds a start-event metric for each task.
   */
  private List<TaskMetric> collectMetrics ( List<AlgorithmTaskResponse> tasks ) {
    // All metrics share one timestamp taken before the loop, and each has a final value of 0. Null
    // tasks give an empty list.
    List<TaskMetric> metrics = new ArrayList<TaskMetric> ( );

    TaskMetric metric = null;
    if ( tasks != null ) {
      long now = System.currentTimeMillis ( );

      for ( AlgorithmTaskResponse task : tasks ) {
        metric = new TaskMetric ( task.getBatchNo ( ),
                                   task.getResourceId ( ),
                                   TaskMetric.METRICS_TYPE.ALRESPONSE_MJOB_START_EVENT.value ( ),
                                   now,
                                   0 );
        metrics.add ( metric );
      }
    }

    return ( metrics );
  }

  /**
   * Returns the distinct resource ids of the given tasks.
   */
  private static Collection<Long> getResourceIds (
                                                   List<AlgorithmTaskResponse> tasks ) {
    AlgorithmTaskResponse task = null;
    // Using the resource id as both key and value deduplicates the ids: tasks for resources 7, 7
    // and 9 give {7, 9}. The returned values view has HashMap order, which is not defined.
    Map<Long, Long> taskMap = new HashMap<Long, Long> ( );

    if ( tasks != null && tasks.size ( ) > 0 ) {

      for ( Iterator<AlgorithmTaskResponse> it = tasks.iterator ( ); it.hasNext ( ); ) {
        task = it.next ( );
        taskMap.put ( task.getResourceId ( ),
                      task.getResourceId ( ) );
      }
    }

    return ( taskMap.values ( ) );
  }
}
