/*
 * Task bound to a ConcurrentSerialSection that may run only when the section accepts its clock.
 * execute enters the section with that clock, runs the work, leaves the section and then hands any
 * chained next task to ThreadPool0.submitNext. Instances order by clock and then by a per-instance
 * id, so the per-section heaps in ThreadPoolQueues0 release the lowest clock first.
 */
package ch.tachyon.tunnel.utils.numa;

import ch.tachyon.tunnel.utils.old.ConcurrentSerialSection;

import java.util.concurrent.atomic.AtomicLong;

public abstract class SerialTask extends Task0 implements Comparable<SerialTask> {
	
	private final ConcurrentSerialSection serialSection;
	/**
	 * -1 means no clock has been assigned yet, and execute sets -2 once the task has run; setClock
	 * accepts a new clock only while the value is at most -1.
	 */
	private long clock = -1;
	
	private final static AtomicLong idGen = new AtomicLong(0);
	/**
	 * Unique and increasing per instance across all SerialTask objects; it breaks ties in
	 * compareTo and feeds equals and hashCode.
	 */
	private final long id = idGen.getAndIncrement();
	
	public SerialTask(String name, ConcurrentSerialSection serialSection) {
		super(name);
		if (serialSection == null) throw new NullPointerException();
		this.serialSection = serialSection;
	}
	
	public SerialTask(String name, ConcurrentSerialSection serialSection, long clock) {
		this(name, serialSection);
		this.clock = clock;
	}
	
	public long getClock() {
		return clock;
	}
	
	public void setClock(long clock) {
		assert !running.get() : "Task is running!";
		assert this.clock <= -1 : "Task " + this + " not runned yet; should run clock " + this.clock + ", and request for clock " + clock;
		this.clock = clock;
	}

	public ConcurrentSerialSection getSerialSection() {
		return serialSection;
	}
	
	public final boolean canRun() {
		return serialSection.canEnter(clock);
	}
	
	@Override
	void execute() {
		assert (running.compareAndSet(false, true)) : "Task is already running";
		if (serialSection.tryEnter(clock)) {
			try {
				run();
			} finally {
				serialSection.leave();
			}
			
			Task0 nextTask = this.nextTask;
			// Marks the task as finished, so setClock's check accepts a new clock if the task is
			// reused.
			clock = -2;
			assert (running.compareAndSet(true, false)) : "Task was not running";
			if (nextTask != null) ThreadPool0.submitNext(nextTask);
		} else {
			throw new IllegalStateException("This task cannot be run now. Task clock " + clock + ", serial section's clock " + serialSection.getClock());
		}
	}
	
	@Override
	public int hashCode() {
		final int prime = 31;
		int result = 1;
		result = prime * result + (int) (clock ^ (clock >>> 32));
		result = prime * result + (int) (id ^ (id >>> 32));
		return result;
	}

	@Override
	public boolean equals(Object obj) {
		if (this == obj) return true;
		if (obj == null) return false;
		if (getClass() != obj.getClass()) return false;
		SerialTask other = (SerialTask) obj;
		if (clock != other.clock) return false;
		if (id != other.id) return false;
		return true;
	}

	/**
	 * The lower clock sorts first, and for equal clocks the smaller id wins, so two distinct tasks
	 * never compare as 0.
	 */
	public int compareTo(SerialTask other) {
		if (this == other) return 0;
		if (clock < other.clock) return -1;
		if (clock > other.clock) return 1;
		if (id < other.id) return -1;
		if (id > other.id) return 1;
		assert (this == other) : "Two SerialTask cannot have the same clock";
		return 0;
	}
	
	@Override
	public String toString() {
		return new StringBuilder("SerialTask [name=").append(getName())
				.append(", clock=").append(clock)
				.append(", expected: ").append(serialSection.getClock())
				.append(", next=").append(nextTask == null ? "null" : nextTask.name)
				.append("]").toString();
	}
	
}
