/*
 * Stand-in for com.yandex.mobile.ads.nativeads.NativeAdException (Yandex Mobile Ads SDK: an ad service,
 * not served here): what NativeAd.bindNativeAd may throw.
 */
package com.yandex.mobile.ads.nativeads;

public class NativeAdException extends Exception {

    public NativeAdException(String message) {
        super(message);
    }
}
