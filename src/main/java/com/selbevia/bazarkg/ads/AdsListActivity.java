package com.selbevia.bazarkg.ads;

import android.content.Intent;
import android.os.Bundle;

import com.selbevia.bazarkg.base.BaseActivity;

/**
 * The home screen: the drawer, the bottom bar and its three tabs (feed, favourites, cabinet).
 * Single top, so a push, a search result or another screen's drawer reaches it as a new intent.
 */
public class AdsListActivity extends BaseActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContent();
        // The toolbar shows the region or the tab in its own toolbar_txt.
        getSupportActionBar().setDisplayShowTitleEnabled(false);
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // The feed reads its extras (pushData, doLoadData) from the activity's intent in onResume.
        setIntent(intent);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Another screen's drawer asks for a tab (BaseActivity.openFragment).
        int tab = getIntent().getIntExtra("tab", -1);
        if (tab != -1) {
            getIntent().removeExtra("tab");
            setMenuItem(bottomNavigationView.getMenu().getItem(tab).getItemId());
        }
    }
}
