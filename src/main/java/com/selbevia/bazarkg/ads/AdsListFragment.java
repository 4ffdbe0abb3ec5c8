/*
 * Shows a paginated, two-column staggered grid of ads fetched from the /ads endpoint, filtered by
 * a region kept as JSON in preferences. sortList builds each request from filterQueryMap, an
 * offset/limit string and adsTimestamp, and its handler passes the response data to buildAdList,
 * which merges the page into adArray, the list shared with AdsListAdapter. Scrolling down to the
 * last item advances curQueryOffset and fetches the next page; swipe refresh, a region choice and
 * a doLoadData intent extra reset paging, so the next response replaces the list. Each request
 * also loads a page URL counted by netkgPageCount into a WebView, and a Yandex native ad is
 * requested for each page to fill its placeholder slot. Item clicks, push payloads from the
 * activity intent and results from opened screens route to detail, chat, category and search
 * screens.
 */
package com.selbevia.bazarkg.ads;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.Point;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.LinearLayout;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;
import androidx.recyclerview.widget.StaggeredGridLayoutManager;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.selbevia.bazarkg.R;
import com.selbevia.bazarkg.base.BaseFragment;
import com.selbevia.bazarkg.chat.ChatActivity;
import com.selbevia.bazarkg.common.Utilities;
import com.selbevia.bazarkg.company.CompaniesActivity;
import com.selbevia.bazarkg.helpers.SpacesItemDecoration;
import com.selbevia.bazarkg.helpers.bottomsheet.BottomSheetCustomFragment;
import com.selbevia.bazarkg.models.AdModel;
import com.selbevia.bazarkg.models.Category;
import com.selbevia.bazarkg.models.ItemObj;
import com.selbevia.bazarkg.models.TopCategorySlot;
import com.selbevia.bazarkg.models.YandexAdSlot;
import com.selbevia.bazarkg.network.ApiRestClient;
import com.selbevia.bazarkg.pages.CategorySelectActivity;
import com.selbevia.bazarkg.search.SearchAdsActivity;
import com.loopj.android.http.JsonHttpResponseHandler;
import com.mikepenz.google_material_typeface_library.GoogleMaterial;
import com.mikepenz.iconics.IconicsDrawable;
import com.yandex.mobile.ads.common.AdRequestError;
import com.yandex.mobile.ads.nativeads.NativeAd;
import com.yandex.mobile.ads.nativeads.NativeAdLoadListener;
import com.yandex.mobile.ads.nativeads.NativeAdLoader;
import com.yandex.mobile.ads.nativeads.NativeAdRequestConfiguration;

import cz.msebera.android.httpclient.Header;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Acts as the adapter's click listener and the region bottom sheet's callback; the host activity
 * must be an AdsListActivity, since onCreateView casts to it and drives its toolbar text, arrow
 * and click handler.
 */
public class AdsListFragment extends BaseFragment implements AdsListAdapter.OnItemClicked, BottomSheetCustomFragment.CallbackClass {
    private Activity activity;
    /**
     * Start index of the last requested page, sent as the offset parameter; zero marks a fresh
     * first page, which makes buildAdList clear the list and add the category slot.
     */
    private int curQueryOffset;
    /**
     * Timestamp taken from the last successful response and appended to later requests; zero means
     * none is sent, and every reset sets it back to zero.
     */
    private int adsTimestamp;
    /**
     * Mixed rows shared with the adapter: ad JSONObjects, a TopCategorySlot at the top,
     * YandexAdSlot placeholders and the NativeAd objects that replace them. Code that casts rows
     * to JSONObject must skip the slot and ad types.
     */
    private List<Object> adArray;
    /**
     * Region choices from the app's map data plus an all-regions entry; used to resolve the saved
     * region and to fill the bottom sheet.
     */
    private JSONArray regionArray;
    /**
     * Row index of the ad last opened in the detail screen, so its favourite flag can be written
     * back when that screen returns.
     */
    private int curPosition;
    /**
     * Query filters keyed by name, each value a ready JSON fragment such as the region condition,
     * joined into the filter parameter by Utilities.convertHashMapToStr.
     */
    private LinkedHashMap<String, String> filterQueryMap;
    private SwipeRefreshLayout swipeRefreshLayout;
    /**
     * Set while a page request is in flight so the scroll listener does not request the next page
     * twice.
     */
    private boolean isLoadingData = false;
    private BottomSheetCustomFragment bottomSheetCustomFragment;
    private AdsListAdapter adsListAdapter;
    private RecyclerView recyclerView;
    private LinearLayout noAdsLayout;
    private AdsListActivity adsListView;
    /**
     * Page number for the WebView URL; incremented once per sortList call and reset to zero with
     * the other paging state.
     */
    private int netkgPageCount;
    /**
     * Screen size in pixels, filled in onCreateView and passed with the page number to build the
     * WebView URL.
     */
    private Point pointSize;
    private WebView netkgWebView;
    /**
     * Headers sent with every WebView load; onCreate fills it with a single Cookie entry.
     */
    private Map<String, String> extraHeaders;

