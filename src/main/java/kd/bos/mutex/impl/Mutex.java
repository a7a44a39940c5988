/*
 * Takes named locks through a write-lock adapter on paths of the form
 * MUTEX_LOCK_PATH/<accountId>/<lockType>/<key>, and keeps a JSON record of each held lock at that
 * path through a data store. require holds one key at a time in wLock, while batchRequire keeps
 * one adapter per path in wLocks so that several keys are held together. The listener given to
 * each adapter calls afterLocked or batchAfterLocked to write the record, and afterRelease or
 * batchAfterRelease to delete it. prepared() must run before a path is built, because it creates
 * the root nodes and sets basePath. Subclasses can change the backend by overriding
 * createWriteLock and createDataStore, and the path segment by overriding getLockType.
 */
package kd.bos.mutex.impl;

import com.alibaba.fastjson.JSON;

import java.io.Closeable;
import java.io.IOException;
import java.nio.charset.Charset;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentMap;
import java.util.concurrent.atomic.AtomicBoolean;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.mutex.LockType;
import kd.bos.mutex.lock.DataStoreAdapter;
import kd.bos.mutex.lock.LockListener;
import kd.bos.mutex.lock.WriteLock;
import kd.bos.mutex.lock.WriteLockAdapter;
import kd.bos.mutex.lock.WriteLock_Redis;
import kd.bos.mutex.lock.ZkStore;
import kd.bos.zk.ZKFactory;

import org.apache.zookeeper.ZooKeeper;

public class Mutex implements Closeable {

	protected static Log log = LogFactory.getLog("kd.bos.mutex.impl.DataMutexImpl");

	public static final String CONNECT_ZOOKEEPER_FAILED = "CONNECT_ZOOKEEPER_FAILED";
	public static final Charset UTF_8 = Charset.forName("UTF-8");

	/**
	 * With account "100", lock type "funs" and key "k", the lock path is MUTEX_LOCK_PATH +
	 * "/100/funs/k".
	 */
	public final static String MUTEX_ROOT = ZKFactory.getZkRootPath(ZkStore.ZK_ADDRESS) + "MUTEX";
	public final static String MUTEX_LOCK_PATH = MUTEX_ROOT + "/LOCKS";

	protected final static String GLOBALSESSION_KEY = "GLOBALSESSION";

	/**
	 * Prefix placed before the key in every lock and release log message.
	 */
	private final static String KEYS = " key[";

	/**
	 * The deprecated fields below only mirror the adapters: writeLock follows wLock's underlying
	 * lock and writeLocks follows wLocks, whenever the adapter exposes one.
	 */
	@Deprecated
	protected ZooKeeper zkClient = null;

	@Deprecated
	protected WriteLock writeLock = null;
	
	@Deprecated
	protected WriteLock_Redis writeLock_redis = null;

	@Deprecated
	protected Map<String, WriteLock> writeLocks = new HashMap<>();

	/**
	 * Adapter for the single key taken by require; release and deleteEmpNode act only on this one.
	 */
	private WriteLockAdapter wLock = null;

	/**
	 * One adapter per full lock path, filled by batchRequire and emptied by doClose.
	 */
	private Map<String, WriteLockAdapter> wLocks = new HashMap<>(8);

	private DataStoreAdapter dataStore = null;

	protected String lockObjKey = null;

	protected boolean locked = false;

	private String basePath = null;

	protected String lockPath = null;

	/**
	 * Payload stored under "data" in the lock record; ShareLockImpl puts "true" or "false" here.
	 */
	protected byte[] data = "NODATA".getBytes(UTF_8);

	/**
	 * The property is given in hours and held in seconds: the default "8" gives 8*60*60 = 28800. A
	 * non-numeric value makes Long.parseLong throw when the instance is built.
	 */
	protected final long maxKeeptime = Long.parseLong(System.getProperty("mutex.maxkeeptime_h", "8")) * 60 * 60;

    /**
     * Seconds, written as "keeptime" into each new lock record.
     */
    protected long keeptime = maxKeeptime;
	
	/**
	 * Static, so the root nodes are created once per JVM; it is set only after both paths succeed,
	 * which makes a failed attempt run again on the next prepared().
	 */
	private static AtomicBoolean isEnsureBaseLockPath = new AtomicBoolean(false);

	private AtomicBoolean isPrepared = new AtomicBoolean(false);

	/**
	 * Cache from "<accountId>_<lockType>" to base path, shared by all instances so that later
	 * instances skip creating the nodes.
	 */
	private static ConcurrentMap<String, String> accountBasePath = new ConcurrentHashMap<>();

	/**
	 * The default backend is ZooKeeper. A null dir and listener give an adapter used only for
	 * ensurePathExists.
	 */
	protected WriteLockAdapter createWriteLock(String dir, LockListener lockListener) {
		return WriteLockAdapter.createInstance(LockType.ZK, dir, lockListener);
	}

