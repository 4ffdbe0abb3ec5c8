/*
 * Shows and edits the signed-in user's account settings: the avatar, a list of phones, one e-mail,
 * the display name, the language, three notification switches, a password change and logout.
 * onCreate builds the phone rows from app.getPhones() and reads the rest from a JSON user record
 * passed in the "userdata" intent extra. Changes go to the server through ApiRestClient. Name and
 * switch changes share updateNotificationSettings, which PATCHes /self/info and logs in again with
 * the token it gets back. Phone and e-mail rows reach onItemClick, which opens either an add
 * screen (its result comes back in onActivityResult) or a delete confirmation. Picking a new
 * avatar asks for storage permissions first, then opens the picker, and uploads the result through
 * doUploadImage; the two row lists and the isNoUserImage flag are the state these paths share.
 */
package com.selbevia.bazarkg.userprofile;

import android.app.AlertDialog;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.os.Bundle;
import android.text.Html;
import android.util.Log;
import android.view.KeyEvent;
import android.view.inputmethod.EditorInfo;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.Switch;
import android.widget.TextView;

import androidx.core.app.ActivityCompat;
import androidx.core.view.LayoutInflaterCompat;
import androidx.recyclerview.widget.DefaultItemAnimator;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.selbevia.bazarkg.R;
import com.selbevia.bazarkg.base.BaseActivity;
import com.selbevia.bazarkg.common.Constants;
import com.selbevia.bazarkg.common.SharedData;
import com.selbevia.bazarkg.common.Utilities;
import com.selbevia.bazarkg.helpers.bottomsheet.BottomSheetCustomFragment;
import com.selbevia.bazarkg.models.ItemObj;
import com.selbevia.bazarkg.models.UserPhoneItem;
import com.selbevia.bazarkg.network.ApiRestClient;
import com.google.android.material.textfield.TextInputEditText;
import com.google.android.material.textfield.TextInputLayout;
import com.gun0912.tedpicker.Config;
import com.gun0912.tedpicker.ImagePickerActivity;
import com.koushikdutta.ion.Ion;
import com.loopj.android.http.JsonHttpResponseHandler;
import com.loopj.android.http.RequestParams;
import com.mikepenz.google_material_typeface_library.GoogleMaterial;
import com.mikepenz.iconics.IconicsDrawable;
import com.mikepenz.iconics.context.IconicsLayoutInflater;

import cz.msebera.android.httpclient.Header;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Acts as the click listener for both row adapters and as the callback for the language bottom
 * sheet, so row taps and language picks all come back into this activity.
 */
public class UserSettingsActivity extends BaseActivity implements UserPhoneEmailAdapter.OnItemClicked, BottomSheetCustomFragment.CallbackClass{

    /**
     * Read by uploadImage to choose between opening the picker directly and first offering to
     * delete; set from the "image.medium" field in onCreate and set to true by deleteImage.
     */
    private boolean isNoUserImage;
    private ImageView user_image;
    /**
     * Phone rows (type 42) followed by one add row (type 44) kept last; onActivityResult inserts
     * new phones at size() - 1 so the add row stays at the end, and deletePhone removes by adapter
     * position.
     */
    private List<UserPhoneItem> userPhoneArray;
    /**
     * Holds one row at a time: the current e-mail (type 43) or the add row (type 45); both
     * deleteEmail and onActivityResult replace that row rather than append.
     */
    private List<UserPhoneItem> userEmailArray;
    private TextInputEditText username_txt;
    private UserPhoneEmailAdapter userEmailAdapter;
    /**
     * Adapter for the phone list only; userEmailAdapter serves the e-mail list.
     */
    private UserPhoneEmailAdapter userPhoneEmailAdapter;
    /**
     * Created once in onCreate with the language array and dismissed in bottomSheetItemClicked
     * before the choice is applied.
     */
    private BottomSheetCustomFragment bottomSheetCustomFragment;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Set before super.onCreate because a LayoutInflater factory has to be installed before
        // anything is inflated; this lets the layouts use Iconics icon attributes.
        LayoutInflaterCompat.setFactory(getLayoutInflater(), new IconicsLayoutInflater(getDelegate()));
        super.onCreate(savedInstanceState);

        setContentViewWithBackButton(R.layout.content_user_settings);

        setTitle(getResources().getString(R.string.settings));

        FrameLayout uploadImageLayout = findViewById(R.id.upload_image);
        uploadImageLayout.setOnClickListener(view -> uploadImage());

