package ch.tachyon.tunnel.host;

import ch.tachyon.tunnel.common.ParameterDefinition;

import java.io.Reader;
import java.lang.annotation.Annotation;
import java.util.List;

import javax.swing.JFrame;
import javax.swing.JPanel;

/** Interface to be implemented by all effect plugins. */
public interface IEffect {
	
	/**
	 * Returns the name of the plugin. This is suitable for display in the UI or
	 * for logging/debugging.
	 */
	public String getName();
	
	/**
	 * Returns a category that can be used to classify plugins. This is mainly
	 * to generate nice menu structures.
	 * Example categories are:
	 * {@code Dynamics}		(for compressors, limiters, gates, etc) <br>
	 * {@code Delay}		(for delays, reverbs, echoes) <br>
	 * {@code EQ}			(for filters, equalizers) <br>
	 * {@code Distortion}	(for distortions, saturation, granulators) <br><br>
	 * It is recommended to keep the list of categories to below 10 entries. 
	 */
	public String getCategory();
	
	/**
	 * Returns the plugin class name. This can be used to identify a plugin
	 * implementation. It is internally used by the framework. Therefore, it is
	 * not intended to be shown to the user or to be parsable in any way. The
	 * only guarantee is that no two different implementations (or versions) of
	 * this method will return the same className. If you open the same file
	 * (from the same plugin bundle or the same dll) twice, the same className
	 * is guaranteed. However, if you recompile the release version of the
	 * plugin, there is no guarantee made that the plugin will have the same
	 * className.
	 */
	public String getClassName();
	
	/**
	 * Returns the plugin interface the plugin instance implements. This is not
	 * an indication of the plugin capabilities (see
	 * {@link #getParameters()} for this), but a way you can cast the plugin to
	 * get the proper type. This is to be used by internal purposes only.
	 */
	public Class<? extends IEffect> getInterface();
	
	/**
	 * Returns the list of this plugin parameters. The list is static (i.e. each
	 * call to the method will return the same set of parameters).
	 * This consists in the set of all public methods on the plugin that are
	 * annotated with the {@link Parameter} annotation. You do not have to
	 * worry about declaring them in this method, it is taken care of for you.
	 */
	public List<IParameter> getParameters();
	
	/**
	 * Returns a short description of what is this plugin purpose. Line breaks
	 * are allowed, but it is recommended that you do not have many. Long
	 * descriptions should go in the documentation ({@link #getDocumentation()}
	 * instead.
	 */
	public String getDescription();
	
	/** Returns an html document to be shown to the user on demand. */
	public Reader getDocumentation();
	
	/** Returns the configuration for the given annotation, if available */
	public <E extends Annotation> E getAnnotation(Class<E> clazz);
	
	/**
	 * <p>
	 * Loads the plugin for being used. This can be compared to a constructor,
	 * but is called by the framework (i.e. the host application) rather than
	 * by the plugin itself.<br/>
	 * The method is called before doing any processing on the plugin. However,
	 * between a call to {@link #load(IProcessingInfo)} and {@link #unload()},
	 * {@link #startProcessing(IProcessingInfo)} and {@link #stopProcessing()} will not always
	 * be called. Some host programs will merge these methods together for the
	 * purpose of displaying a UI.
	 * </p>
	 * 
	 * <p>
	 * All processing information should be passed using
	 * {@link #beginProcessing(IProcessingInfo)} unless
	 * there is a strong reason to specify them at {@link #load(IProcessingInfo)}.
	 * (in particular, this is why {@link #unload()} does not take parameters).
	 * </p>
	 * 
	 * <p>
	 * Also note that -unlike {@link #beginProcessing(IProcessingInfo)}
	 * and {@link #stopProcessing()}- this method is never called
	 * "synchronously" with the audio thread.<br/>
	 * Therefore, you may perform heavy initialization operations or display a
	 * dialog if needed. Such initialization should be unallowed in
	 * {@link #beginProcessing(IProcessingInfo)}.<br/>
	 * When startup time is a concern, you may consider lazy loading (i.e. only
	 * initializing when a parameter is set).
	 * </p>
	 */
	public void load(IProcessingInfo info);
	
	/**
	 * Creates a panel for display. Whenever this method is called, the plugin
	 * is responsible for creating a new panel. This is so that the plugin can
	 * control the number of possible GUIs to be shown. Also, the data
	 * model has not been designed to handle multiple views in a simple manner.
	 * If the requirement for multiple views show up, we might lift this
	 * limitation in the future. Users for which it makes sense to have a single
	 * panel for all plugins can use
	 * ch.tachyon.tunnel.plugin.utils.ParameterizedPlugin.getSingleControlPanel() to achieve this.
	 * 
	 * @return The panel for this plugin.
	 */
	public JPanel createControlPanel();
	
