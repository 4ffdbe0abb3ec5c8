/*
 * Shows a paged list of the user's notifications and opens whatever each one points to. onResume,
 * pull-to-refresh and an OK activity result set or reuse the offset and call getList, which builds
 * the offset/limit query for getNotifications. Scrolling down to the last fully visible row moves
 * the offset forward by one page and loads the next page. getNotifications replaces dataArray for
 * page 0 and appends to it for later pages, then gives it to NotificationsAdapter. isLoadingData
 * and curQueryOffset are shared by the scroll listener and the response callbacks; a failed later
 * page rolls the offset back, and clicks return through onItemClick, which acts on the
 * notification type.
 */
package com.selbevia.bazarkg.chat;

import android.app.Activity;
import android.app.NotificationManager;
import android.content.Intent;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;

import androidx.core.view.LayoutInflaterCompat;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.selbevia.bazarkg.R;
import com.selbevia.bazarkg.ads.AdDetailActivity;
import com.selbevia.bazarkg.base.BaseActivity;
import com.selbevia.bazarkg.network.ApiRestClient;
import com.selbevia.bazarkg.helpers.CustomProgressDialog;
import com.selbevia.bazarkg.common.SharedData;
import com.selbevia.bazarkg.common.Utilities;
import com.loopj.android.http.JsonHttpResponseHandler;
import com.mikepenz.google_material_typeface_library.GoogleMaterial;
import com.mikepenz.iconics.IconicsDrawable;
import com.mikepenz.iconics.context.IconicsLayoutInflater;
import com.mikepenz.materialdrawer.Drawer;
import com.mikepenz.materialdrawer.holder.BadgeStyle;
import com.mikepenz.materialdrawer.model.PrimaryDrawerItem;

