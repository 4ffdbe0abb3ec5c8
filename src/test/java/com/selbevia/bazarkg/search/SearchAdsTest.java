/*
 * Robolectric tests of the search form, reached from the drawer, the feed's menu and a company
 * page. Each test fills rows, sheets and list screens as a user would, then checks the count on
 * the results button and the ads listed against ads computed from the server's data file. A
 * counting thread pool, installed before each test, lets waitForCount wait until every count
 * request is answered, so that a late answer to one step cannot overwrite the next. Helpers at the
 * end read that data file fresh, convert prices to som, and sort and title the expected ads.
 */
package com.selbevia.bazarkg.search;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.SearchView;
import android.widget.Switch;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;

import com.selbevia.bazarkg.AppTestBase;
import com.selbevia.bazarkg.R;
import com.selbevia.bazarkg.ads.AdsListActivity;
import com.selbevia.bazarkg.ads.AdsListAdapter;
import com.selbevia.bazarkg.ads.AdsResultListActivity;
import com.selbevia.bazarkg.common.Utilities;
import com.selbevia.bazarkg.company.CompaniesActivity;
import com.selbevia.bazarkg.company.CompanyDetailActivity;
import com.selbevia.bazarkg.helpers.bottomsheet.BottomSheetCustomFragment;
import com.selbevia.bazarkg.helpers.listsearch.ListSearchTableView;
import com.selbevia.bazarkg.pages.CategorySelectActivity;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;

import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.List;
import java.util.concurrent.SynchronousQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * The search form (SearchAdsActivity) as a user fills it, from the drawer, the feed's menu and a
 * company page; expected ads are read from the stand-in server's data file.
 */
public class SearchAdsTest extends AppTestBase {

    /**
     * Category, price range, two brands and a sort are set in turn, each followed by waitForCount,
     * so the button's count reflects all of them.
     */
    @Test
    public void filtersShowExactlyTheMatchingAdsSortedAsChosen() throws Exception {
        AdsListActivity home = startApp();
        app.drawer.setSelection(1, true);
        SearchAdsActivity search = follow(home, SearchAdsActivity.class);
        Button button = shown(search);

        pickCategory(search, "Electronics", "Phones");
        waitForCount(search);
        // The expected rule below treats both ends of the price range as inclusive.
        typeRange(search, "price", "20000", "60000");
        waitForCount(search);
        // The brand row is a multi-choice sheet: both brands are tapped, then done closes it.
        row(search, "field_11").findViewById(R.id.input_txt).performClick();
        View sheet = sheet(search);
        tap(sheet.findViewById(R.id.recycleView), "Apple");
        tap(sheet.findViewById(R.id.recycleView), "Samsung");
        sheet.findViewById(R.id.done_btn).performClick();
        waitForCount(search);
        chooseSort(search, "Price expensive ads");

        // Expected: active ads with category 3, a som price from 20000 to 60000 and field_11 of
        // 111 or 112, listed most expensive first.
        List<String> expected = titles(sortedByPrice(ads(a -> a.getInt("category") == 3
                && som(a) >= 20000 && som(a) <= 60000
                && Arrays.asList(111, 112).contains(a.getJSONObject("fields").optInt("field_11"))), true));
        // The expected list must hold exactly two ads, so a broken expectation cannot pass on an
        // empty list.
        assertEquals(2, expected.size());
        assertEquals(search.getString(R.string.show_results) + " (2)", button.getText().toString());
        // The brand row shows the ticked names joined by a comma and a space.
        assertEquals(Arrays.asList("Apple, Samsung"), visibleTexts(row(search, "field_11").findViewById(R.id.input_txt)));

        button.performClick();
        AdsResultListActivity result = follow(search, AdsResultListActivity.class);
        // The results screen takes the leaf category's name as its title and keeps the chosen sort
        // label.
        assertEquals("Phones", result.getTitle().toString());
        assertEquals(expected, adTitles(result.findViewById(R.id.recycle_view)));
        assertEquals("Price expensive ads", ((TextView) result.findViewById(R.id.sort_txt)).getText().toString());
    }

