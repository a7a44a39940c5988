// Stand-in for the platform's ZooKeeper factory: the root path that a connect string names.
package kd.bos.zk;

public class ZKFactory {

	/**
	 * The chroot of the address with a trailing "/", e.g. "/kd/" for "host:2181/kd"; else "/".
	 */
	public static String getZkRootPath(String address) {
		int slash = address.indexOf('/');
		if (slash < 0 || slash == address.length() - 1) {
			return "/";
		}
		String root = address.substring(slash);
		return root.endsWith("/") ? root : root + "/";
	}
}
