/*
 * Taps the category tiles at the top of the home feed and walks the category picker from a top
 * category down to a leaf. It then checks the leaf's result list against the server's own ads and
 * re-sorts that list by price. The picker shows each level in the same RecyclerView, so rowTexts
 * is read again after every tap, and the toolbar's navigation button steps back one level.
 * Expected orders are computed from serverAds, so the test follows whatever ads the server holds.
 */
package com.selbevia.bazarkg.feed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;
import androidx.recyclerview.widget.RecyclerView;

import com.selbevia.bazarkg.R;
import com.selbevia.bazarkg.ads.AdsListActivity;
import com.selbevia.bazarkg.ads.AdsResultListActivity;
import com.selbevia.bazarkg.company.CompaniesActivity;
import com.selbevia.bazarkg.pages.CategorySelectActivity;

import org.json.JSONObject;
import org.junit.Test;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;

/** The feed's category tiles: the tree of a category down to a leaf, whose ads list sorts. */
public class CategoriesTest extends FeedTestBase {

    @Test
    public void aTileDrillsDownToALeafWhoseAdsListSorts() throws Exception {
        AdsListActivity home = startApp();
        // Child 0 of the feed is the block of category tiles; tiles are searched inside it by
        // their label.
        ViewGroup tiles = (ViewGroup) ((RecyclerView) home.findViewById(R.id.recycle_view)).getChildAt(0);

        // The Magazines tile starts the companies screen instead of a category picker, and passes
        // isBack as true.
        tile(tiles, "Magazines").performClick();
        Intent shops = shadowOf(home).getNextStartedActivity();
        assertEquals(CompaniesActivity.class.getName(), shops.getComponent().getClassName());
        assertTrue(shops.getBooleanExtra("isBack", false));

        tile(tiles, "Electronics").performClick();
        CategorySelectActivity categories = follow(home, CategorySelectActivity.class);
        RecyclerView rows = categories.findViewById(R.id.recycleView);
        assertEquals("Electronics", categories.getTitle().toString());
        // Each level starts with the all-in-category entry, followed by that category's children.
        assertEquals(List.of("All in categories \"Electronics\"", "Phones", "Computers", "Accessories"), rowTexts(rows));

        row(rows, "Computers").performClick();
        assertEquals(List.of("All in categories \"Computers\"", "Laptops"), rowTexts(rows));
        // The navigation button goes one level up within the same activity, so both the title and
        // the rows return to Electronics.
        navigationButton(categories.toolbar).performClick();
        assertEquals("Electronics", categories.getTitle().toString());
        assertEquals(List.of("All in categories \"Electronics\"", "Phones", "Computers", "Accessories"), rowTexts(rows));

        row(rows, "Computers").performClick();
        row(rows, "Laptops").performClick();
        // Picking a leaf finishes the picker and starts the results screen for that category.
        assertTrue(categories.isFinishing());
        AdsResultListActivity result = follow(categories, AdsResultListActivity.class);
        RecyclerView list = result.findViewById(R.id.recycle_view);
        // Category 6 is the id behind Laptops; the dictionary test maps the same id to the Laptops
        // leaf.
        List<JSONObject> laptops = serverAds(ad -> ad.optInt("category") == 6);
        waitUntil("the category's ads", () -> cardTitles(list).equals(titles(laptops)));
        assertEquals("Laptops", result.getTitle().toString());

        result.findViewById(R.id.sort_lt).performClick();
        choose(result, "Price cheap ads");
        List<JSONObject> cheapFirst = new ArrayList<>(laptops);
        // Sorts the server's laptops by their som price for the expected cheap-first order.
        // List.sort is stable, so ads with equal prices keep the server's order.
        cheapFirst.sort(Comparator.comparingLong(CategoriesTest::priceInSom));
        waitUntil("the cheapest first", () -> cardTitles(list).equals(titles(cheapFirst)));
        assertEquals("Price cheap ads", ((TextView) result.findViewById(R.id.sort_txt)).getText().toString());
    }

    /**
     * findViewsWithText matches views whose text contains the name, ignoring case. The first
     * match's parent is returned so that the click lands on the tile's container, and get(0)
     * throws if nothing matched.
     */
    private static View tile(ViewGroup tiles, String name) {
        ArrayList<View> found = new ArrayList<>();
        tiles.findViewsWithText(found, name, View.FIND_VIEWS_WITH_TEXT);
        return (View) found.get(0).getParent();
    }

    /**
     * Idles the main looper first so the adapter's latest change is laid out. It then joins the
     * visible texts of every laid-out row; rows scrolled out of view are not included.
     */
    private static List<String> rowTexts(RecyclerView rows) {
        shadowOf(android.os.Looper.getMainLooper()).idle();
        List<String> texts = new ArrayList<>();
        for (int i = 0; i < rows.getChildCount(); i++) {
            texts.addAll(visibleTexts(rows.getChildAt(i)));
        }
        return texts;
    }

    /**
     * The Toolbar's up button is its ImageButton child, and the first one found is returned.
     */
    private static View navigationButton(Toolbar toolbar) {
        for (int i = 0; i < toolbar.getChildCount(); i++) {
            if (toolbar.getChildAt(i) instanceof ImageButton) {
                return toolbar.getChildAt(i);
            }
        }
        throw new AssertionError("the toolbar has no navigation button");
    }

    /**
     * Returns the amount of the price entry whose id is 1, the currency that the dictionary test
     * shows printed as som. An ad without that entry, or malformed JSON, fails the test with an
     * AssertionError.
     */
    private static long priceInSom(JSONObject ad) {
        try {
            for (int i = 0; i < ad.getJSONArray("prices").length(); i++) {
                JSONObject price = ad.getJSONArray("prices").getJSONObject(i);
                if (price.getInt("id") == 1) {
                    return price.getLong("price");
                }
            }
            throw new AssertionError("no price in som: " + ad);
        } catch (org.json.JSONException e) {
            throw new AssertionError(e);
        }
    }
}
