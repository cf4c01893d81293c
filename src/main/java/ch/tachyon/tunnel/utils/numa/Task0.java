/*
 * Base of pool work: run holds the work, and execute runs it and then hands the chained nextTask,
 * if set, to ThreadPool0.submitNext, so a fragment of tasks runs as a chain.
 */
package ch.tachyon.tunnel.utils.numa;

import java.util.concurrent.atomic.AtomicBoolean;

public abstract class Task0 implements Runnable {
	
	protected final String name;
	
	final AtomicBoolean running = new AtomicBoolean(false);
	
	/**
	 * Set by setNextTask or by ThreadPool0.submitFragment to chain tasks; execute reads it after
	 * run returns.
	 */
	Task0 nextTask;
	
	public Task0(String name) {
		this.name = name;
	}

	public String getName() {
		return name;
	}
	
	public abstract void run();

	public void setNextTask(Task0 nextTask) {
		this.nextTask = nextTask;
	}
	
	public Task0 getNextTask() {
		return nextTask;
	}
	
	void execute() {
		assert (running.compareAndSet(false, true)) : "Task is already running";
		
		run();
		
		Task0 nextTask = this.nextTask;
		assert (running.compareAndSet(true, false)) : "Task was not running";
		
		if (nextTask != null) ThreadPool0.submitNext(nextTask);
	}
	
	@Override
	public String toString() {
		return new StringBuilder("Task [name=").append(name)
				.append(", nextTask=").append(nextTask == null ? "null" : nextTask.name)
				.append("]").toString();
	}
	
}
