/*
 * Checks the home feed against the server's own ad list. It covers the first page of 20 cards,
 * paging to the rest on scroll, pull-to-refresh, the region filter, recovery from a refused token,
 * and where each part of a card leads. Expected values come from serverAds and from the server's
 * request log (requests, counted by feedRequests), so no fixed list of titles is assumed.
 * Asynchronous loads are awaited with waitUntil before the feed is compared. The refresh listener
 * is read by reflection and called directly.
 */
package com.selbevia.bazarkg.feed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.selbevia.bazarkg.R;
import com.selbevia.bazarkg.ads.AdDetailActivity;
import com.selbevia.bazarkg.ads.AdsListActivity;
import com.selbevia.bazarkg.ads.AdsSellerActivity;
import com.selbevia.bazarkg.common.SharedData;
import com.selbevia.bazarkg.company.CompanyDetailActivity;

import org.json.JSONObject;
import org.junit.Test;

import java.lang.reflect.Field;
import java.util.Base64;
import java.util.List;

/** The home feed: the launcher's start, paging, refresh, the region chooser, a lost session, taps on a card. */
public class HomeFeedTest extends FeedTestBase {

    @Test
    public void launcherOpensTheFeedWithTheNewestAdsThatPagesAndRefreshes() throws Exception {
        AdsListActivity home = startApp();
        RecyclerView feed = home.findViewById(R.id.recycle_view);
        assertEquals("All regions", ((TextView) home.findViewById(R.id.toolbar_txt)).getText().toString());

        // The first page: the server's 20 newest active ads, under the category tiles.
        List<JSONObject> active = serverAds(ad -> true);
        // The first page must be exactly the server's 20 newest ads. cardTitles skips the tiles
        // block, whose view type is negative.
        assertEquals(titles(active.subList(0, 20)), cardTitles(feed));
        List<String> tiles = visibleTexts(feed.getChildAt(0));
        // Magazines is the first tile, ahead of the top categories, which are only checked for
        // presence.
        assertEquals("Magazines", tiles.get(0));
        assertTrue(tiles.containsAll(List.of("Transport", "Real estate", "Electronics", "Home and garden", "Services")));

        // The newest card with its price, currency and photo.
        JSONObject newest = active.get(0);
        // Adapter position 1 is the newest ad because position 0 is the tiles block. The price
        // text "18 000 som" depends on that ad's data and on the app grouping thousands with a
        // space.
        List<String> card = visibleTexts(feed.findViewHolderForAdapterPosition(1).itemView);
        assertTrue(card.toString(), card.containsAll(List.of(newest.getString("title"), "18 000 som")));
        // The image loader fetches a photo when its view is first drawn.
        View thumbnail = feed.findViewHolderForAdapterPosition(1).itemView.findViewById(R.id.thumbnail_img);
        // Drawing onto a bitmap of the view's own size triggers the load. The log holds only
        // paths, so the photo URL is cut to its part from /media/ onwards before the lookup.
        thumbnail.draw(new Canvas(Bitmap.createBitmap(thumbnail.getWidth(), thumbnail.getHeight(), Bitmap.Config.ARGB_8888)));
        String photo = newest.getJSONArray("images").getJSONObject(0).getString("square");
        waitUntil("the photo", () -> requests().contains("GET " + photo.substring(photo.indexOf("/media/")) + " 200"));

        // Scrolling to the end asks for the next page, which adds the rest once each.
        int requests = feedRequests();
        // Scrolls down by 2000 pixels at a time, idling after each step, until a new GET /ads
        // appears in the log, and gives up after 50 tries. If the next page was never requested,
        // the wait below fails.
        for (int i = 0; i < 50 && feedRequests() == requests; i++) {
            feed.scrollBy(0, 2000);
            shadowOf(Looper.getMainLooper()).idle();
        }
        waitUntil("the second page", () -> cardTitles(feed).size() == active.size());
        // Comparing the full title lists shows that every ad appears once and in the server's
        // order after paging.
        assertEquals(titles(active), cardTitles(feed));

        // Pulling down loads the first page again in place of the list.
        refreshListener(home.adsListFragment.requireView().findViewById(R.id.swipeContainer)).onRefresh();
        // Two more feed requests than before scrolling: one for page two and one for the refresh.
        // The size dropping back to 20 shows that the refresh replaced the list rather than
        // appending to it.
        waitUntil("the refresh", () -> feedRequests() == requests + 2 && cardTitles(feed).size() == 20);
        assertEquals(titles(active.subList(0, 20)), cardTitles(feed));
    }

