/*
 * Reads a JSON payment description from the "data" extra and sets the title from its "label". It
 * rewrites each bare image name into an object holding a full URL under "big", then passes the
 * description and the user id to the two-tab pager adapter. Finally it binds the tab strip to the
 * pager.
 */
package com.selbevia.bazarkg.userprofile;

import android.content.Intent;
import android.os.Bundle;

import androidx.viewpager.widget.ViewPager;

import com.selbevia.bazarkg.R;
import com.selbevia.bazarkg.base.RootActivity;
import com.selbevia.bazarkg.common.SharedData;
import com.google.android.material.tabs.TabLayout;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class UserBalanceInstructionActivity extends RootActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentViewWithBackButton(R.layout.content_profile_balance_instruction);

        ViewPager viewPager = (ViewPager) findViewById(R.id.viewpager);
        TabLayout tabLayout = (TabLayout) findViewById(R.id.tabLayout);

        SharedData app = (SharedData) getApplication();

        Intent intent = getIntent();
        // Without this extra no adapter is set, so the tab strip is bound to a pager with no
        // pages.
        if(intent.hasExtra("data")) {
            try {
                JSONObject data = new JSONObject(intent.getStringExtra("data"));
                setTitle(data.getString("label"));

                JSONArray images = data.getJSONArray("images");
                JSONArray newImages = new JSONArray();
                // Each entry "a.png" becomes {"big": base URL + "a.png"}, the shape the image tab
                // reads when it builds its slides.
                for (int i = 0; i < images.length(); ++i) {
                    String imgURL = "https://www.shop.example/payment/"+images.get(i);
                    JSONObject image = new JSONObject()
                            .put("big", imgURL);
                    newImages.put(image);
                }
                // Replacing the array in the same object means the adapter only ever sees the
                // wrapped objects.
                data.put("images", newImages);

                viewPager.setAdapter(new UserBalanceInstructionPagesAdapter(getSupportFragmentManager(), data, app.getUserId_2(), this));

            } catch (JSONException e) {

            }
        }   //  if(intent.hasExtra("data"))


        // The tab titles come from the adapter's getPageTitle.
        tabLayout.setupWithViewPager(viewPager);
    }

}
