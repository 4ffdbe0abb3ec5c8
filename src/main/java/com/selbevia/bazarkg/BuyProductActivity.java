/*
 * Lets a user pay for a service on one ad, starting from the product JSON and ad slug in the
 * launching intent. onCreate sets the default and maximum period from the product id, shows a
 * color picker for product 2 or a time picker for product 3, and picks one of three price inputs:
 * plans fetched from the server, plans inside the product, or a period seek bar. Every choice is
 * written into the shared postParams object, and setAmountValue keeps it in step with the pay
 * button label. After the user confirms, doPay posts postParams to the ad's pay endpoint, and
 * doReturn finishes with RESULT_OK and the product id. getBalance runs in parallel and fills in
 * the balance row.
 */
package com.selbevia.bazarkg;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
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

import com.selbevia.bazarkg.common.ApiRestClient;
import com.selbevia.bazarkg.common.CustomProgressDialog;
import com.selbevia.bazarkg.common.SharedData;
import com.selbevia.bazarkg.common.Utilities;
import com.selbevia.bazarkg.login.LoginActivity;
import com.selbevia.bazarkg.userprofile.UserBalanceActivity;
import com.google.firebase.analytics.FirebaseAnalytics;
import com.loopj.android.http.JsonHttpResponseHandler;
import com.mikepenz.iconics.context.IconicsLayoutInflater;

import cz.msebera.android.httpclient.Header;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.sufficientlysecure.htmltextview.HtmlTextView;

public class BuyProductActivity extends BaseActivity {

