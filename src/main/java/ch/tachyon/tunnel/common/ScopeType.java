/*
 * Six scope kinds, declared from channel processing up to system persistence.
 */
package ch.tachyon.tunnel.common;

public enum ScopeType {
    CHANNEL_PROCESS,
    AUDIO_PROCESS,
    PLUGIN_SESSION,
    HOST_SESSION,
    USER_PERSISTENT,
    SYSTEM_PERSISTENT;
}
