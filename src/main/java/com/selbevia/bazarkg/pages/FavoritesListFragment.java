/*
 * Shows the signed-in user's favorite ads and followed sellers under two tabs, loading each page
 * from the REST API. A tab change, pull-to-refresh, a scroll to the end and onResume all lead into
 * getList, which picks the favorites request or the following request by the selected tab. Both
 * responses go to buildAdList, which merges the entries into adArray and redraws the shared
 * adapter. curQueryOffset, isLoadingData and curSelectedTab are shared by all these paths. The
 * offset grows by curQueryLimit per page and goes back to 0 on refresh, resume or tab change, and
 * the layout manager is swapped per tab, which isLastItemDisplaying depends on.
 */
package com.selbevia.bazarkg.pages;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.recyclerview.widget.StaggeredGridLayoutManager;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.selbevia.bazarkg.R;
import com.selbevia.bazarkg.ads.AdDetailActivity;
import com.selbevia.bazarkg.ads.AdsListAdapter;
import com.selbevia.bazarkg.base.BaseFragment;
import com.selbevia.bazarkg.common.SharedData;
import com.selbevia.bazarkg.common.Utilities;
import com.selbevia.bazarkg.helpers.SpacesItemDecoration;
import com.selbevia.bazarkg.models.AdModel;
import com.selbevia.bazarkg.network.ApiRestClient;
import com.google.android.material.tabs.TabLayout;
import com.loopj.android.http.JsonHttpResponseHandler;
import com.mikepenz.google_material_typeface_library.GoogleMaterial;
import com.mikepenz.iconics.IconicsDrawable;
import com.yandex.mobile.ads.nativeads.NativeAd;

