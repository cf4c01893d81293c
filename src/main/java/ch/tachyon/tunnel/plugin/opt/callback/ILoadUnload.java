/*
 * Optional plugin callbacks: load receives the processing info, and unload takes nothing.
 */
package ch.tachyon.tunnel.plugin.opt.callback;

import ch.tachyon.tunnel.plugin.IProcessingInfo;

public interface ILoadUnload
{
	void load( IProcessingInfo inProcessingInfo );
	void unload();
}