    /**
     * Brands ticked before a search inside the sheet must survive the query narrowing and then
     * clearing the list; three brands are listed in all.
     */
    @Test
    public void brandsTickedBeforeASearchInTheSheetStayTicked() throws Exception {
        AdsListActivity home = startApp();
        app.drawer.setSelection(1, true);
        SearchAdsActivity search = follow(home, SearchAdsActivity.class);
        shown(search);
        pickCategory(search, "Electronics", "Phones");
        waitForCount(search);
        row(search, "field_11").findViewById(R.id.input_txt).performClick();
        View sheet = sheet(search);
        RecyclerView brands = sheet.findViewById(R.id.recycleView);
        SearchView box = sheet.findViewById(R.id.searchView);
        tap(brands, "Apple");
        tap(brands, "Samsung");
        // setQuery with submit false filters the list without submitting; the test waits for fewer
        // than three rows, then for all three again.
        box.setQuery("Sams", false);
        waitUntil("the search", () -> brands.getAdapter().getItemCount() < 3);
        box.setQuery("", false);
        waitUntil("all the brands", () -> brands.getAdapter().getItemCount() == 3);
        sheet.findViewById(R.id.done_btn).performClick();
        waitForCount(search);
        assertEquals(Arrays.asList("Apple, Samsung"), visibleTexts(row(search, "field_11").findViewById(R.id.input_txt)));
    }

    @Test
    public void suggestionSetsItsCategory() throws Exception {
        AdsListActivity home = startApp();
        // The feed's menu item is a second way into the search form.
        shadowOf(home).clickMenuItem(R.id.menu_item);
        SearchAdsActivity search = follow(home, SearchAdsActivity.class);
        Button button = shown(search);

        // Tapping a suggestion sets its category, which brings in that category's field_11 row and
        // narrows the count to one ad.
        tap(suggest(search, "galaxy"), "Samsung Galaxy A54");
        waitForCount(search);

        assertTrue(visibleTexts(row(search, "category")).contains("Phones"));
        assertTrue(search.items.containsKey("field_11"));
        assertEquals(search.getString(R.string.show_results) + " (1)", button.getText().toString());
        button.performClick();
        AdsResultListActivity result = follow(search, AdsResultListActivity.class);
        assertEquals(Arrays.asList("Samsung Galaxy A54"), adTitles(result.findViewById(R.id.recycle_view)));
        // After a suggestion, the results screen hides its sort bar.
        assertEquals(View.GONE, result.findViewById(R.id.sort_lt).getVisibility());
    }

    /** A suggestion that sets a category searches by its text, so the form hides its sort rows too. */
    @Test
    public void suggestionWithCategoryHidesTheFormsSort() throws Exception {
        AdsListActivity home = startApp();
        shadowOf(home).clickMenuItem(R.id.menu_item);
        SearchAdsActivity search = follow(home, SearchAdsActivity.class);
        shown(search);
        assertEquals(View.VISIBLE, row(search, "sort").getVisibility());

        tap(suggest(search, "galaxy"), "Samsung Galaxy A54");
        waitForCount(search);
        // The sort row hides once the suggestion has set a category.
        assertEquals(View.GONE, row(search, "sort").getVisibility());
    }

