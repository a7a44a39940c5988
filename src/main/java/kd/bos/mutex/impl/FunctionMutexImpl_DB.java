package kd.bos.mutex.impl;

import kd.bos.mutex.LockType;
import kd.bos.mutex.lock.DataStoreAdapter;
import kd.bos.mutex.lock.LockListener;
import kd.bos.mutex.lock.WriteLockAdapter;

/**
 * Same function-lock logic, with both the lock and the data store on the database.
 */
public class FunctionMutexImpl_DB extends FunctionMutexImpl {
    @Override
    protected WriteLockAdapter createWriteLock(String dir, LockListener lockListener) {
        return WriteLockAdapter.createInstance(LockType.DB, dir, lockListener);
    }

    @Override
    protected DataStoreAdapter createDataStore() {
        return DataStoreAdapter.createInstance(LockType.DB);
    }
}
