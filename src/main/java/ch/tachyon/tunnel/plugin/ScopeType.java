/*
 * Scopes that IStorage store and load accept for each key.
 */
package ch.tachyon.tunnel.plugin;

public enum ScopeType
{
	CHANNEL_PROCESS,
	AUDIO_PROCESS,
	PLUGIN_SESSION,
	HOST_SESSION,
	USER_PERSISTENT,
	SYSTEM_PERSISTENT
}