    /**
     * Shown while the pay request runs, hidden by each of its callbacks, and dismissed in
     * onDestroy.
     */
    private CustomProgressDialog progressDialog;
    private TextView current_balance_txt;
    private TextView period_txt;
    private AlertDialog alertDialog;
    private Button pay_btn;
    private String ad_slug;
    private String productName;
    private SharedData app;
    private String endpoint;
    /**
     * Request body built up across the screen: product_id, a key named by periodName holding the
     * period count, the total amount, and for some products color or up_time. The period count is
     * stored as an int at first and as a string once setAmountValue runs.
     */
    private JSONObject postParams;
    private int product_id;
    /**
     * Number of periods being bought. It starts at a per-product default and is changed by the
     * seek bar or by a plan click.
     */
    private int periodValue;
    /**
     * Price of one period, from the product's "amount". Totals are this times periodValue unless a
     * plan gives its own price.
     */
    private int amountCost;
    /**
     * Rounded balance from the server. It stays 0 until getBalance's response arrives.
     */
    private int balance;
    private int category_id;
    /**
     * Upper bound for the seek bar. Product ids not matched in onCreate leave this and periodValue
     * at 0.
     */
    private int maxPeriodValue;
    private String periodName;
    private JSONObject productObj;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Set before super.onCreate so the icon-aware factory is in place before any layout is
        // inflated, since an inflater accepts a factory only once.
        LayoutInflaterCompat.setFactory(getLayoutInflater(), new IconicsLayoutInflater(getDelegate()));
        progressDialog = new CustomProgressDialog(this,R.style.CustomProgressDialogTheme);
        super.onCreate(savedInstanceState);
        setContentViewWithBackButton(R.layout.content_buy_product);
        setTitle(getResources().getString(R.string.pay));
        app = (SharedData) getApplication();
        Intent i = getIntent();
        ad_slug = i.getStringExtra("ad_slug");
        endpoint = "ads";
        postParams = new JSONObject();
        // Set before the try so it is still 0 if parsing fails before the intent extra is read.
        category_id = 0;
        try {
            // A missing key here or below throws into the empty catch at the end of onCreate,
            // which leaves the rest of the screen unset.
            productObj = new JSONObject(i.getStringExtra("product"));
            product_id = productObj.getInt("id");
            category_id = i.getIntExtra("category_id", 0);
            productName = productObj.getString("name");
            periodName = productObj.getString("period");

            // Defaults by product id: for example id 1 starts at 3 periods out of a maximum of 10,
            // and id 11 is fixed at 1 of 1.
            if (product_id == 1) {
                maxPeriodValue = 10;
                periodValue = 3;
            } else if (product_id == 11) {
                maxPeriodValue = 1;
                periodValue = 1;
            } else if (product_id == 2) {
                maxPeriodValue = 10;
                periodValue = 5;
                ((LinearLayout)findViewById(R.id.color_Layout)).setVisibility(View.VISIBLE);
                final TextView color_txt = (TextView) findViewById(R.id.color_txt);
                final LinkedHashMap adColorMapData = app.getMapData("ad_color");
                final RadioGroup color_rg = (RadioGroup)findViewById(R.id.color_rg);

                RadioGroup.LayoutParams layoutParams = new
                    RadioGroup.LayoutParams(RadioGroup.LayoutParams.WRAP_CONTENT, RadioGroup.LayoutParams.WRAP_CONTENT);
                layoutParams.setMargins(0,0,15,0);
                int count = 0;

                // Each entry's "id" becomes its radio button id. The change listener looks entries
                // up by the checked id as a string, so this relies on the map keys matching each
                // entry's id.
                Iterator it = adColorMapData.entrySet().iterator();
                while (it.hasNext()) {
                    Map.Entry pair = (Map.Entry)it.next();
                    JSONObject obj = (JSONObject) pair.getValue();

                    try {
                        RadioButton rb = new RadioButton(this);
                        rb.setId(Integer.valueOf(obj.getString("id")));
                        rb.setBackgroundColor(Color.parseColor(obj.getString("color")));
                        rb.setLayoutParams(layoutParams);
                        // The first button added is checked, but its color and name are read from
                        // map key "1" rather than from this entry. If that read throws, continue
                        // skips addView and count++, so the next entry tries again to be the
                        // first.
                        if (count == 0) {
                            rb.setChecked(true);
                            JSONObject o = (JSONObject) adColorMapData.get(String.valueOf(count + 1));
                            try {
                                postParams.put("color", o.getString("color"));
                                color_txt.setText(o.getString("name"));
                            } catch (JSONException e) {
                                continue;
                            }
                        }
                        color_rg.addView(rb);
                        count++;
                    } catch (JSONException e) {
                    }
                }
                // Registered after the initial check, so only later user picks update color and
                // color_txt.
                color_rg.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
                    public void onCheckedChanged(RadioGroup group, int checkedId) {
                        try {
                            JSONObject obj = (JSONObject) adColorMapData.get(String.valueOf(checkedId));
                            postParams.put("color", obj.getString("color"));
                            color_txt.setText(obj.getString("name"));
                        } catch (JSONException e) {
                        }
                    }
                });
            } else if (product_id == 3) {
                maxPeriodValue = 4;
                periodValue = 2;
                ((LinearLayout)findViewById(R.id.autoup_layout)).setVisibility(View.VISIBLE);
                final TextView choose_time_txt = (TextView) findViewById(R.id.choose_time_txt);
                final TimePicker time_picker_tp = (TimePicker)findViewById(R.id.time_picker_tp);
                time_picker_tp.setIs24HourView(true);
                time_picker_tp.setOnTimeChangedListener(new TimePicker.OnTimeChangedListener() {
                    @Override
                    public void onTimeChanged(TimePicker view, int hour, int minute) {
                        try {
                            // Hour is left unpadded and minute is zero-padded, e.g. 9 and 5 give
                            // "9:05", while 14 and 30 give "14:30".
                            String time = String.valueOf(hour) + ":" + (((minute < 10) ? String.valueOf("0"+minute) : String.valueOf(minute)));
                            postParams.put("up_time", time);
                            choose_time_txt.setText(time);
                        } catch (JSONException e) {
                        }
                    }
                });
                // Seeds up_time from the picker's current time, so the request has a value even if
                // the user never touches the picker.
                int tp_hour = time_picker_tp.getCurrentHour();
                int tp_minute = time_picker_tp.getCurrentMinute();
                String time = String.valueOf(tp_hour) + ":" + (((tp_minute < 10) ? String.valueOf("0"+tp_minute) : String.valueOf(tp_minute)));
                postParams.put("up_time", time);
            } else if (product_id == 4) {
                maxPeriodValue = 4;
                periodValue = 2;
            }

            // Runs asynchronously. The balance row is filled in whenever the response comes back.
            getBalance();

            // шапка
            ((TextView)findViewById(R.id.title_txt)).setText(productName);
            TextView description_txt = (TextView) findViewById(R.id.description_txt);
            Spanned result = Html.fromHtml(productObj.getString("description"));
            // The link movement method makes links inside the HTML description tappable.
            description_txt.setMovementMethod(LinkMovementMethod.getInstance());
            description_txt.setText(result);

            // кнопка оплатить
            pay_btn = (Button) findViewById(R.id.pay_btn);
            pay_btn.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                    // Login is checked at click time, so logging in elsewhere and coming back
                    // changes what this button does.
                    if (SharedData.isLoggedIn) {
                        AlertDialog.Builder builder = new AlertDialog.Builder(BuyProductActivity.this);
                        String message = "";
                        // The confirmation text depends on periodName. For "days" with periodValue
                        // 5, the days plural is chosen for quantity 5 and formatted with the
                        // product name and 5. Any other period uses the plain message.
                        if (periodName.equals("days")) {
                            message = getResources().getQuantityString(R.plurals.you_are_paying_product_amount_days, periodValue,productName, periodValue);
                        } else if (periodName.equals("weeks")) {
                            message = getResources().getQuantityString(R.plurals.you_are_paying_product_amount_weeks, periodValue,productName, periodValue);
                        } else {
                            message = getResources().getString(R.string.you_are_paying_product, productName);
                        }
                        builder
                            .setMessage(message)
                            .setCancelable(true)
                            .setPositiveButton(getResources().getString(R.string.pay), new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int id) {
                                    // Payment is sent only after the user confirms.
                                    doPay();
                                }
                            })
                            .setNegativeButton(getResources().getString(R.string.cancel), new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int id) {
                                    dialog.dismiss();
                                }
                            });

                        alertDialog = builder.create();
                        alertDialog.show();
                    } else {
                        // Opens login only. Nothing here starts the payment again afterward.
                        Intent intent = new Intent(BuyProductActivity.this, LoginActivity.class);
                        startActivity(intent);
                    }
                }
            });

            // Default request values. For example, amount 20 with periodValue 5 gives the "days"
            // key as 5 and "amount" as "100".
            amountCost = productObj.getInt("amount");
            postParams.put("product_id", product_id);
            postParams.put(periodName,periodValue);
            postParams.put("amount",String.valueOf((amountCost*periodValue)));

            LinearLayout balance_layout = (LinearLayout) findViewById(R.id.balance_layout);
            balance_layout.setOnClickListener(new View.OnClickListener() {
                public void onClick(View view) {
                    Intent intent = new Intent(BuyProductActivity.this, UserBalanceActivity.class);
                    // Passes the balance as known right now, which is 0 if getBalance has not
                    // answered yet.
                    intent.putExtra("balance", balance);
                    startActivity(intent);
                }
            });
            if (!SharedData.isLoggedIn) {
                pay_btn.setText(getResources().getString(R.string.login_and_pay, amountCost * periodValue));
            } else {
                pay_btn.setText(getResources().getString(R.string.pay_amount_money, amountCost * periodValue));
                // The paid-until date is shown only to logged-in users and only when the extra is
                // non-empty.
                String date_until = i.getStringExtra("date_until");
                if (date_until!= null && !date_until.isEmpty())
                    ((TextView) findViewById(R.id.date_txt)).setText(getResources().getString(R.string.service_bought_until, date_until));
            }

            // Price input priority: server plans when a category is known, then the product's own
            // non-empty plans array, then the simple cost view.
            if (category_id > 0) {
                // запросить с сервера
                getPlans();
            } else if (productObj.has("plans") && !productObj.isNull("plans") && productObj.getJSONArray("plans").length() > 0) {
                // отобразить из Объекта
                buildPlansList(productObj.getJSONArray("plans"), productObj.getInt("amount"));
            } else {
                // plans не активны
                LinearLayout cost_layout = (LinearLayout)findViewById(R.id.cost_layout);
                // Without plans, the cost row is shown and, except for one-time products, the
                // period seek bar as well.
                cost_layout.setVisibility(View.VISIBLE);
                TextView cost_txt = (TextView)cost_layout.findViewById(R.id.cost_txt);
                LinearLayout amount_days_layout = (LinearLayout) findViewById(R.id.amount_days_layout);
                // One-time products hide the period controls and show a flat cost.
                if (periodName.equals("one_time")) {
                    amount_days_layout.setVisibility(View.GONE);
                    cost_txt.setText(String.valueOf(amountCost)+" "+getResources().getString(R.string.edinits));
                } else {
                    // String resources are looked up by built names, e.g. "money_days" and
                    // "number_of_days" for periodName "days".
                    cost_txt.setText(String.valueOf(amountCost)+" "+Utilities.getStringByIdName(this, "money_"+periodName));
                    TextView costPeriod_txt = (TextView) findViewById(R.id.costPeriod_txt);
                    costPeriod_txt.setText(Utilities.getStringByIdName(this, "number_of_"+periodName));

                    period_txt = (TextView) findViewById(R.id.period_txt);
                    period_txt.setText(String.valueOf(periodValue));
                    final SeekBar cost_seekbar = (SeekBar) findViewById(R.id.cost_seekbar);
                    // Configured in a posted runnable so it runs after the view is attached.
                    // setMax comes before setProgress so the default is not clamped, and the
                    // listener is attached last so the initial setProgress does not call
                    // setAmountValue.
                    cost_seekbar.post(new Runnable() {
                        @Override
                        public void run() {
                            cost_seekbar.setMax(maxPeriodValue);
                            cost_seekbar.setProgress(periodValue);
                            cost_seekbar.setOnSeekBarChangeListener(
                                new SeekBar.OnSeekBarChangeListener() {
                                @Override
                                public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                                    // A progress of 0 snaps back to 1, which calls the listener
                                    // again with 1, so at least one period is always bought. For
                                    // example, progress 4 with amountCost 20 sends an amount of
                                    // 80.
                                    if (progress < 1) {
                                        seekBar.setProgress(1);
                                    } else {
                                        periodValue = progress;
                                        period_txt.setText(String.valueOf(periodValue));
                                        setAmountValue((amountCost*progress), periodValue);
                                    }
                                }
                                @Override
                                public void onStartTrackingTouch(SeekBar seekBar) { }
                                @Override
                                public void onStopTrackingTouch(SeekBar seekBar) { }
                                }
                            );
                        }
                    });
                }
            }

        } catch (JSONException e) {}
    }

    /**
     * Fetches plans for this product and category. Only a JSON object with outcome "success"
     * builds the list, with default price 0, and every failure path is ignored so no plans appear.
     */
    private void getPlans() {
        ApiRestClient.getAuth("/public/data/products/"+product_id+"/"+category_id, null, new JsonHttpResponseHandler() {
            @Override
            public void onFailure(int statusCode, Header[] headers, String responseString, Throwable throwable) { }
            @Override
            public void onSuccess(int statusCode, Header[] headers, JSONObject json) {
                try {
                    if (json != null && json.has("outcome") && json.getString("outcome").equals("success")) {
                        JSONArray items = json.getJSONArray("data");
                        buildPlansList(items, 0);
                    }
                } catch (JSONException e) {
                    Log.d("MyActivity" ,"JSONException sortList = "+e.toString());
                }
            }
            @Override
            public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONObject errorResponse) { }
            @Override
            public void onSuccess(int statusCode, Header[] headers, JSONArray response) { }
        });
    }

    /**
     * Inflates one row per plan, sets the radio button id to the plan's duration and the row tag
     * to the plan JSON. The rows are not in a RadioGroup, so a click clears every button in
     * radioButtons by hand before checking its own.
     */
    private void buildPlansList(JSONArray items, int defaultPrice) {
        try {
            LinearLayout plans_layout = (LinearLayout) findViewById(R.id.plans_layout);
            plans_layout.setVisibility(View.VISIBLE);
            LayoutInflater inflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            final ArrayList<RadioButton> radioButtons = new ArrayList<>();
            View view_to_click = null;

            for (int i = 0; i < items.length(); i++) {
                final JSONObject jsonObject = items.getJSONObject(i);
                View view = inflater.inflate(R.layout.row_type_product_plan_radio, null);
                plans_layout.addView(view);
                RadioButton rb = (RadioButton) view.findViewById(R.id.duration_rb);
                int duration = jsonObject.getInt("duration");
                rb.setId(duration);
                // The label is the plan's description if non-empty, otherwise a days plural, e.g.
                // duration 7 gives the days plural for 7.
                rb.setText(jsonObject.has("description") && !jsonObject.getString("description").isEmpty() ? jsonObject.getString("description") : getResources().getQuantityString(R.plurals.number_of_days, duration, duration));
                view.setTag(jsonObject);

                radioButtons.add(rb);
                HtmlTextView price_txt = (HtmlTextView) view.findViewById(R.id.price_txt);
                String total_txt = "<strong><font color=\"#64BD38\">" + jsonObject.getInt("price") + " " + getResources().getString(R.string.edinits)+"</font></strong>";

                // Multi-period plans get a struck-through value before the price: either the
                // description or duration times defaultPrice. For example, duration 3, default 20
                // and price 50 give a struck 60 followed by 50 units, while defaultPrice 0 from
                // the server path gives a struck 0.
                if (jsonObject.getInt("duration") > 1) {
                    // todo что писать вместо defaultPrice, когда он 0 при запросе с сервера
                    total_txt = "<strike>"+(jsonObject.has("description") && !jsonObject.getString("description").isEmpty() ? jsonObject.getString("description") : String.valueOf(jsonObject.getInt("duration") * defaultPrice))+"</strike>"+" "+total_txt;
                }
                price_txt.setHtml(total_txt);

                view.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        try {
                            for (RadioButton rb : radioButtons)
                                rb.setChecked(false);

                            // Also updates the shared periodValue, which the confirmation and
                            // thank-you texts read.
                            int val = jsonObject.getInt("duration");
                            periodValue = val;
                            // the radio button's id was set to its duration
                            RadioButton rb = (RadioButton) view.findViewById(val);
                            rb.setChecked(true);
                            JSONObject obj = (JSONObject)view.getTag();
                            // The plan's price is sent as the full total and is not multiplied by
                            // the period.
                            setAmountValue(obj.getInt("price"), val);
                        } catch (JSONException e) {

                        }
                    }
                });

                // The second plan (index 1) is preselected by simulating its click. With one plan,
                // nothing is preselected and postParams keeps its defaults from onCreate.
                if (i == 1) view_to_click = view;
            }

            if (view_to_click != null)
                view_to_click.callOnClick();

        } catch (JSONException e) { }
    }

    /**
     * Refreshes the pay button label and writes the period and total amount into postParams, both
     * as strings. The parameter hides the field of the same name.
     */
    private void setAmountValue(int amount, int periodValue) {
        if (SharedData.isLoggedIn) {
            pay_btn.setText(getResources().getString(R.string.pay_amount_money, amount));
        } else {
            pay_btn.setText(getResources().getString(R.string.login_and_pay, amount));
        }

        try {
            postParams.put(periodName, String.valueOf(periodValue));
            postParams.put("amount", String.valueOf(amount));
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    @Override
    protected void onResume(){
        super.onResume();
        // Uses the product name as the analytics screen name.
        mFirebaseAnalytics.setCurrentScreen(this, productName, null);
    }

    @Override
    protected void onPause(){
        super.onPause();
    }

    @Override
    protected void onDestroy(){
        // Dismissed here so the dialog does not outlive the activity window.
        progressDialog.dismiss();
        super.onDestroy();
    }

    /**
     * Loads the user's balance. The "balance" string is parsed as a float and rounded, e.g. "12.6"
     * becomes 13 and "0.4" becomes 0. Only a result of exactly 0 shows the insufficient-funds
     * note.
     */
    private void getBalance() {
        ApiRestClient.getAuth("/self/balance", null, new JsonHttpResponseHandler() {
            @Override
            public void onFailure(int statusCode, Header[] headers, String responseString, Throwable throwable) { }
            @Override
            public void onSuccess(int statusCode, Header[] headers, JSONObject json) {
                try {
                    if (json != null && json.has("outcome") && json.getString("outcome").equals("success")) {
                        JSONObject obj = json.getJSONObject("data");
                        balance = Math.round(Float.parseFloat(obj.getString("balance")));
                        current_balance_txt = (TextView) findViewById(R.id.balance_txt);
                        current_balance_txt.setText(balance + " "+getResources().getString(R.string.edinits));
                        if (balance == 0) {
                            ((TextView) findViewById(R.id.not_sufficient_funds_txt)).setVisibility(View.VISIBLE);
                        }
                    }
                } catch (JSONException e) {
                }
            }
            @Override
            public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONObject errorResponse) { }
            @Override
            public void onSuccess(int statusCode, Header[] headers, JSONArray response) { }
        });
    }

    /**
     * Picks a thank-you text the same way as the confirmation dialog. The dialog cannot be
     * cancelled, so OK is the only way out, and it returns the product id with RESULT_OK.
     */
    private void doReturn() {
        String text = "";
        if (periodName.equals("days")) {
            text = getResources().getQuantityString(R.plurals.thank_you_service_days_has_been_activated, periodValue,productName, periodValue);
        } else if (periodName.equals("weeks")) {
            text = getResources().getQuantityString(R.plurals.thank_you_service_weeks_has_been_activated, periodValue,productName, periodValue);
        } else {
            text = getResources().getString(R.string.thank_you_service_has_been_activated, productName);
        }

        AlertDialog.Builder builder = new AlertDialog.Builder(BuyProductActivity.this);
        builder.setMessage(text)
            .setCancelable(false).setPositiveButton("OK", new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int id) {
                    Intent intent = new Intent();
                    intent.putExtra("product_id", product_id);
                    setResult(Activity.RESULT_OK,intent);
                    finish();
                }
            });
        AlertDialog alert = builder.create();
        // Any exception from showing the dialog is swallowed, and the activity then stays open.
        try {
            alert.show();
        } catch (Exception e) {}
    }

    /**
     * Logs an analytics event, shows the progress dialog, then posts postParams to the ad's pay
     * path built from endpoint and ad_slug.
     */
    private void doPay() {
        Bundle bundle = new Bundle();
        bundle.putString(FirebaseAnalytics.Param.CONTENT_TYPE, "ad");
        bundle.putString(FirebaseAnalytics.Param.ITEM_ID, ad_slug);
        bundle.putString(FirebaseAnalytics.Param.ITEM_NAME, "Был осуществлен вызов кнопки Оплатить с диалогового окна "+productName);
        mFirebaseAnalytics.logEvent("product_paid", bundle);

        progressDialog.show();
        ApiRestClient.postJsonBody("/" + endpoint + "/" + String.valueOf(ad_slug) + "/pay", postParams, new JsonHttpResponseHandler() {
            @Override
            public void onFailure(int statusCode, Header[] headers, String responseString, Throwable throwable) {
                // Failure with a non-JSON body shows the generic try-again message.
                Utilities.showDialog(BuyProductActivity.this, getResources().getString(R.string.error_message_try_again));
                progressDialog.hide();
            }
            @Override
            public void onSuccess(int statusCode, Header[] headers, JSONObject json) {
                try {
                    // Only outcome "success" continues to doReturn. Any other outcome just hides
                    // the progress dialog with no message.
                    if (json != null && json.has("outcome") && json.getString("outcome").equals("success")) {
                        doReturn();
                    }
                } catch (JSONException e) {  }
                progressDialog.hide();
            }
            @Override
            public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONObject errorResponse) {
                try {
                    // An error body with outcome "error" shows the server's user_message if
                    // present, otherwise a generic message. If "outcome" or "data" is missing,
                    // getString or getJSONObject throws, and the catch shows the try-again
                    // message.
                    if (errorResponse != null && errorResponse.getString("outcome").equals("error")) {
                        JSONObject dataObject = errorResponse.getJSONObject("data");
                        String user_message = (dataObject != null && dataObject.has("user_message")) ? dataObject.getString("user_message") : getResources().getString(R.string.error_message);
                        Utilities.showDialog(BuyProductActivity.this, user_message);
                    } else
                        Utilities.showDialog(BuyProductActivity.this, getResources().getString(R.string.error_message_try_again));
                } catch (JSONException e) {
                    Utilities.showDialog(BuyProductActivity.this, getResources().getString(R.string.error_message_try_again));
                }

                progressDialog.hide();
            }
            @Override
            public void onSuccess(int statusCode, Header[] headers, JSONArray response) { }
        });
    }
}
