/*
 * Each application context gets one bus, which wraps that context's LocalBroadcastManager. Every
 * subscribe call registers a fresh BroadcastReceiver and files it under the caller's key.
 * unsubscribe(key) unregisters and forgets every receiver under that key in one step, so callers
 * must pass the same key to both methods. getInstance and both instance methods are synchronized,
 * so the key map and the registry are only changed under a lock.
 */
package com.nordanix.plugins.aads.util;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.support.v4.content.LocalBroadcastManager;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.WeakHashMap;

/**
 * Event bus over the application's LocalBroadcastManager. Receivers are kept per key, so a
 * subscriber can drop all of its receivers at once.
 */
public class LocalBroadcastManagerEventBus {
    /**
     * Weak keys let an application context be collected together with its bus. Keying by
     * getApplicationContext means every Activity of one app shares a single bus.
     */
    private static final Map<Context, LocalBroadcastManagerEventBus> sInstances =
            new WeakHashMap<Context, LocalBroadcastManagerEventBus>();

    private final LocalBroadcastManager mManager;
    private final Map<Object, List<BroadcastReceiver>> mKeyToReceivers =
            new HashMap<Object, List<BroadcastReceiver>>();

    private LocalBroadcastManagerEventBus(Context context) {
        mManager = LocalBroadcastManager.getInstance(context);
    }

    /**
     * One bus per application.
     */
    public static synchronized LocalBroadcastManagerEventBus getInstance(Context context) {
        Common.require(context != null, "context == null");
        final Context application = context.getApplicationContext();
        LocalBroadcastManagerEventBus bus = sInstances.get(application);
        if (bus == null) {
            bus = new LocalBroadcastManagerEventBus(application);
            sInstances.put(application, bus);
        }
        return bus;
    }

    public synchronized void subscribe(Object key, final Subscriber subscriber, IntentFilter filter) {
        Common.require(key != null, "key == null");
        Common.require(subscriber != null, "subscriber == null");
        // Because each call wraps the subscriber in a new receiver, subscribing the same
        // subscriber twice registers two receivers, and it gets each broadcast twice until it is
        // unsubscribed.
        final BroadcastReceiver receiver = new BroadcastReceiver() {
            @Override public void onReceive(Context context, Intent intent) {
                subscriber.onReceive(context, intent);
            }
        };
        List<BroadcastReceiver> receivers = mKeyToReceivers.get(key);
        if (receivers == null) {
            receivers = new ArrayList<BroadcastReceiver>();
            mKeyToReceivers.put(key, receivers);
        }
        receivers.add(receiver);
        mManager.registerReceiver(receiver, filter);
    }

    public synchronized void unsubscribe(Object key) {
        // The list is removed before anything is unregistered, so a repeated unsubscribe with the
        // same key, or a call with an unknown key, does nothing.
        final List<BroadcastReceiver> receivers = mKeyToReceivers.remove(key);
        if (receivers != null) {
            for (BroadcastReceiver receiver : receivers) {
                mManager.unregisterReceiver(receiver);
            }
        }
    }
}
