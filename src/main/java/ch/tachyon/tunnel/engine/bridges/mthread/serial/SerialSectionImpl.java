/*
 * Adds a per-thread clock to the base serial section. Each thread passes its current clock value
 * on entry and advances it by one after leaving or syncing. The clock lives in a per-thread
 * LongReference so it can be changed in place. setClock must run on a thread before it enters,
 * syncs or reads its clock, because those calls dereference the thread's reference without a null
 * check.
 */
package ch.tachyon.tunnel.engine.bridges.mthread.serial;

import ch.tachyon.tunnel.engine.utils.LongReference;
import ch.tachyon.tunnel.engine.utils.concurrent.SerialSection;
import ch.tachyon.tunnel.engine.utils.concurrent.ThreadPool;

public class SerialSectionImpl extends SerialSection implements ISerialSectionExt {
	/**
	 * Empty for a thread until setClock creates its reference; clearClock removes it again.
	 */
	private final ThreadLocal<LongReference> clock = new ThreadLocal<LongReference>();
	private final String name;
	private final Object userData;

	public SerialSectionImpl(ThreadPool threadPool, String name, Object userData) {
		super(threadPool);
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
		super.enterSerialSection(clock.get().get());
	}

	/* (non-Javadoc)
	 * @see ch.tachyon.tunnel.engine.bridges.mthread.serial.ISerialSectionExt#leaveSerialSection()
	 */
	@Override
	public void leaveSerialSection() {
		super.leaveSerialSection();
		LongReference lr = clock.get();
		// Incremented after the base leave, so the next entry passes the following clock value.
		lr.set(lr.get()+1);
	}

	/* (non-Javadoc)
	 * @see ch.tachyon.tunnel.engine.bridges.mthread.serial.ISerialSectionExt#sync()
	 */
	@Override
	public void sync() {
		// Syncs at the current clock and then advances it, the same clock step as an enter and
		// leave pair.
		super.sync(clock.get().get());
		LongReference lr = clock.get();
		lr.set(lr.get()+1);
	}
	
	/* (non-Javadoc)
	 * @see ch.tachyon.tunnel.engine.bridges.mthread.serial.ISerialSectionExt#getClock()
	 */
	@Override
	public long getClock() {
		return clock.get().get();
	}

	/* (non-Javadoc)
	 * @see ch.tachyon.tunnel.engine.bridges.mthread.serial.ISerialSectionExt#setClock(long)
	 */
	@Override
	public void setClock(long clock) {
		LongReference lr = this.clock.get();
		// Creates the reference on a thread's first call or after clearClock.
		if (lr == null) {
			lr = new LongReference();
			this.clock.set(lr);
		}
		lr.set(clock);
	}

	/* (non-Javadoc)
	 * @see ch.tachyon.tunnel.engine.bridges.mthread.serial.ISerialSectionExt#setActive(boolean)
	 */
	@Override
	public void setActive(boolean value) {
		
	}

	/* (non-Javadoc)
	 * @see ch.tachyon.tunnel.engine.bridges.mthread.serial.ISerialSectionExt#clearClock()
	 */
	@Override
	public void clearClock() {
		// Drops only the calling thread's clock.
		clock.remove();
	}
}