    @Test
    public void formIsKeptAcrossOpeningsAndClearEmptiesIt() throws Exception {
        AdsListActivity home = startApp();
        shadowOf(home).clickMenuItem(R.id.menu_item);
        SearchAdsActivity search = follow(home, SearchAdsActivity.class);
        Button button = shown(search);
        String all = button.getText().toString();
        // With no filters, the count equals all the active ads in the data file.
        assertEquals(search.getString(R.string.show_results) + " (" + ads(a -> true).size() + ")", all);

        chooseBishkek(search);
        row(search, "district").findViewById(R.id.input_txt).performClick();
        // The request intent is only peeked at, so it stays queued for follow and can be passed
        // back with the result below.
        Intent request = shadowOf(search).peekNextStartedActivity();
        ListSearchTableView districts = follow(search, ListSearchTableView.class);
        RecyclerView list = districts.findViewById(R.id.recycleView);
        tap(list, "Dzhal");
        tap(list, "Tunguch");
        // The district screen returns its choice through the done menu item, and the result is
        // delivered by hand because Robolectric does not route it.
        shadowOf(districts).clickMenuItem(R.id.menu_item_done);
        shadowOf(search).receiveResult(request, shadowOf(districts).getResultCode(), shadowOf(districts).getResultIntent());
        waitForCount(search);
        row(search, "is_urgent").findViewById(R.id.switch_btn).performClick();
        waitForCount(search);
        // Expected: active ads whose micro_district is 4 or 7 and whose urgent_days is above zero.
        String count = search.getString(R.string.show_results) + " ("
                + ads(a -> Arrays.asList(4, 7).contains(a.optInt("micro_district")) && a.optInt("urgent_days") > 0).size() + ")";
        assertEquals(count, button.getText().toString());
        // The form is finished and a new one opened through the drawer, which must show the same
        // count and districts, so the form's state outlives the activity.
        search.finish();

        app.drawer.setSelection(1, true);
        SearchAdsActivity again = follow(home, SearchAdsActivity.class);
        Button againButton = shown(again);
        assertEquals(count, againButton.getText().toString());
        assertEquals(Arrays.asList("Dzhal, Tunguch"), visibleTexts(row(again, "district").findViewById(R.id.input_txt)));

        // Clear resets every row: the count returns to the unfiltered one, the region shows
        // all_regions and the urgent switch is off.
        shadowOf(again).clickMenuItem(R.id.menu_item_clear);
        waitForCount(again);
        assertEquals(all, againButton.getText().toString());
        assertTrue(visibleTexts(row(again, "region")).contains(again.getString(R.string.all_regions)));
        assertFalse(((Switch) row(again, "is_urgent").findViewById(R.id.switch_btn)).isChecked());
    }

    /** Districts picked before and after a search in the list stay picked, and show checked when it opens again. */
    @Test
    public void districtsPickedAroundTheListsSearchStayPicked() throws Exception {
        AdsListActivity home = startApp();
        shadowOf(home).clickMenuItem(R.id.menu_item);
        SearchAdsActivity search = follow(home, SearchAdsActivity.class);
        shown(search);
        chooseBishkek(search);
        row(search, "district").findViewById(R.id.input_txt).performClick();
        Intent request = shadowOf(search).peekNextStartedActivity();
        ListSearchTableView districts = follow(search, ListSearchTableView.class);
        RecyclerView list = districts.findViewById(R.id.recycleView);
        SearchView box = districts.findViewById(R.id.searchView);
        tap(list, "Dzhal");
        // Dzhal is ticked before a search and Tunguch during it; clearing the query must show all
        // five districts again.
        box.setQuery("Tun", false);
        waitUntil("the found district", () -> list.getAdapter().getItemCount() == 1);
        tap(list, "Tunguch");
        box.setQuery("", false);
        waitUntil("the whole list", () -> list.getAdapter().getItemCount() == 5);
        // A short idle lets pending main-thread work run after the query is cleared, before done
        // is pressed.
        idle();
        shadowOf(districts).clickMenuItem(R.id.menu_item_done);
        shadowOf(search).receiveResult(request, shadowOf(districts).getResultCode(), shadowOf(districts).getResultIntent());
        waitForCount(search);
        assertEquals(Arrays.asList("Dzhal, Tunguch"), visibleTexts(row(search, "district").findViewById(R.id.input_txt)));

        // After the list is reopened, each name's TextView is climbed up to the list's direct
        // child, its row, whose checkbox must be checked.
        row(search, "district").findViewById(R.id.input_txt).performClick();
        RecyclerView again = follow(search, ListSearchTableView.class).findViewById(R.id.recycleView);
        idle();
        for (String name : Arrays.asList("Dzhal", "Tunguch")) {
            View checked = find(again, name);
            while (checked.getParent() != again) {
                checked = (View) checked.getParent();
            }
            assertTrue(name, ((CompoundButton) checked.findViewById(R.id.checkbox_btn)).isChecked());
        }
    }

