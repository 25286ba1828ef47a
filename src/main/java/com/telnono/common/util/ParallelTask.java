package com.telnono.common.util;

import java.util.concurrent.Callable;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.FutureTask;

/**
 * 采用cachedthreadpool执行任务
 * @see Executors
 * @see ExecutorService
 */
public class ParallelTask {

	private static ParallelTask instance;
	/**
	 * Shared by all callers; the cached pool adds a thread whenever none is idle, so tasks never
	 * wait in a queue.
	 */
	private static final ExecutorService es = Executors.newCachedThreadPool();	
	
	private ParallelTask() {}
	
	/**
	 * get Instance 
	 */
	public static ParallelTask getInstance() {
		if (instance == null ) {
			instance = new ParallelTask();
		}
		
		return instance;
	}
	
	/**
	 * just commit task
	 */
	public void commitTask(FutureTask task) {
		// execute returns nothing, so results are read from the passed FutureTask itself.
		es.execute(task);
	}
	
	/**
	 * commit task that no response
	 */
	public void commitTaskNoResponse(Runnable task) {
		es.execute(task);
	}
	
	/**
	 * get Future for task
	 */
	public Future commitTaskForResponse(Callable task) {
		return es.submit(task);
	}

}
