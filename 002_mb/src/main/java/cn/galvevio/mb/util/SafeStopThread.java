/*
 * Thread base class that registers each instance under a priority level from its constructor;
 * off() stops the levels in ascending order. For each level it calls stopHandle on every thread,
 * waits until all of them have finished run, and then exits the JVM.
 */
package cn.galvevio.mb.util;

import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.concurrent.Semaphore;

public abstract class SafeStopThread extends Thread {

	// 信号量
	private Semaphore sem;

	/**
	 * 
	 * 按优先级划分启动和停止的注册类.
	 * 
	 * 示例:
	 * 
	 * 初始化缓存连接 -> 进行业务处理 -> 关闭队列连接 -> 关闭缓存连接
	 * 
	 */
	private static class SafeStopThreadManager {
		private static SafeStopThreadManager su = new SafeStopThreadManager();

		/**
		 * One semaphore per level, starting at zero; each thread releases one permit when its run
		 * ends.
		 */
		private static class LevelThreads {
			private Semaphore sem = new Semaphore(0);
			private Set<SafeStopThread> threads = new HashSet<SafeStopThread>();

			public synchronized void register(SafeStopThread thread) {
				threads.add(thread);
				thread.setSemaphore(sem);
			}

			/**
			 * acquire(threads.size()) blocks until every registered thread at this level has
			 * finished run, so each registered thread must have been started or this wait never
			 * ends.
			 */
			public synchronized void stop() {
				for (SafeStopThread thread : threads) {
					thread.stopHandle();
				}
				try {
					sem.acquire(threads.size());
				} catch (InterruptedException e) {
					e.printStackTrace();
				}
			}

		}

		/**
		 * TreeMap makes values() iterate in ascending key order, so lower levels stop before
		 * higher ones.
		 */
		private static Map<Integer, LevelThreads> map = new TreeMap<Integer, LevelThreads>();

		public static void register(SafeStopThread thread, int level) {
			synchronized (map) {
				LevelThreads threads = map.get(level);

				if (null == threads) {
					threads = new LevelThreads();
					map.put(level, threads);
				}

				threads.register(thread);
			}
		}

		public static void stop() {
			synchronized (map) {
				for (LevelThreads threads : map.values()) {
					threads.stop();
				}
			}
			// Reached only after every level has drained; exits with status 0.
			System.exit(0);
		}

	}

	/**
	 * 触发线程清理
	 */
	public static void off() {
		SafeStopThreadManager.stop();
	}

	private void setSemaphore(Semaphore sem) {
		this.sem = sem;
	}

	/**
	 * Registers at level 0.
	 */
	public SafeStopThread() {
		SafeStopThreadManager.register(this, 0);
	}

	public SafeStopThread(int pri) {
		SafeStopThreadManager.register(this, pri);
	}

	public SafeStopThread(String name, int pri) {
		super(name);
		SafeStopThreadManager.register(this, pri);
	}

	/**
	 * 回调安全关闭方法
	 */
	public abstract void stopHandle();

	/**
	 * 业务处理
	 */
	public abstract void walk();

	/**
	 * 封装后的 Thread.run
	 */
	@Override
	public final void run() {
		try {
			walk();
		} finally {
			// In finally so the permit is released even when walk throws; otherwise stop would
			// wait for ever.
			sem.release();
		}
	}

}