    @Test
    public void companySearchHandsItsResultBackToTheCompanyPage() throws Exception {
        AdsListActivity home = startApp();
        // Drawer selection 11 must start the companies screen.
        app.drawer.setSelection(11, true);
        CompaniesActivity companies = follow(home, CompaniesActivity.class);
        RecyclerView shops = companies.findViewById(R.id.recycleView);
        // find returns null until the shop's row is laid out, which is what makes it usable as a
        // wait condition.
        waitUntil("the shops", () -> find(shops, "TechnoMarket") != null);
        tap(shops, "TechnoMarket");
        CompanyDetailActivity shop = follow(companies, CompanyDetailActivity.class);
        RecyclerView shopAds = shop.findViewById(R.id.recycle_view);
        waitUntil("the shop's ads", () -> shopAds.getAdapter().getItemCount() > 0);

        shadowOf(shop).clickMenuItem(R.id.menu_item);
        Intent request = shadowOf(shop).peekNextStartedActivity();
        SearchAdsActivity search = follow(shop, SearchAdsActivity.class);
        shown(search);
        // The log size is marked so that only this search's requests are inspected: counts must go
        // to the dealer's ads path and none to the general ads path.
        int before = server().log().size();
        pickCategory(search, "Electronics", "Computers", "Laptops");
        waitForCount(search);
        chooseSort(search, "Price cheap ads");
        assertTrue(server().log().subList(before, server().log().size()).contains("GET /dealer/1/ads 200"));
        assertFalse(server().log().subList(before, server().log().size()).contains("GET /ads 200"));

        ((Button) search.findViewById(R.id.search_btn)).performClick();
        // Opened from a company page, the search button finishes the form with a result rather
        // than starting a results screen; that result is then handed to the company page by hand.
        assertTrue(search.isFinishing());
        shadowOf(shop).receiveResult(request, shadowOf(search).getResultCode(), shadowOf(search).getResultIntent());
        idle();

        // The page must list the shop's ads (user_id 3) of category 6, cheapest first, with a
        // filter label naming the leaf category.
        List<String> expected = titles(sortedByPrice(ads(a -> a.getInt("user_id") == 3 && a.getInt("category") == 6), false));
        assertEquals(shop.getString(R.string.filters) + ": Laptops", ((TextView) shop.findViewById(R.id.filter_txt)).getText().toString());
        assertEquals(expected, adTitles(shopAds));

        // The next search from the page starts on the sort that came back.
        shadowOf(shop).clickMenuItem(R.id.menu_item);
        SearchAdsActivity next = follow(shop, SearchAdsActivity.class);
        shown(next);
        assertEquals(Arrays.asList("Price cheap ads"), visibleTexts(row(next, "sort").findViewById(R.id.input_txt)));
    }

    /** The chosen sort holds for a reopened form, and choosing the newest again takes effect. */
    @Test
    public void sortChoiceHoldsAcrossOpeningsAndNewestResetsIt() throws Exception {
        AdsListActivity home = startApp();
        shadowOf(home).clickMenuItem(R.id.menu_item);
        SearchAdsActivity search = follow(home, SearchAdsActivity.class);
        shown(search);
        pickCategory(search, "Electronics", "Phones");
        waitForCount(search);
        chooseSort(search, "Price expensive ads");
        // After finish, the form is reopened through the menu and must keep the category and the
        // expensive-first sort, so the results list the phones by price.
        search.finish();

        shadowOf(home).clickMenuItem(R.id.menu_item);
        SearchAdsActivity again = follow(home, SearchAdsActivity.class);
        Button button = shown(again);
        List<JSONObject> phones = ads(a -> a.getInt("category") == 3);
        button.performClick();
        AdsResultListActivity byPrice = follow(again, AdsResultListActivity.class);
        assertEquals(titles(sortedByPrice(phones, true)), adTitles(byPrice.findViewById(R.id.recycle_view)));

        chooseSort(again, "New ads");
        button.performClick();
        AdsResultListActivity newest = follow(again, AdsResultListActivity.class);
        // Newest first means fewest hours: upped_hours is used when present, otherwise age_hours,
        // so an ad upped 2 hours ago (key 2) comes before one created 10 hours ago and never upped
        // (key 10); the sort is stable, so ties keep file order.
        phones.sort(Comparator.comparing((JSONObject a) -> a.optInt("upped_hours", a.optInt("age_hours"))));
        assertEquals(titles(phones), adTitles(newest.findViewById(R.id.recycle_view)));
    }