        isNoUserImage = false;
        user_image = findViewById(R.id.user_image);

        userPhoneArray = new ArrayList<UserPhoneItem>();

        // Item types: 42 phone, 43 e-mail, 44 add phone, 45 add e-mail
        List<String> list = app.getPhones();
        // Each saved phone becomes a type-42 row, in the order getPhones returns them.
        for (int i = 0; i < list.size(); i++) {
            UserPhoneItem upi = new UserPhoneItem(list.get(i), 42);
            userPhoneArray.add(upi);
        }
        // The add row has empty data; onItemClick never passes it to deletePhone because it checks
        // the type first.
        UserPhoneItem upi = new UserPhoneItem("", 44);
        userPhoneArray.add(upi);

        userPhoneEmailAdapter = new UserPhoneEmailAdapter(UserSettingsActivity.this, userPhoneArray);
        LinearLayoutManager linearLayoutManager = new LinearLayoutManager(UserSettingsActivity.this,
                LinearLayoutManager.VERTICAL, false);
        RecyclerView recyclerView1 = findViewById(R.id.phonesRecycleView);
        recyclerView1.setLayoutManager(linearLayoutManager);
        recyclerView1.setItemAnimator(new DefaultItemAnimator());
        // Each RecyclerView needs its own LayoutManager instance, so the e-mail list below gets a
        // separate one.
        recyclerView1.setAdapter(userPhoneEmailAdapter);

        // Taps from both lists reach onItemClick, which acts on the row's type rather than on
        // which list it came from.
        userPhoneEmailAdapter.setOnClick(this);

