/*
 * Form that sends either a comment on an ad or a complaint about an existing comment; the
 * comment_type extra decides which when the toolbar submit item is tapped. onCreate reads the ad
 * id, endpoint, optional comment id and title from the intent. For a logged-in user with a stored
 * name, it fills in the name field and hides it. A comment is posted as a JSON body and, on a
 * "success" outcome, may log the user in with a returned token, then returns RESULT_OK and closes.
 * A complaint is posted as form parameters and ends with a dialog whose OK leaves the screen. The
 * progress dialog is shown before each request and closed in each of the four overridden
 * callbacks.
 */
package com.selbevia.bazarkg;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.provider.Settings;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;

import com.selbevia.bazarkg.base.BaseActivity;
import com.selbevia.bazarkg.network.ApiRestClient;
import com.selbevia.bazarkg.helpers.CustomProgressDialog;
import com.selbevia.bazarkg.common.SharedData;
import com.selbevia.bazarkg.common.Utilities;
import com.google.android.material.textfield.TextInputEditText;
import com.google.android.material.textfield.TextInputLayout;
import com.loopj.android.http.JsonHttpResponseHandler;
import com.loopj.android.http.RequestParams;

import cz.msebera.android.httpclient.Header;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class CommentPostActivity extends BaseActivity {
    private SharedData app;
    private TextInputEditText name_txt, comment_txt;
    /**
     * ad_id goes into both request paths; comment_id defaults to 0 and is sent only for
     * comment_type 2 and in the complaint path.
     */
    private int ad_id, comment_id;
    private CustomProgressDialog progressDialog;
    /**
     * First path segment of the comment URL, taken from the intent; the complaint URL always
     * starts with /ads instead.
     */
    private String endpoint;
    private int comment_type;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentViewWithBackButton(R.layout.content_comment_post);

        Intent intent = getIntent();
        ad_id = intent.getIntExtra("ad_id", 0);
        endpoint = intent.getStringExtra("endpoint");
        comment_id = (intent.hasExtra("comment_id")) ? intent.getIntExtra("comment_id", 0) : 0;
        comment_type = intent.getIntExtra("comment_type", 1); // 3 - complain
        setTitle(intent.getStringExtra("pageTitle"));
        progressDialog = new CustomProgressDialog(this, R.style.CustomProgressDialogTheme);
        app = (SharedData) getApplication();
        app.refreshIfNeeded();

        name_txt = findViewById(R.id.name_txt);
        comment_txt = findViewById(R.id.comment_txt);

        // Complaints carry no name, so the name field is hidden; submitComplain never reads it.
        if(comment_type == 3) { // complain comment
            TextInputLayout nameHint = findViewById(R.id.nameHint_txt);
            nameHint.setVisibility(View.GONE);
        }


        // A stored non-empty profile name becomes the comment author and its field is hidden, so
        // submitComment's name check passes without typing. A selfInfoData without a name, or one
        // that fails to parse, leaves the field visible and empty.
        if (SharedData.isLoggedIn){
            try {
                JSONObject selfMap = new JSONObject(app.getStringFromPref("selfInfoData"));
                if(selfMap.getString("name").length() > 0) {
                    TextInputLayout nameHint = findViewById(R.id.nameHint_txt);
                    nameHint.setVisibility(View.GONE);
                    name_txt.setText(selfMap.getString("name"));
                }
            } catch (JSONException e) {
            }
        }

        Utilities.hideKeyboard(CommentPostActivity.this);
    }

    public void submitComment() {
        String name = name_txt.getText().toString().trim();
        String comment = comment_txt.getText().toString().trim();
        // ANDROID_ID is sent as device_uid with each comment.
        String deviceId = Settings.Secure.getString(getContentResolver(), Settings.Secure.ANDROID_ID);

        // Both fields are trimmed first, so whitespace-only input counts as empty and no request
        // is sent.
        if (name.length() < 1 || comment.length() < 1) {
            Utilities.showDialog(this, getResources().getString(R.string.please_fill_all_fields));
        } else {
            progressDialog.show();

            JSONObject jsonParams = new JSONObject();
            try {
                jsonParams.put("comment", comment);
                jsonParams.put("name", name);
                jsonParams.put("device_uid", deviceId);
                // comment_id is added only for type 2; for the default type 1 the body holds only
                // comment, name and device_uid.
                if(comment_type == 2) {
                    jsonParams.put("comment_id", comment_id);
                }
            } catch (JSONException e) {
            }

            // Example: endpoint "ads" and ad_id 42 give "/ads/42/comment".
            String url = "/" + endpoint + "/" + ad_id + "/comment";
            ApiRestClient.postJsonBody(url, jsonParams, new JsonHttpResponseHandler() {
                @Override
                public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
                    try {
                        // Only an outcome of "success" logs in (when data.token is non-empty),
                        // shows a toast and finishes; any other outcome just closes the progress
                        // dialog and leaves the form open. A missing data or token throws and
                        // shows the failure dialog.
                        if (response != null && response.has("outcome") && response.getString("outcome").equals("success")) {
                            JSONObject data = response.getJSONObject("data");
                            if (data.getString("token").length() > 0) {
                                app.loginUser(data.getString("token"), getContentResolver());
                            }
                            Utilities.showToastMsg(CommentPostActivity.this, getResources().getString(R.string.comment_sent));
                            setResult(RESULT_OK);
                            finish();
                        }
                    } catch (JSONException e) {
                        Utilities.showDialog(CommentPostActivity.this, getResources().getString(R.string.comment_unable_sent));
                    }
                    progressDialog.dismiss();
                    Utilities.hideKeyboard(CommentPostActivity.this);
                }
                @Override
                public void onSuccess(int statusCode, Header[] headers, JSONArray jsonArray) {
                    Utilities.showDialog(CommentPostActivity.this, getResources().getString(R.string.comment_unable_sent));
                    progressDialog.hide();
                    Utilities.hideKeyboard(CommentPostActivity.this);
                }
                @Override
                public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONObject response) {
                    try {
                        // An error body with outcome "error" shows the server's data.user_message;
                        // any other body, or one that fails to parse, shows the generic message.
                        if (response != null && response.has("outcome") && response.getString("outcome").equals("error")) {
                            JSONObject data = response.getJSONObject("data");
                            Utilities.showDialog(CommentPostActivity.this, data.getString("user_message"));
                        } else {
                            Utilities.showDialog(CommentPostActivity.this, getResources().getString(R.string.comment_unable_sent));
                        }
                    } catch (JSONException e) {
                        Utilities.showDialog(CommentPostActivity.this, getResources().getString(R.string.comment_unable_sent));
                    }
                    progressDialog.hide();
                    Utilities.hideKeyboard(CommentPostActivity.this);
                }
                @Override
                public void onFailure(int statusCode, Header[] headers, String responseString, Throwable throwable) {
                    Utilities.showDialog(CommentPostActivity.this, getResources().getString(R.string.comment_unable_sent));
                    progressDialog.hide();
                    Utilities.hideKeyboard(CommentPostActivity.this);
                }
            });
        }
    }

    public void submitComplain() { // complain on ad comment
        String complain = comment_txt.getText().toString().trim();
        if (complain.length() < 1) {
            Utilities.showDialog(this, getResources().getString(R.string.complain_cannot_be_empty));
        } else {
            progressDialog.show();

            // Sent as form parameters rather than a JSON body; source is always 1.
            RequestParams params = new RequestParams();
            params.put("complaint", complain);
            params.put("source", 1);

            // comment_id from the intent names the comment being reported; example: ad 42 and
            // comment 7 give "/ads/42/comment/complain/7".
            String url = "/ads/" + ad_id + "/comment/complain/" + comment_id;
            ApiRestClient.post(url, params, new JsonHttpResponseHandler() {
                @Override
                public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
                    try {
                        // On success the activity's own showDialog is used, whose OK calls
                        // onBackPressed, so the screen closes only after the user confirms;
                        // RESULT_OK is set before that.
                        if (response.getString("outcome").equals("success")) {
                            showDialog(CommentPostActivity.this, getResources().getString(R.string.thank_you_for_review_moderator_will_check));
                            setResult(RESULT_OK);
                        }
                    } catch (JSONException e) {
                        Utilities.showDialog(CommentPostActivity.this, getResources().getString(R.string.error_complain));
                    }
                    progressDialog.dismiss();
                    Utilities.hideKeyboard(CommentPostActivity.this);
                }
                @Override
                public void onSuccess(int statusCode, Header[] headers, JSONArray jsonArray) {
                    Utilities.showDialog(CommentPostActivity.this, getResources().getString(R.string.error_complain));
                    progressDialog.hide();
                    Utilities.hideKeyboard(CommentPostActivity.this);
                }
                @Override
                public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONObject response) {
                    // Unlike submitComment, no server message is read here; each failure shows the
                    // same generic complaint error.
                    Utilities.showDialog(CommentPostActivity.this, getResources().getString(R.string.error_complain));
                    progressDialog.hide();
                    Utilities.hideKeyboard(CommentPostActivity.this);
                }
                @Override
                public void onFailure(int statusCode, Header[] headers, String responseString, Throwable throwable) {
                    Utilities.showDialog(CommentPostActivity.this, getResources().getString(R.string.error_complain));
                    progressDialog.hide();
                    Utilities.hideKeyboard(CommentPostActivity.this);
                }
            });
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.menu_send, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Type 3 sends a complaint and any other type sends a comment; the event then still goes
        // to the superclass, whose result is returned.
        if (item.getItemId() == R.id.menu_item_submit) {
            if(comment_type == 3) {
                submitComplain();
            } else {
                submitComment();
            }
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * Not cancelable, so the user must press OK, which leaves the screen through onBackPressed.
     */
    public void showDialog(Context context, String text) {
        AlertDialog.Builder builder = new AlertDialog.Builder(context);
        builder.setMessage(text)
                .setCancelable(false)
                .setPositiveButton("OK", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        CommentPostActivity.this.onBackPressed();
                    }
                });
        AlertDialog alert = builder.create();
        alert.show();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Reports this screen's name to Firebase Analytics each time the activity resumes.
        mFirebaseAnalytics.setCurrentScreen(this, "Форма добавления комментария", null /* class override */);
    }

}
