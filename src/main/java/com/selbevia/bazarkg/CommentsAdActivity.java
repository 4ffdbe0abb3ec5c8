/*
 * Shows the comments of one ad as a flat list, in which each top-level comment is followed by its
 * replies, and lets the user delete a comment or open the screen for posting a new one. onCreate
 * reads its settings from a JSON string extra named "data" and wires the RecyclerView, adapter,
 * scroll listener and pull-to-refresh. onResume calls getList, which fetches the comment tree,
 * flattens it, swaps it into the adapter, toggles the empty-state layout and then calls
 * doReadByOwner to mark comments read and store the returned badge count. Deletion goes from
 * showDeleteDialog to doDelete, which reloads the list on success, and going back returns the
 * latest comment count to the caller.
 */
package com.selbevia.bazarkg;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.ListView;

import androidx.annotation.NonNull;
import androidx.core.view.LayoutInflaterCompat;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.selbevia.bazarkg.base.BaseActivity;
import com.selbevia.bazarkg.network.ApiRestClient;
import com.selbevia.bazarkg.common.SharedData;
import com.selbevia.bazarkg.common.Utilities;
import com.loopj.android.http.JsonHttpResponseHandler;
import com.loopj.android.http.RequestParams;
import com.mikepenz.iconics.context.IconicsLayoutInflater;

