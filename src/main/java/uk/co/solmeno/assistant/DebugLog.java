/*
 * Static log methods named after Android's log levels; AssistantService passes its tag and each
 * caught IOException here, so nothing reaches the system log.
 */
package uk.co.solmeno.assistant;

// Logging is disabled; all methods are no-ops.
public class DebugLog {

	public static final void v(String tag, String msg) {
	}

	public static final void d(String tag, String msg) {
	}

	public static final void i(String tag, String msg) {
	}

	public static final void w(String tag, String msg) {
	}

	public static final void e(String tag, String msg) {
	}

	public static final void e(String tag, String msg, Throwable tr) {
	}
}
