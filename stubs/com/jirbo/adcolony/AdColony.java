// Stand-in for the AdColony 2.x SDK, which no registry serves: it keeps only the members the
// project calls, plus static hooks through which a test sees the configuration and plays the
// network (which zones are V4VC, granting a V4VC reward).
package com.jirbo.adcolony;

import android.app.Activity;

import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Records the last configuration and the V4VC listeners. Each configure call replaces the
 * earlier configuration; the V4VC zones are whatever a test last set.
 */
public class AdColony {
    private static final List<AdColonyV4VCListener> sV4VCListeners =
            new CopyOnWriteArrayList<AdColonyV4VCListener>();

    private static String sCustomId;
    private static String sAppId;
    private static String sClientOptions;
    private static String[] sZones = new String[0];
    private static int sConfigureCount;
    private static Set<String> sV4VCZones = new HashSet<String>();

    public static synchronized void configure(Activity activity, String clientOptions, String appId,
                                              String... zones) {
        sClientOptions = clientOptions;
        sAppId = appId;
        sZones = (zones == null) ? new String[0] : zones.clone();
        sConfigureCount++;
    }

    public static synchronized void setCustomID(String customId) {
        sCustomId = customId;
    }

    public static synchronized boolean isZoneV4VC(String zone) {
        return sV4VCZones.contains(zone);
    }

    public static void addV4VCListener(AdColonyV4VCListener listener) {
        sV4VCListeners.add(listener);
    }

    public static void removeV4VCListener(AdColonyV4VCListener listener) {
        sV4VCListeners.remove(listener);
    }

    static synchronized boolean isZoneConfigured(String zone) {
        return Arrays.asList(sZones).contains(zone);
    }

    // Test hooks.

    /** Says which zones are V4VC, replacing any earlier setting. */
    public static synchronized void setV4VCZones(String... zones) {
        sV4VCZones = (zones == null) ? new HashSet<String>() : new HashSet<String>(Arrays.asList(zones));
    }

    /** Plays the network granting a V4VC reward: every registered listener receives it. */
    public static void deliverV4VCReward(boolean success, String name, int amount) {
        final AdColonyV4VCReward reward = new AdColonyV4VCReward(success, name, amount);
        for (AdColonyV4VCListener listener : sV4VCListeners) {
            listener.onAdColonyV4VCReward(reward);
        }
    }

    /** Forgets the configuration, custom id, V4VC zones and listeners. */
    public static synchronized void reset() {
        sCustomId = null;
        sAppId = null;
        sClientOptions = null;
        sZones = new String[0];
        sConfigureCount = 0;
        sV4VCZones = new HashSet<String>();
        sV4VCListeners.clear();
    }

    public static synchronized String getAppId() {
        return sAppId;
    }

    public static synchronized String getClientOptions() {
        return sClientOptions;
    }

    public static synchronized String[] getZones() {
        return sZones.clone();
    }

    public static synchronized String getCustomID() {
        return sCustomId;
    }

    public static synchronized int getConfigureCount() {
        return sConfigureCount;
    }
}