import cz.msebera.android.httpclient.Header;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ChatActivity extends BaseActivity implements NotificationsAdapter.OnItemClicked{
    private RecyclerView recyclerView;
    private NotificationsAdapter adapter;
    private CustomProgressDialog progressDialog;
    private JSONArray dataArray;

    private LinearLayout noNotificationsLayout;
    private SwipeRefreshLayout swipeRefreshLayout;
    private SharedData app;
    /**
     * Set before a request starts and cleared by the object success callback and both failure
     * callbacks; the scroll listener checks it so scrolling does not start a second page load
     * while one is pending.
     */
    private boolean isLoadingData = false;
    /**
     * Offset of the most recently requested page, moving in steps of curQueryLimit, e.g. 0, 20, 40
     * with the limit of 20 set in onCreate.
     */
    private int curQueryOffset;
    private int curQueryLimit;

    private Drawer result = null;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        LayoutInflaterCompat.setFactory(getLayoutInflater(), new IconicsLayoutInflater(getDelegate())); // must call BEFORE super.onCreate()
        super.onCreate(savedInstanceState);
        setContentView(R.layout.content_notifications);
        setTitle(getResources().getString(R.string.notifications));

        app = (SharedData) getApplication();

        // Selects the notifications entry in the shared drawer; false keeps this selection from
        // firing the drawer item's click handling.
        app.drawer.setSelection(app.notificationsItem, false);

        progressDialog = new CustomProgressDialog(this, R.style.CustomProgressDialogTheme);

        noNotificationsLayout = (LinearLayout) findViewById(R.id.noNotifications_layout);

        IconicsDrawable iiconImg = new IconicsDrawable(this).icon(GoogleMaterial.Icon.gmd_forum).color(Color.GRAY).sizeDp(24);
        ImageView iconImg = (ImageView)findViewById(R.id.notificationsImg);
        iconImg.setImageDrawable(iiconImg);

        // Only sets the paging state; the first load happens in onResume, which runs after
        // onCreate and resets the offset to 0 again.
        curQueryLimit = 20;
        curQueryOffset = 0;

        recyclerView = (RecyclerView) findViewById(R.id.recycleView);
        recyclerView.setHasFixedSize(true);
        RecyclerView.LayoutManager mLayoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(mLayoutManager);

        // The adapter starts with this empty array; getNotifications later either swaps in a new
        // array for page 0 or appends to this one, then hands it back through setData.
        dataArray = new JSONArray();
        adapter = new NotificationsAdapter(this, dataArray);
        adapter.setOnClick(this);
        recyclerView.setAdapter(adapter);

        recyclerView.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
                // Only downward scrolls can load more; with offset 20 and limit 20, reaching the
                // last row sets the offset to 40 before getList runs.
                if (dy > 0) { // check for scroll down
                    if (!isLoadingData && isLastItemDisplaying(recyclerView)) {
                        //fetch more data
                        isLoadingData = true;
                        curQueryOffset += curQueryLimit;
                        getList();
                    }
                }
            }
        });

        swipeRefreshLayout = (SwipeRefreshLayout) findViewById(R.id.swipeContainer);
        swipeRefreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                // Restarting at offset 0 makes getNotifications replace the whole list rather than
                // append to it.
                curQueryOffset = 0;
                getList();
            }
        });

    }

    /**
     * True only when the list has rows and the last fully visible position is the final index,
     * e.g. 20 rows with row 19 fully on screen; a partly visible last row does not count. Relies
     * on the LinearLayoutManager that onCreate installs.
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
     * Posts a read request to requestUrl and, when the outcome is success, stores data.badge under
     * the badge preference if Utilities.isValidBadge accepts it; array responses, failures and
     * JSON errors leave the preference unchanged.
     */
    public void doReadByOwner(String requestUrl){
        ApiRestClient.post(requestUrl, null, new JsonHttpResponseHandler() {
            @Override
            public void onSuccess(int statusCode, Header[] headers, JSONObject response) {

                try {
                    if (response != null && response.has("outcome") && response.getString("outcome").equals("success")) {
                        JSONObject jsonObject  = response.getJSONObject("data");
                        int badge = jsonObject.getInt("badge");
                        if(Utilities.isValidBadge(String.valueOf(badge)))
                            //save badge
                            app.saveIntToPref("badge", badge);
                    }
                } catch (JSONException ex) {
                }
            }

            @Override
            public void onSuccess(int statusCode, Header[] headers, JSONArray timeline) {

            }

            @Override
            public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONObject errorResponse) {
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, String res, Throwable throwable) {
            }
        });

    }

    private void getList(){
        // Reads the current state, e.g. offset=40&limit=20, so callers must set curQueryOffset
        // before calling.
        String _query = "offset=" + curQueryOffset + "&limit="+ curQueryLimit;
        getNotifications(_query);
    }

    private void getNotifications(final String _query){
        isLoadingData = true;
        // Captures the offset this request was made for, so the callbacks tell page 0 from later
        // pages and roll back correctly even if curQueryOffset has moved in the meantime.
        final int requestOffset = curQueryOffset;
        ApiRestClient.getAuth("/self/notifications?" + _query, null, new JsonHttpResponseHandler() {
            @Override
            public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
                try {
                    if (response != null && response.has("outcome") && response.getString("outcome").equals("success")) {
                        JSONObject jsonObject  = response.getJSONObject("data");
                        String count = jsonObject.getString("count");
                        // The count is compared as text; "0" shows the empty-state layout and
                        // hides the list, leaving the array and adapter unchanged.
                        if (count.equals("0")) {
                            //show no notifications
                            recyclerView.setVisibility(View.INVISIBLE);
                            noNotificationsLayout.setVisibility(View.VISIBLE);

                        } else {
                            recyclerView.setVisibility(View.VISIBLE);
                            noNotificationsLayout.setVisibility(View.GONE);
                            // The list field is read as text and parsed into a fresh array.
                            JSONArray rows = new JSONArray(jsonObject.getString("list"));
                            if(rows.length()>0){
                                // Page 0 replaces the data outright, while later pages are
                                // appended row by row to the existing array; an empty rows array
                                // leaves the displayed list as it was.
                                if(requestOffset==0)
                                    dataArray = rows;
                                else
                                    for (int i = 0; i < rows.length(); i++)
                                        dataArray.put(rows.getJSONObject(i));

                                adapter.setData(dataArray);
                                adapter.notifyDataSetChanged();
                            }

                        }
                    }
                } catch (JSONException ex) {

                }
                // Also reached after a JSONException, so a malformed payload still unlocks paging
                // and stops the refresh spinner.
                isLoadingData = false;
                swipeRefreshLayout.setRefreshing(false);
            }
            @Override
            public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONObject errorResponse) {
                isLoadingData = false;
                // Undoes the advance made by the scroll listener, but only for a later page and
                // only if the offset has not moved since; e.g. offset 40 failing returns it to 20,
                // so the next scroll asks for 40 again.
                if (requestOffset > 0 && curQueryOffset == requestOffset) curQueryOffset -= curQueryLimit;
                swipeRefreshLayout.setRefreshing(false);
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, String res, Throwable throwable) {
                isLoadingData = false;
                // Same rollback as the object-error overload, for errors whose body arrives as
                // plain text.
                if (requestOffset > 0 && curQueryOffset == requestOffset) curQueryOffset -= curQueryLimit;
                swipeRefreshLayout.setRefreshing(false);
            }

            @Override
            public void onSuccess(int statusCode, Header[] headers, JSONArray timeline) {

            }
        });
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data){
        super.onActivityResult(requestCode, resultCode, data);

        // Only an OK result reloads the list and redraws the drawer badge.
        if (resultCode == Activity.RESULT_OK) {

            // Keeps the current offset, so this requests the last loaded page again; at offset 0
            // that replaces the list.
            getList();

            // Defaults clear the badge: empty text and the transparent color resource, whose id is
            // carried as a string and parsed back to an int below.
            String _badge = ""; String _badgeColor = String.valueOf(R.color.transparent);
            //if we have saved a badge, then show it on the notifications menu item
            if (Utilities.isValidBadge(String.valueOf(app.getIntFromPref("badge")))) {
                String b = String.valueOf(app.getIntFromPref("badge"));
                // A saved badge of 0 keeps the text empty but still switches to the badgeCircle
                // color; a badge of 3 shows "3".
                if (!b.equals("0")) _badge = b;
                _badgeColor = String.valueOf(R.color.badgeCircle);
            }
            // The text color is set to Color.TRANSPARENT; updateItem then pushes the changed item
            // into the drawer so it redraws.
            app.notificationsItem.withBadge(_badge).withBadgeStyle(new BadgeStyle().withTextColor(Color.TRANSPARENT).withColorRes(Integer.parseInt(_badgeColor)));
            app.drawer.updateItem(app.notificationsItem);

        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        mFirebaseAnalytics.setCurrentScreen(this, "Уведомления", null);
        // Each resume reloads from the first page, replacing any pages loaded before.
        curQueryOffset = 0;
        getList();

        // When opened with a pushData extra, selects the drawer item again and cancels every
        // notification this app is showing.
        if(getIntent().hasExtra("pushData")){

            app.drawer.setSelection(app.notificationsItem, false);

            NotificationManager notificationManager =
                    (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
            notificationManager.cancelAll();
        }
    }

    @Override
    public void onItemClick(int position, JSONObject jsonObject) {

        try {

            // A missing type or field throws JSONException, which is ignored, so the click stops
            // at that point; types not matched below, such as update and general, do nothing.
            String type = jsonObject.getString("type");
            switch (type) {
                // Comment notifications open the ad scrolled to that comment and are not marked
                // read here.
                case "comment":{
                    Intent browse = new Intent(this, AdDetailActivity.class);
                    browse.putExtra("ad_id", jsonObject.getInt("ad_id"));
                    browse.putExtra("comment_id", jsonObject.getInt("comment_id"));
                    browse.putExtra("isAutoPush", true);
                    startActivity(browse);
                    break;
                }
                // Both types mark the notification read by its id, e.g. /notification/57/read, and
                // then open the ad.
                case "archive_reminder":
                case "ad_block":
                    ApiRestClient.doReadByOwner("/notification/" + jsonObject.getInt("id") + "/read", app);
                    Intent browse = new Intent(this, AdDetailActivity.class);
                    browse.putExtra("ad_id", jsonObject.getInt("ad_id"));
                    startActivity(browse);
                break;
                case "product_expired":
                    ApiRestClient.doReadByOwner("/notification/" + jsonObject.getInt("id") + "/read", app);
                    Intent browse2 = new Intent(this, AdDetailActivity.class);
                    browse2.putExtra("ad_id", jsonObject.getInt("ad_id"));
                    // product_id is optional and is passed only when present and not JSON null.
                    if (jsonObject.has("product_id") && !jsonObject.isNull("product_id"))
                        browse2.putExtra("product_id", jsonObject.getInt("product_id"));
                    startActivity(browse2);
                break;
                case "marketing":
                    ApiRestClient.doReadByOwner("/notification/" + jsonObject.getInt("id") + "/read", app);
                    // The notification is marked read first; the view intent is sent only when a
                    // url is present and not null.
                    if (jsonObject.has("url") && !jsonObject.isNull("url")) {
                        Intent marketingIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(jsonObject.getString("url")));
                        startActivity(marketingIntent);
                    }
                break;
            }
        }catch (JSONException ex){
        }
    }
}
