/*
 * Shows a LinkedHashMap of ItemObj rows as a RecyclerView form and lets the rows be filtered by
 * title. Each row's obj.type picks both the view type and the holder that onBindViewHolder fills.
 * A position is an index into filteredList's insertion order, found by copying its values to an
 * array on every lookup. Holder listeners write user input back into obj.dataStr, as plain text or
 * a JSON string, and report the row through OnItemClicked. Checked-label rows start checked when
 * their "id" appears in selectedData.
 */
package com.selbevia.bazarkg;

import android.content.Context;
import android.content.res.Resources;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.Filter;
import android.widget.Filterable;
import android.widget.LinearLayout;
import android.widget.Switch;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.cardview.widget.CardView;
import androidx.recyclerview.widget.RecyclerView;

import com.selbevia.bazarkg.models.ItemObj;
import com.google.android.material.textfield.TextInputEditText;
import com.google.android.material.textfield.TextInputLayout;

import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ListSearchTableAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> implements Filterable {

    private Context context;
    /**
     * Kept so each bind can read the margin_s dimension, which getDimension returns in pixels.
     */
    private Resources resources;
    /**
     * The full row set in display order. Filtering always starts from this map, and only setData
     * replaces it.
     */
    private LinkedHashMap<String, ItemObj> list;
    /**
     * The rows shown: list itself, or the last filter run's result. The holders are inner classes
     * and read their own adapter's map.
     */
    private LinkedHashMap<String, ItemObj> filteredList;
    /**
     * JSON objects that each carry an int "id". Only the three-argument constructor sets it, so
     * with the two-argument constructor it stays null and no checked-label row starts checked.
     */
    private JSONArray selectedData;
    /**
     * The holder listeners call onClick without a null check, so it has to be set before any row
     * can be clicked, edited or bound with content that fires a listener.
     */
    private OnItemClicked onClick;

    /**
     * Both maps hold the caller's instance, not a copy, so until a filter runs, the rows shown are
     * exactly the entries of the map passed in.
     */
    public ListSearchTableAdapter(Context context, LinkedHashMap<String, ItemObj> list) {
        this.context = context;
        this.list = list;
        filteredList = list;

        this.resources = this.context.getResources();
    }

    /**
     * Same as the two-argument constructor, and also keeps selectedData by reference; it is read
     * again on every bind of a type 12 row.
     */
    public ListSearchTableAdapter(Context context, LinkedHashMap<String, ItemObj> list,JSONArray selectedData) {
        this.context = context;
        this.list = list;
        filteredList = list;
        this.selectedData = selectedData;

        this.resources = this.context.getResources();
    }

    /**
     * Also drops any filter result, because filteredList is pointed back at the new map. No notify
     * call is made here, so the RecyclerView shows the new rows only after the caller notifies it.
     */
    public void setData( LinkedHashMap<String, ItemObj> data ){
        this.list = data;
        filteredList = data;
    }

    @Override
    public int getItemViewType(int position) {
        if (filteredList != null) {
            ItemObj obj = (ItemObj) filteredList.values().toArray()[position];

            if (obj != null) {
                return obj.type;
            }
        }

        return 0;
    }

    @NonNull
    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        View view = null;

        switch (viewType) {
            case 0:
                view = LayoutInflater.from(parent.getContext()).inflate(R.layout.row_type_header, parent, false);
                return new HeaderViewHolder(view);
            case 5:
                view = LayoutInflater.from(parent.getContext()).inflate(R.layout.row_type_label, parent, false);
                return new LabelViewHolder(view);
            case 12:
                view = LayoutInflater.from(parent.getContext()).inflate(R.layout.row_type_checked_label, parent, false);
                return new LabelCheckedViewHolder(view);

            case 4:
                view = LayoutInflater.from(parent.getContext()).inflate(R.layout.row_type_photo, parent, false);
                return new PhotoViewHolder(view);
            case 1:
                view = LayoutInflater.from(parent.getContext()).inflate(R.layout.row_type_input, parent, false);
                return new InputViewHolder(view);
            case 3:
                view = LayoutInflater.from(parent.getContext()).inflate(R.layout.row_type_textarea, parent, false);
                return new DescriptionViewHolder(view);

            case 2:
            case 6:
                view = LayoutInflater.from(parent.getContext()).inflate(R.layout.row_type_select, parent, false);
                return new SelectViewHolder(view);

            case 16:
                view = LayoutInflater.from(parent.getContext()).inflate(R.layout.row_type_button, parent, false);
                return new AddUserPhoneHolder(view);

            case 7:
                view = LayoutInflater.from(parent.getContext()).inflate(R.layout.row_type_switch, parent, false);
                return new SwitchViewHolder(view);

            case 11:
                view = LayoutInflater.from(parent.getContext()).inflate(R.layout.row_type_range, parent, false);
                return new RangeViewHolder(view);

            case 14:
                view = LayoutInflater.from(parent.getContext()).inflate(R.layout.row_type_input, parent, false);
                return new PriceViewHolder(view);

            case 8:
                view = LayoutInflater.from(parent.getContext()).inflate(R.layout.row_post_ad_btn, parent, false);
                return new PostAdHolder(view);

            case 13:
                view = LayoutInflater.from(parent.getContext()).inflate(R.layout.row_type_checked_header, parent, false);
                return new HeaderCheckedViewHolder(view);

            case 10:
                view = LayoutInflater.from(parent.getContext()).inflate(R.layout.row_type_map, parent, false);
                return new MapViewHolder(view);
        }

        return null;
    }

    //Callback for row clicks and edits, receives the adapter position and the row item.
    public interface OnItemClicked {
        /**
         * position is the adapter position, except from the select row's end icon, which passes -1
         * in its place.
         */
        void onItemClick(int position, ItemObj obj);
    }

    @Override
    public void onBindViewHolder(@NonNull final RecyclerView.ViewHolder holder, final int truePosition) {
        // A null value returns before anything is reset, so the recycled holder keeps whatever the
        // previous row showed.
        ItemObj obj = (ItemObj) filteredList.values().toArray()[truePosition];
        if (obj == null) {
            return;
        }

        int margin = (int) resources.getDimension(R.dimen.margin_s);
        CardView cardView = null;
        switch (obj.type) {
            case 8:
                //View post ad button
                break;
            case 10:
                //View map
                break;

            case 0:
                //View header text
                ((HeaderViewHolder) holder).mTitle.setText(obj.title);
                break;

            case 16:
                //View button
                cardView = ((AddUserPhoneHolder) holder).cardView;
                break;
            case 5:
                //View normal text
                String[] titles = obj.title.split("__");
                String title = titles.length > 1 ? titles[1] : obj.title;

                ((LabelViewHolder) holder).title_txt.setText(title);
                cardView = ((LabelViewHolder) holder).cardView;
                //Label rows have no side margins
                margin = 0;
                break;
            case 13:
                //View header text
                ((HeaderCheckedViewHolder) holder).title_txt.setText(obj.title);
                break;
            case 12:
                //View checked text
                ((LabelCheckedViewHolder) holder).title_txt.setText(obj.title);
                cardView = ((LabelCheckedViewHolder) holder).cardView;

                CheckBox checkbox_btn = ((LabelCheckedViewHolder) holder).checkbox_btn;
                try{
                    // Falls back to 0 when dataStr is null. The checked-change listener writes
                    // {"status","id","name"} into dataStr, so after the first toggle this parse
                    // reads back the id the tag held.
                    int id = 0;
                    if(obj.dataStr != null) {
                        id = new JSONObject(obj.dataStr).getInt("id");
                    }
                    // The tag must be set before setChecked, because the listener that setChecked
                    // may fire reads the id from the tag.
                    checkbox_btn.setTag( id );
                    // The state is set once, so state left over from the recycled holder is
                    // cleared without reporting a selected row as unchecked. setChecked fires the
                    // checked-change listener whenever the state actually changes, so binding can
                    // itself write obj.dataStr and report the row through onClick.
                    boolean checked = false;

                    // The row counts as checked if any entry of selectedData has the same id. An
                    // entry without "id" throws, and the catch below then skips setChecked.
                    if( selectedData != null ) {
                        for (int i = 0; i < selectedData.length(); i++) {
                            int selectedId = selectedData.getJSONObject(i).getInt("id");
                            if( id == selectedId ){
                                checked = true;
                            }
                        }
                    }
                    checkbox_btn.setChecked( checked );
                }catch (JSONException e){}
                //Label rows have no side margins
                margin = 0;
                break;

            case 1:
                //View input
                cardView = ((InputViewHolder) holder).cardView;
                ((InputViewHolder) holder).hint_txt.setHint(obj.hint);

                // Clearing the text on null or empty data stops a recycled holder from showing
                // another row's text. Either setText fires the holder's watcher, which copies the
                // text back into obj.dataStr and calls onClick.
                if(obj.dataStr != null && !obj.dataStr.isEmpty()) {
                    ((InputViewHolder) holder).title_txt.setText(obj.dataStr);
                } else {
                    ((InputViewHolder) holder).title_txt.setText("");
                }
                break;
            case 14:
                //View price input
                cardView = ((PriceViewHolder) holder).cardView;
                ((PriceViewHolder) holder).hint_txt.setHint(obj.hint);

                // When it runs, setText fires the price watcher, which stores the text in dataStr
                // and reports the row.
                if(obj.dataStr != null && !obj.dataStr.isEmpty()) {
                    ((PriceViewHolder) holder).title_txt.setText(obj.dataStr);
                }
                break;
            case 7:
                //View switch
                cardView = ((SwitchViewHolder) holder).cardView;
                Switch switch_btn = ((SwitchViewHolder) holder).switch_btn;
                ((SwitchViewHolder) holder).title_txt.setText(obj.title);

                // dataStr here is JSON with a boolean "status". A missing key or text that is not
                // JSON throws before the tag is set, so the switch keeps its previous tag and
                // state.
                try{
                    boolean status = false;
                    if(obj.dataStr != null) {
                        JSONObject jsonObject = new JSONObject(obj.dataStr);
                        status = jsonObject.getBoolean("status");
                    }
                    // The tag goes on first because setChecked can fire the switch listener, which
                    // stores the tag as "value".
                    switch_btn.setTag( obj.title );
                    switch_btn.setChecked( status );

                }catch(JSONException e){}
                break;

            case 11:
                //View range
                cardView = ((RangeViewHolder) holder).cardView;

                // The "from" field takes obj.hint as its hint and the "to" field takes obj.title.
                // The setText calls below fire the range watchers, which merge the same values
                // back into dataStr.
                try{
                    ((RangeViewHolder) holder).hintFrom_txt.setHint(obj.hint);
                    ((RangeViewHolder) holder).hintTo_txt.setHint(obj.title);

                    if(obj.dataStr != null) {
                        // dataStr may hold "from" and "to". A missing key is shown as empty
                        // text.
                        JSONObject _data = new JSONObject(obj.dataStr);
                        ((RangeViewHolder) holder).titleFrom_txt.setText(_data.optString("from"));
                        ((RangeViewHolder) holder).titleTo_txt.setText(_data.optString("to"));
                    }
                }catch(JSONException e){}
                break;

            case 6:
            case 2:
                //View select
                cardView = ((SelectViewHolder) holder).cardView;
                ((SelectViewHolder) holder).input_txt.setText(obj.title);
                ((SelectViewHolder) holder).hint_txt.setHint(obj.hint);
                ((SelectViewHolder) holder).input_txt.setEnabled( obj.isEnabled );
                break;
            case 4:
                //View photo
                LinearLayout addPhotoLayout = ( (PhotoViewHolder) holder).addPhotoLayout;
                // Clearing the listener removes any click handler left on the recycled layout.
                addPhotoLayout.setEnabled(obj.isEnabled);
                addPhotoLayout.setOnClickListener(null);

                break;

            case 3:
                //View textarea
                if(obj.dataStr != null) {
                    ((DescriptionViewHolder) holder).description_txt.setText(obj.dataStr);
                }
                break;
        }

        // With m = margin_s, rowPosition gives these margins: 1 gives (m,2,m,0), 2 gives
        // (m,0,m,2), 3 gives (m,2,m,2), 4 gives (m,m,m,0), 5 gives (m,0,m,9m), and any other value
        // gives (m,0,m,0). For example, m = 8 px and rowPosition 5 gives a bottom margin of 72.
        // Label rows have m = 0, so rowPosition 5 gives them a bottom margin of 0.
        if(cardView != null) {
            // The cast needs the card's parent to supply MarginLayoutParams.
            ViewGroup.MarginLayoutParams layoutParams = (ViewGroup.MarginLayoutParams) cardView.getLayoutParams();
            if (obj.rowPosition == 1) {
                layoutParams.setMargins(margin, 2, margin, 0);
            } else if (obj.rowPosition == 4) {
                layoutParams.setMargins(margin, margin, margin, 0);
            } else if (obj.rowPosition == 2) {
                layoutParams.setMargins(margin, 0, margin, 2);
            } else if (obj.rowPosition == 5) {
                layoutParams.setMargins(margin, 0, margin, 9 * margin);
            } else if (obj.rowPosition == 3) {
                layoutParams.setMargins(margin, 2, margin, 2);
            } else {
                layoutParams.setMargins(margin, 0, margin, 0);
            }
            // setMargins changes the params object in place without scheduling a layout, so the
            // new margins take effect only through this request.
            cardView.requestLayout();
        }

        // selectedIndex is compared with the index in filteredList, not in list. While a filter is
        // active, a value meant for the full list can therefore match a different row.
        holder.itemView.setSelected(truePosition == obj.selectedIndex);

        // Both branches reset the visibility and the layout params, since the holder may last have
        // shown a hidden row or a visible one. Hidden rows still count in getItemCount and keep
        // their positions.
        if ( obj.isHidden ) {
            holder.itemView.setVisibility( View.GONE );
            holder.itemView.setLayoutParams( new RecyclerView.LayoutParams(0, 0) );
        } else {
            holder.itemView.setVisibility( View.VISIBLE );
            holder.itemView.setLayoutParams( new RecyclerView.LayoutParams(RecyclerView.LayoutParams.MATCH_PARENT,  RecyclerView.LayoutParams.WRAP_CONTENT) );
        }

    }

    @Override
    public int getItemCount() {
        // Counts the filter result, or the full map when no filter has narrowed it.
        return filteredList.size();
    }

    @Override
    public Filter getFilter() {
        // Returns a new Filter on each call. A query keeps every non-header row whose title
        // contains it, ignoring case, in list order. For example, "ph" keeps "Phone" and "Photos"
        // but not "Price". Every non-header row needs a non-null title, or the toLowerCase call
        // throws.
        return new Filter() {
            @Override
            protected FilterResults performFiltering(CharSequence charSequence) {
                String charString = charSequence.toString();
                // With an empty list and a non-empty query the loop never runs, so the result
                // stays list, which is empty as well.
                LinkedHashMap<String, ItemObj> result = list;
                if (charString.isEmpty()) {
                    // performFiltering runs on the Filter's worker thread, so it only builds the
                    // result here. filteredList is assigned in publishResults on the
                    // main thread.
                    result = list;
                } else {
                    LinkedHashMap<String, ItemObj> lFilteredList = new LinkedHashMap<>();
                    Iterator it = list.entrySet().iterator();
                    while (it.hasNext()) {
                        Map.Entry pair = (Map.Entry) it.next();
                        ItemObj obj = (ItemObj) pair.getValue();
                        // Header rows (type 0) are always left out of a query result, whatever
                        // their title.
                        if (obj.type != 0 && obj.title.toLowerCase().contains(charString.toLowerCase())) {
                            // Keyed by obj.key, not by the map key. Two rows with the same obj.key
                            // collapse into one entry, with the later value kept at the earlier
                            // entry's place.
                            lFilteredList.put(obj.key, obj);
                        }
                        result = lFilteredList;
                    }
                }

                FilterResults filterResults = new FilterResults();
                filterResults.values = result;
                return filterResults;
            }

            @Override
            protected void publishResults(CharSequence charSequence, FilterResults filterResults) {
                // Positions shift when rows are removed, so the whole list is refreshed rather
                // than single items.
                filteredList = (LinkedHashMap<String, ItemObj>) filterResults.values;
                notifyDataSetChanged();
            }
        };
    }

    /**
     * Holder for type 8 rows. Bind sets nothing on it, and the button only reports its row.
     */
    public class PostAdHolder extends RecyclerView.ViewHolder {

        private Button postad_btn;

        public PostAdHolder(@NonNull View itemView) {
            super(itemView);

            postad_btn = itemView.findViewById(R.id.postad_btn);
            postad_btn.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // getAdapterPosition returns -1 (NO_POSITION) while the holder is not bound or
                    // an update is pending. Indexing the array with it then throws. The same holds
                    // for the other handlers below that read a position, except the input row's.
                    int position = getAdapterPosition();
                    ItemObj obj = (ItemObj) filteredList.values().toArray()[position];

                    onClick.onItemClick(position, obj);
                }
            });
        }
    }

    /**
     * Holder for type 14 rows, built on the input layout. Every text change, including setText
     * during bind, is stored in dataStr and reported.
     */
    public class PriceViewHolder extends RecyclerView.ViewHolder {
        private TextInputLayout hint_txt;
        private TextInputEditText title_txt;
        private CardView cardView;

        public PriceViewHolder(@NonNull View itemView) {
            super(itemView);

            hint_txt = itemView.findViewById(R.id.hint_txt);
            title_txt = itemView.findViewById(R.id.title_txt);
            cardView = itemView.findViewById(R.id.cardview);

            title_txt.addTextChangedListener(new TextWatcher() {
                @Override
                public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {
                }

                @Override
                public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {
                }

                @Override
                public void afterTextChanged(Editable editable) {
                    ItemObj obj = (ItemObj) filteredList.values().toArray()[getAdapterPosition()];
                    obj.dataStr = editable.toString();
                    onClick.onItemClick(getAdapterPosition(), obj);
                }
            });


        }
    }

    /**
     * Holder for type 7 rows. The listener replaces dataStr with {"status": state, "value": tag},
     * so any other keys in the old JSON are dropped.
     */
    public class SwitchViewHolder extends RecyclerView.ViewHolder {
        private TextView title_txt;
        private CardView cardView;
        private Switch switch_btn;

        public SwitchViewHolder(@NonNull View itemView) {
            super(itemView);
            title_txt = itemView.findViewById(R.id.title_txt);
            cardView = itemView.findViewById(R.id.cardview);
            switch_btn = itemView.findViewById(R.id.switch_btn);

            switch_btn.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                @Override
                public void onCheckedChanged(CompoundButton switch_btn, boolean status) {
                    try{
                        int position = getAdapterPosition();
                        ItemObj obj = (ItemObj) filteredList.values().toArray()[position];

                        JSONObject ret = new JSONObject();
                        ret.put("status", status);
                        ret.put("value", switch_btn.getTag() );

                        obj.dataStr = ret.toString();
                        onClick.onItemClick(position, obj);

                        // The switch already holds status at this point, so
                        // CompoundButton.setChecked sees no change and does not fire this listener
                        // again.
                        SwitchViewHolder.this.switch_btn.setChecked(status);
                    }catch(JSONException e){}
                }
            });
        }
    }

    /**
     * Holder for type 10 rows. It looks up the WebView and adds no listener, and bind sets nothing
     * for this type.
     */
    public class MapViewHolder extends RecyclerView.ViewHolder {
        private WebView mapView;

        public MapViewHolder(@NonNull View itemView) {
            super(itemView);

            mapView = itemView.findViewById(R.id.mapView);
        }
    }


    /**
     * Holder for type 11 rows. Each field merges its own key into dataStr as JSON. For example,
     * with {"from":"10"} stored, typing "50" into the "to" field gives {"from":"10","to":"5"} and
     * then {"from":"10","to":"50"}, one report per keystroke.
     */
    public class RangeViewHolder extends RecyclerView.ViewHolder {
        private TextInputLayout hintFrom_txt, hintTo_txt;
        private TextInputEditText titleFrom_txt, titleTo_txt;
        private CardView cardView;

        public RangeViewHolder(@NonNull View itemView) {
            super(itemView);

            hintFrom_txt = itemView.findViewById(R.id.hintFrom_txt);
            titleFrom_txt = itemView.findViewById(R.id.titleFrom_txt);
            hintTo_txt = itemView.findViewById(R.id.hintTo_txt);
            titleTo_txt = itemView.findViewById(R.id.titleTo_txt);

            cardView = itemView.findViewById(R.id.cardview);
            titleFrom_txt.addTextChangedListener(new TextWatcher() {
                @Override
                public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) { }

                @Override
                public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) { }

                @Override
                public void afterTextChanged(Editable editable) {
                    try{
                        int position = getAdapterPosition();
                        ItemObj obj = (ItemObj) filteredList.values().toArray()[position];

                        // A non-empty dataStr that is not JSON throws here, and the catch then
                        // drops the edit without reporting it.
                        JSONObject ret = obj.dataStr != null && !obj.dataStr.isEmpty() ? new JSONObject(obj.dataStr) : new JSONObject();
                        // The edited bound is written over the saved data, so the other bound
                        // is kept.
                        ret.put("from", editable.toString() );
                        obj.dataStr = ret.toString();
                        onClick.onItemClick(position, obj);
                    }catch(JSONException e){}
                }
            });
            titleTo_txt.addTextChangedListener(new TextWatcher() {
                @Override
                public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) { }

                @Override
                public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) { }

                @Override
                public void afterTextChanged(Editable editable) {
                    try{
                        int position = getAdapterPosition();
                        ItemObj obj = (ItemObj) filteredList.values().toArray()[position];

                        JSONObject ret = obj.dataStr != null && !obj.dataStr.isEmpty() ? new JSONObject(obj.dataStr) : new JSONObject();
                        ret.put("to", editable.toString() );
                        obj.dataStr = ret.toString();
                        onClick.onItemClick(position, obj);
                    }catch(JSONException e){}
                }
            });
        }
    }

    /**
     * Holder for type 13 rows. It adds no listener to its checkbox, and bind sets only the title.
     */
    public class HeaderCheckedViewHolder extends RecyclerView.ViewHolder {
        private TextView title_txt;
        private CheckBox checkbox_btn;

        public HeaderCheckedViewHolder(@NonNull View itemView) {
            super(itemView);
            title_txt = itemView.findViewById(R.id.title_txt);
            checkbox_btn = itemView.findViewById(R.id.checkbox_btn);
        }
    }

    /**
     * Holder for type 16 rows. The button reports its row through onClick.
     */
    public class AddUserPhoneHolder extends RecyclerView.ViewHolder {
        private CardView cardView;
        private Button add_btn;

        public AddUserPhoneHolder(@NonNull View itemView) {
            super(itemView);

            cardView = itemView.findViewById(R.id.cardview);
            add_btn = itemView.findViewById(R.id.button_btn);

            add_btn.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    int position = getAdapterPosition();
                    ItemObj obj = (ItemObj) filteredList.values().toArray()[position];
                    onClick.onItemClick(position, obj);
                }
            });
        }
    }

    /**
     * Holder for type 5 rows. A tap anywhere on the row reports it.
     */
    public class LabelViewHolder extends RecyclerView.ViewHolder {
        private TextView title_txt;
        private CardView cardView;

        public LabelViewHolder(@NonNull View itemView) {
            super(itemView);
            title_txt = itemView.findViewById(R.id.title_txt);
            cardView = itemView.findViewById(R.id.cardview);

            itemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    int position = getAdapterPosition();
                    ItemObj obj = (ItemObj) filteredList.values().toArray()[position];
                    onClick.onItemClick(position, obj);
                }
            });
        }

    }

    /**
     * Holder for type 12 rows.
     */
    public class LabelCheckedViewHolder extends RecyclerView.ViewHolder {
        private CheckBox checkbox_btn;
        private TextView title_txt;
        private CardView cardView;

        public LabelCheckedViewHolder(@NonNull View itemView) {
            super(itemView);

            title_txt = itemView.findViewById(R.id.title_txt);
            checkbox_btn = itemView.findViewById(R.id.checkbox_btn);
            cardView = itemView.findViewById(R.id.cardview);

            // A tap on the row toggles the checkbox. A row tap and a direct tap both change the
            // checked state and fire the listener below, so both paths report the same way.
            itemView.setOnClickListener( new View.OnClickListener(){
                @Override
                public void onClick(View v) {
                    checkbox_btn.toggle();
                }
            });

            // Replaces dataStr with {"status", "id", "name"}, with the id taken from the tag set
            // in bind. Bind's own setChecked calls also land here when they change the state.
            checkbox_btn.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                @Override
                public void onCheckedChanged(CompoundButton checkbox_btn, boolean isChecked) {
                    try{
                        int position = getAdapterPosition();
                        ItemObj obj = (ItemObj) filteredList.values().toArray()[position];

                        JSONObject ret = new JSONObject();
                        ret.put("status", checkbox_btn.isChecked());
                        ret.put("id", checkbox_btn.getTag() );
                        ret.put("name", obj.title );

                        obj.dataStr = ret.toString();
                        onClick.onItemClick(position, obj);

                    }catch(JSONException e){}
                }
            });
        }
    }

    /**
     * Holder for type 0 rows. A tap on the header reports it like any other row.
     */
    public class HeaderViewHolder extends RecyclerView.ViewHolder {
        private TextView mTitle;

        public HeaderViewHolder(@NonNull View itemView) {
            super(itemView);
            mTitle = itemView.findViewById(R.id.title_txt);
            itemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    int position = getAdapterPosition();
                    ItemObj obj = (ItemObj) filteredList.values().toArray()[position];
                    onClick.onItemClick(position, obj);
                }
            });
        }
    }

    /**
     * Holder for types 2 and 6. A tap on the field reports the real position, and a tap on the end
     * icon reports the same obj with -1.
     */
    public class SelectViewHolder extends RecyclerView.ViewHolder {
        private TextInputLayout hint_txt;
        private TextInputEditText input_txt;
        private CardView cardView;

        public SelectViewHolder(@NonNull View itemView) {
            super(itemView);
            hint_txt = itemView.findViewById(R.id.hint_txt);
            input_txt = itemView.findViewById(R.id.input_txt);
            cardView = itemView.findViewById(R.id.cardview);

            input_txt.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    int position = getAdapterPosition();
                    ItemObj obj = (ItemObj) filteredList.values().toArray()[position];
                    onClick.onItemClick(position, obj);
                }
            });

            hint_txt.setEndIconOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    int position = getAdapterPosition();
                    ItemObj obj = (ItemObj) filteredList.values().toArray()[position];
                    onClick.onItemClick(-1, obj);
                }
            });
        }
    }

    /**
     * Holder for type 3 rows. Each edit copies the full text into dataStr and reports the row.
     */
    public class DescriptionViewHolder extends RecyclerView.ViewHolder {
        private EditText description_txt;

        public DescriptionViewHolder(View itemView) {
            super(itemView);
            description_txt = itemView.findViewById(R.id.description_txt);
            description_txt.addTextChangedListener(new TextWatcher() {
                @Override
                public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {
                }

                @Override
                public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {
                }

                @Override
                public void afterTextChanged(Editable editable) {
                    int position = getAdapterPosition();
                    ItemObj obj = (ItemObj) filteredList.values().toArray()[position];
                    obj.dataStr = editable.toString();
                    onClick.onItemClick(position, obj);
                }
            });
        }
    }

    /**
     * Holder for type 4 rows. Only addPhotoLayout is looked up, and bind sets its enabled state.
     */
    public class PhotoViewHolder extends RecyclerView.ViewHolder {

        private LinearLayout addPhotoLayout;
        private TextInputLayout hint_txt;
        private TextInputEditText title_txt;

        public PhotoViewHolder(View itemView) {
            super(itemView);
            addPhotoLayout = itemView.findViewById(R.id.addPhotoLayout);
        }
    }

    /**
     * Holder for type 1 rows.
     */
    public class InputViewHolder extends RecyclerView.ViewHolder {

        private TextInputLayout hint_txt;
        private TextInputEditText title_txt;
        private CardView cardView;

        public InputViewHolder(@NonNull View itemView) {
            super(itemView);
            hint_txt = itemView.findViewById(R.id.hint_txt);
            title_txt = itemView.findViewById(R.id.title_txt);
            cardView = itemView.findViewById(R.id.cardview);

            title_txt.addTextChangedListener(new TextWatcher() {
                @Override
                public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {
                }

                @Override
                public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {
                }

                @Override
                public void afterTextChanged(Editable editable) {
                    // An edit made while the holder has no position is dropped instead of being
                    // stored.
                    if (getAdapterPosition() == RecyclerView.NO_POSITION) {
                        return;
                    }
                    ItemObj obj = (ItemObj) filteredList.values().toArray()[getAdapterPosition()];
                    obj.dataStr = editable.toString();
                    onClick.onItemClick(getAdapterPosition(), obj);
                }
            });
        }
    }

    /**
     * Holders read this field each time an event fires, so a new listener takes effect for holders
     * that already exist.
     */
    public void setOnClick(OnItemClicked onClick) {
        this.onClick = onClick;
    }
}
