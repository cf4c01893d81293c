package ch.tachyon.tunnel.engine;

import ch.tachyon.tunnel.common.IoDirection;
import ch.tachyon.tunnel.common.ParameterDefinition;
import ch.tachyon.tunnel.common.ProcessingInfo;
import ch.tachyon.tunnel.engine.bridges.mthread.IProcessedFramesMonitor;
import ch.tachyon.tunnel.engine.bridges.mthread.MtBase;
import ch.tachyon.tunnel.engine.bridges.mthread.serial.ISerialSectionHandler;
import ch.tachyon.tunnel.engine.gui.EffectControlPanel;
import ch.tachyon.tunnel.engine.gui.EffectDialog;
import ch.tachyon.tunnel.engine.storage.PluginStorage;
import ch.tachyon.tunnel.engine.utils.AnnotationUtils;
import ch.tachyon.tunnel.engine.utils.DoubleConverter;
import ch.tachyon.tunnel.engine.utils.bean.ClassInfo;
import ch.tachyon.tunnel.host.IProcessingInfo;
import ch.tachyon.tunnel.host.effect.IEffect;
import ch.tachyon.tunnel.host.effect.IGuiListener;
import ch.tachyon.tunnel.host.effect.IParameter;
import ch.tachyon.tunnel.plugin.IPlugin;
import ch.tachyon.tunnel.plugin.opt.IDynamicMetaData;
import ch.tachyon.tunnel.plugin.opt.callback.IBeginProcessing;
import ch.tachyon.tunnel.plugin.opt.callback.ILoadUnload;
import ch.tachyon.tunnel.plugin.opt.callback.IStartStop;
import ch.tachyon.tunnel.plugin.opt.doc.Category;
import ch.tachyon.tunnel.plugin.opt.doc.Description;
import ch.tachyon.tunnel.plugin.opt.doc.Documentation;
import ch.tachyon.tunnel.plugin.opt.doc.Name;
import ch.tachyon.tunnel.plugin.opt.spec.IFixedChunkLength;
import ch.tachyon.tunnel.plugin.opt.spec.ILatency;
import ch.tachyon.tunnel.plugin.opt.spec.IRequiredBeforeAfter;
import ch.tachyon.tunnel.plugin.opt.thread.DummyMtContext;
import ch.tachyon.tunnel.plugin.opt.thread.DummySerialSection;
import ch.tachyon.tunnel.plugin.opt.thread.IHasSerialSections;
import ch.tachyon.tunnel.plugin.opt.thread.IMtContext;
import ch.tachyon.tunnel.plugin.opt.thread.ISerialSection;
import ch.tachyon.tunnel.plugin.opt.thread.ISerialSectionFactory;

import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;
import java.io.UnsupportedEncodingException;
import java.lang.annotation.Annotation;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Properties;
import java.util.concurrent.atomic.AtomicLong;

import javax.swing.JFrame;
import javax.swing.JPanel;

/**
 * Abstract wrapper that allows to wrap every aspect of a plugin into a host
 * object. It is the base for creating specific wrappers that correspond to the
 * mode in which the plug-in works
 * (separate thread, parallelized, in-place processing etc.).
 * 
 * @param <P>
 *            The processing target
 * 
 */
public abstract class PluginToHostWrapper<P extends IPlugin> implements IEffect {

	/**
	 * Chunk length to be used
	 */
	protected static final int DEFAULT_CHUNK_LENGTH = 2048;

	/**
	 * Max (input) chunk length to be used
	 */
	protected static final int DEFAULT_MAX_LENGTH = 8192;

	/**
	 * Plugin instance attached to this wrapper
	 */
	protected IPlugin baseTarget;

	/**
	 * Target of the processing calls
	 */
	protected P processingTarget;

	/**
	 * Entry point for implementing threaded operation
	 */
	private IMtContext mtContext;

	/**
	 * Interface of this wrapper, e.g. what kind plugin is it?
	 */
	private Class<? extends IEffect> hostInterface;

	/**
	 * Additional properties (if any) to be evaluated for parameter values
	 */
	private Properties properties;

	/**
	 * Parameters. Populated lazily.
	 */
	private List<IParameter> parameters;

	/**
	 * GUI editor, when visible (otherwise <code>null</code>)
	 */
	private EffectDialog dialog = null;

