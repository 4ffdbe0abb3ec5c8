/*
 * Stand-in for com.yandex.mobile.ads.nativeads.NativeAdViewBinder (Yandex Mobile Ads SDK: an ad service,
 * not served here): ties a NativeAdView's child views to the parts of a native ad (ads.AdsListAdapter).
 * The asset views are plain Views, so the layout may use any view class for them.
 */
package com.yandex.mobile.ads.nativeads;

import android.view.View;

import java.util.LinkedHashMap;
import java.util.Map;

public final class NativeAdViewBinder {

    private final NativeAdView nativeAdView;
    private final Map<String, View> assetViews;

    private NativeAdViewBinder(Builder builder) {
        nativeAdView = builder.nativeAdView;
        assetViews = builder.assetViews;
    }

    public static final class Builder {

        private final NativeAdView nativeAdView;
        private final Map<String, View> assetViews = new LinkedHashMap<>();

        public Builder(NativeAdView nativeAdView) {
            this.nativeAdView = nativeAdView;
        }

        private Builder put(String asset, View view) {
            assetViews.put(asset, view);
            return this;
        }

        public Builder setAgeView(View view) {
            return put("age", view);
        }

        public Builder setBodyView(View view) {
            return put("body", view);
        }

        public Builder setCallToActionView(View view) {
            return put("call_to_action", view);
        }

        public Builder setDomainView(View view) {
            return put("domain", view);
        }

        public Builder setFeedbackView(View view) {
            return put("feedback", view);
        }

        public Builder setIconView(View view) {
            return put("icon", view);
        }

        public Builder setMediaView(View view) {
            return put("media", view);
        }

        public Builder setSponsoredView(View view) {
            return put("sponsored", view);
        }

        public Builder setTitleView(View view) {
            return put("title", view);
        }

        public Builder setWarningView(View view) {
            return put("warning", view);
        }

        public NativeAdViewBinder build() {
            return new NativeAdViewBinder(this);
        }
    }
}
