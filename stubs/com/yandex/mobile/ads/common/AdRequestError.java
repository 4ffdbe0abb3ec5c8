/*
 * Stand-in for com.yandex.mobile.ads.common.AdRequestError (Yandex Mobile Ads SDK: an ad service, not
 * served here). The stand-ins hand it to their listeners to report that no ad is served.
 */
package com.yandex.mobile.ads.common;

public class AdRequestError {

    private final String description;

    public AdRequestError(String description) {
        this.description = description;
    }

    @Override
    public String toString() {
        return description;
    }
}
