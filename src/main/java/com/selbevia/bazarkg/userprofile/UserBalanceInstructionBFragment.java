/*
 * Shows a list of image objects as a slider that the user swipes by hand, and opens a full-screen
 * viewer on tap. The images arrive as a JSON string in the fragment arguments, so a recreated
 * fragment can rebuild them. onCreate parses that string, and onViewCreated builds one slide per
 * entry from its "big" URL. onPageSelected keeps the current index up to date for the click
 * handler.
 */
package com.selbevia.bazarkg.userprofile;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.Fragment;

import com.daimajia.slider.library.Indicators.PagerIndicator;
import com.daimajia.slider.library.SliderLayout;
import com.daimajia.slider.library.SliderTypes.BaseSliderView;
import com.daimajia.slider.library.Tricks.ViewPagerEx;
import com.selbevia.bazarkg.R;
import com.selbevia.bazarkg.helpers.FullScreenView;
import com.selbevia.bazarkg.helpers.sliders.CustomSliderView;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class UserBalanceInstructionBFragment extends Fragment
        implements BaseSliderView.OnSliderClickListener, ViewPagerEx.OnPageChangeListener {
    /**
     * Parsed list of objects, each with a "big" URL. It is empty when the argument does not parse.
     */
    private JSONArray images;
    /**
     * Index of the visible slide. It is reset to 0 whenever the view is rebuilt, updated by
     * onPageSelected and read by onSliderClick.
     */
    private int curSliderPosition;
    private Activity activity;

    // The system recreates the tab through this after a rotation; onCreate reads the arguments.
    public UserBalanceInstructionBFragment() {
    }

    /**
     * The array is stored as a string because a Bundle has no JSONArray type; the no-argument
     * constructor depends on these arguments being set.
     */
    public UserBalanceInstructionBFragment(JSONArray images) {
        Bundle args = new Bundle();
        args.putString("images", images.toString());
        setArguments(args);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        try {
            // A parse failure falls back to an empty list, so the slider loop adds no slides.
            this.images = new JSONArray(getArguments().getString("images"));
        } catch (JSONException je) {
            this.images = new JSONArray();
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_profile_balance_instruction_b, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        activity = getActivity();
        curSliderPosition = 0;

        SliderLayout mSlider = (SliderLayout)view.findViewById(R.id.slider);
        mSlider.setCustomIndicator((PagerIndicator) view.findViewById(R.id.custom_indicator));
        try {
            // A malformed entry ends the loop at that point; slides added before it are kept.
            for (int i = 0; i < images.length(); ++i) {
                JSONObject slider = images.getJSONObject(i);
                CustomSliderView sliderView = new CustomSliderView(getActivity(), false);

                sliderView
                    .image(slider.getString("big"))
                    .setScaleType(BaseSliderView.ScaleType.CenterInside)
                    .setOnSliderClickListener(this);
                mSlider.addSlider(sliderView);
            }   //  for(int)
        } catch(JSONException je) {
        }

        // The interval set below is for automatic cycling, which stopAutoCycle turns off, so
        // slides change only when the user swipes.
        mSlider.setPresetTransformer(SliderLayout.Transformer.Default);
        mSlider.setDuration(8000);

        mSlider.addOnPageChangeListener(this);
        mSlider.stopAutoCycle();
    }


    @Override
    public void onPageSelected(int position) {
        curSliderPosition = position;
    }

    @Override
    public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {}
    @Override
    public void onPageScrollStateChanged(int state) {}

    @Override
    public void onSliderClick(BaseSliderView slider) {
        // The whole list and the current index go to the viewer, so it opens on the same slide.
        // The position travels as a string, and "class" carries the host activity's simple name.
        Intent intent = new Intent(getActivity(), FullScreenView.class);
        intent.putExtra("title", "");
        intent.putExtra("position", String.valueOf(curSliderPosition));
        intent.putExtra("images", images.toString());
        intent.putExtra("class", activity.getClass().getSimpleName());
        startActivity(intent);
    }
}
