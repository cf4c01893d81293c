/*
 * Simplest plugin form: one float array of samples processed in place.
 */
package ch.tachyon.tunnel.plugin;

public interface ISimpleEffect extends IPlugin
{
	void process( float[] inOutSamples );
}
