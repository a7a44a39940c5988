package kd.bos.mutex;

import java.io.Closeable;

/**
 * A lock that shared requests may hold together and an exclusive request holds alone.
 */
public interface ShareLock extends Closeable {

	boolean requireLock(String key, boolean shared);

	void release();

	void forceRelease(String key);

	void setTimeout(long keeptime_s);

	boolean setTimeout(String key, long keeptime_s, boolean refreshLock);

	boolean refreshLock(String key);
}
