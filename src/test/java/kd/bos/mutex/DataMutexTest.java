/*
 * Integration tests of the data lock from MutexFactory, checked against the table
 * t_mutex_datalock, the cleared-lock log t_mutex_cleardatalock and the distributed cache
 * dataMutex-pagecache. Each test switches user, client and session with login and uses object ids
 * of its own. Some tests tamper directly with cache entries or table rows to reach the timeout,
 * re-login and lost-lock paths. Row counts that follow a release are polled with await rather than
 * read at once.
 */
package kd.bos.mutex;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.cache.CacheFactory;
import kd.bos.cache.DistributeCacheHAPolicy;
import kd.bos.cache.DistributeSessionlessCache;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.mutex.impl.MutexBaseInfo;
import kd.bos.mutex.impl.MutexFactory;
import kd.bos.mutex.impl.MutexLockDataInfo;
import kd.bos.mutex.impl.MutexLockInfo;
import kd.bos.mutex.lock.LockListener;
import kd.bos.mutex.lock.WriteLock_Redis;

import com.alibaba.fastjson.JSON;

import org.junit.jupiter.api.Test;

class DataMutexTest extends MutexTestSupport {

	private static final String GROUP = "default_netctrl";
	/**
	 * Counts the lock rows of one object id; callers append further conditions such as FUserID.
	 */
	private static final String ROWS = "select count(*) from t_mutex_datalock where FObjectID = ?";
	private static final String CLEARED = "select count(*) from t_mutex_cleardatalock where FObjectID = ?";

	private final DataMutex mutex = MutexFactory.createDataMutex();
	private final DistributeSessionlessCache cache = CacheFactory.getCommonCacheFactory()
			.getDistributeSessionlessCache("dataMutex-pagecache", new DistributeCacheHAPolicy(true, true));

	/**
	 * Gives the cache type that holds an entity and group's lock entries, each keyed by object id;
	 * for example ACCOUNT + "_datalock_bd_material_default_netctrl".
	 */
	private static String cacheType(String entity, String group) {
		return ACCOUNT + "_datalock_" + entity + "_" + group;
	}

	/**
	 * Splits the comma-joined opkey value into a set, so "modify,audit" and "audit,modify" compare
	 * equal.
	 */
	private static Set<String> ops(Map<String, String> lockInfo) {
		return new HashSet<>(Arrays.asList(lockInfo.get("opkey").split(",")));
	}

	@Test
	void lockIsRefusedToAnotherUserUntilReleased() throws Exception {
		login("1001", "web", "s1");
		assertTrue(mutex.require("100", GROUP, "bd_material", "modify"));
		login("1002", "web", "s2");
		assertFalse(mutex.require("100", GROUP, "bd_material", "modify"));
		login("1001", "web", "s1");
		assertTrue(mutex.release("100", "bd_material", "modify"));
		// The lock info is gone as soon as release returns, while the table row is only awaited.
		assertNull(mutex.getLockInfo("100", GROUP, "bd_material"));
		await(() -> count(ROWS, "100") == 0);
		login("1002", "web", "s2");
		assertTrue(mutex.require("100", GROUP, "bd_material", "modify"));
	}

	@Test
	void requireMergesOperationsOfTheHolderAndWritesARowPerOperation() {
		login("1001", "web", "s1");
		assertTrue(mutex.require("110", GROUP, "bd_material", "modify"));
		// The holder adds audit in the same session and it merges with modify; repeating modify
		// through MutexLockInfo adds no row, which leaves two rows for two operations.
		assertTrue(mutex.require("110", GROUP, "bd_material", "audit", false));
		assertTrue(mutex.require(new MutexLockInfo("110", "NO-110", GROUP, "bd_material", "modify", false, "test")));
		assertEquals(Set.of("modify", "audit"), ops(mutex.getLockInfo()));
		assertEquals(2, count(ROWS, "110"));
		login("1001", "web", "s1");
		// With isStrict true, even the holder's own session is refused a new operation.
		assertFalse(mutex.require("110", GROUP, "bd_material", "submit", true));
		login("1002", "web", "s2");
		assertFalse(mutex.require(new MutexLockInfo("110", null, GROUP, "bd_material", "view", false, null)));
	}

