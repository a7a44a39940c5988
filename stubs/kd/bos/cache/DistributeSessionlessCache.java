// Stand-in for the platform's distributed cache: Redis hashes and sets, keys prefixed by region.
package kd.bos.cache;

import java.util.List;
import java.util.Map;

import redis.clients.jedis.RedisClient;

/**
 * Each type is one Redis hash under region + ":", so put's timeout expires the whole hash, not
 * just the given keys.
 */
public class DistributeSessionlessCache {

	private final RedisClient redis;
	private final String prefix;

	DistributeSessionlessCache(RedisClient redis, String region) {
		this.redis = redis;
		this.prefix = region + ":";
	}

	public String get(String type, String key) {
		return redis.hget(prefix + type, key);
	}

	/**
	 * One value per key, in order, null where absent.
	 */
	public List<String> get(String type, String[] keys) {
		return redis.hmget(prefix + type, keys);
	}

	public Map<String, String> getAll(String type) {
		return redis.hgetAll(prefix + type);
	}

	public void put(String type, Map<String, String> values) {
		redis.hset(prefix + type, values);
	}

	public void put(String type, Map<String, String> values, int timeout_s) {
		put(type, values);
		redis.expire(prefix + type, timeout_s);
	}

	public void put(String type, String key, String value, int timeout_s) {
		redis.hset(prefix + type, key, value);
		redis.expire(prefix + type, timeout_s);
	}

	public void remove(String key) {
		redis.del(prefix + key);
	}

	public void remove(String type, String key) {
		redis.hdel(prefix + type, key);
	}

	public void remove(String type, String[] keys) {
		redis.hdel(prefix + type, keys);
	}

	public void addToSet(String key, String[] values, int timeout_s) {
		redis.sadd(prefix + key, values);
		redis.expire(prefix + key, timeout_s);
	}

	public String[] getSetValues(String key) {
		return redis.smembers(prefix + key).toArray(new String[0]);
	}

	public void removeSetValues(String key, String[] values) {
		redis.srem(prefix + key, values);
	}
}
