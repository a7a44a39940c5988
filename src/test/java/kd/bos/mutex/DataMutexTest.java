package kd.bos.mutex;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import kd.bos.mutex.impl.MutexFactory;

import org.junit.jupiter.api.Test;

class DataMutexTest extends MutexTestSupport {

	private static final String ROWS = "select count(*) from t_mutex_datalock where FObjectID = ?";

	@Test
	void lockIsRefusedToAnotherUserUntilReleased() throws Exception {
		DataMutex mutex = MutexFactory.createDataMutex();
		login("1001", "web", "s1");
		assertTrue(mutex.require("100", "default_netctrl", "bd_material", "modify"));
		login("1002", "web", "s2");
		assertFalse(mutex.require("100", "default_netctrl", "bd_material", "modify"));
		login("1001", "web", "s1");
		assertTrue(mutex.release("100", "bd_material", "modify"));
		assertNull(mutex.getLockInfo("100", "default_netctrl", "bd_material"));
		await(() -> count(ROWS, "100") == 0);
		login("1002", "web", "s2");
		assertTrue(mutex.require("100", "default_netctrl", "bd_material", "modify"));
	}
}
