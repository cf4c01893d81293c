/*
 * Wraps the base serial section with assertion checks that each thread enters and leaves it
 * correctly. Each thread keeps its own clock, activity flag, usage flag and a tick count. setClock
 * raises the tick count, and enterSerialSection expects it to be exactly one. Entry hands the
 * thread's clock to the base class and leaving advances it by one. A static per-thread record of
 * the last section left lets each entry check that all threads pass through sections in the same
 * order. The checks run only when Java assertions are enabled, but the state updates happen
 * regardless.
 */
package ch.tachyon.tunnel.engine.bridges.mthread.serial;

import ch.tachyon.tunnel.engine.utils.concurrent.SerialSection;
import ch.tachyon.tunnel.engine.utils.concurrent.ThreadPool;

import java.util.concurrent.atomic.AtomicBoolean;

/**
 * Verify consistency (implies performance penalties)
 *
 */
public class DebugSerialSection extends SerialSection implements ISerialSectionExt {
	private final ThreadLocal<Long> clock = new ThreadLocal<Long>();
	private final ThreadLocal<Boolean> active;
	private final String name;
	private final Object userData;
	private final ThreadLocal<Boolean> used = new ThreadLocal<Boolean>() {
		@Override
		protected Boolean initialValue() {
			return false;
		}
	};

	/**
	 * Counts setClock calls since this thread's last entry; enterSerialSection resets it to zero.
	 */
	private final ThreadLocal<Integer> ticks = new ThreadLocal<Integer>() {
		protected Integer initialValue() {
			return 0;
		}
	};
	/**
	 * Shared across threads: true while some thread is between enter and leave.
	 */
	private final AtomicBoolean entered = new AtomicBoolean(false);

	/**
	 * Static, so it spans all instances: it holds the section the current thread left most
	 * recently.
	 */
	private static final ThreadLocal<DebugSerialSection> previousSection = new ThreadLocal<DebugSerialSection>();
	/**
	 * Holds the predecessor section seen by the first thread that entered with one; later entries
	 * must match it.
	 */
	private DebugSerialSection commonPreviousSection = null;

	public DebugSerialSection(final ThreadPool threadPool, String name, Object userData) {
		super(threadPool);
		this.active = new ThreadLocal<Boolean>() {
			@Override
			protected Boolean initialValue() {
				return false;
			}
		};
		this.name = name;
		this.userData = userData;
	}
	
	
	/* (non-Javadoc)
	 * @see ch.tachyon.tunnel.engine.bridges.mthread.serial.ISerialSectionExt#getName()
	 */
	@Override
	public String getName() {
		return name;
	}


	/* (non-Javadoc)
	 * @see ch.tachyon.tunnel.engine.bridges.mthread.serial.ISerialSectionExt#getUserData()
	 */
	@Override
	public Object getUserData() {
		return userData;
	}


	/* (non-Javadoc)
	 * @see ch.tachyon.tunnel.engine.bridges.mthread.serial.ISerialSectionExt#getUserData(java.lang.Class)
	 */
	@Override
	public <E> E getUserData(Class<E> expectedType) {
		if (userData == null)
			return null;
		if (expectedType.isInstance(userData))
			return expectedType.cast(userData);
		throw new ClassCastException("Cannopt cast "+ userData.getClass() + " to " + expectedType);
	}


	/* (non-Javadoc)
	 * @see ch.tachyon.tunnel.engine.bridges.mthread.serial.ISerialSectionExt#enterSerialSection()
	 */
	@Override
	public void enterSerialSection() {
		assert !used.get() : "enterSerialSection() invoked twice by the same Thread without leaveSerialSection()";
		used.set(true);
		// Exactly one setClock is expected since the last entry, and zero means a second entry
		// under the same clock. Example: with clock 7 and three ticks, the message reports clock 5
		// as missed.
		int nTicks = ticks.get();
		if (nTicks == 0)
			assert false : "The section was used more than once during clock "+clock.get();
		else if (nTicks > 1)
			assert false : "The section was missed during clock "+(clock.get()-nTicks+1) ;
		ticks.set(0);

		assert active.get() : "enterSerialSection() invoked while serial section is inactive.\nThe probable cause is that the calling code is not a Task submitted to the ThreadPool.";
		super.enterSerialSection(clock.get());
		// Fails when another thread has entered without leaving yet.
		boolean success = entered.compareAndSet(false, true);
		assert success : "enterSerialSection() invoked twice without a matching leaveSerialSection()";

		DebugSerialSection myPrevious = previousSection.get();
		// The first predecessor observed becomes the reference, and threads entering with no
		// predecessor skip the comparison.
		if (commonPreviousSection == null) {
			if (myPrevious != null)
				commonPreviousSection = myPrevious;
		} else if (myPrevious != null) {
			assert myPrevious == commonPreviousSection : "The SerialSections are not entered by all threads in the same order.\n"
					+ "Current thread entered "+myPrevious.name+" followed by "+name+"\n"
					+ "whereas a previous thread entered "+commonPreviousSection.name+" followed by "+name;
		}
	}

	/* (non-Javadoc)
	 * @see ch.tachyon.tunnel.engine.bridges.mthread.serial.ISerialSectionExt#leaveSerialSection()
	 */
	@Override
	public void leaveSerialSection() {
		// Recorded before the checks, so the next section this thread enters sees this one as its
		// predecessor.
		previousSection.set(this);

		assert active.get() : "leaveSerialSection() invoked while serial section is inactive "
		+"The probable cause is that the calling code is not a Task submitted to the ThreadPool.";
		boolean success = entered.compareAndSet(true, false);
		assert success : "leaveSerialSection() invoked without a prior call to enterSerialSection()";
		super.leaveSerialSection();

		assert used.get() :  "leaveSerialSection() invoked twice by the same Thread during the same clock "+clock.get();
		used.set(false);
		// Advances this thread's clock so its next entry uses the following value.
		clock.set(clock.get()+1);
	}

	/* (non-Javadoc)
	 * @see ch.tachyon.tunnel.engine.bridges.mthread.serial.ISerialSectionExt#sync()
	 */
	@Override
	public void sync() {
		enterSerialSection();
		leaveSerialSection();
	}
	
	/* (non-Javadoc)
	 * @see ch.tachyon.tunnel.engine.bridges.mthread.serial.ISerialSectionExt#getClock()
	 */
	@Override
	public long getClock() {
		return clock.get();
	}

	/* (non-Javadoc)
	 * @see ch.tachyon.tunnel.engine.bridges.mthread.serial.ISerialSectionExt#setClock(long)
	 */
	@Override
	public void setClock(long clock) {
		this.clock.set(clock);
		ticks.set(ticks.get()+1);
	}

	/* (non-Javadoc)
	 * @see ch.tachyon.tunnel.engine.bridges.mthread.serial.ISerialSectionExt#setActive(boolean)
	 */
	@Override
	public void setActive(boolean value) {
		boolean previous = active.get();
		assert previous != value : "setActive("+value+") was invoked but active status was already "+value;
		active.set(value);
	}

	/* (non-Javadoc)
	 * @see ch.tachyon.tunnel.engine.bridges.mthread.serial.ISerialSectionExt#clearClock()
	 */
	@Override
	public void clearClock() {
		// ThreadLocal.remove clears only the calling thread's values, whereas
		// commonPreviousSection is shared and is reset for all threads.
		clock.remove();
		previousSection.remove();
		active.remove();
		used.remove();
		ticks.remove();
		commonPreviousSection = null;
	}
}
