/*
 * Drives a form-like RecyclerView for posting or editing an ad. Each ItemObj in an ordered map
 * becomes one row, and its numeric type picks both the layout and how the row is bound.
 * onBindViewHolder copies the item's strings into the row's views. Each holder's listeners write
 * user input back into that same ItemObj (mostly dataStr, often as a small JSON string) and then
 * report it through the shared OnItemClicked callback. The displayed map, context, callback and
 * SharedData are static, so the static holders reach them without an adapter reference; they find
 * their item by indexing the map's values in insertion order. getFilter narrows the map by title,
 * and the YouTube and search rows call the backend through ApiRestClient.
 */
package com.selbevia.bazarkg;

import android.content.Context;
import android.content.res.Resources;
import android.os.Handler;
import android.os.Looper;
import android.text.Editable;
import android.text.InputType;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.Filter;
import android.widget.Filterable;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.SearchView;
import android.widget.Switch;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.cardview.widget.CardView;
import androidx.recyclerview.widget.DefaultItemAnimator;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.selbevia.bazarkg.common.ApiRestClient;
import com.selbevia.bazarkg.common.SharedData;
import com.selbevia.bazarkg.common.Utilities;
import com.selbevia.bazarkg.libs.WebViewTouchClickListener;
import com.selbevia.bazarkg.models.ItemObj;
import com.selbevia.bazarkg.models.MapViewObj;
import com.google.android.material.textfield.TextInputEditText;
import com.google.android.material.textfield.TextInputLayout;
import com.koushikdutta.ion.Ion;
import com.loopj.android.http.JsonHttpResponseHandler;
import com.loopj.android.http.RequestParams;
import com.nex3z.flowlayout.FlowLayout;