import cz.msebera.android.httpclient.Header;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class FavoritesListFragment extends BaseFragment implements AdsListAdapter.OnItemClicked, TabLayout.OnTabSelectedListener {

    /**
     * Holds JSONObject entries and may also hold NativeAd objects, which buildAdList skips when it
     * checks for duplicates. The adapter is given this same list instance, so clearing it and
     * notifying the adapter empties the view.
     */
    private List<Object> adArray;
    private AdsListAdapter adsListAdapter;
    private RecyclerView recyclerView;
    private Activity activity;
    private TabLayout tabLayout;
    private LinearLayout noFavoritesLayout;
    private LinearLayout noLoggedIn_lt;

    /**
     * Offset of the page to request next. With curQueryLimit 20, a failed request at offset 40
     * steps back to 20, while offset 0 stays 0 because 0 < 20. buildAdList treats 0 as "replace
     * the current contents".
     */
    private int curQueryOffset;
    /**
     * Blocks further paging requests while one is in flight. Each failure callback and each
     * response for the tab still selected clears it.
     */
    private boolean isLoadingData = false;
    /**
     * Position of the tab loaded last, so onTabSelected can tell a real switch from a repeat of
     * the same tab.
     */
    private int curSelectedTab;

    private SwipeRefreshLayout swipeRefreshLayout;

    public FavoritesListFragment() {
        // Required empty public constructor
    }

    public static FavoritesListFragment newInstance() {
        FavoritesListFragment fragment = new FavoritesListFragment();
        Bundle bundle = new Bundle();

        fragment.setArguments(bundle);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Needed so onCreateOptionsMenu runs, and that method clears the menu.
        setHasOptionsMenu(true);

        // The application object is a SharedData, used for preferences and passed to the adapter
        // and AdModel.
        app = (SharedData) getActivity().getApplication();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.content_favorite_ads, container, false);

        activity = getActivity();

        // The view may be recreated, so paging and tab state start over with it.
        curQueryOffset = 0;
        curSelectedTab = 0;
        this.noFavoritesLayout = (LinearLayout) view.findViewById(R.id.noFavorites_layout);

        this.noLoggedIn_lt = (LinearLayout) view.findViewById(R.id.noLoggedIn_lt);

        Button btn = (Button) noLoggedIn_lt.findViewById(R.id.login_btn);
        btn.setOnClickListener(view1 -> Utilities.openLoginPage(getActivity()));

        recyclerView = (RecyclerView) view.findViewById(R.id.recycleView);
        recyclerView.setHasFixedSize(true);
        // Starts with the layout for tab 0, a two-column staggered grid. isLastItemDisplaying
        // casts to this type while tab 0 is selected.
        StaggeredGridLayoutManager mLayoutManager = new StaggeredGridLayoutManager(2,
                StaggeredGridLayoutManager.VERTICAL);

        recyclerView.setLayoutManager(mLayoutManager);
        int spacingInPixels = getResources().getDimensionPixelSize(R.dimen.grid_item_space);
        recyclerView.addItemDecoration(new SpacesItemDecoration(spacingInPixels));

        adArray = new ArrayList();
        adsListAdapter = new AdsListAdapter(activity, adArray, app);
        adsListAdapter.setOnClick(this);
        recyclerView.setAdapter(adsListAdapter);

        recyclerView.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
                // Only a downward scroll counts, so an upward scroll or a layout pass never
                // requests a page.
                boolean userScrolled = dy > 0;

                if (!isLoadingData & userScrolled && isLastItemDisplaying(recyclerView)) {
                    // The offset is advanced before the request so it asks for the next page; the
                    // failure handlers undo this step.
                    curQueryOffset += curQueryLimit;
                    getList();
                }
            }
        });

        tabLayout = view.findViewById(R.id.tabLayout);
        // Tab positions matter: 0 is ads and 1 is sellers, and every branch in this class tests
        // these positions.
        tabLayout.addTab(tabLayout.newTab().setText(getResources().getString(R.string.ads)));
        tabLayout.addTab(tabLayout.newTab().setText(getResources().getString(R.string.sellers)));
        tabLayout.addOnTabSelectedListener(this);

        swipeRefreshLayout = (SwipeRefreshLayout) view.findViewById(R.id.swipeContainer);
        swipeRefreshLayout.setOnRefreshListener(() -> {
            // Resetting to 0 makes buildAdList clear the list before it adds the new first page.
            curQueryOffset = 0;
            getList();
        });

        return view;
    }

    @Override
    public boolean isLastItemDisplaying(RecyclerView recyclerView) {
        if (recyclerView.getAdapter().getItemCount() != 0) {
            if (this.tabLayout.getSelectedTabPosition() == 1) {
                LinearLayoutManager llm = (LinearLayoutManager) recyclerView.getLayoutManager();
                int lastVisibleItemPosition = llm.findLastCompletelyVisibleItemPosition();
                return lastVisibleItemPosition != RecyclerView.NO_POSITION && lastVisibleItemPosition == recyclerView.getAdapter().getItemCount() - 1;
            } else {
                int lastVisibleItemPosition = getLastVisibleItem(((StaggeredGridLayoutManager) Objects.requireNonNull(recyclerView.getLayoutManager())).findLastVisibleItemPositions(null));
                return lastVisibleItemPosition != RecyclerView.NO_POSITION && lastVisibleItemPosition == recyclerView.getAdapter().getItemCount() - 1;
            }
        }
        return false;
    }

    private void getList() {
        // Set before dispatching; the request callbacks and the early exit in getUserFollowing
        // clear it again.
        isLoadingData = true;

        if (this.tabLayout.getSelectedTabPosition() == 0) {
            if (SharedData.isLoggedIn) {
                // For example, offset 20 and limit 20 give "offset=20&limit=20".
                String url = "offset=" + curQueryOffset + "&limit=" + curQueryLimit;
                getAuthorizedFavorites(url);
            } else {
                // On the ads tab, a logged-out user gets the login prompt with favorites-specific
                // text, and no request is sent.
                swipeRefreshLayout.setVisibility(View.GONE);
                noFavoritesLayout.setVisibility(View.GONE);
                noLoggedIn_lt.setVisibility(View.VISIBLE);

                TextView noLoggedIn_txt = noLoggedIn_lt.findViewById(R.id.noLoggedIn_txt);
                noLoggedIn_txt.setText(getResources().getString(R.string.login_to_save_favorites));
            }
        } else {
            String url = "offset=" + curQueryOffset + "&limit=" + curQueryLimit;
            getUserFollowing(url);
        }
    }

    private void getAuthorizedFavorites(String query) {
        String url = "/ads/favourites/all?" + query;

        ApiRestClient.get(url, null, new JsonHttpResponseHandler() {
            @Override
            public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
                // A response that arrives after the user switched tabs is dropped, so favorites
                // never land in the seller layout. It returns before the refresh spinner and
                // isLoadingData are reset.
                if (tabLayout.getSelectedTabPosition() != 0) {
                    return;
                }
                try {
                    if (response != null && response.has("outcome")) {
                        if (response.getString("outcome").equals("success")) {
                            JSONObject data = response.getJSONObject("data");
                            // A count of 0 shows the empty-state panel, which onTabSelected filled
                            // for this tab; otherwise the list is shown and the page is merged.
                            if (data.getInt("count") == 0) {
                                swipeRefreshLayout.setVisibility(View.GONE);
                                noFavoritesLayout.setVisibility(View.VISIBLE);
                                noLoggedIn_lt.setVisibility(View.GONE);
                            } else {
                                swipeRefreshLayout.setVisibility(View.VISIBLE);
                                noFavoritesLayout.setVisibility(View.GONE);
                                noLoggedIn_lt.setVisibility(View.GONE);

                                buildAdList(data);
                            }

                        }
                    }
                } catch (JSONException e) {
                }

                // Also reached after a JSONException, because the catch is empty, so the spinner
                // always stops here.
                swipeRefreshLayout.setRefreshing(false);
                isLoadingData = false;
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, String response, Throwable throwable) {
                // Steps back one page so the next scroll asks for the same offset again; the guard
                // keeps the offset from going below 0.
                if (curQueryOffset >= curQueryLimit)
                    curQueryOffset -= curQueryLimit;
                swipeRefreshLayout.setRefreshing(false);
                isLoadingData = false;
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONObject error) {
                if (curQueryOffset >= curQueryLimit)
                    curQueryOffset -= curQueryLimit;
                swipeRefreshLayout.setRefreshing(false);
                isLoadingData = false;
            }

            @Override
            public void onSuccess(int statusCode, Header[] headers, JSONArray response) {
            }
        });
    }

    /**
     * The seller list is addressed by the user's hash, read from the stored "selfInfoData" JSON.
     * If the user is logged out, or that JSON has no parsable "hash", userHash stays empty and the
     * login prompt is shown instead of a request.
     */
    private void getUserFollowing(String query) {
        String userHash = "";
        if (SharedData.isLoggedIn && app.getStringFromPref("selfInfoData") != null) {
            try {
                JSONObject selfData = new JSONObject(app.getStringFromPref("selfInfoData"));
                userHash = selfData.getString("hash");
            } catch (JSONException e) {
            }
        }

        if (userHash.isEmpty()) {
            swipeRefreshLayout.setRefreshing(false);
            swipeRefreshLayout.setVisibility(View.GONE);
            noFavoritesLayout.setVisibility(View.GONE);
            noLoggedIn_lt.setVisibility(View.VISIBLE);
            isLoadingData = false;
            return;
        }

        // For example, "/user/<hash>/following?ads=1&offset=0&limit=20".
        String url = "/user/" + userHash + "/following?ads=1&" + query;

        ApiRestClient.get(url, null, new JsonHttpResponseHandler() {
            @Override
            public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
                // Same stale-tab guard as the favorites request, here for tab 1.
                if (tabLayout.getSelectedTabPosition() != 1) {
                    return;
                }
                try {
                    if (response != null && response.has("outcome")) {
                        if (response.getString("outcome").equals("success")) {
                            JSONObject data = response.getJSONObject("data");
                            if (data.getInt("count") == 0) {
                                // Toggles the swipe container, which holds the list, as the ads
                                // tab does. It uses INVISIBLE and hides noLoggedIn_lt.
                                swipeRefreshLayout.setVisibility(View.INVISIBLE);
                                noFavoritesLayout.setVisibility(View.VISIBLE);
                                noLoggedIn_lt.setVisibility(View.GONE);
                            } else {
                                swipeRefreshLayout.setVisibility(View.VISIBLE);
                                // INVISIBLE still reserves the panel's space, unlike the GONE used
                                // by the ads tab.
                                noFavoritesLayout.setVisibility(View.INVISIBLE);
                                noLoggedIn_lt.setVisibility(View.GONE);

                                buildAdList(data);
                            }

                        }
                    }
                } catch (JSONException e) {
                }

                swipeRefreshLayout.setRefreshing(false);
                isLoadingData = false;
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, String response, Throwable throwable) {
                if (curQueryOffset >= curQueryLimit)
                    curQueryOffset -= curQueryLimit;
                swipeRefreshLayout.setRefreshing(false);
                isLoadingData = false;
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONObject error) {
                if (curQueryOffset >= curQueryLimit)
                    curQueryOffset -= curQueryLimit;
                swipeRefreshLayout.setRefreshing(false);
                isLoadingData = false;
            }

            @Override
            public void onSuccess(int statusCode, Header[] headers, JSONArray response) {
            }
        });
    }

    /**
     * Parses the text of "list" as a JSON array. An empty array returns at once and keeps the
     * current items. At offset 0 the old items are cleared first. The first element sets the mode
     * for the whole page: entries with "ads" are seller rows, kept as raw JSON and matched by
     * numeric "id". Any other entries are passed through AdModel.build and matched by the "ad_id"
     * string. Each new entry removes an earlier entry with the same key and is then appended, so
     * an item fetched again moves to the end.
     */
    public void buildAdList(JSONObject data) {
        try {
            JSONArray array = new JSONArray(data.getString("list"));

            if (array.length() < 1)
                return;

            if (curQueryOffset == 0) {
                adArray.clear();
            }

            if (array.getJSONObject(0).has("ads")) {
                for (int i = 0; i < array.length(); i++) {
                    JSONObject newF = (JSONObject) array.get(i);
                    for (int j = 0; j < adArray.size(); j++) {

                        // NativeAd items are not JSONObjects, so they are skipped before the cast.
                        if (!(adArray.get(j) instanceof NativeAd)) {
                            JSONObject existF = (JSONObject) adArray.get(j);
                            if (existF.has("id")) {
                                if (newF.getInt("id") == existF.getInt("id"))
                                    adArray.remove(j);
                            }
                        }
                    }
                    adArray.add(newF);
                }
            } else {

                // One AdModel instance builds every ad on this page.
                AdModel adModel = new AdModel(activity, app);

                for (int i = 0; i < array.length(); i++) {

                    JSONObject newAd = adModel.build((JSONObject) array.get(i));

                    for (int j = 0; j < adArray.size(); j++) {

                        if (!(adArray.get(j) instanceof NativeAd)) {
                            JSONObject existF = (JSONObject) adArray.get(j);
                            if (existF.has("ad_id")) {
                                if (newAd.getString("ad_id").equals(existF.getString("ad_id")))
                                    adArray.remove(j);
                            }
                        }
                    }
                    adArray.add(newAd);
                }
            }

            adsListAdapter.setData(adArray);

            // Drops the cached item views, so all rows are created again for the new data, which
            // may come from the other tab's layout.
            recyclerView.getRecycledViewPool().clear();
            adsListAdapter.notifyDataSetChanged();

        } catch (JSONException e) {
            // Only logged; entries merged before the error stay in the list.
            Log.d("MyActivity", "JSONException e " + e);
        }
    }

    @Override
    public void onTabSelected(TabLayout.Tab tab) {
        // A reset offset lets the first page of the tab replace the list.
        curQueryOffset = 0;

        // Only a change of position rebuilds the layout and the empty-state text; selecting the
        // same position just reloads.
        if (this.tabLayout.getSelectedTabPosition() != curSelectedTab) {
            // Emptied at once so rows from the other tab don't show while the new page loads.
            adArray.clear();
            adsListAdapter.notifyDataSetChanged();

            String title = "";
            String desc = "";
            Drawable drb = null;

            if (this.tabLayout.getSelectedTabPosition() == 0) {
                // Grid for ads and a linear list for sellers, matching the casts in
                // isLastItemDisplaying.
                StaggeredGridLayoutManager mLayoutManager = new StaggeredGridLayoutManager(2,
                        StaggeredGridLayoutManager.VERTICAL);

                recyclerView.setLayoutManager(mLayoutManager);

                // The icon and the texts prepared here appear only when a response reports a count
                // of 0.
                drb = new IconicsDrawable(activity)
                        .icon(GoogleMaterial.Icon.gmd_favorite).color(Color.WHITE).sizeDp(24);
                title = getResources().getString(R.string.no_favorite_ads);
                desc = getResources().getString(R.string.to_add_press_heart_in_ad);
            } else {
                LinearLayoutManager mLayoutManager = new LinearLayoutManager(activity);
                recyclerView.setLayoutManager(mLayoutManager);

                drb = new IconicsDrawable(activity)
                        .icon(GoogleMaterial.Icon.gmd_bookmark_border).color(Color.WHITE).sizeDp(24);
                title = getResources().getString(R.string.no_favorite_shops_title);
                desc = getResources().getString(R.string.no_favorite_shops_desc);
            }

            ImageView noData_img = noFavoritesLayout.findViewById(R.id.noData_img);
            noData_img.setImageDrawable(drb);

            TextView noData_title_txt = noFavoritesLayout.findViewById(R.id.noData_title_txt);
            noData_title_txt.setText(title);

            TextView noData_desc_txt = noFavoritesLayout.findViewById(R.id.noData_desc_txt);
            noData_desc_txt.setText(desc);

        }

        // Recorded after the comparison above, so the next call compares against this tab.
        curSelectedTab = tab.getPosition();

        recyclerView.smoothScrollToPosition(0);


        getList();
    }

    @Override
    public void onTabUnselected(TabLayout.Tab tab) {
    }

    @Override
    public void onTabReselected(TabLayout.Tab tab) {
    }

    @Override
    public void onItemClick(int p, JSONObject item) {
        Intent intent = new Intent(activity, AdDetailActivity.class);
        intent.putExtra("data", item.toString());
        // The item's JSON goes as a string extra "data", with request code 1.
        startActivityForResult(intent, 1);
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        // Removes every item from the options menu, so this screen shows none.
        menu.clear();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Returns false, so no selection is consumed here.
        return false;
    }

    @Override
    public void onResume() {
        super.onResume();

        // Each resume reloads from the first page, so returning from details or login shows
        // current data.
        curQueryOffset = 0;
        getList();
    }

    /**
     * Reloads at the current offset without resetting it; at offset 40 only that page is
     * requested.
     */
    public void refreshView() {
        getList();
    }

}
