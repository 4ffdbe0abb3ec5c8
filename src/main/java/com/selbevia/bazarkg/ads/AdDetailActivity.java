/*
 * Shows one classified ad. The ad arrives as JSON in the "data" extra, or is fetched by "ad_id" or
 * "ad_slug", and buildAdDetailActivity then fills the image slider, field list, description, phone
 * rows, owner actions, paid-service rows and a paged grid of similar ads. Most handlers read
 * fields that the build sets, chiefly adObject, phones, ad_id and ad_slug, so the build has to run
 * before any click, dialog or late network reply uses them. Each owner action is both a visible
 * button and an entry in editAdActionList, which the menu's action dialog shows and
 * onPositiveClick maps back by position. Call, SMS, WhatsApp and copy actions go through bottom
 * sheets that report back by callback. Up, activate, deactivate and delete finish the screen with
 * a doRefresh result, while edits and purchases that come back through onActivityResult rebuild
 * the view or refresh it.
 */
package com.selbevia.bazarkg.ads;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.FragmentManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.graphics.Point;
import android.net.Uri;
import android.os.Bundle;
import android.text.Html;
import android.text.util.Linkify;
import android.util.Log;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.ShareActionProvider;
import android.widget.TextView;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.core.view.LayoutInflaterCompat;
import androidx.core.widget.NestedScrollView;
import androidx.recyclerview.widget.RecyclerView;
import androidx.recyclerview.widget.StaggeredGridLayoutManager;

import com.daimajia.slider.library.SliderLayout;
import com.daimajia.slider.library.SliderTypes.BaseSliderView;
import com.daimajia.slider.library.Tricks.ViewPagerEx;
import com.selbevia.bazarkg.CommentsAdActivity;
import com.selbevia.bazarkg.R;
import com.selbevia.bazarkg.TermsActivity;
import com.selbevia.bazarkg.WriteToModeratorActivity;
import com.selbevia.bazarkg.base.BaseActivity;
import com.selbevia.bazarkg.common.AlertDialogRadio;
import com.selbevia.bazarkg.network.ApiRestClient;
import com.selbevia.bazarkg.helpers.bottomsheet.BottomSheetContactFragment;
import com.selbevia.bazarkg.helpers.bottomsheet.BottomSheetCustomFragment;
import com.selbevia.bazarkg.common.Constants;
import com.selbevia.bazarkg.helpers.CustomProgressDialog;
import com.selbevia.bazarkg.helpers.sliders.CustomSliderView;
import com.selbevia.bazarkg.helpers.FullScreenView;
import com.selbevia.bazarkg.common.SharedData;
import com.selbevia.bazarkg.common.Utilities;
import com.selbevia.bazarkg.helpers.youtube.YoutubePlayerActivity;
import com.selbevia.bazarkg.helpers.SpacesItemDecoration;
import com.selbevia.bazarkg.company.CompanyDetailActivity;
import com.selbevia.bazarkg.complain.ComplainAdActivity;
import com.selbevia.bazarkg.pages.BuyProductActivity;
import com.selbevia.bazarkg.models.AdModel;
import com.selbevia.bazarkg.models.ItemObj;
import com.google.android.gms.common.util.ArrayUtils;
import com.google.firebase.analytics.FirebaseAnalytics;
import com.koushikdutta.ion.Ion;
import com.loopj.android.http.JsonHttpResponseHandler;
import com.loopj.android.http.RequestParams;
import com.mikepenz.google_material_typeface_library.GoogleMaterial;
import com.mikepenz.iconics.IconicsDrawable;
import com.mikepenz.iconics.context.IconicsLayoutInflater;
import com.yandex.mobile.ads.banner.AdSize;
import com.yandex.mobile.ads.banner.BannerAdView;
import com.yandex.mobile.ads.common.AdRequest;
import com.yandex.mobile.ads.nativeads.NativeAd;

import cz.msebera.android.httpclient.Header;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Receives slider clicks and page changes, the radio dialog's positive click, the bottom sheets'
 * item and ready callbacks, the full-screen viewer's banner and video callbacks, and taps in the
 * similar-ads grid. Every one of these callbacks works on this instance's fields, so they rely on
 * a finished build.
 */
public class AdDetailActivity extends BaseActivity implements BaseSliderView.OnSliderClickListener, ViewPagerEx.OnPageChangeListener, AlertDialogRadio.AlertPositiveListener,BottomSheetContactFragment.CallbackClass, FullScreenView.AdapterCallback, AdsListAdapter.OnItemClicked {

    /**
     * Holds the most recently created or resumed instance. It is used as the context for dialogs.
     */
    public static Activity activity;
    /**
     * Taken from the ad JSON on each build. It forms the up, activate, deactivate and delete
     * endpoints, the share and copy links and the purchase extras, and it is the analytics item
     * id.
     */
    public String ad_slug;
    private String title;
    /**
     * comment_id comes from the intent, and the ad JSON overrides it when it has the key.
     * dealer_id above 0 sends the seller row to the company page. loggedin_dealer_id is 0 for a
     * user object without dealer_id.
     */
    private int ad_id,comment_id, dealer_id, loggedin_dealer_id;
    /**
     * phoneNumber is the number the contact actions use at click time. Each row tap or chooser
     * pick overwrites it. similarAdsparams is the filter suffix, starting with "&", that goes on
     * every similar-ads query.
     */
    private String productName, phoneNumber, similarAdsparams;
    private boolean is_favorite;
    /**
     * user_id is set only while logged in. It stays 0 otherwise, which keeps showEditLayout from
     * matching a guest against the ad owner.
     */
    private int user_id, ad_user_id;
    private int type_id;
    private JSONObject adObject, categoryObject;
    /**
     * images holds the slides in slider order: the ad images, then the banner image if present.
     * When the ad has a video, the video thumbnail sits at index 1.
     */
    private JSONArray images, phones, commentsArray;
    private RequestParams postParams;
    /**
     * An empty string means the ad has no video slide. Once set, the video is slide 1, or the only
     * slide when the ad has no images.
     */
    private String video_url = "";
    private SharedData app;
    private LinearLayout seller_layout, featured_option_ad_badge_layout, contactHolder_row,characteristicsLayout,urgent_ad_badge_layout;
    private Button complain_btn,comments_btn;
    /**
     * isEditSuccess makes Back return doRefresh. isAutoPush opens comments once their count is
     * known. isLastAdCall makes onCall dial the banner's phone. hasYandexBanner marks an extra ad
     * slide placed after all image slides.
     */
    private boolean isEditSuccess = false, isAutoPush, isLastAdCall,hasYandexBanner;
    /**
     * Static, so another detail screen opened from the similar-ads grid replaces it. After each
     * build it is the same list as adActionList, and onResume points it back at this instance's
     * list.
     */
    public static ArrayList<JSONObject> editAdActionList;
    private ArrayList<JSONObject> adActionList = new ArrayList<>();
    private CustomProgressDialog progressDialog;
    private BottomSheetContactFragment bottomSheetFragment;
    private BottomSheetCustomFragment bottomSheetChoosePhone;
    /**
     * comment_allowed defaults to 1. Values 1 and 3 open comments, and 2 shows a disabled message
     * and skips comment counting. lengthOfImages counts the ad images plus a video slide, but not
     * the banner or the extra ad slide, so the counter can read "3/3" while more slides follow.
     */
    private int curSliderPosition, lengthOfImages, comment_allowed = 1,numOfComments;
    private TextView current_img_slide_txt;
    private RelativeLayout content_ad_detail_layout;
    private SliderLayout mDemoSlider;
    private NestedScrollView nestedScrollView;
    private ShareActionProvider mShareActionProvider;
    private String characteristics;
    /**
     * Stays null until onCreateOptionsMenu runs. showEditLayout does nothing while it is null, so
     * both the build and menu creation call it, because either can come first.
     */
    private Menu menu=null;
    private MenuItem favoriteMenuItem;
    /**
     * Set by any favorite tap, even a failed one. From then on Back returns the is_favorite flag
     * to the caller.
     */
    private boolean isFavoriteAction;

    private RecyclerView similarAdsRecycleview;
    private List<Object> similarAdsArray;
    /**
     * The offset grows by the limit (10) for each page. A timestamp of 0 means none is sent;
     * otherwise it holds the last value the server returned.
     */
    private int similarAdsTimestamp,similarAdsCurQueryOffset,similarAdsCurQueryLimit;
    private AdsListAdapter similarAdsAdapter;
    /**
     * Keeps the scroll listener from starting a second page request while one is pending. The
     * JSONObject success callback and both failure callbacks clear it.
     */
    private boolean isLoadingSimilarAds = false;


    /**
     * Sets the inflater factory before super.onCreate, because a LayoutInflater accepts a factory
     * only before anything has been inflated with it. It then picks the ad source in this order:
     * the "ad_id" extra, the "ad_slug" extra, then the "data" extra.
     */
    @Override
    protected void onCreate(Bundle bundle) {
        LayoutInflaterCompat.setFactory(getLayoutInflater(), new IconicsLayoutInflater(getDelegate()));
        super.onCreate(bundle);

        setContentViewWithBackButton(R.layout.content_ad_detail);
        content_ad_detail_layout = findViewById(R.id.content_ad_detail_item_layout);

        //Get passed intent data
        Intent mainIntent = getIntent();
        // May be null when the ad is fetched. The fetch paths ignore it, and the build returns at
        // once on null.
        String data = mainIntent.getStringExtra("data");
        isAutoPush = mainIntent.getBooleanExtra("isAutoPush",false);

        // The static context the dialogs use. onResume sets it again when this screen returns to
        // the front.
        this.activity = this;
        app = (SharedData) getApplication();
        app.refreshIfNeeded();
        postParams = new RequestParams();
        is_favorite = false;
        // Shared by getAd and the favorite calls. onDestroy dismisses it.
        progressDialog = new CustomProgressDialog(this, R.style.CustomProgressDialogTheme);

        // Kept as a fallback. The build replaces it only when the ad JSON carries its own
        // comment_id.
        if (mainIntent.hasExtra("comment_id")) {
            this.comment_id = mainIntent.getIntExtra("comment_id",0);
        }
        // A fetched ad hides the content until a reply arrives. The id path sends ad_id at once;
        // the slug path passes 0, and the real id is set by the build.
        if (mainIntent.hasExtra("ad_id")) {
            content_ad_detail_layout.setVisibility(View.INVISIBLE);
            getAd(mainIntent.getIntExtra("ad_id",0), "/ads/" + mainIntent.getIntExtra("ad_id",0));
        } else if (mainIntent.hasExtra("ad_slug")) {
            // An app link names the ad by its slug only.
            content_ad_detail_layout.setVisibility(View.INVISIBLE);
            getAd(0, "/ads/slug/" + mainIntent.getStringExtra("ad_slug"));
        } else {
            // With no "data" extra the build gets null and returns, leaving the layout unfilled.
            buildAdDetailActivity(data);
        }


    }

    /**
     * Loads one ad with "no_counter=1" added to the query, normalises it through AdModel.build and
     * hands its JSON text to the build. Each of the four callbacks hides the progress dialog and
     * makes the content visible, so a failed or empty reply still reveals the screen.
     */
    private void getAd(int ad_id, String adPath) {

        progressDialog.show();
        // Stored before the request so that any code reading ad_id meanwhile sees the requested
        // id. Slug lookups store 0 until the build sets the real one.
        this.ad_id = ad_id;
        ApiRestClient.get(adPath+"?no_counter=1",null, new JsonHttpResponseHandler() {
            @Override
            public void onSuccess(int statusCode, Header[] headers, JSONArray data) {
                progressDialog.hide();
                content_ad_detail_layout.setVisibility(View.VISIBLE);
            }

            @Override
            public void onSuccess(int statusCode, Header[] headers, JSONObject jsonObject) {

                JSONObject data;
                try {
                    // Only outcome "success" builds the view. Any other outcome, or a
                    // JSONException, just reveals the layout as it was.
                    if (jsonObject != null && jsonObject.has("outcome") && jsonObject.getString("outcome").equals("success")) {
                        data = jsonObject.getJSONObject("data");

                        AdModel adModel = new AdModel(activity,app);
                        data = adModel.build(data);

                        // Passed as text so the fetched ad goes through the same entry point as
                        // the "data" extra and onActivityResult.
                        buildAdDetailActivity(data.toString());
                    }
                } catch (JSONException e) {

                }

                progressDialog.hide();
                content_ad_detail_layout.setVisibility(View.VISIBLE);
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, String response, Throwable throwable) {
                progressDialog.hide();
                content_ad_detail_layout.setVisibility(View.VISIBLE);
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONObject jsonObject) {
                progressDialog.hide();
                content_ad_detail_layout.setVisibility(View.VISIBLE);
                // An ad the server doesn't have (404) comes with its user_message.
                if (jsonObject != null && jsonObject.has("data")) {
                    Utilities.showDialog(AdDetailActivity.this, jsonObject.optJSONObject("data").optString("user_message"));
                }
            }
        });
    }

