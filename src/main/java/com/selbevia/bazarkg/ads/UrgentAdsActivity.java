/*
 * Shows urgent ads from the API in a two-column staggered grid that loads more pages on scroll and
 * reloads from the start on swipe-to-refresh and on every resume. Paging state lives in
 * curQueryOffset, curQueryLimit and isLoadingData. getList marks a load as running and builds the
 * offset/limit query, then getAds sends it. Its handler fills the list through buildAdList or
 * rolls the offset back on failure. buildAdList turns items into JSON through AdModel, replaces
 * the list on the first page and drops earlier copies of an ad_id.
 */
package com.selbevia.bazarkg.ads;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.text.Html;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.LinearLayout;

import androidx.core.view.LayoutInflaterCompat;
import androidx.recyclerview.widget.RecyclerView;
import androidx.recyclerview.widget.StaggeredGridLayoutManager;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.selbevia.bazarkg.R;
import com.selbevia.bazarkg.base.BaseActivity;
import com.selbevia.bazarkg.network.ApiRestClient;
import com.selbevia.bazarkg.helpers.SpacesItemDecoration;
import com.selbevia.bazarkg.models.AdModel;
import com.loopj.android.http.JsonHttpResponseHandler;
import com.mikepenz.google_material_typeface_library.GoogleMaterial;
import com.mikepenz.iconics.IconicsDrawable;
import com.mikepenz.iconics.context.IconicsLayoutInflater;
import com.yandex.mobile.ads.nativeads.NativeAd;

