// Stand-in for the host agent: its log. Every call ends in write.
package com.wily.util.feedback;

public interface IModuleFeedbackChannel {

	/**
	 * Writes one message; module is null when the call names none.
	 */
	void write(String level, Module module, Object message, Throwable cause);

	boolean isInfoEnabled(Module module);

	boolean isDebugEnabled(Module module);

	default void error(Object message) {
		write("ERROR", null, message, null);
	}

	default void error(Object message, Throwable cause) {
		write("ERROR", null, message, cause);
	}

	default void error(Module module, Object message) {
		write("ERROR", module, message, null);
	}

	default void warn(Object message) {
		write("WARN", null, message, null);
	}

	default void info(Object message) {
		write("INFO", null, message, null);
	}

	default void debug(Object message) {
		write("DEBUG", null, message, null);
	}

	default void debug(Object message, Throwable cause) {
		write("DEBUG", null, message, cause);
	}
}
