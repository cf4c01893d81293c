package ch.tachyon.tunnel.test;

import ch.tachyon.tunnel.common.ISingleChanAudioSink;
import ch.tachyon.tunnel.common.ProcessingInfo;
import ch.tachyon.tunnel.engine.PluginBundleImpl;
import ch.tachyon.tunnel.host.effect.IEffect;
import ch.tachyon.tunnel.host.effect.ISingleChanPushEffect;
import ch.tachyon.tunnel.host.engine.IPluginBundle;
import ch.tachyon.tunnel.utils.ThreadUtils;
import ch.tachyon.tunnel.utils.Utils;

import java.io.IOException;
import java.lang.management.ManagementFactory;
import java.lang.management.ThreadInfo;
import java.lang.management.ThreadMXBean;
import java.lang.ref.WeakReference;
import java.net.URL;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Random;
import java.util.Set;

/**
 * Tests a plugin bundle to make sure they respect the specifications for
 * standard effects. For the time being, this consists in ensuring stability
 * in many different cases (very small selections, huge selections, many
 * plugin loads, multithreading) and checking for leaked threads and memory.
 */
public class PluginBundleTester {
	private final Random rnd = new Random();
	
	/**
	 * Tests a plugin bundle.
	 * @param bundleUrl The url of the plugin bundle to test.
	 * @throws Exception When the test fails for any reason (plugin bundle
	 *             cannot be loaded, plugin failure, etc)
	 */
	public void testBundle(URL bundleUrl) throws Exception {
		try {
			// The assert throws only when assertions are enabled; the AssertionError is caught and
			// the test goes on. Without -ea execution falls through to the throw, because the leak
			// and thread checks below rely on assert.
			assert false;
			throw new IllegalStateException("\nAssertions are not enabled. Please enable them by specifying the -ea argument to the JVM.\nMost tests are based on assertions and hence if assertions are disabled, problems will not be detected correctly.");
		} catch (AssertionError e) { /* ok, assertions enabled */
		}
		Set<Long> threadIds = getThreads();
		List<String> effectNames = getAllPlugins(bundleUrl);
		checkForNewThreads(threadIds);
		
		List<WeakReference<Class<?>>> classRefs = new ArrayList<WeakReference<Class<?>>>();
		threadIds = getThreads();
		IPluginBundle bundle = new PluginBundleImpl(bundleUrl, true);
		for (String effectName : effectNames) {
			//First, make sure the plugin works on one single thread, and then, on many threads
			for (int i = 0; i < 2; i++) {
				// The first pass runs on one thread, the second on at least two threads, even on a
				// single-core machine.
				bundle.getMtContext().setNbThreads((i == 0) ? 1 : Math.max(2, Runtime.getRuntime().availableProcessors()));
				ISingleChanPushEffect plugin = bundle.loadPlugin(ISingleChanPushEffect.class, effectName);
				//Keep track of the plugin class to check for memory leaks later
				Class<?> pluginClass = Class.forName(plugin.getClassName(), true, bundle.getClassLoader(false));
				classRefs.add(new WeakReference<Class<?>>(pluginClass));
				
				//Test various sizes
				System.out.println("[" + (i == 1 ? "MT " : "") + "Process, size=" + 2048 + "] " + effectName);
				runEffect(plugin, 2048, 2048, true, 10);
				System.out.println("[" + (i == 1 ? "MT " : "") + "Process, size=" + 10 + "] " + effectName);
				runEffect(plugin, 10, 10, true, 1000);
				System.out.println("[" + (i == 1 ? "MT " : "") + "Process, size=" + 10000 + "] " + effectName);
				runEffect(plugin, 10000, 10000, true, 3);
				System.out.println("[" + (i == 1 ? "MT " : "") + "Process, size=varying] " + effectName);
				runEffect(plugin, 10, 5000, true, 10);
				
				System.out.println("[" + (i == 1 ? "MT " : "") + "Process & abort] " + effectName);
				runEffect(plugin, 2048, 2048, false, 10);
			}
		}
		// Dropping the loader and the bundle reference leaves only weak references to the plugin
		// classes, so they can be collected if nothing else holds them.
		bundle.releaseLoader();
		bundle = null;
		checkForNewThreads(threadIds);
		
		System.out.println("[Memory leak test]");
		//Ensure every single plugin is memory-cleaned
		for (WeakReference<Class<?>> classRef : classRefs) {
			Set<Class<?>> displayed = new HashSet<Class<?>>();
			int count = 0;
			// The GC attempts get stronger in stages: plain System.gc for the first 30 rounds,
			// forceGC up to 60, then filling the heap. After 90 rounds the leak is reported. Every
			// third round also sleeps 1.5 s in total.
			while (classRef.get() != null) {
				if (count % 3 == 0)
					ThreadUtils.sleep(500);
				if (count < 30) {
					System.gc();
				} else if (count < 60) {
					Utils.forceGC();
				} else {
					Utils.fillHeap(); //exhaust the heap to force-free the bundle
				}
				if (count % 3 == 0)
					ThreadUtils.sleep(1000);
				
				count++;
				if (count >= 90) {
					StringBuilder classList = new StringBuilder();
					// All classes still alive are listed, not only the current one. The displayed
					// set keeps a class from being listed twice.
					for (WeakReference<Class<?>> classRef0 : classRefs) {
						Class<?> clazz = classRef0.get();
						if (clazz == null || displayed.contains(clazz))
							continue;
						classList.append("\n - ").append(clazz);
						displayed.add(clazz);
					}
					String message = "After repeated aggressive attempts to free the plugin's bundle from memory, the following plugin classes are still loaded:" + classList.toString() + "\n" +
							"Either you are running on a JVM that does not support class GC, or at least one plugin of the bundle has a memory leak.\n" +
							"Potential (and typical) memory leak causes are:\n" +
							" - Usage of a ThreadLocal, and failure to call remove() from all using threads\n" +
							" - Creation of a Thread and failure to stop it\n" +
							" - Illegal access to host classes or to the tachyon tunnel host or engine classes\n" + 
							" - Reference added to a sticky system class and never removed (service provider, etc)\n" +
							" - JNI Global (native code) reference (a debugger breakpoint could be the cause)\n" +
							"   (more generally, any interaction with a debugger might eventually prevent proper garbage collection)\n" +
							" - JVM that does not support class garbage collection, or that has the corresponding option disabled\n" +
							"To help you, you may run the test again with the -DwaitOnLeak JVM option.\n" +
							"When this option is specified, this code will sleep for ever on a memory leak, allowing you to start a profiler and figure out the problem.";
					System.out.println(message);
					System.out.flush();
					if (System.getProperty("waitOnLeak") != null) {
						System.out.println("\nwaitOnLeak option was specified. I'm now entering in an endless sleep loop to allow diagnosis of the memory leak.");
						// Every local that could reach a plugin class is cleared before the
						// endless sleep, so a profiler shows only the leaking references.
						displayed.clear();
						displayed = null;
						classRefs.clear();
						classRefs = null;
						classList = null;
						message = null;
						threadIds.clear();
						threadIds = null;
						effectNames.clear();
						effectNames = null;
						//OK, all references have now been cleared. Let's enter the sleep() loop.
						while (true) {
							ThreadUtils.sleep(1000);
						}
					}
					System.out.println("*** Memory leak detected ***");
					// This fails only with -ea. Without it the loop keeps going and the message is
					// printed on every further round.
					assert false : "Memory leak detected. See System.out for more details";
				}
			}
		}
		System.out.println("[OK]");
	}
	
