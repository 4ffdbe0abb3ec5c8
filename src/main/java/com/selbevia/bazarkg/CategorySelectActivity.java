/*
 * Lets the user drill down through a category tree taken from the shared application data and act
 * on the chosen leaf category. onCreate builds the top-level items. onItemClick either opens a
 * child level or, at a leaf, starts the ad-posting screen, starts the ad-results screen, or
 * returns the category to the caller, depending on intent extras. Each drill-down pushes the
 * previous list onto leverArray and a name onto breadcrumb and titles, and the toolbar navigation
 * pops them again. Two top-level categories can first show a dialog offering another app before
 * their children open.
 */
package com.selbevia.bazarkg;

import android.app.AlertDialog;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.ImageButton;

import androidx.core.view.LayoutInflaterCompat;
import androidx.recyclerview.widget.DefaultItemAnimator;
import androidx.recyclerview.widget.DividerItemDecoration;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.selbevia.bazarkg.common.SharedData;
import com.selbevia.bazarkg.common.Utilities;
import com.selbevia.bazarkg.models.ItemObj;
import com.google.firebase.analytics.FirebaseAnalytics;
import com.mikepenz.iconics.context.IconicsLayoutInflater;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class CategorySelectActivity extends BaseActivity implements RecycleViewAdapter.OnItemClicked {
    /**
     * Ancestor names, one per opened level, with commas replaced by "?"; its toString() form is
     * copied into the "All in" item built for search and listing modes.
     */
    private ArrayList<String> breadcrumb = new ArrayList();
    /**
     * Display names of the opened levels, kept parallel to breadcrumb; back navigation shows
     * titles[levelIndex-1] as the page title.
     */
    private ArrayList<String> titles = new ArrayList();
    private RecycleViewAdapter adapter;
    /**
     * The list the adapter currently shows; onItemClick clears and refills this same object after
     * saving a copy of it.
     */
    private List<ItemObj> adapterArray = new ArrayList<>();
    /**
     * Stack of the lists shown at each shallower level; its size equals levelIndex, since the only
     * push in onItemClick increments levelIndex and the only pop in the back handler decrements
     * it.
     */
    private List<List<ItemObj>> leverArray = new ArrayList<>();
    private int levelIndex = 0;
    private SharedData app;
    private RecyclerView recyclerView;
    /**
     * The two top-level items are remembered so the dialogs' post-here buttons can re-enter
     * onItemClick with them; passedItemObj is the caller's item, filled in and returned when a
     * leaf is picked.
     */
    private ItemObj passedItemObj = null, houseItemObj = null, mashinaItemObj = null;
    /**
     * The two dialog flags suppress the redirect dialogs once set; search and listing modes set
     * both up front so those categories open directly.
     */
    private boolean isHouseDialogShown = false, isMashinaDialogShown = false, isSearch = false, isAdsListing = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // The Iconics factory is installed before super.onCreate because a LayoutInflater accepts
        // only one factory and AppCompat sets its own during onCreate; passing getDelegate() keeps
        // AppCompat's view inflation in the chain.
        LayoutInflaterCompat.setFactory(getLayoutInflater(), new IconicsLayoutInflater(getDelegate()));
        super.onCreate(savedInstanceState);

        app = (SharedData) getApplication();
        setPageTitle(getResources().getString(R.string.choose_category));

        // The map's insertion order becomes the list order; each value is one category JSON with a
        // name, an id and optional children.
        LinkedHashMap<String, JSONObject> map = app.getMapData("category");
        JSONArray categoryJsonArray = new JSONArray(map.values());
        try {
            Intent intent = getIntent();
            if (intent.hasExtra("isSearch")) {
                isSearch = intent.getBooleanExtra("isSearch", false);
            }
            if (intent.hasExtra("isAdsListing") && intent.getBooleanExtra("isAdsListing", false)) {
                isAdsListing = true;
                isHouseDialogShown = true;
                isMashinaDialogShown = true;
            }
            if (intent.hasExtra("itemObj")) {
                passedItemObj = (ItemObj) getIntent().getSerializableExtra("itemObj");
                // In search mode an extra first entry with id "0" and no children is prepended, so
                // tapping it skips drilling down and goes to the leaf branch of onItemClick.
                if (isSearch) {
                    isHouseDialogShown = true;
                    isMashinaDialogShown = true;
                    JSONObject categoryObj = new JSONObject();
                    categoryObj.put("id", "0");
                    categoryObj.put("name", getResources().getString(R.string.all_ads));
                    ItemObj item = new ItemObj("", categoryObj.getString("name"), 21, "help_0", false, false, -1);
                    item.dataStr = categoryObj.toString();
                    adapterArray.add(item);
                }
            }

            // The layout must be set before findViewById below and before the toolbar listener is
            // attached.
            setContentViewWithCloseButton(R.layout.activity_category_select);

            for (int i = 0; i < categoryJsonArray.length(); i++) {
                JSONObject categoryObj = categoryJsonArray.getJSONObject(i);
                ItemObj item = new ItemObj("", categoryObj.getString("name"), 21, "help_" + i, false, false, -1);
                item.dataStr = categoryObj.toString();
                // The arrow appears only for a non-empty children array, but onItemClick drills
                // into any item that has a children key, even an empty one.
                if (categoryObj.has("children") && categoryObj.getJSONArray("children").length() > 0) {
                    item.isShowArrowIcon = true;
                }
                adapterArray.add(item);
                if (categoryObj.getInt("id") == 1065) { // mashina
                    mashinaItemObj = item;
                } else if (categoryObj.getInt("id") == 1094) { // house
                    houseItemObj = item;
                }
            }

            LinearLayoutManager layoutManager = new LinearLayoutManager(this);
            recyclerView = findViewById(R.id.recycleView);
            recyclerView.setLayoutManager(layoutManager);
            recyclerView.setItemAnimator(new DefaultItemAnimator());

            DividerItemDecoration dividerItemDecoration = new DividerItemDecoration(recyclerView.getContext(), layoutManager.getOrientation());
            recyclerView.addItemDecoration(dividerItemDecoration);

            adapter = new RecycleViewAdapter(this, adapterArray);
            adapter.setOnClick(this);
            recyclerView.setAdapter(adapter);

            // Listing mode opens passedItemObj at once, as if it had been tapped; this pushes the
            // top-level list, so back returns to it.
            if(isAdsListing) {
                onItemClick(0, passedItemObj);
            }

            toolbar.setNavigationOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Pops one level: the saved list at the new levelIndex becomes the shown list
                    // and is removed from the stack together with its breadcrumb and title.
                    // Example: at depth 2, levelIndex becomes 1, leverArray[1] is restored and the
                    // title becomes titles[0]. At depth 0 the activity closes instead.
                    if (levelIndex > 0) {
                        adapterArray.clear();
                        levelIndex = levelIndex - 1;
                        adapterArray = leverArray.get(levelIndex);
                        // Delete leverArray last index element
                        leverArray.remove(levelIndex);
                        breadcrumb.remove(levelIndex);
                        titles.remove(levelIndex);
                        adapter.setData(adapterArray);
                        adapter.notifyDataSetChanged();
                        // Back at the root the toolbar icon reverts to close, mirroring
                        // setBackButton when the first level is pushed.
                        if (levelIndex==0) {
                            setCloseButton();
                            setPageTitle(getResources().getString(R.string.choose_category));
                        }
                        else
                            setPageTitle(titles.get(levelIndex-1));
                    } else {
                        finish();
                    }
                }
            });
        } catch (JSONException e) {
            // A JSON error stops setup at this point and is only logged, so the list or the
            // toolbar listener may be left unset.
            Log.d("MyActivity", "JSONException e = " + e.toString());
        }
    }

    @Override
    public void onItemClick(int p, ItemObj item) {
        try {
            // Only type 21 (top-level items built in onCreate) and type 17 (child and "All in"
            // items) react; other types are ignored.
            if (item.type == 21 || item.type == 17) {
                JSONObject categoryObj = new JSONObject(item.dataStr);
                // The first tap on either special category opens its dialog instead of drilling
                // down; the dialog's post-here button sets the flag and calls back into this
                // method.
                if (!isMashinaDialogShown && categoryObj.getInt("id") == 1065) {
                    showMashinaAlertDialog();
                } else if (!isHouseDialogShown && categoryObj.getInt("id") == 1094) {
                    showHouseAlertDialog();
                } else if (categoryObj.has("children")) {
                    // The visible list is copied before clearing because adapterArray is reused in
                    // place; the copy is what back navigation restores.
                    ArrayList<ItemObj> itemsCopy = new ArrayList(adapterArray);
                    adapterArray.clear();
                    // The "All in" entry reuses the parent's id, fields and rootParentId and
                    // records the path so far. breadcrumb is read before this category's name is
                    // added below, so it holds only ancestors. Example: tapping "Cars" under
                    // "Auto" stores "[Auto]".
                    if (isSearch || isAdsListing) { // add All {category} ads item to the list
                        JSONObject allObj = new JSONObject();
                        allObj.put("id", categoryObj.getInt("id"));
                        allObj.put("name", getResources().getString(R.string.all_in_categories) + " \"" + categoryObj.getString("name") + "\"");
                        allObj.put("fields", categoryObj.get("fields"));
                        allObj.put("rootParentId", categoryObj.getInt("rootParentId"));
                        allObj.put("parentId", categoryObj.getInt("id"));
                        allObj.put("breadcrumb", breadcrumb.toString());
                        ItemObj newItem = new ItemObj("", allObj.getString("name"), 17, "help_" + allObj.getInt("id"), false, false, -1);
                        newItem.dataStr = allObj.toString();
                        adapterArray.add(newItem);
                    }
                    setPageTitle(categoryObj.getString("name"));
                    JSONArray categoryJsonArray = categoryObj.getJSONArray("children");
                    for (int j = 0; j < categoryJsonArray.length(); j++) {
                        JSONObject subCategoryObj = categoryJsonArray.getJSONObject(j);
                        ItemObj newItem = new ItemObj("", subCategoryObj.getString("name"), 17, "help_" + j, false, false, -1);
                        newItem.dataStr = subCategoryObj.toString();
                        if (subCategoryObj.has("children") && subCategoryObj.getJSONArray("children").length() > 0) {
                            newItem.isShowArrowIcon = true;
                        }
                        adapterArray.add(newItem);
                    }

                    // The toolbar switches to a back icon only when leaving the root level.
                    if (leverArray.size() < 1) setBackButton();

                    // Commas become "?" so that a name containing a comma stays one entry in the
                    // comma-separated form that breadcrumb.toString() produces.
                    breadcrumb.add(categoryObj.getString("name").replace(",","?"));
                    titles.add(categoryObj.getString("name"));
                    leverArray.add(itemsCopy);
                    adapter.setData(adapterArray);
                    adapter.notifyDataSetChanged();
                    levelIndex = levelIndex + 1;
                } else {
                    // Leaf chosen: listing mode opens results for it; a caller that passed an item
                    // gets that item back with the category JSON in dataStr; otherwise the posting
                    // screen starts. In each case this screen then closes.
                    if(isAdsListing) {
                        Intent intent = new Intent(this, AdsResultListActivity.class);
                        intent.putExtra("catObj", categoryObj.toString());
                        startActivity(intent);
                    } else if (passedItemObj != null) {
                        passedItemObj.dataStr = categoryObj.toString();
                        Intent intent = new Intent();
                        intent.putExtra("data", passedItemObj);
                        setResult(RESULT_OK, intent);
                    } else {
                        Intent intent = new Intent(this, PostAdActivity.class);
                        intent.putExtra("data", categoryObj.toString());
                        startActivity(intent);
                    }
                    finish();
                }
            }
        } catch (JSONException e) {
        }
    }

    private void setPageTitle(String title) {
        setTitle(title);
    }

    /**
     * Redirect dialog for the category with id 1094. The image button and the post button each log
     * the same analytics event and hand the other app's package name to Utilities.openApp.
     * Post-here dismisses the dialog, sets the flag for the rest of this activity and replays the
     * tap.
     */
    private void showHouseAlertDialog(){
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        View view = getLayoutInflater().inflate(R.layout.dialog_post_ad_housekg, null);
        builder.setView(view);
        AlertDialog alert = builder.create();
        alert.setCanceledOnTouchOutside(true);
        alert.show();
        ImageButton goHouse_btn =  view.findViewById(R.id.goHouse_btn);
        goHouse_btn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Bundle bnd = new Bundle();
                bnd.putString(FirebaseAnalytics.Param.CONTENT_TYPE, "post_realty_ad");
                bnd.putString("item_id", "housekg");
                mFirebaseAnalytics.logEvent("post_realty_ad", bnd);
                Utilities.openApp(CategorySelectActivity.this, "com.selbevia.housekg");
            }
        });
        Button postHouse_btn =  view.findViewById(R.id.postHouse_btn);
        postHouse_btn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Bundle bnd = new Bundle();
                bnd.putString(FirebaseAnalytics.Param.CONTENT_TYPE, "post_realty_ad");
                bnd.putString("item_id", "housekg");
                mFirebaseAnalytics.logEvent("post_realty_ad", bnd);
                Utilities.openApp(CategorySelectActivity.this, "com.selbevia.housekg");
            }
        });
        Button postHere_btn =  view.findViewById(R.id.postHere_btn);
        postHere_btn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                alert.dismiss();
                isHouseDialogShown = true;
                Bundle bnd = new Bundle();
                bnd.putString(FirebaseAnalytics.Param.CONTENT_TYPE, "post_realty_ad");
                bnd.putString("item_id", "bazarkg");
                mFirebaseAnalytics.logEvent("post_realty_ad", bnd);
                // houseItemObj is the top-level item saved in onCreate; with the flag now set,
                // onItemClick drills into its children.
                onItemClick(0, houseItemObj);
            }
        });
    }

    /**
     * Same flow as showHouseAlertDialog for the category with id 1065, with its own layout,
     * analytics event and target package.
     */
    private void showMashinaAlertDialog(){
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        View view = getLayoutInflater().inflate(R.layout.dialog_post_ad_mashinakg, null);
        builder.setView(view);
        AlertDialog alert = builder.create();
        alert.setCanceledOnTouchOutside(true);
        alert.show();
        ImageButton goMashina_btn =  view.findViewById(R.id.goMashina_btn);
        goMashina_btn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Bundle bnd = new Bundle();
                bnd.putString(FirebaseAnalytics.Param.CONTENT_TYPE, "post_auto_ad");
                bnd.putString("item_id", "mashinakg");
                mFirebaseAnalytics.logEvent("post_auto_ad", bnd);
                Utilities.openApp(CategorySelectActivity.this, "com.selbevia.mashinakg");
            }
        });
        Button postMashina_btn =  view.findViewById(R.id.postMashina_btn);
        postMashina_btn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Bundle bnd = new Bundle();
                bnd.putString(FirebaseAnalytics.Param.CONTENT_TYPE, "post_auto_ad");
                bnd.putString("item_id", "mashinakg");
                mFirebaseAnalytics.logEvent("post_auto_ad", bnd);
                Utilities.openApp(CategorySelectActivity.this, "com.selbevia.mashinakg");
            }
        });
        Button postHere_btn =  view.findViewById(R.id.postHere_btn);
        postHere_btn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                alert.dismiss();
                isMashinaDialogShown = true;
                Bundle bnd = new Bundle();
                bnd.putString(FirebaseAnalytics.Param.CONTENT_TYPE, "post_auto_ad");
                bnd.putString("item_id", "bazarkg");
                mFirebaseAnalytics.logEvent("post_auto_ad", bnd);
                onItemClick(0, mashinaItemObj);
            }
        });
    }

}
