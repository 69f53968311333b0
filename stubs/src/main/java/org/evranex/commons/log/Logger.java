// This file replaces the maker's separate commons library (org.evranex.commons): only the members
// this project calls, with real behaviour.
package org.evranex.commons.log;

/**
 * Console logging: debug and info go to System.out, warn and error to System.err, each line
 * prefixed with its level. Never throws.
 */
public class Logger {

	public static void debug(String msg) {
		System.out.println("[DEBUG] " + msg);
	}

	public static void info(String msg) {
		System.out.println("[INFO] " + msg);
	}

	public static void warn(String msg) {
		System.err.println("[WARN] " + msg);
	}

	public static void error(String msg) {
		System.err.println("[ERROR] " + msg);
	}

	/**
	 * Logs the message, then the throwable with its stack trace.
	 */
	public static void error(String msg, Throwable t) {
		System.err.println("[ERROR] " + msg);
		if (t != null) t.printStackTrace(System.err);
	}

	/**
	 * Logs the throwable with its stack trace at error level.
	 */
	public static void exception(Throwable t) {
		System.err.println("[ERROR] " + t);
		if (t != null) t.printStackTrace(System.err);
	}
}
