package com.nordanix.plugins.aads;

import rx.Observable;

/**
 * Preloads a placement's ad and shows it. show emits event codes (10 shown, 30 clicked or left
 * the application) and completes when the ad is dismissed.
 */
public interface IPlacementManager {
    Observable<Object> preload(String name);

    Observable<Integer> show(Object placement);
}
