package com.nordanix.plugins.aads.mopub;

import com.nordanix.plugins.aads.util.log.YLoggerFactory;

/**
 * MoPub custom event for InMobi interstitials, taken from localExtras under "inmobi".
 */
public class MoPubInMobi extends BasePlacementAdapter {
    public MoPubInMobi() {
        super("inmobi", YLoggerFactory.getLogger(MoPubInMobi.class));
    }
}