	protected WriteLockAdapter getWLock() {
		return wLock;
	}

	/**
	 * Drops the references without closing them, so the next require builds a fresh adapter.
	 */
	protected void resetWLock() {
		wLock = null;
		writeLock = null;
	}

	protected Map<String, WriteLockAdapter> getWLocks() {
		return wLocks;
	}

	protected DataStoreAdapter createDataStore() {
		return DataStoreAdapter.createInstance(LockType.ZK);
	}

	protected DataStoreAdapter getDataStore() {
		// Created on first use.
		if (dataStore == null) {
			dataStore = createDataStore();
		}
		return dataStore;
	}

	protected String getLockType() {
		return "funs";
	}

	protected String getBasePath() {
		return basePath;
	}

	@Override
	public void close() throws IOException {
		doClose();
	}

	/**
	 * Any failure is logged and swallowed; the flag stays false, so the next call tries again.
	 */
	private void ensureBaseLockPathInZK() {
		try {
			WriteLockAdapter wlock = createWriteLock(null, null);
			wlock.ensurePathExists(MUTEX_ROOT);
			wlock.ensurePathExists(MUTEX_LOCK_PATH);
			isEnsureBaseLockPath.set(true);
		} catch (Exception e) {
			log.error(e);
		}
	}

	protected void createBasePath() {
		// Needs a current RequestContext; the account id comes from it.
		final String accountId = RequestContext.get().getAccountId();
		final String basePathKey = String.format("%s_%s", accountId, getLockType());
		// On a cache hit no node is created; basePath is just copied, e.g. key "100_funs".
		if (!accountBasePath.containsKey(basePathKey)) {
			WriteLockAdapter wlock = createWriteLock(null, null);
			String accountPath = MUTEX_LOCK_PATH + "/" + accountId;
			wlock.ensurePathExists(accountPath);
			basePath = accountPath + "/" + getLockType();
			wlock.ensurePathExists(basePath);
			accountBasePath.put(basePathKey, basePath);
		} else {
			basePath = accountBasePath.get(basePathKey);
		}
	}

	/**
	 * Makes sure the root lock paths and the account's base path exist.
	 */
	protected void prepared() {
		if (!isEnsureBaseLockPath.get()) {
			ensureBaseLockPathInZK();
		}
		// Per instance: basePath is fixed at the first call, under the account that is current
		// then.
		if (!isPrepared.get()) {
			createBasePath();
			isPrepared.set(true);
		}
	}

	/**
	 * Locks the key with a write lock kept per lock path, so several keys can be held at once.
	 */
	public boolean batchRequire(final String lockObjKey, final String operationKey) {
		// A null key returns false before any state is touched.
		if (lockObjKey == null) {
			return false;
		}
		prepared();
		final String lockPath = getBasePath() + "/" + lockObjKey;
		// The adapter is built only once per path; its listener captures this key, path and
		// operationKey for the callbacks.
		if (this.wLocks.get(lockPath) == null) {
			WriteLockAdapter wLock = createWriteLock(lockPath, new LockListener() {
				@Override
				public void lockAcquired(boolean isSuccess) {
					Mutex.this.batchAfterLocked(isSuccess, lockObjKey, lockPath, operationKey);
				}

				@Override
				public void lockReleased() {
					Mutex.this.batchAfterRelease(lockPath);
				}
			});
			this.wLocks.put(lockPath, wLock);
			WriteLock writeLock_zk = wLock.getWriteLock();
			if (writeLock_zk != null) {
				writeLocks.put(lockPath, writeLock_zk);
			}
		}
		// Data is set on every call, so the record carries the payload current at lock time.
		this.wLocks.get(lockPath).setData(this.data);
		// locked only reflects the most recent batch call.
		locked = this.wLocks.get(lockPath).lock();
		return locked;
	}

	public boolean require(final String lockObjKey) {
		if (lockObjKey == null) {
			return false;
		}
		prepared();
		// A new adapter is built when the key changes or none exists yet; the lock of the earlier
		// key is given up first.
		boolean isNewRequire = (this.lockObjKey == null || !lockObjKey.equals(this.lockObjKey));
		if (isNewRequire && this.wLock != null) {
			this.wLock.close();
		}
		// The path is built from basePath, which prepared() has just set.
		this.lockObjKey = lockObjKey;
		lockPath = basePath + "/" + lockObjKey;
		if (this.wLock == null || isNewRequire) {
			this.wLock = createWriteLock(lockPath, new LockListener() {
				@Override
				public void lockAcquired(boolean isSuccess) {
					Mutex.this.afterLocked(isSuccess);
				}

				@Override
				public void lockReleased() {
					Mutex.this.afterRelease();
				}
			});
			WriteLock writeLock_zk = wLock.getWriteLock();
			if (writeLock_zk != null) {
				writeLock = writeLock_zk;
			}
		}
		// Same payload rule as in batchRequire.
		this.wLock.setData(this.data);
		locked = this.wLock.lock();
		return locked;
	}

