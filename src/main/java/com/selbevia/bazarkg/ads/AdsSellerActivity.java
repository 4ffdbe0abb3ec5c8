/*
 * Loads the seller's profile and the first page of ads side by side on create. Pull-to-refresh
 * loads both again after resetting the paging state. Paging state (curQueryOffset, adsTimestamp,
 * isLoadingData) is shared with the scroll listener. A downward scroll onto the last card advances
 * the offset and loads the next page, a failed page steps the offset back, and the first page's
 * timestamp pins later pages. A profile tied to a dealer hands over to the company page and closes
 * this one. Follow actions take the followers count from the server's answer and swap which of the
 * two buttons is shown.
 */
package com.selbevia.bazarkg.ads;

import android.app.AlertDialog;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;
import androidx.recyclerview.widget.StaggeredGridLayoutManager;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.selbevia.bazarkg.AdsSellerAdapter;
import com.selbevia.bazarkg.R;
import com.selbevia.bazarkg.base.RootActivity;
import com.selbevia.bazarkg.common.SharedData;
import com.selbevia.bazarkg.common.Utilities;
import com.selbevia.bazarkg.company.CompanyDetailActivity;
import com.selbevia.bazarkg.complain.ComplainUserActivity;
import com.selbevia.bazarkg.helpers.SpacesItemDecoration;
import com.selbevia.bazarkg.models.AdModel;
import com.selbevia.bazarkg.network.ApiRestClient;
import com.koushikdutta.ion.Ion;
import com.loopj.android.http.JsonHttpResponseHandler;

import cz.msebera.android.httpclient.Header;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * A private seller's page for extra user_hash: the profile from /user/{hash}, follow and
 * unfollow, and the seller's ads from /user/{hash}/ads in a grid, page by page.
 */
public class AdsSellerActivity extends RootActivity implements AdsSellerAdapter.OnItemClicked {

    /**
     * Set once from the intent and used in every request here: the profile, the ads, follow, and
     * the complaint screen's extra.
     */
    private String user_hash;
    /**
     * This is the list given to the adapter. buildAdList changes it, passes it again through
     * setData and then notifies the adapter.
     */
    private final List<JSONObject> adArray = new ArrayList<>();
    private AdsSellerAdapter adsSellerAdapter;
    private RecyclerView recyclerView;
    private SwipeRefreshLayout swipeRefreshLayout;
    private LinearLayout noAdsLayout;
    private TextView username_txt, count_ads_txt, count_followers_tx, count_following_tx;
    private ImageView user_image;
    private Button subscribe_btn, unsubscribe_btn;

    /**
     * Offset of the last page asked for, moving in steps of curQueryLimit. With a limit of 20 it
     * goes 0, 20, 40; a failed load at 40 steps back to 20.
     */
    private int curQueryOffset = 0;
    /**
     * 0 means no snapshot yet. It is set from a response that carries a timestamp and then added
     * to the URL of later pages.
     */
    private int adsTimestamp = 0;
    /**
     * True from the moment an ads request is sent until one of its callbacks runs. It stops the
     * scroll listener from asking for another page in the meantime.
     */
    private boolean isLoadingData = false;
    /**
     * A field, so that the profile load and the follow answers both update the same counter
     * through showFollowers.
     */
    private int followersCount = 0;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentViewWithBackButton(R.layout.content_ads_seller);
        setTitle(getResources().getString(R.string.user));

        user_hash = getIntent().getStringExtra("user_hash");

        username_txt = findViewById(R.id.username_txt);
        user_image = findViewById(R.id.user_image);
        count_ads_txt = findViewById(R.id.count_ads_txt);
        count_followers_tx = findViewById(R.id.count_followers_tx);
        count_following_tx = findViewById(R.id.count_following_tx);
        noAdsLayout = findViewById(R.id.noAds_layout);

