/*
 * Runs the second step of signing in for one login value, an email or a phone number, which
 * arrives in the arguments and cannot be edited. A known user signs in with a password through
 * /login_check and can fall back to a code-based reset. An unknown user is sent a code at once.
 * Each successful code request starts a 60-second countdown on the send button, and entering four
 * characters of code calls verify. A verified token then unlocks a new-password form, and on
 * success the token and user hash go to the host through OnFragmentInteractionListener.
 */
package com.selbevia.bazarkg.login;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.os.Bundle;
import android.text.Editable;
import android.text.Html;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.selbevia.bazarkg.R;
import com.selbevia.bazarkg.common.Utilities;
import com.selbevia.bazarkg.helpers.CustomProgressDialog;
import com.selbevia.bazarkg.network.ApiRestClient;
import com.loopj.android.http.JsonHttpResponseHandler;
import com.loopj.android.http.RequestParams;

import cz.msebera.android.httpclient.Header;

import java.util.Timer;
import java.util.TimerTask;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class LoginStepBFragment extends Fragment {
    private Context context;
    /**
     * Set in onAttach from the host and cleared in onDetach. Only the success handlers of submit
     * and submitNewPassword check isAdded before they use it.
     */
    private OnFragmentInteractionListener listener;
    private Activity rootActivity;

    private EditText login_txt, password_txt, code_txt, newpassword_txt, repassword_txt;
    private Button reset_btn, sendCode_btn, saveLogin_btn;
    private TextView login_lb, send_with_code_lb, login_desc_txt;
    private LinearLayout code_layout, password_layout;
    private LinearLayout login_default_layout, login_finish_layout;
    /**
     * Shared request parameters. submit, forgotPassword and verify add keys without clearing, so
     * keys put by an earlier request stay in it and are sent again. Only userCheck replaces it
     * with a fresh instance, and submitNewPassword builds its own local one.
     */
    private RequestParams postParams;
    /**
     * mode picks the labels in switchMode and also serves as the request parameter name for the
     * login. login is shown read-only in login_txt.
     */
    private String login, mode;
    /**
     * true leads to password login and, after a code, the reset_password endpoint. false triggers
     * an immediate code request and ends at the register endpoint.
     */
    private boolean isUserFound;
    private CustomProgressDialog progressDialog;
    /**
     * Holds the most recently started countdown. Queued ticks compare their own Timer against it,
     * so a replaced Timer changes nothing on screen.
     */
    private Timer countdownTimer;

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        this.context = context;
        if (context instanceof OnFragmentInteractionListener) {
            listener = (OnFragmentInteractionListener) context;
        } else {
            // The host activity must implement the listener, otherwise attaching fails at once.
            throw new RuntimeException(context.toString() + " must implement OnFragmentInteractionListener");
        }
    }

    @Override
    public void onDetach() {
        super.onDetach();
        listener = null;
    }

    @Override
    public void onDestroyView() {
        // The progress dialog belongs to the activity window, so it is dismissed here rather than
        // left showing once the view is gone.
        if (progressDialog != null) progressDialog.dismiss();
        super.onDestroyView();
    }

    /**
     * Argument order matters: the first string becomes mode, the second the login and the boolean
     * isUserFound. onCreate reads them back under the same keys.
     */
    public static LoginStepBFragment newInstance(String param1, String param2, boolean param3) {
        LoginStepBFragment fragment = new LoginStepBFragment();
        Bundle args = new Bundle();
        args.putString("mode", param1);
        args.putString("login", param2);
        args.putBoolean("isUserFound", param3);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(Bundle arguments) {
        super.onCreate(arguments);
        // The fragment expects to be built through newInstance, so that mode and login are set
        // before onCreateView calls switchMode.
        if (getArguments() != null) {
            mode = getArguments().getString("mode");
            login = getArguments().getString("login");
            isUserFound = getArguments().getBoolean("isUserFound");
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.fragment_login_step_b, container, false);
        // Cached for the dialogs and for hiding the keyboard. The network callbacks use it instead
        // of calling getActivity again.
        rootActivity = getActivity();

        login_lb = v.findViewById(R.id.login_lb);
        send_with_code_lb = v.findViewById(R.id.send_with_code_lb);
        Button login_btn = v.findViewById(R.id.login_btn);
        login_txt = v.findViewById(R.id.login_txt);
        code_txt = v.findViewById(R.id.code_txt);
        password_txt = v.findViewById(R.id.password_txt);
        code_layout = v.findViewById(R.id.code_layout);
        password_layout = v.findViewById(R.id.password_layout);
        login_default_layout = v.findViewById(R.id.login_default_layout);
        login_finish_layout = v.findViewById(R.id.login_finish_layout);
        saveLogin_btn = v.findViewById(R.id.saveLogin_btn);
        newpassword_txt = v.findViewById(R.id.newpassword_txt);
        repassword_txt = v.findViewById(R.id.renewpassword_txt);
        // One dialog is reused by submit, verify, userCheck and submitNewPassword, each of which
        // shows it and hides it in every callback. forgotPassword never shows it.
        progressDialog = new CustomProgressDialog(rootActivity, R.style.CustomProgressDialogTheme);
        login_desc_txt = v.findViewById(R.id.login_desc_txt);
        postParams = new RequestParams();
        login_btn.setOnClickListener(v1 -> submit());

        ImageButton clearSearch_btn = v.findViewById(R.id.clear_btn);
        // Leaving through the clear button hands the host an empty token and an empty hash.
        clearSearch_btn.setOnClickListener(v1 -> listener.goToUserCabinet("", ""));

        sendCode_btn = v.findViewById(R.id.sendCode_btn);
        sendCode_btn.setOnClickListener(v1 -> {
            // Until the user is found, this button repeats the user check. Afterwards it requests
            // a reset code. Either request restarts the countdown on success.
            if (!isUserFound) userCheck(); else forgotPassword();
        });
        reset_btn = v.findViewById(R.id.reset_btn);
        reset_btn.setOnClickListener(v1 -> forgotPassword());

        code_txt.addTextChangedListener(new TextWatcher() {

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                int text_len = s.toString().length();
                // Fires as the length becomes exactly 4, for example when the fourth digit is
                // typed or a four-character code is pasted. A fifth character does not fire it,
                // but deleting back down to four fires it again.
                if (text_len == 4) {
                    verify();
                }
            }

            @Override
            public void afterTextChanged(Editable s) {
            }
        });

        // Must run before userCheck below, because userCheck reads the login from login_txt, which
        // switchMode fills. The reverse order would send an empty login.
        switchMode();

        Utilities.hideKeyboard(rootActivity);
        // A new user gets a code request straight away, without pressing anything.
        if (!isUserFound) userCheck();
        return v;
    }

    private void switchMode(){
        // Only "email" selects the email texts. Any other mode value gets the phone texts.
        if (mode.equals("email")){
            login_lb.setText(context.getResources().getString(R.string.email));
            send_with_code_lb.setText(context.getResources().getString(R.string.send_mail_with_code));
            code_txt.setHint(context.getResources().getString(R.string.code_from_mail));
            if (isUserFound) {login_desc_txt.setText(Html.fromHtml(context.getResources().getString(R.string.access_using_same_email)));login_desc_txt.setVisibility(View.VISIBLE);}
        } else {
            login_lb.setText(context.getResources().getString(R.string.phone_number));
            send_with_code_lb.setText(context.getResources().getString(R.string.send_sms_with_code));
            code_txt.setHint(context.getResources().getString(R.string.code_from_phone));
            if (isUserFound) {login_desc_txt.setText(Html.fromHtml(context.getResources().getString(R.string.access_using_same_phone)));login_desc_txt.setVisibility(View.VISIBLE);}
        }
        login_txt.setText(login);
        // Disabled so that the value sent to the server is always the one passed in the arguments.
        login_txt.setEnabled(false);
    }

    public void submit() {
        String _login = login_txt.getText().toString();
        String _password = password_txt.getText().toString();

        // Both fields must be non-empty. Otherwise no request is made and the check-entered-values
        // dialog appears.
        if (!_login.isEmpty() && !_password.isEmpty()) {
            postParams.put("username", _login);
            postParams.put("password", _password);
            // submit, forgotPassword, userCheck and submitNewPassword each add site_id 3 and
            // source 1. verify adds neither itself and sends whatever the shared parameters
            // already hold.
            postParams.put("site_id", 3);
            postParams.put("source", 1);
            progressDialog.show();
            ApiRestClient.postEncoded("/login_check", postParams, new JsonHttpResponseHandler() {
                @Override
                public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
                    // A step left before the answer has no listener any more.
                    if (!isAdded()) return;
                    try {
                        // Success needs outcome "success", then reads data.token and
                        // data.user.hash. If either key is missing, a JSONException is thrown and
                        // the generic error is shown. Any other outcome value shows the
                        // no-connection message.
                        if (response != null && response.has("outcome") && response.getString("outcome").equals("success")) {
                            JSONObject data = response.getJSONObject("data");
                            listener.goToUserCabinet(data.getString("token"), data.getJSONObject("user").getString("hash"));
                        } else Utilities.showDialog(rootActivity, context.getResources().getString(R.string.no_connection));
                    } catch (JSONException e) {
                        Utilities.showDialog(rootActivity, context.getResources().getString(R.string.error_message));
                    }
                    progressDialog.hide();
                }

                @Override
                public void onSuccess(int statusCode, Header[] headers, JSONArray errorResponse) {
                    progressDialog.hide();
                }

                @Override
                public void onFailure(int statusCode, Header[] headers, Throwable e, JSONObject errorResponse) {
                    try {
                        // A missing "outcome" or "data" key throws a JSONException, which is
                        // caught below and turned into the generic error. A user_message from the
                        // server replaces the default text.
                        if (errorResponse != null && errorResponse.getString("outcome").equals("error")) {
                            JSONObject data = errorResponse.getJSONObject("data");
                            String error_msg = data != null && data.has("user_message") ? data.getString("user_message") : context.getResources().getString(R.string.error_message);
                            AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(context);
                            alertDialogBuilder.setMessage(error_msg)
                                    .setCancelable(false)
                                    .setPositiveButton(context.getResources().getString(R.string.try_again), (dialog, id) -> dialog.dismiss())
                                    .setNegativeButton(context.getResources().getString(R.string.forgot_password), (dialog, id) -> forgotPassword());

                            AlertDialog alert = alertDialogBuilder.create();
                            alert.show();
                        } else Utilities.showDialog(rootActivity, context.getResources().getString(R.string.no_connection));
                    } catch (JSONException ex) {
                        Utilities.showDialog(rootActivity, context.getResources().getString(R.string.error_message));
                    }
                    progressDialog.hide();
                }

                @Override
                public void onFailure(int statusCode, Header[] headers, String responseString, Throwable e) {
                    // A failure whose body is not JSON always shows the generic error.
                    Utilities.showDialog(rootActivity, context.getResources().getString(R.string.error_message));
                    progressDialog.hide();
                }

            });
        } else Utilities.showDialog(rootActivity, context.getResources().getString(R.string.check_entered_values));
    }

    public void startTimer() {
        // The button stays disabled until the countdown reaches zero. Making it visible matters
        // after verify or forgotPassword has changed the layout.
        sendCode_btn.setEnabled(false);
        sendCode_btn.setVisibility(View.VISIBLE);
        // Each call creates its own Timer and cancels the one started before it.
        if (countdownTimer != null) countdownTimer.cancel();
        Timer timer = new Timer();
        countdownTimer = timer;
        timer.scheduleAtFixedRate(new TimerTask() {
            // Counter per Timer. The first tick runs at delay 0 and shows 59. After 60 ticks it
            // shows 00, and the tick at about 60 seconds finds i equal to 0 and ends the
            // countdown.
            int i = 60;
            String j;
            public void run() {
                if (getActivity() == null) {
                    // Fragment has been destroyed; stop the timer to prevent a NullPointerException
                    timer.cancel();
                    return;
                }
                getActivity().runOnUiThread(() -> {
                    // A tick queued by a Timer that a later startTimer replaced is dropped here.
                    // Without this check, two counters could overwrite the button text.
                    if (timer != countdownTimer) return;
                    if (i > 0) {
                        i -= 1;
                        // Pads to two digits, so 9 becomes "09" and 59 stays "59".
                        if (i < 10) j = "0" + String.valueOf(i);
                        else j = String.valueOf(i);
                        sendCode_btn.setText(context.getResources().getString(R.string.send_code_after, j));
                    } else {
                        // Cancelling from inside the tick stops further runs. The button then
                        // offers a new code.
                        timer.cancel();
                        sendCode_btn.setText(context.getResources().getString(R.string.send_code_again));
                        sendCode_btn.setEnabled(true);
                    }
                });
            }
        }, 0, 1000);
    }

    /**
     * Switches the form from password entry to code entry before sending. The request asks the
     * server to send a code to the login, and success starts the countdown.
     */
    public void forgotPassword() {
        password_layout.setVisibility(View.GONE);
        code_layout.setVisibility(View.VISIBLE);
        reset_btn.setVisibility(View.GONE);
        sendCode_btn.setVisibility(View.VISIBLE);

        String _login = login_txt.getText().toString();
        if (!_login.isEmpty()) {
            // The value of mode is the parameter name, so with mode "email" the login goes under
            // the key "email".
            postParams.put(mode, _login);
            postParams.put("site_id", 3);
            postParams.put("source", 1);
            ApiRestClient.postEncoded("/public/sso/forgot_password", postParams, new JsonHttpResponseHandler() {
                @Override
                public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
                    try {
                        if (response != null && response.has("outcome") && response.getString("outcome").equals("success")) {
                            startTimer();
                        } else Utilities.showDialog(rootActivity, context.getResources().getString(R.string.no_connection));
                    } catch (JSONException e) {
                        Utilities.showDialog(rootActivity, context.getResources().getString(R.string.error_message));
                    }
                }

                // A JSON array body is ignored. No dialog was shown, so there is nothing to hide.
                @Override
                public void onSuccess(int statusCode, Header[] headers, JSONArray errorResponse) {
                }

                @Override
                public void onFailure(int statusCode, Header[] headers, Throwable e, JSONObject errorResponse) {
                    try {
                        if (errorResponse != null && errorResponse.getString("outcome").equals("error")) {
                            JSONObject data = errorResponse.getJSONObject("data");
                            String error_msg = data != null && data.has("user_message") ? data.getString("user_message") : context.getResources().getString(R.string.error_message);
                            Utilities.showDialog(rootActivity, error_msg);
                        } else Utilities.showDialog(rootActivity, context.getResources().getString(R.string.no_connection));
                    } catch (JSONException ex) {
                        Utilities.showDialog(rootActivity, context.getResources().getString(R.string.error_message));
                    }
                }

                @Override
                public void onFailure(int statusCode, Header[] headers, String responseString, Throwable e) {
                    Utilities.showDialog(rootActivity, context.getResources().getString(R.string.error_message));
                }
            });
        } else Utilities.showDialog(rootActivity, context.getResources().getString(R.string.check_entered_values));
    }

    /**
     * Sends the login and the typed code. On success it swaps the default layout for the finish
     * layout, where the new password is set.
     */
    public void verify() {
        password_layout.setVisibility(View.GONE);
        code_layout.setVisibility(View.VISIBLE);

        String _login = login_txt.getText().toString();
        String _code = code_txt.getText().toString();
        // Both values must be non-empty. When called from the watcher, the code already has four
        // characters.
        if (_login.length() > 0 && _code.length() > 0) {
            postParams.put(mode, _login);
            postParams.put("code", _code);
            progressDialog.show();
            ApiRestClient.postEncoded("/public/sso/verify", postParams, new JsonHttpResponseHandler() {
                @Override
                public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
                    try {
                        if (response != null && response.has("outcome") && response.getString("outcome").equals("success")) {
                            // Kept only in the save button's click listener, not in a field. Each
                            // successful verify rebinds the button with the latest token.
                            String api_token = response.getJSONObject("data").getString("token");
                            login_default_layout.setVisibility(View.GONE);
                            sendCode_btn.setVisibility(View.GONE);
                            login_finish_layout.setVisibility(View.VISIBLE);
                            saveLogin_btn.setOnClickListener(v12 -> submitNewPassword(api_token));
                        } else Utilities.showDialog(rootActivity, context.getResources().getString(R.string.no_connection));
                    } catch (JSONException e) {
                        Utilities.showDialog(rootActivity, context.getResources().getString(R.string.error_message));
                    }
                    progressDialog.hide();
                }

                @Override
                public void onSuccess(int statusCode, Header[] headers, JSONArray errorResponse) {
                    progressDialog.hide();
                }

                @Override
                public void onFailure(int statusCode, Header[] headers, Throwable e, JSONObject errorResponse) {
                    try {
                        if (errorResponse != null && errorResponse.getString("outcome").equals("error")) {
                            JSONObject data = errorResponse.getJSONObject("data");
                            String error_msg = data != null && data.has("user_message") ? data.getString("user_message") : context.getResources().getString(R.string.error_message);
                            Utilities.showDialog(rootActivity, error_msg);
                        } else Utilities.showDialog(rootActivity, context.getResources().getString(R.string.no_connection));
                    } catch (JSONException ex) {
                        Utilities.showDialog(rootActivity, context.getResources().getString(R.string.error_message));
                    }
                    progressDialog.hide();
                }

                @Override
                public void onFailure(int statusCode, Header[] headers, String responseString, Throwable e) {
                    Utilities.showDialog(rootActivity, context.getResources().getString(R.string.error_message));
                    progressDialog.hide();
                }
            });
        } else Utilities.showDialog(rootActivity, context.getResources().getString(R.string.check_entered_values));
    }

    /**
     * Asks the server to send a code for a user who was not found. Unlike the other requests, it
     * does not check for an empty login before sending.
     */
    public void userCheck() {
        password_layout.setVisibility(View.GONE);
        code_layout.setVisibility(View.VISIBLE);

        reset_btn.setVisibility(View.GONE);

        String _login = login_txt.getText().toString();
        // Starts from fresh parameters, so keys left by earlier requests are dropped here, unlike
        // in forgotPassword and verify.
        postParams = new RequestParams();
        postParams.put(mode, _login);
        postParams.put("site_id", 3);
        postParams.put("source", 1);
        progressDialog.show();
        ApiRestClient.postEncoded("/public/sso/user_check", postParams, new JsonHttpResponseHandler() {
            @Override
            public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
                try {
                    if (response != null && response.has("outcome") && response.getString("outcome").equals("success")) startTimer();
                    else Utilities.showDialog(rootActivity, context.getResources().getString(R.string.no_connection));
                } catch (JSONException e) {
                    Utilities.showDialog(rootActivity, context.getResources().getString(R.string.error_message));
                }
                progressDialog.hide();
            }

            @Override
            public void onSuccess(int statusCode, Header[] headers, JSONArray errorResponse) {
                progressDialog.hide();
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, Throwable e, JSONObject errorResponse) {
                try {
                    if (errorResponse != null && errorResponse.getString("outcome").equals("error")) {
                        JSONObject data = errorResponse.getJSONObject("data");
                        String error_msg = data != null && data.has("user_message") ? data.getString("user_message") : context.getResources().getString(R.string.error_message);
                        Utilities.showDialog(rootActivity, error_msg);
                    } else Utilities.showDialog(rootActivity, context.getResources().getString(R.string.no_connection));
                } catch (JSONException ex) {
                    Utilities.showDialog(rootActivity, context.getResources().getString(R.string.error_message));
                }
                progressDialog.hide();
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, String responseString, Throwable e) {
                Utilities.showDialog(rootActivity, context.getResources().getString(R.string.error_message));
                progressDialog.hide();
            }
        });
    }

    /**
     * Sets the new password with the token from verify, then signs in through the host like
     * submit.
     */
    private void submitNewPassword(String api_token) {
        String _newpassword = newpassword_txt.getText().toString();
        String _repassword = repassword_txt.getText().toString();

        if (!_newpassword.isEmpty() && !_repassword.isEmpty() && _newpassword.equals(_repassword)) {
            // A local set that shadows the shared field, so only these four keys are sent.
            RequestParams postParams = new RequestParams();
            postParams.put("token", api_token);
            postParams.put("password", _newpassword);
            postParams.put("site_id", 3);
            postParams.put("source", 1);

            String endpoint = "/public/sso/";
            // Known users end at reset_password and new users at register, for example
            // "/public/sso/register" when isUserFound is false.
            endpoint = endpoint.concat(isUserFound ? "reset_password" : "register");
            progressDialog.show();
            ApiRestClient.postEncoded(endpoint, postParams, new JsonHttpResponseHandler() {
                @Override
                public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
                    // A step left before the answer has no listener any more.
                    if (!isAdded()) return;
                    try {
                        // Success reads data.token and data.user.hash, as in submit. Any other
                        // outcome shows the try-again message instead of the no-connection one.
                        if (response != null && response.has("outcome") && response != null && response.has("outcome") && response.getString("outcome").equals("success")) {
                            JSONObject data = response.getJSONObject("data");
                            listener.goToUserCabinet(data.getString("token"), data.getJSONObject("user").getString("hash"));
                        } else
                            Utilities.showDialog(rootActivity, context.getResources().getString(R.string.error_message_try_again));
                    } catch (JSONException e) {
                        Utilities.showDialog(rootActivity, context.getResources().getString(R.string.error_message));
                    }
                    progressDialog.hide();
                }

                @Override
                public void onSuccess(int statusCode, Header[] headers, JSONArray errorResponse) {
                    progressDialog.hide();
                }

                @Override
                public void onFailure(int statusCode, Header[] headers, Throwable e, JSONObject errorResponse) {
                    try {
                        // When the body lacks outcome "error", the no-connection message is shown.
                        if (errorResponse != null && errorResponse.has("outcome") && errorResponse.getString("outcome").equals("error")) {
                            JSONObject data = errorResponse.getJSONObject("data");
                            String error_msg = data != null && data.has("user_message") ? data.getString("user_message") : context.getResources().getString(R.string.error_message);
                            Utilities.showDialog(rootActivity, error_msg);
                        } else Utilities.showDialog(rootActivity, context.getResources().getString(R.string.no_connection));
                    } catch (JSONException ex) {
                        Utilities.showDialog(rootActivity, context.getResources().getString(R.string.error_message));
                    }
                    progressDialog.hide();
                }

                @Override
                public void onFailure(int statusCode, Header[] headers, String responseString, Throwable e) {
                    Utilities.showDialog(rootActivity, context.getResources().getString(R.string.error_message));
                    progressDialog.hide();
                }
            });
        } else if (_newpassword.length() > 0 && _repassword.length() > 0 && !_newpassword.equals(_repassword))
            Utilities.showDialog(rootActivity, context.getResources().getString(R.string.passwords_not_match));
        else Utilities.showDialog(rootActivity, context.getResources().getString(R.string.check_entered_values));
    }

    /**
     * Implemented by the host activity. It receives the session token and the user hash after a
     * successful login or password setup, and empty strings from the clear button.
     */
    public interface OnFragmentInteractionListener {
        void goToUserCabinet(String api_token, String site_userhash);
    }
}