	/**
	 * Enbridged processing info during load() to unload()
	 */
	private ProcessingInfoBridge pluginInfo;

	/**
	 * The host's processing info to be delivered to
	 */
	private IProcessingInfo hostInfo;

	/**
	 * The storage to be bridged on the plugin's side
	 */
	private PluginStorage storage;

	/**
	 * Whether beginProcessing() has been called since startProcessing()
	 */
	private boolean hasBegun;

	/**
	 * number of frames processed up till now
	 */
	private AtomicLong processedFrames = new AtomicLong();

	/**
	 * Determined whether we handle the counting or the plugin
	 */
	private boolean handleMonitoring;

	/**
	 * Indicates whether the plug-in is loaded. Enforces the correct use of
	 * methods regarding this.
	 */
	private boolean loaded = false;

	/**
	 * Indicates whether the plug-in is started. Enforces the correct use of
	 * methods regarding this.
	 */
	private boolean started = false;

	/**
	 * Input history, allocated when serial sections request one.
	 */
	private float[][] inputs;

	/**
	 * Per-channel view on the input history (user-facing)
	 */
	private float[][] wrappedInputs;

	/**
	 * Index in inputs.
	 */
	private int inputIndex;

	/**
	 * Un-typed version of the initialization. Used when the actual plug-in
	 * type is determined dynamically.
	 * @param originalTarget The plugin instance that is attached to
	 * <code>this</code>.
	 * @param processingTarget The plugin instance to be processed
	 * @param mtContext May be <code>null</code>
	 * @param properties The additional properties (if any) to be evaluated for
	 * parameter values.
	 */
	public abstract void init(IPlugin originalTarget, IPlugin processingTarget,
			IMtContext mtContext, Properties properties);

	/**
	 * Initializes the plug-in. Must be called first before invoking any other
	 * method.
	 * @param originalTarget The plugin instance that is attached to
	 * <code>this</code>.
	 * @param processingTarget The plugin instance to be processed
	 * @param hostInterface The host interface the plugin is running against
	 * @param mtContext May be <code>null</code>
	 * @param properties The additional properties (if any) to be evaluated for
	 * parameter values.
	 */
	protected void init(IPlugin originalTarget,
			P processingTarget, Class<?> hostInterface, IMtContext mtContext,
			Properties properties) {
		this.baseTarget = originalTarget;
		this.processingTarget = processingTarget;
		// Unchecked cast; the caller must pass an IEffect subtype.
		this.hostInterface = (Class<? extends IEffect>) hostInterface;
		this.mtContext = mtContext;
		this.properties = properties;
	}

	/**
	 * For subclasses, such as advanced testing wrappers - in normal use the
	 * latter is identical to {@link #getProcessingTarget()}
	 * @return Returns the plug-in instance that is attached to this
	 */
	public IPlugin getBaseTarget() {
		return baseTarget;
	}

	/**
	 * @return The target this plug-in is actually running against (of
	 * processing is concerned). For non-testing use-cases this version is
	 * identical to {@link #getBaseTarget()}.
	 */
	public P getProcessingTarget() {
		return processingTarget;
	}

	// wrapping during normal operation

	/*
	 * Effect Info Part
	 */

	// Basic meta-data

	@Override
	public String getName() {
		var nameAnno = getAnnotation(Name.class);
		if (nameAnno != null) {
			// annotated: use this
			return nameAnno.value();
		}

		// by default: use class name
		return convertName(baseTarget.getClass().getSimpleName());
	}

	/**
	 * Converts names from Java class notation (AbcDefGhi) to a notation with
	 * spaces between words
	 * @param name The name to be converted
	 * @return The space-separated version.
	 */
	static String convertName(String name) {
		var result = new StringBuilder();
		// Starting as true keeps a space from being put before the first letter.
		var upperCase = true; // first letter is upper case
		for (var i = 0; i < name.length(); i++) {
			char ch1 = name.charAt(i);
			// A space goes only before an upper-case letter that follows a non-upper-case one, so
			// runs of capitals stay together: "MyFFTFilter" becomes "My FFTFilter" and "AbcDef"
			// becomes "Abc Def".
			if (Character.isUpperCase(ch1)
					&& !upperCase) {
				// end of a capitalized word - add a separator
				result.append(' ');
				upperCase = true;
			} else {
				upperCase = Character.isUpperCase(ch1);
			}
			result.append(ch1);
		}
		return result.toString();
	}

