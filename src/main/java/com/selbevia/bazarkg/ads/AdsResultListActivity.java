package com.selbevia.bazarkg.ads;

import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;
import androidx.recyclerview.widget.StaggeredGridLayoutManager;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.selbevia.bazarkg.R;
import com.selbevia.bazarkg.base.RootActivity;
import com.selbevia.bazarkg.common.Utilities;
import com.selbevia.bazarkg.helpers.SpacesItemDecoration;
import com.selbevia.bazarkg.helpers.bottomsheet.BottomSheetCustomFragment;
import com.selbevia.bazarkg.models.AdModel;
import com.selbevia.bazarkg.models.ItemObj;
import com.selbevia.bazarkg.network.ApiRestClient;
import com.selbevia.bazarkg.search.SearchAdsActivity;
import com.loopj.android.http.JsonHttpResponseHandler;

import cz.msebera.android.httpclient.Header;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The ads of one category (extra catObj, the leaf category) or the first page of a search (extras
 * data and filterQueryStr from SearchAdsActivity). Further pages repeat the same filter with the
 * chosen sort, and the filter bar opens the search form again.
 */
public class AdsResultListActivity extends RootActivity implements AdsListAdapter.OnItemClicked, BottomSheetCustomFragment.CallbackClass {

    private RecyclerView recyclerView;
    private AdsListAdapter adsListAdapter;
    private final List<Object> adArray = new ArrayList<>();
    private SwipeRefreshLayout swipeRefreshLayout;
    private LinearLayout noAdsLayout;
    private TextView sort_txt;
    private BottomSheetCustomFragment bottomSheetCustomFragment;

    /**
     * The options of app.getMapData("sort"); sortIndex is the chosen one, 0 being the newest ads.
     */
    private JSONArray sortArray;
    private int sortIndex = 0;

    /**
     * Either the search's "&filter={...}" or the one built here from the category and region, so
     * both modes page the same way.
     */
    private String filterQueryStr = "";
    private int curQueryOffset = 0;
    private int adsTimestamp = 0;
    private boolean isLoadingData = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentViewWithBackButton(R.layout.content_ads_result_list);
        setTitle(getResources().getString(R.string.search_results));

        noAdsLayout = findViewById(R.id.noAds_layout);

