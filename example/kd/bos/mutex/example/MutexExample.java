/*
 * Runs each of the three lock kinds once against live backends and prints the boolean each call
 * returns: a lock is taken, asked for again by a second holder, then released. The data lock is
 * tied to the user and session in RequestContext, so the context is switched between calls. The
 * function and share locks use separate instances on the same key, and try-with-resources closes
 * every instance.
 */
package kd.bos.mutex.example;

import kd.bos.context.RequestContext;
import kd.bos.mutex.DataMutex;
import kd.bos.mutex.FunctionMutex;
import kd.bos.mutex.LockType;
import kd.bos.mutex.ShareLock;
import kd.bos.mutex.impl.MutexFactory;

/**
 * Takes and releases a data lock, a function lock and a share lock through MutexFactory.
 */
public class MutexExample {

	public static void main(String[] args) throws Exception {
		// The data lock is per user and session, so a context naming them is set before the first
		// require.
		RequestContext.set(new RequestContext("100", "t1", "1001", "web", "session-1"));
		try (DataMutex dataMutex = MutexFactory.createDataMutex()) {
			System.out.println("data lock by user 1001: " + dataMutex.require("9001", "default_netctrl", "bd_material", "modify"));
			// Switches to user 1002 in session 2, so a different user asks for the same object,
			// group and operation while 1001 still holds it.
			RequestContext.set(new RequestContext("100", "t1", "1002", "web", "session-2"));
			System.out.println("data lock by user 1002 while held: " + dataMutex.require("9001", "default_netctrl", "bd_material", "modify"));
			// Back to user 1001, the holder, before releasing.
			RequestContext.set(new RequestContext("100", "t1", "1001", "web", "session-1"));
			System.out.println("data lock released: " + dataMutex.release("9001", "bd_material", "modify"));
		}
		try (FunctionMutex functionMutex = MutexFactory.createFunctionMutex(LockType.ZK);
				FunctionMutex other = MutexFactory.createFunctionMutex(LockType.ZK)) {
			System.out.println("function lock: " + functionMutex.require("example-key"));
			System.out.println("function lock by another while held: " + other.require("example-key"));
			// Releasing the first holder lets the second instance ask again for the same key.
			functionMutex.release();
			System.out.println("function lock after release: " + other.require("example-key"));
		}
		try (ShareLock first = MutexFactory.createSharkLock(LockType.ZK);
				ShareLock second = MutexFactory.createSharkLock(LockType.ZK);
				ShareLock writer = MutexFactory.createSharkLock(LockType.ZK)) {
			System.out.println("shared lock: " + first.requireLock("example-share", true));
			System.out.println("second shared holder: " + second.requireLock("example-share", true));
			// An exclusive request is made while both shared holders remain; both release before
			// the exclusive request is tried again.
			System.out.println("exclusive lock while shared: " + writer.requireLock("example-share", false));
			first.release();
			second.release();
			System.out.println("exclusive lock after release: " + writer.requireLock("example-share", false));
			writer.release();
		}
	}
}
