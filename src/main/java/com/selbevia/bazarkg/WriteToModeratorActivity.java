/*
 * Checks the typed message and posts it with source 1 to /ads/{ad_slug}/moderator. A progress
 * dialog covers the request, and the result is reported in a dialog. submit reads message_txt,
 * ad_slug and progressDialog, all set in onCreate, so it must not run before onCreate. A success
 * outcome leads to showSentDialog, which is the only path that returns a result and closes the
 * screen. Every other path leaves the screen open with the typed text kept for another try.
 */
package com.selbevia.bazarkg;

import android.app.AlertDialog;
import android.content.Intent;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.widget.EditText;

import com.selbevia.bazarkg.base.RootActivity;
import com.selbevia.bazarkg.common.Utilities;
import com.selbevia.bazarkg.helpers.CustomProgressDialog;
import com.selbevia.bazarkg.network.ApiRestClient;
import com.loopj.android.http.JsonHttpResponseHandler;
import com.loopj.android.http.RequestParams;

import cz.msebera.android.httpclient.Header;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Sends the moderators a message about the ad given by the ad_slug extra (opened from a blocked or
 * rejected ad). Submission is started from the send menu item. After the thank-you dialog the
 * screen closes with "writeModerator", which makes the ad screen close and refresh its caller.
 */
public class WriteToModeratorActivity extends RootActivity {

    /**
     * Read once in onCreate and placed into the request path as it is.
     */
    private String ad_slug;
    private EditText message_txt;
    /**
     * One dialog per screen, shown for the request and hidden or dismissed by whichever callback
     * runs.
     */
    private CustomProgressDialog progressDialog;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentViewWithBackButton(R.layout.content_write_to_moderator);
        setTitle(getResources().getString(R.string.write_to_moderator));

        progressDialog = new CustomProgressDialog(this, R.style.CustomProgressDialogTheme);
        ad_slug = getIntent().getStringExtra("ad_slug");
        message_txt = findViewById(R.id.message_txt);
    }

    public void submit() {
        // The text is trimmed first, so a message of only spaces counts as empty and no request is
        // sent.
        String message = message_txt.getText().toString().trim();
        if (message.isEmpty()) {
            Utilities.showDialog(this, getResources().getString(R.string.message_cannot_be_empty));
            return;
        }
        // Shown only after the check passes, so the empty-message dialog never appears together
        // with the progress dialog.
        progressDialog.show();
        RequestParams params = new RequestParams();
        params.put("message", message);
        params.put("source", 1);
        ApiRestClient.post("/ads/" + ad_slug + "/moderator", params, new JsonHttpResponseHandler() {
            @Override
            public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
                try {
                    if (response != null && response.has("outcome") && response.getString("outcome").equals("success")) {
                        showSentDialog();
                    } else {
                        Utilities.showDialog(WriteToModeratorActivity.this, getResources().getString(R.string.error_message_try_again));
                    }
                } catch (JSONException e) {
                    Utilities.showDialog(WriteToModeratorActivity.this, getResources().getString(R.string.error_message_try_again));
                }
                // Runs after either branch, including the JSON error, so the progress dialog and
                // the keyboard are cleared however the body turned out.
                progressDialog.dismiss();
                Utilities.hideKeyboard(WriteToModeratorActivity.this);
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONObject response) {
                // The generic text is the default. The server's data.user_message replaces it when
                // present, and a missing or malformed field keeps the generic one.
                String message = getResources().getString(R.string.error_message_try_again);
                try {
                    if (response != null && response.has("data")) {
                        message = response.getJSONObject("data").getString("user_message");
                    }
                } catch (JSONException ignored) {}
                Utilities.showDialog(WriteToModeratorActivity.this, message);
                progressDialog.hide();
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, String responseString, Throwable throwable) {
                Utilities.showDialog(WriteToModeratorActivity.this, getResources().getString(R.string.error_message_try_again));
                progressDialog.hide();
            }
        });
    }

    /**
     * Not cancelable: OK is the only way on, and it closes the screen with its result.
     */
    private void showSentDialog() {
        new AlertDialog.Builder(this)
                .setMessage(getResources().getString(R.string.thank_you_for_review_moderator_will_check))
                .setCancelable(false)
                .setPositiveButton("OK", (dialog, id) -> {
                    // The caller reads the writeModerator extra from this result intent.
                    Intent result = new Intent();
                    result.putExtra("writeModerator", true);
                    setResult(RESULT_OK, result);
                    finish();
                })
                .create()
                .show();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.menu_send, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The send item starts submit and then still falls through. Any other item, such as the
        // back arrow, is handled by the superclass.
        if (item.getItemId() == R.id.menu_item_submit) {
            submit();
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Reports the screen to Firebase Analytics under its localized title each time it comes to
        // the front.
        mFirebaseAnalytics.setCurrentScreen(this, getResources().getString(R.string.write_to_moderator), null);
    }
}
