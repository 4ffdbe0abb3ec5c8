/*
 * Shows a promotional web page and, once the user is logged in and has enough ads, swaps it for a
 * form for creating a shop profile. init() builds the form rows as an ordered map of ItemObj
 * entries, and the map's insertion order is the order of the adapter's rows. Row clicks and
 * bottom-sheet picks write their values into the shared postParams JSON object. submitAd()
 * validates the rows, posts postParams, then chains logo upload, banner upload and finish()
 * through nested HTTP callbacks. The form exists only after the self-info callback has run init().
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
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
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
import com.google.firebase.analytics.FirebaseAnalytics;
import com.gun0912.tedpicker.Config;
import com.gun0912.tedpicker.ImagePickerActivity;
import com.loopj.android.http.JsonHttpResponseHandler;
import com.loopj.android.http.RequestParams;
import com.mikepenz.iconics.context.IconicsLayoutInflater;

import cz.msebera.android.httpclient.Header;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Acts as the form adapter's click listener, the bottom sheet's selection callback and the
 * listener for loaded self-info.
 */
public class CreateCompanyActivity extends RootActivity implements PostAdAdapter.OnItemClicked, BottomSheetCustomFragment.CallbackClass, SharedData.SelfInfoListener {
	private RecyclerView mRecyclerView;
	private CustomProgressDialog progressDialog;
	/**
	 * Request body built up as the user edits rows; keys are item keys, plus "source" and
	 * "phones".
	 */
	public JSONObject postParams;
	/**
	 * Form rows keyed by name; LinkedHashMap keeps insertion order, so a key's position here is
	 * its adapter position.
	 */
	public LinkedHashMap<String, ItemObj> items;
	private BottomSheetCustomFragment bottomSheetCustomFragment;
	/**
	 * Static reference set in init(), used as the context for upload toasts and for converting
	 * picked image URIs.
	 */
	public static Activity activity;
	/**
	 * imgType remembers which image row asked for the picker, so a permission grant can reopen it;
	 * phoneKey numbers the phone rows.
	 */
	private int imgType, phoneKey;
	/**
	 * Views of the logo and banner rows; a non-null value is what makes submitAd upload that
	 * image.
	 */
	private ImageView userImage_img, bannerImage_img;
	/**
	 * Numbers the user has switched on; submitAd requires at least one.
	 */
	private List<String> phonesList;
	/**
	 * Map keys of the rows that the extra-settings switch shows and hides together.
	 */
	private final List<String> extraSettingsFields = new ArrayList<>(Arrays.asList("banner", "address", "website", "instagram", "facebook", "youtube", "email"));
	private PostAdAdapter postAdAdapter;
	private final String EXTRA_SETTINGS_KEY = "extra_settings";
	private WebView webView;

