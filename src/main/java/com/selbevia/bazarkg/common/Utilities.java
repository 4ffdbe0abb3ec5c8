package com.selbevia.bazarkg.common;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Bundle;
import android.text.format.DateUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.TextView;
import android.widget.Toast;

import androidx.core.content.ContextCompat;

import com.google.firebase.analytics.FirebaseAnalytics;
import com.google.gson.Gson;
import com.google.gson.JsonSyntaxException;
import com.google.gson.reflect.TypeToken;
import com.selbevia.bazarkg.R;
import com.selbevia.bazarkg.SplashActivity;
import com.selbevia.bazarkg.ads.AdsSellerActivity;
import com.selbevia.bazarkg.login.LoginActivity;
import com.selbevia.bazarkg.models.ItemObj;

import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.Type;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class Utilities {

    // The server's date format (created_at, upped_at, *_until).
    private static final String SERVER_DATE_FORMAT = "yyyy-MM-dd HH:mm:ss";

    // Host of the third-party visit counter that the lists and the ad detail load in a hidden
    // WebView.
    private static final String COUNTER_URL = "https://counter.example/";

    private static final Pattern YOUTUBE_PATTERN = Pattern.compile(
            "^(https?://)?(www\\.|m\\.)?(youtube\\.com/(watch\\?(.*&)?v=|embed/|shorts/|v/)|youtu\\.be/)([A-Za-z0-9_-]{11})");

    public static void showDialog(Activity activity, String message) {
        new AlertDialog.Builder(activity)
                .setMessage(message)
                .setPositiveButton("OK", (dialog, id) -> dialog.dismiss())
                .create()
                .show();
    }

    // A toast drawn from layout toast_layout.
    public static void showToastMsg(Context context, String message) {
        View layout = LayoutInflater.from(context).inflate(R.layout.toast_layout, null);
        ((TextView) layout.findViewById(R.id.text)).setText(message);
        Toast toast = new Toast(context.getApplicationContext());
        toast.setDuration(Toast.LENGTH_SHORT);
        toast.setView(layout);
        toast.show();
    }

    // Hides the soft keyboard now, and keeps it hidden when the window gets focus (most callers
    // run this at the end of onCreate).
    public static void hideKeyboard(Activity activity) {
        activity.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN);
        View view = activity.getCurrentFocus();
        if (view == null) {
            view = activity.getWindow().getDecorView();
        }
        InputMethodManager imm = (InputMethodManager) activity.getSystemService(Context.INPUT_METHOD_SERVICE);
        if (imm != null) {
            imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
        }
    }

    public static void copyToClipboard(Context context, String text, String toastMsg) {
        ClipboardManager clipboard = (ClipboardManager) context.getSystemService(Context.CLIPBOARD_SERVICE);
        clipboard.setPrimaryClip(ClipData.newPlainText(toastMsg, text));
        showToastMsg(context, toastMsg);
    }

    public static boolean isNightMode(Context context) {
        int mode = context.getResources().getConfiguration().uiMode & Configuration.UI_MODE_NIGHT_MASK;
        return mode == Configuration.UI_MODE_NIGHT_YES;
    }

    public static int dpToPx(Context context, int dp) {
        return Math.round(dp * context.getResources().getDisplayMetrics().density);
    }

    public static boolean hasPermissions(Context context, String... permissions) {
        for (String permission : permissions) {
            if (ContextCompat.checkSelfPermission(context, permission) != PackageManager.PERMISSION_GRANTED) {
                return false;
            }
        }
        return true;
    }

    // The string resource of that name, e.g. "money_days"; the resource must exist.
    public static String getStringByIdName(Context context, String name) {
        int id = context.getResources().getIdentifier(name, "string", context.getPackageName());
        return context.getString(id);
    }

    public static boolean isAppInstalled(Context context, String packageName) {
        try {
            context.getPackageManager().getPackageInfo(packageName, 0);
            return true;
        } catch (PackageManager.NameNotFoundException e) {
            return false;
        }
    }

    /**
     * Decodes each picked image (file or content Uri) through the ContentResolver. Without a Uri
     * list, the images of the result Intent itself (getClipData, else getData) are read. Images
     * that can't be read are left out.
     */
    public static ArrayList<Bitmap> convertUriToBitmap(Activity activity, ArrayList<Uri> uris, Intent data) {
        if (uris == null) {
            uris = new ArrayList<>();
            if (data != null && data.getClipData() != null) {
                for (int i = 0; i < data.getClipData().getItemCount(); i++) {
                    uris.add(data.getClipData().getItemAt(i).getUri());
                }
            } else if (data != null && data.getData() != null) {
                uris.add(data.getData());
            }
        }

        ArrayList<Bitmap> bitmaps = new ArrayList<>();
        ContentResolver resolver = activity.getContentResolver();
        for (Uri uri : uris) {
            try (InputStream stream = resolver.openInputStream(uri)) {
                Bitmap bitmap = BitmapFactory.decodeStream(stream);
                if (bitmap != null) {
                    bitmaps.add(bitmap);
                }
            } catch (IOException | SecurityException ignored) {
            }
        }
        return bitmaps;
    }

    public static void openLoginPage(Activity activity) {
        activity.startActivity(new Intent(activity, LoginActivity.class));
    }

    public static void openUserSellerPage(Context context, String userHash) {
        Intent intent = new Intent(context, AdsSellerActivity.class);
        intent.putExtra("user_hash", userHash);
        if (!(context instanceof Activity)) {
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        }
        context.startActivity(intent);
    }

    /**
     * After a language change (every caller has just set SharedData.language): applies that
     * locale and starts the app again from its launcher in a fresh task, so the dictionary and
     * every screen are loaded in the new language.
     */
    public static void restartApp(Activity activity) {
        ((SharedData) activity.getApplication()).setLanguage(activity);
        Intent intent = new Intent(activity, SplashActivity.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        activity.startActivity(intent);
        activity.finish();
    }

    /**
     * Called after every login and logout (SharedData.loginUser, logout): brings the analytics
     * user id, which SharedData.init sets only at start, in line with the new sign-in state.
     */
    public static void signInToggle(Context context, ContentResolver resolver) {
        String userId = ((SharedData) context.getApplicationContext()).getUserId_2();
        FirebaseAnalytics analytics = SharedData.getFirebaseAnalytics();
        if (analytics != null) {
            analytics.setUserId(userId.isEmpty() ? null : userId);
        }
    }

    public static void openURL(Context context, String url) {
        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
        if (!(context instanceof Activity)) {
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        }
        context.startActivity(intent);
    }

    // Opens the installed app, or its store page when it isn't installed.
    public static void openApp(Activity activity, String packageName) {
        Intent intent = activity.getPackageManager().getLaunchIntentForPackage(packageName);
        if (intent != null) {
            activity.startActivity(intent);
        } else {
            openStorePage(activity, packageName);
        }
    }

    // This app's store page.
    public static void openPlayGoogle(Activity activity) {
        openStorePage(activity, activity.getPackageName());
    }

    private static void openStorePage(Activity activity, String packageName) {
        try {
            activity.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + packageName)));
        } catch (ActivityNotFoundException e) {
            activity.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("https://play.google.com/store/apps/details?id=" + packageName)));
        }
    }

    public static void share(String url, Activity activity, FirebaseAnalytics analytics) {
        Intent sendIntent = new Intent(Intent.ACTION_SEND);
        sendIntent.setType("text/plain");
        sendIntent.putExtra(Intent.EXTRA_TEXT, url);
        activity.startActivity(Intent.createChooser(sendIntent, activity.getString(R.string.share_with)));

        Bundle bundle = new Bundle();
        bundle.putString(FirebaseAnalytics.Param.CONTENT_TYPE, "ad");
        bundle.putString(FirebaseAnalytics.Param.ITEM_ID, url);
        analytics.logEvent(FirebaseAnalytics.Event.SHARE, bundle);
    }

    // e.g. ("page=2", 1080, 1920) -> "https://counter.example/?page=2&width=1080&height=1920"
    public static String getNetKgUrl(String query, int width, int height) {
        return COUNTER_URL + "?" + query + "&width=" + width + "&height=" + height;
    }

    // e.g. ("kupit", "/details/slug", w, h) -> "https://counter.example/kupit?path=%2Fdetails%2Fslug&width=w&height=h"
    public static String getDetailNetKgUrl(String section, String path, int width, int height) {
        return COUNTER_URL + section + "?path=" + Uri.encode(path) + "&width=" + width + "&height=" + height;
    }

    // Objects are matched on "id" as text, so 5 and "5" are the same id.
    private static boolean hasId(Object element, String id) {
        return element instanceof JSONObject && ((JSONObject) element).has("id")
                && ((JSONObject) element).opt("id").toString().equals(id);
    }

    // Index of the object with that id, -1 if none.
    public static int getPositionIndex(JSONArray array, String id) {
        for (int i = 0; i < array.length(); i++) {
            if (hasId(array.opt(i), id)) {
                return i;
            }
        }
        return -1;
    }

    // The object with that id, null if none.
    public static JSONObject findObjByIdFromJSON(JSONArray array, String id) {
        int index = getPositionIndex(array, id);
        return index < 0 ? null : array.optJSONObject(index);
    }

    public static JSONObject findObjByIdFromJSON(JSONArray array, int id) {
        return findObjByIdFromJSON(array, String.valueOf(id));
    }

    // The first object whose field key holds value, e.g. (currencies, 1, "is_default"); null if none.
    public static JSONObject findObjByIdAndKeyFromJSON(JSONArray array, int value, String key) {
        for (int i = 0; i < array.length(); i++) {
            JSONObject object = array.optJSONObject(i);
            if (object != null && object.has(key) && object.opt(key).toString().equals(String.valueOf(value))) {
                return object;
            }
        }
        return null;
    }

    // The maps of SharedData are keyed by the id as text.
    public static JSONObject findObjByIdFromMap(LinkedHashMap<String, JSONObject> map, int id) {
        return map == null ? null : map.get(String.valueOf(id));
    }

    // The id of the object at that index, 0 if there is none.
    public static int findIdByIndexFromJSON(JSONArray array, int index) {
        JSONObject object = array.optJSONObject(index);
        return object == null ? 0 : object.optInt("id", 0);
    }

    // Index of the entry with the same id as object, -1 if none.
    public static int getIndexInJsonArray(JSONObject object, JSONArray array) {
        return getPositionIndex(array, object.opt("id") == null ? "" : object.opt("id").toString());
    }

    public static boolean isContainJsonObj(JSONObject object, JSONArray array) {
        return getIndexInJsonArray(object, array) >= 0;
    }

    /**
     * Index of the id in the flat list that the two-level pickers show: each parent that has
     * children, followed by its children (parents without children are left out). searchKey
     * equal to childKey looks among the children, anything else among the parents; -1 if not
     * found. parentKey names the parent level.
     */
    public static int getIndexFromTwoLevelList(JSONArray parents, String parentKey, String childKey, String searchKey, int id) {
        boolean inChildren = searchKey.equals(childKey);
        int count = 0;
        for (int i = 0; i < parents.length(); i++) {
            JSONObject parent = parents.optJSONObject(i);
            JSONArray children = parent == null ? null : parent.optJSONArray(childKey);
            if (children == null || children.length() == 0) {
                continue;
            }
            if (!inChildren && parent.optInt("id") == id) {
                return count;
            }
            count++;
            for (int j = 0; j < children.length(); j++) {
                JSONObject child = children.optJSONObject(j);
                if (inChildren && child != null && child.optInt("id") == id) {
                    return count;
                }
                count++;
            }
        }
        return -1;
    }

    // A copy with {"id":0,"name":title} in front, the "any" choice of a list.
    public static JSONArray addEmptyJsonObjToJsonArray(JSONArray array, String title) {
        JSONArray result = new JSONArray();
        try {
            result.put(new JSONObject().put("id", 0).put("name", title));
        } catch (JSONException ignored) {
        }
        for (int i = 0; i < array.length(); i++) {
            result.put(array.opt(i));
        }
        return result;
    }

    // A copy with object inserted at position (appended when position is past the end).
    public static JSONArray addToJsonArrayPos(int position, JSONObject object, JSONArray array) {
        JSONArray result = new JSONArray();
        for (int i = 0; i < array.length(); i++) {
            if (i == position) {
                result.put(object);
            }
            result.put(array.opt(i));
        }
        if (position >= array.length()) {
            result.put(object);
        }
        return result;
    }

    public static boolean isJSONValid(String text) {
        try {
            new JSONObject(text);
            return true;
        } catch (JSONException e) {
            try {
                new JSONArray(text);
                return true;
            } catch (JSONException e2) {
                return false;
            }
        }
    }

    // Position of the key in the map's order, which is the row's adapter position; -1 if absent.
    public static int getPositionFromHashMapByKey(LinkedHashMap<String, ItemObj> items, String key) {
        int position = 0;
        for (String itemKey : items.keySet()) {
            if (itemKey.equals(key)) {
                return position;
            }
            position++;
        }
        return -1;
    }

    public static LinkedHashMap<String, ItemObj> cloneItems(LinkedHashMap<String, ItemObj> items) {
        LinkedHashMap<String, ItemObj> copy = new LinkedHashMap<>();
        for (Map.Entry<String, ItemObj> entry : items.entrySet()) {
            copy.put(entry.getKey(), entry.getValue().clone());
        }
        return copy;
    }

    // JSON text of the rows (SharedData.saveItemMapToPref's form), for an Intent extra.
    public static String convertLinkedHashMapToString(LinkedHashMap<String, ItemObj> items) {
        Type type = new TypeToken<LinkedHashMap<String, ItemObj>>(){}.getType();
        return new Gson().toJson(items, type);
    }

    // Reads convertLinkedHashMapToString's text back; an unreadable text gives an empty map.
    public static LinkedHashMap<String, ItemObj> convertStringToLinkedHashMap(String text) {
        Type type = new TypeToken<LinkedHashMap<String, ItemObj>>(){}.getType();
        try {
            LinkedHashMap<String, ItemObj> items = new Gson().fromJson(text, type);
            if (items != null) {
                return items;
            }
        } catch (JsonSyntaxException ignored) {
        }
        return new LinkedHashMap<>();
    }

    public static String convertLinkedHashMapOfStringToString(LinkedHashMap<String, String> map) {
        Type type = new TypeToken<LinkedHashMap<String, String>>(){}.getType();
        return new Gson().toJson(map, type);
    }

    /**
     * The filter query value the server reads: the map holds one JSON member per key, e.g.
     * "region" -> "\"region\":{\"value\":5,\"operator\":\"=\"}", and they are joined into one
     * object, {"region":{...},"category":{...}}. An empty map gives "", as the search form sends.
     */
    public static String convertHashMapToStr(LinkedHashMap<String, String> filterQueryMap) {
        if (filterQueryMap.isEmpty()) {
            return "";
        }
        StringBuilder filter = new StringBuilder("{");
        for (String fragment : filterQueryMap.values()) {
            if (filter.length() > 1) {
                filter.append(",");
            }
            filter.append(fragment);
        }
        return filter.append("}").toString();
    }

    /**
     * The reverse of convertHashMapToStr: a filter object (also accepted with a leading
     * "&filter=", as the search form builds it) back to one member per key. An empty or
     * unreadable text gives an empty map.
     */
    public static LinkedHashMap<String, String> convertJsonStrToHashMap(String filter) {
        LinkedHashMap<String, String> map = new LinkedHashMap<>();
        int start = filter == null ? -1 : filter.indexOf('{');
        if (start < 0) {
            return map;
        }
        try {
            JSONObject filterObj = new JSONObject(filter.substring(start));
            Iterator<String> keys = filterObj.keys();
            while (keys.hasNext()) {
                String key = keys.next();
                String member = new JSONObject().put(key, filterObj.get(key)).toString();
                map.put(key, member.substring(1, member.length() - 1));
            }
        } catch (JSONException ignored) {
        }
        return map;
    }

    /**
     * Row type of a dictionary field: 1 one-line text and 6 number -> 1 input, 2 long text -> 3
     * text area, 3 list -> 2 select, 4 yes/no -> 7 switch. Any other type gets an input row.
     */
    public static int mapType(int fieldType) {
        switch (fieldType) {
            case 2:
                return 3;
            case 3:
                return 2;
            case 4:
                return 7;
            default:
                return 1;
        }
    }

    // Category breadcrumbs are stored as List.toString(), "[A, B?C]", with commas of names as '?'.
    // e.g. ["[Transport", " Cars]"] -> "Transport / Cars"
    public static String getBreadcrumb(List<String> parts) {
        StringBuilder breadcrumb = new StringBuilder();
        for (String part : parts) {
            String name = part.replace("[", "").replace("]", "").trim().replace("?", ",");
            if (name.isEmpty()) {
                continue;
            }
            if (breadcrumb.length() > 0) {
                breadcrumb.append(" / ");
            }
            breadcrumb.append(name);
        }
        return breadcrumb.toString();
    }

    // The whole stored breadcrumb, e.g. "[Transport, Cars]" -> "Transport / Cars".
    public static String getBreadcrumbFull(String breadcrumb) {
        return breadcrumb == null ? "" : getBreadcrumb(Arrays.asList(breadcrumb.split(",")));
    }

    /**
     * The category a name stands for. The "all in category" row of the category picker is named
     * all_in_categories + " \"Cars\"", which gives "Cars"; other names stay as they are.
     */
    public static String parseCategoryName(String name, Activity activity) {
        String prefix = activity.getString(R.string.all_in_categories) + " \"";
        if (name.startsWith(prefix) && name.endsWith("\"") && name.length() > prefix.length()) {
            return name.substring(prefix.length(), name.length() - 1);
        }
        return name;
    }

    /**
     * The capital of a region: the first town the dictionary lists for it. 0 when the region is
     * unknown or has no towns.
     */
    public static int getCapitalIdByRegionId(int regionId) {
        SharedData app = (SharedData) SharedData.getContext();
        JSONObject region = findObjByIdFromMap(app.getMapData("region"), regionId);
        JSONArray towns = region == null ? null : region.optJSONArray("towns");
        if (towns == null || towns.length() == 0) {
            return 0;
        }
        return towns.optJSONObject(0).optInt("id", 0);
    }

    private static Date parseServerDate(String date) throws ParseException {
        return new SimpleDateFormat(SERVER_DATE_FORMAT, Locale.US).parse(date);
    }

    // "2024-03-05 14:30:00" -> "05.03.2024"; a text that isn't a server date is returned as is.
    public static String parseDate(String date) {
        try {
            return new SimpleDateFormat("dd.MM.yyyy", Locale.getDefault()).format(parseServerDate(date));
        } catch (ParseException e) {
            return date;
        }
    }

    // "2024-03-05 14:30:00" -> "05.03.2024 14:30"; a text that isn't a server date is returned as is.
    public static String parseDateToFullTimestamp(String date) {
        try {
            return new SimpleDateFormat("dd.MM.yyyy HH:mm", Locale.getDefault()).format(parseServerDate(date));
        } catch (ParseException e) {
            return date;
        }
    }

    // Relative to now in the current language, e.g. "5 minutes ago", "2 days ago".
    public static String parseToHumanDate(String date) {
        try {
            long time = parseServerDate(date).getTime();
            return DateUtils.getRelativeTimeSpanString(time, System.currentTimeMillis(), DateUtils.MINUTE_IN_MILLIS).toString();
        } catch (ParseException e) {
            return date;
        }
    }

    // Unix time in seconds, as text; "0" for a text that isn't a server date.
    public static String parseDateToTimestamp(String date) {
        try {
            return String.valueOf(parseServerDate(date).getTime() / 1000);
        } catch (ParseException e) {
            return "0";
        }
    }

    // First letter of each word in upper case: "followers" -> "Followers".
    public static String toCamelCase(String text) {
        StringBuilder result = new StringBuilder(text.length());
        boolean wordStart = true;
        for (char c : text.toCharArray()) {
            result.append(wordStart ? Character.toUpperCase(c) : c);
            wordStart = Character.isWhitespace(c);
        }
        return result.toString();
    }

    // A badge count is a whole number, 0 included; "" and anything else are not.
    public static boolean isValidBadge(String count) {
        return count != null && count.matches("\\d+");
    }

    public static boolean isYoutubeUrl(String url) {
        return YOUTUBE_PATTERN.matcher(url.trim()).find();
    }

    // The 11-character video id of a YouTube link, "" when it isn't one.
    public static String extractVideoId(String url) {
        Matcher matcher = YOUTUBE_PATTERN.matcher(url.trim());
        return matcher.find() ? matcher.group(6) : "";
    }

    // e.g. (5, 2) -> "5 comments, 2 new"; the new part only when there are unread ones.
    public static String commentsTotalAndNew(int total, int unread, Context context) {
        String text = total + " " + context.getString(total == 1 ? R.string.comment_single : R.string.comment_multiple);
        if (unread > 0) {
            text += ", " + unread + " " + context.getString(unread == 1 ? R.string.new_single : R.string.new_multiple);
        }
        return text;
    }

    // A yes/no field's value as text: 1 -> "There is", anything else -> "No".
    public static String convertIntToBoolAvailabilityText(int value, Context context) {
        return context.getString(value == 1 ? R.string.thereis : R.string.no);
    }
}
