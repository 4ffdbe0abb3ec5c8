/*
 * Shows the users listed under one user at a server endpoint that the launching intent names, and
 * lets the viewer follow or unfollow each listed user. onCreate sets up the RecyclerView, adapter
 * and pull-to-refresh, reads the signed-in user's hash from stored profile JSON, takes the title
 * and empty-state text from the endpoint name, then calls getFollows. getFollows rebuilds the
 * adapter list from the response and keeps each row's raw JSON in ItemObj.dataStr. onItemClick
 * reads that JSON to choose between subscribeToUser and a confirmed unsubscribeToUser. Both of
 * those rewrite the is_following flag inside dataStr and redraw only the tapped row.
 */
package com.selbevia.bazarkg.company;

import android.app.AlertDialog;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.core.view.LayoutInflaterCompat;
import androidx.recyclerview.widget.DefaultItemAnimator;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.selbevia.bazarkg.R;
import com.selbevia.bazarkg.adapters.RecycleViewAdapter;
import com.selbevia.bazarkg.base.RootActivity;
import com.selbevia.bazarkg.common.SharedData;
import com.selbevia.bazarkg.common.Utilities;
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

public class CompanyFollowersActivity extends RootActivity implements RecycleViewAdapter.OnItemClicked {

    /**
     * getFollows replaces adapterArray with a new list on each load and passes it to the adapter
     * through setData.
     */
    private RecycleViewAdapter adapter;
    private List<ItemObj> adapterArray = new ArrayList<>();
    private RecyclerView recyclerView;
    /**
     * Hash of the user whose list is shown, taken from the intent and reused by pull-to-refresh.
     */
    private String user_hash;
    private LinearLayout noData_layout;
    /**
     * Path segment after the user hash. It also names the string resource used for the title, and
     * with "no_" in front, the one used for the empty-state text.
     */
    private String endpoint = "";
    /**
     * Copied into the key of every ItemObj. It stays empty when no stored profile has a "hash"
     * field.
     */
    private String loggedin_user_hash = "";

    private SwipeRefreshLayout swipeRefreshLayout;

    /**
     * True while a list request is in flight. getFollows sets it, and its JSON-object success
     * handler and both failure handlers clear it.
     */
    private boolean isLoadingData = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // This must run before super.onCreate, because an inflater accepts only one factory and
        // AppCompat installs its own during super.onCreate.
        LayoutInflaterCompat.setFactory(getLayoutInflater(), new IconicsLayoutInflater(getDelegate()));
        super.onCreate(savedInstanceState);
        setContentViewWithBackButton(R.layout.content_company_followers);
        SharedData app = ((SharedData) getApplication());

        LinearLayoutManager layoutManager = new LinearLayoutManager(this);

        noData_layout = (LinearLayout) findViewById(R.id.noData_layout);

