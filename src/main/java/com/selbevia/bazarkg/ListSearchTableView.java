/*
 * Picker screen that lists the options passed in the "items" string extra, converted to a
 * LinkedHashMap, and filters them as the search text changes or is submitted. In single-select
 * use, tapping an eligible item returns it with its position as RESULT_OK and finishes. With the
 * isMultiple extra set, taps on type-12 entries toggle them in selectedData, and the Done menu
 * item writes the selection back onto itemObj and returns it. When an itemObj extra is present,
 * the adapter is rebuilt with the selections previously stored in itemObj.selectedData.
 */
package com.selbevia.bazarkg;

import android.app.Activity;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.widget.SearchView;

import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.DefaultItemAnimator;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.selbevia.bazarkg.common.SimpleItemDecorator;
import com.selbevia.bazarkg.common.Utilities;
import com.selbevia.bazarkg.models.ItemObj;

import java.util.LinkedHashMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ListSearchTableView extends BaseActivity implements ListSearchTableAdapter.OnItemClicked {

	private RecyclerView recyclerView;
	private ListSearchTableAdapter adapter;
	private SearchView searchView;

	public LinkedHashMap<String, ItemObj> items;
	public ItemObj itemObj;
	private boolean isMultiple = false;
	private JSONArray selectedData;
	private JSONArray jsonArray;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentViewWithBackButton(R.layout.content_list_search_table_view);

		Intent i = getIntent();
		if (i.hasExtra("title")) setTitle(i.getStringExtra("title"));

		if (i.hasExtra("items")) {
			items = Utilities.convertStringToLinkedHashMap(i.getStringExtra("items"));
			adapter = new ListSearchTableAdapter(this, items);
		}

		if (i.hasExtra("itemObj")) {
			try {
				itemObj = (ItemObj) i.getSerializableExtra("itemObj");
				// Starts from the previously saved selection string, or an empty array when none
				// is stored.
				JSONArray selected = itemObj.selectedData != null ? new JSONArray(itemObj.selectedData) : new JSONArray();
				selectedData = selected;
				// Replaces the adapter built from items alone so the earlier selections are shown.
				adapter = new ListSearchTableAdapter(this, items, selected);

			} catch (JSONException exc) {
				//silence
			}
		}

		if (i.hasExtra("isMultiple")) {
			// Remains false unless the extra is present and true.
			if (i.getBooleanExtra("isMultiple", isMultiple)) isMultiple = true;
		}

		LinearLayoutManager mLayoutManager = new LinearLayoutManager(this);

		recyclerView = findViewById(R.id.recycleView);
		recyclerView.setLayoutManager(mLayoutManager);
		recyclerView.setItemAnimator(new DefaultItemAnimator());

		adapter.setOnClick(this);
		recyclerView.setAdapter(adapter);
		getResources().getDimensionPixelSize(R.dimen.margin_m);

		Drawable keyLineDivider = ContextCompat.getDrawable(this, R.drawable.divider);
		SimpleItemDecorator divider = new SimpleItemDecorator(keyLineDivider, 0);
		recyclerView.addItemDecoration(divider);

		searchView = findViewById(R.id.searchView);
		searchView.setOnQueryTextListener(new SearchView.OnQueryTextListener() {
			@Override
			public boolean onQueryTextSubmit(String query) {
				// Submitting and typing both run the adapter's filter; returning false leaves the
				// search view's default handling in place.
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
	public void onItemClick(int pos, ItemObj itemObj) {
		// Returns at once for type 5, or for an enabled type 0 in single mode. Otherwise only type
		// 12 changes the selection and every other type is ignored. For example, type 0 with
		// isMultiple false and isEnabled true returns that item; type 12 in multiple mode updates
		// selectedData.
		if (itemObj.type != 5 && (itemObj.type != 0 || isMultiple || !itemObj.isEnabled)) {
			if (itemObj.type == 12) {

				try {
					JSONObject item = new JSONObject(itemObj.dataStr);
					if (item.getBoolean("status")) {
						// A status of true adds the entry unless it is already present, so no
						// duplicates build up; false removes it by its index if found.
						if (!Utilities.isContainJsonObj(item, selectedData)) selectedData.put(item);
					} else { // remove if jsonObject contains in selectedData
						int selIndex = Utilities.getIndexInJsonArray(item, selectedData);
						if (selIndex >= 0) selectedData.remove(selIndex);
					}
				} catch (JSONException e) {
				}
			}
		} else {
			Intent intent = new Intent();
			// The tapped position travels back on the serializable ItemObj as selectedIndex.
			itemObj.selectedIndex = pos;
			intent.putExtra("data", itemObj);
			setResult(Activity.RESULT_OK, intent);
			finish();
		}
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// The Done item is shown only in multiple mode; single mode returns straight from a tap.
		if (isMultiple) getMenuInflater().inflate(R.menu.menu_done, menu);
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		if (isMultiple && item.getItemId() == R.id.menu_item_done) {
			Intent intent = new Intent();
			// The selection goes back as a JSON string on the same ItemObj that was passed in.
			itemObj.selectedData = selectedData.toString();
			intent.putExtra("data", itemObj);
			setResult(Activity.RESULT_OK, intent);
			finish();
		}
		return super.onOptionsItemSelected(item);
	}
}
