/*
 * Turns plugin classes into host-facing effects by matching each plugin interface a class
 * implements against the channel types the host asks for. Class names come from service listing
 * resources found through a class loader, or a class or name is passed in directly, and each path
 * ends in createEffect, which tries the class's plugin interfaces in order and keeps the first
 * non-null result. For one interface it picks the lowest-ranked bridge from static tables filled
 * once at class load. When an annotation and the MtContext allow, it wraps the plugin in
 * multithreading adapters, and it may add a single-to-multi channel converter that builds one
 * bridged plugin instance per channel. Load failures are printed and reported as null rather than
 * thrown, except in getPlugin.
 */
package ch.tachyon.tunnel.engine;

import ch.tachyon.tunnel.engine.bridges.McEffectFromMcEffect;
import ch.tachyon.tunnel.engine.bridges.McPullFromMcEffect;
import ch.tachyon.tunnel.engine.bridges.McPullFromMcPull;
import ch.tachyon.tunnel.engine.bridges.McPullFromMcPush;
import ch.tachyon.tunnel.engine.bridges.McPushFromMcEffect;
import ch.tachyon.tunnel.engine.bridges.McPushFromMcPull;
import ch.tachyon.tunnel.engine.bridges.McPushFromMcPush;
import ch.tachyon.tunnel.engine.bridges.ScEffectFromScEffect;
import ch.tachyon.tunnel.engine.bridges.ScPullFromScEffect;
import ch.tachyon.tunnel.engine.bridges.ScPullFromScPull;
import ch.tachyon.tunnel.engine.bridges.ScPullFromScPush;
import ch.tachyon.tunnel.engine.bridges.ScPushFromScEffect;
import ch.tachyon.tunnel.engine.bridges.ScPushFromScPull;
import ch.tachyon.tunnel.engine.bridges.ScPushFromScPush;
import ch.tachyon.tunnel.engine.bridges.chan.IScEffectFactory;
import ch.tachyon.tunnel.engine.bridges.chan.McEffectFromScEffect;
import ch.tachyon.tunnel.engine.bridges.chan.McFromScBase;
import ch.tachyon.tunnel.engine.bridges.chan.McPullFromScPull;
import ch.tachyon.tunnel.engine.bridges.chan.McPushFromScPush;
import ch.tachyon.tunnel.engine.bridges.mthread.BridgeMcSimpleAsPull;
import ch.tachyon.tunnel.engine.bridges.mthread.BridgeMcSimpleAsPush;
import ch.tachyon.tunnel.engine.bridges.mthread.BridgeScSimpleAsPull;
import ch.tachyon.tunnel.engine.bridges.mthread.BridgeScSimpleAsPush;
import ch.tachyon.tunnel.engine.bridges.mthread.MtContext;
import ch.tachyon.tunnel.engine.bridges.mthread.MtMcPull;
import ch.tachyon.tunnel.engine.bridges.mthread.MtMcPush;
import ch.tachyon.tunnel.engine.bridges.mthread.MtScPull;
import ch.tachyon.tunnel.engine.bridges.mthread.MtScPush;
import ch.tachyon.tunnel.engine.utils.AnnotationUtils;
import ch.tachyon.tunnel.engine.utils.CodecInputStream;
import ch.tachyon.tunnel.host.IProcessingInfo;
import ch.tachyon.tunnel.host.effect.IEffect;
import ch.tachyon.tunnel.host.effect.ISingleChanEffect;
import ch.tachyon.tunnel.host.effect.ISingleChanPullEffect;
import ch.tachyon.tunnel.host.effect.ISingleChanPushEffect;
import ch.tachyon.tunnel.plugin.IMultiChanEffect;
import ch.tachyon.tunnel.plugin.IMultiChanPullEffect;
import ch.tachyon.tunnel.plugin.IMultiChanPushEffect;
import ch.tachyon.tunnel.plugin.IPlugin;
import ch.tachyon.tunnel.plugin.IPullEffect;
import ch.tachyon.tunnel.plugin.IPushEffect;
import ch.tachyon.tunnel.plugin.ISimpleEffect;
import ch.tachyon.tunnel.plugin.opt.spec.ITimeLocal;
import ch.tachyon.tunnel.plugin.opt.thread.MultiThreading;
import ch.tachyon.tunnel.utils.Debug;
import ch.tachyon.tunnel.utils.Pair;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.URL;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Set;

