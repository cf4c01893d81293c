/*
 * Single-channel plugin that pulls input from a source into a buffer and returns an int.
 */
package ch.tachyon.tunnel.plugin;

import ch.tachyon.tunnel.common.ISingleChanAudioSource;

public interface IPullEffect extends IPlugin
{
	boolean canWriteFasterThanRead();
	int process( ISingleChanAudioSource inSource, float[] inOutSampleBuffer );
}