    /**
     * Fills the whole screen from one ad JSON string. It also runs again on the same instance when
     * an edit or comment screen returns data, so each list it fills is cleared first and the
     * action list is replaced. All steps share one try, so a JSONException at any step skips every
     * later step and leaves those sections as a previous build left them.
     */
    private void buildAdDetailActivity(String data) {

        if(data==null) {
            return;
        }

        try {
            adObject = new JSONObject(data);
            // Each build starts a new action list shared by the field and the static. Without it,
            // a rebuild would keep the previous status branch's entries and the dialog would show
            // duplicates.
            editAdActionList = adActionList = new ArrayList<>();
            this.ad_id = adObject.getInt("ad_id");
            this.dealer_id = adObject.getInt("dealer_id");
            this.comment_id = adObject.has("comment_id") ? adObject.getInt("comment_id") : this.comment_id;
            this.ad_user_id = adObject.getInt("user_id");
            this.ad_slug = adObject.getString("slug");


            //build the phones json
            JSONArray rawPhones = (JSONArray) adObject.get("phones");
            this.phones = new JSONArray();
            for (int i = 0; i < rawPhones.length(); i++) {
                String mPhone = rawPhones.getString(i).substring(0,1).equals("+") ? rawPhones.getString(i): "+"+rawPhones.getString(i);
                this.phones.put(new JSONObject().put("name",mPhone));
            }



            // The ad stores its images as a string holding a JSON array, so it is parsed here
            // rather than read with getJSONArray.
            JSONArray imgs_array = new JSONArray(adObject.getString("images"));
            images = imgs_array;

            mDemoSlider = findViewById(R.id.image_slider);
            // Cleared and scrolled to the top because a rebuild reuses the same slider and scroll
            // view.
            mDemoSlider.removeAllSliders();
            nestedScrollView = findViewById(R.id.nested_scrollview);
            nestedScrollView.smoothScrollTo(0, 0);
            LinearLayout photo_counter_layout = findViewById(R.id.photo_counter_layout);

            // The assignment inside the test records the count of real images before the banner
            // and video slides change images.
            if ((lengthOfImages = images.length()) > 0) {
                photo_counter_layout.setVisibility(View.VISIBLE);

                // optJSONObject returns null when the key is missing or holds a non-object such as
                // false, so only a banner object adds a slide.
                boolean hasBanner = adObject.optJSONObject("banner") != null;

                if (hasBanner) {
                    JSONObject banner = (JSONObject) adObject.get("banner");
                    JSONObject bannerImage = new JSONObject();

                    bannerImage.put("medium", banner.getString("image_url"));
                    bannerImage.put("big", banner.getString("image_url"));

                    // The banner image becomes the last slide, with the same URL for the medium
                    // and big sizes, so the full-screen viewer can show it like a photo.
                    images.put(bannerImage);
                }


                // A video slide needs both a non-empty URL and a non-empty thumbnail. Either one
                // missing means the ad gets no video slide.
                if (!adObject.isNull("video_url") && !adObject.isNull("video_thumbnail") && adObject.getString("video_url").length() > 0 && adObject.getString("video_thumbnail").length() > 0) {
                    JSONObject videoImage = new JSONObject();
                    videoImage.put("medium", adObject.getString("video_thumbnail"));
                    videoImage.put("big", adObject.getString("video_thumbnail"));
                    // Index 1 here matches the index that the slide loop, onSliderClick and
                    // onPageSelected treat as the video. With images [a, b, banner], the slides
                    // become a, video, b, banner, and lengthOfImages goes from 2 to 3.
                    images = Utilities.addToJsonArrayPos(1, videoImage, images);
                    lengthOfImages++;
                    video_url = adObject.getString("video_url");
                }


                for (int i = 0; i < images.length(); i++) {
                    JSONObject imgObj = (JSONObject) images.get(i);
                    // Only index 1 gets the video style, and only when a video URL was set above.
                    boolean isVideo = video_url.length() > 0 && i == 1;

                    CustomSliderView sliderView = new CustomSliderView(this,isVideo);
                    // initialize a SliderLayout
                    sliderView
                            .image(imgObj.getString("medium"))
                            .setScaleType(BaseSliderView.ScaleType.CenterCrop)
                            .setOnSliderClickListener(this);



                    // Every slide, including the banner, routes clicks to onSliderClick. The
                    // position comes from curSliderPosition, not from the clicked view.
                    mDemoSlider.addSlider(sliderView);
                }



                // The extra ad slide is added only when the ad has no banner (the key is missing
                // or reads "false") and is not VIP (is_vip is null or 0). It goes after every
                // other slide, so its index equals images.length(), which onPageSelected checks.
                if ((!adObject.has("banner") || adObject.getString("banner").equals("false")) && (adObject.isNull("is_vip") || !adObject.isNull("is_vip") && adObject.getInt("is_vip") == 0)) {

                    hasYandexBanner=true;
                    CustomSliderView customSliderView = new CustomSliderView(this,false,true);
                    mDemoSlider.addSlider(customSliderView);

                }

                mDemoSlider.setPresetTransformer(SliderLayout.Transformer.ZoomOutSlide);
                // A duration is set, but stopAutoCycle follows, so slides change only when the
                // user swipes.
                mDemoSlider.setDuration(8000);
                mDemoSlider.addOnPageChangeListener(this);

                mDemoSlider.stopAutoCycle();
                curSliderPosition = 0;

                current_img_slide_txt = findViewById(R.id.current_img_slide_txt);
                // Starts at "1/N". For example, two images and a video give "1/3".
                current_img_slide_txt.setText(String.valueOf(curSliderPosition + 1) + "/" + lengthOfImages);

            } else {
                // With no images the counter is hidden, and the slider holds one slide: the video
                // thumbnail if there is one, otherwise a placeholder.
                photo_counter_layout.setVisibility(View.GONE);

                if (!adObject.isNull("video_url") && !adObject.isNull("video_thumbnail") && adObject.getString("video_url").length() > 0 && adObject.getString("video_thumbnail").length() > 0) {

                    JSONObject videoImage = new JSONObject();
                    videoImage.put("medium", adObject.getString("video_thumbnail"));
                    videoImage.put("big", adObject.getString("video_thumbnail"));
                    // Adding the thumbnail makes images hold exactly one entry. onSliderClick and
                    // onPageSelected treat that case, together with a video URL, as the video
                    // slide.
                    images.put(videoImage);
                    lengthOfImages++;
                    video_url = adObject.getString("video_url");

                    CustomSliderView sliderView = new CustomSliderView(this,true);
                    // initialize a SliderLayout
                    sliderView
                            .image(videoImage.getString("medium"))
                            .setScaleType(BaseSliderView.ScaleType.CenterCrop)
                            .setOnSliderClickListener(this);


                    mDemoSlider.addSlider(sliderView);
                } else {

                    // The placeholder has no click listener, and the slider is disabled below, so
                    // taps do nothing.
                    CustomSliderView sliderView = new CustomSliderView(this,false);
                    sliderView
                            .image(Utilities.isNightMode(this) ? R.drawable.no_image_dark:R.drawable.no_image)
                            .setScaleType(BaseSliderView.ScaleType.CenterCrop);
                    mDemoSlider.addSlider(sliderView);

                }

                mDemoSlider.stopAutoCycle();
                mDemoSlider.setClickable(false);
                mDemoSlider.setEnabled(false);
            }


            // For a logged-in user, favorite state comes from the server's is_favourite. Guests
            // read the local id set, which needs ad_id, already set above.
            if (SharedData.isLoggedIn) {
                this.is_favorite = adObject.getInt("is_favourite") == 1 ? true : false;
                JSONObject user = this.app.getUserObject();
                this.user_id = user.getInt("id");
                this.loggedin_dealer_id = user.has("dealer_id") ? user.getInt("dealer_id") : 0;
            } else {
                this.is_favorite = checkLocalFavorite();
            }


            // Sent after ad_id is set, because the request path uses it. Its reply fills the
            // seller row and the comment counts later.
            this.incrementVisitor();



            //title
            ((TextView) findViewById(R.id.title_txt)).setText(title = adObject.getString("title"));
            // The ad title also becomes the screen title, and onSliderClick passes it to the
            // full-screen viewer.
            setTitle(title);


            //counter
            ((TextView) findViewById(R.id.counter_txt)).setText(adObject.getString("counter"));



            //is_vip
            if (!adObject.isNull("is_vip") && adObject.getInt("is_vip") == 1) {
                ((ImageView) findViewById(R.id.vip_img)).setVisibility(View.VISIBLE);
            }

            //is_top
            if (!adObject.isNull("is_top") && adObject.getInt("is_top") == 1) {
                ((ImageView) findViewById(R.id.totop_img)).setVisibility(View.VISIBLE);
            }

            //ad_color
            if (!adObject.isNull("ad_color") && !adObject.getString("ad_color").isEmpty()) {
                ((ImageView) findViewById(R.id.color_img)).setVisibility(View.VISIBLE);
            }

            //is_autoup
            if (!adObject.isNull("is_autoup") && adObject.getInt("is_autoup") == 1) {
                ((ImageView) findViewById(R.id.autoup_img)).setVisibility(View.VISIBLE);
            }


        //is_urgent
            urgent_ad_badge_layout = findViewById(R.id.urgent_ad_layout);
            // Shows the urgent badge for urgent ads. onPageSelected later hides or restores it as
            // slides change.
            if (!adObject.isNull("is_urgent") && adObject.getInt("is_urgent") == 1) {
                ((ImageView) findViewById(R.id.urgent_img)).setVisibility(View.VISIBLE);
                urgent_ad_badge_layout.setVisibility(View.VISIBLE);
            }

            //price_default
            ((TextView) findViewById(R.id.price_default_txt)).setText(adObject.getString("price_default"));
            //price_other
            ((TextView) findViewById(R.id.price_other_txt)).setText(adObject.getString("price_other"));
            //location
            ((TextView) findViewById(R.id.location_txt)).setText(adObject.getString("location"));


            // The category is looked up by the ad's category id in the cached map. When none is
            // found, categoryObject is null, the breadcrumb is empty and no field rows are built.
            LinkedHashMap<String, JSONObject> categoryChildrenMap = app.getMapData("categoryChildren");
            categoryObject = categoryChildrenMap.get(adObject.getString("category"));  //getting category object from Ad object
            String categoryBreadCrumb = categoryObject != null ?  Utilities.getBreadcrumbFull(categoryObject.getString("breadcrumb")) : "" ;
            //breadcrumb
            ((TextView) findViewById(R.id.breadcrumb_txt)).setText(categoryBreadCrumb);
            //created_at_human
            ((TextView) findViewById(R.id.created_txt)).setText(getResources().getString(R.string.added) + " " + adObject.getString("created_at_human"));


            // The "upped" row appears only when the human-readable upped date differs from the
            // creation date.
            if (!adObject.getString("created_at_human").equals(adObject.getString("upped_at_human"))) {
                //set upped at human
                LinearLayout upped_at_layout = findViewById(R.id.upped_at_layout);
                upped_at_layout.setVisibility(View.VISIBLE);
                ((TextView) upped_at_layout.findViewById(R.id.upped_txt)).setText(getResources().getString(R.string.upped) + " " + adObject.getString("upped_at_human"));
            }
            ImageView upped_at_icon_img = findViewById(R.id.upped_at_icon);
            // The flag is compared as the string "1", so a value of 1 or "1" shows the icon and
            // anything else hides it.
            if(adObject.getString("upped_at_icon").equals("1")){
                upped_at_icon_img.setVisibility(View.VISIBLE);
            }else upped_at_icon_img.setVisibility(View.GONE);


            LayoutInflater inflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            LinearLayout general_info_list = findViewById(R.id.general_info_list);
            // Cleared so that a rebuild does not add a second copy of every row.
            general_info_list.removeAllViews();

            //getting category info, from which ad was posted
            JSONArray catFields = categoryObject != null ? categoryObject.getJSONArray("fields") : new JSONArray();
            //getting ad fields
            JSONObject adFields = adObject.getJSONObject("fields");
            LinkedHashMap<String, JSONObject> fieldsMap = app.getMapData("field");

//Building details view
            for (int i = 0; i < catFields.length(); i++) {
                // Each category field keeps its value in the ad under "field_" plus its mapping,
                // so mapping 5 reads "field_5". The field's own definition comes from the field
                // map by id.
                JSONObject currentField = catFields.getJSONObject(i);
                int fieldId = currentField.getInt("id");
                int fieldMapping = currentField.getInt("mapping");

                // An explicit JSON null matches too, because org.json's NULL object reports
                // equality with null, so such fields are skipped.
                if (adFields.has("field_" + fieldMapping) && !adFields.get("field_" + fieldMapping).equals(null)) {

                    String field_value = adFields.getString("field_" + fieldMapping);
                    JSONObject field = fieldsMap.get(String.valueOf(fieldId));

                    //if characteristics
                    if (field.getInt("type") == 4 && !field_value.isEmpty()) {
                        // Type 4 values are parsed as integers and turned into availability text.
                        // An empty value skips the conversion and the row is dropped below.
                        field_value = Utilities.convertIntToBoolAvailabilityText(Integer.parseInt(field_value), this);
                    } else {

                        // Types outside INPUT_FIELDS_ARRAY store an option id that is mapped to
                        // that option's "value" text. An id not in the list gives "", and the row
                        // is skipped.
                        if (!ArrayUtils.contains(Constants.INPUT_FIELDS_ARRAY,field.getInt("type"))) {
                            JSONObject actualValue = Utilities.findObjByIdFromJSON(field.getJSONArray("values"), field_value);
                            field_value = actualValue != null ? actualValue.getString("value") : "";
                        }

                    }

                    // Only fields with visible text get a key/value row, so the list can be
                    // shorter than the category's fields.
                    if (!field_value.isEmpty()) {

                        //Get View model after inflating
                        View h = inflater.inflate(R.layout.content_detail_key_value_list, null, true);
                        ((TextView) h.findViewById(R.id.key_txt)).setText(field.getString("name"));
                        ((TextView) h.findViewById(R.id.value_txt)).setText(field_value);
                        general_info_list.addView(h);
                    }
                }

            }

            //if description
            if (!adObject.get("description").equals(null)) {
                //Get View model after inflating
                View h = inflater.inflate(R.layout.divider_view, null, true);
                general_info_list.addView(h);
                // The description is built in code: a divider, then a padded TextView with phone
                // numbers turned into tappable links.
                TextView desc_view = new TextView(this);
                desc_view.setText(adObject.getString("description"));

                Linkify.addLinks(desc_view, Linkify.PHONE_NUMBERS);
                desc_view.setLinksClickable(true);

                // Padding is read through the static activity, which the build has just set to
                // this instance in onCreate or onResume.
                int padding = activity.getResources().getDimensionPixelSize(R.dimen.ad_detail_padding);
                desc_view.setPadding(padding, padding, padding, padding);
                general_info_list.addView(desc_view);
            }


            contactHolder_row = findViewById(R.id.contactHolder_row);
            // Cleared so that a rebuild shows each phone once.
            contactHolder_row.removeAllViews();
            // The first phone is the default number for the contact actions. With an empty phones
            // array, getJSONObject(0) throws and the rest of the build is skipped.
            phoneNumber = phones.getJSONObject(0).getString("name");
            //Building phones view
            for (int i = 0; i < phones.length(); i++) {
                String phone_txt = phones.getJSONObject(i).getString("name");

                View h = getLayoutInflater().inflate(R.layout.contact_seller_row, null);
                ((TextView) h.findViewById(R.id.contact_phone_txt)).setText(phone_txt);
                // The tag carries the row's number so that the click handler knows which phone was
                // tapped.
                h.setTag(phone_txt);

                h.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // A row tap picks that number, opens the contact options and logs a call
                        // for ad_id. The number stays in phoneNumber for the sheet's actions and
                        // for a permission retry.
                        phoneNumber = v.getTag().toString();
                        showContactOptionsBottomSheet();
                        ApiRestClient.logCall(ad_id);     //LOGCALL
                    }
                });

