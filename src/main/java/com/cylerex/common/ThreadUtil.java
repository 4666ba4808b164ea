/*
 * Gives app-wide access to thread resources: two lazily created CommonThreadPoolExecutor
 * singletons for short and long background work, a Handler on the main looper, and a lazily
 * started HandlerThread. The getters are synchronized on the class, so each singleton is built
 * once. Immediate short work goes to the pool. Delayed short work waits on the handler thread and
 * then runs on that thread, not in the pool. removeDelayTask only touches the handler thread if it
 * already exists, so it never starts one.
 */
package com.cylerex.common;

import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.os.MessageQueue;

import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

public class ThreadUtil {

    private static final int CPU_COUNT = Runtime.getRuntime().availableProcessors();
    /**
     * Clamps CPU count minus one into the range 2 to 4; 8 CPUs give 4 and 2 CPUs give 2.
     * MAXIMUM_POOL_SIZE for 8 CPUs is 17.
     */
    private static final int CORE_POOL_SIZE = Math.max(2, Math.min(CPU_COUNT - 1, 4));
    private static final int MAXIMUM_POOL_SIZE = CPU_COUNT * 2 + 1;
    /**
     * ThreadPoolExecutor adds threads beyond core only once the queue is full. So 128 tasks wait
     * before extra threads start, and when both the queue and the maximum thread count are full,
     * new tasks are discarded by the rejection handler.
     */
    public static final int MAXIMUM_BLOCK_QUEUE_SIZE = 128;
    private static final Looper sMainLooper = Looper.getMainLooper();
    private static final Handler sHandler = new Handler(sMainLooper);
    private static Handler sWorkThreadHandler;
    private static HandlerThread sSingletonHandlerThread;
    private static ThreadPoolExecutor sExecutorPool;
    private static ThreadPoolExecutor sShortTaskPool;

    /**
     * The counter is atomic because pool threads can be created concurrently; each factory numbers
     * its threads from 1.
     */
    private static final ThreadFactory sThreadFactory = new ThreadFactory() {
        private final AtomicInteger mCount = new AtomicInteger(1);

        public Thread newThread(Runnable r) {
            return new Thread(r, "shortTask #" + mCount.getAndIncrement());
        }
    };

    private static final ThreadFactory sLongTaskThreadFactory = new ThreadFactory() {
        private final AtomicInteger mCount = new AtomicInteger(1);

        public Thread newThread(Runnable r) {
            return new Thread(r, "LongTask #" + mCount.getAndIncrement());
        }
    };

    /**
     * The lock is ThreadUtil.class, so concurrent first calls still create a single pool; threads
     * beyond core exit after 60 idle seconds.
     */
    public synchronized static ThreadPoolExecutor obtainShortTaskExecutor() {
        if (sShortTaskPool == null) {
            sShortTaskPool = new CommonThreadPoolExecutor(false, CORE_POOL_SIZE, MAXIMUM_POOL_SIZE,
                    60L, TimeUnit.SECONDS, new LinkedBlockingQueue<Runnable>(MAXIMUM_BLOCK_QUEUE_SIZE),
                    sThreadFactory);
        }

        return sShortTaskPool;
    }

    public synchronized static ThreadPoolExecutor obtainLongTaskExecutor() {
        if (sExecutorPool == null) {
            sExecutorPool = new CommonThreadPoolExecutor(true, CORE_POOL_SIZE, MAXIMUM_POOL_SIZE,
                    60L, TimeUnit.SECONDS, new LinkedBlockingQueue<Runnable>(MAXIMUM_BLOCK_QUEUE_SIZE),
                    sLongTaskThreadFactory);
        }

        return sExecutorPool;
    }

    private synchronized static HandlerThread getSingletonHandlerThread() {
        if (sSingletonHandlerThread == null) {
            sSingletonHandlerThread = new HandlerThread("GlobalSingletonHandlerThread");
            // The thread must be started before getLooper, which blocks until the thread's looper
            // exists.
            sSingletonHandlerThread.start();
        }
        return sSingletonHandlerThread;
    }

