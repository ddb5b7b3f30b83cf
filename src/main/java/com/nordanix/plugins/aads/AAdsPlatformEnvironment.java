package com.nordanix.plugins.aads;

import android.app.Activity;

/**
 * What the game hands in to the plug-ins: the Activity it currently shows.
 */
public interface AAdsPlatformEnvironment {
    Activity getCurrentActivity();
}