/**
 * Utility class providing methods for loading plugins for a given list of
 * supported tunnel bandwidth types (channel types).
 */
public class PluginsImpl
{
	/**
	 * Resource path looked up on every entry of the class loader, so each jar on its path can
	 * contribute one listing of plugin class names.
	 */
	private static final String PLUGINS_RESOURCE
		= "META-INF/services/ch.tachyon.tunnel.Plugins";

	/**
	 * Bridge ranks; createEffect keeps the candidate with the smallest value, so 0 beats 1 and 1
	 * beats 2.
	 */
	private static final int PRIORITY_STRAIGHT = 0;
	private static final int PRIORITY_EASY = 1;
	private static final int PRIORITY_HARD = 2;

	/**
	 * Maps a (plugin interface, host interface) pair to the bridge class that adapts one to the
	 * other; lookups rely on Pair equality over both classes.
	 */
	private static final Map<Pair<Class<? extends IPlugin>, Class<? extends IEffect>>, Class<? extends IEffect>> bridges
		= new HashMap<Pair<Class<? extends IPlugin>, Class<? extends IEffect>>, Class<? extends IEffect>>();

	/**
	 * Rank of each bridge class, keyed by the bridge rather than the pair, so each bridge class is
	 * registered only once in the static block.
	 */
	private static final Map<Class<? extends IEffect>, Integer> bridgePriorities
		= new HashMap<Class<? extends IEffect>, Integer>();

	/**
	 * Keyed by a host multi-channel interface; the value gives the matching single-channel host
	 * interface and the converter that fans it out to several channels.
	 */
	private static final Map<Class<? extends IEffect>, Pair<Class<? extends IEffect>, Class<? extends McFromScBase<?, ?>>>> singleToMultiConverters
		= new HashMap<Class<? extends IEffect>, Pair<Class<? extends IEffect>, Class<? extends McFromScBase<?, ?>>>>();

	/**
	 * Filled with the three host-side multi-channel interfaces in the static block.
	 */
	private static final Set<Class<? extends IEffect>> multiChanInterfaces
		= new HashSet<Class<? extends IEffect>>();


