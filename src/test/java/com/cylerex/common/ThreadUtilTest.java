/*
 * Checks where each helper in the threading utility runs its work by having tasks record their
 * thread's name in a queue. Short and long tasks go to pools with different thread-name prefixes.
 * Delayed tasks run on a shared handler thread unless the delay is zero. Main-thread tasks run at
 * once when the caller is the main thread; otherwise they are queued on the looper.
 */
package com.cylerex.common;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.os.SystemClock;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.time.Duration;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.TimeUnit;

@RunWith(RobolectricTestRunner.class)
public class ThreadUtilTest {

    /**
     * recordThread uses add, which throws if more than four names ever pile up unread.
     */
    private final BlockingQueue<String> ranOn = new ArrayBlockingQueue<>(4);

    private final Runnable recordThread = () -> ranOn.add(Thread.currentThread().getName());

    private String awaitThread() throws InterruptedException {
        return ranOn.poll(5, TimeUnit.SECONDS);
    }

    @Test
    public void shortTasksRunOnShortPoolAndSwallowErrors() throws Exception {
        ThreadUtil.runShortTaskOnBackground(recordThread);
        assertTrue(awaitThread().startsWith("shortTask #"));
        // A null command is passed on purpose. The short path is expected to absorb it without
        // throwing, while the long path below throws.
        ThreadUtil.runShortTaskOnBackground(null);
    }

    @Test
    public void longTasksRunOnLongPoolAndThrowErrors() throws Exception {
        ThreadUtil.runLongTaskOnBackground(recordThread);
        assertTrue(awaitThread().startsWith("LongTask #"));
        try {
            ThreadUtil.runLongTaskOnBackground(null);
            fail();
        } catch (NullPointerException expected) {
        }
    }

    @Test
    public void delayedTasksRunOnHandlerThreadAfterDelayUnlessRemoved() throws Exception {
        boolean[] removedRan = {false};
        Runnable removed = () -> removedRan[0] = true;
        // Queued ahead of the kept task at the same time, so it would run before it.
        ThreadUtil.runShortTaskOnBackgroundDelay(removed, 1000);
        ThreadUtil.runShortTaskOnBackgroundDelay(recordThread, 1000);
        ThreadUtil.removeDelayTask(removed);
        // Robolectric's clock now stands at 999 ms, so a real 200 ms poll should find nothing.
        SystemClock.sleep(999);
        assertEquals(null, ranOn.poll(200, TimeUnit.MILLISECONDS));
        // The last millisecond reaches the 1000 ms deadline, so only the kept task runs.
        SystemClock.sleep(1);
        assertEquals("GlobalSingletonHandlerThread", awaitThread());
        assertFalse(removedRan[0]);

        // A zero delay is expected to skip the handler thread and run on the short pool.
        ThreadUtil.runShortTaskOnBackgroundDelay(recordThread, 0);
        assertTrue(awaitThread().startsWith("shortTask #"));
    }

    @Test
    public void runOnMainThread() throws Exception {
        Looper main = Looper.getMainLooper();
        ThreadUtil.runOnMainThread(recordThread);
        // The test thread is the main looper's thread, so the task ran synchronously and no wait
        // is needed.
        assertEquals(main.getThread().getName(), ranOn.poll());

        Thread other = new Thread(() -> ThreadUtil.runOnMainThread(recordThread));
        other.start();
        other.join();
        // When posting from another thread, nothing runs until the main looper is idled.
        assertEquals(null, ranOn.poll());
        shadowOf(main).idle();
        assertEquals(main.getThread().getName(), ranOn.poll());

        ThreadUtil.runOnMainThread(recordThread, 1000);
        // The delay is checked at its edge: nothing runs at 999 ms and the task runs at 1000 ms.
        shadowOf(main).idleFor(Duration.ofMillis(999));
        assertEquals(null, ranOn.poll());
        shadowOf(main).idleFor(Duration.ofMillis(1));
        assertEquals(main.getThread().getName(), ranOn.poll());
    }
}
