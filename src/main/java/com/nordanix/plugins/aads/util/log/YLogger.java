/*
 * Each level method formats its arguments into one line and hands it to the matching
 * android.util.Log call under the tag fixed at construction. The constructor is package-private,
 * so instances are made inside this package.
 */
package com.nordanix.plugins.aads.util.log;

import android.util.Log;

/**
 * Structured logger over android.util.Log: a category, an action, a status and key-value pairs,
 * written as "category action status k=v ...".
 */
public class YLogger {
    private final String mTag;

    YLogger(String tag) {
        mTag = tag;
    }

    /**
     * Lets callers skip building costly arguments. The d to e methods do not check this
     * themselves.
     */
    public boolean isDebugEnabled() {
        return Log.isLoggable(mTag, Log.DEBUG);
    }

    public void d(String category, String action, String status, Object... keyValues) {
        Log.d(mTag, format(category, action, status, keyValues));
    }

    public void i(String category, String action, String status, Object... keyValues) {
        Log.i(mTag, format(category, action, status, keyValues));
    }

    public void w(String category, String action, String status, Object... keyValues) {
        Log.w(mTag, format(category, action, status, keyValues));
    }

    public void e(String category, String action, String status, Object... keyValues) {
        Log.e(mTag, format(category, action, status, keyValues));
    }

    private static String format(String category, String action, String status, Object... keyValues) {
        final StringBuilder sb = new StringBuilder();
        sb.append(category).append(' ').append(action);
        if (status != null) {
            sb.append(' ').append(status);
        }
        // keyValues is read in pairs. For example ("a", 1, "b") appends " a=1 b=", where the lone
        // last key gets an empty value.
        for (int i = 0; i < keyValues.length; i += 2) {
            sb.append(' ').append(keyValues[i]).append('=');
            if (i + 1 < keyValues.length) {
                sb.append(keyValues[i + 1]);
            }
        }
        return sb.toString();
    }
}
