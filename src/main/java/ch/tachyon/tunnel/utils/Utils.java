package ch.tachyon.tunnel.utils;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;

/**
 * Memory and runtime helpers.
 */
public class Utils {
	/**
	 * Runs the garbage collector until an object that nothing references has been collected, a
	 * sign that a whole collection went through.
	 */
	public static void forceGC() {
		WeakReference<Object> ref = new WeakReference<Object>(new Object());
		for (int i = 0; i < 100 && ref.get() != null; i++) {
			System.gc();
			ThreadUtils.sleep(10);
		}
	}

	/**
	 * Allocates until the heap is exhausted, then drops it all again, so that the collector
	 * also clears what only soft references hold.
	 */
	public static void fillHeap() {
		List<long[]> blocks = new ArrayList<long[]>();
		try {
			while (true) {
				blocks.add(new long[1 << 20]);
			}
		} catch (OutOfMemoryError ex) {
			blocks.clear();
		}
		forceGC();
	}

	/**
	 * Whether the running Java is older than 1.6, whose specification versions read "1.x".
	 */
	public static boolean isBelowJava16() {
		String version = System.getProperty("java.specification.version");
		if (!version.startsWith("1.")) {
			return false;
		}
		return Integer.parseInt(version.substring(2)) < 6;
	}
}
