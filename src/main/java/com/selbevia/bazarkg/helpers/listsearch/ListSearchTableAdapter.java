/*
 * Shows a keyed list of form rows in a RecyclerView, picking one of several row layouts from each
 * item's numeric type, and lets the rows be narrowed by a text search on their titles. Rows are
 * read by position from filteredList, a LinkedHashMap whose insertion order gives the display
 * order, while list keeps the full set that the filter searches. Binding copies item fields into
 * the views. The listeners set up in the view holders write user input back into the item's
 * dataStr, often as a small JSON object, and then report the item through the OnItemClicked
 * callback. Each listener looks up its item in filteredList when the event happens, so the
 * positions and items it reports refer to the rows currently shown. Checkbox rows are marked from
 * selectedData, a JSON array of objects carrying an "id".
 */
package com.selbevia.bazarkg.helpers.listsearch;

import android.content.Context;
import android.content.res.Resources;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.Filter;
import android.widget.Filterable;
import android.widget.LinearLayout;
import android.widget.Switch;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.cardview.widget.CardView;
import androidx.recyclerview.widget.RecyclerView;

import com.selbevia.bazarkg.R;
import com.selbevia.bazarkg.models.ItemObj;
import com.google.android.material.textfield.TextInputEditText;
import com.google.android.material.textfield.TextInputLayout;

import java.util.LinkedHashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * getFilter swaps which map is shown and redraws, while the map passed in through the constructors
 * or setData is only read by the filter.
 */
public class ListSearchTableAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> implements Filterable {

    /**
     * Full set of rows that the filter searches; its insertion order is the row order.
     */
    private LinkedHashMap<String, ItemObj> list;
    /**
     * Rows on screen. It is the same map object as list until a filter result is published, and
     * every position in this class indexes its values in insertion order.
     */
    private LinkedHashMap<String, ItemObj> filteredList;
    private final Context context;
    private final Resources resources;
    /**
     * Array of JSON objects, each with an integer "id"; a checkbox row is drawn checked when its
     * id appears here. This adapter only reads it, and it is null when the two-argument
     * constructor is used, so no checkbox row starts checked then.
     */
    private JSONArray selectedData;

    /**
     * Resources are kept so the margin dimension can be read on every bind.
     */
    public ListSearchTableAdapter(Context context, LinkedHashMap<String, ItemObj> list) {
        this.context = context;
        this.list = list;
        this.filteredList = list;
        resources = context.getResources();
    }
    /**
     * Same as the other constructor, plus the selection array read when binding checkbox rows
     * (type 12).
     */
    public ListSearchTableAdapter(Context context, LinkedHashMap<String, ItemObj> list, JSONArray selData) {
        this.context = context;
        this.list = list;
        this.filteredList = list;
        selectedData = selData;
        resources = context.getResources();
    }

    /**
     * Points both maps at the new data, so any earlier filter result is dropped and every row can
     * show again.
     */
    public void setData(LinkedHashMap<String, ItemObj> list){
        this.list = list;
        this.filteredList = list;
    }

    /**
     * The item's type doubles as the view type, so onCreateViewHolder receives the same number
     * that the bind switch uses. The position indexes an array copied from filteredList's values
     * in insertion order: with entries a, b, c, position 1 yields b. When filteredList or the item
     * is null, type 0, the header layout, is used.
     */
    public int getItemViewType(int position) {
        if (filteredList != null){
            ItemObj item = (ItemObj) filteredList.values().toArray()[position];
            if (item != null) return item.type;
        }
        return 0;
    }

