/*
 * Shows one login page, in phone or email mode according to its arguments, and checks the entered
 * login with the server. In phone mode a spinner of dial codes is built from the application's
 * "country" map data, and each country's mask drives a PhoneTextFormatter on the phone field.
 * submit builds the login value, posts it to the user-check endpoint and, on a success outcome,
 * passes the mode, the login and whether the server reported status 1 to the host's
 * goToLoginStepB. Every other response ends in a dialog. Replies arriving after the fragment is
 * detached are dropped.
 */
package com.selbevia.bazarkg.login;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;

import com.selbevia.bazarkg.R;
import com.selbevia.bazarkg.common.SharedData;
import com.selbevia.bazarkg.common.Utilities;
import com.selbevia.bazarkg.helpers.CustomProgressDialog;
import com.selbevia.bazarkg.helpers.CustomSpinnerAdapter;
import com.selbevia.bazarkg.helpers.PhoneTextFormatter;
import com.selbevia.bazarkg.models.CountryCodeItem;
import com.selbevia.bazarkg.network.ApiRestClient;
import com.loopj.android.http.JsonHttpResponseHandler;
import com.loopj.android.http.RequestParams;

import cz.msebera.android.httpclient.Header;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class LoginStepAItemsFragment extends Fragment {

    private static final String TYPE_KEY = "type";

    /**
     * onCreate overwrites this from the arguments. Only "phone" selects the phone layout, and the
     * value is also the request parameter name sent in submit.
     */
    private String mode = "email";
    /**
     * The watcher currently attached to phone_txt, kept so it can be removed when another country
     * is chosen.
     */
    private PhoneTextFormatter phoneTextFormatter;
    private OnFragmentInteractionListener listener;
    private CustomProgressDialog progressDialog;
    private Activity activity;
    private EditText phone_txt;
    private EditText email_txt;
    private LinearLayout phoneinput_layout;
    private TextView login_lb;
    private TextView desc_txt;
    private Spinner phonecode_sp;
    /**
     * Its indexes match the spinner positions, since items are added in array order;
     * onItemSelected depends on this.
     */
    private JSONArray countriesArray;
    private SharedData app;

    public LoginStepAItemsFragment() {
        // Required empty public constructor
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // The host must implement the listener; pages made by LoginStepAPagesAdapter attach to
        // LoginActivity, which does.
        if (context instanceof OnFragmentInteractionListener) {
            listener = (OnFragmentInteractionListener) context;
        } else {
            throw new RuntimeException(context.toString()
                    + " must implement OnFragmentInteractionListener");
        }
    }

    @Override
    public void onDetach() {
        super.onDetach();
        // Cleared so a reply arriving later cannot reach the old host; the response handlers check
        // isAdded before touching it.
        listener = null;
    }

    /**
     * Use this factory method to create a new instance of
     * this fragment using the provided parameters.
     *
     * @return A new instance of fragment LoginStepAItemsFragment.
     */
    public static LoginStepAItemsFragment createItemsFragment(String type) {
        // Arguments survive fragment recreation, unlike constructor fields, which is why the mode
        // travels in a Bundle.
        LoginStepAItemsFragment fragment = new LoginStepAItemsFragment();
        Bundle args = new Bundle();
        args.putString(TYPE_KEY, type);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        app = (SharedData) getActivity().getApplication();
        // getArguments is used without a null check, so instances must come from
        // createItemsFragment; a missing key means "phone".
        mode = getArguments().getString(TYPE_KEY, "phone");
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_login_email, container, false);
    }

    @Override
    public void onDestroyView() {
        // Dismissed with the view so the dialog window does not outlive it.
        if (progressDialog != null) progressDialog.dismiss();
        super.onDestroyView();
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        activity = getActivity();

        login_lb = view.findViewById(R.id.login_lb);
        Button next_btn = view.findViewById(R.id.login_btn);
        email_txt = view.findViewById(R.id.email_txt);
        phone_txt = view.findViewById(R.id.phone_txt);
        phoneinput_layout = view.findViewById(R.id.phoneinput_layout);
        progressDialog = new CustomProgressDialog(getContext(), R.style.CustomProgressDialogTheme);

        phonecode_sp = view.findViewById(R.id.phonecode_sp);
        desc_txt = view.findViewById(R.id.desc_txt);

        List<CountryCodeItem> items = new ArrayList<>();
        int defaultIndex = 0;
        // A JSONException anywhere in this block ends it silently, which can leave the spinner
        // without an adapter; submit then sends no dial code.
        try {
            // Parses the string form of the map's values as a JSON array of country objects; with
            // no map the list is empty.
            countriesArray = app.getMapData("country") == null ? new JSONArray() : new JSONArray(app.getMapData("country").values().toString());
            for (int i = 0; i < countriesArray.length(); i++) {
                JSONObject category = (JSONObject) countriesArray.get(i);
                // Label and id come from the same dial code: dial_code "7" with name "N" gives the
                // label "+7 N" and the id "+7", which submit prefixes to the number.
                items.add(new CountryCodeItem("+" + category.getString("dial_code") + " " + category.getString("name"), "+" + category.getString("dial_code")));
                // Compared case-insensitively to "1"; the matching country's mask formats input at
                // once, and its index becomes the first spinner selection.
                if (category.getString("is_default").equalsIgnoreCase("1")) {
                    phoneTextFormatter = new PhoneTextFormatter(phone_txt, category.getString("mask"));
                    phone_txt.addTextChangedListener(phoneTextFormatter);
                    defaultIndex = i;
                }
            }
            CustomSpinnerAdapter adapter = new CustomSpinnerAdapter(activity, R.layout.custom_spinner_item, items);
            phonecode_sp.setAdapter(adapter);
            // Selected before the listener is attached below.
            phonecode_sp.setSelection(defaultIndex);

            phonecode_sp.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
                @Override
                public void onItemSelected(AdapterView<?> adapterView, View view, int i, long l) {
                    try {
                        JSONObject category = (JSONObject) countriesArray.get(i);
                        // Text is cleared first so digits typed under the old mask are not
                        // reformatted by the new one, and the old watcher is removed so only one
                        // formats the field.
                        phone_txt.setText("");
                        phone_txt.removeTextChangedListener(phoneTextFormatter);
                        phoneTextFormatter = new PhoneTextFormatter(phone_txt, category.getString("mask"));
                        phone_txt.addTextChangedListener(phoneTextFormatter);
                    } catch (JSONException ignored) {}
                }

                @Override
                public void onNothingSelected(AdapterView<?> adapterView) {

                }
            });

        } catch (JSONException ignored) {}

        next_btn.setOnClickListener(view1 -> submit());

        // Runs after all views are found, since it toggles their visibility and texts.
        setMode();

        Utilities.hideKeyboard(getActivity());
    }

    /**
     * Any mode other than "phone" shows the email field.
     */
    private void setMode() {
        if (mode.equals("phone")) {
            phoneinput_layout.setVisibility(View.VISIBLE);
            email_txt.setVisibility(View.GONE);
            login_lb.setText(getResources().getString(R.string.phone));
            desc_txt.setText(Html.fromHtml(getString(R.string.login_using_same_phone)));
        } else {
            phoneinput_layout.setVisibility(View.GONE);
            email_txt.setVisibility(View.VISIBLE);
            login_lb.setText(getResources().getString(R.string.email));
            desc_txt.setText(Html.fromHtml(getString(R.string.login_using_same_email)));
        }
    }

    /**
     * This interface must be implemented by activities that contain this
     * fragment to allow an interaction in this fragment to be communicated
     * to the activity and potentially other fragments contained in that
     * activity.
     * <p>
     */
    public interface OnFragmentInteractionListener {
        void goToLoginStepB(String mode, String value, boolean exist);
    }

    private void submit() {

        boolean isEmpty;
        String login = "";
        // The login is sent under a parameter named by the mode, such as "email" or "phone".
        RequestParams params = new RequestParams();
        if (mode.equals("email")) {
            login = email_txt.getText().toString();
            params.put(mode, login);
            isEmpty = login.isEmpty();
        } else {
            // Strips the dashes and spaces the mask inserted, then prefixes the selected dial
            // code, if the list has one. For example, "+1" and "555-12 34" give "+15551234".
            String _value = phone_txt.getText().toString().replace("-", "").replace(" ", "");
            login = (phonecode_sp.getSelectedItem() == null ? "" : ((CountryCodeItem) phonecode_sp.getSelectedItem()).getId()) + _value;
            params.put(mode, login);
            // Emptiness is tested on the typed digits only, since login starts with the dial code
            // when the list has one.
            isEmpty = _value.isEmpty();
        }

        // Nothing is sent for an empty login; a dialog asks the user to check the input.
        if (isEmpty) {
            Utilities.showDialog(activity, getResources().getString(R.string.check_entered_values));
            return;
        }

        params.put("source", 1);
        params.put("site_id", 3);
        progressDialog.show();
        // A final copy, because the anonymous handler below can only capture effectively final
        // locals.
        String finalLogin = login;
        ApiRestClient.postEncoded("/public/sso/user_check", params, new JsonHttpResponseHandler() {
            @Override
            public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
                // A screen left before the answer has no listener or resources any more.
                if (!isAdded()) return;
                try {
                    // Only an "outcome" of "success" moves on. Any other object body is treated as
                    // a connection problem.
                    if (response != null && response.has("outcome") && response.getString("outcome").equals("success")) {
                        // The flag passed to step B is true only for status 1.
                        int status = (int) response.getJSONObject("data").get("status");
                        listener.goToLoginStepB(mode, finalLogin, status == 1);
                    } else
                        Utilities.showDialog(activity, getResources().getString(R.string.no_connection));
                } catch (JSONException e) {
                    Utilities.showDialog(activity, getResources().getString(R.string.error_message));
                }
                progressDialog.hide();
            }

            @Override
            public void onSuccess(int statusCode, Header[] headers, JSONArray response) {
                // An array body carries no outcome, so the only action is to hide the progress
                // dialog.
                progressDialog.hide();
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, Throwable e, JSONObject response) {
                if (!isAdded()) return;
                try {
                    // An error body with data.user_message shows that server text. A body without
                    // "outcome" throws, and the catch then shows the generic error.
                    if (response != null && response.getString("outcome").equals("error")) {
                        JSONObject data = response.getJSONObject("data");
                        String message = (data != null && data.has("user_message")) ? data.getString("user_message") : getResources().getString(R.string.error_message);
                        Utilities.showDialog(activity, message);
                    } else
                        Utilities.showDialog(activity, getResources().getString(R.string.no_connection));
                } catch (JSONException e1) {
                    Utilities.showDialog(activity, getResources().getString(R.string.error_message));
                }
                progressDialog.hide();
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, String responseString, Throwable throwable) {
                // Non-JSON failure bodies always get the generic error message.
                if (!isAdded()) return;
                Utilities.showDialog(activity, getResources().getString(R.string.error_message));
                progressDialog.hide();
            }
        });
    }
}
