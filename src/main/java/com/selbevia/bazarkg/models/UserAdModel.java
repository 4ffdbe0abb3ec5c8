/*
 * Turns a map of ad counts keyed by status number into display rows, each holding a localized
 * name, the count and the status number. Rows come in a fixed order of 1, 5, 4, 6 and 7, and only
 * for statuses present in the map. The counts for statuses 3 and 7 are merged into one row.
 */
package com.selbevia.bazarkg.models;

import android.app.Activity;

import com.selbevia.bazarkg.R;
import com.selbevia.bazarkg.common.SharedData;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class UserAdModel {
	private static Activity context;
	private SharedData app;
	public static JSONArray populateAdsList(Activity mContext, JSONObject json) {
		JSONArray rows = new JSONArray();

		try {
			// Keys are status numbers written as strings, for example "1".
			if (json.has(String.valueOf(1))) {
				JSONObject objStatus = new JSONObject();
				objStatus.put("name", mContext.getResources().getString(R.string.STATUS_ACTIVE));
				objStatus.put("value", json.get(String.valueOf(1)));
				objStatus.put("status", 1);
				rows.put(objStatus);
			}
			if (json.has(String.valueOf(5))) {
				JSONObject objStatus = new JSONObject();
				objStatus.put("name", mContext.getResources().getString(R.string.STATUS_INACTIVE));
				objStatus.put("value", json.get(String.valueOf(5)));
				objStatus.put("status", 5);
				rows.put(objStatus);
			}
			if (json.has(String.valueOf(4))) {
				JSONObject objStatus = new JSONObject();
				objStatus.put("name", mContext.getResources().getString(R.string.STATUS_PAID_AD_EXPIRED));
				objStatus.put("value", json.get(String.valueOf(4)));
				objStatus.put("status", 4);
				rows.put(objStatus);
			}
			if (json.has(String.valueOf(6))) {
				JSONObject objStatus = new JSONObject();
				objStatus.put("name", mContext.getResources().getString(R.string.STATUS_INREVIEW));
				objStatus.put("value", json.get(String.valueOf(6)));
				objStatus.put("status", 6);
				rows.put(objStatus);
			}

			if (json.has(String.valueOf(7))) {
				// The status 3 count is added to the status 7 row, so {"7":2,"3":1} gives a value
				// of 3; status 3 without status 7 produces no row.
				int rejectedCnt = json.getInt(String.valueOf(7));

				if (json.has(String.valueOf(3)))
					rejectedCnt += json.getInt(String.valueOf(3));

				JSONObject objStatus = new JSONObject();
				objStatus.put("name", mContext.getResources().getString(R.string.STATUS_BLOCKED_BY_MODERATOR));
				objStatus.put("value", rejectedCnt);
				objStatus.put("status", 7);
				rows.put(objStatus);
			}
		} catch (JSONException e) {
		}

		// A JSONException stops processing at the failing status, so the rows built before it are
		// returned.
		return rows;
	}

}