	@Test
	void reentryFollowsSessionClientAndUser() {
		login("1001", "mobile", "s1");
		assertTrue(mutex.require("120", GROUP, "bd_material", "modify"));
		// The same user and client in a new session is let in. The batch client is then refused,
		// yet the web client in a further session is admitted, and all three operations end up in
		// one lock.
		login("1001", "mobile", "s2");
		assertTrue(mutex.require("120", GROUP, "bd_material", "audit"));
		login("1001", "batch", "s3");
		assertFalse(mutex.require("120", GROUP, "bd_material", "submit"));
		login("1001", "web", "s4");
		assertTrue(mutex.require("120", GROUP, "bd_material", "submit"));
		assertEquals(Set.of("modify", "audit", "submit"), ops(mutex.getLockInfo("120", GROUP, "bd_material")));
	}

	@Test
	void lockInfoComesBackAsMapsAndAsObjects() {
		login("1001", "web", "s1");
		mutex.require("130", GROUP, "bd_material", "modify");
		mutex.require("131", "g2", "bd_material", "modify");
		// The no-argument getLockInfo, read after two requires, reports the caller's user and
		// global session.
		Map<String, String> info = mutex.getLockInfo();
		assertEquals("1001", info.get("userid"));
		assertEquals("s1", info.get("GLOBALSESSION"));
		assertEquals("modify", mutex.getLockInfo("130", GROUP, "bd_material").get("opkey"));
		List<MutexLockDataInfo> infos = mutex.getLockInfo(Arrays.asList(new MutexBaseInfo("130", "bd_material", GROUP),
				new MutexBaseInfo("131", "bd_material", "g2"), new MutexBaseInfo("139", "bd_material", GROUP)));
		// Object 139 was never locked, so only two entries come back.
		assertEquals(2, infos.size());
		for (MutexLockDataInfo data : infos) {
			assertEquals("modify", data.getOperationKey());
			assertEquals("1001", data.getUserId());
			assertEquals("s1", data.getGlobalSession());
			assertEquals("web", data.getClient());
		}
	}

	@Test
	void releaseFindsTheGroupFromRowsOrFromTheNetGroupCache() throws Exception {
		login("1001", "web", "s1");
		mutex.require("140", "g3", "bd_customer", "modify");
		mutex.require("140", "g3", "bd_customer", "audit");
		assertTrue(mutex.release("140", "bd_customer", "audit"));
		assertEquals(Set.of("modify"), ops(mutex.getLockInfo("140", "g3", "bd_customer")));
		await(() -> count(ROWS, "140") == 1);
		// With its rows deleted, the release below can find group g3 only from the cache; a second
		// release of the same operation then returns false.
		DB.execute(DBRoute.basedata, "delete from t_mutex_datalock where FObjectID = '140'");
		assertTrue(mutex.release("140", "bd_customer", "modify"));
		assertNull(mutex.getLockInfo("140", "g3", "bd_customer"));
		assertFalse(mutex.release("140", "bd_customer", "modify"));
	}

	@Test
	void forcereleaseLogsTheRowsItClears() throws Exception {
		login("1001", "web", "s1");
		mutex.require("150", GROUP, "bd_material", "modify");
		login("1002", "web", "s2");
		// A different user can force the release, and the clearing is logged with FClearedBy set
		// to that user.
		assertTrue(mutex.forcerelease("150", "bd_material", "modify"));
		assertNull(mutex.getLockInfo("150", GROUP, "bd_material"));
		await(() -> count(ROWS, "150") == 0);
		assertEquals(1, count(CLEARED + " and FClearedBy = 1002", "150"));
	}

