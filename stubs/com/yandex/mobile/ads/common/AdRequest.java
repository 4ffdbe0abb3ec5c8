/*
 * Stand-in for com.yandex.mobile.ads.common.AdRequest (Yandex Mobile Ads SDK: an ad service, not served
 * here). The stand-in serves no ad, so a request carries nothing.
 */
package com.yandex.mobile.ads.common;

public final class AdRequest {

    public static final class Builder {
        public AdRequest build() {
            return new AdRequest();
        }
    }
}
