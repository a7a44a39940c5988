// Stand-in for the platform's log, over slf4j ("{}" placeholders, a trailing Throwable is logged).
package kd.bos.logging;

import org.slf4j.Logger;

public class Log {

	private final Logger logger;

	Log(Logger logger) {
		this.logger = logger;
	}

	public boolean isInfoEnabled() {
		return logger.isInfoEnabled();
	}

	public void info(String message, Object... args) {
		logger.info(message, args);
	}

	public void error(String message, Object... args) {
		logger.error(message, args);
	}

	public void error(Throwable e) {
		logger.error(String.valueOf(e.getMessage()), e);
	}
}