    /**
     * The feed's region narrows the general search, also after a suggestion resets the form, and
     * a search with no match shows no results; a company search ignores that region.
     */
    @Test
    public void feedRegionAndNoMatch() throws Exception {
        AdsListActivity home = startApp();
        // Tapping the feed's toolbar opens the region sheet.
        home.toolbar.performClick();
        tap(sheet(home).findViewById(R.id.recycleView), "Osh region");
        shadowOf(home).clickMenuItem(R.id.menu_item);
        SearchAdsActivity search = follow(home, SearchAdsActivity.class);
        Button button = shown(search);
        // With a region chosen in the feed, the unfiltered count covers only the ads whose region
        // field is 20.
        assertEquals(search.getString(R.string.show_results) + " (" + ads(a -> a.getInt("region") == 20).size() + ")", button.getText().toString());

        // The suggestion resets the form but keeps the feed's region, and no matching ad lies in
        // it, so the button reads no_results and is disabled.
        tap(suggest(search, "galaxy a54"), "Samsung Galaxy A54");
        waitForCount(search);
        assertTrue(visibleTexts(row(search, "region")).contains("Osh region"));
        assertEquals(search.getString(R.string.no_results), button.getText().toString());
        assertFalse(button.isEnabled());
        search.finish();

        // The company page is built directly with dealer_id 1; setup takes it through create,
        // start and resume.
        Intent shopIntent = new Intent(home, CompanyDetailActivity.class).putExtra("dealer_id", 1);
        CompanyDetailActivity shop = Robolectric.buildActivity(CompanyDetailActivity.class, shopIntent).setup().get();
        shadowOf(shop).clickMenuItem(R.id.menu_item);
        SearchAdsActivity inShop = follow(shop, SearchAdsActivity.class);
        Button shopButton = shown(inShop);
        // A company search counts all of the shop's ads whatever the feed's region, and Clear
        // keeps that scope.
        String allOfShop = search.getString(R.string.show_results) + " (" + ads(a -> a.getInt("user_id") == 3).size() + ")";
        assertEquals(allOfShop, shopButton.getText().toString());
        shadowOf(inShop).clickMenuItem(R.id.menu_item_clear);
        waitForCount(inShop);
        assertEquals(allOfShop, shopButton.getText().toString());
    }

    // ---- the screens, as a user works them ----

    private static void idle() {
        // Moves the main looper's clock on by 50 ms and runs whatever is due, so short delays and
        // pending layout complete.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
    }

    /** Waits for the form's first count and returns the results button. */
    private static Button shown(SearchAdsActivity search) {
        // The form asks for a count when it opens, so callers wait for that count before reading
        // the button.
        waitForCount(search);
        return search.findViewById(R.id.search_btn);
    }

    /** Requests handed to the app's client and not yet answered. */
    private static final AtomicInteger running = new AtomicInteger();

    /** Gives the app's client a thread pool that counts its requests, for waitForCount. */
    @Before
    public void countRequests() throws ReflectiveOperationException {
        // A core size of zero, an unbounded maximum and a SynchronousQueue give each request its
        // own thread at once, with nothing queued; idle threads end after 60 seconds.
        appClient().setThreadPool(new ThreadPoolExecutor(0, Integer.MAX_VALUE, 60,
                TimeUnit.SECONDS, new SynchronousQueue<>()) {
            @Override
            public void execute(Runnable request) {
                // The counter rises before the task is handed over, so it cannot read zero while a
                // request is on its way to a thread.
                running.incrementAndGet();
                super.execute(request);
            }

            @Override
            protected void afterExecute(Runnable request, Throwable failure) {
                // afterExecute runs on the worker thread once the request returns or throws, so a
                // failed request counts down too.
                running.decrementAndGet();
            }
        });
    }

