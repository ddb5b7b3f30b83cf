package com.nordanix.plugins.aads;

import rx.Observable;

/**
 * A source of rewards granted by an ad network.
 */
public interface IRewardManager {
    Observable<Reward> getRewards();

    void confirmReward(Reward reward);
}