	/**
	 * Straight bridges keep the plugin's shape (simple, pull or push) on the host side, easy ones
	 * adapt a simple plugin to pull or push, and hard ones cross between pull and push; each group
	 * has one single-channel and one multi-channel entry per pairing.
	 */
	static
	{
		// (priority level 0 : straight bridge)
		addBridge(
			ISimpleEffect.class,
			ISingleChanEffect.class,
			ScEffectFromScEffect.class,
			PRIORITY_STRAIGHT);
		// The fully qualified host.effect names here and below are the host's multi-channel
		// interfaces, as the multiChanInterfaces set lists them, while the imported ISingleChan
		// ones are single-channel.
		addBridge(
			IMultiChanEffect.class,
			ch.tachyon.tunnel.host.effect.ISimpleEffect.class,
			McEffectFromMcEffect.class,
			PRIORITY_STRAIGHT);
		addBridge(
			IPullEffect.class,
			ISingleChanPullEffect.class,
			ScPullFromScPull.class,
			PRIORITY_STRAIGHT);
		addBridge(
			IMultiChanPullEffect.class,
			ch.tachyon.tunnel.host.effect.IPullEffect.class,
			McPullFromMcPull.class,
			PRIORITY_STRAIGHT);
		addBridge(
			IPushEffect.class,
			ISingleChanPushEffect.class,
			ScPushFromScPush.class,
			PRIORITY_STRAIGHT);
		addBridge(
			IMultiChanPushEffect.class,
			ch.tachyon.tunnel.host.effect.IPushEffect.class,
			McPushFromMcPush.class,
			PRIORITY_STRAIGHT);

		// (priority level 1 : easy bridge)
		addBridge(
			ISimpleEffect.class,
			ISingleChanPullEffect.class,
			ScPullFromScEffect.class,
			PRIORITY_EASY);
		addBridge(
			IMultiChanEffect.class,
			ch.tachyon.tunnel.host.effect.IPullEffect.class,
			McPullFromMcEffect.class,
			PRIORITY_EASY);
		addBridge(
			ISimpleEffect.class,
			ISingleChanPushEffect.class,
			ScPushFromScEffect.class,
			PRIORITY_EASY);
		addBridge(
			IMultiChanEffect.class,
			ch.tachyon.tunnel.host.effect.IPushEffect.class,
			McPushFromMcEffect.class,
			PRIORITY_EASY);

		// (priority level 2 : hard bridge)
		addBridge(
			IPullEffect.class,
			ISingleChanPushEffect.class,
			ScPushFromScPull.class,
			PRIORITY_HARD);
		addBridge(
			IMultiChanPullEffect.class,
			ch.tachyon.tunnel.host.effect.IPushEffect.class,
			McPushFromMcPull.class,
			PRIORITY_HARD);
		addBridge(
			IPushEffect.class,
			ISingleChanPullEffect.class,
			ScPullFromScPush.class,
			PRIORITY_HARD);
		addBridge(
			IMultiChanPushEffect.class,
			ch.tachyon.tunnel.host.effect.IPullEffect.class,
			McPullFromMcPush.class,
			PRIORITY_HARD);


		multiChanInterfaces.add(
			ch.tachyon.tunnel.host.effect.ISimpleEffect.class);
		multiChanInterfaces.add(
			ch.tachyon.tunnel.host.effect.IPullEffect.class);
		multiChanInterfaces.add(
			ch.tachyon.tunnel.host.effect.IPushEffect.class);

		// Each converter lets a host that asks for a multi-channel type also be served by a plugin
		// bridged to the matching single-channel type.
		addSingleToMultiConverter(
			ISingleChanEffect.class,
			ch.tachyon.tunnel.host.effect.ISimpleEffect.class,
			McEffectFromScEffect.class);
		addSingleToMultiConverter(
			ISingleChanPushEffect.class,
			ch.tachyon.tunnel.host.effect.IPushEffect.class,
			McPushFromScPush.class);
		addSingleToMultiConverter(
			ISingleChanPullEffect.class,
			ch.tachyon.tunnel.host.effect.IPullEffect.class,
			McPullFromScPull.class);
	}


	/**
	 * Registers a bridge under its pair and its rank; a second call with the same pair would
	 * replace the earlier bridge class. The generic bound makes the bridge a subtype of the host
	 * interface at compile time.
	 */
	private static <P extends IPlugin, H extends IEffect> void addBridge(
		Class<P> pluginInterface,
		Class<H> hostInterface,
		Class<? extends H> bridgeType,
		int priority)
	{
		bridges.put(
			new Pair<Class<? extends IPlugin>, Class<? extends IEffect>>(
				pluginInterface,
				hostInterface),
			bridgeType);
		bridgePriorities.put(bridgeType, priority);
	}


	/**
	 * Stored under the multi-channel interface because createEffect looks it up by the host
	 * interface it was asked for.
	 */
	private static <S extends IEffect, M extends IEffect, C extends McFromScBase<M, S>> void addSingleToMultiConverter(
		Class<S> singleInterface,
		Class<M> multiInterface,
		Class<C> converter)
	{
		singleToMultiConverters.put(
			multiInterface,
			new Pair<Class<? extends IEffect>, Class<? extends McFromScBase<?, ?>>>(
				singleInterface,
				converter));
	}


