/*
 * Keeps process-wide app state for the whole app: a preferences wrapper, the user decoded from the
 * stored login token, reference dictionaries from server JSON indexed by id, and the current
 * user's phones, profile image and socket. onCreate stores the instance statically and runs init.
 * buildMapDictionary fills mapData from a dictionary JSON, and refreshIfNeeded rebuilds it from
 * the "data" preference whenever the map is empty. getSelfInfo and getBadge fetch account data and
 * report it through the public listener fields on the main looper. The socket is created once per
 * login and cleared by logout.
 */
package com.selbevia.bazarkg.common;

import android.app.Application;
import android.content.ContentResolver;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.widget.TextView;

import androidx.multidex.MultiDex;

import com.selbevia.bazarkg.R;
import com.selbevia.bazarkg.helpers.Base64;
import com.selbevia.bazarkg.models.ItemObj;
import com.selbevia.bazarkg.network.ApiRestClient;
import com.google.firebase.analytics.FirebaseAnalytics;
import com.google.gson.Gson;
import com.google.gson.JsonSyntaxException;
import com.google.gson.reflect.TypeToken;
import com.koushikdutta.ion.Ion;
import com.loopj.android.http.JsonHttpResponseHandler;
import com.mikepenz.fontawesome_typeface_library.FontAwesome;
import com.mikepenz.google_material_typeface_library.GoogleMaterial;
import com.mikepenz.iconics.Iconics;
import com.mikepenz.materialdrawer.AccountHeader;
import com.mikepenz.materialdrawer.Drawer;
import com.mikepenz.materialdrawer.model.SecondaryDrawerItem;
import com.mikepenz.materialdrawer.model.interfaces.IProfile;
import com.yariksoffice.lingver.Lingver;