        recyclerView = (RecyclerView) findViewById(R.id.recycleView);
        recyclerView.setLayoutManager(layoutManager);
        recyclerView.setItemAnimator(new DefaultItemAnimator());
        adapter = new RecycleViewAdapter(this, adapterArray);
        adapter.setOnClick(this);
        recyclerView.setAdapter(adapter);
        recyclerView.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
                if (dy > 0) { //check for scroll down
                    if (!isLoadingData && isLastItemDisplayingInLinearLayout(recyclerView)) {
                        isLoadingData = true;
                    }
                }
            }
        });
        swipeRefreshLayout = (SwipeRefreshLayout) findViewById(R.id.swipeContainer);
        // A refresh reloads with the same hash and endpoint, and getFollows stops the spinner when
        // the request ends.
        swipeRefreshLayout.setOnRefreshListener(() -> {
            getFollows(user_hash, endpoint);
        });
        try {
            // Only the "hash" field of the stored profile JSON is used. A malformed value throws
            // JSONException, which the catch below swallows, so the intent extras are never read
            // and no list loads.
            if (app.getStringFromPref("selfInfoData") != null) {
                JSONObject user_data = new JSONObject(app.getStringFromPref("selfInfoData"));
                if (user_data.has("hash")) {
                    loggedin_user_hash = user_data.getString("hash");
                }
            }
            Intent intent = getIntent();
            // Without a "user_hash" extra, nothing is loaded and this method sets neither the
            // title nor the empty-state text.
            if (intent.hasExtra("user_hash")) {
                user_hash = intent.getStringExtra("user_hash");
                endpoint = intent.getStringExtra("endpoint");
                String mPackageName = getPackageName();  // get the package name
                // getIdentifier returns 0 when no string resource has this name, and getString(0)
                // then throws Resources.NotFoundException. So endpoint must match a string
                // resource, and so must "no_" + endpoint below.
                int id = getResources().getIdentifier(endpoint, "string", mPackageName);
                setTitle(Utilities.toCamelCase(getString(id)));
                View no_data = noData_layout.findViewById(R.id.no_data_txt);
                ((TextView) no_data).setText(getString(
                                                getResources().getIdentifier("no_" + endpoint, "string", mPackageName)
                                            ));

                getFollows(user_hash, endpoint);
            }
        } catch (JSONException e) { }
    }
    private void getFollows(String user_hash, String endpoint) {
        // Example: with hash "abc" and endpoint "xyz", a signed-in viewer requests
        // "/user/abc/xyz?ads=1&following=1". A signed-out viewer gets the same path without the
        // last parameter.
        String showFollowing = (SharedData.isLoggedIn) ? "&following=1" : "";
        isLoadingData = true;
        ApiRestClient.get("/user/" + user_hash + "/" + endpoint+"?ads=1"+showFollowing, null, new JsonHttpResponseHandler() {
            @Override
            public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
                try {
                    // A reply whose "outcome" is not "success" leaves the screen unchanged but
                    // still reaches the flag reset below.
                    if (response != null && response.has("outcome") && response.getString("outcome").equals("success")) {
                        JSONObject data = response.getJSONObject("data");

                        int count = data.getInt("count");
                        // With a count of 0, the list is hidden and the empty-state layout is
                        // shown, while the adapter keeps its old rows.
                        if (count == 0) {
                            recyclerView.setVisibility(View.INVISIBLE);
                            noData_layout.setVisibility(View.VISIBLE);
                        }
                        else {
                            // A fresh list is built instead of clearing the old one, so the
                            // adapter only sees the new rows at setData. If a row fails to parse,
                            // setData is skipped and the adapter keeps the previous rows.
                            adapterArray = new ArrayList<>();
                            JSONArray rows = new JSONArray(data.getString("list"));
                            for (int i = 0; i < rows.length(); i++) {
                                JSONObject row = rows.getJSONObject(i);
                                // Shows dealer_name when the row has one, otherwise user_name. If
                                // user_name is also missing, parsing stops with a JSONException.
                                String dealer_name = row.has("dealer_name") ? row.getString("dealer_name") : row.getString("user_name");
                                int ads_count = row.getJSONObject("ads").getJSONObject("data").getInt("count");
                                // Example: an ads_count of 3 selects the plural form for 3 from
                                // number_of_ads and formats it with 3. A count of 0 gives an empty
                                // string instead.
                                String ads_count_str = (ads_count > 0) ?
                                        getResources().getQuantityString(R.plurals.number_of_ads, ads_count, ads_count) : "";
                                // Each row gets the id "follow_" plus its index, so the third row
                                // is "follow_2". The other constructor arguments are the same for
                                // every row.
                                ItemObj obj = new ItemObj(ads_count_str, dealer_name, 36, "follow_" + i, false, false, -1);
                                obj.key = loggedin_user_hash;
                                // The whole row JSON is stored so onItemClick and the follow
                                // callbacks can read user_hash and rewrite is_following.
                                obj.dataStr = row.toString();
                                adapterArray.add(obj);
                            }
                            adapter.setData(adapterArray);
                            adapter.notifyDataSetChanged();
                            recyclerView.setVisibility(View.VISIBLE);
                            noData_layout.setVisibility(View.GONE);
                        }
                    }
                } catch (JSONException e) {
                    Log.d("MyActivity", "JSONException e = " + e);
                }
                // This sits after the try/catch, so both a normal parse and a parse error clear
                // the loading flag and stop the refresh spinner.
                isLoadingData = false;
                swipeRefreshLayout.setRefreshing(false);
            }

            @Override
            public void onSuccess(int statusCode, Header[] headers, JSONArray response) {

            }

            @Override
            public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONObject errorResponse) {
                // A failed request only resets the loading state. No message is shown and the
                // current list stays.
                isLoadingData = false;
                swipeRefreshLayout.setRefreshing(false);

            }

            @Override
            public void onFailure(int statusCode, Header[] headers, String res, Throwable throwable) {
                isLoadingData = false;
                swipeRefreshLayout.setRefreshing(false);
            }
        });
    }
    /**
     * Follows the given user with a POST. On "success" it sets is_following to 1 in the item's
     * stored row and redraws only the row at position. A parse error or failed request shows an
     * error dialog and leaves the item unchanged.
     */
    private void subscribeToUser(final String hash, final int position, final ItemObj item) {
        ApiRestClient.post("/user/" + hash + "/follow", null, new JsonHttpResponseHandler() {
            @Override
            public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
                try {
                    if (response != null && response.has("outcome") && response.getString("outcome").equals("success")) {
                        JSONObject row = new JSONObject(item.dataStr);
                        row.put("is_following", 1);
                        item.dataStr = row.toString();
                        adapter.notifyItemChanged(position);
                    }

                } catch (JSONException e) {
                    Utilities.showDialog(CompanyFollowersActivity.this, getResources().getString(R.string.error_occured_please_try_again));
                }
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONObject errorResponse) {
                Utilities.showDialog(CompanyFollowersActivity.this, getResources().getString(R.string.error_message));
            }

            @Override
            public void onSuccess(int statusCode, Header[] headers, JSONArray response) {

            }

            @Override
            public void onFailure(int statusCode, Header[] headers, String res, Throwable throwable) {
                Utilities.showDialog(CompanyFollowersActivity.this, getResources().getString(R.string.error_message));
            }
        });
    }

    /**
     * The counterpart of subscribeToUser: it sends a DELETE to the same path and, on "success",
     * sets is_following to 0 and redraws the row at position.
     */
    private void unsubscribeToUser(final String hash, final int position, final ItemObj item) {
        ApiRestClient.delete("/user/" + hash + "/follow", null, new JsonHttpResponseHandler() {
            @Override
            public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
                try {
                    if (response != null && response.has("outcome") && response.getString("outcome").equals("success")) {
                        JSONObject row = new JSONObject(item.dataStr);
                        row.put("is_following", 0);
                        item.dataStr = row.toString();
                        adapter.notifyItemChanged(position);
                    }

                } catch (JSONException e) {
                    Utilities.showDialog(CompanyFollowersActivity.this, getResources().getString(R.string.error_occured_please_try_again));
                }
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONObject errorResponse) {
                Utilities.showDialog(CompanyFollowersActivity.this, getResources().getString(R.string.error_message));
            }

            @Override
            public void onSuccess(int statusCode, Header[] headers, JSONArray response) {

            }

            @Override
            public void onFailure(int statusCode, Header[] headers, String res, Throwable throwable) {
                Utilities.showDialog(CompanyFollowersActivity.this, getResources().getString(R.string.error_message));
            }
        });
    }
    /**
     * A tap toggles following for the row's user_hash. If is_following is 1, the viewer must
     * accept a non-cancelable confirmation before unsubscribing; otherwise the subscribe request
     * is sent at once. A row missing either field throws JSONException, which is ignored, so the
     * tap does nothing.
     */
    @Override
    public void onItemClick(final int position, final ItemObj item) {
        try {
            final JSONObject itemDataObj = new JSONObject(item.dataStr);
            // This local user_hash is the tapped row's user and hides the field holding the listed
            // user's hash.
            final String user_hash = itemDataObj.getString("user_hash");

            if (itemDataObj.getInt("is_following") == 1) {
                AlertDialog.Builder builder = new AlertDialog.Builder(CompanyFollowersActivity.this);
                builder.setMessage(getResources().getString(R.string.unsubscribe_from_seller_desc))
                        .setTitle(getResources().getString(R.string.unsubscribe_from_seller))
                        .setCancelable(false)
                        .setPositiveButton(getResources().getString(R.string.unsubscribe), (dialog, id) -> {
                            unsubscribeToUser(user_hash, position, item);

                        })
                        .setNegativeButton(getResources().getString(R.string.cancel), (dialog, id) -> {
                            //  Action for 'NO' Button
                                dialog.dismiss();
                        });
                AlertDialog alert = builder.create();
                alert.show();
            }
            else {
                subscribeToUser(user_hash, position, item);
            }
        } catch (JSONException e) { }
    }
}
