/*
 * Supplies two fixed tabs. Position 0 is an instruction text fragment built from the
 * "instructions" string and the user id. Position 1 is the image slider fragment built from the
 * "images" array. Titles come from a string array resource indexed by position, so that array
 * needs at least two entries.
 */
package com.selbevia.bazarkg.userprofile;

import android.content.Context;
import android.content.res.Resources;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentPagerAdapter;

import com.selbevia.bazarkg.R;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class UserBalanceInstructionPagesAdapter extends FragmentPagerAdapter {

    private final String[] titles;
    private final JSONObject data;
    private final String userId;

    public UserBalanceInstructionPagesAdapter(FragmentManager fm, JSONObject data, String userId, Context context) {
        super(fm);

        Resources resources = context.getResources();
        titles =  resources.getStringArray(R.array.balance_instruct_payment_tab_title);

        this.data = data;
        this.userId = userId;
    }

    @Override
    public Fragment getItem(int position) {

        if(position == 0) {
            try {
                // A missing "instructions" key gives the text tab an empty string instead of
                // failing.
                return new UserBalanceInstructionAFragment(data.getString("instructions"), userId);
            } catch(JSONException je) {
                return new UserBalanceInstructionAFragment("", userId);
            }
        } else
        if(position == 1) {
            try {
                // A missing "images" key gives the slider tab an empty list.
                return new UserBalanceInstructionBFragment(data.getJSONArray("images"));
            } catch (JSONException je) {
                return new UserBalanceInstructionBFragment(new JSONArray());
            }
        }
        // Reached for any other position.
        return null;
    }

    @Override
    public CharSequence getPageTitle(int position) {
        // This indexes the resource array directly, so it must be at least as long as getCount.
        return titles[position];
    }

    @Override
    public int getCount() {
        // Fixed at 2, matching the two branches in getItem.
        return 2;
    }
}
