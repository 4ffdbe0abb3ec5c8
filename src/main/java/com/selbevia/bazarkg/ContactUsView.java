/*
 * Feedback form whose send menu item calls submit. submit requires a non-blank message, then posts
 * the email, the message and source "1" to /user/feedback. A success outcome shows a
 * non-cancelable thank-you dialog whose OK button goes back. Errors show a message through
 * Utilities.showDialog and keep the form open.
 */
package com.selbevia.bazarkg;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.widget.EditText;

import com.selbevia.bazarkg.common.ApiRestClient;
import com.selbevia.bazarkg.common.CustomProgressDialog;
import com.selbevia.bazarkg.common.Utilities;
import com.loopj.android.http.JsonHttpResponseHandler;
import com.loopj.android.http.RequestParams;

import cz.msebera.android.httpclient.Header;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ContactUsView extends BaseActivity {

    private CustomProgressDialog progressDialog;
    private String ad_id;
    private EditText email_txt, feedback_txt;
    private JSONArray jsonArray;
    /**
     * Created once in onCreate and reused by every submit, so keys from earlier attempts stay in
     * it.
     */
    private RequestParams params;
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentViewWithBackButton(R.layout.content_contact_us_view);
        setTitle(getResources().getString(R.string.write_to_us));

        this.progressDialog = new CustomProgressDialog(this, R.style.CustomProgressDialogTheme);

        params = new RequestParams();

        email_txt = (EditText) findViewById(R.id.email_txt);
        feedback_txt = (EditText) findViewById(R.id.feedback_txt);

        email_txt.setHint(getResources().getString(R.string.email_to_answer));
        feedback_txt.setHint(getResources().getString(R.string.write_your_review));

        Utilities.hideKeyboard(this);
    }

    public void submit() {

        final String _email = email_txt.getText().toString().trim();
        String _message = feedback_txt.getText().toString().trim();

        // After trimming, a whitespace-only message has length 0 and is refused. The email is not
        // checked and may be sent empty.
        if(_message.length() < 1) {
            Utilities.showDialog(this, getResources().getString(R.string.please_fill_your_review));
            return;
        }

        // Shown before the request; each response callback dismisses or hides it.
        this.progressDialog.show();

        params.put("email", _email);
        params.put("feedback", _message);
        params.put("source", "1");

        ApiRestClient.post("/user/feedback", params, new JsonHttpResponseHandler() {
            @Override
            public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
                try {
                    // Only an outcome of exactly "success" shows the thank-you dialog. Another
                    // outcome only closes the progress dialog and keyboard, leaving the form as
                    // typed.
                    if(response != null && response.has("outcome") && response.getString("outcome").equals("success")) {
                        showDialog(ContactUsView.this,getResources().getString(R.string.thank_you_for_review));
                    }
                } catch(JSONException e) {
                    Utilities.showDialog(ContactUsView.this,getResources().getString(R.string.error_contact_us));
                }
                progressDialog.dismiss();
                Utilities.hideKeyboard(ContactUsView.this);
            }

            @Override
            public void onSuccess(int statusCode, Header[] headers, JSONArray response) {
                Utilities.showDialog(ContactUsView.this,getResources().getString(R.string.error_contact_us));
                progressDialog.hide();
                Utilities.hideKeyboard(ContactUsView.this);
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, Throwable e, JSONObject response) {
                Utilities.showDialog(ContactUsView.this,getResources().getString(R.string.error_contact_us));
                progressDialog.hide();
                Utilities.hideKeyboard(ContactUsView.this);
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, String response, Throwable e) {
                Utilities.showDialog(ContactUsView.this,getResources().getString(R.string.error_contact_us));
                progressDialog.hide();
                Utilities.hideKeyboard(ContactUsView.this);
            }
        });
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.menu_send, menu);
        return true;
    }
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        int id = item.getItemId();

        if (id == R.id.menu_item_submit) submit();

        return super.onOptionsItemSelected(item);
    }

    /**
     * Non-cancelable, so the only way out is OK, which goes back and closes the form after a
     * successful send.
     */
    public void showDialog(Context context, String msg) {
        AlertDialog.Builder builder = new AlertDialog.Builder(context);
        builder.setMessage(msg)
                .setCancelable(false)
                .setPositiveButton("OK", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        onBackPressed();
                    }
                });
        AlertDialog alert = builder.create();

        alert.show();
    }

    @Override
    protected void onResume()
    {
        super.onResume();
        // Reports a fixed literal screen name, not a string resource, to Firebase Analytics on
        // each resume.
        mFirebaseAnalytics.setCurrentScreen(this, "Связаться с нами", null);
    }
}
