/*
 * Builds the contact list for one dealer from the JSON string in the "data" extra: one
 * social-links row (type 32), one row per phone (28), website and email rows (29), an address row
 * (31) and a work-hours row (30), each added only when its field has a value. If no rows result,
 * it shows the no-data layout instead of the list. Tapping a phone row stores the number in
 * phoneNumber and opens a bottom sheet whose call, copy, SMS and WhatsApp actions, wired in
 * bottomSheetDone, all read that field. Social links open their app with a browser fallback, and
 * website and email open a viewer or a mail chooser. Phone, social, website and email taps are
 * reported with logCompanyContact(dealerId).
 */
package com.selbevia.bazarkg.company;

import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.LinearLayout;

import androidx.core.view.LayoutInflaterCompat;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.selbevia.bazarkg.R;
import com.selbevia.bazarkg.adapters.RecycleViewAdapter;
import com.selbevia.bazarkg.base.RootActivity;
import com.selbevia.bazarkg.common.Utilities;
import com.selbevia.bazarkg.helpers.bottomsheet.BottomSheetContactFragment;
import com.selbevia.bazarkg.models.ItemObj;
import com.selbevia.bazarkg.network.ApiRestClient;
import com.mikepenz.fontawesome_typeface_library.FontAwesome;
import com.mikepenz.iconics.context.IconicsLayoutInflater;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class CompanyContactActivity extends RootActivity implements RecycleViewAdapter.OnItemClicked, BottomSheetContactFragment.CallbackClass {

	private final List<ItemObj> adapterArray = new ArrayList<>();
	/**
	 * A new sheet is made on each phone tap; every action listener in bottomSheetDone dismisses
	 * it, except SMS when it fails.
	 */
	private BottomSheetContactFragment      bottomSheetFragment;
	/**
	 * The last tapped phone number, set before the sheet is shown and read by the sheet actions
	 * and the permission callback.
	 */
	private String  phoneNumber;
	/**
	 * Stays 0 when there is no "data" extra or it fails to parse; sent as-is to logCompanyContact.
	 */
	private int dealerId = 0;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		LayoutInflaterCompat.setFactory(getLayoutInflater(), new IconicsLayoutInflater(getDelegate()));
		super.onCreate(savedInstanceState);

		setContentViewWithBackButton(R.layout.content_company_contact);
		setTitle(getResources().getString(R.string.contacts));

		Intent intent   =   getIntent();
		if (intent.hasExtra("data")){
			JSONObject  dataJson;
			try {
				dataJson    =   new JSONObject(intent.getStringExtra("data"));

				// Read first, so a missing "id" throws before any row is added and the no-data
				// layout is shown.
				dealerId = dataJson.getInt("id");
				JSONArray   phonesArray     =   new JSONArray();
				JSONObject  socailLinks	=	new JSONObject();
				// A null or absent "phones" leaves the empty array, and no phone rows are made.
				if (!dataJson.isNull("phones")){
					phonesArray     =   dataJson.getJSONArray("phones");
				}

				// Each social field is kept only when present, non-null and non-empty; the same
				// three-part check guards website, email, address and work hours.
				if (dataJson.has("instagram") && !dataJson.isNull("instagram") && !dataJson.getString("instagram").isEmpty()){
					socailLinks.put("instagram", dataJson.getString("instagram"));
				}

				if (dataJson.has("facebook") && !dataJson.isNull("facebook") && !dataJson.getString("facebook").isEmpty()){
					socailLinks.put("facebook", dataJson.getString("facebook"));
				}

				if (dataJson.has("youtube") && !dataJson.isNull("youtube") && !dataJson.getString("youtube").isEmpty()){
					socailLinks.put("youtube", dataJson.getString("youtube"));
				}

				// All links go into one row as a JSON object, for example
				// {"instagram":"shop","youtube":"shop"}.
				if (socailLinks.length() > 0){
					ItemObj newItem = new ItemObj("", "", 32,"sociallinks",false, false, -1);
					newItem.dataStr	=	socailLinks.toString();

					adapterArray.add(newItem);
				}

				for(int i= 0; i < phonesArray.length(); i++) {
					// A phone entry may be a JSON object or a plain string: {"number":"0555"}
					// gives "0555", and "0555" stays "0555".
					String  phone_number    =   Utilities.isJSONValid(phonesArray.getString(i))?phonesArray.getJSONObject(i).getString("number"):phonesArray.getString(i);
					ItemObj newItem         =   new ItemObj("",phone_number,28,"phone_" + i,false, false, -1);
					newItem.dataStr         =   phonesArray.get(i).toString();
					// Only the first phone row gets the phone icon.
					newItem.obj             =   i == 0?FontAwesome.Icon.faw_phone:null;
					adapterArray.add(newItem);
				}

				if (dataJson.has("website") && !dataJson.isNull("website") && !dataJson.getString("website").isEmpty()){
					// Website and email share type 29; onItemClick tells them apart by the key
					// "website" or "email".
					ItemObj newItem = new ItemObj("",dataJson.getString("website"),29,"website",false, false, -1);
					newItem.obj         =   FontAwesome.Icon.faw_chrome;

					adapterArray.add(newItem);
				}

				if (dataJson.has("email") && !dataJson.isNull("email") && !dataJson.getString("email").isEmpty()){
					ItemObj newItem = new ItemObj("",dataJson.getString("email"),29,"email",false, false, -1);
					newItem.obj         =   FontAwesome.Icon.faw_envelope;

					adapterArray.add(newItem);
				}

				if (dataJson.has("address") && !dataJson.isNull("address") && !dataJson.getString("address").isEmpty()){
					ItemObj newItem = new ItemObj("", dataJson.getString("address"), 31,"address", false, false, -1);
					newItem.obj         =   FontAwesome.Icon.faw_map_marker;

					adapterArray.add(newItem);
				}

				// The adapter's work-hours row (type 30) shows the company's hours as its title.
				if (dataJson.has("work_hours") && !dataJson.isNull("work_hours") && !dataJson.getString("work_hours").isEmpty()){
					ItemObj newItem = new ItemObj("", dataJson.getString("work_hours"), 30,"work_hours", false, false, -1);
					newItem.obj         =   FontAwesome.Icon.faw_clock;

					adapterArray.add(newItem);
				}

			} catch (JSONException e) {
				// A parse error stops building, but the rows added before it stay and are still
				// shown.
				Log.d("MyActivity", "JSONException = " + e);
			}
		}

		RecyclerView    mRecycleView    =   findViewById(R.id.recycler_view);

		// The adapter and layout manager are attached only when there is something to show.
		if (adapterArray.size() > 0){
			mRecycleView.setHasFixedSize(true);
			mRecycleView.setLayoutManager(new LinearLayoutManager(this));
			RecycleViewAdapter adapter = new RecycleViewAdapter(this, adapterArray);
			adapter.setOnClick(this);
			mRecycleView.setAdapter(adapter);
		}else {
			((LinearLayout)findViewById(R.id.noData_layout)).setVisibility(View.VISIBLE);
			mRecycleView.setVisibility(View.GONE);
		}
	}

	@Override
	public void onItemClick(int p, ItemObj item) {
		// Type 28 is a phone row; its title is the number as displayed.
		if (item.type == 28){
			phoneNumber     =   item.title;
			showContactOptionsBottomSheet(phoneNumber);

			ApiRestClient.logCompanyContact(dealerId);
		}else if (item.type == 32){
			// The type 32 branch reads item.key as the network name and item.dataStr as the bare
			// handle or path.
			if (item.key.equals("instagram")){
				// Sets the package so the "_u/" link opens in the Instagram app; if the app is
				// absent, ActivityNotFoundException falls back to the plain profile URL in a
				// browser.
				Uri uri = Uri.parse("http://instagram.com/_u/" + item.dataStr);
				Intent likeIng = new Intent(Intent.ACTION_VIEW, uri);

				likeIng.setPackage("com.instagram.android");

				try {
					startActivity(likeIng);
				} catch (ActivityNotFoundException e) {
					startActivity(new Intent(Intent.ACTION_VIEW,
							Uri.parse("http://instagram.com/" + item.dataStr)));
				}
			}else if (item.key.equals("facebook")) {
				PackageManager pm = getPackageManager();
				String  facebookUrl		=	"https://www.facebook.com/" + item.dataStr;
				Uri uri;
				try {
					PackageInfo packageInfo = pm.getPackageInfo("com.facebook.katana", 0);
					// The installed Facebook app's version code picks the URI scheme; if the app
					// is absent, NameNotFoundException opens the web URL instead.
					if (packageInfo.versionCode >= 3002850) { //newer versions of fb app
						uri = Uri.parse("fb://facewebmodal/f?href=" + facebookUrl);
					} else { //older versions of fb app
						uri = Uri.parse("fb://page/0000000000000000");
					}
					Intent facebookIntent = new Intent(Intent.ACTION_VIEW);
					facebookIntent.setData(uri);

					if (facebookIntent.resolveActivity(getPackageManager()) != null) {
						startActivity(facebookIntent);
					} else {
						startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(facebookUrl)));
					}

				} catch (PackageManager.NameNotFoundException e) {
					startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(facebookUrl)));
				}
			}else if (item.key.equals("youtube")){
				String  youtubeUrl;
				if (item.dataStr.contains("channel/")){
					youtubeUrl		=	"https://www.youtube.com/" + item.dataStr;
				}else {
					youtubeUrl		=	"https://www.youtube.com/@" + item.dataStr;
				}

				try {
					Intent youtubeIntent = new Intent(Intent.ACTION_VIEW);
					// Targets the YouTube app first; the catch sends the same URL without a
					// package so any browser can open it.
					youtubeIntent.setPackage("com.google.android.youtube");
					youtubeIntent.setData(Uri.parse(youtubeUrl));
					startActivity(youtubeIntent);
				} catch (ActivityNotFoundException ex) {
					Intent youtubeIntent = new Intent(Intent.ACTION_VIEW);
					youtubeIntent.setData(Uri.parse(youtubeUrl));
					startActivity(youtubeIntent);
				}
			}
			// Logged for every type 32 tap, whatever the key.
			ApiRestClient.logCompanyContact(dealerId);
		}else if (item.type == 29){
			if (item.key.equals("website")){
				Uri webpage;
				if (item.title.startsWith("http://") || item.title.startsWith("https://")){
					webpage = Uri.parse(item.title);
				}else {
					webpage = Uri.parse("http://" + item.title);
				}
				startActivity(new Intent(Intent.ACTION_VIEW, webpage));
			}else if (item.key.equals("email")){
				// ACTION_SENDTO with a mailto URI limits the chooser to email apps; subject and
				// body start empty.
				Intent intent = new Intent(Intent.ACTION_SENDTO, Uri.fromParts(
						"mailto",item.title, null));
				intent.putExtra(Intent.EXTRA_SUBJECT, "");
				intent.putExtra(Intent.EXTRA_TEXT, "");
				startActivity(Intent.createChooser(intent, getResources().getString(R.string.write_email)));
			}

			ApiRestClient.logCompanyContact(dealerId);
		}
	}

	public void showContactOptionsBottomSheet(String number){
		// This activity is passed as the CallbackClass; bottomSheetDone wires the action rows
		// inside the view it receives.
		bottomSheetFragment =   new BottomSheetContactFragment(this);

		Bundle  bundle =  new Bundle();
		// The number is passed as the sheet's "title" argument.
		bundle.putString("title", number);
		bottomSheetFragment.setArguments(bundle);

		bottomSheetFragment.show(getSupportFragmentManager(), bottomSheetFragment.getTag());
	}

	@Override
	public void bottomSheetDone(View v) {
		((LinearLayout)v.findViewById(R.id.call_action_lt)).setOnClickListener(view -> {
			onCall(phoneNumber);
			bottomSheetFragment.dismiss();
		});

		((LinearLayout)v.findViewById(R.id.copy_action_lt)).setOnClickListener(view -> {
			Utilities.copyToClipboard(this, phoneNumber, getResources().getString(R.string.number_copied));
			bottomSheetFragment.dismiss();
		});

		((LinearLayout)v.findViewById(R.id.sms_action_lt)).setOnClickListener(view -> {
			try {
				// An sms: URI with a prefilled "sms_body"; a SecurityException shows an error
				// dialog and leaves the sheet open.
				Intent smsIntent = new Intent(Intent.ACTION_VIEW, Uri.parse("sms:" + phoneNumber));
				smsIntent.putExtra("sms_body", getResources().getString(R.string.request_from_mashina));
				startActivity(smsIntent);
				bottomSheetFragment.dismiss();
			}catch (SecurityException e){
				Utilities.showDialog(this, getResources().getString(R.string.error_occured_please_try_again));
			}
		});

		((LinearLayout)v.findViewById(R.id.whatsapp_action_lt)).setOnClickListener(view -> {
			// The number goes into the URL as stored; the intent runs only if WhatsApp is
			// installed, otherwise a dialog explains, and the sheet closes either way.
			String url = "https://api.whatsapp.com/send?phone=" + phoneNumber + "&text=";
			Intent i = new Intent(Intent.ACTION_VIEW);
			i.setData(Uri.parse(url));
			if (Utilities.isAppInstalled(CompanyContactActivity.this, "com.whatsapp")){
				i.setPackage("com.whatsapp");
				startActivity(i);
			}else {
				Utilities.showDialog(this, getResources().getString(R.string.whatsapp_not_installed));
			}
			bottomSheetFragment.dismiss();
		});

		LinearLayout    whatsapp_business_action_lt     =   v.findViewById(R.id.whatsapp_business_action_lt);
		// The WhatsApp Business row is shown and wired only when that app is installed; otherwise
		// it is hidden.
		if (Utilities.isAppInstalled(this, "com.whatsapp.w4b")){
			whatsapp_business_action_lt.setVisibility(View.VISIBLE);
			whatsapp_business_action_lt.setOnClickListener(view -> {
				String url = "https://api.whatsapp.com/send?phone=" + phoneNumber + "&text=";
				Intent i = new Intent(Intent.ACTION_VIEW);
				i.setData(Uri.parse(url));
				i.setPackage("com.whatsapp.w4b");
				startActivity(i);

				bottomSheetFragment.dismiss();
			});
		}else {
			whatsapp_business_action_lt.setVisibility(View.GONE);
		}
	}

	public void onCall(String number) {
		try {
			Intent intent = new Intent(Intent.ACTION_DIAL);
			// Trims and then URI-encodes the number so spaces or "+" survive in the tel: URI;
			// ACTION_DIAL only opens the dialer with the number filled in.
			Uri uriTel = Uri.parse("tel:" + Uri.encode(number.trim()));
			intent.setData(uriTel);
			startActivity(intent);
		}catch (SecurityException e){
			Utilities.showDialog(this, getResources().getString(R.string.error_occured_please_try_again));
		}
	}

	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
		super.onRequestPermissionsResult(requestCode, permissions, grantResults);

		// For request code 123, a granted first result dials phoneNumber again; a denial or an
		// empty result does nothing.
		if (requestCode == 123){
			if (grantResults.length > 0) {
				if (grantResults[0] == PackageManager.PERMISSION_GRANTED){
					onCall(phoneNumber);
				}
			}
		}
	}

	@Override
	protected void onResume() {
		super.onResume();

		// The screen name here is a fixed literal, not a string resource.
		mFirebaseAnalytics.setCurrentScreen(this,"Контакты бизнеса" ,null);
	}
}
