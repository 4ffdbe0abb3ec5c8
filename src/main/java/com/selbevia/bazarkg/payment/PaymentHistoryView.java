/*
 * Shows the account's payment transactions in a ListView, loading them page by page from the
 * authenticated transactions endpoint. A first page is requested on every resume and on
 * pull-to-refresh, both resetting the offset to 0. Stopping a scroll at the last row advances the
 * offset by one page and appends the result. getList marks a request as in flight and the response
 * handlers clear that mark, so the offset, the loading flag and the adArray handed to the adapter
 * are the state these paths share.
 */
package com.selbevia.bazarkg.payment;

import android.graphics.Color;
import android.os.Bundle;
import android.view.View;
import android.widget.AbsListView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;

import androidx.core.view.LayoutInflaterCompat;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.selbevia.bazarkg.R;
import com.selbevia.bazarkg.base.BaseActivity;
import com.selbevia.bazarkg.network.ApiRestClient;
import com.selbevia.bazarkg.helpers.CustomProgressDialog;
import com.selbevia.bazarkg.common.SharedData;
import com.loopj.android.http.JsonHttpResponseHandler;
import com.mikepenz.google_material_typeface_library.GoogleMaterial;
import com.mikepenz.iconics.IconicsDrawable;
import com.mikepenz.iconics.context.IconicsLayoutInflater;

import cz.msebera.android.httpclient.Header;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class PaymentHistoryView extends BaseActivity {


    private SharedData app;
    private CustomProgressDialog progressDialog;
    private ListView list;
    private PaymentHistoryAdapter adapter;
    private JSONArray adArray;
    private JSONArray data;
    /**
     * Page size and start index, sent as limit and offset.
     */
    private int curQueryLimit;
    private int curQueryOffset;
    private LinearLayout noDataLayout;
    private SwipeRefreshLayout swipeRefreshLayout;
    /**
     * Set while a request is pending so scrolling cannot start overlapping page loads.
     */
    private boolean isLoadingData = false;
    private SwipeRefreshLayout mSwipeRefreshLayout;
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // The inflater factory has to be installed before super.onCreate, where AppCompat installs
        // its own; passing getDelegate() keeps AppCompat's view inflation while Iconics handles
        // its icon attributes.
        LayoutInflaterCompat.setFactory(getLayoutInflater(), new IconicsLayoutInflater(getDelegate()));
        super.onCreate(savedInstanceState);
        setContentViewWithBackButton(R.layout.content_payment_history_view);
        setTitle(getResources().getString(R.string.payment_history));
        app = (SharedData) this.getApplication();
        progressDialog = new CustomProgressDialog(PaymentHistoryView.this, R.style.CustomProgressDialogTheme);
        noDataLayout = findViewById(R.id.noData_layout);

        IconicsDrawable comments = new IconicsDrawable(this)
                .icon(GoogleMaterial.Icon.gmd_forum)
                .color(Color.GRAY).sizeDp(24);

        ImageView notificationsImg = findViewById(R.id.notificationsImg);
        notificationsImg.setImageDrawable(comments);

        // Pages of 20: the first request asks for offset=0&limit=20, the next scroll-triggered one
        // for offset=20&limit=20.
        curQueryLimit = 20;
        curQueryOffset = 0;
        adArray = new JSONArray();
        adapter = new PaymentHistoryAdapter(this, adArray);
        list = (ListView)findViewById(R.id.listView);
        list.setAdapter(adapter);
        list.setOnScrollListener(new AbsListView.OnScrollListener() {
            public void onScrollStateChanged(AbsListView v, int s) {
                // load the next page once scrolling stops at the end of the list
                if (!isLoadingData && s == SCROLL_STATE_IDLE && (list.getLastVisiblePosition() - list.getHeaderViewsCount() - list.getFooterViewsCount()) >= (adapter.getCount() - 1)) {
                    // The offset advances before the request and the failure handlers step it
                    // back. With 20 rows and no headers or footers, a last visible position of 19
                    // meets 19 >= 20 - 1 and triggers the load.
                    curQueryOffset += curQueryLimit;
                    getList();
                }
            }
            public void onScroll(AbsListView v, int f, int c, int t) {}
        });

        swipeRefreshLayout = (SwipeRefreshLayout) findViewById(R.id.swipeContainer);
        swipeRefreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                // Refresh starts from offset 0 so the response replaces adArray instead of
                // appending to it.
                curQueryOffset = 0;
                getList();
            }
        });
    }

    private void getList(){
        isLoadingData = true;
        String query = "offset="+curQueryOffset+"&limit="+curQueryLimit;
        getTransactions(query);
    }

    private void getTransactions(String query) {
        ApiRestClient.getAuth("/self/transactions?"+query, null, new JsonHttpResponseHandler() {

            @Override
            public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
                try {
                    // Only a success outcome updates the list; any other response just stops the
                    // refresh spinner and clears the loading flag.
                    if (response != null && response.has("outcome") && response.getString("outcome").equals("success")) {
                        JSONObject data = response.getJSONObject("data");
                        // count is compared as text, and zero swaps the list for the empty-state
                        // layout.
                        if(data.getString("count").equals("0")){
                            list.setVisibility(View.INVISIBLE);
                            noDataLayout.setVisibility(View.VISIBLE);
                        }
                        else {
                            list.setVisibility(View.VISIBLE);
                            noDataLayout.setVisibility(View.GONE);
                            // data.list is read as a string and parsed into an array.
                            JSONArray ar = new JSONArray(data.getString("list"));
                            if (ar.length() > 0) {
                                // Offset 0 replaces the rows and any later page is appended, so a
                                // second page of 20 grows adArray to 40.
                                if (curQueryOffset == 0) {
                                    adArray = ar;
                                } else {
                                    for (int i = 0; i < ar.length(); i++) {
                                        adArray.put(ar.get(i));
                                    }
                                }
                                // The adapter is handed the current array before redrawing, which
                                // covers the replace case where adArray is a new object.
                                adapter.setData(adArray);
                                adapter.notifyDataSetChanged();
                            }
                        }
                        // Clearing the flag lets the scroll listener request the next page.
                        swipeRefreshLayout.setRefreshing(false);
                        isLoadingData = false;
                    }else{
                        swipeRefreshLayout.setRefreshing(false);
                        isLoadingData = false;
                    }
                } catch (JSONException e) {
                    swipeRefreshLayout.setRefreshing(false);
                    isLoadingData = false;
                }
            }

            @Override
            public void onSuccess(int statusCode, Header[] headers, JSONArray errorResponse) {

            }

            @Override
            public void onFailure(int statusCode, Header[] headers, String res, Throwable t) {
                swipeRefreshLayout.setRefreshing(false);
                // Undoes the advance made before the request, for example 40 back to 20, so the
                // same page is requested next time; the guard keeps the first page at 0.
                if (curQueryOffset > 0) curQueryOffset -= curQueryLimit;
                isLoadingData = false;
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, Throwable t, JSONObject errorResponse) {
                swipeRefreshLayout.setRefreshing(false);
                if (curQueryOffset > 0) curQueryOffset -= curQueryLimit;
                isLoadingData = false;

            }

        });
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Reports this screen to analytics through the inherited mFirebaseAnalytics.
        mFirebaseAnalytics.setCurrentScreen(this, "\u0418\u0441\u0442\u043e\u0440\u0438\u044f \u043f\u043b\u0430\u0442\u0435\u0436\u0435\u0439", null);

        // Each resume reloads from the first page, which also performs the initial load after
        // onCreate.
        curQueryOffset = 0;
        getList();
    }

}
