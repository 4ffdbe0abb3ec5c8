/*
 * Turns one raw ad object from the server into a flat JSONObject of display-ready fields. build
 * reads the dates, picks a thumbnail and formats prices using the "categoryChildren" and
 * "currency" maps held by SharedData. It turns region, town, district and micro district ids into
 * names through parseProperty, and copies the other fields, giving defaults to those that may be
 * null. If any required key is missing or has the wrong type, the JSONException makes the whole
 * result null.
 */
package com.selbevia.bazarkg.models;

import android.app.Activity;

import com.selbevia.bazarkg.R;
import com.selbevia.bazarkg.common.SharedData;
import com.selbevia.bazarkg.common.Utilities;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class AdModel {
	/**
	 * Supplies the lookup maps and parseProperty name resolution that build depends on.
	 */
	private final SharedData app;
	/**
	 * Used here only to read the negotiable string resource.
	 */
	private final Activity context;

	public AdModel(Activity c, SharedData a) {
		app = a;context = c;
	}

	// public function for creating json pertinent to this ad
	public JSONObject build(JSONObject json) {
		// Stays empty when the ad has no images and no usable video thumbnail.
		String image_url = "";
		String num_of_pictures = "0";
		JSONObject dataObj = json;

		try {
			// Every getString here throws JSONException if the key is missing, which makes build
			// return null.
			String created_at = Utilities.parseDate(dataObj.getString("created_at"));
			String created_at_human = Utilities.parseToHumanDate(dataObj.getString("created_at"));

			String upped_at = Utilities.parseDate(dataObj.getString("upped_at"));
			String upped_at_human = Utilities.parseToHumanDate(dataObj.getString("upped_at"));
			String sDate = Utilities.parseDateToTimestamp(dataObj.getString("upped_at"));

			String upped_at_icon = "0";

			// Compares the raw strings, so the icon flag is "1" whenever upped_at differs
			// textually from created_at.
			if (!dataObj.getString("created_at").equals(dataObj.getString("upped_at")))
				upped_at_icon = "1";

			// The first image's "square" url becomes the thumbnail, and the image count comes from
			// this same array.
			JSONArray pictures = (JSONArray) dataObj.get("images");
			// Extracting url from 1st item
			if (pictures.length() > 0) {
				image_url = ((JSONObject) pictures.get(0)).getString("square");
			} else {
				// The video thumbnail is used only when both video fields are non-null and
				// non-empty.
				if (!dataObj.isNull("video_url") && !dataObj.isNull("video_thumbnail")
						&& dataObj.getString("video_url").length() > 0
						&& dataObj.getString("video_thumbnail").length() > 0)
					image_url = dataObj.getString("video_thumbnail");
			}

			// Number of pictures
			num_of_pictures = String.valueOf(pictures.length());

			// Determining price
			JSONArray prices = new JSONArray(dataObj.getString("prices"));
			// Holds the raw price in the ad's own currency, and stays 0 when no entry matches or
			// the category shows no prices.
			long price_id = 0;
			String price_default = "";
			String price_other = "";

			JSONObject result = new JSONObject();

			// Finds the ad's category by id; an unknown category gives null, and then the price
			// block is skipped.
			JSONObject categoryChildren = app.getMapData("categoryChildren").get(dataObj.getString("category"));

			// Prices are built only for categories with a known rootParentId other than these two
			// ids; otherwise all three price values stay blank.
			if (categoryChildren != null && categoryChildren.has("rootParentId") && categoryChildren.getInt("rootParentId") != 1000362 && categoryChildren.getInt("rootParentId") != 2003702) {
				// Entries are processed in order, so if several match the ad currency the last one
				// wins, and likewise for price_other.
				for (int ii = 0, ll = prices.length(); ii < ll; ii++) {
					JSONObject price = (JSONObject) prices.get(ii);
					// A price entry's "id" is a currency id, resolved against the shared currency
					// map.
					JSONObject currency = Utilities.findObjByIdFromMap(app.getMapData("currency"), Integer.valueOf(price.getString("id")));
					String priceStr;
					try {
						// With comma grouping, 1500000 formats as "1,500,000" and becomes "1 500
						// 000".
						priceStr = String.format("%,d", Long.valueOf(price.getString("price")))
								.replace(',', ' ');
					} catch (NumberFormatException e) {
						// Price text that is not a whole number is shown as it is.
						priceStr = price.getString("price");
					}

					// The entry in the ad's own currency becomes the default price, and every
					// other entry fills price_other.
					if (currency.getInt("id") == dataObj.getInt("currency_id")) {
						price_id = price.getLong("price");
						// A zero price shows the negotiable text and clears price_other, but a
						// later non-matching entry can set price_other again.
						if (price.getInt("price") == 0) {
							price_default = context
									.getString(R.string.negotiable);
							price_other = "";
						} else {
							// Currency 1 puts its sign after the amount, others before it
							if (currency.getInt("id") == 1)
								price_default = priceStr + " " + currency.getString("sign");
							else
								price_default = currency.getString("sign") + priceStr;
						}
					} else {
						// A zero price in another currency leaves price_other empty.
						if (price.getInt("price") == 0) {
							price_other = "";
						} else {
							if (currency.getInt("id") == 1)
								price_other = priceStr + " " + currency.getString("sign");
							else
								price_other = currency.getString("sign") + priceStr;
						}
					}
				}
			} else {
				price_id = 0;
				price_default = "";
				price_other = "";
			}
			result.put("category", dataObj.get("category"));

			result.put("fields", dataObj.get("fields"));
			result.put("ad_id", dataObj.getString("id"));
			result.put("region_id", dataObj.getString("region"));
			// Region, town, district and micro district are each stored twice, once as the raw id
			// and once as the name from parseProperty.
			result.put("region", app.parseProperty("region", dataObj.get("region")));
			result.put("town_id", dataObj.getString("town"));
			result.put("town", app.parseProperty("town", dataObj.get("town")));
			result.put("imageUrl", image_url);
			result.put("numOfImages", num_of_pictures);
			// Images are stored as JSON text here, while "phones" below stays an array.
			result.put("images", dataObj.getString("images"));
			result.put("created_at", created_at);
			result.put("created_at_human", created_at_human);
			result.put("upped_at", upped_at);
			result.put("upped_at_human", upped_at_human);
			result.put("sDate", sDate);
			result.put("upped_at_icon", upped_at_icon);
			result.put("slug", dataObj.getString("slug"));
			result.put("phones", dataObj.getJSONArray("phones"));
			result.put("user_id", dataObj.getString("user_id"));
			// comment_allowed defaults to 1 when the value is null.
			result.put("comment_allowed",
					(!dataObj.isNull("comment_allowed")) ? dataObj.getInt("comment_allowed") : 1);
			result.put("currency_id", dataObj.getString("currency_id"));
			result.put("price_id", price_id);
			result.put("price_default", price_default);
			result.put("price_other", price_other);
			result.put("counter", dataObj.getString("counter"));
			// The counter defaults to 0 when the key is absent or null.
			result.put("favourite_counter",
					(dataObj.has("favourite_counter") && !dataObj.isNull("favourite_counter")) ? dataObj
							.getInt("favourite_counter") : 0);
			result.put("comment_count", dataObj.getString("comment_count"));
			result.put("featured", dataObj.getString("featured"));
			result.put("latitude", dataObj.get("latitude"));
			result.put("longitude", dataObj.get("longitude"));
			result.put("title", dataObj.get("title"));
			result.put("description", dataObj.get("description"));
			result.put("district", app.parseProperty("district", dataObj.get("district")));
			result.put("district_id", dataObj.get("district"));
			result.put("micro_district", app.parseProperty("micro_district", dataObj.get("micro_district")));
			result.put("micro_district_id", dataObj.get("micro_district"));

			result.put("is_favourite", dataObj.get("is_favourite"));

			result.put("unread_count", dataObj.get("unread_count"));
			result.put("video_url", dataObj.get("video_url"));
			result.put("video_thumbnail", dataObj.get("video_thumbnail"));
			result.put("status", dataObj.get("status"));
			// The dealer fields default to 0 or an empty string when they are absent or null.
			result.put("dealer_id", (dataObj.has("dealer_id") && !dataObj.isNull("dealer_id")) ? dataObj.getInt("dealer_id") : 0);
			result.put("dealer_name", (dataObj.has("dealer_name") && !dataObj.isNull("dealer_name")) ? dataObj.getString("dealer_name") : "");
			result.put("dealer_image", (dataObj.has("dealer_image") && !dataObj.isNull("dealer_image")) ? dataObj.getString("dealer_image") : "");

			result.put("user_image", dataObj.get("user_image"));
			result.put("user_name", dataObj.get("user_name"));
			result.put("user_hash", dataObj.get("user_hash"));

			// Lifts field_1 to the top level; if "fields" is not an object, getJSONObject throws
			// and the result is null.
			if (dataObj.has("fields") && dataObj.getJSONObject("fields").has("field_1"))
				result.put("field_1", dataObj.getJSONObject("fields").get("field_1"));


			result.put("is_vip", dataObj.get("is_vip"));
			// isNull is also true for a missing key, so an absent or null date becomes an empty
			// string.
			result.put("vipped_until", dataObj.isNull("vipped_until") ? "" : dataObj.get("vipped_until"));

			result.put("ad_color", dataObj.get("ad_color"));
			result.put("ad_dark_color", dataObj.get("ad_dark_color"));
			result.put("colored_until", dataObj.isNull("colored_until") ? "" : dataObj.get("colored_until"));

			result.put("is_autoup", dataObj.get("is_autoup"));
			result.put("autoup_until", dataObj.isNull("autoup_until") ? "" : dataObj.get("autoup_until"));

			result.put("is_urgent", dataObj.get("is_urgent"));
			result.put("urgent_until", dataObj.isNull("urgent_until") ? "" : dataObj.get("urgent_until"));

			result.put("is_top", dataObj.get("is_top"));
			result.put("topped_until", dataObj.isNull("topped_until") ? "" : dataObj.get("topped_until"));

			// block_reason is added only when it is present and not null.
			if (dataObj.has("block_reason") && !dataObj.isNull("block_reason"))
				result.put("block_reason", dataObj.getString("block_reason"));

			if (dataObj.has("banner"))
				result.put("banner", dataObj.get("banner"));

			// Builds a location such as "Town, Micro" from the resolved names, or just the town
			// when the micro district name is empty.
			String town = result.getString("town");
			result.put("location", !result.getString("micro_district").isEmpty() ? (town + ", " + result.getString("micro_district")) : town);
			if (dataObj.has("banner")) result.put("banner", dataObj.get("banner"));

			return result;
		} catch (JSONException e) {
			// Callers must handle a null result, which follows any JSONException.
			return null;
		}
	}
}
