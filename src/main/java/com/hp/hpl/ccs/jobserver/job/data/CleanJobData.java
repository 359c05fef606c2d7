/*
 * Holds an unbounded static queue of algorithm task responses waiting for the clean job. Producers
 * add responses one at a time or in bulk. Consumers drain a batch with popItems or block for a
 * single response with popItem.
 */
package com.hp.hpl.ccs.jobserver.job.data;

import com.hp.hpl.ccs.jobserver.vo.AlgorithmTaskResponse;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * 清理任务的待处理AlgorithmTaskResponse队列
 * 
 */
public class CleanJobData {

    private static Log mpjLog = LogFactory.getLog("acw.mpj");

    private static BlockingQueue<AlgorithmTaskResponse> jobQueue = new LinkedBlockingQueue<AlgorithmTaskResponse>();

    public static void addItem(AlgorithmTaskResponse task) {
        jobQueue.add(task);
    }

    public static void addItems(Collection<AlgorithmTaskResponse> tasks) {

        // The count is logged even for a null or empty collection, before the check that skips the
        // add.
        mpjLog.info(":::[addItems]tasks.size->" + (tasks != null ? tasks.size() : 0) + " were added to job");

        if ((tasks != null) && (tasks.size() > 0)) {
            jobQueue.addAll(tasks);
        }
    }

    public static Collection<AlgorithmTaskResponse> popItems() {
        List<AlgorithmTaskResponse> tasks = new ArrayList<AlgorithmTaskResponse>();

        // The size is read once, so responses added during the drain are left for the next call.
        int size = jobQueue.size();

        for (int i = 0; i < size; i++) {
            try {
                tasks.add(jobQueue.take());
            } catch (InterruptedException e) {
                mpjLog.error(":::[popItems]msg->" + e.getMessage(), e);
                e.printStackTrace();
                // Restores the interrupt status and returns the responses collected so far.
                Thread.currentThread().interrupt();
                break;
            }
        }

        mpjLog.info(":::[popItems]items.size->" + (tasks != null ? tasks.size() : 0));

        return tasks;
    }

    public static AlgorithmTaskResponse popItem() {
        try {
            // Blocks until a response is available, and returns null if the thread is interrupted
            // while waiting.
            return jobQueue.take();
        } catch (InterruptedException e) {
            mpjLog.error(":::[pop]msg->" + e.getMessage(), e);
            e.printStackTrace();
            return null;
        }
    }
}
