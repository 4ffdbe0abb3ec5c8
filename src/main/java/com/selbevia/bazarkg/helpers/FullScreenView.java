package com.selbevia.bazarkg.helpers;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import com.daimajia.slider.library.SliderLayout;
import com.daimajia.slider.library.SliderTypes.BaseSliderView;
import com.daimajia.slider.library.Tricks.ViewPagerEx;
import com.selbevia.bazarkg.R;
import com.selbevia.bazarkg.ads.AdDetailActivity;
import com.selbevia.bazarkg.base.RootActivity;
import com.selbevia.bazarkg.helpers.sliders.FullScreenSliderView;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Shows the photos of the "images" extra full screen, one FullScreenSliderView page each, starting
 * at "position". The ad detail screen lays its slides out the same way here: the video is page 1
 * (page 0 when it is the only entry), the "banner" extra means the last entry is the banner, and
 * "isYandex" adds an ad page at the end. Taps on the video and banner pages are handed back to
 * the ad detail screen, which "class" names as the opener.
 */
public class FullScreenView extends RootActivity implements ViewPagerEx.OnPageChangeListener {

    public interface AdapterCallback {
        void sendAdLastViewedEvent();
        void doLastAdBanner(Context context);
        void doPlayVideo(Context context);
    }

    private AdapterCallback adapterCallback;
    private JSONArray images;
    private String video_url;
    private boolean hasBanner;
    private int curSliderPosition;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentViewWithCloseButton(R.layout.activity_ad_detail_image_fullscreen);

        Intent intent = getIntent();
        setTitle(intent.getStringExtra("title"));
        video_url = intent.hasExtra("video_url") ? intent.getStringExtra("video_url") : "";
        hasBanner = intent.hasExtra("banner");
        // AdDetailActivity keeps its latest instance in a static field; other openers get no callbacks.
        if ("AdDetailActivity".equals(intent.getStringExtra("class")) && AdDetailActivity.activity instanceof AdapterCallback) {
            adapterCallback = (AdapterCallback) AdDetailActivity.activity;
        }

        SliderLayout slider = findViewById(R.id.slider);
        try {
            images = new JSONArray(intent.getStringExtra("images"));
            for (int i = 0; i < images.length(); i++) {
                FullScreenSliderView sliderView = new FullScreenSliderView(this, isVideo(i), false);
                sliderView.image(((JSONObject) images.get(i)).getString("big")).setScaleType(BaseSliderView.ScaleType.CenterInside);
                slider.addSlider(sliderView);
            }
        } catch (JSONException e) {
            images = new JSONArray();
        }
        if (intent.getBooleanExtra("isYandex", false)) {
            slider.addSlider(new FullScreenSliderView(this, false, true));
        }

        slider.stopAutoCycle();
        slider.addOnPageChangeListener(this);
        curSliderPosition = Integer.parseInt(intent.getStringExtra("position"));
        if (curSliderPosition > 0) {
            slider.setCurrentPosition(curSliderPosition);
        }
    }

    private boolean isVideo(int position) {
        return video_url.length() > 0 && (position == 1 || images.length() == 1);
    }

    private boolean isBanner(int position) {
        return hasBanner && position == images.length() - 1;
    }

    /**
     * Called by FullScreenSliderView on a single tap of an image page.
     */
    public void onSliderClick() {
        if (adapterCallback == null) {
            return;
        }
        if (isVideo(curSliderPosition)) {
            adapterCallback.doPlayVideo(this);
        } else if (isBanner(curSliderPosition)) {
            adapterCallback.doLastAdBanner(this);
        }
    }

    @Override
    public void onPageSelected(int position) {
        curSliderPosition = position;
        if (adapterCallback != null && isBanner(position)) {
            adapterCallback.sendAdLastViewedEvent();
        }
    }

    @Override
    public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {}

    @Override
    public void onPageScrollStateChanged(int state) {}
}
