// Stand-in for the platform's cache high-availability policy; the Redis stand-in keeps one copy.
package kd.bos.cache;

public class DistributeCacheHAPolicy {

	private final boolean ha;
	private final boolean failover;

	public DistributeCacheHAPolicy(boolean ha, boolean failover) {
		this.ha = ha;
		this.failover = failover;
	}
}