	@Override
	protected void onCreate(final Bundle savedInstanceState) {
		// A LayoutInflater accepts a factory only once, so the Iconics factory has to be installed
		// before super.onCreate. Wrapping getDelegate() keeps AppCompat's own view inflation
		// behind it.
		LayoutInflaterCompat.setFactory(getLayoutInflater(), new IconicsLayoutInflater(getDelegate()));
		super.onCreate(savedInstanceState);
		setContentViewWithCloseButton(R.layout.activity_create_magazine);
		setTitle(getResources().getString(R.string.magazine_on_bazar));
		progressDialog = new CustomProgressDialog(this, R.style.CustomProgressDialogTheme);
		webView = findViewById(R.id.webView);
		webView.getSettings().setJavaScriptEnabled(true);
		// Returning true from shouldOverrideUrlLoading cancels navigation, so links tapped inside
		// the page do nothing and the view stays on the promo page.
		webView.setWebViewClient(new WebViewClient() {
			@Override
			public void onReceivedError(WebView view, WebResourceRequest request, WebResourceError error) {
				super.onReceivedError(view, request, error);
			}

			@Override
			public boolean shouldOverrideUrlLoading(WebView view, String url) {
				return true;
			}

			@Override
			public void onLoadResource(WebView view, String url) {
			}

			@Override
			public void onPageFinished(WebView view, String url) {

			}
		});
		// Adds a dark-theme flag to the query only when the device is in night mode.
		final String isNightMode = Utilities.isNightMode(this.getApplicationContext()) ? "&isDark=1" : "";
		// "ru" gets no path segment; any other language gets one, e.g. "en" gives "/en".
		final String lang = SharedData.language.equals("ru") ? "" : "/" + SharedData.language;

		webView.loadUrl("https://www.bazar.kg"+ lang + "/shop-promo?app_view" + isNightMode);
		webView.setVisibility(View.VISIBLE);

		Button button = findViewById(R.id.create_magazine_btn);

		// Users who are not logged in go to login; onResume then runs again and loads self-info.
		button.setOnClickListener(view -> {
			try {
				if (!SharedData.isLoggedIn) {
					Utilities.openLoginPage(CreateCompanyActivity.this);
					return;
				}
				// The cached self-info JSON must contain ad_count; if it is missing, getInt throws
				// and the click only logs.
				JSONObject selData = new JSONObject(app.getStringFromPref("selfInfoData"));
				// With ad_count 12 the form replaces the web page; with 9 a dialog shows the
				// limit, formatted with "10".
				if (selData.getInt("ad_count") >= 10) {
					webView.setVisibility(View.GONE);
					mRecyclerView.setVisibility(View.VISIBLE);
					button.setVisibility(View.GONE);
					setTitle(getResources().getString(R.string.create_magazine));
					Bundle bundle = new Bundle();
					bundle.putString(FirebaseAnalytics.Param.CONTENT_TYPE, "create_shop_promo_page");
					bundle.putString(FirebaseAnalytics.Param.ITEM_ID, app.getUserObject().getString("id"));
					mFirebaseAnalytics.logEvent("create_shop", bundle);
				} else {
					Utilities.showDialog(CreateCompanyActivity.this, getResources().getString(R.string.create_shop_limit_msg, String.valueOf(10)));
				}
			} catch (JSONException e) {
				Log.d("MyActivity", "JSONException e = " + e.getMessage());
			}
		});

	}

	@Override
	public void onSelfInfoLoaded(JSONObject userObject) {
		// The form is built only here, after self-info has arrived.
		init();
	}

