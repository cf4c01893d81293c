/*
 * Plugin contract for processing a two-dimensional float sample buffer in place.
 */
package ch.tachyon.tunnel.plugin;

public interface IMultiChanEffect extends IPlugin
{
	void process( float[][] inOutSamples );
}
