/*
 * Screen for reporting an ad, whose id comes from the launching intent's ad_id extra and is 0 when
 * absent. The send menu item calls submit. submit rejects an empty complaint, then posts it with
 * source 1, plus the user id when logged in, to /ads/complain/ followed by the ad id. A success
 * outcome shows a dialog whose OK button leaves the screen through okPressed. Every error path
 * shows an error dialog and keeps the form open.
 */
package com.selbevia.bazarkg;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.widget.EditText;

import androidx.core.view.LayoutInflaterCompat;

import com.selbevia.bazarkg.common.ApiRestClient;
import com.selbevia.bazarkg.common.CustomProgressDialog;
import com.selbevia.bazarkg.common.SharedData;
import com.selbevia.bazarkg.common.Utilities;
import com.loopj.android.http.JsonHttpResponseHandler;
import com.loopj.android.http.RequestParams;
import com.mikepenz.iconics.context.IconicsLayoutInflater;

import cz.msebera.android.httpclient.Header;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ComplainAdActivity extends BaseActivity {

    private CustomProgressDialog progressDialog;
    private int ad_id;
    private EditText email_txt, complaint_txt;
    private JSONArray jsonArray;
    /**
     * Created once in onCreate and reused by every submit, so keys put by an earlier attempt
     * remain in it.
     */
    private RequestParams params;
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // The Iconics inflater factory must be installed before super.onCreate, because a
        // LayoutInflater accepts a factory only once and before inflating views.
        LayoutInflaterCompat.setFactory(getLayoutInflater(), new IconicsLayoutInflater(getDelegate()));
        super.onCreate(savedInstanceState);
        setContentViewWithBackButton(R.layout.content_complain_ad);
        setTitle(getResources().getString(R.string.complain));

        this.progressDialog = new CustomProgressDialog(this, R.style.CustomProgressDialogTheme);

        Intent intent = getIntent();
        ad_id = intent.getIntExtra("ad_id",0);

        params = new RequestParams();

        complaint_txt = (EditText) findViewById(R.id.complaint_txt);
        email_txt = (EditText) findViewById(R.id.email_txt);

        complaint_txt.setHint(getResources().getString(R.string.write_what_was_wrong_in_ad));

        Utilities.hideKeyboard(this);
    }

    public void submit() {

        final String _complaint = complaint_txt.getText().toString().trim();

        // The text is trimmed first, so a whitespace-only complaint also counts as empty and sends
        // nothing.
        if(_complaint.isEmpty()) {
            Utilities.showDialog(this, getResources().getString(R.string.complain_cannot_be_empty));
            return;
        }

        // The progress dialog is shown before the request, and each response callback dismisses or
        // hides it.
        this.progressDialog.show();

        if(SharedData.isLoggedIn) {
            // If the stored user object lacks an id, the exception is ignored and the complaint is
            // sent without user_id.
            try {
                JSONObject user = app.getUserObject();
                params.put("user_id", user.getInt("id"));
            } catch (JSONException ignored) {}
        }
        params.put("complaint", _complaint);
        params.put("source", 1);

        // Appending ad_id gives, for example, /ads/complain/42, or /ads/complain/0 when the intent
        // had no extra.
        ApiRestClient.post("/ads/complain/" + ad_id, params, new JsonHttpResponseHandler() {
            @Override
            public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
                try {
                    // Only an outcome of exactly "success" shows the thank-you dialog. Any other
                    // outcome just closes the progress dialog and keyboard and leaves the form on
                    // screen.
                    if(response != null && response.has("outcome") && response.getString("outcome").equals("success")) {
                        showDialog(ComplainAdActivity.this,getResources().getString(R.string.thank_you_for_review_moderator_will_check));
                    }
                } catch(JSONException e) {
                    Utilities.showDialog(ComplainAdActivity.this,getResources().getString(R.string.error_complain));
                }
                progressDialog.dismiss();
                Utilities.hideKeyboard(ComplainAdActivity.this);
            }

            @Override
            public void onSuccess(int statusCode, Header[] headers, JSONArray response) {
                Utilities.showDialog(ComplainAdActivity.this,getResources().getString(R.string.error_complain));
                progressDialog.hide();
                Utilities.hideKeyboard(ComplainAdActivity.this);
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, Throwable e, JSONObject response) {
                Utilities.showDialog(ComplainAdActivity.this,getResources().getString(R.string.error_complain));
                progressDialog.hide();
                Utilities.hideKeyboard(ComplainAdActivity.this);
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, String responseString, Throwable e) {
                Utilities.showDialog(ComplainAdActivity.this,getResources().getString(R.string.error_complain));
                progressDialog.hide();
                Utilities.hideKeyboard(ComplainAdActivity.this);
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

        // The submit item runs submit and is then still passed to the base handler, as are all
        // other items.
        if (id == R.id.menu_item_submit) submit();

        return super.onOptionsItemSelected(item);
    }

    /**
     * Called from the success dialog's OK button, so a successful complaint returns to the
     * previous screen.
     */
    public void okPressed() {
        onBackPressed();
    }

    /**
     * Non-cancelable, so OK is the only way out; it is used only for the success message, while
     * errors go through Utilities.showDialog instead.
     */
    public void showDialog(Context context, String msg) {
        AlertDialog.Builder builder = new AlertDialog.Builder(context);
        builder.setMessage(msg)
                .setCancelable(false)
                .setPositiveButton("OK", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        okPressed();
                    }
                });
        AlertDialog alert = builder.create();

        alert.show();
    }

    @Override
    protected void onResume()
    {
        super.onResume();
        // Reports the complaint screen's name to Firebase Analytics on each resume.
        mFirebaseAnalytics.setCurrentScreen(this, getResources().getString(R.string.complain), null);
    }
}