	@Override
	public String getClassName() {
		return baseTarget.getClass().getName();
	}

	@Override
	public Class<? extends IEffect> getInterface() {
		return hostInterface;
	}

	@Override
	public String getCategory() {
		var categoryAnno = getAnnotation(Category.class);
		if (categoryAnno != null) {
			// annotated: use this
			return categoryAnno.value();
		}

		// by default: none
		return null;
	}

	@Override
	public List<IParameter> getParameters() {
		// Parameters are built once and cached, even across unload()/load(), so parameter objects
		// stay the same instances.
		if (parameters == null) {
			parameters = getParameters(baseTarget);
		}
		return parameters;
	}

	/**
	 * Generic version of getParameters()
	 * @param target The target to determine the parameters for
	 * @return The list of parameters
	 */
	private List<IParameter> getParameters(IPlugin target) {
		var result = new ArrayList<IParameter>();
		// Plugins with dynamic metadata define the parameter order themselves; only reflected
		// parameters are sorted.
		if (target instanceof IDynamicMetaData) {
			var pInfos = ((IDynamicMetaData<IPlugin>) target).getParameters();
			for (var pInfo : pInfos) {
				var param =
						new ParameterInfoParameter<IPlugin>(target, pInfo);
				result.add(param);
			}
			return result;
		}

		// no runtime informations: retrieve by reflection
		var info = new ClassInfo(target.getClass());
		for (var property : info.getMembers()) {
			var param = new PropertyParameter<IPlugin>(target, property,
					properties, property.getName());
			result.add(param);
		}
		Collections.sort(result, new Comparator<IParameter>() {
			@Override
			public int compare(IParameter o1, IParameter o2) {
				var p1 = (PropertyParameter<?>) o1;
				var p2 = (PropertyParameter<?>) o2;
				// Subtraction is enough for the order values used; a lower order comes first. The
				// sort is stable, so equal orders keep reflection order.
				return p1.getOrder() - p2.getOrder();
			}
		});
		return result;
	}

	@Override
	public String getDescription() {
		var descrAnno = getAnnotation(Description.class);
		if (descrAnno != null) {
			// annotated: use this
			return descrAnno.value();
		}

		// by default: none
		return null;
	}

	@Override
	public <E extends Annotation> E getAnnotation(Class<E> annoType) {
		return AnnotationUtils.getAnnotation(baseTarget.getClass(), annoType, properties);
	}
	
	@Override
	public Reader getDocumentation() {
		var docAnno = getAnnotation(Documentation.class);
		if (docAnno != null) {
			// annotated: use this
			InputStream stream =
					baseTarget.getClass()
							.getResourceAsStream(docAnno.value());
			try {
				return new InputStreamReader(stream, "UTF-8");
			} catch (UnsupportedEncodingException ex) {
				// UTF-8 is always supported, so this is not expected to happen in practice.
				throw new RuntimeException(ex);
			}
		}

		// by default: none
		return null;
	}

	// ------------------
	// Loading phase
	// ------------------

	@Override
	public void load(IProcessingInfo processingInfo) {
		if (loaded) {
			throw new IllegalStateException(
					"load() has already be invoked.");
		}
		// Storage, host info and bridge are created before the plugin's load() so the plugin can
		// use them. Defaults are applied afterwards, so they overwrite any values set during load.
		storage = new PluginStorage(baseTarget.getClass());
		hostInfo = processingInfo;
		pluginInfo = new ProcessingInfoBridge(processingInfo, storage, mtContext);
		if (baseTarget instanceof ILoadUnload) {
			((ILoadUnload) baseTarget).load(pluginInfo);
		}
		setParameterDefaults();
		loaded = true;
	}

	/**
	 * Sets parameter default (if any)
	 */
	private void setParameterDefaults() {
		for (var param : getParameters()) {
			var range = param.getRange();
			if (range != null) {
				Class<?> type = param.getType();
				var defValue = range.defaultValue();
				// NaN in the range default means "no default"; the parameter then keeps its
				// current value.
				if (!Double.isNaN(defValue)) {
					param.setInternalValue(DoubleConverter.fromDouble(defValue,
							type));
				}
			}
		}
	}

