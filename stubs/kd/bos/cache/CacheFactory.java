// Stand-in for the platform's cache factory: hands out Redis-backed caches at redis.address.
package kd.bos.cache;

import redis.clients.jedis.HostAndPort;
import redis.clients.jedis.RedisClient;

/**
 * All caches share one Redis client made on first call; policy is ignored.
 */
public class CacheFactory {

	private static final CacheFactory common = new CacheFactory();

	private RedisClient redis;

	public static CacheFactory getCommonCacheFactory() {
		return common;
	}

	public synchronized DistributeSessionlessCache getDistributeSessionlessCache(String region,
			DistributeCacheHAPolicy policy) {
		if (redis == null) {
			redis = RedisClient.create(HostAndPort.from(System.getProperty("redis.address", "localhost:6379")));
		}
		return new DistributeSessionlessCache(redis, region);
	}
}
