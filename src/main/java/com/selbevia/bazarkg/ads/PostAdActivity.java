/*
 * Builds, edits and submits an ad form whose rows are kept in one ordered map and shown by a
 * RecyclerView adapter in insertion order. Once the user's own info has loaded, init builds the
 * rows from the category JSON in the intent's "data" extra, from app map data and from saved
 * prefs. Later edits arrive through onItemClick, bottomSheetItemClicked or onActivityResult, which
 * update the row, refresh it in the adapter and usually write its value into postParams under the
 * row key. Rows are chained by subkey and jsonkey, so picking a parent such as region or town
 * feeds the child's option list and clears deeper choices. submitAd checks required rows and
 * phones, posts postParams to "/ads", then uploads picked photos to "/ads/{id}/images" and opens
 * the paid-services screen.
 */
package com.selbevia.bazarkg.ads;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.os.Build;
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

import com.selbevia.bazarkg.R;
import com.selbevia.bazarkg.adapters.PostAdAdapter;
import com.selbevia.bazarkg.base.BaseActivity;
import com.selbevia.bazarkg.common.Constants;
import com.selbevia.bazarkg.common.SharedData;
import com.selbevia.bazarkg.common.Utilities;
import com.selbevia.bazarkg.helpers.bottomsheet.BottomSheetCustomFragment;
import com.selbevia.bazarkg.helpers.listsearch.ListSearchTableView;
import com.selbevia.bazarkg.models.ItemObj;
import com.selbevia.bazarkg.network.ApiRestClient;
import com.selbevia.bazarkg.pages.AddPaidServicesActivity;
import com.selbevia.bazarkg.pages.CategorySelectActivity;
import com.selbevia.bazarkg.userprofile.UserAddPhoneEmailActivity;
import com.gun0912.tedpicker.Config;
import com.gun0912.tedpicker.ImagePickerActivity;
import com.loopj.android.http.JsonHttpResponseHandler;
import com.loopj.android.http.RequestParams;
import com.mikepenz.iconics.context.IconicsLayoutInflater;
import com.nex3z.flowlayout.FlowLayout;

import cz.msebera.android.httpclient.Header;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Receives three kinds of callbacks: row events from PostAdAdapter, picks from the bottom sheet
 * list, and the self-info load that starts building the form.
 */
public class PostAdActivity extends BaseActivity implements PostAdAdapter.OnItemClicked, BottomSheetCustomFragment.CallbackClass, SharedData.SelfInfoListener {

    /**
     * JSON body for the "/ads" request, keyed by server parameter names. Rows add, replace or
     * remove their entries as they change, and submitAd sends whatever is left, after defaulting
     * price and dropping empty values of hidden rows.
     */
    public JSONObject postParams;
    /**
     * Field definitions keyed by id as a string, taken from app map data "field". setCategoryItems
     * reads each category field's name, type, is_required and values from here.
     */
    private LinkedHashMap<String, JSONObject> fieldMap;

    /**
     * Form rows keyed by row key. Insertion order is display order, and several methods turn a key
     * into an adapter position through that order, so inserting or removing rows shifts the
     * positions of every later row.
     */
    public LinkedHashMap<String, ItemObj> items;
    /**
     * Second-level entries of two-level lists, keyed by their id string. They are filled while a
     * type-6 list is built and read back when a "builder" choice returns, to autofill related
     * rows.
     */
    public LinkedHashMap<String, JSONObject> buildings;

    /**
     * Number of thumbnails currently in the photo flow layout. It rises in addPhoto, falls on
     * thumbnail delete, and caps new picks at 30 in onItemClick and startMediaPicker.
     */
    public int numOfUploadedImages = 0;
    /**
     * Bitmaps to upload after the ad is created, in the order they were added. uploadPhotos
     * reverses this list in place before sending.
     */
    public ArrayList<Bitmap> photos;
    /**
     * Set in init. The upload callbacks and bitmap conversion use it as their context.
     */
    public static Activity activity;

    private BottomSheetCustomFragment bottomSheetCustomFragment;
    private PostAdAdapter postAdAdapter;
    private RecyclerView mRecyclerView;
    /**
     * Suffix for the next phone row key, "phone_" + phoneKey. Each caller of addPhone must
     * increment it afterwards, or the next phone would overwrite the same row.
     */
    private int phoneKey;
    /**
     * Phones to send as the "phone" array. submitAd refuses to post while it is empty.
     */
    private List<String> phonesList;
    /**
     * Flow layout of the photo row, taken from that row's obj when it is tapped. addPhoto shows no
     * thumbnail while this is null.
     */
    private FlowLayout photoFlowLayout;

    // Photo gallery photo item width
    private int photoThumbWidth = 100;

    // Default item keys
    private final List<String> fields_default_list = new ArrayList<>(Arrays.asList(
            "category_title", "category", "title", "description", "comment_allowed", "photos", "photo", "video",
            "video_url", "location", "region", "town", "district", "phone_header", "addphone",
            "postad"));

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // The inflater factory must be installed before super.onCreate, because AppCompat installs
        // its own factory there and a LayoutInflater accepts only one. Wrapping getDelegate keeps
        // AppCompat view inflation working behind the icon-aware inflater.
        LayoutInflaterCompat.setFactory(getLayoutInflater(), new IconicsLayoutInflater(getDelegate()));
        super.onCreate(savedInstanceState);
        setContentViewWithCloseButton(R.layout.activity_post_ad);
        setTitle(getResources().getString(R.string.post_ad));

