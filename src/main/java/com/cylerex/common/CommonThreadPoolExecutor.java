/*
 * Extends ThreadPoolExecutor and, while the static debug flag is on, wraps every executed command
 * in a WrapRunnable that records where it was queued. beforeExecute stores a start time and
 * afterExecute logs tasks that ran too long. Two concurrent maps are shared by these hooks: one
 * maps each running task to its start time, and the other maps each caller's command to its
 * wrapper so remove() can find what is really queued. Rejected tasks are discarded and logged, and
 * a rejected FutureTask is cancelled.
 */
package com.cylerex.common;

import android.os.SystemClock;

import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.Callable;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Future;
import java.util.concurrent.FutureTask;
import java.util.concurrent.RunnableFuture;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

public class CommonThreadPoolExecutor extends ThreadPoolExecutor {

    /**
     * Static, so setDebug switches tracking for every instance at once, including pools already
     * running.
     */
    private static boolean isDebug = false;
    private final String taskTag;

    public static void setDebug(boolean debug) {
        isDebug = debug;
    }

    /**
     * Chooses which slow-task thresholds afterExecute applies.
     */
    private final boolean longTask;
    /**
     * Holds the start time, in elapsedRealtime milliseconds, keyed by the exact object given to
     * beforeExecute, which is the wrapper in debug mode.
     */
    private Map<Runnable, Long> map;
    /**
     * Maps each caller's command to the WrapRunnable that was queued for it; executing the same
     * command twice keeps only the newer wrapper.
     */
    private Map<Runnable, WrapRunnable> runnableMap;

    public CommonThreadPoolExecutor(boolean longTask, int corePoolSize, int maximumPoolSize, long keepAliveTime, TimeUnit unit, BlockingQueue<Runnable> workQueue, ThreadFactory threadFactory) {
        super(corePoolSize, maximumPoolSize, keepAliveTime, unit, workQueue, threadFactory);
        this.longTask = longTask;
        taskTag = longTask ? "LongTaskExecutor" : "ShortTaskExecutor";
        // The tracking maps are created even with debug off, as setDebug(true) may come after the
        // pool is built; the debug branches below read them.
        map = new ConcurrentHashMap<>();
        runnableMap = new ConcurrentHashMap<>();
        // DiscardPolicy itself does nothing, so a rejected task is dropped without an exception
        // reaching the caller of execute; only this log records it.
        setRejectedExecutionHandler(new DiscardPolicy() {
            @Override
            public void rejectedExecution(Runnable r, ThreadPoolExecutor e) {
                super.rejectedExecution(r, e);
                LogUtil.e(taskTag, "rejectedExecution: Task " + r.toString() +
                        " rejected from " +
                        e.toString());
                // In debug mode the task arrives inside a WrapRunnable, and runnableMap is keyed by
                // the task itself. Tasks from submit() are a FutureTask; cancelling one makes its
                // get() throw CancellationException instead of blocking on a task that never runs.
                if (r instanceof WrapRunnable) {
                    r = ((WrapRunnable) r).runnable;
                }
                if (isDebug) {
                    map.remove(r);
                    runnableMap.remove(r);
                }
                if (r instanceof FutureTask) {
                    try {
                        FutureTask futureTask = (FutureTask) r;
                        // cancel(false) is enough because the task never started, so there is no
                        // thread to interrupt.
                        if (!futureTask.isCancelled() && !futureTask.isDone()) {
                            futureTask.cancel(false);
                        }
                    } catch (Throwable err) {
                        LogUtil.e(taskTag, "rejectedExecution: futureTask err " + err);
                    }
                }
            }
        });
    }

    @Override
    protected void afterExecute(Runnable r, Throwable t) {
        super.afterExecute(r, t);
        if (isDebug) {
            // afterExecute runs on the worker thread with the same object that beforeExecute
            // received, so the lookup matches the stored timestamp.
            Long time = map.get(r);
            if (null != time) {
                time = SystemClock.elapsedRealtime() - time;
                // Long tasks log an error above 20000 ms and short tasks above 5000 ms; anything
                // else above 3000 ms is logged at info. For example, a long task taking 4000 ms
                // logs info, and a short one taking 6000 ms logs an error.
                if (longTask && time > 20000) {
                    LogUtil.e(taskTag, "afterExecute r " + r + " ,t " + time);
                } else if (!longTask && time > 5 * 1000) {
                    LogUtil.e(taskTag, "afterExecute r " + r + " ,t " + time);
                } else if (time > 3 * 1000) {
                    LogUtil.i(taskTag, "afterExecute r " + r + " ,t " + time);
                }
            }
            // Removed even when no time was found, for example if debug was switched on mid-task.
            map.remove(r);
            // runnableMap is keyed by the original command; drop its entry only if it is this
            // wrapper.
            runnableMap.remove(r instanceof WrapRunnable ? ((WrapRunnable) r).runnable : r, r);
        }
    }

    @Override
    protected void beforeExecute(Thread t, Runnable r) {
        super.beforeExecute(t, r);
        if (isDebug) {
            map.put(r, SystemClock.elapsedRealtime());
        }
    }

    @Override
    public void shutdown() {
        // Clearing first means queued tasks still run after shutdown, but afterExecute then finds
        // no start time and logs nothing for them.
        if (isDebug) {
            map.clear();
            runnableMap.clear();
        }
        super.shutdown();
    }

    @Override
    public List<Runnable> shutdownNow() {
        if (isDebug) {
            map.clear();
            runnableMap.clear();
        }
        return super.shutdownNow();
    }

    @Override
    protected void terminated() {
        // Called once the pool has fully terminated.
        super.terminated();
        if (isDebug) {
            map.clear();
            runnableMap.clear();
        }
    }

    /**
     * These three overrides only delegate, so behaviour matches the base class.
     */
    @Override
    public <T> RunnableFuture<T> newTaskFor(Callable<T> callable) {
        return super.newTaskFor(callable);
    }

    @Override
    public <T> RunnableFuture<T> newTaskFor(Runnable runnable, T value) {
        return super.newTaskFor(runnable, value);
    }

    @Override
    public <T> List<Future<T>> invokeAll(Collection<? extends Callable<T>> tasks) throws InterruptedException {
        return super.invokeAll(tasks);
    }

    @Override
    public void execute(Runnable command) {
        if (isDebug) {
            WrapRunnable wrapRunnable = new WrapRunnable(command);
            // The entry is put before super.execute because a rejection runs the handler inside
            // that call, and the handler can only remove an entry that already exists.
            runnableMap.put(command, wrapRunnable);
            super.execute(wrapRunnable);
        } else {
            super.execute(command);
        }
    }

    @Override
    public boolean remove(Runnable r) {
        if (isDebug) {
            map.remove(r);
            WrapRunnable wrapRunnable = runnableMap.get(r);
            runnableMap.remove(r);
            return super.remove(wrapRunnable);
        }
        return super.remove(r);
    }
}
