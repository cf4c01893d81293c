/*
 * Declares an empty interface with no methods.
 */
package ch.tachyon.tunnel.engine.bridges.mthread.serial;

public interface ISerialSectionHandler {
}
