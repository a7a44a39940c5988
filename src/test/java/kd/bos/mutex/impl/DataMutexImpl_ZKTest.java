/*
 * Checks that the ZooKeeper data lock writes one t_mutex_datalock row per operation it takes. A
 * batch item lost to another user between the check and the lock must yield false and no row for
 * the loser. A failed row insert must throw and give the lock back.
 */
package kd.bos.mutex.impl;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Collections;
import java.util.Map;

import kd.bos.exception.KDException;
import kd.bos.mutex.MutexTestSupport;

import org.junit.jupiter.api.Test;

/**
 * The data lock over ZooKeeper and the table, which the factory does not hand out, built directly.
 */
class DataMutexImpl_ZKTest extends MutexTestSupport {

	private static final String GROUP = "default_netctrl";
	private static final String ROWS = "select count(*) from t_mutex_datalock where FObjectID = ?";

	private static Map<String, Object> item(String id, String op, boolean isStrict) {
		Map<String, Object> item = item(id, "bd_zk", GROUP, op);
		item.put("isStrict", isStrict);
		return item;
	}

	@Test
	void batchWritesARowForEachOperationItTakes() throws Exception {
		login("1001", "web", "s1");
		try (DataMutexImpl_ZK holder = new DataMutexImpl_ZK(); DataMutexImpl_ZK winner = new DataMutexImpl_ZK()) {
			assertTrue(holder.require("z1", GROUP, "bd_zk", "modify"));
			assertEquals(Collections.singletonMap("z1", true), holder.batchrequire(Collections.singletonList(item("z1", "view", false))));
			// modify and then view on z1 by the same holder both succeed, giving two rows.
			assertEquals(2, count(ROWS, "z1"));

			// another user takes the object between the check and the lock
			DataMutexImpl_ZK loser = new DataMutexImpl_ZK() {
				@Override
				protected boolean hasLocked(String path) {
					boolean held = super.hasLocked(path);
					login("1002", "web", "s2");
					winner.require("z2", GROUP, "bd_zk", "modify");
					// Restores user 1001 so that the rest of the batch, and the row count below,
					// use the loser's user.
					login("1001", "web", "s1");
					return held;
				}
			};
			assertEquals(Collections.singletonMap("z2", false), loser.batchrequire(Collections.singletonList(item("z2", "modify", true))));
			// winner's row may exist, so only rows for user 1001 are counted.
			assertEquals(0, count(ROWS + " and FUserID = 1001", "z2"));
			loser.close();
		}
	}

	@Test
	void aFailedRowInsertGivesTheLockUp() throws Exception {
		login("1001", "web", "s1");
		// "z3" repeated 51 times gives 102 characters.
		String id = "z3".repeat(51); // longer than the FObjectID column
		try (DataMutexImpl_ZK mutex = new DataMutexImpl_ZK()) {
			assertThrows(KDException.class, () -> mutex.require(id, GROUP, "bd_zk", "modify"));
			// No lock info remains, so the lock was given up after the insert failed.
			assertNull(mutex.getLockInfo(id, GROUP, "bd_zk"));
			assertEquals(0, count(ROWS, id));
		}
	}
}