	@Override
	public void unload() {
		if (!loaded) {
			throw new IllegalStateException(
					"unload() invoked without a matching load() call");
		}
		if (baseTarget instanceof ILoadUnload) {
			((ILoadUnload) baseTarget).unload();
		}
		// Dropped so that nothing from this session is reached after unload; a later load()
		// creates them again.
		hostInfo = null;
		pluginInfo = null;
		storage = null;
		loaded = false;
	}

	// ---------------------
	// Parameter configuration
	// ---------------------

	@Override
	public JPanel createControlPanel() {
		checkLoaded();
		// GUI and control panel may only be used while processing is stopped.
		checkStarted(false);
		return new EffectControlPanel(this, hostInfo);
	}

	@Override
	public void showGui(JFrame parent, IGuiListener listener) {
		checkLoaded();
		checkStarted(false);
		// A dialog already shown is replaced without being disposed; hideGui() only handles the
		// latest one.
		dialog = new EffectDialog(parent, this, hostInfo, listener);
		dialog.pack();
		dialog.setLocationRelativeTo(parent);
		dialog.setVisible(true);
	}

	@Override
	public void hideGui() {
		checkLoaded();
		checkStarted(false);
		if (dialog != null) {
			dialog.setVisible(false);
			dialog.dispose();
			dialog = null;
		}
	}

	@SuppressWarnings("unchecked")
	@Override
	public <E, T> void setParameterValue(ParameterDefinition<E, T> parameter,
			T value) {
		checkLoaded();
		// Typed access goes by name, so it fails the same way as the name-based variant.
		setParameterValue(parameter.getName(), value);
	}

	@SuppressWarnings("unchecked")
	@Override
	public <E, T> T getParameterValue(ParameterDefinition<E, T> parameter) {
		checkLoaded();
		return (T) getParameterValue(parameter.getName());
	}

	@Override
	public void setParameterValue(String name, Object value) {
		checkLoaded();
		for (var param : getParameters()) {
			// Linear search by exact name; the first match wins.
			if (param.getName().equals(name)) {
				param.setValue(value, hostInfo);
				return;
			}
		}
		throw new IllegalArgumentException("Unknown parameter \"" + name
				+ "\"");
	}

	@Override
	public Object getParameterValue(String name) {
		checkLoaded();
		for (var param : getParameters()) {
			if (param.getName().equals(name)) {
				return param.getValue(hostInfo);
			}
		}
		throw new IllegalArgumentException("Unknown parameter \"" + name
				+ "\"");
	}

	// -------------------
	// Processing properties
	// -------------------

	@Override
	public int getPreferredChunkLength() {
		checkStarted(true);
		if (baseTarget instanceof IFixedChunkLength) {
			// The plugin's fixed length is expressed in plugin terms and converted by the bridge
			// before it is reported to the host.
			return pluginInfo.adaptPluginLength(((IFixedChunkLength) baseTarget)
					.getFixedChunkLength());
		} else {
			// LENGTH_UNKNOWN signals no fixed chunk length; callers treat any value of zero or below
			// this way.
			return ProcessingInfo.LENGTH_UNKNOWN;
		}
	}

	/**
	 * Determines the maximum input chunk length, allowing the processing info
	 * to be different from the internal one.
	 * @param baseInfo Host DSP environment as reported externally
	 * @return the actual length of input chunks to be expected by this instance
	 */
	protected int getActualMaxChunkLength(IProcessingInfo baseInfo) {
		// A negative value from the host means no limit is known; DEFAULT_MAX_LENGTH is used then.
		var result = baseInfo.getMaxChunkLength(getActualChunkLength());
		if (result < 0) {
			result = DEFAULT_MAX_LENGTH;
		}
		return result;
	}

	/**
	 * @return the actual length of input chunks to be expected by this instance
	 */
	protected int getActualChunkLength() {
		// Fallback order: plugin's fixed length, then the host's preference, then
		// DEFAULT_CHUNK_LENGTH. Any value of zero or below counts as no preference. This needs
		// started to be set, because getPreferredChunkLength() checks it.
		var result = getPreferredChunkLength();
		if (result <= 0) {
			result = hostInfo.getHostPreferredChunkLength();
		}
		if (result <= 0) {
			// still nothing? Use default
			result = DEFAULT_CHUNK_LENGTH;
		}
		return result;
	}

