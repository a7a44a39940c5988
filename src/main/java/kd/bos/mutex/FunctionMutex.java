package kd.bos.mutex;

import java.io.Closeable;
import java.util.Map;

/**
 * A lock on a key; close releases every lock the instance holds.
 */
public interface FunctionMutex extends Closeable {

	boolean require(String lockObjKey);

	boolean batchRequire(String lockObjKey, String operationKey);

	Map<String, String> getLockInfo();

	void release();
}