	private void init() {
		try {
			postParams = new JSONObject();
			// "source" is present from the start, so postParams is never empty when submitAd reads
			// its names.
			postParams.put("source", 1);
			activity = this;

			items = new LinkedHashMap<>();
			items.put("logo", new ItemObj(getResources().getString(R.string.magazine_logo), "", 34, "logo", true, true, -1));
			items.put("name", new ItemObj(getResources().getString(R.string.title), "", 23, "name", true, true, -1));
			items.put("description", new ItemObj(getResources().getString(R.string.short_description), "", 39, "description", true, true, -1));

			///Phones Section
			ItemObj phoneHeader = new ItemObj("", getResources().getString(R.string.phone), 0, "phone_header", true, false, -1);
			items.put("phone_header", phoneHeader);
			// Each saved phone becomes a switch row keyed "phone_N". For two saved numbers the
			// keys are phone_0 and phone_1, and phoneKey ends at 2.
			phoneKey = 0;
			phonesList = app.getPhones();
			for (int i = phoneKey; i < phonesList.size(); i++) {
				addPhone(phonesList.get(i));
				phoneKey++;
			}
			// Replaced with an empty list, so saved numbers start switched off and only numbers
			// the user turns on are sent.
			phonesList = new ArrayList<>();
			ItemObj phoneSpace = new ItemObj("", "", 0, "space", true, false, -1);
			items.put("space", phoneSpace);
			/// end phones section

			//extra settings key
			ItemObj extraSettings = new ItemObj(getResources().getString(R.string.extra_settings), "", 7, "extra_settings", true, false, -1);
			// Stored under the map key "negotiable". The click handler matches obj.key against
			// EXTRA_SETTINGS_KEY, not this map key.
			items.put("negotiable", extraSettings);

			//fields handled by extra settings
			ItemObj bannerField = new ItemObj(getResources().getString(R.string.ad_cover), "", 35, "banner", true, false, -1);
			// Starts hidden; toggleFields reveals it together with the other extraSettingsFields
			// rows.
			bannerField.isHidden = true;
			items.put("banner", bannerField);

			ItemObj adressField = new ItemObj(getResources().getString(R.string.address), "", 23, "address", true, false, -1);
			adressField.isHidden = true;
			items.put("address", adressField);

			ItemObj emailField = new ItemObj(Utilities.toCamelCase(getResources().getString(R.string.email)), "", 23, "email", true, false, -1);
			emailField.isHidden = true;
			items.put("email", emailField);

			ItemObj websiteField = new ItemObj(Utilities.toCamelCase(getResources().getString(R.string.website)), "", 23, "website", true, false, -1);
			websiteField.isHidden = true;
			items.put("website", websiteField);

			ItemObj instagramField = new ItemObj("Instagram", "", 41, "instagram", true, false, -1);
			instagramField.isHidden = true;
			items.put("instagram", instagramField);

			ItemObj facebookField = new ItemObj("Facebook", "", 41, "facebook", true, false, -1);
			facebookField.isHidden = true;
			items.put("facebook", facebookField);

			ItemObj youtubeField = new ItemObj("Youtube", "", 41, "youtube", true, false, -1);
			youtubeField.isHidden = true;
			items.put("youtube", youtubeField);

			// Last row. Its type 8 makes onItemClick call submitAd.
			items.put("savead", new ItemObj("", getResources().getString(R.string.create_magazine), 8, "savead", true, false, -1));

			// The adapter receives the same map instance, so later changes to items show up after
			// a notify call.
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
			Log.d("MyActivity", "JSONException ex = " + ex);
		}
	}

	/**
	 * Walks the subkey chain. For A→B→C, resetting from A clears B and C and removes their values
	 * from postParams. The walk stops at an empty subkey or one that is not in items.
	 */
	private void resetDependencyItems(ItemObj obj) {
		if (obj.subkey != null && !obj.subkey.isEmpty() && items.containsKey(obj.subkey)) {
			ItemObj obj2 = items.get(obj.subkey);
			obj2.selectedIndex = -1;
			obj2.title = "";
			obj2.dataStr = null;
			obj2.adapterPosition = null;
			obj2.valStatus = "normal";
			obj2.obj = null;
			obj2.selectedData = null;
			postParams.remove(obj2.key);
			resetDependencyItems(obj2);
		}
	}