    public AdsListFragment() {}

    /**
     * Packs the type id, reference path, result data, filter string and sort choice into the
     * fragment arguments; a negative sortedChoiceIndex leaves that key out, so readers must treat
     * it as optional.
     */
    public static AdsListFragment newInstance(int typeId, String refPath, String data, String filterQueryStr, final int sortedChoiceIndex) {
        AdsListFragment fragment = new AdsListFragment();
        Bundle args = new Bundle();
        args.putInt("type_id", typeId);
        args.putString("refPath", refPath);
        args.putString("data", data);
        args.putString("filterQueryStr", filterQueryStr);
        if (sortedChoiceIndex >= 0) {
            args.putInt("sortedChoiceIndex", sortedChoiceIndex);
        }
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Needed for onCreateOptionsMenu to be called and the search icon to appear.
        setHasOptionsMenu(true);
        pointSize = new Point();
        netkgPageCount = 0;
        extraHeaders = new LinkedHashMap<>();
        extraHeaders.put("Cookie", "astratop=1; path=/");
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.content_ads_list, container, false);
        activity = getActivity();
        // Fills pointSize before the first sortList call, which reads it to build the WebView URL.
        activity.getWindowManager().getDefaultDisplay().getSize(pointSize);
        netkgWebView = rootView.findViewById(R.id.netkg_webview);
        // JavaScript, overview mode and wide viewport let the loaded page render scaled to the
        // WebView width.
        netkgWebView.getSettings().setJavaScriptEnabled(true);
        netkgWebView.getSettings().setLoadWithOverviewMode(true);
        netkgWebView.getSettings().setUseWideViewPort(true);
        final Intent myIntent = getActivity().getIntent();
        // The doSwitchLanguage extra makes the app reapply its language on the host activity
        // before any text is set below.
        if (myIntent.hasExtra("doSwitchLanguage")) {
            app.setLanguage(activity);
        }
        try {
            noAdsLayout = rootView.findViewById(R.id.noAds_layout);

            /* SETUP RECYCLE VIEW */
            recyclerView = rootView.findViewById(R.id.recycle_view);
            // recyclerView must be assigned before resetQueryData below, since that method scrolls
            // it to the top.
            recyclerView.setHasFixedSize(true);

            // reset filter, timestamp, offset and paging state
            resetQueryData();

            StaggeredGridLayoutManager sglManager = new StaggeredGridLayoutManager(2, StaggeredGridLayoutManager.VERTICAL);
            recyclerView.setLayoutManager(sglManager);
            SpacesItemDecoration itemDecoration = new SpacesItemDecoration(getResources().getDimensionPixelSize(R.dimen.grid_item_space));
            recyclerView.addItemDecoration(itemDecoration);
            // Replaces the map resetQueryData just created; the region or search filters are put
            // into this one below.
            filterQueryMap = new LinkedHashMap<>();
            adArray = new ArrayList<>();
            adsListAdapter = new AdsListAdapter(activity, adArray);
            adsListAdapter.setOnClick(this);
            recyclerView.setNestedScrollingEnabled(false);
            recyclerView.setItemViewCacheSize(20);
            recyclerView.setDrawingCacheEnabled(true);
            recyclerView.setDrawingCacheQuality(View.DRAWING_CACHE_QUALITY_HIGH);
            recyclerView.setAdapter(adsListAdapter);

            // Infinite scroll: the next page loads only when scrolling down, no request is pending
            // and isLastItemDisplaying reports the end. The offset moves up by curQueryLimit
            // before the request, so with a limit of 20 the third page asks for
            // offset=40&limit=20.
            recyclerView.addOnScrollListener(new RecyclerView.OnScrollListener() {
                @Override
                public void onScrolled(@NonNull RecyclerView recyclerView, int dx, int dy) {
                    if (dy > 0) {
                        if (!isLoadingData) {
                            if (isLastItemDisplaying(recyclerView)) {
                                isLoadingData = true;
                                curQueryOffset += curQueryLimit;
                                sortList("offset=" + curQueryOffset + "&limit=" + curQueryLimit);
                            }
                        }
                    }
                }
            });

            swipeRefreshLayout = rootView.findViewById(R.id.swipeContainer);
            // Pull-to-refresh clears offset, timestamp and page counter but keeps filterQueryMap,
            // so the region filter stays and the offset-zero response replaces the whole list.
            swipeRefreshLayout.setOnRefreshListener(() -> {
                curQueryOffset = 0;
                adsTimestamp = 0;
                netkgPageCount = 0;
                sortList("offset="+curQueryOffset+"&limit="+curQueryLimit);
            });


            /* GET INITIAL CONTENT */
            // BUILD REGION TREE
            regionArray = new JSONArray(app.getMapData("region").values());
            // Adds an entry labelled with the all-regions string so the user can drop the region
            // filter.
            regionArray = Utilities.addEmptyJsonObjToJsonArray(regionArray, getResources().getString(R.string.all_regions));
            // The region_id preference holds a whole region as a JSON object, not a bare id; its
            // id is looked up in regionArray and the found object is saved back, keeping the
            // preference in step with the current region data.
            JSONObject regionObjInPref = new JSONObject(app.getStringFromPref("region_id"));
            JSONObject selectedRegion = Utilities.findObjByIdFromJSON(regionArray, regionObjInPref.getInt("id"));
            app.saveStringToPref("region_id", selectedRegion.toString());
            // An id above zero adds a region filter: for id 5 the map gets key region with the
            // text "region": followed by an object holding value 5 and operator "="; any other id
            // removes the filter so all regions are listed.
            if (selectedRegion.getInt("id") > 0) {
                JSONObject conditionInfo = new JSONObject();
                conditionInfo.put("value", selectedRegion.getInt("id"));
                conditionInfo.put("operator", "=");
                filterQueryMap.put("region", "\"region\":"+conditionInfo);
            } else {
                filterQueryMap.remove("region");
            }


            /* LOAD ADS LIST */
            adsListView = (AdsListActivity) getActivity();
            // The toolbar shows the selected region's name; tapping the toolbar opens the region
            // sheet only while the arrow is visible.
            adsListView.toolbar_txt.setText(selectedRegion.getString("name"));
            adsListView.arrow_down_img.setVisibility(View.VISIBLE);

            adsListView.toolbar.setOnClickListener(v -> {
                if (adsListView.arrow_down_img.getVisibility() == View.VISIBLE) {
                    showRegionSelectionDialog();
                }
            });

            adsListView.arrow_down_img.setVisibility(View.VISIBLE);

            // A data extra carries ready search results: the title switches, filters come from
            // filterQueryStr in place of the region filter built above, and the results are shown
            // without a request. Removing the extra makes a later view creation load the default
            // list instead.
            if (myIntent.hasExtra("data")) {
                activity.setTitle(getResources().getString(R.string.search_results));
                filterQueryMap = Utilities.convertJsonStrToHashMap(myIntent.getStringExtra("filterQueryStr"));
                buildAdList(new JSONObject(myIntent.getStringExtra("data")));
                myIntent.removeExtra("data");
            } else {
                activity.setTitle(getResources().getString(R.string.ads));
                loadDefaultList();
            }
            // An app link opens the ad whose slug is the link's last path segment; the extra is
            // removed so the link opens only once.
            if (myIntent.hasExtra("appLinkData")) {
                Uri intentUri = Uri.parse(myIntent.getStringExtra("appLinkData"));
                List<String> params = intentUri.getPathSegments();
                Intent mIntent = new Intent(activity, AdDetailActivity.class);
                mIntent.putExtra("ad_slug", params.get(params.size()-1));
                startActivity(mIntent);
                myIntent.removeExtra("appLinkData");
            }
        } catch (JSONException e) {
            Log.d("MyActivity", "JSONException e = " + e);
        }