import io.socket.client.IO;
import io.socket.client.Socket;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.lang.reflect.Type;
import java.net.URISyntaxException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class SharedData extends Application {

    /**
     * Locale code read from the "locale" preference ("kg", "ru", "en" or another entry of
     * Constants.APP_LANGUAGES); it is mapped to "ky" before being passed to Lingver.
     */
    public static String language;
    /**
     * Raw token last passed to setUserObject; it is null after logout.
     */
    public static String token;

    /**
     * Set in onCreate and used by instance code as the single application object, so state written
     * through it is seen by every caller of getInstance.
     */
    private static SharedData app;
    private static Context m_Context;
    /**
     * Dictionary name to (id string to JSON object), with insertion order kept; keys include
     * "country", "category", "categoryChildren", "region", "town", "district", "micro_district",
     * "sort", "languages" and "payment_account", the last keyed by type_id.
     */
    public Map<String, LinkedHashMap<String, JSONObject>> mapData;
    private SharedPreferences.Editor editor;
    private SharedPreferences reader;
    private JSONObject userObject;
    private String searchApiResponse;
    private List<String> phones;
    public static boolean isPostAd;
    public static boolean isLoggedIn;
    public static boolean refreshUserCabinet;
    public static boolean refreshFavoritesCabinet;
    /**
     * Non-null from socketConnect until logout; onSelfInfoLoadSuccess checks it so a second
     * self-info response does not create another socket.
     */
    private Socket socket;

    /**
     * Called on the main looper with the full self-info object after each successful self-info
     * load.
     */
    public SelfInfoListener onSelfInfoLoaded;
    public SelfBadgeListener onSelfBadgeListener;
    /**
     * Typed as SelfInfoListener, but only its onSelfProfileImageLoaded method is called, from the
     * image download callback, with a null bitmap when the download gave none.
     */
    public SelfInfoListener onSelfProfileImageLoaded;
    public SocketInitListener onSocketInitListener;

    public Drawer drawer;
    public AccountHeader headerResult;
    public TextView badgeCount_txt;
    public IProfile profile;
    public SecondaryDrawerItem profileItem, notificationsItem;

    /**
     * Returns the instance stored in onCreate, so it is null if read before the application has
     * been created.
     */
    public SharedData getInstance() {
        return app;
    }

    public void onCreate() {
        super.onCreate();
        SharedData.app = this;
        SharedData.m_Context = this;
        init();
    }

    @Override
    protected void attachBaseContext(Context base) {
        super.attachBaseContext(base);
        // Installed before any other code runs so classes in secondary dex files can be loaded on
        // platforms without native multidex support.
        MultiDex.install(this);
    }

    public interface SelfInfoListener {
        void onSelfInfoLoaded(JSONObject data);
        void onSelfProfileImageLoaded(Bitmap data);
    }

    public interface SelfBadgeListener {
        void onSelfBadgeLoaded(int badge);
    }

    public static Context getContext() {
        return m_Context;
    }

    private static FirebaseAnalytics mFirebaseAnalytics;

    public static FirebaseAnalytics getFirebaseAnalytics() {
        return mFirebaseAnalytics;
    }

    private void init() {

        // Analytics is obtained first because the stored-token step below sets its user id.
        mFirebaseAnalytics = FirebaseAnalytics.getInstance(this);
        this.mapData = new LinkedHashMap<>();
        final String PREFS_NAME = "bazarkg_preferences";
        // Editor and reader both point at the same private preferences file, so values written
        // through the editor are visible to every getter below.
        this.editor = getSharedPreferences(PREFS_NAME, 0).edit();
        this.reader = getSharedPreferences(PREFS_NAME, 0);
        this.userObject = new JSONObject();
        isLoggedIn = false;
        isPostAd = false;
        refreshUserCabinet = false;
        refreshFavoritesCabinet = false;
        phones = new ArrayList<>();

        // A null string marks a locale never chosen; the device language, or "ru" as fallback,
        // becomes the stored default, so language below is never null.
        if (app.getStringFromPref("locale") == null) {
            app.saveStringToPref("locale", getSystemLanguage());
        }

        language = getStringFromPref("locale");

        try {
            // An IllegalStateException from Lingver is swallowed so font registration and the
            // analytics user id still run, including when refreshIfNeeded runs init a second time.
            Lingver.init(this, (language.equals("kg") ? "ky" : language));
        } catch (IllegalStateException ignore) {
        }

        Iconics.registerFont(new GoogleMaterial());
        Iconics.registerFont(new FontAwesome());

        // The analytics user id is taken from the decoded token payload and set only when it has a
        // non-empty "id".
        JSONObject storedUser = parseTokenToJson(getStringFromPref("token"));
        if(storedUser != null && !storedUser.optString("id").isEmpty()) {
            mFirebaseAnalytics.setUserId(storedUser.optString("id"));
        }

        try {
            JSONObject anyCountryObj = new JSONObject();
            anyCountryObj.put("id", 0);
            anyCountryObj.put("name", getResources().getString(R.string.any_choice));
        } catch (JSONException ignored) {
        }
    }

    private String getSystemLanguage() {
        String deviceLang = getApplicationContext().getResources().getConfiguration().locale.getLanguage();
        // Any device language not listed in Constants.APP_LANGUAGES falls back to "ru"; for
        // example a device set to "de" stores "ru".
        if(!Arrays.asList(Constants.APP_LANGUAGES).contains(deviceLang)) {
            deviceLang = "ru";
        }
        return deviceLang;
    }

    public void refreshIfNeeded() {
        // An empty or null mapData is taken as a sign the in-memory state was lost while the
        // preferences survived.
        boolean hasDataMap = (mapData != null && mapData.size() >= 1);
        if(!hasDataMap) {
            // init replaces mapData with a new empty map and resets isLoggedIn to false, so the
            // dictionary and login state below must be restored after it, in this order.
            app.init();
            String data = app.getStringFromPref("data");
            if(data != null && data.length() > 0) {
                try {
                    JSONObject dataObj = new JSONObject(data);
                    buildMapDictionary(dataObj);
                } catch (JSONException ignored) {
                }
            }

            // Any stored token marks the user as logged in again, even if its payload fails to
            // decode and the user object becomes null.
            String token = app.getStringFromPref("token");
            if (token != null) {
                JSONObject tokenObject = app.parseTokenToJson(token);
                app.setUserObject(tokenObject, token);
                isLoggedIn = true;
            }

            if (getStringFromPref("locale") == null) {
                saveStringToPref("locale", getSystemLanguage());
            }

            language = getStringFromPref("locale");
        }
    }

    public void setFirebaseAnalytics(FirebaseAnalytics mFirebaseAnalytics) {
        SharedData.mFirebaseAnalytics = mFirebaseAnalytics;
    }

    /**
     * Listeners are detached from the socket and the field is cleared, so the next login creates a new one.
     */
    public void logout() {
        // Clearing the flag first makes getUserId_2 return an empty string from here on.
        isLoggedIn = false;
        setUserObject(null, null);
        removeStringFromPref("token");
        removeStringFromPref("selfInfoData");
        Utilities.signInToggle(this, getContentResolver());

        if(socket != null) {
            socket.disconnect();
            socket.off(Socket.EVENT_CONNECT);
            socket.off(Socket.EVENT_DISCONNECT);
            socket.off(Socket.EVENT_CONNECT_ERROR);
            socket.off("private message");
            socket.off("messages count");
            socket = null;
        }
    }

    public void setUserObject(JSONObject userObject, String token) {
        this.userObject = userObject;
        SharedData.token = token;
    }

    public JSONObject getUserObject() {
        return userObject;
    }

    /**
     * commit writes synchronously, so the value is on disk when the method returns.
     */
    public void saveIntToPref(String key, int val) {
        editor.putInt(key, val);
        editor.commit();
    }
    public int getIntFromPref(String key) {
        try {
            final String PREFS_NAME = "bazarkg_preferences";
            reader = getSharedPreferences(PREFS_NAME, 0);
            // Returns 0 both for a missing key and for a key holding a non-int value, which raises
            // ClassCastException.
            return reader.getInt(key, 0);
        } catch(ClassCastException e) {

        }

        return 0;
    }

    public void removeIntFromPref(String key) {
        editor.remove(key);
        editor.commit();
    }

    public void saveStringToPref(String key, String val) {
        editor.putString(key, val);
        editor.commit();
    }
    public String getStringFromPref(String key) {
        final String PREFS_NAME = "bazarkg_preferences";
        reader = getSharedPreferences(PREFS_NAME, 0);
        // Null means the key was never written or was removed; init and refreshIfNeeded rely on
        // that for "locale" and "token".
        return reader.getString(key, null);
    }
    public void removeStringFromPref(String key) {
        editor.remove(key);
        editor.commit();
    }

    public void saveSetToPref(String key, Set<String> val) {
        editor.putStringSet(key, val);
        editor.commit();
    }

    public Set<String> getStringSet(String key) {
        final String PREFS_NAME = "bazarkg_preferences";
        reader = getSharedPreferences(PREFS_NAME, 0);
        // A missing key yields a new empty HashSet, never null.
        return reader.getStringSet(key, new HashSet<String>());
    }

    public JSONObject parseTokenToJson(String token) {
        if (token != null) {
            // Decodes the second dot-separated segment as base64 JSON; for a token "h.p.s" only
            // "p" is read. A token without a dot throws ArrayIndexOutOfBoundsException, while bad
            // JSON or bad base64 gives null.
            String encodedString = token.split("\\.")[1];
            String string64 = null;
            try {
                string64 = new String(Base64.decodeFast(encodedString));
                return new JSONObject(string64);
            } catch (JSONException e) {
            } catch (NumberFormatException ignored) {
            }
        }
        return null;
    }

    public LinkedHashMap<String, JSONObject> getMapData(String key) {
        return mapData.get(key);
    }

    private void setMapData(String key, LinkedHashMap<String, JSONObject> value) {
        mapData.put(key, value);
    }

    /**
     * Keys each object by its "id" as a string, so id 7 and id "7" share key "7". A later
     * duplicate id replaces the value but keeps the first position, and a non-object element or
     * missing id stops the loop and returns the entries read so far.
     */
    public LinkedHashMap<String, JSONObject> convertToLinkedMap(JSONArray array) {
        LinkedHashMap<String, JSONObject> linkedMap = new LinkedHashMap<String, JSONObject>();
        try {
            int count = array.length(); // get totalCount of all jsonObjects
            for (int i = 0; i < count; i++) {

                JSONObject jsonObject = (JSONObject) array.get(i);
                linkedMap.put(jsonObject.get("id").toString(), jsonObject);
            }
        } catch (JSONException | ClassCastException ignored) {

        }
        return linkedMap;
    }

    public LinkedHashMap<String, JSONObject> convertToLinkedMapByKey(JSONArray array, String key) {
        LinkedHashMap<String, JSONObject> linkedMap = new LinkedHashMap<String, JSONObject>();
        try {
            int count = array.length(); // get totalCount of all jsonObjects
            for (int i = 0; i < count; i++) {

                JSONObject jsonObject = (JSONObject) array.get(i);
                // Same as convertToLinkedMap but keyed by the named field; only JSONException is
                // caught, so a non-object element throws ClassCastException to the caller.
                linkedMap.put(jsonObject.get(key).toString(), jsonObject);
            }
        } catch (JSONException ignored) {

        }
        return linkedMap;
    }

    public void buildMapDictionary(JSONObject dictionary) {
        try {
            // Each dictionary key must be present; the first missing one throws JSONException,
            // which is logged, leaving earlier maps set and later ones, including sort, languages
            // and the login restore, unset.
            setMapData("comment_allowed", convertToLinkedMap((JSONArray) dictionary.get("comment_allowed")));
            setMapData("country", convertToLinkedMap((JSONArray) dictionary.get("country")));
            setMapData("currency", convertToLinkedMap((JSONArray) dictionary.get("currency")));
            setMapData("ad_color", convertToLinkedMap((JSONArray) dictionary.get("ad_color")));
            setMapData("payment_account", convertToLinkedMapByKey((JSONArray) dictionary.get("payment_account"), "type_id"));
            JSONArray categoryArray = (JSONArray) dictionary.get("category");
            setMapData("category", convertToLinkedMap(categoryArray));
            // Builds the category children map from leaf categories only, each extended with
            // breadcrumb, rootParentId and parentId; because the same JSONObjects are shared, the
            // "category" map entries also gain rootParentId.
            setMapData("categoryChildren", convertToLinkedMap(getChildObject(new JSONArray(), categoryArray, new ArrayList<String>(), 0, 0, 0)));
            setMapData("field", convertToLinkedMap((JSONArray) dictionary.get("field")));
            JSONObject productsObject = (JSONObject) dictionary.get("products");
            setMapData("products", convertToLinkedMap(productsObject.getJSONObject("data").getJSONArray("list")));

            JSONArray regionArray = (JSONArray) dictionary.get("region");
            JSONArray townsArray = new JSONArray();
            JSONArray districtsArray = new JSONArray();
            JSONArray microdistrictsArray = new JSONArray();
            // Flattens region to towns to districts to micro_districts so each level gets its own
            // id-keyed map; every town must have "districts" and every district "micro_districts",
            // or JSONException ends the build.
            for (int i = 0; i < regionArray.length(); i++) {
                JSONArray townArray = (JSONArray) ((JSONObject) regionArray.get(i)).get("towns");
                for (int j = 0; j < townArray.length(); j++) {
                    JSONObject town = ((JSONObject) townArray.get(j));
                    JSONArray distItems = (JSONArray) town.get("districts");
                    townsArray.put(town);
                    for (int k = 0; k < distItems.length(); k++) {
                        JSONObject distItem = ((JSONObject) distItems.get(k));
                        JSONArray microDistricts = (JSONArray) distItem.get("micro_districts");
                        districtsArray.put(distItem);
                        for (int l = 0; l < microDistricts.length(); l++) {
                            microdistrictsArray.put(((JSONObject) microDistricts.get(l)));
                        }
                    }
                }
            }

            setMapData("region", convertToLinkedMap(regionArray));
            setMapData("town", convertToLinkedMap(townsArray));
            setMapData("district", convertToLinkedMap(districtsArray));
            setMapData("micro_district", convertToLinkedMap(microdistrictsArray));

            JSONArray languages = new JSONArray();

            languages.put(new JSONObject().put("id", "kg").put("name", getResources().getString(R.string.lang_kg)));
            languages.put(new JSONObject().put("id", "ru").put("name", getResources().getString(R.string.lang_ru)));
            languages.put(new JSONObject().put("id", "en").put("name", getResources().getString(R.string.lang_en)));

            // The sort options are built from string resources rather than from the dictionary, so
            // they exist only after a build that got this far.
            setSortMapData();

            setMapData("languages", convertToLinkedMap(languages));

            setMapData("payment_amounts", convertToLinkedMap((JSONArray) dictionary.get("payment_amounts")));

            // The login is restored here too, because this runs after init has cleared isLoggedIn
            // in refreshIfNeeded.
            String token = app.getStringFromPref("token");
            if (token != null) {
                JSONObject tokenObject = app.parseTokenToJson(token);
                app.setUserObject(tokenObject, token);
                isLoggedIn = true;
            }

        } catch (JSONException e) {
            Log.d("MyActivity   ", "SharedData JSONException " + e.getMessage());
        }
    }

    public void setSortMapData() {

        try {
            JSONArray sortJsonArray = new JSONArray();

            JSONObject newJson = new JSONObject();
            // Each sort option pairs a server field in "key" with a direction in "order"; its "id"
            // (0 to 3) becomes the map key "0" to "3".
            newJson.put("name", getResources().getString(R.string.new_ads));
            newJson.put("id", 0);
            newJson.put("key", "upped_at");
            newJson.put("order", "desc");
            sortJsonArray.put(newJson);

            JSONObject oldJson = new JSONObject();
            oldJson.put("name", getResources().getString(R.string.price_cheap_ads));
            oldJson.put("id", 1);
            oldJson.put("key", "price");
            oldJson.put("order", "asc");
            sortJsonArray.put(oldJson);

            JSONObject priceDescJson = new JSONObject();
            priceDescJson.put("name", getResources().getString(R.string.price_expensive_ads));
            priceDescJson.put("id", 2);
            priceDescJson.put("key", "price");
            priceDescJson.put("order", "desc");
            sortJsonArray.put(priceDescJson);

            JSONObject viewedJson = new JSONObject();
            viewedJson.put("name", getResources().getString(R.string.top_viewed));
            viewedJson.put("id", 3);
            viewedJson.put("key", "counter");
            viewedJson.put("order", "desc");
            sortJsonArray.put(viewedJson);

            setMapData("sort", convertToLinkedMap(sortJsonArray));
        } catch (JSONException ignored) {

        }
    }

    // Adds rootParentId, parentId and breadcrumb to the given categories in place
    public JSONArray extendCategoriesWithParentIds(JSONArray returnArr) {
        // The walk mutates the objects in the given array, and its returned list of leaves is
        // discarded here; only the in-place fields remain.
        getChildObject(new JSONArray(), returnArr, new ArrayList<String>(), 0, 0, 0);

        return returnArr;
    }

    /**
     * Depth-first walk over a category tree that returns leaves only. deep rises once per call, on
     * its first element, and breadcrumbArr is trimmed to deep minus one entries before a name is
     * added. Example: A(1){B(2){C(3)}, D(4)}, E(5) gives C breadcrumb "[A, B, C]", root 1, parent
     * 2; D "[A, D]", root 1, parent 1; E "[E]", root 5, parent 0.
     */
    private JSONArray getChildObject(JSONArray resultArr, JSONArray jsonArr, ArrayList<String> breadcrumbArr, int deep, int rootParentId, int parentId) {
        try {
            for (int i = 0; i < jsonArr.length(); i++) {
                JSONObject jsonObj = jsonArr.getJSONObject(i);
                // Only a non-empty "children" array counts as a branch; an empty array makes the
                // object a leaf.
                if (jsonObj.has("children") && (jsonObj.getJSONArray("children").length() > 0)) {
                    if (i == 0) deep++;
                    if (deep == 1) rootParentId = jsonObj.getInt("id");
                    jsonObj.put("rootParentId", rootParentId);
                    // The list is shared by all calls, so entries from a deeper subtree left over
                    // from an earlier sibling are removed before this level's name is added.
                    if(deep <= breadcrumbArr.size()) {
                        breadcrumbArr.subList(deep - 1, breadcrumbArr.size()).clear();
                    }
                    // Commas in names become "?" so that in the breadcrumb string, which
                    // List.toString joins with ", ", a comma appears only as a separator.
                    breadcrumbArr.add(jsonObj.getString("name").replace(",", "?"));

                    // Its children get its id; a later leaf sibling keeps this level's parentId.
                    resultArr = getChildObject(resultArr, jsonObj.getJSONArray("children"), breadcrumbArr, deep, rootParentId, jsonObj.getInt("id"));
                } else {
                    if (i == 0) deep++;
                    if(deep <= breadcrumbArr.size()) {
                        breadcrumbArr.subList(deep - 1, breadcrumbArr.size()).clear();
                    }
                    breadcrumbArr.add(jsonObj.getString("name").replace(",", "?"));
                    if (deep == 1) {
                        rootParentId = jsonObj.getInt("id");
                    }
                    // Only leaves get breadcrumb and parentId; branch objects get just
                    // rootParentId.
                    jsonObj.put("breadcrumb", breadcrumbArr.toString());
                    jsonObj.put("rootParentId", rootParentId);
                    jsonObj.put("parentId", parentId);
                    resultArr.put(jsonObj);
                }
            }
        } catch (JSONException ignored) {

        }
        return resultArr;
    }

    public String parseProperty(String key, Object id) {
        String property = "";
        try {
            // Returns "" when the id is absent or has no "name"; key must name a map already in
            // mapData, or getMapData returns null and the call throws.
            JSONObject jsonObject = getMapData(key).get(id.toString());
            if (jsonObject != null)
                property = jsonObject.getString("name");
        } catch (JSONException ignored) {

        }
        return property;
    }

    public String parseProperty(String key, Object id, String field) {
        String property = "";
        try {
            JSONObject jsonObject = getMapData(key).get(id.toString());
            if (jsonObject != null)
                property = jsonObject.getString(field);
        } catch (JSONException ignored) {

        }
        return property;
    }

    public void setPhones(List<String> phones) {
        this.phones = phones;
    }

    public List<String> getPhones() {
        // Returns a copy, so callers can change the returned list without touching the stored
        // phones.
        return new ArrayList<>(phones);
    }

    public void addPhone(String phone) {
        // Spaces are dropped and a leading "+" added, so "996 555 12" is stored as "+99655512";
        // the input must not be empty after space removal, or charAt throws.
        phone = phone.replace(" ", "");
        if(phone.charAt(0) != '+') {
            phone = "+" + phone;
        }
        phones.add(phone);
    }

    public void removePhone(String phone) {
        phone = phone.replace(" ", "");
        if(phone.charAt(0) != '+') {
            phone = "+" + phone;
        }
        // The same normalising as addPhone lets a number typed with spaces or without "+" match
        // the stored entry.
        phones.remove(phone);
    }

    public void saveItemMapToPref(String key, LinkedHashMap<String, ItemObj> map) {
        Type type = new TypeToken<LinkedHashMap<String, ItemObj>>(){}.getType();
        String json = new Gson().toJson(map, type);
        saveStringToPref(key, json);
    }

    public LinkedHashMap<String, ItemObj> getItemMapFromPref(String key) {
        try {
            String json = getStringFromPref(key);
            Type type = new TypeToken<LinkedHashMap<String, ItemObj>>(){}.getType();
            // Returns null when the key is missing, when the stored JSON is malformed or when it
            // does not have the map shape.
            return new Gson().fromJson(json, type);
        } catch (IllegalStateException | JsonSyntaxException ignored) {
        }

        return null;
    }

    public void saveMapToPref(String key, LinkedHashMap<String, String> map) {
        Type type = new TypeToken<LinkedHashMap<String, String>>(){}.getType();
        String json = new Gson().toJson(map, type);
        saveStringToPref(key, json);
    }

    public LinkedHashMap<String, String> getMapFromPref(String key) {
        String json = getStringFromPref(key);
        Type type = new TypeToken<LinkedHashMap<String, String>>(){}.getType();
        // Returns null for a missing key; malformed JSON is not caught here and the parse
        // exception reaches the caller.
        return new Gson().fromJson(json, type);
    }

    /**
     * Returns "" unless logged in with a user object whose payload has an "id".
     */
    public String getUserId_2() {
        String userID = "";
        try {
            if (isLoggedIn) {
                JSONObject userData = getUserObject();
                if (userData != null) {
                    userID = userData.getString("id");
                }
            }
        } catch (JSONException ignored) {

        }

        return userID;
    }

    public void getSelfInfo() {
        ApiRestClient.getAuth("/self/info", null, new JsonHttpResponseHandler() {
            @Override public void onSuccess(int statusCode, cz.msebera.android.httpclient.Header[] headers, JSONArray response) { }
            @Override public void onFailure(int statusCode, cz.msebera.android.httpclient.Header[] headers, String throwable, Throwable errorResponse) { }
            @Override public void onFailure(int statusCode, cz.msebera.android.httpclient.Header[] headers, Throwable errorResponse, JSONObject response) { }
            @Override public void onSuccess(int statusCode, cz.msebera.android.httpclient.Header[] headers, JSONObject response) {
                try {
                    // Only a JSON object whose "outcome" is "success" is acted on; array responses
                    // and failures are ignored without notifying any listener.
                    if(response != null && response.has("outcome")
                            && response.getString("outcome").equals("success")) {
                        JSONObject data = response.getJSONObject("data");
                        onSelfInfoLoadSuccess(data);
                    }
                } catch (JSONException ignored) { }
            }
        });
    }

    public void onSelfInfoLoadSuccess(JSONObject selfInfo) {
        try {
            // The raw object is stored first so isDealer can read it even if a later step throws.
            saveStringToPref("selfInfoData", selfInfo.toString());
            if (!selfInfo.isNull("phones")) {
                JSONArray phones = selfInfo.getJSONArray("phones");
                List<String> tmpPhones = new ArrayList<>();
                for (int i = 0; i < phones.length(); i++) {
                    // Each phone gets a leading "+" if missing, and the stored list is replaced
                    // rather than merged.
                    tmpPhones.add(phones.getString(i).charAt(0) == '+' ? phones.getString(i) : "+" + phones.getString(i));
                }
                app.setPhones(tmpPhones);
            }

            // A missing "image" or "medium" throws here and skips the socket and listener steps
            // below.
            JSONObject imgObj = selfInfo.getJSONObject("image");
            Ion.with(getContext())
                    .load(imgObj.getString("medium"))
                    .withBitmap()
                    .asBitmap()
                    .setCallback((e, result) -> {
                        // The bitmap is cached only when one arrived, but the listener is called
                        // in either case, with null on failure.
                        if (result != null) {
                            saveProfileImage(result);
                        }

                        if(onSelfProfileImageLoaded != null) {
                            onSelfProfileImageLoaded.onSelfProfileImageLoaded(result);
                        }
                    });

            // A socket is created only once per login and only when the server sent a hash.
            if(!selfInfo.isNull("hash") && socket == null) {
                // The socket is built from the server-provided hash.
                socketConnect(selfInfo.getString("hash"));
            }

            // The listener is posted to the main looper because this runs inside the network
            // callback.
            new Handler(SharedData.getContext().getMainLooper()).post(() -> {
                if(onSelfInfoLoaded != null) {
                    onSelfInfoLoaded.onSelfInfoLoaded(selfInfo);
                }
            });

        } catch (JSONException ex) {
            Log.d("MyActivity", "JSONException ex = " + ex);
        }
    }

    public void getBadge() {
        ApiRestClient.getAuth("/self/badge", null, new JsonHttpResponseHandler() {
            @Override
            public void onSuccess(int statusCode, cz.msebera.android.httpclient.Header[] headers, JSONArray response) { }
            @Override public void onFailure(int statusCode, cz.msebera.android.httpclient.Header[] headers, String throwable, Throwable errorResponse) { }

            @Override
            public void onFailure(int statusCode, cz.msebera.android.httpclient.Header[] headers, Throwable errorResponse, JSONObject response) { }

            @Override
            public void onSuccess(int statusCode, cz.msebera.android.httpclient.Header[] headers, JSONObject response) {
                try {
                    if(response != null && response.has("outcome")
                            && response.getString("outcome").equals("success")) {
                        JSONObject data = response.getJSONObject("data");

                        // The count is stored as "badgeCount" before the listener is posted to the
                        // main looper.
                        int badgeCount = data.getInt("badge");
                        app.saveIntToPref("badgeCount", badgeCount);

                        new Handler(Looper.getMainLooper()).post(() -> {
                            if(onSelfBadgeListener != null) {
                                onSelfBadgeListener.onSelfBadgeLoaded(badgeCount);
                            }
                        });
                    }
                } catch (JSONException ignored) { }
            }
        });
    }

    public void saveProfileImage(Bitmap bitmapImage){
        ContextWrapper cw = new ContextWrapper(getApplicationContext());
        // Create imageDir
        File directory = cw.getDir("imageDir", Context.MODE_PRIVATE);
        // Profile images are kept in one fixed file in app-private storage, so each save
        // overwrites the previous image.
        File mypath=new File(directory,"userProfileImage.jpg");

        FileOutputStream fos = null;
        try {
            fos = new FileOutputStream(mypath);
            // Use the compress method on the BitMap object to write image to the OutputStream
            bitmapImage.compress(Bitmap.CompressFormat.PNG, 100, fos);
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            try {
                fos.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        directory.getAbsolutePath();
    }

    /**
     * Returns null when no image has been saved, since opening the missing file throws
     * FileNotFoundException.
     */
    public Bitmap getProfileImage() {
        try {
            ContextWrapper cw = new ContextWrapper(getApplicationContext());
            File directory = cw.getDir("imageDir", Context.MODE_PRIVATE);
            File f=new File(directory.getAbsolutePath(), "userProfileImage.jpg");
            try (FileInputStream fis = new FileInputStream(f)) {
                return BitmapFactory.decodeStream(fis);
            }
        }
        catch (IOException e)
        {
            e.printStackTrace();
        }
        return null;
    }

    public void deleteProfileImage() {
        ContextWrapper cw = new ContextWrapper(getApplicationContext());
        File directory = cw.getDir("imageDir", Context.MODE_PRIVATE);
        File f = new File(directory.getAbsolutePath(), "userProfileImage.jpg");
        // Does nothing when no image was saved.
        if(f.exists()) {
            f.delete();
        }
    }

    public void loginUser(String token, ContentResolver resolver) {
        // The token is stored before the session is set up so that refreshIfNeeded and
        // buildMapDictionary can restore the login later.
        saveStringToPref("token", token);
        JSONObject tokenObject = app.parseTokenToJson(token);
        app.setUserObject(tokenObject, token);
        isLoggedIn = true;
        Utilities.signInToggle(this, resolver);
    }

    public boolean isDealer() {
        boolean isDealer = false;

        try {
            // True whenever the stored self-info has a "dealer" key, whatever its value; false
            // before any self-info load or after logout.
            if(app.getStringFromPref("selfInfoData") != null
                    && new JSONObject(app.getStringFromPref("selfInfoData")).has("dealer")) {
                isDealer = true;
            }
        } catch (JSONException ignored) {}

        return isDealer;
    }

    public void setLanguage(Context mContext) {
        // Lingver takes the ISO 639-1 code "ky", so the app's "kg" is mapped before setting the
        // locale.
        String lang = (language.equals("kg") ? "ky" : language);
        Lingver.getInstance().setLocale(mContext, lang);
    }

    public void socketConnect(String hash) {
        try {
            // IO.socket only builds the client with the user hash as auth; no connect() call is
            // made here, so the socket stays unconnected unless code receiving it connects it.
            socket = IO.socket("https://www.classifieds.example",
                            IO.Options.builder()
                                    .setPath("/socket")
                                    .setAuth(Collections.singletonMap("userHash", hash))
                                    .setExtraHeaders(Collections.singletonMap("userAgent", Collections.singletonList("Bazarkg/Android/1.4.9")))
                                    .build()
            );

            // The listener receives the new socket, so it must be assigned before self-info loads
            // or that socket is never handed out.
            if(onSocketInitListener != null) {
                onSocketInitListener.onSocketInit(socket);
            }
        } catch (URISyntaxException e) {
            throw new RuntimeException(e);
        }
    }

    public interface SocketInitListener {
        void onSocketInit(Socket socket);
    }
}
