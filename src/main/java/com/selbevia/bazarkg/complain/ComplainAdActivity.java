/*
 * Collects a text complaint about one ad, posts it to the server and closes the screen once the
 * user confirms the thank-you message. The ad id comes from the intent. The send menu item calls
 * submit, which checks the text, adds the signed-in user's id when it is available and sends the
 * request. Success shows a non-cancelable dialog whose OK button calls onBackPressed. An error
 * reply shows an error message, and a non-success outcome shows nothing; in both cases the screen
 * stays open.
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
import com.selbevia.bazarkg.common.SharedData;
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

public class ComplainAdActivity extends RootActivity {

    /**
     * Id of the ad the complaint is about. It is 0 when the intent has no "ad_id".
     */
    private int ad_id;
    /**
     * Created once in onCreate and reused, so a second submit puts the same keys again.
     */
    private RequestParams params;
    private EditText complaint_txt;
    private CustomProgressDialog progressDialog;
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
        ad_id = intent.getIntExtra("ad_id", 0);
        params = new RequestParams();

        complaint_txt = (EditText) findViewById(R.id.complaint_txt);
        EditText email_txt = (EditText) findViewById(R.id.email_txt);
        complaint_txt.setHint(getResources().getString(R.string.write_what_was_wrong_in_ad));

        Utilities.hideKeyboard(this);
    }

    public void submit() {
        String complaint = complaint_txt.getText().toString().trim();
        // The text is trimmed first, so input made only of whitespace counts as empty and no
        // request is sent.
        if (complaint.isEmpty()) {
            Utilities.showDialog(this, getResources().getString(R.string.complain_cannot_be_empty));
        }
        else {
            progressDialog.show();
            // user_id is sent only for signed-in users. If the user object has no integer "id",
            // the catch swallows the error and the complaint is sent without user_id.
            if (SharedData.isLoggedIn) {
                try {
                    JSONObject userObject = app.getUserObject();
                    params.put("user_id", userObject.getInt("id"));
                } catch (JSONException e) { }
            }
            params.put("complaint", complaint);
            params.put("source", 1);
            // Example: ad_id 42 posts to "/ads/complain/42" with the complaint text and source 1.
            ApiRestClient.post("/ads/complain/"+ad_id, params, new JsonHttpResponseHandler() {
                @Override
                public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
                    try {
                        // A JSON reply whose outcome is not "success" shows no message. The
                        // progress dialog still closes below and the screen stays open.
                        if (response != null && response.has("outcome") && response.getString("outcome").equals("success")) {
                            showDialog(ComplainAdActivity.this, getResources().getString(R.string.thank_you_for_review_moderator_will_check));
                        }

                    } catch (JSONException e) {
                        Utilities.showDialog(ComplainAdActivity.this, getResources().getString(R.string.error_complain));
                    }
                    progressDialog.dismiss();
                    Utilities.hideKeyboard(ComplainAdActivity.this);
                }

                @Override
                public void onSuccess(int statusCode, Header[] headers, JSONArray response) {
                    // A reply that is a JSON array is treated as an error.
                    Utilities.showDialog(ComplainAdActivity.this, getResources().getString(R.string.error_complain));
                    progressDialog.hide();
                    Utilities.hideKeyboard(ComplainAdActivity.this);
                }

                @Override
                public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONObject errorResponse) {
                    Utilities.showDialog(ComplainAdActivity.this, getResources().getString(R.string.error_complain));
                    progressDialog.hide();
                    Utilities.hideKeyboard(ComplainAdActivity.this);
                }

                @Override
                public void onFailure(int statusCode, Header[] headers, String res, Throwable throwable) {
                    Utilities.showDialog(ComplainAdActivity.this, getResources().getString(R.string.error_complain));
                    progressDialog.hide();
                    Utilities.hideKeyboard(ComplainAdActivity.this);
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
     * The dialog cannot be cancelled by the back key or an outside tap. OK goes through okPressed,
     * which closes this screen after a successful complaint.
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
