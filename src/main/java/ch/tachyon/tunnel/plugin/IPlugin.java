/*
 * Empty marker interface that the plugin effect interfaces in this package extend.
 */
package ch.tachyon.tunnel.plugin;

public interface IPlugin
{
}
