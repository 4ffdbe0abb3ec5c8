/*
 * Lets a signed-in user set a new password by entering it twice and choosing the save item in the
 * options menu. Choosing save calls submit(), which checks the two fields locally and then posts
 * the password with the stored token to the change-password endpoint while a progress dialog is
 * shown. On an "outcome" of "success" the new token in the reply is used to log the user in again
 * and the screen closes. Any other reply or failure shows an error dialog and leaves the form
 * open.
 */
package com.selbevia.bazarkg.userprofile;

import android.app.Activity;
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

public class UserChangePasswordActivity extends RootActivity {
    private Activity activity;
    /**
     * Created once in onCreate and reused, so each submit overwrites the same keys instead of
     * building a new parameter set.
     */
    private RequestParams postParams;
    private CustomProgressDialog progressDialog;

    private EditText password_txt, repassword_txt;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Installed before super.onCreate so the icon-aware inflater wraps the AppCompat delegate
        // ahead of any layout inflation.
        LayoutInflaterCompat.setFactory(getLayoutInflater(), new IconicsLayoutInflater(getDelegate()));
        super.onCreate(savedInstanceState);
        setContentViewWithBackButton(R.layout.content_user_change_password);
        setTitle(getResources().getString(R.string.change_password));

        activity = this;
        postParams = new RequestParams();
        progressDialog = new CustomProgressDialog(this, R.style.CustomProgressDialogTheme);

        password_txt = (EditText) findViewById(R.id.password_txt);
        repassword_txt = (EditText) findViewById(R.id.repassword_txt);

        Utilities.hideKeyboard(this);
    }

    public void submit() {
        final String password = password_txt.getText().toString();
        final String repassword = repassword_txt.getText().toString();

        // Both fields must be non-empty and equal; errorText is filled only when this check fails.
        boolean isValid = true;
        String errorText = "";
        if (password.isEmpty() || repassword.isEmpty() || !password.equals(repassword)) {
            isValid = false;
            // Picks the message by case: "abc" and "abd" give passwords_not_match, while "" and
            // "abc" or two empty fields give check_entered_values.
            if (password.length() > 0 && repassword.length() > 0 && !password.equals(repassword)) {
                errorText = getResources().getString(R.string.passwords_not_match);
            } else {
                errorText = getResources().getString(R.string.check_entered_values);
            }
        }

        if (isValid) {
            // Only the first field is sent; the repeat field exists just for the local match
            // check.
            postParams.put("password", password);
            postParams.put("site_id", 3);
            postParams.put("source", 1);
            progressDialog.show();

            ApiRestClient.postEncodedWithToken("/sso/change_password", postParams, new JsonHttpResponseHandler() {
                @Override
                public void onSuccess(int statusCode, Header[] headers, JSONObject result) {
                    try {
                        // A token is read from "data" only on an explicit "success" outcome; a
                        // missing "data" or "token" throws JSONException and lands in the generic
                        // error dialog below.
                        if (result != null && result.has("outcome") && result != null && result.has("outcome") && result.getString("outcome").equals("success")) {
                            JSONObject user_data = result.getJSONObject("data");
                            String token = user_data.getString("token");

                            // The returned token replaces the current login, so the session stays
                            // valid after the password change.
                            app.loginUser(token, getContentResolver());

                            progressDialog.dismiss();
                            finish();
                        } else {
                            // Any reply without "outcome" equal to "success" ends up here,
                            // including a null body.
                            Utilities.showDialog(activity, getResources().getString(R.string.error_message_try_again));
                        }
                    } catch (JSONException e) {
                        Utilities.showDialog(activity, getResources().getString(R.string.error_message));
                    }

                    progressDialog.hide();
                }
                @Override
                public void onSuccess(int statusCode, Header[] headers, JSONArray response) {
                    progressDialog.hide();
                }
                @Override
                public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONObject errorResponse) {
                    try {
                        // A dialog appears only for an "outcome" of "error"; other failure bodies
                        // just hide the progress dialog silently.
                        if (errorResponse != null && errorResponse.has("outcome") && errorResponse.getString("outcome").equals("error")) {
                            String errorTxt = getResources().getString(R.string.error_message);
                            JSONObject data = errorResponse.getJSONObject("data");
                            // The server's "user_message" text is preferred over the generic error
                            // string when present.
                            if (data != null && data.has("user_message")) {
                                errorTxt = data.getString("user_message");
                            }
                            Utilities.showDialog(activity, errorTxt);
                        }
                    } catch (JSONException e) {
                        Utilities.showDialog(activity, getResources().getString(R.string.error_message));
                    }
                    progressDialog.hide();
                }
                @Override
                public void onFailure(int statusCode, Header[] headers, String res, Throwable t) { // Called if the response is not JSON.
                    Utilities.showDialog(activity, getResources().getString(R.string.error_message));
                    progressDialog.hide();
                }
            });
        } else {
            Utilities.showDialog(activity, errorText);
        }
    }

    // Creates menu in the upper-right corner
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Supplies the single save item that onOptionsItemSelected maps to submit().
        getMenuInflater().inflate(R.menu.menu_save, menu);
        return true;
    }

    // Handles item selection from the menu in the upper-right corner
    @Override
    public boolean onOptionsItemSelected(MenuItem menuItem) {
        // Other items, such as the back arrow, fall through to the superclass handling.
        if (menuItem.getItemId() == R.id.menu_item_save) {
            submit();
        }

        return super.onOptionsItemSelected(menuItem);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Reports this screen to analytics each time it comes to the foreground, under the same
        // title string shown in the toolbar.
        mFirebaseAnalytics.setCurrentScreen(this, getResources().getString(R.string.change_password), null);
    }
}
