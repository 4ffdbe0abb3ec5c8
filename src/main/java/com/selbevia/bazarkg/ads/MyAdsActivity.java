/*
 * Lists the signed-in user's own ads for one status in a two-column staggered grid, with paging,
 * pull-to-refresh and a status chooser. The status choices come either from the "data" and
 * "selectedData" extras or from refreshAdsCount. loadList turns the current choice into a status
 * filter, and queryAds fetches one page and passes it to buildAdList, which merges it into
 * adArray. curQueryOffset, adsTimestamp and isLoadingData are shared by the scroll, refresh,
 * dialog and result handlers: each restart resets the offset and timestamp to 0, and isLoadingData
 * keeps the scroll listener from starting a second page load while one is in flight.
 */
package com.selbevia.bazarkg.ads;

import android.app.FragmentManager;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.core.view.LayoutInflaterCompat;
import androidx.recyclerview.widget.RecyclerView;
import androidx.recyclerview.widget.StaggeredGridLayoutManager;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.selbevia.bazarkg.R;
import com.selbevia.bazarkg.base.BaseActivity;
import com.selbevia.bazarkg.common.AlertDialogRadio;
import com.selbevia.bazarkg.network.ApiRestClient;
import com.selbevia.bazarkg.common.Utilities;
import com.selbevia.bazarkg.helpers.SpacesItemDecoration;
import com.selbevia.bazarkg.models.AdModel;
import com.selbevia.bazarkg.models.UserAdModel;
import com.loopj.android.http.JsonHttpResponseHandler;
import com.mikepenz.iconics.context.IconicsLayoutInflater;
import com.yandex.mobile.ads.nativeads.NativeAd;

