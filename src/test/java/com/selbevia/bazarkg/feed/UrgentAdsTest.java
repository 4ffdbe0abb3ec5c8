/*
 * Opens the urgent ads screen from the drawer and checks its list against the server's ads flagged
 * is_urgent, its highlighted cards, and the promo text behind its menu item. The second test uses
 * the drawer on that screen to return to the home feed. The feed must come back with the main
 * bottom bar item selected.
 */
package com.selbevia.bazarkg.feed;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.view.View;

import androidx.recyclerview.widget.RecyclerView;

import com.selbevia.bazarkg.R;
import com.selbevia.bazarkg.ads.AdsListActivity;
import com.selbevia.bazarkg.ads.UrgentAdsActivity;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;

import java.util.List;

public class UrgentAdsTest extends FeedTestBase {

    @Test
    public void drawerOpensTheUrgentAdsWithTheirPromoText() throws Exception {
        AdsListActivity home = startApp();
        // Drawer position 9 starts the urgent ads screen.
        app.drawer.setSelection(9, true);
        UrgentAdsActivity urgent = follow(home, UrgentAdsActivity.class);
        RecyclerView list = urgent.findViewById(R.id.recycleView);
        List<JSONObject> expected = serverAds(ad -> ad.optInt("is_urgent") == 1);
        waitUntil("the urgent ads", () -> cardTitles(list).equals(titles(expected)));
        // Urgent cards show their urgent layout; only the first laid-out row is checked.
        assertEquals(View.VISIBLE, list.getChildAt(0).findViewById(R.id.urgent_ad_layout).getVisibility());

        shadowOf(urgent).clickMenuItem(R.id.menu_item);
        AlertDialog info = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("Urgent ads promo", shadowOf(info).getMessage().toString());
    }

    @Test
    public void drawerOnTheUrgentAdsTakesTheUserBackToTheHomeFeed() {
        AdsListActivity home = startApp();
        app.drawer.setSelection(9, true);
        UrgentAdsActivity urgent = follow(home, UrgentAdsActivity.class);
        assertEquals("Urgent ads", urgent.toolbar.getTitle().toString());

        // From another screen, position 8 starts the home screen anew instead of switching a tab.
        app.drawer.setSelection(8, true);
        AdsListActivity back = follow(urgent, AdsListActivity.class);
        RecyclerView feed = back.findViewById(R.id.recycle_view);
        // More than one item means ad cards have loaded after the tiles block.
        waitUntil("the home feed", () -> feed.getAdapter() != null && feed.getAdapter().getItemCount() > 1);
        assertEquals(R.id.main_item, back.bottomNavigationView.getSelectedItemId());
    }
}
