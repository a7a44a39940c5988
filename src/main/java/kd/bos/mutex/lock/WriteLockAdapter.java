package kd.bos.mutex.lock;

import kd.bos.mutex.LockType;

/**
 * A try-lock on the directory dir, on ZooKeeper or on the database. An adapter built with a null
 * dir and listener serves only to call ensurePathExists.
 */
public abstract class WriteLockAdapter {

	protected final String dir;

	protected final LockListener lockListener;

	protected byte[] data;

	protected WriteLockAdapter(String dir, LockListener lockListener) {
		this.dir = dir;
		this.lockListener = lockListener;
	}

	public static WriteLockAdapter createInstance(LockType lockType, String dir, LockListener lockListener) {
		if (lockType == LockType.DB) {
			return new WriteLock_DB(dir, lockListener);
		}
		return new WriteLock(dir, lockListener);
	}

	public abstract void ensurePathExists(String path);

	/**
	 * The ZooKeeper lock behind this adapter, or null when it has none.
	 */
	public abstract WriteLock getWriteLock();

	public void setData(byte[] data) {
		this.data = data;
	}

	/**
	 * Returns true when this adapter holds the lock after the call.
	 */
	public abstract boolean lock();

	/**
	 * Gives the lock up if this adapter holds it, then tells the listener.
	 */
	public abstract void unlock();

	public void close() {
		unlock();
	}

	/**
	 * Removes this adapter's own lock node without telling the listener.
	 */
	public abstract void deleteEmpNode();
}
