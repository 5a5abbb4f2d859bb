/*
 * Raises a counter in execute and lowers it in afterExecute, so getCount reports tasks that are
 * queued or running. submit also goes through execute, so submitted tasks are counted as well.
 */
package com.beldanix.xiaoyingSchedule.xiaoyingnote;

import java.util.concurrent.BlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * A thread pool that counts the tasks given to it that have not yet finished.
 */
public class ObservableThreadPoolExecutor extends ThreadPoolExecutor {
	private final AtomicInteger count = new AtomicInteger();

	public ObservableThreadPoolExecutor(int corePoolSize, int maximumPoolSize, long keepAliveTime, TimeUnit unit, BlockingQueue<Runnable> workQueue) {
		super(corePoolSize, maximumPoolSize, keepAliveTime, unit, workQueue);
	}

	@Override
	public void execute(Runnable command) {
		// The count is raised before the hand-off, so a task that starts at once is never missed.
		count.incrementAndGet();
		super.execute(command);
	}

	@Override
	protected void afterExecute(Runnable r, Throwable t) {
		super.afterExecute(r, t);
		// afterExecute runs on the worker thread even when the task threw, so failed tasks are
		// counted down too.
		count.decrementAndGet();
	}

	/**
	 * How many tasks given to execute have not yet finished.
	 */
	public int getCount() {
		return count.get();
	}
}