        // Stays null when there is no "userdata" extra; every later read checks obj != null, so
        // the screen then shows the add e-mail row, an empty name and the switches' layout
        // defaults.
        JSONObject obj = null;
        try {
            Intent intent = getIntent();

            if (intent.hasExtra("userdata")) {
                // A malformed string or a record without an "image" object throws JSONException
                // here, which jumps to the outer catch and skips the rest of this block: the
                // e-mail list, name field, language sheet and switches.
                obj = new JSONObject(intent.getStringExtra("userdata"));
                // isNull is true both for a missing "medium" key and for a JSON null, so either
                // case counts as having no avatar.
                if (obj.getJSONObject("image").isNull("medium")) {
                    isNoUserImage = true;
                } else {
                    isNoUserImage = false;
                    setImage(obj.getJSONObject("image").getString("medium"));
                }
            }

            userEmailArray = new ArrayList<UserPhoneItem>();
            // A JSON null is stored as JSONObject.NULL, and JSONObject.NULL.equals(null) is true,
            // so this rejects an explicit null e-mail as well as a missing key.
            if(obj != null && obj.has("email") && !obj.get("email").equals(null)) {
                UserPhoneItem upiMail = new UserPhoneItem(obj.getString("email"), 43);
                userEmailArray.add(upiMail);
            } else {
                UserPhoneItem upiMail = new UserPhoneItem("", 45);
                userEmailArray.add(upiMail);
            }

            userEmailAdapter = new UserPhoneEmailAdapter(UserSettingsActivity.this, userEmailArray);
            LinearLayoutManager linearLayoutManager1 = new LinearLayoutManager(UserSettingsActivity.this,
                    LinearLayoutManager.VERTICAL, false);
            RecyclerView recyclerView2 = findViewById(R.id.emailsRecycleView);
            recyclerView2.setLayoutManager(linearLayoutManager1);
            recyclerView2.setItemAnimator(new DefaultItemAnimator());
            recyclerView2.setAdapter(userEmailAdapter);

            userEmailAdapter.setOnClick(this);

            username_txt = findViewById(R.id.username_txt);
            TextInputLayout usernameHintTxt = findViewById(R.id.username_hint_txt);
            Drawable menuIcon = new IconicsDrawable(UserSettingsActivity.this).icon(GoogleMaterial.Icon.gmd_done)
                    .color(Color.GRAY).sizeDp(18);
            // A gray 18dp "done" icon serves as the field's custom end icon; tapping it saves the
            // name.
            usernameHintTxt.setEndIconMode(TextInputLayout.END_ICON_CUSTOM);
            usernameHintTxt.setEndIconDrawable(menuIcon);

            if(obj != null && obj.has("name") && !obj.get("name").equals(null)) {
                username_txt.setText(obj.getString("name"));
            }

            usernameHintTxt.setEndIconOnClickListener(view -> {
                // Reads the field at tap time, so it saves whatever text is present, including an
                // empty string.
                saveUsername(username_txt.getText().toString());
            });

            username_txt.setOnEditorActionListener(new TextView.OnEditorActionListener() {
                @Override
                public boolean onEditorAction(TextView textView, int actionId, KeyEvent event) {
                    // Accepts the Search or Done IME actions, or a hardware Enter key-down; the
                    // inner check skips Shift+Enter, and a null event (soft keyboard action)
                    // always saves.
                    if ((actionId == EditorInfo.IME_ACTION_SEARCH)
                            || (actionId == EditorInfo.IME_ACTION_DONE)
                            || ((event != null)
                            && (event.getAction() == KeyEvent.ACTION_DOWN)
                            && (event.getKeyCode() == KeyEvent.KEYCODE_ENTER))) {
                        if ((event == null) || !event.isShiftPressed()) {
                            saveUsername(textView.getText().toString());
                        }
                    }
                    // Returning false leaves the event unconsumed, so the editor's default
                    // handling still runs after the save is sent.
                    return false;
                }
            });

            // Language bottom sheet
            ImageButton editLangBtn = findViewById(R.id.editLang_btn);
            LinkedHashMap<String, JSONObject> language = app.getMapData("languages");
            // The values of a LinkedHashMap keep insertion order, so the array order, and the
            // index found from it, match the order the languages were stored in.
            JSONArray languageArray = new JSONArray(language.values());
            // Position of SharedData.language within the array, handed to ItemObj together with
            // the key "locale" that bottomSheetItemClicked checks for.
            int index = Utilities.getPositionIndex(languageArray, SharedData.language);
            ItemObj langObject = new ItemObj(getResources().getString(R.string.choose_language),
                    "", 0, "locale", false,
                    false, index);
            // The label shown next to the button comes from the "locale" preference, while the
            // preselected index above comes from SharedData.language.
            JSONObject item = Utilities.findObjByIdFromJSON(languageArray, app.getStringFromPref("locale"));

            TextView langTxt = findViewById(R.id.lang_txt);
            langTxt.setText(item.getString("name"));

            bottomSheetCustomFragment = new BottomSheetCustomFragment(langObject,
                    languageArray, this);
            // Routes the user's pick to bottomSheetItemClicked.
            bottomSheetCustomFragment.setCallback(this);
            editLangBtn.setOnClickListener(button -> bottomSheetCustomFragment.show(getSupportFragmentManager(),
                    bottomSheetCustomFragment.getTag()));

            // Notification settings
            Switch notSms = findViewById(R.id.notification_message_sw);
            // The stored value is turned on for anything above 0. The checked state is set before
            // the listener is attached, so this initial setChecked does not send a request.
            if (obj != null && obj.has("notification_message") && !obj.isNull("notification_message")) {
                notSms.setChecked(obj.getInt("notification_message") > 0);
            }
            // Each toggle sends a one-key body such as {"notification_message": 1}; the empty
            // message means success shows no toast.
            notSms.setOnCheckedChangeListener((buttonView, isChecked) -> {
                try {
                    JSONObject js = new JSONObject();
                    js.put("notification_message", isChecked ? 1 : 0);
                    updateNotificationSettings(js, "");
                } catch (JSONException e) {
                    Log.d("MyActivity", "JSONException e = " + e);
                }
            });

            Switch notPush = findViewById(R.id.push_sw);
            // Same pattern as the switch above, for the "notification_comment" field.
            if (obj != null && obj.has("notification_comment") && !obj.isNull("notification_comment")) {
                notPush.setChecked(obj.getInt("notification_comment") > 0);
            }
            notPush.setOnCheckedChangeListener((buttonView, isChecked) -> {
                try {
                    JSONObject js = new JSONObject();
                    js.put("notification_comment", isChecked ? 1 : 0);
                    updateNotificationSettings(js, "");
                } catch (JSONException e) {
                    Log.d("MyActivity", "JSONException e = " + e);
                }
            });

            Switch notAdStatus = findViewById(R.id.adstatus_sw);
            // Same pattern again, for the "notification_status" field.
            if (obj != null && obj.has("notification_status") && !obj.isNull("notification_status")) {
                notAdStatus.setChecked(obj.getInt("notification_status") > 0);
            }
            notAdStatus.setOnCheckedChangeListener((buttonView, isChecked) -> {
                try {
                    JSONObject js = new JSONObject();
                    js.put("notification_status", isChecked ? 1 : 0);
                    updateNotificationSettings(js, "");
                } catch (JSONException e) {
                }
            });

        } catch (JSONException e) {
        }

