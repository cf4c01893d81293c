/*
 * Single-channel push effect: takes a buffer with a start offset and sends its output to a sink.
 */
package ch.tachyon.tunnel.host.effect;

import ch.tachyon.tunnel.common.ISingleChanAudioSink;

public interface ISingleChanPushEffect extends IEffect
{
	boolean canWriteFasterThanRead();
	void process(
		float[] inSampleBuffer,
		int inSampleBufferOffset,
		ISingleChanAudioSink inSink );
}
