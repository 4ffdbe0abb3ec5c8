/*
 * Builds one slide for the daimajia image slider from a custom layout. The slide is either an
 * image, with a play icon for videos, or a Yandex banner ad shown in the image's place. getView
 * first binds the image through the base class, then adds the video icon and, when isYandex is
 * set, hides the image and loads a 300x250 banner. The banner listener hides the loading bar once
 * loading ends, whether it succeeds or fails.
 */
package com.selbevia.bazarkg.helpers.sliders;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.ProgressBar;

import com.daimajia.slider.library.SliderTypes.BaseSliderView;
import com.selbevia.bazarkg.R;
import com.yandex.mobile.ads.banner.AdSize;
import com.yandex.mobile.ads.banner.BannerAdEventListener;
import com.yandex.mobile.ads.banner.BannerAdView;
import com.yandex.mobile.ads.common.AdRequest;
import com.yandex.mobile.ads.common.AdRequestError;
import com.yandex.mobile.ads.common.ImpressionData;

public class CustomSliderView extends BaseSliderView {

    private boolean isVideo;
    /**
     * Defaults to false, so the two-argument constructor always gives a plain image slide.
     */
    private boolean isYandex = false;

    public CustomSliderView(Context context, boolean isVideo) {
        super(context);
        this.isVideo = isVideo;
    }

    public CustomSliderView(Context context, boolean isVideo, boolean isYandex) {
        super(context);
        this.isVideo = isVideo;
        this.isYandex = isYandex;
    }

    @Override
    public View getView() {

        // Inflated with no parent, so the slider can attach the view itself.
        final View v = LayoutInflater.from(getContext()).inflate(R.layout.render_mycustom_slider, null);
        ImageView target = v.findViewById(com.daimajia.slider.library.R.id.daimajia_slider_image);
        // Runs before either flag is checked, so ad slides are bound to the image as well, even
        // though the image is hidden below.
        bindEventAndShow(v, target);

        // The icon only marks the slide as a video. Nothing here starts playback.
        if(isVideo){
            ImageView play_ico = v.findViewById(R.id.play_ico);
            play_ico.setVisibility(View.VISIBLE);
        }

        if(isYandex) {
            BannerAdView banner_view_last_photo_yandex = v.findViewById(R.id.banner_view_last_photo_yandex);
            banner_view_last_photo_yandex.setVisibility(View.VISIBLE);
            // GONE removes the image from layout, so the banner takes its place.
            target.setVisibility(View.GONE);

            String bannerId = "YOUR_SLIDER_AD_UNIT_ID";

            // Set the ad unit ID of the banner.
            banner_view_last_photo_yandex.setAdUnitId(bannerId);

            // Set the ad size.
            banner_view_last_photo_yandex.setAdSize(AdSize.BANNER_300x250);
            // A default request with no extra targeting. It is sent only after the listener is
            // attached, so no callback is missed.
            AdRequest adRequest = new AdRequest.Builder().build();
            banner_view_last_photo_yandex.setBannerAdEventListener(new BannerAdEventListener() {
                @Override
                public void onAdLoaded() {

                    // The loading bar is hidden once loading finishes, whether it succeeds or
                    // fails. The other callbacks leave it as it is.
                    ProgressBar b = v.findViewById(com.daimajia.slider.library.R.id.loading_bar);
                    b.setVisibility(View.GONE);

                }

                @Override
                public void onAdFailedToLoad(AdRequestError adRequestError) {

                    ProgressBar b = v.findViewById(com.daimajia.slider.library.R.id.loading_bar);
                    b.setVisibility(View.GONE);

                }

                // Click, leave, return and impression events need no action on this slide.
                @Override
                public void onAdClicked() {

                }

                @Override
                public void onLeftApplication() {

                }

                @Override
                public void onReturnedToApplication() {

                }

                @Override
                public void onImpression(ImpressionData impressionData) {
                }
            });

            banner_view_last_photo_yandex.loadAd(adRequest);

        }

        return v;
    }
}
