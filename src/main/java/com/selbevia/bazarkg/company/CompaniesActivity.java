/*
 * Shows dealers in a two-column staggered grid, loading them page by page from the
 * "/public/dealer" endpoint with offset and limit query parameters. curQueryOffset and
 * curQueryLimit set the page. Scrolling to the last item moves the offset forward and requests the
 * next page, and pull-to-refresh sets it back to 0. isLoadingData is raised in getList and lowered
 * in every JSONObject-response callback, which keeps scrolling from starting a second request.
 * buildAdList turns a successful response into ItemObj rows and replaces or appends them depending
 * on the offset. Tapping a row opens either the create-shop screen or that dealer's detail screen.
 */
package com.selbevia.bazarkg.company;

import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.View;

import androidx.annotation.NonNull;
import androidx.core.view.LayoutInflaterCompat;
import androidx.recyclerview.widget.RecyclerView;
import androidx.recyclerview.widget.StaggeredGridLayoutManager;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.selbevia.bazarkg.R;
import com.selbevia.bazarkg.adapters.RecycleViewAdapter;
import com.selbevia.bazarkg.base.RootActivity;
import com.selbevia.bazarkg.helpers.SpacesItemDecoration;
import com.selbevia.bazarkg.models.ItemObj;
import com.selbevia.bazarkg.network.ApiRestClient;
import com.loopj.android.http.JsonHttpResponseHandler;
import com.mikepenz.iconics.context.IconicsLayoutInflater;