                contactHolder_row.addView(h);

                // Dividers go only between rows, so three phones get two dividers.
                if(i!=phones.length()-1){
                    //Get View model after inflating
                    View v = inflater.inflate(R.layout.divider_view, null, true);
                    contactHolder_row.addView(v);
                }



            }


            this.complain_btn = findViewById(R.id.complain_btn);
            // Opens the complaint screen with the ad id.
            this.complain_btn.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Intent intent = new Intent(AdDetailActivity.this, ComplainAdActivity.class);
                    intent.putExtra("ad_id", ad_id);
                    startActivity(intent);

                }
            });

            LinearLayout contact_btn = findViewById(R.id.contact_btn);
            // The contact button does not use its tag. showPhoneOptionsBottomSheet chooses between
            // calling the only phone and offering a chooser.
            phoneNumber =  phones.getJSONObject(0).getString("name");
            contact_btn.setTag(phoneNumber);
            contact_btn.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {

                    showPhoneOptionsBottomSheet();

                }
            });


            //Netkg webview
            Display display = getWindowManager().getDefaultDisplay();
            // The display's pixel width and height go into the URL, so the embedded page is
            // requested for this screen's size.
            Point size = new Point();
            display.getSize(size);
            WebView netkgWebview = findViewById(R.id.netkg_webview);

            Map<String, String> headerMap = new LinkedHashMap<String, String>();
            // The cookie header is sent only with this first load. JavaScript, overview mode and a
            // wide viewport let the page scale to the view.
            headerMap.put("Cookie", "astratop=1; path=/");
            netkgWebview.getSettings().setJavaScriptEnabled(true);
            netkgWebview.getSettings().setLoadWithOverviewMode(true);
            netkgWebview.getSettings().setUseWideViewPort(true);

            netkgWebview.loadUrl(Utilities.getDetailNetKgUrl("kupit", "/details/" + ad_slug, size.x, size.y), headerMap);


            Button copyLink_btn = findViewById(R.id.copyLink_btn);
            copyLink_btn.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The copied link is built from the slug, so it matches the share action in
                    // the menu.
                    String message = "https://www.classifieds.example/details/"+ad_slug;
                    Utilities.copyToClipboard(AdDetailActivity.this,message,getResources().getString(R.string.link_copied));


                }
            });

            // The comment counter badge appears only when the ad reports more than zero comments.
            if (!adObject.isNull("comment_count") && adObject.getInt("comment_count") > 0 ) {
                LinearLayout commentCounter_layout = findViewById(R.id.comment_counter_lt);
                TextView numOfTotalComments_txt = commentCounter_layout.findViewById(R.id.comment_counter_txt);
                commentCounter_layout.setVisibility(View.VISIBLE);
                numOfTotalComments_txt.setText(adObject.getString("comment_count"));
            }

            comments_btn = findViewById(R.id.comments_btn);
            // The text is reset on each build, so a rebuild for an ad that allows comments clears
            // an earlier "not allowed" text. incrementVisitor later replaces it with counts.
            comments_btn.setText(getResources().getString(R.string.comments));
            if(!adObject.isNull("comment_allowed")) {
                this.comment_allowed = adObject.getInt("comment_allowed");
                if (this.comment_allowed==2) {
                    comments_btn.setText(getResources().getString(R.string.comments_not_allowed));
                }
            }

            comments_btn.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {

                    // Values 1 and 3 open the comments screen. Value 2 shows a notice. Any other
                    // value does nothing.
                    if(comment_allowed == 1||comment_allowed == 3) {
                        showComments(isAutoPush);
                    }else if(comment_allowed == 2) {
                        Utilities.showDialog(activity, getResources().getString(R.string.comments_disabled_by_author));
                    }

                }
            });

            //Complain button
            this.complain_btn = findViewById(R.id.complain_btn);
            this.complain_btn.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Intent intent = new Intent(AdDetailActivity.this, ComplainAdActivity.class);
                    intent.putExtra("ad_id", ad_id);
                    startActivity(intent);
                }
            });

            // Sets up a 300x250 banner in its own view and loads it with a plain request on every
            // build.
            BannerAdView adView = findViewById(R.id.yandex_banner);

            adView.setAdUnitId("YOUR_YANDEX_BLOCK_ID");

            adView.setAdSize(AdSize.BANNER_300x250);

            adView.setVisibility(View.VISIBLE);
            // Creating a common ad request.
            AdRequest adRequest = new AdRequest.Builder().build();

            // Start loading the ad.
            adView.loadAd(adRequest);

            // Runs again here because the menu may already exist when the ad data arrives. If the
            // menu does not exist yet, onCreateOptionsMenu makes the same call.
            showEditLayout(menu);

            // The status picks the notice and the owner actions. The first match wins, and the
            // order of the show calls sets the order of the action dialog. Status 5, for example,
            // gives edit, activate and delete at positions 0, 1 and 2.
            if(adObject.getInt("status")==5) {
                showBlockMessage(getResources().getString(R.string.ad_inactive),true);
                showEditbtn();showActivateBtn();showDeleteBtn();
            }
            else if(adObject.getInt("status")==6) {
                showBlockMessage(getResources().getString(R.string.ad_is_inreview),false);
                showEditbtn();
            }
            else if(adObject.getInt("status")==6) {
                showBlockMessage(getResources().getString(R.string.ad_is_inreview),false);
                showEditbtn();
            }
            else if(adObject.getInt("status")==7) {

                String blockReason = this.getResources().getString(R.string.ad_blocked_due_to_rules);
                if(adObject.has("block_reason") && !adObject.getString("block_reason").isEmpty()) {
                    // The block reason is inserted into a formatted resource string, and
                    // fromHtml(...).toString() strips the markup down to plain text.
                    blockReason = Html.fromHtml(this.getResources().getString(R.string.ad_blocked_due_following_rules,adObject.getString("block_reason"))).toString();
                }
                // The layout is returned so that this status can give the same notice view a
                // different background.
                showBlockMessage(blockReason,false).setBackground(getResources().getDrawable(R.drawable.rounded_bg_type_3));

                showDeleteBtn();
                showUserModerationOptions();
            }
            else if(adObject.getInt("status")==3) {
                String blockReason = this.getResources().getString(R.string.ad_is_rejected);
                if(adObject.has("block_reason") && !adObject.getString("block_reason").isEmpty()) {
                    // The trim removes the whitespace that the HTML conversion can leave around
                    // the text.
                    blockReason = Html.fromHtml(this.getResources().getString(R.string.ad_is_rejected_due_following_rules,adObject.getString("block_reason"))).toString().trim();
                }
                showBlockMessage(blockReason,false);

                showEditbtn();showDeleteBtn();
                showUserModerationOptions();
            } else {
                // Every other status gets up, edit and deactivate, in that order in the action
                // dialog.
                showUpBtn();showEditbtn();showInactivateBtn();
            }

            // Rebuilt with the status actions so the paid rows match the current adObject.
            buildPaidServicesActions();

            //Similar ads
            similarAdsTimestamp = 0;
            // A rebuild for another ad starts paging at offset 0 with pages of 10.
            similarAdsCurQueryOffset = 0;
            similarAdsCurQueryLimit = 10;
            // A rebuild starts the similar-ads list, offset and timestamp from scratch.
            similarAdsArray = new ArrayList<>();
            similarAdsRecycleview = findViewById(R.id.similar_ads_view);
            // A two-column staggered grid. isLastItemDisplaying relies on this manager type when
            // it casts.
            StaggeredGridLayoutManager feedRecyclerViewLayoutManager = new StaggeredGridLayoutManager(2,StaggeredGridLayoutManager.VERTICAL);
            similarAdsRecycleview.setLayoutManager(feedRecyclerViewLayoutManager);
            // Set Recycle View adapter
            if (similarAdsRecycleview.getItemDecorationCount() == 0) similarAdsRecycleview.addItemDecoration(new SpacesItemDecoration(getResources().getDimensionPixelSize(R.dimen.grid_item_space)));
            similarAdsRecycleview.setNestedScrollingEnabled(false);
            // The new adapter is bound to the new list, so rows from an earlier ad disappear.
            similarAdsAdapter = new AdsListAdapter(this, similarAdsArray);
            similarAdsAdapter.setOnClick(this);
            similarAdsRecycleview.setAdapter(similarAdsAdapter);

            //Filters are appended
            similarAdsparams = "&filter={\"category\":{\"value\":"+adObject.getString("category")+",\"operator\":\"=\"},\"id\":{\"value\":"+adObject.getString("ad_id")+",\"operator\":\"<>\"}";

            // Products whose category has parent 1066 also filter on field_1. For category 12 and
            // ad 345, the base filter reads category equal to 12 and id not equal to 345, which
            // leaves this ad out of its own list.
            if (categoryObject != null && categoryObject.getInt("parentId")==1066){
                similarAdsparams += ",\"field_1\":{\"value\":"+adObject.getString("field_1")+",\"operator\":\"=\"}";
            }

            // Closes the filter object that was opened above, after the optional field_1 clause.
            similarAdsparams += "}";



            // Loads the next page when the scroll view reaches its exact bottom, no page is
            // pending and the grid's last item is visible. With content 3000 px tall in a 1200 px
            // view, this fires at scrollY 1800.
            nestedScrollView.setOnScrollChangeListener(new NestedScrollView.OnScrollChangeListener() {
                @Override
                public void onScrollChange(NestedScrollView v, int scrollX, int scrollY, int oldScrollX, int oldScrollY) {
                    if (scrollY == (v.getChildAt(0).getMeasuredHeight() - v.getMeasuredHeight()) && !isLoadingSimilarAds) {
                        if (isLastItemDisplaying(similarAdsRecycleview)) {


                            isLoadingSimilarAds = true;
                            // The offset is advanced before the request, and a failed request
                            // rolls it back.
                            AdDetailActivity.this.similarAdsCurQueryOffset += AdDetailActivity.this.similarAdsCurQueryLimit; //toLoadOffset
                            getSimilarAds();

                        }
                    }
                }
            });

            //loading similar ads
            getSimilarAds();

            // A "product_id" extra opens that product's purchase screen once the slug is known.
            // getIntent does not change, so each rebuild opens it again.
            Intent intent=getIntent();
            if (intent.hasExtra("product_id")) {
                openProduct(intent.getIntExtra("product_id",0));
            }

        } catch (JSONException e) {
        }

    }



    /**
     * Looks the product up by its id string in the cached product map. An unknown id does nothing,
     * and the purchase result comes back to onActivityResult with request code 1.
     */
    private void openProduct(int product_id){
        try {
            LinkedHashMap<String, JSONObject> products = app.getMapData("products");
            if (products.containsKey(String.valueOf(product_id))) {

                JSONObject productObj = products.get(String.valueOf(product_id));
                productName = productObj.getString("name");

                Intent intent = new Intent(AdDetailActivity.this, BuyProductActivity.class);
                intent.putExtra("ad_slug", this.ad_slug);
                intent.putExtra("type_id", this.type_id);
                intent.putExtra("product", productObj.toString());
                intent.putExtra("date_until", "");
                startActivityForResult(intent, 1);
            }
        } catch (JSONException e) {
            Log.d("MyActivity", "openProduct() JSONException e " + e.toString());
        }
    }

    /**
     * Shows the status notice and returns its layout so the caller can restyle it. When
     * isActivateBtn is true, the whole notice opens the restore dialog when tapped.
     */
    private LinearLayout showBlockMessage(String msg,boolean isActivateBtn) {

        LinearLayout blockMsg_layout = findViewById(R.id.blockMsg_layout);

        TextView blockMsgTxt = blockMsg_layout.findViewById(R.id.blockMsg_txt);
        if(isActivateBtn) {
            blockMsg_layout.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    showActivateDialog(activity, getResources().getString(R.string.are_u_sure_want_restore_ad));
                }
            });
        }
        blockMsgTxt.setText(msg);
        blockMsg_layout.setVisibility(View.VISIBLE);

        return blockMsg_layout;
    }


     /**
      * Shows the rules and write-to-moderator buttons. A write-to-moderator result carrying
      * "writeModerator" makes onActivityResult close this screen with doRefresh.
      */
     private void showUserModerationOptions() {
        //view rule btn
       Button ad_rules_btn = findViewById(R.id.ad_rules_btn);
       ad_rules_btn.setVisibility(View.VISIBLE);
       ad_rules_btn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                Intent intent = new Intent(AdDetailActivity.this, TermsActivity.class);
                startActivity(intent);
            }
        });

        //view write_moderator_btn
        Button write_moderator_btn = findViewById(R.id.write_moderator_btn);
        write_moderator_btn.setVisibility(View.VISIBLE);
        write_moderator_btn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                Intent intent = new Intent(AdDetailActivity.this, WriteToModeratorActivity.class);
                intent.putExtra("ad_slug",ad_slug);
                startActivityForResult(intent, 1);
            }
        });

    }

    private void hideUserModerationOptions() {
        //hide rule and write_moderator buttons
        Button ad_rules_btn = findViewById(R.id.ad_rules_btn);
        ad_rules_btn.setVisibility(View.GONE);
        Button write_moderator_btn = findViewById(R.id.write_moderator_btn);
        write_moderator_btn.setVisibility(View.GONE);
    }

    /**
     * Each show method reveals its button and appends {name, key} to editAdActionList.
     * onPositiveClick matches these keys by string, so the two sets of keys must match.
     */
    private void  showUpBtn() {

        Button up_btn = findViewById(R.id.up_btn);
        up_btn.setVisibility(View.VISIBLE);
        up_btn.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                doUp();
            }
        });

        try {
            JSONObject action = new JSONObject();
            action.put("name", this.getResources().getString(R.string.do_up));
            action.put("key", "up");
            // Appends to the static, which right after a build is the same list as adActionList.
            this.editAdActionList.add(action);
        } catch (JSONException e) {
        }
    }
    /**
     * Adds the "edit" entry. doEdit opens the edit screen, and its result rebuilds this view.
     */
    private void  showEditbtn() {

        Button edit_btn = findViewById(R.id.edit_btn);
        edit_btn.setVisibility(View.VISIBLE);
        edit_btn.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                doEdit();
            }
        });

        try {
            JSONObject action = new JSONObject();
            action.put("name", this.getResources().getString(R.string.edit));
            action.put("key", "edit");
            this.editAdActionList.add(action);
        } catch (JSONException e) {
        }
    }
    /**
     * Adds the "deactivate" entry. The button asks for confirmation before doInactivate runs.
     */
    private void  showInactivateBtn() {

        Button inactivate_btn = findViewById(R.id.inactivate_btn);
        inactivate_btn.setVisibility(View.VISIBLE);
        inactivate_btn.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                showInActivateDialog(activity,getResources().getString(R.string.are_you_sure_to_inactivate_ad));
            }
        });

        try {
            JSONObject action = new JSONObject();
            action.put("name", this.getResources().getString(R.string.deactivate_ad));
            action.put("key", "deactivate");
            this.editAdActionList.add(action);
        } catch (JSONException e) {
        }
    }
    /**
     * Adds the "activate" entry. The button uses the same restore dialog as the tappable status
     * notice.
     */
    private void  showActivateBtn() {

        Button active_btn = findViewById(R.id.active_btn);
        active_btn.setVisibility(View.VISIBLE);
        active_btn.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                showActivateDialog(activity,getResources().getString(R.string.are_u_sure_want_restore_ad));
            }
        });

        try {
            JSONObject action = new JSONObject();
            action.put("name", this.getResources().getString(R.string.activate_ad));
            action.put("key", "activate");
            this.editAdActionList.add(action);
        } catch (JSONException e) {
        }
    }
    /**
     * Adds the "delete" entry. Confirmation leads to doDelete, which finishes the screen.
     */
    private void  showDeleteBtn() {

        Button delete_btn = findViewById(R.id.delete_btn);
        delete_btn.setVisibility(View.VISIBLE);
        delete_btn.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                showDeleteDialog(activity,getResources().getString(R.string.are_you_sure_to_delete_ad));
            }
        });

        try {
            JSONObject action = new JSONObject();
            action.put("name", this.getResources().getString(R.string.delete_ad));
            action.put("key", "delete");
            this.editAdActionList.add(action);
        } catch (JSONException e) {
        }
    }

    /**
     * Returns false for an empty adapter. Otherwise it returns true only when the furthest visible
     * position across both columns is the adapter's last index.
     */
    private boolean isLastItemDisplaying(RecyclerView similarAdsRecycleview) {

        if (similarAdsRecycleview.getAdapter().getItemCount() != 0) {
            StaggeredGridLayoutManager manager = (StaggeredGridLayoutManager)similarAdsRecycleview.getLayoutManager();
            // Passing null makes the manager allocate the array, with one last-visible position
            // per span, so two here.
            int lastVisibleItemPosition = getLastVisibleItem(manager.findLastVisibleItemPositions(null));
            if (lastVisibleItemPosition != RecyclerView.NO_POSITION && lastVisibleItemPosition == similarAdsRecycleview.getAdapter().getItemCount() - 1)
                return true;
        }
        return false;
    }
    /**
     * Returns the largest position. For [7, 8] it returns 8, for [-1, -1] it returns -1
     * (NO_POSITION), and for an empty array it returns 0.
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
     * Requests one page of similar ads and merges it into similarAdsArray. Only a reply with
     * outcome "success" and at least one ad changes the list.
     */
    private void getSimilarAds() {

        // Example query: offset=10&limit=10&filter={...}&timestamp=... The timestamp is appended
        // once the server has sent one.
        String params ="offset="+this.similarAdsCurQueryOffset+"&limit="+this.similarAdsCurQueryLimit+this.similarAdsparams;

        // The timestamp is added only after the server has returned a positive one.
        if(this.similarAdsTimestamp>0) {
            params += "&timestamp="+this.similarAdsTimestamp;
        }


        ApiRestClient.get("/ads?"+params,null, new JsonHttpResponseHandler() {
            @Override
            public void onSuccess(int statusCode, Header[] headers, JSONArray data) {

            }

            @Override
            public void onSuccess(int statusCode, Header[] headers, JSONObject jsonObject) {
                try {
                    if (jsonObject != null && jsonObject.has("outcome") && jsonObject.getString("outcome").equals("success")) {
                        JSONObject data = jsonObject.getJSONObject("data");
                        JSONArray ads = new JSONArray(data.getString("list"));
                        // The size and count are taken before merging so the notify step can tell
                        // whether the merge removed earlier entries.
                        int curIndexBeforeAdding = AdDetailActivity.this.similarAdsArray.size();
                        int numOfItemToAdd = ads.length();

                        AdModel adModel;

                        // The timestamp arrives as a string. It is stored for the next page query.
                        if(data.has("timestamp")){
                            AdDetailActivity.this.similarAdsTimestamp = Integer.parseInt(data.getString("timestamp"));
                        }


                        if (ads.length() > 0) {
                            adModel = new AdModel(AdDetailActivity.this,AdDetailActivity.this.app);
                            for (int i = 0; i < ads.length(); i++) {

                                // Each incoming ad is normalised by AdModel. An existing entry
                                // with the same ad_id is removed so that the new copy lands at the
                                // end. NativeAd entries are skipped in that check because they are
                                // not JSON.
                                JSONObject a = adModel.build((JSONObject) ads.get(i));
                                //check if that ad already exist in all items array-copy
                                for (int k=0; k<AdDetailActivity.this.similarAdsArray.size(); k++) {
                                    if(!(AdDetailActivity.this.similarAdsArray.get(k) instanceof NativeAd)) {
                                        JSONObject z = (JSONObject) AdDetailActivity.this.similarAdsArray.get(k);
                                        if (z.has("ad_id")) {
                                            if (a.getString("ad_id").equals(z.getString("ad_id"))) {
                                                AdDetailActivity.this.similarAdsArray.remove(k);
                                            }
                                        }
                                    }
                                }

                                AdDetailActivity.this.similarAdsArray.add(a);
                            }

                            // The adapter is handed the same list, and the recycled view pool is
                            // cleared so no stale row views are reused.
                            AdDetailActivity.this.similarAdsAdapter.setData(AdDetailActivity.this.similarAdsArray);
                            AdDetailActivity.this.similarAdsRecycleview.getRecycledViewPool().clear();

                            // The first page (offset 0), or a page that removed earlier entries,
                            // redraws everything. Other pages announce only the inserted range,
                            // which starts at the list size before this response.
                            if (AdDetailActivity.this.similarAdsCurQueryOffset == 0 || AdDetailActivity.this.similarAdsArray.size() != curIndexBeforeAdding + numOfItemToAdd) {
                                AdDetailActivity.this.similarAdsAdapter.notifyDataSetChanged();
                            } else {
                                // For example, with 10 items and 10 new ones that are all
                                // distinct, the size is 20, so only range (10, 10) is announced. A
                                // single duplicate leaves 19 and forces the full redraw instead.
                                AdDetailActivity.this.similarAdsAdapter.notifyItemRangeInserted(curIndexBeforeAdding, numOfItemToAdd);
                            }

                            // The grid and its title appear only once some ad arrives, so an empty
                            // first page keeps them hidden.
                            similarAdsRecycleview.setVisibility(View.VISIBLE);
                            findViewById(R.id.similar_ads_title).setVisibility(View.VISIBLE);
                        }


                    }
                } catch (JSONException e) {
                }

                // Cleared whether or not parsing succeeded, so the next scroll can request again.
                AdDetailActivity.this.isLoadingSimilarAds = false;


            }

            @Override
            public void onFailure(int statusCode, Header[] headers, String response, Throwable throwable) {
                // For example, a failed page at offset 20 sets it back to 10. Offset 0 stays 0.
                AdDetailActivity.this.isLoadingSimilarAds = false;
                // A failed page is asked for again on the next scroll.
                if (AdDetailActivity.this.similarAdsCurQueryOffset > 0) AdDetailActivity.this.similarAdsCurQueryOffset -= AdDetailActivity.this.similarAdsCurQueryLimit;
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONObject jsonObject) {
                AdDetailActivity.this.isLoadingSimilarAds = false;
                // A failed page is asked for again on the next scroll.
                if (AdDetailActivity.this.similarAdsCurQueryOffset > 0) AdDetailActivity.this.similarAdsCurQueryOffset -= AdDetailActivity.this.similarAdsCurQueryLimit;
            }
        });


    }

    /**
     * Opens a new detail screen for the tapped similar ad, passing its JSON as "data". That screen
     * rebinds the static activity and editAdActionList, which onResume here takes back.
     */
    @Override
    public void onItemClick(int position, JSONObject item) {

        Intent intent = new Intent(this, AdDetailActivity.class);
        intent.putExtra("data", item.toString());
        startActivityForResult(intent, 1);
    }

    /**
     * For each product id in the cached product map, shows a row, sets its label and opens
     * BuyProductActivity with the product JSON and, for most products, an "until" date from the
     * ad. All rows share one try, so a JSONException skips the rows after it. productName ends up
     * holding the last handled product's name.
     */
    private void  buildPaidServicesActions() {

        try {
            TextView paidServices_txt = findViewById(R.id.paidServices_txt);
            paidServices_txt.setVisibility(View.VISIBLE);
            LinkedHashMap<String, JSONObject> products = app.getMapData("products");

//PRODUCT VIP AD
            if(products.containsKey(String.valueOf(1))) {

                // The label is the product name when is_vip reads "1", and the make-VIP text
                // otherwise.
                final JSONObject vipProductObj = products.get(String.valueOf(1));
                productName = vipProductObj.getString("name");
                LinearLayout product_vip_ad_layout = findViewById(R.id.product_vip_ad_layout);
                product_vip_ad_layout.setVisibility(View.VISIBLE);

                product_vip_ad_layout.setOnClickListener(new View.OnClickListener() {
                    public void onClick(View v) {

                        try {
                            Intent intent = new Intent(AdDetailActivity.this, BuyProductActivity.class);
                            intent.putExtra("ad_slug", ad_slug);
                            intent.putExtra("product", vipProductObj.toString());

                            // The date is read from adObject at click time, so a date refreshed by
                            // updateAdPaidDates after a purchase is the one sent.
                            intent.putExtra("date_until", adObject.getString("vipped_until"));

                            startActivityForResult(intent, 1);
                        } catch (JSONException e) {

                        }

                    }
                });

                TextView product_vip_txt = findViewById(R.id.product_vip_txt);
                if(adObject.getString("is_vip").equals("1")){
                  product_vip_txt.setText(productName);
                } else {
                    product_vip_txt.setText(getResources().getString(R.string.make_vip));
                }

            }

//PRODUCT TOTOP AD
            if (products.containsKey(String.valueOf(9))) {

                final JSONObject toTopProductObj = products.get(String.valueOf(9));
                productName = toTopProductObj.getString("name");
                LinearLayout product_toTop_ad_layout = findViewById(R.id.product_toTop_ad_layout);
                product_toTop_ad_layout.setVisibility(View.VISIBLE);

                product_toTop_ad_layout.setOnClickListener(new View.OnClickListener() {
                    public void onClick(View v) {

                        try {
                            Intent intent = new Intent(AdDetailActivity.this, BuyProductActivity.class);
                            intent.putExtra("ad_slug", ad_slug);
                            intent.putExtra("product", toTopProductObj.toString());
                            // This row and the paint row also pass the ad's category id to the
                            // purchase screen.
                            intent.putExtra("category_id", adObject.getInt("category"));
                            intent.putExtra("date_until", adObject.getString("topped_until"));
                            startActivityForResult(intent, 1);
                        } catch (JSONException e) {

                        }

                    }
                });

                ((TextView) findViewById(R.id.product_toTop_txt)).setText(productName);

            }

//PRODUCT INSTAGRAM POST
            if(products.containsKey(String.valueOf(19))) {

                final JSONObject instagramPostObj = products.get(String.valueOf(19));
                productName = instagramPostObj.getString("name");
                LinearLayout product_instagram_post_layout = findViewById(R.id.product_instagram_post_layout);
                product_instagram_post_layout.setVisibility(View.VISIBLE);


                // This row passes type_id and no date. The promo row passes only the slug and
                // product.
                product_instagram_post_layout.setOnClickListener(new View.OnClickListener() {
                    public void onClick(View v) {

                            Intent intent = new Intent(AdDetailActivity.this, BuyProductActivity.class);
                            intent.putExtra("ad_slug", ad_slug);
                            intent.putExtra("type_id", type_id);
                            intent.putExtra("product", instagramPostObj.toString());
                            startActivityForResult(intent, 1);

                    }
                });

                ((TextView) findViewById(R.id.product_instagram_post_txt)).setText(productName);

            }

//PRODUCT INSTAGRAM PROMO
            if(products.containsKey(String.valueOf(11))) {

                final JSONObject instagramPromoProductObj = products.get(String.valueOf(11));
                productName = instagramPromoProductObj.getString("name");
                LinearLayout product_instagrampromo_ad_layout = findViewById(R.id.product_instagrampromo_ad_layout);
                product_instagrampromo_ad_layout.setVisibility(View.VISIBLE);


                product_instagrampromo_ad_layout.setOnClickListener(new View.OnClickListener() {
                    public void onClick(View v) {

                            Intent intent = new Intent(AdDetailActivity.this, BuyProductActivity.class);
                            intent.putExtra("ad_slug", ad_slug);
                            intent.putExtra("product", instagramPromoProductObj.toString());
                            startActivityForResult(intent, 1);

                    }
                });

                ((TextView) findViewById(R.id.product_instagrampromo_ad_txt)).setText(productName);
            }

//PRODUCT PAINT AD
            if (products.containsKey(String.valueOf(2))) {

                final JSONObject colorProductObj = products.get(String.valueOf(2));
                productName = colorProductObj.getString("name");
                LinearLayout product_paint_ad_layout = findViewById(R.id.product_paint_ad_layout);
                product_paint_ad_layout.setVisibility(View.VISIBLE);

                product_paint_ad_layout.setOnClickListener(new View.OnClickListener() {
                    public void onClick(View v) {
                        try {
                            Intent intent = new Intent(AdDetailActivity.this, BuyProductActivity.class);
                            intent.putExtra("ad_slug", ad_slug);
                            intent.putExtra("product", colorProductObj.toString());
                            intent.putExtra("category_id", adObject.getInt("category"));
                            intent.putExtra("date_until", adObject.getString("colored_until"));
                            startActivityForResult(intent, 1);
                        } catch (JSONException e) {

                        }

                    }
                });

                TextView product_paint_ad_txt = findViewById(R.id.product_paint_ad_txt);


                // A coloured ad shows the "painted" text instead of the product name.
                if (!adObject.isNull("ad_color") && adObject.getString("ad_color").length() > 0) {
                    product_paint_ad_txt.setText(getResources().getString(R.string.painted_ad_txt));
                } else {
                    product_paint_ad_txt.setText(productName);
                }

            }

//PRODUCT AUTOUP AD
            if (products.containsKey(String.valueOf(3))) {

                final JSONObject autoupProductObj = products.get(String.valueOf(3));
                productName = autoupProductObj.getString("name");
                LinearLayout product_autoup_ad_layout = findViewById(R.id.product_autoup_ad_layout);
                product_autoup_ad_layout.setVisibility(View.VISIBLE);

                product_autoup_ad_layout.setOnClickListener(new View.OnClickListener() {
                    public void onClick(View v) {
                        try {
                            Intent intent = new Intent(AdDetailActivity.this, BuyProductActivity.class);
                            intent.putExtra("ad_slug", ad_slug);
                            intent.putExtra("product", autoupProductObj.toString());
                            intent.putExtra("date_until", adObject.getString("autoup_until"));

                            startActivityForResult(intent, 1);
                        } catch (JSONException e) {

                        }

                    }
                });

               ((TextView) findViewById(R.id.product_autoup_txt)).setText(productName);

            }

//PRODUCT URGENT AD
            if (products.containsKey(String.valueOf(4))) {

                final JSONObject urgentProductObj = products.get(String.valueOf(4));
                productName = urgentProductObj.getString("name");
                LinearLayout product_urgent_ad_layout = findViewById(R.id.product_urgent_ad_layout);
                product_urgent_ad_layout.setVisibility(View.VISIBLE);

                product_urgent_ad_layout.setOnClickListener(new View.OnClickListener() {
                    public void onClick(View v) {
                        try {
                            Intent intent = new Intent(AdDetailActivity.this, BuyProductActivity.class);
                            intent.putExtra("ad_slug", ad_slug);
                            intent.putExtra("product", urgentProductObj.toString());
                            intent.putExtra("date_until", adObject.getString("urgent_until"));

                            startActivityForResult(intent, 1);
                        } catch (JSONException e) {

                        }

                    }
                });

                ((TextView) findViewById(R.id.product_urgent_ad_txt)).setText(productName);
            }

        } catch (JSONException e) {

        }
    }

    /**
     * Fetches the ad again with no_counter, replaces only adObject and then runs the callback. A
     * non-success outcome or a failure leaves the old object in place and skips the callback, so
     * ad_id, images and the other fields are not refreshed.
     */
    private void  updateAdPaidDates(int ad_id,final Runnable callback) {


        ApiRestClient.get("/ads/"+ad_id+"?no_counter=1",null, new JsonHttpResponseHandler() {
            @Override
            public void onSuccess(int statusCode, Header[] headers, JSONArray data) {

            }

            @Override
            public void onSuccess(int statusCode, Header[] headers, JSONObject jsonObject) {

                JSONObject data;
                try {
                    if (jsonObject != null && jsonObject.has("outcome") && jsonObject.getString("outcome").equals("success")) {
                        data = jsonObject.getJSONObject("data");

                        AdModel adModel = new AdModel(AdDetailActivity.this,app);
                        data = adModel.build(data);
                        adObject = new JSONObject(data.toString());
                        callback.run();
                    }
                } catch (JSONException e) {

                }

            }

            @Override
            public void onFailure(int statusCode, Header[] headers, String response, Throwable throwable) {

            }

            @Override
            public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONObject jsonObject) {

            }
        });

    }

    /**
     * Fills the seller row. The avatar loads through Ion with the account icon as placeholder and
     * error image. An empty name falls back to a generic user label.
     */
    private void setUserSellerRow(String img,String name,final String user_hash,int ads_count) {

        //user img
        final ImageView userAvatar_img = findViewById(R.id.userAvatar_img);

        Utilities.isNightMode(this);

        Ion.with(userAvatar_img)
                .placeholder(R.drawable.account_avatar_ic)
                .error(R.drawable.account_avatar_ic)
                .load(img);


        //username
        ((TextView) findViewById(R.id.username_txt)).setText(name.isEmpty() ? getResources().getString(R.string.user) : name);

        //Link the row of seller
        LinearLayout userinfo_layout = findViewById(R.id.userinfo_layout);
        userinfo_layout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                    // The default target is the seller's ad list, found by user_hash.
                    Intent intent = new Intent(AdDetailActivity.this, AdsSellerActivity.class);
                    intent.putExtra("user_hash", user_hash);
                    // A shop's ad opens the shop's page, as the seller row of the ads list does.
                    if (dealer_id > 0) intent = new Intent(AdDetailActivity.this, CompanyDetailActivity.class).putExtra("dealer_id", dealer_id);
                    startActivity(intent);

            }
        });

        //ads count of user
        String ads_amount_txt = getResources().getQuantityString(R.plurals.number_of_user_ads, ads_count,ads_count);
        ((TextView) findViewById(R.id.user_ads_amount_txt)).setText(ads_amount_txt);


    }

    /**
     * Requests the ad without the no_counter flag that getAd and updateAdPaidDates send. From the
     * reply it fills the seller row and, unless comments are disabled, the comment button text.
     */
    private void  incrementVisitor() {

        ApiRestClient.get("/ads/" + this.ad_id, null, new JsonHttpResponseHandler() {
            @Override
            public void onSuccess(int statusCode, Header[] headers, JSONArray data) {

            }

            @Override
            public void onSuccess(int statusCode, Header[] headers, JSONObject data) {

                JSONObject user = null;
                JSONArray comments = null;


                try {
                    if (data != null && data.has("outcome") && data.getString("outcome").equals("success")) {
                        user = data.getJSONObject("data");

                        setUserSellerRow(user.getString("user_image"),user.getString("user_name"),user.getString("user_hash"),user.getInt("user_ads_count"));

                        // Skipped when comment_allowed is 2 at the time the reply arrives, so the
                        // disabled text set by the build stays.
                        if(AdDetailActivity.this.comment_allowed != 2) {

                            comments = user.getJSONArray("comments");

                            // Counts top-level comments plus their children. Two comments with 3
                            // and 0 replies give 5.
                            AdDetailActivity.this.numOfComments = 0;
                            for (int i = 0; i < comments.length(); i++) {

                                ++AdDetailActivity.this.numOfComments;

                                JSONArray responses = ((JSONObject) comments.get(i)).getJSONArray("children");
                                AdDetailActivity.this.numOfComments += responses.length();
                            }


                            Button comments_btn = findViewById(R.id.comments_btn);

                            if(AdDetailActivity.this.numOfComments>0){

//get total number
                                JSONObject curUser = AdDetailActivity.this.app.getUserObject();
                                int unreadCount = 0;
                                //unread count for owner
                                if(curUser.has("id") && AdDetailActivity.this.adObject!=null && AdDetailActivity.this.adObject.getInt("user_id") == curUser.getInt("id")) {
                                     unreadCount = AdDetailActivity.this.adObject.getInt("unread_count");
                                }

                                // Utilities combines the total and the unread count into the
                                // button text.
                                comments_btn.setText(Utilities.commentsTotalAndNew(AdDetailActivity.this.numOfComments,unreadCount,AdDetailActivity.this));
                            }else comments_btn.setText(getResources().getString(R.string.no_comments));


                            // With isAutoPush, the comments screen opens only once the count is
                            // known, so numOfComments is passed along.
                            if(AdDetailActivity.this.isAutoPush){
                                showComments(AdDetailActivity.this.isAutoPush);
                            }
                        }



                    }
                } catch (JSONException e) {

                }
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, String response, Throwable throwable) {

            }


            @Override
            public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONObject jsonObject) {

            }
        });

    }

    /**
     * Packs the ids, flags and comment count into one JSON string extra. Its result comes back
     * through onActivityResult with request code 1.
     */
    private void showComments(boolean autopush) {

        Intent intent = null;

        try {

            intent = new Intent(this, CommentsAdActivity.class);
            JSONObject jsonObject = new JSONObject();

            intent.putExtra("data", jsonObject.put("ad_id", this.ad_id).put("ad_user_id", this.ad_user_id).put("user_id", this.user_id).put("loggedin_dealer_id", this.loggedin_dealer_id).put("dealer_id", this.dealer_id).put("endpoint", "ads").put("numOfComments", this.numOfComments).put("comment_allowed", this.comment_allowed).put("isAutoPush", autopush).put("comment_id", this.comment_id).toString());
            startActivityForResult(intent, 1);
            // Stored after launch so that later automatic opens keep the same flag.
            this.isAutoPush = autopush;

        } catch (JSONException e) {
        }

    }


