/*
 * Stores a raw dealer ad object together with its numeric id.
 */
package com.selbevia.bazarkg.models;

import android.app.Activity;

import com.selbevia.bazarkg.common.SharedData;

import org.json.JSONException;
import org.json.JSONObject;

public class DealerAdModel extends AdModel {
	public int id;
	public JSONObject jsonObject;

	public DealerAdModel(Activity c, SharedData a) {
		super(c, a);
	}

	public void setData(JSONObject obj) {
		this.jsonObject = obj;

		try {
			// The object is already stored; if "id" is missing or not numeric, id keeps its
			// previous value, which starts at 0.
			this.id = obj.getInt("id");
		} catch (JSONException e) {
		}

	}

}
