// Stand-in for the platform's resource manager: gives back the default text that the caller passes.
package kd.bos.dataentity.resource;

public class ResManager {

	public static String loadKDString(String text, String resId, String module, Object... args) {
		return text;
	}
}
