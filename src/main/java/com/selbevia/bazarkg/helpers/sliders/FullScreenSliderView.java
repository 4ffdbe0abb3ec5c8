/*
 * Builds one slide for a full-screen image viewer whose Context must be a FullScreenView. When
 * isYandex is set, the image is hidden and a 300x250 Yandex banner is loaded in its place, and the
 * loading bar is hidden when loading ends. Otherwise the base class binds the image into a
 * zoomable GestureImageView, and confirmed single taps call onSliderClick on the host. Unlike
 * CustomSliderView, ad slides never get bindEventAndShow. The play icon is shown for videos in
 * both branches.
 */
package com.selbevia.bazarkg.helpers.sliders;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.ProgressBar;

import com.alexvasilkov.gestures.GestureController;
import com.alexvasilkov.gestures.views.GestureImageView;
import com.daimajia.slider.library.SliderTypes.BaseSliderView;
import com.selbevia.bazarkg.R;
import com.selbevia.bazarkg.helpers.FullScreenView;
import com.yandex.mobile.ads.banner.AdSize;
import com.yandex.mobile.ads.banner.BannerAdEventListener;
import com.yandex.mobile.ads.banner.BannerAdView;
import com.yandex.mobile.ads.common.AdRequest;
import com.yandex.mobile.ads.common.AdRequestError;
import com.yandex.mobile.ads.common.ImpressionData;

public class FullScreenSliderView extends BaseSliderView {

    /**
     * The host screen that receives tap callbacks. It is the same object as the Context given to
     * the constructor.
     */
    private final FullScreenView fullScreenView;

    private final boolean isVideo;
    private final boolean isYandex;

    public FullScreenSliderView(Context context, boolean isVideo, boolean isYandex) {
        super(context);
        // Any Context other than a FullScreenView fails this cast with a ClassCastException when
        // the slide is constructed.
        this.fullScreenView = ((FullScreenView)context);
        this.isVideo = isVideo;
        this.isYandex = isYandex;
    }

    @Override
    public View getView() {

        // Inflated with no parent, so the slider attaches the view itself.
        final View v = LayoutInflater.from(getContext()).inflate(R.layout.content_fullscreen_view, null);

        final GestureImageView target = v.findViewById(R.id.imgDisplay);
        // This runs before the ad check, so a slide flagged as both video and ad shows the icon
        // over the banner.
        if(isVideo) {
            final ImageView play_ico = v.findViewById(R.id.play_ico);
            play_ico.setVisibility(View.VISIBLE);
        }

        if(isYandex) {
            BannerAdView banner_view_last_photo_yandex = v.findViewById(R.id.banner_view_last_photo_yandex);
            banner_view_last_photo_yandex.setVisibility(View.VISIBLE);
            // GONE removes the image from layout, so the banner takes its place.
            target.setVisibility(View.GONE);

            String bannerId = "YOUR_FULLSCREEN_AD_UNIT_ID";

            // Set the ad unit ID of the banner.
            banner_view_last_photo_yandex.setAdUnitId(bannerId);

            // Set the ad size.
            banner_view_last_photo_yandex.setAdSize(AdSize.BANNER_300x250);
            // A default request. The listener is attached before loadAd, so the loading bar is
            // hidden even when loading ends quickly.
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

                // These ad events need no action on this slide.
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

        }else {
            // Only image slides are bound, so no image load is started behind an ad.
            bindEventAndShow(v, target);

            // A gesture listener on the controller that only reacts to confirmed single taps. The
            // other gestures are left as empty methods.
            target.getController().setOnGesturesListener(new GestureController.OnGestureListener() {
                @Override
                public void onDown(MotionEvent event) {

                }

                @Override
                public void onUpOrCancel(MotionEvent event) {

                }

                @Override
                public boolean onSingleTapUp(MotionEvent event) {

                    return false;
                }

                @Override
                public boolean onSingleTapConfirmed(MotionEvent event) {

                    // Confirmed only once a double tap is ruled out, so a double tap does not
                    // trigger onSliderClick.
                    fullScreenView.onSliderClick();

                    return false;
                }

                @Override
                public boolean onDoubleTap(MotionEvent event) {
                    return false;
                }

                @Override
                public void onLongPress(MotionEvent event) {

                }
            });
        }


        return v;
    }


}
