/*
 * Edits an existing ad. The ad arrives as JSON in the launching Intent's "data" extra and becomes
 * an ordered LinkedHashMap of ItemObj rows that PostAdAdapter renders. Alongside, postParams keeps
 * the request body in step with those rows. Startup runs in a fixed order: onCreate asks for self
 * info, onSelfInfoLoaded measures the list width, init fills items and postParams, and
 * buildEditData runs once every thumbnail has loaded. Edits come back through onItemClick,
 * bottomSheetItemClicked and onActivityResult, and each of them updates both maps. Saving
 * validates required rows and PATCHes /ads. It then deletes removed images, uploads new ones,
 * reloads the ad and returns it as the result.
 */
package com.selbevia.bazarkg;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;

import androidx.core.app.ActivityCompat;
import androidx.core.view.LayoutInflaterCompat;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.selbevia.bazarkg.common.ApiRestClient;
import com.selbevia.bazarkg.common.BottomSheetCustomFragment;
import com.selbevia.bazarkg.common.Constants;
import com.selbevia.bazarkg.common.SharedData;
import com.selbevia.bazarkg.common.Utilities;
import com.selbevia.bazarkg.models.AdModel;
import com.selbevia.bazarkg.models.ItemObj;
import com.selbevia.bazarkg.userprofile.UserAddPhoneEmailActivity;
import com.google.android.gms.common.util.ArrayUtils;
import com.gun0912.tedpicker.Config;
import com.gun0912.tedpicker.ImagePickerActivity;
import com.koushikdutta.async.future.FutureCallback;
import com.koushikdutta.ion.Ion;
import com.loopj.android.http.JsonHttpResponseHandler;
import com.loopj.android.http.RequestParams;
import com.mikepenz.iconics.context.IconicsLayoutInflater;
import com.nex3z.flowlayout.FlowLayout;

import cz.msebera.android.httpclient.Header;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The activity implements three callbacks: PostAdAdapter row clicks, bottom-sheet picks and the
 * self-info load. All of them write into the shared items and postParams maps, so a row's key must
 * match its postParams key for hidden-row cleanup and clearing to work.
 */
public class EditAdActivity extends BaseActivity implements PostAdAdapter.OnItemClicked, BottomSheetCustomFragment.CallbackClass, SharedData.SelfInfoListener {
    /**
     * The request body for the PATCH. Its keys mirror the row keys (e.g. "region", "field_7",
     * "phone"), and it starts with "source" and "slug" so the server can identify the ad.
     */
    public JSONObject postParams;
    /**
     * Holds the current instance once init runs. It is used as the Context for toasts, bitmap
     * conversion and AdModel.
     */
    public static Activity activity;
    public ArrayList<Bitmap> photos;
    /**
     * Holds the bitmaps picked in this session that still need uploading. addPhoto appends to it
     * only when no server id is given, and a thumbnail's delete button removes its bitmap from it.
     */
    public ArrayList<Bitmap> photosToSubmit;
    /**
     * Counts the thumbnails now in the photo layout, both existing and new. It is capped at 30 by
     * the click handlers and by the picker's selection limit.
     */
    public int numOfUploadedImages = 0;
    private PostAdAdapter postAdAdapter;
    /**
     * The ad as it was passed in. init reads it once to seed rows and postParams, and it is not
     * written back afterwards.
     */
    public JSONObject adObject;
    /**
     * Used in the image upload, image delete and reload paths.
     */
    private String ad_id;
    private FlowLayout photoFlowLayout;
    private RecyclerView mRecyclerView;
    private List<String> phonesList;
    /**
     * Maps building id to building JSON. It is filled while a location list is built in
     * onItemClick case 6, and read when a "builder" row is picked in onActivityResult.
     */
    public LinkedHashMap<String, JSONObject> buildings;
    private BottomSheetCustomFragment bottomSheetCustomFragment;
    /**
     * Suffix for the next phone row key ("phone_0", "phone_1", ...). It must be incremented after
     * every addPhone so keys stay unique in items.
     */
    private int phoneKey;
    /**
     * The ordered form model. Insertion order is the display order, and isValideToSubmit uses an
     * entry's position in it as the adapter position.
     */
    public LinkedHashMap<String, ItemObj> items;
    /**
     * Pixel width of one photo thumbnail. It stays at 100 only until onSelfInfoLoaded measures the
     * list and sets it to a third of the usable width.
     */
    private int photoThumbWidth = 100;
    /**
     * The existing ad's thumbnails and their server ids, kept as parallel lists: index p of one
     * pairs with index p of the other.
     */
    public ArrayList<Bitmap> photosInitialBitmaps;
    public ArrayList<String> photosInitialIds;
    /**
     * Ids of server images whose thumbnail was removed. After a successful save each one gets a
     * DELETE.
     */
    public ArrayList<Integer> photoIdsToDelete;
    /**
     * thumbsCallbackCount counts finished thumbnail loads in init. photoDeletedCounter counts
     * finished image deletions after save.
     */
    private int thumbsCallbackCount, photoDeletedCounter;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // A LayoutInflater accepts its factory only once, so this is set before super.onCreate,
        // where AppCompat would otherwise install its own. Wrapping getDelegate() keeps
        // AppCompat's view handling while adding icon support.
        LayoutInflaterCompat.setFactory(getLayoutInflater(), new IconicsLayoutInflater(getDelegate()));
        super.onCreate(savedInstanceState);
        setContentViewWithCloseButton(R.layout.content_edit_ad);

