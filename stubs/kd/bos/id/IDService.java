// Stand-in for the platform's id service: increasing longs, seeded from the clock.
package kd.bos.id;

import java.util.concurrent.atomic.AtomicLong;

public class IDService {

	private static final IDService instance = new IDService();

	private final AtomicLong last = new AtomicLong(System.currentTimeMillis() * 1000);

	public static IDService get() {
		return instance;
	}

	public long genLongId(String accountId, String table) {
		return last.incrementAndGet();
	}
}
