/*
 * Lets the user attach an email address or a phone number, chosen by the "type" intent extra, in
 * two server steps. onCreate sets up the screen for that mode, fills a dial-code spinner from
 * stored country data whose selection swaps the phone input mask, and wires both buttons to
 * submit. submit posts the login to the check endpoint; on success the input fields are hidden,
 * the code row is shown and a 60-second resend countdown starts. A fourth character in the code
 * field calls verify, which posts login plus code through the same shared request params and, on
 * success, logs the user in with the returned token and hands the login back to the caller.
 */
package com.selbevia.bazarkg.userprofile;

import android.content.Intent;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.core.view.LayoutInflaterCompat;

import com.selbevia.bazarkg.R;
import com.selbevia.bazarkg.base.RootActivity;
import com.selbevia.bazarkg.common.Utilities;
import com.selbevia.bazarkg.helpers.CustomProgressDialog;
import com.selbevia.bazarkg.helpers.CustomSpinnerAdapter;
import com.selbevia.bazarkg.helpers.PhoneTextFormatter;
import com.selbevia.bazarkg.models.CountryCodeItem;
import com.selbevia.bazarkg.network.ApiRestClient;
import com.loopj.android.http.JsonHttpResponseHandler;
import com.loopj.android.http.RequestParams;
import com.mikepenz.iconics.context.IconicsLayoutInflater;

import cz.msebera.android.httpclient.Header;