        subscribe_btn = findViewById(R.id.subscribe_btn);
        // Following needs a login. A guest is sent to the login page instead, and no request is
        // made.
        subscribe_btn.setOnClickListener(v -> {
            if (SharedData.isLoggedIn) {
                setFollowing(true);
            } else {
                Utilities.openLoginPage(this);
            }
        });
        unsubscribe_btn = findViewById(R.id.unsubscribe_btn);
        unsubscribe_btn.setOnClickListener(v -> {
            // Unfollowing asks for confirmation first, and only the positive button sends the
            // request.
            AlertDialog.Builder builder = new AlertDialog.Builder(this);
            builder.setMessage(getResources().getString(R.string.unsubscribe_from_seller_desc))
                    .setTitle(getResources().getString(R.string.unsubscribe_from_seller))
                    .setCancelable(false)
                    .setPositiveButton(getResources().getString(R.string.unsubscribe), (dialog, id) -> setFollowing(false))
                    .setNegativeButton(getResources().getString(R.string.cancel), (dialog, id) -> dialog.dismiss());
            builder.create().show();
        });

        recyclerView = findViewById(R.id.recycle_view);
        recyclerView.setHasFixedSize(true);
        recyclerView.setLayoutManager(new StaggeredGridLayoutManager(2, StaggeredGridLayoutManager.VERTICAL));
        recyclerView.addItemDecoration(new SpacesItemDecoration(getResources().getDimensionPixelSize(R.dimen.grid_item_space)));
        adsSellerAdapter = new AdsSellerAdapter(this, adArray);
        adsSellerAdapter.setOnClick(this);
        recyclerView.setAdapter(adsSellerAdapter);
        recyclerView.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrolled(@NonNull RecyclerView recyclerView, int dx, int dy) {
                // dy > 0 limits this to downward scrolls. The flag keeps a second page from being
                // requested while one is still in flight.
                if (dy > 0 && !isLoadingData && isLastItemDisplayingInStaggeredGridLayout(recyclerView)) {
                    curQueryOffset += curQueryLimit;
                    loadAds();
                }
            }
        });

        swipeRefreshLayout = findViewById(R.id.swipeContainer);
        swipeRefreshLayout.setOnRefreshListener(() -> {
            // Offset and timestamp are reset before both loads. The ads then restart from a fresh
            // snapshot, and buildAdList replaces the cards rather than appending.
            curQueryOffset = 0;
            adsTimestamp = 0;
            loadProfile();
            loadAds();
        });

        loadProfile();
        loadAds();
    }

    /**
     * get (not getRaw) so that a logged-in viewer's token makes is_following hold for them.
     */
    private void loadProfile() {
        ApiRestClient.get("/user/" + user_hash, null, new JsonHttpResponseHandler() {
            @Override
            public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
                try {
                    if (response != null && response.has("outcome") && response.getString("outcome").equals("success")) {
                        JSONObject user = response.getJSONObject("data");
                        // A company's owner is shown on the company's page instead: the feed's
                        // avatar on a shop's ad shows the shop's logo and opens this page by hash.
                        if (!user.isNull("dealer_id")) {
                            Intent intent = new Intent(AdsSellerActivity.this, CompanyDetailActivity.class);
                            intent.putExtra("dealer_id", user.getInt("dealer_id"));
                            startActivity(intent);
                            // finish closes this page, so Back from the company page does not
                            // return here.
                            finish();
                            return;
                        }
                        bindProfile(user);
                    }
                } catch (JSONException e) {
                    Log.d("MyActivity", "AdsSellerActivity JSONException e = " + e);
                }
            }

            @Override
            public void onSuccess(int statusCode, Header[] headers, JSONArray response) {
                // An array where an object was expected is reported as an error.
                Utilities.showDialog(AdsSellerActivity.this, getResources().getString(R.string.error_message));
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONObject errorResponse) {
                Utilities.showDialog(AdsSellerActivity.this, getResources().getString(R.string.no_connection));
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, String res, Throwable t) {
                Utilities.showDialog(AdsSellerActivity.this, getResources().getString(R.string.no_connection));
            }
        });
    }

    private void bindProfile(JSONObject user) throws JSONException {
        // A null or empty name falls back to the generic user label, which is used for both the
        // title and the header.
        String name = user.isNull("name") ? "" : user.getString("name");
        if (name.isEmpty()) {
            name = getResources().getString(R.string.user);
        }
        setTitle(name);
        username_txt.setText(name);

        // The default avatar follows the day or night theme. It serves as the placeholder, as the
        // error image, and as the image when there is no medium URL.
        int avatar = Utilities.isNightMode(this) ? R.drawable.account_avatar_dark : R.drawable.account_avatar;
        // getJSONObject throws when image is missing or null. The rest of bindProfile is then
        // skipped, and loadProfile's catch only logs the error.
        JSONObject image = user.getJSONObject("image");
        if (!image.isNull("medium")) {
            Ion.with(user_image).placeholder(avatar).error(avatar).load(image.getString("medium"));
        } else {
            user_image.setImageResource(avatar);
        }

        int adsCount = user.getInt("ads_count");
        // getQuantityString picks the plural form from the first adsCount and formats the second
        // into the text, so the count is passed twice.
        count_ads_txt.setText(getResources().getQuantityString(R.plurals.number_of_user_ads, adsCount, adsCount));
        followersCount = user.getInt("followers_count");
        showFollowers();
        int followingCount = user.getInt("following_count");
        count_following_tx.setText(getResources().getQuantityString(R.plurals.number_of_following, followingCount, followingCount));
        // The server sends is_following as an int, and only 1 counts as following.
        showFollowState(user.getInt("is_following") == 1);
    }

    private void showFollowers() {
        count_followers_tx.setText(getResources().getQuantityString(R.plurals.number_of_followers, followersCount, followersCount));
    }

    private void showFollowState(boolean isFollowing) {
        // Exactly one of the two buttons is visible at a time.
        subscribe_btn.setVisibility(isFollowing ? View.GONE : View.VISIBLE);
        unsubscribe_btn.setVisibility(isFollowing ? View.VISIBLE : View.GONE);
    }

    private void loadAds() {
        isLoadingData = true;
        // For example, /user/{hash}/ads?offset=40&limit=20, with &timestamp added once a snapshot
        // is known.
        String url = "/user/" + user_hash + "/ads?offset=" + curQueryOffset + "&limit=" + curQueryLimit;
        if (adsTimestamp > 0) {
            url += "&timestamp=" + adsTimestamp;
        }
        ApiRestClient.get(url, null, new JsonHttpResponseHandler() {
            @Override
            public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
                try {
                    if (response != null && response.has("outcome") && response.getString("outcome").equals("success")) {
                        JSONObject data = response.getJSONObject("data");
                        // A count of 0 swaps the grid for the empty state and leaves adArray
                        // untouched.
                        if (data.getInt("count") == 0) {
                            recyclerView.setVisibility(View.GONE);
                            noAdsLayout.setVisibility(View.VISIBLE);
                        } else {
                            recyclerView.setVisibility(View.VISIBLE);
                            noAdsLayout.setVisibility(View.GONE);
                            if (data.has("timestamp")) {
                                // The timestamp arrives as a string and is parsed into an int.
                                // Each later response that carries one overwrites it.
                                adsTimestamp = Integer.parseInt(data.getString("timestamp"));
                            }
                            buildAdList(data);
                        }
                    }
                } catch (JSONException e) {
                    Log.d("MyActivity", "AdsSellerActivity JSONException e = " + e);
                }
                // The flag is reset after the try, so a JSON error still frees the scroll listener
                // and stops the refresh spinner.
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
                // Stepping the offset back makes the next downward scroll ask for the same page
                // again, while offset 0 stays at 0. Ad failures show no dialog here.
                if (curQueryOffset > 0) curQueryOffset -= curQueryLimit;
                isLoadingData = false;
                swipeRefreshLayout.setRefreshing(false);
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, String res, Throwable t) {
                if (curQueryOffset > 0) curQueryOffset -= curQueryLimit;
                isLoadingData = false;
                swipeRefreshLayout.setRefreshing(false);
            }
        });
    }

    /**
     * Offset 0 replaces the cards, later pages are appended.
     */
    private void buildAdList(JSONObject data) throws JSONException {
        // getString also returns the text of an array value, and that text is parsed back into a
        // JSONArray here.
        JSONArray list = new JSONArray(data.getString("list"));
        AdModel adModel = new AdModel(this, app);
        if (curQueryOffset == 0) {
            adArray.clear();
        }
        // The size before adding is where the new range starts. With 20 cards and a page of 20,
        // items are inserted at positions 20 to 39.
        int prevSize = adArray.size();
        for (int i = 0; i < list.length(); i++) {
            adArray.add(adModel.build(list.getJSONObject(i)));
        }
        adsSellerAdapter.setData(adArray);
        // A first page replaces everything, so the whole set is redrawn; later pages notify only
        // the inserted range.
        if (curQueryOffset == 0) {
            adsSellerAdapter.notifyDataSetChanged();
        } else {
            adsSellerAdapter.notifyItemRangeInserted(prevSize, list.length());
        }
    }

    /**
     * Follows (POST) or unfollows (DELETE) the seller; on success the counter shows the followers
     * count that the server answers, and the buttons show the new state.
     */
    private void setFollowing(boolean follow) {
        // The same URL serves both actions, and the HTTP method chosen below decides which.
        String url = "/user/" + user_hash + "/follow";
        JsonHttpResponseHandler handler = new JsonHttpResponseHandler() {
            @Override
            public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
                try {
                    if (response != null && response.has("outcome") && response.getString("outcome").equals("success")) {
                        // The count comes from the server's answer rather than from adding or
                        // subtracting one locally, so the counter matches the server.
                        followersCount = response.getJSONObject("data").getInt("followers_count");
                        showFollowers();
                        // The handler captures follow, so on success the buttons show the state
                        // that was requested.
                        showFollowState(follow);
                        Utilities.showToastMsg(AdsSellerActivity.this, getResources().getString(
                                follow ? R.string.you_subscribed_to_seller : R.string.you_unsubscribed_from_seller));
                    }
                } catch (JSONException e) {
                    // A success reply without data.followers_count lands here.
                    Utilities.showDialog(AdsSellerActivity.this, getResources().getString(R.string.error_occured_please_try_again));
                }
            }

            @Override
            public void onSuccess(int statusCode, Header[] headers, JSONArray response) {
                Utilities.showDialog(AdsSellerActivity.this, getResources().getString(R.string.error_message));
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONObject errorResponse) {
                Utilities.showDialog(AdsSellerActivity.this, getResources().getString(R.string.error_message));
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, String res, Throwable t) {
                Utilities.showDialog(AdsSellerActivity.this, getResources().getString(R.string.error_message));
            }
        };
        if (follow) {
            ApiRestClient.post(url, null, handler);
        } else {
            ApiRestClient.delete(url, null, handler);
        }
    }

    @Override
    public void onItemClick(int position, JSONObject item) {
        Intent intent = new Intent(this, AdDetailActivity.class);
        // The card's built JSON is passed whole as the data extra.
        intent.putExtra("data", item.toString());
        startActivity(intent);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.menu_userseller, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == R.id.menu_item_complain) {
            // The complaint screen gets the same user_hash. Every item, this one included, then
            // falls through to the superclass.
            Intent intent = new Intent(this, ComplainUserActivity.class);
            intent.putExtra("user_hash", user_hash);
            startActivity(intent);
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // The screen view is reported under the generic user label, not the seller's name.
        mFirebaseAnalytics.setCurrentScreen(this, getResources().getString(R.string.user), null);
    }
}
