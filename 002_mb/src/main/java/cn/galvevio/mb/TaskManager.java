/*
 * Runs submitted callables on a shared pool of twelve threads and hands each caller its Future.
 */
package cn.galvevio.mb;

import java.util.concurrent.Callable;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;

public class TaskManager {
	ExecutorService pool = Executors.newFixedThreadPool(12);

	public Future<Object> runTask(Callable<Object> callable) {
		return pool.submit(callable);
	}

}
