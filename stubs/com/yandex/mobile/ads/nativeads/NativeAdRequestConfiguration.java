/*
 * Stand-in for com.yandex.mobile.ads.nativeads.NativeAdRequestConfiguration (Yandex Mobile Ads SDK: an ad
 * service, not served here): names the ad block a NativeAdLoader asks for.
 */
package com.yandex.mobile.ads.nativeads;

public final class NativeAdRequestConfiguration {

    final String adUnitId;

    private NativeAdRequestConfiguration(String adUnitId) {
        this.adUnitId = adUnitId;
    }

    public static final class Builder {

        private final String adUnitId;

        public Builder(String adUnitId) {
            this.adUnitId = adUnitId;
        }

        public NativeAdRequestConfiguration build() {
            return new NativeAdRequestConfiguration(adUnitId);
        }
    }
}
