/*
 * method and ctor log the calling method's class and name, with its arguments, at debug level.
 * They do so only when the tag is loggable at DEBUG, so no stack walk happens otherwise. warn and
 * error always log, with status "ERROR" and the throwable's stack trace added under the key "ex".
 */
package com.nordanix.plugins.aads.util.log;

import android.util.Log;

import com.nordanix.plugins.aads.util.Common;

import java.util.Arrays;

/**
 * Logging shorthands: the calling method or constructor with its arguments, and throwables.
 */
public class YLoggers {
    public static void method(YLogger log, Object... args) {
        if (log.isDebugEnabled()) {
            log.d("METHOD", callerName(), null, "args", Arrays.toString(args));
        }
    }

    public static void ctor(YLogger log, Object... args) {
        if (log.isDebugEnabled()) {
            log.d("CTOR", callerName(), null, "args", Arrays.toString(args));
        }
    }

    public static void warn(YLogger log, Throwable throwable, String category, String action, Object... keyValues) {
        log.w(category, action, "ERROR", withThrowable(throwable, keyValues));
    }

    public static void error(YLogger log, Throwable throwable, String category, String action, Object... keyValues) {
        log.e(category, action, "ERROR", withThrowable(throwable, keyValues));
    }

    /**
     * The method two frames up: the one that called method or ctor.
     */
    private static String callerName() {
        // Frame 0 is callerName and frame 1 is method or ctor, so index 2 is right only for direct
        // calls from those two. Constructors show up as <init>.
        final StackTraceElement caller = new Throwable().getStackTrace()[2];
        return Common.str(caller.getClassName(), ".", caller.getMethodName());
    }

    private static Object[] withThrowable(Throwable throwable, Object... keyValues) {
        // Copying leaves the caller's array untouched. For example ("k", 1) becomes ("k", 1, "ex",
        // trace).
        final Object[] result = Arrays.copyOf(keyValues, keyValues.length + 2);
        result[keyValues.length] = "ex";
        result[keyValues.length + 1] = Log.getStackTraceString(throwable);
        return result;
    }
}