    private synchronized static Handler getWorkThreadHandler() {
        if (sWorkThreadHandler == null) {
            sWorkThreadHandler = new Handler(getSingletonHandlerThread().getLooper());
        }
        return sWorkThreadHandler;
    }

    /**
     * Lets removal check for the thread without creating it as a side effect.
     */
    private synchronized static boolean hasSingletonHandlerThread() {
        return sSingletonHandlerThread != null;
    }

    public static void runOnMainThread(Runnable command, long delayed) {
        // Always posts, even from the main thread; the delay is in milliseconds.
        sHandler.postDelayed(command, delayed);
    }

    public static void runOnMainThread(Runnable command) {
        // Already on the main thread it runs at once, ahead of anything posted earlier, rather
        // than being queued.
        if (Thread.currentThread() == sMainLooper.getThread()) {
            command.run();
        } else {
            sHandler.post(command);
        }
    }

    public static void runShortTaskOnBackground(Runnable command) {
        // Any Throwable from submission is swallowed, so the caller never learns that the task was
        // not queued.
        try {
            obtainShortTaskExecutor().execute(command);
        } catch (Throwable e) {
        }
    }

    public static void runShortTaskOnBackgroundDelay(Runnable command, long delay) {
        if (delay <= 0) {
            runShortTaskOnBackground(command);
        } else {
            // All delayed tasks share one handler thread, so they run one at a time in posting
            // order and a slow one delays the rest.
            getWorkThreadHandler().postDelayed(command, delay);
        }
    }

    public static void runLongTaskOnBackground(Runnable comand) {
        // Unlike the short-task path, exceptions from submission reach the caller here.
        obtainLongTaskExecutor().execute(comand);
    }

    public static void removeDelayTask(Runnable command) {
        if (command == null)
            return;
        if (hasSingletonHandlerThread()) {
            // Only affects tasks still waiting on the handler thread; tasks posted with a delay of
            // zero or less went to the pool and are not removed.
            getWorkThreadHandler().removeCallbacks(command);
        }
    }

    private static void removeRunnable(Runnable launchContinuation) {
        // Cancels a pending post to the main-thread handler.
        sHandler.removeCallbacks(launchContinuation);
    }

    private static void removeBackLong(Runnable r) {
        try {
            // Removal succeeds only for tasks still queued in the pool, not ones already running.
            obtainLongTaskExecutor().remove(r);
        } catch (Throwable e) {
        }
    }


    private static void removeBackShort(Runnable r) {
        try {
            obtainShortTaskExecutor().remove(r);
        } catch (Throwable e) {
        }
    }

    /**
     * 当主线程空闲时再执行该 Runnable
     */

    private static void addIdleRunnable(final Runnable runnable) {
        if (runnable == null)
            return;
        // Posting to the main thread makes Looper.myQueue() below return the main queue, wherever
        // this method is called from.
        runOnMainThread(new Runnable() {
            @Override
            public void run() {
                Looper.myQueue().addIdleHandler(new MessageQueue.IdleHandler() {
                    public boolean queueIdle() {
                        runnable.run();
                        // Returning false unregisters the idle handler, so the runnable runs once.
                        return false;
                    }
                });
            }
        });
    }

    /**
     * 延迟 delay 毫秒后，在主线程空闲时执行该 Runnable
     */
    private static void addIdleRunnable(final Runnable runnable, long delay) {
        if (runnable == null)
            return;
        // The delay passes before the idle handler is registered, so the total wait is the delay
        // plus the time until the main queue next goes idle.
        runOnMainThread(new Runnable() {
            @Override
            public void run() {
                Looper.myQueue().addIdleHandler(new MessageQueue.IdleHandler() {
                    public boolean queueIdle() {
                        runnable.run();
                        return false;
                    }
                });
            }
        }, delay);
    }

}
