/*
 * Drives an ad search form. Each row is an ItemObj in the ordered map items, which PostAdAdapter
 * draws in a RecyclerView. Each active condition is a JSON fragment such as
 * "region":{"value":5,"operator":"="}, kept in the ordered map filterQueryMap. Every change (a
 * bottom sheet pick, a toggle, a range, the text box, or a result from the category or list
 * screen) updates a row and its fragment and then calls doSearch, which joins the fragments into
 * one filter, saves both maps to preferences and shows the server's count on the results button.
 * The button opens the result list, or in company mode hands the response and filters back to the
 * caller. originalItems is a blank copy used for every reset, and onCreate must set the sort key
 * and order and find the button before its first doSearch.
 */
package com.selbevia.bazarkg.search;

import android.app.Activity;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;

import androidx.appcompat.widget.Toolbar;
import androidx.core.view.LayoutInflaterCompat;
import androidx.recyclerview.widget.DefaultItemAnimator;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.selbevia.bazarkg.R;
import com.selbevia.bazarkg.adapters.PostAdAdapter;
import com.selbevia.bazarkg.ads.AdsResultListActivity;
import com.selbevia.bazarkg.base.RootActivity;
import com.selbevia.bazarkg.common.SharedData;
import com.selbevia.bazarkg.common.Utilities;
import com.selbevia.bazarkg.helpers.CustomProgressDialog;
import com.selbevia.bazarkg.helpers.bottomsheet.BottomSheetCustomFragment;
import com.selbevia.bazarkg.helpers.listsearch.ListSearchTableView;
import com.selbevia.bazarkg.models.ItemObj;
import com.selbevia.bazarkg.network.ApiRestClient;
import com.selbevia.bazarkg.pages.CategorySelectActivity;
import com.loopj.android.http.JsonHttpResponseHandler;
import com.mikepenz.iconics.context.IconicsLayoutInflater;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Receives row clicks from PostAdAdapter through onItemClick and single-choice picks from the
 * bottom sheet through bottomSheetItemClicked; both paths end in doSearch.
 */
public class SearchAdsActivity extends RootActivity implements PostAdAdapter.OnItemClicked, BottomSheetCustomFragment.CallbackClass {


    /**
     * Form rows in display order, keyed by row key. Resets assign a new map to this field, so each
     * reset path must hand the new map to the adapter with setData (clearSearch and setCategory
     * do).
     */
    public LinkedHashMap<String, ItemObj> items;
    /**
     * Blank form captured in onCreate before any saved state is restored, so clearing and category
     * resets go back to defaults rather than to the last saved form. It is only ever cloned, never
     * shown.
     */
    public LinkedHashMap<String, ItemObj> originalItems;
    public LinkedHashMap<String, JSONObject> buildings;
    private RecyclerView mRecyclerView;
    private PostAdAdapter postAdAdapter;
    private SharedData app;
    private Activity activity;
    private CustomProgressDialog progressDialog;
    private Button search_btn;
    /**
     * The "data" object of the last successful response; the results button forwards it as the
     * "data" extra.
     */
    private JSONObject searchApiResponse;
    /**
     * Holds the "&filter=..." query suffix built by the last doSearch, forwarded to the results
     * screen together with the response.
     */
    private String filterQueryStr;
    /**
     * Category currently chosen. The results button sends it only when its id reads as nonzero, so
     * clearSearch's id "0" suppresses it.
     */
    private JSONObject curCatObj = null;
    /**
     * Currency id kept outside filterQueryMap while no price range is set; doSearch moves it in
     * and out of the filter to match the price fragment.
     */
    private int curCurrencyId;
    private boolean isCompanySearch = false;
    private String curSortKey;
    private String curSortOrder;
    private BottomSheetCustomFragment bottomSheetCustomFragment;
    /**
     * Request path; company mode swaps in a dealer-specific path in onCreate.
     */
    private String SEARCH_ENDPOINT = "/ads";
    /**
     * Category list allowed in company mode, passed to the category picker so it can offer only
     * those.
     */
    private JSONArray categories = new JSONArray();
    private JSONObject sortDefaultObj;
    /**
     * Preference keys for the saved form and filter. Company mode uses its own pair so the two
     * forms never overwrite each other's saved state.
     */
    private String SEARCH_ITEMS_KEY = "searchFormItems9";
    private String SEARCH_FILTER_KEY = "searchFormFilter9";

    /**
     * Maps a row key to a ready-made fragment "\"key\":value". Insertion order decides the order
     * of conditions in the request, and removing a key drops that condition.
     */
    private LinkedHashMap<String, String> filterQueryMap;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // The inflater factory has to be installed before super.onCreate, because AppCompat sets
        // its own factory there and a LayoutInflater accepts a factory only once.
        LayoutInflaterCompat.setFactory(getLayoutInflater(), new IconicsLayoutInflater(getDelegate()));
        super.onCreate(savedInstanceState);
        setContentViewWithCloseButton(R.layout.activity_search_ads);
        setTitle(getResources().getString(R.string.search));
        app = ((SharedData) this.getApplication());
        activity = this;

