/*
 * Host effect that processes a multichannel buffer in place and reports its latency.
 */
package ch.tachyon.tunnel.host.effect;

public interface ISimpleEffect extends IEffect
{
	int getLatency();
	void process( float[][] inOutSamples );
}
