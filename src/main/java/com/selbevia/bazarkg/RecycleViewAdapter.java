/*
 * Feeds a RecyclerView from a list of ItemObj rows, choosing one of eight row layouts by each
 * item's numeric type and binding its title, hint, JSON data and flags into it. Two lists are
 * kept: list holds all the data and filteredList holds what is shown. Both point to the same list
 * until the Filter from getFilter publishes its matches into filteredList and redraws. Click
 * positions handed to the callback index filteredList. setOnClick must be called before holders
 * are created, because most holders capture the callback in their constructor.
 */
package com.selbevia.bazarkg;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.drawable.Drawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Filter;
import android.widget.Filterable;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.selbevia.bazarkg.common.Utilities;
import com.selbevia.bazarkg.models.ItemObj;
import com.google.android.material.textfield.TextInputEditText;
import com.google.android.material.textfield.TextInputLayout;
import com.koushikdutta.ion.Ion;
import com.nex3z.flowlayout.FlowLayout;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class RecycleViewAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> implements Filterable {


    /**
     * Full, unfiltered data; the filter always searches this list, whatever filteredList currently
     * holds.
     */
    private List<ItemObj> list;
    private Context context;
    private OnItemClicked onClick;
    /**
     * Rows currently displayed; every position, count and view type is read from here, and it is
     * the same object as list until a filter result is published.
     */
    private List<ItemObj> filteredList;
    /**
     * Resources and package name are cached once so thumbnail drawables can be looked up by name
     * during binding.
     */
    private Resources resources;
    private String packageName;
    private JSONArray selectedData;

    /**
     * Starts unfiltered by pointing both fields at the caller's list itself, so the adapter and
     * the caller share one list object.
     */
    public RecycleViewAdapter(Context context, List<ItemObj> list) {
        this.context = context;
        this.list = list;
        this.filteredList = list;

        resources = context.getResources();
        packageName = context.getPackageName();
    }

    /**
     * Replaces the data and drops any active filter; it does not notify, so the caller has to call
     * notifyDataSetChanged afterwards for the rows to redraw.
     */
    public void setData(List<ItemObj> list){
        this.list = list;
        this.filteredList = list;
    }
    @Override
    public int getItemViewType(int position) {
        if(filteredList != null) {
            ItemObj obj = filteredList.get(position);
            if (obj != null) {
                return obj.type;
            }
        }
        return 0;
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup viewGroup, int type) {

        // Each supported type maps to its own layout and holder, and any other type leaves obj
        // null. The holders for types 16 and 18 take no callback, so those rows have no whole-row
        // click.
        View itemView = null;
        RecyclerView.ViewHolder obj = null;
            switch (type) {
                case 0:
                    itemView = LayoutInflater.from(viewGroup.getContext()).inflate(R.layout.row_type_header, viewGroup, false);
                    obj = new HeaderViewHolder(itemView, onClick);
                    break;
                case 16:
                    itemView = LayoutInflater.from(viewGroup.getContext()).inflate(R.layout.row_type_thumb, viewGroup, false);
                    obj = new ThumbViewHolder(itemView);
                    break;
                case 5:
                    itemView = LayoutInflater.from(viewGroup.getContext()).inflate(R.layout.row_type_label, viewGroup, false);
                    obj = new LabelViewHolder(itemView, onClick);
                    break;
                case 21:
                    itemView = LayoutInflater.from(viewGroup.getContext()).inflate(R.layout.row_type_label_with_icon, viewGroup, false);
                    obj = new LabelWithIconViewHolder(itemView, onClick);
                    break;
                case 18:
                    itemView = LayoutInflater.from(viewGroup.getContext()).inflate(R.layout.row_type_balance, viewGroup, false);
                    obj = new BalanceViewHolder(itemView);
                    break;
                case 26:
                    itemView = LayoutInflater.from(viewGroup.getContext()).inflate(R.layout.row_type_left_right_label_with_action, viewGroup, false);
                    obj = new LabelLeftRightWithActionViewHolder(itemView, onClick);
                    break;
                case 17:
                    itemView = LayoutInflater.from(viewGroup.getContext()).inflate(R.layout.row_type_label_with_action, viewGroup, false);
                    obj = new LabelWithActionViewHolder(itemView, onClick);
                    break;
                case 25:
                    itemView = LayoutInflater.from(viewGroup.getContext()).inflate(R.layout.row_type_search_item, viewGroup, false);
                    obj = new SearchItemViewHolder(itemView, onClick);
            }
        return obj;
    }
    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int pasition) {
        ThumbViewHolder thumbViewHolder;
        HeaderViewHolder headerViewHolder;
        LabelWithIconViewHolder labelWithIconViewHolder;
        // Copied to a final local so the thumbnail click listeners below capture the position as
        // it was at bind time.
        final int position = pasition;
        // Binding reads from filteredList, the same list getItemViewType used, so the holder's
        // class matches the item's type.
        final ItemObj object = filteredList.get(position);
        if(object != null) {

            switch (object.type) {
                case 0:
                    headerViewHolder = (HeaderViewHolder) holder;
                    headerViewHolder.title_txt.setText(object.title);
                    break;
                case 16:
                    thumbViewHolder = (ThumbViewHolder) holder;
                    final FlowLayout flowLayout = thumbViewHolder.flowLayout;
                    // Clears tiles left by a previously bound item right away, so a recycled
                    // holder does not show them while the posted rebuild is pending, and an item
                    // with no selectedData stays empty.
                    flowLayout.removeAllViews();
                    if(object.selectedData != null) {
                        // thumbnails are sized from the layout width, so wait until it is measured
                        flowLayout.post(new Runnable() {
                            public void run() {
                                try {
                                    // selectedData is a JSON array in text form, and each element
                                    // needs a string key; a JSONException ends the loop, keeping
                                    // only the tiles added before it.
                                    JSONArray data = new JSONArray(object.selectedData);
                                    flowLayout.removeAllViews();
                                    int cols = 3;
                                    int itemWidth = (int) Math.floor(flowLayout.getWidth() / cols);
                                    for (int k = 0; k < data.length(); k++) {
                                        JSONObject rowObj = data.getJSONObject(k);
                                        final JSONObject rowObjFinal = rowObj;
                                        // The drawable name is the key with dashes turned into
                                        // underscores plus an _ic suffix, so a key such as
                                        // used-car looks up @drawable/used_car_ic.
                                        String rowName = "@drawable/" + rowObj.getString("key").replace("-","_") + "_ic";
                                        int resourceId = resources.getIdentifier(rowName, null, packageName);
                                        // getIdentifier returns 0 when no such drawable exists;
                                        // the tile then falls back to the placeholder image,
                                        // picking the dark variant in night mode.
                                        if(resourceId == 0) {
                                            String noImgName = Utilities.isNightMode(context) ? "no_image_dark" : "no_image";
                                            rowName = "@drawable/" + noImgName;
                                            resourceId = resources.getIdentifier(rowName, null, packageName);
                                        }
                                        Drawable image = resources.getDrawable(resourceId);

                                        View v = LayoutInflater.from(context).inflate(R.layout.row_thumb_item, null);
                                        ImageView imageView = v.findViewById(R.id.thumbnail_image);
                                        imageView.setImageDrawable(image);

                                        RelativeLayout layName = (RelativeLayout) v.findViewById(R.id.thumbLayout);
                                        ViewGroup.LayoutParams layoutParams = layName.getLayoutParams();
                                        // Width and height get the same value, so every tile is
                                        // square.
                                        layoutParams.width = layoutParams.height = itemWidth - 15;
                                        layName.setLayoutParams(layoutParams);

                                        // Tile clicks read the adapter's onClick field at tap
                                        // time, so unlike whole-row clicks they use whatever
                                        // callback is set when tapped.
                                        layName.setOnClickListener(new View.OnClickListener() {
                                            public void onClick(View view) {
                                                // The tapped tile's JSON object is written into the
                                                // item's dataStr before the callback, which is how
                                                // the listener learns which tile was chosen; it
                                                // overwrites any earlier dataStr on that item.
                                                object.dataStr = rowObjFinal.toString();
                                                // Passes the bind-time position rather than the
                                                // holder's current adapter position.
                                                onClick.onItemClick(position, object);
                                            }
                                        });

                                        flowLayout.addView(v);
                                    }
                                    // The FlowLayout is emptied before adding, so a rebind
                                    // rebuilds the thumbnails instead of appending them again.
                                }catch (JSONException e) {}
                            }
                        });
                    }
                    break;
                case 18:
                    BalanceViewHolder balanceViewHolder = (BalanceViewHolder) holder;
                    // The balance row puts hint in the balance view and title in the id view.
                    balanceViewHolder.balance_txt.setText(object.hint);
                    balanceViewHolder.id_txt.setText(object.title);
                    break;
                case 26:
                    LabelLeftRightWithActionViewHolder labelLeftRightWithActionViewHolder = (LabelLeftRightWithActionViewHolder) holder;
                    labelLeftRightWithActionViewHolder.title_txt.setText(object.title);
                    labelLeftRightWithActionViewHolder.number_txt.setText(object.hint);

                    // Visibility is set in both branches, here and in types 21 and 17, because a
                    // recycled holder may still carry the arrow state of the item it showed
                    // before.
                    if(object.isShowArrowIcon){
                        labelLeftRightWithActionViewHolder.arrow_ico.setVisibility(View.VISIBLE);
                    }else{
                        labelLeftRightWithActionViewHolder.arrow_ico.setVisibility(View.GONE);
                    }
                    break;
                case 5:
                    LabelViewHolder labelViewHolder = (LabelViewHolder) holder;
                    labelViewHolder.title_txt.setText(object.title);
                    break;
                case 21:
                    labelWithIconViewHolder = (LabelWithIconViewHolder) holder;
                    labelWithIconViewHolder.title_txt.setText(object.title);

                    if(object.isShowArrowIcon){
                        labelWithIconViewHolder.arrow_ico.setVisibility(View.VISIBLE);
                    }else{
                        labelWithIconViewHolder.arrow_ico.setVisibility(View.GONE);
                    }

                    try {
                        // For type 21, dataStr must be a JSON object with an integer id; the id is
                        // built into the category icon address, and Ion shows no_image while
                        // loading and on error. If parsing fails, no load is started for this
                        // bind.
                        JSONObject dataObj = new JSONObject(object.dataStr);
                        Ion.with(labelWithIconViewHolder.cat_ico)
                                .placeholder(R.drawable.no_image)
                                .error(R.drawable.no_image)
                                .load("https://cdn.classifieds.example/media/icons/cat-"+dataObj.getInt("id")+"@3x.png");
                    } catch (JSONException e) {

                    }
                    break;
                case 17:
                    LabelWithActionViewHolder labelWithActionViewHolder = (LabelWithActionViewHolder) holder;
                    labelWithActionViewHolder.title_txt.setText(object.title);
                    if(object.isShowArrowIcon){
                        labelWithActionViewHolder.arrow_ico.setVisibility(View.VISIBLE);
                    }else{
                        labelWithActionViewHolder.arrow_ico.setVisibility(View.GONE);
                    }
                    break;
                case 25:
                    SearchItemViewHolder searchItemViewHolder = (SearchItemViewHolder) holder;
                    searchItemViewHolder.title_txt.setText(object.title);
                    // hint goes through Utilities.getBreadcrumbFull before it is shown as the
                    // category line.
                    searchItemViewHolder.cat_txt.setText(Utilities.getBreadcrumbFull(object.hint));
                    break;
                default:
                    break;
            }

            // Selection compares the item's own selectedIndex with the row's position in
            // filteredList; an item at position 3 with selectedIndex 3 is drawn selected.
            holder.itemView.setSelected(object.selectedIndex == position);

            // Hidden items stay in the list but collapse to a 0 by 0 row; the else branch restores
            // full width and wrapped height because a recycled holder may still have the collapsed
            // params.
            if(object.isHidden){
                holder.itemView.setVisibility(View.GONE);
                holder.itemView.setLayoutParams(new RecyclerView.LayoutParams(0, 0));
            }else{
                holder.itemView.setVisibility(View.VISIBLE);
                holder.itemView.setLayoutParams(new RecyclerView.LayoutParams(RecyclerView.LayoutParams.MATCH_PARENT, RecyclerView.LayoutParams.WRAP_CONTENT));
            }
        }
    }

    @Override
    public int getItemCount() {
        // Counts filteredList, so the count follows the last published filter or setData call.
        return filteredList.size();
    }
    public Filter getFilter() {
        // A new Filter is made on each call; by the Android Filter contract, performFiltering runs
        // on a worker thread and publishResults on the UI thread.
        return new Filter() {
            @Override
            protected FilterResults performFiltering(CharSequence charSequence) {
                String charString = charSequence.toString();

                List<ItemObj> resultList = list;
                // An empty query restores the full list object itself, not a copy.
                if (charString.isEmpty()) {
                    resultList = list;
                } else {

                    // Matching is a case-insensitive substring test on title, so a query of Car
                    // matches a title of Used cars; type 0 rows are skipped. If list is empty the
                    // loop never runs and the empty full list is returned.
                    List<ItemObj> fList = new ArrayList<>();
                    for (int i = 0; i < list.size(); i++) {
                        ItemObj item = (ItemObj) list.get(i);
                        // header rows are never part of the search results
                        if (item.type != 0) {
                            boolean isFound = item.title.toLowerCase().contains(charString.toLowerCase());
                            if(isFound) {
                                fList.add(item);
                            }
                        }
                        resultList = fList;
                    }
                }

                FilterResults filterResults = new FilterResults();
                filterResults.values = resultList;
                return filterResults;
            }

            @Override
            protected void publishResults(CharSequence constraint, FilterResults results) {
                // Swapping filteredList and redrawing every row is the only place the filter's
                // result takes effect.
                filteredList = (List<ItemObj>) results.values;
                notifyDataSetChanged();
            }
        };
    }

    /**
     * Only the adapter field changes; holders already built keep the callback they were created
     * with.
     */
    public void setOnClick(OnItemClicked onClick)
    {
        this.onClick = onClick;
    }

    /**
     * Receives the row's position in filteredList and its item; for thumbnail tiles the item's
     * dataStr holds the tapped tile's JSON.
     */
    public interface OnItemClicked {
        void onItemClick(int position, ItemObj obj);
    }

    public class HeaderViewHolder extends RecyclerView.ViewHolder {
        private TextView title_txt;

        public HeaderViewHolder(View itemView, final OnItemClicked onClick) {
            super(itemView);
            title_txt = (TextView)itemView.findViewById(R.id.title_txt);
            // The whole-row click looks up the item by the holder's adapter position at tap time,
            // so it follows later inserts and filter changes; the other clickable holders use the
            // same pattern.
            itemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    int position = getAdapterPosition();
                    ItemObj obj = (ItemObj) filteredList.get(position);
                    onClick.onItemClick(position, obj);
                }
            });
        }

    }
    /**
     * Plain label row; binding for type 5 sets only the title.
     */
    public class LabelViewHolder extends RecyclerView.ViewHolder {
        private TextView title_txt;
        private ImageView arrow_ico;

        public LabelViewHolder(View itemView, final OnItemClicked onClick) {
            super(itemView);
            title_txt = (TextView)itemView.findViewById(R.id.title_txt);
            arrow_ico = (ImageView)itemView.findViewById(R.id.arrow_ico);
            itemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    int position = getAdapterPosition();
                    ItemObj obj = (ItemObj) filteredList.get(position);
                    onClick.onItemClick(position, obj);
                }
            });
        }
    }
    /**
     * Label row with a remote category icon in cat_ico, filled by Ion during binding, plus an
     * optional arrow.
     */
    public class LabelWithIconViewHolder extends RecyclerView.ViewHolder {
        private TextView title_txt;
        private ImageView arrow_ico;
        private ImageView cat_ico;

        public LabelWithIconViewHolder(View itemView, final OnItemClicked onClick) {
            super(itemView);
            title_txt = (TextView)itemView.findViewById(R.id.title_txt);
            arrow_ico = (ImageView)itemView.findViewById(R.id.arrow_ico);
            cat_ico = (ImageView)itemView.findViewById(R.id.cat_ico);
            itemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    int position = getAdapterPosition();
                    ItemObj obj = (ItemObj) filteredList.get(position);
                    onClick.onItemClick(position, obj);
                }
            });
        }
    }
    /**
     * Search result row: the title plus a breadcrumb line built from hint.
     */
    public class SearchItemViewHolder extends RecyclerView.ViewHolder {
        private TextView title_txt;
        private TextView cat_txt;
        private ImageView search_ico;

        public SearchItemViewHolder(View itemView, final OnItemClicked onClick) {
            super(itemView);
            title_txt = (TextView)itemView.findViewById(R.id.title_txt);
            cat_txt = (TextView)itemView.findViewById(R.id.cat_txt);
            search_ico = (ImageView)itemView.findViewById(R.id.search_ico);

            itemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    int position = getAdapterPosition();
                    ItemObj obj = (ItemObj) filteredList.get(position);
                    onClick.onItemClick(position, obj);
                }
            });
        }
    }
    /**
     * Row with the title on one side, hint in number_txt on the other, and an optional arrow.
     */
    public class LabelLeftRightWithActionViewHolder extends RecyclerView.ViewHolder {
        private TextView title_txt;
        private TextView number_txt;
        private ImageView arrow_ico;

        public LabelLeftRightWithActionViewHolder(View itemView, final OnItemClicked onClick) {
            super(itemView);
            title_txt = (TextView)itemView.findViewById(R.id.title_txt);
            number_txt = (TextView)itemView.findViewById(R.id.number_txt);
            arrow_ico = (ImageView)itemView.findViewById(R.id.arrow_ico);

            itemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    int position = getAdapterPosition();
                    ItemObj obj = (ItemObj) filteredList.get(position);
                    onClick.onItemClick(position, obj);
                }
            });

        }
    }
    /**
     * Shows two texts and sets no click handling.
     */
    public class BalanceViewHolder extends RecyclerView.ViewHolder {
        private TextView balance_txt;
        private TextView id_txt;

        public BalanceViewHolder(View itemView) {
            super(itemView);
            balance_txt = (TextView)itemView.findViewById(R.id.balance_txt);
            id_txt = (TextView)itemView.findViewById(R.id.id_txt);
        }
    }
    /**
     * Binding fills flowLayout with tiles; clicks are handled per tile, not per row.
     */
    public class ThumbViewHolder extends RecyclerView.ViewHolder {
        private TextInputEditText title_txt;
        private TextInputLayout hint_txt;
        private FlowLayout flowLayout;

        public ThumbViewHolder(View itemView) {
            super(itemView);
            flowLayout = (FlowLayout)itemView.findViewById(R.id.flowLayout);
        }
    }
    /**
     * Title with an optional arrow; the whole row is clickable.
     */
    public class LabelWithActionViewHolder extends RecyclerView.ViewHolder {
        private TextView title_txt;
        private ImageView arrow_ico;

        public LabelWithActionViewHolder(View itemView, final OnItemClicked onClick) {
            super(itemView);
            title_txt = (TextView)itemView.findViewById(R.id.title_txt);
            arrow_ico = (ImageView)itemView.findViewById(R.id.arrow_ico);

            itemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    int position = getAdapterPosition();
                    ItemObj obj = (ItemObj) filteredList.get(position);
                    onClick.onItemClick(position, obj);
                }
            });
        }
    }
}
