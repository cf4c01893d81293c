package ch.tachyon.tunnel.host;

import ch.tachyon.tunnel.common.ISingleChanAudioSource;

/**
 * Effects that have access to the full sources and can pull the data
 * from it when required. These effects consume some time for loading/saving
 * the audio from/to a file, and thus cannot be really used on-the-fly.
 * Therefore, they are only used in background processing (reverse, etc).<br/>
 * When dealing with pull effects, information about the sampling rate and the
 * input channel configuration may be needed; hence passed to
 * {@link #beginProcessing(IProcessingInfo)}. It may also be needed to allocate
 * additional resources in this method.
 * @see IEffect
 */
public interface ISingleChanPullEffect extends IEffect {
	
	/**
	 * Informs whether this plugin is able to write faster that the host can
	 * read the content. Indeed, some plugins simply require a certain amount
	 * of samples while others have their own reading/writing clock. The host
	 * should then deliver a read rate that is approximately uniform in time. If
	 * the output rate is known, then a call to this method will allow the
	 * framework to adjust the read rate to the plugin's needs.
	 * Of course, the framework will avoid using a high rate if the read takes
	 * place in disk or in real.
	 */
	public boolean canWriteFasterThanRead();
	
	 /**
     * Processes the audio. The host will call this method once for every
     * group of samples it wants the plugin to process. Moreover, it and
     * {@link #canWriteFasterThanRead()} have knowledge of the ability of the
     * plugin to cope with different read rates. It will call this method
     * accordingly. The plugin should then pull any required sample from the
     * source.
     * <br/>
     * As seen from syntactical point of view, the plugin backends are exactly
     * similar to the frontends with respect to the audio engine. Thus the same
     * plugin interface can be used for both (used for real-time and background
     * plugins). The nature of the audio engine instance itself, however, does
     * vary so that a plugin implementation can tell them apart if needed (by
     * checking if it is an instance of
     * tunnel.engine.AbstractBackgroundProcessorEngine).
     * Typically, real-time plugins will not want to work in this setup, since it
     * is more convenient for them to be push-type plugins. On the opposite,
     * background plugins will certainly achieve better performance in this routine.
     * @return The number of samples that were written, as requested by
     * the pull source for writing, or an indication to that it should
     * stop the processing.
     */
    public int process(ISingleChanAudioSource input, float[] output);
	
	
}
