/*
 * Collects per-page results from the page-semantics algorithm and assembles them into multi-page
 * resources. updateTaskStatus appends each accepted page to a per-resource list in
 * unfinishedTaskMap. For a positive page number it also queues a FeedItem asking for the next
 * page. A negative page number, a page number of 10 or more, or an invalid result ends the
 * resource, and combinePageSemantics merges its pages. Finished results, finished page lists and
 * next-page requests wait in three collections that consumers drain with the getNClear methods,
 * each of which swaps in an empty collection under its own lock.
 */
package com.hp.hpl.ccs.jobserver.job.data;

import com.hp.hpl.ccs.jobserver.helper.ICacheHelper;
import com.hp.hpl.ccs.jobserver.helper.ResourceHelper;
import com.hp.hpl.ccs.jobserver.util.PagesemanticsUtil;
import com.hp.hpl.ccs.jobserver.vo.AlgorithmTaskResponse;
import com.hp.hpl.ccs.jobserver.vo.TaskCached;
import com.hp.hpl.ccs.model.FeedItem;
import com.hp.hpl.helper.misc.CollectionHelper;
import com.hp.hpl.helper.misc.DateHelper;
import com.hp.hpl.helper.misc.StringHelper;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import javax.annotation.Resource;

import org.apache.commons.lang.StringUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class MultiplePageTask {
	private static Log mpjLog=LogFactory.getLog("acw.mpj");
	private static MultiplePageTask instance = new MultiplePageTask();
	/**
	 * Only a threshold for a warning in updateTaskStatus; reaching it does not stop new resources
	 * from being accepted.
	 */
	private static final int MAX_UNFINISHED_TASKS = 10000;
	/**
	 * Maps a resource id to the pages accepted so far, in arrival order; only updateTaskStatus
	 * reads or changes it, and it does so without a lock.
	 */
	private Map<Long, List<AlgorithmTaskResponse>> unfinishedTaskMap = new HashMap<Long,List<AlgorithmTaskResponse>>();
	/**
	 * Holds one result per finished resource, normally the merged one; guarded by lockFinishedTask
	 * and drained by getNClearFinishedTasks.
	 */
	private List<AlgorithmTaskResponse> finishedTasks = new ArrayList<AlgorithmTaskResponse>();
	/**
	 * Next-page requests waiting to be fetched, drained by getNClearWebkitTasks.
	 */
	private List<FeedItem> webkitTasks = new ArrayList<FeedItem>();
	/**
	 * Maps a resource id to the page list of each resource finished since the last drain by
	 * getNClearFinishedTaskMap.
	 */
	private Map<Long, List<AlgorithmTaskResponse>> finishedTaskMap = new HashMap<Long, List<AlgorithmTaskResponse>> ();
	
	/**
	 * Each lock guards both the adding to one drained collection and the swap that empties it, so
	 * an item added during a drain lands in either the returned collection or the new one.
	 */
	private Object lockWebkitTask = new Object();
	private Object lockFinishedTask = new Object();
	private Object lockFinishedTaskMap = new Object();
	@Resource(name = "cacheHelper")
	private ICacheHelper cacheHelper;
	
	public static MultiplePageTask getInstance()
	{
		return instance;
	}
	
	/**
	 * Algorithm will run this method to write TaskInfo
	 */
	public void updateTaskStatus(List<AlgorithmTaskResponse> taskInfos)
	{
		if ( taskInfos == null )
		{
			if ( mpjLog.isInfoEnabled() )
				mpjLog.info( ":::[updateTaskStatus]taskInfos is null" );
			return;
		}
		int unfinishedCount = 0;
		if ( unfinishedTaskMap != null )
			unfinishedCount = unfinishedTaskMap.size();
		if ( mpjLog.isInfoEnabled() )
			mpjLog.info( ":::[updateTaskStatus]unfinished->" + unfinishedCount );
		if ( unfinishedCount >= MAX_UNFINISHED_TASKS )
			mpjLog.warn( ":::[updateTaskStatus]unfinished tasks are too much : " + unfinishedCount );
		AlgorithmTaskResponse task = null;
		// Results finished in this call are gathered here first and published to finishedTasks in
		// one step at the end.
		List<AlgorithmTaskResponse> currentFinishedTasks = new ArrayList<AlgorithmTaskResponse>();
		int taskCount = 0;
		if ( mpjLog.isInfoEnabled() )
		{
			if ( taskInfos != null )
				taskCount = taskInfos.size();
			mpjLog.info( ":::[MultiplePageTask->updateTaskStatus]fired,tasks.size->" + taskCount );
		}
		// Each result is handled on its own, and a resource may take several calls to finish
		// because its pages arrive one at a time.
		for ( Iterator<AlgorithmTaskResponse> it = taskInfos.iterator(); it.hasNext(); )
		{
			task = it.next();
			boolean invalidTask = false;
			boolean clear = false;
			boolean finished = false;
			// A result without a positive resource id cannot be filed under any resource, so its
			// files are queued for cleanup and it is dropped without finishing anything.
			if ( task.getResourceId() <= 0 )
			{
				mpjLog.error( ":::[MultiplePageTask->updateTaskStatus]Invalid TaskInfo,resourceId->" + task.getResourceId() );
				CleanJobData.addItem(task);
				continue;
			}
			// A missing url or page-semantics path does not skip the task; it ends its resource
			// below, so the pages already gathered are still combined.
			if ( StringHelper.isEmpty( task.getUrl() ) )
			{
				mpjLog.error( ":::[MultiplePageTask->updateTaskStatus]Invalid TaskInfo,url is null" );
				invalidTask = true;
			}
			if ( StringHelper.isEmpty( task.getPageSemanticsFilePath() ) )
			{
				mpjLog.error( ":::[MultiplePageTask->updateTaskStatus]Invalid taskInfo, pageSemanticsFilePath is null" );
				invalidTask = true;
			}
			
			// The first page of a resource creates its list here.
			List<AlgorithmTaskResponse> tasks4Resource = unfinishedTaskMap.get( task.getResourceId() );
			if (tasks4Resource == null) {
				tasks4Resource = new ArrayList<AlgorithmTaskResponse>();
				unfinishedTaskMap.put(task.getResourceId(), tasks4Resource);
			}
			// Pages are expected in order: the absolute page number should be one more than the
			// number of pages held, e.g. page 3 or -3 after two stored pages. A gap only logs a
			// warning.
			if (Math.abs(task.getPageNo()) != tasks4Resource.size() + 1)
				mpjLog.warn( ":::[MultiplePageTask->updateTaskStatus]pageNo->" + task.getPageNo() + ",mismatch finishedTasks->" + tasks4Resource.size() + ",resourceId->" + task.getResourceId() );
			// Page 10 or higher ends the resource. The list is cut back to its first page, and the
			// current page, marked invalid, is not kept, so the result falls back to page one
			// alone.
			if ( task.getPageNo() >= 10 )
			{
				if ( tasks4Resource.size() > 0 )
				{
					AlgorithmTaskResponse firstTaskInfo = tasks4Resource.get(0);
					if ( firstTaskInfo != null )
					{
						tasks4Resource.clear();
						tasks4Resource.add(firstTaskInfo);
					}
					else
					{
						mpjLog.warn( ":::[MultiplePageTask->updateTaskStatus]firstTaskInfo is no valid taskInfo in tasks4Resource for resource->" + task.getResourceId() );
					}
				}
				else
				{
					mpjLog.warn( ":::[MultiplePageTask->updateTaskStatus]there is no taskInfo for resourceId->" + task.getResourceId() );
				}
				//The program reaches MAX PageNo.
				invalidTask = true;
			}
			if ( invalidTask )
			{
				clear = true;
				finished = true;
			}
			else
			{
				// A negative page number marks the last page. A usable path (non-blank and longer
				// than one character) adds the page to the list; otherwise only its files are
				// cleaned. The resource ends either way.
				if (task.getPageNo() < 0)	// Generated for first page, only 1 page.
				{
					boolean isSuccessPageSemantics = false;
					if ( StringUtils.isNotBlank( task.getPageSemanticsFilePath() ) && task.getPageSemanticsFilePath().length() > 1 )
						isSuccessPageSemantics = true;
					if ( isSuccessPageSemantics )
						tasks4Resource.add(task);
					else
						clear = true;
					finished = true;
				}
				else		// active from Webkit
				{
					// For a positive page number the resource stays open. A usable page is stored
					// and a FeedItem for the next page is queued, e.g. page 2 of resource 7 queues
					// resource 7 page 3. An unusable page ends the resource.
					boolean isSuccessPageSemantics = false;
					if (StringUtils.isNotBlank(task.getPageSemanticsFilePath()) && task.getPageSemanticsFilePath().length() > 1)
						isSuccessPageSemantics = true;
					if ( isSuccessPageSemantics )
					{
						tasks4Resource.add(task);
						FeedItem item = new FeedItem();
						item.setFeedItemId(task.getResourceId());
						item.setFeedItemUrl(task.getUrl());
						item.setPageNo( task.getPageNo() + 1 );
						item.setLastCheckDatetime(DateHelper.now());
						synchronized (lockWebkitTask)
						{
							webkitTasks.add(item);
						}
						if ( mpjLog.isInfoEnabled() )
							mpjLog.info( ":::[MultiplePageTask->updateTaskStatus]resourceId->" + item.getFeedItemId() + ",pageNo->" + item.getPageNo() + " was added to webkitTask" );
					}
					else
					{
						clear = true;
						finished = true;
					}
				}
			}
			// Clearing hands this result's files to CleanJobData; finishing merges the stored
			// pages.
			if ( clear )
				CleanJobData.addItem(task);
			if ( finished )
			{
				// combinePageSemantics returns null only for an empty list; in that case the raw
				// result is published instead and the map entry is dropped at once.
				AlgorithmTaskResponse combinedTaskInfo = combinePageSemantics( tasks4Resource, task.getResourceId() );
				if ( combinedTaskInfo != null )
					currentFinishedTasks.add( combinedTaskInfo );	//add the combined pageSemantics to the queue
				else
				{
					//Just remove this task
					currentFinishedTasks.add( task );	// Add the original TaskInfo
					mpjLog.warn( ":::[MultiplePageTask->updateTaskStatus]resourceId->" + task.getResourceId() + " didn't generate any valid TaskInfo" );
					unfinishedTaskMap.remove( task.getResourceId() );
				}
				if ( mpjLog.isInfoEnabled() )
					mpjLog.info( ":::[MultiplePageTask->updateTaskStatus]resourceId->" + task.getResourceId() + " has been finished" );
				// The per-page results are queued for cleanup because their content now lives in
				// the merged result.
				CleanJobData.addItems(tasks4Resource);			//clear all temporary files, all TaskInfo saved into Combined pageSemantics file.
			}
		}
		// In the second pass, each finished resource's page list moves from unfinishedTaskMap to
		// finishedTaskMap. For a resource whose entry was already removed above, the stored list
		// is null and the removal logs a warning.
		Iterator<AlgorithmTaskResponse> it1 = currentFinishedTasks.iterator();
		while (it1.hasNext()) {
			AlgorithmTaskResponse finishedTask = it1.next();
			if (mpjLog.isInfoEnabled())
				mpjLog.info(":::[MultiplePageTask->updateTaskStatus]resourceId->" + finishedTask.getResourceId() + " finished" + ",currentPageNo->" + finishedTask.getPageNo());
			//Put finished(1 or more pages) items into another map for collecting
			List<AlgorithmTaskResponse> taskList = unfinishedTaskMap.get(finishedTask.getResourceId());
			synchronized (lockFinishedTaskMap) {
				finishedTaskMap.put(finishedTask.getResourceId(), taskList);
			}
			if (unfinishedTaskMap.remove(finishedTask.getResourceId()) == null)
				mpjLog.warn(":::[MultiplePageTask->updateTaskStatus]removed from unfinishedTaskMap failed, resourceId->" + finishedTask.getResourceId());
		}
		// Published last, in one locked addAll, so a consumer sees all of a call's finished
		// results together.
		synchronized (lockFinishedTask)
		{
			finishedTasks.addAll(currentFinishedTasks);
		}
	}
	
	/**
	 * Combines the pageSemantics files of the given TaskInfos into one.
	 * Falls back to the first pageSemantics file if combining fails.
	 * @param tmpTasks TaskInfos to combine
	 * @param resourceId
	 * @return the combined TaskInfo, the only TaskInfo, or null if there is none
	 */
	private AlgorithmTaskResponse combinePageSemantics( List<AlgorithmTaskResponse> tmpTasks, long resourceId )
	{
		// A null or empty list yields null, and a single page is returned as it is, with no merge
		// and no new object.
		if ( tmpTasks == null || tmpTasks.size() == 0 )
			return null;
		if ( tmpTasks.size() == 1 )
			return tmpTasks.get(0);
		AlgorithmTaskResponse combinedTaskInfo = null;
		AlgorithmTaskResponse firstOne = tmpTasks.get(0);
		// The merged result takes the last page's number, e.g. pages 1, 2 and -3 give -3.
		int lastPageNo = tmpTasks.get(tmpTasks.size()-1).getPageNo();
		String title = firstOne.getTitle();
		// The first page's file is the default path and is kept if merging fails.
		String pageSemanticsFilePath = firstOne.getPageSemanticsFilePath();
		try	
		{
			List<String> pageSemanticsS3 = CollectionHelper.toPropertyList(tmpTasks, "pageSemanticsFilePath", true);
			// The merged file's path is derived from the resource id and the last page number.
			String targetPageSemanticsPath = ResourceHelper.getPageSemanticsFilePath(
					String.valueOf(resourceId), lastPageNo);
			mpjLog.info( ":::[combinePageSemantics]firstOne's clientId->" + firstOne.getClientId() 
					+ ",resourceId->" + firstOne.getResourceId() );
			// The cached entry for the first page's client and resource supplies the extra file
			// path passed to concatPagesemantics; if the entry is absent, getFilePath throws a
			// NullPointerException, which the catch logs.
			TaskCached taskCached = (TaskCached)cacheHelper.get(TaskCached.makeKey( firstOne.getClientId(), 
					String.valueOf(firstOne.getResourceId()) ));
			File f = PagesemanticsUtil.concatPagesemantics( pageSemanticsS3, 
					targetPageSemanticsPath, title, taskCached.getFilePath() );
			// A null result, or a path that is not a regular file, leaves the first page's path in
			// place.
			if ( f == null || f.isFile() == false )
			{
				mpjLog.error( ":::[MultiplePageTask->combinePageSemantics]Combined pagesemantics file invalid,return first pageSemantics ");
			}
			else
			{
				pageSemanticsFilePath = f.getAbsolutePath();
			}
		}
		catch (Exception e)	//Simply pass it.
		{
			// Any failure is only logged, and the method still returns a result.
			mpjLog.error( ":::[MultiplePageTask->combinePageSemantics]msg->" + e.getMessage(), e );
			mpjLog.error( ":::[MultiplePageTask->combinePageSemantics]could not get combined pagesemantics file,return first pageSemantics " );
		}
		finally
		{
			// The result is built in finally, so it is returned whether or not merging worked, and
			// it carries the first page's title.
			combinedTaskInfo = new AlgorithmTaskResponse( resourceId,
					pageSemanticsFilePath,
					title );
			combinedTaskInfo.setPageNo(lastPageNo);
		}
		return combinedTaskInfo;
	}
	
	/**
	 * Hands over the whole list and leaves an empty one behind; returns null rather than an empty
	 * list when nothing is waiting. The emptiness check runs before the lock, so anything added
	 * after it waits for the next call.
	 */
	public List<AlgorithmTaskResponse> getNClearFinishedTasks()
	{
		int taskCount = 0;
		if ( finishedTasks != null )
			taskCount = finishedTasks.size();
		mpjLog.info( ":::[getNClearFinishedTasks]finishedTasks->" + taskCount );
		if ( finishedTasks == null || finishedTasks.size() == 0 )
			return null;
		List<AlgorithmTaskResponse> ret = null;
		// Swapping the reference under the lock lets updateTaskStatus keep adding to the new list
		// while the caller owns the old one.
		synchronized (lockFinishedTask)
		{
			ret = finishedTasks;
			finishedTasks = new ArrayList<AlgorithmTaskResponse>();
		}
		taskCount = 0;
		if ( ret != null )
			taskCount = ret.size();
		mpjLog.info( ":::[getNClearFinishedTasks]return->" + taskCount );
		return ret;
	}
	
	/**
	 * Drains next-page requests the same way as getNClearFinishedTasks and returns null when none
	 * are queued.
	 */
	public List<FeedItem> getNClearWebkitTasks()
	{
		int taskCount = 0;
		if ( webkitTasks != null )
			taskCount = webkitTasks.size();
		mpjLog.info( ":::[getNClearWebkitTasks]webkitTasks->" + taskCount );
		if ( webkitTasks == null || webkitTasks.size() == 0 )
			return null;
		List<FeedItem> ret = null;
		synchronized (lockWebkitTask)
		{
			ret = webkitTasks;
			webkitTasks = new ArrayList<FeedItem>();
		}
		taskCount = 0;
		if ( ret != null )
			taskCount = ret.size();
		mpjLog.info( ":::[getNClearWebkitTasks]return->" + taskCount );
		return ret;
	}
	
	/**
	 * Drains the finished page lists the same way; a map value can be null for a resource whose
	 * entry was removed before the move.
	 */
	public Map<Long, List<AlgorithmTaskResponse>> getNClearFinishedTaskMap()
	{
		if ( finishedTaskMap == null || finishedTaskMap.size() == 0 )
			return null;
		Map<Long, List<AlgorithmTaskResponse>> ret = null;
		synchronized (lockFinishedTaskMap)
		{
			ret = finishedTaskMap;
			finishedTaskMap = new HashMap<Long, List<AlgorithmTaskResponse>> ();
		}
		int taskCount = 0;
		if ( ret != null )
			taskCount = ret.size();
		mpjLog.info( ":::[getNClearFinishedTasks]return->" + taskCount );
		return ret;
	}
	
}