//Share
    /**
     * Set a share intent
     */
    private void setShareIntent(Intent shareIntent) {
        if (mShareActionProvider != null) {
            mShareActionProvider.setShareIntent(shareIntent);
        }
    }


    /**
     * Chooses the action from curSliderPosition. With slides a, video, b, banner, position 1 plays
     * the video, position 3 runs the banner action, and positions 0 and 2 open the full-screen
     * gallery at that position.
     */
    @Override
    public void onSliderClick(BaseSliderView slider) {
        Intent intent = new Intent(this, FullScreenView.class);
        try {
            // A video URL with one slide means the only slide is the video, which happens when the
            // ad has no images.
            if ((this.video_url.length() > 0 && this.curSliderPosition == 1) || (this.video_url.length() > 0 && this.images.length()==1)) {
                this.doPlayVideo(this.activity);
            } else if (this.adObject.optJSONObject("banner") != null) {
                // The banner is the last entry of images, so its index is images.length() - 1.
                if (this.curSliderPosition == this.images.length() - 1) {
                    this.doLastAdBanner(this.activity);
                } else {
                    intent.putExtra("banner", this.adObject.get("banner").toString());
                    intent.putExtra("title", this.title);
                    intent.putExtra("position", String.valueOf(this.curSliderPosition));
                    intent.putExtra("images", this.images.toString());
                    intent.putExtra("video_url", this.video_url);
                    intent.putExtra("class", this.activity.getClass().getSimpleName());
                    startActivity(intent);
                }
            } else {
                intent.putExtra("title", this.title);
                intent.putExtra("position", String.valueOf(this.curSliderPosition));
                intent.putExtra("images", this.images.toString());
                intent.putExtra("video_url", this.video_url);
                // Only the non-banner branch tells the viewer whether the extra ad slide exists.
                intent.putExtra("isYandex", this.hasYandexBanner);
                intent.putExtra("class", this.activity.getClass().getSimpleName());
                startActivity(intent);
            }
        } catch (JSONException e) {
        }
    }
    @Override
    public void onPageScrolled(int i, float v, int i1) {



    }

    /**
     * Updates the counter and the urgent badge for the selected slide. With two images, no video,
     * no banner and a non-VIP ad, slide 2 equals images.length(), so the counter reads the "ad"
     * label and the badge is hidden.
     */
    @Override
    public void onPageSelected(int i) {

        try {

            String counterTxt = String.valueOf(i + 1) + "/" + this.lengthOfImages;
            this.current_img_slide_txt.setText(counterTxt);
            this.curSliderPosition = i;

            if ((this.video_url.length() > 0 && this.curSliderPosition == 1) || (this.video_url.length() > 0 && this.images.length()==1)) {

                //video slide: nothing else to update
            }

            else if (this.adObject.optJSONObject("banner") != null && this.curSliderPosition == this.images.length()-1) {

                final String counterTxt2 = getResources().getString(R.string.ad);
                this.current_img_slide_txt.setText(counterTxt2);

                // An impression event is logged each time the banner slide is selected, not once
                // per visit.
                this.sendAdLastViewedEvent();

            }else if (this.hasYandexBanner && this.curSliderPosition == this.images.length()) {

                final String counterTxt2 = getResources().getString(R.string.ad);
                this.current_img_slide_txt.setText(counterTxt2);
                this.urgent_ad_badge_layout.setVisibility(View.GONE);


            } else if (!this.adObject.isNull("is_urgent") && this.adObject.getInt("is_urgent") == 1) {

                // On ordinary slides the urgent badge returns for urgent ads, so it shows again
                // after leaving an ad slide.
                this.urgent_ad_badge_layout.setVisibility(View.VISIBLE);

            } else {
                this.urgent_ad_badge_layout.setVisibility(View.GONE);
            }




        } catch (JSONException e) {
        }

    }

    @Override
    public void onPageScrollStateChanged(int i) {

    }

    /**
     * For the ad's owner, or one fixed user id, hides the favorite item, shows the edit item and
     * the owner layout, and hides the complaint button. Nothing happens without login, a loaded ad
     * and an inflated menu.
     */
    private void showEditLayout(Menu menu) {

        try {
        if (SharedData.isLoggedIn && this.adObject!=null && menu!=null && (this.adObject.getInt("user_id") == this.user_id || this.user_id == 135)) {


                menu.findItem(R.id.menu_item_favorite).setVisible(false);
                menu.findItem(R.id.menu_item_edit).setVisible(true);
                LinearLayout edit_layout = findViewById(R.id.edit_layout);
                edit_layout.setVisibility(View.VISIBLE);
                complain_btn = findViewById(R.id.complain_btn);
                complain_btn.setVisibility(View.GONE);
            }
        } catch (JSONException e) {
        }


    }
    /**
     * Keeps the menu for showEditLayout, draws the share and edit icons, hides edit by default and
     * sets the favorite icon from is_favorite.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {

        getMenuInflater().inflate(R.menu.menu_ad_detail, menu);
        this.menu = menu;

        MenuItem favoriteMenuItm = menu.findItem(R.id.menu_item_favorite);

        MenuItem mShareItem = menu.findItem(R.id.menu_item_share);



        mShareItem.setIcon(new IconicsDrawable(this).icon(GoogleMaterial.Icon.gmd_share).color(Color.WHITE).sizeDp(20));


        MenuItem editMenuItm = menu.findItem(R.id.menu_item_edit);
        editMenuItm.setIcon(new IconicsDrawable(this).icon(GoogleMaterial.Icon.gmd_edit).color(Color.WHITE).sizeDp(20));
        editMenuItm.setVisible(false);

        showEditLayout(menu);


        if (favoriteMenuItm != null) {
            this.favoriteMenuItem = favoriteMenuItm;
            setFavoriteMenuItem();
        }
        return true;
    }

    /**
     * To show Modal bottom sheet
     */
    private void  showPhoneOptionsBottomSheet() {


        // With one phone, it goes straight to the contact options. With more, it shows a chooser
        // whose pick comes back through bottomSheetItemClicked. A call is logged either way.
        try {

            if (this.phones.length() == 1) {
                this.phoneNumber = this.phones.getJSONObject(0).getString("name");
                this.showContactOptionsBottomSheet();

            } else {
                //let the user choose one of the phones

                ItemObj page = new ItemObj(getResources().getString(R.string.select_phone), "", 0, "select_phone", false, false, -1);
                this.bottomSheetChoosePhone = new BottomSheetCustomFragment(page,this.phones,this);
                this.bottomSheetChoosePhone.setCallback(this);
                this.bottomSheetChoosePhone.show(this.getSupportFragmentManager(), this.bottomSheetChoosePhone.getTag());
            }

            ApiRestClient.logCall(this.ad_id);     //LOGCALL

        } catch (JSONException e) {

        }

    }

    /**
     * Closes the chooser and, for the phone chooser, takes the picked object's "name", which is
     * the number built from phones.
     */
    @Override
    public void bottomSheetItemClicked(ItemObj page, int position, JSONObject jsonObject) {
        if(this.bottomSheetChoosePhone!=null) {
            this.bottomSheetChoosePhone.dismiss();
        }

        try {

        if (page.key == "select_phone") {
            this.phoneNumber = jsonObject.getString("name");
            this.showContactOptionsBottomSheet();
        }
          }catch(JSONException e) {
        }
    }

    /**
     * show the options on what to do with the number -->
     * call, SMS, copy, WhatsApp
     */
    public void showContactOptionsBottomSheet() {

        // A new sheet is created on every open. The field keeps it so the listeners in
        // bottomSheetDone can dismiss it.
        bottomSheetFragment = new BottomSheetContactFragment(this);
        bottomSheetFragment.show(this.getSupportFragmentManager(), bottomSheetFragment.getTag());

    }


    /**
     * Wires the sheet's call, copy, SMS and WhatsApp actions. Each reads phoneNumber at click
     * time.
     */
    @Override
    public void bottomSheetDone(View v) {

        LinearLayout call_action_lt = v.findViewById(R.id.call_action_lt);
        call_action_lt.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Cleared so that onCall dials the chosen ad phone, not the banner's phone.
                isLastAdCall = false;
                AdDetailActivity.this.onCall(phoneNumber);
                bottomSheetFragment.dismiss();
            }
        });

        LinearLayout copy_action_lt = v.findViewById(R.id.copy_action_lt);
        copy_action_lt.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                Utilities.copyToClipboard(AdDetailActivity.this, phoneNumber,getResources().getString(R.string.number_copied));
                bottomSheetFragment.dismiss();
            }
        });

        LinearLayout sms_action_lt = v.findViewById(R.id.sms_action_lt);
        sms_action_lt.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                try {

                    Bundle bundle = new Bundle();
                    bundle.putString(FirebaseAnalytics.Param.CONTENT_TYPE,"ad");
                    bundle.putString(FirebaseAnalytics.Param.ITEM_ID, ad_slug);
                    mFirebaseAnalytics.logEvent("sms_send", bundle);

                    // The "sms:" URI opens a messaging app addressed to the number, and the extra
                    // pre-fills the body.
                    Intent smsIntent = new Intent(Intent.ACTION_VIEW,Uri.parse("sms:" + phoneNumber));
                    smsIntent.putExtra("sms_body", getResources().getString(R.string.request_from_mashina));
                    startActivity(smsIntent);

                    bottomSheetFragment.dismiss();
                }catch (java.lang.SecurityException e) {
                    Utilities.showDialog(AdDetailActivity.this, getResources().getString(R.string.error_occured_please_try_again));
                }
            }
        });

        LinearLayout whatsapp_action_lt = v.findViewById(R.id.whatsapp_action_lt);
        whatsapp_action_lt.setOnClickListener( new View.OnClickListener() {
            @Override
            public void onClick(View v)  {

                PackageManager pm=getPackageManager();
                Intent sendIntent = new Intent(Intent.ACTION_VIEW);
                try {
                    // The number is passed as the phone parameter with empty text. The intent is
                    // limited to the WhatsApp package.
                    String url = "https://api.whatsapp.com/send?phone="+phoneNumber+"&text=";
                    sendIntent.setPackage("com.whatsapp");
                    sendIntent.setData(Uri.parse(url));
                    // throws NameNotFoundException when WhatsApp is not installed
                    pm.getPackageInfo("com.whatsapp", PackageManager.GET_META_DATA);
                    if(sendIntent.resolveActivity(pm)!=null){
                        startActivity(sendIntent);
                        bottomSheetFragment.dismiss();
                    }

                    // The event is logged once the package is found, even if no activity resolved
                    // the intent.
                    Bundle bundle = new Bundle();
                    bundle.putString(FirebaseAnalytics.Param.CONTENT_TYPE,"ad");
                    bundle.putString(FirebaseAnalytics.Param.ITEM_ID, ad_slug);
                    mFirebaseAnalytics.logEvent("whatsapp", bundle);


                } catch (PackageManager.NameNotFoundException e) {
                    Utilities.showDialog(AdDetailActivity.this, getResources().getString(R.string.whatsapp_not_installed));
                }

            }
        });
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        // Handle action bar item clicks here. The action bar will
        // automatically handle clicks on the Home/Up button, so long
        // as you specify a parent activity in AndroidManifest.xml.
        int id = item.getItemId();

        // Toggles the favorite from the current state and marks the action so that Back reports
        // the result.
        if (id == R.id.menu_item_favorite) {
            this.isFavoriteAction = true;
            if (this.is_favorite) {
                this.removeFavorite();
            } else {
                this.addFavorite();
            }
        } else if (id == R.id.menu_item_edit) {
            this.edit();
        } else if (id == R.id.menu_item_share) {

            // Shares the same slug-based link that the copy button builds.
            Utilities.share("https://www.classifieds.example/details/" + this.ad_slug,this,this.mFirebaseAnalytics);
        }

        return super.onOptionsItemSelected(item);
    }

    /**
     * Shows the action list as radio choices with nothing preselected (position -1). The chosen
     * position comes back through onPositiveClick.
     */
    private void edit() {

        FragmentManager fm = getFragmentManager();
        AlertDialogRadio alertDialog  = new AlertDialogRadio ();
        Bundle bundle = new Bundle();
        bundle.putString("title", this.getResources().getString(R.string.action));
        bundle.putInt("position", -1);
        bundle.putString("list",editAdActionList.toString());
        alertDialog.setArguments(bundle);
        alertDialog.show(fm, "alert_dialog_radio");
    }

    /**
     * The position indexes editAdActionList, which must be the list the dialog showed. onResume
     * points the static back at this instance's list for that reason.
     */
    @Override
    public void onPositiveClick(int cur_pos) {

        try {
            JSONObject object = this.editAdActionList.get(cur_pos);
            if (object.getString("key").equals("up")) {
                this.doUp();
            } else if (object.getString("key").equals("edit")) {
                this.doEdit();
            } else if (object.getString("key").equals("deactivate")) {
                this.showInActivateDialog(this, getResources().getString(R.string.are_you_sure_to_inactivate_ad));
            } else if (object.getString("key").equals("activate")) {
                this.showActivateDialog(this, getResources().getString(R.string.are_u_sure_want_restore_ad));
            } else if (object.getString("key").equals("delete")) {
                this.showDeleteDialog(this, getResources().getString(R.string.are_you_sure_to_delete_ad));
            }
        } catch (JSONException e) {
        }

    }

    /**
     * Guest favorites are stored as ad id strings, so the id is compared as text.
     */
    private boolean  checkLocalFavorite() {

        Set<String> localSet = this.app.getStringSet("favorites");
        List<String> localFavorites = new ArrayList<String>(localSet);

        return localFavorites.contains(String.valueOf(this.ad_id));
    }

    private void  setFavoriteMenuItem() {


        if (this.favoriteMenuItem == null) {
            return;
        }
        IconicsDrawable icon_ = this.is_favorite ? new IconicsDrawable(this).icon(GoogleMaterial.Icon.gmd_favorite).color(Color.WHITE).sizeDp(20) : new IconicsDrawable(this).icon(GoogleMaterial.Icon.gmd_favorite_border).color(Color.WHITE).sizeDp(20);
        this.favoriteMenuItem.setIcon(icon_);


    }

    /**
     * An ad_id of 0, such as before a slug lookup has built the ad, does nothing. Logged-in users
     * POST to the server; guests add the id to the local set, where the HashSet keeps a second add
     * of the same id as one entry.
     */
    public void  addFavorite() {

        if (this.ad_id > 0) {

            this.progressDialog.show();

            if (SharedData.isLoggedIn) {

                ApiRestClient.post("/ads/" + this.ad_id + "/favourite", this.postParams, new JsonHttpResponseHandler() {
                    @Override
                    public void onSuccess(int statusCode, Header[] headers, JSONArray data) {

                        progressDialog.hide();
                    }

                    @Override
                    public void onSuccess(int statusCode, Header[] headers, JSONObject data) {

                            try {
                                if (data != null && data.has("outcome") && data.getString("outcome").equals("success")) {
                                    addFavoriteSuccess();
                                }
                            } catch (JSONException e) {

                                // A JSON error in the reply shows the add-failed message. A
                                // non-success outcome only hides the dialog.
                                Utilities.showDialog(AdDetailActivity.this, AdDetailActivity.this.getResources().getString(R.string.error_favorite_add));
                            }

                            progressDialog.hide();
                    }


                    @Override
                    public void onFailure(int statusCode, Header[] headers, String response, Throwable throwable) {

                            Utilities.showDialog(AdDetailActivity.this, AdDetailActivity.this.getResources().getString(R.string.error_favorite_add));
                            progressDialog.hide();

                    }

                    @Override
                    public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONObject jsonObject) {

                            Utilities.showDialog(AdDetailActivity.this, AdDetailActivity.this.getResources().getString(R.string.error_favorite_add));
                            progressDialog.hide();
                    }

                });
            } else {


                Set<String> localSet = this.app.getStringSet("favorites");
                List<String> localFavorites = new ArrayList<String>(localSet);
                localFavorites.add(String.valueOf(this.ad_id));

                Set<String> newLocalSet = new HashSet<>();
                newLocalSet.addAll(localFavorites);
                this.app.saveSetToPref("favorites", newLocalSet);
                this.addFavoriteSuccess();
                this.progressDialog.hide();
            }
        }
    }
    /**
     * Mirrors addFavorite. For guests, removing an id that is not in the set saves the set
     * unchanged.
     */
    public void  removeFavorite() {

        if (this.ad_id > 0) {

            this.progressDialog.show();

            if (SharedData.isLoggedIn) {
                ApiRestClient.delete("/ads/" + this.ad_id + "/favourite", null, new JsonHttpResponseHandler() {
                    @Override
                    public void onSuccess(int statusCode, Header[] headers, JSONArray data) {

                        progressDialog.hide();
                    }

                    @Override
                    public void onSuccess(int statusCode, Header[] headers, JSONObject data) {

                            try {
                                if (data != null && data.has("outcome") && data.getString("outcome").equals("success")) {
                                    removeFavoriteSuccess();
                                }
                            } catch (JSONException e) {

                                Utilities.showDialog(AdDetailActivity.this, AdDetailActivity.this.getResources().getString(R.string.error_favorite_remove));
                            }

                            progressDialog.hide();

                    }

                    @Override
                    public void onFailure(int statusCode, Header[] headers, String response, Throwable throwable) {

                            Utilities.showDialog(AdDetailActivity.this, AdDetailActivity.this.getResources().getString(R.string.error_favorite_remove));
                            progressDialog.hide();
                    }

                    @Override
                    public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONObject jsonObject) {

                            Utilities.showDialog(AdDetailActivity.this, AdDetailActivity.this.getResources().getString(R.string.error_favorite_remove));
                            progressDialog.hide();
                    }

                });
            } else {


                Set<String> localSet = this.app.getStringSet("favorites");
                List<String> localFavorites = new ArrayList<String>(localSet);
                localFavorites.remove(String.valueOf(this.ad_id));

                Set<String> newLocalSet = new HashSet<>();
                newLocalSet.addAll(localFavorites);
                this.app.saveSetToPref("favorites", newLocalSet);

                this.removeFavoriteSuccess();
                this.progressDialog.hide();
            }
        }
    }

    /**
     * Updates the flag and the icon and shows a toast. removeFavoriteSuccess updates the icon
     * silently.
     */
    private void addFavoriteSuccess() {

        this.is_favorite = true;
        this.setFavoriteMenuItem();
        Utilities.showToastMsg(this, this.getResources().getString(R.string.ad_added_to_favorites));
    }

    private void removeFavoriteSuccess() {

        this.is_favorite = false;
        this.setFavoriteMenuItem();
    }


    /**
     * Every child screen uses request code 1, so only the result extras tell them apart. "data"
     * rebuilds the view and records isEditSuccess, "writeModerator" closes with doRefresh, and
     * "product_id" refreshes the paid rows.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode,resultCode,data);

//rebuild the view if there is edit
        if(resultCode==RESULT_OK){

            if(data.hasExtra("data")) {
                String moduleData = data.getStringExtra("data");
                this.isEditSuccess = data.getBooleanExtra("isEditSuccess", false);

                this.buildAdDetailActivity(moduleData);

            } else if (data.hasExtra("writeModerator")){

                Intent i = new Intent();
                i.putExtra("doRefresh",true);
                setResult(RESULT_OK,i);
                AdDetailActivity.this.finish();

            } else if(data!=null && data.hasExtra("product_id")) {

                // Only the paid-service rows are rebuilt, from the refreshed adObject.
                this.updateAdPaidDates(this.ad_id, new Runnable() {
                    @Override public void run() {
                        AdDetailActivity.this.buildPaidServicesActions();
                    }
                });

            }
        }
    }

    /**
     * While isLastAdCall is set, the banner's non-empty phone replaces the number. A missing
     * banner throws a JSONException, which is caught, so the number is kept. Without CALL_PHONE it
     * requests the permission with code 123 and places no call yet.
     */
    public void onCall(String number) {

        int permissionCheck = ContextCompat.checkSelfPermission(AdDetailActivity.this,
                Manifest.permission.CALL_PHONE);

        try {
            number = this.isLastAdCall && !((JSONObject) this.adObject.get("banner")).getString("phone").equals("") && !((JSONObject) this.adObject.get("banner")).getString("phone").equals(null) ? ((JSONObject) this.adObject.get("banner")).getString("phone") : number;
        } catch (JSONException e) {
        }

        if (permissionCheck != PackageManager.PERMISSION_GRANTED) {

            ActivityCompat.requestPermissions(AdDetailActivity.this,
                    new String[]{Manifest.permission.CALL_PHONE},
                    123);
       }else {
            try {
                startActivity(new Intent(Intent.ACTION_CALL, Uri.parse("tel:" + number)));

                    Bundle bundle = new Bundle();
                    bundle.putString(FirebaseAnalytics.Param.CONTENT_TYPE,"ad");
                    bundle.putString(FirebaseAnalytics.Param.ITEM_ID, ad_slug);
                    mFirebaseAnalytics.logEvent("call_start", bundle);

            } catch (java.lang.SecurityException e) {
                Utilities.showDialog(AdDetailActivity.this, getResources().getString(R.string.error_occured_please_try_again));

            }
        }

    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // Retries only for code 123 when granted. It passes phoneNumber, but onCall applies the
        // banner substitution again, so a banner call still dials the banner phone.
        if (requestCode == 123 && grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {

            this.onCall(this.phoneNumber);
        }
    }


    //Ask user to confirm restoring their ad
    private void showActivateDialog(Context context,String msg) {

        // A dialog that cannot be cancelled. Yes runs doActivate, No dismisses it. The other two
        // dialogs follow the same pattern.
        final AlertDialog.Builder builder = new AlertDialog.Builder(context);

            builder.setMessage(msg)
                    .setCancelable(false)
                    .setPositiveButton(getResources().getString(R.string.yes), new DialogInterface.OnClickListener() {
                        public void onClick(final DialogInterface dialog, final int id) {

                            AdDetailActivity.this.doActivate();

                        }

                    })

                    .setNegativeButton(getResources().getString(R.string.no), new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int id) {
                            dialog.dismiss();
                        }
                    });

            final AlertDialog alert = builder.create();
            alert.show();



    }

    private void showInActivateDialog(Context context,String msg) {

        // Yes runs doInactivate, which closes the screen once the server confirms.
        final AlertDialog.Builder builder = new AlertDialog.Builder(context);

            builder.setMessage(msg)
                    .setCancelable(false)
                    .setPositiveButton(getResources().getString(R.string.yes), new DialogInterface.OnClickListener() {
                        public void onClick(final DialogInterface dialog, final int id) {

                            AdDetailActivity.this.doInactivate();

                        }

                    })

                    .setNegativeButton(getResources().getString(R.string.no), new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int id) {
                            dialog.dismiss();
                        }
                    });

            final AlertDialog alert = builder.create();
            alert.show();


    }
    private void showDeleteDialog(Context context,String msg) {

        // Yes runs doDelete, which closes the screen once the server confirms.
        final AlertDialog.Builder builder = new AlertDialog.Builder(context);

            builder.setMessage(msg)
                    .setCancelable(false)
                    .setPositiveButton(getResources().getString(R.string.yes), new DialogInterface.OnClickListener() {
                        public void onClick(final DialogInterface dialog, final int id) {

                            AdDetailActivity.this.doDelete();

                        }

                    })

                    .setNegativeButton(getResources().getString(R.string.no), new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int id) {
                            dialog.dismiss();
                        }
                    });

            final AlertDialog alert = builder.create();
            alert.show();



    }

    /**
     * POSTs to the slug's up endpoint. Any JSONObject reply counts as success and closes the
     * screen with doRefresh. A JSON error reply with outcome "error" shows its user_message as a
     * toast.
     */
    private void doUp() {

        ApiRestClient.post("/ads/" + this.ad_slug + "/up", null, new JsonHttpResponseHandler() {
            @Override
            public void onSuccess(int statusCode, Header[] headers, JSONArray data) {

            }

            @Override
            public void onSuccess(int statusCode, Header[] headers, JSONObject data) {
                Utilities.showToastMsg(AdDetailActivity.this, AdDetailActivity.this.getResources().getString(R.string.ad_has_been_upped));

                Intent i = new Intent();
                i.putExtra("doRefresh",true);
                setResult(RESULT_OK,i);
                AdDetailActivity.this.finish();
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, String response, Throwable throwable) {

            }

            @Override
            public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONObject jsonObject) {


                JSONObject response = jsonObject;
                try {


                    if (response != null && response.getString("outcome").equals("error")) {
                        JSONObject dt = response.getJSONObject("data");
                        Utilities.showToastMsg(AdDetailActivity.this, dt.getString("user_message"));
                    }

                } catch (JSONException e) {
                }

            }
        });
    }
    /**
     * Sends the whole current ad JSON to the edit screen. Its "data" result rebuilds this view
     * through onActivityResult.
     */
    private void doEdit() {

        Intent intent = new Intent(this, EditAdActivity.class);
        intent.putExtra("type_id", this.type_id);
        intent.putExtra("data", this.adObject.toString());
        startActivityForResult(intent, 1);



    }
    /**
     * PATCHes the activate endpoint. Any JSONObject reply shows a toast and closes with doRefresh,
     * and failures leave the screen open without a message.
     */
    private void doActivate() {

        ApiRestClient.patch("/ads/" + this.ad_slug + "/activate", null, new JsonHttpResponseHandler() {
            @Override
            public void onSuccess(int statusCode, Header[] headers, JSONArray data) {

            }

            @Override
            public void onSuccess(int statusCode, Header[] headers, JSONObject data) {
                Utilities.showToastMsg(AdDetailActivity.this, AdDetailActivity.this.getResources().getString(R.string.ad_has_been_activated));

                Intent i = new Intent();
                i.putExtra("doRefresh",true);
                setResult(RESULT_OK,i);
                AdDetailActivity.this.finish();
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, String response, Throwable throwable) {

            }

            @Override
            public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONObject jsonObject) {

            }
        });
    }
    /**
     * PATCHes the deactivate endpoint, with the same success and failure handling as doActivate.
     */
    private void doInactivate() {

        ApiRestClient.patch("/ads/" + this.ad_slug + "/deactivate", null, new JsonHttpResponseHandler() {
            @Override
            public void onSuccess(int statusCode, Header[] headers, JSONArray data) {

            }

            @Override
            public void onSuccess(int statusCode, Header[] headers, JSONObject data) {
                Utilities.showToastMsg(AdDetailActivity.this, AdDetailActivity.this.getResources().getString(R.string.ad_has_been_inactivated));
                Intent i = new Intent();
                i.putExtra("doRefresh",true);
                setResult(RESULT_OK,i);
                AdDetailActivity.this.finish();
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, String response, Throwable throwable) {

            }

            @Override
            public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONObject jsonObject) {

            }
        });
    }
    /**
     * Sends DELETE for the ad's slug. On a JSONObject reply it finishes with doRefresh so the
     * caller reloads its list.
     */
    private void doDelete() {

        ApiRestClient.delete("/ads/" + this.ad_slug, null, new JsonHttpResponseHandler() {
            @Override
            public void onSuccess(int statusCode, Header[] headers, JSONArray data) {

            }

            @Override
            public void onSuccess(int statusCode, Header[] headers, JSONObject data) {
                Utilities.showToastMsg(AdDetailActivity.this, AdDetailActivity.this.getResources().getString(R.string.ad_has_been_deleted));

                Intent i = new Intent();
                i.putExtra("doRefresh",true);
                setResult(RESULT_OK,i);
                AdDetailActivity.this.finish();
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, String response, Throwable throwable) {

            }

            @Override
            public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONObject jsonObject) {

            }
        });


    }


    /**
     * An edit result takes precedence: it returns doRefresh. Otherwise, after a favorite tap, it
     * returns is_favorite as 1 or 0. With neither, Back behaves normally.
     */
    @Override
    public void onBackPressed()
    {
        if(this.isEditSuccess){
            Intent i = new Intent();
            i.putExtra("doRefresh", true);
            setResult(RESULT_OK, i);
            AdDetailActivity.this.finish();
        } else if (this.isFavoriteAction) {
            Intent i = new Intent();
            i.putExtra("is_favorite", (this.is_favorite) ? 1 : 0);
            setResult(RESULT_OK, i);
            AdDetailActivity.this.finish();
        } else {
            super.onBackPressed();
        }
    }

    /**
     * Logs a banner impression with the banner's campaign. With no banner object or no campaign,
     * the JSONException is caught and nothing is logged.
     */
    @Override
    public void sendAdLastViewedEvent() {
        try {

            String campaign = ((JSONObject) this.adObject.get("banner")).getString("campaign");
            Bundle bundle = new Bundle();
            bundle.putString(FirebaseAnalytics.Param.CONTENT_TYPE, "ad");
            bundle.putString(FirebaseAnalytics.Param.ITEM_ID, ad_slug);
            bundle.putString("campaign", campaign);
            bundle.putString("banner", "last-photo");

           mFirebaseAnalytics.logEvent("banner_impression", bundle);

        }catch (JSONException e) {
        }

    }

    /**
     * A banner with a null or empty phone opens its URL and logs a click. A banner with a phone
     * shows a dialog with "+" and the number, and Call sets isLastAdCall so that onCall and a
     * permission retry dial the banner phone.
     */
    @Override
    public void doLastAdBanner(Context context) {
        try {
            final JSONObject banner = (JSONObject) this.adObject.get("banner");
            final String campaign = banner.getString("campaign");
            if (banner.isNull("phone") || banner.getString("phone").isEmpty()) {
                startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(banner.getString("url"))));

                Bundle bundle = new Bundle();
                bundle.putString(FirebaseAnalytics.Param.CONTENT_TYPE, "ad");
                bundle.putString(FirebaseAnalytics.Param.ITEM_ID, ad_slug);
                bundle.putString("campaign", campaign);
                bundle.putString("banner", "last-photo");

                mFirebaseAnalytics.logEvent("banner_click", bundle);
                return;
            }
            final Object phone = banner.get("phone");
            AlertDialog.Builder builder = new AlertDialog.Builder(context);
            builder.setMessage("+" + phone.toString()).setCancelable(true).setPositiveButton(getResources().getString(R.string.call), new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int id) {
                    AdDetailActivity.this.isLastAdCall = true;
                    AdDetailActivity.this.onCall(phone.toString());

                    Bundle bundle = new Bundle();
                    bundle.putString(FirebaseAnalytics.Param.CONTENT_TYPE, "ad");
                    bundle.putString(FirebaseAnalytics.Param.ITEM_ID, ad_slug);
                    bundle.putString("campaign", campaign);
                    bundle.putString("banner", "last-photo");

                    mFirebaseAnalytics.logEvent("banner_call", bundle);
                }
            }).setNegativeButton(getResources().getString(R.string.cancel), new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int id) {
                    dialog.dismiss();
                }
            });
            AlertDialog alert = builder.create();




            // The show call is wrapped so that an exception while showing the dialog is caught and
            // ignored.
            try {
                alert.show();
            } catch (Exception e) {
            }
        } catch (JSONException e) {
        }
    }

    @Override
    public void doPlayVideo(Context context) {
        try {
            if (this.video_url.length() > 0) {
                // The YouTube id is extracted from the ad's stored video_url, and the player
                // result comes back with request code 1.
                String videoId = Utilities.extractVideoId(this.adObject.get("video_url").toString());
                Intent y = new Intent(this, YoutubePlayerActivity.class);
                y.putExtra("video_id", videoId);
                startActivityForResult(y, 1);
            }
        } catch (JSONException e) {
        }
    }

    @Override
    protected void onResume() {
        // Runs on first start and on every return from a child screen, such as another detail
        // screen.
        super.onResume();
        mFirebaseAnalytics.setCurrentScreen(this, getResources().getString(R.string.ad_details), null);
        // Points the statics back at this instance, because a detail screen opened from similar
        // ads may have replaced them.
        activity = this;
        editAdActionList = adActionList;

    }

    @Override
    public void onDestroy() {
        // The progress dialog is dismissed before the activity is destroyed so that it does not
        // outlive its window.
        progressDialog.dismiss();
        super.onDestroy();
    }


    }
