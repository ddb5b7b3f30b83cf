// Stand-in for the AdColony 2.x SDK, which no registry serves: a V4VC reward, made by
// AdColony.deliverV4VCReward.
package com.jirbo.adcolony;

/** Whether the reward succeeded, its name and its amount. */
public class AdColonyV4VCReward {
    private final boolean mSuccess;
    private final String mName;
    private final int mAmount;

    AdColonyV4VCReward(boolean success, String name, int amount) {
        mSuccess = success;
        mName = name;
        mAmount = amount;
    }

    public boolean success() {
        return mSuccess;
    }

    public String name() {
        return mName;
    }

    public int amount() {
        return mAmount;
    }
}
