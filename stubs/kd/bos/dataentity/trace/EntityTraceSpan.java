// Stand-in for the platform's trace span: its tags and duration go to the trace debug log on close.
package kd.bos.dataentity.trace;

import java.util.LinkedHashMap;
import java.util.Map;

public class EntityTraceSpan implements AutoCloseable {

	private final String name;
	private final long start = System.currentTimeMillis();
	private final Map<String, Object> tags = new LinkedHashMap<>();

	EntityTraceSpan(String name) {
		this.name = name;
	}

	public void addLocaleTag(String key, Object value) {
		tags.put(key, value);
	}

	@Override
	public void close() {
		EntityTracer.logger.debug("{} {} ms {}", name, System.currentTimeMillis() - start, tags);
	}
}