	/**
	 * Shows the graphical interface for this plugin. This may be a simple
	 * parameter editor panel, or something more elaborated.
	 * @param parent main frame to make this new GUI a child of
	 * @param windowListener handler for forwarding all window events to.
	 */
	public void showGui(JFrame parent, IGuiListener windowListener);
	
	/**
	 * Hides the graphical interface for this plugin. This is called by the
	 * framework after <code>showGui()</code> has been called and the
	 * associated {@link IGuiListener} has responded an {@link
	 * IGuiListener#cancel()} or {@link IGuiListener#process()} event.
	 */
	public void hideGui();
	
	/**
	 * Sets a parameter value. The value should have been checked with
	 * {@link ParameterDefinition#isValidValue(Object)} before being passed.
	 * @param <T> The type of the parameter to set (may be a primitive type, or the object itself using an object type).
	 * @param param Definition of the parameter to set.
	 * @param newValue The new value of the parameter. Attention, this value should be "logical", not "internal". 
	 * In particular, should the parameter to set be a toggle (this is a true boolean, but with additional "toggle" behavior), this value that to indicate
	 * whether the button is pushed or not pushed, not whether the "checked" state is switched on or off.
	 */
	public <P, T> void setParameterValue(ParameterDefinition<P, T> param, T newValue);
	
	/**
	 * 
	 * @param <T> The type of the parameter to get (may be a primitive type, or the object itself using an object type).
	 * @param param Definition of the parameter to get.
	 * @return The current value of the parameter. This value is "logical", not "internal". In particular, should that parameter be a toggle, this indicates
	 * whether the button is "pushed" or not, not whether the state of the "check" is switched on or off.
	 */
	public <P, T> T getParameterValue(ParameterDefinition<P, T> param);
	
	/**
	 * Sets a parameter value. The value should have been checked with
	 * {@link ParameterDefinition#isValidValue(Object)} before being passed.
	 * This method is not to be called directly (it is for the use by the
	 * framework itself to set parameters without knowing their exact type). It
	 * is provided as a convenience instead. If possible, you should use
	 * {@link #setParameterValue(ParameterDefinition, Object)} to avoid casts.
	 * @param key Syntactic key of the parameter to set.
	 * @param value The new value of the parameter. Attention, this value should be "logical", not "internal". 
	 * In particular, should the parameter to set be a toggle (this is a true boolean, but with additional "toggle" behavior), this value that to indicate
	 * whether the button is pushed or not pushed, not whether the "checked" state is switched on or off.
	 */
	public void setParameterValue(String key, Object value);
	
	/**
	 * Gets a parameter value. This method is not to be called directly (it is
	 * for the use by the framework itself to get parameters without knowing
	 * their exact type). It is provided as a convenience instead. If possible,
	 * you should use {@link #getParameterValue(ParameterDefinition)} to avoid casts.
	 * @param key Syntactic key of the parameter to get.
	 * @return The current value of the parameter. This value is "logical", not "internal". In particular, should that parameter be a toggle, this indicates
	 * whether the button is "pushed" or not, not whether the state of the "check" is switched on or off.
	 */
	public Object getParameterValue(String key);
	
	/**
	 * Returns the preferred length for the processing. The framework will try
	 * to process the plugin with chunks of this length. Variable-sized buffers
	 * will be used to adjust the size in case of change in the preferred
	 * information.<br/>
	 * To forbid the adjustment to the length, simply take the
	 * {@link ProcessingInfo#getBufferSize()} into account and return the exact
	 * value that should be passed to the plugin processing method.
	 */
	public int getPreferredChunkLength();
	
	
	 /**
     * Tells the plugin its processing is about to start.
     * The method is used not only at the really start of the process, but also on changes (editing
     * the processing configuration) or special cases (previewing time windows for very long processing or
     * processing in the loop).
     * <br/>
     * The intent of this method is to let the plugin know about the exact conditions of processing.
     * It is called before beginning processing on a new selection or when transport starts playing.
     * It is also called whenever configuration changes (sample rate, buffer size, track type, ...)
     * <br/>
     * Since the input buffer may be larger than the output buffer, the plugin can use the time in this
     * method to wait for data from previous processing or load needed data from disk.
     * @param info information about the processing that will be done.
     */
	public void startProcessing(IProcessingInfo info);
	
	
	/**
	 * Returns the amount of samples this plugin needs at the end of the input
	 * but is not able to process. When the additional samples are available,
	 * the processing method will be called with more samples.<br/>
	 * When the transport is stopped, however, the plugin will not receive
	 * additional samples. This scenario is accounted for by simulating that the
	 * required additional samples are all-0. The plugin should adjust
	 * accordingly and be able to still return output on the
	 * processing method.
	 * @return The required number of additional samples, or {@code 0} if this
	 *         feature is not used by the plugin.
	 */
	public long getAdditionalInputFrames();
	
