/*
 * Fetches the ad by ad_id, shows its title and builds its public link from the slug. Only after
 * that does it wire the share targets, so no button can fire before adTitle and adLink are set.
 * bindShareButtons turns the encoded link into each network's share URL, and getSendIntent turns
 * the title and link into a plain-text send intent; both read the fields at click time. A single
 * progress dialog covers the request, and it is dismissed when the activity is destroyed.
 */
package com.selbevia.bazarkg.ads;

import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.widget.TextView;

import com.selbevia.bazarkg.R;
import com.selbevia.bazarkg.base.RootActivity;
import com.selbevia.bazarkg.common.Utilities;
import com.selbevia.bazarkg.helpers.CustomProgressDialog;
import com.selbevia.bazarkg.network.ApiRestClient;
import com.loopj.android.http.JsonHttpResponseHandler;

import cz.msebera.android.httpclient.Header;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The last step after posting: share the new ad (extra ad_id) through the system share sheet or a
 * social network. The ad is loaded first for its title and its link.
 */
public class AdSharePromoActivity extends RootActivity {

    private CustomProgressDialog progressDialog;
    private int ad_id;
    private String adTitle;
    private String adLink;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentViewWithCloseButton(R.layout.content_add_share_promo);
        setTitle(getResources().getString(R.string.share_with_friends));

        progressDialog = new CustomProgressDialog(this, R.style.CustomProgressDialogTheme);
        // A missing extra gives 0, which is still sent as /ads/0.
        ad_id = getIntent().getIntExtra("ad_id", 0);

        loadAd();
    }

    private void loadAd() {
        progressDialog.show();
        ApiRestClient.get("/ads/" + ad_id + "?no_counter=1", null, new JsonHttpResponseHandler() {
            @Override
            public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
                try {
                    if (response != null && response.has("outcome") && response.getString("outcome").equals("success")) {
                        JSONObject ad = response.getJSONObject("data");
                        adTitle = ad.getString("title");
                        // The same link the ad's page shares and copies.
                        adLink = "https://www.classifieds.example/details/" + ad.getString("slug");
                        ((TextView) findViewById(R.id.shareadd_title)).setText(adTitle);
                        // Reached only after both fields are set. A JSON error on the title or
                        // slug jumps to the catch, so the buttons stay unbound.
                        bindShareButtons();
                    }
                } catch (JSONException e) {
                    Utilities.showDialog(AdSharePromoActivity.this, getResources().getString(R.string.error_message));
                }
                // The progress dialog is hidden on every branch of the object callback, including
                // the JSON error.
                progressDialog.hide();
            }

            @Override
            public void onSuccess(int statusCode, Header[] headers, JSONArray response) {
                // A top-level array is not the expected shape, so it is reported as an error.
                Utilities.showDialog(AdSharePromoActivity.this, getResources().getString(R.string.error_message));
                progressDialog.hide();
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONObject errorResponse) {
                // Both failure forms show the connection message, whatever the status code.
                Utilities.showDialog(AdSharePromoActivity.this, getResources().getString(R.string.no_connection));
                progressDialog.hide();
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, String res, Throwable t) {
                Utilities.showDialog(AdSharePromoActivity.this, getResources().getString(R.string.no_connection));
                progressDialog.hide();
            }
        });
    }

    /**
     * The buttons work once the ad's link is known.
     */
    private void bindShareButtons() {
        // The link is encoded once for all URL-based buttons. For example, ':' and '/' become %3A
        // and %2F, so the whole link stays one query value.
        String link = Uri.encode(adLink);
        // Tapping anywhere on the share row opens the chooser, where any app that accepts plain
        // text can be picked.
        findViewById(R.id.shareadd_layout).setOnClickListener(v ->
                startActivity(Intent.createChooser(getSendIntent(), getResources().getString(R.string.share_with))));
        findViewById(R.id.facebook_btn).setOnClickListener(v ->
                openUrl("https://www.facebook.com/sharer/sharer.php?u=" + link));
        findViewById(R.id.vk_btn).setOnClickListener(v ->
                openUrl("https://vk.com/share.php?url=" + link));
        findViewById(R.id.twitter_btn).setOnClickListener(v ->
                openUrl("https://twitter.com/intent/tweet?text=" + Uri.encode(adTitle) + "&url=" + link));
        findViewById(R.id.odnoklassniki_btn).setOnClickListener(v ->
                openUrl("https://connect.ok.ru/offer?url=" + link));
        // Instagram takes no link in a URL, so the text goes to its app, or to the share sheet
        // when the app is missing.
        findViewById(R.id.instagram_btn).setOnClickListener(v -> {
            Intent intent = getSendIntent();
            // setPackage limits the intent to that one app. If the app is not installed,
            // startActivity throws ActivityNotFoundException.
            intent.setPackage("com.instagram.android");
            try {
                startActivity(intent);
            } catch (ActivityNotFoundException e) {
                // A fresh intent is built so the fallback chooser carries no package restriction.
                startActivity(Intent.createChooser(getSendIntent(), getResources().getString(R.string.share_with)));
            }
        });
    }

    private Intent getSendIntent() {
        // Built anew on each call, so the package set for one target does not stick to the others.
        // The text is the title, a newline, then the link.
        Intent intent = new Intent(Intent.ACTION_SEND);
        intent.setType("text/plain");
        intent.putExtra(Intent.EXTRA_SUBJECT, adTitle);
        intent.putExtra(Intent.EXTRA_TEXT, adTitle + "\n" + adLink);
        return intent;
    }

    private void openUrl(String url) {
        // The system picks a browser or a matching app to handle the URL.
        startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
    }

    @Override
    protected void onResume() {
        super.onResume();
        mFirebaseAnalytics.setCurrentScreen(this, getResources().getString(R.string.share_with_friends), null);
    }

    @Override
    protected void onDestroy() {
        // Dismissed before super.onDestroy so the dialog's window is not left attached to the
        // destroyed activity.
        progressDialog.dismiss();
        super.onDestroy();
    }
}
