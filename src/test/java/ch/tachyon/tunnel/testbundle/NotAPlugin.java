package ch.tachyon.tunnel.testbundle;

/** Listed in a services file, but no plugin. */
public class NotAPlugin {
}
