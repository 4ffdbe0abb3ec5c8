/*
 * Feedback screen with an optional reply email and a required message; the send menu item posts
 * both to the feedback endpoint while a progress dialog is shown. A JSON object reply whose
 * outcome is success shows a thank-you dialog whose OK button leaves the screen. Array replies and
 * failures show an error message and keep the user on the form.
 */
package com.selbevia.bazarkg.pages;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.widget.EditText;

import com.selbevia.bazarkg.R;
import com.selbevia.bazarkg.base.RootActivity;
import com.selbevia.bazarkg.common.Utilities;
import com.selbevia.bazarkg.helpers.CustomProgressDialog;
import com.selbevia.bazarkg.network.ApiRestClient;
import com.loopj.android.http.JsonHttpResponseHandler;
import com.loopj.android.http.RequestParams;

import cz.msebera.android.httpclient.Header;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ContactUsView extends RootActivity {

	/**
	 * Reused for every send; put overwrites the same three keys, so a repeated submit carries only
	 * the latest values.
	 */
	private RequestParams params;
	
	private CustomProgressDialog progressDialog;
	
	private EditText email_txt, feedback_txt;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
        setContentViewWithBackButton(R.layout.content_contact_us_view);
        setTitle(getResources().getString(R.string.write_to_us));
        
        progressDialog = new CustomProgressDialog(this, R.style.CustomProgressDialogTheme);
        
        params = new RequestParams();
        
        email_txt = (EditText)findViewById(R.id.email_txt);
        feedback_txt = (EditText)findViewById(R.id.feedback_txt);
        
        email_txt.setHint(getResources().getString(R.string.email_to_answer));
        feedback_txt.setHint(getResources().getString(R.string.write_your_review));

        Utilities.hideKeyboard(this);
    }
	
	/**
	 * Only an empty trimmed message blocks sending; the email is sent as typed, even when empty.
	 */
	public void submit(){
		String email = email_txt.getText().toString().trim();
        String feedback = feedback_txt.getText().toString().trim();

        if(feedback.length()<1){
        	Utilities.showDialog(this, getResources().getString(R.string.please_fill_your_review));
        } else{
        	progressDialog.show();
        	params.put("email",email);
        	params.put("feedback",feedback);
        	params.put("source", "1");
        	
        	ApiRestClient.post("/user/feedback", params, new JsonHttpResponseHandler() {

        		@Override
                public void onSuccess(int statusCode, Header[] headers, JSONObject respBody) {
        			try {
	              		// An object reply without outcome "success" shows no message, but the
	              		// progress dialog is still dismissed, so the user stays on the form.
	              		if(respBody != null && respBody.has("outcome") && respBody.getString("outcome").equals("success")){
	              			showDialog(ContactUsView.this, getResources().getString(R.string.thank_you_for_review));
	              		}
					} catch (JSONException e) {
						Utilities.showDialog(ContactUsView.this, getResources().getString(R.string.error_contact_us));
					}
        			progressDialog.dismiss();
        			Utilities.hideKeyboard(ContactUsView.this);
                }

                @Override
                public void onSuccess(int statusCode, Header[] headers, JSONArray respBody) {
                	Utilities.showDialog(ContactUsView.this, getResources().getString(R.string.error_contact_us));
                	progressDialog.hide();
                	Utilities.hideKeyboard(ContactUsView.this);
                }

                @Override
                public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONObject errorResp) {
                	Utilities.showDialog(ContactUsView.this, getResources().getString(R.string.error_contact_us));
                	progressDialog.hide();
                	Utilities.hideKeyboard(ContactUsView.this);
                }
                
                @Override
                public void onFailure(int statusCode, Header[] headers, String responseString, Throwable throwable) {
                	Utilities.showDialog(ContactUsView.this, getResources().getString(R.string.error_contact_us));
                	progressDialog.hide();
                	Utilities.hideKeyboard(ContactUsView.this);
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
        int id = item.getItemId();

        //noinspection SimplifiableIfStatement
        if (id == R.id.menu_item_submit) {
        	// The result still passes through to super, so other items keep their default
        	// handling.
        	submit();
        }

        return super.onOptionsItemSelected(item);
    }
	
	/**
	 * The dialog is not cancelable, so OK is the only way out, and it leaves the screen through
	 * onBackPressed.
	 */
	public void showDialog(Context ctx, String msg){
		AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(ctx);
		// set dialog message
		alertDialogBuilder
				.setMessage(msg)
				.setCancelable(false)
				.setPositiveButton("OK",new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog,int id) {
						onBackPressed();
					}
				});
		// create alert dialog
		AlertDialog alertDialog = alertDialogBuilder.create();
		// show it
		alertDialog.show();
	}

	@Override
	protected void onResume() {
		// Reports this screen to analytics under a fixed name on every resume.
		super.onResume();
		mFirebaseAnalytics.setCurrentScreen(this,
				"\u0421\u0432\u044f\u0437\u0430\u0442\u044c\u0441\u044f \u0441 \u043d\u0430\u043c\u0438", null);
	}
}
