/*
 * Builds a fixed settings menu in a RecyclerView and sends taps on its rows to the language
 * picker, the help page, the contact, advertiser and about screens, or the rating action. onCreate
 * fills adapterArray with ItemObj rows and attaches the adapter with this activity as its click
 * listener. It also prepares a bottom sheet of languages taken from the shared application data.
 * Picking a language in that sheet calls back into bottomSheetItemClicked, which stores the new
 * locale, drops saved search state and restarts the app.
 */
package com.selbevia.bazarkg;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;

import androidx.core.view.LayoutInflaterCompat;
import androidx.recyclerview.widget.DefaultItemAnimator;
import androidx.recyclerview.widget.DividerItemDecoration;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.selbevia.bazarkg.common.BottomSheetCustomFragment;
import com.selbevia.bazarkg.common.SharedData;
import com.selbevia.bazarkg.common.Utilities;
import com.selbevia.bazarkg.models.ItemObj;
import com.mikepenz.iconics.context.IconicsLayoutInflater;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class SettingsActivity extends BaseActivity implements RecycleViewAdapter.OnItemClicked, BottomSheetCustomFragment.CallbackClass {

    private RecyclerView recyclerView;
    private RecycleViewAdapter adapter;
    /**
     * Rows in display order; the adapter receives this same list, so an index here is the adapter
     * position passed to onItemClick.
     */
    List<ItemObj> adapterArray = new ArrayList<ItemObj>();
    private BottomSheetCustomFragment bottomSheetCustomFragment;
    private SharedData app;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Must run before super.onCreate: a LayoutInflater accepts its factory only once, and the
        // Iconics factory wraps the AppCompat delegate so both icon attributes and AppCompat view
        // substitution apply to inflated layouts.
        LayoutInflaterCompat.setFactory(getLayoutInflater(), new IconicsLayoutInflater(getDelegate()));
        super.onCreate(savedInstanceState);
        setContentViewWithBackButton(R.layout.content_settings);
        setTitle(getResources().getString(R.string.help));

        // Application object shared across screens; it supplies the language map and the
        // preference storage used below.
        app = ((SharedData) getApplication());

        // Rows of type 0, like this title and the empty row further down, are ignored by
        // onItemClick; only type 17 rows react, matched by their key.
        ItemObj item1 = new ItemObj("", getResources().getString(R.string.app_settings),
                0, "", false, false, 0);
        adapterArray.add(item1);

        ItemObj item2 = new ItemObj("", getResources().getString(R.string.language),
                17, "locale", false, false, 0);
        adapterArray.add(item2);
        ItemObj item3 = new ItemObj("", "", 0, "", false, false, 0);
        adapterArray.add(item3);

        ItemObj item4 = new ItemObj("", getResources().getString(R.string.help),
                17, "help", false, false, 0);
        adapterArray.add(item4);

        ItemObj item5 = new ItemObj("", getResources().getString(R.string.write_to_us),
                17, "writetous", false, false, 0);
        adapterArray.add(item5);

        ItemObj item6 = new ItemObj("", getResources().getString(R.string.for_advertisers),
                17, "foradvertisers", false, false, 0);
        adapterArray.add(item6);

        ItemObj item7 = new ItemObj("", getResources().getString(R.string.rate_app),
                17, "rateapp", false, false, 0);
        adapterArray.add(item7);

        ItemObj item8 = new ItemObj("", getResources().getString(R.string.about_app),
                17, "about", false, false, 0);
        adapterArray.add(item8);

        LinearLayoutManager layoutManager = new LinearLayoutManager(this);
        recyclerView = (RecyclerView) findViewById(R.id.recycleView);
        recyclerView.setLayoutManager(layoutManager);
        recyclerView.setItemAnimator(new DefaultItemAnimator());
        DividerItemDecoration dividerItemDecoration = new DividerItemDecoration(
                recyclerView.getContext(),
                layoutManager.getOrientation()
        );
        recyclerView.addItemDecoration(dividerItemDecoration);
        adapter = new RecycleViewAdapter(this, adapterArray);
        adapter.setOnClick(this);
        recyclerView.setAdapter(adapter);

        // Language entries keep their insertion order as the sheet's list; initialPosition is the
        // index Utilities.getPositionIndex finds for the current SharedData.language and becomes
        // the sheet's starting selection.
        LinkedHashMap<String, JSONObject> languages = app.getMapData("languages");
        JSONArray jsonArray = new JSONArray(languages.values());
        int initialPosition = Utilities.getPositionIndex(jsonArray, SharedData.language);
        ItemObj bottomSheetItem = new ItemObj(getResources().getString(R.string.choose_language), "",
                0, "locale", false, false, initialPosition);
        // Built once here and shown again on every tap of the language row.
        bottomSheetCustomFragment = new BottomSheetCustomFragment(bottomSheetItem, jsonArray, this);
        bottomSheetCustomFragment.setCallback(this);
    }

    @Override
    public void onItemClick(int position, ItemObj item) {
        // Keys tested here must match those given to the type 17 rows in onCreate; an unknown key
        // does nothing.
        if (item.type == 17) {
            if (item.key.equals("locale")) {
                bottomSheetCustomFragment.show(getSupportFragmentManager(), bottomSheetCustomFragment.getTag());
            }
            else if (item.key.equals("help")) {
                // Opens the help page in whatever app handles ACTION_VIEW for a web address.
                Intent browserIntent =
                        new Intent(Intent.ACTION_VIEW,
                                Uri.parse("https://www.shop.example/help"));
                startActivity(browserIntent);
            }
            else if (item.key.equals("writetous")) {
                Intent intent = new Intent(this, ContactUsView.class);
                startActivity(intent);
            }
            else if (item.key.equals("foradvertisers")) {
                Intent intent = new Intent(this, ForAdvertisers.class);
                startActivity(intent);
            }
            else if (item.key.equals("rateapp")) {
                Utilities.openPlayGoogle(this);
            }
            else if (item.key.equals("about")) {
                Intent intent = new Intent(this, AboutView.class);
                startActivity(intent);
            }
        }
    }

    @Override
    public void bottomSheetItemClicked(ItemObj item, final int position, JSONObject obj) {
        // The sheet closes for any choice, but only the locale sheet changes settings.
        bottomSheetCustomFragment.dismiss();
        if (item.key.equals("locale")) {
            try {
                // If the chosen entry has no id, getString throws before anything is saved and the
                // catch leaves settings unchanged; otherwise saved search items and filter are
                // removed too, and the static language is updated before the restart.
                app.saveStringToPref("locale", obj.getString("id"));
                app.removeStringFromPref("searchItems");
                app.removeStringFromPref("searchFilter");
                SharedData.language = obj.getString("id");

                // Restarting rebuilds the app under the new language, and finish closes this
                // screen so it is not returned to.
                Utilities.restartApp(this);
                finish();
            } catch (JSONException e) {
            }
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Reports this screen to Firebase Analytics on each resume.
        mFirebaseAnalytics.setCurrentScreen(this, "Настройки приложения", null /* class override */);
    }
}
