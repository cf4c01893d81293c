/*
 * Host effect given a multichannel buffer with a start offset, sending its output to a sink.
 */
package ch.tachyon.tunnel.host.effect;

import ch.tachyon.tunnel.common.IMultiChanAudioSink;

public interface IPushEffect extends IEffect
{
	boolean canWriteFasterThanRead();
	void process(
		float[][] inSampleBuffer,
		int inSampleBufferOffset,
		IMultiChanAudioSink inSink );
}
