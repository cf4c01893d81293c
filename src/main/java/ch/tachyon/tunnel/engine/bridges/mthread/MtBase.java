/*
 * Runs a wrapped plugin on the threads of a pool obtained from MtContext. startProcessing builds
 * the setup: the first pool thread gets the original target and each further thread gets a
 * prepared copy, and all serial sections (reader, history, plugin-defined, writer) are registered
 * in one shared SerialSectionPool. For a time-local plugin, the code weighs the required history
 * against the thread count; if parallel work does not pay off, only the original is pooled and the
 * bridge runs serially. beginProcessing and stopProcessing reach each pooled plugin through
 * executeByEachThread, so startProcessing must come first.
 */
package ch.tachyon.tunnel.engine.bridges.mthread;

import ch.tachyon.tunnel.engine.ProcessingInfoBridge;
import ch.tachyon.tunnel.engine.bridges.chan.IChanPartInfo;
import ch.tachyon.tunnel.engine.bridges.mthread.serial.DebugSerialSection;
import ch.tachyon.tunnel.engine.bridges.mthread.serial.ISerialSectionExt;
import ch.tachyon.tunnel.engine.bridges.mthread.serial.ISerialSectionHandler;
import ch.tachyon.tunnel.engine.bridges.mthread.serial.ProfiledSerialSection;
import ch.tachyon.tunnel.engine.bridges.mthread.serial.SerialSectionImpl;
import ch.tachyon.tunnel.engine.utils.ConcurrentHistoryBuffer;
import ch.tachyon.tunnel.engine.utils.PluginDuplicator;
import ch.tachyon.tunnel.engine.utils.concurrent.ThreadPool;
import ch.tachyon.tunnel.plugin.IPlugin;
import ch.tachyon.tunnel.plugin.IProcessingInfo;
import ch.tachyon.tunnel.plugin.opt.callback.IBeginProcessing;
import ch.tachyon.tunnel.plugin.opt.callback.ILoadUnload;
import ch.tachyon.tunnel.plugin.opt.callback.IStartStop;
import ch.tachyon.tunnel.plugin.opt.spec.IFixedChunkLength;
import ch.tachyon.tunnel.plugin.opt.spec.ITimeLocal;
import ch.tachyon.tunnel.plugin.opt.thread.IHasSerialSections;
import ch.tachyon.tunnel.plugin.opt.thread.IMtContext;
import ch.tachyon.tunnel.plugin.opt.thread.ISerialSection;
import ch.tachyon.tunnel.plugin.opt.thread.ISerialSectionFactory;
import ch.tachyon.tunnel.utils.Debug;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicLong;

/**
 * Subclasses get the plugin for the running thread through getProcessingTarget and use the
 * sections and history fields set here; threadPool is non-null only between startProcessing and
 * stopProcessing.
 */
public abstract class MtBase<E extends IPlugin> implements IPlugin, IStartStop, IBeginProcessing, ISerialSectionHandler, IProcessedFramesMonitor {
	/**
	 * Used in the parallelization estimate when the target declares no fixed chunk length.
	 */
	private static final int DEFAULT_CHUNK_LENGTH = 2048;
	
	/**
	 * A property counts as enabled when it is set to any value other than "false", ignoring case.
	 */
	public static final String DEBUG_PROPERTY = "ch.tachyon.tunnel.debug";
	public static final String PROFILE_PROPERTY = "ch.tachyon.tunnel.profile";

	private static final String READ_SECTION_NAME = "ch.tachyon.tunnel.engine.source.reader";
	private static final String WRITE_SECTION_NAME = "ch.tachyon.tunnel.engine.sink.writer";
	private static final String HISTORY_SECTION_NAME = "ch.tachyon.tunnel.engine.history";

	static {
		if (System.getProperty(DEBUG_PROPERTY) != null 
				&& !System.getProperty(DEBUG_PROPERTY).equalsIgnoreCase("false")) {
			Debug.warn("Debug mode enabled");
		}
	}

	private final E target;
	private final boolean needsReadSection;
	protected final MtContext mtContext;
	/**
	 * Filled in setupPool and read from pool threads, so a concurrent map is used.
	 */
	private final Map<Thread, E> pool = new ConcurrentHashMap<Thread, E>(8, 0.75f, 1);
	/**
	 * Captured at the end of setupPool; 1 means serialized or a one-thread pool, and
	 * getProcessingTarget then skips the map.
	 */
	private int poolSize;
	/**
	 * Only grows, through ensureMinInputHistorySize, and is added to the total skew in
	 * getInputPoolSize.
	 */
	private int minInputPoolSize = 0;
	protected ThreadPool threadPool;
	protected ISerialSectionExt[] serialSections;
	protected ISerialSectionExt readSection;
	protected ISerialSectionExt writeSection;
	/**
	 * Frames before each chunk that the time-local plugin needs; stays 0 when no history buffer is
	 * used.
	 */
	protected int historySize;
	protected int pluginFixedSize;
	protected ConcurrentHistoryBuffer historyBuffer;
	protected ISerialSection historySection;
	protected boolean serialize;
	protected AtomicLong framesCounter;

