/*
 * Single-channel pull effect: reads from an ISingleChanAudioSource into a buffer and returns an
 * int.
 */
package ch.tachyon.tunnel.host.effect;

import ch.tachyon.tunnel.common.ISingleChanAudioSource;

public interface ISingleChanPullEffect extends IEffect
{
	boolean canWriteFasterThanRead();
	int process( ISingleChanAudioSource inSource, float[] inOutSampleBuffer );
}
