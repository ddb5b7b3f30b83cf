/*
 * Wraps the AdColony SDK as a reward manager. The constructor builds a client-options string and a
 * deferred configure call, published so it runs only once init() connects it. Its result is
 * relayed into a BehaviorSubject that replays it to late subscribers, such as the video manager
 * and the reward-listener hook. The V4VC reward listener is registered on that subject's first
 * value and removed when the subject completes or errors. Successful rewards are mapped to item
 * names and pushed onto the reward stream, and destroy() completes both subjects, which also
 * unregisters the listener.
 */
package com.nordanix.plugins.aads.adcolony;

import android.content.Context;
import android.content.pm.PackageManager;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.util.ArrayMap;
import android.text.TextUtils;

import com.nordanix.plugins.aads.AAdsPlatformEnvironment;
import com.nordanix.plugins.aads.IDestroyable;
import com.nordanix.plugins.aads.IPlacementManager;
import com.nordanix.plugins.aads.IPlacementMapper;
import com.nordanix.plugins.aads.IRewardManager;
import com.nordanix.plugins.aads.Reward;
import com.nordanix.plugins.aads.SimpleReward;
import com.nordanix.plugins.aads.util.Common;
import com.nordanix.plugins.aads.util.PlacementMapper;
import com.nordanix.plugins.aads.util.log.YLogger;
import com.nordanix.plugins.aads.util.log.YLoggerFactory;
import com.nordanix.plugins.aads.util.log.YLoggers;
import com.jirbo.adcolony.AdColony;
import com.jirbo.adcolony.AdColonyV4VCListener;
import com.jirbo.adcolony.AdColonyV4VCReward;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashSet;
import java.util.List;
import java.util.Map;

import rx.Observable;
import rx.Subscriber;
import rx.functions.Action1;
import rx.observables.ConnectableObservable;
import rx.subjects.BehaviorSubject;
import rx.subjects.PublishSubject;
import rx.subjects.Subject;

public class AdColonyManager implements IRewardManager, IDestroyable {
    /**
     * Source tag carried by every SimpleReward this manager emits.
     */
    private static final String SOURCE = "adcolony";

    private final YLogger mLog = YLoggerFactory.getLogger(getClass());

    private final AAdsPlatformEnvironment mPlatformEnvironment;
    /**
     * Published, so the constructor can wire its subscribers before anything runs; configure
     * happens only when init() calls connect().
     */
    private final ConnectableObservable<Object> mInitStream;
    /**
     * A behavior subject, so subscribers arriving after configuration still receive the init value
     * or its error.
     */
    private final Subject<Object, Object> mInitializedStream;
    private final IPlacementManager mVideos;
    private final IPlacementMapper mVideosMapper;
    private final Subject<Reward, Reward> mRewardStream;

    public AdColonyManager(@NonNull AAdsPlatformEnvironment platformEnvironment,
                           @NonNull String appId,
                           @Nullable String defaultAdZone,
                           @NonNull Map<String, String> placementToAdZone,
                           @Nullable String defaultRewardItem,
                           @NonNull Map<String, String> rewardNameToRewardItem,
                           @Nullable String customId,
                           @Nullable String store) {
        // Fails fast on required arguments; defaultAdZone, defaultRewardItem, customId and store
        // may be null.
        Common.require(platformEnvironment != null, "platformEnvironment == null");
        Common.require(appId != null, "appId == null");
        Common.require(placementToAdZone != null, "placementToAdZone == null");
        Common.require(rewardNameToRewardItem != null, "rewardNameToRewardItem == null");

        mPlatformEnvironment = platformEnvironment;

        // A current activity must exist at construction time, since its application context is
        // used for the version lookup.
        final Context context = mPlatformEnvironment.getCurrentActivity().getApplicationContext();
        final Map<String, String> clientOptionsMap = new ArrayMap<String, String>();
        clientOptionsMap.put("version", getPackageVersionName(context));
        // Only "google" or "amazon" is passed through as the store; any other value, including
        // null, is left out of the options.
        if (TextUtils.equals(store, "google") || TextUtils.equals(store, "amazon")) {
            clientOptionsMap.put("store", store);
        }
        final String clientOptions = buildClientOptions(clientOptionsMap);

        mInitializedStream = BehaviorSubject.create();
        mInitStream = doInit(appId, customId, clientOptions, defaultAdZone, placementToAdZone).publish();
        // Only values and errors are forwarded. The init stream's completion is not, so the
        // subject stays open (and the reward listener stays registered) until destroy() completes
        // it.
        mInitStream.subscribe(
                new Action1<Object>() {
                    @Override
                    public void call(Object o) {
                        mInitializedStream.onNext(o);
                    }
                },
                new Action1<Throwable>() {
                    @Override
                    public void call(Throwable e) {
                        mInitializedStream.onError(e);
                    }
                }
        );

        mRewardStream = PublishSubject.create();
        final AdColonyV4VCListener rewardListener = createRewardListener(defaultRewardItem, rewardNameToRewardItem);
        // Ties the reward listener's lifetime to the init subject: it is added on the init value
        // and removed on completion or error, so no listener is ever added if init fails.
        mInitializedStream.subscribe(new Subscriber<Object>() {
            @Override public void onCompleted() {
                AdColony.removeV4VCListener(rewardListener);
            }
            @Override public void onError(Throwable e) {
                AdColony.removeV4VCListener(rewardListener);
            }
            @Override public void onNext(Object o) {
                AdColony.addV4VCListener(rewardListener);
            }
        });

        // One mapper instance is shared between videosMapper() and AdColonyVideos, so both resolve
        // placements the same way.
        mVideosMapper = new PlacementMapper(placementToAdZone, defaultAdZone);
        mVideos = new AdColonyVideos(mInitializedStream, mVideosMapper);
    }

