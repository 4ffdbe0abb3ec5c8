/*
 * Stand-in for com.yandex.mobile.ads.nativeads.NativeAdView (Yandex Mobile Ads SDK: an ad service, not
 * served here): the container of a native ad's views (row_type_admob's native_ad_container). No ad is
 * served, so it stays as the layout builds it.
 */
package com.yandex.mobile.ads.nativeads;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.FrameLayout;

public class NativeAdView extends FrameLayout {

    public NativeAdView(Context context) {
        super(context);
    }

    public NativeAdView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public NativeAdView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }
}
