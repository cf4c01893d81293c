package ch.tachyon.tunnel.host;

import ch.tachyon.tunnel.common.IMultiChanAudioSink;

/** Interface to plug to the audio engine intending to process the audio. */
public interface IPushEffect extends IEffect {
	
	/**
	 * Informs whether this plugin is able to plug-in faster than the host can
	 * read from the memory. Indeed, some plugins simply require a certain
	 * amount of samples while others will bufferize. Furthermore, some plugins
	 * will produce samples in real time, and hence have their own "inner
	 * speed". In such cases, the host should slow down the processing to
	 * emulate real time acquisition, notably to avoid memory exhaustion.
	 * @return Whether the plugin should receive data as soon as it is
	 *         available, or whether the host should slow down the delivery rate
	 *         to the plugin.
	 */
	public boolean canWriteFasterThanRead();
	
	/**
	 * Processes the audio. The host will call this method once for every group
	 * of samples it wants the plugin to process. Moreover, it and
	 * {@link #canWriteFasterThanRead()} have knowledge of the ability of the
	 * plugin to cope with different read rates. It will call this method
	 * accordingly.
	 * <br/>
	 * As seen from syntactical point of view, the plugin backends are exactly
	 * similar to the frontends with respect to the audio engine. Thus the same
	 * plugin interface can be used for both (used for real-time and background
	 * plugins). The nature of the audio engine instance itself, however, does
	 * vary so that a plugin implementation can tell them apart if needed (by
	 * checking if it is an instance of
	 * tunnel.engine.AbstractBackgroundProcessorEngine).
     * @param input The sampled input. The samples values are always normalized
     *            common to all input and may exceed this limit.
     * @param samplesToProcess The amount of samples to process, as advertised
     *            earlier by the editor. May be zero if reading is going too
     *            fast.
     * @param output The method where to pass the plugin output
     */
    public void process(float[][] input, int samplesToProcess, IMultiChanAudioSink output);
}
