/*
 * Collects a text complaint about a user identified by the "user_hash" intent extra and posts it
 * to that user's complain path. The send menu item calls submit, which rejects empty text and
 * sends the complaint with source 1, without any user id. Success shows a non-cancelable dialog
 * whose OK button closes the screen through onBackPressed. Error replies show an error message and
 * keep the screen open.
 */
package com.selbevia.bazarkg.complain;

import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.widget.EditText;

import androidx.core.view.LayoutInflaterCompat;

import com.selbevia.bazarkg.R;
import com.selbevia.bazarkg.base.RootActivity;
import com.selbevia.bazarkg.common.Utilities;
import com.selbevia.bazarkg.helpers.CustomProgressDialog;
import com.selbevia.bazarkg.network.ApiRestClient;
import com.loopj.android.http.JsonHttpResponseHandler;
import com.loopj.android.http.RequestParams;
import com.mikepenz.iconics.context.IconicsLayoutInflater;

import cz.msebera.android.httpclient.Header;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ComplainUserActivity extends RootActivity {

    /**
     * Created once in onCreate and reused, so repeated submits put the same keys again.
     */
    private RequestParams params;
    private EditText complaint_txt;
    private CustomProgressDialog progressDialog;
    /**
     * Taken from the intent and placed in the request path.
     */
    private String user_hash;
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // This must run before super.onCreate, because an inflater takes only one factory and
        // AppCompat installs its own during super.onCreate.
        LayoutInflaterCompat.setFactory(getLayoutInflater(), new IconicsLayoutInflater(getDelegate()));
        super.onCreate(savedInstanceState);
        setContentViewWithBackButton(R.layout.content_complain_ad);
        setTitle(getResources().getString(R.string.complain));

        progressDialog = new CustomProgressDialog(this, R.style.CustomProgressDialogTheme);

        Intent intent = getIntent();
        user_hash = intent.getStringExtra("user_hash");
        params = new RequestParams();

        complaint_txt = (EditText) findViewById(R.id.complaint_txt);
        complaint_txt.setHint(getResources().getString(R.string.write_what_was_wrong_in_user));

        Utilities.hideKeyboard(this);
    }

    public void submit() {
        String complaint = complaint_txt.getText().toString().trim();
        // Trimming first means whitespace-only input is rejected and no request is sent.
        if (complaint.isEmpty()) {
            Utilities.showDialog(this, getResources().getString(R.string.complain_cannot_be_empty));
        }
        else {
            progressDialog.show();
            params.put("complaint", complaint);
            params.put("source", 1);
            // Example: user_hash "abc" posts to "/user/abc/complain".
            ApiRestClient.post("/user/"+user_hash+"/complain", params, new JsonHttpResponseHandler() {
                @Override
                public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
                    try {
                        // A JSON reply whose outcome is not "success" shows no message, but the
                        // progress dialog still closes below.
                        if (response != null && response.has("outcome") && response.getString("outcome").equals("success")) {
                            showDialog(ComplainUserActivity.this, getResources().getString(R.string.thank_you_for_review_moderator_will_check));
                        }

                    } catch (JSONException e) {
                        Utilities.showDialog(ComplainUserActivity.this, getResources().getString(R.string.error_complain));
                    }
                    progressDialog.dismiss();
                    Utilities.hideKeyboard(ComplainUserActivity.this);
                }

                @Override
                public void onSuccess(int statusCode, Header[] headers, JSONArray response) {
                    // A reply that is a JSON array is treated as an error.
                    Utilities.showDialog(ComplainUserActivity.this, getResources().getString(R.string.error_complain));
                    progressDialog.hide();
                    Utilities.hideKeyboard(ComplainUserActivity.this);
                }

                @Override
                public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONObject errorResponse) {
                    Utilities.showDialog(ComplainUserActivity.this, getResources().getString(R.string.error_complain));
                    progressDialog.hide();
                    Utilities.hideKeyboard(ComplainUserActivity.this);
                }

                @Override
                public void onFailure(int statusCode, Header[] headers, String responseString, Throwable throwable) {
                    // A failure with a plain-text body is passed to the five-argument method
                    // below, so both failure paths share one error handler. The cast makes the
                    // null argument a JSONArray.
                    onFailure(statusCode, headers, throwable, responseString, (JSONArray) null);
                }

                // No library callback calls this method; only the overload above does.
                public void onFailure(int statusCode, Header[] headers, Throwable throwable, String res, JSONArray errorResponse) {
                    Utilities.showDialog(ComplainUserActivity.this, getResources().getString(R.string.error_complain));
                    progressDialog.hide();
                    Utilities.hideKeyboard(ComplainUserActivity.this);
                }
            });
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.menu_send, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        // Every item, including submit, still falls through to the superclass handler.
        if (id == R.id.menu_item_submit) {
            submit();
        }

        return super.onOptionsItemSelected(item);
    }

    public void okPressed() {
        onBackPressed();
    }

    /**
     * The dialog cannot be cancelled. OK calls okPressed, which closes this screen after a
     * successful complaint.
     */
    public void  showDialog(Context context, String message) {
        final Context ctx = context;
        AlertDialog.Builder builder = new AlertDialog.Builder(ctx);
        builder.setMessage(message)
                .setCancelable(false)
                .setPositiveButton("OK", (dialog, id) -> {
                    okPressed();
                });
        AlertDialog alert = builder.create();
        alert.show();
    }

    /**
     * Reports the complain screen name to analytics each time the screen resumes.
     */
    @Override
    protected void onResume() {
        super.onResume();
        //initiate analytics
        mFirebaseAnalytics.setCurrentScreen(this, getResources().getString(R.string.complain), null);
    }
}
