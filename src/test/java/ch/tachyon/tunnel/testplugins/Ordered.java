/*
 * Records the first sample of each chunk in a list held as user data of the serial section named
 * "order". createSerialSections makes the section with an empty list, and setSerialSections looks
 * it up by name from the pool, so a copy made by duplicate reaches the same list. Each append is
 * done between entering and leaving the section.
 */
package ch.tachyon.tunnel.testplugins;

import ch.tachyon.tunnel.plugin.IProcessingInfo;
import ch.tachyon.tunnel.plugin.ISimpleEffect;
import ch.tachyon.tunnel.plugin.opt.thread.IDuplicatable;
import ch.tachyon.tunnel.plugin.opt.thread.IHasSerialSections;
import ch.tachyon.tunnel.plugin.opt.thread.ISerialSection;
import ch.tachyon.tunnel.plugin.opt.thread.ISerialSectionFactory;
import ch.tachyon.tunnel.plugin.opt.thread.ISerialSectionPool;
import ch.tachyon.tunnel.plugin.opt.thread.MultiThreading;

import java.util.ArrayList;
import java.util.List;

/** Notes the first sample of each chunk in a serial section, whose user data all copies share. */
@MultiThreading
public class Ordered implements ISimpleEffect, IHasSerialSections, IDuplicatable {
	private ISerialSection section;

	@Override
	public void createSerialSections(ISerialSectionFactory factory) {
		section = factory.createSerialSection("order", new ArrayList<Float>());
	}

	@Override
	public void setSerialSections(ISerialSectionPool pool) {
		section = pool.getSerialSection("order");
	}

	@Override
	public Object duplicate(IProcessingInfo info) {
		// The copy has no section until setSerialSections gives it one, and both getFirstSamples
		// and process need that section.
		return new Ordered();
	}

	@SuppressWarnings("unchecked")
	public List<Float> getFirstSamples() {
		return section.getUserData(List.class);
	}

	@Override
	public void process(float[] samples) {
		section.enterSerialSection();
		// A chunk starting with 0.5 adds 0.5. The list order follows the order in which threads
		// enter the section.
		getFirstSamples().add(samples[0]);
		section.leaveSerialSection();
	}
}
