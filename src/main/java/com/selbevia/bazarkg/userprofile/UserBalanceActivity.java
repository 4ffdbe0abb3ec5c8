/*
 * Shows the user's balance, links to payment history and promo-code activation, and a selectable
 * list of top-up amounts built from stored "payment_amounts" data plus an "another amount" entry.
 * A logged-out user, or one with no stored user object, is sent to login and this screen closes.
 * The amount field drives the refill button: a positive amount opens payment methods directly, and
 * zero opens a dialog asking for a custom sum. Results from the payment or promo screens update
 * the balance row in place.
 */
package com.selbevia.bazarkg.userprofile;

import android.app.AlertDialog;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;

import androidx.core.view.LayoutInflaterCompat;
import androidx.recyclerview.widget.DefaultItemAnimator;
import androidx.recyclerview.widget.DividerItemDecoration;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.selbevia.bazarkg.R;
import com.selbevia.bazarkg.adapters.RecycleViewAdapter;
import com.selbevia.bazarkg.base.RootActivity;
import com.selbevia.bazarkg.common.SharedData;
import com.selbevia.bazarkg.common.Utilities;
import com.selbevia.bazarkg.login.LoginActivity;
import com.selbevia.bazarkg.models.ItemObj;
import com.selbevia.bazarkg.pages.ActivatePromoCodeActivity;
import com.selbevia.bazarkg.payment.PaymentHistoryView;
import com.mikepenz.iconics.context.IconicsLayoutInflater;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class UserBalanceActivity extends RootActivity implements RecycleViewAdapter.OnItemClicked {
    private RecycleViewAdapter adapter;

    /**
     * Row order matters: index 0 is the balance row that onActivityResult rewrites, rows 1 to 3
     * are fixed, and amount rows start at index 4.
     */
    private final List<ItemObj> adapterArray = new ArrayList<>();

    private SharedData app;
    /**
     * Starts from the "balance" intent extra, 0 if absent.
     */
    private int balance = 0;
    /**
     * The top-up amount currently chosen; 0 means the user has to type one in the dialog.
     */
    private int amount = 0;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        LayoutInflaterCompat.setFactory(getLayoutInflater(), new IconicsLayoutInflater(getDelegate()));
        super.onCreate(savedInstanceState);
        setContentViewWithBackButton(R.layout.content_user_balance);

        setTitle(getResources().getString(R.string.profile_balance));
        app = (SharedData) getApplication();

        if (SharedData.isLoggedIn) {
            initUserBalance();
        } else {
            startActivity(new Intent(UserBalanceActivity.this, LoginActivity.class));
            finish();
        }
    }

    private void initUserBalance() {
        try {
            JSONObject user = app.getUserObject();
            if (user == null) {
                startActivity(new Intent(UserBalanceActivity.this, LoginActivity.class));
                finish();

                return;
            }

            Intent intent = getIntent();
            String user_id = user.getString("id");
            balance = intent.getIntExtra("balance", 0);

            adapterArray.add(new ItemObj(balance + " " + getResources().getString(R.string.edinits), user_id, 18, "", false, false, 0));
            adapterArray.add(new ItemObj("", getResources().getString(R.string.payment_history), 17, "history", false, false, 0));
            adapterArray.add(new ItemObj("", getResources().getString(R.string.activate_promocode), 17, "activatePromo", false, false, 0));
            adapterArray.add(new ItemObj("", getResources().getString(R.string.choose_amount_to_fill), 0, "", false, false, 0));

            LinkedHashMap<String, JSONObject> amounts = app.getMapData("payment_amounts");
            // LinkedHashMap keeps insertion order, so amount rows follow the stored order.
            JSONArray amountsArray = new JSONArray(amounts.values());

            for (int i = 0; i < amountsArray.length(); i++) {
                JSONObject amountObj = amountsArray.getJSONObject(i);
                int checked_position = -1;
                // Offset by the four rows before the amounts: a default at index 1 gets 5, and
                // every other amount row gets -1.
                if (amountObj.getInt("is_default") == 1) checked_position = i + 4;

                ItemObj item = new ItemObj("", "", 40, "", false, false, checked_position);
                item.dataStr = amountObj.toString();
                adapterArray.add(item);
            }

            // The amount of the object returned for is_default 1 becomes the starting choice, so
            // pressing refill without tapping a row uses it.
            JSONObject defaultAmount = Utilities.findObjByIdAndKeyFromJSON(amountsArray, 1, "is_default");
            amount = defaultAmount.getInt("amount");

            // Amount 0 marks the custom entry; selecting it or pressing refill while it is chosen
            // opens the entry dialog.
            JSONObject anotherAmount = new JSONObject().put("amount", 0).put("title", getResources().getString(R.string.another_amount));
            ItemObj item = new ItemObj("", "", 40, "", false, false, 0);
            item.dataStr = anotherAmount.toString();
            adapterArray.add(item);

            adapterArray.add(new ItemObj("", "", 0, "", false, false, 0));
            adapterArray.add(new ItemObj("", "", 0, "", false, false, 0));

            LinearLayoutManager layoutManager = new LinearLayoutManager(this);        // Creating the layoutManager
            RecyclerView recyclerView = findViewById(R.id.recycleView);      // Creating the RecyclerView
            recyclerView.setLayoutManager(layoutManager);      // Setting the layoutManager
            recyclerView.setItemAnimator(new DefaultItemAnimator());     // Setting the ItemAnimator
            recyclerView.addItemDecoration(new DividerItemDecoration(recyclerView.getContext(), layoutManager.getOrientation()));

            adapter = new RecycleViewAdapter(this, adapterArray);       // Initializing the Adapter with data
            adapter.setOnClick(this);
            recyclerView.setAdapter(adapter);

            Button btn = findViewById(R.id.refill_btn);
            btn.setOnClickListener(v -> {
                // Request code 1 is used for every screen started here, and onActivityResult does
                // not check it.
                if (amount == 0) {
                    showBalanceEnterDialog();
                } else {
                    Intent intent1 = new Intent(UserBalanceActivity.this, UserBalancePaymentMethods.class);
                    intent1.putExtra("amount", amount);
                    startActivityForResult(intent1, 1);
                }
            });
        } catch (JSONException e) {
            Log.d("MyActivity", "JSONException = " + e);
        }
    }

    @Override
    public void onItemClick(int pos, ItemObj item) {
        // Rows are told apart by key for the two links and by type 40 for amount rows.
        if (item.key.equals("history")) {
            startActivity(new Intent(UserBalanceActivity.this, PaymentHistoryView.class));
        } else if (item.key.equals("activatePromo")) {
            Intent intent = new Intent(UserBalanceActivity.this, ActivatePromoCodeActivity.class);
            startActivityForResult(intent, 1);
        } else if (item.type == 40) {
            try {
                JSONObject data = new JSONObject(item.dataStr);
                // Tapping an amount row only stores its amount; a row with amount 0 opens the
                // dialog at once.
                amount = data.getInt("amount");

                if (amount == 0) {
                    showBalanceEnterDialog();
                }
            } catch (JSONException e) {
            }
        }
    }

    public void showBalanceEnterDialog() {
        AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(this);
        final View dialogView = getLayoutInflater().inflate(R.layout.dialog_enter_balance_dialog, null);
        dialogBuilder.setView(dialogView);

        final AlertDialog alertDialog = dialogBuilder.create();

        final EditText input_txt = dialogView.findViewById(R.id.input_txt);
        Button refill_btn = dialogView.findViewById(R.id.refill_btn);

        refill_btn.setOnClickListener(view -> {
            // An empty or non-positive entry does nothing and the dialog stays open.
            if (!input_txt.getText().toString().isEmpty() && Integer.valueOf(input_txt.getText().toString()) > 0) {
                Intent intent = new Intent(UserBalanceActivity.this, UserBalancePaymentMethods.class);
                intent.putExtra("amount", Integer.valueOf(input_txt.getText().toString()));
                startActivityForResult(intent, 1);
                input_txt.setText("");

                alertDialog.dismiss();
            }
        });

        alertDialog.setCanceledOnTouchOutside(true);
        alertDialog.show();
    }

    @Override
    protected void onResume() {
        super.onResume();
        mFirebaseAnalytics.setCurrentScreen(this, "Баланс", null);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent intent) {
        super.onActivityResult(requestCode, resultCode, intent);

        if (resultCode == RESULT_OK) {
            // "balance" is a change added to the shown value, while "userBalance" replaces it: 100
            // with balance 50 gives 150, and userBalance 80 gives 80. If both are present,
            // "balance" is used.
            if (intent.hasExtra("balance") || intent.hasExtra("userBalance")) {
                if (intent.hasExtra("balance")) {
                    int extra_balance = intent.getExtras().getInt("balance");
                    balance = balance + extra_balance;
                } else {
                    balance = intent.getExtras().getInt("userBalance");
                }
                // Only row 0's text changes, so only that row is redrawn.
                adapterArray.get(0).hint = balance + " " + getResources().getString(R.string.edinits);
                adapter.notifyItemChanged(0);
            }
        }
    }
}