import cz.msebera.android.httpclient.Header;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class UrgentAdsActivity extends BaseActivity implements AdsListAdapter.OnItemClicked {
    private AdsListAdapter adsListAdapter;
    private RecyclerView recyclerView;
    private String filterQueryStr;
    private SwipeRefreshLayout swipeRefreshLayout;
    private int curPosition, adsTimestamp;
    private LinearLayout noAds_layout;
    /**
     * Typed as Object because entries may also be NativeAd objects, which buildAdList skips when
     * looking for duplicates; the adapter receives this same list.
     */
    private List<Object> adArray;
    private int curQueryLimit, curQueryOffset;
    /**
     * True from getList until a handler finishes, which stops the scroll listener from requesting
     * another page meanwhile.
     */
    private boolean isLoadingData = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        LayoutInflaterCompat.setFactory(getLayoutInflater(), new IconicsLayoutInflater(getDelegate()));
        super.onCreate(savedInstanceState);
        setContentView(R.layout.content_urgent_ads);
        setTitle(getResources().getString(R.string.urgent_ads));

        app.drawer.setSelection(urgentAdsItem, false);

        filterQueryStr = "";
        adsTimestamp = 0;

        // Page size 10, so page n starts at offset 10 * n.
        curQueryLimit = 10;
        curQueryOffset = 0;

        noAds_layout = (LinearLayout) findViewById(R.id.noAds_layout);
        recyclerView = (RecyclerView) findViewById(R.id.recycleView);
        recyclerView.setHasFixedSize(true);
        // Two vertical columns; isLastItemDisplaying reads the last visible position in each.
        StaggeredGridLayoutManager layoutManager = new StaggeredGridLayoutManager(2, StaggeredGridLayoutManager.VERTICAL);
        recyclerView.setLayoutManager(layoutManager);

        int spacingInPixels = getResources().getDimensionPixelSize(R.dimen.grid_item_space);
        recyclerView.addItemDecoration(new SpacesItemDecoration(spacingInPixels));

        adArray = new ArrayList<Object>();

        adsListAdapter = new AdsListAdapter(this, (ArrayList) adArray);
        adsListAdapter.setOnClick(this);
        recyclerView.setAdapter(adsListAdapter);

        recyclerView.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
                // Fires only on downward scroll, with no load running and the last item on screen;
                // for example, after the first page the offset goes from 0 to 10 and the query
                // becomes offset=10&limit=10.
                if (dy > 0 && !isLoadingData && isLastItemDisplaying(recyclerView)) {
                    curQueryOffset = curQueryOffset + curQueryLimit;
                    getList();
                }
            }
        });

        swipeRefreshLayout = findViewById(R.id.swipeContainer);
        swipeRefreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                // Resetting the offset to 0 makes buildAdList clear the list, so a refresh
                // replaces items rather than appending.
                curQueryOffset = 0;
                adsTimestamp = 0;
                getList();
            }
        });
    }

    private boolean isLastItemDisplaying(RecyclerView recyclerView) {
        // An empty adapter never counts as scrolled to the end, so paging cannot start before the
        // first page arrives.
        if (recyclerView.getAdapter().getItemCount() != 0) {
            // findLastVisibleItemPositions(null) returns one position per column; the largest is
            // compared with the last adapter index.
            int lastVisibleItemPosition = getLastVisibleItem(((StaggeredGridLayoutManager) Objects.requireNonNull(recyclerView.getLayoutManager())).findLastVisibleItemPositions(null));
            if (lastVisibleItemPosition != RecyclerView.NO_POSITION && lastVisibleItemPosition == recyclerView.getAdapter().getItemCount() - 1)
                return true;
        }
        return false;
    }

    private int getLastVisibleItem(int[] lastVisibleItemPositions) {
        // Returns the largest entry, e.g. [8, 9] gives 9, which with 10 items is the last index;
        // an empty array gives 0.
        int maxSize = 0;
        for (int i = 0; i < lastVisibleItemPositions.length; i++) {
            if (i == 0) {
                maxSize = lastVisibleItemPositions[i];
            }
            else if (lastVisibleItemPositions[i] > maxSize) {
                maxSize = lastVisibleItemPositions[i];
            }
        }
        return maxSize;
    }

    private void getList() {
        // Set before the request so the scroll listener waits; the success and failure handlers
        // clear it.
        isLoadingData = true;
        String queryStr = "offset=" + curQueryOffset + "&limit=" + curQueryLimit;
        getAds(queryStr);
    }

    private void getAds(String queryString) {
        // Captures the offset this request was sent with, so the handler can tell whether a newer
        // request has changed it since.
        final int requestOffset = curQueryOffset;
        ApiRestClient.getRaw("/public/ads/urgent?" + queryString, null, new JsonHttpResponseHandler() {
            @Override
            public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
                // A stale reply is dropped, leaving the flag and refresh spinner to the newer
                // request's handler.
                if (requestOffset != curQueryOffset) {
                    return;
                }
                try {
                    if (response != null && response.has("outcome") && response.getString("outcome").equals("success")) {
                        JSONObject dataObj = response.getJSONObject("data");
                        // A count of "0" hides the grid and shows the empty-state layout instead
                        // of building the list.
                        if (dataObj.getString("count").equals("0")) {
                            recyclerView.setVisibility(View.INVISIBLE);
                            noAds_layout.setVisibility(View.VISIBLE);
                        } else {
                            recyclerView.setVisibility(View.VISIBLE);
                            noAds_layout.setVisibility(View.GONE);
                            buildAdList(dataObj);
                        }
                    }

                } catch (JSONException e) {
                }
                // Also runs after a parse error, so a malformed reply still ends the loading
                // state.
                swipeRefreshLayout.setRefreshing(false);
                isLoadingData = false;
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, String str, Throwable throwable) {
                // Undoes the scroll step for a failed later page, e.g. offset 10 goes back to 0 so
                // the next scroll asks for offset 10 again; a failed first page or a stale failure
                // leaves the offset alone.
                if (requestOffset > 0 && requestOffset == curQueryOffset) curQueryOffset -= curQueryLimit;
                swipeRefreshLayout.setRefreshing(false);
                isLoadingData = false;
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONObject errorResponse) {
                if (requestOffset > 0 && requestOffset == curQueryOffset) curQueryOffset -= curQueryLimit;
                swipeRefreshLayout.setRefreshing(false);
                isLoadingData = false;
            }

            @Override
            public void onSuccess(int statusCode, Header[] headers, JSONArray response) {
            }
        });
    }

    public void buildAdList(JSONObject dataObj) {
        try {
            // Перебираем элементы массива
            JSONArray dataArray = new JSONArray(dataObj.getString("list"));
            AdModel model = new AdModel(UrgentAdsActivity.this, app);
            // Offset 0 means a first load or a refresh, so old items are cleared; later pages
            // append.
            if (curQueryOffset == 0) {
                adArray.clear();
            }

            for (int i = 0; i < dataArray.length(); i++) {
                JSONObject obj = model.build((JSONObject)dataArray.get(i));

                // Removes any earlier entry with the same ad_id so the newer copy, appended below,
                // is the one kept; NativeAd entries and JSON without ad_id are left in place.
                for (int k = 0; k < adArray.size(); k++) {
                    if (!(adArray.get(k) instanceof NativeAd)) {
                        JSONObject checkObj = (JSONObject) adArray.get(k);
                        if (checkObj.has("ad_id")) {
                            if (obj.getString("ad_id").equals(checkObj.getString("ad_id"))) {
                                adArray.remove(k);
                            }
                        }
                    }
                }
                adArray.add(obj);
            }

            // The adapter is given the same list again and notified of a full change.
            adsListAdapter.setData(adArray);
            adsListAdapter.notifyDataSetChanged();
        } catch (JSONException e) {
        }

    }

    @Override
    public void onItemClick(int position, JSONObject obj) {
        // The ad travels as its JSON string under "data", with request code 1.
        Intent intent = new Intent(this, AdDetailActivity.class);
        intent.putExtra("data", obj.toString());
        startActivityForResult(intent, 1);
    }


    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.menu_info, menu);
        MenuItem item = menu.findItem(R.id.menu_item);
        // A white 20dp info icon from the Google Material font replaces the menu item's icon.
        IconicsDrawable iconicsDrawable = new IconicsDrawable(UrgentAdsActivity.this).icon(GoogleMaterial.Icon.gmd_info).color(Color.WHITE).sizeDp(20);
        item.setIcon(iconicsDrawable);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();

        if (id == R.id.menu_item) {
            // The info item shows the urgent ads promo text, rendered from HTML, in a dialog whose
            // OK button only closes it.
            AlertDialog.Builder builder1 = new AlertDialog.Builder(this);
            builder1.setMessage(Html.fromHtml(getResources().getString(R.string.urgent_ads_promo)))
                    .setCancelable(true)
                    .setPositiveButton("OK", new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int id) {

                        }
                    });

            AlertDialog alert = builder1.create();
            alert.show();
        }

        // Every item, this one included, still passes on to the base class.
        return super.onOptionsItemSelected(item);
    }

    @Override
    protected void onResume() {
        super.onResume();
        mFirebaseAnalytics.setCurrentScreen(this, getResources().getString(R.string.urgent_ads), null /* class override */);
        // The first page loads here rather than in onCreate, so it loads on first show and reloads
        // from offset 0 whenever the screen returns, for example from the ad detail.
        curQueryOffset = 0;
        getList();
    }
}
