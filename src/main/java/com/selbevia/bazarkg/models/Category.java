/*
 * Builds the category list for display: an entry with id -2 named by the magazines string comes
 * first, then every category from the shared "category" map in insertion order. The constructor
 * does nothing.
 */
package com.selbevia.bazarkg.models;

import android.app.Activity;

import com.selbevia.bazarkg.R;
import com.selbevia.bazarkg.common.SharedData;

import java.util.LinkedHashMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class Category {

    public Category(Activity activity, SharedData app) {
    }

    public static JSONArray getAllCategories(SharedData app, Activity activity) {
        LinkedHashMap<String, JSONObject> mapData = app.getMapData("category");
        final JSONArray data = new JSONArray(mapData.values());
        JSONArray dataArr = new JSONArray();
        try {
            JSONObject magazine = new JSONObject();
            magazine.put("name", activity.getResources().getString(R.string.magazines));
            magazine.put("id", -2);
            dataArr.put(magazine);

            for (int i = 0; i < data.length(); i++)
                dataArr.put(data.getJSONObject(i));
        } catch (JSONException ignored) {
        }
        return dataArr;
    }

}