	@Override
	public void onItemClick(int position, ItemObj obj) {
		if (position == -1) {
			//restore default
			obj.selectedIndex = -1;
			obj.title = "";
			obj.adapterPosition = null;
			obj.valStatus = "normal";
			obj.obj = null;
			obj.selectedData = null;
			// Type 2 rows keep dataStr because the type 2 branch below reads it as the option
			// list.
			if (obj.type != 2) obj.dataStr = null;
			resetDependencyItems(obj);
			postParams.remove(obj.key);
			// Refreshes only the cleared row when its key is found; otherwise redraws the whole
			// list.
			int updatePosition = Utilities.getPositionFromHashMapByKey(items, obj.key);
			if (updatePosition > -1) postAdAdapter.notifyItemChanged(updatePosition);
			else postAdAdapter.notifyDataSetChanged();
			return;
		}
		try {

			if (obj.type == 8) {
				// Save ad button
				submitAd();

			} else if (obj.type == 1 || obj.type == 23 || obj.type == 41) {
				ItemObj tmpData = items.get(obj.key);
				tmpData.dataStr = obj.dataStr;
				tmpData.selectedIndex = -1;
				if (tmpData.dataStr != null && !tmpData.dataStr.isEmpty()) {
					tmpData.valStatus = "normal";
					tmpData.selectedIndex = 0;
				}
				// Empty strings are stored too; submitAd removes empty values only for hidden
				// rows.
				postParams.put(obj.key, obj.dataStr);

			} else if (obj.type == 2) {
				JSONArray listArr;
				// Without its own dataStr, the row's options come from the app's map data stored
				// under the row key.
				if (obj.dataStr == null) {
					listArr = new JSONArray(app.getMapData(obj.key).values());
				} else listArr = new JSONArray(obj.dataStr);
				// Saved so bottomSheetItemClicked can refresh this row and the one after it.
				obj.adapterPosition = position;
				bottomSheetCustomFragment = new BottomSheetCustomFragment(obj, listArr, this);
				bottomSheetCustomFragment.setCallback(this);
				bottomSheetCustomFragment.show(getSupportFragmentManager(), bottomSheetCustomFragment.getTag());

			} else if (obj.type == 34) {
				// The logo row (type 34) passes its ImageView in obj.obj; doUploadImage later puts
				// the picked bitmap there.
				userImage_img = (ImageView) obj.obj;
				imgType = obj.type;
				startMediaPicker(obj.type);

			} else if (obj.type == 35) {
				bannerImage_img = (ImageView) obj.obj;
				imgType = obj.type;
				startMediaPicker(obj.type);

			} else if (obj.type == 3 || obj.type == 39) {
				ItemObj tmpData = items.get(obj.key);
				tmpData.dataStr = obj.dataStr;
				tmpData.selectedIndex = -1;
				if (tmpData.dataStr != null && !tmpData.dataStr.isEmpty()) {
					tmpData.valStatus = "normal";
					tmpData.selectedIndex = 0;
				}
				postParams.put(obj.key, obj.dataStr);

			} else if (obj.type == 7) {
				// Switch payloads are JSON such as {"status":true,"value":"…"}; a missing status
				// throws and the click is ignored.
				JSONObject statusObj = new JSONObject(obj.dataStr);
				boolean status = statusObj.getBoolean("status");
				ItemObj tmpData = items.get(obj.key);
				// items.get returns null when obj.key is not a map key, and then the stored switch
				// state is left as it was.
				if (tmpData != null) {
					JSONObject switchData = new JSONObject();
					switchData.put("status", status);
					tmpData.dataStr = switchData.toString();
				}
				if (obj.key.equals(EXTRA_SETTINGS_KEY)) {
					// Turning the switch on shows every extraSettingsFields row and turning it off
					// hides them; the full refresh redraws them all.
					toggleFields(extraSettingsFields, status);
					postAdAdapter.notifyDataSetChanged();
					postParams.put(obj.key, status ? "1" : "0");
				} else if (obj.key.contains("phone")) {

					// The contains check prevents duplicates, and "phones" is rewritten as the
					// whole list each time. Switching on "555" and "777" and then off "555" sends
					// ["777"].
					String number = statusObj.getString("value");
					if (status) {
						if (!phonesList.contains(number)) phonesList.add(number);
					} else phonesList.remove(number);
					ItemObj tmpData1 = items.get(obj.key);
					if (tmpData1 != null) {
						JSONObject switchData = new JSONObject();
						switchData.put("status", status);
						switchData.put("value", number);
						tmpData1.dataStr = switchData.toString();
					}
					JSONArray listArr = new JSONArray(phonesList);
					postParams.put("phones", listArr);

				} else {
					// Any other switch is sent as "1" or "0".
					postParams.put(obj.key, status ? "1" : "0");
				}

			}


		} catch (JSONException ex) {

		}

	}

