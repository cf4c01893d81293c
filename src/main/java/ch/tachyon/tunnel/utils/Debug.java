/*
 * Sends engine messages to one java.util.logging logger named ch.tachyon.tunnel at INFO, WARNING
 * or SEVERE, passing message arguments as log parameters.
 */
package ch.tachyon.tunnel.utils;

import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Logging of the engine. Messages take {0}-style arguments, as MessageFormat reads them.
 */
public class Debug {
	private static final Logger logger = Logger.getLogger("ch.tachyon.tunnel");

	public static void info(String message, Object... args) {
		logger.log(Level.INFO, message, args);
	}

	public static void warn(String message, Object... args) {
		logger.log(Level.WARNING, message, args);
	}

	/**
	 * The exception's text becomes the message, and the exception itself is attached for the
	 * handlers.
	 */
	public static void warn(Throwable ex) {
		logger.log(Level.WARNING, ex.toString(), ex);
	}

	public static void error(String message, Object... args) {
		logger.log(Level.SEVERE, message, args);
	}

	public static void error(Throwable ex) {
		logger.log(Level.SEVERE, ex.toString(), ex);
	}
}