	@Test
	void batchLocksAndReleasesSeveralObjectsAndGroups() throws Exception {
		login("1002", "web", "s2");
		mutex.require("162", GROUP, "bd_material", "modify");
		login("1001", "web", "s1");
		Map<String, Boolean> locked = mutex.batchrequire(Arrays.asList(item("160", "bd_material", GROUP, "modify"),
				item("161", "bd_material", GROUP, "modify"), item("162", "bd_material", GROUP, "modify"),
				item("163", "bd_material", "g2", "modify")));
		// Results are keyed by object id. 162 is refused because user 1002 holds it, while the
		// other three are locked, including 163 in group g2.
		assertEquals(Map.of("160", true, "161", true, "162", false, "163", true), locked);
		assertEquals(1, count(ROWS, "161"));
		assertEquals("1001", mutex.getLockInfo("163", "g2", "bd_material").get("userid"));
		Map<String, Boolean> released = mutex.batchRelease(Arrays.asList(item("160", "bd_material", GROUP, "modify"),
				item("161", "bd_material", GROUP, "modify"), item("163", "bd_material", "g2", "modify")));
		assertEquals(Map.of("160", true, "161", true, "163", true), released);
		assertNull(mutex.getLockInfo("161", GROUP, "bd_material"));
		await(() -> count(ROWS, "160") + count(ROWS, "161") + count(ROWS, "163") == 0);
	}

	@Test
	void singleRequireIsRefusedWhileABatchHoldsTheObject() throws Exception {
		login("1001", "web", "s1");
		LockListener ignore = new LockListener() {
			@Override
			public void lockAcquired(boolean isSuccess) {
				assertTrue(isSuccess);
			}

			@Override
			public void lockReleased() {
			}
		};
		// Takes a Redis batch lock with lockObjKey set to entity + "__batch_" + group, listing
		// object 170. While it is held, a single require is refused 170 but not 171. The listener
		// asserts success, so a write that does not lock fails the test.
		try (WriteLock_Redis batch = new WriteLock_Redis("bd_material__batch_" + GROUP, Arrays.asList("170"), ignore, true)) {
			assertTrue(batch.write());
			assertFalse(mutex.require("170", GROUP, "bd_material", "modify"));
			assertTrue(mutex.require("171", GROUP, "bd_material", "modify"));
		}
		// Closing the batch lock frees 170 for a single require.
		assertNull(mutex.getLockInfo("170", GROUP, "bd_material"));
		assertTrue(mutex.require("170", GROUP, "bd_material", "modify"));
	}

	@Test
	void timeoutAndRefreshReconcileCacheAndTable() throws Exception {
		login("1001", "web", "s1");
		for (String id : new String[]{"180", "181", "182", "183"}) {
			mutex.require(id, "g4", "bd_timeout", "modify");
		}
		String type = cacheType("bd_timeout", "g4");
		// Sets up four cases for releaseTimeoutLock. 180 loses its cache entry but keeps its row,
		// 181 gets a lockedTime nine hours back (9 * 3600 * 1000 ms), 182 loses its row but keeps
		// its cache entry, and 183 stays intact.
		cache.remove(type, "180");
		Map<String, String> old = JSON.parseObject(cache.get(type, "181"), Map.class);
		old.put("lockedTime", String.valueOf(System.currentTimeMillis() - 9 * 3600 * 1000L));
		cache.put(type, "181", JSON.toJSONString(old), 60);
		DB.execute(DBRoute.basedata, "delete from t_mutex_datalock where FObjectID = '182'");
		mutex.releaseTimeoutLock();
		await(() -> count(ROWS, "180") + count(ROWS, "181") == 0);
		// Both rows cleared from the table are logged; 181 and 182 leave the cache, while 183
		// keeps its entry and its single row.
		assertEquals(2, count("select count(*) from t_mutex_cleardatalock where FObjectID in ('180', '181')"));
		assertNull(mutex.getLockInfo("181", "g4", "bd_timeout"));
		assertNull(mutex.getLockInfo("182", "g4", "bd_timeout"));
		assertNotNull(mutex.getLockInfo("183", "g4", "bd_timeout"));
		assertEquals(1, count(ROWS, "183"));
	}

