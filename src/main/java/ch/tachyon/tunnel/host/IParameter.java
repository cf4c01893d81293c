package ch.tachyon.tunnel.host;

import ch.tachyon.tunnel.plugin.param.IParameterTransform;
import ch.tachyon.tunnel.plugin.param.Range;
import ch.tachyon.tunnel.plugin.param.ScaleType;

import java.lang.annotation.Annotation;

/** Describes an effect parameter as seen by the host */
public interface IParameter {
	/**
	 * Gets the name of the parameter. This is a human-readable version, not
	 * suited for parsing, but rather for display. If not display name has been
	 * set using the {@link Parameter} annotation, this method will derive
	 * automatically a suited name based on the method (or field) it is
	 * annotating.
	 * In case of complex parameters that include several methods, and hence
	 * correspond to several parameters, the name will include a suffix used to
	 * distinguish the actual parameter.
	 * 
	 * @see #getName()
	 */
	public String getDisplayName();
	
	/**
	 * Gets the syntactic name of the parameter. This is not to be displayed to
	 * the user, but is for identifying the parameter rather. The returned
	 * value is guaranteed to be unique for any given parameter in the plugin.
	 * Spaces and special characters are replaced with underscores.
	 */
	public String getName();
	
	
	/**
     * Gets a description of what the parameter means. This may be a
     * simple string associated to the parameter, either automatically
     * derived, or explicitly set in {@link Parameter}. Right now
     * this kind of documentation is closer to natural language than to
     * technical documentation. It will just be part of a floating
     * tooltip box.
     * In case of complex parameters that include several methods, and hence
     * correspond to several parameters, a same description will be reported for
     * each of them.
     */
	public String getDescription();
	
	/**
     * May return the type of the parameter. The type may be of any type
     * allowed in plugin method. If this method does not return
     * {@code null}, then it fully describe the plugin. Should this method return
     * {@code null}, the {@link IParameter} model only covers the main
     * parameters and multiple plugin methods will have to be called in a same
     * parameter editor panel.
     * Typically, if the parameter type is an object, you may have to check what is the
     * actual object is in order to more precisely describe the variable. For this,
     * you need to know the used interfaces and load the plugin.
     * @return The exact type of the parameter (may be a primitive type or an object), or {@code null} if no final
     * value can be set.
     */
	public Class<?> getType();
	
	/**
     * Return the unit to be shown to the user. This is received
     * through the {@link Parameter} annotation.
     */
	public String getUnit();
	
	/**
     * Gets an optional transformation function for the parameter. This
     * function present an alternative representation of the parameter
     * (for display and modification) instead of the raw
     * parameter value.<br/>
     * If the {@code null} value is returned, this means the parameter should be
     * directly manipulated.
     * @return The transformation function for the parameter if one was set,
     *         otherwise {@code null}.
     */
	public IParameterTransform getTransform();
	
	/**
	 * Gets the boundaries of the parameter. The parameter is guaranteed,
	 * internally, to stay within these boundaries. Returning {@code null} means
	 * the parameter can go from {@code Float.NEGATIVE_INFINITY} to
	 * {@code +Float.POSITIVE_INFINITY}.<br/>
	 * These values are computed for the case when the value returned by
	 * {@link #getTransform()} is {@code null}, ie the case when no alternative
	 * representation of the parameter has been set. It may then set the
	 * boundaries for the case when the actual parameter may not be modified by
	 * the user (e.g. plugin acts as mono but is asked to stereo). This range is
	 * irrelevant if the scale type is none.
	 */
	public Range getRange();
	
	/** Returns the scale type that will be used for the graphical slider */
	public ScaleType getScaleType();
	
	/** Returns the configuration for the given annotation, if available */
	public <E extends Annotation> E getAnnotation(Class<E> clazz);
	
	/**
	 * Gets the current value of the parameter. This method simply gets the
	 * logical value of the parameter (what a user would perceive as its value,
	 * like dB for volume). It may do automation lookup when needed.
	 * @param info The processing information.
	 * @return The corresponding value
	 */
	public Object getValue(IProcessingInfo info);
	
	/**
	 * Sets the logical value. In other words, the value associated to the
	 * parameter is not set, but rather the parameter reacts to this value, then
	 * translates it to its acceptable alternate representation before calling
	 * the setter methods (if any).
	 * @param value The logical value to set.
	 * @param info The processing information.
	 */
	public void setValue(Object value, IProcessingInfo info);
	
	/**
	 * Gets the internal (syntactic) value of the parameter. For instance, let's
	 * take a toggle button for switching a volume meter visibility on and off.
	 * The setter takes care of instantiating the volume meter, the getter
	 * checks whether the volume meter has already been instantiated. However,
	 * the variable corresponding to the volume meter instance still exists.
	 * From a host perspective, it is now straightforward to know whether the
	 * volume meter is instantiated or not (thus needed or not during
	 * processing). From a plugin perspective, however, this information does
	 * not carry useful information. The internal value bridges this gap.
	 * 
	 * @return The internal, real value of the parameter.
	 */
	public Object getInternalValue();
	
	
	/**
	 * Sets the internal (syntactic) value of the parameter. To see more on the
	 * difference between logical and syntactic values, you may have a look at
	 * {@link #getInternalValue()}. Since the syntactic value may be more
	 * complex than the logical value, this method is not guaranteed to succeed.
	 * In such cases where no syntactic value can be derived from the provided
	 * logical value, this operation is ignored (note that the method throws no
	 * exception in case of failure so that it is recommended to use
	 * {@link #getInternalValue()} to check whether the operation was
	 * successful).
	 * For most plugins, the logical value is actually the syntactic value. This
	 * is, for example, for a plugin that uses a static (non-dynamic) index for
	 * creating a suited window for transform processing, or a plugin that
	 * assumes being mono and failing on stereo when it is supposed to be stereo
	 * (or something adaptive).
	 * @param value The internal value to set.
	 */
	public void setInternalValue(Object value);
}
