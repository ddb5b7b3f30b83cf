package com.nordanix.plugins.aads.util;

/**
 * Decides when a placement may show again.
 */
public interface AdTimer {
    boolean canShow(String placement);

    void onShown(String placement);
}