	private List<String> getAllPlugins(URL bundleUrl) throws IOException {
		List<String> effectNames = new ArrayList<String>();
		// A separate bundle is used only to collect class names. The plugins are loaded again
		// later through a fresh bundle, so this discovery load is not counted in the leak check.
		IPluginBundle bundle = new PluginBundleImpl(bundleUrl, true);
		for (IEffect effect : bundle.loadAllPlugins(ISingleChanPushEffect.class)) {
			effectNames.add(effect.getClassName());
		}
		bundle.releaseLoader();
		bundle = null;
		return effectNames;
	}
	
	/** Put thread ids into a set for later comparison */
	private Set<Long> getThreads() {
		ThreadMXBean threadMxBean = ManagementFactory.getThreadMXBean();
		long[] ids = threadMxBean.getAllThreadIds();
		Set<Long> threadIds = new HashSet<Long>(); //ThreadID is of type long
		for (long id : ids) {
			threadIds.add(id);
		}
		return threadIds;
	}
	
	private void checkForNewThreads(Set<Long> threadIds) {
		//check whether plugins left threads behind
		ThreadMXBean threadMxBean = ManagementFactory.getThreadMXBean();
		long[] newThreadIds = threadMxBean.getAllThreadIds();
		StringBuilder message = new StringBuilder();
		for (long id : newThreadIds) {
			if (!threadIds.contains(id)) {
				ThreadInfo thread = threadMxBean.getThreadInfo(id);
				if (thread == null || thread.getThreadName() == null)
					continue;
				// This thread name is skipped because the JVM may start it at any time.
				if (thread.getThreadName().equals("Finalizer thread")) //Finalizer thread can be started anytime. Leaked threads are not.
					continue;
				message.append("\nA plugin created a thread named ").append(thread.getThreadName()).append(" but failed to stop it.");
			}
		}
		// Thread ids are compared with the snapshot taken before loading. Any new named thread
		// that is still alive counts as leaked.
		assert message.length() == 0 : message.toString();
	}
	
	private void runEffect(ISingleChanPushEffect plugin, int minSize, int maxSize, boolean cleanup, int count) {
		// When min and max sizes are equal, the fixed size is passed as the last argument.
		// Otherwise LENGTH_UNKNOWN is passed to say the size varies.
		ProcessingInfo info = new ProcessingInfo(1, 44100, 16, ProcessingInfo.LENGTH_UNKNOWN, maxSize, (minSize == maxSize ? maxSize : ProcessingInfo.LENGTH_UNKNOWN));
		plugin.load(info);
		plugin.startProcessing(info);
		for (int k = 0; k < count; k++) {
			// The size is random in [minSize, maxSize] inclusive. For example, 10..5000 gives 10 +
			// nextInt(4991).
			int size = (minSize == maxSize ? maxSize : minSize + rnd.nextInt(maxSize - minSize + 1));
			plugin.process(
					new float[size], size, new ISingleChanAudioSink() {
						@Override
						public void writeSamples(float[] samples) { 
							//no-op
						}
					});
		}
		if (cleanup) {
			//Process a last, half-filled buffer
			plugin.process(new float[minSize], minSize / 2, new ISingleChanAudioSink() {
				@Override
				public void writeSamples(float[] samples) {
					//no-op
				}
			});
		}
		// The abort runs skip the trailing partial buffer and stop right after the loop.
		plugin.stopProcessing();
		plugin.unload();
	}
}
