/*
 * Shows a searchable list passed in through the launching Intent and hands the user's choice back
 * to the caller as an ItemObj in the "data" extra. onCreate builds the adapter from the "items"
 * string, and rebuilds it with the earlier selection when an "itemObj" extra is present. Every
 * query change or submit goes to the adapter's filter. Row clicks come back through onItemClick: a
 * single pick finishes the activity at once, while type 12 rows add or remove JSON objects in
 * selectedData. In multiple mode the Done menu item writes selectedData back into itemObj and then
 * finishes.
 */
package com.selbevia.bazarkg.helpers.listsearch;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.widget.SearchView;

import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.DefaultItemAnimator;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.selbevia.bazarkg.R;
import com.selbevia.bazarkg.base.RootActivity;
import com.selbevia.bazarkg.common.Utilities;
import com.selbevia.bazarkg.helpers.SimpleItemDecorator;
import com.selbevia.bazarkg.models.ItemObj;

import java.util.LinkedHashMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ListSearchTableView extends RootActivity implements ListSearchTableAdapter.OnItemClicked{

    private SearchView searchView;
    private ListSearchTableAdapter adapter;

    /**
     * Parsed from the "items" extra and shared with the adapter, so filtering and clicks work on
     * the same entries.
     */
    public LinkedHashMap<String, ItemObj> items;

    private boolean isMultiple = false;
    public ItemObj itemObj;
    /**
     * JSON objects picked so far. It is set only inside the "itemObj" branch of onCreate and stays
     * null when that extra is absent.
     */
    private JSONArray selectedData;

    @Override
    protected void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);

        setContentViewWithBackButton(R.layout.content_list_search_table_view);

        searchView = findViewById(R.id.searchView);

        Intent intent = getIntent();

        if(intent.hasExtra("title")){
            setTitle(intent.getStringExtra("title"));
        }

        if(intent.hasExtra("items")){
            // This first adapter has no preselection. The "itemObj" branch below replaces it and
            // reuses these items.
            items = Utilities.convertStringToLinkedHashMap(intent.getStringExtra("items"));
            adapter = new ListSearchTableAdapter(this, items);
        }

        if(intent.hasExtra("itemObj")){

            try {

                itemObj = (ItemObj) intent.getSerializableExtra("itemObj");

                // A hint is set only for a non-empty defaultTitle. Turning off
                // iconified-by-default keeps the field expanded, so the hint is visible at once.
                if (itemObj.defaultTitle != null && !itemObj.defaultTitle.isEmpty()){
                    searchView.setQueryHint(itemObj.defaultTitle);
                    searchView.setIconifiedByDefault(false);
                }

                // A null selectedData starts an empty selection. A malformed string throws, which
                // skips the adapter rebuild at the next step and leaves selectedData null.
                if(itemObj.selectedData != null){
                    selectedData = new JSONArray(itemObj.selectedData);
                }else{
                    selectedData = new JSONArray();
                }


                adapter = new ListSearchTableAdapter(this, items, selectedData);

            } catch (JSONException ignored) {
            }


        }

        if(intent.hasExtra("isMultiple")){
            // The flag can only be switched on. A missing or false extra keeps the single-choice
            // default.
            if(intent.getBooleanExtra("isMultiple", isMultiple)) isMultiple = true;
        }

        LinearLayoutManager layoutManager = new LinearLayoutManager(this);

        RecyclerView recycleView = findViewById(R.id.recycleView);

        recycleView.setLayoutManager(layoutManager);
        recycleView.setItemAnimator(new DefaultItemAnimator());

        // Clicks from the adapter come back to onItemClick through the OnItemClicked interface.
        adapter.setOnClick(this);

        recycleView.setAdapter(adapter);

        recycleView.addItemDecoration(new SimpleItemDecorator(ContextCompat.getDrawable(this, R.drawable.divider), 0));

        searchView.setOnClickListener(v -> searchView.setIconified(false));

        // Filtering runs on each keystroke as well as on submit. Returning false leaves the
        // SearchView's own default handling in place.
        searchView.setOnQueryTextListener(new SearchView.OnQueryTextListener() {
            @Override
            public boolean onQueryTextSubmit(String query) {
                adapter.getFilter().filter(query);
                return false;
            }

            @Override
            public boolean onQueryTextChange(String newText) {
                adapter.getFilter().filter(newText);
                return false;
            }
        });
    }

    @Override
    public void onItemClick(int selectedIndex, ItemObj itemObj) {


        // && binds tighter than ||. A type 5 row therefore always returns. A type 0 row returns
        // only in single mode and only when isEnabled is true. For example, type 0 with isMultiple
        // true falls through and does nothing.
        if(itemObj.type == 5 || itemObj.type == 0 && !isMultiple && itemObj.isEnabled){
            Intent intent = new Intent();

            // Records which row was picked, so the caller gets the index along with the item.
            itemObj.selectedIndex = selectedIndex;

            intent.putExtra("data", itemObj);
            setResult(Activity.RESULT_OK, intent);
            finish();

        }else if(itemObj.type == 12){

            try {

                // Type 12 rows carry a JSON object whose "status" decides the result. If it is
                // true, the object is added unless an equal one is already present, which keeps
                // out duplicates. If it is false, the matching entry is removed. Nothing is
                // returned until Done.
                JSONObject newObj = new JSONObject(itemObj.dataStr);

                if(newObj.getBoolean("status")){

                    if(!Utilities.isContainJsonObj(newObj, selectedData)) {
                        selectedData.put(newObj);
                    }

                }else{

                    int existedIndex = Utilities.getIndexInJsonArray(newObj, selectedData);

                    if(existedIndex >= 0) {
                        selectedData.remove(existedIndex);
                    }

                }

            } catch (JSONException ignored) {
            }

        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Done is inflated only in multiple mode, so the branch in onOptionsItemSelected is
        // reachable only there.
        if (isMultiple) getMenuInflater().inflate(R.menu.menu_done, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        if(isMultiple && item.getItemId() == R.id.menu_item_done){
            Intent intent = new Intent();
            // The selection is stored as a JSON string in the same form that onCreate parses when
            // the screen is opened again.
            itemObj.selectedData = selectedData.toString();
            intent.putExtra("data", itemObj);
            setResult(Activity.RESULT_OK, intent);
            finish();
        }

        return super.onOptionsItemSelected(item);
    }
}