import cz.msebera.android.httpclient.Header;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class CommentsAdActivity extends BaseActivity implements CommentsAdAdapter.OnItemClicked {
    private int curQueryOffset;
    private int curQueryLimit;
    private int ad_id;
    private int comment_id;
    private int numOfComments;
    private int comment_allowed;
    private int originNumOfComments;
    private String user_id;
    private boolean isLoadingData = false;
    private JSONArray commentsArray;
    private ListView commentsListView;
    private RecyclerView recyclerView;
    private CommentsAdAdapter commentsAdAdapter;
    private String dealer_id;
    private String loggedin_dealer_id;
    private SwipeRefreshLayout swipeRefreshLayout;
    private LinearLayout noCommentsLayout;
    private String endpoint;
    private boolean isAutoPush;
    private String ad_user_id;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        LayoutInflaterCompat.setFactory(getLayoutInflater(), new IconicsLayoutInflater(getDelegate()));
        super.onCreate(savedInstanceState);
        setContentViewWithBackButton(R.layout.content_comments_ad);
        setTitle(getResources().getString(R.string.comments));
        recyclerView = (RecyclerView) findViewById(R.id.recycleView);
        noCommentsLayout = (LinearLayout)findViewById(R.id.no_comments_layout);
        Intent intent = getIntent();
        try {
            // The keys ad_id, comment_id, endpoint, numOfComments and comment_allowed must all be
            // present. A missing key throws JSONException, which is caught below, and every setup
            // step after the failing line is skipped.
            JSONObject data = new JSONObject(intent.getStringExtra("data"));
            this.ad_id = data.getInt("ad_id");
            this.comment_id = data.getInt("comment_id");
            this.endpoint = data.getString("endpoint");
            // isAutoPush is optional and defaults to false. It decides whether getList scrolls to
            // the comment whose id equals comment_id.
            this.isAutoPush = data.has("isAutoPush") ? data.getBoolean("isAutoPush") : false;

            this.numOfComments = data.getInt("numOfComments");
            this.comment_allowed = data.getInt("comment_allowed");
            // Keeps the count supplied by the caller, because numOfComments is overwritten by
            // every successful getList.
            this.originNumOfComments = this.numOfComments;
            // The first empty-state choice uses the caller's count before any network data
            // arrives. getList checks it again with the server's count.
            if (this.originNumOfComments > 0) {
                noCommentsLayout.setVisibility(View.INVISIBLE);
                recyclerView.setVisibility(View.VISIBLE);
            }
            else {
                noCommentsLayout.setVisibility(View.VISIBLE);
                recyclerView.setVisibility(View.INVISIBLE);
            }
            // Starts empty. The first rows arrive when onResume calls getList.
            commentsArray = new JSONArray();
            recyclerView.setHasFixedSize(true);
            LinearLayoutManager linearLayoutManager = new LinearLayoutManager(this);
            recyclerView.setLayoutManager(linearLayoutManager);
            commentsAdAdapter = new CommentsAdAdapter(this, commentsArray, data);
            commentsAdAdapter.setOnClick(this);
            recyclerView.setAdapter(commentsAdAdapter);
            recyclerView.addOnScrollListener(new RecyclerView.OnScrollListener() {
                @Override
                public void onScrolled(@NonNull RecyclerView recyclerView, int dx, int dy) {
                    // dy > 0 reacts only to downward scrolling. The isLoadingData flag stops the
                    // same gesture from firing this block again on every scroll event.
                    if (dy > 0 && !isLoadingData) {
                        if (isLastItemDisplaying(recyclerView)) {
                            isLoadingData = true;
                            curQueryOffset = curQueryOffset  + curQueryLimit;
                            getList();
                        }
                    }
                }
            });
            swipeRefreshLayout = (SwipeRefreshLayout) findViewById(R.id.swipeContainer);
            swipeRefreshLayout.setOnRefreshListener(
                new SwipeRefreshLayout.OnRefreshListener() {
                    @Override
                    public void onRefresh() {
                        // Pull-to-refresh resets the offset to 0 before reloading.
                        curQueryOffset = 0;
                        getList();
                    }
                }
            );
        }
        catch (JSONException e) {}
    }

    /**
     * Returns true only when the adapter has items and the last item is completely on screen. For
     * example, with 5 items it returns true only when findLastCompletelyVisibleItemPosition gives
     * 4. It returns false when no item is fully visible (NO_POSITION).
     */
    private boolean isLastItemDisplaying(RecyclerView recyclerView) {
        if (recyclerView.getAdapter().getItemCount() != 0) {
            int lastVisibleItemPosition = ((LinearLayoutManager) recyclerView.getLayoutManager()).findLastCompletelyVisibleItemPosition();
            if (lastVisibleItemPosition != RecyclerView.NO_POSITION && lastVisibleItemPosition == recyclerView.getAdapter().getItemCount() - 1)
                return true;
        }
        return false;
    }

    /**
     * Sends a GET to /endpoint/ad_id with no parameters. The whole comment tree is rebuilt on each
     * call, so earlier rows are replaced and not appended.
     */
    private void getList() {
        ApiRestClient.get("/" + this.endpoint + "/" + this.ad_id, null, new JsonHttpResponseHandler() {
            @Override
            public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
                // Any malformed comment aborts the whole update
                try {
                    if (response != null && response.has("outcome") && response.getString("outcome").equals("success")) {
                        JSONObject data_1 = response.getJSONObject("data");
                        JSONArray data = data_1.getJSONArray("comments");
                        // Counts top-level comments plus all replies. Two parents with 3 and 0
                        // replies give 1+3+1 = 5.
                        int numOfComments = 0;
                        JSONArray commentsArray = new JSONArray();
                        int scrollToPosition = 0;
                        for (int i = 0; i < data.length(); i++) 	{
                            ++numOfComments;
                            JSONObject parentComment = (JSONObject) data.get(i);
                            JSONArray children = parentComment.getJSONArray("children");

                            numOfComments += children.length();
                            JSONObject objParent = new JSONObject();
                            // An empty user_id string is stored as 0. Any other value is read with
                            // getInt, which also accepts numeric strings.
                            int _parent_user_id = parentComment.getString("user_id").length() > 0 ?
                                    parentComment.getInt("user_id") : 0;
                            // A top-level comment uses its own id as parent_id, so it and its
                            // replies carry the same parent_id.
                            objParent.put("parent_id", parentComment.getInt("id"));
                            objParent.put("id", parentComment.getInt("id"));
                            objParent.put("body", parentComment.getString("body"));
                            objParent.put("name", parentComment.getString("name"));
                            objParent.put("email", parentComment.getString("email"));
                            objParent.put("user_id", _parent_user_id);
                            objParent.put("created_at", parentComment.getString("created_at"));
                            objParent.put("parsed_urls", parentComment.getString("parsed_urls"));
                            // is_last is the string "1" where a thread ends, and an empty string
                            // otherwise. A parent without replies ends its own thread; a parent
                            // with replies hands the marker to its last reply.
                            objParent.put("is_last", children.length() > 0 ? "" : "1");
                            objParent.put("is_read", parentComment.getInt("is_read"));
                            objParent.put("user_image", parentComment.getString("user_image"));
                            objParent.put("user_hash", parentComment.getString("user_hash"));
                            objParent.put("is_child", 0);
                            // The position is read before put, so it is the index the matching row
                            // will take in the flattened list. If the second parent matches and
                            // the first had 3 replies, the position is 4.
                            if (comment_id > 0 && comment_id == parentComment.getInt("id")) {
                                scrollToPosition = commentsArray.length();
                            }
                            commentsArray.put(objParent);
                            for (int j = 0; j < children.length(); j++) {
                                JSONObject childComment = (JSONObject) children.get(j);
                                JSONObject objChild = new JSONObject();
                                int _child_user_id = childComment.getString("user_id").length() > 0 ?
                                        childComment.getInt("user_id") : 0;

                                objChild.put("parent_id", parentComment.getInt("id"));
                                objChild.put("id", childComment.getInt("id"));
                                objChild.put("body", childComment.getString("body"));
                                objChild.put("name", childComment.getString("name"));
                                objChild.put("email", childComment.getString("email"));
                                objChild.put("user_id", _child_user_id);
                                objChild.put("parsed_urls", childComment.getString("parsed_urls"));
                                objChild.put("created_at", childComment.getString("created_at"));
                                objChild.put("is_read", childComment.getInt("is_read"));
                                objChild.put("is_child", 1);
                                objChild.put("is_last", j == children.length() - 1 ? "1" : "");
                                objChild.put("user_image", childComment.getString("user_image"));
                                objChild.put("user_hash", childComment.getString("user_hash"));
                                if (comment_id > 0 && comment_id == childComment.getInt("id")) {
                                    scrollToPosition = commentsArray.length();
                                }
                                commentsArray.put(objChild);
                            }
                        }
                        // The count and the array go into the fields and the adapter only after
                        // every comment has been converted.
                        CommentsAdActivity.this.numOfComments = numOfComments;
                        CommentsAdActivity.this.commentsArray = commentsArray;
                        commentsAdAdapter.setData(commentsArray);
                        commentsAdAdapter.notifyDataSetChanged();
                        // The empty-state layout and the list swap visibility based on the
                        // server's count, not the caller's.
                        if (numOfComments > 0) {
                            noCommentsLayout.setVisibility(View.INVISIBLE);
                            recyclerView.setVisibility(View.VISIBLE);
                            if (isAutoPush) {
                                recyclerView.scrollToPosition(scrollToPosition);
                            }
                        }
                        else {
                            noCommentsLayout.setVisibility(View.VISIBLE);
                            recyclerView.setVisibility(View.INVISIBLE);
                        }
                        // Marks comments read after each successful load, so the stored badge
                        // count is refreshed each time.
                        doReadByOwner();
                    }
                }
                catch (JSONException e) {}
                // The refresh spinner stops whatever the outcome, including a non-success outcome
                // or a parse error. Each other callback stops it as well.
                swipeRefreshLayout.setRefreshing(false);
            }

            @Override
            public void onSuccess(int statusCode, Header[] headers, JSONArray response) {
                swipeRefreshLayout.setRefreshing(false);
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, Throwable throwable, org.json.JSONObject errorResponse) {
                swipeRefreshLayout.setRefreshing(false);
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, String responseString, Throwable throwable) {
                swipeRefreshLayout.setRefreshing(false);
            }
        });
    }

    public void doDelete(int cId) {
        RequestParams params = null;
        // Sends a DELETE to /endpoint/ad_id/comment/cId with no parameters.
        ApiRestClient.delete("/" + this.endpoint + "/" + this.ad_id + "/comment/" + cId, params, new JsonHttpResponseHandler() {
            @Override
            public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
                try {
                    // Only a success outcome shows the toast and reloads the list. A JSON object
                    // with any other outcome shows nothing, while a parse error shows the failure
                    // dialog.
                    if (response != null && response.has("outcome") && response.getString("outcome").equals("success")) {
                        Utilities.showToastMsg(CommentsAdActivity.this, getResources().getString(R.string.comment_deleted));
                        getList();
                    }
                }
                catch (JSONException e) {
                    Utilities.showDialog(CommentsAdActivity.this, getResources().getString(R.string.unable_to_delete_comment));
                }
                // Every callback of this request hides the keyboard.
                Utilities.hideKeyboard(CommentsAdActivity.this);
            }

            @Override
            public void onSuccess(int statusCode, Header[] headers, JSONArray response) {
                Utilities.showDialog(CommentsAdActivity.this, getResources().getString(R.string.unable_to_delete_comment));
                Utilities.hideKeyboard(CommentsAdActivity.this);
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, Throwable throwable, org.json.JSONObject errorResponse) {
                Utilities.showDialog(CommentsAdActivity.this, getResources().getString(R.string.unable_to_delete_comment));
                Utilities.hideKeyboard(CommentsAdActivity.this);
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, String responseString, Throwable throwable) {
                Utilities.showDialog(CommentsAdActivity.this, getResources().getString(R.string.unable_to_delete_comment));
                Utilities.hideKeyboard(CommentsAdActivity.this);
            }
        });
    }

    public void doReadByOwner() {
        RequestParams params = null;
        // Sends a POST to /endpoint/ad_id/comment/read with no parameters. Every failure callback
        // is empty, so a failed request changes nothing on screen.
        ApiRestClient.post("/" + this.endpoint + "/" + this.ad_id + "/comment/read", params, new JsonHttpResponseHandler() {
            @Override
            public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
                try {
                    if (response != null && response.has("outcome") && response.getString("outcome").equals("success")) {
                        JSONObject data = response.getJSONObject("data");
                        // The badge is saved to preferences under "badgeCount" only if
                        // Utilities.isValidBadge accepts its string form.
                        int badge = data.getInt("badge");
                        if (Utilities.isValidBadge(String.valueOf(badge)))
                            ((SharedData) getApplication()).saveIntToPref("badgeCount", badge);
                    }
                }
                catch (JSONException e) {}
            }
            @Override
            public void onSuccess(int statusCode, Header[] headers, JSONArray response) {
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, Throwable throwable, org.json.JSONObject errorResponse) {
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, String responseString, Throwable throwable) {
            }
        });
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.menu_comments, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Handle item selection
        if (item.getItemId() == R.id.menu_item_add) {
            // comment_allowed 2 blocks posting for everyone, and 3 blocks it only for users who
            // are not logged in. Any other value opens the post screen.
            if (this.comment_allowed == 2) {
                Utilities.showDialog(this, getResources().getString(R.string.comments_disabled_by_author));
                return true;
            }
            if (this.comment_allowed == 3 && !SharedData.isLoggedIn) {
                Utilities.showDialog(this, getResources().getString(R.string.comments_allowed_registered_users));
                return true;
            }
            Intent intent = new Intent(CommentsAdActivity.this, CommentPostActivity.class);
            intent.putExtra("ad_id", this.ad_id);
            intent.putExtra("endpoint", this.endpoint);
            // The post screen gets comment_type 1 and request code 1. onActivityResult only calls
            // super, so the new comment appears through the getList call in onResume when this
            // screen comes back.
            intent.putExtra("comment_type", 1);
            intent.putExtra("pageTitle", getResources().getString(R.string.add_comment));
            startActivityForResult(intent, 1);
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    public void showDeleteDialog(int comment_id)
    {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setMessage(getResources().getString(R.string.are_you_sure_delete_comment))
            .setPositiveButton(getResources().getString(R.string.yes), new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int id) {
                    // The comment_id parameter hides the field of the same name. The listener
                    // captures the id that was passed in.
                    doDelete(comment_id);
                }})
            .setNegativeButton(getResources().getString(R.string.no), new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int which) {
                    dialog.dismiss();
                } });
        AlertDialog alert = builder.create();
        alert.show();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent intent) {
        super.onActivityResult(requestCode, resultCode, intent);
    }

    @Override
    protected void onResume() {
        super.onResume();
        mFirebaseAnalytics.setCurrentScreen(this,"Комментарии",null);
        // Reloads the list each time the screen becomes visible: on first display after onCreate
        // and on return from the post screen.
        getList();
    }

    @Override
    protected void onPause() {
        super.onPause();
    }

    @Override
    public void onBackPressed() {
        boolean refreshFavs = false;
        if (this.originNumOfComments != this.numOfComments &&  this.originNumOfComments == this.numOfComments)
            refreshFavs = true;
        if (refreshFavs)
            super.onBackPressed();
        else {
            // Returns RESULT_OK with numOfComments, which is the count from the last successful
            // getList, or the caller's own value if no load succeeded.
            Intent intent = new Intent();
            intent.putExtra("numOfComments", this.numOfComments);
            setResult(RESULT_OK, intent);
            finish();
        }
    }

    @Override
    public void onItemClick(int position, JSONObject obj) {
    }
}