	/**
	 * Loads a list of plugins provided by tunneling supporters in a given
	 * jar file. The tunnel host provides a list of bandwidth types to the
	 * plugin loader, which then tries bridging these interfaces to the
	 * interfaces provided by the plugins.
	 * When looking for bridges, this method prefers bridges that interface
	 * between the same kind of objects (for example, multi-channel communication
	 * from/to multi-channel communication) to bridges that interface between
	 * different kinds of objects.
	 *
	 * @param classLoader The classLoader to use for loading the plugin classes
	 * if possible (package conflicts will arise if it is not possible
	 * for all classes for all plugins).
	 * @param hostInterfaces A list of supported bandwidth types (channel types).
	 * @return The list of instantiated plugins.
	 */
	public static List<IEffect> loadAllPlugins(
		ClassLoader classLoader,
		MtContext mtContext,
		List<Class<? extends IEffect>> hostInterfaces)
		throws IOException
	{
		// Results from every listing are concatenated in resource order; classes that fail to load
		// or cannot be bridged are left out, so the list may be shorter than the number of names,
		// or empty.
		List<IEffect> plugins = new ArrayList<IEffect>();

		Enumeration<URL> pluginLists
			= classLoader.getResources(PLUGINS_RESOURCE);

		while(pluginLists.hasMoreElements())
		{
			URL pluginList = pluginLists.nextElement();

			InputStream stream = pluginList.openStream();
			BufferedReader reader
				= new BufferedReader(new InputStreamReader(stream));

			try
			{
				String line;

				for(line = reader.readLine();
					line != null;
					line = reader.readLine())
				{
					// Blank lines and lines starting with # after trimming are skipped; any other
					// trimmed line is taken whole as a class name.
					if(line.trim().equals("") || line.trim().startsWith("#"))
					{
						continue;
					}

					String className = line.trim();

					IEffect effect =
						loadEffect(
							classLoader,
							hostInterfaces,
							className,
							mtContext);

					if(effect != null)
					{
						plugins.add(effect);
					}
				}
			}
			finally
			{
				// The reader is closed even when loading throws; a failure on close is only
				// printed, so it does not stop the remaining listings.
				try
				{
					reader.close();
				}
				catch(IOException ex)
				{
					ex.printStackTrace();
				}
			}
		}

		return plugins;
	}



	/**
	 * Loads a single plugin provided by a given class.
	 *
	 * @param classLoader The classLoader to use for loading the plugin classes
	 * if possible (package conflicts will arise if it is not possible
	 * for all classes for all plugins).
	 * @param className The name of the class supplied by the plugin.
	 * @return The instantiated plugin, or null if it could not be loaded.
	 */
	@SuppressWarnings("unchecked")
	public static <E extends IEffect> E loadPlugin(
		ClassLoader classLoader,
		MtContext mtContext,
		Class<E> type,
		String className)
	{
		// Wraps the single requested type in a list so the shared loader treats it as the only
		// acceptable host interface.
		List<Class<? extends IEffect>> singleton
			= new ArrayList<Class<? extends IEffect>>(1);

		singleton.add(type);

		E result =
			(E) loadEffect(classLoader, singleton, className, mtContext);

		// Because the only host interface offered is type, a non-null result is expected to be an
		// instance of it; this is checked only when assertions are enabled.
		assert result == null || type.isInstance(result);

		return result;
	}


	private static IEffect loadEffect(
		ClassLoader cl,
		List<Class<? extends IEffect>> hostInterfaces,
		String className,
		MtContext mtContext)
	{
		try
		{
			// Loading with initialize set to true runs the class's static initializers here.
			Class<?> type = Class.forName(className, true, cl);

			// Classes not implementing IPlugin are rejected before any instance is made.
			if(!IPlugin.class.isAssignableFrom(type))
			{
				Debug.error("Not a plugin: {0}", className);
				return null;
			}

			Class<? extends IPlugin> effectType = (Class<? extends IPlugin>) type;

			return createEffect(hostInterfaces, effectType, mtContext);
		}
		catch(ClassNotFoundException ex)
		{
			ex.printStackTrace();
		}
		catch(InstantiationException ex)
		{
			ex.printStackTrace();
		}
		catch(IllegalAccessException ex)
		{
			ex.printStackTrace();
		}

		// Reached only after one of the caught failures has been printed, so one bad entry does
		// not stop loadAllPlugins.
		return null;
	}