        Button changePasswordBtn = findViewById(R.id.change_pass_btn);
        changePasswordBtn.setOnClickListener(view -> {
            // Opens the password screen with no result expected back.
            Intent intent = new Intent(UserSettingsActivity.this,
                    UserChangePasswordActivity.class);
            startActivity(intent);
        });

        Button logoutBtn = findViewById(R.id.logout_btn);
        logoutBtn.setOnClickListener(view -> {
            // app.logout runs before updateLoginMenuItem so the menu is refreshed against the new
            // session state, then the screen closes.
            app.logout();
            updateLoginMenuItem();
            finish();
        });

        // Keeps the keyboard hidden when the screen opens.
        Utilities.hideKeyboard(UserSettingsActivity.this);
    }

    /**
     * Wraps the name as {"name": name} and reuses the /self/info PATCH in
     * updateNotificationSettings, passing a confirmation text so success shows a toast. Focus is
     * cleared right away, not after the response.
     */
    private void saveUsername(String name) {
        JSONObject obj = new JSONObject();
        try {
            obj.put("name", name);
            updateNotificationSettings(obj,getResources().getString(R.string.your_name_changed));
        } catch (JSONException e) { }
        username_txt.clearFocus();
    }

    /**
     * With no avatar the picker opens at once; otherwise a dialog offers delete as the positive
     * button and a new upload as the negative one.
     */
    private void uploadImage() {
        if (isNoUserImage) {
            startMediaPicker();
        } else {
            final AlertDialog.Builder builder = new AlertDialog.Builder(UserSettingsActivity.this);
            builder.setMessage(getResources().getString(R.string.avatar))
                    .setCancelable(true)
                    .setPositiveButton(getResources().getString(R.string.delete),
                            (dialog, id) -> deleteImage())
                    .setNegativeButton(getResources().getString(R.string.upload_image),
                            (dialog, id) -> startMediaPicker());
            final AlertDialog alert = builder.create();
            alert.show();
        }
    }

    private void deleteImage() {
        // Sends DELETE /self/image. Only a JSON-object success response is acted on; array
        // responses and failures do nothing.
        ApiRestClient.delete("/self/image", null,
                new JsonHttpResponseHandler() {

                    @Override
                    public void onSuccess(int i, Header[] headers, JSONObject jsonObject) {
                        // The outcome field is not read here: any JSON-object success resets the
                        // flag, shows the placeholder matching night mode and clears the locally
                        // saved image.
                        isNoUserImage = true;
                        int image = Utilities.isNightMode(UserSettingsActivity.this)
                                ? R.drawable.account_avatar_dark
                                : R.drawable.account_avatar;
                        user_image.setImageResource(image);
                        app.deleteProfileImage();
                    }

                    @Override
                    public void onSuccess(int statusCode, Header[] headers, JSONArray response) {}

                    @Override
                    public void onFailure(int i, Header[] headers, String s, Throwable throwable) {}

                    @Override
                    public void onFailure(int i, Header[] headers, Throwable throwable, JSONObject errorResponse) {}
                });
    }

    /**
     * Two passes. If the permission set for the running API level (STORAGE_PERMISSIONS_33 from API
     * 33, STORAGE_PERMISSIONS below) is not fully granted, it requests it with code 123 and
     * returns; onRequestPermissionsResult calls this method again once permission is granted, and
     * this time the picker opens.
     */
    public void startMediaPicker() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU && !Utilities.hasPermissions(this,
                Constants.STORAGE_PERMISSIONS_33)) {
            ActivityCompat.requestPermissions(this, Constants.STORAGE_PERMISSIONS_33, 123);
        } else if (Build.VERSION.SDK_INT < Build.VERSION_CODES.TIRAMISU && !Utilities.hasPermissions(this, Constants.STORAGE_PERMISSIONS)) {
            ActivityCompat.requestPermissions(this, Constants.STORAGE_PERMISSIONS, 123);
        } else {
            try {
                Config config = new Config();
                config.setCameraHeight(R.dimen.app_camera_height);
                config.setToolbarTitleRes(R.string.custom_title);
                config.setSelectionMin(1);
                // Min and limit of 1 restrict the picker to exactly one image.
                config.setSelectionLimit(1);
                config.setSelectedBottomHeight(R.dimen.bottom_height);
                config.setSelectedCloseImage(R.drawable.close_ic);
                config.setFlashOn(false);
                // The config is set on the picker class before the Intent is built, because the
                // picker takes it from there rather than from the Intent.
                ImagePickerActivity.setConfig(config);
                Intent intent = new Intent(UserSettingsActivity.this, ImagePickerActivity.class);
                // Request code 13 is matched in onActivityResult, which uploads the picked image.
                startActivityForResult(intent, 13);
            } catch (SecurityException e) {
                Utilities.showDialog(UserSettingsActivity.this, getResources().getString(R.string.error_occured_please_try_again));
            }
        }
    }

    /**
     * Only answers request code 123 from startMediaPicker. Only the first grant result is checked,
     * but startMediaPicker then checks the whole set again, so a partly granted set leads to
     * another request rather than to the picker.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults){
        if(requestCode == 123) {
            if(grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                startMediaPicker();
            } else {
                Utilities.showDialog(UserSettingsActivity.this, getResources().getString(R.string.error_occured_please_try_again));
            }
        }
    }

    /**
     * Compresses the bitmap to JPEG in memory and sends it as the "file" part to POST /self/image.
     * A null bitmap skips the file part and the request is still sent. The avatar and saved copy
     * change only when the reply has outcome "success"; every other reply shows the same
     * network-issue toast.
     */
    public void doUploadImage(final Bitmap bitmapOrg) {
        RequestParams rp = new RequestParams();

        if (bitmapOrg != null) {
            // Convert it to byte
            ByteArrayOutputStream baos = null;
            try {
                baos = new ByteArrayOutputStream();
                // Quality 100 is the highest JPEG quality setting. The bytes are copied into a
                // ByteArrayInputStream, so the stream given to RequestParams does not depend on
                // baos.
                bitmapOrg.compress(Bitmap.CompressFormat.JPEG, 100, baos);
                byte[] byte_arr = baos.toByteArray();
                rp.put("file", new ByteArrayInputStream(byte_arr));
                baos.close();

            } catch (Exception e) {
                e.printStackTrace();

            } finally {
                try {
                    if (baos != null) {
                        baos.close();
                    }
                } catch (Exception e) {}
            }
        }

        ApiRestClient.postPhotos("/self/image", rp, new JsonHttpResponseHandler() {

            @Override
            public void onSuccess(int i, Header[] headers, JSONObject jsonObject) {
                try {
                    if (jsonObject != null && jsonObject.has("outcome") &&
                            jsonObject.getString("outcome").equals("success")) {
                        // Shows the bitmap captured as the final parameter, so the avatar updates
                        // without downloading it again, and saves the same bitmap through
                        // app.saveProfileImage.
                        user_image.setImageBitmap(bitmapOrg);
                        user_image.setScaleType(ImageView.ScaleType.FIT_CENTER);
                        app.saveProfileImage(bitmapOrg);
                    } else {
                        Utilities.showToastMsg(UserSettingsActivity.this,
                                UserSettingsActivity.this.getResources().getString(R.string.photos_cannot_be_uploaded_because_network_issues));
                    }

                } catch (JSONException e) {
                    Utilities.showToastMsg(UserSettingsActivity.this,
                            UserSettingsActivity.this.getResources().getString(R.string.photos_cannot_be_uploaded_because_network_issues));
                }
            }

            @Override
            public void onSuccess(int statusCode, Header[] headers, JSONArray response) { }

            @Override
            public void onFailure(int i, Header[] headers, String s, Throwable throwable) {
                Utilities.showToastMsg(UserSettingsActivity.this,
                        UserSettingsActivity.this.getResources().getString(R.string.photos_cannot_be_uploaded_because_network_issues));
            }

            @Override
            public void onFailure(int i, Header[] headers, Throwable throwable, JSONObject errorResponse) {
                Utilities.showToastMsg(UserSettingsActivity.this,
                        UserSettingsActivity.this.getResources().getString(R.string.photos_cannot_be_uploaded_because_network_issues));
            }
        });
    }

    /**
     * Ion loads the URL into user_image in the background; the theme-matched default avatar is
     * used both while loading and if the load fails.
     */
    private void setImage(String url) {
        int image = Utilities.isNightMode(this)
                ? R.drawable.account_avatar_dark
                : R.drawable.account_avatar;
        Ion.with(user_image)
                .placeholder(image).error(image)
                .load(url);
    }

    /**
     * Only the "locale" key is handled. The new id is written to the preference and to
     * SharedData.language before Utilities.restartApp runs, and the two
     * "searchFormItems9"/"searchFormFilter9" preferences are removed first. A JSONException from a
     * pick with no "id" is swallowed, so nothing changes.
     */
    @Override
    public void bottomSheetItemClicked(ItemObj filterObj, int from_page, JSONObject item) {
        bottomSheetCustomFragment.dismiss();
        if (filterObj.key.equals("locale")) {
            try {
                app.saveStringToPref("locale", item.getString("id"));
                app.removeStringFromPref("searchFormItems9");
                app.removeStringFromPref("searchFormFilter9");
                SharedData.language = item.getString("id");
                Utilities.restartApp(UserSettingsActivity.this);
                finish();
            } catch (JSONException e) { }
        }
    }

    /**
     * An empty phone shows the check_entered_values dialog and sends nothing. Otherwise it sends
     * DELETE /sso/phone/<phone> with the number appended to the path. On outcome "success" it
     * removes the phone from app storage, removes the row at position, refreshes the list and logs
     * in again with the returned user_token.
     */
    public void deletePhone(int position, String phone) {
        if(!phone.isEmpty()) {
            progressDialog.show();
            ApiRestClient.deleteSSO("/sso/phone/" + phone, null,
                    new JsonHttpResponseHandler() {

                        @Override
                        public void onSuccess(int statusCode, Header[] headers, JSONObject json) {
                            try {
                                if(json != null && json.has("outcome") && json.getString("outcome").equals("success")) {
                                    JSONObject obj = json.getJSONObject("data");
                                    // Removes the phone as returned in the response's data, not
                                    // the local argument.
                                    app.removePhone(obj.getString("phone"));
                                    // Uses the position captured when the row was tapped; for
                                    // example, tapping the second of phones [A, B, add] removes
                                    // index 1 and leaves [A, add].
                                    userPhoneArray.remove(position);
                                    userPhoneEmailAdapter.notifyDataSetChanged();
                                    app.loginUser(obj.getString("user_token"), getContentResolver());
                                } else {
                                    Utilities.showDialog(rootActivity, getResources().getString(R.string.no_connection));
                                }
                            } catch (JSONException e) {
                                Utilities.showDialog(rootActivity, getResources().getString(R.string.error_message));
                            }
                            // The progress dialog shown before the request is hidden at the end of
                            // every callback, including each error branch.
                            progressDialog.hide();
                        }

                        @Override
                        public void onSuccess(int statusCode, Header[] headers, JSONArray response) {
                            progressDialog.hide();
                        }

                        @Override
                        public void onFailure(int statusCode, Header[] headers, Throwable e, JSONObject errorResponse) {
                            try {
                                if(errorResponse != null && errorResponse.getString("outcome").equals("error")) {
                                    JSONObject obj = errorResponse.getJSONObject("data");
                                    String message = (obj != null && obj.has("user_message")) ? obj.getString("user_message") : getResources().getString(R.string.error_message);
                                    Utilities.showDialog(rootActivity, message);
                                } else {
                                    Utilities.showDialog(rootActivity, getResources().getString(R.string.no_connection));
                                }
                            } catch (JSONException e1) {
                                Utilities.showDialog(rootActivity, getResources().getString(R.string.error_message));
                            }
                            progressDialog.hide();
                        }

                        @Override
                        public void onFailure(int statusCode, Header[] headers, String responseString, Throwable throwable) {
                            Utilities.showDialog(rootActivity, getResources().getString(R.string.error_message));
                            progressDialog.hide();
                        }
                    });
        } else {
            Utilities.showDialog(rootActivity, getResources().getString(R.string.check_entered_values));
        }
    }

    /**
     * Same flow as deletePhone with the address appended to the path. On success the single e-mail
     * row is replaced by the add row, so the section keeps offering either delete or add.
     */
    public void deleteEmail(int position, String mail) {
        if(!mail.isEmpty()) {
            progressDialog.show();
            ApiRestClient.deleteSSO("/sso/phone/" + mail, null,
                    new JsonHttpResponseHandler() {

                        @Override
                        public void onSuccess(int statusCode, Header[] headers, JSONObject json) {
                            try {
                                if(json != null && json.has("outcome") && json.getString("outcome").equals("success")) {
                                    JSONObject obj = json.getJSONObject("data");

                                    // Removing and then adding keeps userEmailArray at one row;
                                    // position is 0 because that list holds one row at a time.
                                    userEmailArray.remove(position);
                                    UserPhoneItem upi = new UserPhoneItem("", 45);
                                    userEmailArray.add(upi);
                                    userEmailAdapter.notifyDataSetChanged();

                                    // data.user_token is the only field of the response data used
                                    // here.
                                    app.loginUser(obj.getString("user_token"), getContentResolver());
                                } else {
                                    Utilities.showDialog(rootActivity, getResources().getString(R.string.no_connection));
                                }
                            } catch (JSONException e) {
                                Utilities.showDialog(rootActivity, getResources().getString(R.string.error_message));
                            }
                            progressDialog.hide();
                        }

                        @Override
                        public void onSuccess(int statusCode, Header[] headers, JSONArray response) {
                            progressDialog.hide();
                        }

                        @Override
                        public void onFailure(int statusCode, Header[] headers, Throwable e, JSONObject errorResponse) {
                            try {
                                if(errorResponse != null && errorResponse.getString("outcome").equals("error")) {
                                    JSONObject obj = errorResponse.getJSONObject("data");
                                    String message = (obj != null && obj.has("user_message")) ? obj.getString("user_message") : getResources().getString(R.string.error_message);
                                    Utilities.showDialog(rootActivity, message);
                                } else {
                                    Utilities.showDialog(rootActivity, getResources().getString(R.string.no_connection));
                                }
                            } catch (JSONException e1) {
                                Utilities.showDialog(rootActivity, getResources().getString(R.string.error_message));
                            }
                            progressDialog.hide();
                        }

                        @Override
                        public void onFailure(int statusCode, Header[] headers, String responseString, Throwable throwable) {
                            Utilities.showDialog(rootActivity, getResources().getString(R.string.error_message));
                            progressDialog.hide();
                        }
                    });
        } else {
            Utilities.showDialog(rootActivity, getResources().getString(R.string.check_entered_values));
        }
    }


    /**
     * Types 44 and 45 open UserAddPhoneEmailActivity with "phone" or "email" in the "type" extra
     * and request code 1. Types 42 and 43 ask for confirmation first, and only "yes" calls
     * deletePhone or deleteEmail with the tapped position and value.
     */
    @Override
    public void onItemClick(int position, UserPhoneItem upi) {
        if (upi.type == 44) {
            Intent intent = new Intent(UserSettingsActivity.this, UserAddPhoneEmailActivity.class);
            intent.putExtra("type", "phone");
            startActivityForResult(intent, 1);
        } else if (upi.type == 45) {
            Intent intent = new Intent(UserSettingsActivity.this, UserAddPhoneEmailActivity.class);
            intent.putExtra("type", "email");
            startActivityForResult(intent, 1);
        } else if (upi.type == 42) {
            final AlertDialog.Builder builder = new AlertDialog.Builder(UserSettingsActivity.this);
            // The string resource is formatted with the value and passed through Html.fromHtml, so
            // markup in the resource can style the number in the dialog.
            builder.setMessage(Html.fromHtml(getResources().getString(R.string.confirm_phone_delete, upi.data)))
                    .setCancelable(true)
                    .setPositiveButton(getResources().getString(R.string.yes),
                            (dialog, id) -> deletePhone(position, upi.data))
                    .setNegativeButton(getResources().getString(R.string.no),
                            (dialog, id) -> dialog.dismiss());
            final AlertDialog alert = builder.create();
            try {
                // An exception thrown while showing the dialog is caught and ignored, so the tap
                // then does nothing.
                alert.show();
            } catch (Exception e) { }
        } else if (upi.type == 43) {
            final AlertDialog.Builder builder = new AlertDialog.Builder(UserSettingsActivity.this);
            builder.setMessage(Html.fromHtml(getResources().getString(R.string.confirm_mail_delete, upi.data)))
                    .setCancelable(true)
                    .setPositiveButton(getResources().getString(R.string.yes),
                            (dialog, id) -> deleteEmail(position, upi.data))
                    .setNegativeButton(getResources().getString(R.string.no),
                            (dialog, id) -> dialog.dismiss());
            final AlertDialog alert = builder.create();
            try {
                alert.show();
            } catch (Exception e) { }

        }
    }

    /**
     * Shared PATCH to /self/info for any profile field, used by the three switches and by
     * saveUsername. An empty object shows an error dialog and sends nothing. On outcome "success"
     * it logs in again with data.token and shows message as a toast only when it is non-empty.
     */
    public void updateNotificationSettings(JSONObject obj, String message) {
        if (obj.length() > 0) {
            Utilities.hideKeyboard(UserSettingsActivity.this);
            ApiRestClient.patchJsonBody(UserSettingsActivity.this, "/self/info", obj,
                    new JsonHttpResponseHandler() {

                        @Override
                        public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
                            try {
                                if(response != null && response.has("outcome") && response.getString("outcome").equals("success")) {
                                    JSONObject obj = response.getJSONObject("data");
                                    // Reads the key "token" here, whereas the delete handlers read
                                    // "user_token" from their responses.
                                    app.loginUser(obj.getString("token"), getContentResolver());

                                    if (!message.isEmpty()) {
                                        Utilities.showToastMsg(rootActivity, message);
                                    }
                                } else {
                                    Utilities.showDialog(rootActivity, getResources().getString(R.string.no_connection));
                                }
                            } catch (JSONException e) {
                                Utilities.showDialog(rootActivity, getResources().getString(R.string.error_message));
                            }
                            progressDialog.hide();
                        }

                        @Override
                        public void onSuccess(int statusCode, Header[] headers, JSONArray response) {
                            progressDialog.hide();
                        }

                        @Override
                        public void onFailure(int statusCode, Header[] headers, Throwable e, JSONObject errorResponse) {
                            try {
                                if(errorResponse != null && errorResponse.getString("outcome").equals("error")) {
                                    JSONObject obj = errorResponse.getJSONObject("data");
                                    String message = (obj != null && obj.has("user_message")) ? obj.getString("user_message") : getResources().getString(R.string.error_message);
                                    Utilities.showDialog(rootActivity, message);
                                } else {
                                    Utilities.showDialog(rootActivity, getResources().getString(R.string.no_connection));
                                }
                            } catch (JSONException e1) {
                                Utilities.showDialog(rootActivity, getResources().getString(R.string.error_message));
                            }
                            progressDialog.hide();
                        }

                        @Override
                        public void onFailure(int statusCode, Header[] headers, String responseString, Throwable throwable) {
                            Utilities.showDialog(rootActivity, getResources().getString(R.string.error_message));
                            progressDialog.hide();
                        }
                    });
        } else {
            Utilities.showDialog(rootActivity, getResources().getString(R.string.error_occured_please_try_again));
        }
    }

    /**
     * Handles only RESULT_OK. Request code 13 brings picked image URIs from the picker. Any other
     * code with "phone" and "type" extras comes from the add screen. For example, with phones [A,
     * add], adding B inserts at index 1, giving [A, B, add].
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if(resultCode == RESULT_OK) {
            if (requestCode == 13 && resultCode == RESULT_OK) {
                // Converts the "image_uris" list to bitmaps and uploads each one; with the picker
                // limited to one image this is normally a single upload.
                ArrayList<Bitmap> images = Utilities.convertUriToBitmap(UserSettingsActivity.this,
                        data.getParcelableArrayListExtra("image_uris"), data);

                if (images != null && images.size() > 0) {
                    for(Bitmap img: images) {
                        doUploadImage(img);
                    }
                }

            } else if (data.hasExtra("phone") && data.hasExtra("type")) {
                String phone = data.getExtras().getString("phone");
                String type = data.getExtras().getString("type");
                if (type.equals("email")) {
                    UserPhoneItem upi = new UserPhoneItem(phone, 43);
                    // Clearing before adding keeps the single-row rule for the e-mail list,
                    // replacing the add row with the new address.
                    userEmailArray.clear();
                    userEmailArray.add(upi);
                    userEmailAdapter.notifyDataSetChanged();
                }  else if (type.equals("phone")) {
                    UserPhoneItem upi = new UserPhoneItem(phone, 42);
                    // Inserting at size() - 1 places the new phone just before the add row.
                    userPhoneArray.add(userPhoneArray.size() - 1, upi);
                }
                // Runs for both types; the e-mail branch already refreshed its own adapter above.
                userPhoneEmailAdapter.notifyDataSetChanged();
            }
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Reports the settings screen name to Firebase Analytics each time the activity resumes.
        mFirebaseAnalytics.setCurrentScreen(this, getResources().getString(R.string.settings), null);
    }
}