import cz.msebera.android.httpclient.Header;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class CompaniesActivity extends RootActivity implements RecycleViewAdapter.OnItemClicked {

    private RecyclerView mRecyclerView;
    private RecycleViewAdapter recycleViewAdapter;
    /**
     * Backing list handed to the adapter; buildAdList clears and refills this same instance
     * instead of replacing it.
     */
    private final List<ItemObj> adapterArray = new ArrayList<>();
    private SwipeRefreshLayout swipeRefreshLayout;

    /**
     * True from getList until a JSONObject success or failure callback runs; the scroll listener
     * will not page while it is set.
     */
    private boolean isLoadingData = false;
    /**
     * Start index of the page being requested; buildAdList treats 0 as "replace the whole list"
     * and anything else as "append".
     */
    private int curQueryOffset;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Must run before super.onCreate, while the inflater has no factory yet; the Iconics
        // inflater wraps the AppCompat delegate so views keep AppCompat handling.
        LayoutInflaterCompat.setFactory(getLayoutInflater(), new IconicsLayoutInflater(getDelegate()));
        super.onCreate(savedInstanceState);
        setTitle(getResources().getString(R.string.magazines_on_bazar));

        Intent intent   =   getIntent();
        // The "isBack" extra only picks the layout wrapper; both branches inflate the same content
        // layout.
        if (intent.hasExtra("isBack") && intent.getBooleanExtra("isBack", false)){
            setContentViewWithBackButton(R.layout.content_companies);
        } else {
            setContentViewWithNoButton(R.layout.content_companies);
        }

        curQueryOffset  =   0;

        mRecyclerView   =   findViewById(R.id.recycleView);

        // Two columns, vertical scrolling; isLastItemDisplayingInStaggeredGridLayout works from
        // this layout.
        StaggeredGridLayoutManager layoutManager = new StaggeredGridLayoutManager(2, StaggeredGridLayoutManager.VERTICAL);
        mRecyclerView.setLayoutManager(layoutManager);
        mRecyclerView.addItemDecoration(new SpacesItemDecoration(getResources().getDimensionPixelSize(R.dimen.grid_item_space)));
        mRecyclerView.setNestedScrollingEnabled(true);
        mRecyclerView.setHasFixedSize(true);
        mRecyclerView.setItemViewCacheSize(20);
        mRecyclerView.setDrawingCacheEnabled(true);
        mRecyclerView.setDrawingCacheQuality(View.DRAWING_CACHE_QUALITY_HIGH);

        recycleViewAdapter  =   new RecycleViewAdapter(this,adapterArray);
        recycleViewAdapter.setOnClick(this);
        mRecyclerView.setAdapter(recycleViewAdapter);

        mRecyclerView.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrolled(@NonNull RecyclerView recyclerView, int dx, int dy) {
                // Only downward scrolls page; with a limit of 20 the offset goes 0, 20, 40 as each
                // next page is requested.
                if(dy > 0) {
                    if (!isLoadingData && isLastItemDisplayingInStaggeredGridLayout(recyclerView)){
                        //scroll down
                        curQueryOffset  =   curQueryOffset + curQueryLimit;
                        getList();
                    }
                }
            }
        });

        //Setup Pull Refresh layout
        swipeRefreshLayout = findViewById(R.id.swipeContainer);
        // Resetting the offset to 0 makes buildAdList clear the list and use a full refresh
        // instead of an insert.
        swipeRefreshLayout.setOnRefreshListener(() -> {
            curQueryOffset = 0;
            getList();
        });

        getList();
    }

    private void getList(){
        isLoadingData = true;
        // For example, offset 40 and limit 20 give "offset=40&limit=20".
        String  query = "offset=" + curQueryOffset + "&limit=" + curQueryLimit;
        getBuildings(query);
    }

    private void getBuildings(final String query) {
        // JsonHttpResponseHandler calls the JSONArray or the JSONObject overload depending on the
        // shape of the response body.
        ApiRestClient.getRaw("/public/dealer?" + query, null, new JsonHttpResponseHandler() {
            @Override
            public void onSuccess(int statusCode, Header[] headers, JSONArray response) {
                // If the response is JSONArray instead of expected JSONObject
            }
            @Override
            public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
                try {
                    // Only an "outcome" of "success" builds rows; any other outcome, or a parse
                    // error, falls through to the cleanup below.
                    if (response != null && response.has("outcome")){
                        String  outcome = response.getString("outcome");

                        if (outcome.equals("success")){
                            JSONObject dataJson   =   response.getJSONObject("data");
                            buildAdList(dataJson);
                        }
                    }

                } catch (JSONException e) {
                }
                // Placed after the try block so the spinner stops and paging is re-enabled even
                // when parsing failed.
                swipeRefreshLayout.setRefreshing(false);
                isLoadingData = false;
            }
            @Override
            public void onFailure(int statusCode, Header[] headers, String res, Throwable t) {
                // A failed page is asked for again on the next scroll.
                if (curQueryOffset > 0) curQueryOffset -= curQueryLimit;
                swipeRefreshLayout.setRefreshing(false);
                isLoadingData = false;
            }
            @Override
            public void onFailure(int statusCode, Header[] headers, Throwable t, JSONObject err) {
                // A failed page is asked for again on the next scroll.
                if (curQueryOffset > 0) curQueryOffset -= curQueryLimit;
                swipeRefreshLayout.setRefreshing(false);
                isLoadingData = false;
            }

        });
    }

    /**
     * Reads the "list" field as text and parses it again as an array, so it accepts either a JSON
     * string or an embedded array. It adds one type 27 row per dealer and keeps that dealer's full
     * JSON in dataStr. On the first page it clears the list first and, for non-dealer users, puts
     * a type 37 create-shop tile at the top. For example, if 10 rows are present and 5 arrive at a
     * later offset, it calls notifyItemRangeInserted(10, 5).
     */
    public void buildAdList(JSONObject jsonObject){
        try {
            JSONArray   jsonArray   =   new JSONArray(jsonObject.getString("list"));
            int curSize     =   adapterArray.size();
            // counts the items actually added to the adapter
            int itemSize    =   0;

            if (curQueryOffset == 0){
                adapterArray.clear();

                if (!app.isDealer()){
                    // Type 37 is the tile that onItemClick sends to CreateCompanyActivity; it has
                    // no dataStr.
                    ItemObj newItem = new ItemObj("", "", 37, "magazine_0", false, false, -1);
                    adapterArray.add(newItem);
                    // Counted so the count matches the rows actually added, including the tile.
                    itemSize    =   itemSize + 1;
                }
            }

            for (int i = 0; i < jsonArray.length(); i++) {
                JSONObject  curJson     =   (JSONObject) jsonArray.get(i);

                String  description     =   "";
                // A missing or null description becomes an empty string; "name" is required, and
                // without it a JSONException stops the rest of the page.
                if (!curJson.isNull("description")){
                    description     =   curJson.getString("description");
                }

                ItemObj newItem = new ItemObj(description, curJson.getString("name"), 27, "magazine_" + i, false, false, -1);
                // onItemClick later parses this to read the dealer "id".
                newItem.dataStr         =   curJson.toString();
                adapterArray.add(newItem);

                itemSize    =   itemSize + 1;
            }

            recycleViewAdapter.setData(adapterArray);
            mRecyclerView.getRecycledViewPool().clear();

            // The first page replaced everything, so a full refresh is needed; later pages only
            // insert at the old end.
            if (curQueryOffset == 0){
                recycleViewAdapter.notifyDataSetChanged();
            }else {
                recycleViewAdapter.notifyItemRangeInserted(curSize, itemSize);
            }

        } catch (JSONException e) {
            Log.d("MyActivity", "buildAdList() JSONException e = " + e);
        }
    }

    @Override
    public void onItemClick(int p, ItemObj item) {
        try{

            // The create-shop tile starts the create screen, logs the analytics event and returns
            // before any dataStr parsing.
            if (item.type == 37){
                startActivity(new Intent(this,CreateCompanyActivity.class));

                Bundle  bundle = new Bundle();
                bundle.putString("content_type", "shops_listing");
                mFirebaseAnalytics.logEvent("create_shop", bundle);

                return;
            }

            // Any other row must carry dealer JSON with an integer "id", which is passed on as the
            // "dealer_id" extra.
            JSONObject json          =   new JSONObject(item.dataStr);
            Intent    intent        =   new Intent(CompaniesActivity.this, CompanyDetailActivity.class);
            intent.putExtra("dealer_id", json.getInt("id"));
            startActivity(intent);

        }catch (JSONException e) {
            Log.d("MyActivity", "JSONException e = " + e);
        }
    }

    @Override
    protected void onResume() {
        super.onResume();

        mFirebaseAnalytics.setCurrentScreen(this, getResources().getString(R.string.magazines) ,null);
    }

}
