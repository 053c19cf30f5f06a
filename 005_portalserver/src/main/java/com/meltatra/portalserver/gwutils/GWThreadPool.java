package com.meltatra.portalserver.gwutils;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * GWThreadPool -- the gateway's worker threads. The pool grows as needed,
 * so a pooled task that hands another task to the pool never waits for it.
 */
public class GWThreadPool {

    private static ExecutorService pool = null;

    public static void init() {
	// Idle threads are reused and new threads are made without limit, so a task is never queued
	// behind another.
	pool = Executors.newCachedThreadPool();
    }

    /**
     * Calling this before init throws NullPointerException.
     */
    public static void run(Runnable task) throws InterruptedException {
	pool.execute(task);
    }
}
