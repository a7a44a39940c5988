/*
 * Checks, once per LockType, share locks where a second argument of true lets holders join one
 * another. An exclusive request fails while any holder remains, forceRelease clears a hold that
 * belongs to another mutex, and a timeout expires a lock unless it is refreshed.
 */
package kd.bos.mutex;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import kd.bos.mutex.impl.MutexFactory;

import org.junit.jupiter.params.ParameterizedTest;
import org.junit.jupiter.params.provider.EnumSource;

class ShareLockTest extends MutexTestSupport {

	@ParameterizedTest
	@EnumSource(LockType.class)
	void sharedHoldersJoinAndTheLastOneFreesTheLock(LockType type) throws Exception {
		login("1001", "web", "s1");
		String key = "share/" + type;
		ShareLock first = MutexFactory.createSharkLock(type);
		ShareLock second = MutexFactory.createSharkLock(type);
		ShareLock writer = MutexFactory.createSharkLock(type);
		assertTrue(first.requireLock(key, true));
		assertTrue(second.requireLock(key, true));
		assertFalse(writer.requireLock(key, false));
		first.release();
		assertFalse(writer.requireLock(key, false));
		second.release();
		assertTrue(writer.requireLock(key, false));
		assertFalse(first.requireLock(key, true));
		assertFalse(second.requireLock(key, false));
		// first does not hold the key, yet forceRelease clears the writer's lock.
		first.forceRelease(key);
		assertTrue(first.requireLock(key, true));
		writer.release();
		// The writer's release after the forced clear must not free first's shared hold.
		assertFalse(second.requireLock(key, false));
		first.release();
		assertTrue(second.requireLock(key, false));
		second.release();
	}

	@ParameterizedTest
	@EnumSource(LockType.class)
	void anExpiredLockIsClearedAndRetaken(LockType type) throws Exception {
		login("1001", "web", "s1");
		String key = "expiry-" + type;
		ShareLock old = MutexFactory.createSharkLock(type);
		ShareLock next = MutexFactory.createSharkLock(type);
		ShareLock other = MutexFactory.createSharkLock(type);
		old.setTimeout(1);
		assertTrue(old.requireLock(key, false));
		assertFalse(next.requireLock(key, false));
		Thread.sleep(1100);
		assertTrue(next.requireLock(key, false));
		// old's lock expired and next took the key; old's late release must leave next holding it.
		old.release();
		assertFalse(other.requireLock(key, true));

		assertFalse(next.setTimeout("absent-" + type, 1, true));
		assertTrue(next.setTimeout(key, 2, true));
		Thread.sleep(1200);
		// Timeline: the 2 s timeout set at 0 would end at 2.0 s; refreshing at 1.2 s keeps the
		// lock held at 2.2 s below and lets it lapse by 3.4 s.
		assertTrue(next.refreshLock(key));
		Thread.sleep(1000);
		assertFalse(other.requireLock(key, false));
		Thread.sleep(1200);
		assertTrue(other.requireLock(key, false));
		other.release();
	}
}
