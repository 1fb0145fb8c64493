/*
 * Runs background work either on one shared ThreadPool, whose core and maximum sizes are both 1
 * and whose queue has no capacity limit, or, for runWithTimeout, on threads created for each call.
 * runWithTimeout adds a watcher thread that waits for the work with a bounded timeout and then
 * wakes any threads waiting on a caller-supplied lock.
 */
package com.tds.tapdb.util;

import com.tds.tapdb.util.executor.ThreadPool;

import java.util.concurrent.Callable;
import java.util.concurrent.Future;
import java.util.concurrent.FutureTask;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

public final class ThreadHelper {

    private static final ThreadPool executor = new ThreadPool(1, 1, 0L, TimeUnit.SECONDS, new LinkedBlockingQueue());
    
    static {
        executor.allowsCoreThreadTimeOut();
    }

    public static <T> Future<T> submitWithTimeout(Callable<T> task, long timeout, TimeUnit timeUnit) {
        return executor.submitWithTimeout(task, timeout, timeUnit);
    }

    public static void execute(Runnable runnable) {
        // submit is used and the returned Future is not kept.
        executor.submit(runnable);
    }

    /**
     * Returns at once. A watcher thread waits up to timeoutInMillis (3000 when it is zero or less)
     * for the runnable on its own thread. It then calls notifyAll on notifyLock whether the
     * runnable finished, threw or timed out.
     */
    public static void runWithTimeout(final Runnable runnable, final Object notifyLock, final int timeoutInMillis) {
        if (runnable == null) {
            return;
        }
        new Thread(new Runnable() {
            @Override
            public void run() {
                // Exceptions are printed inside call, so task.get returns normally even when the
                // runnable throws.
                FutureTask<Object> task = new FutureTask<Object>(new Callable<Object>() {
                    @Override
                    public Object call() {
                        try {
                            runnable.run();
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                        return null;
                    }
                });
                new Thread(task).start();
                try {
                    // On timeout, cancel(true) interrupts the worker thread. The runnable keeps
                    // running unless it responds to the interrupt.
                    task.get(timeoutInMillis > 0 ? timeoutInMillis : 3000, TimeUnit.MILLISECONDS);
                } catch (Exception e) {
                    task.cancel(true);
                }

                // A null lock skips the wake-up, so the call acts as fire-and-forget.
                if (notifyLock != null) {
                    synchronized (notifyLock) {
                        notifyLock.notifyAll();
                    }
                }
            }
        }).start();
    }
}
