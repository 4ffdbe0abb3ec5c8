/*
 * Lets the user type a promo code and redeem it with a JSON POST, handing the new balance back to
 * the caller on success. submit reads the field, builds the body and sends it. The callbacks then
 * either finish with RESULT_OK and a userBalance extra, or stay on screen and show a dialog. Two
 * of the failure callbacks delegate to one five-argument overload, so they share one message and
 * the keyboard hiding.
 */
package com.selbevia.bazarkg.pages;

import android.content.Intent;
import android.os.Bundle;
import android.widget.Button;
import android.widget.EditText;

import com.selbevia.bazarkg.R;
import com.selbevia.bazarkg.base.RootActivity;
import com.selbevia.bazarkg.common.SharedData;
import com.selbevia.bazarkg.common.Utilities;
import com.selbevia.bazarkg.network.ApiRestClient;
import com.loopj.android.http.JsonHttpResponseHandler;

import cz.msebera.android.httpclient.Header;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ActivatePromoCodeActivity extends RootActivity {

    private EditText promocode_et;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentViewWithCloseButton(R.layout.content_activate_promocode);
        setTitle(getResources().getString(R.string.activate_promocode));

        promocode_et = findViewById(R.id.promocode);
        Button activate_btn = findViewById(R.id.activate_btn);
        activate_btn.setOnClickListener(v -> {
            submit();
        });
    }

    /**
     * Called from the activate button; it rebuilds the body from the current field text on every
     * call.
     */
    public void submit() {

        String promocode = promocode_et.getText().toString().trim();
        // An empty or whitespace-only code returns without any request or message.
        if (promocode.isEmpty()) {
            return;
        }

        JSONObject postObj = new JSONObject();
        try {
            // user_id is only sent for a logged-in user and is read from the stored user object.
            // If that id cannot be read as an int, the JSONException is swallowed before code and
            // source are put, and the request still goes out without them.
            if (SharedData.isLoggedIn) {
                JSONObject userObj = app.getUserObject();
                postObj.put("user_id", userObj.getInt("id"));
            }
            postObj.put("code", promocode);
            postObj.put("source", 1);
        } catch (JSONException e) {

        }

        ApiRestClient.postJsonBody("/promo/redeem", postObj, new JsonHttpResponseHandler() {

            @Override
            public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
                try {
                    // Only an explicit "success" outcome closes the screen. Any other outcome just
                    // hides the keyboard.
                    if (response != null && response.has("outcome") && response.getString("outcome").equals("success")) {
                        Utilities.showToastMsg(ActivatePromoCodeActivity.this, getResources().getString(R.string.activate_promocode_success));
                        // The toast is shown before data is read, so a reply without
                        // data.userBalance shows both the toast and the error dialog, and the
                        // screen stays open.
                        Intent intent = new Intent();
                        JSONObject data = response.getJSONObject("data");
                        // The caller receives the new balance in onActivityResult as the int extra
                        // userBalance.
                        intent.putExtra("userBalance", data.getInt("userBalance"));
                        setResult(RESULT_OK, intent);
                        finish();
                    }
                } catch (JSONException e) {
                    Utilities.showDialog(ActivatePromoCodeActivity.this, getResources().getString(R.string.error_message));
                }
                Utilities.hideKeyboard(ActivatePromoCodeActivity.this);
            }

            @Override
            public void onSuccess(int statusCode, Header[] headers, JSONArray response) {
                Utilities.showDialog(ActivatePromoCodeActivity.this, getResources().getString(R.string.error_message));
                Utilities.hideKeyboard(ActivatePromoCodeActivity.this);
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONObject errorResponse) {
                try {
                    // The server's own user_message is shown when outcome is "error" and data
                    // carries that key; otherwise the generic text is kept. getString and
                    // getJSONObject throw when a key is missing, which lands in the catch and
                    // shows the try-again text. This path does not hide the keyboard.
                    if (errorResponse != null && errorResponse.getString("outcome").equals("error")) {
                        String user_message = getResources().getString(R.string.error_message);
                        JSONObject errObj = errorResponse.getJSONObject("data");
                        if (errObj != null) {
                            if (errObj.has("user_message"))
                                user_message = errObj.getString("user_message");
                        }
                        Utilities.showDialog(ActivatePromoCodeActivity.this, user_message);
                    } else {
                        Utilities.showDialog(ActivatePromoCodeActivity.this, getResources().getString(R.string.error_message_try_again));
                    }
                } catch (JSONException e) {
                    Utilities.showDialog(ActivatePromoCodeActivity.this, getResources().getString(R.string.error_message_try_again));
                }
            }

            // Has an extra parameter, so it is an overload rather than a library override. It
            // ignores its arguments and always shows the generic error and hides the keyboard.
            public void onFailure(int statusCode, Header[] headers, Throwable throwable, String responseString, JSONArray errorResponse) {
                Utilities.showDialog(ActivatePromoCodeActivity.this, getResources().getString(R.string.error_message));
                Utilities.hideKeyboard(ActivatePromoCodeActivity.this);
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, String responseString, Throwable throwable) {
                // A plain-text error body is routed to the shared handler with no array.
                onFailure(statusCode, headers, throwable, responseString, null);
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONArray errorResponse) {
                // A JSON array error body goes to the same shared handler, with no response
                // string.
                onFailure(statusCode, headers, throwable, null, errorResponse);
            }
        });
    }
}