        Intent intent = getIntent();
        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        // Elevation exists only from API 21 on, so older devices keep the toolbar as it is.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            toolbar.setElevation(0);
            toolbar.bringToFront();
        }

        try {
            searchApiResponse = new JSONObject();
            buildings = new LinkedHashMap<>();
            filterQueryMap = new LinkedHashMap<>();
            originalItems = new LinkedHashMap<>();
            items = new LinkedHashMap<>();

            // The free text search row. Its valStatus "on" is set again after a restore, so a
            // saved form cannot switch it off.
            ItemObj searchObj = new ItemObj(getResources().getString(R.string.search), "", 24, "search", true, false, -1, 3);
            searchObj.valStatus = "on";

            String regionName = getResources().getString(R.string.all_regions);
            int regionPos = 0;
            boolean regionIsHidden = true;
            String regionsArrStr = null;
            JSONObject curRegionObj = null;

            // Company mode needs the extra to be present and true; a false or missing extra keeps
            // the normal all-ads search.
            boolean isDealerSearch = intent.hasExtra("isCompanySearch") && intent.getBooleanExtra("isCompanySearch", false);
            if (isDealerSearch) {
                isCompanySearch = intent.getBooleanExtra("isCompanySearch", false);
                // A dealer id of 42 gives "/dealer/42/ads". A missing id falls back to 0 in both
                // the path and the search row's jsonkey.
                this.SEARCH_ENDPOINT = "/dealer/" + intent.getIntExtra("dealer_id", 0) + "/ads";
                searchObj.jsonkey = String.valueOf(intent.getIntExtra("dealer_id", 0));
                // The caller's category list is adopted only when it parses to a non-empty array;
                // otherwise the empty default stays and the picker gets "[]".
                if (intent.hasExtra("categories") && new JSONArray(intent.getStringExtra("categories")).length() > 0) {
                    categories = new JSONArray(intent.getStringExtra("categories"));
                }
                // Company mode also switches the preference keys, so the restore below reads the
                // company form rather than the general one.
                SEARCH_ITEMS_KEY = "companySearchFormItems7";
                SEARCH_FILTER_KEY = "companySearchFormFilter7";
            } else {
                // The "region_id" preference holds a JSON object with at least id and name, not a
                // bare number. An id above 0 means the user picked a specific region; otherwise
                // only its name is shown.
                curRegionObj = new JSONObject(app.getStringFromPref("region_id"));
                if (curRegionObj.getInt("id") > 0) {
                    regionIsHidden = false;
                    LinkedHashMap<String, JSONObject> regionsMap = app.getMapData("region");
                    JSONArray regionsArr = new JSONArray(regionsMap.values());

                    // Swaps the stored entry for the full region record from the app's region
                    // data, because only that record carries the "towns" array the town row needs.
                    curRegionObj = Utilities.findObjByIdFromMap(regionsMap, curRegionObj.getInt("id"));

                    // The position is one past the index in the region list, in line with the
                    // any-choice entry that onItemClick adds to the region and town pickers.
                    regionPos = Utilities.getPositionIndex(regionsArr, curRegionObj.getString("id")) + 1;
                    regionName = curRegionObj.getString("name");
                    regionsArrStr = curRegionObj.getJSONArray("towns").toString();


                    // A default region becomes a filter at once. For id 5 the fragment reads
                    // "region":{"value":5,"operator":"="} (JSONObject does not fix key order).
                    JSONObject val = new JSONObject();
                    val.put("value", curRegionObj.getInt("id"));
                    val.put("operator", "=");
                    String filterStr = "\"" + "region" + "\":" + val;
                    filterQueryMap.put("region", filterStr);
                } else {
                    // For the all-regions case the stored name is shown and no region filter is
                    // added.
                    regionName = curRegionObj.getString("name");
                }
            }

            // Rows of type 33 with empty titles are placed before each group of rows (search,
            // region, category, price, sort) and carry no filter.
            ItemObj s = new ItemObj("", "", 33, "search_before", true, false, -1, 3);
            items.put("search_before", s);

            items.put("search", searchObj);

            ItemObj region_before = new ItemObj("", "", 33, "region_before", true, false, -1, 3);
            items.put("region_before", region_before);

            // The region row chains to the town row: subkey names the dependent row and jsonkey
            // names the array in a picked region that becomes the town list.
            ItemObj regionObj = new ItemObj(getResources().getString(R.string.region), regionName, 2, "region", true, false, regionPos);
            regionObj.subkey = "town";
            regionObj.jsonkey = "towns";
            regionObj.anyChoiceStr = getResources().getString(R.string.all_regions);
            regionObj.isShowClearIcon = false;
            // With no default region the row gets rowPosition 3, the same value
            // bottomSheetItemClicked sets when the region goes back to any choice.
            if (regionIsHidden) {
                regionObj.rowPosition = 3;
            }

            items.put("region", regionObj);


            // The town row is enabled and visible only when a default region exists, and its list
            // is that region's towns.
            ItemObj tObj = new ItemObj(getResources().getString(R.string.town), getResources().getString(R.string.whatever_choice_m), 2, "town", !regionIsHidden, false, 0);
            tObj.subkey = "district";
            tObj.jsonkey = "districts";
            tObj.anyChoiceStr = getResources().getString(R.string.whatever_choice_m);
            tObj.defaultTitle = getResources().getString(R.string.whatever_choice_m);
            tObj.isHidden = regionIsHidden;
            tObj.dataStr = regionsArrStr;
            tObj.isShowClearIcon = false;

            items.put("town", tObj);

            // The district row is type 6, which onItemClick opens as an expandable list of
            // districts and their micro districts (subkey and jsonkey) rather than a bottom sheet.
            ItemObj dObj = new ItemObj(getResources().getString(R.string.district), "", 6, "district", false, false, 0);

            dObj.subkey = "micro_district";
            dObj.jsonkey = "micro_districts";
            dObj.isHidden = true;
            dObj.defaultTitle = getResources().getString(R.string.district_search);


            items.put("district", dObj);

            ItemObj oObj2 = new ItemObj("", "", 33, "about_object", true, false, -1);
            items.put("category_title", oObj2);

            // Type 22 is the category row; tapping it opens CategorySelectActivity, and the picked
            // category is applied by setCategory.
            ItemObj categoryObj = new ItemObj("", "", 22, "category", true, false, -1, 3);

            items.put("category", categoryObj);

            ItemObj sectionObj1 = new ItemObj("", "", 33, "price_before", true, false, -1);
            items.put("price_before", sectionObj1);

            // Type 7 rows are on/off switches; onItemClick reads {"status":...} from their dataStr
            // to add or drop a condition.
            ItemObj isPrivate = new ItemObj(getResources().getString(R.string.private_ads), "", 7, "is_private", true, false, -1);
            items.put("is_private", isPrivate);

            ItemObj isUrgent = new ItemObj(getResources().getString(R.string.urgent), "", 7, "is_urgent", true, false, -1);
            items.put("is_urgent", isUrgent);

            ItemObj hasPhotoObj = new ItemObj(getResources().getString(R.string.has_photo), "", 7, "has_photo", true, false, -1);
            items.put("has_photo", hasPhotoObj);

            ItemObj hasVideoObj = new ItemObj(getResources().getString(R.string.has_video), "", 7, "video_url", true, false, -1);
            items.put("video_url", hasVideoObj);


            items.put("sort_before", new ItemObj("", "", 33, "sort_before", true, false, -1));

            // Sort options come from the app's "sort" data. The whole array is stored on the sort
            // row so resetSort and the picker can read it back later.
            LinkedHashMap<String, JSONObject> sortMap = app.getMapData("sort");

            JSONArray sortArr = new JSONArray(sortMap.values());

            ItemObj sort = new ItemObj(getResources().getString(R.string.sort_on), getResources().getString(R.string.new_ads), 2, "sort", true, false, 0, 5);
            sort.isShowClearIcon = false;
            sort.dataStr = sortArr.toString();


            items.put("sort", sort);


            // The snapshot is taken here, after the default rows are built but before the saved
            // form replaces them, which is what makes clearing give a blank form.
            originalItems = Utilities.cloneItems(items);

            // retrieve saved data
            LinkedHashMap<String, ItemObj> savedItems = app.getItemMapFromPref(SEARCH_ITEMS_KEY);
            // A saved form is used only when the item map is non-empty and a filter map exists.
            // Both maps then replace the fresh ones as a pair, so rows and conditions stay in
            // step.
            LinkedHashMap<String, String> savedFilterMap = app.getMapFromPref(SEARCH_FILTER_KEY);
            if (savedItems != null && savedItems.size() > 0 && savedFilterMap != null) {
                items.clear();
                items = savedItems;

                filterQueryMap.clear();
                filterQueryMap = savedFilterMap;

                ItemObj search = items.get("search");
                // The saved search row is forced back to "on" whatever state was saved.
                search.valStatus = "on";

                // curCurrencyId is still at its default of 0 here, so this only rebuilds it from
                // the saved currency row's selected index, using the app's currency list.
                if (curCurrencyId == 0 && items.get("currency") != null) {
                    int selectedCurrencyIndex = items.get("currency").selectedIndex;
                    LinkedHashMap<String, JSONObject> currencyMap = app.getMapData("currency");
                    JSONArray currencyArr = new JSONArray(currencyMap.values());
                    curCurrencyId = Utilities.findIdByIndexFromJSON(currencyArr, selectedCurrencyIndex);


                }
                // The saved category fragment is not a full JSON object; wrapping it in braces
                // makes it parseable. "\"category\":{\"value\":17,\"operator\":\"=\"}" yields id
                // 17, and curCatObj is rebuilt with that id and the row's title.
                if (items.get("category") != null && filterQueryMap.get("category") != null) {
                    String categoryQueryStr = filterQueryMap.get("category");
                    categoryQueryStr = "{" + categoryQueryStr + "}";
                    JSONObject categoryJSON = new JSONObject(categoryQueryStr);
                    int categoryID = categoryJSON.getJSONObject("category").getInt("value");


                    curCatObj = new JSONObject();
                    curCatObj.put("id", categoryID);
                    curCatObj.put("name", items.get("category").title);
                }

                // A default region in preferences that differs from the one in the saved form
                // wins. The region row moves to it, town goes back to any choice with that
                // region's towns, district is hidden, and the town, district and micro_district
                // conditions are dropped. curRegionObj is null in company mode, so company forms
                // are left as saved.
                ItemObj region = items.get("region");

                if (curRegionObj != null && regionPos != region.selectedIndex && regionPos > 0) {
                    // update only if all region vs specific is not the same
                    region.title = curRegionObj.getString("name");
                    region.selectedIndex = regionPos;
                    region.rowPosition = 1;

                    JSONObject val = new JSONObject();
                    val.put("value", curRegionObj.getInt("id"));
                    val.put("operator", "=");
                    String regionFilter = "\"" + "region" + "\":" + val;
                    filterQueryMap.put("region", regionFilter);

                    ItemObj town = items.get("town");

                    town.dataStr = curRegionObj.getJSONArray("towns").toString();
                    town.isHidden = false;
                    town.isEnabled = true;
                    town.title = town.anyChoiceStr;
                    town.selectedIndex = 0;

                    filterQueryMap.remove("town");

                    // tObj.subkey is "district", so this is the saved district row; town.subkey
                    // and district.subkey below are "district" and "micro_district".
                    ItemObj district = items.get(tObj.subkey);
                    district.dataStr = null;
                    district.isHidden = true;
                    district.isEnabled = false;

                    filterQueryMap.remove(town.subkey);
                    filterQueryMap.remove(district.subkey);
                }
            }

            // In company mode the caller can pass back the sort row it last received. Its
            // filterStr holds the chosen sort entry as JSON, which sets the title and index;
            // otherwise the first sort entry is the default.
            if (isCompanySearch && intent.hasExtra("sortObj") && ((ItemObj) intent.getSerializableExtra("sortObj")).filterStr != null) {
                ItemObj sortObj = (ItemObj) intent.getSerializableExtra("sortObj");
                sortDefaultObj = new JSONObject(sortObj.filterStr);
                ItemObj sort2 = items.get("sort");
                sort2.title = sortDefaultObj.getString("name");
                sort2.selectedIndex = sortObj.selectedIndex;
                items.put("sort", sort2);

            } else {
                sortDefaultObj = sortArr.getJSONObject(0);
            }

            // Sets curSortKey and curSortOrder from the sort row's chosen entry. This must happen
            // before the first doSearch, which puts both into the request.
            resetSort();


            // The adapter gets the same map instance, so row objects changed in place show up
            // after a notify call without calling setData again.
            postAdAdapter = new PostAdAdapter(this, items);
            postAdAdapter.setApp(app);

        } catch (JSONException ex) {

        }


        LinearLayoutManager mLayoutManager =
                new LinearLayoutManager(this);

        // Created here and hidden in every response handler of doSearch; onDestroy dismisses it.
        progressDialog = new CustomProgressDialog(SearchAdsActivity.this, R.style.CustomProgressDialogTheme);
        mRecyclerView = (RecyclerView) findViewById(R.id.recycle_view);
        mRecyclerView.setNestedScrollingEnabled(false);
        // Rows come only from items, so a fixed size and a 20-view cache let the list redraw
        // changed rows without remeasuring the whole list.
        mRecyclerView.setHasFixedSize(true);
        mRecyclerView.setItemViewCacheSize(20);
        mRecyclerView.setDrawingCacheEnabled(true);
        mRecyclerView.setDrawingCacheQuality(View.DRAWING_CACHE_QUALITY_HIGH);
        mRecyclerView.setLayoutManager(mLayoutManager);
        mRecyclerView.setItemAnimator(new DefaultItemAnimator());
        // Routes row taps and clear taps to onItemClick, including the -1 and -2 position codes.
        postAdAdapter.setOnClick(this);
        mRecyclerView.setAdapter(postAdAdapter);

        search_btn = findViewById(R.id.search_btn);
        search_btn.setText(getResources().getString(R.string.show_results));
        // In normal mode the results screen gets the last response, the filter suffix and the
        // category. REORDER_TO_FRONT and CLEAR_TOP bring an existing results screen forward
        // instead of stacking a new one.
        search_btn.setOnClickListener(view -> {
            try {
                if (!isCompanySearch) {
                    Intent i = new Intent(SearchAdsActivity.this, AdsResultListActivity.class);
                    if (searchApiResponse != null) {
                        i.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
                        i.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                        i.putExtra("data", searchApiResponse.toString());
                        i.putExtra("filterQueryStr", filterQueryStr);
                        // JSONObject.getInt also reads the string "0" that clearSearch stores, so
                        // after a clear no catObj extra is sent.
                        if (curCatObj != null && curCatObj.getInt("id") != 0) {
                            i.putExtra("catObj", curCatObj.toString());
                        }

                        // With free text in the filter the results screen is told to hide sorting,
                        // in line with the sort rows being hidden while text is set.
                        if (filterQueryMap.containsKey("search")) {
                            i.putExtra("hideSort", true);
                        }

                        startActivity(i);
                    }
                } else {
                    // In company mode nothing new is opened. The caller receives the response, the
                    // filter map as a string and the category, and this screen closes with
                    // RESULT_OK.
                    Intent i = new Intent();
                    i.putExtra("data", searchApiResponse.toString());
                    i.putExtra("filterQueryMap", Utilities.convertLinkedHashMapOfStringToString(filterQueryMap));
                    if (curCatObj != null && curCatObj.getInt("id") != 0) {
                        i.putExtra("catObj", curCatObj.toString());
                    }

                    // send sort item if necessary
                    ItemObj sort = items.get("sort");
                    // Index 0 is the default sort, so only a different choice is sent back; on the
                    // next opening onCreate reads it from the "sortObj" extra.
                    if (sort.selectedIndex > 0) {
                        i.putExtra("sortObj", sort);
                    }
                    setResult(RESULT_OK, i);
                    finish();
                }
            } catch (JSONException ex) {

            }
        });
        // This runs after search_btn is assigned, because doSearch changes the button's text and
        // state.
        doSearch();

        Utilities.hideKeyboard(this);
    }


    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // The menu holds a clear action that onOptionsItemSelected sends to clearSearch.
        getMenuInflater().inflate(R.menu.menu_clear, menu);

        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Clearing does not consume the event; the base class still gets it.
        if (item.getItemId() == R.id.menu_item_clear) {
            clearSearch();
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * Reads the sort row's data and takes the entry of the row's selected index (0 on a blank
     * form). If the sort data fails to parse, the previous key and order stay in place.
     */
    private void resetSort() {
        try {
            JSONArray sortListArr = new JSONArray(items.get("sort").dataStr);

            // The row's selected index is passed as the id to look up, so index 0 on a blank form
            // picks the entry with id 0.
            sortDefaultObj = Utilities.findObjByIdFromJSON(sortListArr, items.get("sort").selectedIndex);

            curSortKey = sortDefaultObj.getString("key");
            curSortOrder = sortDefaultObj.getString("order");
        } catch (JSONException e) {

        }
    }

    /**
     * Restores the blank form: clone of the snapshot, empty conditions, default region put back,
     * sort read from the blank row, list scrolled to the top, saved state removed, then a new
     * count. doSearch at the end saves the blank form again under the same keys.
     */
    private void clearSearch() {
        try {
            items = Utilities.cloneItems(originalItems);
            filterQueryMap.clear();

            // Has to run after the clone and the cleared map, because it writes into both the new
            // rows and the empty filter map.
            setDefaultRegion();

            // items now points to a new map, so the adapter must be given it before it is
            // notified.
            postAdAdapter.setData(items);
            postAdAdapter.notifyDataSetChanged();


            resetSort();


            mRecyclerView.smoothScrollToPosition(0);

            // The category is replaced only when one was set. The id is the string "0", which
            // setCategory and the results button both treat as no category.
            if (curCatObj != null) {
                JSONObject newCatObj = new JSONObject();
                newCatObj.put("id", "0");
                newCatObj.put("name", getResources().getString(R.string.all_ads));
                curCatObj = newCatObj;
            }

            app.removeStringFromPref(SEARCH_ITEMS_KEY);
            app.removeStringFromPref(SEARCH_FILTER_KEY);

            doSearch();

            Utilities.hideKeyboard(this);
        } catch (JSONException ignored) {

        }
    }

    /**
     * Walks the subkey chain and blanks each dependent row: resetting region clears town (dropping
     * town and district conditions), then district (dropping district and micro_district), and
     * stops at the first subkey that is not a row key in items.
     */
    private void resetDependencyItems(ItemObj item) {
        if (item.subkey != null && !item.subkey.isEmpty() && items.containsKey(item.subkey)) { // reset dependency
            ItemObj sub = items.get(item.subkey);

            sub.title = "";
            sub.isEnabled = false;
            sub.dataStr = null;
            sub.selectedIndex = -1;
            sub.adapterPosition = null;
            sub.valStatus = "normal";
            sub.obj = null;
            sub.selectedData = null;
            sub.title = sub.anyChoiceStr;
            sub.isHidden = true;
            sub.filterStr = null;

            // Removes the conditions of both the row and its own dependent, so a stale lower level
            // cannot stay in the filter even when its row is missing.
            filterQueryMap.remove(sub.key);
            filterQueryMap.remove(sub.subkey);

            // The adapter position is the row's index in map order; -1 means the row is not in the
            // list, and then no refresh is sent.
            int adapterPos = Utilities.getPositionFromHashMapByKey(items, sub.key);

            if (adapterPos > -1) {
                postAdAdapter.notifyItemChanged(adapterPos);
            }
            resetDependencyItems(sub);
        }
    }

    /**
     * Reapplies the region from preferences after a reset, unless this is a company search. Town
     * is made visible because its region is set.
     */
    private void setDefaultRegion() {
        try {
            JSONObject regionObj = new JSONObject(app.getStringFromPref("region_id"));
            // set the default region
            if (regionObj.getInt("id") > 0 && !isCompanySearch) {
                JSONObject val = new JSONObject();
                val.put("value", regionObj.getInt("id"));
                val.put("operator", "=");
                String regionFilter = "\"" + "region" + "\":" + val;
                filterQueryMap.put("region", regionFilter);

                ItemObj region = items.get("region");
                // With a default region the region and town rows both get rowPosition 0, which
                // differs from the 3 used when no region is set.
                region.rowPosition = 0;

                ItemObj town = items.get("town");
                town.isHidden = false;
                town.isEnabled = true;
                town.rowPosition = 0;
            }

        } catch (JSONException ignored) {

        }
    }


    @Override
    public void bottomSheetItemClicked(ItemObj bottomSheetTag, int selectedIndex, JSONObject selectedVal) {
        // A callback with no sheet held by this screen is ignored.
        if (bottomSheetCustomFragment == null) {

            return;
        }

        bottomSheetCustomFragment.dismiss();


        ItemObj selectedItem = items.get(bottomSheetTag.key);

        try {
            // Id 0 marks the any-choice entry. equals(0) matches only a numeric 0, not the string
            // "0". The from/to halves are excluded because a 0 there only means that half is
            // unset, which the range branch below handles; so is sort, whose id 0 is the newest.
            if (selectedVal.has("id") && selectedVal.get("id").equals(0) && !bottomSheetTag.key.contains("__from") && !bottomSheetTag.key.contains("__to") && !bottomSheetTag.key.equals("sort")) {// its any choice

                // Choosing any category resets the whole form and search, the same as the clear
                // menu action.
                if (selectedItem.key.equals("category")) {
                    // start over and go to root search page
                    clearSearch();
                    return;
                } else if (bottomSheetTag.key.equals("region")) {
                    // Going back to any region gives the region row rowPosition 3, as onCreate
                    // does when no default region exists.
                    bottomSheetTag.rowPosition = 3;

                }
                // Any choice drops this row's condition and cascades the reset down the subkey
                // chain.
                filterQueryMap.remove(bottomSheetTag.key);
                resetDependencyItems(bottomSheetTag);
            } else {
                // A specific pick on a row with a dependent fills that row from the picked entry.
                // For a region, its "towns" array becomes the town list, town is shown at any
                // choice, and any town condition is dropped.
                if (bottomSheetTag.subkey != null && !bottomSheetTag.subkey.isEmpty()) { // reset dependency
                    ItemObj sub = items.get(bottomSheetTag.subkey);

                    sub.isEnabled = true;

                    sub.selectedIndex = 0;
                    sub.title = sub.anyChoiceStr;

                    sub.isHidden = false;

                    sub.dataStr = selectedVal.getString(bottomSheetTag.jsonkey);

                    filterQueryMap.remove(bottomSheetTag.subkey);
                    JSONArray ar = new JSONArray(sub.dataStr);
                    // When the picked entry has no children, the dependent row stays hidden and
                    // the parent takes rowPosition 2. Otherwise the parent gets 1 (town gets 0)
                    // and the dependent gets 2.
                    if (ar.length() < 1) {
                        sub.isHidden = true;
                        bottomSheetTag.rowPosition = 2;
                    } else {
                        bottomSheetTag.rowPosition = !bottomSheetTag.key.equals("town") ? 1 : 0;
                        sub.rowPosition = 2;

                    }

                    // adapterPosition + 1 is the dependent row, since each dependent directly
                    // follows its parent in items (region, town, district).
                    if (bottomSheetTag.adapterPosition != null) {
                        postAdAdapter.notifyItemChanged(bottomSheetTag.adapterPosition + 1);
                    }

                    // A new region also resets the grandchild: district is enabled but hidden and
                    // blanked, its district and micro_district conditions are dropped, and the row
                    // two below is refreshed.
                    if (bottomSheetTag.key.equals("region")) { // add district
                        ItemObj d = items.get("district");
                        d.isEnabled = true;

                        d.isHidden = true;

                        d.selectedIndex = -1;
                        d.title = "";
                        d.dataStr = null;
                        d.filterStr = null;
                        d.selectedData = null;

                        filterQueryMap.remove(d.key); // to remove a filter

                        filterQueryMap.remove(d.subkey);

                        if (bottomSheetTag.adapterPosition != null) {
                            postAdAdapter.notifyItemChanged(bottomSheetTag.adapterPosition + 2);
                        }
                    }
                }

                // Base key of a range half: "field_3__from" gives "field_3". A key without "__" is
                // returned whole.
                String fromToPlaceholderItem = selectedItem.key.split("__")[0];


                // A range condition is rebuilt from both halves. With field_3__to holding
                // {"value":"100","operator":"<="}, picking id 20 for the from half gives
                // "field_3":[{"value":"100","operator":"<="},{"value":"20","operator":">="}].
                if (bottomSheetTag.key.contains("__from") || bottomSheetTag.key.contains("__to")) {
                    JSONArray ar = new JSONArray();
                    // This half's stored condition is cleared first, so picking id 0 leaves only
                    // the other half. If neither half has a value, the condition is removed.
                    selectedItem.selectedData = null;

                    if (bottomSheetTag.key.contains("__from")) {
                        ItemObj fromToPlaceholderItem2 = items.get(fromToPlaceholderItem + "__to");

                        if (fromToPlaceholderItem2 != null && fromToPlaceholderItem2.selectedData != null) {
                            ar.put(new JSONObject(fromToPlaceholderItem2.selectedData));
                        }

                        if (!selectedVal.get("id").equals(0)) {
                            JSONObject fromObj = new JSONObject();
                            fromObj.put("value", selectedVal.getString("id"));
                            fromObj.put("operator", ">=");
                            ar.put(fromObj);
                            selectedItem.selectedData = fromObj.toString();
                        }

                    } else if (bottomSheetTag.key.contains("__to")) {
                        ItemObj fromToPlaceholderItem2 = items.get(fromToPlaceholderItem + "__from");

                        if (fromToPlaceholderItem2 != null && fromToPlaceholderItem2.selectedData != null) {
                            ar.put(new JSONObject(fromToPlaceholderItem2.selectedData));
                        }

                        if (!selectedVal.get("id").equals(0)) {

                            JSONObject toObj = new JSONObject();
                            toObj.put("value", selectedVal.getString("id"));
                            toObj.put("operator", "<=");
                            ar.put(toObj);
                            selectedItem.selectedData = toObj.toString();
                        }

                    }


                    if (ar.length() > 0) {
                        String filterStr = "\"" + fromToPlaceholderItem + "\":" + ar;
                        filterQueryMap.put(fromToPlaceholderItem, filterStr);
                    } else {
                        filterQueryMap.remove(fromToPlaceholderItem);
                    }
                } else if (bottomSheetTag.inputType == 2 && bottomSheetTag.selectedData != null) {
                    // multiple select
                    selectedItem.selectedData = bottomSheetTag.selectedData;
                    JSONArray ar = new JSONArray(selectedItem.selectedData);
                    ArrayList<String> str = new ArrayList<>();
                    JSONArray ids = new JSONArray();

                    for (int i = 0; i < ar.length(); i++) {
                        JSONObject obj = ar.getJSONObject(i);

                        str.add(obj.getString("name"));
                        ids.put(obj.getInt("id"));
                    }

                    // ArrayList.toString gives "[A, B]"; removing the brackets leaves "A, B".
                    // Writing it into selectedVal makes the shared title step below show the
                    // joined names.
                    selectedVal.put("name", str.toString().replace("[", "").replace("]", ""));
                    if (ids.length() > 0) {

                        JSONObject val = new JSONObject();
                        val.put("value", ids);
                        val.put("operator", "in");
                        String filterStr = "\"" + selectedItem.key + "\":" + val;
                        filterQueryMap.put(selectedItem.key, filterStr);

                    } else {
                        // An empty selection removes the condition instead of sending an empty
                        // "in" list.
                        filterQueryMap.remove(selectedItem.key);
                    }
                } else if (bottomSheetTag.key.equals("sort")) {

                    // Sort adds no filter condition; its key and order go into the orderby and
                    // sort query parameters of doSearch.
                    curSortKey = selectedVal.getString("key");
                    curSortOrder = selectedVal.getString("order");
                } else {

                    // Plain single choice: the id is sent as a string with "=". The fragment is
                    // also kept on the sheet's row object.
                    JSONObject val = new JSONObject();
                    val.put("value", selectedVal.getString("id"));
                    val.put("operator", "=");
                    String filterStr = "\"" + selectedItem.key + "\":" + val;
                    filterQueryMap.put(selectedItem.key, filterStr);
                    bottomSheetTag.filterStr = filterStr;

                    if (selectedItem.key.equals("currency")) {
                        // The currency id is also kept aside, so doSearch can still send it after
                        // it moves the currency condition out of the filter while no price is set.
                        curCurrencyId = selectedVal.getInt("id");
                    }
                }

                if (selectedItem.key.equals("category")) {
                    // With no position stored for the category, the check below falls through to a
                    // full list refresh, because setCategory may have added or removed rows.
                    bottomSheetTag.adapterPosition = null;

                }

            }


            // Applies to both any choice and a specific pick. The category branch that called
            // clearSearch has already returned by this point.
            selectedItem.title = selectedVal.getString("name");
            selectedItem.selectedIndex = selectedIndex;
            selectedItem.obj = bottomSheetTag.obj;

            if (bottomSheetTag.adapterPosition != null) {


                postAdAdapter.notifyItemChanged(bottomSheetTag.adapterPosition);


            } else {
                // Without a known position the whole list is redrawn.
                postAdAdapter.notifyDataSetChanged();
            }

            doSearch();


            // A new category can change the rows below it, so the list jumps back to the top.
            if (selectedItem.key.equals("category")) {
                mRecyclerView.scrollToPosition(0);
            }
        } catch (JSONException e) {
        }

    }


    @Override
    public void onItemClick(int position, ItemObj item) {
        // The adapter uses -2 for the toolbar toggle and -1 for a row's clear action; any other
        // value is a real adapter position.
        if (position == -2) {
            // is a boolean
            toggleToolbar(item.isEnabled);
            return;
        }

        try {
            if (position == -1) {
                // Clearing a range row that sends its current {"from","to"} text. Both empty
                // removes the condition. Only "to" left gives [<= to], only "from" left gives [>=
                // from]. If both are filled the condition is left as it was.
                if (item.type == 11) {
                    ItemObj fromTo = items.get(item.key);
                    fromTo.dataStr = item.dataStr;

                    fromTo.selectedIndex = -1;
                    fromTo.selectedData = null;
                    JSONObject fromToObj = new JSONObject(item.dataStr);
                    JSONArray ar = new JSONArray();

                    if (fromToObj.getString("from").isEmpty() && fromToObj.getString("to").isEmpty()) {
                        item.dataStr = null;
                        filterQueryMap.remove(fromTo.key);

                    } else if (fromToObj.has("from") && fromToObj.getString("from").isEmpty()) {
                        JSONObject toObj = new JSONObject();
                        toObj.put("value", fromToObj.getString("to"));
                        toObj.put("operator", "<=");
                        ar.put(toObj);


                    } else if (fromToObj.has("to") && fromToObj.getString("to").isEmpty()) {
                        JSONObject fromObj = new JSONObject();
                        fromObj.put("value", fromToObj.getString("from"));
                        fromObj.put("operator", ">=");
                        ar.put(fromObj);

                    }

                    if (ar.length() > 0) {
                        String filterStr = "\"" + item.key + "\":" + ar;
                        filterQueryMap.put(item.key, filterStr);
                    }


                } else if (item.key.contains("__from") || item.key.contains("__to")) { // is from or to for number

                    String fromToPlaceholderItem = item.key.split("__")[0];
                    JSONArray ar = new JSONArray();
                    filterQueryMap.remove(fromToPlaceholderItem);

                    if (item.key.contains("__from")) {
                        ItemObj fromToPlaceholderItem2 = items.get(fromToPlaceholderItem + "__to");

                        if (fromToPlaceholderItem2 != null && fromToPlaceholderItem2.selectedData != null) {
                            ar.put(new JSONObject(fromToPlaceholderItem2.selectedData));
                        }


                    } else if (item.key.contains("__to")) {
                        ItemObj fromToPlaceholderItem2 = items.get(fromToPlaceholderItem + "__from");

                        if (fromToPlaceholderItem2 != null && fromToPlaceholderItem2.selectedData != null) {
                            ar.put(new JSONObject(fromToPlaceholderItem2.selectedData));
                        }
                    }

                    if (ar.length() > 0) {
                        String filterStr = "\"" + fromToPlaceholderItem + "\":" + ar;
                        filterQueryMap.put(fromToPlaceholderItem, filterStr);
                    }

                    ItemObj fromToItem = items.get(item.key);
                    fromToItem.selectedIndex = -1;
                    fromToItem.title = item.anyChoiceStr;
                    fromToItem.dataStr = null;
                    fromToItem.filterStr = null;
                    fromToItem.selectedData = null;


                } else {
                    // The category row cannot be cleared here; only its any-choice entry resets
                    // it, through clearSearch.
                    if (item.key.equals("category")) {

                        return;
                    }

                    ItemObj mainItem = items.get(item.key);

                    mainItem.selectedIndex = -1;
                    mainItem.title = item.anyChoiceStr;
                    // Rows built by setCategory keep their dataStr, because for "field_" rows it
                    // holds the option list from the category; other rows drop it.
                    if (!item.key.contains("field")) {
                        mainItem.dataStr = null;
                    }
                    mainItem.selectedData = null;
                    mainItem.filterStr = null;

                    filterQueryMap.remove(mainItem.key);

                    // The dependent's condition goes too, though the dependent row itself is left
                    // as it is.
                    if (mainItem.subkey != null) {
                        filterQueryMap.remove(mainItem.subkey); // remove the subkey from the query
                    }
                }
                // Position comes from the key's index in items; -1 falls back to a full refresh.
                int itemAdapterPosition = Utilities.getPositionFromHashMapByKey(items, item.key);

                if (itemAdapterPosition > -1) {
                    postAdAdapter.notifyItemChanged(itemAdapterPosition);
                } else {
                    postAdAdapter.notifyDataSetChanged();

                }

                doSearch();

            } else if (item.type == 22) {

                // The position is stored on the row and travels with it to the category screen and
                // back.
                item.adapterPosition = position;

                Intent intent = new Intent(SearchAdsActivity.this, CategorySelectActivity.class);
                intent.putExtra("itemObj", item);
                intent.putExtra("isSearch", true);
                // In company mode the picker is limited to the dealer's categories. Request code 1
                // is shared with the list screen; onActivityResult tells the two apart by the
                // returned item's type.
                if (isCompanySearch) {
                    intent.putExtra("categories", categories.toString());
                }

                startActivityForResult(intent, 1);


            } else if (item.type == 2) {


                // A new sheet opens only when none is currently added, so a double tap cannot
                // stack two pickers.
                if (bottomSheetCustomFragment == null || !bottomSheetCustomFragment.isAdded()) {

                    String[] itemKey = item.key.split("__");

                    JSONArray dataArr;

                    // Rows without their own list read app data under the key before "__", so
                    // "price__from" reads the "price" data. Rows with dataStr, such as town or a
                    // category field, use that instead.
                    if (item.dataStr == null) {
                        LinkedHashMap<String, JSONObject> map = app.getMapData(itemKey[0]);
                        dataArr = new JSONArray(map.values());
                    } else {
                        dataArr = new JSONArray(item.dataStr);
                    }

                    // Region and town lists get an extra any-choice entry so the user can widen
                    // the search again.
                    if (item.key.equals("region") || item.key.equals("town")) {

                        dataArr = Utilities.addEmptyJsonObjToJsonArray(dataArr, item.anyChoiceStr);
                    }


                    // Stored so bottomSheetItemClicked can refresh this row and the rows right
                    // after it.
                    item.adapterPosition = position;

                    bottomSheetCustomFragment = new BottomSheetCustomFragment(item, dataArr, SearchAdsActivity.this);
                    bottomSheetCustomFragment.setCallback(SearchAdsActivity.this);
                    bottomSheetCustomFragment.show(getSupportFragmentManager(), bottomSheetCustomFragment.getTag());
                }

            } else if (item.type == 6) {

                // Flattens parents and children into one ordered map for the list screen. A parent
                // with a non-empty child array gives a type 0 header keyed "district__i", followed
                // by type 12 children keyed "micro_district__i__t"; parents without children are
                // skipped.
                LinkedHashMap<String, ItemObj> expandItem = new LinkedHashMap<>();


                JSONArray dataArr;

                if (item.dataStr == null) {

                    LinkedHashMap<String, JSONObject> map = app.getMapData(item.key);
                    dataArr = new JSONArray(map.values());
                } else {

                    dataArr = new JSONArray(item.dataStr);
                }

                // Counts rows added so far. A child gets the row's selectedIndex only when this
                // count equals it; every other row gets -1.
                int i2 = 0;

                for (int i = 0; i < dataArr.length(); i++) {

                    String parentItemKey = item.key + "__" + i;


                    JSONObject mainObj = (JSONObject) dataArr.get(i);


                    // For parents A with two children, B with none and C with one, the keys are
                    // district__0, micro_district__0__0, micro_district__0__1, district__2,
                    // micro_district__2__0.
                    if (mainObj.has(item.jsonkey) && mainObj.getJSONArray(item.jsonkey).length() > 0) {

                        ItemObj comp = new ItemObj("", mainObj.getString("name"), 0, parentItemKey, true, true, -1);
                        comp.adapterPosition = position;

                        expandItem.put(parentItemKey, comp);
                        i2 += 1;
                    } else {
                        continue;
                    }


                    JSONArray childObj = mainObj.getJSONArray(item.jsonkey);


                    for (int t = 0; t < childObj.length(); t++) {


                        String childItemKey = item.subkey + "__" + i + "__" + t;
                        JSONObject cObj = (JSONObject) childObj.get(t);
                        ItemObj child = new ItemObj("", cObj.getString("name"), 12, childItemKey, true, true, i2 == item.selectedIndex ? item.selectedIndex : -1);
                        child.adapterPosition = position;

                        // Each child starts unticked and carries its id and name as JSON, which
                        // the list screen returns through dataStr.
                        if (child.dataStr == null) {
                            JSONObject dataStr = new JSONObject();
                            dataStr.put("status", false);
                            dataStr.put("id", cObj.getInt("id"));
                            dataStr.put("name", cObj.getString("name"));
                            child.dataStr = dataStr.toString();

                        }

                        expandItem.put(childItemKey, child);
                        i2 += 1;

                    }


                }

                // The list screen gets the flattened rows as a string, the original row, multiple
                // choice, and the row's hint as its title.
                Intent intent = new Intent(SearchAdsActivity.this, ListSearchTableView.class);
                intent.putExtra("items", Utilities.convertLinkedHashMapToString(expandItem));
                intent.putExtra("itemObj", item);
                intent.putExtra("isMultiple", true);
                intent.putExtra("title", item.hint);

                startActivityForResult(intent, 1);
            } else if (item.type == 7) {
                // Switch rows send {"status":true|false}. On adds a fixed condition: exchange gets
                // value 5 with "!=", video_url gets "" with "!=" (a non-empty value), and all
                // other switches get "1" with "=". Off removes the condition.
                JSONObject dataObj = new JSONObject(item.dataStr);
                boolean status = dataObj.getBoolean("status");


                ItemObj searchItem = items.get(item.key);
                // A key that is not a row in items is ignored, and no search runs.
                if (searchItem != null) {

                    if (status) {
                        JSONObject val = new JSONObject();
                        if (item.key.equals("exchange")) {
                            val.put("value", 5);
                            val.put("operator", "!=");
                        } else if (item.key.equals("video_url")) {
                            val.put("value", "");
                            val.put("operator", "!=");

                        } else {
                            val.put("value", "1");
                            val.put("operator", "=");
                        }
                        String filterStr = "\"" + item.key + "\":" + val;
                        searchItem.dataStr = item.dataStr;
                        filterQueryMap.put(item.key, filterStr);
                    } else {
                        searchItem.dataStr = null;
                        filterQueryMap.remove(item.key);

                    }
                    doSearch();
                }


            } else if (item.type == 11) {

                // An edited range adds one condition per non-empty bound. From "1000" and to
                // "5000" give
                // "price":[{"value":"1000","operator":">="},{"value":"5000","operator":"<="}].
                // Both empty removes it, and values stay strings.
                JSONObject fromToObj = new JSONObject(item.dataStr);
                JSONArray ar = new JSONArray();

                if (fromToObj.has("from") && !fromToObj.getString("from").isEmpty()) {
                    JSONObject fromObj = new JSONObject();
                    fromObj.put("value", fromToObj.getString("from"));
                    fromObj.put("operator", ">=");
                    ar.put(fromObj);
                }
                if (fromToObj.has("to") && !fromToObj.getString("to").isEmpty()) {
                    JSONObject toObj = new JSONObject();
                    toObj.put("value", fromToObj.getString("to"));
                    toObj.put("operator", "<=");
                    ar.put(toObj);
                }
                ItemObj fromTo = items.get(item.key);
                fromTo.dataStr = item.dataStr;

                if (ar.length() > 0) {
                    String filterStr = "\"" + item.key + "\":" + ar;
                    filterQueryMap.put(item.key, filterStr);
                } else {
                    filterQueryMap.remove(item.key);
                }


                doSearch();
            }else if (item.type == 24) {

                ItemObj sortItem = items.get("sort");

                ItemObj sortBeforeItem = items.get("sort_before");

                if (item.anyChoiceStr.isEmpty()) {
                    ItemObj category = items.get("category");
                    // The suggestion is copied onto the current category row. When one is present
                    // the form is rebuilt from the snapshot with only the default region kept, and
                    // the sort rows are fetched again from the new map.
                    category.dataStr = item.filterStr;
                    category.selectedData = item.selectedData;

                    if (category.dataStr != null) {
                        items = Utilities.cloneItems(originalItems);// clear anything other than the search item
                        sortItem = items.get("sort");
                        sortBeforeItem = items.get("sort_before");

                        filterQueryMap.clear();
                        setDefaultRegion();

                    }

                    // The text is stored on the row and becomes an "=" condition. While text is
                    // present both sort rows are hidden, matching the hideSort extra the results
                    // button sends.
                    ItemObj search = items.get(item.key);
                    search.dataStr = item.dataStr;
                    search.isRequestFocus = false;

                    // The suggestion is cleared from the event row once copied.
                    item.filterStr = null;
                    item.selectedData = null; // clear the values

                    if (item.dataStr != null && !item.dataStr.isEmpty()) {
                        JSONObject val = new JSONObject();
                        val.put("value", item.dataStr);
                        val.put("operator", "=");
                        String filterStr = "\"" + item.key + "\":" + val;
                        filterQueryMap.put(item.key, filterStr);

                        if (sortItem != null) {
                            sortItem.isHidden = true;
                        }

                        if (sortBeforeItem != null) {
                            sortBeforeItem.isHidden = true;
                        }

                    } else {
                        if (sortItem != null) {
                            sortItem.isHidden = false;
                        }

                        if (sortBeforeItem != null) {
                            sortBeforeItem.isHidden = false;
                        }

                    }
                    // setCategory finds the category row in the current items by key, applies the
                    // category fields, hands items to the adapter and runs the search.
                    setCategory(category);


                } else {
                    // Plain text entry updates the condition without touching the rest of the
                    // form. Empty text removes it and shows sorting again.
                    ItemObj search = items.get(item.key);
                    search.dataStr = item.dataStr;
                    search.anyChoiceStr = "";
                    search.isRequestFocus = false;

                    if (item.dataStr != null && !item.dataStr.isEmpty()) {
                        JSONObject val = new JSONObject();
                        val.put("value", item.dataStr);
                        val.put("operator", "=");
                        String filterStr = "\"" + item.key + "\":" + val;
                        filterQueryMap.put(item.key, filterStr);
                        if (sortItem != null) {
                            sortItem.isHidden = true;
                        }

                        if (sortBeforeItem != null) {
                            sortBeforeItem.isHidden = true;
                        }
                    } else {
                        filterQueryMap.remove(item.key);

                        if (sortItem != null) {
                            sortItem.isHidden = false;
                        }

                        if (sortBeforeItem != null) {
                            sortBeforeItem.isHidden = false;
                        }
                    }
                    // The sort row and the row before it are refreshed only when not in layout,
                    // because RecyclerView throws if notified while it computes a layout.
                    if (item.valStatus.isEmpty() && sortItem != null) {
                        int pos = Utilities.getPositionFromHashMapByKey(items, sortItem.key);
                        if (pos > -1 && !mRecyclerView.isComputingLayout()) {
                            postAdAdapter.notifyItemChanged(pos); // the sort
                            postAdAdapter.notifyItemChanged(pos - 1);


                        }
                    }

                    doSearch();



                }
            }


        } catch (JSONException ignored) {


        }


    }

    private void doSearch() {
        try {
            // Currency is sent only together with a price range. A currency condition without
            // price is moved into curCurrencyId and removed. A price without currency gets
            // "currency":{"value":<curCurrencyId>,"operator":"="} added back.
            if (filterQueryMap.containsKey("currency") && !filterQueryMap.containsKey("price")) {
                String currencyQuery = filterQueryMap.get("currency");
                JSONObject currencyObj = new JSONObject("{" + currencyQuery + "}");
                curCurrencyId = Integer.valueOf(currencyObj.getJSONObject("currency").getString("value"));
                filterQueryMap.remove("currency");
            } else if (!filterQueryMap.containsKey("currency") && filterQueryMap.containsKey("price")) {
                JSONObject currencyObj = new JSONObject();
                currencyObj.put("value", curCurrencyId);
                currencyObj.put("operator", "=");
                String currencyQuery = "\"" + "currency" + "\":" + currencyObj;
                filterQueryMap.put("currency", currencyQuery);
            }
        } catch (JSONException ignored) {
        }

        // The button stays disabled with a "Search..." label until a response with results
        // arrives.
        search_btn.setText(getResources().getString(R.string.search) + "...");
        search_btn.setEnabled(false);

        filterQueryStr = "";


        // Both maps are saved before every request, so reopening the screen shows the last form,
        // as read back in onCreate.
        app.saveItemMapToPref(SEARCH_ITEMS_KEY, items);
        app.saveMapToPref(SEARCH_FILTER_KEY, filterQueryMap);


        // Fragments are joined with commas inside braces, and the trailing comma is cut by
        // substring. Region and price give {"region":{...},"price":[...]}. An empty map leaves
        // "&filter=" with no value.
        if (filterQueryMap.size() > 0) {
            filterQueryStr += "{";
            for (Map.Entry me : filterQueryMap.entrySet()) {
                String a = (String) me.getValue();

                filterQueryStr = filterQueryStr + a;
                filterQueryStr = filterQueryStr + ",";

            }
            filterQueryStr = filterQueryStr.substring(0, filterQueryStr.length() - 1);
            filterQueryStr = filterQueryStr + "}";
        }
        filterQueryStr = "&filter=" + filterQueryStr;

        // Always asks for 20 items. The sort key and order come from resetSort or the sort picker,
        // so both must be set before the first call.
        ApiRestClient.get(this.SEARCH_ENDPOINT + "?limit=20" + filterQueryStr + "&orderby=" + this.curSortKey + "&sort=" + this.curSortOrder, null, new JsonHttpResponseHandler() {

            @Override
            public void onSuccess(int statusCode, cz.msebera.android.httpclient.Header[] headers, JSONObject response) {
                try {

                    // Only an "outcome" of "success" updates the response and the button. Any
                    // other outcome leaves the button disabled with the "Search..." label.
                    if (response != null && response.has("outcome") && response.getString("outcome").equals("success")) {

                        searchApiResponse = response.getJSONObject("data");
                        int count = response.getJSONObject("data").getInt("count");

                        // A count of 37 shows the results label followed by " (37)" and enables
                        // the button. A count of 0 shows the no-results text and keeps the button
                        // disabled.
                        if (count > 0) {
                            String str = getResources().getString(R.string.show_results) + " (" + count + ")";

                            search_btn.setText(str);
                            search_btn.setEnabled(true);
                        } else {
                            String str = getResources().getString(R.string.no_results);
                            search_btn.setText(str);

                            search_btn.setEnabled(false);
                        }
                    }
                    progressDialog.hide();

                } catch (JSONException e) {
                    // A response missing "data" or "count" shows the search error instead.
                    Utilities.showDialog(SearchAdsActivity.this, getResources().getString(R.string.error_search));
                    progressDialog.hide();
                }
            }


            // A JSON array response is treated as an error, and the button stays disabled.
            @Override
            public void onSuccess(int statusCode, cz.msebera.android.httpclient.Header[] headers, org.json.JSONArray timeline) {
                // an array response is not expected here
                Utilities.showDialog(activity, getResources().getString(R.string.error_search));

                progressDialog.hide();
            }

            @Override
            public void onFailure(int statusCode, cz.msebera.android.httpclient.Header[] headers, String res, Throwable t) {
                // Both failure forms show the same error; the button keeps its disabled
                // "Search..." state.
                Utilities.showDialog(activity, getResources().getString(R.string.error_search));

                progressDialog.hide();
            }

            @Override
            public void onFailure(int statusCode, cz.msebera.android.httpclient.Header[] headers, Throwable t, JSONObject obj) {
                Utilities.showDialog(activity, getResources().getString(R.string.error_search));

                progressDialog.hide();
            }


        });

    }


    @Override
    protected void onActivityResult(int requestCode, int resultCode,
                                    Intent data) {

        super.onActivityResult(requestCode, resultCode, data);
        // Only OK results carrying an ItemObj under "data" are handled; a cancelled category or
        // list screen changes nothing.
        if (resultCode == Activity.RESULT_OK) {

            if (data.hasExtra("data")) {
                try {
                    ItemObj item = (ItemObj) data.getSerializableExtra("data");
                    String itemKey[] = item.key.split("__");


                    // A returned category replaces an earlier one by rebuilding the form from the
                    // snapshot. The region, town and district rows and the region, town and
                    // micro_district conditions are carried over, so a new category keeps the
                    // place filter.
                    if (item.type == 22) {// category select


                        // check if there are category values and reset the form
                        if (items.get(itemKey[0]).dataStr != null) {

                            ItemObj region = items.get("region");
                            // region.subkey is "town" and town.subkey is "district".
                            // district.subkey is "micro_district", so districtQ is the
                            // micro_district condition.
                            ItemObj town = items.get(region.subkey);
                            ItemObj district = items.get(town.subkey);

                            String regionQ = filterQueryMap.get("region");
                            String townQ = filterQueryMap.get(region.subkey);
                            String districtQ = filterQueryMap.get(district.subkey);

                            items = Utilities.cloneItems(originalItems);
                            filterQueryMap.clear();


                            items.put("region", region);
                            if (regionQ != null) {
                                filterQueryMap.put("region", regionQ);
                            }

                            items.put(region.subkey, town);
                            if (townQ != null) {
                                filterQueryMap.put(region.subkey, townQ);
                            }
                            items.put(town.subkey, district);
                            if (districtQ != null) {
                                filterQueryMap.put(district.subkey, districtQ);
                            }


                        }

                        // Runs whether or not the form was rebuilt; it applies the category's rows
                        // and triggers the search.
                        setCategory(item);


                    } else {
                        // A key with "__" comes from the parent-child list. The parent row takes
                        // the returned data and a fixed "value":"1" "=" condition under its own
                        // key.
                        if (itemKey.length > 1) { // parent child list

                            ItemObj parent = items.get(itemKey[0]);
                            JSONObject val = new JSONObject();
                            val.put("value", "1");
                            val.put("operator", "=");
                            String filterStr = "\"" + parent.key + "\":" + val;
                            parent.dataStr = item.dataStr;
                            filterQueryMap.put(parent.key, filterStr);

                        } else { // multiple select list
                            // A plain multi-select result: the picked entries become the title,
                            // and an "in" condition is written under the row's subkey.
                            ItemObj parent = items.get(item.key);
                            parent.selectedIndex = item.selectedIndex;


                            if (item.selectedData != null) {
                                parent.selectedData = item.selectedData;
                                JSONArray selectedArr = new JSONArray(parent.selectedData);

                                if (selectedArr.length() > 0) {
                                    ArrayList<String> str = new ArrayList<>();
                                    ArrayList<Integer> ids = new ArrayList<>();

                                    for (int i = 0; i < selectedArr.length(); i++) {
                                        JSONObject obj = selectedArr.getJSONObject(i);

                                        ids.add(obj.getInt("id"));
                                        str.add(obj.getString("name"));
                                    }

                                    parent.title = str.toString().replace("[", "").replace("]", "");
                                    String filterKey = item.subkey;

                                    // The JSON key follows the returned subkey, except that
                                    // "buildings" is sent as "building".
                                    if (item.subkey.equals("buildings")) {
                                        filterKey = "building";
                                    }

                                    JSONObject val = new JSONObject();
                                    val.put("value", ids);
                                    val.put("operator", "in");

                                    // If the id list is written as a quoted string such as "[3,
                                    // 7]", the replace turns it into the bare array [3, 7]. Ids 3
                                    // and 7 under "building" give "building":{"value":[3,
                                    // 7],"operator":"in"}.
                                    String filterStr = ("\"" + filterKey + "\":" + val).replace("\"[", "[").replace("]\"", "]");
                                    filterQueryMap.put(parent.subkey, filterStr);


                                } else {
                                    // An empty selection clears the title and removes the
                                    // condition.
                                    parent.title = "";
                                    filterQueryMap.remove(parent.subkey);
                                }
                            }


                            // The returned position is copied to the stored row and used for a
                            // single-row refresh; without it the whole list redraws.
                            if (item.adapterPosition != null) {

                                parent.adapterPosition = item.adapterPosition;

                                postAdAdapter.notifyItemChanged(item.adapterPosition);
                            } else {
                                postAdAdapter.notifyDataSetChanged();
                            }

                            doSearch();
                        }
                    }


                } catch (JSONException ex) {
                    Log.d("MyActivity", "JSONException ex = " + ex.getMessage());

                }
            }
        }


    }

    /**
     * Fills the category row from a category record: hint from the breadcrumb, title from the
     * name, an icon address from rootParentId, and the category condition.
     */
    private void setCategoryItemObj(JSONObject catObj, ItemObj item) {
        try {
            // The breadcrumb is a comma-separated path. "?" in a segment stands for a comma inside
            // a name, so it is swapped back before the comparison.
            ArrayList<String> breadcrumb = new ArrayList<>(Arrays.asList(catObj
                    .getString("breadcrumb").split(",")));

            // remove the last object if it matches
            if (breadcrumb.get(breadcrumb.size() - 1).replace("?", ",").contains(catObj.getString("name"))) {
                breadcrumb.remove(breadcrumb.size() - 1);
            }

            item.hint = Utilities.getBreadcrumb(breadcrumb);
            item.title = Utilities.parseCategoryName(catObj.getString("name"), activity);

            item.dataStr = "https://cdn.shop.example/shop/icons/cat-" + catObj.getInt("rootParentId") + "@3x.png";

            JSONObject val = new JSONObject();
            val.put("value", catObj.getInt("id"));
            val.put("operator", "=");
            String filterStr = "\"" + item.key + "\":" + val;
            // The category becomes an "=" condition on its id, for example
            // "category":{"value":17,"operator":"="}.
            filterQueryMap.put(item.key, filterStr);

            // Categories under these two root ids hide both sort rows. For any other category they
            // are shown again only when no search text is set, so text search keeps them hidden.
            if (catObj.has("rootParentId") && (catObj.getInt("rootParentId") == 1000362 || catObj.getInt("rootParentId") == 2003702)) {
                // hide sort for these root categories
                items.get("sort").isHidden = true;
                items.get("sort_before").isHidden = true;
            } else if (items.get("search").dataStr == null || (items.get("search").dataStr != null && items.get("search").dataStr.isEmpty())) {
                items.get("sort").isHidden = false;
                items.get("sort_before").isHidden = false;


            }
        } catch (JSONException ignored) {

        }
    }

    /**
     * Applies a category to the form. curCatObj takes the whole returned record. An id that is
     * null or "0" changes no rows, but the adapter is still refreshed and the search run.
     */
    private void setCategory(ItemObj item) {
        try {
            String itemKey[] = item.key.split("__");

            ItemObj catItem = items.get(itemKey[0]);

            JSONObject dataObj = new JSONObject(item.dataStr);
            curCatObj = dataObj;


            if (dataObj.isNull("id") || dataObj.getString("id").equals("0")) {
                // do nothing

            } else {

                setCategoryItemObj(dataObj, catItem);

                // The sort and switch rows are taken out and put back after the category fields. A
                // LinkedHashMap keeps a re-put key in its old place, so only removing them moves
                // them to the end.
                ItemObj sortBeforeItem = items.get("sort_before");
                items.remove("sort_before");

                ItemObj sortItem = items.get("sort");
                items.remove("sort");

                ItemObj isPrivate = items.get("is_private");
                items.remove("is_private");

                ItemObj isUrgent = items.get("is_urgent");
                items.remove("is_urgent");

                ItemObj hasPhotoObj = items.get("has_photo");
                items.remove("has_photo");

                ItemObj hasVideoObj = items.get("video_url");
                items.remove("video_url");


                LinkedHashMap<String, JSONObject> fieldsMap = app.getMapData("field");
                JSONArray fieldsArr = dataObj.getJSONArray("fields");


                // The field with id 1 is treated as the price field. It becomes a currency row set
                // to the default currency, with a currency condition, and a price range row keyed
                // "price".
                JSONObject currencyObj = Utilities.findObjByIdFromJSON(fieldsArr, 1);
                if (currencyObj != null) {

                    JSONObject currencyDefault = fieldsMap.get(currencyObj.getString("id"));

                    LinkedHashMap<String, JSONObject> currencyMap = app.getMapData("currency");
                    JSONArray currencyArr = new JSONArray(currencyMap.values());


                    // The default currency is the entry whose is_default is 1; its list position
                    // becomes the row's selected index.
                    JSONObject val = Utilities.findObjByIdAndKeyFromJSON(currencyArr, 1, "is_default");

                    int pos = Utilities.getPositionIndex(currencyArr, val.getString("id"));

                    ItemObj currency = new ItemObj(getResources().getString(R.string.currency), val.getString("name"), 2, "currency", true, false, pos);
                    currency.rowPosition = 1;
                    currency.isShowClearIcon = false;
                    curCurrencyId = val.getInt("id");
                    JSONObject selectedCurr = new JSONObject();
                    selectedCurr.put("value", curCurrencyId);
                    selectedCurr.put("operator", "=");

                    filterQueryMap.put("currency", "\"currency\":" + selectedCurr);

                    items.put("currency", currency);

                    ItemObj price = new ItemObj(getResources().getString(R.string.price) + " " + getResources().getString(R.string.from_range), getResources().getString(R.string.to_range), 11, "price", true, currencyDefault.getInt("is_required") == 1, -1, 2);

                    items.put("price", price);
                    // Field 1 is taken out of the list so the loop below does not build a second
                    // row for it.
                    fieldsArr.remove(Utilities.getPositionIndex(fieldsArr, String.valueOf(1)));
                }
                // The heading row is added only when category fields remain after the price field
                // is removed.
                if (fieldsArr.length() > 0) {
                    ItemObj optionsBefore = new ItemObj("", "", 33, "add_options_before", true, false, -1);
                    items.put("add_options_before", optionsBefore);

                }
                for (int i = 0; i < fieldsArr.length(); i++) {
                    JSONObject fieldObj = fieldsArr.getJSONObject(i);

                    JSONObject defaultFieldObj = fieldsMap.get(fieldObj.getString("id"));
                    // Rows are keyed "field_" plus the field's mapping, for example mapping 3
                    // gives "field_3". The "field" in the key also lets onItemClick keep these
                    // rows' option lists when cleared.
                    String fieldKey = "field_" + fieldObj.getInt("mapping");

                    // field types 1 and 2 get no search row
                    if (defaultFieldObj.getInt("type") != 1 && defaultFieldObj.getInt("type") != 2) {
                        ItemObj s;

                        // Type 6 fields become type 11 from/to ranges. Other field types are
                        // mapped by Utilities.mapType and made multi-select, with their values as
                        // the option list when any exist.
                        if (defaultFieldObj.getInt("type") == 6) {

                            s = new ItemObj(defaultFieldObj.getString("name") + " " + getResources().getString(R.string.from_range), getResources().getString(R.string.to_range), 11, fieldKey, true, defaultFieldObj.getInt("is_required") == 1, -1);
                        } else {
                            s = new ItemObj(defaultFieldObj.getString("name"), "", Utilities.mapType(defaultFieldObj.getInt("type")), fieldKey, true, defaultFieldObj.getInt("is_required") == 1, -1);
                            s.inputType = 2;
                            JSONArray arr = defaultFieldObj.getJSONArray("values");

                            if (arr.length() > 0) {
                                s.dataStr = arr.toString();
                            }
                        }

                        // Only the first remaining field gets rowPosition 1.
                        if (i == 0) {
                            s.rowPosition = 1 ;
                        }


                        items.put(fieldKey, s);
                    }


                }


                // Re-inserted after the fields, so the switches and then sort stay last in the
                // form.
                items.put("is_private", isPrivate);
                items.put("is_urgent", isUrgent);
                items.put("has_photo", hasPhotoObj);
                items.put("video_url", hasVideoObj);

                items.put("sort_before", sortBeforeItem);
                items.put("sort", sortItem);


            }
            // items may be a new map after a reset, so the adapter gets it again before a full
            // refresh.
            postAdAdapter.setData(items);
            postAdAdapter.notifyDataSetChanged();
            doSearch();
        } catch (JSONException ex) {
            Log.d("MyActivity", "JSONException ex = " + ex.getMessage());
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Reports this screen under the search title to analytics each time it comes to the front.
        this.mFirebaseAnalytics.setCurrentScreen(this, getResources().getString(R.string.search), null);
    }

    @Override
    protected void onDestroy() {
        // A dialog still attached when the activity goes away leaks its window, so it is dismissed
        // before the base class tears down.
        if (progressDialog != null) progressDialog.dismiss();
        super.onDestroy();
    }


}
