/*
 * Holds the named serial sections for one thread, together with the processing info, the
 * multithreading context and that thread's index. Sections are added once by name and looked up by
 * name, and iteration follows the order in which they were added.
 */
package ch.tachyon.tunnel.engine.bridges.mthread;

import ch.tachyon.tunnel.plugin.IProcessingInfo;
import ch.tachyon.tunnel.plugin.opt.thread.IMtContext;
import ch.tachyon.tunnel.plugin.opt.thread.ISerialSection;
import ch.tachyon.tunnel.plugin.opt.thread.ISerialSectionPool;

import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.Map;

public class SerialSectionPool implements ISerialSectionPool {
	private final IProcessingInfo info;
	private final IMtContext mtContext;
	/**
	 * Keeps insertion order, so getSerialSections iterates sections in the order they were added.
	 */
	private final Map<String,ISerialSection> serialSections = new LinkedHashMap<>();
	private int threadIndex;

	public SerialSectionPool(IProcessingInfo info, IMtContext mtContext) {
		this.info = info;
		this.mtContext = mtContext;
	}

	@Override
	public ISerialSection getSerialSection(String name) {
		// Yields null when no section was added under this name.
		return serialSections.get(name);
	}

	public void addSerialSection(String name, ISerialSection serialSection) {
		if (serialSections.containsKey(name))
			throw new IllegalArgumentException("Duplicate serial section name " + name);
		serialSections.put(name, serialSection);
	}

	public Collection<ISerialSection> getSerialSections() {
		// This is a view backed by the map, so sections added later show up in it.
		return serialSections.values();
	}

	public int getNbSerialSections() {
		return serialSections.size();
	}

	void setThreadIndex(int threadIndex) {
		this.threadIndex = threadIndex;		
	}

	@Override
	public int getThreadIndex() {
		return threadIndex;
	}

	@Override
	public IProcessingInfo getProcessingInfo() {
		return info;
	}

	@Override
	public IMtContext getMtContext() {
		return mtContext;
	}
}
