/*
 * Takes the pending feed items that WebkitMJobData holds and sends them as one batch to the webkit
 * job service under the article-clipper algorithm type. A new batch number is made for each send.
 * A static volatile flag makes a run return at once while another run holds it, and a finally
 * block always clears it. Exceptions are logged and printed, never rethrown. After either branch,
 * the list from collectionMetrics is passed to TaskMetricsManager.
 */
package com.hp.hpl.ccs.jobserver.job;

import com.hp.hpl.ccs.CoreConsts;
import com.hp.hpl.ccs.helper.ConfigProperties;
import com.hp.hpl.ccs.jobserver.job.data.WebkitMJobData;
import com.hp.hpl.ccs.jobserver.service.IWebkitJobService;
import com.hp.hpl.ccs.jobserver.stat.TaskMetric;
import com.hp.hpl.ccs.jobserver.stat.TaskMetricsManager;
import com.hp.hpl.ccs.model.FeedItem;
import com.hp.hpl.helper.misc.CollectionHelper;
import com.hp.hpl.helper.misc.DateHelper;
import com.hp.hpl.helper.misc.StopWatch15;

import java.util.ArrayList;
import java.util.List;

import javax.annotation.Resource;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * 发送自定义Feed的RSS/JSON到Webkit进行网页渲染
 * 
 * <pre>
 * 1. 从WebkitMJobData获取待处理的FeedItem
 * 2. 将这些任务发送到Webkit Server
 * 3. 检查本任务是否已启动，如果已启动直接退出本次任务执行
 * </pre>
 * 
 * <pre>
 * 1. Take the pending feed items from WebkitMJobData
 * 2. Send these tasks to webkit server
 * 3. Check if this job is already running, if running just return from this execution
 * </pre>
 * 
 */
public class WebkitMJob implements IJob, ITracable {

    private static Log mpjLog = LogFactory.getLog("acw.mpj");

    /**
     * Static, so the flag is shared by every instance of this job in the JVM, and volatile, so
     * other threads see changes.
     */
    private static volatile boolean runningStatus = false;

    /**
     * A static stopwatch shared across runs. It is stopped only when items were sent.
     */
    private static StopWatch15 sw = new StopWatch15();

    @Resource(name = "webkitJobService")
    private IWebkitJobService webkitJobService;

    /*
     * 获取任务名称
     */
    public String getJobName() {
        return this.getClass().getSimpleName();
    }

    public String getBatchNo() {
        // The batch id is "WM" followed by the current time as yyyyMMdd-HHmmss. It has second
        // resolution, so two calls in the same second return the same id.
        return "WM" + DateHelper.toString(System.currentTimeMillis(), "yyyyMMdd-HHmmss");
    }

    /**
     * 是否可以继续处理
     */
    public boolean continueProcessing() {
        return !runningStatus;
    }

    /**
     * 加互斥锁
     */
    public void setExclusiveFlag() {
        runningStatus = true;
    }

    /**
     * 清除互斥锁
     * */
    public void clearExclusiveFlag() {
        runningStatus = false;
    }

    /*
     * 执行任务 (non-Javadoc)
     */
    public void execute() {

        String jobName = this.getJobName();

        if (!this.continueProcessing()) {

            if (mpjLog.isInfoEnabled()) {
                mpjLog.info(">>>[" + jobName + "]another instance is running ,return<<<");
            }
            return;
        }

        // The stopwatch starts before the flag is set, and on the empty path it is never stopped.
        sw.start();
        this.setExclusiveFlag();

        if (mpjLog.isInfoEnabled()) {

            mpjLog.info(">>>[" + jobName + "]getting job data from AlgorithmMResponse<<<");
        }

        try {

            List<FeedItem> feedItems = WebkitMJobData.getJobs();

            // A null list and an empty list both take the "tasks: 0" branch, and nothing is sent.
            if ((feedItems != null) && (feedItems.size() > 0)) {

                // Listing item ids depends on track mode, not on the info log level.
                if (com.hp.hpl.ccs.helper.ConfigProperties.isTrackMode) {

                    mpjLog.info(":::[" + jobName + "]feedItemIds->"
                            + CollectionHelper.toPropertyList(feedItems, "id", true) + " are sending to webkit server.");
                }
                this.webkitJobService.sendJobs(feedItems, this.getBatchNo(), CoreConsts.ALGORITHM_TYPE.ARTICLECLIPPER
                        .v());

                sw.stop();
                if (mpjLog.isInfoEnabled()) {

                    mpjLog.info(">>>[" + jobName + "]job finished,tasks:" + feedItems.size() + ",tooks->"
                            + sw.getElapsedMsS() + "<<<");
                }

            } else {

                // Logged without the isInfoEnabled check that guards the other info lines.
                mpjLog.info(">>>[" + jobName + "]Job finished,tasks: " + 0 + " <<<");

            }
            List<TaskMetric> taskMetrics = this.collectionMetrics(feedItems);
            TaskMetricsManager.addMetrics(taskMetrics);
        } catch (Exception e) {

            mpjLog.error(">>>[" + jobName + "] crashed!,msg->" + e.getMessage() + "<<<", e);
            e.printStackTrace();

        } finally {
            // Clearing the flag here means a crashed run does not block the next scheduled one.
            this.clearExclusiveFlag();
        }

    }

    @SuppressWarnings("unchecked")
    private List<TaskMetric> collectionMetrics(List<FeedItem> tasks) {
        List<TaskMetric> ret = new ArrayList<TaskMetric>();
        if (tasks == null) {
            return ret;
        }

      
        @SuppressWarnings("unused")
        long now = System.currentTimeMillis();

        
        for (FeedItem task : tasks) {
            
        }
        
        return ret;

    }

}
