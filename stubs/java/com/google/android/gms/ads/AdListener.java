// Stand-in for com.google.android.gms.ads.AdListener (the ad service is not available): told what
// became of an ad request. Here requests only ever fail.
package com.google.android.gms.ads;

public abstract class AdListener {

    public void onAdFailedToLoad(int errorCode) {
    }

    public void onAdClosed() {
    }
}
