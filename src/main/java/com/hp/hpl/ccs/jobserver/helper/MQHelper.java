/*
 * Names the metrics queues and holds one shared MQHelper instance, created when the class loads;
 * creating it also calls createQueue for the task-metrics queue. The add, peek and fetch
 * operations are static and take the queue name on each call.
 */
package com.hp.hpl.ccs.jobserver.helper;

import java.util.Collection;
import java.util.List;

public class MQHelper {
    public static final String MQ_TASK_METRICS = "mq_task_metrics";
    public static final String MQ_TRANSACTION_METRICS = "mq_transaction_metrics";

    private static MQHelper helper = null;
    
    static{
        helper = new MQHelper();
        helper.createQueue(MQ_TASK_METRICS);
    }
	public static MQHelper getInstance(){
		return helper;
	}
	
	public void createQueue(String queueName){
	    
	}
	public static void add2Queue(String queueName,Object value){
	    
	}
	public static void add2Queue(String queueName,Collection<Object> values){
        
    }
    public static Object peekFromQueue(String queueName,String key){
        return null;
    }
    public static List<Object> fetchAllMsgsFromQueue(String queueName){
        return null;
    }
}
