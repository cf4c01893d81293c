/*
 * Plugin that pulls multichannel input from a source into a buffer and returns an int.
 */
package ch.tachyon.tunnel.plugin;

import ch.tachyon.tunnel.common.IMultiChanAudioSource;

public interface IMultiChanPullEffect extends IPlugin
{
	boolean canWriteFasterThanRead();
	int process( IMultiChanAudioSource inSource, float[][] inOutSampleBuffer );
}