        // Registers this activity for the self-info callback. Building the form waits for
        // onSelfInfoLoaded rather than running here.
        app.onSelfInfoLoaded = this;
        app.getSelfInfo();
    }

    @Override
    public void onSelfInfoLoaded(JSONObject selfInfo) {
        final LinearLayoutManager mLinearLayoutManager = new LinearLayoutManager(this);
        mRecyclerView = (RecyclerView) findViewById(R.id.recycle_view);
        mRecyclerView.setLayoutManager(mLinearLayoutManager);

        // post() runs after layout, so getWidth() returns the real width instead of 0.
        mRecyclerView.post(new Runnable() {
            @Override
            public void run() {
                int default_margin = (int) getResources().getDimension(R.dimen.default_margin);
                int padding_xs = (int) getResources().getDimension(R.dimen.padding_xs);
                int card_elevation = (int) getResources().getDimension(R.dimen.card_elevation);
                int photo_thumb_spacing = (int) getResources().getDimension(R.dimen.photo_thumb_spacing);

                // The sum is integer arithmetic divided by the int 3 before it becomes a double,
                // so the floor below changes nothing. Example: width 1080, margin 16, padding 4,
                // elevation 2, spacing 8 gives 1080-32-8-4-16 = 1020, and 1020/3 = 340 px.
                double pthumbw = (mRecyclerView.getWidth() - ( default_margin * 2 ) - ( padding_xs * 2 ) - ( card_elevation * 2 ) - ( photo_thumb_spacing * 2 )) / 3;
                photoThumbWidth = (int)Math.floor(pthumbw);
                init();
            }
        });
    }


    /**
     * Builds every row from adObject in display order and seeds postParams with the ad's current
     * values, so an unchanged save resends them. The whole body sits inside one JSONException
     * catch that does nothing. Any missing key or parse failure therefore stops the build part
     * way, and buildEditData is then never called.
     */
    private void init() {
        try {
            // Read Intent data
            Intent intent = getIntent();
            // getStringExtra returns null when the extra is missing, and new JSONObject(null) then
            // throws. That ends init before anything is shown.
            String intentData = intent.getStringExtra("data");
            adObject = new JSONObject(intentData);

            activity = this;
            photos = new ArrayList<>();
            photosToSubmit = new ArrayList<>();
            photosInitialBitmaps = new ArrayList<>();
            photosInitialIds = new ArrayList<>();
            // These lists are created here rather than in field initialisers, so they exist only
            // after init runs.
            photoIdsToDelete = new ArrayList<>();

            ad_id = adObject.getString("ad_id");

            postParams = new JSONObject();
            postParams.put("source", 1);
            postParams.put("slug", adObject.getString("slug"));

            setTitle(getResources().getString(R.string.edit_ad));
            buildings = new LinkedHashMap<>();
            items = new LinkedHashMap<>();

            /** START SETTING PostAdItem OBJECTS **/

            // category
            items.put("category_title", new ItemObj("", getResources().getString(R.string.category) + " " + getResources().getString(R.string.asteriskred), 0, "about_object", true, false, -1));
            // Looks up the ad's category in the cached category map, keyed by the category id as a
            // string.
            LinkedHashMap<String, JSONObject> categoryChildren = app.getMapData("categoryChildren");
            JSONObject category = categoryChildren.get(adObject.getString("category"));

            String fullTitle = Utilities.getBreadcrumbFull(category.getString("breadcrumb"));
            // When the breadcrumb adds nothing beyond the category's own name, the row shows no
            // extra line above it.
            if (fullTitle.equals(category.getString("name"))) fullTitle = "";
            ItemObj categoryItem = new ItemObj(fullTitle, category.getString("name"), 22, "category", true, false, -1);
            // The row's icon URL is built from the root parent category id.
            categoryItem.dataStr = "https://cdn.market.example/market/icons/cat-" + category.getInt("rootParentId") + "@3x.png";
            items.put("category", categoryItem);
            postParams.put("category", category.getInt("id"));

            // title
            if( category.getInt("parentId") != 1066 ) {
                ItemObj titleItem = new ItemObj(getResources().getString(R.string.title), "", 23, "title", true, true, -1);
                titleItem.dataStr = adObject.getString("title");
                items.put("title", titleItem);
                postParams.put("title", adObject.getString("title"));
            }

            // description
            ItemObj descriptionItem = new ItemObj(getResources().getString(R.string.description), "", 3, "description", true, true, -1);
            // With org.json, JSONObject.NULL.equals(null) is true, so this test skips a JSON null
            // description. An absent key would throw instead.
            if(!adObject.get("description").equals(null)) {
                descriptionItem.dataStr = adObject.getString("description");
                postParams.put("description", adObject.getString("description"));
            }
            items.put("description", descriptionItem);

            // Price Block options
            LinkedHashMap<String, JSONObject> fields = app.getMapData("field");
            JSONArray categoryFields = category.getJSONArray("fields");
            JSONObject adFields = adObject.getJSONObject("fields");

            // The price block is built only when the category's field list contains the field with
            // id 1. The loop below skips that same id.
            JSONObject priceData = Utilities.findObjByIdFromJSON(categoryFields, 1);
            if(priceData != null) {
                items.put("optionsHeader1", new ItemObj("", getResources().getString(R.string.price), 0, "optionsHeader1", true, false, -1));

                // currency
                JSONObject priceField = fields.get(priceData.getString("id"));
                LinkedHashMap<String, JSONObject> currencies = app.getMapData("currency");
                // Turns the cached currency map into an array in map order. The index found in it
                // becomes the row's selectedIndex, so it has to match the order the bottom sheet
                // lists.
                JSONArray currenciesJSON = new JSONArray(currencies.values());

                JSONObject currencyItemObj = Utilities.findObjByIdFromJSON(currenciesJSON, adObject.getInt("currency_id"));
                int currencyItemObjIndex = Utilities.getPositionIndex(currenciesJSON, adObject.getString("currency_id"));

                ItemObj currencyItem = new ItemObj(
                        getResources().getString(R.string.currency),
                        currencyItemObj.getString("name"),
                        2,
                        "currency",
                        true, false,
                        currencyItemObjIndex
                );
                // Marks the currency row with row position 1, next to the price row.
                currencyItem.rowPosition = 1;
                postParams.put("currency", adObject.getString("currency_id"));

                // price
                ItemObj priceItem = new ItemObj(priceField.getString("name"), "", 14, "price", true, priceField.getInt("is_required") == 1, 0);

                // negotiable
                ItemObj negotiableItem = new ItemObj(getResources().getString(R.string.negotiable), "", 7, "negotiable", true, false, 0, 2);

                // A price_id of 0 means the ad is negotiable. Currency and price are disabled, the
                // price is cleared and "0" is posted. Both rows get anyChoiceStr "1", so the first
                // negotiable toggle in onItemClick skips refreshing them.
                if(adObject.getLong("price_id") == 0) {
                    // If negotiable is selected
                    try {
                        JSONObject negotiable = new JSONObject();
                        negotiable.put("status", true);
                        negotiable.put("value", getResources().getString(R.string.price));
                        negotiableItem.dataStr = negotiable.toString();

                        currencyItem.isEnabled = false;
                        priceItem.isEnabled = false;
                        priceItem.dataStr = null;
                        postParams.put("price", "0");
                        priceItem.anyChoiceStr = "1";
                        negotiableItem.anyChoiceStr = "1";
                    } catch (JSONException e) {/*NOP*/}
                } else {
                    // Any other price_id is shown and posted as its string form, e.g. 1500 becomes
                    // "1500".
                    priceItem.dataStr = String.valueOf(adObject.get("price_id"));
                    postParams.put("price", String.valueOf(adObject.get("price_id")));
                }
                items.put("currency", currencyItem);
                items.put("price", priceItem);
                items.put("negotiable", negotiableItem);
            }

            // Header for the category's remaining fields, added even when no such fields follow.
            items.put("optionsHeader2", new ItemObj("", getResources().getString(R.string.additional_options), 0, "optionsHeader2", true, false, -1));
            // other fields ---
            for(int i = 0; i < categoryFields.length(); i++) {
                JSONObject catField = categoryFields.getJSONObject(i);
                JSONObject field = fields.get(catField.getString("id"));
                // Every category field except id 1 (price) becomes a row keyed "field_" plus its
                // mapping number, e.g. mapping 7 gives "field_7".
                if(field.getInt("id") != 1) { // Skip the price field
                    // getting value for field
                    String fmappingName = "field_" + catField.getInt("mapping");
                    ItemObj item = new ItemObj(
                            field.getString("name"),
                            "",
                            Utilities.mapType(field.getInt("type")),
                            fmappingName,
                            true,
                            field.getInt("is_required") == 1 ? true : false,
                            -1
                    );
                    // Fields of type 6 are given input type 1.
                    if(field.getInt("type") == 6) {
                        item.inputType = 1;
                    }

                    JSONArray fieldValues = field.getJSONArray("values");
                    // The ad's stored value is used only when the key is present and not JSON
                    // null. It is always posted unchanged under the same key.
                    if(adFields.has(fmappingName) && !adFields.get(fmappingName).equals(null)) {
                        String val = adFields.getString(fmappingName);
                        // For a type-4 checkbox field stored as "1", dataStr holds
                        // {"status":true,"value":name}, which the checkbox row reads.
                        if(field.getInt("type") == 4 && val.equals("1")) {
                            // this is for checkbox
                            JSONObject checkObj = new JSONObject();
                            checkObj.put("status", true);
                            checkObj.put("value", field.getString("name"));
                            item.dataStr = checkObj.toString();
                        } else {
                            // Free-input types keep the raw value. Other types look the value up
                            // among the field's options to set selectedIndex and the shown title.
                            // An unknown value leaves the row unselected but still posts it.
                            if(ArrayUtils.contains(Constants.INPUT_FIELDS_ARRAY, field.getInt("type"))) {
                                item.dataStr = val;
                            } else {
                                JSONObject objItem = Utilities.findObjByIdFromJSON(fieldValues, val);
                                if (objItem != null) {
                                    int selectedIndex = Utilities.getPositionIndex(fieldValues, val);
                                    item.selectedIndex = selectedIndex;
                                    item.title = objItem.getString("value");
                                }
                            }
                        }
                        postParams.put(fmappingName, val);
                    }

                    // This runs after the value step, so for a type-3 field with options, dataStr
                    // holds the option list rather than the stored value.
                    if(field.getInt("type") == 3 && fieldValues.length() > 0) {
                        item.dataStr = fieldValues.toString();
                    }

                    items.put(fmappingName, item);
                }
            }

            // comments settings
            String titleStr = "";
            int selectedIndex = -1;
            // When comment_allowed is null the row stays unselected (-1). Because the row is
            // required, validation will then ask the user to choose.
            if (!adObject.isNull("comment_allowed")) {
                LinkedHashMap<String, JSONObject> comment_allowed = app.getMapData("comment_allowed");
                JSONArray comment_allowedJSON = new JSONArray(comment_allowed.values());
                selectedIndex = Utilities.getPositionIndex(comment_allowedJSON, adObject.getString("comment_allowed"));
                JSONObject comment_allowedObj = (JSONObject) comment_allowedJSON.get(selectedIndex);
                postParams.put("comment_allowed", comment_allowedObj.getString("id"));
                titleStr = comment_allowedObj.getString("name");
            }
            items.put("comment_allowed", new ItemObj(getResources().getString(R.string.who_can_comment), titleStr, 2, "comment_allowed", true, true, selectedIndex, 2));

            // photos
            items.put("photos", new ItemObj("", getResources().getString(R.string.photos), 0, "photos", true, false, -1));
            items.put("photo", new ItemObj(getResources().getString(R.string.photo), "photo", 4, "photo", true, false, -1));

            // video
            items.put("video", new ItemObj("", getResources().getString(R.string.video), 0, "video", true, false, -1));
            // The video row is filled only when both the URL and the thumbnail are non-null and
            // non-empty. The thumbnail goes to selectedData and only the URL is posted.
            ItemObj vitem = new ItemObj(getResources().getString(R.string.link_youtube), "", 9, "video_url", true, false, -1, 3);
            if(!adObject.isNull("video_url") && !adObject.isNull("video_thumbnail") && adObject.getString("video_url").length() > 0 && adObject.getString("video_thumbnail").length() > 0) {
                vitem.dataStr = adObject.getString("video_url");
                vitem.selectedData = adObject.getString("video_thumbnail");

                postParams.put("video_url", adObject.getString("video_url"));
            }
            items.put("video_url", vitem);

            // location
            items.put("location", new ItemObj("", getResources().getString(R.string.location), 0, "location", true, false, -1, 1));

            // region
            LinkedHashMap<String, JSONObject> regions = app.getMapData("region");
            JSONArray regionsJSON = new JSONArray(regions.values());
            // The ad's region is located by id in the cached region list, and its index is used as
            // the row's selection.
            int regionIndex = Utilities.getPositionIndex(regionsJSON, adObject.getString("region_id"));
            JSONObject regionObj = (JSONObject) regionsJSON.get(regionIndex);

            postParams.put("region", regionObj.getString("id"));

            ItemObj regItem = new ItemObj(getResources().getString(R.string.region), regionObj.getString("name"), 2, "region", true, true, regionIndex);
            // jsonkey and subkey drive the cascade in bottomSheetItemClicked. Picking a region
            // fills the "town" row from the chosen region's "towns" array. Region and town rows
            // cannot be cleared.
            regItem.jsonkey = "towns";
            regItem.subkey = "town";
            regItem.isShowClearIcon = false;

            items.put("region", regItem);

            // town
            JSONArray townsJSON = regionObj.getJSONArray("towns");
            // The town is looked up inside the selected region's own towns, and those towns become
            // the town row's option list through dataStr.
            JSONObject townObj = Utilities.findObjByIdFromJSON(townsJSON, adObject.getInt("town_id"));
            int townsJSONIndex = Utilities.getPositionIndex(townsJSON, townObj.getString("id"));

            ItemObj townItem = new ItemObj(getResources().getString(R.string.town), townObj.getString("name"), 2, "town", true, true, townsJSONIndex);
            townItem.dataStr = townsJSON.toString();
            townItem.isShowClearIcon = false;
            // Town to district cascade: a picked town gives the district row its options from
            // "districts".
            townItem.subkey = "district";
            townItem.jsonkey = "districts";
            items.put("town", townItem);
            postParams.put("town", townObj.getString("id"));

            // district
            JSONArray districtsJSONArr = null;
            int disIndex = -1;
            String disTitle = "";
            // A micro-district takes precedence over a district. In that case only
            // "micro_district" is posted and the index points into the second level of the
            // district list. Otherwise "district" is posted with a first-level index.
            if( !adObject.get("micro_district_id").equals(null) ) {
                disTitle = adObject.getString("micro_district");
                districtsJSONArr = new JSONArray(app.getMapData("district").values());
                disIndex = Utilities.getIndexFromTwoLevelList(
                        districtsJSONArr,
                        "district",
                        "micro_districts",
                        "micro_districts",
                        adObject.getInt("micro_district_id")
                );
                postParams.put("micro_district", adObject.getString("micro_district_id"));
            } else if(!adObject.get("district_id").equals(null)) {
                disTitle = adObject.getString("district");
                postParams.put("district", adObject.getString("district_id"));
                disIndex = Utilities.getIndexFromTwoLevelList(
                        new JSONArray(app.getMapData("district").values()),
                        "district",
                        "micro_districts",
                        "district",
                        adObject.getInt("district_id")
                );
            }
            // The district row is optional and opens the grouped list screen (type 6). Its subkey
            // "micro_district" is the second postParams key cleared along with it.
            ItemObj distItem = new ItemObj(getResources().getString(R.string.district), disTitle, 6, "district", true, false, disIndex);
            distItem.subkey = "micro_district";
            distItem.jsonkey = "micro_districts";
            items.put("district", distItem);

            // phone
            items.put("phone_header", new ItemObj("", getResources().getString(R.string.phone), 0, "phone_header", true, false, -1));
            List<String> phones = app.getPhones(); // phones to show
            JSONArray postPhones = (JSONArray)adObject.get("phones"); // selected phones
            List<String> activePhones = new ArrayList<>(); // active phones to save posted phones

            for(int p = 0; p < postPhones.length(); p++) {
                // Saved phones are normalised to start with "+", e.g. "555123" becomes "+555123".
                // Only those also in the user's current phone list count as active.
                String postPhone = postPhones.getString(p).substring(0,1).equals("+") ? postPhones.getString(p) : "+" + postPhones.getString(p);
                if (phones.indexOf(postPhone) != -1) activePhones.add(postPhone);
            }

            phonesList = activePhones;
            phoneKey = 0;
            // One checkbox row is added per user phone, ticked when the ad used it. phoneKey moves
            // after each row so the keys run phone_0, phone_1, and so on.
            for(int ph = 0; ph < phones.size(); ph++) {
                boolean isActive = phonesList.indexOf(phones.get(ph)) != -1;
                addPhone(phones.get(ph), isActive);
                phoneKey++;
            }

            // phonesList becomes a separate copy of the active phones. Checkbox toggles and added
            // phones change it, and it is what "phone" posts.
            phonesList = new ArrayList<>(activePhones);
            addPhoneButton();

            postParams.put("phone", new JSONArray(phonesList));

            // Hide district field if its empty
            if(new JSONArray(townObj.getString(townItem.jsonkey)).length() < 1 && adObject.get("micro_district_id").equals(null) && adObject.get("district_id").equals(null)) {
                items.get("district").isHidden = true;
            }

            // photos
            JSONArray photosArr = new JSONArray(adObject.getString("images"));
            if(photosArr.length() > 0) {
                progressDialog.show();
                thumbsCallbackCount = 0;

                // Every thumbnail is fetched asynchronously with a spinner shown. The loop only
                // starts the requests, and the form is built in the callback that completes last.
                for(int i = 0; i < photosArr.length(); i++) {
                    JSONObject jsonObject = (JSONObject)photosArr.get(i);
                    String thumb = jsonObject.getString("thumb");
                    final String imageId = jsonObject.getString("id");

                    Ion.with(this)
                            .load(thumb)
                            .withBitmap()
                            .asBitmap()
                            .setCallback(new FutureCallback<Bitmap>() {
                                @Override
                                public void onCompleted(Exception e, Bitmap result) {
                                    // Each completion is counted even when it failed, so the form
                                    // still appears once every request has answered. The initial
                                    // lists follow completion order, not array order.
                                    photosInitialIds.add(imageId);
                                    photosInitialBitmaps.add(result);
                                    thumbsCallbackCount++;
                                    if(thumbsCallbackCount == photosArr.length()) {
                                        buildEditData();
                                        progressDialog.hide();
                                    }
                                }
                            });
                }
            } else {
                // Without images the form is built at once.
                buildEditData();
            }

        } catch (JSONException e) {/*NOP*/}
    }

    /**
     * Attaches the adapter over items. Must run after init has filled items and, when there are
     * photos, after every thumbnail callback.
     */
    private void buildEditData() {
        // now generate our page
        postAdAdapter = new PostAdAdapter(this, items);
        mRecyclerView.setNestedScrollingEnabled(false);
        mRecyclerView.setHasFixedSize(true);
        mRecyclerView.setItemViewCacheSize(20);
        mRecyclerView.setDrawingCacheEnabled(true);
        mRecyclerView.setDrawingCacheQuality(View.DRAWING_CACHE_QUALITY_HIGH);

        postAdAdapter.setOnClick(this);
        // The photo listener is assigned before setAdapter, so it already exists when rows first
        // bind. It opens the picker only while fewer than 30 photos are shown.
        addPhotoClickListener = new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if(numOfUploadedImages < 30) {
                    startMediaPicker();
                } else {
                    Utilities.showToastMsg(activity, getResources().getString(R.string.photo_cannot_more_than, 30));
                }
            }
        };
        mRecyclerView.setAdapter(postAdAdapter);

    }

    /**
     * Adds one checkbox row keyed "phone_" plus phoneKey. Its dataStr is
     * {"status":isActive,"value":number}. The last constructor argument is 1 only for the first
     * phone row and 0 otherwise. The caller must increment phoneKey afterwards.
     */
    private void addPhone(String number, boolean isActive) {
        try {
            JSONObject phoneObj = new JSONObject();
            phoneObj.put("status", isActive);
            phoneObj.put("value", number);

            String key = "phone_" + phoneKey;
            ItemObj itemphone = new ItemObj(number, "", 7, key, true, false, -1, phoneKey == 0 ? 1 : 0);
            itemphone.dataStr = phoneObj.toString();
            items.put(key, itemphone);
        } catch (JSONException e) {/*NOP*/}
    }

    public View.OnClickListener addPhotoClickListener;
    /**
     * Adds the "add phone" and "save" rows at the end of items. The new-phone path removes both
     * and calls this again, so they stay last after the new phone row.
     */
    private void addPhoneButton() {
        items.put("addphone", new ItemObj(getResources().getString(R.string.add_phone), "", 16, "addphone", true, false, -1, 2));
        items.put("postad", new ItemObj("", getResources().getString(R.string.save), 8, "postad", true, false, -1));
    }

    @Override
    public void onItemClick(int position, ItemObj item) {
        try {
            // Clearing resets the row's selection and display. Type-2 rows keep dataStr because it
            // holds their option list, e.g. a town row's towns.
            if(position == -1) {
                item.selectedIndex = -1;
                item.title = "";
                if(item.type != 2) item.dataStr = null;
                item.adapterPosition = null;

                item.valStatus = "normal";
                item.obj = null;
                item.selectedData = null;

                // Clearing the district also blanks its micro-district key.
                if(item.key.equals("district")) {
                    postParams.put(item.key, "");
                    postParams.put(item.subkey, "");
                }

                // A key already in postParams is blanked rather than removed, so the server
                // receives an empty value. An absent key stays absent.
                if(postParams.has(item.key)) {
                    postParams.put(item.key, "");
                } else {
                    postParams.remove(item.key);
                }

                // Refreshes just the cleared row when its position in items is found, and the
                // whole list otherwise.
                int ditem = Utilities.getPositionFromHashMapByKey(items, item.key);
                if( ditem > -1 ) postAdAdapter.notifyItemChanged(ditem);
                else postAdAdapter.notifyDataSetChanged();

                return;
            }

            switch (item.type) {
                case 22: // category
                    // Nothing to do
                    break;

                // Text rows: a non-empty value resets the error state and sets selectedIndex 0,
                // which is what validation treats as filled. Empty text sets -1 and fails a
                // required row. The value is posted as given, empty included.
                case 1:
                case 23:
                    // text field
                    ItemObj inputObj = items.get(item.key);
                    inputObj.dataStr = item.dataStr;
                    inputObj.selectedIndex = -1;
                    if (inputObj.dataStr != null && !inputObj.dataStr.isEmpty()) {
                        inputObj.valStatus = "normal";
                        inputObj.selectedIndex = 0;
                    }
                    postParams.put(item.key, item.dataStr);
                    break;

                // The price row counts as filled (index 0) whatever text it holds.
                case 14:
                    ItemObj priceObj = items.get(item.key);
                    priceObj.dataStr = item.dataStr;
                    priceObj.selectedIndex = 0;
                    postParams.put(item.key, item.dataStr);
                    break;

                case 3:
                    ItemObj descObj = items.get(item.key);
                    descObj.dataStr = item.dataStr;
                    descObj.selectedIndex = -1;
                    if (descObj.dataStr != null && !descObj.dataStr.isEmpty()) {
                        descObj.valStatus = "normal";
                        descObj.selectedIndex = 0;
                    }
                    postParams.put(item.key, item.dataStr);
                    break;

                case 10:
                    // google map start
                    Intent intent = new Intent(this, MapSelectActivity.class);
                    intent.putExtra("itemObj", item);
                    startActivityForResult(intent, 1);
                    break;

                // List rows open a bottom sheet. Options come from dataStr when a parent row set
                // it, e.g. towns from a region, and from the cached map under the row's key
                // otherwise. The result arrives in bottomSheetItemClicked.
                case 2:
                    JSONArray itemCutJSON = item.dataStr == null ? new JSONArray(app.getMapData(item.key).values()) : new JSONArray(item.dataStr);
                    // Remembers the row's position so bottomSheetItemClicked can refresh it and
                    // the dependent rows after it.
                    item.adapterPosition = position;

                    bottomSheetCustomFragment = new BottomSheetCustomFragment(item, itemCutJSON, this);
                    bottomSheetCustomFragment.setCallback(this);
                    bottomSheetCustomFragment.show(getSupportFragmentManager(), bottomSheetCustomFragment.getTag());
                    break;

                // Builds a flat, grouped list for the search screen. Each group with a non-empty
                // child array under jsonkey gets a header row, followed by one row per child keyed
                // key__groupId__childId. Groups without children are left out.
                case 6:
                    LinkedHashMap<String, ItemObj> locationItems = new LinkedHashMap<>();
                    int indx = 0;

                    // Builder entries are not clickable
                    boolean isCanClick = !item.key.equals("builder");

                    JSONArray districts = item.dataStr == null ? new JSONArray(app.getMapData(item.key).values()) : new JSONArray(item.dataStr);
                    for(int i = 0; i < districts.length(); i++) {
                        JSONObject district = (JSONObject)districts.get(i);
                        String disItemKey = item.key + "__" + district.getString("id");

                        if(district.has(item.jsonkey) && district.getJSONArray(item.jsonkey).length() > 0) {
                            ItemObj disItem = new ItemObj("", district.getString("name"), 0, disItemKey, true, true, -1);
                            disItem.adapterPosition = position;
                            disItem.isEnabled = isCanClick;

                            if(item.key.equals("district")) {
                                disItem.selectedData = district.toString();
                            }

                            locationItems.put(disItemKey, disItem);
                            indx++;

                            JSONArray mds = district.getJSONArray(item.jsonkey);
                            for(int j = 0; j < mds.length(); j++) {
                                JSONObject md = (JSONObject)mds.get(j);
                                disItemKey = item.key + "__" + district.getString("id") + "__" + md.getString("id");
                                // Every child object is cached by id. A builder pick can then read
                                // the building's details back in onActivityResult.
                                buildings.put(md.getString("id"), md);
                                String disItemTitle = district.getString("name") + "__" + md.getString("name");
                                // indx is the row's position in the flat list, so the child at the
                                // row's previous selectedIndex is marked. Example: one group with
                                // two children puts the header at 0 and the children at 1 and 2,
                                // so selectedIndex 2 marks the second child.
                                ItemObj disItem2 = new ItemObj("", disItemTitle, 5, disItemKey, true, true, indx == item.selectedIndex ? item.selectedIndex : -1);
                                disItem2.dataStr = md.getString("id");
                                disItem2.adapterPosition = position;

                                if(item.key.equals("district")) {
                                    disItem2.selectedData = md.toString();
                                }

                                locationItems.put(disItemKey, disItem2);
                                indx++;
                            }
                        }
                    }

                    Intent dintent = new Intent(this, ListSearchTableView.class);
                    dintent.putExtra("items", Utilities.convertLinkedHashMapToString(locationItems));
                    dintent.putExtra("title", item.hint);
                    startActivityForResult(dintent, 1);
                    break;

                // Checkbox toggle
                case 7:
                    // Phone checkboxes carry {"status","value"}. Ticking adds the number once and
                    // unticking removes it, and the whole list is reposted as "phone".
                    if(item.key.contains("phone")) {
                        JSONObject pdata = new JSONObject(item.dataStr);
                        String pvalue = pdata.getString("value");
                        boolean pstatus = pdata.getBoolean("status");
                        if(pstatus) {
                            if(!phonesList.contains(pvalue)) phonesList.add(pvalue);
                        } else {
                            phonesList.remove(pvalue);
                        }
                        ItemObj _item = items.get(item.key);
                        if(_item != null) _item.dataStr = pstatus ? "true" : "false";

                        JSONArray phonesJSON = new JSONArray(phonesList);
                        postParams.put("phone", phonesJSON);
                    }  else if(item.key.contains("negotiable")) {
                        JSONObject ndata = new JSONObject(item.dataStr);
                        boolean nstatus = ndata.getBoolean("status");

                        ItemObj _item = items.get(item.key);
                        if(_item != null) {
                            JSONObject jobj = new JSONObject();
                            jobj.put("status", nstatus);
                            _item.dataStr = jobj.toString();
                        }

                        ItemObj currencyItem = items.get("currency");
                        ItemObj priceItem = items.get("price");
                        if(nstatus) {
                            currencyItem.isEnabled = false;
                            priceItem.isEnabled = false;

                            priceItem.dataStr = null;
                            postParams.put("price", "0");
                        } else {
                            currencyItem.isEnabled = true;
                            priceItem.isEnabled = true;

                            priceItem.dataStr = null;
                        }

                        // Updating currency and price adapter
                        if(currencyItem.anyChoiceStr.isEmpty() && priceItem.anyChoiceStr.isEmpty()) {
                            int currencyIndex = Utilities.getPositionFromHashMapByKey(items, "currency");
                            if( currencyIndex > -1 ) postAdAdapter.notifyItemChanged(currencyIndex);

                            int priceIndex = Utilities.getPositionFromHashMapByKey(items, "price");
                            if( priceIndex > -1 ) postAdAdapter.notifyItemChanged(priceIndex);
                        }
                        currencyItem.anyChoiceStr = "";
                        priceItem.anyChoiceStr = "";
                    } else {
                        // Other checkboxes post "1" or "0" under their own key.
                        JSONObject ndata = new JSONObject(item.dataStr);
                        boolean nstatus = ndata.getBoolean("status");
                        ItemObj _item = items.get(item.key);
                        if(_item != null) _item.dataStr = nstatus ? "true" : "false";
                        postParams.put(item.key, nstatus ? "1" : "0");
                    }
                    break;

                case 16:
                    // add phone button
                    Intent uintent = new Intent(this, UserAddPhoneEmailActivity.class);
                    uintent.putExtra("type", "phone");
                    startActivityForResult(uintent, 1);
                    break;

                case 8:
                    // save button
                    submitAd();
                    break;

                // The photo row hands over its FlowLayout through item.obj. addPhoto later places
                // new thumbnails in it.
                case 4: // photos
                    if(numOfUploadedImages < 30) {
                        photoFlowLayout = (FlowLayout) item.obj;
                        startMediaPicker();
                    } else {
                        Utilities.showToastMsg(activity, getResources().getString(R.string.photo_cannot_more_than, 30));
                    }
                    break;

                // A YouTube link that is empty or null is posted as "". Otherwise the link is
                // posted, and the row stores it along with its thumbnail data.
                case 9: // youtube
                    if(item.dataStr != null && !item.dataStr.isEmpty()) {
                        postParams.put(item.key, item.dataStr);
                    } else {
                        postParams.put(item.key, "");
                    }
                    ItemObj youtubeObj = items.get(item.key);
                    youtubeObj.dataStr = item.dataStr;
                    youtubeObj.selectedData = item.selectedData;

                    break;
            }
        } catch (JSONException e) {/*NOP*/}
    }

    @Override
    public void bottomSheetItemClicked(ItemObj item, int index, JSONObject obj) {
        bottomSheetCustomFragment.dismiss();
        ItemObj _item = items.get(item.key);

        try {
            // If region changed than subregions(towns) as well
            if(item.subkey != null && !item.subkey.isEmpty()) {
                ItemObj subItem = items.get(item.subkey);
                subItem.isEnabled = true;
                subItem.isHidden = false;
                subItem.selectedIndex = -1;
                subItem.title = "";
                subItem.dataStr = obj.getString(item.jsonkey);
                postParams.remove(subItem.key);
                postParams.remove(subItem.subkey);

                JSONArray jsonArray = new JSONArray(subItem.dataStr);
                if(jsonArray.length() < 1) {
                    subItem.isHidden = true;
                }

                if( item.adapterPosition != null ) {
                    // Assumes the dependent row sits right after its parent in the adapter, as
                    // town does after region in items.
                    postAdAdapter.notifyItemChanged(item.adapterPosition + 1);
                }

                // If region changed
                if(item.key.equals("region")) {
                    // District sits two rows below region. It is hidden and cleared because its
                    // options depend on a town that has not been chosen yet.
                    ItemObj sItem = items.get("district");
                    sItem.isEnabled = true;
                    sItem.isHidden = true; // By default district should appear hidden
                    sItem.selectedIndex = -1;
                    sItem.title = "";
                    sItem.dataStr = null;
                    postParams.remove(sItem.key);
                    postParams.remove(sItem.subkey);
                    if( item.adapterPosition != null ) {
                        postAdAdapter.notifyItemChanged(item.adapterPosition + 2);
                    }
                }
            }

            // Multi-select (inputType 2): selectedData is a JSON array of {id,name}. The ids are
            // posted as an array, and the names are joined for display, e.g. [Brick, Panel]
            // becomes "Brick, Panel".
            if(item.inputType == 2 && item.selectedData != null) {
                _item.selectedData = item.selectedData;
                JSONArray _itemJSON = new JSONArray(_item.selectedData);
                ArrayList<String> selectedTitles = new ArrayList<>();
                JSONArray selectedIds = new JSONArray();
                for(int i = 0; i < _itemJSON.length(); i++) {
                    JSONObject sobj = _itemJSON.getJSONObject(i);
                    selectedTitles.add(sobj.getString("name"));
                    selectedIds.put(sobj.getInt("id"));
                }
                obj.put("name", selectedTitles.toString().replace("[", "").replace("]", ""));
                postParams.put(_item.key, selectedIds);
            } else {
                // Single choice posts the option's id.
                postParams.put(_item.key, obj.getString("id")); // set id of selected parent
            }

            // The title prefers an option's "value" over its "name".
            _item.title = obj.has("value") ? obj.getString("value") : obj.getString("name");
            _item.selectedIndex = index;
            _item.obj = item.obj;
            _item.adapterPosition = item.adapterPosition;
            _item.valStatus = "normal";

            if(item.adapterPosition != null) postAdAdapter.notifyItemChanged(item.adapterPosition);

        } catch (JSONException e) {/*NOP*/}
    }

    /**
     * Shows the existing server thumbnails only while no photo has been added yet. A repeat call
     * after photos exist adds nothing, so the same thumbnails are not placed twice.
     */
    public void addInitialPhotos(FlowLayout _photoFlowLayout) {
        photoFlowLayout = _photoFlowLayout;
        if(photosToSubmit.size() < 1 && numOfUploadedImages < 1) {
            for (int p = 0; p < photosInitialBitmaps.size(); p++) {
                addPhoto(photosInitialBitmaps.get(p), photoFlowLayout, photosInitialIds.get(p));
            }
        }
    }
    /**
     * Inflates one thumbnail with a delete button into photoFlowLayout. The flowLayout argument is
     * not read, and nothing happens while the field is still null. A null id marks a new photo
     * queued for upload. A server id is stored as the button's view id so a delete can record it.
     */
    public void addPhoto(final Bitmap bitmap, FlowLayout flowLayout, String id) {
        LayoutInflater li = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        @SuppressLint("InflateParams") final View photo_thumb_item = li.inflate(R.layout.photo_thumb_item, null);

        if(photoFlowLayout == null) return;

        LinearLayout plLayout = photoFlowLayout.findViewById(R.id.addPhotoLayout);
        ViewGroup.LayoutParams plparams = plLayout.getLayoutParams();
        // Both the add-photo tile and each thumbnail get photoThumbWidth, so three fit on a row.
        plparams.width = photoThumbWidth;
        plLayout.setLayoutParams(plparams);

        photoFlowLayout.setGravity(Gravity.LEFT);

        ImageView previewImage = photo_thumb_item.findViewById(R.id.photoThumb);
        ViewGroup.LayoutParams jparams = previewImage.getLayoutParams();
        jparams.width = photoThumbWidth;
        previewImage.setLayoutParams(jparams);

        previewImage.setImageBitmap( bitmap );
        final ImageButton imageButton = photo_thumb_item.findViewById(R.id.deleteThumb_btn);
        imageButton.setTag(bitmap);
        if(id != null) {
            // Integer.valueOf throws NumberFormatException when the server id is not a plain
            // integer.
            imageButton.setId(Integer.valueOf(id));
        } else {
            photosToSubmit.add(bitmap);
        }

        imageButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // New photos never get a view id, so getId() is View.NO_ID (-1) and they are not
                // queued for server deletion. Only server images removed in this session are.
                int itemId = view.getId();
                if(itemId > 0 && !photosToSubmit.contains(view.getTag())) {
                    photoIdsToDelete.add(itemId);
                }
                photoFlowLayout.removeView(photo_thumb_item);
                --numOfUploadedImages;
                photosToSubmit.remove(view.getTag());

                // When the last thumbnail goes, the add tile is centred again.
                if(numOfUploadedImages == 0) {
                    // removing float left and center last photo
                    photoFlowLayout.setGravity(Gravity.CENTER);
                }
            }
        });

        photoFlowLayout.addView(photo_thumb_item);
        ++numOfUploadedImages;
    }

    /**
     * Asks for Constants.PERMISSIONS first. The grant callback comes back under request code 123
     * and calls this again. Once granted, it opens the picker for at most 30 minus the photos
     * already shown, e.g. 12 shown allows 18 more. Results return under request code 13.
     */
    public void startMediaPicker() {
        if (!Utilities.hasPermissions(this, Constants.PERMISSIONS)) {
            ActivityCompat.requestPermissions(this, Constants.PERMISSIONS, 123);
        } else {
            try {
                Config config = new Config();
                config.setCameraHeight(R.dimen.app_camera_height);
                config.setToolbarTitleRes(R.string.custom_title);
                config.setSelectionMin(1);
                config.setSelectionLimit(30 - numOfUploadedImages);
                config.setPhotoUploadLimit(30);
                config.setSelectedBottomHeight(R.dimen.bottom_height);
                config.setSelectedCloseImage(R.drawable.ic_clear);
                config.setFlashOn(false);
                ImagePickerActivity.setConfig(config);
                startActivityForResult(new Intent(this, ImagePickerActivity.class), 13);
            } catch (SecurityException ex) {
                Utilities.showDialog(this, getResources().getString(R.string.error_occured_please_try_again));
            }
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        switch (requestCode) {
            case 123:
                // Only the first grant result is checked.
                if (0 < grantResults.length && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    startMediaPicker();
                } else {
                    Utilities.showDialog(this, getResources().getString(R.string.error_occured_please_try_again));
                }
        }
    }

    /**
     * Sends every queued bitmap in one multipart POST to this ad's images path. Each is
     * JPEG-compressed at quality 90 in memory and sent as file[0], file[1], and so on.
     */
    public void uploadPhotos() {
        RequestParams params = new RequestParams();

        if(photosToSubmit.size() > 0) {
            // The queue is reversed in place before numbering, so the last picked photo becomes
            // file[0].
            Collections.reverse(photosToSubmit);
        }

        int counter = 0;
        for (Bitmap photoitem : photosToSubmit) {
            ByteArrayOutputStream stream = new ByteArrayOutputStream();
            photoitem.compress(Bitmap.CompressFormat.JPEG, 90, stream);
            byte[] bytes = stream.toByteArray();

            InputStream is = new ByteArrayInputStream(bytes);
            params.put("file[" + counter + "]", is);
            counter++;
        }

        ApiRestClient.postPhotos("/ads/" + ad_id + "/images", params, new JsonHttpResponseHandler() {
            @Override
            public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
                try {
                    // A JSON object without "outcome" "success" only hides the spinner. The
                    // activity then stays open with the ad already saved.
                    if(response != null && response.has("outcome") && response.getString("outcome").equals("success")) {
                        getUpdatedAd();
                    }
                } catch (JSONException e) {/*NOP*/}
                progressDialog.hide();
            }

            @Override
            public void onSuccess(int statusCode, Header[] headers, JSONArray response) {
                getUpdatedAd();
                progressDialog.hide();
            }

            // Every outcome except a JSON object without "outcome": "success" goes on to reload
            // the ad, so a failed upload still finishes the edit, after telling the user that the
            // photos were not uploaded.
            @Override
            public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONObject errorResponse) {
                Utilities.showToastMsg(EditAdActivity.this, getResources().getString(R.string.photos_cannot_be_uploaded_because_network_issues));
                getUpdatedAd();
                progressDialog.hide();
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, String response, Throwable throwable) {
                Utilities.showToastMsg(EditAdActivity.this, getResources().getString(R.string.photos_cannot_be_uploaded_because_network_issues));
                getUpdatedAd();
                progressDialog.hide();
            }
        });

    }

    interface DeleteImageCallback{
        public void doExecute();
    }
    /**
     * Sends a DELETE for one image of this ad. The callback always runs, success or failure, so
     * the caller's count of finished deletions reaches the total either way. A failure also shows
     * an error dialog.
     */
    private void deleteImage(Integer id, DeleteImageCallback deleteImageCallback) {
        ApiRestClient.delete("/ads/" + ad_id + "/images/" + id, null, new JsonHttpResponseHandler() {
            @Override
            public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
                deleteImageCallback.doExecute();
            }

            @Override
            public void onSuccess(int statusCode, Header[] headers, JSONArray response) {
                deleteImageCallback.doExecute();
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONObject errorResponse) {
                Utilities.showDialog(EditAdActivity.this, getResources().getString(R.string.error_deleting_ad_image));
                deleteImageCallback.doExecute();
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, String response, Throwable throwable) {
                Utilities.showDialog(EditAdActivity.this, getResources().getString(R.string.error_deleting_ad_image));
                deleteImageCallback.doExecute();
            }
        });
    }

    @Override
    protected void onActivityResult(int reqCode, int resultCode, Intent data) {
        super.onActivityResult(reqCode, resultCode, data);
        if (resultCode == Activity.RESULT_OK) {
            try {

                if (reqCode == 13 && resultCode == RESULT_OK) {
                    ArrayList<Uri> image_uris = data.getParcelableArrayListExtra("image_uris");
                    // Converted photos are added one by one. addPhoto queues each for upload
                    // because no id is passed.
                    ArrayList<Bitmap> receivedPhotos = Utilities.convertUriToBitmap(activity, image_uris, data);

                    if (receivedPhotos != null && receivedPhotos.size() > 0) {
                        for (Bitmap photo : receivedPhotos) {
                            addPhoto(photo, null, null);
                        }
                    }
                }
                else if(data.hasExtra("data")) {
                    JSONObject chunkData;
                    ItemObj _item = null;
                    String[] key;

                    ItemObj item = (ItemObj)data.getSerializableExtra("data");
                    // List keys are split on "__", e.g. "district__12__40" gives the row key, a
                    // district id 12 and a micro-district id 40. A key without "__" is returned
                    // whole.
                    key = item.key.split("__");
                    if(key.length > 0) {
                        _item = items.get(key[0]);

                        // A builder pick takes the child part of "Group__Building" as its title.
                        // It reads the cached building and pre-fills every row the building has
                        // data for, then posts its id as building_id.
                        if(key[0].equals("builder")) { // Builder case
                            String[] titleArr = item.title.split("__");
                            item.title = titleArr.length > 1 ? titleArr[1] : titleArr[0];
                            chunkData = buildings.get(item.dataStr); // dataStr is building id

                            if(chunkData.has("serie")) preselectListItem("serie", "serie", chunkData);
                            if(chunkData.has("material_id")) preselectListItem("building_type", "material_id", chunkData);
                            if(chunkData.has("completion_year")) preselectListItem("year", "completion_year", chunkData);
                            if(chunkData.has("ceiling_height")) preselectListItem("ceiling_height", "ceiling_height", chunkData);
                            if(chunkData.has("heating")) preselectListItem("heating", "heating", chunkData);
                            if(chunkData.has("floors")) preselectListItem("floors", "floors", chunkData);
                            if(chunkData.has("building_type")) preselectListItem("building_type", "building_type", chunkData);
                            if(chunkData.has("region_id")) preselectListItem("region", "region_id", chunkData);
                            if(chunkData.has("town_id")) preselectListItem("town", "town_id", chunkData);
                            // Called with "district_id" even when only "microdistrict_id" is
                            // present. Inside, the early check and the district lookup read
                            // district_id.
                            if(chunkData.has("district_id") || chunkData.has("microdistrict_id")) preselectListItem("district", "district_id", chunkData);
                            if(chunkData.has("latitude") && chunkData.has("longitude")) preselectListItem("map", "builder", chunkData);

                            postParams.put("building_id", item.dataStr);

                        } else {
                            if(key[0].equals("district")) {
                                // The title "Group__Child" is shown as "Group, Child". Three key
                                // parts post both district and micro-district, and two parts post
                                // the district and drop the micro-district.
                                item.title = item.title.replace("__",", ");
                                _item = items.get(key[0]);
                                if(key.length == 3) {
                                    postParams.put(_item.key, key[1]);
                                    postParams.put(_item.subkey, key[2]);
                                } else {
                                    postParams.put(_item.key, key[1]);
                                    postParams.remove(_item.subkey);
                                }

                            } else if(key[0].equals("map")) {
                                _item = items.get(key[0]);
                                // The map screen returns {"latitude","longitude"} in selectedData,
                                // and those two values are posted.
                                if(item.selectedData != null) {
                                    _item.selectedData = item.selectedData;
                                    _item.obj = null;
                                    chunkData = new JSONObject(item.selectedData);
                                    postParams.put("latitude", chunkData.get("latitude"));
                                    postParams.put("longitude", chunkData.get("longitude"));
                                }
                            }
                        }
                    }
                    // Here _item is still null when the returned key matches no row, which throws
                    // a NullPointerException that the JSONException catch does not handle.
                    _item.title = item.title;
                    _item.selectedIndex = item.selectedIndex;
                    _item.valStatus = "normal";

                    if(item.adapterPosition != null) {
                        _item.adapterPosition = item.adapterPosition;
                        postAdAdapter.notifyItemChanged(item.adapterPosition);
                    }
                    else postAdAdapter.notifyDataSetChanged();
                }
                // Case when new phone were added
                else if(data.hasExtra("phone")) {
                    // A new phone row is added ticked, and phoneKey moves past its key.
                    String newPhone = data.getExtras().getString("phone");

                    addPhone(newPhone, true);
                    phoneKey++;
                    phonesList.add(newPhone);
                    JSONArray phonesJSON =  new JSONArray(phonesList);

                    // The trailing rows are removed and re-added, so the new phone appears before
                    // them in the map's order.
                    items.remove("addphone");
                    items.remove("postad");
                    addPhoneButton();

                    try {
                        postParams.put("phone", phonesJSON);
                    } catch (JSONException e) {/*NOP*/}

                    postAdAdapter.notifyDataSetChanged();
                }
            } catch (JSONException e) {/*NOP*/}
        }
    }

    /**
     * Fills one row from a building's data. A value below 1 under key skips the row. Afterwards
     * the value is posted under the row key for material_id, region_id and town_id, and under the
     * building's own key otherwise. A missing or non-numeric value throws JSONException, which
     * ends this call quietly.
     */
    private void preselectListItem(String itemKey, String key, JSONObject building) {
        try {
            if(building.has(key) && building.getInt(key) < 1) {
                return;
            }
            ItemObj ritem = items.get(itemKey);

            // List field
            if(ritem.type == 2) {
                // List rows look up the option by id in the cached map named after the row. Its
                // index in map order becomes the selection, and a cascading parent passes its
                // child array to the dependent row.
                LinkedHashMap<String, JSONObject> collection = app.getMapData(itemKey);
                JSONArray collectionJSON = new JSONArray(collection.values());
                JSONObject itemObj = Utilities.findObjByIdFromMap(collection, building.getInt(key));
                if(itemObj != null) {
                    int indx = Utilities.getPositionIndex(collectionJSON, itemObj.getString("id")); // indx should be string id not integer
                    ritem.selectedIndex = indx;
                    ritem.title = itemObj.getString("name");

                    // A parent with a dependent row passes that row its options under jsonkey
                    // and enables it.
                    if( ritem.subkey != null && !ritem.subkey.isEmpty() ) {
                        ItemObj ryItem = items.get(ritem.subkey);
                        ryItem.isEnabled = true;
                        ryItem.dataStr = itemObj.getString(ritem.jsonkey);
                    }
                }
            } else if(ritem.type == 6) {
                if(itemKey.equals("district")) {
                    String disStr = "";
                    int disIndx = -1;

                    // Without a micro-district the district alone is selected and posted.
                    // Otherwise both names are shown, e.g. "Centre, Block 5", and only
                    // "micro_district" is posted.
                    if( building.isNull("microdistrict_id") ) {
                        JSONObject districtObj = Utilities.findObjByIdFromMap(app.getMapData("district"), building.getInt("district_id"));
                        disStr = districtObj.getString("name");

                        postParams.put("district", building.getString("district_id"));
                        disIndx = Utilities.getIndexFromTwoLevelList(
                                new JSONArray(app.getMapData("district").values()),
                                "district",
                                "micro_districts",
                                "district",
                                building.getInt("district_id")
                        );
                    } else {
                        JSONObject districtObj = Utilities.findObjByIdFromMap(app.getMapData("district"), building.getInt("district_id"));
                        JSONObject chunkObj = Utilities.findObjByIdFromMap(app.getMapData("micro_district"), building.getInt("microdistrict_id"));
                        disStr = districtObj.getString("name") + ", " + chunkObj.getString("name");

                        JSONArray districtsJSONArr = new JSONArray(app.getMapData("district").values());
                        postParams.put("micro_district", building.getString("microdistrict_id"));
                        disIndx = Utilities.getIndexFromTwoLevelList(
                                districtsJSONArr,
                                "district",
                                "micro_districts",
                                "micro_districts",
                                building.getInt("microdistrict_id")
                        );
                    }

                    ritem.title = disStr;
                    ritem.selectedIndex = disIndx;
                }
            } else if(ritem.type == 10) {
                JSONObject jobj = new JSONObject();
                jobj.put("latitude", building.get("latitude"));
                jobj.put("longitude", building.get("longitude"));
                ritem.dataStr = jobj.toString();

                if(key.equals("builder")) {
                    ritem.selectedData = jobj.toString();
                    ritem.selectedIndex = 1;
                    postParams.put("latitude", building.get("latitude"));
                    postParams.put("longitude", building.get("longitude"));
                } else {
                    ritem.selectedData = null;
                    ritem.obj = null;
                    ritem.selectedIndex = -1;
                    postParams.remove("latitude");
                    postParams.remove("longitude");
                }

            } else if(ritem.type == 1) {
                ritem.title = building.getString(key);
                ritem.dataStr = building.getString(key);
            }

            int ind = Utilities.getPositionFromHashMapByKey(items, itemKey);
            if( ind > -1 ) postAdAdapter.notifyItemChanged(ind);

            // postparams items with key
            String _key = key.equals("material_id") || key.equals("region_id") || key.equals("town_id") ? itemKey : key;

            if(building.has(key)) {
                postParams.put(_key, building.getInt(key));
            }
        } catch (JSONException e) {/*NOP*/}
    }

    /**
     * Save flow. Required rows are checked and at least one phone is needed. Then the body is
     * cleaned and PATCHed. On success, queued server images are deleted, new photos uploaded and
     * the ad reloaded, in that order.
     */
    private void submitAd() {
        if(!isValideToSubmit()) return;
        if (phonesList.size() < 1) {
            Utilities.showDialog(this, getResources().getString(R.string.one_phone_at_least_needed));
            return;
        }

        progressDialog.show();
        Utilities.showToastMsg(rootActivity, getResources().getString(R.string.data_loading));

        try {
            // Default price when a currency is set but no price
            if(postParams.has("currency") && !postParams.has("price")) {
                postParams.put("price", "0");
            }
            // We need to remove hidden post items
            JSONArray names = postParams.names();
            for(int p = 0; p < names.length(); p++) {
                String key = names.getString(p);
                String val = postParams.getString(key);
                ItemObj postObj = items.get(key);
                if(val.isEmpty() && postObj != null && postObj.isHidden) {
                    postParams.remove(key);
                }
            }
        } catch (JSONException e) {/*NOP*/}

        ApiRestClient.patchJsonBody(this, "/ads", postParams, new JsonHttpResponseHandler() {
            @Override
            public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
                try {
                    if(response != null && response.has("outcome") && response.getString("outcome").equals("success")) {
                        JSONObject data = response.getJSONObject("data");
                        String successMsg = getResources().getString(R.string.post_ad_success_msg);
                        // Each deletion runs concurrently. Only the completion that finds the
                        // counter at size-1 moves on, which is the last to finish. Example: with 3
                        // ids, completions see 0, 1 and 2, and the third starts the upload or
                        // reload. The counter is raised after the check.
                        if(photoIdsToDelete.size() > 0) {
                            photoDeletedCounter = 0;
                            for(int i = 0; i < photoIdsToDelete.size(); i++) {
                                deleteImage(photoIdsToDelete.get(i), new DeleteImageCallback() {
                                    @Override
                                    public void doExecute() {
                                        if(photoDeletedCounter == photoIdsToDelete.size() - 1) {
                                            if(photosToSubmit.size() > 0) {
                                                uploadPhotos();
                                            } else {
                                                getUpdatedAd();
                                            }
                                        }
                                        photoDeletedCounter++;
                                    }
                                });
                            }
                        } else {
                            if(photosToSubmit.size() > 0) {
                                uploadPhotos();
                            } else {
                                getUpdatedAd();
                            }
                        }
                    } else {
                        Utilities.showDialog(EditAdActivity.this, getResources().getString(R.string.error_post_ad));
                        progressDialog.hide();
                    }
                } catch (JSONException e) {
                    Utilities.showDialog(EditAdActivity.this, getResources().getString(R.string.error_post_ad));
                    progressDialog.hide();
                }
            }

            @Override
            public void onSuccess(int i, Header[] headers, JSONArray jsonArray) {
                Utilities.showDialog(EditAdActivity.this, getResources().getString(R.string.error_post_ad));
                progressDialog.hide();
            }

            @Override
            public void onFailure(int i, Header[] headers, String s, Throwable throwable) {
                Utilities.showDialog(EditAdActivity.this, getResources().getString(R.string.error_post_ad));
                progressDialog.hide();
            }

            @Override
            public void onFailure(int i, Header[] headers, Throwable throwable, JSONObject errorResponse) {
                try
                {
                    // Error bodies with "outcome" "error" show the server's user_message when
                    // present. Any other failure body only hides the spinner.
                    if(errorResponse != null && errorResponse.has("outcome") && errorResponse.getString("outcome").equals("error")) {
                        JSONObject rdata = errorResponse.getJSONObject("data");
                        String errorMsg = "";
                        if(rdata != null && rdata.has("user_message")) {
                            errorMsg = rdata.getString("user_message");
                        } else {
                            errorMsg = "Ошибка регистрации";
                        }
                        Utilities.showDialog(rootActivity, errorMsg);
                    }
                } catch (JSONException e) {
                    Utilities.showDialog(EditAdActivity.this, getResources().getString(R.string.error_post_ad));
                }

                progressDialog.hide();
            }

            @Override
            public void onStart() {}

            @Override
            public void onProgress(long bytesWritten, long totalSize) {}
        });
    }

    /**
     * Fetches the saved ad with no_counter=1 and rebuilds it through AdModel. It returns the
     * result as the "data" extra with isEditSuccess true under RESULT_OK, then finishes. Anything
     * but a success outcome just hides the spinner.
     */
    private void getUpdatedAd() {
        progressDialog.show();
        RequestParams params = new RequestParams();
        params.put("no_counter", "1");
        ApiRestClient.getRaw("/public/ads/" + ad_id, params, new JsonHttpResponseHandler() {
            @Override
            public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
                try {
                    if(response != null && response.has("outcome") && response.getString("outcome").equals("success")) {
                        String successMsg = getResources().getString(R.string.edit_ad_success_msg);
                        Utilities.showToastMsg(EditAdActivity.this, successMsg);

                        AdModel adModel = new AdModel(activity, app);
                        JSONObject resultObject = adModel.build(response.getJSONObject("data"));

                        Intent resultIntent = new Intent();
                        resultIntent.putExtra("data", resultObject.toString());
                        resultIntent.putExtra("isEditSuccess", true);
                        setResult(RESULT_OK, resultIntent);
                        finish();
                    }
                } catch (JSONException e) {/*NOP*/}
                progressDialog.hide();
            }

            @Override
            public void onSuccess(int statusCode, Header[] headers, JSONArray response) {
                progressDialog.hide();
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, String s, Throwable throwable) {
                Utilities.showDialog(EditAdActivity.this, getResources().getString(R.string.no_connection));
                progressDialog.hide();
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONObject errorResponse) {
                Utilities.showDialog(EditAdActivity.this, getResources().getString(R.string.no_connection));
                progressDialog.hide();
            }
        });
    }

    private void submitComplete(String msg, String tag) {
        Utilities.showToastMsg(this, msg);
        Utilities.openUserCabinetPage(this);
        finish();
    }

    /**
     * Walks items in order and stops at the first required, visible row whose selectedIndex is
     * below 0. That row is marked "error", refreshed and scrolled to, and its hint is shown. cnt
     * counts every entry, hidden ones included, so it is the entry's position in items. An empty
     * items map fails validation.
     */
    private boolean isValideToSubmit() {
        int cnt = 0;
        if(items.size() < 1) return false;

        for (Map.Entry<String, ItemObj> entry : items.entrySet()) {
            ItemObj item = entry.getValue();
            if(item.isRequired && !item.isHidden) {
                if(item.selectedIndex < 0) {
                    item.valStatus = "error";
                    postAdAdapter.notifyItemChanged(cnt);
                    Utilities.showToastMsg(rootActivity, getResources().getString(R.string.field_not_filled) + "\n\"" + item.hint + "\"");
                    mRecyclerView.scrollToPosition(cnt);
                    return false;
                }
            }
            cnt++;
        }
        return true;
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Reports this screen to analytics under the edit-ad title each time it resumes.
        mFirebaseAnalytics.setCurrentScreen(this, getResources().getString(R.string.edit_ad), null);
    }

}
