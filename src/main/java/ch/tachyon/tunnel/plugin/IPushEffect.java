/*
 * Single-channel plugin given a buffer and a start offset, pushing its output to a sink.
 */
package ch.tachyon.tunnel.plugin;

import ch.tachyon.tunnel.common.ISingleChanAudioSink;

public interface IPushEffect extends IPlugin
{
	boolean canWriteFasterThanRead();
	void process(
		float[] inSampleBuffer,
		int inSampleBufferOffset,
		ISingleChanAudioSink inSink );
}