	private static IEffect createEffect(
		List<Class<? extends IEffect>> hostInterfaces,
		Class<? extends IPlugin> effectType,
		MtContext mtContext)
		throws InstantiationException, IllegalAccessException
	{
		// Interfaces are tried in the order getEffectInterfaces returns them, the class's own
		// before its superclasses', and the first interface that can be bridged wins even if a
		// later one would have a better rank.
		List<Class<? extends IPlugin>> effectInterfaces
			= getEffectInterfaces(effectType);

		for(Class<? extends IPlugin> effectInterface: effectInterfaces)
		{
			IEffect result =
				createEffect(
					hostInterfaces,
					effectType,
					effectInterface,
					mtContext);

			if(result != null)
			{
				return result;
			}
		}

		return null;
	}


	/**
	 * Reads an optional resource named after the class's simple name, resolved relative to the
	 * class's package; with no such resource an empty Properties is returned, and a read error is
	 * printed and yields whatever was loaded so far.
	 */
	private static Properties loadProperties(Class<?> forClass)
	{
		Properties properties = new Properties();

		InputStream input =
			forClass.getResourceAsStream(forClass.getSimpleName() + ".properties");

		if (input == null)
		{
			return properties;
		}

		try
		{
			// Properties.load(InputStream) reads bytes as ISO 8859-1, so the stream is first
			// passed through CodecInputStream with UTF-8 and ISO-8859-1.
			CodecInputStream codec =
				new CodecInputStream(input, "UTF-8", "ISO-8859-1");

			properties.load(codec);

			input.close();
		}
		catch (IOException ex)
		{
			ex.printStackTrace();
		}

		return properties;
	}

	/**
	 * Describes one candidate conversion in createEffect: the plugin interface to bridge from, the
	 * host interface to reach, the optional channel converter, and whether multithreading pays off
	 * for it. Only the winning candidate's record is used after the search.
	 */
	static class ConversionInfo
	{
		Class<? extends IPlugin> pluginInterface;
		Class<? extends IEffect> targetInterface;
		Class<? extends McFromScBase<?, ?>> chanConverterType;
		boolean isWorthMultiThreading;

		public ConversionInfo(
			Class<? extends IPlugin> pluginInterface,
			Class<? extends IEffect> targetInterface,
			Class<? extends McFromScBase<?, ?>> converterType,
			boolean isWorthMultiThreading)
		{
			this.pluginInterface = pluginInterface;
			this.targetInterface = targetInterface;
			this.chanConverterType = converterType;
			this.isWorthMultiThreading = isWorthMultiThreading;
		}
	}


