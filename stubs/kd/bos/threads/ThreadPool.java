// Stand-in for the platform's thread pool: runs each task with the request context it is given.
package kd.bos.threads;

import java.util.concurrent.ExecutorService;

import kd.bos.context.RequestContext;

public class ThreadPool {

	private final ExecutorService executor;

	ThreadPool(ExecutorService executor) {
		this.executor = executor;
	}

	public void execute(Runnable task, RequestContext rc) {
		executor.execute(() -> {
			RequestContext.set(rc);
			try {
				task.run();
			} finally {
				RequestContext.set(null);
			}
		});
	}
}
