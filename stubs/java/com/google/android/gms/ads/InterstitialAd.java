// Stand-in for com.google.android.gms.ads.InterstitialAd (the ad service is not available): a
// full-screen ad that logs the requests made to it and never loads, so it is never shown.
package com.google.android.gms.ads;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

public final class InterstitialAd {

    private static final String TAG = "InterstitialAd";

    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    private String adUnitId;
    private AdListener adListener;

    public InterstitialAd(Context context) {
    }

    public void setAdUnitId(String adUnitId) {
        this.adUnitId = adUnitId;
    }

    public void setAdListener(AdListener listener) {
        this.adListener = listener;
    }

    /**
     * Logs the request; with no ad service it fails with no fill on the main thread.
     */
    public void loadAd(AdRequest request) {
        Log.i(TAG, "Interstitial " + adUnitId + " requested, no ad service: " + request);
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                if (adListener != null) {
                    adListener.onAdFailedToLoad(AdRequest.ERROR_CODE_NO_FILL);
                }
            }
        });
    }

    /**
     * No ad is ever loaded.
     */
    public boolean isLoaded() {
        return false;
    }

    /**
     * Shows the loaded ad; as none is ever loaded, this only logs.
     */
    public void show() {
        Log.w(TAG, "show() called with no ad loaded");
    }
}