	public Map<String, String> getLockInfo() {
		// Reads the record at the current lockPath; null comes back when the store returns nothing
		// or the text is not valid JSON.
		String lockInfoStr = getDataStore().read(lockPath);
		if (lockInfoStr != null) {
			try {
				return JSON.parseObject(lockInfoStr, Map.class);
			} catch (Exception e) {
				return null;
			}
		}
		return null;
	}

	/**
	 * Writes the lock information to the lock path once the lock is acquired.
	 */
	protected void afterLocked(boolean isSuccess) {
		if (isSuccess) {
			RequestContext rc = RequestContext.get();
			log.info(Thread.currentThread().getName() + KEYS + lockObjKey + "]is locked.");
			Map<String, String> lockInfo = new HashMap<>();
			lockInfo.put("userid", rc.getUserId());
			lockInfo.put("lockedTime", String.valueOf(System.currentTimeMillis()));
			lockInfo.put("lockObjKey", lockObjKey);
			lockInfo.put("data", new String(data, UTF_8));
			lockInfo.put("client", rc.getClient());
			lockInfo.put(GLOBALSESSION_KEY, rc.getGlobalSessionId());
			// ShareLockImpl reads this as seconds and compares it with lockedTime in milliseconds.
			lockInfo.put("keeptime", String.valueOf(keeptime));
			String lockInfoStr = JSON.toJSONString(lockInfo);
			getDataStore().write(lockPath, lockInfoStr);
		} else {
			log.info(Thread.currentThread().getName() + KEYS + lockObjKey + "] lock failed.");
		}
	}

	/**
	 * Writes the lock information of a batch lock; returns 1 when locked, otherwise 0.
	 */
	protected int batchAfterLocked(boolean isSuccess, String lockObjKey, String lockPath, String operationKey) {
		if (isSuccess) {
			log.info(Thread.currentThread().getName() + KEYS + lockObjKey + "]is locked.");
			Map<String, String> lockInfo = new HashMap<>();
			// The context is read for each field instead of once.
			lockInfo.put("userid", RequestContext.get().getUserId());
			lockInfo.put("lockedTime", String.valueOf(System.currentTimeMillis()));
			lockInfo.put("lockObjKey", lockObjKey);
			lockInfo.put("data", new String(data, UTF_8));
			lockInfo.put("client", RequestContext.get().getClient());
			lockInfo.put(GLOBALSESSION_KEY, RequestContext.get().getGlobalSessionId());
			lockInfo.put("keeptime", String.valueOf(keeptime));
			String lockInfoStr = JSON.toJSONString(lockInfo);
			getDataStore().write(lockPath, lockInfoStr);
			return 1;
		} else {
			log.info(Thread.currentThread().getName() + KEYS + lockObjKey + "] lock failed.");
		}
		return 0;
	}


	/**
	 * Runs from the listener of the single-key lock and deletes the record at the current
	 * lockPath.
	 */
	protected void afterRelease() {
		getDataStore().delete(lockPath);
		if (log.isInfoEnabled()) {
			log.info(Thread.currentThread().getName() + KEYS + lockObjKey + "]is released.");
		}
	}

	protected void batchAfterRelease(String lockPath) {
		getDataStore().delete(lockPath);
		if (log.isInfoEnabled()) {
			// Logs the whole path rather than the key, since the key is not passed in.
			log.info(Thread.currentThread().getName() + KEYS + lockPath + "]is released.");
		}
	}

	public void deleteEmpNode() {
		if (this.wLock != null) {
			this.wLock.deleteEmpNode();
		}
	}

	/**
	 * Closes the single-key adapter and every batch adapter. With wLock null and wLocks empty, a
	 * later require or batchRequire builds new adapters.
	 */
	protected void doClose() {
		if (this.wLock != null) {
			this.wLock.close();
			this.wLock = null;
		}
		if (!this.wLocks.isEmpty()) {
			for (Map.Entry<String, WriteLockAdapter> row : this.wLocks.entrySet()) {
				this.wLocks.get(row.getKey()).close();
			}
			this.wLocks.clear();
		}
	}

	/**
	 * Unlocks only the single-key lock; batch locks are given up in close.
	 */
	public void release() {
		if (this.wLock != null) {
			this.wLock.unlock();
		}
	}
    
	protected String processSpecialString(String key) {
        // Keeps the key to one path segment: "a/b" becomes "a_b", while a null or blank key
        // becomes "_".
        return StringUtils.isNotBlank(key) ? key.replaceAll("/", "_") : "_";
    }
}