        recyclerView = findViewById(R.id.recycle_view);
        recyclerView.setHasFixedSize(true);
        recyclerView.setLayoutManager(new StaggeredGridLayoutManager(2, StaggeredGridLayoutManager.VERTICAL));
        recyclerView.addItemDecoration(new SpacesItemDecoration(getResources().getDimensionPixelSize(R.dimen.grid_item_space)));
        adsListAdapter = new AdsListAdapter(this, adArray, app);
        adsListAdapter.setOnClick(this);
        recyclerView.setAdapter(adsListAdapter);
        recyclerView.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrolled(@NonNull RecyclerView recyclerView, int dx, int dy) {
                // Only a downward scroll reaching the last card asks for the next page, and only
                // while no page is in flight.
                if (dy > 0 && !isLoadingData && isLastItemDisplayingInStaggeredGridLayout(recyclerView)) {
                    curQueryOffset += curQueryLimit;
                    loadList();
                }
            }
        });

        swipeRefreshLayout = findViewById(R.id.swipeContainer);
        swipeRefreshLayout.setOnRefreshListener(() -> {
            curQueryOffset = 0;
            adsTimestamp = 0;
            loadList();
        });

        // The filter bar leads back to the search form, whose results come back here.
        findViewById(R.id.filter_lt).setOnClickListener(v -> startActivity(new Intent(this, SearchAdsActivity.class)));

        LinearLayout sort_lt = findViewById(R.id.sort_lt);
        sort_txt = sort_lt.findViewById(R.id.sort_txt);
        sort_lt.setOnClickListener(v -> showSortDialog());

        Intent intent = getIntent();
        if (intent.getBooleanExtra("hideSort", false)) {
            sort_lt.setVisibility(View.GONE);
        }

        try {
            sortArray = new JSONArray(app.getMapData("sort").values());

            JSONObject catObj = null;
            if (intent.hasExtra("catObj")) {
                catObj = new JSONObject(intent.getStringExtra("catObj"));
                setTitle(catObj.getString("name"));
            }

            if (intent.hasExtra("data")) {
                filterQueryStr = intent.getStringExtra("filterQueryStr");
                // The search form keeps its sort row among the saved rows, so further pages are
                // asked for in the order the first one came in.
                LinkedHashMap<String, ItemObj> searchItems = app.getItemMapFromPref("searchFormItems9");
                if (searchItems != null && searchItems.get("sort") != null && searchItems.get("sort").selectedIndex > 0) {
                    sortIndex = searchItems.get("sort").selectedIndex;
                }
                sort_txt.setText(sortArray.getJSONObject(sortIndex).getString("name"));
                showList(new JSONObject(intent.getStringExtra("data")));
            } else if (catObj != null) {
                sort_txt.setText(sortArray.getJSONObject(sortIndex).getString("name"));

                // The same fragments the feed and the search build, e.g.
                // "category":{"value":12,"operator":"="}.
                LinkedHashMap<String, String> filterQueryMap = new LinkedHashMap<>();
                JSONObject categoryCondition = new JSONObject();
                categoryCondition.put("value", catObj.getInt("id"));
                categoryCondition.put("operator", "=");
                filterQueryMap.put("category", "\"category\":" + categoryCondition);

                // The feed's region choice (id 0 = all regions) narrows the category too.
                JSONObject region = new JSONObject(app.getStringFromPref("region_id"));
                if (region.getInt("id") > 0) {
                    JSONObject regionCondition = new JSONObject();
                    regionCondition.put("value", region.getInt("id"));
                    regionCondition.put("operator", "=");
                    filterQueryMap.put("region", "\"region\":" + regionCondition);
                }
                filterQueryStr = "&filter=" + Utilities.convertHashMapToStr(filterQueryMap);

                loadList();
            }
        } catch (JSONException e) {
            Log.d("MyActivity", "AdsResultListActivity JSONException e = " + e);
        }
    }

    private void loadList() {
        isLoadingData = true;
        try {
            JSONObject sort = sortArray.getJSONObject(sortIndex);
            String url = "/ads?offset=" + curQueryOffset + "&limit=" + curQueryLimit + filterQueryStr
                    + "&orderby=" + sort.getString("key") + "&sort=" + sort.getString("order");
            // The first page's timestamp keeps later pages on the same snapshot of the list.
            if (adsTimestamp > 0) {
                url += "&timestamp=" + adsTimestamp;
            }

            ApiRestClient.get(url, null, new JsonHttpResponseHandler() {
                @Override
                public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
                    try {
                        if (response != null && response.has("outcome") && response.getString("outcome").equals("success")) {
                            showList(response.getJSONObject("data"));
                        }
                    } catch (JSONException e) {
                        Log.d("MyActivity", "AdsResultListActivity JSONException e = " + e);
                    }
                    isLoadingData = false;
                    swipeRefreshLayout.setRefreshing(false);
                }

                @Override
                public void onSuccess(int statusCode, Header[] headers, JSONArray response) {
                    isLoadingData = false;
                    swipeRefreshLayout.setRefreshing(false);
                }

                @Override
                public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONObject errorResponse) {
                    Utilities.showDialog(AdsResultListActivity.this, getResources().getString(R.string.no_connection));
                    if (curQueryOffset > 0) curQueryOffset -= curQueryLimit;
                    isLoadingData = false;
                    swipeRefreshLayout.setRefreshing(false);
                }

                @Override
                public void onFailure(int statusCode, Header[] headers, String res, Throwable t) {
                    Utilities.showDialog(AdsResultListActivity.this, getResources().getString(R.string.no_connection));
                    if (curQueryOffset > 0) curQueryOffset -= curQueryLimit;
                    isLoadingData = false;
                    swipeRefreshLayout.setRefreshing(false);
                }
            });
        } catch (JSONException e) {
            isLoadingData = false;
        }
    }

    /**
     * A count of 0 swaps the list for the empty state; otherwise the page is added to the list.
     */
    private void showList(JSONObject data) throws JSONException {
        if (data.getInt("count") == 0) {
            swipeRefreshLayout.setVisibility(View.GONE);
            noAdsLayout.setVisibility(View.VISIBLE);
        } else {
            swipeRefreshLayout.setVisibility(View.VISIBLE);
            noAdsLayout.setVisibility(View.GONE);
            if (data.has("timestamp")) {
                adsTimestamp = Integer.parseInt(data.getString("timestamp"));
            }
            buildAdList(data);
        }
    }

    /**
     * Offset 0 replaces the rows, any other offset appends the page. An ad already shown moves to
     * its new place instead of appearing twice.
     */
    private void buildAdList(JSONObject data) throws JSONException {
        JSONArray list = new JSONArray(data.getString("list"));
        AdModel adModel = new AdModel(this, app);
        if (curQueryOffset == 0) {
            adArray.clear();
        }
        for (int i = 0; i < list.length(); i++) {
            JSONObject ad = adModel.build(list.getJSONObject(i));
            for (int j = 0; j < adArray.size(); j++) {
                if (((JSONObject) adArray.get(j)).getString("ad_id").equals(ad.getString("ad_id"))) {
                    adArray.remove(j);
                }
            }
            adArray.add(ad);
        }
        adsListAdapter.setData(adArray);
        recyclerView.getRecycledViewPool().clear();
        adsListAdapter.notifyDataSetChanged();
    }

    private void showSortDialog() {
        // Keeps a second sheet from opening while one is shown.
        if (bottomSheetCustomFragment != null && bottomSheetCustomFragment.isVisible()) {
            return;
        }
        ItemObj itemObj = new ItemObj(getResources().getString(R.string.sort_on), "", 0, "sort", false, false, sortIndex);
        bottomSheetCustomFragment = new BottomSheetCustomFragment(itemObj, sortArray, this);
        bottomSheetCustomFragment.setCallback(this);
        bottomSheetCustomFragment.show(getSupportFragmentManager(), bottomSheetCustomFragment.getTag());
    }

    @Override
    public void bottomSheetItemClicked(ItemObj itemObj, int index, JSONObject item) {
        bottomSheetCustomFragment.dismiss();
        try {
            // The sort options' ids are their positions (SharedData.setSortMapData).
            sortIndex = item.getInt("id");
            sort_txt.setText(item.getString("name"));
            // A new order starts the list again from its first page.
            curQueryOffset = 0;
            adsTimestamp = 0;
            recyclerView.scrollToPosition(0);
            loadList();
        } catch (JSONException ignored) {
        }
    }

    @Override
    public void onItemClick(int position, JSONObject item) {
        Intent intent = new Intent(this, AdDetailActivity.class);
        intent.putExtra("data", item.toString());
        startActivity(intent);
    }

    @Override
    protected void onResume() {
        super.onResume();
        mFirebaseAnalytics.setCurrentScreen(this, getResources().getString(R.string.search_results), null);
    }
}
