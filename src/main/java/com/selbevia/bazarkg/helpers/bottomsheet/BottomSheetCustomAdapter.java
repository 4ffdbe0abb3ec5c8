/*
 * Shows a list of JSON rows in a RecyclerView as checkbox rows (input type 2) or radio rows (any
 * other type), and reports the user's choices to an OnItemClicked listener. The full list and the
 * shown list start as the same array, and the Filter replaces only the shown list, matching the
 * "name" field without regard to case. Binding marks checkboxes by matching "id" against the
 * shared selectedData array, and marks a radio button from itemObj.selectedIndex. isBinding is set
 * while a row binds so that setChecked calls made there do not reach the listener. setOnClick must
 * be called before any row is tapped, because the holders call the listener without checking it.
 */
package com.selbevia.bazarkg.helpers.bottomsheet;

import android.app.Activity;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.Filter;
import android.widget.RadioButton;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.selbevia.bazarkg.R;
import com.selbevia.bazarkg.models.ItemObj;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class BottomSheetCustomAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
    private final ItemObj itemObj;
    private JSONArray dataset;
    /**
     * Rows currently shown. This is the same object as dataset until a non-empty query replaces it
     * with a new array.
     */
    private JSONArray filteredDataset;
    /**
     * Last query text. While it is non-empty, bind never checks a radio row, because row positions
     * in a filtered list differ from those in the full list.
     */
    private String searchText = "";
    /**
     * Selected entries, shared by reference with the fragment, which adds and removes entries.
     * Bind reads this array to restore checkbox state on recycled views.
     */
    private final JSONArray selectedData;
    /**
     * True only while onBindViewHolder runs, so the checkbox listener can ignore changes made by
     * bind itself.
     */
    private boolean isBinding = false;

    public BottomSheetCustomAdapter(Activity context, JSONArray data, ItemObj newItemObj, JSONArray selectedData) {
        this.dataset = data;
        this.itemObj = newItemObj;
        this.selectedData = selectedData;
        this.filteredDataset = data;
    }

    /**
     * Resets both lists to the new array, so any filter result is dropped, but searchText is kept.
     * The caller must notify the adapter afterwards.
     */
    public void setData(JSONArray newData) {
        this.dataset = newData;
        this.filteredDataset = newData;
    }

    @Override
    public int getItemCount() {
        return filteredDataset.length();
    }

    @Override
    public int getItemViewType(int position) {
        // Returns the input type, which onCreateViewHolder maps to a row kind. A null itemObj
        // gives 0, which means a radio row.
        return itemObj != null ? itemObj.inputType : 0;
    }

    public Filter getFilter() {
        return new Filter() {
            @Override
            protected FilterResults performFiltering(CharSequence charSequence) {
                // Runs on a worker thread. An empty query returns the dataset object itself.
                // Otherwise a new array is built; for example, query "ap" keeps rows named "Apple"
                // and "grape". Rows without a readable "name" are skipped by the empty catch.
                String searchString = charSequence.toString();
                searchText = charSequence.toString();
                JSONArray result;
                if (searchString.isEmpty()) {
                    result = dataset;
                } else {
                    JSONArray newFilteredArray = new JSONArray();
                    for (int index = 0; index < dataset.length(); index++) {
                        try {
                            JSONObject jsonObj = dataset.getJSONObject(index);
                            String name = jsonObj.getString("name");
                            if (name.toLowerCase().contains(searchString.toLowerCase())) {
                                newFilteredArray.put(jsonObj);
                            }
                        } catch (JSONException e) {
                        }
                    }
                    result = newFilteredArray;
                }

                FilterResults filterResults = new FilterResults();
                filterResults.values = result;
                return filterResults;
            }

            @Override
            protected void publishResults(CharSequence charSequence, FilterResults filterResults) {
                // Filter runs performFiltering off the main thread, and this runs on the main
                // thread, so the list is set only here, before the refresh.
                filteredDataset = (JSONArray) filterResults.values;
                notifyDataSetChanged();
            }
        };
    }

    // Create view holder for recyclerView
    @NonNull
    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        // Type 2 gets the checkbox layout and holder. Every other value falls through to the radio
        // layout, matching the cast chosen in onBindViewHolder.
        if (viewType == 2) {
            View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.row_type_checkbox, parent, false);
            return new CheckboxAdHolder(view);
        } else {
            View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.row_type_radio, parent, false);
            return new RadioAdHolder(view);
        }
    }

    // Get the value from the dataset and show it in the view
    @Override
    public void onBindViewHolder(@NonNull RecyclerView.ViewHolder holder, int position) {
        isBinding = true;
        try {
            if (itemObj != null) {
                // Position indexes the filtered list, so it always refers to the row that is on
                // screen.
                JSONObject jsonObj = (JSONObject) filteredDataset.get(position);
                if (itemObj.inputType == 2) {
                    CheckBox checkBox = ((CheckboxAdHolder) holder).checkBox;
                    // Get data from dataset in view
                    String value = jsonObj.has("value") ? jsonObj.getString("value") : jsonObj.getString("name");
                    ((CheckboxAdHolder) holder).title_txt.setText(value);
                    // Reset data as default
                    checkBox.setChecked(false);
                    // A missing or non-numeric id throws here. The row then keeps its label but is
                    // left unchecked, and the error is logged.
                    int id = jsonObj.getInt("id");

                    // Fill checkBox in UI
                    if (selectedData != null) {
                        // Scans every selected entry and checks the box on any id match. The click
                        // handler stores "id" as a string, and getInt reads it back as a number.
                        for (int i = 0; i < selectedData.length(); i++) {
                            JSONObject selected = selectedData.getJSONObject(i);
                            int innerId = selected.getInt("id");
                            if (id == innerId) {
                                checkBox.setChecked(true);
                            }
                        }
                    }
                } else {
                    String value = jsonObj.has("value") ? jsonObj.getString("value") : jsonObj.getString("name");
                    ((RadioAdHolder) holder).title_txt.setText(value);
                    // Reset data as default
                    ((RadioAdHolder) holder).radioButton.setChecked(false);
                    // Only the row at selectedIndex can be checked. The button stored in
                    // itemObj.obj (the last one tapped) is unchecked first, so one button stays
                    // checked across recycled views.
                    if (itemObj.selectedIndex == position) {
                        // Change old radioButton which is checked with new one
                        if (itemObj.obj != null) {
                            RadioButton oldRadioButton = (RadioButton) itemObj.obj;
                            oldRadioButton.setChecked(false);
                        }
                        if (searchText.isEmpty()) {
                            ((RadioAdHolder) holder).radioButton.setChecked(true);
                        }
                    }
                }
            }

        } catch (JSONException e) {
            // A JSON error is logged, and the row stays partly bound from whatever steps ran
            // before the failure.
            Log.d("MyActivity", "JSONException = " + e);
        }
        isBinding = false;
    }

    // Handle on item click
    private OnItemClicked onClick;

    /**
     * The two overloads are told apart by the button type passed, one for each row kind.
     */
    public interface OnItemClicked {
        void onItemClick(int position, JSONObject data, RadioButton radioButton);
        void onItemClick(int position, JSONObject jsonObject, CheckBox checkBox);
    }

    public void setOnClick(OnItemClicked onClick) {
        this.onClick = onClick;
    }

    // Inner class for view holder
    // Checkbox view holder
    public class CheckboxAdHolder extends RecyclerView.ViewHolder {
        private final TextView title_txt; // Title checkbox in xml view
        private final CheckBox checkBox; // Checkbox from xml view

        /**
         * Tapping anywhere on the row toggles the box, which fires the change listener, so a row
         * tap and a box tap take the same path.
         */
        public CheckboxAdHolder(@NonNull View view) {
            super(view);
            title_txt = view.findViewById(R.id.title_txt);
            checkBox = view.findViewById(R.id.checkBox);

            // Handle click on row item
            view.setOnClickListener((View currentView) -> checkBox.toggle());

            // Handle checkbox
            checkBox.setOnCheckedChangeListener((CompoundButton checkBoxButton, boolean isChecked) -> {
                // Runs on every state change except ones made while binding. It reports the
                // new state with the row's id and name.
                if (isBinding) {
                    return;
                }
                try {
                    // Position in the filtered list at the time of the event.
                    int currentPosition = getAdapterPosition();
                    JSONObject jsonObj = (JSONObject) filteredDataset.get(currentPosition);
                    JSONObject clickedData = new JSONObject();
                    // Payload example: {"status":true,"id":"7","name":"Red"}. The name prefers
                    // "name" and falls back to "value", the reverse of the label shown by bind.
                    clickedData.put("status", checkBoxButton.isChecked());
                    String id = jsonObj.getString("id");
                    clickedData.put("id", id);

                    String name = jsonObj.has("name") ? jsonObj.getString("name") : jsonObj.getString("value");
                    clickedData.put("name", name);

                    onClick.onItemClick(currentPosition, clickedData, checkBox);
                } catch (JSONException e) {
                }
            });
        }
    }

    // Radio button view holder
    public class RadioAdHolder extends RecyclerView.ViewHolder {
        private final TextView title_txt; // Title radio button in xml view
        private final RadioButton radioButton; // Radio button from xml view

        /**
         * Tapping the row checks its button directly and passes the row and the button to the
         * listener. The fragment stores the button so that a later bind can uncheck it.
         */
        public RadioAdHolder(@NonNull View view) {
            super(view);
            title_txt = view.findViewById(R.id.title_txt);
            radioButton = view.findViewById(R.id.radioButton);

            // Handle click on row item
            view.setOnClickListener((View currentView) -> {
                try {
                    int currentPosition = getAdapterPosition();
                    JSONObject jsonObj = (JSONObject) filteredDataset.get(currentPosition);
                    radioButton.setChecked(true);
                    onClick.onItemClick(currentPosition, jsonObj, radioButton);
                } catch (JSONException e) {
                }
            });
        }
    }
}
