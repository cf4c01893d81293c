/*
 * Reports a single-thread, non-multi-core context with every skew fixed at 1 and no serial
 * accumulator capacity.
 */
package ch.tachyon.tunnel.engine.bridges.mthread;

import ch.tachyon.tunnel.plugin.opt.thread.IMtContext;

public class DummyMtContext implements IMtContext {

    @Override
    public int getMaxNbThreads() {
	return 1;
    }

    @Override
    public boolean isMultiCore() {
	return false;
    }

    @Override
    public void setNbThreads(int nbThreads) throws IllegalStateException {
	// The thread count cannot be changed here, so any call throws, whatever the argument.
	throw new IllegalStateException();
    }

    @Override
    public int getSerialRunningMaxSkew() {
	return 1;
    }

    @Override
    public int getSerialTotalMaxSkew() {
	return 1;
    }

    public int getSerialAccuCapacity() {
	return 0;
    }

    public int getAccuRunningMaxSkew(int nbSerialAccus) {
	return 1;
    }

    public int getAccuTotalMaxSkew(int nbSerialAccus) {
	return 1;
    }

}
