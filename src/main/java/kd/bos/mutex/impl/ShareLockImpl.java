/*
 * Shared or exclusive lock built on Mutex, where each holder is a child node named by a random
 * flag under the lock path. requireLock sets the per-call state, then requireLockInner reads the
 * existing record: an expired record is deleted and the call retried, a shared record is joined by
 * a shared request, and with no record a new lock is taken through require. Release deletes the
 * holder's own child and removes the lock node once no child is left. forceRelease, setTimeout and
 * refreshLock act on the record of any key without holding its lock.
 */
package kd.bos.mutex.impl;

import com.alibaba.fastjson.JSON;

import java.util.List;
import java.util.Map;
import java.util.UUID;

import kd.bos.exception.KDException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.mutex.ShareLock;

public class ShareLockImpl extends Mutex implements ShareLock {

	private static final Log log = LogFactory.getLog(ShareLockImpl.class);

	private static final String DATA_KEEPTIME = "keeptime";
	private static final String DATA_LOCKEDTIME = "lockedTime";

	/**
	 * Set anew on every requireLock, so one instance tracks only its latest request.
	 */
	private String flag = null;
	private boolean isShareLock = true;

	@Override
	public boolean requireLock(String key, boolean shared) {
		if (key == null) {
			throw new IllegalArgumentException("key is null");
		}
		prepared();
		// unique flag of this holder, stored as a child node of the lock
		flag = UUID.randomUUID().toString();
		// Becomes the record's "data" value through afterLocked; the check against "true" further
		// down reads it back.
		data = String.valueOf(shared).getBytes(UTF_8);
		lockObjKey = processSpecialString(key);
		isShareLock = shared;
		lockPath = getBasePath() + "/" + lockObjKey;
		return requireLockInner(0);
	}

	private boolean requireLockInner(int tryCount) {
		// Calls with tryCount 0 to 3 proceed, so a request makes at most four attempts before it
		// returns false.
		if (tryCount > 3) {
			return false;
		}
		if (hasLocked(lockPath)) {
			String data = null;
			try {
				data = getDataStore().read(lockPath);
			} catch (KDException e) {
				log.info("Share lock deleteed,read lock error!", e);
				tryCount++;
				return requireNewLock(tryCount);
			}
			// A node without a record yet is retried rather than parsed.
			if (null == data || data.trim().length() == 0) {
				tryCount++;
				return requireLockInner(tryCount);
			}
			Map<String, String> mapData = JSON.parseObject(data, Map.class);

			if (mapData.containsKey(DATA_KEEPTIME)) {
				long timeout = Long.parseLong(mapData.get(DATA_KEEPTIME));
				long lockTime = Long.parseLong(mapData.get(DATA_LOCKEDTIME));
				long currTime = System.currentTimeMillis();
				// keeptime is in seconds and lockedTime in milliseconds: with keeptime 28800 and
				// lockedTime 1000, the record expires once now exceeds 1000 + 28800000.
				if ((currTime - lockTime) > (timeout * 1000)) {
					// the lock has expired: clear it and try again
					getDataStore().deleteAll(lockPath);
					tryCount++;
					return requireLockInner(tryCount);
				}
			}
			// an existing shared lock can only be joined by another shared request
			String lockType = mapData.get("data");
			// An exclusive record gives false, and a shared record met by an exclusive request
			// falls through to the final false.
			if ("true".equalsIgnoreCase(lockType)) {
				if (isShareLock) {
					try {
						succ();
						// Joining moves lockedTime forward, which restarts the expiry for every
						// holder.
						mapData.put(DATA_LOCKEDTIME, String.valueOf(System.currentTimeMillis()));
						getDataStore().write(lockPath, JSON.toJSONString(mapData));
						return true;
					} catch (KDException e) {
						log.info("Share lock deleteed,read lock error!", e);
						tryCount++;
						return requireNewLock(tryCount);
					}
				}
			} else {
				return false;
			}
		} else {
			return requireNewLock(tryCount);
		}
		return false;
	}

