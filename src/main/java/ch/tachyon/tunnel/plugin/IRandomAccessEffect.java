/*
 * Plugin that works through an IRandomAccessor, reading and editing the clip at arbitrary
 * positions.
 */
package ch.tachyon.tunnel.plugin;

import ch.tachyon.tunnel.plugin.host.IRandomAccessor;

public interface IRandomAccessEffect extends IPlugin
{
	void process( IRandomAccessor inRandomAccessor );
}
