package kd.bos.mutex;

import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.HashMap;
import java.util.Map;
import java.util.function.BooleanSupplier;

import kd.bos.context.RequestContext;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;

import org.apache.zookeeper.server.ServerCnxnFactory;
import org.apache.zookeeper.server.ZooKeeperServer;

/**
 * Starts one in-process ZooKeeper server on a free port before any lock class loads, and gives
 * each run an account of its own on the shared Redis.
 */
public abstract class MutexTestSupport {

	protected static final String ACCOUNT = "test" + System.currentTimeMillis();

	static {
		try {
			File dir = Files.createTempDirectory("zk").toFile();
			ServerCnxnFactory factory = ServerCnxnFactory.createFactory(new InetSocketAddress("127.0.0.1", 0), 100);
			factory.startup(new ZooKeeperServer(dir, dir, 2000));
			System.setProperty("zookeeper.address", "127.0.0.1:" + factory.getLocalPort());
		} catch (Exception e) {
			throw new ExceptionInInitializerError(e);
		}
	}

	protected static void login(String userId, String client, String session) {
		RequestContext.set(new RequestContext(ACCOUNT, "tenant", userId, client, session));
	}

	/**
	 * One entry of a batch data-lock call.
	 */
	protected static Map<String, Object> item(String id, String entity, String group, String op) {
		Map<String, Object> item = new HashMap<>();
		item.put("dataObjId", id);
		item.put("entityKey", entity);
		item.put("groupId", group);
		item.put("operationKey", op);
		return item;
	}

	protected static long count(String sql, Object... params) {
		return DB.query(DBRoute.basedata, sql, params, rs -> rs.next() ? rs.getLong(1) : 0L);
	}

	/**
	 * Waits up to five seconds for work done on another thread.
	 */
	protected static void await(BooleanSupplier condition) throws InterruptedException {
		for (int i = 0; i < 100 && !condition.getAsBoolean(); i++) {
			Thread.sleep(50);
		}
		assertTrue(condition.getAsBoolean());
	}
}
