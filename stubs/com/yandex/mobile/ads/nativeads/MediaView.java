/*
 * Stand-in for com.yandex.mobile.ads.nativeads.MediaView (Yandex Mobile Ads SDK: an ad service, not served
 * here): the slot of a native ad's picture or video in row_type_admob. No ad is served, so it stays empty.
 */
package com.yandex.mobile.ads.nativeads;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.FrameLayout;

public class MediaView extends FrameLayout {

    public MediaView(Context context) {
        super(context);
    }

    public MediaView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public MediaView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }
}
