/*
 * Fetches the dictionary through getRaw and stores its data object in the "data" pref. It builds
 * the app's map from that object, seeds region_id on the first run, and then replaces itself with
 * the home screen. Any failure shows a retry dialog whose button repeats the whole request: a
 * non-success outcome, a JSON error or either network callback. The app only moves past this
 * screen once a dictionary has been loaded.
 */
package com.selbevia.bazarkg;

import android.content.Intent;
import android.os.Bundle;

import androidx.appcompat.app.AlertDialog;

import com.selbevia.bazarkg.ads.AdsListActivity;
import com.selbevia.bazarkg.base.RootActivity;
import com.selbevia.bazarkg.network.ApiRestClient;
import com.loopj.android.http.JsonHttpResponseHandler;

import org.json.JSONException;
import org.json.JSONObject;

import cz.msebera.android.httpclient.Header;

/**
 * The launcher: loads the dictionary, keeps it for later starts (pref "data") and opens the home
 * screen, handing on a deep link or the data of a tapped push.
 */
public class SplashActivity extends RootActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.splash);
        loadDictionary();
    }

    private void loadDictionary() {
        // A new handler is built on each call, so a retry from the dialog starts from scratch.
        ApiRestClient.getRaw("/public/data/dictionary", null, new JsonHttpResponseHandler() {
            @Override
            public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
                try {
                    // Only an outcome of exactly "success" counts. A missing key or any other
                    // value falls through to showRetry below, and so does a JSONException from
                    // getString or getJSONObject.
                    if (response != null && response.has("outcome") && response.getString("outcome").equals("success")) {
                        JSONObject dictionary = response.getJSONObject("data");
                        // The stored value is the text form of the data object only, not the whole
                        // response.
                        app.saveStringToPref("data", dictionary.toString());
                        app.buildMapDictionary(dictionary);
                        // The feed reads the chosen region as a JSON object; id 0 means all regions.
                        if (app.getStringFromPref("region_id") == null) {
                            // This is only written when the pref is absent, so a region picked
                            // earlier survives each launch. The value stored is shaped like
                            // {"id":0,"name":<all_regions text>}.
                            JSONObject allRegions = new JSONObject();
                            allRegions.put("id", 0);
                            allRegions.put("name", getResources().getString(R.string.all_regions));
                            app.saveStringToPref("region_id", allRegions.toString());
                        }
                        openHome();
                        // Returning here skips the showRetry call that follows the try block.
                        return;
                    }
                } catch (JSONException ignored) {
                }
                showRetry();
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONObject errorResponse) {
                showRetry();
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, String responseString, Throwable throwable) {
                showRetry();
            }
        });
    }

    private void openHome() {
        Intent intent = new Intent(this, AdsListActivity.class);
        Intent launchIntent = getIntent();
        if (launchIntent.getData() != null) {
            // A launch from a link passes the full URI on as a string extra.
            intent.putExtra("appLinkData", launchIntent.getData().toString());
        }
        // A tapped push starts the launcher with the message's data as extras.
        if (launchIntent.getExtras() != null && launchIntent.getExtras().containsKey("type")) {
            // The whole extras bundle is passed on, not just the type key.
            intent.putExtra("pushData", launchIntent.getExtras());
        }
        startActivity(intent);
        // finish takes the launcher off the back stack, so Back from the home screen does not
        // return here.
        finish();
    }

    private void showRetry() {
        // A callback can arrive after the activity has begun closing, and in that case no dialog
        // is shown.
        if (isFinishing()) {
            return;
        }
        // The dialog is not cancelable, so the only way forward is another attempt.
        new AlertDialog.Builder(this)
                .setMessage(R.string.no_connection)
                .setCancelable(false)
                .setPositiveButton(R.string.try_again, (dialog, which) -> loadDictionary())
                .show();
    }
}
