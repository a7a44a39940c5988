// Stand-in for the platform's instance registry: it knows only the running instance.
package kd.bos.dlock;

import kd.bos.instance.Instance;

public class DLock {

	public static boolean isInstanceAlive(String instanceId) {
		return Instance.getInstanceId().equals(instanceId);
	}
}
