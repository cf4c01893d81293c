/*
 * Host effect that pulls multichannel input from a source into a buffer, returning an int.
 */
package ch.tachyon.tunnel.host.effect;

import ch.tachyon.tunnel.common.IMultiChanAudioSource;

public interface IPullEffect extends IEffect
{
	boolean canWriteFasterThanRead();
	int process( IMultiChanAudioSource inSource, float[][] inOutSampleBuffer );
}
