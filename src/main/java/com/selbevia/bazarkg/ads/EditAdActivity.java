/*
 * Edits an existing classified ad. It rebuilds a form of ItemObj rows from the ad JSON passed in
 * the intent, lets the user change those rows, and sends the changes back. Loading runs onCreate,
 * then onSelfInfoLoaded, then init, then buildEditData. The thumbnail width is measured before
 * init runs, and the adapter is built only after every existing photo thumbnail has finished
 * loading. Every edit passes through onItemClick, bottomSheetItemClicked or onActivityResult, each
 * of which updates both the row in items and the matching entry in postParams. Saving runs in a
 * chain: submitAd sends a PATCH, then any image deletes run, then new photos are uploaded, and
 * getUpdatedAd hands the rebuilt ad back to the caller.
 */
package com.selbevia.bazarkg.ads;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;

import androidx.core.app.ActivityCompat;
import androidx.core.view.LayoutInflaterCompat;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.selbevia.bazarkg.R;
import com.selbevia.bazarkg.adapters.PostAdAdapter;
import com.selbevia.bazarkg.base.RootActivity;
import com.selbevia.bazarkg.common.Constants;
import com.selbevia.bazarkg.common.SharedData;
import com.selbevia.bazarkg.common.Utilities;
import com.selbevia.bazarkg.helpers.CustomProgressDialog;
import com.selbevia.bazarkg.helpers.bottomsheet.BottomSheetCustomFragment;
import com.selbevia.bazarkg.helpers.listsearch.ListSearchTableView;
import com.selbevia.bazarkg.models.AdModel;
import com.selbevia.bazarkg.models.ItemObj;
import com.selbevia.bazarkg.network.ApiRestClient;
import com.selbevia.bazarkg.userprofile.UserAddPhoneEmailActivity;
import com.google.android.gms.common.util.ArrayUtils;
import com.gun0912.tedpicker.Config;
import com.gun0912.tedpicker.ImagePickerActivity;
import com.koushikdutta.ion.Ion;
import com.loopj.android.http.JsonHttpResponseHandler;
import com.loopj.android.http.RequestParams;
import com.mikepenz.iconics.context.IconicsLayoutInflater;
import com.nex3z.flowlayout.FlowLayout;

import cz.msebera.android.httpclient.Header;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutionException;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Serves as the adapter's click target, the bottom sheet's selection callback and the listener for
 * the user's own profile. The state these paths share is items, postParams and the photo lists, so
 * a change made in one handler is seen by the others and by submitAd.
 */
public class EditAdActivity extends RootActivity implements PostAdAdapter.OnItemClicked, BottomSheetCustomFragment.CallbackClass, SharedData.SelfInfoListener {

    /**
     * Static handle to the current instance, assigned in init. It is used as the Context for
     * toasts, bitmap conversion and AdModel, so it points at the last EditAdActivity that ran
     * init.
     */
    public static Activity activity;
    /**
     * Pixel width of each photo thumbnail and of the add-photo cell. The 100 is only a starting
     * value; onSelfInfoLoaded measures the list and replaces it before init runs.
     */
    private int photoThumbWidth = 100;
    /**
     * Count of thumbnails currently in the photo strip, covering both the ad's existing images and
     * newly picked ones. addPhoto raises it and a delete button lowers it. The picker and the
     * click handlers refuse to open once it reaches 30.
     */
    public int numOfUploadedImages = 0;

    private CustomProgressDialog progressDialog;

    private RecyclerView mRecyclerView;
    private PostAdAdapter postAdAdapter;
    /**
     * Form rows keyed by field key. Insertion order is the display order, so the position of a key
     * in this map is the adapter position used by isValideToSubmit and by the notify calls.
     */
    public LinkedHashMap<String, ItemObj> items;
    /**
     * Child entries seen while building a two-level search list, keyed by child id. A builder pick
     * returned from ListSearchTableView uses this map to get back its full JSON.
     */
    public LinkedHashMap<String, JSONObject> buildings;
    /**
     * postParams is the body sent by the PATCH in submitAd, and every edit keeps it in step with
     * the rows. adObject is the ad as received in the intent and is only read.
     */
    public JSONObject postParams, adObject;
    private BottomSheetCustomFragment bottomSheetCustomFragment;
    /**
     * Shared click handler for adding photos, created in buildEditData. It applies the same
     * 30-image cap as the type 4 branch of onItemClick.
     */
    public View.OnClickListener addPhotoClickListener;
    /**
     * Phone numbers currently switched on for this ad, each with a leading plus. submitAd refuses
     * to save while this list is empty.
     */
    private List<String> phonesList;
    /**
     * Suffix for the next phone row key, giving keys phone_0, phone_1 and so on. It is incremented
     * after each addPhone call.
     */
    private int phoneKey;
    public ArrayList<Bitmap> photos = null;
    /**
     * New bitmaps that still have to be uploaded. Bitmaps of the ad's existing images are never
     * added here.
     */
    public ArrayList<Bitmap> photosToSubmit = null;
    /**
     * Thumbnails of the ad's existing images, index-aligned with photosInitialIds. Both lists are
     * filled once all thumbnail loads complete.
     */
    public ArrayList<Bitmap> photosInitialBitmaps = null;
    public ArrayList<String> photosInitialIds = null;
    /**
     * Server ids of existing images whose delete button was pressed. The deletes are sent only
     * after the PATCH succeeds.
     */
    public ArrayList<Integer> photoIdsToDelete = null;
    private FlowLayout photoFlowLayout;
    private String ad_id;
    /**
     * Number of delete callbacks already finished during the current save, used to detect the last
     * one.
     */
    private int photoDeletedCounter;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // The factory has to be installed before super.onCreate. A LayoutInflater accepts only one
        // factory, and AppCompat installs its own during onCreate when none is present.
        LayoutInflaterCompat.setFactory(getLayoutInflater(),new IconicsLayoutInflater(getDelegate()));
        super.onCreate(savedInstanceState);

        setContentViewWithCloseButton(R.layout.content_edit_ad);
        setTitle(getResources().getString(R.string.edit_ad));

        // Created before the self-info request so that init and the later network steps can show
        // and hide it.
        progressDialog = new CustomProgressDialog(this, R.style.CustomProgressDialogTheme);

