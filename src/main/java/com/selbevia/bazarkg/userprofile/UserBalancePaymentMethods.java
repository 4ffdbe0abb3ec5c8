package com.selbevia.bazarkg.userprofile;

import android.content.Intent;
import android.os.Bundle;
import android.util.Log;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.selbevia.bazarkg.R;
import com.selbevia.bazarkg.adapters.RecycleViewAdapter;
import com.selbevia.bazarkg.base.RootActivity;
import com.selbevia.bazarkg.models.ItemObj;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Lets the user pick how to pay the amount (extra amount) chosen on UserBalanceActivity. The
 * methods are the dictionary's payment accounts, shown as icon tiles named "<key>_ic". Internet payments go through UserBalanceInternetEnquiry, whose success is handed back
 * to UserBalanceActivity; the others show how to pay elsewhere.
 */
public class UserBalancePaymentMethods extends RootActivity implements RecycleViewAdapter.OnItemClicked {

    private int amount;
    private final List<ItemObj> adapterArray = new ArrayList<>();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentViewWithBackButton(R.layout.content_user_balance_methods);
        setTitle(getResources().getString(R.string.choose_payment_method));

        amount = getIntent().getIntExtra("amount", 0);

        // The thumbnail row takes each tile's icon name from the account's "key".
        JSONArray methods = new JSONArray(app.getMapData("payment_account").values());

        adapterArray.add(new ItemObj("", getResources().getString(R.string.fill_balance_amount, String.valueOf(amount)), 0, "", false, false, 0));
        ItemObj methodsItem = new ItemObj("", "", 16, "methods", false, false, -1);
        methodsItem.selectedData = methods.toString();
        adapterArray.add(methodsItem);

        RecyclerView recyclerView = findViewById(R.id.recycleView);
        recyclerView.setLayoutManager(new LinearLayoutManager(this));
        RecycleViewAdapter adapter = new RecycleViewAdapter(this, adapterArray);
        adapter.setOnClick(this);
        recyclerView.setAdapter(adapter);
    }

    /**
     * The tapped tile's account is in item.dataStr.
     */
    @Override
    public void onItemClick(int position, ItemObj item) {
        try {
            JSONObject method = new JSONObject(item.dataStr);
            String key = method.getString("key");
            if (key.equals("mbank") || key.equals("bakai") || key.equals("megapay")) {
                Intent intent = new Intent(this, UserBalanceInternetEnquiry.class);
                intent.putExtra("key", key);
                intent.putExtra("amount", amount);
                startActivityForResult(intent, 1);
            } else {
                Intent intent = new Intent(this, UserBalanceInstructionActivity.class);
                intent.putExtra("data", method.toString());
                startActivity(intent);
            }
        } catch (JSONException e) {
            Log.d("MyActivity", "UserBalancePaymentMethods JSONException e = " + e);
        }
    }

    /**
     * mbank answers the new balance (userBalance), which is passed on as it is; the others answer
     * return=true, meaning the amount was added (balance, the change).
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent intent) {
        super.onActivityResult(requestCode, resultCode, intent);
        if (resultCode == RESULT_OK && intent != null) {
            Intent result = new Intent();
            if (intent.hasExtra("userBalance")) {
                result.putExtra("userBalance", intent.getIntExtra("userBalance", 0));
            } else if (intent.getBooleanExtra("return", false)) {
                result.putExtra("balance", amount);
            }
            setResult(RESULT_OK, result);
            finish();
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        mFirebaseAnalytics.setCurrentScreen(this, getResources().getString(R.string.choose_payment_method), null);
    }
}
