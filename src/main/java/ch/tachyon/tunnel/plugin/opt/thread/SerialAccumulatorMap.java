package ch.tachyon.tunnel.plugin.opt.thread;

import java.util.LinkedHashMap;

/**
 * Represents a set of accumulators of a certain type indexed by their name. It
 * is basically a typed versionof a String-accumulator map, that ensures that
 * all access type will be among the accumulators of a same type. A central port
 * of this class is that the getter takes one argument of type {@link Class}; to
 * declare it in the plugin you pass the first argument to be <tt>Something.class</tt>
 * but when passing it your actual desire is that it is a <tt>Class&lt;X&gt;</tt>, so what
 * you should write is {@code accus.get("ID", Something.class)}.
 */
public class SerialAccumulatorMap
            extends LinkedHashMap<String, ISerialAccumulator<?>> {
	
	
	/**
	 * The workType argument serves only to infer E. The cast is unchecked, so a wrong type fails
	 * later at use, not here. The result is null for an unknown key.
	 */
	public <E> ISerialAccumulator<E> get(String key, Class<E> workType) {
		@SuppressWarnings("unchecked")
		ISerialAccumulator<E> result = (ISerialAccumulator<E>) super.get(key);
		//can be null if such an accumulator was not requested.
		return result;
	}
	
}
