package ch.tachyon.tunnel.testbundle;

import ch.tachyon.tunnel.plugin.IRandomAccessEffect;
import ch.tachyon.tunnel.plugin.host.IRandomAccessor;

/** A plugin shape that no bridge serves. */
public class RandomAccess implements IRandomAccessEffect {
	@Override
	public void process(IRandomAccessor accessor) {
	}
}