	protected MtBase(E target, boolean needsReadSection, MtContext mtContext) {
		this.target = target;
		this.needsReadSection = needsReadSection;
		this.mtContext = mtContext;
	}

	@Override
	public void startProcessing(final IProcessingInfo info) {
		setupPool(target, info);
	}
	
	/**
	 * Debug wins over profile when both are enabled. Every section is bound to threadPool, so
	 * threadPool must already be set; setupPool obtains it before the first call.
	 */
	private ISerialSectionExt newSerialSection(String name, Object userData) {
		if (System.getProperty(DEBUG_PROPERTY) != null 
				&& !System.getProperty(DEBUG_PROPERTY).equalsIgnoreCase("false")) {
			return new DebugSerialSection(threadPool, name, userData);
		}
		if (System.getProperty(PROFILE_PROPERTY) != null 
				&& !System.getProperty(PROFILE_PROPERTY).equalsIgnoreCase("false")) {
			return new ProfiledSerialSection(threadPool, name, userData);
		}
		return new SerialSectionImpl(threadPool, name, userData);
	}

	private void setupPool(E plugin, final IProcessingInfo info) {
		final SerialSectionPool ssPool = new SerialSectionPool(info, mtContext);
		int chanDiv = 1;
		if (info instanceof IChanPartInfo) {
			// For example, with 8 total channels and 2 in this part, chanDiv is 4, and the context
			// gives this pool about a quarter of the threads.
			chanDiv = ((IChanPartInfo)info).getTotalNbChannels()/info.getNumberOfChannels();
		}
		threadPool = mtContext.setupPool(this, chanDiv);
		if (needsReadSection) {
			readSection = newSerialSection(READ_SECTION_NAME, null);
			ssPool.addSerialSection(READ_SECTION_NAME, readSection);
		}
		// Reset before each setup so that values from a previous run do not carry over.
		historySize = 0;
		serialize = false;
		int index = 0;
		for (Thread thread : threadPool.getPoolThreads()) {
			E poolPlugin;
			// The original is started, analysed and asked for its serial sections before any copy
			// is prepared, so copies are prepared from the started original and can receive the
			// complete section set.
			if (index == 0) {
				poolPlugin = plugin;
				if (plugin instanceof IStartStop) {
					((IStartStop)plugin).startProcessing(info);
				}
				if (plugin instanceof ITimeLocal) {
					pluginFixedSize = getFixedChunkLength();
					int pluginChunkSize = getActualChunkLength();
					int hostChunkLength = info.getMaxChunkLength(pluginChunkSize);
					ITimeLocal tl = (ITimeLocal)plugin;
					// This local shadows the field, which is set only when a history buffer is
					// actually used.
					int historySize = tl.getRequiredFramesBefore(info);
					if (historySize != 0) {
						boolean isWorthParallelizing;
						// Example: fixed size 1024, history 256, 4 threads gives 1126 < 768*4 =
						// 3072, so the work runs in parallel. With history 600 and 2 threads, 1126
						// < 848 fails and the bridge is serialized. A negative history also
						// serializes.
						if (pluginFixedSize > 0) {
							// parallel throughput must exceed serial throughput by 10%
							isWorthParallelizing = 
									historySize > 0 && 
									pluginFixedSize*11/10 < (pluginFixedSize - historySize)*threadPool.getPoolSize();
						} else {
							// Example: host chunk 2048, history 1024, 2 threads gives 3072*11/10 =
							// 3379 < 4096, so the work runs in parallel.
							isWorthParallelizing = 
									historySize > 0 && 
									(historySize + hostChunkLength)*11/10 < hostChunkLength*threadPool.getPoolSize();
						}
						if (isWorthParallelizing) {
							// Example: history 1024, host chunk 2048, running skew 4 gives
							// capacity 3072 and 3072 + 8192 = 11264 as the second argument.
							int historyCapacity = historySize + hostChunkLength;
							// The chunks written into the history are the host's.
							historyBuffer = new ConcurrentHistoryBuffer(historyCapacity,
									historyCapacity + hostChunkLength*mtContext.getSerialRunningMaxSkew());
							historySection = newSerialSection(HISTORY_SECTION_NAME, historyBuffer);
							ssPool.addSerialSection(HISTORY_SECTION_NAME, historySection);
							this.historySize = historySize;
							((ProcessingInfoBridge)info).setTimeLocal(historySize);
						} else {
							// Serial mode: the original plugin alone does all the work and no
							// history buffer is created.
							serialize = true;
							this.historySize = 0;
						}
					}
				}
				if (plugin instanceof IHasSerialSections) {
					((IHasSerialSections)plugin).createSerialSections(new ISerialSectionFactory() {	
						@Override
						public ISerialSection createSerialSection(String name, Object userData) {
							ISerialSection ss = newSerialSection(name, userData);
							ssPool.addSerialSection(name, ss);
							return ss;
						}
						
						@Override
						public void ensureMinInputHistorySize(int value) {
							// Keeps the largest value requested.
							minInputPoolSize = Math.max(minInputPoolSize, value);
						}
						
						@Override
						public IProcessingInfo getProcessingInfo() {
							return info;
						}
						
						@Override
						public IMtContext getMtContext() {
							return mtContext;
						}
					});
				}
				// Only the original is pooled, under the first thread, and the loop ends, so
				// poolSize becomes 1.
				if (serialize) {
					pool.put(thread, poolPlugin);
					break;
				}
			} else {
				// startProcessing is called here only on copies that are not Cloneable.
				poolPlugin = PluginDuplicator.prepareCopy(plugin, info);
				if (poolPlugin instanceof IStartStop && !(poolPlugin instanceof Cloneable)) {
					((IStartStop)poolPlugin).startProcessing(info);
				}
				// The thread index is set just before the shared pool is handed to this copy.
				ssPool.setThreadIndex(index);
				if (poolPlugin instanceof IHasSerialSections) {
					((IHasSerialSections)poolPlugin).setSerialSections(ssPool);
				}
			}
			pool.put(thread, poolPlugin);
			index++;
		}
		// The writer section is added after all the others.
		writeSection = newSerialSection(WRITE_SECTION_NAME, null);
		ssPool.addSerialSection(WRITE_SECTION_NAME, writeSection);
		// Snapshot that stopProcessing uses to clear each section's clock.
		serialSections = ssPool.getSerialSections().toArray(new ISerialSectionExt[ssPool.getNbSerialSections()]);
		poolSize = pool.size();
	}
	
