/*
 * Static creators for the lock implementations. A data mutex comes from the Redis-backed class.
 * LockType.DB selects the DB-backed function mutex or share lock, and any other value selects the
 * default one.
 */
package kd.bos.mutex.impl;

import kd.bos.mutex.DataMutex;
import kd.bos.mutex.FunctionMutex;
import kd.bos.mutex.LockType;
import kd.bos.mutex.ShareLock;

public class MutexFactory {
	
	public static DataMutex createDataMutex() {
		return new DataMutexImpl_Redis();
	}

	@Deprecated
	public static FunctionMutex createFunctionMutex() {
		return new FunctionMutexImpl();
	}
	
	public static FunctionMutex createFunctionMutex(LockType lockType) {
		FunctionMutex functionMutex = null;
		// A null lockType throws NullPointerException at the switch, as it does in
		// createSharkLock.
		switch (lockType) {
		case DB:
			functionMutex = new FunctionMutexImpl_DB();
			break;
		default:
			functionMutex = new FunctionMutexImpl();
			break;
		}
		return functionMutex;
	}
	
	public static ShareLock createSharkLock(LockType lockType) {
		ShareLock shareLock = null;
		switch (lockType) {
		case DB:
			shareLock = new ShareLockImpl_DB();
			break;
		default:
			shareLock = new ShareLockImpl();
			break;
		}
		return shareLock;
	}
	
}
