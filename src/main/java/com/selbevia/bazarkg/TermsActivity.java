/*
 * Fetches the license agreement from the API and shows it as scrollable plain text, with an error
 * dialog when the request fails or the reply cannot be read.
 */
package com.selbevia.bazarkg;

import android.os.Bundle;
import android.text.Html;
import android.text.Spanned;
import android.text.method.ScrollingMovementMethod;
import android.widget.TextView;

import com.selbevia.bazarkg.base.BaseActivity;
import com.selbevia.bazarkg.network.ApiRestClient;
import com.selbevia.bazarkg.common.Utilities;
import com.loopj.android.http.JsonHttpResponseHandler;

import cz.msebera.android.httpclient.Header;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class TermsActivity extends BaseActivity {

    private TextView desc_txt;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentViewWithBackButton(R.layout.content_terms);
        setTitle(getResources().getString(R.string.license_agreement));

        desc_txt = (TextView) findViewById(R.id.desc_txt);

        // The handler's callbacks use desc_txt, so it must be looked up before this request
        // starts.
        ApiRestClient.getRaw("/public/data/terms", null, new JsonHttpResponseHandler() {

            @Override
            public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
                try {
                    // A reply whose outcome is not success shows nothing and raises no dialog.
                    if(response.getString("outcome").equals("success")) {
                        // The HTML is parsed, then flattened with toString, so tags are stripped
                        // and styling and links are not kept; the movement method lets long text
                        // scroll inside the TextView.
                        Spanned textString = Html.fromHtml(response.getString("data"));
                        desc_txt.setMovementMethod(new ScrollingMovementMethod());
                        desc_txt.setText(textString.toString());
                    }
                } catch (JSONException e) {
                    // A missing outcome or data field lands here and shows the same error as a
                    // failed request.
                    Utilities.showDialog(TermsActivity.this,  getResources().getString(R.string.error_terms));
                }
            }

            @Override
            public void onSuccess(int statusCode, Header[] headers, JSONArray response) {
                // An array reply does not match the expected object shape and is treated as an
                // error.
                Utilities.showDialog(TermsActivity.this,  getResources().getString(R.string.error_terms));
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONObject errorResponse) {
                Utilities.showDialog(TermsActivity.this,  getResources().getString(R.string.error_terms));
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, String responseString, Throwable throwable) {
                Utilities.showDialog(TermsActivity.this,  getResources().getString(R.string.error_terms));
            }

        });
    }

    @Override
    protected void onResume() {
        super.onResume();
        mFirebaseAnalytics.setCurrentScreen(this, getResources().getString(R.string.license_agreement), null /* class override */);
    }
}