        return rootView;
    }

    /**
     * Returns paging to a first-page state with no filters and scrolls to the top; recyclerView
     * must already be set.
     */
    private void resetQueryData() {
        filterQueryMap = new LinkedHashMap<>();
        adsTimestamp = 0;
        curQueryOffset = 0;
        netkgPageCount = 0;
        recyclerView.scrollToPosition(0);
    }

    private void showCategory(JSONObject homepageItem) {
        try {
            // Id -2 opens the companies screen; any other category opens category selection with
            // the item's JSON attached, and its result returns with request code 1 to
            // onActivityResult.
            if (homepageItem.getInt("id") == -2) {
                Intent mIntent = new Intent(activity, CompaniesActivity.class);
                mIntent.putExtra("isBack", true);
                startActivity(mIntent);
                Bundle paramsEvent = new Bundle();
                paramsEvent.putString("content_type", "ads_listing");
            } else {
                Intent mIntent = new Intent(activity, CategorySelectActivity.class);
                ItemObj itemObj = new ItemObj("", homepageItem.getString("name"), 17, "cat_" + homepageItem.getInt("id"), false, false, -1);
                itemObj.dataStr = homepageItem.toString();
                itemObj.isShowArrowIcon = true;
                mIntent.putExtra("itemObj", itemObj);
                mIntent.putExtra("isAdsListing", true);
                startActivityForResult(mIntent, 1);
            }
        } catch (JSONException e) {}
    }

    /**
     * Each call builds its own loader, and position is captured so the loaded ad goes to the slot
     * added for that page. A failed load is ignored and the placeholder stays in the list.
     */
    private void loadYandexAd(String blockId, int position) {
        final NativeAdLoader nativeAdLoader = new NativeAdLoader(activity);
        nativeAdLoader.setNativeAdLoadListener(new NativeAdLoadListener() {
            @Override
            public void onAdLoaded(@NonNull NativeAd nativeAd) {
                insertYandexAds(nativeAd, position);
            }
            @Override
            public void onAdFailedToLoad(@NonNull AdRequestError adRequestError) {}
        });
        nativeAdLoader.loadAd(new NativeAdRequestConfiguration.Builder(blockId).build());
    }

    /**
     * Swaps a loaded native ad into its placeholder row and redraws just that row; an empty list
     * ignores the ad.
     */
    private void insertYandexAds(final NativeAd nativeAd, int index) {
        int itemCount = adArray.size();
        if (itemCount < 1) {
            return;
        }
        // The index is the one where buildAdList appended that page's slot when the ad was
        // requested, so prevSize 21 arrives as 30.
        // The element is replaced only while the index is still inside the list and holds the
        // slot; an ad arriving after a shrink or after duplicates shifted the rows is dropped.
        if (adArray.size() > index && adArray.get(index) instanceof YandexAdSlot) {
            adArray.set(index, nativeAd);
            adsListAdapter.notifyItemChanged(index);
        }
    }

    /**
     * Requests the page at the current offset with the current filters.
     */
    private void loadDefaultList() {
        sortList("offset=" + curQueryOffset + "&limit=" + curQueryLimit);
    }

    /**
     * Marks a request as pending and builds the URL from the filters and the paging string, so
     * offset 20 with limit 20 yields /ads?filter=...&offset=20&limit=20, plus &timestamp= once a
     * response has set adsTimestamp.
     */
    private void sortList(String advanceFilter) {
        isLoadingData = true;
        String url = "/ads?filter=" + Utilities.convertHashMapToStr(filterQueryMap) + "&" + advanceFilter;
        if (adsTimestamp > 0) {
            url += "&timestamp=" + adsTimestamp;
        }
        // The page counter rises on every request, including reloads of the same page, and the
        // WebView load runs alongside the API call without waiting for it.
        netkgPageCount++;
        netkgWebView.loadUrl(Utilities.getNetKgUrl("page=" + netkgPageCount, pointSize.x, pointSize.y), extraHeaders);
        ApiRestClient.get(url, null, new JsonHttpResponseHandler() {
            @Override
            public void onSuccess(int statusCode, Header[] headers, final JSONObject response) {
                try {
                    if (response != null && response.has("outcome")) {
                        if (response.getString("outcome").equals("success")) {
                            JSONObject info = response.getJSONObject("data");
                            // A count of zero swaps the list for the empty-state layout; otherwise
                            // the list is shown again, the timestamp, sent as a string, is parsed,
                            // and the page is merged.
                            if (info.getInt("count") == 0) {
                                swipeRefreshLayout.setVisibility(View.GONE);
                                noAdsLayout.setVisibility(View.VISIBLE);
                            } else {
                                swipeRefreshLayout.setVisibility(View.VISIBLE);
                                noAdsLayout.setVisibility(View.GONE);
                                if (info.has("timestamp")) {
                                    adsTimestamp = Integer.parseInt(info.getString("timestamp"));
                                }
                                buildAdList(info);
                            }
                        }
                    }
                    // The pending flag and spinner are cleared on every path through this handler,
                    // including a non-success outcome or bad JSON, so scrolling can trigger
                    // another request.
                    isLoadingData = false;
                    swipeRefreshLayout.setRefreshing(false);
                } catch (JSONException e) {
                    isLoadingData = false;
                    swipeRefreshLayout.setRefreshing(false);
                }

            }

            @Override
            public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONObject errorResponse) {
                // On 401 the app logs out and the default list is requested again, posted so it
                // runs after this callback returns.
                if (statusCode == 401) {
                    app.logout();
                    swipeRefreshLayout.post(() -> loadDefaultList());
                } else {
                    Utilities.showDialog(activity, getResources().getString(R.string.no_connection));
                    // The scroll listener advanced the offset before requesting, so it steps back
                    // one page here; with limit 20 a failed offset 40 returns to 20 and the next
                    // scroll asks for 40 again.
                    if (curQueryOffset > 0) {
                        curQueryOffset -= curQueryLimit;
                    }
                    swipeRefreshLayout.setRefreshing(false);
                    isLoadingData = false;
                }
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, String res, Throwable t) {
                // Same dialog and offset rollback for failures whose body is not JSON.
                Utilities.showDialog(activity, getResources().getString(R.string.no_connection));
                if (curQueryOffset > 0) {
                    curQueryOffset -= curQueryLimit;
                }
                isLoadingData = false;
                swipeRefreshLayout.setRefreshing(false);
            }

            // Response bodies that are JSON arrays are ignored.
            @Override
            public void onSuccess(int statusCode, Header[] headers, JSONArray response) {}
        });
    }

    /**
     * Merges one page into adArray. Offset zero clears the list first; later pages append after
     * prevSize. Each new ad built by AdModel first removes any row holding the same ad_id, so an
     * ad_id shows at its newest position.
     */
    public void buildAdList(JSONObject _response) {
        try {
            JSONArray list = new JSONArray(_response.getString("list"));
            AdModel adModel = new AdModel(activity, this.app);
            int prevSize = 0;
            if (curQueryOffset == 0) {
                adArray.clear();
            } else {
                prevSize = adArray.size();
            }
            int currentSize = adArray.size();
            for (int i = 0; i < list.length(); i++) {
                JSONObject jsonObject = adModel.build((JSONObject) list.get(i));
                // Slot and NativeAd rows are skipped since only ad rows are JSONObjects;
                // currentSize drops with each removal so it keeps matching adArray.size().
                for (int j = 0; j < adArray.size(); j++) {
                    if (!(adArray.get(j) instanceof NativeAd || adArray.get(j) instanceof YandexAdSlot || adArray.get(j) instanceof TopCategorySlot)) {
                        JSONObject adObj = (JSONObject) adArray.get(j);
                        if (adObj.has("ad_id") && jsonObject.getString("ad_id").equals(adObj.getString("ad_id"))) {
                            adArray.remove(j);
                            currentSize--;
                        }
                    }
                }
                // The category slot goes at index 0, before the first ad of the first page only.
                if (curQueryOffset == 0 && i == 0) {
                    TopCategorySlot topCategorySlot = new TopCategorySlot(Category.getAllCategories(app, activity), activity);
                    adArray.add(topCategorySlot);
                    currentSize++;
                }
                // The ad placeholder goes before the tenth ad of the page, so a page with fewer
                // than ten ads gets none.
                if (i == 9) {
                    YandexAdSlot yandexAdSlot = new YandexAdSlot();
                    adArray.add(yandexAdSlot);
                    currentSize++;
                }
                adArray.add(jsonObject);
                currentSize++;
            }
            adsListAdapter.setData(adArray);
            // Discards pooled row views so rows are bound afresh for the new contents.
            recyclerView.getRecycledViewPool().clear();
            if (curQueryOffset == 0) {
                // The first page passes 10, the slot's index after the category slot at index 0
                // and nine ads; later pages pass the page start plus 9.
                loadYandexAd("YANDEX_AD_UNIT_ID", 10);
                adsListAdapter.notifyDataSetChanged();
            } else {
                // If the page had fewer than ten ads no slot sits at that index, and
                // insertYandexAds drops the loaded ad. For prevSize 21 and twenty new ads with no
                // duplicates, 21 rows are announced starting at index 21.
                loadYandexAd("YANDEX_AD_UNIT_ID", prevSize + 9);
                adsListAdapter.notifyItemRangeInserted(prevSize, currentSize - prevSize);
            }
        } catch (JSONException ignored) {}
    }

    @Override
    public void onItemClick(int p, JSONObject item) {
        // Rows marked row_type_homepage lead to category screens; other rows open the ad detail
        // with their JSON, and the position is kept for the favourite update in onActivityResult.
        if (item.has("row_type_homepage")) {
            showCategory(item);
        } else {
            Intent mIntent = new Intent(activity, AdDetailActivity.class);
            mIntent.putExtra("data", item.toString());
            startActivityForResult(mIntent, 1);
            curPosition = p;
        }
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        // Clears the menu first so the inflated search menu, whose item gets a white 20dp search
        // icon, replaces whatever was there.
        menu.clear();
        activity.getMenuInflater().inflate(R.menu.menu_search, menu);
        MenuItem item = menu.findItem(R.id.menu_item);
        Drawable icon_search = new IconicsDrawable(activity).icon(GoogleMaterial.Icon.gmd_search).color(Color.WHITE).sizeDp(20);
        item.setIcon(icon_search);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == R.id.menu_item) {
            Intent intent = new Intent(activity, SearchAdsActivity.class);
            startActivity(intent);
        }
        // Returning false leaves the event unconsumed, so other handlers still receive it after
        // the search screen is started.
        return false;
    }

    private void doAutoPush(int commentId, int adId) {
        Intent intent = new Intent(activity, AdDetailActivity.class);
        intent.putExtra("isAutoPush", true);
        intent.putExtra("comment_id", commentId);
        intent.putExtra("parentClassName", getClass().getSimpleName());
        // Nothing starts unless the ad id is positive; the detail screen then gets the comment id,
        // the auto-push flag and this class's simple name.
        if (adId > 0) {
            intent.putExtra("ad_id", adId);
            startActivityForResult(intent, 1);
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent intent) {
        super.onActivityResult(requestCode, resultCode, intent);
        // -1 is Activity.RESULT_OK. doRefresh re-requests the current offset: at zero the list is
        // rebuilt, otherwise the page is merged and its ads replace their older copies.
        // is_favorite writes the new flag into the ad JSON at curPosition under the key
        // is_favourite.
        if (resultCode == -1) {
            if (intent != null && intent.hasExtra("doRefresh")) {
                sortList("offset="+curQueryOffset+"&limit="+curQueryLimit);
            } else if (intent != null && intent.hasExtra("is_favorite")) {
                try {
                    int isFavorite = intent.getIntExtra("is_favorite", 0);
                    JSONObject adObj = (JSONObject) adArray.get(curPosition);
                    adObj.put("is_favourite", isFavorite);
                    adArray.set(curPosition, adObj);
                } catch (JSONException ignored) {}
            }
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        final Intent myIntent = getActivity().getIntent();
        // Push data wins over doLoadData; each extra is removed once handled so it acts on one
        // resume only, and a doLoadData extra left beside push data is handled on a later resume.
        if (myIntent.hasExtra("pushData")) {
            handlePush(myIntent.getBundleExtra("pushData"));
            myIntent.removeExtra("pushData");
        } else if (myIntent.hasExtra("doLoadData")) {
            resetQueryData();
            myIntent.removeExtra("doLoadData");
            loadDefaultList();
        }
    }

    private void handlePush(Bundle pushData) {
        if (pushData != null) {
            // Switches on the push type; each type other than message and comment first marks the
            // notification read through ApiRestClient. Types not listed do nothing.
            switch (pushData.getString("type")) {
                case "message":
                    Intent messageIntent = new Intent(activity, ChatActivity.class);
                    messageIntent.putExtra("userHash", pushData.get("userHash").toString());
                    startActivity(messageIntent);
                    break;
                case "comment":
                    // A comment push acts only when both the comment id and ad id are present.
                    if (pushData.containsKey("comment_id") && pushData.containsKey("ad_id")) {
                        doAutoPush(Integer.valueOf(pushData.get("comment_id").toString()), Integer.parseInt(pushData.get("ad_id").toString()));
                    }
                    break;
                case "archive_reminder":
                case "ad_block":
                    ApiRestClient.doReadByOwner("/notification/"+Integer.parseInt(pushData.get("notification_id").toString())+"/read", app);
                    Intent intent = new Intent(activity, AdDetailActivity.class);
                    intent.putExtra("ad_id", Integer.parseInt(pushData.get("ad_id").toString()));
                    startActivity(intent);
                    break;
                case "product_expired":
                    ApiRestClient.doReadByOwner("/notification/"+Integer.parseInt(pushData.get("notification_id").toString())+"/read", app);
                    Intent mIntent = new Intent(activity, AdDetailActivity.class);
                    mIntent.putExtra("ad_id", Integer.parseInt(pushData.get("ad_id").toString()));
                    mIntent.putExtra("product_id", Integer.parseInt(pushData.get("product_id").toString()));
                    startActivity(mIntent);
                    break;
                case "update":
                    ApiRestClient.doReadByOwner("/notification/"+Integer.parseInt(pushData.get("notification_id").toString())+"/read", app);
                    Utilities.openPlayGoogle(activity);
                    break;
                case "marketing":
                    ApiRestClient.doReadByOwner("/notification/"+Integer.parseInt(pushData.get("notification_id").toString())+"/read", app);
                    // A marketing link opens through ACTION_VIEW only when present and non-empty.
                    if (pushData.containsKey("link") && !pushData.getString("link").isEmpty()) {
                        startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(pushData.getString("link"))));
                    }
                    break;
            }
        }
    }

    /**
     * Public so the host can jump the grid back to the first row.
     */
    public void scrollToTop() {
        recyclerView.scrollToPosition(0);
    }

    @Override
    public void bottomSheetItemClicked(final ItemObj itemObj, final int index, final JSONObject item) {
        // Picking a region closes the sheet, resets paging and either clears the filter for id 0
        // or sets the region condition, then requests page one, which replaces the list.
        bottomSheetCustomFragment.dismiss();
        try {
            curQueryOffset = 0;
            adsTimestamp = 0;
            netkgPageCount = 0;
            int choiceOption = Integer.valueOf(item.getString("id"));
            adsListView.toolbar_txt.setText(item.getString("name"));
            adsListView.arrow_down_img.setVisibility(View.VISIBLE);
            if (choiceOption == 0) {
                filterQueryMap.remove("region");
            } else {
                JSONObject conditionInfo = new JSONObject();
                conditionInfo.put("value", choiceOption);
                conditionInfo.put("operator", "=");
                filterQueryMap.put("region","\"region\":"+conditionInfo);
            }
            JSONObject dataObj;
            // The saved copy drops the towns array so the preference holds only the region itself,
            // and copying leaves the passed item unchanged.
            dataObj = new JSONObject(item.toString());
            dataObj.remove("towns");
            app.saveStringToPref("region_id", dataObj.toString());
            sortList("offset="+curQueryOffset+"&limit="+curQueryLimit);
        } catch (JSONException ignored) {}
    }

    private void showRegionSelectionDialog() {
        try {
            // Returns while a sheet is already showing so repeated toolbar taps do not stack
            // sheets.
            if (bottomSheetCustomFragment != null && bottomSheetCustomFragment.isVisible()) {
                return;
            }
            JSONObject userRegionData = new JSONObject(app.getStringFromPref("region_id"));
            // The saved region's id gives the row to mark as selected in the sheet.
            int selectedIndex = Utilities.getPositionIndex(regionArray, userRegionData.getString("id"));
            ItemObj itemObj = new ItemObj(getResources().getString(R.string.region), "", 0, "region", false, false, selectedIndex);
            itemObj.dataStr = regionArray.toString();
            bottomSheetCustomFragment = new BottomSheetCustomFragment(itemObj, regionArray, getActivity());
            bottomSheetCustomFragment.setCallback(this);
            bottomSheetCustomFragment.show(getActivity().getSupportFragmentManager(), bottomSheetCustomFragment.getTag());
        } catch (JSONException ignored) {}
    }
}
