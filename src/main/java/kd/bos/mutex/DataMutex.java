/*
 * Declares the data-lock contract: single and batch lock requests, lookups of who holds a lock,
 * and normal, forced, timeout and re-login releases. All of them are scoped by object id, entity
 * key, group and operation. Batch calls take one map per object and return a map of booleans. Each
 * intent method defaults to throwing UnsupportedOperationException, so only implementations that
 * override them support intents.
 */
package kd.bos.mutex;

import java.io.Closeable;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.mutex.impl.IntentLockInfo;
import kd.bos.mutex.impl.MutexBaseInfo;
import kd.bos.mutex.impl.MutexLockDataInfo;
import kd.bos.mutex.impl.MutexLockInfo;

/**
 * A lock on a business object for a user and session, per entity, network-control group and
 * operation.
 */
public interface DataMutex extends Closeable {

	boolean require(String dataObjId, String groupId, String entityKey, String operationKey);

	/**
	 * Same request with an explicit isStrict flag; the four-argument form leaves that choice to
	 * the implementation.
	 */
	boolean require(String dataObjId, String groupId, String entityKey, String operationKey, boolean isStrict);

	boolean require(MutexLockInfo mutexLockInfo);

	Map<String, String> getLockInfo();

	Map<String, String> getLockInfo(String dataObjId, String groupId, String entityKey);

	List<MutexLockDataInfo> getLockInfo(List<MutexBaseInfo> lockInfo);

	/**
	 * Unlike require, release takes no group id, so the implementation has to find the group
	 * itself.
	 */
	boolean release(String dataObjId, String entityKey, String operationKey);

	boolean forcerelease(String dataObjId, String entityKey, String operationKey);

	void releaseTimeoutLock();

	void refreshLocks();

	Map<String, Boolean> batchrequire(List<Map<String, Object>> data);

	Map<String, Boolean> batchRelease(List<Map<String, Object>> data);

	boolean releaseByReLogin();

	default IntentLockInfo requireIntent(String dataObjId, String entityKey, String timestamp, String intentKey) {
		throw new UnsupportedOperationException("requireIntent");
	}

	default boolean batchReleaseIntent(List<Map<String, Set<String>>> data) {
		throw new UnsupportedOperationException("batchReleaseIntent");
	}

	default boolean releaseIntent(String entityKey, String dataObjId) {
		throw new UnsupportedOperationException("releaseIntent");
	}

	default boolean releaseIntent(String entityKey, String dataObjId, String intentKey) {
		throw new UnsupportedOperationException("releaseIntent");
	}

	default boolean checkIntentExist(String entityKey, String dataObjId, String intentKey) {
		throw new UnsupportedOperationException("checkIntentExist");
	}
}
