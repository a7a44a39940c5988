package kd.bos.mutex.lock;

import java.util.Comparator;
import java.util.UUID;

import kd.bos.exception.BosErrorCode;
import kd.bos.exception.KDException;

import org.apache.zookeeper.CreateMode;
import org.apache.zookeeper.KeeperException;
import org.apache.zookeeper.ZooDefs;

/**
 * The ZooKeeper try-lock on dir: an ephemeral sequential child "x-<id>-<sequence>" holding the data
 * owns the lock when its sequence is the lowest of such children. Other children of dir do not
 * count. The id keeps the name its own when dir is cleared and made anew.
 */
public class WriteLock extends WriteLockAdapter {

	private static final String PREFIX = "x-";

	private static final int SEQUENCE_LENGTH = 10;

	private final String nodePrefix = PREFIX + UUID.randomUUID() + "-";

	private String ownNode;

	public WriteLock(String dir, LockListener lockListener) {
		super(dir, lockListener);
	}

	@Override
	public void ensurePathExists(String path) {
		try {
			ZkStore.ensurePath(path);
		} catch (KeeperException | InterruptedException e) {
			throw new KDException(e, BosErrorCode.bOS, e.getMessage());
		}
	}

	@Override
	public WriteLock getWriteLock() {
		return this;
	}

	@Override
	public synchronized boolean lock() {
		if (ownNode == null || !ZkStore.existed(ownNode)) {
			ensurePathExists(dir);
			try {
				ownNode = ZkStore.getZooKeeper().create(dir + "/" + nodePrefix, data, ZooDefs.Ids.OPEN_ACL_UNSAFE,
						CreateMode.EPHEMERAL_SEQUENTIAL);
			} catch (KeeperException | InterruptedException e) {
				throw new KDException(e, BosErrorCode.bOS, e.getMessage());
			}
			String lowest = ZkStore.getChildren(dir).stream().filter(c -> c.startsWith(PREFIX))
					.min(Comparator.comparing(c -> c.substring(c.length() - SEQUENCE_LENGTH))).orElse("");
			if (!ownNode.equals(dir + "/" + lowest)) {
				deleteEmpNode();
				lockListener.lockAcquired(false);
				return false;
			}
		}
		lockListener.lockAcquired(true);
		return true;
	}

	@Override
	public synchronized void unlock() {
		if (ownNode != null) {
			deleteEmpNode();
			lockListener.lockReleased();
		}
	}

	@Override
	public synchronized void deleteEmpNode() {
		if (ownNode != null) {
			ZkStore.delete(ownNode);
			ownNode = null;
		}
	}
}