	/**
	 * Returns the number of samples before the first one to process. This may
	 * be provided to the plugin if it needs additional information. The output
	 * will still produce the samples associated with the selected frames (no
	 * extra samples). When this number of frames may not be returned by the
	 * host (e.g. when transport is starting from position 0), then 0-filled
	 * samples may be passed in to simulate the exact amount of requested
	 * samples.
	 */
	public long getRequiredSamplesBefore();
	
	/**
	 * Returns the number of samples after the last one to process. This may be
	 * provided to the plugin if it needs additional information. The output
	 * will still produce the samples associated with the selected frames (no
	 * extra samples).
	 * This number will include eventual additional samples as returned by
	 * {@link #getAdditionalInputFrames()}.
	 */
	public long getRequiredSamplesAfter();
	
	
	/**
     * Gets the time change. The value is {@code 1} by default, and
     * indicates a sample-to-sample correspondence between the input and
     * the output. A value above {@code 1} indicate that the output
     * samples as spread time-wise over a larger area. A value below
     * {@code 1} indicate that each output sample covers only part of the
     * input samples.
     * The hint will be used for time-processing selections
     * size calculation, however it is allowed for the plugin to use to
     * shorter or longer selection when appropriate.
     * @return The time change.
     */
	public float getTimeChange();
	
	/**
     * Tells the plugin its processing is about to start. The method is used
     * not only at the really start of the process, but also on changes (editing
     * the processing configuration) or special cases (previewing time windows for very long processing or
     * processing in the loop).
     * <p>
     * The intent of this method is to let the plugin know about the exact conditions of processing.
     * It is called before beginning processing on a new selection or when transport starts playing.
     * It is also called whenever configuration changes (sample rate, buffer size, track type, ...)
     * </p>
     * <p>
     * Usually, plugins would use this method to prepare to process i.e. reserve some
     * objects they may need, prepare temporary buffers, ... Since the input buffer may
     * be larger than the output buffer, the plugin can use the time in this method to
     * wait for data from previous processing or to load some input data into memory.
     * </p>
     * <p>Also note that, although all UI stuff may always be performed in an EDT, this method
     * may <i>for now</i> be called on another thread, including the audio rendering thread.
     * Therefore, no lengthy operation should be performed in this method since it would cause
     * audio drops!</p>
     * @param info information about the processing that will be done.
     */
	public void beginProcessing(IProcessingInfo info);
	
	
	/**
     * Returns the number of frames that were processed. It is used for
     * knowing the position in the processing from the host standpoint. Each
     * call will return a value that is larger than the previous one (within
     * one processing, that is, from a call to one of the
     * {@code begin/endProcessing} methods to the following one).
	 * This method may not be called at all, typically if the host supports
	 * realtime processing only. In this case, it needs not be implemented at
	 * all (it may even throw an exception)
	 * @return How many frames were processed up to now. This may be larger than
	 *         the number of frames that was processed if the processing is not
	 *         a simple (1:1) copy.
     */
	public long getProcessedFrames();

	/**
     * Tells the plugin its processing is about to stop. The method is used not only at the really end of
     * processing, but also on changes (editing the processing configuration).
     * Usually, this method does very little (simply release anything that {@link #startProcessing(IProcessingInfo)}
     * allocated, if so). Heavy clean-up operations such as closing file should be done in {@link #unload() }.
     */
	public void stopProcessing();
	
	
	/**
	 * Releases any resource that this plugin has allocated for processing, eventually in
	 * {@link #load(IProcessingInfo)}. This method is often used to dispose
	 * the UI, if there was any, and to the eventually temporary files. Note
	 * that it does not need to do specific memory management in this method.
	 * Although it is often necessary to be aware of memory allocation and
	 * cleanup, the framework will take care of freeing all memory used by the
	 * plugin. Access to any of the plugin members will fail once this method
	 * has terminated, even if, in practice, the hosting application has not yet
	 * been able to reclaim the plugin memory.
	 * If some resources are to held on by the plugin for later;
	 * {@link #load(IProcessingInfo)} will be called again before using
	 * the plugin again. Even if a GUI is to be allowed to survive after a call
	 * to this method, it may remove the link been itself and the plugin, in
	 * order to free the plugin memory. The plugin will then be able to be
	 * garbage collected, while the GUI will still be referenced by for the
	 * purpose of displaying it.
	 */
	public void unload();
}
