package org.garrator.osgi;

import java.io.PrintWriter;
import java.io.StringWriter;

import org.garrator.util.StringTools;
import org.osgi.service.log.LogService;

/**
 * <p>Classes that extend this class will have a logger service that can be used for logging.</p>
 * 
 *
 */
public abstract class GarraTorOsgiLoggerBundle extends GarraTorOsgiBundle {

	/**
	 * <p>Reference to the log service instance used by this container</p>
	 */
	protected LogService logger = null;

	/**
	 * Logged after attaching so the message goes through the new log service.
	 */
	public void addLogService(LogService log) {
		this.logger = log;
		info("LogService is attached");
	}

	public void removeLogService(LogService log) {
		// Logged before detaching, while the service is still reachable.
		info("LogService is dettached");
		this.logger = null;
	}

	protected void debug(String msg) {
		debug(msg, null);
	}

	protected void debug(String msg, Throwable t) {
		log(LogService.LOG_DEBUG, msg, t);
	}

	protected void warning(String msg) {
		warning(msg, null);
	}

	protected void warning(String msg, Throwable t) {
		log(LogService.LOG_WARNING, msg, t);
	}

	protected void info(String msg) {
		info(msg, null);
	}

	protected void info(String msg, Throwable t) {
		log(LogService.LOG_INFO, msg, t);
	}

	protected void error(String msg) {
		error(msg, null);
	}

	protected void error(String msg, Throwable t) {
		log(LogService.LOG_ERROR, msg, t);
	}

	/**
	 * Without a log service, nothing is filtered by level: errors go to stderr, all other levels
	 * to stdout, with any stack trace after the message.
	 */
	private void log(int level, String msg, Throwable t) {
		if (this.logger != null) {
			if (t != null) {
				this.logger.log(level, msg, t);
			} else {
				this.logger.log(level, msg);
			}
		} else {
			// no log service attached, fall back to the console
			StringWriter sw = new StringWriter();
			sw.append(msg).append(StringTools.NEWLINE);
			if (t != null) {
				t.printStackTrace(new PrintWriter(sw));
			}
			if (level == LogService.LOG_ERROR) {
				System.err.println(sw.toString());
			} else {
				System.out.println(sw.toString());
			}
		}
	}

}
