// Stand-in for the AdColony 2.x SDK, which no registry serves: base of the ad types, holding
// the zone and the listener that show() reports to.
package com.jirbo.adcolony;

/**
 * An ad for one zone. show() reports start, then the end of the attempt.
 */
public abstract class AdColonyAd {
    private final String mZone;
    private AdColonyAdListener mListener;

    AdColonyAd(String zone) {
        mZone = zone;
    }

    /** An ad is ready when its zone was among the last configure call's zones. */
    public boolean isReady() {
        return AdColony.isZoneConfigured(mZone);
    }

    public AdColonyAd withListener(AdColonyAdListener listener) {
        mListener = listener;
        return this;
    }

    public void show() {
        final AdColonyAdListener listener = mListener;
        if (listener != null) {
            listener.onAdColonyAdStarted(this);
            listener.onAdColonyAdAttemptFinished(this);
        }
    }
}
