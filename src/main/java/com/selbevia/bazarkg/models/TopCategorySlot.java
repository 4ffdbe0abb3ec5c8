/*
 * Each construction replaces the static categories shared by all instances; context is never read.
 */
package com.selbevia.bazarkg.models;

import android.content.Context;

import org.json.JSONArray;

public class TopCategorySlot {
    public static JSONArray categories;
    public TopCategorySlot(JSONArray data,Context context){
        categories = data;
    }

}
