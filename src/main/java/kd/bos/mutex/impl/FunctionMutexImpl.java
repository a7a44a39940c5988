package kd.bos.mutex.impl;

import kd.bos.mutex.FunctionMutex;

/**
 * The function lock on ZooKeeper: Mutex already is the function lock (its lock type is "funs").
 */
public class FunctionMutexImpl extends Mutex implements FunctionMutex {
}
