/*
 * Stand-in for com.yandex.mobile.ads.common.ImpressionData (Yandex Mobile Ads SDK: an ad service, not
 * served here). Only the type of BannerAdEventListener.onImpression's argument; no ad, so no impression.
 */
package com.yandex.mobile.ads.common;

public interface ImpressionData {
}
