package kd.bos.mutex.lock;

import java.util.UUID;

import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.exception.KDException;

/**
 * The database try-lock on dir: the row dir + "/lock" of t_mutex_lockstore, taken by an insert that
 * fails while the row exists, and holding a token of this lock's own.
 */
public class WriteLock_DB extends WriteLockAdapter {

	private final DataStore_DB store = new DataStore_DB();

	private final String lockNode;

	private String token;

	public WriteLock_DB(String dir, LockListener lockListener) {
		super(dir, lockListener);
		this.lockNode = dir + "/lock";
	}

	/**
	 * Rows need no parents, so there is nothing to make.
	 */
	@Override
	public void ensurePathExists(String path) {
	}

	@Override
	public WriteLock getWriteLock() {
		return null;
	}

	@Override
	public synchronized boolean lock() {
		if (token == null || !token.equals(store.read(lockNode))) {
			String newToken = UUID.randomUUID().toString();
			try {
				DB.execute(DBRoute.basedata,
						"insert into t_mutex_lockstore (FPath, FParentPath, FData) values (?, ?, ?)",
						new Object[]{lockNode, dir, newToken});
			} catch (KDException e) {
				// the row is held by another lock
				lockListener.lockAcquired(false);
				return false;
			}
			token = newToken;
		}
		lockListener.lockAcquired(true);
		return true;
	}

	@Override
	public synchronized void unlock() {
		if (token != null) {
			deleteEmpNode();
			lockListener.lockReleased();
		}
	}

	/**
	 * Deletes the lock row only while it still holds this lock's token.
	 */
	@Override
	public synchronized void deleteEmpNode() {
		if (token != null) {
			DB.execute(DBRoute.basedata, "delete from t_mutex_lockstore where FPath = ? and FData = ?",
					new Object[]{lockNode, token});
			token = null;
		}
	}
}
