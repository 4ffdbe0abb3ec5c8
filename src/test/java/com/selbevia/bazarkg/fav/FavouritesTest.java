/*
 * Tests the favourites tab on the home screen. openTab taps the bottom item and returns the view
 * of the fragment tagged favoritesFragment. Both tests switch between its tab 0, favourite ads,
 * and tab 1, followed sellers, and both use the same RecyclerView, swipe layout and empty layout
 * for the two tabs. Server state changes either through the app's screens or directly through
 * ApiRestClient. request waits for the matching line in the server log before pull reloads the
 * list.
 */
package com.selbevia.bazarkg.fav;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.view.View;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.google.android.material.tabs.TabLayout;
import com.loopj.android.http.JsonHttpResponseHandler;
import com.selbevia.bazarkg.R;
import com.selbevia.bazarkg.ads.AdDetailActivity;
import com.selbevia.bazarkg.ads.AdsListActivity;
import com.selbevia.bazarkg.ads.AdsSellerActivity;
import com.selbevia.bazarkg.company.CompanyDetailActivity;
import com.selbevia.bazarkg.login.LoginActivity;
import com.selbevia.bazarkg.network.ApiRestClient;

import org.junit.Test;

import java.util.List;

/** The favourites tab: favourite ads and followed sellers. */
public class FavouritesTest extends FavTestBase {

    /**
     * requireView fails if the fragment found by its tag has no view yet.
     */
    private static View openTab(AdsListActivity home) {
        home.findViewById(R.id.favorites_item).performClick();
        return home.getSupportFragmentManager().findFragmentByTag("favoritesFragment").requireView();
    }

    @Test
    public void favouriteFromDetailThenListedWithFollowedSellers() {
        AdsListActivity home = startApp();
        View tab = openTab(home);
        // With no session the tab shows noLoggedIn_lt, whose login button starts LoginActivity.
        View prompt = tab.findViewById(R.id.noLoggedIn_lt);
        assertEquals(View.VISIBLE, prompt.getVisibility());
        assertTrue(visibleTexts(prompt).contains(home.getString(R.string.login_to_save_favorites)));
        prompt.findViewById(R.id.login_btn).performClick();
        follow(home, LoginActivity.class);

        logIn("700300400", "user12345");
        // A new home screen is started after logIn, because the first one was created while logged
        // out.
        home = startApp();
        RecyclerView feed = home.findViewById(R.id.recycle_view);
        row(feed, 1).performClick();
        AdDetailActivity detail = follow(home, AdDetailActivity.class);
        waitUntil("the ad", () -> ((TextView) detail.findViewById(R.id.title_txt)).length() > 0);
        String title = ((TextView) detail.findViewById(R.id.title_txt)).getText().toString();
        // Favouriting from the detail menu posts to ads 7, so feed row 1 is expected to be ad 7.
        request("POST /ads/7/favourite 200", () -> shadowOf(detail).clickMenuItem(R.id.menu_item_favorite));

        tab = openTab(home);
        RecyclerView list = tab.findViewById(R.id.recycleView);
        // pull reloads the list, which then holds 4 favourites with the new one at position 0.
        pull(tab.findViewById(R.id.swipeContainer));
        waitUntil("the favourites", () -> list.getAdapter().getItemCount() == 4);
        assertTrue(visibleTexts(row(list, 0)).contains(title));
        row(list, 0).performClick();
        AdDetailActivity favourite = follow(home, AdDetailActivity.class);
        waitUntil("the ad", () -> title.contentEquals(((TextView) favourite.findViewById(R.id.title_txt)).getText()));

        ((TabLayout) tab.findViewById(R.id.tabLayout)).getTabAt(1).select();
        // Tab 1 lists 2 followed sellers. The company row starts with its name and ad count, and
        // the rows also show ads by those sellers.
        waitUntil("the sellers", () -> list.getAdapter().getItemCount() == 2);
        List<String> texts = rowTexts(list);
        assertEquals(List.of("TechnoMarket", "16 ads"), texts.subList(0, 2));
        assertTrue(texts.containsAll(List.of("AirPods Pro 2", "Aibek", "8 ads", "Toyota Camry 2015")));
        // Tapping seller_rl on the company row opens CompanyDetailActivity, and on the second row
        // it opens AdsSellerActivity.
        row(list, 0).findViewById(R.id.seller_rl).performClick();
        follow(home, CompanyDetailActivity.class);
        row(list, 1).findViewById(R.id.seller_rl).performClick();
        follow(home, AdsSellerActivity.class);
    }

    @Test
    public void emptyStatesOfBothTabsAndPaging() {
        startApp();
        // The owner's account starts with no favourite ads and follows exactly one seller.
        logIn("550500600", "dealer123");
        AdsListActivity home = startApp();
        View tab = openTab(home);
        RecyclerView list = tab.findViewById(R.id.recycleView);
        View swipe = tab.findViewById(R.id.swipeContainer);
        View empty = tab.findViewById(R.id.noFavorites_layout);
        waitUntil("the empty favourites", () -> empty.getVisibility() == View.VISIBLE);
        assertTrue(visibleTexts(empty).contains(home.getString(R.string.no_favorite_ads)));

        TabLayout tabs = tab.findViewById(R.id.tabLayout);
        tabs.getTabAt(1).select();
        waitUntil("the followed seller", () -> list.getAdapter().getItemCount() == 1);
        assertTrue(swipe.isShown() && list.isShown() && !empty.isShown());
        // The follow is removed through the API client rather than the screen. request waits for
        // the server's DELETE, and pull then shows the empty sellers state.
        request("DELETE /user/5e11e7a1b2/follow 200",
                () -> ApiRestClient.delete("/user/5e11e7a1b2/follow", null, new JsonHttpResponseHandler()));
        pull((SwipeRefreshLayout) swipe);
        waitUntil("the empty sellers", () -> empty.isShown());
        assertTrue(visibleTexts(empty).contains(home.getString(R.string.no_favorite_shops_title)));

        // 30 ads are favourited through the API, each one waited for, so the list spans more than
        // one page.
        for (int id = 1; id <= 30; id++) {
            String path = "/ads/" + id + "/favourite";
            request("POST " + path + " 200", () -> ApiRestClient.post(path, null, new JsonHttpResponseHandler()));
        }
        tabs.getTabAt(0).select();
        // The first page holds 20 favourites.
        waitUntil("the first page", () -> list.getAdapter().getItemCount() == 20);
        assertTrue(list.isShown() && !empty.isShown());
        // Scrolling far past the end fetches the next page and raises the count to 24.
        request("GET /ads/favourites/all 200", () -> list.scrollBy(0, 100000));
        waitUntil("the second page", () -> list.getAdapter().getItemCount() == 24);
        // pull starts over from the first page, so the count drops back to 20.
        pull((SwipeRefreshLayout) swipe);
        waitUntil("the first page again", () -> list.getAdapter().getItemCount() == 20);
    }
}
