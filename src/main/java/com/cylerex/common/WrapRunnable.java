/*
 * Delegates to a wrapped Runnable. At construction it captures a string naming a caller's stack
 * frame and appends it to toString, so executor logs show where each task was queued.
 */
package com.cylerex.common;

import androidx.annotation.NonNull;

public class WrapRunnable implements Runnable {

    /**
     * Package-private so the executor can unwrap it.
     */
    Runnable runnable;
    private String start;

    public WrapRunnable(Runnable runnable) {
        this.runnable = runnable;
        // Frame 0 is traceParentByIndex, 1 this constructor, 2 the executor's execute, 3 its
        // caller, so frame 4 is the caller one level above that.
        start = traceParentByIndex(4);
    }


    @Override
    public void run() {
        if (runnable != null) {
            runnable.run();
        }
    }

    @NonNull
    @Override
    public String toString() {
        return super.toString() + ":" + start;
    }

    public static String traceParentByIndex(int index) {
        try {
            // A shallower stack throws ArrayIndexOutOfBoundsException, which is caught and
            // replaced by a fixed fallback string.
            StackTraceElement traceElement = new Exception().getStackTrace()[index];
            return "[" + traceElement.getFileName() + " | " + traceElement.getLineNumber() + " | " + traceElement.getMethodName() + "]";
        } catch (Exception e) {
            return "ERP-";
        }

    }
}
