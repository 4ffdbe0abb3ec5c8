/*
 * Stand-in for com.yandex.mobile.ads.nativeads.NativeAdLoadListener (Yandex Mobile Ads SDK: an ad
 * service, not served here). The stand-in NativeAdLoader only ever calls onAdFailedToLoad.
 */
package com.yandex.mobile.ads.nativeads;

import androidx.annotation.NonNull;

import com.yandex.mobile.ads.common.AdRequestError;

public interface NativeAdLoadListener {

    void onAdLoaded(@NonNull NativeAd nativeAd);

    void onAdFailedToLoad(@NonNull AdRequestError adRequestError);
}