        // Postpone rendering until user info is loaded
        app.onSelfInfoLoaded = this;
        app.onSelfProfileImageLoaded = this;
        app.getSelfInfo();
    }

    /**
     * Runs once the user's info is available. It prepares the RecyclerView and defers the rest of
     * the setup to a task posted on that view.
     */
    public void onSelfInfoLoaded(JSONObject userProfile) {

        LinearLayoutManager mLayoutManager = new LinearLayoutManager(this);
        mRecyclerView = findViewById(R.id.recycle_view);
        mRecyclerView.setLayoutManager(mLayoutManager);

        // Posting to the view's queue runs the lambda after the RecyclerView has been laid out.
        // getWidth then returns the real width instead of 0; with 0 the thumbnail width would come
        // out negative.
        mRecyclerView.post(() -> {
            // Each dimension is cast to int before it is doubled, so a fractional pixel value is
            // truncated first: 10.5 px becomes 10, then 20.
            int screenSize = (int) getResources().getDimension(R.dimen.margin_10) * 2;
            int mainContainerPadding = (int) getResources().getDimension(R.dimen.padding_5) * 2;
            int cardViewPadding = (int) getResources().getDimension(R.dimen.card_elevation) * 2;
            int spaceWeGiveBetween = (int) getResources().getDimension(R.dimen.photo_thumb_spacing) * 2;

            // Three thumbnails fit per row once the doubled margins, paddings, elevation and
            // spacing are subtracted. The division is on ints, so it already truncates before
            // Math.floor sees it. Example: a 1080 px list where those four doubled values add up
            // to 60 px gives (1080 - 60) / 3 = 340 px.
            photoThumbWidth = (int) Math.floor((mRecyclerView.getWidth() - screenSize - mainContainerPadding - cardViewPadding - spaceWeGiveBetween) / 3);


            init(); // Call next section of app render because we have needed values now
        });
    }

    /**
     * Builds every form row from adObject in display order and fills postParams with the values
     * the ad already has, so an unchanged field is sent back as it was. Lookups go through the
     * app.getMapData catalogues for categories, fields, currencies, comment options, regions and
     * districts. A JSONException anywhere aborts the setup with an error dialog, leaving whatever
     * rows were already added.
     */
    private void init() {
        try {
            Intent parentIntent = getIntent();
            // The caller passes the ad as a JSON string extra named data. Its keys are read with
            // getString and getInt, which throw when a key is absent and send control to the catch
            // block.
            adObject = new JSONObject(parentIntent.getStringExtra("data"));

            activity = this;

            photos = new ArrayList<>();
            photosToSubmit = new ArrayList<>();
            photosInitialBitmaps = new ArrayList<>();
            photosInitialIds = new ArrayList<>();
            photoIdsToDelete = new ArrayList<>();

            ad_id =  adObject.getString("ad_id");

            postParams = new JSONObject();
            // source and slug are the first entries of the PATCH body. None of the edit handlers
            // changes them.
            postParams.put("source", 1);
            postParams.put("slug", adObject.getString("slug"));

            buildings = new LinkedHashMap<>();

            items = new LinkedHashMap<>();
            // These two photo rows go in first so they sit at the top of the form. A LinkedHashMap
            // keeps the first insertion position, so the later puts of the same keys replace the
            // objects without moving them.
            items.put("photos", new ItemObj("",  getResources().getString(R.string.photos), 0, "photos", true, false, -1)); // Init with photo
            items.put("photo", new ItemObj(getResources().getString(R.string.photo), "photo", 4, "photo", true, false, -1));
            items.put("category_title", new ItemObj("", getResources().getString(R.string.category) + " " + getResources().getString(R.string.asteriskred), 0, "about_object", true, false, -1));

            LinkedHashMap<String, JSONObject> categoryChilds = app.getMapData("categoryChildren");
            JSONObject selectedCatObj = categoryChilds.get(adObject.getString("category"));
            String breadcrumb = Utilities.getBreadcrumbFull(selectedCatObj.getString("breadcrumb"));
            // When the full breadcrumb is just the category's own name, it would only repeat that
            // name, so it is blanked.
            if (breadcrumb.equals(selectedCatObj.getString("name"))) {
                breadcrumb = "";
            }

            // The category row is displayed but cannot be changed, because its clicks fall into
            // the empty type 22 branch of onItemClick. Its dataStr holds an icon address built
            // from the root parent id.
            ItemObj categoryItem = new ItemObj(breadcrumb, selectedCatObj.getString("name"), 22,  "category", true, false, -1);
            categoryItem.dataStr = "https://cdn.classifieds.example/icons/cat-" + selectedCatObj.getInt("rootParentId") + "@3x.png";
            items.put("category", categoryItem);
            postParams.put("category", selectedCatObj.getInt("id")); // Load category
            // Categories whose parentId is 1066 get no title row and send no title.
            if (selectedCatObj.getInt("parentId") != 1066) {
                ItemObj titleItem = new ItemObj(getResources().getString(R.string.title), "", 23, "title", true, true, -1);
                titleItem.dataStr = adObject.getString("title");
                // selectedIndex also serves as a filled marker: 0 means the row has a value and -1
                // means it is empty. The validator flags any required row still at -1.
                titleItem.selectedIndex = titleItem.dataStr.isEmpty() ? -1 : 0;
                items.put("title", titleItem);
                postParams.put("title", adObject.getString("title"));
            }


            ItemObj descriptionItem = new ItemObj(getResources().getString(R.string.description),"", 3, "description", true,true, -1);
            // JSONObject.NULL.equals(null) is true, so a JSON null description leaves the row
            // empty and keeps description out of postParams. A missing description key throws
            // instead.
            if (!adObject.get("description").equals(null)) {
                descriptionItem.dataStr = adObject.getString("description");
                descriptionItem.selectedIndex = descriptionItem.dataStr.isEmpty() ? -1 : 0;
                postParams.put("description", adObject.getString("description"));
            }
            items.put("description", descriptionItem);



            LinkedHashMap<String, JSONObject> fields = app.getMapData("field");
            JSONArray catRelatedFields = selectedCatObj.getJSONArray("fields");
            JSONObject adFields = adObject.getJSONObject("fields");
            // Field id 1 is handled as the price field here. Whether it appears among the
            // category's fields decides whether the price header, currency, price and negotiable
            // rows exist at all.
            JSONObject priceField = Utilities.findObjByIdFromJSON(catRelatedFields, 1); // Check if category related to priceField
            if (priceField != null) {

                // Price header
                ItemObj priceHeader = new ItemObj("",  getResources().getString(R.string.price), 0, "optionsHeader1", true, false, -1);
                items.put("optionsHeader1", priceHeader);

                JSONObject priceRelatedInfo = fields.get(priceField.getString("id"));

                LinkedHashMap<String, JSONObject> currencies = app.getMapData("currency");
                // The currency catalogue becomes an array in its map order, so
                // currencySelectedIndex is the position the bottom sheet will mark as selected.
                JSONArray currenciesArray = new JSONArray(currencies.values());
                JSONObject selectedCurrency = Utilities.findObjByIdFromJSON(currenciesArray, adObject.getInt("currency_id"));
                int currencySelectedIndex = Utilities.getPositionIndex(currenciesArray, adObject.getString("currency_id"));

                ItemObj currency = new ItemObj(getResources().getString(R.string.currency), selectedCurrency.getString("name"), 2, "currency", true, false, currencySelectedIndex);
                currency.rowPosition = 1;

                postParams.put("currency", adObject.getString("currency_id"));



                // This code works as "price" input field. If price value = 0, we disable price && currency item and clear the price.
                ItemObj price = new ItemObj(priceRelatedInfo.getString("name"),"", 14, "price", true, priceRelatedInfo.getInt("is_required") == 1, 0);
                ItemObj negotiable = new ItemObj(getResources().getString(R.string.negotiable), "", 7, "negotiable", true, false, 0, 2);
                // A stored price of 0 is shown as the negotiable switch turned on, with currency
                // and price disabled and price sent as "0". The "1" placed in both anyChoiceStr
                // values makes the first negotiable toggle skip refreshing those two rows; see the
                // type 7 branch.
                if (adObject.getLong("price_id") == 0) {
                    try {
                        JSONObject obj = new JSONObject();
                        obj.put("status", true);
                        obj.put("value", getResources().getString(R.string.price));
                        negotiable.dataStr = obj.toString();

                        currency.isEnabled = false;
                        price.isEnabled = false;
                        price.dataStr = null;
                        postParams.put("price", "0");

                        price.anyChoiceStr = "1";
                        negotiable.anyChoiceStr = "1";

                    } catch (JSONException e) {}

                } else {
                    // Any other price is shown and sent as the plain string of the stored value,
                    // so 1500 becomes "1500".
                    price.dataStr = String.valueOf(adObject.get("price_id"));
                    postParams.put("price", String.valueOf(adObject.get("price_id")));
                }

                // Currency, price and negotiable are inserted after the price header, in this
                // order, so they appear beneath it.
                items.put("currency", currency);
                items.put("price", price);
                items.put("negotiable", negotiable);
            }

            // Optional Header and fields
            ItemObj optionalHeader = new ItemObj("",  getResources().getString(R.string.additional_options), 0, "optionsHeader2", true, false, -1);
            items.put("optionsHeader2", optionalHeader);
            // Collect OTHER category related fields (all, except "price")
            // If price field has been already added then ignore that
            for (int i = 0; i < catRelatedFields.length(); i++) {
                JSONObject tmpObj = catRelatedFields.getJSONObject(i);
                JSONObject fieldInfo = fields.get(tmpObj.getString("id"));

                if (fieldInfo.getInt("id") != 1) {
                    // The row key and the PATCH key are both field_ followed by the mapping, so
                    // mapping 7 gives field_7. The same key is looked up in the ad's own fields
                    // object to preload the value.
                    String fieldKey = "field_" + tmpObj.getInt("mapping");
                    // The row's display type comes from Utilities.mapType. Catalogue type 6
                    // additionally sets inputType 1.
                    ItemObj fieldItem = new ItemObj(fieldInfo.getString("name"),"", Utilities.mapType(fieldInfo.getInt("type")), fieldKey, true, fieldInfo.getInt("is_required") == 1, -1);
                    if (fieldInfo.getInt("type") == 6) {
                        fieldItem.inputType = 1;
                    }

                    JSONArray values = fieldInfo.getJSONArray("values");
                    // Preload data from parent object
                    if (adFields.has(fieldKey) && !adFields.get(fieldKey).equals(null)) {
                        String myVal = adFields.getString(fieldKey);
                        // A type 4 value of "1" becomes the switch JSON with status true and the
                        // field name, which is the form switch rows read. A type 4 value other
                        // than "1" falls through to the next two checks.
                        if (fieldInfo.getInt("type") == 4 && myVal.equals("1")) {
                            JSONObject obj = new JSONObject();
                            obj.put("status", true);
                            obj.put("value", fieldInfo.getString("name"));
                            fieldItem.dataStr = obj.toString();
                        } else if (ArrayUtils.contains(Constants.INPUT_FIELDS_ARRAY, fieldInfo.getInt("type"))) { // Input field
                            fieldItem.dataStr = myVal;
                        } else {
                            // For list fields the stored value is an option id. If it matches an
                            // option, the row gets that option's position and shows its value
                            // text. If not, the row stays unselected, although the raw value is
                            // still put in postParams.
                            JSONObject selectedValueJSON = Utilities.findObjByIdFromJSON(values, myVal);
                            if (selectedValueJSON != null) {
                                fieldItem.selectedIndex = Utilities.getPositionIndex(values, myVal);
                                fieldItem.title = selectedValueJSON.getString("value");
                            }

                        }
                        postParams.put(fieldKey, myVal);
                    }

                    // For type 3 fields that have options, dataStr is replaced by the options
                    // array, even when a value was preloaded above.
                    if (fieldInfo.getInt("type") == 3 && values.length() > 0) { // If checkbox and values has items then assign values so we can filter it
                        fieldItem.dataStr = values.toString();
                    }
                    items.put(fieldKey, fieldItem);
                }
            }

            // who can comment
            String selectedCommentStr = "";
            int selectedCommentPosition = -1;
            // isNull is true for both a missing key and a JSON null, so in either case the comment
            // row starts empty with index -1.
            if (!adObject.isNull("comment_allowed")) {
                LinkedHashMap<String, JSONObject> allowComments = app.getMapData("comment_allowed");
                JSONArray allowCommentsJsonArray = new JSONArray((allowComments.values()));
                // The ad stores the option id. Its position in the catalogue gives both the
                // selected row index and the option object whose id and name are used.
                selectedCommentPosition = Utilities.getPositionIndex(allowCommentsJsonArray, adObject.getString("comment_allowed"));
                JSONObject selectedCommentObj = ((JSONObject) allowCommentsJsonArray.get(selectedCommentPosition));
                postParams.put("comment_allowed", selectedCommentObj.getString("id"));
                selectedCommentStr = selectedCommentObj.getString("name");
            }

            // This row is required, so for an ad with no comment setting one must be chosen before
            // the validator lets it save.
            items.put("comment_allowed", new ItemObj(getResources().getString(R.string.who_can_comment), selectedCommentStr, 2, "comment_allowed", true, true, selectedCommentPosition, 2));


            // These keys already exist, so the rows keep their place at the top. Only the video
            // and location rows that follow are appended.
            items.put("photos", new ItemObj("",  getResources().getString(R.string.photos), 0, "photos", true, false, -1));
            items.put("photo", new ItemObj(getResources().getString(R.string.photo), "photo", 4, "photo", true, false, -1));

            items.put("video", new ItemObj("",  getResources().getString(R.string.video), 0, "video", true, false, -1));
            ItemObj videoItem = new ItemObj(getResources().getString(R.string.link_youtube), "", 9, "video_url", true, false, -1, 3);
            // The video is preloaded only when both the link and its thumbnail are non-null and
            // non-empty. The link goes into postParams; the thumbnail stays on the row only.
            if (!adObject.isNull("video_url") && !adObject.isNull("video_thumbnail") &&
                    adObject.getString("video_url").length() > 0 && adObject.getString("video_thumbnail").length() > 0) {
                videoItem.dataStr = adObject.getString("video_url");
                videoItem.selectedData = adObject.getString("video_thumbnail");
                postParams.put("video_url", adObject.getString("video_url"));
            }
            items.put("video_url", videoItem);

            items.put("location",  new ItemObj("", getResources().getString(R.string.location), 0, "location", true, false, -1, 1));
            LinkedHashMap<String, JSONObject> regions = app.getMapData("region");
            JSONArray regionsJsonArray = new JSONArray((regions.values()));
            // Region, town and district rows are chained. region.subkey names the town row and
            // region.jsonkey names the region's towns array, which bottomSheetItemClicked copies
            // into the town row when a new region is picked.
            int selectedRegionPosition = Utilities.getPositionIndex(regionsJsonArray, adObject.getString("region_id"));
            JSONObject selectedRegionObj = ((JSONObject) regionsJsonArray.get(selectedRegionPosition));
            postParams.put("region", selectedRegionObj.getString("id"));
            ItemObj regionItem = new ItemObj(getResources().getString(R.string.region), selectedRegionObj.getString("name"), 2, "region", true, true, selectedRegionPosition);
            regionItem.jsonkey = "towns";
            regionItem.subkey = "town";
            regionItem.isShowClearIcon = false;
            items.put("region", regionItem);

            // The town row keeps the selected region's whole towns array in dataStr, so its bottom
            // sheet offers only that region's towns. Its jsonkey points at each town's districts,
            // which feed the district row.
            JSONArray towns = selectedRegionObj.getJSONArray("towns");
            JSONObject selectedTownObj = Utilities.findObjByIdFromJSON(towns, adObject.getInt("town_id"));
            int selectedTownPosition = Utilities.getPositionIndex(towns, selectedTownObj.getString("id"));
            ItemObj townItem = new ItemObj(getResources().getString(R.string.town), selectedTownObj.getString("name"),2, "town", true, true, selectedTownPosition);
            townItem.dataStr = towns.toString(); // save full list
            townItem.isShowClearIcon = false;
            townItem.subkey = "district";
            townItem.jsonkey = "districts";
            items.put("town", townItem);
            postParams.put("town", selectedTownObj.getString("id"));



            String selectedValueStr = "";
            int selectedDistrictPosition = -1;
            // A district with no micro-district sends district. A micro-district sends
            // micro_district instead, and its index is searched at the child level. When both ids
            // are null, the district row starts empty with index -1.
            if (adObject.get("micro_district_id").equals(null) && !adObject.get("district_id").equals(null)) {
                selectedValueStr = adObject.getString("district");
                postParams.put("district", adObject.getString("district_id"));
                JSONArray districts = new JSONArray(app.getMapData("district").values());
                selectedDistrictPosition = Utilities.getIndexFromTwoLevelList(districts, "district", "micro_districts", "district", adObject.getInt("district_id"));
            } else if (!adObject.get("micro_district_id").equals(null)){
                selectedValueStr = adObject.getString("micro_district");
                JSONArray districts = new JSONArray(app.getMapData("district").values());
                selectedDistrictPosition = Utilities.getIndexFromTwoLevelList(districts, "district", "micro_districts", "micro_districts", adObject.getInt("micro_district_id"));
                postParams.put("micro_district", adObject.getString("micro_district_id"));
            }

            // The district row is a search list (type 6) and is not required, so the validator
            // never stops on it.
            ItemObj districtItem = new ItemObj(getResources().getString(R.string.district), selectedValueStr, 6, "district",true, false, selectedDistrictPosition);
            districtItem.subkey = "micro_district";
            districtItem.jsonkey = "micro_districts";
            districtItem.defaultTitle = getResources().getString(R.string.district_search);
            items.put("district", districtItem);


            ItemObj phoneHeader = new ItemObj("",  getResources().getString(R.string.phone), 0, "phone_header", true, false, -1);
            items.put("phone_header", phoneHeader);

            List<String> userPhones = app.getPhones();
            JSONArray objPhones = (JSONArray) adObject.get("phones");

            List<String> filtered = new ArrayList<>();
            // Stored numbers may lack the leading plus, so one is added before comparing with the
            // user's own numbers; "12345" becomes "+12345". Numbers not in the user's current list
            // are dropped.
            for (int i = 0; i < objPhones.length(); i++) {
                String phoneStr = "";
                if (objPhones.getString(i).charAt(0) == '+') {
                    phoneStr = objPhones.getString(i);
                } else {
                    phoneStr = "+" + objPhones.getString(i);
                }

                if (userPhones.contains(phoneStr)) {
                    filtered.add(phoneStr);
                }
            }

            phonesList = filtered;


            phoneKey = 0;
            // Adds one switch row for each number the user owns, in the user's order. A row starts
            // switched on when the ad already uses that number, and phoneKey gives each row its
            // phone_N key.
            for (int i = 0; i < userPhones.size(); i++) {
                boolean isChecked = phonesList.contains(userPhones.get(i));
                addPhone(userPhones.get(i), isChecked);
                phoneKey++;
            }

            // A new ArrayList is made so the later add and remove calls work on a list this
            // activity owns.
            phonesList = new ArrayList<>(phonesList);
            // The add-phone and save rows are appended after the phones, making save the last row.
            // onActivityResult removes and re-adds them after a new phone to keep that order.
            addPhoneButton();
            postParams.put("phone", new JSONArray(phonesList));


            // Hide district in case and only when we have no sub-options
            JSONArray districts = new JSONArray(selectedTownObj.getString(townItem.jsonkey));
            if (districts.length() < 1) {
                if (adObject.get("micro_district_id").equals(null) && adObject.get("district_id").equals(null)) {
                    items.get("district").isHidden = true;
                }
            }


            // Photos
            final int[] photosCount = {0};
            // images holds a JSON array encoded as a string, so it is parsed separately from
            // adObject.
            JSONArray adPhotos = new JSONArray(adObject.getString("images"));
            if (adPhotos.length() > 0) {
                progressDialog.show();
                // The counter sits in a one-element array because the load callbacks are lambdas
                // and can only capture effectively final variables.
                final int total = adPhotos.length();
                // Results are stored by original position, not by arrival order, so the thumbnails
                // keep the ad's order even when loads finish out of order.
                final Bitmap[] loadedBitmaps = new Bitmap[total];
                final String[] loadedIds = new String[total];
                for (int i = 0; i < adPhotos.length(); i++) {
                    JSONObject o = (JSONObject) adPhotos.get(i);
                    String thumb = o.getString("thumb");
                    String imageId = o.getString("id");
                    final int pos = i;

                    // Each load runs on its own. The callback counts both outcomes, which is what
                    // lets the counter reach total even when some loads fail.
                    Ion.with(this).load(thumb).withBitmap().asBitmap().setCallback((e, myBitmap) -> {
                        if (e == null && myBitmap != null) {
                            loadedIds[pos] = imageId;
                            loadedBitmaps[pos] = myBitmap;
                        }
                        photosCount[0]++;
                        // buildEditData runs once, when every thumbnail load has finished. Loads
                        // that fail are counted, but their images are not added.
                        if (photosCount[0] == total) {
                            // Example: with three images where the second load fails, only
                            // positions 0 and 2 supply an id and a bitmap. The strip then shows
                            // two thumbnails, in their original order.
                            for (int j = 0; j < total; j++) {
                                if (loadedBitmaps[j] != null) {
                                    photosInitialIds.add(loadedIds[j]);
                                    photosInitialBitmaps.add(loadedBitmaps[j]);
                                }
                            }
                            buildEditData();
                            progressDialog.hide();
                        }
                    });
                }
            } else {
                // Without images the adapter is built at once, and the progress dialog is never
                // shown.
                buildEditData();
            }
        } catch (JSONException je) {
            // Any missing or mistyped key in the ad or in the catalogues ends up here. The form
            // may be left partly built and without an adapter.
            progressDialog.hide();
            Utilities.showDialog(EditAdActivity.this, getResources().getString(R.string.error_occured_please_try_again));
        }
    }

    /**
     * Binds the finished items map to the list. It must run after init has put every row into
     * items, because the adapter is created over that map and row positions come from its order.
     */
    private void buildEditData() {
        postAdAdapter = new PostAdAdapter(this, items);
        mRecyclerView.setNestedScrollingEnabled(false);
        // setHasFixedSize declares that item changes do not alter the RecyclerView's own size. The
        // cache of 20 views keeps off-screen rows from being rebound as often.
        mRecyclerView.setHasFixedSize(true);
        mRecyclerView.setItemViewCacheSize(20);

        // Best Settings
        mRecyclerView.setDrawingCacheEnabled(true);
        mRecyclerView.setDrawingCacheQuality(View.DRAWING_CACHE_QUALITY_HIGH);

        // Row clicks come back to onItemClick along with the row's ItemObj.
        postAdAdapter.setOnClick(this);

        addPhotoClickListener = v -> {
            // The limit is 30 thumbnails as counted by numOfUploadedImages. The picker is also
            // told how many more are allowed.
            if (numOfUploadedImages < 30) {
                startMediaPicker();
            } else {
                Utilities.showToastMsg(activity, getResources().getString(R.string.photo_cannot_more_than, 30));
            }
        };



        // The adapter is attached last, so the click listeners above are already set when the
        // first rows bind.
        mRecyclerView.setAdapter(postAdAdapter);
    }

    /**
     * Appends a switch row for one phone number under the key phone_ followed by phoneKey. Its
     * dataStr is the switch JSON holding the status and the number, which the type 7 branch of
     * onItemClick reads back on a toggle. The caller must increment phoneKey afterwards, or the
     * next phone would overwrite this row.
     */
    private void addPhone(String phoneStr, boolean isChecked) {
        try {
            JSONObject param = new JSONObject();
            param.put("status", isChecked);
            param.put("value", phoneStr);
            String key = "phone_" + phoneKey;
            // Only the first phone row, where phoneKey is 0, gets 1 as the final constructor
            // argument; every later row gets 0.
            ItemObj phone = new ItemObj(phoneStr, "",7, key, true, false, -1, phoneKey == 0 ? 1 : 0);
            phone.dataStr = param.toString();
            items.put(key, phone);
        } catch (JSONException e) {}
    }

    /**
     * Puts the add-phone row and the save row at the end of items. Re-putting keys that are still
     * present would not move them, which is why the new-phone path removes both first.
     */
    private void addPhoneButton() {
        ItemObj addPhoneItem = new ItemObj(getResources().getString(R.string.add_phone),"", 44, "addphone", true, false, -1, 2);
        items.put("addphone", addPhoneItem);
        ItemObj saveAdItem = new ItemObj("",getResources().getString(R.string.save), 8, "savead", true, false, -1);
        items.put("savead", saveAdItem);
    }


    /**
     * Single entry point for row interactions coming from the adapter. A position of -1 means the
     * row's clear icon was pressed; otherwise obj.type selects the action, and input rows carry
     * the new text in obj.dataStr. A JSONException is swallowed, leaving the row and postParams as
     * far as they got.
     */
    public void onItemClick(int position, ItemObj obj) {
        // Check if "X - clear" was clicked
        try {
            if (position == -1) {
                obj.selectedIndex = -1;
                obj.title = "";

                // Select rows (type 2) keep dataStr, because for them it holds the option list
                // rather than the chosen value. Other rows lose their value.
                if (obj.type != 2) {
                    obj.dataStr = null;
                }

                obj.adapterPosition = null;
                obj.valStatus = "normal";
                obj.obj = null;
                obj.selectedData = null;

                // Clearing the district also blanks its micro_district companion, so both are sent
                // empty.
                if (obj.key.equals("district")) {
                    postParams.put(obj.key, "");
                    postParams.put(obj.subkey, "");
                }

                // A key already in the body is kept but set to an empty string, so the PATCH
                // carries an empty value for it. A key that was never sent stays absent.
                if (postParams.has(obj.key)) {
                    postParams.put(obj.key,"");
                } else {
                    postParams.remove(obj.key);
                }


                // The row index is the key's position in items. -1 means the key is not there, and
                // the whole list is refreshed instead.
                int idx = Utilities.getPositionFromHashMapByKey(items, obj.key);
                if (idx > -1) {
                    postAdAdapter.notifyItemChanged(idx);
                } else {
                    postAdAdapter.notifyDataSetChanged();
                }


                return;
            }


            if (obj.type == 22) { // Category was selected
                // Category cannot be changed here

            } else if (obj.type == 1 || obj.type == 23) { // Was pressed on input field
                // Save text to our content
                ItemObj item = items.get(obj.key);
                // The row stored under obj.key receives the text. Non-empty text marks the row
                // filled (index 0) and clears any error state; empty text marks it unfilled again.
                item.dataStr = obj.dataStr;
                item.selectedIndex = -1;
                if (item.dataStr != null && !item.dataStr.isEmpty()) {
                    item.valStatus = "normal";
                    item.selectedIndex = 0;
                }
                postParams.put(obj.key, obj.dataStr);
            } else if (obj.type == 14) { // Price
                // Price is marked filled even when the text is empty, so after any edit it never
                // fails validation.
                ItemObj item = items.get(obj.key);
                item.dataStr = obj.dataStr;
                item.selectedIndex = 0;
                postParams.put(obj.key, obj.dataStr);
            } else if (obj.type == 3) { // Comment field
                ItemObj item = items.get(obj.key);
                item.dataStr = obj.dataStr;
                item.selectedIndex = -1;
                if (item.dataStr!= null && !item.dataStr.isEmpty()) {
                    item.valStatus = "normal";
                    item.selectedIndex = 0;
                }
                postParams.put(obj.key, obj.dataStr);
            } else if (obj.type == 2) { // Was pressed on select to open bottomSheet
                // The bottom sheet's options come from the row's own dataStr when it has one, such
                // as the towns of the chosen region. Otherwise they are the whole catalogue named
                // by the row key.
                JSONArray options = obj.dataStr == null ?  new JSONArray(app.getMapData(obj.key).values()) : new JSONArray(obj.dataStr);

                // Storing the adapter position lets bottomSheetItemClicked refresh this row and
                // the dependent rows right after it.
                obj.adapterPosition = position;
                bottomSheetCustomFragment = new BottomSheetCustomFragment(obj, options, this);

                bottomSheetCustomFragment.setCallback(this); // Set callback
                bottomSheetCustomFragment.show(getSupportFragmentManager(), bottomSheetCustomFragment.getTag());
            } else if (obj.type == 6) { // Search listbox where "region/towns or brands/models"
                // Builds a flat two-level list for ListSearchTableView: one header row for each
                // parent that has children, followed by one row per child. Header keys are
                // key__parentId and child keys are key__parentId__childId, which onActivityResult
                // splits back apart. Parents without children are left out entirely.
                LinkedHashMap<String, ItemObj> itemsData = new LinkedHashMap<>();
                JSONArray options;
                // counter numbers the flattened rows, headers included. A child whose number
                // equals the row's selectedIndex is passed in as selected. Example: parent 5 with
                // children 10 and 11 gives rows 0, 1 and 2, so a selectedIndex of 2 marks child
                // 11.
                int counter = 0;

                // Headers of the builder list are not editable; for every other key they are.
                boolean isEditable = !obj.key.equals("builder");
                if (obj.dataStr == null) {
                    options = new JSONArray(app.getMapData(obj.key).values());

                } else {
                    options = new JSONArray(obj.dataStr);
                }

                for (int i = 0; i < options.length(); i++) {
                    JSONObject region = (JSONObject) options.get(i);
                    String parrKey = obj.key + "__" + region.getString("id");
                    if (region.has(obj.jsonkey) && region.getJSONArray(obj.jsonkey).length() > 0) {
                        ItemObj itemH = new ItemObj("", region.getString("name"), 0, parrKey, true, true, -1);
                        itemH.adapterPosition = position;
                        itemH.isEnabled = isEditable;
                        // For district rows, the parent JSON and each child JSON are attached as
                        // selectedData.
                        if (obj.key.equals("district")) {
                            itemH.selectedData = region.toString();
                        }
                        itemsData.put(parrKey, itemH); // Add parent
                        counter++;

                        JSONArray towns = region.getJSONArray(obj.jsonkey);
                        for (int j = 0; j < towns.length(); j++) {
                            JSONObject town = (JSONObject) towns.get(j);
                            String childKey = obj.key + "__" + region.getString("id") + "__" + town.getString("id");
                            // Remember each child so a selected building can be looked up later
                            buildings.put(town.getString("id"), town);

                            String value = region.getString("name") + "__" + town.getString("name");
                            ItemObj item = new ItemObj("", value, 5, childKey, true, true, counter == obj.selectedIndex ? obj.selectedIndex : -1);
                            item.dataStr = town.getString("id");
                            item.adapterPosition = position;
                            if (obj.key.equals("district")) {
                                item.selectedData = town.toString();
                            }
                            itemsData.put(childKey, item);
                            counter++;
                        }
                    }
                }


                // Request code 1 is shared with the add-phone screen. onActivityResult tells the
                // two apart by the returned extras, not by the code.
                Intent intent = new Intent(this, ListSearchTableView.class);
                intent.putExtra("items", Utilities.convertLinkedHashMapToString(itemsData));
                intent.putExtra("title", obj.hint);
                startActivityForResult(intent, 1);
            } else if (obj.type == 7) { // Switch type
                // Any key containing phone is handled as a phone switch, so every phone_N row
                // lands here.
                if (obj.key.contains("phone")) {
                    JSONObject tmpObj = new JSONObject(obj.dataStr);
                    String thisPhone = tmpObj.getString("value");
                    boolean status = tmpObj.getBoolean("status");
                    if (status) {
                        // A number is added at most once and is removed when switched off. Each
                        // time, the whole list replaces the phone entry in the body.
                        if (!phonesList.contains(thisPhone)) {
                            phonesList.add(thisPhone);
                        }
                    } else {
                        phonesList.remove(thisPhone);
                    }

                    ItemObj item = items.get(obj.key);
                    if (item != null) {
                        // After a toggle, the row's dataStr becomes a plain "true" or "false"
                        // string instead of the switch JSON it started with.
                        item.dataStr = !status ? "false" : "true";
                    }


                    JSONArray phones = new JSONArray(phonesList);
                    postParams.put("phone", phones);


                } else if (obj.key.contains("negotiable")) { // If it was negotiable
                    // Switching negotiable on disables currency and price, empties price and sends
                    // price "0". Switching it off re-enables both rows and empties price, but
                    // leaves the "0" in postParams until a new price is typed.
                    JSONObject tmpObj = new JSONObject(obj.dataStr);
                    boolean status = tmpObj.getBoolean("status");
                    ItemObj item = items.get(obj.key);
                    if (item != null) {
                        JSONObject dataObj = new JSONObject();
                        dataObj.put("status", status);
                        item.dataStr = dataObj.toString();
                    }

                    ItemObj currencyItem = items.get("currency");
                    ItemObj priceItem = items.get("price");
                    if (status) { // enable.
                        currencyItem.isEnabled = false;
                        priceItem.isEnabled = false;
                        priceItem.dataStr = null;

                        postParams.put("price", "0");
                    } else {
                        currencyItem.isEnabled = true;
                        priceItem.isEnabled = true;
                        priceItem.dataStr = null;
                    }

                    // When the ad loaded with a zero price, both flags are "1", so the first
                    // toggle skips these two refreshes. The flags are cleared below, so later
                    // toggles refresh both rows.
                    if (currencyItem.anyChoiceStr.isEmpty() && priceItem.anyChoiceStr.isEmpty()) {
                        int index = Utilities.getPositionFromHashMapByKey(items, "currency");
                        if (index > -1) {
                            postAdAdapter.notifyItemChanged(index);
                        }

                        index = Utilities.getPositionFromHashMapByKey(items, "price");
                        if (index > -1) {
                            postAdAdapter.notifyItemChanged(index);
                        }

                    }


                    currencyItem.anyChoiceStr = "";
                    priceItem.anyChoiceStr = "";

                } else {
                    // Other switches send "1" or "0" under their own key.
                    JSONObject tmpObj = new JSONObject(obj.dataStr);
                    boolean status = tmpObj.getBoolean("status");
                    ItemObj item = items.get(obj.key);
                    if (item != null) {
                        item.dataStr = !status ? "false" : "true";
                    }
                    postParams.put(obj.key, status ? "1" : "0");
                }

            } else if (obj.type == 44){ // Add new phone
                // The new number comes back through onActivityResult in the phone extra.
                Intent intent = new Intent(this, UserAddPhoneEmailActivity.class);
                intent.putExtra("type", "phone");
                startActivityForResult(intent, 1);
            } else if (obj.type == 8) { // Submit item
                submitAd();
            } else if (obj.type == 4) { // Choose photos
                if (numOfUploadedImages < 30) {
                    // obj.obj carries the row's FlowLayout. It is stored so addPhoto knows where
                    // to put thumbnails when the picker returns.
                    photoFlowLayout = (FlowLayout) obj.obj;
                    startMediaPicker();
                } else {
                    Utilities.showToastMsg(activity, getResources().getString(R.string.photo_cannot_more_than, 30));
                }

            } else if (obj.type == 9) { // Video item

                // An empty link is sent as an empty string. Otherwise the link is sent, and the
                // row keeps both the link and its thumbnail.
                if (obj.dataStr == null || obj.dataStr.isEmpty()) { // User wants to remove items
                    postParams.put(obj.key, "");
                } else {
                    postParams.put(obj.key, obj.dataStr);
                }

                ItemObj item = items.get(obj.key);
                item.dataStr = obj.dataStr;
                item.selectedData = obj.selectedData;
            }

        } catch (JSONException je) {}
    }

    /**
     * Applies a choice made in the bottom sheet opened by the type 2 branch. obj is the row the
     * sheet was opened for, selectedIndex is the chosen position and dataObj is the chosen option.
     * Dependent rows are reset first, then the value goes into postParams and onto the row, and
     * the affected positions are refreshed.
     */
    public void bottomSheetItemClicked(ItemObj obj, int selectedIndex, JSONObject dataObj) {

        bottomSheetCustomFragment.dismiss();
        ItemObj item = items.get(obj.key);
        try {
            // A row with a subkey drives the next row. Picking a region, for example, reloads the
            // town row with that region's towns from dataObj[jsonkey] and drops any earlier town
            // choice from both the row and the body.
            if (obj.subkey != null && !obj.subkey.isEmpty()) {

                ItemObj subItem = items.get(obj.subkey);
                subItem.isEnabled = true;
                subItem.isHidden = false;
                subItem.selectedIndex = -1;
                subItem.title = "";
                subItem.dataStr = dataObj.getString(obj.jsonkey);
                postParams.remove(subItem.key);
                postParams.remove(subItem.subkey);

                // Check options number. If more than 0 -> continue
                // If first select item has 0 sub options, we need to hide
                JSONArray options = new JSONArray(subItem.dataStr);
                if (options.length() < 1) {
                    subItem.isHidden = true;
                }

                if (obj.adapterPosition != null) {
                    // The dependent row is expected to sit right after this one in the list, hence
                    // position + 1.
                    postAdAdapter.notifyItemChanged(obj.adapterPosition + 1);
                }

                // A new region also resets the district row two positions down. That row stays
                // hidden until a town is picked, and its values are removed from the body.
                if (obj.key.equals("region")) { // Region
                    ItemObj subItem2 = items.get("district");
                    subItem2.isEnabled = true;
                    subItem2.isHidden = true;
                    subItem2.selectedIndex = -1;
                    subItem2.title = "";
                    subItem2.dataStr = null;
                    postParams.remove(subItem2.key);
                    postParams.remove(subItem2.subkey);

                    if (obj.adapterPosition != null) {
                        postAdAdapter.notifyItemChanged(obj.adapterPosition + 2);
                    }
                }

            }

            // For multi-select rows, the sheet passes the chosen options as a JSON array. The ids
            // go into the body as an int array and the names are joined for display: options 3 "A"
            // and 5 "B" give [3,5] and "A, B".
            if (obj.inputType == 2 && obj.selectedData != null) { // Multi select -> we make array
                item.selectedData = obj.selectedData;
                JSONArray selectedElements = new JSONArray(item.selectedData);
                ArrayList<String> titles = new ArrayList<String>();

                JSONArray valuesArray = new JSONArray();

                for (int i = 0; i < selectedElements.length(); i++) {
                    JSONObject tmpObj = selectedElements.getJSONObject(i);
                    titles.add(tmpObj.getString("name"));
                    valuesArray.put(tmpObj.getInt("id"));
                }

                // List.toString gives "[A, B]"; removing the brackets leaves "A, B".
                dataObj.put("name", titles.toString().replace("[", "").replace("]", ""));
                postParams.put(item.key, valuesArray);
            } else {
                // A single selection sends the option id as a string.
                postParams.put(item.key, dataObj.getString("id"));
            }



            // Options with a value field show it. Others show name, which for multi-select is the
            // joined text set above.
            item.title = dataObj.has("value") ? dataObj.getString("value") : dataObj.getString("name");
            item.selectedIndex = selectedIndex;
            item.obj = obj.obj;
            item.adapterPosition = obj.adapterPosition;
            item.valStatus = "normal";
            if (obj.adapterPosition != null) {
                postAdAdapter.notifyItemChanged(obj.adapterPosition);
            }

        } catch (JSONException je) {}
    }




    /**
     * Puts the ad's existing images into the given strip and remembers that strip for later
     * additions. It runs only while no thumbnail is counted and no new photo is queued.
     */
    public void addInitialPhotos(FlowLayout _photoFlowLayout) {
        photoFlowLayout = _photoFlowLayout;
        if (photosToSubmit.size() < 1 && numOfUploadedImages < 1) {
            for (int i = 0; i < photosInitialBitmaps.size(); i++) {
                addPhoto(photosInitialBitmaps.get(i), _photoFlowLayout, photosInitialIds.get(i));
            }
        }
    }

    /**
     * Inflates one thumbnail with a delete button and appends it to the strip held in
     * photoFlowLayout. A non-null id marks an existing server image; a null id marks a new
     * picture, which is also queued in photosToSubmit.
     */
    public void addPhoto(Bitmap bitmap, FlowLayout _photoFlowLayout, String id) {
        // First we create
        LayoutInflater inflater = (LayoutInflater) this.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        final View itemView = inflater.inflate(R.layout.photo_thumb_item, null);

        // With no strip there is nowhere to show the thumbnail, so nothing is counted or queued.
        if (photoFlowLayout == null) {
            return;
        }

        // Set Size to ADD PHOTO item
        // PARENT
        LinearLayout pLayout = photoFlowLayout.findViewById(R.id.addPhotoLayout);
        // The add-photo cell is resized to the measured thumbnail width each time so it lines up
        // with the thumbnails. Left gravity is used while thumbnails exist; the delete handler
        // switches back to centre when the last one is removed.
        android.view.ViewGroup.LayoutParams lparam = pLayout.getLayoutParams();
        lparam.width = photoThumbWidth;
        pLayout.setLayoutParams(lparam);
        photoFlowLayout.setGravity(Gravity.LEFT);

        ImageView imgView = itemView.findViewById(R.id.photoThumb);
        android.view.ViewGroup.LayoutParams imgLp = imgView.getLayoutParams();
        imgLp.width = photoThumbWidth;
        imgView.setLayoutParams(imgLp);

        imgView.setImageBitmap(bitmap);

        ImageButton btn = itemView.findViewById(R.id.deleteThumb_btn);
        btn.setTag(bitmap);
        if (id != null) {
            // The server id is stored as the button's view id so the delete handler can read it
            // back. It must be a numeric string, or Integer.valueOf throws NumberFormatException.
            btn.setId(Integer.valueOf(id));
        } else {
            // View.NO_ID is -1, so the delete handler's btnId > 0 test skips it.
            btn.setId(View.NO_ID); // a new photo has no server id to delete
            photosToSubmit.add(bitmap); // Already submitted images are not uploaded again
        }


        // Deleting an existing image only queues its id for removal during the next save. Deleting
        // a new picture removes it from the upload queue, using the bitmap kept in the tag. Either
        // way the thumbnail disappears at once and the count drops.
        btn.setOnClickListener(v -> {
            int btnId = v.getId();
            if (btnId > 0) {
                photoIdsToDelete.add(btnId);
            }



            photoFlowLayout.removeView(itemView);
            numOfUploadedImages--;
            photosToSubmit.remove(v.getTag());
            if (numOfUploadedImages == 0) {
                photoFlowLayout.setGravity(Gravity.CENTER);
            }
        });

        photoFlowLayout.addView(itemView);
        numOfUploadedImages++;
    }


    /**
     * Checks storage permissions first. If they are missing, it requests them and stops, and
     * onRequestPermissionsResult calls this method again once they are granted. Android 13 and
     * above use a separate permission set.
     */
    public void startMediaPicker() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            if (!Utilities.hasPermissions(this, Constants.STORAGE_PERMISSIONS_33)) {
                ActivityCompat.requestPermissions(this, Constants.STORAGE_PERMISSIONS_33, 123);
                return;
            }
        } else {
            if (!Utilities.hasPermissions(this, Constants.STORAGE_PERMISSIONS)) {
                ActivityCompat.requestPermissions(this, Constants.STORAGE_PERMISSIONS, 123);
                return;
            }
        }

        try {
            Config config = new Config();
            config.setCameraHeight(R.dimen.app_camera_height);
            config.setToolbarTitleRes(R.string.custom_title);
            config.setSelectionMin(1);
            // The picker may add only the room left under 30; with 12 thumbnails on screen it
            // allows 18 more. At least one picture must be selected.
            config.setSelectionLimit(30 - numOfUploadedImages);
            config.setPhotoUploadLimit(30);
            config.setSelectedBottomHeight(R.dimen.bottom_height);
            config.setSelectedCloseImage(R.drawable.close_ic);
            config.setFlashOn(false);

            ImagePickerActivity.setConfig(config);

            Intent intent = new Intent(this, ImagePickerActivity.class);

            // Request code 13 is how onActivityResult recognises returned pictures.
            startActivityForResult(intent, 13);
        } catch (SecurityException e)
        {
            Utilities.showDialog(EditAdActivity.this, getResources().getString(R.string.error_occured_please_try_again));
        }
    }

    /**
     * Only request code 123 is handled, and only the first grant result is checked. A refusal
     * shows the generic error dialog.
     */
    public void onRequestPermissionsResult(int requestCode,
                                           String[] permissions, int[] grantResults) {
        switch (requestCode) {
            case 123: {
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    startMediaPicker();
                } else {
                    Utilities.showDialog(EditAdActivity.this, getResources().getString(R.string.error_occured_please_try_again));
                }
                return;
            }
        }
    }

    /**
     * Sends every bitmap in photosToSubmit in one multipart request, as JPEG at quality 100, under
     * file[0], file[1] and so on. This is the step after the PATCH and any deletes.
     */
    public void uploadPhotos() {

        RequestParams requestData = new RequestParams();

        // Reverse image list so we have images in same order between MOBILE app and server
        if (photosToSubmit.size() > 0) {
            // The reversal changes photosToSubmit itself, so A, B, C picked in that order go out
            // as file[0]=C, file[1]=B, file[2]=A.
            Collections.reverse(photosToSubmit);
        }

        int i = 0;
        for (Bitmap bitmap : photosToSubmit) {
            ByteArrayOutputStream bos = new ByteArrayOutputStream();
            // Each bitmap is compressed into memory and wrapped in a stream, which is what the
            // file parts of RequestParams are given.
            bitmap.compress(Bitmap.CompressFormat.JPEG, 100, bos);
            byte[] bitmapdata = bos.toByteArray();

            ByteArrayInputStream bs = new ByteArrayInputStream(bitmapdata);

            requestData.put("file[" + i + "]", bs);

            ++i;
        }


        // Every path except a JSON object whose outcome is not "success" goes on to getUpdatedAd,
        // including both failure callbacks, which first tell the user that the photos were not
        // uploaded. Deletes and the field PATCH have already been sent by this point.
        ApiRestClient.postPhotos("/ads/" + ad_id + "/images", requestData, new JsonHttpResponseHandler() {
            @Override
            public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
                try {
                    // A success outcome moves on. Any other outcome, or none, only hides the
                    // dialog and leaves the user on the form; the fields themselves were already
                    // saved by the PATCH.
                    if (response != null && response.has("outcome")) {
                        String outcome = response.getString("outcome");
                        if (outcome.equals("success")) {
                            getUpdatedAd();
                        }
                    }
                } catch (JSONException je) {}
                progressDialog.hide();
            }

            @Override
            public void onSuccess(int statusCode, Header[] headers, JSONArray response) {
                getUpdatedAd();
                progressDialog.hide();
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONObject response) {
                Utilities.showToastMsg(EditAdActivity.this, getResources().getString(R.string.photos_cannot_be_uploaded_because_network_issues));
                getUpdatedAd();
                progressDialog.hide();
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, String res, Throwable t) {
                Utilities.showToastMsg(EditAdActivity.this, getResources().getString(R.string.photos_cannot_be_uploaded_because_network_issues));
                getUpdatedAd();
                progressDialog.hide();
            }
        });
    }

    // Delete single image
    private  void deleteImage(Integer imageId, DeleteImageCallback callback) {
        // The callback runs after both success and failure, so a failed delete shows an error but
        // does not stop the save chain.
        ApiRestClient.delete("/ads/" + ad_id + "/images/" + imageId, null, new JsonHttpResponseHandler() {
            @Override
            public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
                callback.doExecute();
            }

            @Override
            public void onSuccess(int statusCode, Header[] headers, JSONArray response) {
                callback.doExecute();
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONObject response) {
                Utilities.showDialog(EditAdActivity.this, getResources().getString(R.string.error_deleting_ad_image));
                callback.doExecute();
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, String res, Throwable t) {
                Utilities.showDialog(EditAdActivity.this, getResources().getString(R.string.error_deleting_ad_image));
                callback.doExecute();
            }
        });
    }


    /**
     * Handles three kinds of result: pictures from the picker (request 13), a pick from
     * ListSearchTableView returned as a serialized ItemObj in data, and a new phone number
     * returned in phone. Results other than RESULT_OK are ignored, and JSON errors are swallowed.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (resultCode == RESULT_OK) {
            try {
                if (requestCode == 13 && resultCode == RESULT_OK) {
                    ArrayList<Uri> image_uris = data.getParcelableArrayListExtra("image_uris");
                    // Each decoded bitmap becomes a new thumbnail without an id, so it is queued
                    // for upload.
                    ArrayList<Bitmap> bArray = Utilities.convertUriToBitmap(activity, image_uris, data);
                    if (bArray != null && bArray.size() > 0) {
                        for (Bitmap bitmap : bArray) {
                            addPhoto(bitmap, null, null);
                        }
                    }


                } else if (data.hasExtra("data")) {
                    ItemObj item = (ItemObj) data.getSerializableExtra("data");
                    // The key built in the type 6 branch comes back split: arr[0] is the form key,
                    // arr[1] the parent id and arr[2], when present, the child id. So
                    // district__4__17 gives district, 4 and 17.
                    String arr[] = item.key.split("__");
                    ItemObj item2 = null;
                    if (arr.length > 0) {
                        item2 = items.get(arr[0]);
                        // For a builder pick, the title keeps only the child name, and the
                        // building JSON is fetched from buildings by its id. Each property the
                        // building has then preselects the matching row and fills the body.
                        if (arr[0].equals("builder")) { // Especially for builder select
                            String[] titles = item.title.split("__");
                            item.title = titles.length > 1 ? titles[1] : titles[0];

                            JSONObject building = buildings.get(item.dataStr);
                            if (building.has("serie")) {
                                preselectListItem("serie", "serie", building);
                            }

                            // Material type
                            // In order to publish we have post building_type and material_id
                            if (building.has("material_id")) {
                                preselectListItem("building_type", "material_id", building);
                            }

                            if (building.has("completion_year")) {
                                preselectListItem("year", "completion_year", building);
                            }

                            if (building.has("ceiling_height")) {
                                preselectListItem("ceiling_height", "ceiling_height", building);
                            }

                            if (building.has("heating")) {
                                preselectListItem("heating", "heating", building);
                            }

                            if (building.has("floors")) {
                                preselectListItem("floors", "floors", building);
                            }

                            // material_id and building_type both post under building_type. When a
                            // building has both, this later call decides the value that is sent.
                            if (building.has("building_type")) {
                                preselectListItem("building_type", "building_type", building);
                            }

                            if (building.has("region_id")) {
                                preselectListItem("region", "region_id", building);
                            }


                            if (building.has("town_id")) {
                                preselectListItem("town", "town_id", building);
                            }

                            if (building.has("district_id") || building.has("microdistrict_id")) {
                                preselectListItem("district", "district_id", building);
                            }

                            if (building.has("latitude") && building.has("longitude")) { // builder
                                preselectListItem("map", "builder", building);
                            }

                            // The chosen building's own id is sent as building_id, separate from
                            // the properties copied above.
                            postParams.put("building_id", item.dataStr); // Save original building ID

                        } else if (arr[0].equals("district")) {
                            item.title = item.title.replace("__", ", "); // Set custom display title
                            item2 = items.get(arr[0]);
                            // Three parts mean a micro-district was picked, so the district and
                            // micro_district ids are both sent. Two parts mean a district alone,
                            // so any earlier micro_district is removed.
                            if (arr.length == 3) { // If it is micro district
                                postParams.put(item2.key, arr[1]);
                                postParams.put(item2.subkey, arr[2]);
                            } else {
                                postParams.put(item2.key, arr[1]);
                                postParams.remove(item2.subkey);
                            }
                        } else if (arr[0].equals("map")) { // Save LatLng to postParams
                            item2 = items.get(arr[0]);
                            if (item.selectedData != null) {
                                item2.selectedData = item.selectedData;
                                item2.obj = null;
                                JSONObject tmpLatLng = new JSONObject(item.selectedData);
                                postParams.put("latitude", tmpLatLng.get("latitude"));
                                postParams.put("longitude", tmpLatLng.get("longitude"));
                            }
                        }
                    }


                    // item2 is the stored row for arr[0]. The returned title and index are copied
                    // onto it, and its error state is cleared.
                    item2.title = item.title;
                    item2.selectedIndex = item.selectedIndex;
                    item2.valStatus =  "normal";
                    if (item.adapterPosition != null) {
                        item2.adapterPosition = item.adapterPosition;
                        postAdAdapter.notifyItemChanged(item.adapterPosition);
                    } else { // Rarely this happens, but for B plan
                        postAdAdapter.notifyDataSetChanged();
                    }


                } else if (data.hasExtra("phone")) {
                    // A new number is added as a switched-on row after the existing phone rows.
                    // The add-phone and save rows are removed and re-added so they stay below it,
                    // and the whole list is refreshed.
                    String thisPhone = data.getExtras().getString("phone");
                    addPhone(thisPhone, true); // Add phone to list
                    phoneKey++;

                    phonesList.add(thisPhone);
                    items.remove("addphone");
                    items.remove("savead");
                    addPhoneButton();
                    JSONArray phones = new JSONArray(phonesList);
                    try {
                        postParams.put("phone", phones);
                    } catch (JSONException e) {

                    }
                    postAdAdapter.notifyDataSetChanged();
                }
            } catch (JSONException je) {}
        }
    }

    /**
     * Copies one property of a chosen building into the form row named key and into postParams;
     * jsonKey names the property in the building JSON. Select rows look the id up in the catalogue
     * named by key, the district search row resolves district and micro-district names, and plain
     * input rows take the raw value.
     */
    private void preselectListItem(String key, String jsonKey, JSONObject building) {


        try {
            // A value below 1, such as 0, leaves the row and the body unchanged.
            if (building.has(jsonKey) && building.getInt(jsonKey) < 1) {
                return;
            }

            ItemObj item = items.get(key);
            if (item.type == 2) {
                JSONObject itemObj = null;

                LinkedHashMap<String, JSONObject> data = app.getMapData(key);
                JSONArray allValues = new JSONArray(data.values());
                itemObj = Utilities.findObjByIdFromMap(data, building.getInt(jsonKey));
                if (itemObj != null) {
                    item.selectedIndex = Utilities.getPositionIndex(allValues, itemObj.getString("id"));

                    item.title = itemObj.getString("name");
                    // A row that has a dependent row passes it the chosen option's child list (a
                    // region passes its towns) and enables it. The dependent row's own choice is
                    // not reset here.
                    if (item.subkey != null && !item.subkey.isEmpty()) {
                        ItemObj item2 = items.get(item.subkey);
                        item2.isEnabled = true;
                        item2.dataStr = itemObj.getString(item.jsonkey); // We put towns in the dependent row
                    }
                }
            } else if (item.type == 6) { // Districts and micro-districts
                if (key.equals("district")) {
                    JSONObject districtObj = null;
                    JSONObject microdistrictObj = null;

                    String disTitle = "";
                    int disIndex = 0;
                    // isNull covers both an absent and a JSON null microdistrict_id. Only
                    // buildings with a real micro-district take the else branch, which shows
                    // "district, micro-district".
                    if (building.isNull("microdistrict_id")) {
                        LinkedHashMap<String, JSONObject> data = app.getMapData("district");
                        districtObj = Utilities.findObjByIdFromMap(data, building.getInt("district_id"));
                        disTitle = districtObj.getString("name");

                        String value = building.getString("district_id");
                        postParams.put("district", value);
                        JSONArray allDistricts = new JSONArray(app.getMapData("district").values());
                        disIndex = Utilities.getIndexFromTwoLevelList(allDistricts, "district", "micro_districts", "district", building.getInt("district_id"));
                    } else { // Micro-district exists, we need to fetch both district and micro-district
                        LinkedHashMap<String, JSONObject> data = app.getMapData("district");
                        districtObj = Utilities.findObjByIdFromMap(data, building.getInt("district_id"));

                        LinkedHashMap<String, JSONObject> microData = app.getMapData("micro_district");
                        microdistrictObj = Utilities.findObjByIdFromMap(microData, building.getInt("microdistrict_id"));

                        disTitle = districtObj.getString("name") + ", " + microdistrictObj.getString("name");

                        String value = building.getString("microdistrict_id");

                        JSONArray allDistricts = new JSONArray(app.getMapData("district").values());
                        disIndex = Utilities.getIndexFromTwoLevelList(allDistricts, "district", "micro_districts", "micro_districts", building.getInt("microdistrict_id"));
                        postParams.put("micro_district", value);
                    }

                    item.title = disTitle;
                    item.selectedIndex = disIndex;
                }
            } else if (item.type == 1) {
                // Type 1 rows show and store the raw value as text, so 3 becomes "3".
                item.title = building.getString(jsonKey);
                item.dataStr = building.getString(jsonKey);
            }

            // The row is refreshed at its position in items, if the key is present.
            int idx = Utilities.getPositionFromHashMapByKey(items, key);
            if (idx > -1) {
                postAdAdapter.notifyItemChanged(idx);
            }

            // The server expects material_id under the building_type key, and region_id and
            // town_id under the form's region and town keys.
            String adKey = jsonKey.equals("material_id") || jsonKey.equals("region_id") || jsonKey.equals("town_id") ? key : jsonKey;
            // For district, jsonKey is district_id, so this also adds a district_id entry beside
            // the district or micro_district entry set above.
            if (building.has(jsonKey)) {
                postParams.put(adKey, building.getInt(jsonKey)); // ATTENTION. IN ORDER TO POST WE HAVE TO PUT building_type
            }
        }catch (JSONException je) {}
    }



    /**
     * Saves the edit in a fixed order: validation, phone check, PATCH of postParams, deletes,
     * uploads, then getUpdatedAd. Each later step starts from the callback of the step before it,
     * so image changes are sent only after the fields were accepted.
     */
    private void submitAd() {
        if (!isValideToSubmit()) {
            return;
        }

        // At least one phone must stay switched on.
        if (phonesList.size() < 1) {
            Utilities.showDialog(EditAdActivity.this, getResources().getString(R.string.one_phone_at_least_needed));
            return;
        }

        progressDialog.show();
        Utilities.showToastMsg(this, getResources().getString(R.string.data_loading));
        try { // Send a zero price when a currency is set without a price
            if (postParams.has("currency") && !postParams.has("price")) {
                postParams.put("price", "0");
            }


            // names() returns a snapshot of the keys, so removing entries inside the loop does not
            // disturb it. An empty value is dropped only when its row exists and is hidden. Empty
            // values of visible rows, and keys without a row such as source, are sent as they are.
            JSONArray keys = postParams.names();
            for (int i=0; i<keys.length(); i++) {
                String key = keys.getString(i);
                String data = postParams.getString(key);
                ItemObj item = items.get(key);
                if (data.isEmpty() && item != null && item.isHidden) {
                    postParams.remove(key);
                }
            }
        } catch (JSONException je) {}

        // Only a JSON object reply with a success outcome can continue the save chain. Every other
        // reply ends it with an error and hides the dialog.
        ApiRestClient.patchJsonBody(this, "/ads", postParams, new JsonHttpResponseHandler() {
            @Override
            public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
                try {
                    if (response != null && response.has("outcome")) {
                        String outcome = response.getString("outcome");
                        if (outcome.equals("success")) {
                            // All deletes start at once. Each callback compares the counter with
                            // size - 1 before incrementing it, so the callback that runs when the
                            // counter is at size - 1 continues with the upload or the final fetch.
                            // Example: with two deletes the counter reads 0 and then 1, and the
                            // second callback proceeds.
                            if (photoIdsToDelete.size() > 0) { // Delete
                                photoDeletedCounter = 0;
                                for (int i = 0; i < photoIdsToDelete.size(); i++) { // Start deleting IF Needed
                                    deleteImage(photoIdsToDelete.get(i), () -> {
                                        if (photoDeletedCounter == photoIdsToDelete.size() - 1) { // All photos deleted

                                            if (photosToSubmit.size() > 0) { // Upload photos
                                                uploadPhotos(); // It executes AD request after
                                            } else {
                                                getUpdatedAd();
                                            }

                                        }
                                        photoDeletedCounter++;
                                    });
                                }
                            } else if (photosToSubmit.size() > 0) { // Upload photos
                                uploadPhotos(); // It executes AD request after
                            } else {
                                getUpdatedAd();
                            }
                        } else {
                            Utilities.showDialog(EditAdActivity.this, getResources().getString(R.string.error_post_ad));
                            progressDialog.hide();
                        }
                    } else {
                        Utilities.showDialog(EditAdActivity.this, getResources().getString(R.string.error_post_ad));
                        progressDialog.hide();
                    }
                } catch (JSONException je) {
                    Utilities.showDialog(EditAdActivity.this, getResources().getString(R.string.error_post_ad));
                    progressDialog.hide();
                }
            }


            @Override
            public void onSuccess(int statusCode, Header[] headers, JSONArray timeline) {
                // A JSON array reply to the PATCH is treated as a failure.
                Utilities.showDialog(EditAdActivity.this, getResources().getString(R.string.error_post_ad));
                progressDialog.hide();
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, String res, Throwable t) {
                Utilities.showDialog(EditAdActivity.this, getResources().getString(R.string.error_post_ad));
                progressDialog.hide();
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONObject response) {
                try {
                    if (response != null && response.has("outcome")) {
                        String outcome = response.getString("outcome");

                        if (outcome.equals("error")) {
                            JSONObject dataObj = response.getJSONObject("data");
                            String usrMsg = "Ошибка регистрации";
                            if (dataObj != null && dataObj.has("user_message")) {
                                usrMsg = dataObj.getString("user_message");
                            }

                            Utilities.showDialog(EditAdActivity.this, usrMsg);
                        }
                    }
                } catch (JSONException je) {
                    Utilities.showDialog(EditAdActivity.this, getResources().getString(R.string.error_post_ad));
                }
                progressDialog.hide();
            }

            @Override
            public void onStart() {

            }

            @Override
            public void onProgress(long bytesWritten, long totalSize) {
            }

        });
    }






    /**
     * Fetches the saved ad again with no_counter set, builds it with AdModel and returns it to the
     * calling screen as the data extra together with isEditSuccess, then closes this activity. If
     * the reply has no success outcome the activity stays open. Network failures show a
     * no-connection dialog.
     */
    private void getUpdatedAd() {
        progressDialog.show();
        // Download ad data object
        RequestParams params = new RequestParams();
        params.put("no_counter", "1");
        ApiRestClient.getRaw("/public/ads/" + ad_id, params, new JsonHttpResponseHandler() {
            @Override
            public void onSuccess(int statusCode, Header[] headers, JSONArray response) {
                progressDialog.hide();
            }

            @Override
            public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
                try {
                    if (response != null && response.has("outcome")) {
                        String outcome = response.getString("outcome");
                        if (outcome.equals("success")) {

                            String message = getResources().getString(R.string.edit_ad_success_msg);
                            Utilities.showToastMsg(EditAdActivity.this, message);

                            AdModel adModel = new AdModel(activity, app);
                            JSONObject editedAd = adModel.build(response.getJSONObject("data"));

                            Intent intent = new Intent();
                            intent.putExtra("data", editedAd.toString());
                            intent.putExtra("isEditSuccess", true);
                            setResult(RESULT_OK, intent);
                            finish();

                        }
                    }
                } catch (JSONException je) {}

                progressDialog.hide();
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONObject response) {
                Utilities.showDialog(EditAdActivity.this, getResources().getString(R.string.no_connection));
                progressDialog.hide();
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, String res, Throwable t) {
                Utilities.showDialog(EditAdActivity.this, getResources().getString(R.string.no_connection));
                progressDialog.hide();
            }
        });
    }




    // This is for form validation
    // => { true = ok, false = has errors }
    private boolean isValideToSubmit() {

        // An empty form is never valid.
        if (items.size() < 1) {
            return false;
        }
        int index = 0;
        // Rows are checked in display order, and only the first failing one is flagged, refreshed,
        // announced and scrolled to; later problems show up on the next save. index follows map
        // order, which is the adapter position.
        for (Map.Entry detail : items.entrySet()) {
            ItemObj obj = (ItemObj) detail.getValue();
            // A row fails when it is required, visible and still has selectedIndex below 0, which
            // is how every handler marks an empty value.
            if (obj.isRequired && !obj.isHidden && obj.selectedIndex < 0) {
                obj.valStatus = "error";
                postAdAdapter.notifyItemChanged(index);
                // Need to scroll to item
                String notFilledStr = getResources().getString(R.string.field_not_filled);
                Utilities.showToastMsg(this, notFilledStr + "\n" + "\"" + obj.hint+ "\"");
                mRecyclerView.scrollToPosition(index);
                return false;
            }
            index++;
        }

        return true;
    }


    @Override
    protected void onResume() {
        super.onResume();

        // Reports this screen name to analytics each time the activity comes back to the
        // foreground.
        mFirebaseAnalytics.setCurrentScreen(this, this.getResources().getString(R.string.edit_ad), null);
    }

    @Override
    protected void onDestroy() {
        // The dialog is dismissed before the activity is torn down, so it is not left attached to
        // a destroyed window.
        progressDialog.dismiss();
        super.onDestroy();
    }

    @Override
    public void onSelfProfileImageLoaded(Bitmap new_bitmap) {

    }

    /**
     * Continuation passed to deleteImage. It runs once per delete, whatever the outcome.
     */
    interface DeleteImageCallback {
        // execute operation
        public void doExecute();
    }
}
