/*
 * Checks, once per LockType, that a key held by one function mutex is refused to another until the
 * holder releases it, takes another key or closes. It also checks that keys taken with
 * batchRequire stay held through release() and are freed by close(). Keys end in the type name so
 * that runs of different types use different keys.
 */
package kd.bos.mutex;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Map;

import kd.bos.mutex.impl.MutexFactory;

import org.junit.jupiter.params.ParameterizedTest;
import org.junit.jupiter.params.provider.EnumSource;

class FunctionMutexTest extends MutexTestSupport {

	@ParameterizedTest
	@EnumSource(LockType.class)
	void aHeldKeyIsRefusedToAnotherMutexUntilReleased(LockType type) throws Exception {
		login("1001", "web", "s1");
		String key = "fn-" + type;
		// For ZK the second mutex comes from the no-argument factory method, yet it must still be
		// refused the key the ZK mutex holds.
		try (FunctionMutex first = MutexFactory.createFunctionMutex(type);
				FunctionMutex second = type == LockType.ZK ? MutexFactory.createFunctionMutex()
						: MutexFactory.createFunctionMutex(type)) {
			assertTrue(first.require(key));
			// Requiring a key that this mutex already holds succeeds again instead of being
			// refused.
			assertTrue(first.require(key));
			assertFalse(second.require(key));
			Map<String, String> info = first.getLockInfo();
			assertEquals("1001", info.get("userid"));
			assertEquals(key, info.get("lockObjKey"));
			assertEquals("web", info.get("client"));
			assertEquals("s1", info.get("GLOBALSESSION"));
			// require was given no data, so the info must read NODATA.
			assertEquals("NODATA", info.get("data"));
			assertEquals("28800", info.get("keeptime"));
			first.release();
			assertNull(first.getLockInfo());
			assertTrue(second.require(key));
			second.release();
			// taking another key gives up the one held before
			assertTrue(first.require(key));
			assertTrue(first.require(key + "-next"));
			assertTrue(second.require(key));
		}
	}

	@ParameterizedTest
	@EnumSource(LockType.class)
	void batchLocksAreHeldTogetherAndFreedByClose(LockType type) throws Exception {
		login("1001", "web", "s1");
		FunctionMutex holder = MutexFactory.createFunctionMutex(type);
		FunctionMutex other = MutexFactory.createFunctionMutex(type);
		assertTrue(holder.batchRequire("batch-a-" + type, "op"));
		assertTrue(holder.batchRequire("batch-b-" + type, "op"));
		// Unlike a plain require after another key in the first test, this must not drop the batch
		// keys a and b, as the refusals below show.
		assertTrue(holder.require("batch-c-" + type));
		holder.release();
		assertTrue(holder.require("batch-c-" + type));
		assertFalse(other.batchRequire("batch-a-" + type, "op"));
		assertFalse(other.require("batch-b-" + type));
		assertFalse(other.require("batch-c-" + type));
		// close() frees all three keys at once, batch or not, so other can then take each of them.
		holder.close();
		assertTrue(other.require("batch-a-" + type));
		assertTrue(other.batchRequire("batch-b-" + type, "op"));
		assertTrue(other.batchRequire("batch-c-" + type, "op"));
		other.close();
	}
}
