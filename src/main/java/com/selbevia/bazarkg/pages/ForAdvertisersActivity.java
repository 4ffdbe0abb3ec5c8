/*
 * Shows the advertising info page in a JavaScript-enabled WebView, with its address built from the
 * app language and night mode. Links to the in-app view of that page load inside the WebView. Any
 * other link goes to an external app through ACTION_VIEW, and an error dialog appears if no app
 * can handle it.
 */
package com.selbevia.bazarkg.pages;

import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.selbevia.bazarkg.R;
import com.selbevia.bazarkg.base.RootActivity;
import com.selbevia.bazarkg.common.SharedData;
import com.selbevia.bazarkg.common.Utilities;

public class ForAdvertisersActivity extends RootActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentViewWithBackButton(R.layout.content_for_advertisers);

        setTitle(getResources().getString(R.string.for_advertisers));

        WebView webView = (WebView) findViewById(R.id.webView);

        webView.getSettings().setJavaScriptEnabled(true);
        webView.setWebViewClient(new WebViewClient() {

            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {

                // Only links containing "reklama/?app_view" stay inside the WebView; all others
                // leave the app.
                if (url.contains("reklama/?app_view")){
                    view.loadUrl(url);
                } else {
                    Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
                    try {
                        ForAdvertisersActivity.this.startActivity(intent);
                    } catch (ActivityNotFoundException e) {
                        Utilities.showDialog(ForAdvertisersActivity.this, getResources().getString(R.string.error_message));
                    }
                }

                // Returns true in both branches, so the WebView never navigates by itself; the
                // in-app case loads the link explicitly.
                return true;
            }

            @Override
            public void onReceivedError(WebView view, WebResourceRequest request, WebResourceError error) {
                super.onReceivedError(view, request, error);
            }

            @Override
            public void onLoadResource(WebView view, String url) {
            }

            @Override
            public void onPageFinished(WebView view, String url) {
            }
        });

        boolean isNight = Utilities.isNightMode(getApplicationContext());
        String url = "https://www.market.example";
        // Adds a language path segment only when the language is not "ru"; a language of "en"
        // would add "/en".
        url += !SharedData.language.equals("ru") ? "/"+ SharedData.language : "";
        // In night mode the page is asked for its dark variant.
        url += (isNight ? "/reklama/?app_view&isDark=1" : "/reklama/?app_view");

        webView.loadUrl(url);
    }
}