import java.util.ArrayList;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class UserAddPhoneEmailActivity extends RootActivity {

    private CustomProgressDialog progressDialog;
    private PhoneTextFormatter phoneTextFormatter;
    /**
     * Kept as a field so the spinner listener can fetch the mask of a country by its position
     * after onCreate returns.
     */
    private JSONArray countriesArray;

    /**
     * Expected to be "email" or "phone". It picks which views show and is also the request
     * parameter name, so the login is posted under the key "email" or "phone".
     */
    private String inputTypeMode;
    /**
     * Set by submit and read in its success callback to fill login_txt, which verify later reads
     * back instead of the input fields.
     */
    private String login;

    private EditText login_txt,
                    phone_txt,
                    email_txt,
                    code_txt;
    private LinearLayout phoneinput_layout,
                        code_layout;
    private Spinner phonecode_sp;
    private Button login_btn;
    private Button sendCode_btn;
    /**
     * Held only so onDestroy can cancel a countdown that is still running; each startTimer call
     * replaces it.
     */
    private Timer countdownTimer;

    /**
     * One instance serves both submit and verify, so the verify request also carries the keys that
     * submit put.
     */
    private RequestParams postParams;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // The factory wraps the AppCompat delegate so AppCompat views are still created, and it
        // must be set before super.onCreate because a LayoutInflater accepts only one factory.
        LayoutInflaterCompat.setFactory(getLayoutInflater(), new IconicsLayoutInflater(getDelegate()));
        super.onCreate(savedInstanceState);
        setContentViewWithBackButton(R.layout.content_user_add_phone_email);

        progressDialog = new CustomProgressDialog(UserAddPhoneEmailActivity.this, R.style.CustomProgressDialogTheme);

        TextView login_lb = findViewById(R.id.login_lb);
        phoneinput_layout = findViewById(R.id.phoneinput_layout);
        TextView send_with_code_lb = findViewById(R.id.send_with_code_lb);
        login_btn = findViewById(R.id.login_btn);
        login_txt = findViewById(R.id.login_txt);
        phone_txt = findViewById(R.id.phone_txt);
        email_txt = findViewById(R.id.email_txt);
        code_txt = findViewById(R.id.code_txt);
        code_layout = findViewById(R.id.code_layout);

        //Set title and visibility of phone layout
        Intent intent = getIntent();
        inputTypeMode = intent.getStringExtra("type");
        // Email mode hides the phone row and shows the email field; phone mode does the reverse.
        // Any other value leaves the layout defaults and the title as they are.
        if (inputTypeMode.equals("email")) {
            login_lb.setText(getResources().getString(R.string.email));
            phoneinput_layout.setVisibility(View.GONE);
            email_txt.setVisibility(View.VISIBLE);
            send_with_code_lb.setText(getResources().getString(R.string.send_mail_with_code));
            code_txt.setHint(getResources().getString(R.string.code_from_mail));

            setTitle(getResources().getString(R.string.add_email));
        } else if (inputTypeMode.equals("phone")) {
            login_lb.setText(getResources().getString(R.string.phone_number));
            phoneinput_layout.setVisibility(View.VISIBLE);
            send_with_code_lb.setText(getResources().getString(R.string.send_sms_with_code));
            email_txt.setVisibility(View.GONE);
            code_txt.setHint(getResources().getString(R.string.code_from_phone));

            setTitle(getResources().getString(R.string.add_phone));
        }

        // init spinner data list
        phonecode_sp = findViewById(R.id.phonecode_sp);
        List<CountryCodeItem> spinnerArray = new ArrayList<>();
        try {
            // The map's values are written out as text like "[{...}, {...}]" and parsed back.
            // Index i of the resulting array matches spinner position i, which lets onItemSelected
            // look a country up by position. With no country data the array and the spinner stay
            // empty.
            countriesArray = app.getMapData("country") == null ? new JSONArray() : new JSONArray(app.getMapData("country").values() + "");
            // Stays 0 when no country is flagged as default, so the first entry is selected; if
            // several are flagged, the last one's index is used.
            int is_default_position = 0;
            for (int i = 0; i < countriesArray.length(); i++) {
                JSONObject country = (JSONObject) countriesArray.get(i);
                // The label is "+dial_code name" and the id is "+dial_code", which submit puts in
                // front of the number; dial_code "996" and name "Name" give label "+996 Name" and
                // id "+996".
                spinnerArray.add(new CountryCodeItem("+" + country.getString("dial_code") + " " + country.getString("name"), "+" + country.getString("dial_code")));
                if (country.getString("is_default").equalsIgnoreCase("1")) {
                    is_default_position = i;
                    // The default country's mask is attached here so typing is formatted before
                    // any selection event arrives.
                    phoneTextFormatter = new PhoneTextFormatter(phone_txt, country.getString("mask"));
                    phone_txt.addTextChangedListener(phoneTextFormatter);
                }
            }

            CustomSpinnerAdapter adapter = new CustomSpinnerAdapter(this, R.layout.custom_spinner_item, spinnerArray);
            phonecode_sp.setAdapter(adapter);
            phonecode_sp.setSelection(is_default_position);
            phonecode_sp.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
                @Override
                public void onItemSelected(AdapterView<?> adapter, View v, int position, long id) {
                    try {
                        // Spinner position equals array index because both lists were filled in
                        // the same loop order.
                        JSONObject country = (JSONObject) countriesArray.get(position);

                        // The text is cleared so a number formatted under the old mask does not
                        // stay, and the old formatter is removed so only the new mask rewrites the
                        // text.
                        phone_txt.setText("");
                        phone_txt.removeTextChangedListener(phoneTextFormatter);
                        phoneTextFormatter = new PhoneTextFormatter(phone_txt, country.getString("mask"));
                        phone_txt.addTextChangedListener(phoneTextFormatter);
                    } catch (JSONException e) {
                    }
                }

                @Override
                public void onNothingSelected(AdapterView<?> parent) {
                }
            });
        } catch (JSONException e) {
        }

        postParams = new RequestParams();

        // login_btn sends the first check; sendCode_btn resends it once the countdown has enabled
        // it again.
        login_btn.setOnClickListener(view -> submit());

        sendCode_btn = findViewById(R.id.sendCode_btn);
        sendCode_btn.setOnClickListener(view -> submit());

        code_txt.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence charSequence, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence paramCharSequence, int paramInt1, int paramInt2, int paramInt3) {
                // Runs on every change that leaves exactly four characters, so deleting from five
                // back to four sends verify again.
                if (paramCharSequence.toString().length() == 4) verify();
            }

            @Override
            public void afterTextChanged(Editable editable) {
            }
        });

        ImageButton clearBtnUp = findViewById(R.id.clear_btn);
        // Closes the screen without setting a result.
        clearBtnUp.setOnClickListener(v -> finish());

        Utilities.hideKeyboard(UserAddPhoneEmailActivity.this);
    }

    /**
     * Builds the login from the email field, or from the selected dial code plus the phone text
     * with dashes and spaces removed. For example, "+996" and "555 12-34-56" give "+996555123456".
     * Only the phone part is checked for emptiness, so the dial code alone does not count as
     * filled. With no dial code listed, the phone is sent as typed.
     */
    public void submit() {
        boolean emptyError = false;
        if (inputTypeMode.equals("email")) {
            login = email_txt.getText().toString();
            if (login.isEmpty()) emptyError = true;
        } else {
            String phone = phone_txt.getText().toString().replace("-", "").replace(" ", "");
            login = (phonecode_sp.getSelectedItem() == null ? "" : ((CountryCodeItem)phonecode_sp.getSelectedItem()).getId())+phone;
            if (phone.isEmpty()) emptyError = true;
        }

        if (!emptyError) {
            // site_id 3 and source 1 are fixed values sent with every request here and in verify.
            postParams.put(inputTypeMode, login);
            postParams.put("site_id", 3);
            postParams.put("source", 1);

            progressDialog.show();

            ApiRestClient.postEncodedWithToken("/sso/phone_check", postParams, new JsonHttpResponseHandler() {
                @Override
                public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
                    try {
                        if (response != null) {
                            String outcome = "error";
                            // A missing outcome counts as "error", so only an explicit "success"
                            // moves the screen to the code stage.
                            if (response.has("outcome")) outcome = response.getString("outcome");
                            if (outcome.equals("success")) {
                                // The login that was sent is stored in login_txt for verify, and
                                // the screen switches from input to code entry.
                                login_txt.setText(login);
                                login_btn.setVisibility(View.GONE);
                                phoneinput_layout.setVisibility(View.GONE);
                                email_txt.setVisibility(View.GONE);
                                code_layout.setVisibility(View.VISIBLE);
                                startTimer();
                            } else {
                                // A 2xx response whose outcome is not "success" shows the
                                // no-connection text, not a server message.
                                Utilities.showDialog(UserAddPhoneEmailActivity.this, getResources().getString(R.string.no_connection));
                            }
                        } else {
                            Utilities.showDialog(UserAddPhoneEmailActivity.this, getResources().getString(R.string.no_connection));
                        }
                    } catch (JSONException jsonException) {
                        Utilities.showDialog(UserAddPhoneEmailActivity.this, getResources().getString(R.string.error_message));
                    }

                    // Reached after both branches and after a parse error, because the catch does
                    // not return.
                    progressDialog.hide();
                }

                @Override
                public void onSuccess(int statusCode, Header[] headers, JSONArray response) {
                    // An array body only hides the dialog and leaves the screen on its current
                    // stage.
                    progressDialog.hide();
                }

                @Override
                public void onFailure(int statusCode, Header[] headers, Throwable e, JSONObject response) {
                    try {
                        if (response != null) {
                            // Unlike onSuccess, a body without outcome throws here, as does an
                            // error body without data; both end in the catch with the generic
                            // error text.
                            String outcome = response.getString("outcome");
                            if (outcome.equals("error")) {
                                JSONObject data = response.getJSONObject("data");
                                String message = getResources().getString(R.string.error_message);
                                if (data != null) {
                                    // The server's user_message replaces the generic text when
                                    // present.
                                    if (data.has("user_message")) {
                                        message = data.getString("user_message");
                                    }
                                }

                                Utilities.showDialog(UserAddPhoneEmailActivity.this, message);
                            } else {
                                Utilities.showDialog(UserAddPhoneEmailActivity.this, getResources().getString(R.string.no_connection));
                            }
                        } else {
                            Utilities.showDialog(UserAddPhoneEmailActivity.this, getResources().getString(R.string.no_connection));
                        }
                    } catch (JSONException jsonException) {
                        Utilities.showDialog(UserAddPhoneEmailActivity.this, getResources().getString(R.string.error_message));
                    }

                    progressDialog.hide();
                }

                @Override
                public void onFailure(int statusCode, Header[] headers, String errorResponse, Throwable e) {
                    // A plain-text failure body is not read; the generic error is shown.
                    Utilities.showDialog(UserAddPhoneEmailActivity.this, getResources().getString(R.string.error_message));
                    progressDialog.hide();
                }
            });
        } else {
            Utilities.showDialog(UserAddPhoneEmailActivity.this, getResources().getString(R.string.check_entered_values));
        }
    }

    /**
     * Counts down from 60 once per second with sendCode_btn disabled, then re-enables it as a
     * resend button.
     */
    public void startTimer() {
        sendCode_btn.setEnabled(false);
        sendCode_btn.setVisibility(View.VISIBLE);

        code_txt.requestFocus();

        // A one-element array so the anonymous task can change the count.
        final int[] counter = {60};
        final Timer timer = new Timer();
        countdownTimer = timer;
        // The first tick runs at once, so the button shows 59 right away; the tick at about 59 s
        // shows "00" and the one at 60 s finds 0, stops the timer and re-enables the button.
        timer.scheduleAtFixedRate(new TimerTask() {
            String sec = "";

            @Override
            public void run() {
                // Timer ticks run on a background thread, and views may only be changed on the UI
                // thread.
                UserAddPhoneEmailActivity.this.runOnUiThread(() -> {
                    if( counter[0] > 0) {
                        counter[0]--;
                        // Pads to two digits: 9 becomes "09", while 10 stays "10".
                        sec = counter[0] < 10
                                ? "0" + String.valueOf(counter[0])
                                : String.valueOf(counter[0]);

                        sendCode_btn.setText(getResources().getString(R.string.send_code_after, sec));
                    } else {
                        timer.cancel();
                        sendCode_btn.setText(getResources().getString(R.string.send_code_again));
                        sendCode_btn.setEnabled(true);
                    }
                });
            }
        }, 0, 1000);
    }

    /**
     * Needs both the login stored by submit and the typed code to be non-empty; otherwise only the
     * check-values dialog appears.
     */
    public void verify() {
        code_layout.setVisibility(View.VISIBLE);

        final String username = login_txt.getText().toString();
        final String code = code_txt.getText().toString();
        if (!username.isEmpty() && !code.isEmpty()) {
            // These puts go into the shared params, so the mode key gets the stored login and
            // "code" is added next to the values left from submit.
            postParams.put(inputTypeMode, username);
            postParams.put("code", code);
            postParams.put("site_id", 3);
            postParams.put("source",1);

            progressDialog.show();

            ApiRestClient.postEncodedWithToken("/sso/phone", postParams, new JsonHttpResponseHandler() {
                @Override
                public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
                    try {
                        if (response != null) {
                            String outcome = "error";
                            if (response.has("outcome")) outcome = response.getString("outcome");
                            if (outcome.equals("success")) {
                                // A success without data throws and ends in the catch with the
                                // generic error text.
                                JSONObject data = response.getJSONObject("data");

                                // Only a phone joins the phone list; an e-mail is not a phone.
                                if (inputTypeMode.equals("phone")) {
                                    app.addPhone(username);
                                }
                                // Signs the user in with the token from the response before the
                                // screen returns.
                                app.loginUser(data.getString("user_token"), getContentResolver());

                                Intent returnIntent = new Intent();
                                // The login goes back under "phone" in both modes; "type" tells
                                // the caller which kind it is.
                                returnIntent.putExtra("phone", username);
                                returnIntent.putExtra("type", inputTypeMode);
                                setResult(RESULT_OK, returnIntent);
                                finish();
                            } else {
                                Utilities.showDialog(UserAddPhoneEmailActivity.this, getResources().getString(R.string.no_connection));
                            }
                        } else {
                            Utilities.showDialog(UserAddPhoneEmailActivity.this, getResources().getString(R.string.no_connection));
                        }
                    } catch (JSONException jsonException) {
                        Utilities.showDialog(UserAddPhoneEmailActivity.this, getResources().getString(R.string.error_message));
                    }

                    progressDialog.hide();
                }

                @Override
                public void onSuccess(int statusCode, Header[] headers, JSONArray response) {
                    progressDialog.hide();
                }

                @Override
                public void onFailure(int statusCode, Header[] headers, Throwable e, JSONObject response) {
                    try {
                        if (response != null) {
                            String outcome = response.getString("outcome");
                            if (outcome.equals("error")) {
                                JSONObject data = response.getJSONObject("data");
                                String message = getResources().getString(R.string.error_message);
                                if (data != null) {
                                    if (data.has("user_message")) {
                                        message = data.getString("user_message");
                                    }
                                }

                                Utilities.showDialog(UserAddPhoneEmailActivity.this, message);
                            } else {
                                Utilities.showDialog(UserAddPhoneEmailActivity.this, getResources().getString(R.string.no_connection));
                            }
                        } else {
                            Utilities.showDialog(UserAddPhoneEmailActivity.this, getResources().getString(R.string.no_connection));
                        }
                    } catch (JSONException jsonException) {
                        Utilities.showDialog(UserAddPhoneEmailActivity.this, getResources().getString(R.string.error_message));
                    }

                    progressDialog.hide();
                }

                @Override
                public void onFailure(int statusCode, Header[] headers, String errorResponse, Throwable e) {
                    Utilities.showDialog(UserAddPhoneEmailActivity.this, getResources().getString(R.string.error_message));
                    progressDialog.hide();
                }
            });
        } else {
            Utilities.showDialog(UserAddPhoneEmailActivity.this, getResources().getString(R.string.check_entered_values));
        }
    }

    @Override
    protected void onResume() {
        super.onResume();

        // Any mode other than email or phone reports an empty screen name.
        String screen_name = "";
        if (inputTypeMode.equals("email")) {
            screen_name = getResources().getString(R.string.add_email);
        } else if (inputTypeMode.equals("phone")) {
            screen_name = getResources().getString(R.string.add_phone);
        }
        mFirebaseAnalytics.setCurrentScreen(this, screen_name, null);
    }

    @Override
    protected void onDestroy() {
        // Stops a running countdown so its task does not keep posting updates to a destroyed
        // activity, and dismisses the dialog so its window is not left attached.
        if (countdownTimer != null) countdownTimer.cancel();
        progressDialog.dismiss();
        super.onDestroy();
    }
}
