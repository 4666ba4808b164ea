/*
 * Tests a thread pool that wraps each command it is given and keeps a map from each command to its
 * wrapper. The tests check four things: a rejected submit is cancelled, debug mode logs slow tasks
 * against per-pool time limits, remove takes out a queued command, and the stack-frame label the
 * wrapper uses. Each pool has one thread and a queue of one, so two blocking tasks are enough to
 * fill it. Debug mode is a static switch, and the fixture's shared latch is released after every
 * test.
 */
package com.cylerex.common;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import android.os.SystemClock;
import android.util.Log;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

import java.lang.reflect.Field;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CancellationException;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.Future;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

@RunWith(RobolectricTestRunner.class)
public class CommonThreadPoolExecutorTest {

    /**
     * Holds every blocking task until it is counted down. It is counted down in tearDown at the
     * latest, so pool threads never stay stuck between tests.
     */
    private final CountDownLatch release = new CountDownLatch(1);

    private final Runnable blocked = () -> {
        try {
            release.await();
        } catch (InterruptedException ignored) {
        }
    };

    @After
    public void debugOff() {
        // Releases the blocked tasks first, then resets the static debug flag so that later tests
        // start with it off.
        release.countDown();
        CommonThreadPoolExecutor.setDebug(false);
    }

    /** One thread and a queue of one. */
    private static CommonThreadPoolExecutor newPool(boolean longTask) {
        return new CommonThreadPoolExecutor(longTask, 1, 1, 60L, TimeUnit.SECONDS,
                new LinkedBlockingQueue<Runnable>(1), Thread::new);
    }

    /** The pool's private map from each command to its wrapper. */
    private static Map<?, ?> runnableMap(CommonThreadPoolExecutor pool) throws Exception {
        Field field = CommonThreadPoolExecutor.class.getDeclaredField("runnableMap");
        field.setAccessible(true);
        return (Map<?, ?>) field.get(pool);
    }

    /**
     * The first blocking task takes the only thread and the second fills the queue of one. The
     * third command is therefore rejected. The test expects a cancelled future rather than a
     * thrown exception, no map entry, and exactly one ERROR log line.
     */
    private void assertRejectedSubmitIsCancelled() throws Exception {
        CommonThreadPoolExecutor pool = newPool(false);
        pool.execute(blocked);
        pool.execute(blocked);
        Future<?> rejected = pool.submit(() -> { });
        try {
            rejected.get(2, TimeUnit.SECONDS);
            fail();
        } catch (CancellationException expected) {
        }
        assertFalse(runnableMap(pool).containsKey(rejected));
        List<String> logs = LogUtilTest.toolLogs();
        assertEquals(1, logs.size());
        assertTrue(logs.get(0).startsWith(Log.ERROR + " ShortTaskExecutor:rejectedExecution: Task "));
    }

    @Test
    public void rejectedSubmitIsDroppedAndCancelled() throws Exception {
        assertRejectedSubmitIsCancelled();
    }

    @Test
    public void rejectedSubmitIsDroppedAndCancelledInDebug() throws Exception {
        CommonThreadPoolExecutor.setDebug(true);
        assertRejectedSubmitIsCancelled();
    }

    /** Runs one task that takes ms on Robolectric's clock in a debug pool; returns its logs. */
    private static List<String> logsOfTaskTaking(boolean longTask, long ms) throws Exception {
        // This helper runs several times in one test, so the logs are cleared first to keep only
        // this run's lines.
        ShadowLog.clear();
        CommonThreadPoolExecutor pool = newPool(longTask);
        // Debug turned on after the pool is built still times its tasks.
        CommonThreadPoolExecutor.setDebug(true);
        pool.submit(() -> SystemClock.sleep(ms));
        // The one thread ends the first task's afterExecute before it runs the second.
        pool.submit(() -> { }).get(5, TimeUnit.SECONDS);
        pool.shutdown();
        return LogUtilTest.toolLogs();
    }

    @Test
    public void debugLogsSlowTasksByThreshold() throws Exception {
        // The limits are pinned at their edges. A short task logs nothing at 3000 ms, INFO at 3001
        // and ERROR at 5001. A long task logs INFO at 20000 and ERROR at 20001.
        List<String> logs = logsOfTaskTaking(false, 5001);
        assertEquals(1, logs.size());
        // The wrapper names the submitter: the frame that called submit().
        assertTrue(logs.get(0), logs.get(0).matches(Log.ERROR + " ShortTaskExecutor:afterExecute r "
                + ".*WrapRunnable@\\w+:\\[CommonThreadPoolExecutorTest.java \\| \\d+ \\| "
                + "logsOfTaskTaking\\] ,t 5001"));
        assertTrue(logsOfTaskTaking(false, 3001).get(0).startsWith(Log.INFO + " ShortTaskExecutor:"));
        assertEquals(List.of(), logsOfTaskTaking(false, 3000));
        assertTrue(logsOfTaskTaking(true, 20000).get(0).startsWith(Log.INFO + " LongTaskExecutor:"));
        assertTrue(logsOfTaskTaking(true, 20001).get(0).startsWith(Log.ERROR + " LongTaskExecutor:"));
    }

    @Test
    public void debugRemoveTakesQueuedWrapperOut() throws Exception {
        CommonThreadPoolExecutor.setDebug(true);
        CommonThreadPoolExecutor pool = newPool(false);
        // A one-element array lets the lambda record that it ran.
        boolean[] ran = {false};
        Runnable removed = () -> ran[0] = true;
        pool.execute(blocked);
        pool.execute(removed);
        // The command is passed to remove as the caller gave it, not as the wrapper, and the test
        // expects true.
        assertTrue(pool.remove(removed));
        release.countDown();
        // With a single thread, this task can only finish after the blocking task has finished.
        pool.submit(() -> { }).get(5, TimeUnit.SECONDS);
        assertFalse(ran[0]);
        // A finished task leaves no entry behind.
        assertFalse(runnableMap(pool).containsKey(blocked));
    }

    @Test
    public void traceParentByIndexNamesFrame() {
        String trace = WrapRunnable.traceParentByIndex(1);
        // The frame being named is the call one line above, which is why one is subtracted from
        // this line's number.
        int line = new Throwable().getStackTrace()[0].getLineNumber() - 1;
        assertEquals("[CommonThreadPoolExecutorTest.java | " + line + " | traceParentByIndexNamesFrame]", trace);
        // For a depth past the end of the stack, the test expects a fixed fallback string instead
        // of an exception.
        assertEquals("ERP-", WrapRunnable.traceParentByIndex(10000));
    }
}
