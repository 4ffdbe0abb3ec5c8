/*
 * Shows an About screen: it fetches an HTML description from the server and shows it as plain
 * scrollable text, fills in the installed version name, and wires two image buttons that each open
 * another app by its package name. The request is asynchronous, so the description appears after
 * onCreate returns, while the version text and buttons are set at once. A JSON array reply or any
 * network failure shows an error dialog instead of the text.
 */
package com.selbevia.bazarkg;

import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.text.Html;
import android.text.Spanned;
import android.text.method.ScrollingMovementMethod;
import android.view.View;
import android.widget.ImageButton;
import android.widget.TextView;

import com.selbevia.bazarkg.common.ApiRestClient;
import com.selbevia.bazarkg.common.Utilities;
import com.loopj.android.http.JsonHttpResponseHandler;

import cz.msebera.android.httpclient.Header;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class AboutView extends BaseActivity {

    private TextView desc_txt;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentViewWithBackButton(R.layout.content_about_view);

        setTitle(getResources().getString(R.string.about_app));

        desc_txt = findViewById(R.id.desc_txt);

        // The description is shown only when the reply's outcome field equals success. Any other
        // outcome, or a JSONException, leaves the text view as it was laid out, and no dialog is
        // shown.
        ApiRestClient.getRaw("/public/data/about", null, new JsonHttpResponseHandler() {
            @Override
            public void onSuccess(int statusCode, Header[] headers, JSONObject responseJson) {
                try {
                    if (responseJson.getString("outcome").equals("success")) {
                        Spanned sp = Html.fromHtml(responseJson.getString("data"));

                        desc_txt.setMovementMethod(new ScrollingMovementMethod());
                        // toString drops the spans that Html.fromHtml built, so tags become plain
                        // text and links are not clickable. The scrolling movement method lets
                        // long text scroll inside the view.
                        desc_txt.setText(sp.toString());
                    }
                } catch (JSONException e) {

                }
            }

            // A JSON array reply counts as an error, the same as both failure callbacks below, and
            // each shows the same dialog.
            @Override
            public void onSuccess(int statusCode, Header[] headers, JSONArray response) {
                Utilities.showDialog(AboutView.this, getResources().getString(R.string.error_about_app));
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, Throwable e, JSONObject errorResponse) {
                Utilities.showDialog(AboutView.this, getResources().getString(R.string.error_about_app));
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, String responseString, Throwable e) {
                Utilities.showDialog(AboutView.this, getResources().getString(R.string.error_about_app));
            }
        });

        try {
            // Flag 0 asks for no extra package details. If the lookup throws, only a stack trace
            // is printed and the version text keeps its layout value.
            PackageInfo pInfo = getPackageManager().getPackageInfo(getPackageName(), 0);
            String version = pInfo.versionName;

            ((TextView) findViewById(R.id.build_version_txt)).setText(getResources().getString(R.string.app_version, version));
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }

        ((ImageButton) findViewById(R.id.goMashina_btn)).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Both buttons hand a package name to Utilities.openApp, which does the launching.
                Utilities.openApp(AboutView.this, "com.selbevia.mashinakg");
            }
        });

        ((ImageButton) findViewById(R.id.goHouse_btn)).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Utilities.openApp(AboutView.this, "com.selbevia.housekg");
            }
        });
    }
}
