package ch.tachyon.tunnel.testplugins;

import ch.tachyon.tunnel.plugin.IProcessingInfo;
import ch.tachyon.tunnel.plugin.opt.spec.ITimeLocal;
import ch.tachyon.tunnel.plugin.opt.thread.IDuplicatable;
import ch.tachyon.tunnel.plugin.opt.thread.MultiThreading;

/** {@link Smoother} that may run on several threads: it needs the one frame before a chunk. */
@MultiThreading
public class MtSmoother extends Smoother implements ITimeLocal, IDuplicatable {
	@Override
	public int getRequiredFramesBefore(IProcessingInfo info) {
		return 1;
	}

	@Override
	public Object duplicate(IProcessingInfo info) {
		MtSmoother copy = new MtSmoother();
		copy.setAmount(amount);
		return copy;
	}
}