    @NonNull
    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        // Types 2 and 6 share the select layout and holder, and type 14 reuses the input layout
        // with its own PriceViewHolder; a type with no case here reaches the null return.
        switch (viewType) {
            //Type HEADER
            case 0:{
                View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.row_type_header, parent, false);
                return new HeaderViewHolder(view);
            }
            //Type INPUT
            case 1: {
                View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.row_type_input, parent, false);
                return new InputViewHolder(view);
            }
            //Type SELECT
            case 2: {
                View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.row_type_select, parent, false);
                return new SelectViewHolder(view);
            }
            //Type TEXTAREA
            case 3: {
                View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.row_type_textarea, parent, false);
                return new DescriptionViewHolder(view);
            }
            //Type PHOTO
            case 4: {
                View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.row_type_photo, parent, false);
                return new PhotoViewHolder(view);
            }
            //Type LABEL
            case 5: {
                View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.row_type_label, parent, false);
                return new LabelViewHolder(view);
            }
            //Type SELECT_PLUS
            case 6: {
                View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.row_type_select, parent, false);
                return new SelectViewHolder(view);
            }
            //Type SWITCH_BTN
            case 7: {
                View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.row_type_switch, parent, false);
                return new SwitchViewHolder(view);
            }
            //Type POSTAD_BTN
            case 8: {
                View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.row_post_ad_btn, parent, false);
                return new PostAdHolder(view);
            }
            //Type RANGE
            case 11: {
                View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.row_type_range, parent, false);
                return new RangeViewHolder(view);
            }
            //Type TITLE
            case 13: {
                View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.row_type_checked_header, parent, false);
                return new HeaderCheckedViewHolder(view);
            }
            //Type LABEL + CHECKBOX
            case 12: {
                View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.row_type_checked_label, parent, false);
                return new LabelCheckedViewHolder(view);
            }
            //Type PRICE
            case 14: {
                View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.row_type_input, parent, false);
                return new PriceViewHolder(view);
            }
            //Type BUTTON
            case 44: {
                View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.row_type_button, parent, false);
                return new AddUserPhoneHolder(view);
            }

        }
        return null;
    }

    @Override
    public void onBindViewHolder(@NonNull RecyclerView.ViewHolder holder, int position) {
        // Uses the same position-to-item lookup as getItemViewType, so the holder created for this
        // position matches the item's type and the casts below hold.
        ItemObj item = (ItemObj) filteredList.values().toArray()[position];

        if (item != null) {
            // Default side margin for card rows; the label and checkbox cases set it to 0 before
            // the shared margin step.
            int margin = (int) resources.getDimension(R.dimen.margin_10);
            // Stays null for row types without a card, which skips the margin step below.
            CardView cardView = null;

            switch (item.type) {
                //Type HEADER
                case 0: {
                    String title = item.title;
                    ((HeaderViewHolder) holder).mTitle.setText(title);
                    break;
                }
                //Type INPUT
                case 1: {
                    ((InputViewHolder) holder).hint_txt.setHint(item.hint);
                    cardView = ((InputViewHolder) holder).cardView;
                    // Text is cleared when there is no data so that a recycled view does not keep
                    // another row's input. Setting text fires the holder's TextWatcher, which
                    // writes the same text back into dataStr and calls onClick.
                    if (item.dataStr != null && !item.dataStr.isEmpty()) {
                        ((InputViewHolder) holder).title_txt.setText(item.dataStr);
                    } else {
                        ((InputViewHolder) holder).title_txt.setText("");
                    }
                    break;
                }
                //Type SELECT
                case 2: {
                    ((SelectViewHolder) holder).input_txt.setText(item.title);
                    ((SelectViewHolder) holder).hint_txt.setHint(item.hint);
                    cardView = ((SelectViewHolder) holder).cardView;

                    ((SelectViewHolder) holder).input_txt.setEnabled(item.isEnabled);
                    break;
                }
                //Type TEXTAREA
                case 3: {
                    if (item.dataStr != null)
                        ((DescriptionViewHolder) holder).description_txt.setText(item.dataStr);
                    break;
                }
                //Type PHOTO
                case 4: {
                    LinearLayout addPhotoLayout = ((PhotoViewHolder) holder).addPhotoLayout;
                    addPhotoLayout.setEnabled(item.isEnabled);
                    addPhotoLayout.setOnClickListener(null);
                    break;
                }
                //Type LABEL
                case 5: {
                    // The title may carry a prefix split off by "__": "3__Color" shows "Color",
                    // "A__B__C" shows "B", and a title without "__" is shown whole.
                    String[] titleCounter = item.title.split("__");
                    String labelOnly = item.title;
                    if (titleCounter.length > 1) {
                        labelOnly = titleCounter[1];
                    }
                    ((LabelViewHolder) holder).title_txt.setText(labelOnly);
                    cardView = ((LabelViewHolder) holder).cardView;
                    // Label rows get no side margin, so only the vertical spacing chosen by
                    // rowPosition applies.
                    margin = 0;
                    break;
                }
                //Type SELECT_PLUS
                case 6: {
                    ((SelectViewHolder) holder).input_txt.setText(item.title);
                    ((SelectViewHolder) holder).hint_txt.setHint(item.hint);
                    cardView = ((SelectViewHolder) holder).cardView;
                    ((SelectViewHolder) holder).input_txt.setEnabled(item.isEnabled);
                    break;
                }
                //Type SWITCH_BTN
                case 7: {
                    ((SwitchViewHolder) holder).title_txt.setText(item.title);
                    cardView = ((SwitchViewHolder) holder).cardView;
                    Switch switch_btn = ((SwitchViewHolder) holder).switch_btn;
                    // Status defaults to false when dataStr is null, so a row with no stored data
                    // shows the switch off.
                    boolean status = false;
                    try {
                        if (item.dataStr != null) {
                            // dataStr has the shape written by SwitchViewHolder,
                            // {"status":true,"value":<title>}. A missing "status" key or
                            // unparsable text throws here and skips both calls below.
                            JSONObject jsonObj = new JSONObject(item.dataStr);
                            status = jsonObj.getBoolean("status");
                        }
                        // The tag is set before setChecked because a state change fires the
                        // holder's listener, which reads the tag as the row's "value".
                        switch_btn.setTag(item.title);
                        switch_btn.setChecked(status);
                    }catch (JSONException ignored) {}
                    break;
                }
                //Type RANGE
                case 11: {
                    // The "from" field takes its hint from item.hint and the "to" field takes its
                    // hint from item.title.
                    cardView = ((RangeViewHolder) holder).cardView;
                    try {
                        ((RangeViewHolder) holder).hintFrom_txt.setHint(item.hint);
                        ((RangeViewHolder) holder).hintTo_txt.setHint(item.title);
                        // dataStr may hold "from" and "to". A missing key is shown as empty text.
                        if (item.dataStr != null){
                            // The JSON read here has the shape written by the RangeViewHolder
                            // watchers. Setting the texts fires those watchers, which write the
                            // same values back.
                            JSONObject jsonObj = new JSONObject(item.dataStr);
                            ((RangeViewHolder) holder).titleFrom_txt.setText(jsonObj.optString("from"));
                            ((RangeViewHolder) holder).titleTo_txt.setText(jsonObj.optString("to"));
                        }
                    }catch (JSONException ignored){}
                    break;
                }
                //Type TITLE
                case 13:
                    ((HeaderCheckedViewHolder) holder).title_txt.setText(item.title);
                    margin = 0;
                    break;
                //Type LABEL + CHECKBOX
                case 12: {
                    ((LabelCheckedViewHolder) holder).title_txt.setText(item.title);
                    cardView = ((LabelCheckedViewHolder) holder).cardView;
                    CheckBox cb = ((LabelCheckedViewHolder) holder).checkbox_btn;
                    // The id comes from the "id" key in dataStr and is 0 when dataStr is null. The
                    // box is checked only if the id appears in selectedData, and it is set once, so
                    // a recycled view that was checked does not report this row as unchecked and
                    // drop it from selectedData. With selectedData [{"id":5},{"id":9}], a row with
                    // id 9 is checked.
                    int id = 0;
                    try {
                        if (item.dataStr != null) {
                            JSONObject chData = new JSONObject(item.dataStr);
                            // getInt throws when "id" is missing or not numeric, which skips the
                            // tag and the check state below.
                            id = chData.getInt("id");
                        }

                        // The tag carries the id to the checkbox listener, which writes it back as
                        // "id" in dataStr. It is set before setChecked because that call can fire
                        // the listener.
                        cb.setTag(id);
                        boolean checked = false;

                        if (selectedData != null) {
                            // Every entry must hold an integer "id", or getInt throws and
                            // setChecked below is skipped. The loop does not stop at the first
                            // match, so a duplicate id still only sets checked to true.
                            for (int i = 0; i < selectedData.length(); i++) {
                                JSONObject jsonSelData = selectedData.getJSONObject(i);
                                int checkedId = jsonSelData.getInt("id");
                                if (id == checkedId) {
                                    checked = true;
                                }
                            }
                        }
                        cb.setChecked(checked);
                    }catch (JSONException ignored){}
                    margin = 0;
                    break;
                }
                // Price rows bind like input rows, except that empty or null data leaves the
                // field's text as it is.
                case 14: {
                    //PRICE
                    ((PriceViewHolder) holder).hint_txt.setHint(item.hint);
                    cardView = ((PriceViewHolder) holder).cardView;
                    if (item.dataStr != null && !item.dataStr.isEmpty()) {
                        ((PriceViewHolder) holder).title_txt.setText(item.dataStr);
                    }
                    break;
                }
                //Type BUTTON
                case 44:
                    // The button row takes part only in the margin step.
                    cardView = ((AddUserPhoneHolder) holder).cardView;
                    break;
            }

            //Row margins by position in group
            if (cardView != null) {
                // The cast requires the card's layout params to be MarginLayoutParams, so the
                // params set by the card's parent layout must support margins.
                ViewGroup.MarginLayoutParams layoutParams = (ViewGroup.MarginLayoutParams) cardView.getLayoutParams();
                // rowPosition picks the vertical spacing, in pixels. 1 gives a 2 px gap above, 4 a
                // full margin above, 2 a 2 px gap below, 5 nine margins below, 3 a 2 px gap on
                // both sides, and any other value no gap. The side margins are always margin. If
                // margin_10 resolves to 10 px, rowPosition 5 gives left 10, top 0, right 10 and
                // bottom 90.
                if (item.rowPosition == 1) {
                    layoutParams.setMargins(margin, 2, margin, 0);
                } else if (item.rowPosition == 4) {
                    layoutParams.setMargins(margin, margin, margin, 0);
                } else if (item.rowPosition == 2) {
                    layoutParams.setMargins(margin, 0, margin, 2);
                } else  if (item.rowPosition == 5) {
                    layoutParams.setMargins(margin, 0, margin, margin * 9);
                } else if (item.rowPosition == 3) {
                    layoutParams.setMargins(margin, 2, margin, 2);
                } else {
                    layoutParams.setMargins(margin, 0, margin, 0);
                }
                // The params were changed in place, so requestLayout is what makes the new margins
                // take effect on a recycled card.
                cardView.requestLayout();
            }

            // A row is drawn selected only when its stored selectedIndex equals its current
            // position. After filtering moves a row, the comparison uses the new position.
            holder.itemView.setSelected(item.selectedIndex == position);
            // Hidden rows still count in getItemCount. Setting them GONE with 0 by 0 params keeps
            // them from taking space, and the else branch restores full width and wrapped height
            // for a recycled view that was hidden before.
            if (item.isHidden) {
                holder.itemView.setVisibility(View.GONE);
                holder.itemView.setLayoutParams(new RecyclerView.LayoutParams(0, 0));
            } else {
                holder.itemView.setVisibility(View.VISIBLE);
                holder.itemView.setLayoutParams(new RecyclerView.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
            }
        }
    }

    @Override
    public int getItemCount() {
        // Hidden rows are included, since they stay in filteredList.
        return filteredList.size();
    }

    @Override
    public Filter getFilter() {
        // A new Filter is built on each call. It reads list and changes filteredList only through
        // publishResults.
        return new Filter() {
            @Override
            protected FilterResults performFiltering(CharSequence constraint) {
                // Android's Filter runs performFiltering on a worker thread, so this method only
                // reads list and returns a map; filteredList changes on the main thread in
                // publishResults.
                String charString = constraint.toString();
                LinkedHashMap<String, ItemObj> result = list;
                if (charString.isEmpty()) {
                    result = list;
                } else {
                    LinkedHashMap<String, ItemObj> filteredData = new LinkedHashMap<>();
                    // Matching is a case-insensitive substring test on the title, so "car" matches
                    // "Used Cars". Header rows (type 0) are never kept, even when their title
                    // matches.
                    String filterString = charString.toLowerCase();
                    for (Map.Entry<String, ItemObj> entry: list.entrySet()) {
                        ItemObj item = entry.getValue();
                        if (item.type != 0 && item.title.toLowerCase().contains(filterString)) {
                            // Results are keyed by item.key rather than by the entry key, so two
                            // items sharing a key leave only the later item, at the earlier one's
                            // place in the order.
                            filteredData.put(item.key, item);
                        }
                        // When list is empty the loop never runs and result stays list, which is
                        // itself empty.
                        result = filteredData;
                    }
                }
                FilterResults filterResults = new FilterResults();
                filterResults.values = result;

                return filterResults;
            }

            @Override
            protected void publishResults(CharSequence constraint, FilterResults results) {
                // Replacing the map and redrawing every row means positions read by the listeners
                // now index the filtered rows.
                filteredList = (LinkedHashMap<String, ItemObj>) results.values;
                notifyDataSetChanged();
            }
        };
    }

    /**
     * Parses the stored range JSON. A null or unparsable dataStr gives an empty object, so a
     * watcher starting from nothing writes only its own key.
     */
    private JSONObject rangeData(ItemObj item) {
        try {
            if (item.dataStr != null) return new JSONObject(item.dataStr);
        } catch (JSONException ignored) {}
        return new JSONObject();
    }

    /**
     * Each holder listener calls this without a null check, so it must be set before rows are
     * bound or touched; text set during binding can already fire the watchers that call it.
     */
    private OnItemClicked onClick;
    public void setOnClick(OnItemClicked onClick) {
        this.onClick = onClick;
    }
    /**
     * Receives the row's position in the filtered list and its item, whose dataStr has already
     * been updated for input rows. SelectViewHolder passes -1 instead of a position when the end
     * icon is tapped.
     */
    public interface OnItemClicked{
        void onItemClick(int position, ItemObj item);
    }

    /**
     * Header rows report taps with their position and item.
     */
    public class HeaderViewHolder extends RecyclerView.ViewHolder {

        private final TextView mTitle;

        public HeaderViewHolder(@NonNull View itemView) {
            super(itemView);

            mTitle = itemView.findViewById(R.id.title_txt);
            itemView.setOnClickListener(v -> {
                int position = getAdapterPosition();
                ItemObj item = (ItemObj) filteredList.values().toArray()[position];
                onClick.onItemClick(position, item);
            });
        }
    }

    public class InputViewHolder extends RecyclerView.ViewHolder {

        private final TextInputLayout hint_txt;
        private final TextInputEditText title_txt;
        private final CardView cardView;

        public InputViewHolder(@NonNull View itemView) {
            super(itemView);

            hint_txt = itemView.findViewById(R.id.hint_txt);
            title_txt = itemView.findViewById(R.id.title_txt);
            cardView = itemView.findViewById(R.id.cardview);

            title_txt.addTextChangedListener(new TextWatcher() {
                @Override
                public void beforeTextChanged(CharSequence s, int start, int count, int after) {

                }

                @Override
                public void onTextChanged(CharSequence s, int start, int before, int count) {

                }

                @Override
                public void afterTextChanged(Editable s) {
                    //Update data
                    int position = getAdapterPosition();
                    // getAdapterPosition gives NO_POSITION when the holder has no current
                    // position, and that value cannot index the array below.
                    if (position == RecyclerView.NO_POSITION) {
                        return;
                    }

                    ItemObj item = (ItemObj) filteredList.values().toArray()[position];
                    // Input is stored as plain text, and an empty field stores "".
                    item.dataStr = s.toString();
                    onClick.onItemClick(getAdapterPosition(), item);
                }
            });
        }
    }

    public class SelectViewHolder extends RecyclerView.ViewHolder {

        private final TextInputLayout hint_txt;
        private final TextInputEditText input_txt;
        private final CardView cardView;

        public SelectViewHolder(@NonNull View itemView) {
            super(itemView);

            hint_txt = itemView.findViewById(R.id.hint_txt);
            input_txt = itemView.findViewById(R.id.input_txt);
            cardView = itemView.findViewById(R.id.cardview);

            // Tapping the text reports the real position, while the end icon below reports -1, so
            // the callback can tell the two apart.
            input_txt.setOnClickListener(v -> {
                int position = getAdapterPosition();
                ItemObj item = (ItemObj) filteredList.values().toArray()[position];
                onClick.onItemClick(position, item);
            });

            hint_txt.setEndIconOnClickListener(v -> {
                int position = getAdapterPosition();
                ItemObj item = (ItemObj) filteredList.values().toArray()[position];
                onClick.onItemClick(-1, item);
            });
        }
    }

    public class LabelViewHolder extends RecyclerView.ViewHolder {

        private final TextView title_txt;
        private final CardView cardView;

        public LabelViewHolder(@NonNull View itemView) {
            super(itemView);

            title_txt = itemView.findViewById(R.id.title_txt);
            cardView = itemView.findViewById(R.id.cardview);

            itemView.setOnClickListener(v -> {
                int position = getAdapterPosition();
                ItemObj item = (ItemObj) filteredList.values().toArray()[position];
                onClick.onItemClick(position, item);
            });
        }
    }

    public class LabelCheckedViewHolder extends RecyclerView.ViewHolder {

        private final TextView title_txt;
        private final CheckBox checkbox_btn;
        private final CardView cardView;

        public LabelCheckedViewHolder(@NonNull View itemView) {
            super(itemView);

            title_txt = itemView.findViewById(R.id.title_txt);
            checkbox_btn = itemView.findViewById(R.id.checkbox_btn);
            cardView = itemView.findViewById(R.id.cardview);


            // Tapping anywhere on the row toggles the box, which runs the change listener below,
            // so row taps and box taps take the same path.
            itemView.setOnClickListener(v -> checkbox_btn.toggle());
            checkbox_btn.setOnCheckedChangeListener((checkboxButton, isChecked) -> {
                try {
                    int position = getAdapterPosition();
                    ItemObj item = (ItemObj) filteredList.values().toArray()[position];
                    // A checked row with id 9 titled Red gets {"status":true,"id":9,"name":"Red"}.
                    // The id is the tag set during bind, and onBindViewHolder later reads it back
                    // from dataStr.
                    JSONObject cbObj = new JSONObject();
                    cbObj.put("status", checkboxButton.isChecked());
                    cbObj.put("id", checkboxButton.getTag());
                    cbObj.put("name", item.title);
                    item.dataStr = cbObj.toString();
                    onClick.onItemClick(position, item);
                } catch (JSONException ignored) {}
            });
        }
    }

    public class HeaderCheckedViewHolder extends RecyclerView.ViewHolder {
        private final TextView title_txt;

        public HeaderCheckedViewHolder(@NonNull View itemView) {
            super(itemView);

            title_txt = itemView.findViewById(R.id.title_txt);
        }
    }

    /**
     * Uses the same write-back as InputViewHolder: every edit stores the raw text in dataStr and
     * reports the row.
     */
    public class PriceViewHolder extends RecyclerView.ViewHolder {

        private final TextInputLayout hint_txt;
        private final TextInputEditText title_txt;
        private final CardView cardView;

        public PriceViewHolder(@NonNull View itemView) {
            super(itemView);

            hint_txt = itemView.findViewById(R.id.hint_txt);
            title_txt = itemView.findViewById(R.id.title_txt);
            cardView = itemView.findViewById(R.id.cardview);

            title_txt.addTextChangedListener(new TextWatcher() {
                @Override public void beforeTextChanged(CharSequence s, int start, int count, int after) {}
                @Override public void onTextChanged(CharSequence s, int start, int before, int count) {}

                @Override
                public void afterTextChanged(Editable s) {
                    //Update data
                    int position = getAdapterPosition();
                    ItemObj item = (ItemObj) filteredList.values().toArray()[position];
                    item.dataStr = s.toString();
                    onClick.onItemClick(getAdapterPosition(), item);
                }
            });
        }
    }

    public class SwitchViewHolder extends RecyclerView.ViewHolder {

        private final TextView title_txt;
        private final CardView cardView;
        private final Switch switch_btn;

        public SwitchViewHolder(@NonNull View itemView) {
            super(itemView);

            title_txt = itemView.findViewById(R.id.title_txt);
            cardView = itemView.findViewById(R.id.cardview);
            switch_btn = itemView.findViewById(R.id.switch_btn);

            // dataStr becomes {"status":<checked>,"value":<tag>}, where the tag is the row title
            // set during bind; onBindViewHolder reads "status" back from it.
            switch_btn.setOnCheckedChangeListener((switchButton, isChecked) -> {
                 try {
                     int position = getAdapterPosition();
                     ItemObj item = (ItemObj) filteredList.values().toArray()[position];
                     JSONObject cbObj = new JSONObject();
                     cbObj.put("status", isChecked);
                     cbObj.put("value", switchButton.getTag());
                     item.dataStr = cbObj.toString();
                     onClick.onItemClick(position,item);
                     switch_btn.setChecked(isChecked);
                 }catch (JSONException ignored){}
            });
        }
    }

    /**
     * Holds text-area rows. Every edit is stored whole in the item's dataStr.
     */
    public class DescriptionViewHolder extends RecyclerView.ViewHolder {

        private final EditText description_txt;

        public DescriptionViewHolder(@NonNull View itemView) {
            super(itemView);

            description_txt = itemView.findViewById(R.id.description_txt);
            description_txt.addTextChangedListener(new TextWatcher() {

                @Override
                public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {}

                @Override
                public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {}

                @Override
                public void afterTextChanged(Editable editable) {

                    // This stores the text in the item's dataStr and reports the row.
                    int position = getAdapterPosition();
                    ItemObj item = (ItemObj) filteredList.values().toArray()[position];
                    item.dataStr = editable.toString();
                    onClick.onItemClick(position, item);
                }
            });
        }
    }

    /**
     * Only the add-photo area is looked up here, and this holder sets no listeners of its own.
     */
    public class PhotoViewHolder extends RecyclerView.ViewHolder {

        private TextInputLayout hint_txt;
        private TextInputEditText title_txt;
        private final LinearLayout addPhotoLayout;

        public PhotoViewHolder(@NonNull View itemView) {
            super(itemView);

            addPhotoLayout = itemView.findViewById(R.id.addPhotoLayout);
        }
    }

    /**
     * Holds a row with a single button. A click reports the row's position and item.
     */
    public class AddUserPhoneHolder extends RecyclerView.ViewHolder {

        private final CardView cardView;

        public AddUserPhoneHolder(@NonNull View itemView) {
            super(itemView);
            cardView = itemView.findViewById(R.id.cardview);
            Button button = itemView.findViewById(R.id.button_btn);

            button.setOnClickListener(v -> {
                int position = getAdapterPosition();
                ItemObj item = (ItemObj) filteredList.values().toArray()[position];
                onClick.onItemClick(position, item);
            });
        }
    }

    /**
     * A click on the button reports the row's position and item through the shared callback.
     */
    public class PostAdHolder extends RecyclerView.ViewHolder {

        public PostAdHolder(@NonNull View itemView) {
            super(itemView);
            Button button = itemView.findViewById(R.id.postad_btn);
            button.setOnClickListener(v -> {
                int position = getAdapterPosition();
                ItemObj item = (ItemObj) filteredList.values().toArray()[position];
                onClick.onItemClick(position, item);
            });
        }
    }

    /**
     * Holds range rows with two fields. Each field's watcher changes one key of the same JSON
     * object in dataStr, so the other bound is kept.
     */
    public class RangeViewHolder extends RecyclerView.ViewHolder {

        private final TextInputLayout hintFrom_txt;
        private final TextInputEditText titleFrom_txt;
        private final TextInputLayout hintTo_txt;
        private final TextInputEditText titleTo_txt;
        private final CardView cardView;

        public RangeViewHolder(@NonNull View itemView) {
            super(itemView);

            hintFrom_txt = itemView.findViewById(R.id.hintFrom_txt);
            titleFrom_txt = itemView.findViewById(R.id.titleFrom_txt);
            hintTo_txt = itemView.findViewById(R.id.hintTo_txt);
            titleTo_txt = itemView.findViewById(R.id.titleTo_txt);
            cardView = itemView.findViewById(R.id.cardview);


            titleFrom_txt.addTextChangedListener(new TextWatcher() {

                @Override public void beforeTextChanged(CharSequence s, int start, int count, int after) { }
                @Override public void onTextChanged(CharSequence s, int start, int before, int count) { }

                @Override
                public void afterTextChanged(Editable s) {
                    try {
                        int position = getAdapterPosition();
                        ItemObj item = (ItemObj) filteredList.values().toArray()[position];
                        // Reading the current JSON first keeps a "to" value stored by the other
                        // watcher.
                        JSONObject jsonObj = rangeData(item);
                        // Each edit updates "from" in dataStr and keeps "to". Typing 100 with no
                        // upper bound stored gives {"from":"100"}.
                        jsonObj.put("from", s.toString());
                        item.dataStr = jsonObj.toString();
                        onClick.onItemClick(position, item);
                    }catch (JSONException ignored) {}
                }
            });

            titleTo_txt.addTextChangedListener(new TextWatcher() {

                @Override public void beforeTextChanged(CharSequence s, int start, int count, int after) { }
                @Override public void onTextChanged(CharSequence s, int start, int before, int count) { }

                @Override
                public void afterTextChanged(Editable s) {
                    try {
                        int position = getAdapterPosition();
                        ItemObj item = (ItemObj) filteredList.values().toArray()[position];
                        // Reading the current JSON first keeps a "from" value stored by the other
                        // watcher.
                        JSONObject jsonObj = rangeData(item);
                        // This updates "to" just like the "from" watcher. Typing 500 with no
                        // lower bound stored gives {"to":"500"}.
                        jsonObj.put("to", s.toString());
                        item.dataStr = jsonObj.toString();
                        onClick.onItemClick(position, item);
                    }catch (JSONException ignored) {}
                }
            });
        }
    }
}
