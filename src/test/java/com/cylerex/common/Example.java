/*
 * Runs the library's background, delayed and main-thread helpers in sequence and prints each
 * result with its thread's name. First, three short tasks and one long task share a latch. Next, a
 * delayed task runs while a second delayed task is cancelled. Last, a background result is handed
 * back to the main thread. Timed waits use Robolectric's clock.
 */
package com.cylerex.common;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.os.SystemClock;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

/**
 * The README's example: uses the library as an app would, with Robolectric as its Android host.
 * Not a test: it prints what happened and asserts nothing. Run with -Dtest=Example.
 */
@RunWith(RobolectricTestRunner.class)
public class Example {

    private static void print(String what) {
        System.out.println(what + " [" + Thread.currentThread().getName() + "]");
    }

    @Test
    public void run() throws InterruptedException {
        // The count of four covers the three short tasks plus the long one.
        CountDownLatch background = new CountDownLatch(4);
        for (int i = 1; i <= 3; i++) {
            final int n = i;
            ThreadUtil.runShortTaskOnBackground(() -> {
                print("short task " + n + ": " + n + " squared is " + n * n);
                background.countDown();
            });
        }
        ThreadUtil.runLongTaskOnBackground(() -> {
            long sum = 0;
            for (int i = 1; i <= 1000000; i++) {
                sum += i;
            }
            print("long task: sum of 1..1000000 is " + sum);
            background.countDown();
        });
        // The result of the timed wait is ignored, so a slow task only delays the run and never
        // fails it.
        background.await(10, TimeUnit.SECONDS);

        CountDownLatch delayed = new CountDownLatch(1);
        // This reads Robolectric's clock, so the printed delay reflects the SystemClock.sleep
        // calls below rather than wall time.
        long start = SystemClock.uptimeMillis();
        ThreadUtil.runShortTaskOnBackgroundDelay(() -> {
            print("delayed task ran after " + (SystemClock.uptimeMillis() - start) + " ms");
            delayed.countDown();
        }, 500);
        Runnable cancelled = () -> print("cancelled task ran");
        ThreadUtil.runShortTaskOnBackgroundDelay(cancelled, 1000);
        ThreadUtil.removeDelayTask(cancelled);
        print("second delayed task (1000 ms) cancelled before its time");
        SystemClock.sleep(500);
        delayed.await(10, TimeUnit.SECONDS);
        // This moves the clock past the removed task's 1000 ms deadline, so it would print at this
        // point if removal had not worked.
        SystemClock.sleep(1000);

        CountDownLatch posted = new CountDownLatch(1);
        ThreadUtil.runShortTaskOnBackground(() -> {
            int result = 6 * 7;
            print("background result computed: " + result);
            // The task is posted from a pool thread, so it waits in the main looper's queue until
            // idle() runs it.
            ThreadUtil.runOnMainThread(() -> print("result " + result + " handed back on the main thread"));
            posted.countDown();
        });
        posted.await(10, TimeUnit.SECONDS);
        // The host's part: Robolectric's main looper runs what was posted to it when told to.
        shadowOf(Looper.getMainLooper()).idle();
    }
}
