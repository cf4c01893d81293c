/*
 * Adds clock setting, clock clearing and activation control to ISerialSection.
 */
package ch.tachyon.tunnel.engine.bridges.mthread.serial;

import ch.tachyon.tunnel.plugin.opt.thread.ISerialSection;

public interface ISerialSectionExt extends ISerialSection {

	public abstract void setClock(long clock);

	public abstract void clearClock();

	public abstract void setActive(boolean value);

}
