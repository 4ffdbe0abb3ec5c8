/*
 * Shows the advertising information page in a JavaScript-enabled WebView, with the language and
 * night mode folded into the URL. Links containing the in-app page marker load in the same
 * WebView; any other link is handed to an external ACTION_VIEW handler, and an error dialog
 * appears if no app can open it.
 */
package com.selbevia.bazarkg;

import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.TextView;

import com.selbevia.bazarkg.common.SharedData;
import com.selbevia.bazarkg.common.Utilities;

public class ForAdvertisers extends BaseActivity {
	private TextView desc_txt;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentViewWithBackButton(R.layout.content_for_advertisers);
		setTitle(getResources().getString(R.string.for_advertisers));
		WebView webView = findViewById(R.id.webView);
		WebSettings webSettings = webView.getSettings();
		webSettings.setJavaScriptEnabled(true);
		webView.setWebViewClient(new WebViewClient() {
			@Override
			public boolean shouldOverrideUrlLoading(WebView viewx, String urlx) {
				// Returns true on both branches, so the WebView never navigates on its own; the
				// in-app branch loads the URL explicitly.
				if (urlx.contains("reklama/?app_view")) {
					viewx.loadUrl(urlx);
				} else {
					Intent openExternal = new Intent(Intent.ACTION_VIEW, Uri.parse(urlx));
					try {
						startActivity(openExternal);
					} catch (ActivityNotFoundException e) {
						Utilities.showDialog(ForAdvertisers.this, getResources().getString(R.string.error_message));
					}
				}
				return true;
			}

			@Override
			public void onPageFinished(WebView view, String url) {
			}

			@Override
			public void onLoadResource(WebView view, String url) {
			}

			@Override
			public void onReceivedError(WebView view, WebResourceRequest request, WebResourceError error) {
				super.onReceivedError(view, request, error);
			}
		});
		// Russian uses the root path while other languages add a prefix, e.g. "en" gives
		// "/en/reklama/?app_view"; night mode appends "&isDark=1".
		webView.loadUrl("https://www.marketplace.example" + (SharedData.language.equals("ru") ? "" : "/" + SharedData.language) + "/reklama/?app_view" + (Utilities.isNightMode(getApplicationContext()) ? "&isDark=1" : ""));
	}
}
