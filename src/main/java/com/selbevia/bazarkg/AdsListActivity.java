/*
 * Shows classified ads from a REST endpoint in a two-column staggered grid, with a horizontal
 * strip of category buttons above it, pull-to-refresh and load-more on scroll. onCreate either
 * renders a search response passed in the intent or calls loadDefaultList, which goes through
 * sortList; a successful response reaches buildAdList, which merges the page into adArray,
 * reserves a Yandex slot and calls loadYandexAd, whose callback hands the loaded ad to
 * insertYandexAds. curQueryOffset, isLoadingData, adsTimestamp and netkgPageCount are shared by
 * the scroll, refresh and response paths, and an offset of 0 means the list is replaced rather
 * than appended. onResume acts on push data or a reload request carried in the intent, and
 * onNewIntent swaps in the new intent so those extras are seen.
 */
package com.selbevia.bazarkg;

import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.Point;
import android.net.Uri;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.webkit.WebView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.core.view.LayoutInflaterCompat;
import androidx.recyclerview.widget.RecyclerView;
import androidx.recyclerview.widget.StaggeredGridLayoutManager;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.selbevia.bazarkg.common.ApiRestClient;
import com.selbevia.bazarkg.common.SharedData;
import com.selbevia.bazarkg.common.Utilities;
import com.selbevia.bazarkg.libs.SpacesItemDecoration;
import com.selbevia.bazarkg.models.AdModel;
import com.selbevia.bazarkg.models.Category;
import com.selbevia.bazarkg.models.ItemObj;
import com.selbevia.bazarkg.models.YandexAdSlot;
import com.github.javiersantos.appupdater.AppUpdater;
import com.github.javiersantos.appupdater.enums.UpdateFrom;
import com.koushikdutta.ion.Ion;
import com.koushikdutta.ion.builder.Builders;
import com.loopj.android.http.JsonHttpResponseHandler;
import com.mikepenz.google_material_typeface_library.GoogleMaterial;
import com.mikepenz.iconics.IconicsDrawable;
import com.mikepenz.iconics.context.IconicsLayoutInflater;
import com.yandex.mobile.ads.AdRequest;
import com.yandex.mobile.ads.AdRequestError;
import com.yandex.mobile.ads.nativeads.NativeAdLoader;
import com.yandex.mobile.ads.nativeads.NativeAdLoaderConfiguration;
import com.yandex.mobile.ads.nativeads.NativeAppInstallAd;
import com.yandex.mobile.ads.nativeads.NativeContentAd;
import com.yandex.mobile.ads.nativeads.NativeGenericAd;
import com.yandex.mobile.ads.nativeads.NativeImageAd;
import com.yariksoffice.lingver.Lingver;

