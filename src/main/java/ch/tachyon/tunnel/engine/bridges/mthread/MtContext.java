/*
 * Hands out one thread pool per owner object and decides how many threads to use. setupPool
 * creates the owner's pool on the first call and returns the same pool afterwards; releasePool
 * removes and disposes it. Both are synchronized on the context. The thread count is an explicit
 * positive setNbThreads value, else a positive system property, else the processor count capped by
 * heap size. Both skew limits are derived from that count.
 */
package ch.tachyon.tunnel.engine.bridges.mthread;

import ch.tachyon.tunnel.engine.utils.concurrent.ThreadPool;
import ch.tachyon.tunnel.plugin.opt.thread.IMtContext;
import ch.tachyon.tunnel.utils.Debug;

import java.util.HashMap;
import java.util.Map;

public class MtContext implements IMtContext {
	private static final String NB_THREADS_PROPERTY = "ch.tachyon.tunnel.threads";
	
	private int nbThreads;
	private int defaultNbThreads;
	private Map<Object, ThreadPool> pools = new HashMap<Object, ThreadPool>();
	
	synchronized ThreadPool setupPool(Object owner, int chanDivider) {
		ThreadPool pool = pools.get(owner);
		if (pool == null) {
			int nbThreads = getNbThreads();
			if (chanDivider > 1) {
				// Ceiling division, at least 1. Example: 8 threads and divider 3 give (8+2)/3 = 3.
				nbThreads = Math.max(1, (nbThreads + chanDivider - 1)/chanDivider); 
			}
			pool = new ThreadPool("Processing", nbThreads);
			pools.put(owner, pool);
		}
		return pool;
	}
	
	synchronized void releasePool(Object owner) {
		ThreadPool pool = pools.remove(owner);
		if (pool != null) {
			pool.dispose();
		}
	}
	
	@Override
	public int getMaxNbThreads() {
		return getNbThreads();
	}
	
	public synchronized ThreadPool getThreadPool(Object owner) {
		return pools.get(owner);
	}
	
	public int getNbThreads() {
		// The derived default is cached once it is at least 1, so the property and memory are
		// inspected only until then.
		if (nbThreads <= 0) {
			if (defaultNbThreads < 1) {
				String prop = System.getProperty(NB_THREADS_PROPERTY);
				if (prop != null) {
					try {
						int result = Integer.parseInt(prop);
						if (result >= 1) {
							defaultNbThreads = result;
							Debug.info("Using {0} threads", result);
						}
					} catch (NumberFormatException ex) {
						Debug.warn("Illegal value for property " + NB_THREADS_PROPERTY + ": {0}", prop);
					}
				}
				if (defaultNbThreads < 1) {
					defaultNbThreads = Runtime.getRuntime().availableProcessors();
					
					/* Limit the number of threads by the available heap:
					 * about 10 MB per thread after a reserve of 96 MB.
					 */
					long maxMemMb = (Runtime.getRuntime().maxMemory() >> 20) - 96;
					// Example: 256 MB max heap gives 160/10 = 16 threads; 100 MB gives 0 after the
					// division, raised to 1.
					int maxSupportedCores = (int)Math.max(1, maxMemMb/10);
					if (defaultNbThreads > maxSupportedCores) {
						Debug.warn("Using only {0} of {1} cores as the allocated memory is limited",
								maxSupportedCores, defaultNbThreads);
						defaultNbThreads = maxSupportedCores;
					}
				}
			}
			return defaultNbThreads;
		} else {
			return nbThreads;
		}
	}
	
	@Override
	public boolean isMultiCore() {
		if (getNbThreads() > 1) {
			return true;
		} else {
			return false;
		}
	}
	
	@Override
	public void setNbThreads (int nbThreads) {
		// Refused while any owner holds a pool; a value of 0 or less brings back the default.
		if (!pools.isEmpty()) {
			throw new IllegalStateException("Cannot change the number of threads while a pool is in use");
		}
		this.nbThreads = nbThreads;
	}

	@Override
	public int getSerialRunningMaxSkew() {
		return getNbThreads();
	}

	@Override
	public int getSerialTotalMaxSkew() {
		int nbThreads = getNbThreads();
		// Adds the pool's default queue length to the thread count.
		return nbThreads + ThreadPool.getDefaultQueueSize(nbThreads);
	}
}
