/*
 * Lets a user buy a paid service for an ad: the product JSON passed in the launching Intent sets
 * the starting duration, the upper duration limit and the unit price. It then picks one of three
 * pricing UIs: a plan list fetched from the server when a category id is given, a plan list
 * embedded in the product, or a seekbar that multiplies the unit price by the chosen duration.
 * Every UI and option handler writes into the shared postParams object, which doPay posts to the
 * ad's pay endpoint. On a successful reply doReturn shows a confirmation and returns the product
 * id to the caller as the activity result.
 */
package com.selbevia.bazarkg.pages;

import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.Paint;
import android.os.Bundle;
import android.text.Html;
import android.text.Spanned;
import android.text.method.LinkMovementMethod;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.TimePicker;

import androidx.core.view.LayoutInflaterCompat;

import com.selbevia.bazarkg.R;
import com.selbevia.bazarkg.base.RootActivity;
import com.selbevia.bazarkg.common.SharedData;
import com.selbevia.bazarkg.common.Utilities;
import com.selbevia.bazarkg.helpers.CustomProgressDialog;
import com.selbevia.bazarkg.login.LoginActivity;
import com.selbevia.bazarkg.network.ApiRestClient;
import com.selbevia.bazarkg.userprofile.UserBalanceActivity;
import com.google.firebase.analytics.FirebaseAnalytics;
import com.loopj.android.http.JsonHttpResponseHandler;
import com.mikepenz.iconics.context.IconicsLayoutInflater;

import cz.msebera.android.httpclient.Header;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedHashMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Pricing state lives in periodValue, amountCost and postParams; setAmountValue is the single
 * place that keeps the pay button label and the posted amount in step after setup.
 */
public class BuyProductActivity extends RootActivity {
    private TextView current_balance_txt, period_txt;
    private String productName, ad_slug, endpoint, periodName;
    private int product_id, category_id;
    /**
     * Filled asynchronously by getBalance; it stays 0 until that reply arrives, so an early tap on
     * the balance row passes 0 on.
     */
    private int balance, maxPeriodValue;   // value of the balance of user
    private int periodValue;    // value of how many days/weeks/months
    private int amountCost; // 1 unit cost
    /**
     * Request body for the pay call: holds product_id, the period under the key named by
     * periodName, amount as a string, and for some products color or up_time.
     */
    private JSONObject postParams;
    private Button pay_btn;
    private CustomProgressDialog progressDialog;