        // Load self info, the form is built when it is loaded
        app.onSelfInfoLoaded = this;
        app.onSelfProfileImageLoaded = this;
        app.getSelfInfo();
    }

    /**
     * The self-info JSON is not read here. Each call runs init again, which replaces postParams,
     * items and the adapter with fresh ones.
     */
    @Override
    public void onSelfInfoLoaded(JSONObject selfInfoJSON) {
        init();
    }

    /**
     * Rows are put in the order they must appear: photos, category, title, description, category
     * fields, commenting, video, location, phones and then the buttons. Any JSONException jumps to
     * the empty catch at the end, so rows after the failing step are not built and the
     * RecyclerView gets no adapter.
     */
    private void init() {
        try {

            Intent intent = getIntent();
            postParams = new JSONObject();
            // Every submission carries "source" with the fixed value 1.
            postParams.put("source", 1);
            // The category JSON must have "breadcrumb", "name", "rootParentId", "id", "parentId"
            // and "fields". A missing key throws JSONException and ends init early.
            JSONObject selected_category_obj = new JSONObject(intent.getStringExtra("data"));
            activity = this;
            photos = new ArrayList<>();
            buildings = new LinkedHashMap<>();

            items = new LinkedHashMap<>();
            fieldMap = app.getMapData("field");

            ItemObj itemObj;

            // Photos
            itemObj = new ItemObj("", getResources().getString(R.string.photos), 0, "photos", true, false, -1);
            items.put("photos", itemObj);

            // Photo header
            itemObj = new ItemObj(getResources().getString(R.string.photo), "photo", 4, "photo", true, false, -1);
            items.put("photo", itemObj);

            // Category
            itemObj = new ItemObj("", getResources().getString(R.string.category) + " " + getResources().getString(R.string.asteriskred), 0, "category_title", true, false, -1);
            items.put("category_title", itemObj);

            // Get breadcrumb without last value, because the last value is category name itself
            ArrayList<String> arrayOfString = new ArrayList<>(Arrays.asList(selected_category_obj.getString("breadcrumb").split(",")));
            // Drops the last breadcrumb element when it contains the category name, with '?' in
            // that element compared as ','. For example, breadcrumb "Home,Cars,Sedans" with name
            // "Sedans" leaves ["Home","Cars"] as the row hint.
            if (arrayOfString.get(arrayOfString.size() - 1).replace("?", ",").contains(selected_category_obj.getString("name"))) { arrayOfString.remove(arrayOfString.size() - 1); }
            String breadcrumb = Utilities.getBreadcrumb(arrayOfString);

            // Category icon
            itemObj = new ItemObj(breadcrumb, selected_category_obj.getString("name"), 22, "category", true, false, -1);
            // For this row, dataStr holds the icon address built from rootParentId rather than
            // form data. onActivityResult requires it to be non-null before it handles a category
            // change.
            itemObj.dataStr = "https://cdn.marketplace.example/app/icons/cat-" + selected_category_obj.getInt("rootParentId") + "@3x.png";
            items.put("category", itemObj);
            // The category id goes in as an int. A later category change overwrites it in
            // onActivityResult.
            postParams.put("category", selected_category_obj.getInt("id"));

            // Title
            if (selected_category_obj.getInt("parentId") != 1066) {
                // For categories whose parentId is 1066 no title row is added, so "title" is
                // neither validated nor sent.
                itemObj = new ItemObj(getResources().getString(R.string.title), "", 23, "title", true, true, -1);
                items.put("title", itemObj);
            }

            // Description
            itemObj = new ItemObj(getResources().getString(R.string.description), "", 3, "description", true, true, -1);
            items.put("description", itemObj);

            // Get and Set Category fields set
            JSONArray categoryFields = selected_category_obj.getJSONArray("fields");
            // Category fields are inserted after "description", the last row put so far. The price
            // block is added only when the category has a field with id 1. This call returns the
            // rows put so far if it hits a JSONException.
            items = setCategoryItems(categoryFields, Utilities.findObjByIdFromJSON(categoryFields, 1), items);

            // Who can comment
            LinkedHashMap<String, JSONObject> commentAllowedMap = app.getMapData("comment_allowed");
            // Values keep map insertion order, so the index found here is the option's position in
            // the list the bottom sheet shows. A selectedIndex of 0 or more marks the row as
            // filled for isValideToSubmit.
            JSONArray commentAllowedArr = new JSONArray(commentAllowedMap.values());
            JSONObject commentAllowedObj = Utilities.findObjByIdFromJSON(commentAllowedArr, 3);
            int idx = Utilities.getPositionIndex(commentAllowedArr, commentAllowedObj.getString("id"));
            itemObj = new ItemObj(getResources().getString(R.string.who_can_comment), commentAllowedObj.getString("name"), 2, "comment_allowed", true, true , idx, 2);
            items.put("comment_allowed", itemObj);
            // The preselected option's id is sent even if the user never opens this list.
            postParams.put("comment_allowed", commentAllowedObj.getString("id"));

            // Video
            itemObj = new ItemObj("", getResources().getString(R.string.video), 0, "video", true, false, -1);
            items.put("video", itemObj);

            // Video add URL
            itemObj = new ItemObj(getResources().getString(R.string.link_youtube), "", 9, "video_url", true, false, -1, 3);
            items.put("video_url", itemObj);

            // Location header
            itemObj = new ItemObj("", getResources().getString(R.string.location), 0, "location", true, false, -1, 1);
            items.put("location", itemObj);

            // Get current city from prefs
            JSONObject currCity = new JSONObject(app.getStringFromPref("region_id"));

            // City id preselected from the user setting
            int currRegionId = 0, currTownId = 0;

            // Default region and town
            if (currCity.getInt("id") > 0) {
                currRegionId = currCity.getInt("id");
                // The town defaults to the capital of the saved region. If that lookup gives 0,
                // the town block below takes the region's first town.
                currTownId = Utilities.getCapitalIdByRegionId(currRegionId);
            } else {
                currRegionId = 1;
                // Without a saved region, the fixed ids 1 and 2 are used as region and town.
                currTownId = 2;
            }

            // Region
            LinkedHashMap<String, JSONObject> regionMap = app.getMapData("region");
            JSONArray regionArr = new JSONArray(regionMap.values());
            JSONObject currRegionObj = Utilities.findObjByIdFromMap(regionMap, currRegionId);
            int regionIdx = Utilities.getPositionIndex(regionArr, currRegionObj.getString("id"));
            itemObj = new ItemObj(getResources().getString(R.string.region), currRegionObj.getString("name"), 2, "region", true, true , -1);
            itemObj.selectedIndex = regionIdx;
            // jsonkey names the array in a region option that holds its towns, and subkey names
            // the row that receives it. bottomSheetItemClicked copies that array into the "town"
            // row and clears the rows below.
            itemObj.jsonkey = "towns";
            itemObj.subkey = "town";
            // The adapter is told not to show a clear icon for the region row, and likewise for
            // the town row below.
            itemObj.isShowClearIcon = false;
            items.put("region", itemObj);
            postParams.put("region", currRegionObj.getString("id"));

            // Town
            itemObj = new ItemObj(getResources().getString(R.string.town), "", 2, "town", true, true , -1);
            JSONObject currTownObj = new JSONObject();
            if (currRegionId > 0) {
                JSONArray townArr = currRegionObj.getJSONArray("towns");
                // A town id of 0 means no capital was found, so the first town of the region is
                // preselected at index 0.
                if (currTownId == 0) {
                    itemObj.selectedIndex = 0;
                    currTownObj = townArr.getJSONObject(0);
                } else {
                    currTownObj = Utilities.findObjByIdFromJSON(townArr, currTownId);
                    int townIdx = Utilities.getPositionIndex(townArr, currTownObj.getString("id"));
                    itemObj.selectedIndex = townIdx;
                }
                // Storing the region's own town array makes the town list show only this region's
                // towns, because onItemClick prefers dataStr over the full app map when opening a
                // type-2 list.
                itemObj.dataStr = townArr.toString();
                itemObj.title = currTownObj.getString("name");
                itemObj.isHidden = false;
                postParams.put("town", currTownObj.getString("id"));
            }
            itemObj.isShowClearIcon = false;
            itemObj.subkey = "district";
            itemObj.jsonkey = "districts";
            items.put("town", itemObj);

            // District
            itemObj = new ItemObj(getResources().getString(R.string.district), "", 6, "district", true, false, -1, 2);
            itemObj.subkey = "micro_district";
            itemObj.jsonkey = "micro_districts";
            itemObj.defaultTitle = getResources().getString(R.string.district_search);
            itemObj.isHidden = true;
            // The district row is shown only when the preselected town has a non-empty "districts"
            // array. The same rule is applied in bottomSheetItemClicked when the town changes.
            if (currTownObj.has(items.get("town").jsonkey) && currTownObj.getJSONArray(items.get("town").jsonkey).length() > 0) {
                itemObj.isHidden = false;
            }
            items.put("district", itemObj);

            // Phone header
            itemObj = new ItemObj("", getResources().getString(R.string.phone), 0, "phone_header", true, false, -1);
            items.put("phone_header", itemObj);

            // Add saved phones from prefs to list
            phoneKey = 0;
            phonesList = app.getPhones();
            // Each saved phone becomes a toggle row turned on. With two saved phones the keys are
            // "phone_0" and "phone_1", and phoneKey ends at 2, ready for a phone added later.
            for (int i = phoneKey; i < phonesList.size(); i++) {
                addPhone(phonesList.get(i));
                phoneKey++;
            }

            // From here on, phonesList holds only phones toggled on or newly added on this screen.
            // It feeds both the "phone" parameter and the check in submitAd.
            phonesList = new ArrayList<>();

            // Phone buttons
            addPhoneButton();

            postAdAdapter = new PostAdAdapter(this, items);
            LinearLayoutManager layoutManager = new LinearLayoutManager(this);
            mRecyclerView = findViewById(R.id.recycle_view);

            // Runs after layout so getWidth is not 0, and fits three thumbnails across the photo
            // row. For example, a width of 1080 with margin 30, padding 15, elevation 6 and
            // spacing 12 gives (1080 - 60 - 30 - 12 - 24) / 3 = 318 pixels.
            mRecyclerView.post(() -> {
                int margins = (int)getResources().getDimension(R.dimen.margin_10);
                int padding = (int)getResources().getDimension(R.dimen.padding_5);
                int elevation = (int)getResources().getDimension(R.dimen.card_elevation);
                int spacing = (int)getResources().getDimension(R.dimen.photo_thumb_spacing);
                photoThumbWidth = (int) Math.floor((mRecyclerView.getWidth() - (margins * 2) - (padding * 2) - (elevation * 2) - (spacing * 2)) / 3);
            });

            mRecyclerView.setNestedScrollingEnabled(false);
            mRecyclerView.setHasFixedSize(true);
            mRecyclerView.setItemViewCacheSize(20);
            mRecyclerView.setDrawingCacheEnabled(true);
            mRecyclerView.setDrawingCacheQuality(View.DRAWING_CACHE_QUALITY_HIGH);
            mRecyclerView.setLayoutManager(layoutManager);
            // Routes every row event from the adapter to onItemClick.
            postAdAdapter.setOnClick(this);
            mRecyclerView.setAdapter(postAdAdapter);
        } catch (JSONException e) {}
    }

    // Add new phone number
    private void addPhone(String phone) {
        try {
            ItemObj itemObj;

            JSONObject phone_json = new JSONObject();
            phone_json.put("status", true);
            phone_json.put("value", phone);

            String key = "phone_" + phoneKey;
            itemObj = new ItemObj(phone, "", 7, key, true, false, -1, (phoneKey == 0) ? 1 : 0);
            itemObj.dataStr = phone_json.toString();
            items.put(key, itemObj);

            // Listing the phone key as a default row keeps it in place when a category change
            // rebuilds the form.
            fields_default_list.add(key);

        } catch (JSONException e) {}
    }

    /**
     * LinkedHashMap.put keeps an existing key at its old position. To move these two rows below a
     * newly added phone, the caller must remove them first and then call this method.
     */
    private void addPhoneButton() {
        ItemObj itemObj;

        // New phone number
        itemObj = new ItemObj(getResources().getString(R.string.add_phone), "", 44, "addphone", true, false, -1, 2);
        items.put("addphone", itemObj);

        // Post ad
        itemObj = new ItemObj("", getResources().getString(R.string.post_ad), 8, "postad", true, false, -1);
        items.put("postad", itemObj);
    }

    /**
     * reset dependency items starting from item given and down
     * @param item
     */
    private void resetDependencyItems(ItemObj item) {
        if (item.subkey != null && !item.subkey.isEmpty() && items.containsKey(item.subkey)) {
            ItemObj subItem = items.get(item.subkey);
            subItem.selectedIndex = -1;
            subItem.title = "";
            subItem.dataStr = null;
            subItem.adapterPosition = null;
            subItem.valStatus = "normal";
            subItem.obj = null;
            subItem.selectedData = null;
            postParams.remove(subItem.key);
            resetDependencyItems(subItem);
        }
    }

    /**
     * When an item selected in the ListAdapter
     * @param position
     * @param itemObj
     */
    @Override
    public void onItemClick(int position, ItemObj itemObj) {

        // A position of -1 is a clear request. The row and its dependants are reset and their
        // parameters removed. Type-2 rows keep dataStr because it holds their option list, such as
        // a region's towns, which would otherwise fall back to the full app map.
        if (position == -1) {
            itemObj.selectedIndex = -1;
            itemObj.title = "";
            itemObj.adapterPosition = null;
            itemObj.valStatus = "normal";
            itemObj.obj = null;
            itemObj.selectedData = null;
            if (itemObj.type != 2) {
                itemObj.dataStr = null;
            }
            resetDependencyItems(itemObj);
            postParams.remove(itemObj.key);

            // Refreshes only this row when its position can be found from the map order, and
            // refreshes the whole list otherwise.
            int itemPosition = Utilities.getPositionFromHashMapByKey(items, itemObj.key);
            if (itemPosition > -1) {
                postAdAdapter.notifyItemChanged(itemPosition);
            } else {
                postAdAdapter.notifyDataSetChanged();
            }
            return;
        }

        try {
            // The chosen category returns in onActivityResult under extra "data". Request code 1
            // is shared by all child screens here, and results are told apart by their extras.
            if (itemObj.type == 22) { // Category

                // Save position in the adapter to be used later, when need to update the item
                itemObj.adapterPosition = position;
                Intent intent = new Intent(PostAdActivity.this, CategorySelectActivity.class);
                    intent.putExtra("itemObj", itemObj);
                startActivityForResult(intent, 1);
            } else if (itemObj.type == 1 || itemObj.type == 23) {
                ItemObj item = items.get(itemObj.key);
                item.dataStr = itemObj.dataStr;
                item.selectedIndex = -1;
                if (item.dataStr != null && !item.dataStr.isEmpty()) {
                    item.valStatus = "normal";
                    item.selectedIndex = 0;
                }
                postParams.put(itemObj.key, itemObj.dataStr);
            } else if (itemObj.type == 14) {
                ItemObj item = items.get(itemObj.key);
                item.dataStr = itemObj.dataStr;
                item.selectedIndex = 0;
                postParams.put(itemObj.key, itemObj.dataStr);
            } else if (itemObj.type == 3) {
                ItemObj item = items.get(itemObj.key);
                item.dataStr = itemObj.dataStr;
                item.selectedIndex = -1;
                if (item.dataStr != null && !item.dataStr.isEmpty()) {
                    item.valStatus = "normal";
                    item.selectedIndex = 0;
                }
                postParams.put(itemObj.key, itemObj.dataStr);
            } else if (itemObj.type == 2) { // If list item selected
                JSONArray jsonArr;
                if (itemObj.dataStr == null) {
                    jsonArr = new JSONArray(app.getMapData(itemObj.key).values());
                } else {
                    jsonArr = new JSONArray(itemObj.dataStr);
                }

                // Save position in the adapter to be used later, when need to update the item
                itemObj.adapterPosition = position;

                // Show the list in the bottom sheet
                bottomSheetCustomFragment = new BottomSheetCustomFragment(itemObj, jsonArr, this);
                bottomSheetCustomFragment.setCallback(this);
                bottomSheetCustomFragment.show(getSupportFragmentManager(), bottomSheetCustomFragment.getTag());
            } else if (itemObj.type == 6) { // If two-level list item selected
                JSONArray regionsArr;
                ItemObj item;
                int count = 0;
                LinkedHashMap<String, ItemObj> itemList = new LinkedHashMap<>();

                // Whether submenu item must be selectable
                boolean isItemEnabled = !itemObj.key.equals("builder");

                if (itemObj.dataStr == null) {
                    regionsArr = new JSONArray(app.getMapData(itemObj.key).values());
                } else {
                    regionsArr = new JSONArray(itemObj.dataStr);
                }
                // Looping regions
                for (int regionIdx = 0; regionIdx < regionsArr.length(); regionIdx++) {
                    JSONObject regionObj = (JSONObject) regionsArr.get(regionIdx);
                    String regionKey = itemObj.key + "__" + regionObj.getString("id");

                    if (regionObj.has(itemObj.jsonkey) && regionObj.getJSONArray(itemObj.jsonkey).length() > 0) {
                        item = new ItemObj("", regionObj.getString("name"), 0, regionKey, true, true, -1);

                        // Save position in the adapter to be used later, when need to update the item
                        item.adapterPosition = position;

                        item.isEnabled = isItemEnabled;
                        if (itemObj.key.equals("district"))
                            item.selectedData = regionObj.toString(); // selectedData here used as metaData
                        itemList.put(regionKey, item);

                        count++;
                        JSONArray townArr = regionObj.getJSONArray(itemObj.jsonkey);
                        // Looping towns
                        for (int j = 0; j < townArr.length(); j++) {
                            JSONObject townObj = (JSONObject) townArr.get(j);
                            String townKey = itemObj.key + "__" + regionObj.getString("id") + "__" + townObj.getString("id");

                            // Used for getting info by click
                            buildings.put(townObj.getString("id"), townObj);

                            String title = regionObj.getString("name") + "__" + townObj.getString("name");
                            // count equals the entry's position in itemList: a parent at 0 makes
                            // its first child 1. A child is marked as selected only when that
                            // position matches the row's saved selectedIndex.
                            item = new ItemObj("", title, 5, townKey, true, true, ((count == itemObj.selectedIndex) ? itemObj.selectedIndex : -1));
                            item.dataStr = townObj.getString("id");

                            // Save position in the adapter to be used later, when need to update the item
                            item.adapterPosition = position;

                            if (itemObj.key.equals("district"))
                                item.selectedData = townObj.toString(); // selectedData here used as metaData
                            itemList.put(townKey, item);

                            count++;
                        }
                    }
                }

                Intent intent = new Intent(PostAdActivity.this, ListSearchTableView.class);
                // ListSearchTableView returns the picked entry under extra "data".
                // onActivityResult splits its key on "__" to recover the row, parent and child
                // ids.
                intent.putExtra("items", Utilities.convertLinkedHashMapToString(itemList));
                intent.putExtra("title", itemObj.hint);
                startActivityForResult(intent, 1);
            } else if (itemObj.type == 7) {
                // Toggle rows are told apart by key text. Rows containing "phone" edit the phone
                // list, "negotiable" enables or disables the price block, and any other toggle is
                // sent as "1" or "0".
                if (itemObj.key.contains("phone")) {
                    JSONObject jsonObj = new JSONObject(itemObj.dataStr);
                    String phone = jsonObj.getString("value");
                    boolean boolVal = jsonObj.getBoolean("status");

                    if (boolVal) { // If ON then add to list
                        // Adding a phone already in the list is ignored, and turning a phone off
                        // removes it. The whole "phone" array is then rebuilt from the list.
                        if (!phonesList.contains(phone)) {
                            phonesList.add(phone);
                        }
                    } else { // If OFF remove from the list
                        phonesList.remove(phone);
                    }

                    ItemObj item = items.get(itemObj.key);
                    if (item != null) {
                        JSONObject data = new JSONObject();
                        data.put("status", boolVal);
                        data.put("value", phone);
                        item.dataStr = data.toString();
                    }
                    JSONArray jsonArr = new JSONArray(phonesList);
                    postParams.put("phone", jsonArr);
                } else if (itemObj.key.contains("negotiable")) {
                    JSONObject jsonObj = new JSONObject(itemObj.dataStr);

                    boolean boolVal = jsonObj.getBoolean("status");

                    ItemObj item = items.get(itemObj.key);
                    if (item != null) {
                        JSONObject data = new JSONObject();
                        data.put("status", boolVal);
                        item.dataStr = data.toString();
                    }
                    // "currency" and "price" are assumed to exist here. setCategoryItems creates
                    // them together with "negotiable" only when the category has the price field.
                    ItemObj currencyObj = items.get("currency");
                    ItemObj priceObj = items.get("price");
                    if (boolVal) {
                        currencyObj.isEnabled = false;
                        priceObj.isEnabled = false;
                    } else {
                        currencyObj.isEnabled = true;
                        priceObj.isEnabled = true;
                    }

                    priceObj.dataStr = null;
                    // setCategoryItems starts both anyChoiceStr values at "1", so the first toggle
                    // after the rows are created does not refresh them. The blanking below makes
                    // every later toggle refresh both rows.
                    if (currencyObj.anyChoiceStr.isEmpty() && priceObj.anyChoiceStr.isEmpty()) {
                        int aPosition = Utilities.getPositionFromHashMapByKey(items, "currency");
                        if (aPosition > -1) {
                            postAdAdapter.notifyItemChanged(aPosition);
                        }

                        aPosition = Utilities.getPositionFromHashMapByKey(items, "price");
                        if (aPosition > -1) {
                            postAdAdapter.notifyItemChanged(aPosition);
                        }
                    }

                    currencyObj.anyChoiceStr = "";
                    priceObj.anyChoiceStr = "";
                } else {
                    JSONObject jsonObj = new JSONObject(itemObj.dataStr);
                    boolean boolVal = jsonObj.getBoolean("status");

                    ItemObj item = items.get(itemObj.key);
                    if (item != null) {
                        JSONObject data = new JSONObject();
                        data.put("status", boolVal);
                        item.dataStr = data.toString();
                    }

                    postParams.put(itemObj.key, (boolVal) ? "1" : "0");
                }
            } else if (itemObj.type == 44) { // New phone button
                Intent intent = new Intent(PostAdActivity.this, UserAddPhoneEmailActivity.class);
                intent.putExtra("type", "phone");
                startActivityForResult(intent, 1);
            } else if (itemObj.type == 8) { // Post ad button
                submitAd();
            } else if (itemObj.type == 4) { // Photo gallery, uploading
                // At most 30 photos in total. For example, with 30 already shown only a toast
                // appears and the picker is not opened.
                if (numOfUploadedImages < 30) {
                    // The flow layout is remembered so addPhoto can place the thumbnails of the
                    // pick that follows.
                    photoFlowLayout = (FlowLayout) itemObj.obj;
                    startMediaPicker();
                } else {
                    Utilities.showToastMsg(PostAdActivity.activity, getResources().getString(R.string.photo_cannot_more_than, 30));
                }
            } else if (itemObj.type == 9) {
                // A null or empty link is sent as an empty string rather than being left out.
                if (itemObj.dataStr != null && !itemObj.dataStr.isEmpty()) {
                    postParams.put(itemObj.key, itemObj.dataStr);
                } else {
                    postParams.put(itemObj.key, "");
                }

                ItemObj item = items.get(itemObj.key);
                item.dataStr = itemObj.dataStr;
                item.selectedData = itemObj.selectedData;
            }
        } catch (JSONException e) {}
    }


    /**
     * When an item selected in the SearchListAdapter in BottomSheetFragment
     * @param itemObj
     * @param position
     * @param data
     */
    @Override
    public void bottomSheetItemClicked(ItemObj itemObj, int position, JSONObject data) {
        // itemObj is the copy the sheet was opened with, and item is the live row with the same
        // key. Both are used: the copy for adapterPosition and obj, the row for the stored values.
        bottomSheetCustomFragment.dismiss();

        JSONArray tmpJsonArr;
        ItemObj item = items.get(itemObj.key);

        try {

            // Update subkey item
            if (itemObj.subkey != null && !itemObj.subkey.isEmpty()) {
                ItemObj subItem = items.get(itemObj.subkey);
                subItem.isEnabled = true;
                subItem.selectedIndex = -1;
                subItem.title = "";
                subItem.isHidden = false;
                // The child's options become the chosen entry's jsonkey array. For example,
                // picking a region copies its "towns" into the town row, and the child is hidden
                // when that array is empty.
                subItem.dataStr = data.getString(itemObj.jsonkey);

                // Clear sub item's params
                postParams.remove(subItem.key);
                // The child's own subkey parameter is cleared as well. For example, a new town
                // removes both "district" and "micro_district".
                postParams.remove(subItem.subkey);
                if (new JSONArray(subItem.dataStr).length() < 1)
                    subItem.isHidden = true;

                if (itemObj.adapterPosition != null) {
                    // The child is refreshed at the next adapter position, which relies on each
                    // child row sitting directly after its parent.
                    postAdAdapter.notifyItemChanged(itemObj.adapterPosition + 1);
                }

                // when region was changed, clear district item
                if (itemObj.key.equals("region")) {
                    // A new region also invalidates the district row two positions below, which
                    // stays hidden until a town with districts is picked.
                    ItemObj subItem1 = items.get("district");
                    subItem1.isEnabled = true;
                    subItem1.isHidden = true;
                    subItem1.selectedIndex = -1;
                    subItem1.title = "";
                    subItem1.dataStr = null;

                    // Clear district's params
                    postParams.remove(subItem1.key);
                    postParams.remove(subItem1.subkey);

                    if (itemObj.adapterPosition != null) {
                        postAdAdapter.notifyItemChanged(itemObj.adapterPosition + 2);
                    }
                }
            }

            // Multi select list
            if (itemObj.inputType == 2 && itemObj.selectedData != null) {
                item.selectedData = itemObj.selectedData;

                tmpJsonArr = new JSONArray(item.selectedData);
                ArrayList<String> list = new ArrayList<>();
                JSONArray valueArr = new JSONArray();

                for (int i = 0; i < tmpJsonArr.length(); i++) {
                    JSONObject tmpObj = tmpJsonArr.getJSONObject(i);
                    list.add(tmpObj.getString("name"));
                    valueArr.put(tmpObj.getInt("id"));
                }

                data.put("name", list.toString().replace("[", "").replace("]", ""));
                postParams.put(item.key, valueArr);
            } else {
                // Single picks send the chosen entry's id as a string.
                postParams.put(item.key, data.getString("id"));
            }

            // The title prefers the entry's "value" over its "name".
            item.title = (data.has("value")) ? data.getString("value") : data.getString("name");
            // Storing the picked position marks the row as filled for validation.
            item.selectedIndex = position;
            item.obj = itemObj.obj;
            item.adapterPosition = itemObj.adapterPosition;
            item.valStatus = "normal";

            if (itemObj.adapterPosition != null) {
                postAdAdapter.notifyItemChanged(itemObj.adapterPosition);
            }

        } catch (JSONException e) {}
    }

    //*** Start ImagePicker activity
    public void startMediaPicker() {
        // Devices on API 33 or later are checked against a different permission set than older
        // ones. Both paths request with code 123, and onRequestPermissionsResult calls this method
        // again once access is granted.
        if (Build.VERSION.SDK_INT >= 33 && !Utilities.hasPermissions(PostAdActivity.this, Constants.STORAGE_PERMISSIONS_33)) {
            ActivityCompat.requestPermissions(PostAdActivity.this, Constants.STORAGE_PERMISSIONS_33, 123);
        } else if (Build.VERSION.SDK_INT < 33 && !Utilities.hasPermissions(PostAdActivity.this, Constants.STORAGE_PERMISSIONS)) {
            ActivityCompat.requestPermissions(PostAdActivity.this, Constants.STORAGE_PERMISSIONS, 123);
        } else {
            try {
                Config config = new Config();
                config.setCameraHeight(R.dimen.app_camera_height);
                config.setToolbarTitleRes(R.string.custom_title);
                config.setSelectionMin(1);
                // Only the remaining free slots can be picked. For example, with 12 photos shown
                // the picker allows 18 more.
                config.setSelectionLimit(30 - numOfUploadedImages);
                config.setPhotoUploadLimit(30);
                config.setSelectedBottomHeight(R.dimen.bottom_height);
                config.setSelectedCloseImage(R.drawable.close_ic);
                config.setFlashOn(false);
                ImagePickerActivity.setConfig(config);
                Intent intent = new Intent(PostAdActivity.this, ImagePickerActivity.class);
                // The picked images return in onActivityResult under request code 13.
                startActivityForResult(intent, 13);
            } catch (SecurityException e) {
                Utilities.showDialog(PostAdActivity.this, getResources().getString(R.string.error_occured_please_try_again));
            }
        }
    }

    /**
     * Permission result
     * @param requestCode
     * @param permissions
     * @param grantResults
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        if (requestCode == 123) {
            // Only the first grant result is checked. A denial or an empty result shows the
            // generic error dialog.
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                startMediaPicker();
            } else {
                Utilities.showDialog(PostAdActivity.this, getResources().getString(R.string.error_occured_please_try_again));
            }
        }
    }


    //*** Uploading image files
    public void uploadPhotos(int ad_id, String serverMessage, String slug) {
        RequestParams params = new RequestParams();

        if (photos.size() > 0) {
            // Reversing changes photos itself, so the last photo added is sent first, as file[0].
            Collections.reverse(photos);
        }

        // Put collected image files into the request params
        int idx = 0;
        // Each non-null bitmap is compressed to JPEG at quality 100 and added as part "file[idx]".
        // idx only grows after a part is added, so a null or failed bitmap leaves no gap in the
        // numbering.
        for (Bitmap bitmapData : photos) {
            if (bitmapData != null) {
                ByteArrayOutputStream baos = null;
                try {
                    baos = new ByteArrayOutputStream();
                    bitmapData.compress(Bitmap.CompressFormat.JPEG, 100, baos);
                    byte[] data = baos.toByteArray();
                    params.put("file[" + idx + "]", new ByteArrayInputStream(data));
                    baos.close();
                    idx++;
                } catch (Exception e) {
                    e.printStackTrace();
                } finally {
                    try {
                        if (baos != null) {
                            baos.close();
                        }
                    } catch (Exception ignored) { }
                }
            }
        }

        // Uploading photos
        String photosURL = "/ads/" + ad_id + "/images";

        // The ad already exists at this point, so failures still go to submitComplete, with a note
        // that the photos were not uploaded. Only a JSON object whose outcome is not "success"
        // ends with just the dialog hidden.
        ApiRestClient.postPhotos(photosURL, params, new JsonHttpResponseHandler() {

            // Success response. JSONObject.
            @Override
            public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
                try {
                    if (response != null && response.has("outcome") && response.getString("outcome").equals("success")) {
                        submitComplete(ad_id, serverMessage, slug);
                    }
                } catch (JSONException e) {
                    submitComplete(ad_id, serverMessage + " " + getResources().getString(R.string.photos_cannot_be_uploaded_because_network_issues), slug);
                }
                progressDialog.hide();
            }

            // Response has a JSONArray type
            @Override
            public void onSuccess(int statusCode, Header[] headers, JSONArray response) {
                // An array response is treated as a successful upload.
                submitComplete(ad_id, serverMessage, slug);
                progressDialog.hide();
            }

            // Failure response. String response.
            @Override
            public void onFailure(int statusCode, Header[] headers, String responseString, Throwable throwable) {
                submitComplete(ad_id, serverMessage + " " + getResources().getString(R.string.photos_cannot_be_uploaded_because_network_issues), slug);
                progressDialog.hide();
            }

            // Failure response. JSONObject.
            @Override
            public void onFailure(int statusCode, Header[] headers, Throwable e, JSONObject errorResponse) {
                submitComplete(ad_id, serverMessage + " " + getResources().getString(R.string.photos_cannot_be_uploaded_because_network_issues), slug);
                progressDialog.hide();
            }
        });
    }


    /**************************************************************************************
     * *** When a result coming from the activity, related fragment, etc
     **************************************************************************************/
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // Results other than RESULT_OK, such as a cancelled child screen, are ignored.
        if (resultCode == RESULT_OK) {
            try {
                if (requestCode == 13 && resultCode == RESULT_OK) {

                    ArrayList imgUris = data.getParcelableArrayListExtra("image_uris");
                    // Each converted bitmap goes through addPhoto, which updates the thumbnails
                    // and the photo count.
                    ArrayList<Bitmap> bitmapArr = Utilities.convertUriToBitmap(activity, imgUris, data);
                    if (bitmapArr != null && bitmapArr.size() > 0) {
                        for (Bitmap bitmap : bitmapArr) {
                            addPhoto(bitmap);
                        }
                    }
                } else if (data.hasExtra("data")) {

                    // itemObj coming back from fragment
                    ItemObj itemObj = (ItemObj) data.getSerializableExtra("data");

                    // Examples: "district__5__9" splits into ["district","5","9"], and a plain
                    // "category" into ["category"].
                    String[] key = itemObj.key.split("__");
                    ItemObj item;

                    // If category selected
                    if (itemObj.type == 22 && items.get(key[0]).dataStr != null) {

                        LinkedHashMap<String, ItemObj> finalList = new LinkedHashMap<>();
                        JSONObject fieldObj;
                        String selectedCatStr = itemObj.dataStr;
                        JSONObject selectedCatObj = new JSONObject(selectedCatStr);
                        JSONArray fieldArray = selectedCatObj.getJSONArray("fields");

                        postParams.put("category", selectedCatObj.getInt("id"));
                        // This is the price field definition of the new category, or null when it
                        // has none, which decides whether the price block is rebuilt.
                        fieldObj = Utilities.findObjByIdFromJSON(fieldArray, 1);

                        item = items.get("category");

                        // Get breadcrumb without last value, because the last value is category name itself
                        ArrayList<String> arrayOfString = new ArrayList<>(Arrays.asList(selectedCatObj.getString("breadcrumb").split(",")));
                        if (arrayOfString.get(arrayOfString.size() - 1).replace("?", ",").contains(selectedCatObj.getString("name"))) { arrayOfString.remove(arrayOfString.size() - 1); }

                        item.hint = Utilities.getBreadcrumb(arrayOfString);
                        item.title = selectedCatObj.getString("name");
                        item.dataStr = "https://cdn.marketplace.example/app/icons/cat-" + selectedCatObj.getInt("rootParentId") + "@3x.png";

                        // Keep default items, rebuild category fields after the description
                        for (Map.Entry<String, ItemObj> entry : items.entrySet()) {
                            ItemObj existObj = entry.getValue();

                            if (fields_default_list.contains(existObj.key)) {
                                finalList.put(existObj.key, existObj);
                                if (existObj.key.equals("description")) {
                                    finalList = setCategoryItems(fieldArray, fieldObj, finalList);
                                }
                            } else if (fieldObj == null || !(existObj.key.equals("currency") || existObj.key.equals("price") || existObj.key.equals("negotiable"))) {
                                postParams.remove(existObj.key);
                            }
                        }
                        // The old map must only be cleared after the loop, because
                        // setCategoryItems reads the old currency, price and negotiable rows from
                        // this.items during it.
                        items.clear();
                        items = finalList;

                        // The adapter needs the new map object, since items now points to
                        // finalList.
                        postAdAdapter.setData(items);
                        postAdAdapter.notifyDataSetChanged();

                    } else {
                        // Update the selected item
                        if (key.length > 0) {

                            // get item
                            item = items.get(key[0]);

                            // If builder
                            if (key[0].equals("builder")) {
                                // Keep only the building name
                                String[] tmpTitle = itemObj.title.split("__");
                                // Keeps only the child part of "Parent__Child". For example,
                                // "Complex A__Block 3" becomes "Block 3".
                                itemObj.title = (tmpTitle.length > 1) ? tmpTitle[1] : tmpTitle[0];

                                // dataStr carries the child id, which keys the JSON stored in
                                // buildings while the list was built.
                                JSONObject tmpObj = buildings.get(itemObj.dataStr);

                                // Each field present in the building JSON autofills its row
                                // through preselectListItem. Both "material_id" and
                                // "building_type" target the "building_type" row, and the later
                                // call wins.
                                if (tmpObj.has("serie")) {
                                    preselectListItem("serie", "serie", tmpObj);
                                }

                                if (tmpObj.has("material_id")) {
                                    preselectListItem("building_type", "material_id", tmpObj);
                                }

                                if (tmpObj.has("completion_year")) {
                                    preselectListItem("year", "completion_year", tmpObj);
                                }

                                if (tmpObj.has("ceiling_height")) {
                                    preselectListItem("ceiling_height", "ceiling_height", tmpObj);
                                }

                                if (tmpObj.has("heating")) {
                                    preselectListItem("heating", "heating", tmpObj);
                                }

                                if (tmpObj.has("floors")) {
                                    preselectListItem("floors", "floors", tmpObj);
                                }

                                if (tmpObj.has("building_type")) {
                                    preselectListItem("building_type", "building_type", tmpObj);
                                }

                                if (tmpObj.has("region_id")) {
                                    preselectListItem("region", "region_id", tmpObj);
                                }

                                if (tmpObj.has("town_id")) {
                                    preselectListItem("town", "town_id", tmpObj);
                                }

                                if (tmpObj.has("district_id") || tmpObj.has("microdistrict_id")) {
                                    preselectListItem("district", "district_id", tmpObj);
                                }

                                if (tmpObj.has("latitude") && tmpObj.has("longitude")) {
                                    preselectListItem("map", "builder", tmpObj);
                                }
                                postParams.put("building_id", itemObj.dataStr);
                            } else if (key[0].equals("district")) {
                                // For example, "A__B" shows as "A, B". Key ["district","5","9"]
                                // sends district "5" and micro_district "9". A parent-only pick,
                                // ["district","5"], sends district "5" and removes micro_district.
                                itemObj.title = itemObj.title.replace("__", ", ");

                                item = items.get(key[0]);
                                if (key.length == 3) {
                                    postParams.put(item.key, key[1]);
                                    postParams.put(item.subkey, key[2]);
                                } else {
                                    postParams.put(item.key, key[1]);
                                    postParams.remove(item.subkey);
                                }
                            } else if (key[0].equals("map")) {
                                item = items.get(key[0]);
                                // selectedData holds JSON with "latitude" and "longitude", which
                                // are copied into the parameters under those names.
                                if (itemObj.selectedData != null) {
                                    item.selectedData = itemObj.selectedData;
                                    item.obj = null;
                                    JSONObject coordinates = new JSONObject(itemObj.selectedData);
                                    postParams.put("latitude", coordinates.get("latitude"));
                                    postParams.put("longitude", coordinates.get("longitude"));
                                }
                            }
                        } else {
                            item = null;
                        }

                        // All non-category results end here. The row takes the returned title and
                        // index, loses any error mark, and is refreshed at its saved position, or
                        // the whole list is refreshed when none was saved.
                        item.title = itemObj.title;
                        item.selectedIndex = itemObj.selectedIndex;
                        item.valStatus = "normal";

                        if (itemObj.adapterPosition != null) {
                            item.adapterPosition = itemObj.adapterPosition;
                            postAdAdapter.notifyItemChanged(itemObj.adapterPosition);
                        } else {
                            postAdAdapter.notifyDataSetChanged();
                        }
                    }

                } else if (data.hasExtra("phone")) {
                    String phone = data.getExtras().getString("phone");

                    // The new phone gets the current phoneKey, and the counter then moves on. It
                    // also joins phonesList directly, so it counts as switched on without a
                    // toggle.
                    addPhone(phone);
                    phoneKey++;
                    phonesList.add(phone);

                    // Removing and re-adding the two buttons moves them below the new phone row.
                    items.remove("addphone");
                    items.remove("postad");

                    addPhoneButton();

                    JSONArray jsonArr = new JSONArray(phonesList);
                    try {
                        postParams.put("phone", jsonArr);
                    } catch (JSONException ignored) {}

                    postAdAdapter.notifyDataSetChanged();
                }
            } catch (JSONException e) {}
        }
    }

    // Setting category items and fields
    private LinkedHashMap<String, ItemObj> setCategoryItems(JSONArray fieldArr, JSONObject fieldObj, LinkedHashMap<String, ItemObj> items) {
        try {
            ItemObj itemObj;
            JSONObject jsonObj;


            // Options Header
            if (fieldObj != null) {
                itemObj = new ItemObj("", getResources().getString(R.string.price), 0, "optionsHeader1", true, false, -1);
                items.put(itemObj.key, itemObj);

                // The price field's definition supplies the price row's hint and whether it is
                // required.
                jsonObj =  fieldMap.get(fieldObj.getString("id"));
                if (this.items.containsKey("currency")) {
                    items.put("currency", this.items.get("currency"));
                } else {
                    // Currency
                    LinkedHashMap<String, JSONObject> currencyMap = app.getMapData("currency");
                    JSONArray currencyArr = new JSONArray(currencyMap.values());
                    JSONObject defaultCurrencyObj = Utilities.findObjByIdAndKeyFromJSON(currencyArr, 1, "is_default");
                    int currIdx = Utilities.getPositionIndex(currencyArr, defaultCurrencyObj.getString("id"));
                    itemObj = new ItemObj(getResources().getString(R.string.currency), defaultCurrencyObj.getString("name"), 2, "currency", true, false, currIdx);
                    itemObj.rowPosition = 1;
                    items.put("currency", itemObj);
                    // The default currency is sent at once, and submitAd adds price "0" if no
                    // price was entered.
                    postParams.put("currency", defaultCurrencyObj.getString("id"));
                }

                // Price
                if (this.items.containsKey("price")) {
                    items.put("price", this.items.get("price"));
                } else {
                    itemObj = new ItemObj(jsonObj.getString("name"), "", 14, "price", true, jsonObj.getInt("is_required") == 1, 0);
                    // anyChoiceStr starts at "1" on both the price and negotiable rows;
                    // onItemClick reads it on the first negotiable toggle.
                    itemObj.anyChoiceStr = "1";
                    items.put("price", itemObj);
                }

                // Negotiable
                if (this.items.containsKey("negotiable")) {
                    items.put("negotiable", this.items.get("negotiable"));
                } else {
                    itemObj = new ItemObj(getResources().getString(R.string.negotiable), "", 7, "negotiable", true, false, 0, 2);
                    itemObj.anyChoiceStr = "1";
                    items.put("negotiable", itemObj);
                }
            }

            itemObj = new ItemObj("", getResources().getString(R.string.additional_options), 0, "optionsHeader2", true, false, -1);
            items.put(itemObj.key, itemObj);

            for (int i = 0; i < fieldArr.length(); i++) {
                JSONObject catFieldObj = fieldArr.getJSONObject(i);

                // The row key is "field_" + mapping, so mapping 15 gives "field_15". Values chosen
                // in this row are sent under that same key.
                String key = "field_" + catFieldObj.getInt("mapping");
                jsonObj = fieldMap.get(catFieldObj.getString("id"));

                // Field with id 1 is already handled in the price section
                if (jsonObj.getInt("id") == 1) { continue; }

                // Utilities.mapType turns the field's raw type into the row type that onItemClick
                // switches on.
                itemObj = new ItemObj(jsonObj.getString("name"), "", Utilities.mapType(jsonObj.getInt("type")),
                        key, true, jsonObj.getInt("is_required") == 1, -1);
                if (jsonObj.getInt("type") == 6) {
                    itemObj.inputType = 1;
                }

                // Collect field values if exists
                JSONArray jsonArr = jsonObj.getJSONArray("values");
                // A field of raw type 3 with values stores them as JSON in dataStr, and any row
                // that opens a list reads its options from there.
                if (jsonObj.getInt("type") == 3 && jsonArr.length() > 0) {
                    itemObj.dataStr = jsonArr.toString();
                }
                items.put(key, itemObj);
            }

        } catch (JSONException e) {
            return items;
        }

        return items;
    }


    /**
     * Adding photo into the flowlayout
     */
    public void addPhoto(Bitmap photo) {

        // The bitmap joins the upload list before the layout check. Only the thumbnail and the
        // counter depend on a flow layout being set.
        photos.add(photo);

        final LayoutInflater inflaterthumb = (LayoutInflater) getSystemService(LAYOUT_INFLATER_SERVICE);
        final View photoThumbLayout = inflaterthumb.inflate(R.layout.photo_thumb_item, null);

        if (photoFlowLayout == null) return;

        LinearLayout addPhotoLayout = photoFlowLayout.findViewById(R.id.addPhotoLayout);
        ViewGroup.LayoutParams layoutParams = addPhotoLayout.getLayoutParams();
        // Gives the add tile the same width as a thumbnail so the tiles line up.
        layoutParams.width = photoThumbWidth;
        addPhotoLayout.setLayoutParams(layoutParams);

        // Thumbnails are aligned left while any exist, and the delete handler centers the layout
        // again when the count returns to 0.
        photoFlowLayout.setGravity(Gravity.LEFT);
        ImageView photoThumb = photoThumbLayout.findViewById(R.id.photoThumb);
        layoutParams = photoThumb.getLayoutParams();
        layoutParams.width = photoThumbWidth;
        photoThumb.setLayoutParams(layoutParams);
        photoThumb.setImageBitmap(photo);

        ImageButton deletePhotoThumb = photoThumbLayout.findViewById(R.id.deleteThumb_btn);
        // The tag holds this thumbnail's bitmap, so delete removes that entry from photos.
        deletePhotoThumb.setTag(photo);
        deletePhotoThumb.setOnClickListener(v -> {
            photoFlowLayout.removeView(photoThumbLayout);
            numOfUploadedImages--;
            photos.remove(v.getTag());
            if (numOfUploadedImages == 0) {
                photoFlowLayout.setGravity(Gravity.CENTER);
            }
        });

        photoFlowLayout.addView(photoThumbLayout);
        numOfUploadedImages++;
    }


    // Function used for auto-filling forms, data should be fetched by clicking on an item
    private void preselectListItem(String key, String selKey, JSONObject tmpObj) {
        try {
            if (tmpObj.has(selKey) && tmpObj.getInt(selKey) < 1) {
                return;
            }

            ItemObj item = items.get(key);
            int index;
            String title;
            JSONObject tmpObj2;

            if (item.type == 2) {
                LinkedHashMap<String, JSONObject> map = app.getMapData(key);
                JSONArray arr = new JSONArray(map.values());
                tmpObj2 = Utilities.findObjByIdFromMap(map, tmpObj.getInt(selKey));

                if (tmpObj2 != null) {
                    index = Utilities.getPositionIndex(arr, tmpObj2.getString("id"));

                    item.selectedIndex = index;
                    item.title = tmpObj2.getString("name");

                    // Update subitem dataStr
                    if (item.subkey != null && !item.subkey.isEmpty()) {
                        ItemObj subItem = items.get(item.subkey);
                        subItem.isEnabled = true;
                        // Like a bottom sheet pick, filling a list row also fills its child's
                        // option list; for example, a region feeds the town row its towns.
                        subItem.dataStr = tmpObj2.getString(item.jsonkey);
                    }
                }
            } else if (item.type == 6) {
                // Districts, micro-districts
                if (key.equals("district")) {
                    // isNull is true for a JSON null and for an absent "microdistrict_id".
                    if (tmpObj.isNull("microdistrict_id")) {
                        // Without a micro-district, the district alone is selected and sent under
                        // "district". The index is its position in the flattened district list.
                        tmpObj2 = Utilities.findObjByIdFromMap(app.getMapData("district"), tmpObj.getInt("district_id"));
                        title = tmpObj2.getString("name");

                        String value = tmpObj.getString("district_id");

                        postParams.put("district", value);
                        JSONArray arr = new JSONArray(app.getMapData("district").values());
                        index = Utilities.getIndexFromTwoLevelList(arr, "district", "micro_districts", "district", tmpObj.getInt("district_id"));
                    } else {
                        JSONObject tmpObj3 = Utilities.findObjByIdFromMap(app.getMapData("district"), tmpObj.getInt("district_id"));
                        tmpObj2 = Utilities.findObjByIdFromMap(app.getMapData("micro_district"), tmpObj.getInt("microdistrict_id"));
                        title = tmpObj3.getString("name") + ", " + tmpObj2.getString("name");

                        String value = tmpObj.getString("microdistrict_id");

                        JSONArray arr = new JSONArray(app.getMapData("district").values());
                        // With a micro-district, the title shows "District, Micro-district" and
                        // the micro-district id is sent under "micro_district".
                        index = Utilities.getIndexFromTwoLevelList(arr, "district", "micro_districts", "micro_districts", tmpObj.getInt("microdistrict_id"));
                        postParams.put("micro_district", value);
                    }

                    item.title = title;
                    item.selectedIndex = index;
                }
            } else if (item.type == 1) {
                item.title = tmpObj.getString(selKey);
                item.dataStr = tmpObj.getString(selKey);
            }

            // The row's position comes from map order, and nothing is refreshed when the key is
            // not in the form.
            int aPosition = Utilities.getPositionFromHashMapByKey(items, key);
            if (aPosition > -1) {
                postAdAdapter.notifyItemChanged(aPosition);
            }

            // The server expects material_id under "building_type", and region_id and town_id
            // under the form's "region" and "town".
            String paramKey = selKey.equals("material_id") || selKey.equals("region_id") || selKey.equals("town_id") ? key : selKey;

            if (tmpObj.has(selKey)) {
                postParams.put(paramKey, tmpObj.getInt(selKey));
            }
        } catch (JSONException e) {}
    }


    /**
     * Submit Ad to the server
     */
    private void submitAd() {

        // Checks run in this order: required rows first, then at least one phone. Each failure
        // returns before the progress dialog is shown.
        if (!isValideToSubmit()) return;

        if (phonesList.size() < 1) {
            Utilities.showDialog(PostAdActivity.this, getResources().getString(R.string.one_phone_at_least_needed));
            return;
        }

        progressDialog.show();

        // Show waiting message
        Utilities.showToastMsg(rootActivity, getResources().getString(R.string.data_loading));

        try {

            // Check whether mandatory param "price" is present
            if (postParams.has("currency") && !postParams.has("price")) {
                // A currency without a price is sent with price "0".
                postParams.put("price", "0");
            }

            // Prepare params
            JSONArray jsonArr = postParams.names();
            for (int i = 0; i < jsonArr.length(); i++) {
                String key = jsonArr.getString(i);
                String value = postParams.getString(key);
                ItemObj findItem = items.get(key);
                if (value.isEmpty() && findItem != null && findItem.isHidden) { // if hidden remove it
                    postParams.remove(key);
                }
            }
        } catch (JSONException e) {}

        ApiRestClient.postJsonBody("/ads", postParams, new JsonHttpResponseHandler() {

            @Override
            public void onStart() { }

            // Success response. JSONObject.
            @Override
            public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
                String serverMessage;
                try {

                    if (response != null && response.has("outcome") && response.getString("outcome").equals("success")) {
                        JSONObject data = response.getJSONObject("data");
                        serverMessage = getResources().getString(R.string.post_ad_success_msg);

                        // A token in the reply logs the user in before anything else continues.
                        if (data.has("token")) { // if not logged in status, logged in now
                            app.loginUser(data.getString("token"), getContentResolver());
                        }

                        // Upload photos in case there are any
                        if (photos.size() > 0) {
                            Utilities.showToastMsg(activity, getResources().getString(R.string.loading_photos));
                            uploadPhotos(data.getInt("ad_id"), serverMessage, data.getString("slug"));
                        } else {
                            submitComplete(data.getInt("ad_id"), serverMessage, data.getString("slug"));
                        }
                    } else {
                        Utilities.showDialog(PostAdActivity.this, getResources().getString(R.string.error_post_ad));
                        progressDialog.hide();
                    }

                } catch (JSONException e) {
                    Utilities.showDialog(PostAdActivity.this, getResources().getString(R.string.error_post_ad));
                    progressDialog.hide();
                }
            }

            // Response has a JSONArray type
            @Override
            public void onSuccess(int statusCode, Header[] headers, JSONArray response) {
                Utilities.showDialog(PostAdActivity.this, getResources().getString(R.string.error_post_ad));
                progressDialog.hide();
            }

            // Failure response. String response.
            @Override
            public void onFailure(int statusCode, Header[] headers, String responseString, Throwable throwable) {
                Utilities.showDialog(PostAdActivity.this, getResources().getString(R.string.error_post_ad));
                progressDialog.hide();
            }

            // Failure response. JSONObject.
            @Override
            public void onFailure(int statusCode, Header[] headers, Throwable e, JSONObject errorResponse) {
                try {
                    if (errorResponse != null && errorResponse.has("outcome") && errorResponse.getString("outcome").equals("error")) {
                        JSONObject errorData = errorResponse.getJSONObject("data");
                        // Without a "user_message" in the error data, this fixed Russian-language
                        // fallback text is shown.
                        String errorMessage = "Ошибка регистрации";
                        if (errorData != null && errorData.has("user_message")) {
                            errorMessage = errorData.getString("user_message");
                        }
                        Utilities.showDialog(rootActivity, errorMessage);
                    }
                } catch (JSONException ex) {
                    Utilities.showDialog(PostAdActivity.this, getResources().getString(R.string.error_post_ad));
                }
                progressDialog.hide();
            }

            @Override
            public void onProgress(long bytesWritten, long totalSize) { }
        });
    }

    // When all completed successfully, we get ad_id & redirect user to the added ad item
    private void submitComplete(int ad_id, String serverMessage, String slug) {
        // Opens the paid-services screen with the ad's slug, message and id. finish() then closes
        // this form.
        Intent intent = new Intent(PostAdActivity.this, AddPaidServicesActivity.class);
            intent.putExtra("ad_slug", slug);
            intent.putExtra("msg", serverMessage);
            intent.putExtra("ad_id", ad_id);
        startActivity(intent);
        finish();
    }

    // Check validation
    private boolean isValideToSubmit() {
        boolean isValid = true;
        ItemObj itemObj;

        // An empty form never passes.
        if (items.size() < 1) return false;

        int aPosition = 0;
        // aPosition follows map order, which is the adapter's row order, so the failing row can be
        // refreshed and scrolled to.
        for (Map.Entry<String, ItemObj> map : items.entrySet()) {
            itemObj = map.getValue();

            if (itemObj.isRequired && !itemObj.isHidden) {
                // A required, visible row with selectedIndex below 0 counts as unfilled. Only the
                // first such row is marked, announced with its hint and scrolled to.
                if (itemObj.selectedIndex < 0) {
                    isValid = false;
                    itemObj.valStatus = "error";
                    postAdAdapter.notifyItemChanged(aPosition);
                    Utilities.showToastMsg(rootActivity, getResources().getString(R.string.field_not_filled) + "\n\"" + itemObj.hint + "\"");
                    mRecyclerView.scrollToPosition(aPosition);
                    break;
                }
            }
            aPosition++;
        }

        return isValid;
    }


    // This method runs each time it comes from another activity
    @Override
    protected void onResume() {
        super.onResume();
        // Reports this screen to analytics each time it comes to the front, including on return
        // from child screens.
        mFirebaseAnalytics.setCurrentScreen(this, getResources().getString(R.string.post_ad), null);
    }

    /**
     * Empty because the profile image is not used on this screen; it exists only to satisfy the
     * listener.
     */
    @Override
    public void onSelfProfileImageLoaded(Bitmap bitmap) {

    }
}
