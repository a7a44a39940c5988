package kd.bos.mutex;

/**
 * Where a function or share lock is kept: ZooKeeper or the database.
 */
public enum LockType {
	ZK, DB
}
