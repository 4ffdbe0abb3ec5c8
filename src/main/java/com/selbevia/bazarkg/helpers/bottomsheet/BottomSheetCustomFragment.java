/*
 * Shows the adapter inside a bottom sheet dialog, with a title, a close button, a search box and,
 * for input type 2, a done button. Radio taps go straight to the CallbackClass with the tapped
 * row. Checkbox changes only edit selectedData, an array parsed from itemObj.selectedData and
 * shared with the adapter. done() writes that array back as a JSON string, then calls the callback
 * with an empty object. setCallback must be called before any radio tap or done, and lists longer
 * than 20 rows get a visible search box and a full-height sheet.
 */
package com.selbevia.bazarkg.helpers.bottomsheet;

import android.app.Activity;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.CheckBox;
import android.widget.Filter;
import android.widget.ImageButton;
import android.widget.RadioButton;
import android.widget.SearchView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.recyclerview.widget.DividerItemDecoration;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.selbevia.bazarkg.R;
import com.selbevia.bazarkg.common.Utilities;
import com.selbevia.bazarkg.models.ItemObj;
import com.google.android.material.bottomsheet.BottomSheetBehavior;
import com.google.android.material.bottomsheet.BottomSheetDialog;
import com.google.android.material.bottomsheet.BottomSheetDialogFragment;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class BottomSheetCustomFragment extends BottomSheetDialogFragment implements BottomSheetCustomAdapter.OnItemClicked {
    private final Activity context;
    private final BottomSheetCustomAdapter adapter;
    private ItemObj itemObj;
    private JSONArray selectedData;
    private TextView title_txt;
    private SearchView searchView;

    // The system recreates a showing sheet through this after a rotation. Its options and
    // callback belong to the screen that made it, so onCreate closes it.
    public BottomSheetCustomFragment() {
        this.context = null;
        this.adapter = null;
    }

    /**
     * selectedData is parsed into a new array, so edits do not reach itemObj until done(). A
     * malformed string leaves it null, and the adapter then shows no checkmarks.
     */
    public BottomSheetCustomFragment(ItemObj newItemObj, JSONArray data, Activity context) {
        this.itemObj = newItemObj;
        this.context = context;
        try {
            selectedData = newItemObj.selectedData != null ? new JSONArray(newItemObj.selectedData) : new JSONArray();

        } catch (JSONException e) {
        }
        // The adapter keeps this selectedData and this ItemObj reference.
        adapter = new BottomSheetCustomAdapter(context, data, newItemObj, selectedData);
        adapter.setOnClick(this);
    }

    /**
     * Swaps only the fragment's ItemObj, which is used for the title, the callbacks and done().
     * The adapter keeps the one it was built with and only redraws its rows.
     */
    public void setItemObj(ItemObj newItemObj) {
        this.itemObj = newItemObj;
        adapter.notifyDataSetChanged();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setStyle(STYLE_NORMAL, R.style.AppBottomSheetDialogTheme);
        if (adapter == null) {
            dismiss();
        }
    }

    @Override
    public View onCreateView(@NonNull LayoutInflater inflator, @Nullable ViewGroup container, @Nullable Bundle bundle) {
        View view = inflator.inflate(R.layout.fragment_bottom_sheet_custom, container, false);

        // Search
        searchView = view.findViewById(R.id.searchView);
        searchView.setIconifiedByDefault(false);

        RecyclerView recycleView = view.findViewById(R.id.recycleView);
        recycleView.setHasFixedSize(true);

        // A LinearLayoutManager built this way is vertical, so the divider falls between stacked
        // rows.
        LinearLayoutManager horizontalLayoutManager
                = new LinearLayoutManager(context);
        recycleView.addItemDecoration(new DividerItemDecoration(recycleView.getContext(), horizontalLayoutManager.getOrientation()));
        recycleView.setLayoutManager(horizontalLayoutManager);
        recycleView.setAdapter(adapter);

        title_txt = view.findViewById(R.id.title_txt);
        title_txt.setText(itemObj.hint);

        // Close button dismisses the sheet
        ImageButton closeBtn = view.findViewById(R.id.close_btn);
        closeBtn.setOnClickListener((view1) -> dismiss());

        if (itemObj.inputType == 2) {
            ImageButton doneBtn = view.findViewById(R.id.done_btn);
            doneBtn.setVisibility(View.VISIBLE);
            doneBtn.setOnClickListener(v -> {
                done();
            });
        }

        // Search functionality
        searchView.setOnClickListener(view1 -> searchView.setIconified(false));
        searchView.setOnQueryTextListener(new SearchView.OnQueryTextListener() {
            @Override
            public boolean onQueryTextSubmit(String query) {
                // Both a submit and every text change run the filter. Returning false leaves
                // SearchView's default handling in place.
                Filter filter = adapter.getFilter();
                filter.filter(query);
                return false;
            }

            @Override
            public boolean onQueryTextChange(String newText) {
                Filter filter = adapter.getFilter();
                filter.filter(newText);
                return false;
            }
        });

        return view;
    }

    /**
     * Needs onCreateView to have run first, because title_txt is assigned there. The adapter's own
     * ItemObj is not replaced.
     */
    public void setData(JSONArray newData, ItemObj newItemObj) {
        itemObj = newItemObj;
        title_txt.setText(itemObj.hint);
        adapter.setData(newData);
        adapter.notifyDataSetChanged();
    }

    public interface CallbackClass {
        void bottomSheetItemClicked(ItemObj itemObj, int currentClickedPosition, JSONObject jsonObject);
    }

    private CallbackClass callback;

    public void setCallback(CallbackClass callback) {
        this.callback = callback;
    }

    @Override
    public void onItemClick(int position, JSONObject data, RadioButton radioButton) {
        // Keeps the tapped button so that the adapter can uncheck it when the selected row binds
        // again.
        itemObj.obj = radioButton;
        callback.bottomSheetItemClicked(itemObj, position, data);
    }

    @Override
    public void onItemClick(int position, JSONObject jsonObject, CheckBox checkBox) {
        try {
            // Checking adds the entry unless Utilities reports it as already present, so repeated
            // checks add no duplicate. Unchecking removes the entry only if an index of 0 or more
            // is found.
            boolean status = jsonObject.getBoolean("status");
            if (status) {
                if (!Utilities.isContainJsonObj(jsonObject, selectedData)) {
                    selectedData.put(jsonObject);
                }
            } else {
                int index = Utilities.getIndexInJsonArray(jsonObject, selectedData);
                if (index >= 0) {
                    selectedData.remove(index);
                }
            }

        } catch (JSONException e) {
        }
    }

    /**
     * Writes the edited selection back to itemObj before the callback, which receives
     * itemObj.adapterPosition and an empty object instead of a row.
     */
    private void done() {
        itemObj.selectedData = selectedData.toString();
        callback.bottomSheetItemClicked(itemObj, itemObj.adapterPosition, new JSONObject());
    }

    @Override
    public void onStart() {
        super.onStart();
        // Show search and expand the sheet for long lists
        if (adapter.getItemCount() > 20) {
            searchView.setVisibility(View.VISIBLE);

            // Expand bottom sheet to full height
            BottomSheetDialog dialog = (BottomSheetDialog) getDialog();
            View bottomSheet = dialog.findViewById(com.google.android.material.R.id.design_bottom_sheet);
            if (bottomSheet != null) {
                BottomSheetBehavior.from(bottomSheet).setState(BottomSheetBehavior.STATE_EXPANDED);
                BottomSheetBehavior.from(bottomSheet).setSkipCollapsed(true);
                ViewGroup.LayoutParams layoutParams = bottomSheet.getLayoutParams();
                layoutParams.height = WindowManager.LayoutParams.MATCH_PARENT;
                bottomSheet.setLayoutParams(layoutParams);
            }
            // Let the dialog window extend outside the screen bounds
            getDialog().getWindow().setFlags(WindowManager.LayoutParams.FLAG_LAYOUT_NO_LIMITS,
                    WindowManager.LayoutParams.FLAG_LAYOUT_NO_LIMITS);
        }
    }
}
