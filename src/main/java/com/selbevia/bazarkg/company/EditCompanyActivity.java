/*
 * Lets the user edit a company profile and save it to the server. onCreate asks the app for the
 * user's own info, and only when that arrives does init build an ordered map of form rows from the
 * JSON in the "data" extra; PostAdAdapter shows those rows in a RecyclerView. Row clicks come back
 * through onItemClick and picker choices through bottomSheetItemClicked, and both update the rows
 * and the shared postParams JSON. Saving validates the rows, PATCHes postParams to "/dealer", then
 * runs the logo upload, the banner upload and finish() in that order. A picked image is only shown
 * in its row's ImageView until save reads it back for upload.
 */
package com.selbevia.bazarkg.company;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.ImageView;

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
import com.selbevia.bazarkg.models.ItemObj;
import com.selbevia.bazarkg.network.ApiRestClient;
import com.gun0912.tedpicker.Config;
import com.gun0912.tedpicker.ImagePickerActivity;
import com.loopj.android.http.JsonHttpResponseHandler;
import com.loopj.android.http.RequestParams;
import com.mikepenz.iconics.context.IconicsLayoutInflater;

import cz.msebera.android.httpclient.Header;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class EditCompanyActivity extends RootActivity
        implements PostAdAdapter.OnItemClicked, BottomSheetCustomFragment.CallbackClass, SharedData.SelfInfoListener {

    /**
     * Static reference set in init(). The upload callbacks use it as the context for toasts, and
     * onActivityResult uses it for bitmap conversion.
     */
    public static Activity activity;
    private RecyclerView mRecyclerView;
    /**
     * The insertion order is the display order. isValideToSubmit treats each entry's place in
     * iteration as its adapter row when it refreshes and scrolls.
     */
    public LinkedHashMap<String, ItemObj> items;
    private PostAdAdapter postAdAdapter;
    private BottomSheetCustomFragment bottomSheetCustomFragment;
    /**
     * Request body built up over time: source and id from init, the enabled phones, then each
     * edited field under its row key. submitAd sends it after pruning.
     */
    public JSONObject postParams;
    /**
     * Set from the clicked logo or banner row's obj. When one is non-null after a successful save,
     * the matching image upload runs.
     */
    private ImageView userImage_img, bannerImage_img;
    /**
     * imgType remembers the last picker type (34 logo, 35 banner) so that a permission grant can
     * reopen the same picker. phoneKey is the running suffix for the phone_N row keys.
     */
    private int imgType, phoneKey;
    private CustomProgressDialog progressDialog;
    /**
     * The company phones currently switched on. init seeds it, and the phone toggles in
     * onItemClick add or remove entries.
     */
    private List<String> phonesList;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Set before super.onCreate and before any layout is inflated, because an inflater's
        // factory can be set only once. Passing getDelegate() keeps AppCompat widget inflation
        // working behind the Iconics factory.
        LayoutInflaterCompat.setFactory(getLayoutInflater(), new IconicsLayoutInflater(getDelegate()));
        super.onCreate(savedInstanceState);

        setContentViewWithCloseButton(R.layout.content_edit_ad);

        this.setTitle(getResources().getString(R.string.my_magazine));
        // Registers this activity for both callbacks before requesting. The form is built only in
        // onSelfInfoLoaded, because init needs app.getPhones().
        app.onSelfInfoLoaded = EditCompanyActivity.this;
        app.onSelfProfileImageLoaded = EditCompanyActivity.this;
        app.getSelfInfo();

    }

    @Override
    public void onSelfInfoLoaded(JSONObject data) {
        // Each self-info callback rebuilds items and postParams from scratch, so a repeated
        // callback discards edits that have not been saved.
        init();
    }


    /**
     * Builds every row from the "data" extra in display order, then attaches the adapter. A
     * missing "id", "name" or "description" key throws JSONException. That exception is caught at
     * the end, so the rows after the failing one, and the adapter itself, are never set up.
     */
    private void init() {

        try {
            Intent intent = getIntent();
            JSONObject data = new JSONObject(intent.getStringExtra("data"));

            postParams = new JSONObject();
            // source 1 and the company id go out with every save.
            postParams.put("source", 1);
            postParams.put("id", data.getInt("id"));
            progressDialog = new CustomProgressDialog(this, R.style.CustomProgressDialogTheme);
            activity = this;
            items = new LinkedHashMap<>();


            ItemObj companyLogo = new ItemObj(this.getResources().getString(R.string.magazine_logo), "", 34, "logo", true, false, -1);
            // An existing logo marks the row as filled (selectedIndex 0), so the required-field
            // check passes without a new pick.
            if (data.has("logo_path") && !data.isNull("logo_path")) {

                companyLogo.dataStr = data.getString("logo_path");
                companyLogo.selectedIndex = 0;
                companyLogo.valStatus = "normal";
            }
            items.put("logo", companyLogo);


            ItemObj shopName = new ItemObj(this.getResources().getString(R.string.title), "", 23, "name", true, true, -1);
            shopName.dataStr = data.getString("name");
            items.put("name", shopName);


            ItemObj shopStatus = new ItemObj(this.getResources().getString(R.string.short_description), "", 39, "description", true, true, -1);
            shopStatus.dataStr = data.getString("description");
            items.put("description", shopStatus);

            // Header row that only shows the phone label. It has no value and no postParams entry.
            ItemObj adPhone = new ItemObj("", this.getResources().getString(R.string.phone), 0, "phone_header", true, false, -1);
            items.put("phone_header", adPhone);

            List<String> phones = app.getPhones();
            JSONArray availPhones;
            // Treats a null "phones" as empty. A non-null value is cast directly and must be a
            // JSONArray.
            if (data.isNull("phones")) availPhones = new JSONArray();
            else availPhones = (JSONArray) data.get("phones");


            // Keep only the company's phones that are among the user's phones, normalized with a leading '+'
            List<String> availPhonesInt = new ArrayList<>();
            for (int i = 0; i < availPhones.length(); i++) {
                String phone;
                // Normalizes each company phone to a leading '+' so it compares equal to the app's
                // phones. For example, "12345" becomes "+12345", and it is kept only if
                // app.getPhones() contains "+12345".
                if (availPhones.getString(i).charAt(0) == '+') {
                    phone = availPhones.getString(i);
                } else {
                    phone = "+" + availPhones.getString(i);
                }
                if (phones.contains(phone)) availPhonesInt.add(phone);
            }
            phonesList = availPhonesInt;
            phoneKey = 0;
            // Adds one toggle row per app phone, in app order, switched on when that phone is in
            // phonesList. phoneKey is bumped after each row, so the keys run phone_0, phone_1 and
            // so on.
            for (int i = 0; i < phones.size(); i++) {
                boolean status = phonesList.contains(phones.get(i));
                addPhone(phones.get(i), status);
                phoneKey++;
            }

            // Seeds the request under the key "phone" with the phones that start switched on.
            postParams.put("phone", new JSONArray(phonesList));


            ItemObj shopBanner = new ItemObj(this.getResources().getString(R.string.ad_cover), "", 35, "banner", true, false, -1);
            if (data.has("banner_path") && !data.isNull("banner_path")) {

                shopBanner.dataStr = data.getString("banner_path");
            }
            items.put("banner", shopBanner);


            ItemObj shopAddress = new ItemObj(this.getResources().getString(R.string.address), "", 23, "address", true, false, -1);
            if (data.has("address") && !data.isNull("address")) {
                shopAddress.dataStr = data.getString("address");
            }
            items.put("address", shopAddress);

            ItemObj shopEmail = new ItemObj(Utilities.toCamelCase(this.getResources().getString(R.string.email)), "", 23, "email", true, false, -1);
            if (data.has("email") && !data.isNull("email")) {
                shopEmail.dataStr = data.getString("email");
            }
            items.put("email", shopEmail);


            ItemObj shopWebsite = new ItemObj(Utilities.toCamelCase(this.getResources().getString(R.string.website)), "", 23, "website", true, false, -1);
            if (data.has("website") && !data.isNull("website")) {
                shopWebsite.dataStr = data.getString("website");
            }
            items.put("website", shopWebsite);


            ItemObj shopInstagram = new ItemObj("Instagram", "", 41, "instagram", true, false, -1);
            if (data.has("instagram") && !data.isNull("instagram")) {
                shopInstagram.dataStr = data.getString("instagram");
            }
            items.put("instagram", shopInstagram);

            ItemObj shopFacebook = new ItemObj("Facebook", "", 41, "facebook", true, false, -1);
            if (data.has("facebook") && !data.isNull("facebook")) {
                shopFacebook.dataStr = data.getString("facebook");
            }
            items.put("facebook", shopFacebook);


            ItemObj shopYoutube = new ItemObj("Youtube", "", 41, "youtube", true, false, -1);
            if (data.has("youtube") && !data.isNull("youtube")) {
                shopYoutube.dataStr = data.getString("youtube");
            }
            items.put("youtube", shopYoutube);


            // Save button row. Its type 8 sends a click to submitAd.
            ItemObj postSubmit = new ItemObj("", this.getResources().getString(R.string.save), 8, "savead", true, false, -1);
            items.put("savead", postSubmit);


            // The adapter gets the same map, so changes made to ItemObj fields here appear once
            // the row is notified.
            postAdAdapter = new PostAdAdapter(this, items);

            RecyclerView.LayoutManager mLayoutManager = new LinearLayoutManager(this);
            mRecyclerView = findViewById(R.id.recycle_view);
            mRecyclerView.setNestedScrollingEnabled(false);
            mRecyclerView.setHasFixedSize(true);
            mRecyclerView.setItemViewCacheSize(20);
            mRecyclerView.setDrawingCacheEnabled(true);
            mRecyclerView.setDrawingCacheQuality(View.DRAWING_CACHE_QUALITY_HIGH);
            mRecyclerView.setLayoutManager(mLayoutManager);
            postAdAdapter.setOnClick(this);
            mRecyclerView.setAdapter(postAdAdapter);

        } catch (JSONException ex) {

            // A JSON error only gets a debug log. The screen stays with whatever rows were built
            // before the failure.
            Log.d("MyActivity", "EditCompanyActivity onCreate() JSONException ex = " + ex);
        }
    }

    /**
     * Follows the subkey chain recursively and clears each dependent row's selection, text,
     * options and postParams entry. For example, if A.subkey is B and B.subkey is C, resetting A
     * clears both B and C. The walk stops at an empty subkey or at a key not present in items.
     */
    private void resetDependencyItems(ItemObj itemObj) {
        if (itemObj.subkey != null && !itemObj.subkey.isEmpty()) {
            if (items.containsKey(itemObj.subkey)) {
                ItemObj p1 = items.get(itemObj.subkey);
                p1.selectedIndex = -1;
                p1.title = "";
                p1.dataStr = null;
                p1.adapterPosition = null;
                p1.valStatus = "normal";
                p1.obj = null;
                p1.selectedData = null;
                postParams.remove(p1.key);
                resetDependencyItems(p1);
            }
        }
    }


    @Override
    public void onItemClick(int position, ItemObj item) {

        // Position -1 means the row was cleared. The row and its dependents are reset and its key
        // is removed from the request. Only that row is refreshed when its index in the map is
        // found; otherwise the whole list is.
        if (position == -1) {
            item.selectedIndex = -1;
            item.title = "";
            item.adapterPosition = null;
            item.valStatus = "normal";
            item.obj = null;
            item.selectedData = null;
            // Type 2 rows keep dataStr because it holds their option list, which the bottom sheet
            // reads on the next click.
            if (item.type != 2) item.dataStr = null;
            resetDependencyItems(item);

            postParams.remove(item.key);
            int p = Utilities.getPositionFromHashMapByKey(items, item.key);
            if (p > -1) postAdAdapter.notifyItemChanged(p);
            else postAdAdapter.notifyDataSetChanged();


        } else {
            try {
                // Text rows copy the typed value. A non-empty value sets selectedIndex to 0 so
                // validation passes, and an empty one leaves -1, which fails a required field. The
                // value, even an empty string, is always written to postParams, and submitAd later
                // removes empty values only for hidden rows.
                if (item.type == 1 || item.type == 41 || item.type == 23) {
                    ItemObj itemObj = items.get(item.key);

                    itemObj.dataStr = item.dataStr;
                    itemObj.selectedIndex = -1;

                    if (itemObj.dataStr != null && !itemObj.dataStr.isEmpty()) {
                        itemObj.valStatus = "normal";
                        itemObj.selectedIndex = 0;
                    }

                    postParams.put(item.key, item.dataStr);

                } else if (item.type == 3 || item.type == 39) {


                    // Same handling as the text rows, for types 3 and 39.
                    ItemObj itemObj = items.get(item.key);

                    itemObj.dataStr = item.dataStr;
                    itemObj.selectedIndex = -1;

                    if (itemObj.dataStr != null && !itemObj.dataStr.isEmpty()) {
                        itemObj.valStatus = "normal";
                        itemObj.selectedIndex = 0;
                    }

                    postParams.put(item.key, item.dataStr);

                } else if (item.type == 2) {

                    // Options come from the row's own dataStr, or from the app's map data for this
                    // key when the row has none. The row's position is stored so that
                    // bottomSheetItemClicked can refresh it.
                    JSONArray dataArr;
                    if (item.dataStr == null) {

                        dataArr = new JSONArray(app.getMapData(item.key).values());
                    } else dataArr = new JSONArray(item.dataStr);

                    item.adapterPosition = position;
                    bottomSheetCustomFragment = new BottomSheetCustomFragment(item, dataArr, this);
                    bottomSheetCustomFragment.setCallback(this);
                    bottomSheetCustomFragment.show(getSupportFragmentManager(), bottomSheetCustomFragment.getTag());


                } else if (item.type == 7) {
                    // Toggle rows carry JSON such as {"status":true,"value":"+12345"}. The map
                    // row's dataStr is rewritten to hold only the status.
                    JSONObject response = new JSONObject(item.dataStr);
                    boolean status = response.getBoolean("status");

                    ItemObj itemObj = items.get(item.key);
                    if (itemObj != null) {

                        JSONObject itemPostData = new JSONObject();
                        itemPostData.put("status", status);
                        itemObj.dataStr = itemPostData.toString();
                    }

                    // For phone toggles, phonesList gains or loses the value without duplicates
                    // and the full list is sent under "phones". The row's dataStr then becomes the
                    // plain text "true" or "false". Other toggles send "1" or "0" under their own
                    // key.
                    if (item.key.contains("phone")) {
                        String value = response.getString("value");
                        if (status) {
                            if (!phonesList.contains(value)) phonesList.add(value);
                        } else {
                            phonesList.remove(value);
                        }

                        ItemObj itemObj1 = items.get(item.key);
                        if (itemObj1 != null) itemObj1.dataStr = (status ? "true" : "false");

                        JSONArray jsonArr = new JSONArray(phonesList);
                        postParams.put("phones", jsonArr);
                    } else {
                        postParams.put(item.key, (status ? "1" : "0"));
                    }


                }


                // Separate from the chain above, so types 8, 34 and 35 are handled here. Any
                // JSONException in this method is swallowed without a message.
                if (item.type == 8) {
                    submitAd();
                } else if (item.type == 34) {
                    // The row's obj is its ImageView. It is kept so the picked bitmap can be shown
                    // in it and read back at upload time.
                    userImage_img = (ImageView) item.obj;
                    imgType = item.type;
                    startMediaPicker(imgType);

                } else if (item.type == 35) {
                    bannerImage_img = (ImageView) item.obj;
                    imgType = item.type;
                    startMediaPicker(imgType);

                }

            } catch (JSONException ex) {

            }

        }
    }


    /**
     * Dismisses the sheet first. itemObj is the row passed to the sheet, and itemObj1 is the row
     * stored under the same key, which is the one actually updated.
     */
    @Override
    public void bottomSheetItemClicked(ItemObj itemObj, int position, JSONObject dataObj) {
        bottomSheetCustomFragment.dismiss();

        ItemObj itemObj1 = items.get(itemObj.key);

        try {
            // A row with a subkey fills its dependent row's options from dataObj[jsonkey]. The
            // dependent's selection and request entries, including its own subkey's, are cleared.
            // It is hidden when the option array is empty, and the row at adapterPosition + 1 is
            // refreshed.
            if (itemObj.subkey != null && !itemObj.subkey.isEmpty()) {
                ItemObj p1 = items.get(itemObj.subkey);
                p1.isEnabled = true;
                p1.selectedIndex = -1;
                p1.title = "";
                p1.isHidden = false;
                p1.dataStr = dataObj.getString(itemObj.jsonkey);
                postParams.remove(p1.key);
                postParams.remove(p1.subkey);

                if (new JSONArray(p1.dataStr).length() < 1) {
                    p1.isHidden = true;
                }

                if (itemObj.adapterPosition != null) postAdAdapter.notifyItemChanged(itemObj.adapterPosition + 1);

            }

            // Multi-select rows post an array of ids and show the names joined together. For
            // example, [{"id":4,"name":"A"},{"id":7,"name":"B"}] posts [4,7] and stores "A, B" as
            // name, since list.toString() gives "[A, B]" and the brackets are stripped.
            if (itemObj.inputType == 2 && itemObj.selectedData != null) {
                itemObj1.selectedData = itemObj.selectedData;
                JSONArray selectedOptions = new JSONArray(itemObj1.selectedData);
                ArrayList<String> list = new ArrayList<>();
                JSONArray ids = new JSONArray();

                for (int i = 0; i < selectedOptions.length(); i++) {
                    JSONObject o = selectedOptions.getJSONObject(i);
                    list.add(o.getString("name"));
                    ids.put(o.getInt("id"));
                }

                String val = list.toString().replace("[", "").replace("]", "");
                dataObj.put("name", val);
                postParams.put(itemObj1.key, ids);
            } else {
                // A single choice posts the option's id as a string.
                postParams.put(itemObj1.key, dataObj.getString("id"));
            }


            // The shown title prefers "value", so if dataObj has a "value" the joined multi-select
            // names are not displayed.
            itemObj1.title = dataObj.has("value") ? dataObj.getString("value") : dataObj.getString("name");
            itemObj1.selectedIndex = position;
            itemObj1.obj = itemObj.obj;
            itemObj1.adapterPosition = itemObj.adapterPosition;
            itemObj1.valStatus = "normal";
            if (itemObj.adapterPosition != null) postAdAdapter.notifyItemChanged(itemObj.adapterPosition);

        } catch (JSONException e) {

        }

    }


    /**
     * Builds a type 7 toggle row whose dataStr is JSON holding the status and the phone text,
     * which is the shape onItemClick parses. The key comes from the current phoneKey, so the
     * caller must increment it between calls. A JSON failure adds no row.
     */
    private void addPhone(String title, boolean status) {
        ItemObj p1;

        try {

            JSONObject itemPostData = new JSONObject();
            itemPostData.put("status", status);
            itemPostData.put("value", title);

            String key = "phone_" + phoneKey;
            p1 = new ItemObj(title, "", 7, key, true, false, -1, (phoneKey == 0 ? 1 : 0));
            p1.dataStr = itemPostData.toString();
            items.put(key, p1);


        } catch (JSONException e) {

        }
    }


    /**
     * On API 33 and above it checks STORAGE_PERMISSIONS_33, and below that STORAGE_PERMISSIONS. If
     * any are missing it only requests them with code 123, and onRequestPermissionsResult reopens
     * the picker. Otherwise it opens the picker with request code 13 for exactly one image.
     */
    public void startMediaPicker(int type) {

        if (Build.VERSION.SDK_INT >= 33 && !Utilities.hasPermissions(this, Constants.STORAGE_PERMISSIONS_33)) {
            ActivityCompat.requestPermissions(this, Constants.STORAGE_PERMISSIONS_33, 123);
        } else if (Build.VERSION.SDK_INT < 33 && !Utilities.hasPermissions(this, Constants.STORAGE_PERMISSIONS)) {
            ActivityCompat.requestPermissions(this, Constants.STORAGE_PERMISSIONS, 123);
        } else {
            try {


                Config config = new Config();
                config.setCameraHeight(R.dimen.app_camera_height);
                config.setToolbarTitleRes(R.string.custom_title);
                config.setSelectionMin(1);
                config.setSelectionLimit(1);
                config.setSelectedBottomHeight(R.dimen.bottom_height);
                config.setSelectedCloseImage(R.drawable.close_ic);
                config.setFlashOn(false);
                // The picker reads its configuration from a static setter, so it must be set
                // before the activity starts.
                ImagePickerActivity.setConfig(config);
                Intent intent = new Intent(this, ImagePickerActivity.class);
                intent.putExtra("type", type);
                // onActivityResult reads "type" from the result intent. If the result does not
                // carry it, the default 0 matches neither slot and the image is not shown.
                startActivityForResult(intent, 13);
            } catch (SecurityException ex) {
                Utilities.showDialog(this, getResources().getString(R.string.error_occured_please_try_again));
            }
        }
    }


    @Override
    public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults) {


        if (requestCode == 123) {

            // Looks only at grantResults[0]. On a grant the picker reopens for the remembered
            // imgType.
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                startMediaPicker(imgType);
            } else {
                Utilities.showDialog(this, this.getResources().getString(R.string.error_occured_please_try_again));
            }
        }

    }


    /**
     * Compresses the bitmap to an in-memory JPEG at quality 100 and attaches it as a stream under
     * "file". A null image gives empty params. A compression error is printed and the params are
     * returned without the file.
     */
    private RequestParams getBitmapAsReqParams(Bitmap image) {
        RequestParams params = new RequestParams();
        if (image != null) {
            ByteArrayOutputStream boas = null;
            try {
                boas = new ByteArrayOutputStream();
                image.compress(Bitmap.CompressFormat.JPEG, 100, boas);
                byte[] bitmapdata = boas.toByteArray();
                params.put("file", new ByteArrayInputStream(bitmapdata));
                boas.close();

            } catch (Exception e) {
                e.printStackTrace();
            } finally {
                if (boas != null)
                    try {
                        boas.close();
                    } catch (Exception e) {
                    }
            }
        }

        return params;
    }

    /**
     * Posts the logo to /dealer/{id}/image/logo. Every outcome (success, non-success outcome,
     * array reply, parse error or failure) moves on to uploadBanner, so a failed logo upload never
     * stops the banner upload or the closing of the screen.
     */
    private void uploadLogo(final int ad_id, Bitmap image) {
        Utilities.showToastMsg(activity, this.getResources().getString(R.string.loading_logo));


        final RequestParams params = getBitmapAsReqParams(image);
        ApiRestClient.postPhotos("/dealer/" + ad_id + "/image/logo", params, new JsonHttpResponseHandler() {

            @Override
            public void onSuccess(int statusCode, Header[] headers, JSONObject response) {

                try {
                    if (response != null && response.has("outcome")) {
                        if (response.getString("outcome").equals("success")) {
                            uploadBanner(ad_id);
                        } else {
                            uploadBanner(ad_id);
                        }
                    } else {
                        uploadBanner(ad_id);
                    }
                } catch (JSONException e) {
                    uploadBanner(ad_id);

                }
            }

            @Override
            public void onSuccess(int statusCode, Header[] headers, JSONArray response1) {

                uploadBanner(ad_id);

            }


            @Override
            public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONObject error) {
                uploadBanner(ad_id);
            }


            @Override
            public void onFailure(int statusCode, Header[] headers, String s, Throwable throwable) {
                uploadBanner(ad_id);
            }


        });
    }


    /**
     * Runs only when a banner row was picked, reading the bitmap back from the view's drawable.
     * With no banner it finishes straight away.
     */
    private void uploadBanner(final int ad_id) {
        if (bannerImage_img != null) {
            Bitmap image = ((BitmapDrawable) bannerImage_img.getDrawable()).getBitmap();

            Utilities.showToastMsg(activity, this.getResources().getString(R.string.loading_bannner));

            final RequestParams params = getBitmapAsReqParams(image);
            ApiRestClient.postPhotos("/dealer/" + ad_id + "/image/banner", params, new JsonHttpResponseHandler() {

                @Override
                public void onSuccess(int statusCode, Header[] headers, JSONObject response) {

                    try {
                        if (response != null && response.has("outcome")) {

                            // For an object reply, the screen closes only on outcome "success" or
                            // a parse error. Any other reply leaves the activity open with the
                            // progress dialog hidden.
                            if (response.getString("outcome").equals("success")) {

                                submitComplete();
                            }
                        }
                    } catch (JSONException e) {
                        submitComplete();

                    }
                    progressDialog.hide();

                }

                @Override
                public void onSuccess(int statusCode, Header[] headers, JSONArray response1) {

                    submitComplete();
                    progressDialog.hide();


                }


                @Override
                public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONObject error) {
                    submitComplete();
                    progressDialog.hide();
                }


                @Override
                public void onFailure(int statusCode, Header[] headers, String s, Throwable throwable) {
                    submitComplete();
                    progressDialog.hide();
                }


            });

        } else {
            submitComplete();

        }
    }


    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        if (resultCode == RESULT_OK) {

            // Shows each returned bitmap in the slot given by the result's "type" extra. The
            // actual upload happens later, during save.
            if (requestCode == 13 && resultCode == RESULT_OK) {
                ArrayList<Uri> uris = data.getParcelableArrayListExtra("image_uris");
                ArrayList<Bitmap> images = Utilities.convertUriToBitmap(activity, uris, data);
                if (images != null && images.size() > 0) {


                    for (Bitmap mMessage : images) {
                        doUploadImage(mMessage, data.getIntExtra("type", 0));
                    }

                }
            } else if (data.hasExtra("data")) {
                ItemObj p1 = (ItemObj) data.getSerializableExtra("data");
                p1.key.split("__");
                ItemObj p = null;
                p.title = p1.title;
            }
        }
    }


    /**
     * Only sets the bitmap on the matching ImageView. uploadLogo and uploadBanner later read it
     * back from these same views.
     */
    public void doUploadImage(Bitmap image, int type) {
        if (type == 34) {
            userImage_img.setImageBitmap(image);
        } else if (type == 35) {
            bannerImage_img.setImageBitmap(image);
        }
    }


    /**
     * Order matters: row validation, then at least one enabled phone, then the progress dialog,
     * pruning and the PATCH. Either failed check returns before the dialog is shown.
     */
    private void submitAd() {

        if (!isValideToSubmit()) return;
        if (phonesList.size() < 1) {
            Utilities.showDialog(this, getResources().getString(R.string.one_phone_at_least_needed));
            return;
        }
        progressDialog.show();
        try {
            // Drop empty values of hidden fields
            JSONArray keys = postParams.names();
            // names() is a snapshot, so removing keys while looping is fine. getString turns
            // non-string values into their JSON text, so only empty string values are candidates.
            // Those are dropped only when their row is hidden.
            for (int i = 0; i < keys.length(); i++) {
                String key = keys.getString(i);
                String value = postParams.getString(key);
                ItemObj itemObj = items.get(key);
                if (value.isEmpty()) {
                    if (itemObj != null && itemObj.isHidden) postParams.remove(key);
                }
            }
        } catch (JSONException ex) {
        }


        // Sends postParams as a JSON body with PATCH. The progress dialog stays up until a
        // callback below, or the upload chain, hides it or closes the screen.
        ApiRestClient.patchJsonBody(this, "/dealer", postParams, new JsonHttpResponseHandler() {

            @Override
            public void onStart() {
            }

            @Override
            public void onProgress(long bytesWritten, long totalSize) {


            }

            @Override
            public void onSuccess(int statusCode, Header[] headers, JSONObject response) {


                try {

                    if (response != null && response.has("outcome")) {

                        if (response.getString("outcome").equals("success")) {

                            JSONObject dataObj = response.getJSONObject("data");
                            String succStatus = getResources().getString(R.string.shop_saved_successfully);
                            // A returned token is handed to app.loginUser before the images are
                            // uploaded.
                            if (dataObj.has("token"))
                                app.loginUser(dataObj.getString("token"), getContentResolver());
                            // Logo first, which always continues to the banner; otherwise the
                            // banner alone; otherwise finish right away. The success toast appears
                            // only on that last, image-free path. Uploads use the dealer_id from
                            // the response, not the id in postParams.
                            if (userImage_img != null) {
                                Bitmap image = ((BitmapDrawable) userImage_img.getDrawable()).getBitmap();
                                uploadLogo(dataObj.getInt("dealer_id"), image);
                            } else if (bannerImage_img != null) {
                                uploadBanner(dataObj.getInt("dealer_id"));
                            } else {
                                submitComplete();
                                Utilities.showToastMsg(EditCompanyActivity.this, succStatus);
                            }
                        } else {
                            Utilities.showDialog(EditCompanyActivity.this, getResources().getString(R.string.error_post_ad));
                            progressDialog.hide();
                        }


                    } else {
                        Utilities.showDialog(EditCompanyActivity.this, getResources().getString(R.string.error_post_ad));
                        progressDialog.hide();
                    }
                } catch (JSONException e) {
                    Utilities.showDialog(EditCompanyActivity.this, getResources().getString(R.string.error_post_ad));
                    progressDialog.hide();

                }
            }

            // A top-level array reply is treated as a save error.
            @Override
            public void onSuccess(int statusCode, Header[] headers, JSONArray response) {

                Utilities.showDialog(EditCompanyActivity.this, getResources().getString(R.string.error_post_ad));
                progressDialog.hide();

            }


            @Override
            public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONObject error) {
                try {
                    // An "error" outcome shows the server's user_message, or a fixed fallback text
                    // when data lacks it. Other outcomes show nothing, but the dialog is still
                    // hidden. A missing "data" object throws and shows the generic error instead.
                    if (error != null && error.has("outcome")) {

                        if (error.getString("outcome").equals("error")) {
                            JSONObject resData = error.getJSONObject("data");
                            String user_message = "Ошибка регистрации";
                            if (resData != null && resData.has("user_message"))
                                user_message = resData.getString("user_message");
                            Utilities.showDialog(EditCompanyActivity.this, user_message);
                        }

                    }

                } catch (JSONException e) {

                    Utilities.showDialog(EditCompanyActivity.this, getResources().getString(R.string.error_post_ad));


                }

                progressDialog.hide();
            }


            @Override
            public void onFailure(int statusCode, Header[] headers, String s, Throwable throwable) {
                Utilities.showDialog(EditCompanyActivity.this, getResources().getString(R.string.error_post_ad));
                progressDialog.hide();

            }


        });

    }


    /**
     * Ends the screen. All the save and upload paths that succeed come here.
     */
    private void submitComplete() {
        finish();
    }


    /**
     * Stops at the first row that is required, visible and unselected. That row is marked "error"
     * and refreshed, a toast shows its hint, and the list scrolls to it. pos counts map entries in
     * iteration order. An empty map never validates.
     */
    private boolean isValideToSubmit() {

        if (this.items.size() < 1) return false;
        int pos = 0;

        for (Map.Entry<String, ItemObj> item : this.items.entrySet()) {
            ItemObj itemObj = item.getValue();
            if (itemObj.isRequired && !itemObj.isHidden && itemObj.selectedIndex < 0) {
                itemObj.valStatus = "error";
                postAdAdapter.notifyItemChanged(pos);
                String err = this.getResources().getString(R.string.field_not_filled) + "\n\"" + itemObj.hint + "\"";
                Utilities.showToastMsg(this, err);
                mRecyclerView.scrollToPosition(pos);
                return false;
            }

            pos++;
        }
        return true;
    }


    @Override
    protected void onResume() {
        super.onResume();
        // Reports this screen to Firebase Analytics under the post_ad string.
        mFirebaseAnalytics.setCurrentScreen(this, this.getResources().getString(R.string.post_ad), null);
    }

    @Override
    protected void onDestroy() {
        // Dismisses the progress dialog so its window does not outlive the activity, for example
        // when finish() runs from an upload callback.
        if (progressDialog != null) progressDialog.dismiss();
        super.onDestroy();
    }

    /**
     * Required by the listener registered in onCreate. The profile image is not used here.
     */
    @Override
    public void onSelfProfileImageLoaded(Bitmap bitmap) {
    }

}