	@Override
	public void bottomSheetItemClicked(ItemObj obj, int selIndex, JSONObject data) {

		bottomSheetCustomFragment.dismiss();
		ItemObj selObj = items.get(obj.key);
		try {
			// The dependent row is enabled and reset, and gets its options from data[jsonkey].
			// Both its own value and its dependent's value leave postParams, and it stays hidden
			// if no options come back.
			if (obj.subkey != null && !obj.subkey.isEmpty()) {
				ItemObj subObj = items.get(obj.subkey);
				subObj.isEnabled = true;
				subObj.selectedIndex = -1;
				subObj.title = "";
				subObj.isHidden = false;
				subObj.dataStr = data.getString(obj.jsonkey);
				postParams.remove(subObj.key);
				postParams.remove(subObj.subkey);

				JSONArray arrData = new JSONArray(subObj.dataStr);
				if (arrData.length() < 1) subObj.isHidden = true;

				if (obj.adapterPosition != null) {
					// Refreshes the row right after the parent, where the dependent row is
					// expected to sit.
					postAdAdapter.notifyItemChanged(obj.adapterPosition + 1);
				}
			}
			// Multi-select: picks [{"id":3,"name":"A"},{"id":5,"name":"B"}] give the title "A, B"
			// (list brackets stripped) and post [3,5].
			if (obj.inputType == 2 && obj.selectedData != null) {
				selObj.selectedData = obj.selectedData;
				JSONArray selArr = new JSONArray(selObj.selectedData);
				List<String> selListName = new ArrayList<>();
				JSONArray selListId = new JSONArray();
				for (int i = 0; i < selArr.length(); i++) {
					JSONObject jsonOb = selArr.getJSONObject(i);
					selListName.add(jsonOb.getString("name"));
					selListId.put(jsonOb.getInt("id"));
				}
				data.put("name", selListName.toString().replace("[", "").replace("]", ""));
				postParams.put(selObj.key, selListId);
			} else {
				// A single pick posts the option's id as a string.
				postParams.put(selObj.key, data.getString("id"));
			}
			// The title prefers "value" and falls back to "name".
			selObj.title = data.has("value") ? data.getString("value") : data.getString("name");

			selObj.selectedIndex = selIndex;
			selObj.obj = obj.obj;
			selObj.adapterPosition = obj.adapterPosition;
			selObj.valStatus = "normal";

			if (obj.adapterPosition != null) postAdAdapter.notifyItemChanged(obj.adapterPosition);

		} catch (JSONException ex) {

		}
	}

	/**
	 * Rows named in keys are hidden when flag is false and shown when it is true. Every other row
	 * is made visible, whatever its earlier state.
	 */
	private void toggleFields(List<String> keys, boolean flag) {
		for (Map.Entry<String, ItemObj> entry : items.entrySet()) {
			ItemObj obj = entry.getValue();
			if (keys.contains(entry.getKey())) obj.isHidden = !flag;
			else obj.isHidden = false;
		}
	}

	/**
	 * Adds a switch row that starts off and carries the number in its payload. The last
	 * constructor argument is 1 only for the first phone.
	 */
	private void addPhone(final String phone) {
		try {
			JSONObject data = new JSONObject();
			data.put("status", false);
			data.put("value", phone);
			final String key = "phone_" + phoneKey;
			ItemObj phoneObject = new ItemObj(phone, "", 7, key, true, false, -1, phoneKey == 0 ? 1 : 0);
			phoneObject.dataStr = data.toString();
			items.put(key, phoneObject);

		} catch (JSONException ex) {
		}
	}


