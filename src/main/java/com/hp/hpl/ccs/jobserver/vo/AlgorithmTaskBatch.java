/*
 * Wraps a list of algorithm tasks as one batch, storing and returning the list reference
 * unchanged.
 */
package com.hp.hpl.ccs.jobserver.vo;

import java.util.List;

public class AlgorithmTaskBatch {

    private List<AlgorithmTask> tasks;

    public List<AlgorithmTask> getTasks () {
        return tasks;
    }

    public void setTasks (List<AlgorithmTask> tasks) {
        this.tasks = tasks;
    }

}