import cz.msebera.android.httpclient.Header;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class AdsListActivity extends BaseActivity implements AdsListAdapter.OnItemClicked {

    private RecyclerView recyclerView;
    private StaggeredGridLayoutManager staggeredGridLayoutManager;
    private AdsListAdapter adsListAdapter;

    private SwipeRefreshLayout swipeRefreshLayout;

    private LinearLayout noAdsLayout;

    /**
     * adsTimestamp is 0 until a response supplies one and is then sent with later requests;
     * curQueryOffset is the offset of the last requested page; curQueryLimit is fixed at 20 in
     * onCreate; netkgPageCount rises by one per list request and numbers the web view page.
     */
    private int adsTimestamp, curQueryOffset, curQueryLimit, netkgPageCount;
    /**
     * Appended to the request URL without an added separator; resetQueryData empties it and search
     * results set it from the intent.
     */
    private String filterQueryStr;

    /**
     * Display size in pixels, read once in onCreate and passed to the web view URL on every
     * request.
     */
    private Point pointSize;

    /**
     * Loads a page with extraHeaders alongside every list request in sortList.
     */
    private WebView netkgWebView;
    /**
     * Holds one Cookie header that is sent with each web view load.
     */
    private Map<String, String> extraHeaders;

    private LinearLayout topnav_category_layout;
    /**
     * True from the start of a request until its response or failure; the scroll listener starts
     * no new page while it is set.
     */
    private boolean isLoadingData=false;
    /**
     * Set only by the scroll listener; sortList copies and clears it so its failure handlers know
     * whether to roll back the offset.
     */
    private boolean isNextPageRequest;

    /**
     * Adapter position of the last clicked item, used when a favourite result comes back.
     */
    private int curPosition;

    // Listing items: ad JSON objects, Yandex ad slots and loaded Yandex ads
    private List<Object> adArray;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // The Iconics factory goes in before super.onCreate because a LayoutInflater accepts a
        // factory only once; passing getDelegate() keeps AppCompat's view inflation working under
        // it.
        LayoutInflaterCompat.setFactory(getLayoutInflater(), new IconicsLayoutInflater(getDelegate()));
        super.onCreate(savedInstanceState);
        setContentView(R.layout.content_ads_list);

        pointSize = new Point();
        getWindowManager().getDefaultDisplay().getSize(pointSize);

        netkgWebView = findViewById(R.id.netkg_webview);
        extraHeaders = new LinkedHashMap<>();
        // A LinkedHashMap keeps header order; this map is reused for every web view load.
        extraHeaders.put("Cookie", "astratop=1; path=/");

        netkgWebView.getSettings().setJavaScriptEnabled(true);
        netkgWebView.getSettings().setLoadWithOverviewMode(true);
        netkgWebView.getSettings().setUseWideViewPort(true);

        netkgPageCount = 0;

        if (getIntent().hasExtra("doSwitchLanguage"))
            switchLanguage();

        new AppUpdater(this)
                .setUpdateFrom(UpdateFrom.GOOGLE_PLAY)
                .setIcon(R.drawable.ic_camera) // Notification icon
                .setButtonDoNotShowAgain(getResources().getString(R.string.button_do_not_show_again)) //Text for button Do not show again,
                .setButtonDismiss("") //don't allow to dismiss
                .setButtonUpdate(getResources().getString(R.string.button_update)) //button to Update
                .setContentOnUpdateAvailable(getResources().getString(R.string.content_on_update_available)) //content reporting we have update
                .start();

        try {
            topnav_category_layout = (LinearLayout) findViewById(R.id.topnav_category_layout);

            JSONArray jsonCategoryArray = Category.getAllCategories(app, this);

            LinearLayout.LayoutParams linearParams2 = new LinearLayout.LayoutParams(
                    LinearLayout.LayoutParams.WRAP_CONTENT,
                    LinearLayout.LayoutParams.WRAP_CONTENT);
            // Every category button except the last gets a 10 dp left margin; the last one gets 10
            // dp on both sides so the strip ends with the same gap it starts with.
            linearParams2.setMargins(Utilities.dpToPx(this, 10), 0, 0, 0);

            for (int i = 0; i < jsonCategoryArray.length(); i++) {
                View rowView = getLayoutInflater().inflate(R.layout.row_type_navcategory_btn, null);
                ImageView img = rowView.findViewById(R.id.img_ico);
                TextView titleTxt = rowView.findViewById(R.id.title_txt);
                // The category id forms the icon URL; Ion shows the no_image drawable while
                // loading and if the load fails.
                JSONObject jsonObj = jsonCategoryArray.getJSONObject(i);

                ((Builders.IV.F) ((Builders.IV.F) Ion.with(img).placeholder(R.drawable.no_image))
                        .error(R.drawable.no_image))
                        .load("https://cdn.marketplace.example/icons/cat-"+jsonObj.getInt("id")+"@3x.png");
                titleTxt.setText(jsonObj.getString("name"));

                if (i == jsonCategoryArray.length() - 1) {
                    LinearLayout.LayoutParams linearParams3 = new LinearLayout.LayoutParams(
                            LinearLayout.LayoutParams.WRAP_CONTENT,
                            LinearLayout.LayoutParams.WRAP_CONTENT);
                    linearParams3.setMargins(Utilities.dpToPx(this, 10), 0, Utilities.dpToPx(this, 10), 0);
                    rowView.setLayoutParams(linearParams3);
                } else {
                    rowView.setLayoutParams(linearParams2);
                }

                // The category JSON rides on the view as its tag; the click handler re-parses its
                // string form, so showCategory gets its own object, and a parse error leaves the
                // click doing nothing.
                rowView.setTag(jsonObj);
                rowView.setOnClickListener(new View.OnClickListener() {

                    @Override
                    public void onClick(View v) {
                        try {
                            JSONObject selectCatObj = new JSONObject(v.getTag().toString());
                            showCategory(selectCatObj);
                        } catch (JSONException e) {
                        }
                    }
                });

                // Buttons are appended in the order the category array gives them.
                topnav_category_layout.addView(rowView);
            }
        } catch (JSONException e) {
        }

        app = ((SharedData) this.getApplication());

        drawer.setSelection(adsItem , false);
        noAdsLayout = (LinearLayout) findViewById(R.id.noAds_layout);

        recyclerView = (RecyclerView) findViewById(R.id.recycle_view);
        recyclerView.setHasFixedSize(true);

        // The limit must be set before any offset is computed from it, and recyclerView must
        // already be found because resetQueryData scrolls it.
        curQueryLimit = 20;
        resetQueryData();

        // Two vertical spans, so findLastVisibleItemPositions later reports two positions.
        staggeredGridLayoutManager = new StaggeredGridLayoutManager(2, StaggeredGridLayoutManager.VERTICAL);

        recyclerView.setLayoutManager(staggeredGridLayoutManager);

        int spacing = getResources().getDimensionPixelSize(R.dimen.grid_item_space);
        recyclerView.addItemDecoration(new SpacesItemDecoration(spacing));

        // The same list instance is handed to the adapter; buildAdList and insertYandexAds change
        // it in place and then notify the adapter.
        adArray = new ArrayList<>();
        adsListAdapter = new AdsListAdapter(this, adArray);
        adsListAdapter.setOnClick(this);

        recyclerView.setNestedScrollingEnabled(false);
        recyclerView.setItemViewCacheSize(20);
        recyclerView.setDrawingCacheEnabled(true);
        recyclerView.setDrawingCacheQuality(View.DRAWING_CACHE_QUALITY_HIGH);

        recyclerView.setAdapter(adsListAdapter);

        recyclerView.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
                // Load the next page when scrolling down reaches the last item
                if (dy > 0 && !isLoadingData) {
                    if (isLastItemDisplaying(recyclerView)) {
                        isLoadingData = true;
                        // The offset moves ahead before the request, e.g. 0 to 20 for the second
                        // page; if that request fails, sortList's failure handler moves it back.
                        curQueryOffset = curQueryOffset + curQueryLimit;
                        isNextPageRequest = true;
                        sortList("offset=" + curQueryOffset + "&limit=" + curQueryLimit);
                    }
                }
            }
        });

        swipeRefreshLayout = (SwipeRefreshLayout) findViewById(R.id.swipeContainer);

        // Refresh zeroes the offset so buildAdList clears the list, drops the timestamp so it
        // isn't sent, and restarts the web view page count, but it keeps filterQueryStr, so
        // refreshed search results keep their filter.
        swipeRefreshLayout.setOnRefreshListener(() -> {
            curQueryOffset = 0;
            adsTimestamp = 0;
            netkgPageCount = 0;

            sortList("offset=" + curQueryOffset + "&limit=" + curQueryLimit);
        });

        Intent intent = getIntent();
        // A search screen can pass a ready response in "data"; it is rendered without a request,
        // with curQueryOffset still 0, so it replaces the list. filterQueryStr is read after
        // resetQueryData has emptied it, so later pages carry the filter.
        if (intent.hasExtra("data")) {
            try {
                setTitle(getResources().getString(R.string.search_results));

                filterQueryStr = intent.getStringExtra("filterQueryStr");
                JSONObject jsonObject = new JSONObject(intent.getStringExtra("data"));
                buildAdList(jsonObject);

                intent.removeExtra("data");
            } catch (JSONException e) {
            }
        } else {
            // Without a passed response, the first page is fetched with offset 0 and limit 20.
            setTitle(getResources().getString(R.string.ads));

            loadDefaultList();
        }
    }

    /**
     * Opens category selection for the tapped category with request code 1; its result arrives in
     * onActivityResult. The item id is the category id prefixed with "cat_", and the full category
     * JSON travels in dataStr.
     */
    private void showCategory(JSONObject selectCatObj) {
        try {
            Intent subCategorySelectIntent = new Intent(this, CategorySelectActivity.class);
            ItemObj item = new ItemObj("",  selectCatObj.getString("name"), 17, "cat_"+selectCatObj.getInt("id"), false, false, -1);
            item.dataStr = selectCatObj.toString();
            item.isShowArrowIcon = true;
            subCategorySelectIntent.putExtra("itemObj", item);
            subCategorySelectIntent.putExtra("isAdsListing", true);

            startActivityForResult(subCategorySelectIntent, 1);
        } catch (JSONException ex) {
        }
    }

    /**
     * The stored code "kg" becomes "ky", the code the locale uses; the locale and the app's sort
     * map data change only when the current locale language differs from it.
     */
    private void switchLanguage() {
        String langCode = SharedData.language;
        if (langCode.equals("kg"))
            langCode = "ky";
        if (!Lingver.getInstance().getLocale().getLanguage().equals(langCode)) {
            Lingver.getInstance().setLocale(AdsListActivity.this, langCode);

            app.setSortMapData();
        }
    }

    /**
     * Clears filter, timestamp, offset and web view page count and scrolls to the top; adArray
     * itself stays until buildAdList sees the zero offset.
     */
    private void resetQueryData() {
        filterQueryStr = "";

        adsTimestamp = 0;
        curQueryOffset = 0;
        netkgPageCount = 0;
        recyclerView.scrollToPosition(0);
    }

    /**
     * True only when the highest last-visible position across both spans is the adapter's last
     * index; an empty adapter gives false. Example: 20 items and spans reporting [18, 19] give 19,
     * which equals 20 - 1, so true.
     */
    private boolean isLastItemDisplaying(RecyclerView recyclerView) {
        boolean isLastItemVisible=false;
        if (recyclerView.getAdapter().getItemCount() != 0) {
            StaggeredGridLayoutManager layoutManager=(StaggeredGridLayoutManager) recyclerView.getLayoutManager();
            int lastVisibleItemPosition = getLastVisibleItem(layoutManager.findLastVisibleItemPositions(null));

            if (lastVisibleItemPosition != RecyclerView.NO_POSITION && lastVisibleItemPosition == recyclerView.getAdapter().getItemCount() - 1) {
                isLastItemVisible= true;
            }
        }
        return isLastItemVisible;
    }

    /**
     * Returns the largest entry, so a span reporting NO_POSITION (-1) is outweighed by the other
     * span; an empty array gives 0.
     */
    private int getLastVisibleItem(int[] lastVisibleItemPositions) {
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

    /**
     * Replaced on every loadYandexAd call, so only the latest loader is held.
     */
    private NativeAdLoader mNativeAdLoader;

    /**
     * Each of the three ad kinds goes to insertYandexAds with the same position; a failed load
     * does nothing, so the reserved slot stays in the list.
     */
    private void loadYandexAd(final String blockId, final int position) {
        final NativeAdLoaderConfiguration mImageAdLoaderConfiguration =
                new NativeAdLoaderConfiguration.Builder(blockId, true)
                        .setImageSizes("medium")
                        .build();
        mNativeAdLoader = new NativeAdLoader(this, mImageAdLoaderConfiguration);
        final NativeAdLoader.OnImageAdLoadListener adListener = new NativeAdLoader.OnImageAdLoadListener() {

            @Override
            public void onAdFailedToLoad(final AdRequestError adRequestError) {
            }

            @Override
            public void onAppInstallAdLoaded(final NativeAppInstallAd ad) {
                insertYandexAds(ad, position);
            }

            @Override
            public void onContentAdLoaded(final NativeContentAd ad) {
                insertYandexAds(ad, position);
            }

            @Override
            public void onImageAdLoaded(final NativeImageAd ad) {
                insertYandexAds(ad, position);
            }
        };

        mNativeAdLoader.setNativeAdLoadListener(adListener);
        mNativeAdLoader.loadAd(AdRequest.builder().build());
    }

    /**
     * On later pages the loader is given tmpStartSize, and the slot sits nine items after it.
     * Example: a page appended after 20 items puts its slot at 29. On the first page the slot is
     * at 9. curQueryOffset is read when the ad arrives, not when it was requested. Nothing happens
     * on an empty list, when the index is past the end or when no reserved slot is there. Only a
     * reserved slot at that index is replaced.
     */
    private void insertYandexAds(NativeGenericAd ad, int position) {
        if (adArray.size() < 1) {
            return;
        }
        if (curQueryOffset > 0) {
            position = position+9;
            if (adArray.size() > position && adArray.get(position) instanceof YandexAdSlot) {
                adArray.set(position, ad);
                // Only the changed cell is rebound.
                adsListAdapter.notifyItemChanged(position);
            }
        } else {
            if (adArray.size() > position && adArray.get(position) instanceof YandexAdSlot) {
                adArray.set(position, ad);
                adsListAdapter.notifyItemChanged(position);
            }
        }
    }

    /**
     * Uses whatever offset is current, so it fetches the first page only after something has
     * zeroed curQueryOffset.
     */
    private void loadDefaultList() {
        sortList("offset=" + curQueryOffset + "&limit=" + curQueryLimit);
    }

    /**
     * Every request sets the loading flag and bumps netkgPageCount, so the web view page number
     * goes 1, 2, 3 with each list request. filterQueryStr is appended as is, so it must be empty
     * or start with "&". Example: "/ads?offset=20&limit=20" + filterQueryStr + "&timestamp=…".
     */
    private void sortList(String finalStr) {
        isLoadingData=true;
        // The flag is copied into a final local before the asynchronous callbacks run and cleared
        // at once, so a refresh or reload after this is not taken for a page request.
        final boolean nextPage = isNextPageRequest;
        isNextPageRequest = false;

        String sortUrl = "/ads?" + finalStr + filterQueryStr;
        // The timestamp is sent only once a response has supplied one; refresh and resetQueryData
        // set it back to 0.
        if (adsTimestamp > 0)
            sortUrl += "&timestamp="+adsTimestamp;

        netkgPageCount++;

        // The web view loads its page together with each list request, using the screen size read
        // in onCreate.
        netkgWebView.loadUrl(Utilities.getNetKgUrl("page="+netkgPageCount, pointSize.x, pointSize.y), extraHeaders);

        ApiRestClient.get(sortUrl, null, new JsonHttpResponseHandler() {
            @Override
            public void onSuccess(int statusCode, Header[] headers, JSONObject jsonObject) {
                try {
                    if (jsonObject != null) {
                        // The loading flag and the spinner are cleared after any outcome.
                        if (jsonObject.has("outcome") && jsonObject.getString("outcome").toString().equals("success")) {
                            JSONObject jsonObj = jsonObject.getJSONObject("data");
                            // A count of 0 swaps the refresh container, which holds the grid, for
                            // the no-ads layout; a non-zero count restores it before the page is
                            // built.
                            if (jsonObj.getInt("count") == 0) {
                                swipeRefreshLayout.setVisibility(View.GONE);
                                noAdsLayout.setVisibility(View.VISIBLE);
                            } else {
                                swipeRefreshLayout.setVisibility(View.VISIBLE);
                                noAdsLayout.setVisibility(View.GONE);
                                if (jsonObj.has("timestamp"))
                                    adsTimestamp = Integer.parseInt(jsonObj.getString("timestamp"));

                                buildAdList(jsonObj);
                            }
                        }
                    }
                    isLoadingData=false;
                    swipeRefreshLayout.setRefreshing(false);
                } catch (JSONException e) {
                    isLoadingData=false;
                    swipeRefreshLayout.setRefreshing(false);
                }
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONObject jsonObject) {
                // Undoes the scroll listener's step, e.g. a failed page at 40 puts the offset back
                // to 20, so the next scroll asks for 40 again; Math.max keeps it from going below
                // 0. The string-body overload below does the same.
                if (nextPage) curQueryOffset = Math.max(0, curQueryOffset - curQueryLimit);
                Utilities.showDialog(AdsListActivity.this, getResources().getString(R.string.no_connection));

                isLoadingData=false;
                swipeRefreshLayout.setRefreshing(false);
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, String message,
                                  Throwable error) {
                if (nextPage) curQueryOffset = Math.max(0, curQueryOffset - curQueryLimit);
                Utilities.showDialog(AdsListActivity.this, getResources().getString(R.string.no_connection));

                isLoadingData=false;
                swipeRefreshLayout.setRefreshing(false);
            }

            @Override
            public void onSuccess(int statusCode, Header[] headers, JSONArray jsonArray) {}
        });
    }

    /**
     * Parses the "list" string into an array and runs each element through AdModel.build; an
     * offset of 0 replaces the whole list, any other offset appends to it.
     */
    public void buildAdList(JSONObject jsonObj) {
        try {
            JSONArray jsonArray = new JSONArray(jsonObj.getString("list"));
            AdModel ad = new AdModel(this, app);
            if (curQueryOffset == 0) {
                adArray.clear();
            }

            // tmpStartSize is where this page's new entries begin, used for the range notification
            // and the ad position.
            int tmpStartSize = adArray.size();
            int totalSize = adArray.size();

            for (int i = 0; i < jsonArray.length(); i++) {
                JSONObject jsonObject = ad.build((JSONObject) jsonArray.get(i));
                // Drop earlier copies of the same ad
                for (int j = 0; j < adArray.size(); j++) {
                    // Only plain ad objects carry ad_id, so slots and loaded Yandex ads are
                    // skipped before the cast.
                    if (adArray.get(j) instanceof NativeGenericAd || adArray.get(j) instanceof YandexAdSlot) continue;

                    JSONObject jsonTmp = (JSONObject) adArray.get(j);
                    // has("ad_id") is checked only on the existing item; a new item without ad_id
                    // throws, and the catch below shows whatever was appended so far.
                    if (jsonTmp.has("ad_id") && jsonObject.getString("ad_id").equals(jsonTmp.getString("ad_id"))) {
                        adArray.remove(j);
                        totalSize--;
                    }
                }
                // Reserve a slot for a Yandex ad before the tenth item of the page
                if (i == 9) {
                    YandexAdSlot yaAd = new YandexAdSlot();
                    adArray.add(yaAd);
                    totalSize++;
                }
                adArray.add(jsonObject);
            }

            adsListAdapter.setData(adArray);
            recyclerView.getRecycledViewPool().clear();

            // On the first page the slot is at 9 and the whole grid is redrawn. On a later page
            // only the new range is announced, e.g. 20 items before and a full page of 20 plus its
            // slot gives notifyItemRangeInserted(20, 21). A page shorter than ten items gets no
            // slot, so the ad that loads finds nothing to replace.
            if (curQueryOffset == 0) {
                int adPos = 9;
                String blockId = "YANDEX_AD_BLOCK_ID";
                loadYandexAd(blockId, adPos);

                adsListAdapter.notifyDataSetChanged();
            } else {
                int adPos = tmpStartSize;
                String blockId = "YANDEX_AD_BLOCK_ID";
                loadYandexAd(blockId, adPos);

                adsListAdapter.notifyItemRangeInserted(tmpStartSize, adArray.size() - tmpStartSize);
            }

        } catch (JSONException e) {
            // On a parse error the adapter is still given the list as it stands and fully redrawn.
            adsListAdapter.setData(adArray);
            adsListAdapter.notifyDataSetChanged();
        }
    }

    @Override
    public void onItemClick(int p, JSONObject jsonObj) {
        Intent intent = new Intent(this, AdDetailActivity.class);
        intent.putExtra("data", jsonObj.toString());
        startActivityForResult(intent, 1);

        curPosition = p;
    }

    @Override
    public boolean onCreateOptionsMenu(final android.view.Menu menu) {
        getMenuInflater().inflate(R.menu.menu_search, menu);

        // Search icon drawn as a white 20 dp vector.
        menu.findItem(R.id.menu_item).setIcon(new IconicsDrawable(this)
                .icon(GoogleMaterial.Icon.gmd_search).color(Color.WHITE).sizeDp(20));

        return true;
    }

    @Override
    public boolean onOptionsItemSelected(final MenuItem item) {
        int id = item.getItemId();

        if (id == R.id.menu_item) {
            Intent searchIntent = new Intent(this, SearchAdsActivity.class);
            startActivity(searchIntent);
        }

        return super.onOptionsItemSelected(item);
    }

    /**
     * Starts the detail screen only when boardId is above 0; otherwise the intent is built but
     * nothing opens.
     */
    private void doAutoPush(int commentId, int boardId) {
        Intent intent = new Intent(this, AdDetailActivity.class);

        intent.putExtra("isAutoPush", true);
        intent.putExtra("comment_id", commentId);
        intent.putExtra("parentClassName", this.getClass().getSimpleName());
        if (boardId > 0) {
            intent.putExtra("ad_id", boardId);

            startActivityForResult(intent, 1);
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, final Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // A reload request refetches at the current offset, so the list is replaced only when that
        // offset is 0. A favourite result changes the stored item at curPosition in place; its
        // extra is named "is_favorite" while the JSON key written is "is_favourite".
        if (resultCode == RESULT_OK) {
            if (data != null && data.hasExtra("doRefresh")) {
                sortList("offset=" + curQueryOffset + "&limit=" + curQueryLimit);
            } else if (data != null && data.hasExtra("is_favorite")) {
                try {
                    int selected_is_favorite = data.getIntExtra("is_favorite", 0);
                    JSONObject jsonObj = (JSONObject) adArray.get(curPosition);
                    jsonObj.put("is_favourite", selected_is_favorite);

                    adArray.set(curPosition, jsonObj);
                } catch (JSONException ex) {
                }
            }
        }
    }

    @Override
    protected void onResume() {
        super.onResume();

        // Reports this screen to Firebase Analytics on every resume.
        mFirebaseAnalytics.setCurrentScreen(this, this.getResources().getString(R.string.ads_listing), null);

        Intent intent = getIntent();

        // Push data is handled, then removed so a later resume doesn't repeat it; the list reloads
        // at the current offset and all of the app's notifications are cancelled.
        if (intent.hasExtra("pushData")) {
            Bundle pushData = intent.getBundleExtra("pushData");

            if (pushData.containsKey("type")) {
                handlePush(pushData);
            }

            drawer.setSelection(adsItem , false);

            intent.removeExtra("pushData");
            loadDefaultList();

            NotificationManager notificationManager = (NotificationManager) this
                    .getSystemService(Context.NOTIFICATION_SERVICE);
            notificationManager.cancelAll();
        } else if (intent.hasExtra("doLoadData")) {
            drawer.setSelection(adsItem , false);
            resetQueryData();
            intent.removeExtra("doLoadData");

            loadDefaultList();
        }
    }

    @Override
    protected void onNewIntent(final Intent intent) {
        super.onNewIntent(intent);
        // Android calls onResume after onNewIntent for a running activity, so storing the new
        // intent here lets onResume read its extras.
        setIntent(intent);
    }

    /**
     * Ids are read through toString, so values stored as strings or numbers both parse. ad_block
     * and archive_reminder open the ad detail with ad_id. comment goes through doAutoPush only
     * when both ids are present. product_expired needs ad_id and product_id. update opens the
     * store page, and marketing opens its link only when it is non-empty. Other types are ignored.
     */
    private void handlePush(Bundle push) {
        if (push == null) {
            return;
        }

        String type = push.getString("type");

        switch (type) {
            case "ad_block":
            case "archive_reminder":
                Intent adDetailIntent = new Intent(this, AdDetailActivity.class);
                adDetailIntent.putExtra("ad_id", Integer.parseInt(push.get("ad_id").toString()));
                startActivity(adDetailIntent);

                break;
            case "comment":
                if (push.containsKey("comment_id") && push.containsKey("ad_id")) {
                    int commentId = Integer.valueOf(push.get("comment_id").toString());
                    int boardId = Integer.valueOf(push.get("ad_id").toString());

                    doAutoPush(commentId, boardId);
                }
                break;
            case "product_expired":
                Intent detailIntent = new Intent(this, AdDetailActivity.class);

                int boardId = Integer.parseInt(push.get("ad_id").toString());
                int productId = Integer.parseInt(push.get("product_id").toString());

                detailIntent.putExtra("ad_id", boardId);
                detailIntent.putExtra("product_id", productId);

                startActivity(detailIntent);
                break;
            case "update":
                Utilities.openPlayGoogle(this);
                break;
            case "marketing":
                if (push.containsKey("link") && !push.getString("link").isEmpty()) {
                    Intent browserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(push.getString("link")));
                    startActivity(browserIntent);
                }
                break;
            default:
                break;
        }
    }
}