	/**
	 * Works in three steps: build the list of host targets, decide whether a multithreaded plugin
	 * interface can stand in for effectInterface, then choose the lowest-ranked bridge and build
	 * it, wrapping it in a channel converter when the chosen target came from
	 * singleToMultiConverters. Returns null without creating an instance when no bridge matches.
	 */
	private static IEffect createEffect(
		List<Class<? extends IEffect>> hostInterfaces,
		Class<? extends IPlugin> effectType,
		Class<? extends IPlugin> effectInterface,
		MtContext mtContext)
		throws InstantiationException, IllegalAccessException
	{
		// collect the host interfaces, plus their single-to-multi channel converters
		List<Pair<Class<? extends IEffect>, Class<? extends McFromScBase<?, ?>>>> targetInterfaces
			= new ArrayList<Pair<Class<? extends IEffect>, Class<? extends McFromScBase<?, ?>>>>();

		// Each host interface is followed by its single-channel alternative, if any, so a host
		// asking for the multi-channel push type yields two targets: that type with no converter,
		// then ISingleChanPushEffect with McPushFromScPush.
		for(Class<? extends IEffect> hostInterface: hostInterfaces)
		{
			targetInterfaces.add(new Pair<Class<? extends IEffect>, Class<? extends McFromScBase<?, ?>>>(hostInterface, null));

			if(singleToMultiConverters.containsKey(hostInterface))
			{
				Pair<Class<? extends IEffect>, Class<? extends McFromScBase<?, ?>>> pair = singleToMultiConverters.get(hostInterface);
				targetInterfaces.add(pair);
			}
		}

		// Properties are loaded once per call and shared by every bridged instance, including
		// those the channel factory creates later.
		Properties properties = loadProperties(effectType);

		MultiThreading mtAnno
			= AnnotationUtils.getAnnotation(effectType,
							MultiThreading.class,
							properties);

		// get the multi-threaded version of the interface
		Class<? extends IPlugin> mtEffectInterface = null;
		// Substitutes a push or pull plugin interface for a simple one; push is preferred when the
		// host targets offer both.
		if (isMultiThreadingSupported(mtAnno, mtContext))
		{
			// Single-channel targets include those added by converters, so a host that asks only
			// for the multi-channel push type still lets a single-channel simple plugin switch to
			// IPushEffect.
			if (effectInterface.equals(ISimpleEffect.class))
			{
				boolean hostPushOk = false;
				boolean hostPullOk = false;

				for(Pair<Class<? extends IEffect>, Class<? extends McFromScBase<?, ?>>> pair: targetInterfaces)
				{
					Class<?> hostInterface = pair.getFirst();

					if (hostInterface.equals(ISingleChanPushEffect.class))
					{
						hostPushOk = true;
					}

					if (hostInterface.equals(ISingleChanPullEffect.class))
					{
						hostPullOk = true;
					}
				}

				if (hostPushOk)
				{
					mtEffectInterface = IPushEffect.class;
				}
				else if (hostPullOk)
				{
					mtEffectInterface = IPullEffect.class;
				}
			}

			if (effectInterface.equals(IMultiChanEffect.class))
			{
				boolean hostPushOk = false;
				boolean hostPullOk = false;

				for (Pair<Class<? extends IEffect>, Class<? extends McFromScBase<?, ?>>> pair: targetInterfaces)
				{
					Class<?> hostInterface = pair.getFirst();

					if (hostInterface.equals(
						ch.tachyon.tunnel.host.effect.IPushEffect.class))
					{
						hostPushOk = true;
					}

					if (hostInterface.equals(
						ch.tachyon.tunnel.host.effect.IPullEffect.class))
					{
						hostPullOk = true;
					}
				}

				if (hostPushOk)
				{
					mtEffectInterface = IMultiChanPushEffect.class;
				}
				else if (hostPullOk)
				{
					mtEffectInterface = IMultiChanPullEffect.class;
				}
			}
		}

		// When no substitute was found, every candidate below uses effectInterface unchanged.
		boolean isMultiThreadable = mtEffectInterface != null;

		Pair<Class<? extends IPlugin>, Class<? extends IEffect>
			> bestConversion = null;
		ConversionInfo bestInfo = null;
		int bestPriority = Integer.MAX_VALUE;

		for(Pair<Class<? extends IEffect>, Class<? extends McFromScBase<?, ?>>> pair: targetInterfaces)
		{
			Class<? extends IEffect> hostInterface = pair.getFirst();

			boolean isParallelizingChans = (pair.getSecond() != null);

			// A target reached through a channel converter already runs channels side by side, so
			// the multithreaded interface is used there only with more than two threads; with 2
			// threads and a converter pair this is false and effectInterface is bridged instead.
			boolean isWorthMultithreading = !isParallelizingChans || (mtContext.getNbThreads() > 2);

			// Example: a simple plugin with a usable annotation and a host offering
			// ISingleChanPushEffect becomes IPushEffect here, which hits the rank 0
			// ScPushFromScPush bridge instead of the rank 1 ScPushFromScEffect.
			Class<? extends IPlugin> pluginInterface = isWorthMultithreading && isMultiThreadable ? mtEffectInterface : effectInterface;

			ConversionInfo conversionInfo = new ConversionInfo(pluginInterface, hostInterface, pair.getSecond(), isWorthMultithreading);

			Pair<Class<? extends IPlugin>, Class<? extends IEffect>
				> conversion
				= new Pair<Class<? extends IPlugin>,
					Class<? extends IEffect>>(pluginInterface, hostInterface);

			// Candidates without a registered bridge are skipped.
			if(bridges.containsKey(conversion))
			{
				Class<IEffect> converterType
					= (Class<IEffect>) bridges.get(conversion);
				int priority = bridgePriorities.get(converterType);

				// Strict comparison keeps the first candidate on ties, so earlier host interfaces,
				// and a host interface ahead of its converter alternative, win equal ranks.
				if(priority < bestPriority)
				{
					bestConversion = conversion;
					bestInfo = conversionInfo;
					bestPriority = priority;
				}
			}
		}

		if(bestConversion == null)
			return null;


		// The plugin is instantiated only once a bridge is known; this needs an accessible
		// no-argument constructor.
		IPlugin plugin = effectType.newInstance();

		Class<IEffect> converterType
			= (Class<IEffect>) bridges.get(bestConversion);

		// Passed to every newConverter call so that later per-channel instances make the same
		// threading choice as the first.
		boolean isMultiThreadingWorth = bestInfo.isWorthMultiThreading;

		final IEffect bridged = newConverter(converterType, bestInfo.pluginInterface, plugin, properties, mtAnno, mtContext, isMultiThreadingWorth);



		IEffect converted = bridged;

		// Set only when the winning target came from singleToMultiConverters; the single-channel
		// bridge is then wrapped so the host sees the multi-channel type it asked for.
		if (bestInfo.chanConverterType != null)
		{
			McFromScBase<IEffect, IEffect> chanConverter =
				(McFromScBase<IEffect, IEffect>) bestInfo.chanConverterType.newInstance();

			final Class<? extends IPlugin> bridgeInterface = bestInfo.pluginInterface;

			// The first bridged instance goes to the converter, and the factory builds further
			// ones on demand, each from a fresh plugin instance with the same bridge, interface,
			// properties and threading settings; its arguments are not read. Checked creation
			// errors become RuntimeException because the factory method declares none.
			chanConverter.init(bridged, new IScEffectFactory<IEffect>()
			{
				public IEffect create(final IEffect mainEffect, IProcessingInfo info)
				{
					try
					{
						IPlugin plugin = effectType.newInstance();

						return newConverter(converterType, bridgeInterface, plugin, properties, mtAnno, mtContext, isMultiThreadingWorth);
					}
					catch(IllegalAccessException ex)
					{
						throw new RuntimeException(ex);
					}
					catch(InstantiationException ex)
					{
						throw new RuntimeException(ex);
					}
				}
			});

			converted = chanConverter;
		}

		return converted;
	}


