/*
 * Checks that every level is logged under the single tag "tool" with the caller's tag as a prefix.
 * Debug lines are expected to appear only when forcing is on.
 */
package com.cylerex.common;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.util.Log;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class LogUtilTest {

    @After
    public void stopForcing() {
        // Forcing is static state, so it is reset after each test.
        LogUtil.setForceLoging(false);
    }

    /** Lines logged under the "tool" tag, each as its priority and message. */
    static List<String> toolLogs() {
        List<String> lines = new ArrayList<>();
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("tool")) {
            lines.add(item.type + " " + item.msg);
        }
        return lines;
    }

    @Test
    public void logsUnderToolTagWithCallerTagPrefix() {
        LogUtil.i("A", "info");
        LogUtil.w("B", "warn");
        LogUtil.e("C", "error");
        Exception error = new Exception();
        // With the throwable overload, the message is logged without a tag prefix and the
        // exception is attached to the log item.
        LogUtil.e("failed", error);
        assertEquals(List.of(Log.INFO + " A:info", Log.WARN + " B:warn", Log.ERROR + " C:error",
                Log.ERROR + " failed"), toolLogs());
        assertSame(error, ShadowLog.getLogsForTag("tool").get(3).throwable);
    }

    @Test
    public void debugLogsOnlyWhenForced() {
        // By default, debug output is dropped.
        LogUtil.d("A", "hidden");
        assertTrue(toolLogs().isEmpty());
        LogUtil.setForceLoging(true);
        LogUtil.d("A", "shown");
        assertEquals(List.of(Log.DEBUG + " A:shown"), toolLogs());
    }
}