	/**
	 * Checks the started or not state
	 * @param value <code>true</code>: expected to be started,
	 * <code>false</code>:
	 * expected to not be started
	 */
	private void checkStarted(boolean value) {
		if (value) {
			// Only assertions enforce these state checks, so they have no effect when assertions
			// are disabled.
			assert started :
					"This method can only be invoked bewteen startProcessing() and stopProcessing()";
		} else {
			assert !started :
					"This method cannot be invoked bewteen startProcessing() and stopProcessing()";
		}
	}

	/**
	 * Checks whether this plug-in is loaded
	 */
	private void checkLoaded() {
		// Assertion only; with assertions disabled, calls outside load()/unload() are not caught
		// here.
		assert loaded : "This method can only be invoked between load() and unload()";
	}

	// ------------------------
	// Processing phase handling
	// ------------------------

	@Override
	public void startProcessing(IProcessingInfo info) {
		if (!loaded) {
			throw new IllegalStateException(
					"This plugin has not been loaded(). Please call load() first!");
		}
		if (started) {
			throw new IllegalStateException(
					"This plugin has already been started. You may want to call stopProcessing() first to restart it");
		}
		// A different info object (compared by identity) replaces the bridge, so the plugin always
		// sees the current host environment. The same rule applies in beginProcessing().
		if (info != hostInfo) {
			hostInfo = info;
			pluginInfo = new ProcessingInfoBridge(info, storage, mtContext);
		}
		// Channel storage lives only between startProcessing() and stopProcessing(), which
		// destroys it again.
		storage.createChannelStorage();
		if (processingTarget instanceof IStartStop) {
			((IStartStop) processingTarget).startProcessing(pluginInfo);
		}
		// Dummy sections are only provided when the processing target does not handle serial
		// sections itself. The factory may allocate the input history, which is why this runs
		// before started is set.
		if (!(processingTarget instanceof ISerialSectionHandler)
				&& baseTarget instanceof IHasSerialSections) {
			// serial sections are not handled by the processing target:
			// provide dummy ones
			var mtContext = new DummyMtContext();
			((IHasSerialSections) baseTarget)
					.createSerialSections(new ISerialSectionFactory() {
						@Override
						public void ensureMinInputHistorySize(int value) {
							// Each history slot holds one channel's fragment, so the ring has
							// value * channels slots; e.g. value 4 with 2 channels gives 8 slots.
							// Reallocating drops any history kept so far and restarts at slot 0.
							inputs = new float[value * info.getNumberOfChannels()][];
							inputIndex = 0;
						}

						@Override
						public ISerialSection createSerialSection(String name,
								Object userData) {

							return new DummySerialSection(name, userData);
						}

						@Override
						public ch.tachyon.tunnel.plugin.IProcessingInfo getProcessingInfo() {
							return pluginInfo;
						}

						@Override
						public IMtContext getMtContext() {
							return mtContext;
						}
					});
		}
		// Reset so the first processing call after a start triggers beginProcessing() through
		// beginIfWorth().
		hasBegun = false;

		processedFrames.set(0);
		// The wrapper counts processed frames unless the target takes the shared counter and
		// counts by itself; processed() then adds nothing, which avoids counting twice.
		handleMonitoring = true;
		if (processingTarget instanceof IProcessedFramesMonitor) {
			((IProcessedFramesMonitor) processingTarget)
					.setCounter(processedFrames);
			handleMonitoring = false;
		}

		started = true;
	}

	public boolean isParallelized() {
		if (processingTarget instanceof MtBase) {
			return ((MtBase) processingTarget).isParallelized();
		}
		return false;
	}

	/**
	 * @param ioDirection The direction of queried latency
	 * @return Value in number of frames, 0 if unknown
	 */
	protected int getLatency(IoDirection ioDirection) {
		checkStarted(true);
		if (baseTarget instanceof ILatency) {
			return ((ILatency) baseTarget).getLatency(ioDirection);
		} else {
			return 0;
		}
	}

	@Override
	public long getAdditionalInputFrames() {
		checkStarted(true);
		return getLatency(IoDirection.INPUT);
	}

	@Override
	public boolean requiresSamplesBeforeOrAfter() {
		return baseTarget instanceof IRequiredBeforeAfter;
	}

