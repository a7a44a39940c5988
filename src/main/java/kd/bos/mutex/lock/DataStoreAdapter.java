package kd.bos.mutex.lock;

import java.util.List;

import kd.bos.mutex.LockType;

/**
 * Lock information kept as text at slash-separated paths, on ZooKeeper or on the database.
 */
public abstract class DataStoreAdapter {

	public static DataStoreAdapter createInstance(LockType lockType) {
		if (lockType == LockType.DB) {
			return new DataStore_DB();
		}
		return new DataStore_ZK();
	}

	/**
	 * The data at path, or null when the path is absent.
	 */
	public abstract String read(String path);

	/**
	 * Creates the path or replaces its data.
	 */
	public abstract void write(String path, String data);

	public abstract void delete(String path);

	/**
	 * Deletes the path with all its descendants.
	 */
	public abstract void deleteAll(String path);

	public abstract boolean existed(String path);

	/**
	 * Names of the children of path; empty when there are none.
	 */
	public abstract List<String> getChildren(String path);
}
