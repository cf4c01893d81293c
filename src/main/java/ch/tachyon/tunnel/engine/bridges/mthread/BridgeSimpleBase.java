package ch.tachyon.tunnel.engine.bridges.mthread;

import ch.tachyon.tunnel.engine.utils.PluginDuplicator;
import ch.tachyon.tunnel.plugin.IPlugin;
import ch.tachyon.tunnel.plugin.IProcessingInfo;
import ch.tachyon.tunnel.plugin.opt.callback.IBeginProcessing;
import ch.tachyon.tunnel.plugin.opt.callback.ILoadUnload;
import ch.tachyon.tunnel.plugin.opt.callback.IStartStop;
import ch.tachyon.tunnel.plugin.opt.spec.IFixedChunkLength;
import ch.tachyon.tunnel.plugin.opt.spec.ITimeLocal;
import ch.tachyon.tunnel.plugin.opt.thread.IDuplicatable;
import ch.tachyon.tunnel.plugin.opt.thread.IHasSerialSections;
import ch.tachyon.tunnel.plugin.opt.thread.ISerialSectionFactory;
import ch.tachyon.tunnel.plugin.opt.thread.ISerialSectionPool;

/**
 * Base of the adapters that present an in-place plugin as a push or pull plugin to the
 * multithreaded wrappers. The wrapped plugin's callbacks and specs are passed on to it; a spec
 * that it does not have answers as if absent (no fixed chunk length, no frames before).
 * 
 * @param <P> The in-place plugin shape
 */
abstract class BridgeSimpleBase<P extends IPlugin> implements IStartStop, IBeginProcessing, ILoadUnload,
		IFixedChunkLength, ITimeLocal, IHasSerialSections, IDuplicatable {

	protected final P target;

	protected BridgeSimpleBase(P target) {
		this.target = target;
	}

	/**
	 * @return An adapter of the same kind around the given plugin
	 */
	protected abstract BridgeSimpleBase<P> newBridge(P target);

	/**
	 * The copy is an adapter around a copy of the wrapped plugin.
	 */
	@Override
	public Object duplicate(IProcessingInfo info) {
		return newBridge(PluginDuplicator.prepareCopy(target, info));
	}

	@Override
	public void startProcessing(IProcessingInfo info) {
		if (target instanceof IStartStop) {
			((IStartStop) target).startProcessing(info);
		}
	}

	@Override
	public void stopProcessing() {
		if (target instanceof IStartStop) {
			((IStartStop) target).stopProcessing();
		}
	}

	@Override
	public void beginProcessing(IProcessingInfo info) {
		if (target instanceof IBeginProcessing) {
			((IBeginProcessing) target).beginProcessing(info);
		}
	}

	@Override
	public void load(IProcessingInfo info) {
		if (target instanceof ILoadUnload) {
			((ILoadUnload) target).load(info);
		}
	}

	@Override
	public void unload() {
		if (target instanceof ILoadUnload) {
			((ILoadUnload) target).unload();
		}
	}

	@Override
	public int getFixedChunkLength() {
		if (target instanceof IFixedChunkLength) {
			return ((IFixedChunkLength) target).getFixedChunkLength();
		}
		return -1;
	}

	@Override
	public int getRequiredFramesBefore(IProcessingInfo info) {
		if (target instanceof ITimeLocal) {
			return ((ITimeLocal) target).getRequiredFramesBefore(info);
		}
		return 0;
	}

	@Override
	public void createSerialSections(ISerialSectionFactory factory) {
		if (target instanceof IHasSerialSections) {
			((IHasSerialSections) target).createSerialSections(factory);
		}
	}

	@Override
	public void setSerialSections(ISerialSectionPool pool) {
		if (target instanceof IHasSerialSections) {
			((IHasSerialSections) target).setSerialSections(pool);
		}
	}
}
