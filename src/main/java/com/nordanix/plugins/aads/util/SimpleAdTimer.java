/*
 * Keeps each placement's last show time on the elapsed-realtime clock, which is not moved by
 * wall-clock changes. Both methods lock the instance.
 */
package com.nordanix.plugins.aads.util;

import android.os.SystemClock;

import java.util.HashMap;
import java.util.Map;

/**
 * Lets each placement show again once timeoutMillis have passed since it last showed.
 */
public class SimpleAdTimer implements AdTimer {
    private final long mTimeoutMillis;
    private final Map<String, Long> mLastShown = new HashMap<String, Long>();

    public SimpleAdTimer(long timeoutMillis) {
        mTimeoutMillis = timeoutMillis;
    }

    @Override public synchronized boolean canShow(String placement) {
        final Long lastShown = mLastShown.get(placement);
        // With a 30000 ms timeout and a show at 100000, a check at 129999 gives false and one at
        // 130000 gives true. A placement never shown may always show.
        return lastShown == null || SystemClock.elapsedRealtime() - lastShown >= mTimeoutMillis;
    }

    @Override public synchronized void onShown(String placement) {
        mLastShown.put(placement, SystemClock.elapsedRealtime());
    }
}
