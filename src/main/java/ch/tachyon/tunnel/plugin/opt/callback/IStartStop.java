/*
 * Optional callbacks that pair startProcessing, which gets the processing info, with
 * stopProcessing.
 */
package ch.tachyon.tunnel.plugin.opt.callback;

import ch.tachyon.tunnel.plugin.IProcessingInfo;

public interface IStartStop
{
	void startProcessing( IProcessingInfo inProcessingInfo );
	void stopProcessing();
}
