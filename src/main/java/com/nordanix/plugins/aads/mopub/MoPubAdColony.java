package com.nordanix.plugins.aads.mopub;

import com.nordanix.plugins.aads.util.log.YLoggerFactory;

/**
 * MoPub custom event for AdColony videos, taken from localExtras under "adcolony".
 */
public class MoPubAdColony extends BasePlacementAdapter {
    public MoPubAdColony() {
        super("adcolony", YLoggerFactory.getLogger(MoPubAdColony.class));
    }
}
