/*
 * Drains the webkit tasks reported as finished for this client and forwards them to the algorithm
 * service. Each run gets the client id from JobResource, queries the finished tasks and logs every
 * task, counting those whose JSON file path is blank. It records one send-event metric per task
 * and then calls sendJobs when the list is non-empty. A static volatile flag makes a run return at
 * once while another run still holds it. Static log state keeps a run of empty polls from
 * repeating the same log line.
 */
package com.hp.hpl.ccs.jobserver.job;

import com.hp.hpl.ccs.jobserver.service.IAlgorithmService;
import com.hp.hpl.ccs.jobserver.service.IWebkitJobService;
import com.hp.hpl.ccs.jobserver.stat.TaskMetric;
import com.hp.hpl.ccs.jobserver.stat.TaskMetricsManager;
import com.hp.hpl.ccs.jobserver.vo.AlgorithmTask;
import com.hp.hpl.helper.misc.StopWatch15;

import java.util.ArrayList;
import java.util.List;

import javax.annotation.Resource;

import org.apache.commons.lang.StringUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class WebkitForwardJob implements IJob {

    private static Log jobLog = LogFactory.getLog("acw.job");

    /**
     * Holds the last empty-result message that was logged. A non-empty batch sets it back to null,
     * so the next empty poll after work is logged again.
     */
    private static String lastLog = null;

    /**
     * Static, so one busy flag covers every instance of this job in the JVM. Volatile, so a value
     * set by one scheduler thread is visible to the next.
     */
    private static volatile boolean runningStatus = false;
    

    private static int zeroCount = 0;

    /**
     * One stopwatch shared by all instances. Each run starts it, but only the non-empty path stops
     * it and logs the elapsed time.
     */
    private static StopWatch15 sw = new StopWatch15();

    @Resource(name = "webkitJobService")
    private IWebkitJobService webkitJobService;
    
    @Resource(name = "algorithmService")
    private IAlgorithmService algorithmService;

    public String getJobName() {
        return this.getClass().getSimpleName();

    }

    public boolean continueProcessing() {
        return !runningStatus;

    }

    public void setExclusiveFlag() {
        runningStatus = true;

    }

    public void clearExclusiveFlag() {
        runningStatus = false;

    }

    public void execute() {
        String jobName = this.getJobName();

        // If the flag is still set, this run does nothing, not even the closing "done" log.
        if (!this.continueProcessing()) {
            if (jobLog.isInfoEnabled()) {
                jobLog.info(">>>[WebkitForwardJob] is running ,return<<<");
            }
            return;
        }

        this.setExclusiveFlag();
        try {
            sw.start();

            String clientId = JobResource.getInstance().getClientId();

            List<AlgorithmTask> tasks = this.webkitJobService.queryWebkitFinishedTasks(clientId);

            if (jobLog.isInfoEnabled()) {
                jobLog.info(">>>[" + jobName + "]webkit finished tasks: " + (tasks != null ? tasks.size() : 0)
                        + "<<<");
            }

            // Tasks with a blank JSON path are counted but not filtered out. They are still
            // forwarded below, and only their count goes into the summary line.
            int missFileCount = 0;

            if (tasks != null) {
                for (AlgorithmTask task : tasks) {
                    // /不会传json内容，所以那些任务是否成功还需要检查json列
                    boolean isJsonNotExist = StringUtils.isBlank(task.getJsonFilePath());

                    if (isJsonNotExist) {
                        missFileCount++;
                        jobLog.error(":::[" + jobName + "]JsonFile missing, task->" + task.toString());
                    }

                    if (jobLog.isInfoEnabled()) {
                        jobLog.info(":::[" + jobName + "]webkit processed task->" + task.toString());
                    }
                }
            }

            // 收集算法job缓存信息
            List<TaskMetric> taskMetrics = this.collectMetrics(tasks);
            // Metrics are added before sendJobs runs. They are recorded even if sending then
            // throws, and an empty or null task list adds an empty list.
            TaskMetricsManager.addMetrics(taskMetrics);

            if ((tasks != null) && (tasks.size() > 0)) {
                lastLog = null;
                zeroCount = 0;

                // All tasks go to the algorithm service in one call, tagged with the same client
                // id used for the query.
                this.algorithmService.sendJobs(clientId, tasks);

                sw.stop();

                if (jobLog.isInfoEnabled()) {
                    StringBuilder sb = new StringBuilder();
                    sb.append(">>>[" + jobName + "]sent algorithm tasks->" + tasks.size() + ",took->"
                            + sw.getElapsedMsS());

                    if (missFileCount > 0) {
                        sb.append(",missed JsonFiles->" + missFileCount);
                    }

                    sb.append("<<<");

                    jobLog.info(sb.toString());
                }

            } else {
                zeroCount++;

                if (zeroCount > 12) {
                    zeroCount = 0;
                }

                if (jobLog.isInfoEnabled()) {
                    String msg = ">>>[" + jobName + "]finished json: " + 0 + " <<<";

                    // 相同的空结果日志只输出一次
                    if (!msg.equals(lastLog)) {

                        jobLog.info(msg);
                    }

                    // This is updated only when info logging is enabled, so the dedup state stays
                    // unchanged while info is off.
                    lastLog = msg;
                }
            }
        } catch (Exception e) {
            jobLog.error(":::[" + jobName + "]msg->" + e.getMessage(), e);
        } finally {
            // Runs after success and after any caught exception, so a failed run never leaves the
            // flag set and blocks later runs.
            this.clearExclusiveFlag();
        }

        if (jobLog.isInfoEnabled()) {
            jobLog.info(">>>[" + jobName + "]done...<<<");
        }

    }

    /**
     * 收集算法任务缓存队列指标
     */
    private List<TaskMetric> collectMetrics(List<AlgorithmTask> tasks) {
        // One metric is built per task from its batch number and resource id, with the send-event
        // type and last argument 0. All of them share one timestamp read before the loop. For
        // example, three tasks give three metrics with the same time, and a null list gives an
        // empty list.
        List<TaskMetric> metrics = new ArrayList<TaskMetric>();
        TaskMetric metric = null;

        if (tasks != null) {
            long now = System.currentTimeMillis();

            for (AlgorithmTask task : tasks) {
                metric = new TaskMetric(task.getBatchNo(), task.getResourceId(),
                        TaskMetric.METRICS_TYPE.ALGORITHMJOB_SEND_EVENT.value(), now, 0);
                metrics.add(metric);
            }
        }

        return metrics;
    }
}