    /**
     * Setup order matters: product parsing, pricing defaults, the initial postParams and only then
     * the plan or seekbar UI, which may overwrite amount and period.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Installed before super.onCreate because a LayoutInflater accepts only one factory and
        // must have it before any layout is inflated; the Iconics factory wraps the AppCompat
        // delegate so AppCompat widgets are still created.
        LayoutInflaterCompat.setFactory(getLayoutInflater(), new IconicsLayoutInflater(getDelegate()));
        progressDialog = new CustomProgressDialog(BuyProductActivity.this, R.style.CustomProgressDialogTheme);
        super.onCreate(savedInstanceState);

        setContentViewWithBackButton(R.layout.content_buy_product);

        setTitle(getResources().getString(R.string.pay));

        final SharedData sharedData = (SharedData) getApplication();

        final Intent intent = getIntent();
        ad_slug = intent.getStringExtra("ad_slug");
        endpoint = "ads";
        postParams = new JSONObject();
        category_id = 0;

        // Any JSONException in this block, such as a missing product key, is swallowed and ends
        // setup at that point, leaving later views unconfigured.
        try {
            String product = intent.getStringExtra("product");

            JSONObject productJson = new JSONObject(product);
            product_id = productJson.getInt("id");
            category_id = intent.getIntExtra("category_id", 0);

            productName = productJson.getString("name");
            periodName = productJson.getString("period");

            // Each branch sets the seekbar maximum and the starting duration; ids not listed keep
            // both at 0.
            if (product_id == 1) {
                maxPeriodValue = 10;
                periodValue = 3;
            } else if (product_id == 11) {
                maxPeriodValue = 1;
                periodValue = 1;
            } else if (product_id == 2) {
                maxPeriodValue = 10;
                periodValue = 5;

                final LinearLayout color_Layout = findViewById(R.id.color_Layout);
                color_Layout.setVisibility(View.VISIBLE);

                final TextView color_txt = findViewById(R.id.color_txt);

                final RadioGroup color_rg = findViewById(R.id.color_rg);
                // Map keys are looked up as the string form of a color id, both for the initial
                // choice and in the listener, so each key must equal its entry's "id".
                final LinkedHashMap mapData = sharedData.getMapData("ad_color");

                RadioGroup.LayoutParams lp = new RadioGroup.LayoutParams(RadioGroup.LayoutParams.WRAP_CONTENT, RadioGroup.LayoutParams.WRAP_CONTENT);
                lp.setMargins(0, 0,15, 0);
                // Every entry becomes one radio button whose view id is the color id and whose
                // background is the parsed color string; a malformed color makes Color.parseColor
                // throw and aborts setup.
                Iterator it = mapData.entrySet().iterator();
                int i = 0;
                while (it.hasNext()) {
                    LinkedHashMap.Entry pair = (LinkedHashMap.Entry)it.next();

                    JSONObject colorJson = (JSONObject) pair.getValue();

                    final RadioButton rb = new RadioButton(this); // dynamically creating RadioButton and adding to RadioGroup.
                    rb.setId(Integer.valueOf(colorJson.getString("id")));
                    rb.setBackgroundColor(Color.parseColor(colorJson.getString("color")));
                    rb.setLayoutParams(lp);
                    // The first button is checked before the listener is attached, so the listener
                    // does not run for it; the color and label are therefore seeded here from the
                    // entry stored under key "1".
                    if (i == 0) {
                        rb.setChecked(true);
                        JSONObject colorJsonTmp = (JSONObject) mapData.get(String.valueOf(i + 1));
                        postParams.put("color", colorJsonTmp.getString("color"));
                        color_txt.setText(colorJsonTmp.getString("name"));
                    }
                    color_rg.addView(rb);
                    i++;
                }

                // When the user changes selection, postParams color and the label follow the entry
                // whose key matches the checked button's id; a lookup with no match ends in a
                // NullPointerException, which this catch does not handle.
                color_rg.setOnCheckedChangeListener((group, checkedId) -> {
                    try {
                        JSONObject colorJsonTmp = (JSONObject) mapData.get(String.valueOf(checkedId));
                        postParams.put("color", colorJsonTmp.getString("color"));
                        color_txt.setText(colorJsonTmp.getString("name"));
                    } catch (JSONException ignored) {
                    }
                });

            } else if (product_id == 3) {       // autoup
                maxPeriodValue = 4;
                periodValue = 2;

                final LinearLayout autoup_layout = findViewById(R.id.autoup_layout);
                autoup_layout.setVisibility(View.VISIBLE);

                final TextView choose_time_txt = findViewById(R.id.choose_time_txt);
                final TimePicker timePicker = findViewById(R.id.time_picker_tp);
                timePicker.setIs24HourView(true);

                // Minutes are zero padded but hours are not, so 9 h 5 min becomes "9:05" and 14 h
                // 30 min becomes "14:30".
                timePicker.setOnTimeChangedListener((view, hourOfDay, minute) -> {
                    try {
                        String time = hourOfDay + ":" + (minute < 10 ? "0" + minute : String.valueOf(minute));
                        postParams.put("up_time", time);

                        choose_time_txt.setText(time);
                    } catch (JSONException ignored) {
                    }
                });

                // Seeds up_time from the picker's current value because the change listener only
                // fires after the user moves it.
                int hour = timePicker.getCurrentHour();
                int min = timePicker.getCurrentMinute();
                String time = hour + ":" + (min < 10 ? "0" + min : String.valueOf(min));
                postParams.put("up_time", time);

            } else if (product_id == 4) {
                maxPeriodValue = 4;
                periodValue = 2;
            }

            // Runs asynchronously; the balance text appears whenever the reply comes back.
            getBalance();

            TextView title_txt = findViewById(R.id.title_txt);
            title_txt.setText(productName);

            TextView description_txt = findViewById(R.id.description_txt);
            Spanned description = Html.fromHtml(productJson.getString("description"));
            description_txt.setMovementMethod(LinkMovementMethod.getInstance());
            description_txt.setText(description);

            pay_btn = findViewById(R.id.pay_btn);
            // Guests are sent to login instead of paying; SharedData.isLoggedIn is read at tap
            // time, so a login finished meanwhile takes effect on the next tap.
            pay_btn.setOnClickListener(view -> {
                if (SharedData.isLoggedIn)
                     doPay();
                else
                    startActivity(new Intent(BuyProductActivity.this, LoginActivity.class));
            });

            // Initial request values: with amount 20 and periodValue 3 the body gets period 3 and
            // amount "60". A plan list or seekbar change later replaces them through
            // setAmountValue.
            amountCost = productJson.getInt("amount");
            postParams.put("product_id", product_id);
            postParams.put(periodName, periodValue);
            postParams.put("amount", String.valueOf(amountCost * periodValue));

            LinearLayout balance_layout = findViewById(R.id.balance_layout);
            balance_layout.setOnClickListener(view -> {
                Intent intent1 = new Intent(BuyProductActivity.this, UserBalanceActivity.class);
                intent1.putExtra("balance", balance);
                startActivity(intent1);
            });

            // Same total as in postParams, shown either as a login-then-pay or pay label.
            if (!SharedData.isLoggedIn)
                pay_btn.setText(getResources().getString(R.string.login_and_pay, amountCost * periodValue));
            else {
                pay_btn.setText(getResources().getString(R.string.pay_amount_money, amountCost * periodValue));

                String date_until = intent.getStringExtra("date_until");
                if (date_until != null && !date_until.isEmpty()) {
                    TextView date_txt = findViewById(R.id.date_txt);
                    date_txt.setText(getResources().getString(R.string.service_bought_until, date_until));
                }
            }

            // A positive category id wins over plans embedded in the product; only when neither
            // applies is the per-unit cost layout shown.
            if (category_id > 0) {
                getPlans();
            } else if (productJson.has("plans") && !productJson.isNull("plans") && productJson.getJSONArray("plans").length() > 0) {
                buildPlansList(productJson.getJSONArray("plans"), productJson.getInt("amount"));
            } else {
                LinearLayout cost_layout = findViewById(R.id.cost_layout);
                cost_layout.setVisibility(View.VISIBLE);

                TextView cost_txt = cost_layout.findViewById(R.id.cost_txt);
                LinearLayout amount_days_layout = findViewById(R.id.amount_days_layout);

                // A one_time period hides the duration picker, so the posted period stays at the
                // product default.
                if (periodName.equals("one_time")) {
                    amount_days_layout.setVisibility(View.GONE);
                    cost_txt.setText(amountCost + " " + getResources().getString(R.string.edinits));
                } else {
                    // Label strings are resolved by building resource names from periodName, so
                    // each period value needs matching money_ and number_of_ strings.
                    cost_txt.setText(amountCost + " " + Utilities.getStringByIdName(this, "money_"+periodName));

                    TextView costPeriod_txt = findViewById(R.id.costPeriod_txt);
                    costPeriod_txt.setText(Utilities.getStringByIdName(this, "number_of_"+periodName));

                    period_txt = findViewById(R.id.period_txt);
                    period_txt.setText(String.valueOf(periodValue));
                    final SeekBar pointCount_seekbar = findViewById(R.id.cost_seekbar);
                    // Deferred with post so the seekbar is configured after layout; its progress
                    // is set before the listener is attached, so the starting value does not call
                    // setAmountValue.
                    pointCount_seekbar.post(() -> {
                            pointCount_seekbar.setMax(maxPeriodValue);

                            pointCount_seekbar.setProgress(periodValue);
                            pointCount_seekbar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                                @Override
                                public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                                    // Progress 0 is not allowed: snapping back to 1 fires this
                                    // callback again with 1, which then updates the price.
                                    if (progress < 1) {
                                        seekBar.setProgress(1);
                                        return;
                                    }
                                    periodValue = progress;
                                    period_txt.setText(String.valueOf(periodValue));
                                    // Total is unit cost times duration, e.g. 20 per unit at 4
                                    // gives 80 for both the button and the posted amount.
                                    setAmountValue(amountCost * progress, periodValue);
                                }
                                @Override
                                public void onStartTrackingTouch(SeekBar seekBar) {
                                }
                                @Override
                                public void onStopTrackingTouch(SeekBar seekBar) {
                                }
                            });
                        });
                }
            }
        } catch (JSONException ignored) {
        }
    }

    /**
     * Fetches plans for this product and category; only a success outcome with a data array builds
     * the list, and failures leave the plan area hidden with no message.
     */
    private void getPlans() {
        ApiRestClient.getAuth("/public/data/products/" + product_id + "/" + category_id, null, new JsonHttpResponseHandler() {
            @Override
            public void onFailure(int code, Header[] headers, Throwable error, JSONObject response) {
            }

            @Override
            public void onFailure(int code, Header[] headers, String str, Throwable error) {
            }

            @Override
            public void onSuccess(int code, Header[] headers, JSONArray response) {
            }

            @Override
            public void onSuccess(int code, Header[] headers, JSONObject jsonObject) {
                try {
                    if (jsonObject != null && jsonObject.has("outcome")) {
                        if (jsonObject.getString("outcome").equals("success")) {
                            JSONArray data = jsonObject.getJSONArray("data");

                            // Passing 0 is harmless because buildPlansList takes the reference
                            // unit price from the first plan when the array is not empty.
                            buildPlansList(data, 0);
                        }
                    }
                } catch (JSONException e) {
                    Log.d("MyActivity", "JSONException sortList = " + e);
                }
            }
        });

    }