    /**
     * The returned subject lets callers see the init result even if they subscribe after configure
     * has already finished.
     */
    public Observable<Object> init() {
        mInitStream.connect();
        return mInitializedStream.asObservable();
    }

    /**
     * Completing the init subject triggers removeV4VCListener through the constructor's
     * subscriber; completing the reward stream ends all getRewards() subscriptions.
     */
    @Override public void destroy() {
        YLoggers.method(mLog);
        mRewardStream.onCompleted();
        mInitializedStream.onCompleted();
    }

    public IPlacementManager videos() {
        return mVideos;
    }

    public IPlacementMapper videosMapper() {
        return mVideosMapper;
    }

    @Override public Observable<Reward> getRewards() {
        return mRewardStream;
    }

    @Override public void confirmReward(Reward reward) {
    }

    @NonNull
    private static String buildClientOptions(@NonNull Map<String, String> clientOptionsMap) {
        final List<String> params = new ArrayList<String>();
        for (Map.Entry<String, String> p : clientOptionsMap.entrySet()) {
            final String param = Common.stringJoin(':', new String[]{p.getKey(), p.getValue()});
            params.add(param);
        }
        return Common.stringJoin(',', params);
    }

    /**
     * Reads the versionName of the host app's own package; a NameNotFoundException is handed to
     * Common.propagate and the result is thrown.
     */
    @NonNull private static String getPackageVersionName(@NonNull Context context) {
        try {
            return context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionName;
        } catch (PackageManager.NameNotFoundException e) {
            throw Common.propagate(e);
        }
    }

    private Observable<Object> doInit(@NonNull final String appId,
                                       @Nullable final String customId,
                                       @NonNull final String clientOptions,
                                       @Nullable String defaultAdZone,
                                       @NonNull Map<String, String> placementToAdZone) {

        // The zones to configure are the distinct values of the placement map plus the default
        // zone. For example, {a:z1, b:z1} with default z2 yields two zones, z1 and z2.
        final Collection<String> zonesSet = new HashSet<String>(placementToAdZone.values());
        if (defaultAdZone != null) {
            zonesSet.add(defaultAdZone);
        }
        final String[] zones = new String[zonesSet.size()];
        zonesSet.toArray(zones);

        return Observable.create(new Observable.OnSubscribe<Object>() {
            @Override public void call(final Subscriber<? super Object> subscriber) {
                // Configuration is posted to the UI thread, and the value is emitted from there
                // once configure returns. Nothing is emitted if the subscriber has already
                // unsubscribed.
                Common.runOnUIThread(new Runnable() {
                    @Override public void run() {
                        // The custom ID is set before configure, and only when it is non-empty.
                        if (!TextUtils.isEmpty(customId)) {
                            AdColony.setCustomID(customId);
                        }
                        AdColony.configure(mPlatformEnvironment.getCurrentActivity(), clientOptions, appId, zones);
                        if (!subscriber.isUnsubscribed()) {
                            // The single null value is the readiness signal that the init subject
                            // replays.
                            subscriber.onNext(null);
                            subscriber.onCompleted();
                        }
                    }
                });
            }
        });
    }

    private AdColonyV4VCListener createRewardListener(@Nullable final String defaultRewardItem,
                                                      @NonNull Map<String, String> rewardNameToRewardItem) {
        // The entries are copied, so later changes to the caller's map don't affect reward lookup.
        final Map<String, String> rewards = new ArrayMap<String, String>();
        rewards.putAll(rewardNameToRewardItem);

        return new AdColonyV4VCListener() {
            @Override public void onAdColonyV4VCReward(AdColonyV4VCReward adColonyV4VCReward) {
                // Unsuccessful rewards are dropped without logging.
                if (adColonyV4VCReward.success()) {
                    final int amount = adColonyV4VCReward.amount();
                    // Resolves the item for the reward name, falling back to defaultRewardItem; if
                    // neither gives a value, a warning is logged and no reward is emitted.
                    final String item = Common.get(rewards, adColonyV4VCReward.name(), defaultRewardItem);
                    if (item != null) {
                        mRewardStream.onNext(new SimpleReward(SOURCE, amount, item));
                    } else {
                        mLog.w("REWARD", "ERROR", null, "t", "state", "m", "no-mapping", "v", adColonyV4VCReward.name());
                    }
                }
            }
        };
    }
}
