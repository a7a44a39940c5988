// Stand-in for the platform's entity tracer: spans are written to the "kd.bos.trace" debug log.
package kd.bos.dataentity.trace;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class EntityTracer {

	static final Logger logger = LoggerFactory.getLogger("kd.bos.trace");

	/**
	 * True while the trace log is on.
	 */
	public static boolean isRealtime() {
		return logger.isDebugEnabled();
	}

	public static EntityTraceSpan create(String type, String name, EntityTraceHint hint) {
		return new EntityTraceSpan(type + ":" + name + "[" + hint + "]");
	}
}