    /**
     * Inflates one row per plan into plans_layout and wires each row's click to select that plan
     * and reprice; a plan missing duration, price or default throws, stopping the remaining rows
     * and the default selection.
     */
    private void buildPlansList(JSONArray plansArray, int one_price) {
        try {
            LinearLayout plans_layout = findViewById(R.id.plans_layout);
            plans_layout.setVisibility(View.VISIBLE);

            LayoutInflater inflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);

            final ArrayList<RadioButton> radioButtons = new ArrayList<>();

            // The first plan's price is used as the one-unit reference price for the crossed-out
            // comparison values below.
            if (plansArray.length() > 0) {
                JSONObject planJson = plansArray.getJSONObject(0);
                one_price = planJson.getInt("price");
            }
            View defaultPlandView = null;

            for (int i = 0; i < plansArray.length(); i++) {
                final JSONObject planJson = plansArray.getJSONObject(i);
                final View plandView = inflater.inflate(R.layout.row_type_product_plan_radio, null);
                plans_layout.addView(plandView);

                final RadioButton radioButton = plandView.findViewById(R.id.duration_rb);
                // The duration doubles as the radio button's view id, and as the quantity for the
                // fallback label, e.g. 7 gives a plural "days" text.
                int id = planJson.getInt("duration");
                radioButton.setId(id);

                if (planJson.has("description") && !planJson.getString("description").isEmpty())
                    radioButton.setText(planJson.getString("description"));
                else
                    radioButton.setText(getResources().getQuantityString(R.plurals.number_of_days, id, id));

                // The plan is kept on the row so the click handler can read its price from the
                // clicked view.
                plandView.setTag(planJson);

                radioButtons.add(radioButton);

                String planPrice = planJson.getInt("price") + " " + getResources().getString(R.string.edinits);

                // Multi-unit plans show a struck-through comparison: with a first-plan price of 10
                // and duration 7, the row shows "70" crossed out beside its own price, unless a
                // description replaces it.
                if (planJson.getInt("duration") > 1) {
                    String discountPlanPrice;
                    if (planJson.has("description") && !planJson.getString("description").isEmpty())
                        discountPlanPrice = planJson.getString("description");
                    else
                        discountPlanPrice = planJson.getInt("duration") * one_price + " " + getResources().getString(R.string.edinits);

                    TextView price_discount_txt = plandView.findViewById(R.id.price_discount_txt);
                    price_discount_txt.setPaintFlags(price_discount_txt.getPaintFlags() | Paint.STRIKE_THRU_TEXT_FLAG);
                    price_discount_txt.setText(discountPlanPrice);
                    price_discount_txt.setVisibility(View.VISIBLE);
                }

                TextView default_price_txt = plandView.findViewById(R.id.price_default_txt);
                default_price_txt.setText(planPrice);

                // The rows sit in a LinearLayout rather than a RadioGroup, so exclusivity is kept
                // by unchecking every collected button before checking the chosen one.
                plandView.setOnClickListener(view -> {
                    try {
                        for (RadioButton radioButtonTmp : radioButtons) {
                            radioButtonTmp.setChecked(false);
                        }
                        periodValue = planJson.getInt("duration");
                        final RadioButton rb = view.findViewById(getResources().getIdentifier(String.valueOf(periodValue),"id", getPackageName()));
                        rb.setChecked(true);

                        JSONObject plan = (JSONObject) view.getTag();
                        // The posted amount is the plan's own price, not duration times unit
                        // price, e.g. a 7-unit plan priced 60 posts "60".
                        setAmountValue(plan.getInt("price"), periodValue);
                    } catch (JSONException ignored) {
                    }
                });

                // If several plans are marked default, the last one is used.
                if (planJson.getInt("default") == 1)
                    defaultPlandView = plandView;
            }

            // Clicking the default row applies its price and duration; with no default, nothing is
            // selected and postParams keep the values set in onCreate.
            if (defaultPlandView != null)
                defaultPlandView.callOnClick();
        } catch (JSONException ignored) {
        }
    }

    /**
     * Keeps the button label and request body in step; the period is written as a string here,
     * while onCreate wrote it as an int.
     */
    private void setAmountValue(int amount, int day) {
        if (SharedData.isLoggedIn)
            pay_btn.setText(getResources().getString(R.string.pay_amount_money, amount));
        else
            pay_btn.setText(getResources().getString(R.string.login_and_pay, amount));
        try {
            postParams.put(periodName, String.valueOf(day));
            postParams.put("amount", String.valueOf(amount));
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Shows the user's balance rounded to a whole number and reveals the insufficient funds notice
     * only when that rounded value is 0.
     */
    private void getBalance() {
        ApiRestClient.getAuth("/self/balance", null, new JsonHttpResponseHandler() {

            @Override
            public void onSuccess(int code, Header[] headers, JSONObject jsonObject) {
                try {
                    if (jsonObject != null && jsonObject.has("outcome")) {
                        if (jsonObject.getString("outcome").equals("success")) {
                            JSONObject data = jsonObject.getJSONObject("data");

                            // The balance arrives as a string; "12.6" rounds to 13 and "0.4"
                            // rounds to 0, which also shows the notice.
                            balance = Math.round(Float.parseFloat(data.getString("balance")));
                            current_balance_txt = findViewById(R.id.balance_txt);
                            current_balance_txt.setText(balance + " " + getResources().getString(R.string.edinits));

                            if (balance == 0) {
                                TextView not_sufficient_funds_txt = findViewById(R.id.not_sufficient_funds_txt);
                                not_sufficient_funds_txt.setVisibility(View.VISIBLE);
                            }
                        }
                    }
                } catch (JSONException ignored) {
                }
            }

            @Override
            public void onSuccess(int code, Header[] headers, JSONArray response) {
            }

            @Override
            public void onFailure(int code, Header[] headers, Throwable error, JSONObject response) {
            }

            @Override
            public void onFailure(int code, Header[] headers, String str, Throwable error) {
            }
        });
    }

    /**
     * Builds the confirmation text, pluralized by periodValue for days and weeks and generic for
     * other periods.
     */
    private void doReturn() {
        String success_message;

        if (periodName.equals("days")) {
            success_message = getResources().getQuantityString(R.plurals.thank_you_service_days_has_been_activated, periodValue, productName, periodValue);
        } else if (periodName.equals("weeks")) {
            success_message = getResources().getQuantityString(R.plurals.thank_you_service_weeks_has_been_activated, periodValue, productName, periodValue);
        } else {
            success_message = getResources().getString(R.string.thank_you_service_has_been_activated, productName);
        }

        AlertDialog.Builder builder1 = new AlertDialog.Builder(this);
        // Not cancelable, so only OK closes it, and that press is where RESULT_OK with product_id
        // is handed to the caller and the activity finishes.
        builder1.setMessage(success_message)
                .setCancelable(false)
                .setPositiveButton("OK", (dialog, id) -> {
                    Intent intent = new Intent();
                    intent.putExtra("product_id", product_id);
                    setResult(RESULT_OK, intent);
                    finish();
                });

        AlertDialog alertDialog = builder1.create();

        // If show throws, the exception is dropped and no result is set, because the result is
        // only set from the OK button.
        try {
            alertDialog.show();
        } catch (Exception ignored) {
        }
    }

    /**
     * Logs an analytics event, then posts postParams to the pay endpoint of this ad while a
     * progress dialog blocks the screen.
     */
    private void doPay() {
        Bundle payBundle = new Bundle();
        payBundle.putString(FirebaseAnalytics.Param.CONTENT_TYPE, "ad");
        payBundle.putString(FirebaseAnalytics.Param.ITEM_ID, ad_slug);
        payBundle.putString(FirebaseAnalytics.Param.ITEM_NAME, "Был осуществлен вызов кнопки Оплатить с диалогового окна " + productName);
        mFirebaseAnalytics.logEvent("product_paid", payBundle);

        progressDialog.show();

        // The path combines the endpoint set in onCreate with the ad slug from the Intent.
        ApiRestClient.postJsonBody("/" + endpoint + "/" + ad_slug + "/pay", postParams, new JsonHttpResponseHandler() {
            @Override
            public void onSuccess(int code, Header[] headers, JSONObject jsonObject) {
                try {
                    // Only a success outcome leads to the confirmation; any other success body
                    // just closes the progress dialog with no message.
                    if (jsonObject != null && jsonObject.has("outcome")) {
                        if (jsonObject.getString("outcome").equals("success")) {
                            doReturn();
                        }
                    }
                } catch (JSONException ignored) {
                }
                progressDialog.dismiss();
            }

            // Raw string failures, such as a non-JSON body or a network error, get the generic
            // try-again dialog.
            @Override
            public void onFailure(int code, Header[] headers, String str, Throwable error) {
                Utilities.showDialog(BuyProductActivity.this, getResources().getString(R.string.error_message_try_again));
                progressDialog.hide();
            }

            @Override
            public void onSuccess(int code, Header[] headers, JSONArray response) {
            }

            @Override
            public void onFailure(int code, Header[] headers, Throwable error, JSONObject jsonObject) {
                try {
                    // A server error body with data.user_message shows that text; a body without
                    // outcome or data throws and falls back to the try-again message.
                    if (jsonObject != null && jsonObject.getString("outcome").equals("error")) {
                        JSONObject data = jsonObject.getJSONObject("data");
                        String error_message = getResources().getString(R.string.error_message);
                        if (data != null && data.has("user_message")) {
                            error_message = data.getString("user_message");
                        }
                        Utilities.showDialog(BuyProductActivity.this, error_message);
                    } else {
                        Utilities.showDialog(BuyProductActivity.this, getResources().getString(R.string.error_message_try_again));
                    }
                } catch (JSONException e) {
                    Utilities.showDialog(BuyProductActivity.this, getResources().getString(R.string.error_message_try_again));
                }
                progressDialog.hide();
            }
        });
    }

    /**
     * Reports the screen to analytics under the product name, which is null if product parsing
     * failed in onCreate.
     */
    @Override
    protected void onResume() {
        super.onResume();
        mFirebaseAnalytics.setCurrentScreen(this, this.productName, null /* class override */);
    }

    @Override
    protected void onPause() {
        super.onPause();
    }
}
