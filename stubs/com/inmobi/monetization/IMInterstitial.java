// Stand-in for the InMobi SDK (com.inmobi.monetization), which no registry serves at the
// version the project calls: a load succeeds and a show runs its callbacks in order, unless a
// test set an error (or leaving the application) through the static setters.
package com.inmobi.monetization;

import android.app.Activity;
import android.os.Handler;
import android.os.Looper;

/**
 * One interstitial. The load answer is posted to the main looper, as the SDK answers from its
 * own threads; show() reports synchronously. The listener may be null.
 */
public class IMInterstitial {

    public enum State {
        INIT,
        LOADING,
        READY,
        ACTIVE
    }

    private static volatile IMErrorCode sNextError;
    private static volatile IMErrorCode sNextShowError;
    private static volatile boolean sLeaveApplicationOnShow;

    private final String mPropertyId;
    private volatile IMInterstitialListener mListener;
    private volatile State mState = State.INIT;

    public IMInterstitial(Activity activity, String propertyId) {
        mPropertyId = propertyId;
    }

    public void setIMInterstitialListener(IMInterstitialListener listener) {
        mListener = listener;
    }

    public State getState() {
        return mState;
    }

    public void loadInterstitial() {
        mState = State.LOADING;
        final IMErrorCode error = sNextError;
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override public void run() {
                if (error != null) {
                    mState = State.INIT;
                    final IMInterstitialListener listener = mListener;
                    if (listener != null) {
                        listener.onInterstitialFailed(IMInterstitial.this, error);
                    }
                } else {
                    mState = State.READY;
                    final IMInterstitialListener listener = mListener;
                    if (listener != null) {
                        listener.onInterstitialLoaded(IMInterstitial.this);
                    }
                }
            }
        });
    }

    public void show() {
        final IMErrorCode error = sNextShowError;
        if (error != null) {
            mState = State.INIT;
            final IMInterstitialListener listener = mListener;
            if (listener != null) {
                listener.onInterstitialFailed(this, error);
            }
            return;
        }
        mState = State.ACTIVE;
        IMInterstitialListener listener = mListener;
        if (listener != null) {
            listener.onShowInterstitialScreen(this);
        }
        if (sLeaveApplicationOnShow) {
            listener = mListener;
            if (listener != null) {
                listener.onLeaveApplication(this);
            }
        }
        mState = State.INIT;
        listener = mListener;
        if (listener != null) {
            listener.onDismissInterstitialScreen(this);
        }
    }

    // Test hooks. Each setting holds until changed; null clears an error.

    /** The property id this interstitial was made for. */
    public String getPropertyId() {
        return mPropertyId;
    }

    /** Makes every load fail with the given code; null makes loads succeed again. */
    public static void setNextError(IMErrorCode errorCode) {
        sNextError = errorCode;
    }

    /** Makes every show fail with the given code; null makes shows succeed again. */
    public static void setNextShowError(IMErrorCode errorCode) {
        sNextShowError = errorCode;
    }

    /** Makes every show include the user leaving the application. */
    public static void setLeaveApplicationOnShow(boolean leave) {
        sLeaveApplicationOnShow = leave;
    }
}
