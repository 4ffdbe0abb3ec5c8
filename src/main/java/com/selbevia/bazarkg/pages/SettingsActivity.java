/*
 * Builds the settings and help screen as a fixed list of ItemObj rows in a RecyclerView. Rows of
 * type 17 act on taps, and their key picks the action; rows of type 0 do nothing. A language
 * bottom sheet is built once in onCreate from the stored languages map, with the current language
 * preselected. Choosing a language saves it, removes cached search form data, sets
 * SharedData.language and restarts the app.
 */
package com.selbevia.bazarkg.pages;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;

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
import com.selbevia.bazarkg.helpers.bottomsheet.BottomSheetCustomFragment;
import com.selbevia.bazarkg.models.ItemObj;
import com.mikepenz.iconics.context.IconicsLayoutInflater;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class SettingsActivity extends RootActivity implements RecycleViewAdapter.OnItemClicked, BottomSheetCustomFragment.CallbackClass {

    private SharedData app;
    private BottomSheetCustomFragment bottomSheetCustomFragment;

    /**
     * Rows appear in the order they are added below.
     */
    List<ItemObj> adapterArray = new ArrayList();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Must come before super.onCreate, because a LayoutInflater accepts only one factory. The
        // Iconics factory wraps the AppCompat delegate, so that delegate still inflates the views.
        LayoutInflaterCompat.setFactory(getLayoutInflater(), new IconicsLayoutInflater(getDelegate()));
        super.onCreate(savedInstanceState);

        setContentViewWithBackButton(R.layout.content_settings);

        setTitle(getResources().getString(R.string.help));

        app = (SharedData) getApplication();

        ItemObj itmObj = null;

        // Type 0 with an empty key gives a heading row, which onItemClick ignores.
        itmObj = new ItemObj("", getResources().getString(R.string.app_settings), 0, "", false, false, 0);
        adapterArray.add(itmObj);

        itmObj = new ItemObj("", getResources().getString(R.string.language), 17, "locale", false, false, 0);
        adapterArray.add(itmObj);

        // A blank row with no text and no action, separating the two groups.
        itmObj = new ItemObj("", "", 0, "", false, false, 0);
        adapterArray.add(itmObj);

        // Type 17 rows carry the key that onItemClick dispatches on.
        itmObj = new ItemObj("", getResources().getString(R.string.help), 17, "help", false, false, 0);
        adapterArray.add(itmObj);

        itmObj = new ItemObj("", getResources().getString(R.string.write_to_us), 17, "writetous", false, false, 0);
        adapterArray.add(itmObj);

        itmObj = new ItemObj("", getResources().getString(R.string.license_agreement), 17, "agreement", false, false, 0);
        adapterArray.add(itmObj);

        itmObj = new ItemObj("", getResources().getString(R.string.privacy), 17, "privacy", false, false, 0);
        adapterArray.add(itmObj);

        itmObj = new ItemObj("", getResources().getString(R.string.rate_app), 17, "rateapp", false, false, 0);
        adapterArray.add(itmObj);

        itmObj = new ItemObj("", getResources().getString(R.string.about_app), 17, "about", false, false, 0);
        adapterArray.add(itmObj);

        LinearLayoutManager mLayoutManager = new LinearLayoutManager(this);

        RecyclerView recyclerView = (RecyclerView) this.findViewById(R.id.recycleView);
        recyclerView.setLayoutManager(mLayoutManager);
        recyclerView.setItemAnimator(new DefaultItemAnimator());
        recyclerView.addItemDecoration(new DividerItemDecoration(recyclerView.getContext(), mLayoutManager.getOrientation()));

        RecycleViewAdapter recycleViewAdapter = new RecycleViewAdapter(this, adapterArray);
        recycleViewAdapter.setOnClick((RecycleViewAdapter.OnItemClicked) this);
        recyclerView.setAdapter(recycleViewAdapter);

        LinkedHashMap<String, JSONObject> mapData = app.getMapData("languages");

        // The map keeps insertion order, so the sheet lists the languages in the map's order.
        JSONArray localeArray = new JSONArray(mapData.values());

        // This index is the row the sheet shows as selected.
        int selectedIndex = Utilities.getPositionIndex(localeArray, SharedData.language);

        itmObj = new ItemObj(getResources().getString(R.string.choose_language), "", 0, "locale", false, false, selectedIndex);
        // Built once here and shown again on every tap of the language row.
        bottomSheetCustomFragment = new BottomSheetCustomFragment(itmObj, localeArray, this);
        bottomSheetCustomFragment.setCallback(this);

    }

    @Override
    public void onItemClick(int p, ItemObj obj) {
        // Only type 17 rows react, so the heading and blank rows do nothing.
        if (obj.type == 17) {
            if (obj.key.equals("locale")) {
                bottomSheetCustomFragment.show(getSupportFragmentManager(), bottomSheetCustomFragment.getTag());
            } else if (obj.key.equals("help")) {
                Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("https://www.market.example/help"));
                startActivity(intent);
            } else if (obj.key.equals("writetous")) {
                Intent intent = new Intent(this, ContactUsView.class);
                startActivity(intent);
            } else if (obj.key.equals("foradvertisers")) {
                Intent intent = new Intent(this, ForAdvertisersActivity.class);
                startActivity(intent);
            } else if (obj.key.equals("agreement")) {
                Utilities.openURL(this, "https://www.market.example/agreement");
            } else if (obj.key.equals("privacy")) {
                Utilities.openURL(this, "https://www.market.example/privacy");
            } else if (obj.key.equals("rateapp")) {
                Utilities.openPlayGoogle(this);
            } else if (obj.key.equals("about")) {
                Intent intent = new Intent(this, AboutViewActivity.class);
                startActivity(intent);
            }
        }
    }

    @Override
    public void bottomSheetItemClicked(ItemObj obj, int p, JSONObject jItem) {
        // The sheet is dismissed first, whatever the key.
        bottomSheetCustomFragment.dismiss();

        if (obj.key.equals("locale")) {
            try {
                // The chosen item's "id" is saved as the "locale" preference and also set as
                // SharedData.language below.
                app.saveStringToPref("locale", jItem.getString("id"));
                // The cached search form entries are removed so they are not reused after the
                // language change.
                app.removeStringFromPref("searchFormItems9");
                app.removeStringFromPref("searchFormFilter9");

                SharedData.language = jItem.getString("id");

                // Restarts the app so the new language applies, then closes this screen.
                Utilities.restartApp(this);

                finish();
            } catch (JSONException e) {
            }
        }
    }

    @Override
    protected void onResume() {
        super.onResume();

        // Firebase
        mFirebaseAnalytics.setCurrentScreen(this, "Настройки приложения", null /* class override */);
    }
}