	/**
	 * Walks from the class up through its superclasses and collects each directly declared
	 * interface whose direct superinterfaces include IPlugin; interfaces inherited only through
	 * other interfaces are not listed, and one declared at several levels appears once per level.
	 */
	private static List<Class<? extends IPlugin>> getEffectInterfaces(
			Class<? extends IPlugin> effectType)
	{
		List<Class<? extends IPlugin>> result =
				new ArrayList<Class<? extends IPlugin>>();
		Class<?> currentType = effectType;

		do
		{
			for(Class<?> intf: currentType.getInterfaces())
			{
				if(interfaceExtends(intf, IPlugin.class))
				{
					@SuppressWarnings("unchecked")
					Class<? extends IPlugin> pluginIntf = (Class<? extends IPlugin>) intf;
					result.add(pluginIntf);
				}
			}

			currentType = currentType.getSuperclass();
		}
		while(currentType != null);

		return result;
	}


	/**
	 * Checks only the direct superinterfaces of intf; it does not recurse and returns false when
	 * intf is parent itself.
	 */
	private static boolean interfaceExtends(Class<?> intf, Class<?> parent)
	{
		for(Class<?> parentIntf: intf.getInterfaces())
		{
			if(parentIntf.equals(parent))
				return true;
		}

		return false;
	}