    /**
     * The button reads "Search..." while a count is asked for. The form may ask twice for one state
     * (on opening and when its search row is bound), so every request is answered first: a late
     * answer would otherwise overwrite the count of the test's next step.
     */
    private static void waitForCount(SearchAdsActivity search) {
        // First no request may be running; only then is the label checked, so a count already
        // answered cannot be mistaken for the one still pending.
        waitUntil("the requests", () -> running.get() == 0);
        Button button = search.findViewById(R.id.search_btn);
        String asking = search.getString(R.string.search) + "...";
        waitUntil("the count", () -> !button.getText().toString().equals(asking));
    }

    /** The form's row of the given key, scrolled into view; null when it isn't laid out. */
    private static View row(SearchAdsActivity search, String key) {
        // The position comes from the key's place in the items map; after scrolling, idle lets the
        // RecyclerView lay out the row before its holder is looked up.
        RecyclerView form = search.findViewById(R.id.recycle_view);
        int position = Utilities.getPositionFromHashMapByKey(search.items, key);
        form.scrollToPosition(position);
        idle();
        RecyclerView.ViewHolder holder = form.findViewHolderForAdapterPosition(position);
        return holder == null ? null : holder.itemView;
    }

    /**
     * Searches depth-first, a parent before its children, and returns the first TextView whose
     * whole text equals the given text, or null; a partial match does not count.
     */
    private static View find(View root, String text) {
        if (root instanceof TextView && ((TextView) root).getText().toString().equals(text)) {
            return root;
        }
        if (root instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) root).getChildCount(); i++) {
                View found = find(((ViewGroup) root).getChildAt(i), text);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    /** Taps the list's row that shows the text. */
    private static void tap(RecyclerView list, String text) {
        // Pending work runs first so the list shows its current rows; the found TextView is then
        // climbed up to the list's direct child, the row itself, which takes the click.
        idle();
        View view = find(list, text);
        assertNotNull("no row " + text, view);
        while (view.getParent() != list) {
            view = (View) view.getParent();
        }
        view.performClick();
        // Idling after the click lets the work it posted run before the caller goes on.
        idle();
    }

    /**
     * Any BottomSheetCustomFragment with a view counts, even one not resumed; if there is none,
     * the test fails with an AssertionError instead of getting null.
     */
    private static View sheet(AppCompatActivity activity) {
        idle();
        for (Fragment f : activity.getSupportFragmentManager().getFragments()) {
            if (f instanceof BottomSheetCustomFragment && f.getView() != null) {
                return f.getView();
            }
        }
        throw new AssertionError("no bottom sheet");
    }

    /**
     * The names are tapped one after another on the category screen, one level per tap; after the
     * last tap the screen must be finishing, and its result is handed to the form by hand.
     */
    private static void pickCategory(SearchAdsActivity search, String... path) {
        row(search, "category").performClick();
        Intent request = shadowOf(search).peekNextStartedActivity();
        CategorySelectActivity categories = follow(search, CategorySelectActivity.class);
        for (String name : path) {
            tap(categories.findViewById(R.id.recycleView), name);
        }
        assertTrue(categories.isFinishing());
        shadowOf(search).receiveResult(request, shadowOf(categories).getResultCode(), shadowOf(categories).getResultIntent());
    }

    /** The region Bishkek, then the town Bishkek, which the district list needs. */
    private static void chooseBishkek(SearchAdsActivity search) {
        // Each choice starts a new count, so waitForCount runs after the region and again after
        // the town.
        row(search, "region").findViewById(R.id.input_txt).performClick();
        tap(sheet(search).findViewById(R.id.recycleView), "Bishkek");
        waitForCount(search);
        row(search, "town").findViewById(R.id.input_txt).performClick();
        tap(sheet(search).findViewById(R.id.recycleView), "Bishkek");
        waitForCount(search);
    }

    private static void chooseSort(SearchAdsActivity search, String name) {
        row(search, "sort").findViewById(R.id.input_txt).performClick();
        tap(sheet(search).findViewById(R.id.recycleView), name);
        waitForCount(search);
    }

    /**
     * Each field takes focus before its text is set, as if a user tapped it first; focusing the
     * second field takes focus away from the first.
     */
    private static void typeRange(SearchAdsActivity search, String key, String from, String to) {
        View range = row(search, key);
        EditText fromText = range.findViewById(R.id.titleFrom_txt);
        fromText.requestFocus();
        fromText.setText(from);
        EditText toText = range.findViewById(R.id.titleTo_txt);
        toText.requestFocus();
        toText.setText(to);
    }

    /** Types into the search row and returns its list once the server's suggestions are in. */
    private static RecyclerView suggest(SearchAdsActivity search, String text) {
        // The query is set without submitting; the suggestions list sits in the same search row
        // and is awaited until the server's suggestions fill it.
        SearchView box = row(search, "search").findViewById(R.id.searchView_txt);
        box.requestFocus();
        box.setQuery(text, false);
        RecyclerView suggestions = row(search, "search").findViewById(R.id.recycleView);
        waitUntil("the suggestions", () -> suggestions.getAdapter().getItemCount() > 0);
        idle();
        return suggestions;
    }

    /** The titles of every ad card of the list, in list order. */
    private static List<String> adTitles(RecyclerView list) {
        // Each position is scrolled into view in turn because only laid-out rows have holders;
        // holders of other row types are skipped, so the result can be shorter than the item
        // count.
        idle();
        List<String> titles = new ArrayList<>();
        for (int i = 0; i < list.getAdapter().getItemCount(); i++) {
            list.scrollToPosition(i);
            idle();
            RecyclerView.ViewHolder holder = list.findViewHolderForAdapterPosition(i);
            if (holder instanceof AdsListAdapter.MyViewHolder) {
                titles.add(((AdsListAdapter.MyViewHolder) holder).title_txt.getText().toString());
            }
        }
        return titles;
    }

    // ---- the server's data file ----

    private interface Rule {
        /**
         * Unlike java.util.function.Predicate, this test may throw JSONException, so rules can
         * call getInt and getJSONObject directly.
         */
        boolean test(JSONObject ad) throws JSONException;
    }

    /** The active ads (status 1) of the server's data file that follow the rule. */
    private static List<JSONObject> ads(Rule rule) throws IOException, JSONException {
        JSONArray all;
        // The data file is read from the test classpath on every call, so each call returns new
        // objects in a new list that callers may sort freely.
        try (InputStream in = SearchAdsTest.class.getClassLoader().getResourceAsStream("server/data.json")) {
            all = new JSONObject(new String(in.readAllBytes(), StandardCharsets.UTF_8)).getJSONArray("ads");
        }
        List<JSONObject> found = new ArrayList<>();
        for (int i = 0; i < all.length(); i++) {
            JSONObject ad = all.getJSONObject(i);
            // Only ads with status 1 are kept, and the rule runs only for them.
            if (ad.getInt("status") == 1 && rule.test(ad)) {
                found.add(ad);
            }
        }
        return found;
    }

    /** The price in som (currency 2, the dollar, is 87 som). */
    private static long som(JSONObject ad) {
        // price defaults to 0 and currency_id to 1 when absent: price 500 with currency_id 2 gives
        // 43500, and 500 without a currency gives 500.
        return ad.optLong("price") * (ad.optInt("currency_id", 1) == 2 ? 87 : 1);
    }

    private static List<JSONObject> sortedByPrice(List<JSONObject> ads, boolean expensiveFirst) {
        // Sorts the given list in place by som price and returns the same list; the sort is
        // stable, so equal prices keep file order.
        Comparator<JSONObject> cheapFirst = Comparator.comparingLong(SearchAdsTest::som);
        ads.sort(expensiveFirst ? cheapFirst.reversed() : cheapFirst);
        return ads;
    }

    /**
     * getString throws JSONException for an ad without a title.
     */
    private static List<String> titles(List<JSONObject> ads) throws JSONException {
        List<String> titles = new ArrayList<>();
        for (JSONObject ad : ads) {
            titles.add(ad.getString("title"));
        }
        return titles;
    }
}
