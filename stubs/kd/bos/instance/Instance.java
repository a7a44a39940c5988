// Stand-in for the platform's instance identity: one id for this running JVM.
package kd.bos.instance;

import java.util.UUID;

public class Instance {

	private static final String instanceId = UUID.randomUUID().toString();

	public static String getInstanceId() {
		return instanceId;
	}
}