	@Test
	void reloginReleasesLocksOfTheUsersOtherSessionsOnTheSameClient() throws Exception {
		login("2001", "web", "old");
		mutex.require("190", GROUP, "bd_material", "modify");
		mutex.require("193", GROUP, "bd_material", "modify");
		cache.remove(cacheType("bd_material", GROUP), "193");
		login("2001", "mobile", "old");
		mutex.require("191", GROUP, "bd_material", "modify");
		login("2002", "web", "other");
		mutex.require("192", GROUP, "bd_material", "modify");
		// The same user and client ask for the re-login release from a new session. Only 190 goes,
		// while 191 on the mobile client and 192 of user 2002 stay.
		login("2001", "web", "new");
		assertTrue(mutex.releaseByReLogin());
		assertNull(mutex.getLockInfo("190", GROUP, "bd_material"));
		await(() -> count(ROWS, "190") == 0);
		assertNotNull(mutex.getLockInfo("191", GROUP, "bd_material"));
		assertNotNull(mutex.getLockInfo("192", GROUP, "bd_material"));
	}

	@Test
	void lostLockOfADeadInstanceIsClearedAfterItsMaxLockTime() throws Exception {
		login("1001", "web", "s1");
		assertTrue(mutex.require(new MutexLockInfo("200", null, GROUP, "bd_lost", "modify", false, null, true, 1)));
		assertTrue(mutex.require(new MutexLockInfo("201", null, GROUP, "bd_lost", "modify", false, null, true, 1)));
		String type = cacheType("bd_lost", GROUP);
		Map<String, String> lost = JSON.parseObject(cache.get(type, "200"), Map.class);
		// Marks 200's cache entry with another instance id; 201 is left as written.
		lost.put("instanceId", "dead-instance");
		cache.put(type, "200", JSON.toJSONString(lost), 60);
		// Waits just over a second before user 1002 asks for both objects.
		Thread.sleep(1100);
		login("1002", "web", "s2");
		assertFalse(mutex.require("201", GROUP, "bd_lost", "modify"));
		// Only the entry marked with the other instance is taken over, and its row passes from
		// user 1001 to 1002.
		assertTrue(mutex.require("200", GROUP, "bd_lost", "modify"));
		assertEquals("1002", mutex.getLockInfo().get("userid"));
		assertEquals(1, count(ROWS + " and FUserID = 1002", "200"));
		assertEquals(0, count(ROWS + " and FUserID = 1001", "200"));
	}

	@Test
	void intentLocksAreTakenCheckedAndReleased() {
		login("1001", "web", "s1");
		// requireIntent takes the object id before the entity key, while the release and check
		// methods take the entity key first.
		assertEquals("1001", mutex.requireIntent("210", "bd_intent", "t1", "k1").getUserId());
		mutex.requireIntent("210", "bd_intent", "t1", "k2");
		mutex.requireIntent("211", "bd_intent", "t1", "k1");
		mutex.requireIntent("212", "bd_intent", "t1", "k1");
		assertTrue(mutex.checkIntentExist("bd_intent", "210", "k1"));
		assertTrue(mutex.releaseIntent("bd_intent", "210", "k1"));
		assertFalse(mutex.checkIntentExist("bd_intent", "210", "k1"));
		assertTrue(mutex.checkIntentExist("bd_intent", "210", "k2"));
		// The two-argument releaseIntent removes every remaining key on 210, here k2.
		assertTrue(mutex.releaseIntent("bd_intent", "210"));
		assertFalse(mutex.checkIntentExist("bd_intent", "210", "k2"));
		// Each map names an entity and the object ids whose intents go; 212 is not listed, so it
		// keeps its intent.
		assertTrue(mutex.batchReleaseIntent(Arrays.asList(Map.of("bd_intent", Set.of("211")))));
		assertFalse(mutex.checkIntentExist("bd_intent", "211", "k1"));
		assertTrue(mutex.checkIntentExist("bd_intent", "212", "k1"));
	}
}
