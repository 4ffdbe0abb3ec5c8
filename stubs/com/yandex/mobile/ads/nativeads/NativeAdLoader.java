/*
 * Stand-in for com.yandex.mobile.ads.nativeads.NativeAdLoader (Yandex Mobile Ads SDK: an ad service, not
 * served here). It serves no ad: loadAd reports "no ad" to the listener on the main looper, as the SDK
 * calls back, so the callers' no-ad path runs.
 */
package com.yandex.mobile.ads.nativeads;

import android.content.Context;
import android.os.Handler;

import com.yandex.mobile.ads.common.AdRequestError;

public class NativeAdLoader {

    private final Handler mainHandler;
    private NativeAdLoadListener nativeAdLoadListener;

    public NativeAdLoader(Context context) {
        mainHandler = new Handler(context.getMainLooper());
    }

    public void setNativeAdLoadListener(NativeAdLoadListener nativeAdLoadListener) {
        this.nativeAdLoadListener = nativeAdLoadListener;
    }

    public void loadAd(NativeAdRequestConfiguration configuration) {
        final AdRequestError noAd = new AdRequestError("No ad for block " + configuration.adUnitId);
        mainHandler.post(() -> {
            if (nativeAdLoadListener != null) {
                nativeAdLoadListener.onAdFailedToLoad(noAd);
            }
        });
    }
}
