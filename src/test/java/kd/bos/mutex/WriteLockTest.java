/*
 * Checks, once per LockType, the write lock over a store directory. A child that is not a lock
 * does not block it, the holder may lock again while a second adapter is refused, and the listener
 * hears each attempt and each release. An unlock by a holder whose node was cleared must leave the
 * next holder's lock in place.
 */
package kd.bos.mutex;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.ArrayList;
import java.util.List;

import kd.bos.mutex.lock.DataStoreAdapter;
import kd.bos.mutex.lock.LockListener;
import kd.bos.mutex.lock.WriteLockAdapter;

import org.junit.jupiter.params.ParameterizedTest;
import org.junit.jupiter.params.provider.EnumSource;

class WriteLockTest extends MutexTestSupport {

	/**
	 * Both adapters of a test share this list through the one listener, so it holds their events
	 * in call order.
	 */
	private final List<String> events = new ArrayList<>();

	private final LockListener listener = new LockListener() {
		@Override
		public void lockAcquired(boolean isSuccess) {
			events.add("acquired " + isSuccess);
		}

		@Override
		public void lockReleased() {
			events.add("released");
		}
	};

	@ParameterizedTest
	@EnumSource(LockType.class)
	void tryLockIgnoresOtherChildrenAndTellsTheListener(LockType type) {
		String dir = "/MUTEX/TEST/writelock-" + type;
		DataStoreAdapter store = DataStoreAdapter.createInstance(type);
		store.write(dir + "/holder", "not a lock");
		WriteLockAdapter first = WriteLockAdapter.createInstance(type, dir, listener);
		WriteLockAdapter second = WriteLockAdapter.createInstance(type, dir, listener);
		first.setData("data".getBytes());
		second.setData("data".getBytes());
		assertTrue(first.lock());
		assertTrue(first.lock());
		assertFalse(second.lock());
		second.unlock();
		first.unlock();
		assertTrue(second.lock());
		second.close();
		// second.unlock while not holding adds no event; only first.unlock and second.close add
		// released.
		assertEquals(List.of("acquired true", "acquired true", "acquired false", "released", "acquired true", "released"),
				events);
		// Closing removed the lock nodes but left the foreign holder child in place.
		assertEquals(List.of("holder"), store.getChildren(dir));
	}

	@ParameterizedTest
	@EnumSource(LockType.class)
	void aHolderWhoseLockWasClearedDoesNotFreeTheNextHolder(LockType type) {
		String dir = "/MUTEX/TEST/cleared-" + type;
		WriteLockAdapter old = WriteLockAdapter.createInstance(type, dir, listener);
		WriteLockAdapter next = WriteLockAdapter.createInstance(type, dir, listener);
		assertTrue(old.lock());
		DataStoreAdapter.createInstance(type).deleteAll(dir);
		assertTrue(next.lock());
		old.unlock();
		// A fresh adapter is refused, which shows that next still holds the lock.
		assertFalse(WriteLockAdapter.createInstance(type, dir, listener).lock());
		next.unlock();
		assertTrue(WriteLockAdapter.createInstance(type, dir, listener).lock());
	}
}
