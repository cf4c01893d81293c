/*
 * Plugin that receives a multichannel buffer with a start offset and writes its results to a sink.
 */
package ch.tachyon.tunnel.plugin;

import ch.tachyon.tunnel.common.IMultiChanAudioSink;

public interface IMultiChanPushEffect extends IPlugin
{
	boolean canWriteFasterThanRead();
	void process(
		float[][] inSampleBuffer,
		int inSampleBufferOffset,
		IMultiChanAudioSink inSink );
}
