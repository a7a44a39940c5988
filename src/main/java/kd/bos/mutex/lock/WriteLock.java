package kd.bos.mutex.lock;

import java.util.Collections;
import java.util.List;
import java.util.stream.Collectors;

import kd.bos.exception.BosErrorCode;
import kd.bos.exception.KDException;

import org.apache.zookeeper.CreateMode;
import org.apache.zookeeper.KeeperException;
import org.apache.zookeeper.ZooDefs;

/**
 * The ZooKeeper try-lock on dir: an ephemeral sequential child "x-..." holding the data owns the
 * lock when it is the lowest such child. Other children of dir do not count.
 */
public class WriteLock extends WriteLockAdapter {

	private static final String PREFIX = "x-";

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
				ownNode = ZkStore.getZooKeeper().create(dir + "/" + PREFIX, data, ZooDefs.Ids.OPEN_ACL_UNSAFE,
						CreateMode.EPHEMERAL_SEQUENTIAL);
			} catch (KeeperException | InterruptedException e) {
				throw new KDException(e, BosErrorCode.bOS, e.getMessage());
			}
			List<String> contenders = ZkStore.getChildren(dir).stream().filter(c -> c.startsWith(PREFIX))
					.collect(Collectors.toList());
			if (!ownNode.equals(dir + "/" + Collections.min(contenders))) {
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