	@Override
	public long getRequiredSamplesBefore() {
		checkStarted(true);
		if (baseTarget instanceof IRequiredBeforeAfter) {
			return ((IRequiredBeforeAfter) baseTarget)
					.getRequiredSamplesBefore(pluginInfo);
		} else {
			return 0;
		}
	}

	@Override
	public long getRequiredSamplesAfter() {
		checkStarted(true);
		if (baseTarget instanceof IRequiredBeforeAfter) {
			return ((IRequiredBeforeAfter) baseTarget)
					.getRequiredSamplesAfter(pluginInfo);
		} else {
			return 0;
		}
	}

	@Override
	public float getTimeChange() {
		checkStarted(true);
		var latencyIn =
				getLatency(IoDirection.INPUT);
		var latencyOut =
				getLatency(IoDirection.OUTPUT);
		// Zero input latency would divide by zero; the ratio is then reported as 1 (no time
		// change). With 256 in and 512 out the result is 2.0.
		if (latencyIn == 0) {
			return 1;
		}
		return (float) latencyOut / latencyIn;
	}

	public void beginProcessing(IProcessingInfo info) {
		checkStarted(true);
		if (info != hostInfo) {
			hostInfo = info;
			pluginInfo = new ProcessingInfoBridge(info, storage, mtContext);
		}

		if (processingTarget instanceof IBeginProcessing) {
			((IBeginProcessing) processingTarget).beginProcessing(pluginInfo);
		}
		hasBegun = true;

	}

	/**
	 * Utility method for subclasses; calls
	 * {@link #beginProcessing(IProcessingInfo)} in case it has not yet been
	 * called
	 */
	protected void beginIfWorth() {
		// Lazy begin: subclasses call this before processing, and it passes the current host info,
		// so the bridge is kept.
		if (!hasBegun) {
			beginProcessing(hostInfo);
		}
	}

	/**
	 * Wraps the input fragment into the input history, if one is kept.
	 * @param input The input values to be wrapped
	 * @return The (potentially wrapped) version of <code>input</code> to be
	 * used
	 */
	protected float[] wrapInput(float[] input) {
		if (inputs != null) {
			// input history is kept: copy into the next slot
			if (inputs[inputIndex] == null
					|| inputs[inputIndex].length != input.length) {
				inputs[inputIndex] = new float[input.length];
			}
			// The plugin gets the history copy, not the host's array, so the copy stays readable
			// after the host reuses its buffer.
			System.arraycopy(input, 0, inputs[inputIndex], 0, input.length);
			input = inputs[inputIndex];
			// The index wraps around the ring; every call, one per channel in the multi-channel
			// variant, advances it by one slot.
			inputIndex = (inputIndex + 1) % inputs.length;
		}
		return input;
	}

	/**
	 * Wraps the multi-channel input into the input history, if one is kept.
	 * @param input The input values to be wrapped
	 * @return The (potentially wrapped) version of <code>input</code> to be
	 * used, in userland format
	 */
	protected float[][] wrapInput(float[][] input) {
		if (inputs == null) {
			return input;
		} else {
			// The outer array is reused across calls while the channel count stays the same, so
			// the returned array is overwritten on the next call.
			if (wrappedInputs == null
					|| wrappedInputs.length != input.length) {
				wrappedInputs = new float[input.length][];
			}
			for (var c = 0; c < input.length; c++) {
				wrappedInputs[c] = wrapInput(input[c]);
			}
			return wrappedInputs;
		}
	}

	/**
	 * Basic sanity checks on processAudio input/output data, generic version
	 * @param data The data to be checked
	 * @param in If <code>true</code>, the data relates to the input value of
	 * processAudio(), to the output value otherwise
	 * @return <code>true</code>; if a test fails, assertions are thrown
	 */
	protected boolean isSane(float[][] data, boolean in) {
		// All checks are assertions, so they cost nothing unless assertions are enabled.
		assert data.length > 0 :
				"Illegal zero-channel data. At least one channel is required";
		var nbFrames = 0;
		for (var chan = 0; chan < data.length; chan++) {
			if (chan == 0) {
				nbFrames = data[chan].length;
			} else {
				assert nbFrames == data[chan].length :
						"Illegal data: number of samples does not match in all channels";
			}
			// Wrapped in assert so the per-sample scan also runs only with assertions enabled.
			assert isSane(data[chan], in);
		}
		return true;
	}

