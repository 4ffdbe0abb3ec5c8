/*
 * Runs a two-step balance top-up for the payment provider named by the "key" extra. The user
 * enters a phone number, and submit sends it with the "amount" extra to the provider's first
 * endpoint. A positive reply makes nextStep swap the phone form for an SMS-code form. When the
 * typed code reaches the provider's length, verify sends it with the id from the first step, and
 * success finishes the activity with RESULT_OK. key and amount are read once in onCreate and steer
 * every later URL and reply check; each request shows the progress dialog, and its callbacks hide
 * it.
 */
package com.selbevia.bazarkg.userprofile;

import android.content.Intent;
import android.os.Bundle;
import android.text.Editable;
import android.text.Html;
import android.text.Selection;
import android.text.Spanned;
import android.text.TextWatcher;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.selbevia.bazarkg.R;
import com.selbevia.bazarkg.base.BaseActivity;
import com.selbevia.bazarkg.common.Utilities;
import com.selbevia.bazarkg.network.ApiRestClient;
import com.loopj.android.http.JsonHttpResponseHandler;

import cz.msebera.android.httpclient.Header;

import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class UserBalanceInternetEnquiry extends BaseActivity {

    /**
     * Provider key from the intent. It picks the title, the logo drawable name, the endpoint path
     * and how replies are read. A key other than the three compared below gets an empty action.
     */
    private String key;
    /**
     * Top-up amount from the intent, 0 when the extra is absent. It is shown in the label and sent
     * with both requests.
     */
    private int amount;
    /**
     * Container of the SMS-code step; it is shown and hidden opposite enter_phone_lt.
     */
    private LinearLayout enter_code_lb;
    private LinearLayout enter_phone_lt;
    /**
     * The current code watcher is kept so nextStep can remove it before adding a new one.
     * Otherwise a second pass would leave the old watcher calling verify with a stale id.
     */
    private TextWatcher codeWatcher;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentViewWithBackButton(R.layout.content_internet_enquiry);

        Intent intent = getIntent();
        key = intent.getStringExtra("key");
        amount = intent.getIntExtra("amount", 0);

        /** Set toolbar title */
        if (key.equals("megapay")) {
            setTitle("MegaPay");
        } else {
            setTitle(key);
        }

        ImageView imageView = findViewById(R.id.logo_img);
        String imageName;

        // The logo is looked up by name at run time: the key plus "_dark_ic" in night mode, else
        // plus "_ic", so key "x" gives "x_ic". A drawable with that exact name must exist.
        if(Utilities.isNightMode(getApplicationContext()))
            imageName = key + "_dark_ic";
        else
            imageName = key + "_ic";

        imageView.setImageDrawable(getResources().getDrawable(getResources().getIdentifier(imageName, "drawable", getPackageName())));

        enter_phone_lt = findViewById(R.id.enter_phone_lt);

        final TextView enter_phone_lb = enter_phone_lt.findViewById(R.id.enter_phone_lb);
        enter_phone_lb.setText(Html.fromHtml(getResources().getString(R.string.enter_account_number_for, key)));

        TextView fill_amount_lb = enter_phone_lt.findViewById(R.id.fill_amount_lb);
        fill_amount_lb.setText(Html.fromHtml(getResources().getString(R.string.fill_balance_amount, amount)));

        final EditText enter_phone_txt = enter_phone_lt.findViewById(R.id.enter_phone_txt);
        // The field starts with the "+996" prefix, which is replaced by the first saved phone when
        // the app holds any.
        enter_phone_txt.setText("+996");

        final List<String> phones = app.getPhones();
        if (phones.size() > 0) {
            enter_phone_txt.setText(phones.get(0));
        }

        // The caret goes to the end so typing appends after the prefix.
        Selection.setSelection(enter_phone_txt.getText(), enter_phone_txt.getText().length());
        enter_phone_txt.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {
            }

            @Override
            public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {
            }

            @Override
            public void afterTextChanged(Editable editable) {
                // If an edit removes the prefix, the whole text resets to the bare prefix, so
                // typed digits are lost. The setText call fires this watcher again, but the new
                // text passes the check, so it does not loop.
                if (!editable.toString().startsWith("+996")) {
                    enter_phone_txt.setText("+996");
                    Selection.setSelection(enter_phone_txt.getText(), enter_phone_txt.getText().length());
                }
            }
        });

        Button continue_btn = findViewById(R.id.continue_btn);
        continue_btn.setOnClickListener(view -> {
            // Only emptiness is checked here; submit checks the length.
            if (!enter_phone_txt.getText().toString().isEmpty())
                submit(enter_phone_txt.getText().toString());
        });

        enter_code_lb = findViewById(R.id.enter_code_lb);
    }

    private void submit(String phone) {
        // Dashes, plus signs and spaces are stripped. "+996 700-000-000" becomes "996700000000",
        // 12 characters, which passes; any other length shows a dialog and sends nothing.
        final String msisdn = phone.replace("-", "").replace("+", "").replace(" ", "");

        if (msisdn.length() != 12) {
            Utilities.showDialog(this, getResources().getString(R.string.check_entered_values));
            return;
        }

        // source=1 goes with every request from this screen, in both steps.
        final String params = "phone=" + msisdn + "&amount=" + amount + "&source=1";

        progressDialog.show();

        // Two keys call "/create" and one calls "/check" as their first step. Any other key leaves
        // action empty, so the path ends in "/secured/payment/?".
        String action = "";
        if (key.equals("mbank") || key.equals("bakai")) {
            action = key + "/create";
        } else
        if (key.equals("megapay")) {
            action = key + "/check";
        }

        // The timeout is 60 * 1000 = 60000 ms.
        ApiRestClient.get("/secured/payment/" + action + "?" + params, null, 60 * 1000, new JsonHttpResponseHandler() {
            @Override
            public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
                try {
                    if (response != null && response.has("outcome") && response.getString("outcome").equals("success")) {
                        JSONObject data = response.getJSONObject("data");

                        // For this key, only code 110 continues, using the reply's quid and
                        // displayName and a 4-character SMS code. Any other code shows the
                        // server's comment.
                        if (key.equals("mbank")) {
                            final String quid;
                            final String displayName;
                            int code = data.getInt("code");
                            if (code == 110) {
                                quid = data.getString("quid");
                                displayName = data.getString("displayName");

                                nextStep(quid, displayName, 4);
                            } else {
                                Utilities.showDialog(UserBalanceInternetEnquiry.this, data.getString("comment"));
                            }
                        } else
                        if (key.equals("megapay")) {
                            // For this key, the confirmation flag sits one level deeper, under
                            // data.data. The cleaned phone number itself becomes the id that
                            // verify sends, and the top-level message is shown as the client name.
                            if (data.getJSONObject("data").has("payment_confirmation") && data.getJSONObject("data").getBoolean("payment_confirmation")) {
                                final String clientName = data.getString("message");
                                final String quid = msisdn;
                                nextStep(quid, clientName, 4);
                            } else {
                                Utilities.showDialog(UserBalanceInternetEnquiry.this, data.getJSONObject("data").getString("message"));
                            }
                        } else
                        if (key.equals("bakai")) {
                            // For this key, a "waiting" status in any letter case continues with
                            // the reply's id and order_id and a 5-character code; otherwise its
                            // detail text is shown.
                            if (data.has("status") && data.getString("status").equalsIgnoreCase("waiting")) {
                                final String quid = data.getString("id");
                                final String displayName = data.getString("order_id");

                                nextStep(quid, displayName, 5);
                            } else {
                                Utilities.showDialog(UserBalanceInternetEnquiry.this, data.getString("detail"));
                            }
                        }
                    } else {
                        // Any reply whose outcome is not "success" is reported as no connection.
                        Utilities.showDialog(UserBalanceInternetEnquiry.this, getResources().getString(R.string.no_connection));
                    }
                } catch (JSONException je) {
                    // A missing field in a success reply lands here. The dialog is hidden after
                    // the catch either way.
                    Utilities.showDialog(UserBalanceInternetEnquiry.this, getResources().getString(R.string.error_message));
                }
                progressDialog.hide();
            }

            @Override
            public void onSuccess(int statusCode, Header[] headers, JSONArray response) {
                // An array body only closes the progress dialog, with no message.
                progressDialog.hide();
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONObject errorResponse) {
                try {
                    // An error body with outcome "error" shows its data.user_message when present,
                    // else the generic error. A null body shows no connection, and a body without
                    // "outcome" throws into the catch below.
                    if (errorResponse != null && errorResponse.getString("outcome").equals("error")) {
                        JSONObject data = errorResponse.getJSONObject("data");
                        String error_message = getResources().getString(R.string.error_message);
                        if (data != null && data.has("user_message")) {
                            error_message = data.getString("user_message");
                        }
                        Utilities.showDialog(UserBalanceInternetEnquiry.this, error_message);
                    } else {
                        Utilities.showDialog(UserBalanceInternetEnquiry.this, getResources().getString(R.string.no_connection));
                    }
                } catch (JSONException je) {
                    Utilities.showDialog(UserBalanceInternetEnquiry.this, getResources().getString(R.string.error_message));
                }
                progressDialog.hide();
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, String responseString, Throwable throwable) {
                // A failure whose body is not JSON always shows the generic error.
                Utilities.showDialog(UserBalanceInternetEnquiry.this, getResources().getString(R.string.error_message));
                progressDialog.hide();
            }
        });
    }

    /**
     * Switches to the code form. codeLength is the code length that triggers verify, 4 or 5 as
     * chosen in submit, and the watcher captures quid for verify.
     */
    private void nextStep(final String quid, String clientName, final int codeLength) {
        enter_phone_lt.setVisibility(View.GONE);
        enter_code_lb.setVisibility(View.VISIBLE);

        // The client name is inserted into an HTML string resource, so any markup it holds is
        // rendered.
        Spanned text = Html.fromHtml(getResources().getString(R.string.client, clientName));

        TextView client_lb = enter_code_lb.findViewById(R.id.client_lb);
        client_lb.setText(text);

        final EditText enter_code_from_sms_txt = enter_code_lb.findViewById(R.id.enter_code_from_sms_txt);
        // Without this removal, each visit to the code form would stack another watcher on the
        // same field.
        if (codeWatcher != null) {
            enter_code_from_sms_txt.removeTextChangedListener(codeWatcher);
        }
        codeWatcher = new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                String smsCode = s.toString();
                // Only an exact length fires. Typing past it and deleting back to it fires again,
                // each time sending a new request.
                if (smsCode.length() == codeLength) {
                    verify(smsCode, quid);
                }
            }

            @Override
            public void afterTextChanged(Editable s) {
            }
        };
        enter_code_from_sms_txt.addTextChangedListener(codeWatcher);
        enter_code_from_sms_txt.requestFocus();
    }

    /**
     * id is the first step's identifier: the quid, the cleaned phone number or the returned id,
     * depending on the key. The parameter names differ per key: otp or sms_code for the code, and
     * quid, phone or id for the identifier.
     */
    private void verify(String code, String id) {
        // An empty code shows the check-values dialog and sends nothing.
        if (code.length() > 0) {
            progressDialog.show();

            String action = "";
            String params = "";
            if (key.equals("mbank")) {
                action = key + "/confirm";
                params = "quid=" + id + "&otp=" + code + "&amount=" + amount + "&source=1";
            } else if (key.equals("megapay")) {
                action = key + "/create";
                params = "phone=" + id + "&sms_code=" + code + "&amount=" + amount + "&source=1";
            } else if (key.equals("bakai")) {
                action = key + "/confirm";
                params = "id=" + id + "&otp=" + code + "&amount=" + amount + "&source=1";
            }

            ApiRestClient.get("/secured/payment/" + action + "?" + params, null, 60 * 1000, new JsonHttpResponseHandler() {
                @Override
                public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
                    try {
                        if (response != null && response.has("outcome") && response.getString("outcome").equals("success")) {
                            JSONObject data = response.getJSONObject("data");

                            // For this key, code 330 completes the top-up and returns the new
                            // userBalance in the result intent. The other keys return a "return"
                            // flag instead, so the caller must handle both shapes.
                            if (key.equals("mbank")) {
                                int code = data.getInt("code");
                                if (code == 330) {
                                    Utilities.showToastMsg(UserBalanceInternetEnquiry.this, getResources().getString(R.string.balance_has_been_filled));
                                    Intent intent = new Intent();
                                    intent.putExtra("userBalance", data.getInt("userBalance"));
                                    setResult(RESULT_OK, intent);
                                    finish();
                                } else {
                                    Utilities.showDialog(UserBalanceInternetEnquiry.this, data.getString("comment"));
                                }
                            } else
                            if (key.equals("megapay")) {
                                // For this key, a "success" status in any letter case completes;
                                // otherwise the message nested under data.data is shown.
                                if (data.getString("status").equalsIgnoreCase("success")) {
                                    Utilities.showToastMsg(UserBalanceInternetEnquiry.this, getResources().getString(R.string.balance_has_been_filled));
                                    Intent intent = new Intent();
                                    intent.putExtra("return", true);
                                    setResult(RESULT_OK, intent);
                                    finish();
                                } else {
                                    Utilities.showDialog(UserBalanceInternetEnquiry.this, data.getJSONObject("data").getString("message"));
                                }
                            } else
                            if (key.equals("bakai")) {
                                // For this key, "executed" completes. Otherwise a non-empty detail
                                // text is shown, falling back to the generic error.
                                if(data.has("status") && data.getString("status").equalsIgnoreCase("executed")) {
                                    Utilities.showToastMsg(UserBalanceInternetEnquiry.this, getResources().getString(R.string.balance_has_been_filled));
                                    Intent intent = new Intent();
                                    intent.putExtra("return", true);
                                    setResult(RESULT_OK, intent);
                                    finish();
                                } else
                                if (data.has("detail") && !data.getString("detail").isEmpty()) {
                                    Utilities.showDialog(UserBalanceInternetEnquiry.this, data.getString("detail"));
                                } else {
                                    Utilities.showDialog(UserBalanceInternetEnquiry.this, getResources().getString(R.string.error_message));
                                }
                            }
                        } else {
                            // As in submit, an outcome other than "success" is reported as no
                            // connection.
                            Utilities.showDialog(rootActivity, getResources().getString(R.string.no_connection));
                        }
                    } catch(JSONException je) {
                        Utilities.showDialog(rootActivity, getResources().getString(R.string.error_message));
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
                        if (errorResponse != null && errorResponse.getString("outcome").equals("error")) {
                            JSONObject data = errorResponse.getJSONObject("data");
                            String error_message = getResources().getString(R.string.error_message);
                            if (data != null && data.has("user_message")) {
                                error_message = data.getString("user_message");
                            }
                            Utilities.showDialog(rootActivity, error_message);
                        } else {
                            Utilities.showDialog(rootActivity, getResources().getString(R.string.no_connection));
                        }
                    } catch(JSONException je) {
                        Utilities.showDialog(rootActivity, getResources().getString(R.string.error_message));
                    }
                    progressDialog.hide();
                }

                @Override
                public void onFailure(int statusCode, Header[] headers, String responseString, Throwable throwable) {
                    Utilities.showDialog(rootActivity, getResources().getString(R.string.error_message));
                    progressDialog.hide();
                }
            });
        } else {
            Utilities.showDialog(rootActivity, getResources().getString(R.string.check_entered_values));
        }
    }

    @Override
    public void onBackPressed() {
        // From the code form, back returns to the phone form and clears the code instead of
        // leaving. The watcher stays attached, but the empty text has length 0, so verify is not
        // called.
        if (enter_phone_lt.getVisibility() == View.VISIBLE) {
            super.onBackPressed();
        } else {
            enter_phone_lt.setVisibility(View.VISIBLE);
            enter_code_lb.setVisibility(View.GONE);

            EditText enter_code_from_sms_txt = enter_code_lb.findViewById(R.id.enter_code_from_sms_txt);
            enter_code_from_sms_txt.setText("");
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    @Override
    protected void onResume() {
        super.onResume();    }
}
