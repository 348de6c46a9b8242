// Stand-in for com.google.android.gms.ads.AdView (the ad service is not available): an empty banner
// view that records the requests made to it and never loads an ad.
package com.google.android.gms.ads;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.util.AttributeSet;
import android.util.Log;
import android.view.View;

import java.util.ArrayList;
import java.util.List;

public class AdView extends View {

    private static final String TAG = "AdView";

    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    private final List<AdRequest> requests = new ArrayList<>();
    private AdListener adListener;

    public AdView(Context context) {
        super(context);
    }

    public AdView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setAdListener(AdListener listener) {
        this.adListener = listener;
    }

    /**
     * Records the request; with no ad service it fails with no fill on the main thread.
     */
    public void loadAd(AdRequest request) {
        requests.add(request);
        Log.i(TAG, "Banner requested, no ad service: " + request);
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
     * The requests made to this view so far, oldest first (for tests).
     */
    public List<AdRequest> getRequests() {
        return new ArrayList<>(requests);
    }
}
