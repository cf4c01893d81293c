package ch.tachyon.tunnel.engine.bridges.chan;

import ch.tachyon.tunnel.host.IProcessingInfo;

/**
 * Creates the single-channel effect that processes one more channel of a multichannel stream.
 * 
 * @param <S> The single-channel host interface
 */
public interface IScEffectFactory<S> {
	/**
	 * @param mainEffect The effect of the first channel, which the new one is made like
	 * @param info The processing info of the channel the new effect processes
	 * @return A new effect, not yet loaded
	 */
	S create(S mainEffect, IProcessingInfo info);
}