	private boolean requireNewLock(int tryCount) {
		// With wLock null, require builds a fresh adapter for lockObjKey instead of reusing the
		// earlier one.
		resetWLock();
		if (!require(lockObjKey)) {
			// A failed shared request looks again, since the lock may have become shared; a failed
			// exclusive request gives up.
			if (isShareLock) {
				tryCount++;
				return requireLockInner(tryCount);
			} else {
				return false;
			}
		}
		this.succ();
		return true;
	}

	private void succ() {
		String childrenPath = lockPath + "/" + flag;
		// The child holds "true" or "false"; afterRelease uses its existence to tell whether this
		// instance holds the lock.
		getDataStore().write(childrenPath, String.valueOf(isShareLock));
	}

	@Override
	protected void afterRelease() {
		if (log.isInfoEnabled()) {
			log.info(Thread.currentThread().getName() + " share lock close.");
		}
		String childrenPath = lockPath + "/" + flag;
		boolean isSuccessLock = getDataStore().existed(childrenPath);
		if (isSuccessLock) {
			getDataStore().delete(childrenPath);
		}
		// With two shared holders, the first release removes only its child; the one child left
		// keeps the record.
		if (getDataStore().existed(lockPath) && isSuccessLock) {
			List<String> children = getDataStore().getChildren(lockPath);
			if (children.isEmpty()) {
				// no holder is left, remove the lock node
				getDataStore().delete(lockPath);
			}
		}
	}

	protected boolean hasLocked(String path) {
		// Only checks whether the lock node exists, not who holds it.
		return getDataStore().existed(path);
	}

	@Override
	public void release() {
		super.release();
		afterRelease();
	}

    @Override
	public void forceRelease(String key) {
        if (key == null) {
            throw new IllegalArgumentException("key is null");
        }
        prepared();
        String lockObjKey = processSpecialString(key);
        String lockPath = getBasePath() + "/" + lockObjKey;
        if (hasLocked(lockPath)) {
        	getDataStore().deleteAll(lockPath);
        }
	}

	@Override
	public void setTimeout(long keeptime_s) {
		// Values of zero or less are ignored. The value reaches only records written later by
		// afterLocked; joining a shared lock keeps the stored keeptime.
		if (keeptime_s > 0) {
			this.keeptime = keeptime_s;
		}
	}

	@Override
	public boolean setTimeout(String key, long keeptime_s,boolean refreshLock) {
		if (key == null) {
			throw new IllegalArgumentException("key is null");
		}
		prepared();
		String lockObjKey = processSpecialString(key);
		String lockPath = getBasePath() + "/" + lockObjKey;
		if (hasLocked(lockPath)) {
			String data = getDataStore().read(lockPath);
			Map<String, String> mapData = JSON.parseObject(data, Map.class);
			mapData.put(DATA_KEEPTIME, String.valueOf(keeptime_s));
			if(refreshLock) {
				mapData.put(DATA_LOCKEDTIME, String.valueOf(System.currentTimeMillis()));
			}
			getDataStore().write(lockPath, JSON.toJSONString(mapData));
			return true;
		}
		return false;
	}

	@Override
	public boolean refreshLock(String key) {
		if (key == null) {
			throw new IllegalArgumentException("key is null");
		}
		prepared();
		String lockObjKey = processSpecialString(key);
		String lockPath = getBasePath() + "/" + lockObjKey;
		if (hasLocked(lockPath)) {
			String data = getDataStore().read(lockPath);
			Map<String, String> mapData = JSON.parseObject(data, Map.class);
			mapData.put(DATA_LOCKEDTIME, String.valueOf(System.currentTimeMillis()));
			getDataStore().write(lockPath, JSON.toJSONString(mapData));
			return true;
		}
		return false;
	}
}
