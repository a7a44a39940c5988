package kd.bos.mutex.lock;

import com.alibaba.fastjson.JSON;

import java.util.Arrays;
import java.util.List;
import java.util.UUID;

import kd.bos.context.RequestContext;

import redis.clients.jedis.HostAndPort;
import redis.clients.jedis.RedisClient;
import redis.clients.jedis.params.SetParams;

/**
 * A short-lived Redis lock on accountId + "_" + lockObjKey at redis.address, taken with SET NX and
 * an expiry. A batch lock also stores its data list, which getBatchLockedData returns while the
 * lock is held.
 */
public class WriteLock_Redis implements AutoCloseable {

	private static final RedisClient redis = RedisClient
			.create(HostAndPort.from(System.getProperty("redis.address", "localhost:6379")));

	private static final String BATCH_SUFFIX = ":batch";

	private static final long LOCK_EXPIRE_S = 60;

	private static final long WAIT_MS = 5000;

	private static final long RETRY_MS = 10;

	/**
	 * Deletes the lock and its batch data only while the lock still holds the given token.
	 */
	private static final String RELEASE_SCRIPT = "if redis.call('get', KEYS[1]) == ARGV[1] then "
			+ "return redis.call('del', KEYS[1], KEYS[2]) else return 0 end";

	private final String key;

	private final List<String> batchData;

	private final LockListener lockListener;

	private final boolean isBatch;

	private final String token = UUID.randomUUID().toString();

	public WriteLock_Redis(String lockObjKey, List<String> batchData, LockListener lockListener, boolean isBatch) {
		this.key = RequestContext.get().getAccountId() + "_" + lockObjKey;
		this.batchData = batchData;
		this.lockListener = lockListener;
		this.isBatch = isBatch;
	}

	/**
	 * Takes the lock, waiting at most WAIT_MS while another holder has it, then tells the listener.
	 */
	public boolean write() throws InterruptedException {
		long deadline = System.currentTimeMillis() + WAIT_MS;
		boolean result = setIfAbsent();
		while (!result && System.currentTimeMillis() < deadline) {
			Thread.sleep(RETRY_MS);
			result = setIfAbsent();
		}
		if (result && isBatch) {
			redis.set(key + BATCH_SUFFIX, JSON.toJSONString(batchData), SetParams.setParams().ex(LOCK_EXPIRE_S));
		}
		lockListener.lockAcquired(result);
		return result;
	}

	private boolean setIfAbsent() {
		return "OK".equals(redis.set(key, token, SetParams.setParams().nx().ex(LOCK_EXPIRE_S)));
	}

	/**
	 * The data list of the batch lock on key, as a JSON array, or null when no batch holds it.
	 */
	public static String getBatchLockedData(String key) {
		return redis.get(key + BATCH_SUFFIX);
	}

	@Override
	public void close() {
		redis.eval(RELEASE_SCRIPT, Arrays.asList(key, key + BATCH_SUFFIX), Arrays.asList(token));
		lockListener.lockReleased();
	}
}
