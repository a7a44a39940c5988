package kd.bos.mutex.lock;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import kd.bos.exception.ErrorCode;
import kd.bos.exception.KDException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.mutex.impl.Mutex;

import org.apache.zookeeper.CreateMode;
import org.apache.zookeeper.KeeperException;
import org.apache.zookeeper.Watcher;
import org.apache.zookeeper.ZKUtil;
import org.apache.zookeeper.ZooDefs;
import org.apache.zookeeper.ZooKeeper;
import org.apache.zookeeper.data.Stat;

/**
 * Node access on ZooKeeper at zookeeper.address, over one connection that is opened on first use.
 */
public class ZkStore {

	private static final Log log = LogFactory.getLog(ZkStore.class);

	public static final String ZK_ADDRESS = System.getProperty("zookeeper.address", "localhost:2181");

	private static final int SESSION_TIMEOUT_MS = 30000;

	private static ZooKeeper zooKeeper;

	/**
	 * The shared connection, opened again when its session has ended. WriteLock creates its
	 * ephemeral sequential nodes through it.
	 */
	static synchronized ZooKeeper getZooKeeper() {
		if (zooKeeper == null || !zooKeeper.getState().isAlive()) {
			CountDownLatch connected = new CountDownLatch(1);
			try {
				ZooKeeper zk = new ZooKeeper(ZK_ADDRESS, SESSION_TIMEOUT_MS, event -> {
					if (event.getState() == Watcher.Event.KeeperState.SyncConnected) {
						connected.countDown();
					}
				});
				if (!connected.await(SESSION_TIMEOUT_MS, TimeUnit.MILLISECONDS)) {
					zk.close();
					throw new IllegalStateException("no connection to " + ZK_ADDRESS);
				}
				zooKeeper = zk;
			} catch (Exception e) {
				throw failed(e);
			}
		}
		return zooKeeper;
	}

	/**
	 * Creates the persistent path and its missing parents, with empty data; existing nodes are
	 * left as they are.
	 */
	static void ensurePath(String path) throws KeeperException, InterruptedException {
		ZooKeeper zk = getZooKeeper();
		if (path.isEmpty() || "/".equals(path) || zk.exists(path, false) != null) {
			return;
		}
		ensurePath(path.substring(0, path.lastIndexOf('/')));
		try {
			zk.create(path, new byte[0], ZooDefs.Ids.OPEN_ACL_UNSAFE, CreateMode.PERSISTENT);
		} catch (KeeperException.NodeExistsException e) {
			// made meanwhile by another client
		}
	}

	/**
	 * Sets the data of the node, creating it and its parents when missing. Returns 0 on success,
	 * else the ZooKeeper error code.
	 */
	public static int write(String path, String data) {
		byte[] bytes = data == null ? new byte[0] : data.getBytes(StandardCharsets.UTF_8);
		try {
			ensurePath(path);
			getZooKeeper().setData(path, bytes, -1);
			return 0;
		} catch (KeeperException e) {
			log.error("write " + path + " failed", e);
			return e.code().intValue();
		} catch (InterruptedException e) {
			throw failed(e);
		}
	}

	/**
	 * The node's data, or null when the node is absent.
	 */
	public static String read(String path, Stat stat) {
		try {
			byte[] bytes = getZooKeeper().getData(path, false, stat);
			return bytes == null ? null : new String(bytes, StandardCharsets.UTF_8);
		} catch (KeeperException.NoNodeException e) {
			return null;
		} catch (KeeperException | InterruptedException e) {
			throw failed(e);
		}
	}

	public static boolean existed(String path) {
		try {
			return getZooKeeper().exists(path, false) != null;
		} catch (KeeperException | InterruptedException e) {
			throw failed(e);
		}
	}

	/**
	 * Child names; empty when the node has none or is absent.
	 */
	public static List<String> getChildren(String path) {
		try {
			return getZooKeeper().getChildren(path, false);
		} catch (KeeperException.NoNodeException e) {
			return new ArrayList<>(0);
		} catch (KeeperException | InterruptedException e) {
			throw failed(e);
		}
	}

	/**
	 * Deletes the node; an absent node is no error.
	 */
	public static void delete(String path) {
		try {
			getZooKeeper().delete(path, -1);
		} catch (KeeperException.NoNodeException e) {
			// already gone
		} catch (KeeperException | InterruptedException e) {
			throw failed(e);
		}
	}

	/**
	 * Deletes the node with all its descendants.
	 */
	public static void deleteAll(String path) {
		try {
			ZKUtil.deleteRecursive(getZooKeeper(), path);
		} catch (KeeperException.NoNodeException e) {
			// already gone
		} catch (KeeperException | InterruptedException e) {
			throw failed(e);
		}
	}

	private static KDException failed(Exception e) {
		return new KDException(e, new ErrorCode(Mutex.CONNECT_ZOOKEEPER_FAILED, "%s"), e.getMessage());
	}
}