    @Test
    public void regionChooserReloadsTheFeedForTheRegionAndShowsWhenItHasNoAds() throws Exception {
        AdsListActivity home = startApp();
        RecyclerView feed = home.findViewById(R.id.recycle_view);
        TextView title = home.findViewById(R.id.toolbar_txt);

        // Tapping the toolbar opens the region bottom sheet that choose searches.
        home.toolbar.performClick();
        choose(home, "Osh region");
        // Region 20 is the id that the server's ads carry for the Osh region.
        List<JSONObject> osh = serverAds(ad -> ad.optInt("region") == 20);
        waitUntil("the region's ads", () -> cardTitles(feed).equals(titles(osh)));
        assertEquals("Osh region", title.getText().toString());

        home.toolbar.performClick();
        choose(home, "Naryn region");
        View page = home.adsListFragment.requireView();
        waitUntil("the empty state", () -> page.findViewById(R.id.noAds_layout).getVisibility() == View.VISIBLE);
        // With no ads, the swipe container is hidden and the empty layout takes its place.
        assertEquals(View.GONE, page.findViewById(R.id.swipeContainer).getVisibility());
        assertEquals("Naryn region", title.getText().toString());
        // The chosen region is stored in preferences as a JSON object, and 30 is the id expected
        // for Naryn.
        assertEquals(30, new JSONObject(app.getStringFromPref("region_id")).getInt("id"));
    }

    @Test
    public void aSessionTheServerRefusesIsLoggedOutAndTheFeedAskedAgain() throws Exception {
        // A stored login whose token the server no longer accepts (its signature doesn't match).
        String payload = Base64.getEncoder().withoutPadding().encodeToString("{\"id\":1,\"hash\":\"5e11e7a1b2\"}".getBytes());
        // The token is stored before startApp, so the very first feed request already carries it.
        app.saveStringToPref("token", "eyJhbGciOiJIUzI1NiJ9." + payload + ".c2lnbmF0dXJl");

        RecyclerView feed = startApp().findViewById(R.id.recycle_view);
        // Even with the refused token, the feed ends up showing the normal first page.
        assertEquals(titles(serverAds(ad -> true).subList(0, 20)), cardTitles(feed));
        List<String> log = requests();
        // A 401 for the feed must come before a 200, so the app repeated the request after being
        // refused.
        assertTrue(log.toString(), log.indexOf("GET /ads 401") >= 0 && log.indexOf("GET /ads 401") < log.indexOf("GET /ads 200"));
        // The refusal clears both the in-memory session in SharedData and the stored token.
        assertFalse(SharedData.isLoggedIn);
        assertNull(SharedData.token);
        assertNull(app.getStringFromPref("token"));
    }

    @Test
    public void aCardOpensItsAdAndItsSellersPageOrShop() throws Exception {
        AdsListActivity home = startApp();
        RecyclerView feed = home.findViewById(R.id.recycle_view);
        // The newest ad is a private seller's, the next one the shop's.
        View privateCard = feed.findViewHolderForAdapterPosition(1).itemView;
        // Position 2 holds the shop's ad, which shows a seller block that the private card hides.
        View shopCard = feed.findViewHolderForAdapterPosition(2).itemView;
        JSONObject privateAd = serverAds(ad -> true).get(0);

        privateCard.performClick();
        AdDetailActivity detail = follow(home, AdDetailActivity.class);
        // The detail screen receives the ad as a JSON string extra whose ad_id equals the server
        // ad's id.
        assertEquals(privateAd.getInt("id"), new JSONObject(detail.getIntent().getStringExtra("data")).getInt("ad_id"));
        assertTrue(visibleTexts(detail.getWindow().getDecorView()).contains(privateAd.getString("title")));

        privateCard.findViewById(R.id.user_image).performClick();
        // The avatar starts the seller page keyed by the ad's user_hash extra.
        Intent seller = shadowOf(home).getNextStartedActivity();
        assertEquals(AdsSellerActivity.class.getName(), seller.getComponent().getClassName());
        assertEquals(privateAd.getString("user_hash"), seller.getStringExtra("user_hash"));

        assertEquals(View.GONE, privateCard.findViewById(R.id.seller_layout).getVisibility());
        shopCard.findViewById(R.id.seller_layout).performClick();
        Intent shop = shadowOf(home).getNextStartedActivity();
        assertEquals(CompanyDetailActivity.class.getName(), shop.getComponent().getClassName());
        // The shop card's seller block opens the company page with dealer_id 1.
        assertEquals(1, shop.getIntExtra("dealer_id", 0));
    }

    /**
     * Counts feed requests whatever their status, so a 401 and its repeat count as two.
     */
    private int feedRequests() {
        return (int) requests().stream().filter(line -> line.startsWith("GET /ads ")).count();
    }

    /**
     * Reads SwipeRefreshLayout's private mListener field by reflection, so the test can call
     * onRefresh as a pull-down would. This depends on the library keeping that field name.
     */
    private static SwipeRefreshLayout.OnRefreshListener refreshListener(SwipeRefreshLayout layout) throws Exception {
        Field listener = SwipeRefreshLayout.class.getDeclaredField("mListener");
        listener.setAccessible(true);
        return (SwipeRefreshLayout.OnRefreshListener) listener.get(layout);
    }
}
