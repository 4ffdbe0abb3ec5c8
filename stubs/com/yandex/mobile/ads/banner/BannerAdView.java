/*
 * Stand-in for com.yandex.mobile.ads.banner.BannerAdView (Yandex Mobile Ads SDK: an ad service, not
 * served here). An empty view that serves no ad: loadAd reports "no ad" to the listener on the main
 * looper, as the SDK calls back, so the callers' no-ad path runs.
 */
package com.yandex.mobile.ads.banner;

import android.content.Context;
import android.os.Handler;
import android.util.AttributeSet;
import android.widget.FrameLayout;

import com.yandex.mobile.ads.common.AdRequest;
import com.yandex.mobile.ads.common.AdRequestError;

public class BannerAdView extends FrameLayout {

    private String adUnitId;
    private AdSize adSize;
    private BannerAdEventListener bannerAdEventListener;

    public BannerAdView(Context context) {
        super(context);
    }

    public BannerAdView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public BannerAdView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    public void setAdUnitId(String adUnitId) {
        this.adUnitId = adUnitId;
    }

    public void setAdSize(AdSize adSize) {
        this.adSize = adSize;
    }

    public void setBannerAdEventListener(BannerAdEventListener bannerAdEventListener) {
        this.bannerAdEventListener = bannerAdEventListener;
    }

    public void loadAd(AdRequest adRequest) {
        final AdRequestError noAd = new AdRequestError("No ad for block " + adUnitId + " (" + adSize + ")");
        new Handler(getContext().getMainLooper()).post(() -> {
            if (bannerAdEventListener != null) {
                bannerAdEventListener.onAdFailedToLoad(noAd);
            }
        });
    }
}
