/*
 * Single-channel counterpart of ISimpleEffect: one float array processed in place, with latency.
 */
package ch.tachyon.tunnel.host.effect;

public interface ISingleChanEffect extends IEffect
{
	int getLatency();
	void process( float[] inOutSamples );
}
