/*
 * Stand-in for com.yandex.mobile.ads.banner.AdSize (Yandex Mobile Ads SDK: an ad service, not served
 * here): the banner size that helpers.sliders.* ask for.
 */
package com.yandex.mobile.ads.banner;

public final class AdSize {

    public static final AdSize BANNER_300x250 = new AdSize(300, 250);

    private final int width;
    private final int height;

    private AdSize(int width, int height) {
        this.width = width;
        this.height = height;
    }

    @Override
    public String toString() {
        return width + "x" + height;
    }
}
