/*
 * Stand-in for com.yandex.mobile.ads.nativeads.NativeAd (Yandex Mobile Ads SDK: an ad service, not served
 * here). The stand-in NativeAdLoader serves no ad, so nothing implements this type.
 */
package com.yandex.mobile.ads.nativeads;

public interface NativeAd {

    void bindNativeAd(NativeAdViewBinder binder) throws NativeAdException;
}