	/**
	 * Basic sanity checks on processAudio input/output data, single channel
	 * version
	 * @param data The data to be checked
	 * @param in If <code>true</code>, the data relates to the input value of
	 * processAudio(), to the output value otherwise
	 * @return <code>true</code> if all values are finite; if a test fails,
	 * assertions are thrown
	 */
	protected boolean isSane(float[] data, boolean in) {
		for (var v : data) {
			if (Float.isInfinite(v) || Float.isNaN(v)) {
				if (in) {
					assert false : "Infinite or NaN value supplied by the host";
				} else {
					assert false :
							"Infinite or NaN value produced by the plugin";
				}
				// Only reached with assertions disabled; the scan then stops at the first bad
				// value.
				return false;
			}
		}
		return true;
	}

	/**
	 * Reverts the input wrapping done by
	 * {@link #wrapInput(float[])}.
	 * @param wrapped The wrapped version of <code>float[]</code> (possibly
	 * identical to the initial value)
	 * @param initial The initial value to be adapted
	 */
	protected void unwrapInput(float[] wrapped, float[] initial) {
		// When no history is kept, wrapInput returned the same array and there is nothing to copy
		// back. Otherwise the wrapped copy is written back over the caller's array, which must be
		// at least as long.
		if (wrapped != initial) {
			System.arraycopy(wrapped, 0, initial, 0, wrapped.length);
		}
	}

	/**
	 * @param nbFrames Number of frames that have been processed successfully
	 */
	protected void processed(long nbFrames) {
		if (handleMonitoring) {
			processedFrames.addAndGet(nbFrames);
		}
	}

	@Override
	public long getProcessedFrames() {
		return processedFrames.get();
	}

	@Override
	public void stopProcessing() {
		if (!started) {
			// processing has not been started - illegal call
			throw new IllegalStateException(
					"stopProcessing() invoked without a matching call to startProcessing()");
		}
		if (processingTarget instanceof IStartStop) {
			((IStartStop) processingTarget).stopProcessing();
		}

		// The history is dropped on stop; the next start allocates it again if the serial sections
		// ask for one.
		inputs = null;
		wrappedInputs = null;

		storage.destroyChannelStorage();
		started = false;
	}

	// -------------------
	// Supplementary
	// -------------------

	/**
	 * @return The host info to be backed into other end of the bridge
	 */
	protected IProcessingInfo getHostInfo() {
		return hostInfo;
	}

	/**
	 * @return The plugin bridge to be passed to the plugin
	 */
	protected ch.tachyon.tunnel.plugin.IProcessingInfo getPluginInfo() {
		return pluginInfo;
	}

	/**
	 * Default variant of
	 * {@link #needsRebuffering(boolean)} assuming latency correction is
	 * desired.
	 * @return <code>true</code> when the host should rebuffer the processing
	 * in case this plugin has fixed chunk length, <code>false</code>; see
	 * {@link IFixedChunkLength}
	 */
	protected boolean needsRebuffering() {
		return needsRebuffering(true);
	}

	/**
	 * Determines whether the host needs to provide a "bridge" for processing
	 * in case this plugin has fixed chunk length, see {@link IFixedChunkLength}
	 * @param latencyCorrection <code>true</code> if the host cares about latency
	 * compensation, <code>false</code> otherwise
	 * @return <code>true</code>: yes, <code>false</code>: no
	 */
	protected boolean needsRebuffering(boolean latencyCorrection) {
		// Any latency forces rebuffering when correction is wanted, even without a fixed chunk
		// length.
		if (latencyCorrection &&
				(getLatency(IoDirection.INPUT) > 0
				|| getLatency(IoDirection.OUTPUT) > 0)) {
			// latency correction is in play
			return true;
		}
		var pluginChunkSize =
				getPreferredChunkLength();
		if (pluginChunkSize <= 0) {
			// no fixed chunk length pref specified
			return false;
		}

		// Now compare preferred to what host has to offer
		if (pluginChunkSize == hostInfo.negociateFixedChunkLength(pluginChunkSize)) {
			// agree
			return false;
		}
		// doesn't agree
		return true;
	}

	@Override
	public String toString() {
		return "IEffect Wrapper [name=" + getName() + ",class="
				+ baseTarget.getClass().getName()
				+ ",interface=" + hostInterface.getSimpleName();
	}

}
