/*
 * Optional plugin callback that receives the processing info when processing begins.
 */
package ch.tachyon.tunnel.plugin.opt.callback;

import ch.tachyon.tunnel.plugin.IProcessingInfo;

public interface IBeginProcessing
{
	void beginProcessing( IProcessingInfo inProcessingInfo );
}
