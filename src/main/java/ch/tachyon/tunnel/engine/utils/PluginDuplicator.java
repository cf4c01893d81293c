package ch.tachyon.tunnel.engine.utils;

import ch.tachyon.tunnel.engine.utils.bean.ClassInfo;
import ch.tachyon.tunnel.engine.utils.bean.MemberInfo;
import ch.tachyon.tunnel.plugin.IProcessingInfo;
import ch.tachyon.tunnel.plugin.opt.callback.ILoadUnload;
import ch.tachyon.tunnel.plugin.opt.thread.IDuplicatable;

import java.lang.reflect.InvocationTargetException;

/**
 * Makes the copy of a plugin that an additional processing thread runs.
 */
public class PluginDuplicator {

	/**
	 * An {@link IDuplicatable} plugin makes its own copy. A {@link Cloneable} one is cloned through
	 * its public <code>clone()</code>, so the copy shares the state of the started original.
	 * Any other is created anew, loaded, and given the parameter values of the original; like
	 * the duplicated ones, it still has to be started.
	 */
	@SuppressWarnings("unchecked")
	public static <E> E prepareCopy(E plugin, IProcessingInfo info) {
		if (plugin instanceof IDuplicatable) {
			return (E) ((IDuplicatable) plugin).duplicate(info);
		}
		try {
			if (plugin instanceof Cloneable) {
				return (E) plugin.getClass().getMethod("clone").invoke(plugin);
			}
			E copy = (E) plugin.getClass().getConstructor().newInstance();
			if (copy instanceof ILoadUnload) {
				((ILoadUnload) copy).load(info);
			}
			for (MemberInfo member : new ClassInfo(plugin.getClass()).getMembers()) {
				member.setValue(copy, member.getValue(plugin));
			}
			return copy;
		} catch (InvocationTargetException ex) {
			throw new RuntimeException("Cannot copy the plugin " + plugin.getClass().getName(), ex.getCause());
		} catch (ReflectiveOperationException ex) {
			throw new RuntimeException("Cannot copy the plugin " + plugin.getClass().getName()
					+ ": it needs a public clone() or a public no-argument constructor", ex);
		}
	}
}
