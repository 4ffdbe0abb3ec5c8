/*
 * Loads the about text from the server and shows it, fills in the installed version name, and sets
 * up two buttons that each pass a fixed package name to Utilities.openApp. The request is
 * asynchronous, so the version and the buttons are set up while it is still in flight, and the
 * text view is only filled later from the success callback. An array reply, a transport failure
 * and an error status all end in the same error dialog.
 */
package com.selbevia.bazarkg.pages;

import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.text.Html;
import android.text.Spanned;
import android.text.method.ScrollingMovementMethod;
import android.widget.ImageButton;
import android.widget.TextView;

import com.selbevia.bazarkg.R;
import com.selbevia.bazarkg.base.RootActivity;
import com.selbevia.bazarkg.common.Utilities;
import com.selbevia.bazarkg.network.ApiRestClient;
import com.loopj.android.http.JsonHttpResponseHandler;

import cz.msebera.android.httpclient.Header;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class AboutViewActivity extends RootActivity {

    private TextView desc_txt;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentViewWithBackButton(R.layout.content_about_view);

        setTitle(getResources().getString(R.string.about_app));

        // Kept in a field so the response callback, which runs after onCreate returns, can still
        // reach the view.
        desc_txt = findViewById(R.id.desc_txt);

        ApiRestClient.getRaw("/public/data/about", null, new JsonHttpResponseHandler() {

            @Override
            public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
                try {
                    // Text is set only when outcome is "success". Any other outcome leaves the
                    // view empty without a dialog, and so does a reply missing outcome or data,
                    // because the JSONException is swallowed.
                    if (response.getString("outcome").equals("success")) {

                        Spanned codeString = Html.fromHtml(response.getString("data"));
                        desc_txt.setMovementMethod(new ScrollingMovementMethod());
                        // Html.fromHtml parses tags and entities, and toString drops the resulting
                        // spans, so markup such as links or bold is lost and only plain text is
                        // shown. The scrolling movement method lets long text scroll inside the
                        // view.
                        desc_txt.setText(codeString.toString());
                    }
                } catch (JSONException e) {
                }
            }

            // A top-level JSON array is not the expected shape, so it gets the same dialog as a
            // failure.
            @Override
            public void onSuccess(int statusCode, Header[] headers, JSONArray response) {
                Utilities.showDialog(AboutViewActivity.this, getResources().getString(R.string.error_about_app));
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONObject errorResponse) {
                Utilities.showDialog(AboutViewActivity.this, getResources().getString(R.string.error_about_app));
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, String responseString, Throwable throwable) {
                Utilities.showDialog(AboutViewActivity.this, getResources().getString(R.string.error_about_app));
            }
        });

        try {
            // Flags 0 asks for basic package info only. The app queries its own package name, and
            // the checked NameNotFoundException is only logged, which leaves the version view
            // unchanged.
            PackageInfo pInfo = getPackageManager().getPackageInfo(getPackageName(), 0);
            String version = pInfo.versionName;
            TextView buildVersion = findViewById(R.id.build_version_txt);
            buildVersion.setText(getResources().getString(R.string.app_version, version));

        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }

        ImageButton goMashina_btn = findViewById(R.id.goMashina_btn);
        goMashina_btn.setOnClickListener(v -> {
            Utilities.openApp(AboutViewActivity.this, "com.selbevia.mashinakg");
        });

        ImageButton goHouse_btn = findViewById(R.id.goHouse_btn);
        goHouse_btn.setOnClickListener(v -> {
            Utilities.openApp(AboutViewActivity.this, "com.selbevia.housekg");
        });

    }

}
