package kd.bos.mutex.lock;

/**
 * Told by a write lock when an attempt ends and when the lock is given up.
 */
public interface LockListener {

	void lockAcquired(boolean isSuccess);

	void lockReleased();
}