import cz.msebera.android.httpclient.Header;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class MyAdsActivity extends BaseActivity implements AlertDialogRadio.AlertPositiveListener, AdsListAdapter.OnItemClicked {

    private TextView sort_txt;

    private SwipeRefreshLayout swipeRefreshLayout;
    private String curSortOrder;
    private RecyclerView recyclerView;
    private AdsListAdapter adsListAdapter;
    /**
     * Declared as Object because entries may be ad JSON objects or NativeAd instances; buildAdList
     * skips the NativeAd entries when de-duplicating.
     */
    private List<Object> adArray;
    private String filter_type_id_str;
    private String filterQueryStr;
    /**
     * Zero means no timestamp is sent; it is set from the server's reply and reset to 0 whenever
     * the list restarts from the first page.
     */
    private int adsTimestamp;
    private boolean isLoadingData = false;
    private int curQueryLimit;
    private int curQueryOffset;
    private int curAdStatus;
    private int curAdStatusChoiceIndex;
    /**
     * The selected status choice; loadList reads its "status", which may be an int (intent or
     * default) or a string (refreshAdsCount, dialog); JSONObject.getInt accepts both.
     */
    private JSONObject curAdStatusChoiceObj;
    private ArrayList<JSONObject> adStatusList;
    private LinearLayout noMyAdsLayout;
    private int curPosition;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Installed before super.onCreate and before the layout is inflated, so that views in the
        // layout are created through the icon-aware inflater.
        LayoutInflaterCompat.setFactory(getLayoutInflater(), new IconicsLayoutInflater(getDelegate()));
        super.onCreate(savedInstanceState);
        setContentViewWithBackButton(R.layout.content_my_ads);
        this.setTitle(getResources().getString(R.string.my_ads));

        filterQueryStr = "";
        adsTimestamp = 0;
        curQueryLimit = 20;
        curQueryOffset = 0;
        curAdStatusChoiceIndex = 0;

        Intent intent = getIntent();
        try {
            // Both extras are needed to build the chooser from the intent; otherwise the else
            // branch starts on status 1 and fills the list asynchronously.
            if (intent.hasExtra("data")&&intent.hasExtra("selectedData")) {
                adStatusList = new ArrayList<>();

                JSONArray jsonArray = new JSONArray(intent.getStringExtra("data"));
                JSONObject selectedData = new JSONObject(intent.getStringExtra("selectedData"));
                for (int i = 0; i < jsonArray.length(); i++) {
                    JSONObject choice = jsonArray.getJSONObject(i);
                    JSONObject listItem = new JSONObject();
                    // Each dialog label is "name - value", e.g. name "Active" with value "5" gives
                    // "Active - 5".
                    listItem.put("name", choice.getString("name") + " - " + choice.getString("value"));
                    listItem.put("status", choice.getInt("status"));
                    adStatusList.add(listItem);
                    // If no choice matches, curAdStatusChoiceObj stays null and getName shows an
                    // empty label.
                    if (selectedData.getInt("status") == choice.getInt("status")) {
                        // The matching choice gets the same combined label, so the sort text
                        // matches the dialog entry.
                        choice.put("name", choice.getString("name") + " - " + choice.getString("value"));
                        curAdStatusChoiceIndex = i;
                        curAdStatusChoiceObj = choice;
                    }
                }
            } else {
                // The drawer sends no status list: start on the active ads and fetch the counts.
                adStatusList = new ArrayList<>();
                curAdStatusChoiceObj = new JSONObject().put("status", 1);
                // The request runs asynchronously; until it returns, the dialog list is empty and
                // the label is blank, since the default object has no name.
                refreshAdsCount();
            }
        } catch (JSONException ignore){}

        noMyAdsLayout = findViewById(R.id.noAds_layout);
        recyclerView = findViewById(R.id.recycle_view);
        recyclerView.setHasFixedSize(true);

        StaggeredGridLayoutManager manager = new StaggeredGridLayoutManager(2, StaggeredGridLayoutManager.VERTICAL);
        recyclerView.setLayoutManager(manager);

        final int spacing = getResources().getDimensionPixelSize(R.dimen.grid_item_space);
        SpacesItemDecoration decoration = new SpacesItemDecoration(spacing);
        recyclerView.addItemDecoration(decoration);

        adArray = new ArrayList<>();
        adsListAdapter = new AdsListAdapter(this, (ArrayList) adArray);
        adsListAdapter.setOnClick(this);
        recyclerView.setAdapter(adsListAdapter);
        recyclerView.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
                // Only downward scrolls can trigger paging.
                if (dy > 0) {
                    if (!isLoadingData && isLastItemDisplaying(recyclerView)) {
                        isLoadingData = true;
                        // The offset is advanced before the request; both onFailure handlers
                        // subtract the limit again. Example: offset 20 becomes 40, and on failure
                        // goes back to 20.
                        curQueryOffset +=  curQueryLimit;
                        loadList();
                    }
                }
            }
        });

        swipeRefreshLayout = findViewById(R.id.swipeContainer);
        swipeRefreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                // Resetting the offset to 0 makes buildAdList clear the list instead of appending.
                curQueryOffset = 0;
                adsTimestamp = 0;
                loadList();
            }
        });

        final LinearLayout sort_order_layout = findViewById(R.id.sort_order_layout);
        sort_txt = sort_order_layout.findViewById(R.id.sort_txt);
        sort_txt.setText(getName(curAdStatusChoiceObj));

        sort_order_layout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                FragmentManager fm = getFragmentManager();
                AlertDialogRadio alertDialog = new AlertDialogRadio();
                Bundle args = new Bundle();
                args.putInt("position", curAdStatusChoiceIndex);
                args.putString("title", getResources().getString(R.string.my_ads));
                // The dialog receives the list as its JSON text and reports the chosen index back
                // through onPositiveClick.
                args.putString("list", adStatusList.toString());
                alertDialog.setArguments(args);
                alertDialog.show(fm, "alert_dialog_radio");
            }
        });

        // The first page starts with the status taken from the intent or the default status 1.
        loadList();
    }

    private boolean isLastItemDisplaying(RecyclerView recyclerView) {
        // With an empty adapter, this returns false and no page is requested.
        if (recyclerView.getAdapter().getItemCount() != 0) {
            RecyclerView.LayoutManager manager = recyclerView.getLayoutManager();
            Objects.requireNonNull(manager);
            // The staggered grid returns one last-visible position per span, two here, and the
            // largest is taken. Example: [18, 19] with 20 items gives 19 == 20 - 1, so the end has
            // been reached.
            int lastVisibleItemPosition = getLastVisibleItem(((StaggeredGridLayoutManager) manager).findLastVisibleItemPositions(null));
            return lastVisibleItemPosition != RecyclerView.NO_POSITION && lastVisibleItemPosition == recyclerView.getAdapter().getItemCount() - 1;
        }
        return false;
    }

    private int getLastVisibleItem(int[] lastVisibleItemPositions) {
        // The first element seeds the maximum; an empty array returns 0.
        int maxSize = 0;
        for (int i = 0; i < lastVisibleItemPositions.length; i++) {
            if (i == 0) {
                maxSize = lastVisibleItemPositions[i];
            } else if (lastVisibleItemPositions[i] > maxSize) {
                maxSize = lastVisibleItemPositions[i];
            }
        }
        return maxSize;
    }

    private String getName(JSONObject data) {
        String name = "";
        // A null choice yields an empty label rather than an exception.
        if (data == null) return name;
        try {
            name = data.getString("name");
        } catch (JSONException ignore){}
        return name;
    }

    private void loadList() {
        try {
            curAdStatus = curAdStatusChoiceObj.getInt("status");
            JSONObject statusObj = new JSONObject();
            // Status 7 also matches status 3 through an "in" operator; every other status uses an
            // exact match.
            if (curAdStatus == 7) {
                statusObj.put("value", new JSONArray().put(curAdStatus).put(3));
                statusObj.put("operator", "in");
            } else {
                statusObj.put("value", curAdStatus);
                statusObj.put("operator", "=");
            }
            // Status 2 gives {"status":{"value":2,"operator":"="}}, sent as
            // offset=0&limit=20&filter=... on the first page.
            String filter = "{\"status\":"+ statusObj.toString() +"}";
            queryAds("offset="+ curQueryOffset +"&limit="+ curQueryLimit +"&filter="+ filter);
        } catch (JSONException ignore){}
    }

    private void queryAds(String queryStr) {
        // Set here as well, so refresh, status changes and activity results also block scroll
        // paging until a reply arrives.
        isLoadingData = true;

        String apiPath = "/self/ads?"+ queryStr + filterQueryStr;
        // Once a timestamp has been received, later pages send it back.
        if (adsTimestamp > 0) apiPath += "&timestamp="+ adsTimestamp;

        ApiRestClient.getAuth(apiPath, null, new JsonHttpResponseHandler() {

            @Override
            public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
                try {
                    // A missing outcome ends loading and the refresh spinner without touching the
                    // list.
                    if (response == null || !response.has("outcome")) {
                        isLoadingData = false;
                        swipeRefreshLayout.setRefreshing(false);
                        return;
                    }
                    final String outcome = response.getString("outcome");
                    if (outcome.equals("success")) {
                        JSONObject dataObj = response.getJSONObject("data");
                        String adsCount = dataObj.getString("count");
                        // A count of "0" swaps the grid for the empty-state layout.
                        if (adsCount.equals("0")) {
                            recyclerView.setVisibility(View.GONE);
                            noMyAdsLayout.setVisibility(View.VISIBLE);
                        } else {
                            recyclerView.setVisibility(View.VISIBLE);
                            noMyAdsLayout.setVisibility(View.GONE);

                            if (dataObj.has("timestamp")) {
                                adsTimestamp = Integer.parseInt(dataObj.getString("timestamp"));
                            }

                            // Build ad list
                            buildAdList(dataObj);
                        }
                    }

                    // An outcome other than "success" changes nothing on screen but still ends
                    // loading and the spinner.
                    isLoadingData = false;
                    swipeRefreshLayout.setRefreshing(false);
                } catch (JSONException ignore) {
                    isLoadingData = false;
                    swipeRefreshLayout.setRefreshing(false);
                }
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, Throwable error, JSONObject errorResponse) {
                Utilities.showDialog(MyAdsActivity.this, MyAdsActivity.this.getResources().getString(R.string.no_connection));
                // Undoes the offset advance made by the scroll listener, so the next scroll
                // retries the same page; at offset 0 nothing is subtracted.
                if (curQueryOffset > 0) curQueryOffset -= curQueryLimit;
                isLoadingData = false;
                swipeRefreshLayout.setRefreshing(false);
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, String responseString, Throwable throwable) {
                Utilities.showDialog(MyAdsActivity.this,MyAdsActivity.this.getResources().getString(R.string.no_connection));
                if (curQueryOffset > 0) curQueryOffset -= curQueryLimit;
                isLoadingData = false;
                swipeRefreshLayout.setRefreshing(false);
            }

            @Override
            public void onSuccess(int statusCode, Header[] headers, JSONArray resJSONArray) {

            }
        });
    }

    private void refreshAdsCount() {
        // Fetches the per-status counts and turns them into chooser entries through
        // UserAdModel.populateAdsList.
        ApiRestClient.getAuth("/self/ads/count/details", null, new JsonHttpResponseHandler() {
            @Override
            public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
                try {
                    if (response == null || !response.has("outcome")) return;
                    final String outcome = response.getString("outcome");
                    if (outcome.equals("success")) {
                        JSONObject dataObj = response.getJSONObject("data");
                        JSONArray statusList = UserAdModel.populateAdsList(MyAdsActivity.this, dataObj);

                        // The list is cleared and refilled in place; the next dialog opening reads
                        // the new labels.
                        adStatusList.clear();
                        for (int i = 0; i < statusList.length(); i++) {
                            JSONObject choice = statusList.getJSONObject(i);
                            JSONObject listItem = new JSONObject();
                            listItem.put("name", choice.getString("name") + " - " + choice.getString("value"));
                            listItem.put("status", choice.getString("status"));
                            adStatusList.add(listItem);
                            // Statuses are compared as strings, so an int 1 from the default
                            // object matches a "1" from the server.
                            if (curAdStatusChoiceObj.getString("status").equals(choice.getString("status"))) {
                                choice.put("name", choice.getString("name") + " - " + choice.getString("value"));
                                curAdStatusChoiceIndex = i;
                                curAdStatusChoiceObj = choice;
                            }
                        }

                        // The label is refreshed to show the current count next to the selected
                        // status.
                        sort_txt.setText(getName(curAdStatusChoiceObj));
                    }
                } catch (JSONException ignore) {}
            }

            // A failed count request leaves the chooser and label unchanged, with no message.
            @Override
            public void onFailure(int statusCode, Header[] headers, Throwable error, JSONObject errorResponse) {
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, String responseString, Throwable throwable) {
            }

            @Override
            public void onSuccess(int statusCode, Header[] headers, JSONArray resJSONArray) {

            }
        });
    }

    @Override
    public void onPositiveClick(int position) {
        // The picked entry holds only name and status, which is all loadList and getName read.
        JSONObject sortOrderObj = adStatusList.get(position);
        sort_txt.setText(getName(sortOrderObj));
        curAdStatusChoiceIndex = position;
        curAdStatusChoiceObj = sortOrderObj;
        // Restarting at offset 0 with no timestamp makes buildAdList replace the grid contents
        // with the new status's first page.
        curQueryOffset = 0;
        recyclerView.smoothScrollToPosition(0);
        adsTimestamp = 0;
        loadList();
    }

    public void buildAdList(JSONObject dataObject) {
        try {
            JSONArray jsonArray = new JSONArray(dataObject.getString("list"));
            AdModel adModel = new AdModel(this, app);

            JSONObject obj;
            // Only the first page clears the list; later pages append.
            if (curQueryOffset == 0) {
                adArray.clear();
            }

            for (int i = 0; i < jsonArray.length(); i++) {
                obj = adModel.build((JSONObject) jsonArray.get(i));
                // Earlier entries with the same ad_id are dropped before the new one is appended,
                // so a re-fetched ad moves to the end; NativeAd entries and objects without ad_id
                // are never removed.
                for (int j = 0; j < adArray.size(); j++) {
                    if (!(adArray.get(j) instanceof NativeAd)) {
                        JSONObject obj1 = (JSONObject) adArray.get(j);
                        if (obj1.has("ad_id")) {
                            if (obj.getString("ad_id").equals(obj1.getString("ad_id"))) {
                                adArray.remove(j);
                            }
                        }
                    }
                }

                adArray.add(obj);
            }

            // Passes the same list the adapter was built with, then redraws everything.
            adsListAdapter.setData(adArray);
            adsListAdapter.notifyDataSetChanged();
        } catch (final JSONException ignore) {}
    }

    @Override
    public void onItemClick(int position, JSONObject adObj) {
        Intent intent = new Intent(this, AdDetailActivity.class);
        intent.putExtra("data", adObj.toString());
        // The detail screen's result is handled in onActivityResult; request code 1 is not checked
        // there.
        startActivityForResult(intent, 1);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent returnIntent) {
        super.onActivityResult(requestCode, resultCode, returnIntent);
        if (resultCode == RESULT_OK) {
            if (returnIntent != null) {
                // A "doRefresh" extra reloads the first page and the status counts, e.g. after an
                // ad was changed on the detail screen.
                if (returnIntent.hasExtra("doRefresh")) {
                    curQueryOffset = 0;
                    adsTimestamp = 0;
                    loadList();
                    refreshAdsCount();
                }
            }
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Reports this screen to analytics under the my-ads title each time it resumes.
        mFirebaseAnalytics.setCurrentScreen(this,getResources().getString(R.string.my_ads), null);
    }
}
