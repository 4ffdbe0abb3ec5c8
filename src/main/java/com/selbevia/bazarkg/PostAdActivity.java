/*
 * Builds and runs the form for posting a new ad. Once the user's own info has loaded, init fills
 * the ordered map items with ItemObj rows, and PostAdAdapter shows them in a RecyclerView, so map
 * order is screen order. Row taps arrive in onItemClick, bottom-sheet picks in
 * bottomSheetItemClicked, and results of child screens in onActivityResult. Each of these updates
 * its row and the shared postParams JSON that holds the values to send. submitAd checks the
 * required rows, posts postParams to /ads, uploads the collected bitmaps to the new ad, then hands
 * over to AddPaidServicesActivity.
 */
package com.selbevia.bazarkg;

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
import com.selbevia.bazarkg.models.ItemObj;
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
import java.io.InputStream;
import java.io.OutputStream;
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
 * Acts as the adapter's click listener, the bottom sheet's callback and the listener for the
 * user's own info. init runs only from that last callback, so the other entry points assume init
 * has already filled items, postParams and phonesList.
 */
public class PostAdActivity extends BaseActivity implements PostAdAdapter.OnItemClicked, BottomSheetCustomFragment.CallbackClass, SharedData.SelfInfoListener {
    /**
     * Category JSON parsed from the "data" intent extra. init reads its breadcrumb, name, ids and
     * fields from it.
     */
    private JSONObject dataObject;
    /**
     * Row key to row, in display order. Adapter positions, getPositionFromHashMapByKey and the
     * counter in isValideToSubmit all follow this iteration order, so the order of puts decides
     * where each row appears.
     */
    public LinkedHashMap<String, ItemObj> items;
    private PostAdAdapter postAdAdapter;
    /**
     * Bitmaps the user picked. addPhoto appends to it, a thumbnail's delete button removes from
     * it, and uploadPhotos reverses it and sends it once the ad exists.
     */
    public ArrayList<Bitmap> photos;
    /**
     * Holds the app's stored phones only while init creates their rows. After that it holds the
     * numbers that are switched on, which go out as the "phone" array, and submitAd refuses to
     * post while it is empty.
     */
    private List<String> phonesList;
    private RecyclerView mRecyclerView;
    private BottomSheetCustomFragment bottomSheetCustomFragment;
    /**
     * Static reference set in init and used as the context for toasts and for bitmap conversion.
     */
    public static Activity activity;
    /**
     * Building id to building JSON, filled for every child entry whenever a two-level list opens.
     * When a "builder" pick comes back, this map supplies the building data that preselects the
     * related rows.
     */
    public LinkedHashMap<String, JSONObject> buildings;
    /**
     * Field id to field definition, taken from the app's "field" map. setCategoryItems uses it for
     * each category field and for the price requirement.
     */
    private LinkedHashMap<String, JSONObject> fieldMap;
    /**
     * Suffix for the next phone row key, "phone_" plus this value. It is bumped after each
     * addPhone, so the keys run phone_0, phone_1 and so on.
     */
    private int phoneKey;
    /**
     * Values to send with the ad. Keys are row keys or API names such as latitude and building_id.
     * Clearing a row removes its key from here.
     */
    public JSONObject postParams;
    /**
     * Counts the thumbnails in the photo flow layout. addPhoto adds one and a delete button takes
     * one away. It is capped at 30 by onItemClick and startMediaPicker.
     */
    public int numOfUploadedImages = 0;
    private FlowLayout photoFlowLayout;
    /**
     * Thumbnail width in pixels. It stays 100 until the runnable posted in init measures the list.
     */
    private int photoThumbWidth = 100;
    /**
     * Row keys that survive a category change. addPhone appends each phone row key, so phone rows
     * are kept as well.
     */
    private List<String> fields_default_list = new ArrayList<>(Arrays.asList("category_title", "category", "title", "description", "comment_allowed", "photos", "photo", "video", "video_url", "location", "region", "town", "district", "phone_header", "addphone", "postad"));

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // The inflater factory has to be installed before super.onCreate, because the AppCompat
        // setup that runs there would otherwise claim the inflater first. The Iconics inflater
        // wraps the AppCompat delegate, so both kinds of view handling still apply.
        LayoutInflaterCompat.setFactory(getLayoutInflater(), new IconicsLayoutInflater(getDelegate()));
        super.onCreate(savedInstanceState);
        setContentViewWithCloseButton(R.layout.activity_post_ad);
        setTitle(getResources().getString(R.string.post_ad));
        // The listener is registered before getSelfInfo is called, so a quick reply still reaches
        // onSelfInfoLoaded. The form stays empty until then.
        app.onSelfInfoLoaded = PostAdActivity.this;
        app.getSelfInfo();
    }

    @Override
    public void onSelfInfoLoaded(JSONObject self) {
        init();
    }

    private void init() {
        // Any JSONException skips the rest of init. In that case no adapter is attached and the
        // list stays blank.
        try {
            Intent intent = getIntent();
            postParams = new JSONObject();
            // Every request starts with "source" set to 1. Later steps only add or remove other
            // keys.
            postParams.put("source", 1);
            String jsonSource = intent.getStringExtra("data");
            dataObject = new JSONObject(jsonSource);
            activity = this;

            photos = new ArrayList<>();
            buildings = new LinkedHashMap<>();

            items = new LinkedHashMap<>();

            String key;

            fieldMap = app.getMapData("field");

            String categoryHeader = getResources().getString(R.string.category) + " " + getResources().getString(R.string.asteriskred);
            // Type 0 rows with an empty hint act as section headers. Here the red asterisk marks
            // the category section as mandatory.
            items.put("category_title", new ItemObj("", categoryHeader, 0, "category_title", true, false, -1));

            // The breadcrumb is split on commas. In the last segment each "?" becomes "," before
            // it is compared with the name, and a segment that contains the name is dropped so the
            // hint shows only the parents. For example, "Transport,Cars" with the name "Cars"
            // leaves the hint built from "Transport" alone.
            List<String> breadList = new ArrayList<>(Arrays.asList(dataObject.getString("breadcrumb").split(",")));
            String lastItem = breadList.get(breadList.size() - 1).replace("?", ",");
            if (lastItem.contains(dataObject.getString("name"))) {
                breadList.remove(breadList.size() - 1);
            }
            String breadHint = Utilities.getBreadcrumb(breadList);
            ItemObj categoryIO = new ItemObj(breadHint, dataObject.getString("name"), 22, "category", true, false, -1);
            // For this row dataStr holds an icon address built from rootParentId, not a value to
            // send. onActivityResult rebuilds it in the same way when the category changes.
            categoryIO.dataStr = "https://cdn.classifieds.example/media/icons/cat-" + dataObject.getInt("rootParentId") + "@3x.png";

            items.put("category", categoryIO);
            postParams.put("category", dataObject.getInt("id"));

            // No title row is added for categories whose parentId is 1066. isValideToSubmit then
            // never checks a title for them.
            if (dataObject.getInt("parentId") != 1066) {
                items.put("title", new ItemObj(getResources().getString(R.string.title), "", 23, "title", true, true, -1));
            }
            items.put("description", new ItemObj(getResources().getString(R.string.description), "", 3, "description", true, true, -1));

            JSONArray fields = dataObject.getJSONArray("fields");
            // Passes the field with id 1, or null, as categoryObj. Only when that field exists
            // does setCategoryItems add the price, currency and negotiable rows. The other fields
            // always follow.
            items = setCategoryItems(fields, Utilities.findObjByIdFromJSON(fields, 1), items);

            LinkedHashMap<String, JSONObject> commentAllowed_map = app.getMapData("comment_allowed");
            JSONArray commentAllowed_row = new JSONArray(commentAllowed_map.values());
            // The default choice is the entry with id 3. Its position in the list becomes the
            // selected index and its id is sent, so the row starts out filled.
            JSONObject commentAllowed_obj = Utilities.findObjByIdFromJSON(commentAllowed_row, 3);
            int commentAllowed_index = Utilities.getPositionIndex(commentAllowed_row, commentAllowed_obj.getString("id"));
            ItemObj commentAllowed_io = new ItemObj(getResources().getString(R.string.who_can_comment), commentAllowed_obj.getString("name"), 2, "comment_allowed", true, true, commentAllowed_index, 2);
            items.put("comment_allowed", commentAllowed_io);
            postParams.put("comment_allowed", commentAllowed_obj.getString("id"));

            // photos
            String label0 = getResources().getString(R.string.photos);
            items.put("photos", new ItemObj("", label0, 0, "photos", true, false, -1));
            // The photo row's obj is later read as the FlowLayout holding the thumbnails;
            // onItemClick casts it when this row is tapped.
            ItemObj photoIO = new ItemObj(getResources().getString(R.string.photo), "photo", 4, "photo", true, false, -1);
            items.put("photo", photoIO);

            // video
            String label1 = getResources().getString(R.string.video);
            items.put("video", new ItemObj("", label1, 0, "video", true, false, -1));
            String playTubeHint = getResources().getString(R.string.link_youtube);
            ItemObj playtubeIO = new ItemObj(playTubeHint, "", 9, "video_url", true, false, -1, 3);
            items.put("video_url", playtubeIO);

            // location
            items.put("location", new ItemObj("", getResources().getString(R.string.location), 0, "location", true, false, -1, 1));

            // Region, town and district form a chain through subkey and jsonkey. Picking a region
            // loads that region's "towns" into the town row, and picking a town loads its
            // "districts" into the district row.
            key = "region";
            LinkedHashMap<String, JSONObject> region_map = app.getMapData(key);
            JSONArray region_row = new JSONArray(region_map.values());
            // The default region is the one with id 1. Both its name and its id are filled in up
            // front, so region never starts empty.
            JSONObject region_obj = Utilities.findObjByIdFromMap(region_map, 1);
            int region_index = Utilities.getPositionIndex(region_row, region_obj.getString("id"));
            ItemObj regionIO = new ItemObj(getResources().getString(R.string.region), region_obj.getString("name"), 2, key, true, true, -1);
            regionIO.selectedIndex = region_index;
            regionIO.jsonkey = "towns";
            regionIO.subkey = "town";
            regionIO.isShowClearIcon = false;
            items.put(key, regionIO);
            postParams.put("region", region_obj.getString("id"));

            key = "town";
            JSONArray towns_row = region_obj.getJSONArray("towns");
            // The default town is the entry with id 2 in the default region's towns. dataStr keeps
            // the whole towns array so the bottom sheet can offer those towns and not the app-wide
            // list.
            JSONObject town_obj = Utilities.findObjByIdFromJSON(towns_row, 2);
            int town_index = Utilities.getPositionIndex(towns_row, town_obj.getString("id"));
            ItemObj townIO = new ItemObj(getResources().getString(R.string.town), town_obj.getString("name"), 2, key, true, true, -1);
            townIO.selectedIndex = town_index;
            townIO.dataStr = towns_row.toString();
            townIO.isShowClearIcon = false;
            townIO.subkey = "district";
            townIO.jsonkey = "districts";
            items.put(key, townIO);
            postParams.put("town", town_obj.getString("id"));

            key = "district";
            // District starts empty with no entry in postParams. As a type 6 row it opens a
            // two-level list of districts and their micro_districts.
            ItemObj districtIO = new ItemObj(getResources().getString(R.string.district), "", 6, key, true, false, -1, 2);
            districtIO.subkey = "micro_district";
            districtIO.jsonkey = "micro_districts";
            items.put(key, districtIO);

            // phone
            items.put("phone_header", new ItemObj("", getResources().getString(R.string.phone), 0, "phone_header", true, false, -1));
            phoneKey = 0; // index increases by one
            phonesList = app.getPhones();
            // Each stored phone becomes a switch row. Because phoneKey starts at 0 and rises once
            // per pass, three phones give phone_0, phone_1 and phone_2, and phoneKey ends at 3.
            for (int i = phoneKey; i < phonesList.size(); i++) {
                addPhone(phonesList.get(i));
                phoneKey++;
            }

            // Phone rows start with status true in their dataStr, but phonesList stays empty until
            // a switch is toggled or a new phone is added.
            phonesList = new ArrayList<>(); // reset phonesList to zero; this list will be used to control phone checkbox on/off


            // Called last so the add-phone and post buttons sit at the end of the map.
            addPhoneButton();

            postAdAdapter = new PostAdAdapter(this, items);

            LinearLayoutManager mLayoutManager = new LinearLayoutManager(PostAdActivity.this);
            mRecyclerView = findViewById(R.id.recycle_view);
            // post runs after layout, when getWidth returns the measured width. Three thumbnails
            // fit per row after both sides' margin, padding, elevation and spacing are taken off.
            // For example, 1080 − 96 − 24 − 12 − 24 = 924, and 924 / 3 = 308. The division is
            // integer division, so Math.floor changes nothing.
            mRecyclerView.post(new Runnable() {
                @Override
                public void run() {
                    int margin = (int) getResources().getDimension(R.dimen.default_margin);
                    int padding = (int) getResources().getDimension(R.dimen.padding_xs);
                    int elevation = (int) getResources().getDimension(R.dimen.card_elevation);
                    int spacing = (int) getResources().getDimension(R.dimen.photo_thumb_spacing);
                    photoThumbWidth = (int) Math.floor((mRecyclerView.getWidth() - (margin * 2) - (padding * 2) - (elevation * 2) - (spacing * 2)) / 3);
                }
            });
            mRecyclerView.setNestedScrollingEnabled(false);
            mRecyclerView.setHasFixedSize(true);
            mRecyclerView.setItemViewCacheSize(20);
            mRecyclerView.setDrawingCacheEnabled(true);
            mRecyclerView.setDrawingCacheQuality(View.DRAWING_CACHE_QUALITY_HIGH);

            mRecyclerView.setLayoutManager(mLayoutManager);

            postAdAdapter.setOnClick(PostAdActivity.this);
            mRecyclerView.setAdapter(postAdAdapter);
        } catch (JSONException e) {

        }

    }

    /**
     * Adds a switch row (type 7) for one number, marked on in its dataStr JSON. The row key uses
     * the current phoneKey, so callers must increment phoneKey afterwards or the next phone reuses
     * the key and replaces this row. Only the row for key 0 gets 1 as the last constructor value;
     * the others get 0.
     */
    private void addPhone(String phone) {
        try {
            JSONObject dataObj = new JSONObject();
            dataObj.put("status", true);
            dataObj.put("value", phone);
            String key = "phone_" + phoneKey;
            ItemObj IO = new ItemObj(phone, "", 7, key, true, false, -1, phoneKey == 0 ? 1 : 0);
            IO.dataStr = dataObj.toString();
            items.put(key, IO);
            fields_default_list.add(key);
        } catch (JSONException e) {

        }
    }

    /**
     * Both buttons are put last. When a phone is added, onActivityResult removes these keys first,
     * because putting an existing key into a LinkedHashMap keeps its old place, and then calls
     * this method again so the buttons follow the new phone row.
     */
    private void addPhoneButton() {
        // add button
        items.put("addphone", new ItemObj(getResources().getString(R.string.add_phone), "", 16, "addphone", true, false, -1, 2));

        items.put("postad", new ItemObj("", getResources().getString(R.string.post_ad), 8, "postad", true, false, -1));
    }

    /**
     * Walks the subkey chain and clears each dependent row's selection, title, options and sent
     * value. From region it clears town, then district, and it stops at district because no row is
     * stored under "micro_district". It does not change isEnabled or isHidden.
     */
    private void resetDependencyItems(final ItemObj io) {
        if (io.subkey != null && !io.subkey.isEmpty() && items.containsKey(io.subkey)) {
            ItemObj subIO = items.get(io.subkey);
            subIO.selectedIndex = -1;
            subIO.title = "";
            subIO.dataStr = null;
            subIO.adapterPosition = null;
            subIO.valStatus = "normal";
            subIO.obj = null;
            subIO.selectedData = null;
            postParams.remove(subIO.key);
            this.resetDependencyItems(subIO);
        }
    }

    @Override
    public void onItemClick(final int adapterPosition, final ItemObj item) {

        // position -1 means the item is cleared
        if (adapterPosition == -1) {
            item.selectedIndex = -1;
            item.title = "";
            item.adapterPosition = null;
            item.valStatus = "normal";
            item.obj = null;
            item.selectedData = null;
            if (item.type != 2) {
                item.dataStr = null;
            }
            this.resetDependencyItems(item);
            postParams.remove(item.key);

            // Refreshes only this row when its key is found in items, and otherwise redraws the
            // whole list.
            int position = Utilities.getPositionFromHashMapByKey(items, item.key);
            if (position > -1) {
                postAdAdapter.notifyItemChanged(position);
            } else {
                postAdAdapter.notifyDataSetChanged();
            }
            return;
        }

        try {
            if (item.type == 22) { // category
                // The position is stored on the row before it is sent to the picker, so the
                // returned ItemObj carries it back and onActivityResult can refresh just that row.
                item.adapterPosition = adapterPosition;
                Intent i = new Intent(this, CategorySelectActivity.class);
                i.putExtra("itemObj", item);
                startActivityForResult(i, 1);
            } else if (item.type == 1 || item.type == 23) { // text input
                // The value is copied onto the row stored under the same key, so the map's row is
                // updated whatever object the adapter passed in. selectedIndex 0 marks the row as
                // filled and -1 as empty, which is what isValideToSubmit checks. The text is sent
                // even when it is empty.
                ItemObj nitem = items.get(item.key);
                nitem.dataStr = item.dataStr;
                nitem.selectedIndex = -1;
                if (nitem.dataStr != null && !nitem.dataStr.isEmpty()) {
                    nitem.valStatus = "normal";
                    nitem.selectedIndex = 0;
                }
                postParams.put(item.key, item.dataStr);
            } else if (item.type == 14) { // price
                // A price is marked filled whatever its text, so a required price row never fails
                // validation.
                ItemObj nitem = items.get(item.key);
                nitem.dataStr = item.dataStr;
                nitem.selectedIndex = 0;
                postParams.put(item.key, item.dataStr);
            } else if (item.type == 3) { // multiline input
                ItemObj nitem = items.get(item.key);
                nitem.dataStr = item.dataStr;
                nitem.selectedIndex = -1;
                if (nitem.dataStr != null && !nitem.dataStr.isEmpty()) {
                    nitem.valStatus = "normal";
                    nitem.selectedIndex = 0;
                }
                postParams.put(item.key, item.dataStr);
            } else if (item.type == 10) { // map point
                Intent i = new Intent(this, MapSelectActivity.class);
                i.putExtra("itemObj", item);
                startActivityForResult(i, 1);
            } else if (item.type == 2) { // list
                // Uses the row's own options when dataStr is set, such as the towns of a region,
                // and otherwise the app's shared list for this key.
                JSONArray jsonArray = item.dataStr == null ? new JSONArray(app.getMapData(item.key).values()) : new JSONArray(item.dataStr);
                item.adapterPosition = adapterPosition;
                // The fragment is kept in a field so that bottomSheetItemClicked can dismiss it
                // once a choice is made.
                bottomSheetCustomFragment = new BottomSheetCustomFragment(item, jsonArray, this);
                bottomSheetCustomFragment.setCallback(this);
                bottomSheetCustomFragment.show(getSupportFragmentManager(), bottomSheetCustomFragment.getTag());
            } else if (item.type == 6) { // two-level list
                // Flattens a two-level list into rows for ListSearchTableView: a header row (type
                // 0) keyed "key__groupId" per group, then child rows (type 5) keyed
                // "key__groupId__childId". Groups with no children under jsonkey are skipped. For
                // "builder" the headers are disabled. For other keys they stay enabled, and for
                // "district" both headers and children carry their JSON in selectedData.
                boolean districtFlag = true;
                if (item.key.equals("builder")) {
                    districtFlag = false;
                }
                LinkedHashMap<String, ItemObj> district_collection = new LinkedHashMap<>();

                int itemCount = 0;
                JSONArray jsonArray = item.dataStr == null ? new JSONArray(app.getMapData(item.key).values()) : new JSONArray(item.dataStr);
                for (int i = 0; i < jsonArray.length(); i++) {
                    JSONObject obj = (JSONObject) jsonArray.get(i);

                    String key = item.key + "__" + obj.getString("id");
                    if (!obj.has(item.jsonkey) || obj.getJSONArray(item.jsonkey).length() < 1) {
                        continue;
                    }

                    ItemObj newItemObj = new ItemObj("", obj.getString("name"), 0, key, true, true, -1);
                    newItemObj.adapterPosition = adapterPosition;
                    if (item.key.equals("district")) {
                        newItemObj.selectedData = obj.toString();
                    }
                    newItemObj.isEnabled = districtFlag;
                    district_collection.put(key, newItemObj);
                    itemCount++;

                    JSONArray districtArray = obj.getJSONArray(item.jsonkey);
                    for (int j = 0; j < districtArray.length(); j++) {
                        JSONObject obj2 = (JSONObject) districtArray.get(j);
                        String key2 = item.key + "__" + obj.getString("id") + "__" + obj2.getString("id");

                        buildings.put(obj2.getString("id"), obj2); // put object to hashmap to be selected when building selected

                        String label = obj.getString("name") + "__" + obj2.getString("name");

                        // itemCount numbers headers and children together, so a saved flat index
                        // marks the right child. With group A having two children and group B one,
                        // the positions are A=0, A1=1, A2=2, B=3 and B1=4, so a selectedIndex of 4
                        // marks B1.
                        int selectedIndex = itemCount == item.selectedIndex ? item.selectedIndex : -1;
                        newItemObj = new ItemObj("", label, 5, key2, true, true, selectedIndex);
                        newItemObj.dataStr = obj2.getString("id");
                        newItemObj.adapterPosition = adapterPosition;

                        if (item.key.equals("district")) {
                            newItemObj.selectedData = obj2.toString();
                        }

                        district_collection.put(key2, newItemObj);

                        itemCount++;
                    }
                }
                // open list search
                Intent intent = new Intent(this, ListSearchTableView.class);
                // The whole map goes to the search screen as one string. The picked row comes back
                // in the "data" extra, and its "__"-joined key tells onActivityResult which group
                // and child were chosen.
                intent.putExtra("items", Utilities.convertLinkedHashMapToString(district_collection));
                intent.putExtra("title", item.hint);
                startActivityForResult(intent, 1);
            } else if (item.type == 7) { // switcher
                if (item.key.contains("phone")) {
                    // Here the JSON "value" is the phone number. phonesList gains it once when
                    // switched on and loses it when switched off, and the whole list is sent again
                    // as "phone" each time.
                    JSONObject objResult = new JSONObject(item.dataStr);
                    String status = objResult.getString("value");
                    boolean isChecked = objResult.getBoolean("status");
                    if (isChecked) {
                        if (!phonesList.contains(status)) {
                            phonesList.add(status);
                        }
                    } else {
                        phonesList.remove(status);
                    }
                    // update dataStr
                    ItemObj phoneItem = items.get(item.key);
                    if (phoneItem != null) {
                        JSONObject obj = new JSONObject();
                        obj.put("status", isChecked);
                        obj.put("value", status);
                        phoneItem.dataStr = obj.toString();
                    }


                    JSONArray ar = new JSONArray(phonesList);
                    postParams.put("phone", ar);
                } else if (item.key.contains("negotiable")) {
                    JSONObject objResult = new JSONObject(item.dataStr);
                    boolean isChecked = objResult.getBoolean("status");

                    // update dataStr
                    ItemObj negotiableItem = items.get(item.key);
                    if (negotiableItem != null) {
                        JSONObject obj = new JSONObject();
                        obj.put("status", isChecked);
                        negotiableItem.dataStr = obj.toString();
                    }

                    // make currency and price to be active or inactive
                    ItemObj currencyItem = items.get("currency");
                    ItemObj priceItem = items.get("price");
                    if (isChecked) {
                        currencyItem.isEnabled = false;
                        priceItem.isEnabled = false;
                        priceItem.dataStr = null;
                    } else {
                        currencyItem.isEnabled = true;
                        priceItem.isEnabled = true;
                        priceItem.dataStr = null;
                    }

                    if (currencyItem.anyChoiceStr.isEmpty() && priceItem.anyChoiceStr.isEmpty()) {
                        int currencyPosition = Utilities.getPositionFromHashMapByKey(items, "currency");
                        if (currencyPosition > -1) {
                            postAdAdapter.notifyItemChanged(currencyPosition);
                        }

                        int pricePosition = Utilities.getPositionFromHashMapByKey(items, "price");
                        if (pricePosition > -1) {
                            postAdAdapter.notifyItemChanged(pricePosition);
                        }
                    }

                    currencyItem.anyChoiceStr = "";
                    priceItem.anyChoiceStr = "";
                } else {
                    // Any other switch is sent under its own key as "1" or "0".
                    JSONObject objResponse = new JSONObject(item.dataStr);
                    boolean isChecked = objResponse.getBoolean("status");
                    ItemObj anyItem = items.get(item.key);
                    if (anyItem != null) {
                        JSONObject obj = new JSONObject();
                        obj.put("status", isChecked);
                        anyItem.dataStr = obj.toString();
                    }
                    postParams.put(item.key, isChecked ? "1" : "0");
                }
            } else if (item.type == 16) { // add phone button
                // The new number comes back as the "phone" extra, which onActivityResult turns
                // into a new switch row.
                Intent intent = new Intent(this, UserAddPhoneEmailActivity.class);
                intent.putExtra("type", "phone");

                startActivityForResult(intent, 1);
            } else if (item.type == 8) { // post ad button
                submitAd();
            } else if (item.type == 4) { // photo
                // Allows at most 30 thumbnails. The row's obj is kept as photoFlowLayout before
                // the picker opens, because addPhoto draws the thumbnails into it.
                if (numOfUploadedImages < 30) {
                    photoFlowLayout = (FlowLayout) item.obj;
                    startMediaPicker();
                } else {
                    Utilities.showToastMsg(activity, getResources().getString(R.string.photo_cannot_more_than, 30));
                }
            } else if (item.type == 9) { // video link
                // A null or empty link is sent as an empty string, so the key is always present
                // once the row has reported a value.
                if (item.dataStr == null || item.dataStr.isEmpty()) {
                    postParams.put(item.key, "");
                } else {
                    postParams.put(item.key, item.dataStr);
                }

                ItemObj nitem = items.get(item.key);
                nitem.dataStr = item.dataStr;
                nitem.selectedData = item.selectedData;
            }
        } catch (JSONException e) {

        }
    }

    @Override
    public void bottomSheetItemClicked(ItemObj currentItem, int itemPosition, JSONObject response) {
        // Gets the form's own row by key, so changes land on the map entry and not on the copy the
        // sheet returned.
        bottomSheetCustomFragment.dismiss();
        ItemObj io = items.get(currentItem.key);
        try {
            // A pick on a parent row enables and clears its dependent row and fills it with
            // options from the response under jsonkey, such as a region's "towns". The dependent
            // row is hidden when that array is empty, and it is redrawn one position below the
            // parent.
            if (currentItem.subkey != null && !currentItem.subkey.isEmpty()) {
                ItemObj subIO = items.get(currentItem.subkey);
                subIO.isEnabled = true;
                subIO.selectedIndex = -1;
                subIO.title = "";
                subIO.isHidden = false;
                subIO.dataStr = response.getString(currentItem.jsonkey);
                postParams.remove(subIO.key);
                postParams.remove(subIO.subkey);
                JSONArray subJSON = new JSONArray(subIO.dataStr);
                if (subJSON.length() < 1) {
                    subIO.isHidden = true;
                }

                if (currentItem.adapterPosition != null) {
                    postAdAdapter.notifyItemChanged(currentItem.adapterPosition + 1);
                }

                // Picking a region also hides and clears district, two positions below, because
                // the town that fed district's options has changed. District's options come back
                // only when a town is picked.
                if (currentItem.key.equals("region")) {
                    ItemObj districtItem = items.get("district");
                    districtItem.isEnabled = true;
                    districtItem.isHidden = true;
                    districtItem.selectedIndex = -1;
                    districtItem.title = "";
                    districtItem.dataStr = null;
                    postParams.remove(districtItem.key);
                    postParams.remove(districtItem.subkey);

                    if (currentItem.adapterPosition != null) {
                        postAdAdapter.notifyItemChanged(currentItem.adapterPosition + 2);
                    }
                }
            }

            // With multiple selection, selectedData is a JSON array of picked entries. Their names
            // are joined for display and their ids are sent as an array. For example,
            // [{"id":5,"name":"A"},{"id":7,"name":"B"}] shows "A, B" and sends [5,7].
            if (currentItem.inputType == 2 && currentItem.selectedData != null) { // multiple selection
                io.selectedData = currentItem.selectedData;
                JSONArray arraySelectedItems = new JSONArray(io.selectedData);
                List<String> strs = new ArrayList<>();
                JSONArray jsonArrayIDs = new JSONArray();
                for (int i = 0; i < arraySelectedItems.length(); i++) {
                    JSONObject objs = arraySelectedItems.getJSONObject(i);
                    strs.add(objs.getString("name"));
                    jsonArrayIDs.put(objs.getInt("id"));
                }

                response.put("name", strs.toString().replace("[", "").replace("]", ""));
                postParams.put(io.key, jsonArrayIDs);
            } else {
                postParams.put(io.key, response.getString("id"));
            }

            // Shows "value" when the entry has one and "name" otherwise. For multiple selection
            // this is the joined names set just above.
            io.title = response.has("value") ? response.getString("value") : response.getString("name");
            io.selectedIndex = itemPosition;
            io.obj = currentItem.obj;
            io.adapterPosition = currentItem.adapterPosition;
            io.valStatus = "normal";

            if (currentItem.adapterPosition != null) {
                postAdAdapter.notifyItemChanged(currentItem.adapterPosition);
            }
        } catch (JSONException e) {

        }
    }

    public void startMediaPicker() {
        // Without the permissions it asks for them with code 123, and onRequestPermissionsResult
        // calls this method again once they are granted.
        if (!Utilities.hasPermissions(this, Constants.PERMISSIONS)) {
            ActivityCompat.requestPermissions(this, Constants.PERMISSIONS, 123);
        } else {
            try {
                Config config = new Config();
                config.setCameraHeight(R.dimen.app_camera_height);  // Set height of camera.
                config.setToolbarTitleRes(R.string.custom_title); // Set of toolbar title.
                config.setSelectionMin(1); // Set of minimum selection.
                // Only the remaining room may be picked: with 12 thumbnails shown, up to 18 more.
                config.setSelectionLimit(30 - numOfUploadedImages);   // Set maximum selection.
                config.setPhotoUploadLimit(30);   // Set maximum photo uploading limit.
                config.setSelectedBottomHeight(R.dimen.bottom_height); // Set Height of selected image preview holder.
                config.setSelectedCloseImage(R.drawable.ic_clear);  // Set close image of selected item
                config.setFlashOn(false); // Set flash on/off.
                // The picker reads a static config, so it must be set before the picker starts.
                // Its result comes back with code 13.
                ImagePickerActivity.setConfig(config);

                Intent intent = new Intent(this, ImagePickerActivity.class);
                startActivityForResult(intent, 13);
            } catch (SecurityException e) { // Permission Denial
                Utilities.showDialog(this, getResources().getString(R.string.error_occured_please_try_again));
            }
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        if (requestCode == 123) {
            // Only the first grant result is checked before the picker is started again.
            if (grantResults.length > 0
                    && grantResults[0] == PackageManager.PERMISSION_GRANTED) {

                startMediaPicker();

            } else {
                Utilities.showDialog(this, getResources().getString(R.string.error_occured_please_try_again));
            }
        }
    }

    /**
     * Runs only after the ad has been created, with the id, message and slug from the /ads reply.
     */
    public void uploadPhotos(String ad_id, final String message, final String slug) {
        RequestParams rp = new RequestParams();
        if (photos.size() > 0) {
            // Reverses photos in place, so the upload order is the reverse of the order in which
            // they were picked.
            Collections.reverse(photos);
        }
        int id = 0;
        for (Bitmap bitmap : photos) {
            OutputStream imageFile = null;

            if (bitmap != null) {
                try {
                    imageFile = new ByteArrayOutputStream();
                    bitmap.compress(Bitmap.CompressFormat.JPEG, 90, imageFile);
                    byte[] imageBytes = ((ByteArrayOutputStream) imageFile).toByteArray(); // Extract bytes from stream
                    InputStream fis = new ByteArrayInputStream(imageBytes);
                    // Each bitmap becomes a JPEG at quality 90 sent as part file[n]. n grows only
                    // after a part is added, so null or failed bitmaps leave no gaps: three
                    // bitmaps with the middle one null give file[0] and file[1].
                    rp.put("file[" + id + "]", fis);
                    id++;
                } catch (Exception e) {
                    e.printStackTrace();
                } finally {
                    if (imageFile != null) {
                        try {
                            imageFile.close();
                        } catch (Exception e) {

                        }
                    }
                }
            }

        }

        // The ad already exists at this point, so a failed photo upload still moves on to
        // submitComplete, with a note that the photos were not uploaded. On a JSON object reply,
        // only outcome "success" moves on; otherwise the dialog just closes.
        ApiRestClient.postPhotos("/ads/" + ad_id + "/images", rp, new JsonHttpResponseHandler() {
            @Override
            public void onSuccess(int statusCode, Header[] headers, JSONArray response) {
                // A JSON array reply counts as success and moves on without a note.
                submitComplete(message, slug);
                progressDialog.hide();
            }

            @Override
            public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
                try {
                    if (response != null) {
                        if (response.has("outcome") && response.getString("outcome").equals("success")) {
                            submitComplete(message, slug);
                        }
                    }
                } catch (JSONException e) {
                    // Reading outcome can fail only on a bad value. That case still moves on, with
                    // the note that the photos were not uploaded.
                    String alterMessage = message + " " + getResources().getString(R.string.photos_cannot_be_uploaded_because_network_issues);
                    submitComplete(alterMessage, slug);
                }

                progressDialog.hide();
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, String response, Throwable throwable) {
                submitComplete(message + " " + getResources().getString(R.string.photos_cannot_be_uploaded_because_network_issues), slug);
                progressDialog.hide();
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONObject response) {
                submitComplete(message + " " + getResources().getString(R.string.photos_cannot_be_uploaded_because_network_issues), slug);
                progressDialog.hide();
            }
        });
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // Results other than RESULT_OK are ignored, so a cancelled picker leaves the form as it
        // was.
        if (resultCode == Activity.RESULT_OK) {
            try {
                if (requestCode == 13 && resultCode == Activity.RESULT_OK) {
                    ArrayList<Uri> image_uris = data.getParcelableArrayListExtra("image_uris");
                    // Picked URIs are turned into bitmaps, and each one is stored and drawn
                    // through addPhoto.
                    List<Bitmap> list = Utilities.convertUriToBitmap(activity, image_uris, data);
                    if (list != null && list.size() > 0) {
                        for (Bitmap bitmapImage : list) {
                            addPhoto(bitmapImage);
                        }
                    }

                } else if (data.hasExtra("data")) {
                    ItemObj item = (ItemObj) data.getSerializableExtra("data");
                    // A returned row's key is "__"-joined. The first part names the form row, and
                    // the later parts carry group and child ids from a two-level list.
                    String[] keys = item.key.split("__");

                    String[] labels;
                    ItemObj io = null;

                    // A changed category rebuilds the form. Default rows keep their order, the new
                    // category's rows go in right after description, and every other row is
                    // dropped along with its sent value. The price, currency and negotiable values
                    // survive when the new category also has field 1.
                    if (item.type == 22 && items.get(keys[0]).dataStr != null) {
                        LinkedHashMap<String, ItemObj> newItems = new LinkedHashMap<>();
                        JSONObject obj = new JSONObject(item.dataStr);

                        JSONArray fields = obj.getJSONArray("fields");

                        // The category id is sent before the rows are rebuilt. The header row
                        // takes the new hint, title and icon address in the same way as in init.
                        postParams.put("category", obj.getInt("id"));

                        JSONObject categoryObj = Utilities.findObjByIdFromJSON(fields, 1);

                        ItemObj headerItem = items.get("category");
                        List<String> breadList = new ArrayList<>(Arrays.asList(obj.getString("breadcrumb").split(",")));
                        String lastItem = breadList.get(breadList.size() - 1).replace("?", ",");
                        if (lastItem.contains(obj.getString("name"))) {
                            breadList.remove(breadList.size() - 1);
                        }
                        headerItem.hint = Utilities.getBreadcrumb(breadList);
                        headerItem.title = obj.getString("name");
                        headerItem.dataStr = "https://cdn.classifieds.example/media/icons/cat-" + obj.getInt("rootParentId") + "@3x.png";

                        // keep the default fields and drop the post params of the other fields
                        for (Map.Entry<String, ItemObj> entry : items.entrySet()) {
                            ItemObj nItem = entry.getValue();
                            if (fields_default_list.contains(nItem.key)) {
                                newItems.put(nItem.key, nItem);
                                if (nItem.key.equals("description")) {
                                    // This runs while items still holds the old rows, because
                                    // setCategoryItems copies an existing currency, price or
                                    // negotiable row from items. That is why items is cleared only
                                    // after the loop.
                                    newItems = setCategoryItems(fields, categoryObj, newItems); // add new category items after description
                                }
                            } else { // remove all fields (post params) other than default fields
                                if (categoryObj != null && (nItem.key.equals("currency") || nItem.key.equals("price") || nItem.key.equals("negotiable")))
                                    continue;
                                postParams.remove(nItem.key);
                            }
                        }
                        // reset items and push default fields in it
                        items.clear();
                        items = newItems;

                        postAdAdapter.setData(newItems);
                        postAdAdapter.notifyDataSetChanged();
                        return;
                    }

                    if (keys.length > 0) {
                        io = items.get(keys[0]);
                        if (keys[0].equals("builder")) {
                            // Building labels come as "group__building", and the building part is
                            // shown. Each attribute the building JSON has is then pushed into its
                            // form row through preselectListItem, and the building id is sent.
                            labels = item.title.split("__");
                            if (labels.length < 2) {
                                item.title = labels[0];
                            } else {
                                item.title = labels[1];
                            }

                            JSONObject jsonSelectedData = buildings.get(item.dataStr);
                            if (jsonSelectedData.has("serie")) {
                                preselectListItem("serie", "serie", jsonSelectedData);
                            }
                            if (jsonSelectedData.has("material_id")) {
                                preselectListItem("building_type", "material_id", jsonSelectedData);
                            }
                            if (jsonSelectedData.has("completion_year")) {
                                preselectListItem("year", "completion_year", jsonSelectedData);
                            }
                            if (jsonSelectedData.has("ceiling_height")) {
                                preselectListItem("ceiling_height", "ceiling_height", jsonSelectedData);
                            }
                            if (jsonSelectedData.has("heating")) {
                                preselectListItem("heating", "heating", jsonSelectedData);
                            }
                            if (jsonSelectedData.has("floors")) {
                                preselectListItem("floors", "floors", jsonSelectedData);
                            }
                            if (jsonSelectedData.has("building_type")) {
                                preselectListItem("building_type", "building_type", jsonSelectedData);
                            }

                            if (jsonSelectedData.has("region_id")) {
                                preselectListItem("region", "region_id", jsonSelectedData);
                            }
                            if (jsonSelectedData.has("town_id")) {
                                preselectListItem("town", "town_id", jsonSelectedData);
                            }
                            if (jsonSelectedData.has("district_id") || jsonSelectedData.has("microdistrict_id")) {
                                preselectListItem("district", "district_id", jsonSelectedData);
                            }

                            if (jsonSelectedData.has("latitude") && jsonSelectedData.has("longitude")) {
                                preselectListItem("map", "builder", jsonSelectedData);
                            }
                            postParams.put("building_id", item.dataStr);
                        } else if (keys[0].equals("district")) {
                            // For example, the key "district__12__345" sends 12 as district and
                            // 345 under district's subkey micro_district, and shows "Name, Sub". A
                            // two-part key sends only the district and removes any micro_district.
                            item.title = item.title.replace("__", ", ");
                            io = items.get(keys[0]);
                            if (keys.length == 3) {
                                postParams.put(io.key, keys[1]);
                                postParams.put(io.subkey, keys[2]);
                            } else {
                                postParams.put(io.key, keys[1]);
                                postParams.remove(io.subkey);
                            }
                        } else if (keys[0].equals("map")) {
                            io = items.get(keys[0]);
                            // The map screen returns coordinates as JSON in selectedData, and they
                            // are sent as latitude and longitude.
                            if (item.selectedData != null) {
                                io.selectedData = item.selectedData;
                                io.obj = null;

                                JSONObject geoData = new JSONObject(item.selectedData);
                                postParams.put("latitude", geoData.get("latitude"));
                                postParams.put("longitude", geoData.get("longitude"));
                            }
                        }
                    }

                    // Every non-category pick ends here: the title and index are copied onto the
                    // form's row and only that row is redrawn when its position is known.
                    io.title = item.title;
                    io.selectedIndex = item.selectedIndex;
                    io.valStatus = "normal";
                    if (item.adapterPosition != null) {
                        io.adapterPosition = item.adapterPosition;
                        postAdAdapter.notifyItemChanged(item.adapterPosition);
                    } else {
                        postAdAdapter.notifyDataSetChanged();
                    }
                } else if (data.hasExtra("phone")) {
                    String phone = data.getExtras().getString("phone");

                    // A newly added phone is switched on at once and joins phonesList, and the
                    // "phone" array is sent again with it.
                    addPhone(phone);
                    phoneKey++;
                    phonesList.add(phone);

                    items.remove("addphone");
                    items.remove("postad");

                    addPhoneButton();


                    JSONArray ar = new JSONArray(phonesList);
                    try {
                        postParams.put("phone", ar);
                    } catch (JSONException e) {

                    }

                    postAdAdapter.notifyDataSetChanged();
                }
            } catch (JSONException e) {

            }
        }
    }

    /**
     * Appends the category's rows to newItems and returns that same map, or null on a
     * JSONException. categoryObj is the field with id 1 or null. Only when it is present is the
     * price block added, and then currency, price and negotiable rows already in items are reused,
     * which keeps their values.
     */
    private LinkedHashMap<String, ItemObj> setCategoryItems(JSONArray fields, JSONObject categoryObj, LinkedHashMap<String, ItemObj> newItems) {
        try {
            if (categoryObj != null) {
                String label0 = getResources().getString(R.string.price);
                newItems.put("optionsHeader1", new ItemObj("", label0, 0, "optionsHeader1", true, false, -1));

                ItemObj priceIO, currencyIO, negotiaibleIO;

                JSONObject categoryIsPriceRequired = fieldMap.get(categoryObj.getString("id"));
                String key;

                // insert currency to the new hashmap
                if (items.containsKey("currency")) {
                    newItems.put("currency", items.get("currency"));
                } else {
                    // A new currency row starts on the entry matched by value 1 under
                    // "is_default", and its id is sent at once. A reused row keeps whatever it
                    // already sent.
                    key = "currency";
                    LinkedHashMap<String, JSONObject> currencies_map = app.getMapData(key);
                    JSONArray currencies_row = new JSONArray(currencies_map.values());
                    JSONObject currencies_obj = Utilities.findObjByIdAndKeyFromJSON(currencies_row, 1, "is_default");
                    int index_currencies = Utilities.getPositionIndex(currencies_row, currencies_obj.getString("id"));
                    currencyIO = new ItemObj(getResources().getString(R.string.currency), currencies_obj.getString("name"), 2, key, true, false, index_currencies);
                    currencyIO.rowPosition = 1;
                    newItems.put(key, currencyIO);
                    postParams.put(key, currencies_obj.getString("id"));
                }

                // insert price to the new hashmap
                if (items.containsKey("price")) {
                    newItems.put("price", items.get("price"));
                } else {
                    // The price row's hint and required flag come from the field definition of
                    // field 1.
                    priceIO = new ItemObj(categoryIsPriceRequired.getString("name"), "", 14, "price", true, categoryIsPriceRequired.getInt("is_required") == 1, 0);
                    priceIO.anyChoiceStr = "1";
                    newItems.put("price", priceIO);
                }

                // insert negotiable (any choice) switcher to the new hashmap
                if (items.containsKey("negotiable")) {
                    newItems.put("negotiable", items.get("negotiable"));
                } else {
                    negotiaibleIO = new ItemObj(getResources().getString(R.string.negotiable), "", 7, "negotiable", true, false, 0, 2);
                    negotiaibleIO.anyChoiceStr = "1";
                    newItems.put("negotiable", negotiaibleIO);
                }
            }

            String label = getResources().getString(R.string.additional_options);
            newItems.put("optionsHeader2", new ItemObj("", label, 0, "optionsHeader2", true, false, -1));

            // Each remaining field becomes a row keyed "field_" plus its mapping number, with its
            // row type given by Utilities.mapType. Field 1 is skipped because the price block
            // covers it.
            for (int i = 0; i < fields.length(); i++) {
                JSONObject obj = fields.getJSONObject(i);
                String key2 = "field_" + obj.getInt("mapping");
                JSONObject fieldItem = fieldMap.get(obj.getString("id"));
                if (fieldItem.getInt("id") == 1) {
                    continue;
                }
                ItemObj lastItemIO = new ItemObj(fieldItem.getString("name"), "", Utilities.mapType(fieldItem.getInt("type")), key2, true, fieldItem.getInt("is_required") == 1, -1);
                if (fieldItem.getInt("type") == 6) {
                    lastItemIO.inputType = 1;
                }
                JSONArray data = fieldItem.getJSONArray("values");
                // For field type 3 with values, dataStr holds the options, and onItemClick offers
                // these in place of the shared list.
                if (fieldItem.getInt("type") == 3 && data.length() > 0) {
                    lastItemIO.dataStr = data.toString();
                }
                newItems.put(key2, lastItemIO);
            }
            return newItems;
        } catch (JSONException e) {
            return null;
        }
    }

    public void addPhoto(Bitmap bitmap) {
        // The bitmap is stored even when no flow layout is known yet. In that case no thumbnail is
        // drawn and the count does not change.
        photos.add(bitmap);
        final View photoThumbItem = ((LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE)).inflate(R.layout.photo_thumb_item, null);
        if (photoFlowLayout == null) {
            return;
        }
        // The add tile is set to the thumbnail width so that it lines up with the thumbnails, and
        // the layout stays left-aligned while thumbnails exist.
        final LinearLayout addPhotoLayout = photoFlowLayout.findViewById(R.id.addPhotoLayout);
        ViewGroup.LayoutParams layoutParams = addPhotoLayout.getLayoutParams();
        layoutParams.width = photoThumbWidth;
        addPhotoLayout.setLayoutParams(layoutParams);
        photoFlowLayout.setGravity(Gravity.LEFT);

        ImageView imageView = photoThumbItem.findViewById(R.id.photoThumb);
        ViewGroup.LayoutParams imageLayoutParams = imageView.getLayoutParams();
        imageLayoutParams.width = photoThumbWidth;
        imageView.setLayoutParams(imageLayoutParams);
        imageView.setImageBitmap(bitmap);

        ImageButton deleteBtn = photoThumbItem.findViewById(R.id.deleteThumb_btn);
        // The tag keeps the bitmap so the listener can remove exactly that entry from photos.
        // Gravity goes back to centre when the last thumbnail is deleted.
        deleteBtn.setTag(bitmap);
        deleteBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                photoFlowLayout.removeView(photoThumbItem);
                numOfUploadedImages--;
                photos.remove(v.getTag());
                if (numOfUploadedImages == 0) {
                    photoFlowLayout.setGravity(Gravity.CENTER);
                }
            }
        });

        photoFlowLayout.addView(photoThumbItem);
        numOfUploadedImages++;
    }

    /**
     * Fills the form row elementKey from the building value at jsonKey and refreshes it. A numeric
     * value below 1 means there is nothing to fill. List rows look the id up in the shared list, a
     * district row may also show a micro-district, the map row takes coordinates, and text rows
     * copy the value.
     */
    private void preselectListItem(String elementKey, String jsonKey, JSONObject jsonSelectedData) {
        try {
            if (jsonSelectedData.has(jsonKey) && jsonSelectedData.getInt(jsonKey) < 1) {
                return;
            }
            int selectedIndex = 0;
            String title = "";

            ItemObj io = items.get(elementKey);
            if (io.type == 2) {
                LinkedHashMap<String, JSONObject> listSelected = app.getMapData(elementKey);
                JSONArray rows = new JSONArray(listSelected.values());
                JSONObject selectedObj = Utilities.findObjByIdFromMap(listSelected, jsonSelectedData.getInt(jsonKey));

                if (selectedObj != null) {
                    io.selectedIndex = Utilities.getPositionIndex(rows, selectedObj.getString("id"));
                    io.title = selectedObj.getString("name");
                    // Selecting a parent enables its dependent row and gives it the options stored
                    // under jsonkey in the selected entry.
                    if (io.subkey != null && !io.subkey.isEmpty()) {
                        ItemObj subIO;
                        subIO = items.get(io.subkey);
                        subIO.isEnabled = true;
                        subIO.dataStr = selectedObj.getString(io.jsonkey);
                    }
                }
            } else if (io.type == 6) {
                if (elementKey.equals("district")) {
                    // This branch runs when microdistrict_id is JSON null or absent.
                    if (jsonSelectedData.isNull("microdistrict_id")) {
                        LinkedHashMap<String, JSONObject> mapDistrict = app.getMapData("district");
                        JSONObject mapDistrictObj = Utilities.findObjByIdFromMap(mapDistrict, jsonSelectedData.getInt("district_id"));
                        title = mapDistrictObj.getString("name");
                        String value = jsonSelectedData.getString("district_id");

                        postParams.put("district", value);

                        JSONArray mapDistrictJSONArray = new JSONArray(mapDistrict.values());
                        // Keeps the flat index that onItemClick compares with its header-and-child
                        // counter, so the two-level list opens with this entry marked.
                        selectedIndex = Utilities.getIndexFromTwoLevelList(mapDistrictJSONArray, "district", "micro_districts", "district", jsonSelectedData.getInt("district_id"));
                    } else {
                        JSONObject districtObj = Utilities.findObjByIdFromMap(app.getMapData("district"), jsonSelectedData.getInt("district_id"));
                        JSONObject microDistrictObj = Utilities.findObjByIdFromMap(app.getMapData("micro_district"), jsonSelectedData.getInt("microdistrict_id"));
                        title = districtObj.getString("name") + ", " + microDistrictObj.getString("name");
                        String value = jsonSelectedData.getString("microdistrict_id");

                        JSONArray mapDistrictJSONArray = new JSONArray(app.getMapData("district").values());
                        selectedIndex = Utilities.getIndexFromTwoLevelList(mapDistrictJSONArray, "district", "micro_districts", "micro_districts", jsonSelectedData.getInt("microdistrict_id"));

                        postParams.put("micro_district", value);
                    }
                    io.title = title;
                    io.selectedIndex = selectedIndex;
                }
            } else if (io.type == 10) {
                JSONObject geoData = new JSONObject();
                geoData.put("latitude", jsonSelectedData.get("latitude"));
                geoData.put("longitude", jsonSelectedData.get("longitude"));
                io.dataStr = geoData.toString();
                // The map row is only ever called with "builder" in onActivityResult. That fills
                // the coordinates, marks the row as chosen and sends them.
                if (jsonKey.equals("builder")) {
                    io.selectedData = geoData.toString();
                    io.selectedIndex = 1;
                    postParams.put("latitude", jsonSelectedData.get("latitude"));
                    postParams.put("longitude", jsonSelectedData.get("longitude"));
                } else {
                    io.selectedData = null;
                    io.obj = null;
                    io.selectedIndex = -1;
                    postParams.remove("latitude");
                    postParams.remove("longitude");
                }
            } else if (io.type == 1) {
                io.title = jsonSelectedData.getString(jsonKey);
                io.dataStr = jsonSelectedData.getString(jsonKey);
            }
            int position = Utilities.getPositionFromHashMapByKey(items, elementKey);
            if (position > -1) {
                postAdAdapter.notifyItemChanged(position);
            }

            // material_id is sent under building_type, region_id and town_id under the form's
            // region and town, and every other key under its own name. Nothing is sent when the
            // key is absent, as with "builder" for the map.
            String outputKey = jsonKey.equals("material_id") || jsonKey.equals("region_id") || jsonKey.equals("town_id") ? elementKey : jsonKey;
            if (jsonSelectedData.has(jsonKey)) {
                postParams.put(outputKey, jsonSelectedData.getInt(jsonKey));
            }

        } catch (JSONException e) {

        }
    }

    private void submitAd() {
        if (!isValideToSubmit()) {
            return;
        }

        // Even when every required row is filled, posting needs at least one phone switched on or
        // added.
        if (phonesList.size() < 1) {
            Utilities.showDialog(this, getResources().getString(R.string.one_phone_at_least_needed));
            return;
        }

        progressDialog.show();

        Utilities.showToastMsg(rootActivity, getResources().getString(R.string.data_loading));
        try {
            // A chosen currency with no price sends the price as "0".
            if (postParams.has("currency") && !postParams.has("price")) {
                postParams.put("price", "0");
            }

            // names() returns a separate array, so removing keys inside the loop does not disturb
            // it. Empty values of hidden rows are dropped before sending.
            JSONArray names = postParams.names();
            for (int i = 0; i < names.length(); i++) {
                String key = names.getString(i);
                String value = postParams.getString(key);
                ItemObj io = items.get(key);
                if (value.isEmpty() && io != null && io.isHidden) {
                    postParams.remove(key);
                }
            }

        } catch (JSONException e) {

        }
        ApiRestClient.postJsonBody("/ads", postParams, new JsonHttpResponseHandler() {
            @Override
            public void onStart() {
                // nothing to do before the request starts
            }

            @Override
            public void onProgress(long bytesWritten, long totalSize) {
                // progress is not shown
            }

            @Override
            public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
                try {

                    if (response != null) {
                        if (response.has("outcome") && response.getString("outcome").equals("success")) {
                            JSONObject dataObj = response.getJSONObject("data");
                            String message = getResources().getString(R.string.post_ad_success_msg);

                            // A token in the reply logs the user in before the photos are uploaded
                            // or the next screen opens.
                            if (dataObj.has("token")) {
                                String token = dataObj.getString("token");
                                app.loginUser(token, getContentResolver());
                            }

                            // With photos, uploadPhotos finishes the flow after the upload.
                            // Without them submitComplete runs at once.
                            if (photos.size() > 0) {
                                Utilities.showToastMsg(activity, getResources().getString(R.string.loading_photos));
                                uploadPhotos(dataObj.getString("ad_id"), message, dataObj.getString("slug"));
                            } else {
                                submitComplete(message, dataObj.getString("slug"));
                            }
                            return;
                        }
                    }
                    Utilities.showDialog(PostAdActivity.this, getResources().getString(R.string.error_post_ad));
                    progressDialog.hide();
                } catch (JSONException e) {
                    Utilities.showDialog(PostAdActivity.this, getResources().getString(R.string.error_post_ad));
                    progressDialog.hide();
                }
            }

            @Override
            public void onSuccess(int statusCode, Header[] headers, JSONArray response) {
                Utilities.showDialog(PostAdActivity.this, getResources().getString(R.string.error_post_ad));
                progressDialog.hide();
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, String response, Throwable throwable) {
                Utilities.showDialog(PostAdActivity.this, getResources().getString(R.string.error_post_ad));
                progressDialog.hide();
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONObject response) {
                try {
                    if (response != null) {
                        // Only an "error" outcome shows a message: the server's user_message, or a
                        // fixed fallback text when there is none.
                        if (response.has("outcome") && response.getString("outcome").equals("error")) {
                            JSONObject dataResponse = response.getJSONObject("data");
                            String userMsg = dataResponse != null && dataResponse.has("user_message") ? dataResponse.getString("user_message") : "Ошибка регистрации";
                            Utilities.showDialog(rootActivity, userMsg);
                        }
                    }
                } catch (JSONException e) {
                    Utilities.showDialog(PostAdActivity.this, getResources().getString(R.string.error_post_ad));
                }
                progressDialog.hide();
            }
        });
    }

    /**
     * Opens the paid-services screen for the new ad by its slug and ends this screen, so Back does
     * not return to the filled form.
     */
    private void submitComplete(String message, String slug) {
        Intent intent = new Intent(PostAdActivity.this, AddPaidServicesActivity.class);
        intent.putExtra("ad_slug", slug);
        intent.putExtra("msg", message);
        startActivity(intent);
        finish();
    }

    /**
     * Walks the rows in map order while i tracks the adapter position. The first required, visible
     * row with selectedIndex below 0 is marked "error", redrawn, announced by toast and scrolled
     * to. For example, with rows category_title, category, title, description, an empty required
     * title stops at position 2.
     */
    private boolean isValideToSubmit() {
        if (items.size() < 1) {
            return false;
        }
        int i = 0;
        for (Map.Entry<String, ItemObj> entry : items.entrySet()) {
            ItemObj nItem = entry.getValue();
            if (!nItem.isRequired || nItem.isHidden) {
                i++;
                continue;
            }

            if (nItem.selectedIndex < 0) {
                nItem.valStatus = "error";
                postAdAdapter.notifyItemChanged(i);
                String message = getResources().getString(R.string.field_not_filled) + "\n\"" + nItem.hint + "\"";
                Utilities.showToastMsg(rootActivity, message);
                mRecyclerView.scrollToPosition(i);
                return false;
            }

            i++;
        }
        return true;
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Reports the post-ad screen to analytics each time the screen comes back to the front.
        mFirebaseAnalytics.setCurrentScreen(this, getResources().getString(R.string.post_ad), null);
    }

}