	/**
	 * Example: with 4 threads the result is 4 plus the default queue size for 4, plus any minimum
	 * a plugin requested.
	 */
	protected int getInputPoolSize() {
		return mtContext.getSerialTotalMaxSkew() + minInputPoolSize;
	}

	protected E getBaseTarget () {
		return target;
	}
	
	public int getFixedChunkLength() {
		if (target instanceof IFixedChunkLength) {
			return ((IFixedChunkLength)target).getFixedChunkLength();
		} else {
			// Signals that there is no fixed length; getActualChunkLength then falls back to the
			// default.
			return -1;
		}
	}
	
	protected int getActualChunkLength() {
		int result = getFixedChunkLength();
		if (result < 0) {
			result = DEFAULT_CHUNK_LENGTH;
		}
		return result;
	}

	/**
	 * Returns null for a thread that is not in the pool.
	 */
	protected E getProcessingTarget (Thread thread) {
		if (poolSize == 1) {
			return target;
		} else {
			return pool.get(thread);
		}
	}

	@Override
	public void setCounter(AtomicLong framesCounter) {
		this.framesCounter = framesCounter;
	}

	/**
	 * Tells whether the output of the bridge is produced in parallel.
	 */
	public boolean isParallelized() {
		return !serialize;
	}

	@Override
	public void beginProcessing(final IProcessingInfo info) {
		// In serial mode only the base target is called, on the caller's thread; otherwise each
		// pool thread calls its own plugin.
		if (serialize) {
			if (getBaseTarget() instanceof IBeginProcessing) {
				((IBeginProcessing)getBaseTarget()).beginProcessing(info);
			}
		} else {
			threadPool.executeByEachThread(new Runnable() {
				@Override
				public void run() {
					E plugin = getProcessingTarget(Thread.currentThread());
					if (plugin instanceof IBeginProcessing) {
						((IBeginProcessing)plugin).beginProcessing(info);
					}
				}
			});
		}
	}
	
	@Override
	public void stopProcessing() {
		// Plugins are stopped first, then section clocks are cleared on every pool thread, and
		// only then is the pool released, which disposes it.
		flushPool(target);
		threadPool.executeByEachThread(new Runnable() {
			@Override
			public void run() {
				for (ISerialSectionExt serialSection : serialSections) {
					serialSection.clearClock();
				}
			}
		});
		mtContext.releasePool(this);
		threadPool = null;
	}

	private void flushPool (final E main) {
		if (serialize) {
			if (main instanceof IStartStop) {
				((IStartStop)main).stopProcessing();
			}
		} else {
			/* Wait for the queued tasks before stopping the pooled plugins. */
			threadPool.waitForCurrentlyQueuedTasks();
			// Runs on every pool thread so that each stops its own plugin.
			threadPool.executeByEachThread(new Runnable() {
				@Override
				public void run() {
					E plugin = pool.get(Thread.currentThread());
					if (plugin instanceof IStartStop) {
						((IStartStop)plugin).stopProcessing();
					}
				}
			});
		}
		/* Unload all pooled copies that can be unloaded. */
		for (E plugin : pool.values()) {
			// The original is skipped, so only copies are unloaded. Clearing the map afterwards
			// lets the next setupPool start empty.
			if (plugin != main && plugin instanceof ILoadUnload) {
				((ILoadUnload)plugin).unload();
			}
		}
		pool.clear();
	}
}
