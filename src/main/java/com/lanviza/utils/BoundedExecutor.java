/*
 * Wraps a ThreadPoolExecutor whose core and maximum sizes are both bound; with the unbounded
 * LinkedBlockingQueue, extra tasks wait in the queue instead of starting threads.
 */
package com.lanviza.utils;

import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

/**
 * Runs at most {@code bound} tasks at a time, in the order they were given. execute never blocks
 * the caller: tasks wait in an unbounded queue. Idle threads end after a minute.
 */
public class BoundedExecutor {
    private final ThreadPoolExecutor executor;

    public BoundedExecutor(int bound) {
        executor = new ThreadPoolExecutor(bound, bound, 60, TimeUnit.SECONDS, new LinkedBlockingQueue<Runnable>());
        // Lets even core threads end after 60 s idle, so an unused executor holds no threads.
        executor.allowCoreThreadTimeOut(true);
    }

    public void execute(Runnable task) {
        executor.execute(task);
    }

    /**
     * Drops the tasks still waiting; a running one finishes.
     */
    public void clear() {
        // Clears the pool's queue directly; a task already taken by a thread is not affected.
        executor.getQueue().clear();
    }
}