	/**
	 * Builds the host-facing bridge: target is the plugin as created, processingTarget is what
	 * actually processes, possibly adapted and wrapped for threads, and both go to the wrapper's
	 * init. Any exception is printed and null returned.
	 */
	private static <H extends IEffect, P extends IPlugin> H newConverter(
		Class<H> converterType,
		Class<P> targetType,
		IPlugin target,
		Properties properties,
		MultiThreading mtSpecs,
		MtContext mtContext,
		boolean isMultiThreadingWorth)
	{
		IPlugin processingTarget = target;

		try
		{
			// The conditions are checked again here because the channel factory calls this method
			// for every extra instance.
			if (isMultiThreadingWorth && isMultiThreadingSupported(mtSpecs, mtContext))
			{
				// A simple plugin whose chosen interface is push or pull is first adapted to that
				// shape so the threaded wrappers below can take it.
				if (processingTarget
					instanceof ISimpleEffect
					&& targetType.equals(IPushEffect.class))
				{
					processingTarget
						= new BridgeScSimpleAsPush((ISimpleEffect) processingTarget);
				}

				if (processingTarget
					instanceof ISimpleEffect
					&& targetType.equals(IPullEffect.class))
				{
					processingTarget
						= new BridgeScSimpleAsPull((ISimpleEffect) processingTarget);
				}

				if (processingTarget
					instanceof IMultiChanEffect
					&& targetType.equals(IMultiChanPushEffect.class))
				{
					processingTarget
						= new BridgeMcSimpleAsPush(
							(IMultiChanEffect) processingTarget);
				}

				if (processingTarget
					instanceof IMultiChanEffect
					&& targetType.equals(IMultiChanPullEffect.class))
				{
					processingTarget
						= new BridgeMcSimpleAsPull(
							(IMultiChanEffect) processingTarget);
				}

				// Wrap the plugin inside a multithreaded object if possible. Only MtScPush shares
				// the input history between the threads, so a plugin that needs history runs as
				// the single plugin in the other shapes.

				if(processingTarget instanceof IPushEffect)
				{
					processingTarget
						= new MtScPush(
							(IPushEffect) processingTarget,
							mtContext);
				}
				else if(target instanceof ITimeLocal)
				{
					// not wrapped
				}
				else if(processingTarget instanceof IPullEffect)
				{
					// A time-local plugin that is not push-shaped stops at the previous branch,
					// which tests target rather than processingTarget, so pull and multi-channel
					// shapes of such a plugin keep processing unwrapped.
					processingTarget
						= new MtScPull(
							(IPullEffect) processingTarget,
							mtContext);
				}
				else if(processingTarget instanceof IMultiChanPushEffect)
				{
					processingTarget
						= new MtMcPush(
							(IMultiChanPushEffect) processingTarget,
							mtContext);
				}
				else if(processingTarget instanceof IMultiChanPullEffect)
				{
					processingTarget
						= new MtMcPull(
							(IMultiChanPullEffect) processingTarget,
							mtContext);
				}
			}

			// The bridge must extend PluginToHostWrapper; a bridge class that does not fails the
			// cast and, through the catch, yields null.
			H result = converterType.newInstance();
			PluginToHostWrapper<?> wrapper = (PluginToHostWrapper<?>) result;
			wrapper.init(target, processingTarget, mtContext, properties);
			return result;
		}
		catch (Exception ex)
		{
			ex.printStackTrace();
			return null;
		}
	}


	/**
	 * Requires the MultiThreading annotation with its markov flag false, plus a multi-core
	 * context; a missing annotation means no threading.
	 */
	private static boolean isMultiThreadingSupported(
		MultiThreading mtAnno,
		MtContext mtContext)
	{
		boolean result = mtAnno != null && !mtAnno.markov();

		if (!mtContext.isMultiCore())
		{
			result = false;
		}

		return result;
	}


	/**
	 * Offers commIntf as the only host interface and returns null when no bridge matches. Unlike
	 * the loader paths, creation errors are rethrown as the matching linkage errors.
	 */
	@SuppressWarnings("unchecked")
	public static <I extends IEffect, E extends IPlugin> I getPlugin(
		Class<I> commIntf,
		Class<E> pluginClass,
		MtContext mtContext)
	{
		List<Class<? extends IEffect>> singleton
			= new ArrayList<Class<? extends IEffect>>(1);
		singleton.add(commIntf);

		try
		{
			IEffect effect = createEffect(singleton, pluginClass, mtContext);
			return (I) effect;
		}
		catch(IllegalAccessException ex)
		{
			throw new IllegalAccessError(ex.toString());
		}
		catch(InstantiationException ex)
		{
			throw new InstantiationError(ex.toString());
		}
	}
}