	/**
	 * Asks for the storage permissions that match the SDK level, with request code 123. Once they
	 * are granted, it opens a picker limited to exactly one image, passing imgType through the
	 * intent so onActivityResult knows which row to fill.
	 */
	public void startMediaPicker(int imgType) {
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU && !Utilities.hasPermissions(this, Constants.STORAGE_PERMISSIONS_33)) {
			ActivityCompat.requestPermissions(this, Constants.STORAGE_PERMISSIONS_33, 123);
		} else if (Build.VERSION.SDK_INT < Build.VERSION_CODES.TIRAMISU && !Utilities.hasPermissions(this, Constants.STORAGE_PERMISSIONS)) {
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
				ImagePickerActivity.setConfig(config);
				Intent intent = new Intent(this, ImagePickerActivity.class);
				intent.putExtra("type", imgType);
				startActivityForResult(intent, 13);
			} catch (SecurityException ex) {
				Utilities.showDialog(this, getResources().getString(R.string.error_occured_please_try_again));
			}

		}
	}

	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
		// Only the first grant result is checked. A grant reopens the picker for the image row
		// remembered in imgType.
		if (requestCode == 123) {
			if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
				startMediaPicker(imgType);
			} else {
				Utilities.showDialog(this, getResources().getString(R.string.error_occured_please_try_again));
			}
		}
	}

	/**
	 * Every outcome, success or failure, moves on to uploadBanner, so a failed logo upload never
	 * stops the chain. A JSON parse error adds a network notice to the message.
	 */
	private void uploadLogo(final int ad_id, final String message, final String ad_slug, Bitmap bitmap) {
		Utilities.showToastMsg(activity, getResources().getString(R.string.loading_logo));
		RequestParams params = getBitmapAsReqParams(bitmap);
		ApiRestClient.postPhotos("/dealer/" + ad_id + "/image/logo", params, new JsonHttpResponseHandler() {

			@Override
			public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
				try {
					if (response != null && response.has("outcome") && response.getString("outcome").equals("success")) {
						uploadBanner(ad_id, message, ad_slug);
					} else {
						uploadBanner(ad_id, message, ad_slug);
					}
				} catch (JSONException ex) {
					uploadBanner(ad_id, message + " " + getResources().getString(R.string.photos_cannot_be_uploaded_because_network_issues), ad_slug);
				}
			}

			@Override
			public void onSuccess(int statusCode, Header[] headers, JSONArray arr) {
				uploadBanner(ad_id, message, ad_slug);
			}

			@Override
			public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONObject errorResponse) {
				uploadBanner(ad_id, message, ad_slug);
			}

			@Override
			public void onFailure(int statusCode, Header[] headers, String responseString, Throwable throwable) {
				uploadBanner(ad_id, message, ad_slug);
			}
		});
	}

	private void uploadBanner(final int ad_id, final String message, final String ad_slug) {

		// With no banner row view, the chain ends here and the activity finishes.
		if (bannerImage_img == null) {
			submitComplete(ad_id, message, ad_slug);
			return;
		}

		// Reads back the bitmap that doUploadImage placed in the banner view.
		Bitmap bitmap = ((BitmapDrawable) (bannerImage_img).getDrawable()).getBitmap();
		Utilities.showToastMsg(activity, getResources().getString(R.string.loading_bannner));
		RequestParams params = getBitmapAsReqParams(bitmap);
		ApiRestClient.postPhotos("/dealer/" + ad_id + "/image/banner", params, new JsonHttpResponseHandler() {

			@Override
			public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
				// A JSON object whose outcome is not "success" only hides the dialog, and the
				// activity stays open.
				try {
					if (response != null && response.has("outcome") && response.getString("outcome").equals("success")) {
						submitComplete(ad_id, message, ad_slug);
					}
				} catch (JSONException ex) {
					submitComplete(ad_id, message + " " + getResources().getString(R.string.photos_cannot_be_uploaded_because_network_issues), ad_slug);
				}
				progressDialog.hide();
			}

			@Override
			public void onSuccess(int statusCode, Header[] headers, JSONArray arr) {
				submitComplete(ad_id, message, ad_slug);
				progressDialog.hide();
			}

			@Override
			public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONObject errorResponse) {
				submitComplete(ad_id, message, ad_slug);
				progressDialog.hide();
			}

			@Override
			public void onFailure(int statusCode, Header[] headers, String responseString, Throwable throwable) {
				submitComplete(ad_id, message, ad_slug);
				progressDialog.hide();
			}
		});
	}


	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent result) {
		super.onActivityResult(requestCode, resultCode, result);
		if (resultCode == Activity.RESULT_OK) {

			if (requestCode == 13 && resultCode == Activity.RESULT_OK) {

				ArrayList<Uri> imageUris = result.getParcelableArrayListExtra("image_uris");
				ArrayList<Bitmap> imageBits = Utilities.convertUriToBitmap(activity, imageUris, result);
				if (imageBits != null && imageBits.size() > 0) {
					for (Bitmap bitmap : imageBits) {
						doUploadImage(bitmap, result.getIntExtra("type", 0));
					}
				}

			} else {
				if (result.hasExtra("data")) {
					ItemObj obj = (ItemObj) result.getSerializableExtra("data");
					ItemObj target = null;
					target.title = obj.title;
				}
			}
		}
	}

	/**
	 * Only shows the picked bitmap and marks the row filled. The actual upload happens after the
	 * dealer is created.
	 */
	public void doUploadImage(Bitmap bitmap, final int type) {
		if (type == 34) {
			userImage_img.setImageBitmap(bitmap);
			ItemObj logoObj = items.get("logo");
			logoObj.selectedIndex = 0;
			logoObj.valStatus = "normal";
		} else if (type == 35) {
			bannerImage_img.setImageBitmap(bitmap);
			ItemObj logoObj = items.get("banner");
			logoObj.selectedIndex = 0;
			logoObj.valStatus = "normal";
		}
	}

	/**
	 * Validates rows and phones, removes empty values of hidden rows, posts postParams to /dealer,
	 * then runs logo upload, banner upload and finish in turn.
	 */
	private void submitAd() {
		if (!isValideToSubmit()) return;
		if (phonesList.size() < 1) {
			Utilities.showDialog(this, getResources().getString(R.string.one_phone_at_least_needed));
			return;
		}
		progressDialog.show();
		Utilities.showToastMsg(CreateCompanyActivity.this, getResources().getString(R.string.data_loading));
		try {
			// names() is a copy, so removing keys inside the loop is allowed. getString turns the
			// phones array into its text, which is never empty.
			JSONArray names = postParams.names();
			for (int i = 0; i < names.length(); i++) {
				String key = names.getString(i);
				String val = postParams.getString(key);
				ItemObj obj = items.get(key);
				if (val.isEmpty() && obj != null && obj.isHidden) postParams.remove(key);
			}
			Bundle bundle = new Bundle();
			bundle.putString(FirebaseAnalytics.Param.CONTENT_TYPE, "create_shop_submit_page");
			bundle.putString(FirebaseAnalytics.Param.ITEM_ID, app.getUserObject().getString("id"));
			mFirebaseAnalytics.logEvent("create_shop", bundle);
		} catch (JSONException ignored) {
		}

		ApiRestClient.postJsonBody("/dealer", postParams, new JsonHttpResponseHandler() {
			@Override
			public void onProgress(long bytesWritten, long totalSize) {

			}

			@Override
			public void onStart() {
			}

			@Override
			public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
				try {

					if (response != null && response.has("outcome") && response.getString("outcome").equals("success")) {
						JSONObject data = response.getJSONObject("data");
						String message = getResources().getString(R.string.post_ad_success_msg);
						// A returned token logs the user in before any image uploads start.
						if (data.has("token")) app.loginUser(data.getString("token"), getContentResolver());

						// Starts the chain at the logo when its view exists, otherwise at the
						// banner, otherwise finishes at once.
						if (userImage_img != null) {
							Bitmap bitmap = ((BitmapDrawable) (userImage_img).getDrawable()).getBitmap();
							uploadLogo(data.getInt("dealer_id"), message, data.getString("slug"), bitmap);
						} else if (bannerImage_img != null) {
							uploadBanner(data.getInt("dealer_id"), message, data.getString("slug"));
						} else {
							submitComplete(data.getInt("dealer_id"), message, data.getString("slug"));
						}
					} else {
						Utilities.showDialog(CreateCompanyActivity.this, getResources().getString(R.string.error_post_ad));
						progressDialog.hide();
					}
				} catch (JSONException ex) {
					Utilities.showDialog(CreateCompanyActivity.this, getResources().getString(R.string.error_post_ad));
					progressDialog.hide();
				}
			}

			@Override
			public void onSuccess(int statusCode, Header[] headers, JSONArray arr) {
				Utilities.showDialog(CreateCompanyActivity.this, getResources().getString(R.string.error_post_ad));
				progressDialog.hide();
			}

			@Override
			public void onFailure(int statusCode, Header[] headers, String responseString, Throwable throwable) {
				Utilities.showDialog(CreateCompanyActivity.this, getResources().getString(R.string.error_post_ad));
				progressDialog.hide();
			}

			@Override
			public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONObject errorResponse) {
				try {

					// Shows the server's user_message when there is one, and otherwise the fixed
					// fallback text. A body without the "error" outcome only hides the dialog.
					if (errorResponse != null && errorResponse.has("outcome") && errorResponse.getString("outcome").equals("error")) {
						JSONObject data = errorResponse.getJSONObject("data");
						String message = "Ошибка регистрации";
						if (data != null && data.has("user_message")) message = data.getString("user_message");
						Utilities.showDialog(CreateCompanyActivity.this, message);
					}

				} catch (JSONException ex) {
					Utilities.showDialog(CreateCompanyActivity.this, getResources().getString(R.string.error_post_ad));
				}
				progressDialog.hide();
			}

		});
	}

	/**
	 * Ignores its arguments and just closes the activity.
	 */
	private void submitComplete(final int id, final String message, final String slug) {
		finish();
	}

	/**
	 * Encodes the bitmap as JPEG at quality 100 under the "file" part. A null bitmap gives empty
	 * params. Closing the stream a second time in finally has no effect on a byte-array stream.
	 */
	private RequestParams getBitmapAsReqParams(Bitmap imageBitmap) {
		RequestParams params = new RequestParams();
		ByteArrayOutputStream outputStream = null;
		if (imageBitmap != null) {
			try {
				outputStream = new ByteArrayOutputStream();
				imageBitmap.compress(Bitmap.CompressFormat.JPEG, 100, outputStream);
				byte[] data = outputStream.toByteArray();
				params.put("file", new ByteArrayInputStream(data));
				outputStream.close();
			} catch (Exception e) {
				e.printStackTrace();
			} finally {
				try {
					if (outputStream != null) {
						outputStream.close();
					}
				} catch (Exception ignored) {
				}
			}
		}
		return params;
	}

	/**
	 * Stops at the first row that is required, visible and unfilled (selectedIndex < 0), for
	 * example an empty name. It marks that row as an error, names its hint in a toast and scrolls
	 * to it. An empty map fails validation.
	 */
	private boolean isValideToSubmit() {
		if (items.size() < 1) return false;
		int position = 0;
		boolean flag = true;
		for (Map.Entry<String, ItemObj> entry : items.entrySet()) {
			ItemObj obj = entry.getValue();
			if (obj.isRequired && !obj.isHidden && obj.selectedIndex < 0) {
				obj.valStatus = "error";
				postAdAdapter.notifyItemChanged(position);
				Utilities.showToastMsg(CreateCompanyActivity.this, getResources().getString(R.string.field_not_filled) + "\n\"" + obj.hint + "\"");
				mRecyclerView.scrollToPosition(position);
				flag = false;
				break;
			}
			position++;
		}
		return flag;
	}

	@Override
	protected void onResume() {
		super.onResume();
		// Also on the way back from the login that the create button opens. The listener is
		// registered before getSelfInfo() so the callback cannot be missed. The form (items,
		// phonesList, mRecyclerView) exists only after onSelfInfoLoaded has run init(), once.
		if (items == null) {
			app.onSelfInfoLoaded = this;
			app.onSelfProfileImageLoaded = this;
			app.getSelfInfo();
		}
		// Reports the screen name to analytics on every resume.
		mFirebaseAnalytics.setCurrentScreen(this, getResources().getString(R.string.post_ad), null);
	}

	@Override
	protected void onDestroy() {
		// Dismisses the dialog so it does not outlive the window.
		progressDialog.dismiss();
		super.onDestroy();
	}

	@Override
	public void onSelfProfileImageLoaded(Bitmap bitmap) {

	}
}