import cz.msebera.android.httpclient.Header;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class PostAdAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> implements Filterable  {

    /**
     * Full ordered item map; filtering always starts from this map, never from the filtered one.
     */
    private LinkedHashMap<String, ItemObj> list;
    /**
     * Map that is actually shown and indexed by position. It is static, so assigning it in any
     * constructor, in setData or in publishResults changes what every holder of every adapter
     * instance reads. Holders find their item with filteredList.values().toArray()[position],
     * which copies all values on each call, so positions follow the map's insertion order.
     */
    private static LinkedHashMap<String, ItemObj> filteredList;
    /**
     * Static because the static holder classes use it for RecycleViewAdapter, ApiRestClient and
     * the EditAdActivity check; each constructor overwrites it with the latest context.
     */
    private static Context context;
    private Resources resources;
    /**
     * The single listener every holder reports to. It is static so that holders created after
     * setOnClick still see it; it has to be set before the user touches any row, because the
     * handlers call it directly.
     */
    private static OnItemClicked onClick;
    /**
     * Read only by SearchViewHolder's constructor, so setApp has to run before the first search
     * row (type 24) is created.
     */
    private static SharedData app;
    /**
     * Entries are compared by their "id" to pre-check multiselect checkbox rows (type 12); null
     * leaves every such checkbox unchecked.
     */
    private JSONArray selectedData;

    /**
     * Both constructors point list and filteredList at the same map, so until a filter runs, an
     * edit to an item shows through both.
     */
    public PostAdAdapter(Context context, LinkedHashMap<String, ItemObj> list) {
        this.context = context;
        this.list = list;
        this.filteredList = list;
        resources = context.getResources();
    }

    /**
     * Same as the other constructor, plus selectedData, which only the binding of type 12 rows
     * uses.
     */
    public PostAdAdapter(Context context, LinkedHashMap<String, ItemObj> list, JSONArray selectedData) {
        this.context = context;
        this.list = list;
        this.filteredList = list;
        this.selectedData = selectedData;
        resources = context.getResources();
    }

    /**
     * Points both maps at the same new object, which also drops any active filter result, but does
     * not notify; the caller has to refresh the RecyclerView afterwards.
     */
    public void setData(LinkedHashMap<String, ItemObj> list) {
        this.list = list;
        this.filteredList = list;
    }

    /**
     * Stores into the static field, so the value applies to every adapter instance.
     */
    public void setApp(SharedData _app) {
        app = _app;
    }

    @Override
    public int getItemViewType(int position) {
        // A null map falls back to 0, the header layout.
        int type = 0;
        if(filteredList != null) {
            // Example: with items inserted as A (type 0) then B (type 1), position 1 yields B and
            // view type 1. A null value also yields 0.
            ItemObj item = (ItemObj) filteredList.values().toArray()[position];
            if(item != null) {
                type = item.type;
            }
        }
        return type;
    }

    @NonNull
    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        // Type codes map to layouts. Codes 6 and 15 reuse the select layout and holder of type 2,
        // so they bind exactly like it.
        switch (viewType) {
            case 0:
                // header layout inflation
                View v0 = LayoutInflater.from(parent.getContext()).inflate(R.layout.row_type_header, parent, false);
                return new HeaderViewHolder(v0);
            case 1: //Input type
                View v1 = LayoutInflater.from(parent.getContext()).inflate(R.layout.row_type_input, parent, false);
                return new InputViewHolder(v1);
            case 2: //Select type
                View v2 = LayoutInflater.from(parent.getContext()).inflate(R.layout.row_type_select, parent, false);
                return new SelectViewHolder(v2);
            case 3: //Textarea type
                View v3 = LayoutInflater.from(parent.getContext()).inflate(R.layout.row_type_textarea, parent, false);
                return new DescriptionViewHolder(v3);
            // Photo rows have no case in onBindViewHolder; their setup happens in
            // PhotoViewHolder's constructor, and binding only applies the shared selection and
            // visibility steps at the end.
            case 4: //Photo type
                View v4 = LayoutInflater.from(parent.getContext()).inflate(R.layout.row_type_photo, parent, false);
                return new PhotoViewHolder(v4);
            case 5: //Label type
                View v5 = LayoutInflater.from(parent.getContext()).inflate(R.layout.row_type_label, parent, false);
                return new LabelViewHolder(v5);
            case 6: //Multiselect type
            case 15:
                View v6 = LayoutInflater.from(parent.getContext()).inflate(R.layout.row_type_select, parent, false);
                return new SelectViewHolder(v6);
            case 7: //Switch type
                View v7 = LayoutInflater.from(parent.getContext()).inflate(R.layout.row_type_switch, parent, false);
                return new SwitchViewHolder(v7);
            case 8: //PostAd button type
                View v8 = LayoutInflater.from(parent.getContext()).inflate(R.layout.row_post_ad_btn, parent, false);
                return new PostAdHolder(v8);
            case 9: //YouTube link type
                View v9 = LayoutInflater.from(parent.getContext()).inflate(R.layout.row_type_youtube, parent, false);
                return new YoutubeViewHolder(v9);
            case 10: //Location map type
                View v10 = LayoutInflater.from(parent.getContext()).inflate(R.layout.row_type_map, parent, false);
                return new MapViewHolder(v10);
            case 11: //Range type
                View v11 = LayoutInflater.from(parent.getContext()).inflate(R.layout.row_type_range, parent, false);
                return new RangeViewHolder(v11);
            case 12: //Multiselect item type
                View v12 = LayoutInflater.from(parent.getContext()).inflate(R.layout.row_type_checked_label, parent, false);
                return new LabelCheckedViewHolder(v12);
            case 13: //Multiselect header type
                View v13 = LayoutInflater.from(parent.getContext()).inflate(R.layout.row_type_checked_header, parent, false);
                return new HeaderCheckedViewHolder(v13);
            case 14: //Price type
                View v14 = LayoutInflater.from(parent.getContext()).inflate(R.layout.row_type_price, parent, false);
                return new PriceViewHolder(v14);
            case 16: //Add User phone type
                View v15 = LayoutInflater.from(parent.getContext()).inflate(R.layout.row_type_button, parent, false);
                return new AddUserPhoneHolder(v15);
            case 22: //Category modal dialog open type
                View v16 = LayoutInflater.from(parent.getContext()).inflate(R.layout.row_type_category, parent, false);
                return new CategoryViewHolder(v16);
            case 23: //Title type
                View v17 = LayoutInflater.from(parent.getContext()).inflate(R.layout.row_type_title, parent, false);
                return new TitleViewHolder(v17);
            case 24: //Search type
                View v18 = LayoutInflater.from(parent.getContext()).inflate(R.layout.row_type_search, parent, false);
                return new SearchViewHolder(v18);
        }

        return null;
    }

    @Override
    public void onBindViewHolder(@NonNull RecyclerView.ViewHolder viewHolder, int viewPosition) {

        // Copied into a final local so the clear-icon listener created below can capture it; that
        // listener keeps the position from this bind.
        final int position = viewPosition;
        // Looks the item up by index into the values of the static filtered map. Positions count
        // hidden items too, since hiding is done on the view, not by removing entries.
        final ItemObj currentItem = (ItemObj) filteredList.values().toArray()[viewPosition];

        if(currentItem != null) {

            // These are filled in by the type branches and applied after the switch. A branch that
            // sets viewCard gets the shared margin and error-background treatment; branches that
            // leave it null (header, post button, multiselect header) skip that step. Label and
            // checked-label rows set margin to 0, so their cards get no side margins.
            ViewGroup.MarginLayoutParams params = null;
            LinearLayout.LayoutParams layoutParamsLinear = null;
            int margin = (int) resources.getDimension(R.dimen.margin_s);
            View viewCard = null;

            switch (currentItem.type){
                case 0: //Header type
                    ((HeaderViewHolder) viewHolder).mTitle.setText(currentItem.title);
                    break;
                case 1: //Input type
                    InputViewHolder inputViewHolder = (InputViewHolder) viewHolder;
                    viewCard = inputViewHolder.cardView;

                    String inputHint = currentItem.hint;
                    // The asterisk is added only when the item is required and its title is
                    // non-empty. Example: hint "Phone", required, title "x" gives "Phone " plus
                    // the asteriskred string, while an empty title leaves just "Phone".
                    if(!(currentItem.isRequired && !currentItem.title.isEmpty()))  {
                        inputHint = currentItem.hint;
                    } else {
                        inputHint += " " + resources.getString(R.string.asteriskred);
                    }

                    inputViewHolder.hint_txt.setHint(inputHint);
                    final TextInputEditText inputTxt = inputViewHolder.title_txt;
                    // setText fires the InputViewHolder TextWatcher, so binding also writes this
                    // text back into dataStr and calls onItemClick for the row. A null or empty
                    // dataStr becomes an empty string, which clears text left over in a recycled
                    // holder.
                    if(currentItem.dataStr != null && !currentItem.dataStr.isEmpty()) {
                        inputTxt.setText(currentItem.dataStr);
                    } else {
                        inputTxt.setText("");
                    }

                    // inputType 1 selects digits only, 3 selects digits with a decimal point, and
                    // anything else selects plain text. It is set on every bind because holders
                    // are reused across items.
                    if(currentItem.inputType == 1) {
                        inputTxt.setInputType(InputType.TYPE_CLASS_NUMBER);
                    } else if(currentItem.inputType == 3) {
                        inputTxt.setInputType(InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_FLAG_DECIMAL);
                    } else {
                        inputTxt.setInputType(InputType.TYPE_CLASS_TEXT);
                    }

                    break;

                case 2: //Select type
                case 6: //Multiselect type
                case 15:
                    SelectViewHolder selectViewHolder = (SelectViewHolder) viewHolder;
                    // Select rows show the chosen value from title and the field label from hint;
                    // isEnabled decides whether the field can be used.
                    selectViewHolder.input_txt.setText(currentItem.title);
                    selectViewHolder.input_txt.setEnabled(currentItem.isEnabled);

                    viewCard = selectViewHolder.cardView;

                    String selectHint = currentItem.hint;
                    if(currentItem.isRequired)  {
                        selectHint += " " + resources.getString(R.string.asteriskred);
                    }

                    TextInputLayout hintTxt = selectViewHolder.hint_txt;
                    hintTxt.setHint(selectHint);

                    // The clear icon appears only when both flags hold, so a disabled select row
                    // shows no clear icon.
                    if(currentItem.isShowClearIcon && currentItem.isEnabled) {
                        hintTxt.setEndIconMode(TextInputLayout.END_ICON_CLEAR_TEXT);
                    } else {
                        hintTxt.setEndIconMode(TextInputLayout.END_ICON_NONE);
                    }

                    // A clear click reports position -1 instead of the row position, which lets
                    // the listener tell a clear apart from an ordinary select click. The item is
                    // still found through the position captured at bind time.
                    hintTxt.setEndIconOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            ItemObj objItem = (ItemObj) filteredList.values().toArray()[position];
                            onClick.onItemClick(-1, objItem);
                        }
                    });

                    break;

                case 3: //Textarea type
                    DescriptionViewHolder descriptionViewHolder = (DescriptionViewHolder) viewHolder;
                    viewCard = descriptionViewHolder.cardView;

                    String descriptionHint = currentItem.hint;
                    if(currentItem.isRequired)  {
                        descriptionHint += " " + resources.getString(R.string.asteriskred);
                    }
                    // Description rows carry their label, with the asterisk for required items, in
                    // a separate header text.
                    descriptionViewHolder.headerTitle_txt.setText(descriptionHint);

                    // setText fires the holder's watcher, which stores the trimmed text back into
                    // dataStr.
                    if(currentItem.dataStr != null) {
                        descriptionViewHolder.description_txt.setText(currentItem.dataStr);
                    }
                    break;

                case 5: //Label type
                    LabelViewHolder labelViewHolder = (LabelViewHolder) viewHolder;
                    // title may carry a prefix separated by "__", and only the second part is
                    // shown. Example: "x__Label" shows "Label"; a title without "__" is shown as
                    // it is; with several separators only the part at index 1 is used.
                    String[] labelStatuses = currentItem.title.split("__");

                    String label = currentItem.title;
                    if(labelStatuses.length > 1) {
                        label = labelStatuses[1];
                    }

                    labelViewHolder.title_txt.setText(label);

                    viewCard = labelViewHolder.cardView;
                    margin = 0;

                    break;
                case 7: //Switch type
                    SwitchViewHolder switchViewHolder = (SwitchViewHolder) viewHolder;
                    // Switch rows use hint as their visible text.
                    switchViewHolder.title_txt.setText(currentItem.hint);

                    viewCard = switchViewHolder.cardView;

                    Switch switchBtn = switchViewHolder.switch_btn;

                    // dataStr is expected to be JSON with a boolean "status", and null means
                    // unchecked. Malformed JSON or a missing key skips both the tag and the
                    // checked-state update.
                    try {
                        boolean isSwitchChecked = false;

                        if(currentItem.dataStr != null) {
                            JSONObject jsonObject = new JSONObject(currentItem.dataStr);
                            isSwitchChecked = jsonObject.getBoolean("status");
                        }

                        // The tag has to be set before setChecked. If the new state differs from
                        // the recycled switch's state, setChecked fires the holder's listener,
                        // which builds dataStr from this tag. Example: tag "Delivery" with status
                        // true yields {"status":true,"value":"Delivery"}.
                        switchBtn.setTag(currentItem.hint);
                        switchBtn.setChecked(isSwitchChecked);

                    } catch (JSONException e) {
                        //
                    }

                    break;

                case 8: //Button type
                    PostAdHolder postAdHolder = (PostAdHolder) viewHolder;
                    // title is the button caption; the click itself is wired in PostAdHolder.
                    postAdHolder.postad_btn.setText(currentItem.title);
                    break;

                case 9: //YouTube type
                    YoutubeViewHolder youtubeViewHolder = (YoutubeViewHolder) viewHolder;
                    viewCard = youtubeViewHolder.cardView;

                    final TextInputEditText youtubeTxt = youtubeViewHolder.title_txt;
                    final ImageView youtubeThumbnail = youtubeViewHolder.youtube_thumbnail;

                    // selectedData holds the thumbnail image URL once a link has been validated.
                    // While it is present, the link field is locked and the image is shown;
                    // otherwise the field is editable and the image is hidden.
                    if(currentItem.selectedData != null && !currentItem.selectedData.isEmpty()) {

                        Ion.with(youtubeThumbnail)
                                .placeholder(R.drawable.no_image)
                                .error(R.drawable.no_image)
                                .load(currentItem.selectedData);

                        youtubeTxt.setEnabled(false);
                        youtubeTxt.setText(currentItem.dataStr);

                        youtubeThumbnail.setVisibility(View.VISIBLE);
                    } else {
                        youtubeTxt.setEnabled(true);
                        youtubeThumbnail.setVisibility(View.GONE);
                    }

                    break;

                case 10: //Location map type
                    WebView mapView = ((MapViewHolder) viewHolder).mapView;
                    viewCard = ((MapViewHolder) viewHolder).cardView;

                    //The map is created only once so it is not reloaded on scroll or data update
                    try {
                        // obj caches the map per item, and the web view's tag marks the item it
                        // was loaded for. If the JSON is missing latitude or longitude, obj stays
                        // null and creation is tried again on the next bind.
                        if(currentItem.obj == null || mapView.getTag() != currentItem) {

                            // dataStr supplies the default coordinates. A non-null selectedData
                            // overrides them and sets isSelectedInt to 2 instead of 0 for
                            // MapViewObj. Example: latitude "42.8" and longitude "74.6" give
                            // "42.8,74.6,16". Both keys are read with getString, so numeric JSON
                            // values arrive as text.
                            JSONObject jsonObject = new JSONObject(currentItem.dataStr);
                            int isSelectedInt = 0;
                            if(currentItem.selectedData != null) {
                                jsonObject = new JSONObject(currentItem.selectedData);
                                isSelectedInt = 2;
                            }

                            String latlong = jsonObject.getString("latitude") + "," + jsonObject.getString("longitude");

                            currentItem.obj = new MapViewObj(mapView, latlong + ",16", context, isSelectedInt);
                            mapView.setTag(currentItem);
                        }
                    } catch (JSONException e) {
                        //
                    }

                    break;

                case 11: //Range type
                    viewCard = ((RangeViewHolder) viewHolder).cardView;

                    // Range rows use hint to label the "from" field and title to label the "to"
                    // field. Focus is cleared before the texts are set because both watchers write
                    // back only while their own field is focused, so the setText calls below leave
                    // dataStr untouched.
                    try {
                        ((RangeViewHolder) viewHolder).hintFrom_txt.setHint(currentItem.hint);
                        ((RangeViewHolder) viewHolder).hintTo_txt.setHint(currentItem.title);

                        ((RangeViewHolder) viewHolder).titleFrom_txt.clearFocus();
                        ((RangeViewHolder) viewHolder).titleTo_txt.clearFocus();
                        // dataStr is JSON with "from" and "to" strings, for example
                        // {"from":"100","to":"500"}; null clears both fields. A missing key
                        // throws, and a field already set before the throw keeps its new text.
                        if(currentItem.dataStr != null) {
                            JSONObject jsonObject = new JSONObject(currentItem.dataStr);

                            ((RangeViewHolder) viewHolder).titleFrom_txt.setText(jsonObject.getString("from"));
                            ((RangeViewHolder) viewHolder).titleTo_txt.setText(jsonObject.getString("to"));
                        } else {
                            ((RangeViewHolder) viewHolder).titleFrom_txt.setText("");
                            ((RangeViewHolder) viewHolder).titleTo_txt.setText("");
                        }

                    } catch (JSONException e) {
                        //
                    }

                    break;
                case 14: //Price type
                    PriceViewHolder priceViewHolder = (PriceViewHolder) viewHolder;
                    viewCard = priceViewHolder.cardView;

                    String priceHint = currentItem.hint;
                    // Here the asterisk depends on a non-empty hint, not on a non-empty title as
                    // in input rows.
                    if((currentItem.isRequired && !currentItem.hint.isEmpty()))  {
                        priceHint += " " + resources.getString(R.string.asteriskred);
                    }

                    priceViewHolder.hint_txt.setHint(priceHint);
                    // setText below fires the PriceViewHolder watcher, which stores the same text
                    // and calls onItemClick for the row.
                    priceViewHolder.title_txt.setEnabled(currentItem.isEnabled);
                    if(currentItem.dataStr != null && !currentItem.dataStr.isEmpty()) {
                        priceViewHolder.title_txt.setText(currentItem.dataStr);
                    } else {
                        priceViewHolder.title_txt.setText("");
                    }

                    // The clear icon follows isEnabled alone.
                    if(currentItem.isEnabled) {
                        priceViewHolder.hint_txt.setEndIconMode(TextInputLayout.END_ICON_CLEAR_TEXT);
                    } else {
                        priceViewHolder.hint_txt.setEndIconMode(TextInputLayout.END_ICON_NONE);
                    }

                    break;

                case 12: //Multiselect checkbox type
                    LabelCheckedViewHolder labelCheckedViewHolder = (LabelCheckedViewHolder) viewHolder;
                    labelCheckedViewHolder.title_txt.setText(currentItem.title);

                    viewCard = labelCheckedViewHolder.cardView;

                    CheckBox checkboxBtn = labelCheckedViewHolder.checkbox_btn;

                    try {
                        // dataStr must hold JSON with an integer "id". That id becomes the
                        // checkbox tag, which the holder's listener reads.
                        JSONObject jsonObject = new JSONObject(currentItem.dataStr);
                        int catId = jsonObject.getInt("id");
                        checkboxBtn.setTag(catId);
                        // The box is reset to unchecked first so a recycled checkbox does not
                        // carry the previous item's state. Each setChecked that changes the state
                        // fires the holder's listener, which rewrites dataStr as
                        // {"status","id","name"}. That JSON still carries "id", so later binds
                        // parse it the same way.
                        checkboxBtn.setChecked(false);

                        if(selectedData != null) {
                            // A linear scan: the box ends up checked if any selectedData entry has
                            // the same id, and duplicate entries only set it again. Example:
                            // selected ids [3, 7] with catId 7 leave it checked.
                            for (int i = 0; i < selectedData.length(); i++) {
                                JSONObject selectedDataJson = selectedData.getJSONObject(i);

                                if(catId == selectedDataJson.getInt("id")) {

                                    checkboxBtn.setChecked(true);

                                }

                            }
                        }

                    } catch (JSONException e) {
                        //
                    }
                    margin = 0;

                    break;

                // Only the title is bound here; the header's checkbox is never set.
                case 13: //Multiselect header type
                    ((HeaderCheckedViewHolder) viewHolder).title_txt.setText(currentItem.title);
                    break;

                case 16: //Add User phone type
                    AddUserPhoneHolder addUserPhoneHolder = (AddUserPhoneHolder) viewHolder;
                    // Only the card needs binding; the button click is wired in the holder.
                    viewCard = addUserPhoneHolder.cardView;
                    break;


                case 22: //Category modal dialog open type
                    CategoryViewHolder categoryViewHolder = (CategoryViewHolder) viewHolder;

                    // These are the default parameters for the title-and-breadcrumb case; the
                    // first two branches below replace them with full-height ones.
                    layoutParamsLinear = new LinearLayout.LayoutParams(
                        LinearLayout.LayoutParams.WRAP_CONTENT,
                        LinearLayout.LayoutParams.WRAP_CONTENT
                    );

                    // There are three display states. Both strings empty shows only the choose
                    // prompt. A title without a hint shows the title alone. Any other combination,
                    // including an empty title with a hint, shows both title and breadcrumb.
                    if(currentItem.title.isEmpty() && currentItem.hint.isEmpty()) {
                        categoryViewHolder.title_txt.setVisibility(View.GONE);
                        categoryViewHolder.breadcrumb_txt.setVisibility(View.GONE);
                        categoryViewHolder.choose_cat_txt.setVisibility(View.VISIBLE);
                        layoutParamsLinear = new LinearLayout.LayoutParams(
                            LinearLayout.LayoutParams.WRAP_CONTENT,
                            LinearLayout.LayoutParams.MATCH_PARENT
                        );
                    } else if(!currentItem.title.isEmpty() && currentItem.hint.isEmpty()) {
                        categoryViewHolder.title_txt.setText(currentItem.title);
                        categoryViewHolder.title_txt.setVisibility(View.VISIBLE);
                        categoryViewHolder.breadcrumb_txt.setVisibility(View.GONE);
                        categoryViewHolder.choose_cat_txt.setVisibility(View.GONE);
                        layoutParamsLinear = new LinearLayout.LayoutParams(
                            LinearLayout.LayoutParams.WRAP_CONTENT,
                            LinearLayout.LayoutParams.MATCH_PARENT
                        );
                    } else {
                        categoryViewHolder.choose_cat_txt.setVisibility(View.GONE);
                        categoryViewHolder.title_txt.setVisibility(View.VISIBLE);
                        categoryViewHolder.breadcrumb_txt.setVisibility(View.VISIBLE);
                        categoryViewHolder.title_txt.setText(currentItem.title);
                        categoryViewHolder.breadcrumb_txt.setText(currentItem.hint);
                    }

                    // setMargins takes raw pixels, so this is a 30-pixel left margin. It is
                    // applied on every bind because the params object is new each time.
                    layoutParamsLinear.setMargins(30, 0, 0, 0);
                    categoryViewHolder.txts_layout.setLayoutParams(layoutParamsLinear);

                    // dataStr here is the icon URL; all_cat_ico is shown while it loads and if
                    // loading fails.
                    Ion.with(categoryViewHolder.cat_ico)
                            .placeholder(R.drawable.all_cat_ico)
                            .error(R.drawable.all_cat_ico)
                            .load(currentItem.dataStr);

                    viewCard = categoryViewHolder.cardView;
                    break;

                case 23: //Title type
                    TitleViewHolder titleViewHolder = (TitleViewHolder) viewHolder;
                    viewCard = titleViewHolder.cardView;

                    // Title rows work like input rows, but the label goes into a separate header
                    // text and the asterisk depends only on isRequired.
                    String titleHint =  currentItem.hint;
                    if(currentItem.isRequired)  {
                        titleHint += " " + resources.getString(R.string.asteriskred);
                    }

                    titleViewHolder.headerTitle_txt.setText(titleHint);
                    TextInputEditText titleTxt = titleViewHolder.title_txt;
                    // setText triggers TitleViewHolder's watcher, which saves the trimmed text and
                    // reports the row.
                    if(currentItem.dataStr != null && !currentItem.dataStr.isEmpty()) {
                        titleTxt.setText(currentItem.dataStr);
                    } else {
                        titleTxt.setText("");
                    }

                    if(currentItem.inputType == 1) {
                        titleTxt.setInputType(InputType.TYPE_CLASS_NUMBER);
                    } else if(currentItem.inputType == 3) {
                        titleTxt.setInputType(InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_FLAG_DECIMAL);
                    } else {
                        titleTxt.setInputType(InputType.TYPE_CLASS_TEXT);
                    }

                    break;

                case 24: //Search type
                    SearchViewHolder searchViewHolder = (SearchViewHolder) viewHolder;
                    // With a stored query, setQuery restores it without submitting. Otherwise the
                    // suggestion list is emptied and the query cleared; clearing the text can
                    // reach onQueryTextChange, which resets the item and reports it.
                    if(currentItem.dataStr != null && !currentItem.dataStr.isEmpty()) {
                        searchViewHolder.searchView_txt.setQuery(currentItem.dataStr, false);
                    } else {
                        searchViewHolder.adapterArray.clear();

                        searchViewHolder.adapter.notifyDataSetChanged();
                        searchViewHolder.searchView_txt.setQuery("", false);
                    }
                    // This is cleared only after setQuery, so a query change fired by setQuery
                    // still sees the earlier valStatus. Because it is empty here, the shared block
                    // below always paints a search card white.
                    currentItem.valStatus = "";

                    viewCard = searchViewHolder.cardView;
                    break;
            }

            // Margins by rowPosition, with m = margin_s (0 for label rows): 1 gives a top of 2 px;
            // 4 a top of m; 2 a bottom of 2 px; 5 a bottom of 9m; 3 a top and bottom of 2 px;
            // anything else neither. Example: m = 16 and rowPosition 5 give (16, 0, 16, 144).
            if(viewCard != null) {
                params = (ViewGroup.MarginLayoutParams) viewCard.getLayoutParams();

                if(currentItem.rowPosition == 1) {
                    params.setMargins(margin, 2, margin, 0);
                } else if(currentItem.rowPosition == 4){
                    params.setMargins(margin, margin, margin, 0);
                } else if(currentItem.rowPosition == 2){
                    params.setMargins(margin, 0, margin, 2);
                } else if(currentItem.rowPosition == 5){
                    params.setMargins(margin, 0, margin, margin * 9);
                } else if(currentItem.rowPosition == 3){
                    params.setMargins(margin, 2, margin, 2);
                } else {
                    params.setMargins(margin, 0, margin, 0);
                }

                // requestLayout makes the changed margins take effect on a recycled view.
                viewCard.requestLayout();

                // Only the exact string "error" paints the error fill, so valStatus has to be
                // non-null for every item that has a card.
                if(currentItem.valStatus.equals("error")) {
                    viewCard.setBackgroundColor(resources.getColor(R.color.error_fill));
                } else {
                    viewCard.setBackgroundColor(resources.getColor(R.color.white));
                }
            }

            // Marks the row selected when its index equals the item's selectedIndex; every other
            // row is deselected, which also resets recycled views.
            viewHolder.itemView.setSelected(currentItem.selectedIndex == position);

            // Hidden rows are set to GONE and given 0x0 params so they take no space. Visible rows
            // get full width and wrap height back, since the same holder may have been hidden for
            // another item.
            if(currentItem.isHidden) {
                viewHolder.itemView.setVisibility(View.GONE);
                viewHolder.itemView.setLayoutParams(new RecyclerView.LayoutParams(0, 0));
            } else {
                viewHolder.itemView.setVisibility(View.VISIBLE);
                viewHolder.itemView.setLayoutParams(new RecyclerView.LayoutParams(RecyclerView.LayoutParams.MATCH_PARENT, RecyclerView.LayoutParams.WRAP_CONTENT));
            }
        }
    }

    @Override
    public int getItemCount() {
        // The count includes hidden items.
        return filteredList.size();
    }

    /**
     * Price field holder; an inner class, as InputViewHolder is.
     */
    public class PriceViewHolder extends RecyclerView.ViewHolder {
        private TextInputLayout hint_txt;
        private TextInputEditText title_txt;
        private CardView cardView;

        public PriceViewHolder(@NonNull final View itemView) {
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
                    // Every edit, including the setText done during binding, stores the full text
                    // in dataStr and reports the row; the position comes from getAdapterPosition
                    // at the moment of the edit.
                    ItemObj objItem = (ItemObj) filteredList.values().toArray()[getAdapterPosition()];

                    objItem.dataStr = s.toString();
                    onClick.onItemClick(getAdapterPosition(), objItem);
                }
            });
        }

    }

    /**
     * Behaves the same as PriceViewHolder.
     */
    public class InputViewHolder extends RecyclerView.ViewHolder {
        private TextInputLayout hint_txt;
        private TextInputEditText title_txt;
        private CardView cardView;

        public InputViewHolder(@NonNull final View itemView) {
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
                    // The position is read once so that the lookup and the callback use the same
                    // value.
                    final int position = getAdapterPosition();
                    ItemObj objItem = (ItemObj) filteredList.values().toArray()[position];

                    objItem.dataStr = s.toString();
                    onClick.onItemClick(position, objItem);
                }
            });
        }

    }

    /**
     * Photo row holder; all of its setup happens once, when it is created.
     */
    public static class PhotoViewHolder extends RecyclerView.ViewHolder {
        private LinearLayout addPhotoLayout;
        private FlowLayout flowLayout;
        private CardView cardView;

        public PhotoViewHolder(@NonNull final View photoView) {
            super(photoView);

            cardView = photoView.findViewById(R.id.cardview);

            addPhotoLayout = photoView.findViewById(R.id.addPhotoLayout);
            flowLayout = photoView.findViewById(R.id.photoWrapper);

            // Compares the context's simple class name, then casts. For EditAdActivity, the
            // existing photos are added to this holder's FlowLayout once, when the holder is
            // created, not on each bind.
            if(context.getClass().getSimpleName().equals("EditAdActivity")) {
                ((EditAdActivity) context).addInitialPhotos(flowLayout);
            }

            addPhotoLayout.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    final int position = getAdapterPosition();
                    ItemObj objItem = (ItemObj) filteredList.values().toArray()[position];

                    // Passing the FlowLayout through obj lets the listener place picked photos
                    // into this row's view.
                    objItem.obj = flowLayout;
                    onClick.onItemClick(position, objItem);
                }
            });

        }
    }

    /**
     * isVideoFired blocks a second validation while a request is pending; the response handlers
     * reset it.
     */
    public static class YoutubeViewHolder extends RecyclerView.ViewHolder {
        private boolean isVideoFired = false;
        private TextInputLayout hint_txt;
        private TextInputEditText title_txt;
        private ImageView youtube_thumbnail;
        private CardView cardView;

        public YoutubeViewHolder(@NonNull final View itemView) {
            super(itemView);

            cardView = itemView.findViewById(R.id.cardview);
            hint_txt = itemView.findViewById(R.id.hint_txt);
            title_txt = itemView.findViewById(R.id.title_txt);
            youtube_thumbnail = itemView.findViewById(R.id.youtube_thumbnail);

            title_txt.addTextChangedListener(new TextWatcher() {
                // A handler on the main looper together with the last scheduled runnable implement
                // a 500 ms debounce.
                Handler handler = new Handler(Looper.getMainLooper());
                Runnable workRunnable;

                @Override
                public void beforeTextChanged(CharSequence s, int start, int count, int after) {
                }

                @Override
                public void onTextChanged(CharSequence s, int start, int before, int count) {
                }

                @Override
                public void afterTextChanged(final Editable s) {
                    // Cancels the run scheduled by the previous keystroke. Example: typing "abc"
                    // with 100 ms gaps schedules three runs; the first two are removed, and only
                    // the one 500 ms after "c" executes. The position and item are captured now,
                    // at edit time.
                    handler.removeCallbacks(workRunnable);
                    final int position = getAdapterPosition();
                    final ItemObj objItem = (ItemObj) filteredList.values().toArray()[position];
                    workRunnable = new Runnable() {
                        @Override
                        public void run() {
                            String ytLink = s.toString();
                            // Runs only when the text is non-empty, Utilities.isYoutubeUrl accepts
                            // it and no validation is in progress. The link is stored and reported
                            // first, then checked with the server.
                            if(!ytLink.isEmpty() && !isVideoFired && Utilities.isYoutubeUrl(ytLink)) {
                                objItem.dataStr = ytLink;
                                onClick.onItemClick(position, objItem);

                                youtubeLinkPressed(objItem, position, youtube_thumbnail, title_txt);
                            }
                        }
                    };

                    handler.postDelayed(workRunnable, 500 /*delay*/);
                }
            });

            // The clear icon hides the thumbnail, makes the field editable again, empties the
            // stored link and thumbnail, and passes the whole row view in obj before reporting.
            // The setText("") fires the watcher, whose run does nothing for empty text.
            hint_txt.setEndIconOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {

                    youtube_thumbnail.setVisibility(View.GONE);
                    title_txt.setEnabled(true);
                    title_txt.setText("");

                    final int position = getAdapterPosition();
                    ItemObj objItem = (ItemObj) filteredList.values().toArray()[position];
                    objItem.dataStr = null;
                    objItem.selectedData = null;

                    objItem.obj = itemView;
                    onClick.onItemClick(position, objItem);

                }
            });
        }

        /**
         * Posts {"url": dataStr} to the validation endpoint. When "outcome" is "success", the
         * "data" string is loaded as the thumbnail image, the field is locked and the row is
         * reported again; any other outcome leaves the UI unchanged.
         */
        public void youtubeLinkPressed(final ItemObj objItem, final int position, final ImageView youtube_thumbnail, final TextInputEditText title_txt) {
            if(!isVideoFired) {
                isVideoFired = true;
            }

            JSONObject postJ = new JSONObject();
            try {
                postJ.put("url", objItem.dataStr);
            } catch (JSONException e) {
                //
            }

            ApiRestClient.postJsonBodyRaw(context, "/public/validate/youtube", postJ, new JsonHttpResponseHandler() {
                @Override
                public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
                    try {
                        if(response != null) {
                            if(response.has("outcome") && response.getString("outcome").equals("success")) {

                                String thumbnailUrl = response.getString("data");

                                Ion.with(youtube_thumbnail)
                                    .placeholder(R.drawable.no_image)
                                    .error(R.drawable.no_image)
                                    .load(thumbnailUrl);

                                youtube_thumbnail.setVisibility(View.VISIBLE);
                                title_txt.setEnabled(false);

                                onClick.onItemClick(position ,objItem);
                            }
                        }
                    } catch (JSONException e) {
                        //
                    }
                    // Reset after any object response, whether or not it succeeded, so the next
                    // debounced run can validate again.
                    isVideoFired = false;
                }

                @Override
                public void onSuccess(int statusCode, Header[] headers, JSONArray response) {
                }

                @Override
                public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONObject errorResponse) {
                    // A failure resets the flag so the user can retry by editing the link.
                    isVideoFired = false;
                }

                @Override
                public void onFailure(int statusCode, Header[] headers, String resp, Throwable t) {
                    isVideoFired = false;
                }
            });

        }
    }

    /**
     * Multi-line description holder.
     */
    public static class DescriptionViewHolder extends RecyclerView.ViewHolder {
        private EditText description_txt;
        private TextView headerTitle_txt;
        private CardView cardView;

        public DescriptionViewHolder(@NonNull final View descView) {
            super(descView);

            description_txt = descView.findViewById(R.id.description_txt);
            headerTitle_txt = descView.findViewById(R.id.headerTitle_txt);
            cardView = descView.findViewById(R.id.cardview);

            description_txt.addTextChangedListener(new TextWatcher() {
                @Override
                public void beforeTextChanged(CharSequence s, int start, int count, int after) {
                }

                @Override
                public void onTextChanged(CharSequence s, int start, int before, int count) {
                }

                @Override
                public void afterTextChanged(Editable s) {
                    final int position = getAdapterPosition();
                    ItemObj objItem = (ItemObj) filteredList.values().toArray()[position];

                    // The text is trimmed before storing, so leading and trailing spaces never
                    // reach dataStr even though the field still shows them.
                    objItem.dataStr = s.toString().trim();
                    onClick.onItemClick(position, objItem);
                }
            });

            // While a finger is on the multi-line field, the parent stops intercepting touches, so
            // the field can scroll its own text instead of the list scrolling; ACTION_UP hands
            // scrolling back. Returning false keeps the EditText's normal touch handling.
            description_txt.setOnTouchListener(new View.OnTouchListener() {
                @Override
                public boolean onTouch(View v, MotionEvent event) {
                    int viewId = v.getId();
                    if(viewId == R.id.description_txt){
                        v.getParent().requestDisallowInterceptTouchEvent(true);
                        int action = event.getAction();
                        switch (action & MotionEvent.ACTION_MASK) {
                            case MotionEvent.ACTION_UP:
                                v.getParent().requestDisallowInterceptTouchEvent(false);
                                break;
                        }
                    }
                    return false;
                }
            });
        }
    }

    /**
     * Holder for single-select and multiselect fields (types 2, 6 and 15).
     */
    public static class SelectViewHolder extends RecyclerView.ViewHolder {
        private TextInputLayout hint_txt;
        private TextInputEditText input_txt;
        private CardView cardView;

        public SelectViewHolder(@NonNull final View selectView) {
            super(selectView);

            hint_txt = selectView.findViewById(R.id.hint_txt);
            input_txt = selectView.findViewById(R.id.input_txt);
            cardView = selectView.findViewById(R.id.cardview);

            // A click on the field only reports the row; no value is changed here.
            input_txt.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    final int position = getAdapterPosition();
                    ItemObj objItem = (ItemObj) filteredList.values().toArray()[position];

                    onClick.onItemClick(position, objItem);
                }
            });
        }
    }

    /**
     * On/off switch holder.
     */
    public static class SwitchViewHolder extends RecyclerView.ViewHolder {
        private TextView title_txt;
        private Switch switch_btn;
        private CardView cardView;

        public SwitchViewHolder(@NonNull final View switchView) {
            super(switchView);

            title_txt = switchView.findViewById(R.id.title_txt);
            cardView = switchView.findViewById(R.id.cardview);

            switch_btn = switchView.findViewById(R.id.switch_btn);

            switch_btn.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                @Override
                public void onCheckedChanged(CompoundButton switchBtn, boolean isChecked) {
                    try {
                        final int position = getAdapterPosition();
                        // Stores {"status": isChecked, "value": tag}, where the tag is the hint
                        // set in bind, then reports the row.
                        ItemObj objItem = (ItemObj) filteredList.values().toArray()[position];
                        JSONObject jsonObject = new JSONObject();
                        jsonObject.put("status", isChecked);
                        jsonObject.put("value", switchBtn.getTag());
                        objItem.dataStr = jsonObject.toString();
                        onClick.onItemClick(position, objItem);

                        switch_btn.setChecked(isChecked);

                    } catch (JSONException e) {
                        //
                    }
                }
            });

        }
    }

    /**
     * Category chooser holder.
     */
    public static class CategoryViewHolder extends RecyclerView.ViewHolder {
        private TextView title_txt;
        private TextView breadcrumb_txt;
        private TextView choose_cat_txt;
        private ImageView cat_ico;
        private LinearLayout txts_layout;
        private CardView cardView;

        public CategoryViewHolder(@NonNull final View selectView) {
            super(selectView);

            cat_ico = selectView.findViewById(R.id.cat_ico);
            title_txt = selectView.findViewById(R.id.title_txt);
            breadcrumb_txt = selectView.findViewById(R.id.breadcrumb_txt);
            choose_cat_txt = selectView.findViewById(R.id.choose_cat_txt);
            cardView = selectView.findViewById(R.id.cardview);
            txts_layout = selectView.findViewById(R.id.txts_layout);

            // A click anywhere on the row reports it.
            selectView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    final int position = getAdapterPosition();
                    ItemObj objItem = (ItemObj) filteredList.values().toArray()[position];

                    onClick.onItemClick(position, objItem);
                }
            });
        }
    }

    /**
     * Map row holder backed by a WebView.
     */
    public static class MapViewHolder extends RecyclerView.ViewHolder {
        private WebView mapView;
        private CardView cardView;

        public MapViewHolder(@NonNull final View mapview) {
            super(mapview);

            // Touches on the WebView go through WebViewTouchClickListener, whose isClicked
            // callback reports the row the same way a click would.
            mapView = mapview.findViewById(R.id.mapView);
            cardView = mapview.findViewById(R.id.cardview);

            //View.OnTouchListener -> View.OnClickListener
            mapView.setOnTouchListener(new WebViewTouchClickListener(context,
                    new WebViewTouchClickListener.TouchClickCallBack() {
                        @Override
                        public void isClicked() {
                            final int position = getAdapterPosition();
                            ItemObj objItem = (ItemObj) filteredList.values().toArray()[position];

                            onClick.onItemClick(position, objItem);
                        }
                    }
                )
            );
        }
    }

    /**
     * The button click reports the row without changing the item.
     */
    public static class AddUserPhoneHolder extends RecyclerView.ViewHolder {
        private CardView cardView;
        private Button add_btn;

        public AddUserPhoneHolder(@NonNull final View buttonView) {
            super(buttonView);

            cardView = buttonView.findViewById(R.id.cardview);
            add_btn = buttonView.findViewById(R.id.button_btn);

            add_btn.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    final int position = getAdapterPosition();
                    ItemObj objItem = (ItemObj) filteredList.values().toArray()[position];

                    onClick.onItemClick(position, objItem);
                }
            });
        }
    }

    /**
     * The button click reports the row without changing the item; the caption is set in bind.
     */
    public static class PostAdHolder extends RecyclerView.ViewHolder {
        private Button postad_btn;

        public PostAdHolder(@NonNull final View buttonView) {
            super(buttonView);

            postad_btn = buttonView.findViewById(R.id.postad_btn);

            postad_btn.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    final int position = getAdapterPosition();
                    ItemObj objItem = (ItemObj) filteredList.values().toArray()[position];

                    onClick.onItemClick(position, objItem);
                }
            });
        }
    }

    /**
     * Two fields store one JSON {"from","to"} in dataStr; each watcher reads the other field's
     * current text.
     */
    public static class RangeViewHolder extends RecyclerView.ViewHolder {
        private TextInputLayout hintFrom_txt;
        private TextInputEditText titleFrom_txt;
        private TextInputLayout hintTo_txt;
        private TextInputEditText titleTo_txt;
        private CardView cardView;

        public RangeViewHolder(@NonNull final View rangeView) {
            super(rangeView);

            hintFrom_txt = rangeView.findViewById(R.id.hintFrom_txt);
            titleFrom_txt = rangeView.findViewById(R.id.titleFrom_txt);
            hintTo_txt = rangeView.findViewById(R.id.hintTo_txt);
            titleTo_txt = rangeView.findViewById(R.id.titleTo_txt);
            cardView = rangeView.findViewById(R.id.cardview);

            titleFrom_txt.addTextChangedListener(new TextWatcher() {
                @Override
                public void beforeTextChanged(CharSequence s, int start, int count, int after) {
                }

                @Override
                public void onTextChanged(CharSequence s, int start, int before, int count) {
                }

                @Override
                public void afterTextChanged(Editable s) {
                    // The focus check means only the user's own typing writes back. Binding clears
                    // focus before its setText calls, so those are ignored.
                    if(titleFrom_txt.isFocused()) {
                        try {
                            final int position = getAdapterPosition();
                            ItemObj objItem = (ItemObj) filteredList.values().toArray()[position];
                            JSONObject jsonObject = new JSONObject();
                            jsonObject.put("from", s.toString());
                            // The other field's Editable is stored as it is and serialized as its
                            // text when toString builds dataStr. Example: typing "100" while "to"
                            // shows "500" gives {"from":"100","to":"500"}.
                            jsonObject.put("to", titleTo_txt.getText());

                            objItem.dataStr = jsonObject.toString();
                            onClick.onItemClick(position, objItem);
                        } catch (JSONException e) {
                            //
                        }
                    }
                }
            });

            // The clear icon on "from" stores an empty from with the current to, and reports
            // position -1 to mark a clear.
            hintFrom_txt.setEndIconOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    try {
                        final int position = getAdapterPosition();
                        ItemObj objItem = (ItemObj) filteredList.values().toArray()[position];
                        JSONObject jsonObject = new JSONObject();
                        jsonObject.put("from", "");
                        jsonObject.put("to", titleTo_txt.getText());

                        objItem.dataStr = jsonObject.toString();
                        onClick.onItemClick(-1, objItem);
                    } catch (JSONException e) {
                        //
                    }
                }
            });

            titleTo_txt.addTextChangedListener(new TextWatcher() {
                @Override
                public void beforeTextChanged(CharSequence s, int start, int count, int after) {
                }

                @Override
                public void onTextChanged(CharSequence s, int start, int before, int count) {
                }

                @Override
                public void afterTextChanged(Editable s) {
                    // Same focus check as for the "from" field.
                    if(titleTo_txt.isFocused()) {
                        try {
                            final int position = getAdapterPosition();
                            ItemObj objItem = (ItemObj) filteredList.values().toArray()[position];
                            JSONObject jsonObject = new JSONObject();
                            jsonObject.put("from", titleFrom_txt.getText());
                            jsonObject.put("to", s.toString());

                            objItem.dataStr = jsonObject.toString();
                            onClick.onItemClick(position, objItem);
                        } catch (JSONException e) {
                            //
                        }
                    }
                }
            });

            // Mirror of the "from" clear: empties to, keeps from, and reports position -1.
            hintTo_txt.setEndIconOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    try {
                        final int position = getAdapterPosition();
                        ItemObj objItem = (ItemObj) filteredList.values().toArray()[position];
                        JSONObject jsonObject = new JSONObject();
                        jsonObject.put("from", titleFrom_txt.getText());
                        jsonObject.put("to", "");

                        objItem.dataStr = jsonObject.toString();
                        onClick.onItemClick(-1, objItem);
                    } catch (JSONException e) {
                        //
                    }
                }
            });
        }
    }

    /**
     * Title field holder.
     */
    public static class TitleViewHolder extends RecyclerView.ViewHolder {
        private TextInputLayout hint_txt;
        private TextInputEditText title_txt;
        private TextView headerTitle_txt;
        private CardView cardView;

        public TitleViewHolder(@NonNull final View selectView) {
            super(selectView);

            hint_txt = selectView.findViewById(R.id.hint_txt);
            title_txt = selectView.findViewById(R.id.title_txt);
            headerTitle_txt = selectView.findViewById(R.id.headerTitle_txt);
            cardView = selectView.findViewById(R.id.cardview);

            title_txt.addTextChangedListener(new TextWatcher() {
                @Override
                public void beforeTextChanged(CharSequence s, int start, int count, int after) {
                }

                @Override
                public void onTextChanged(CharSequence s, int start, int before, int count) {
                }

                @Override
                public void afterTextChanged(Editable s) {
                    final int position = getAdapterPosition();
                    ItemObj objItem = (ItemObj) filteredList.values().toArray()[position];

                    // The text is trimmed before storing, as in description rows.
                    objItem.dataStr = s.toString().trim();
                    onClick.onItemClick(position, objItem);
                }
            });
        }

    }

    /**
     * Search field with its own suggestion list in a nested RecycleViewAdapter. The holder is that
     * adapter's click listener, so picking a suggestion calls onItemClick below.
     */
    public static class SearchViewHolder extends RecyclerView.ViewHolder implements RecycleViewAdapter.OnItemClicked {
        private SearchView searchView_txt;
        /**
         * Shared with the nested adapter; it is cleared and refilled in place.
         */
        public List<ItemObj> adapterArray = new ArrayList<>();
        private ListView searchListView;
        public LinkedHashMap<String, ItemObj> items;
        private CardView cardView;
        private RecycleViewAdapter adapter;
        private RecyclerView recyclerView;

        public ItemObj itemObj;
        private JSONArray selectedData;
        private JSONArray jsonArray;
        private boolean isMultiple = false;
        /**
         * Maps a category id string (a suggestion's "cat") to that category's JSON, from which
         * "breadcrumb" is read.
         */
        private LinkedHashMap<String, JSONObject> categoryChildrenMap;

        public SearchViewHolder(@NonNull final View searchView) {
            super(searchView);

            searchView_txt = searchView.findViewById(R.id.searchView_txt);
            cardView = searchView.findViewById(R.id.cardview);

            // Read once per holder from the static app, which is why setApp has to come before the
            // holder is created.
            categoryChildrenMap = app.getMapData("categoryChildren");

            adapter = new RecycleViewAdapter(context, adapterArray);
            LinearLayoutManager mLayoutManager = new LinearLayoutManager(context);
            recyclerView =  searchView.findViewById(R.id.recycleView);
            recyclerView.setLayoutManager(mLayoutManager);
            recyclerView.setItemAnimator(new DefaultItemAnimator());

            adapter.setOnClick(this);
            recyclerView.setAdapter(adapter);

            // Gaining focus with text in the box fetches suggestions again; gaining focus with an
            // empty query empties the list; losing focus does nothing.
            searchView_txt.setOnQueryTextFocusChangeListener(new View.OnFocusChangeListener() {
                @Override
                public void onFocusChange(View v, boolean hasFocus) {

                    if(hasFocus && searchView_txt.getQuery().length() > 0){
                        getAutoSuggestions ( searchView_txt.getQuery().toString() );
                    }

                    if(hasFocus && searchView_txt.getQuery().length() < 1){
                        adapterArray.clear();
                        adapter.setData(adapterArray);
                        adapter.notifyDataSetChanged();
                    }

                }
            });

            searchView_txt.setOnQueryTextListener(new SearchView.OnQueryTextListener() {
                @Override
                public boolean onQueryTextChange(String newText) {
                    // Each text change fetches suggestions only while valStatus is empty. Clearing
                    // the text also resets the stored value (dataStr null, anyChoiceStr "on") and
                    // reports the row.
                    final int position = getAdapterPosition();
                    ItemObj objItem = (ItemObj) filteredList.values().toArray()[position];

                    if(objItem.valStatus.isEmpty()) {
                        getAutoSuggestions ( newText );
                    }

                    if(newText.isEmpty()){
                        objItem.dataStr = null;
                        objItem.anyChoiceStr = "on";

                        onClick.onItemClick(position ,objItem);
                    }

                    return false;
                }

                @Override
                public boolean onQueryTextSubmit(String query) {
                    // Submitting free text closes the suggestion list and stores the raw query,
                    // leaving filterStr untouched, then drops focus and reports the row.
                    final int position = getAdapterPosition();
                    ItemObj objItem = (ItemObj) filteredList.values().toArray()[position];

                    adapterArray.clear();
                    adapter.setData(adapterArray);
                    adapter.notifyDataSetChanged();

                    objItem.dataStr = searchView_txt.getQuery().toString();
                    objItem.anyChoiceStr = "on";

                    searchView_txt.clearFocus();

                    onClick.onItemClick(position ,objItem);

                    // Returning false lets SearchView carry out its default submit handling.
                    return false;
                }
            });
        }

        /**
         * Rebuilds the list. Each entry's "cat" selects a category from categoryChildrenMap; that
         * category's breadcrumb and the entry's title form a type 25 item keyed "suggestion_" plus
         * its index, and the category JSON goes into dataStr for use when the item is picked.
         * Example: two entries give the keys suggestion_0 and suggestion_1. A JSONException stops
         * the loop before the adapter is refreshed.
         */
        private void setSuggestions(JSONArray suggestionsJson) {

            try {
                adapterArray.clear();
                for (int i = 0; i < suggestionsJson.length(); i++) {

                    JSONObject item = suggestionsJson.getJSONObject(i);

                    JSONObject catObj = categoryChildrenMap.get(item.getString("cat"));
                    ItemObj itemObj = new ItemObj(catObj.getString("breadcrumb"), item.getString("title"), 25, "suggestion_" + i, false, false, -1);

                    itemObj.dataStr = catObj.toString();

                    adapterArray.add(itemObj);
                }

                adapter.setData(adapterArray);
                adapter.notifyDataSetChanged();

            } catch (JSONException e) {
                //
            }
        }

        /**
         * An empty query clears the suggestions without making a request. Otherwise it sends a GET
         * to /public/suggest with q. Only an object response containing "suggestions" changes the
         * list; any other response leaves it as it was.
         */
        private void getAutoSuggestions(String searchQuery) {

            if(searchQuery.isEmpty()) {
                setSuggestions(new JSONArray());
                return;
            }

            RequestParams params = new RequestParams();
            params.put("q", searchQuery);

            ApiRestClient.getRaw("/public/suggest", params, new JsonHttpResponseHandler() {
                @Override
                public void onSuccess(int statusCode, Header[] headers, JSONObject response) {

                    try {
                        if(response != null) {
                            if(response.has("suggestions")) {
                                //here we are getting suggestions from the server
                                JSONArray suggestionsJson = response.getJSONArray("suggestions");

                                //and then, setting suggestions
                                setSuggestions(suggestionsJson);
                            }
                        }
                    } catch (JSONException e) {
                        //
                    }
                }

                @Override
                public void onSuccess(int statusCode, Header[] headers, JSONArray response) {
                }

                @Override
                public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONObject errorResponse) {
                }

                @Override
                public void onFailure(int statusCode, Header[] headers, String resp, Throwable t) {
                }
            });
        }

        /**
         * Called by the nested adapter. mainPos is this row's position in the outer list, which
         * differs from the position parameter, the index within the suggestions.
         */
        @Override
        public void onItemClick(int position, ItemObj items) {
            //when the suggestion is chosen
            final int mainPos = getAdapterPosition();
            ItemObj objItem = (ItemObj) filteredList.values().toArray()[mainPos];

            adapterArray.clear();
            adapter.setData(adapterArray);
            adapter.notifyDataSetChanged();

            objItem.dataStr = items.title; //it is used for filter to show to user
            objItem.filterStr = items.dataStr; //it is json with category data

            searchView_txt.clearFocus();
            onClick.onItemClick(mainPos, objItem);
        }
    }

    /**
     * A click anywhere on the row reports it.
     */
    public static class LabelViewHolder extends RecyclerView.ViewHolder {
        private TextView title_txt;
        private CardView cardView;

        public LabelViewHolder(@NonNull final View selectView) {
            super(selectView);

            title_txt = selectView.findViewById(R.id.title_txt);
            cardView = selectView.findViewById(R.id.cardview);

            selectView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    final int position = getAdapterPosition();
                    ItemObj objItem = (ItemObj) filteredList.values().toArray()[position];

                    onClick.onItemClick(position, objItem);
                }
            });
        }
    }

    /**
     * A click on the header reports it like any other row.
     */
    public static class HeaderViewHolder extends RecyclerView.ViewHolder {
        private TextView mTitle;

        public HeaderViewHolder(@NonNull final View headerView)
        {
            super(headerView);

            mTitle = headerView.findViewById(R.id.title_txt);

            headerView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    final int position = getAdapterPosition();
                    ItemObj objItem = (ItemObj) filteredList.values().toArray()[position];

                    onClick.onItemClick(position, objItem);
                }
            });
        }
    }

    /**
     * Only holds views. It has no listeners, so its checkbox never updates an item.
     */
    public static class HeaderCheckedViewHolder extends RecyclerView.ViewHolder {
        private TextView title_txt;
        private CheckBox checkbox_btn;

        public HeaderCheckedViewHolder(@NonNull View headerView)
        {
            super(headerView);

            title_txt = headerView.findViewById(R.id.title_txt);
            checkbox_btn = headerView.findViewById(R.id.checkbox_btn);
        }
    }

    /**
     * Multiselect option holder with a checkbox.
     */
    public static class LabelCheckedViewHolder extends RecyclerView.ViewHolder {
        private TextView title_txt;
        private CheckBox checkbox_btn;
        private CardView cardView;

        public LabelCheckedViewHolder(@NonNull final View selectView) {
            super(selectView);

            title_txt = selectView.findViewById(R.id.title_txt);
            checkbox_btn = selectView.findViewById(R.id.checkbox_btn);
            cardView = selectView.findViewById(R.id.cardview);

            selectView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Toggling fires the checked listener below, so a click on the row and a click
                    // on the box update the item the same way.
                    checkbox_btn.toggle();
                }
            });

            checkbox_btn.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                @Override
                public void onCheckedChanged(CompoundButton btn, boolean isChecked) {
                    try {
                        final int position = getAdapterPosition();
                        ItemObj objItem = (ItemObj) filteredList.values().toArray()[position];
                        JSONObject jsonObject = new JSONObject();
                        // Builds {"status","id","name"}: the id comes from the tag set in bind,
                        // and the name from title. Example: checking id 7 titled "Red" gives
                        // {"status":true,"id":7,"name":"Red"}.
                        jsonObject.put("status", btn.isChecked());
                        jsonObject.put("id", btn.getTag());
                        jsonObject.put("name", objItem.title);

                        objItem.dataStr = jsonObject.toString();
                        onClick.onItemClick(position, objItem);

                    } catch (JSONException e) {
                        //
                    }
                }
            });
        }
    }

    /**
     * Returns a new Filter on each call. performFiltering runs off the main thread, as Filter
     * does, and only reads list; publishResults swaps the static filteredList on the UI thread and
     * rebinds every row.
     */
    @Override
    public Filter getFilter() {
        return new Filter() {
            @Override
            protected FilterResults performFiltering(CharSequence constraint) {
                String charString = constraint.toString();
                LinkedHashMap<String, ItemObj> result = list;
                // An empty constraint restores the full map. The constraint has to be non-null,
                // because toString is called on it.
                if (charString.isEmpty()) {
                    result = list;
                } else {
                    // Case-insensitive substring match on title, skipping headers (type 0).
                    // Results are keyed by data.key, so two items sharing a key leave one entry,
                    // in the first one's place, holding the later value. Example: "bike" matches
                    // "Mountain Bike" and "Bikes". With an empty list, result stays list itself.
                    LinkedHashMap<String, ItemObj> filteredItems = new LinkedHashMap<>();
                    for(Map.Entry<String, ItemObj> homeItem : list.entrySet()) {
                        ItemObj data = homeItem.getValue();
                        if(data.type != 0 && data.title.toLowerCase().contains(charString.toLowerCase())) {
                            filteredItems.put(data.key, data);
                        }
                        result = filteredItems;
                    }
                }

                FilterResults filterResults = new FilterResults();
                filterResults.values = result;
                return filterResults;
            }

            @Override
            protected void publishResults(CharSequence charSequence, FilterResults filterResults) {
                // An unchecked cast; values is always a LinkedHashMap here. Replacing the static
                // map changes what every holder indexes.
                filteredList = (LinkedHashMap<String, ItemObj>) filterResults.values;
                notifyDataSetChanged();
            }
        };
    }

    /**
     * Static, so the last call on any adapter instance sets the listener for all rows.
     */
    public void setOnClick(OnItemClicked onItemClicked) {
        onClick = onItemClicked;
    }

    /**
     * position is the row's adapter position, or -1 for clear-icon actions on select and range
     * rows; item is the ItemObj that was just updated.
     */
    public interface OnItemClicked {
        void onItemClick(int position, ItemObj item);
    }

}
