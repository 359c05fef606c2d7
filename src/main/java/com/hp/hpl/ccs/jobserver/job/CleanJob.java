/*
 * Takes the task responses held by CleanJobData and, when ConfigProperties.isRemoveJSON is set,
 * deletes each task's JSON file. A static flag keeps runs from overlapping, so a run that finds it
 * set returns at once. The flag is cleared in the finally even when the removal throws.
 */
package com.hp.hpl.ccs.jobserver.job;

import com.hp.hpl.ccs.helper.ConfigProperties;
import com.hp.hpl.ccs.jobserver.job.data.CleanJobData;
import com.hp.hpl.ccs.jobserver.vo.AlgorithmTaskResponse;

import java.io.File;
import java.util.Collection;
import java.util.Iterator;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class CleanJob implements IJob {
  private static Log mpjLog = LogFactory.getLog ( "acw.mpj" );

  /**
   * Static and volatile, so every CleanJob instance and scheduler thread sees the same running
   * state.
   */
  private static volatile boolean runningStatus = false;

  public CleanJob ( ) {
  }

  // -------------------------------------------------------------------------
  // Methods from interface IJob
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

    setExclusiveFlag ( );

    try {
      if ( mpjLog.isInfoEnabled ( ) ) {
        mpjLog.info ( ">>>[" + jobName + "]CleanJob starting...<<<" );
      }

      // The items are fetched before the removal setting is checked. The current isRemoveJSON
      // value is passed in on each run.
      Collection<AlgorithmTaskResponse> tasks = CleanJobData.popItems ( );

      removeJsonFile ( tasks,
                       ConfigProperties.isRemoveJSON );
    }
    catch ( Exception e ) {
      mpjLog.error ( ":::[" + jobName + "]msg->" + e.getMessage ( ),
                     e );
    }
    finally {
      clearExclusiveFlag ( );
    }
  }

  /**
   * Remove JSON file for MultiplePage Request
   */
  private void removeJsonFile ( Collection<AlgorithmTaskResponse> tasks,
                                boolean removeJson ) {
    String jobName = getJobName ( );

    // With removal turned off, the method returns before any file is touched or counted.
    if ( !removeJson ) {
      return;
    }
    if ( tasks == null || tasks.size ( ) == 0 ) {
      return;
    }

    AlgorithmTaskResponse task = null;
    File jsonFile = null;
    int missedJsonFiles = 0;
    for ( Iterator<AlgorithmTaskResponse> taskIter = tasks.iterator ( ); taskIter.hasNext ( ); ) {
      task = taskIter.next ( );

      try {
        // A null path is counted as missing instead of being passed to File, whose constructor
        // would throw NullPointerException.
        if ( task.getJsonFilePath ( ) == null ) {
          missedJsonFiles++;

          mpjLog.info ( ":::[" + jobName + ".removeJsonFile]JsonFile is null" );
          continue;
        }

        jsonFile = new File ( task.getJsonFilePath ( ) );
        if ( !jsonFile.exists ( ) ) {
          missedJsonFiles++;
          mpjLog.info ( ":::[" +
                        jobName +
                        ".removeJsonFile]Missed JsonFile->" +
                        task.getJsonFilePath ( ) );
          continue;
        }

        if ( removeJson ) {
          // A failed delete is logged at info level only and the loop continues.
          if ( !jsonFile.delete ( ) ) {
            mpjLog.info ( ":::[" +
                          jobName +
                          "]deleting jsonFile->->" +
                          jsonFile.getAbsolutePath ( ) +
                          "- Failed" );
          }
        }
      }
      catch ( Exception e ) {
        // Exceptions are caught per task, so one bad entry does not stop the others from being
        // removed.
        mpjLog.error ( ":::[" +
                       jobName +
                       ".removeJsonFile]msg->" +
                       e.getMessage ( ),
                       e );
      }
    }

    // The summary counts null paths and missing files together.
    if ( mpjLog.isInfoEnabled ( ) ) {
      StringBuilder sb = new StringBuilder ( );
      sb.append ( ">>>[" +
                  jobName +
                  ".removeJsonFile]missedJsonFiles->" +
                  missedJsonFiles +
                  "<<<" );
      mpjLog.info ( sb.toString ( ) );
    }
  }
}
