package com.nordanix.plugins.aads.util;

import android.content.Context;
import android.content.Intent;

/**
 * Receives the broadcasts it was subscribed for on an event bus.
 */
public interface Subscriber {
    void onReceive(Context context, Intent intent);
}
