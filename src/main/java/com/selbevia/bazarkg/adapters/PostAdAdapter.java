/*
 * Builds a form as a RecyclerView, one row per ItemObj in an insertion-ordered map, with the
 * item's type code choosing the layout and ViewHolder. onBindViewHolder copies an item's title,
 * hint, dataStr and flags into its row, then sets card margins from rowPosition, an error or white
 * background from valStatus, and the selected and hidden state. Holders write what the user enters
 * back into the same ItemObj, as plain text or a small JSON string in dataStr, and then report it
 * through the single OnItemClicked callback; clear icons on select and time rows report -1 instead
 * of a position. Every lookup goes by position in filteredList, which the Filter can swap for the
 * items whose titles contain a query. Search rows fetch suggestions and video rows validate links
 * through ApiRestClient.
 */
package com.selbevia.bazarkg.adapters;

import android.app.TimePickerDialog;
import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.os.Handler;
import android.os.Looper;
import android.text.Editable;
import android.text.Html;
import android.text.InputType;
import android.text.Spanned;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.Filter;
import android.widget.Filterable;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.SearchView;
import android.widget.Switch;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.cardview.widget.CardView;
import androidx.recyclerview.widget.DefaultItemAnimator;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.selbevia.bazarkg.R;
import com.selbevia.bazarkg.ads.EditAdActivity;
import com.selbevia.bazarkg.common.SharedData;
import com.selbevia.bazarkg.common.Utilities;
import com.selbevia.bazarkg.models.ItemObj;
import com.selbevia.bazarkg.network.ApiRestClient;
import com.google.android.material.textfield.TextInputEditText;
import com.google.android.material.textfield.TextInputLayout;
import com.koushikdutta.ion.Ion;
import com.loopj.android.http.JsonHttpResponseHandler;
import com.loopj.android.http.RequestParams;
import com.nex3z.flowlayout.FlowLayout;

import cz.msebera.android.httpclient.Header;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutionException;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class PostAdAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> implements Filterable {

    /**
     * Full set of rows keyed by ItemObj.key. The Filter reads this map but never changes it, and
     * it is what an empty query brings back.
     */
    private LinkedHashMap<String, ItemObj> list;
    /**
     * Rows currently shown and the map every position lookup uses. It starts as the same map
     * object as list. The filter puts references to the same ItemObj instances into its result, so
     * edits a holder makes to an item are seen through both maps.
     */
    private LinkedHashMap<String, ItemObj> filteredList;
    private final Context context;

    private final Resources resources;

    /**
     * Single callback for all rows. Holders call it with no null check, so setOnClick has to run
     * before any row can be touched or bound.
     */
    private OnItemClicked onClick;

    /**
     * Read only in SearchViewHolder's constructor, to get the category map. setApp must therefore
     * be called before the first type-24 row is created.
     */
    private SharedData app;
    /**
     * Array of objects that each carry an int id. A type-12 row is shown checked when its own id
     * matches any entry. It stays null with the two-argument constructor, and then every such row
     * starts unchecked.
     */
    private JSONArray selectedData;

    /**
     * Both maps start as the same object, so the adapter shows every item until a filter publishes
     * a subset.
     */
    public PostAdAdapter(Context context, LinkedHashMap<String, ItemObj> list) {

        this.context = context;
        this.list = list;
        this.filteredList = list;

        resources = context.getResources();
    }

    /**
     * Same setup as the other constructor, but it also keeps selectedData for pre-checking type-12
     * rows at bind time.
     */
    public PostAdAdapter(Context context, LinkedHashMap<String, ItemObj> list, JSONArray selectedData) {

        this.context = context;
        this.list = list;
        this.filteredList = list;
        this.selectedData = selectedData;

        resources = context.getResources();
    }

    /**
     * Points both maps at the new one, which drops any active filter. It does not notify the
     * RecyclerView, so the caller has to trigger the refresh.
     */
    public void setData(LinkedHashMap<String, ItemObj> list) {
        this.list = list;
        this.filteredList = list;
    }

    public void setApp(SharedData app) {
        this.app = app;
    }

    /**
     * Returns the type of the item at that index of filteredList's values, in insertion order. A
     * null map or a null entry yields 0, which onCreateViewHolder maps to the header layout.
     * Example: entries a, b and c with types 0, 1 and 2 give type 2 for position 2.
     */
    @Override
    public int getItemViewType(int position) {

        if (filteredList != null) {
            // toArray copies all the values on each call, so every position lookup in this class
            // costs time in proportion to the row count.
            ItemObj item = (ItemObj) filteredList.values().toArray()[position];

            if (item != null) {
                return item.type;
            }
        }

        return 0;

    }

    /**
     * Maps each type code from getItemViewType to a layout and a holder class. Any code not listed
     * here returns null.
     */
    @NonNull
    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {

        RecyclerView.ViewHolder holder = null;

        switch (viewType) {
            case 0:
                View v = LayoutInflater.from(parent.getContext())
                        .inflate(R.layout.row_type_header, parent, false);
                holder = new HeaderViewHolder(v);
                break;
            case 5:
                View v2 = LayoutInflater.from(parent.getContext())
                        .inflate(R.layout.row_type_label, parent, false);
                holder = new LabelViewHolder(v2);
                break;
            case 12:
                View v3 = LayoutInflater.from(parent.getContext())
                        .inflate(R.layout.row_type_checked_label, parent, false);
                holder = new LabelCheckedViewHolder(v3);
                break;
            case 13:
                View v4 = LayoutInflater.from(parent.getContext())
                        .inflate(R.layout.row_type_checked_header, parent, false);
                holder = new HeaderCheckedViewHolder(v4);
                break;
            case 1:
                View v5 = LayoutInflater.from(parent.getContext())
                        .inflate(R.layout.row_type_input, parent, false);
                holder = new InputViewHolder(v5);
                break;
            case 2:
                View v7 = LayoutInflater.from(parent.getContext())
                        .inflate(R.layout.row_type_select, parent, false);
                holder = new SelectViewHolder(v7);
                break;
            // Types 6 and 15 share the layout and the holder with type 2, and onBindViewHolder
            // fills all three the same way.
            case 6:
            case 15:
                View v8 = LayoutInflater.from(parent.getContext())
                        .inflate(R.layout.row_type_select, parent, false);
                holder = new SelectViewHolder(v8);
                break;
            case 11:
                View v9 = LayoutInflater.from(parent.getContext())
                        .inflate(R.layout.row_type_range, parent, false);
                holder = new RangeViewHolder(v9);
                break;
            case 4:
                View v10 = LayoutInflater.from(parent.getContext())
                        .inflate(R.layout.row_type_photo, parent, false);
                holder = new PhotoViewHolder(v10);
                break;
            case 7:
                View v11 = LayoutInflater.from(parent.getContext())
                        .inflate(R.layout.row_type_switch, parent, false);
                holder = new SwitchViewHolder(v11);
                break;
            case 22:
                View v12 = LayoutInflater.from(parent.getContext())
                        .inflate(R.layout.row_type_category, parent, false);
                holder = new CategoryViewHolder(v12);
                break;
            case 3:
                View v13 = LayoutInflater.from(parent.getContext())
                        .inflate(R.layout.row_type_textarea, parent, false);
                holder = new DescriptionViewHolder(v13);
                break;
            case 39:
                View v14 = LayoutInflater.from(parent.getContext())
                        .inflate(R.layout.row_type_shop_textarea, parent, false);
                holder = new ShopDescriptionViewHolder(v14);
                break;
            case 23:
                View v15 = LayoutInflater.from(parent.getContext())
                        .inflate(R.layout.row_type_title, parent, false);
                holder = new TitleViewHolder(v15);
                break;
            case 14:
                View v16 = LayoutInflater.from(parent.getContext())
                        .inflate(R.layout.row_type_price, parent, false);
                holder = new PriceViewHolder(v16);
                break;
            case 24:
                View v17 = LayoutInflater.from(parent.getContext())
                        .inflate(R.layout.row_type_search, parent, false);
                holder = new SearchViewHolder(v17);
                break;
            case 9:
                View v18 = LayoutInflater.from(parent.getContext())
                        .inflate(R.layout.row_type_youtube, parent, false);
                holder = new YoutubeViewHolder(v18);
                break;
            case 8:
                View v19 = LayoutInflater.from(parent.getContext())
                        .inflate(R.layout.row_post_ad_btn, parent, false);
                holder = new PostAdHolder(v19);
                break;
            case 33:
                View v20 = LayoutInflater.from(parent.getContext())
                        .inflate(R.layout.row_type_divider, parent, false);
                holder = new DividerViewHolder(v20);
                break;
            case 34:
                View v21 = LayoutInflater.from(parent.getContext())
                        .inflate(R.layout.row_type_choose_logo, parent, false);
                holder = new ChooseLogoViewHolder(v21);
                break;
            case 35:
                View v22 = LayoutInflater.from(parent.getContext())
                        .inflate(R.layout.row_type_choose_banner, parent, false);
                holder = new ChooseBannerViewHolder(v22);
                break;
            case 41:
                View v23 = LayoutInflater.from(parent.getContext())
                        .inflate(R.layout.row_type_social_link, parent, false);
                holder = new SocialLinkViewHolder(v23);
                break;
            case 38:
                View v24 = LayoutInflater.from(parent.getContext())
                        .inflate(R.layout.row_type_timepicker, parent, false);
                holder = new TimePickerViewHolder(v24);
                break;
            case 44:
                View v25 = LayoutInflater.from(parent.getContext())
                        .inflate(R.layout.row_type_button, parent, false);
                holder = new AddUserPhoneHolder(v25);
                break;

        }

        return holder;
    }

    /**
     * Fills one row from the item at the same index in filteredList. Each case sets the holder's
     * CardView, or null, and some cases zero marginDp10. After the switch, a row with a card gets
     * margins from rowPosition and a background from valStatus. Finally the whole row is marked
     * selected or not and is hidden or shown. Setting text on an EditText here runs the
     * TextWatcher the holder's constructor attached.
     */
    @Override
    public void onBindViewHolder(@NonNull RecyclerView.ViewHolder holder, final int i) {

        CardView cardView;

        // Same index lookup as getItemViewType, so the item matches the holder type RecyclerView
        // created for this position.
        final ItemObj itemObj = (ItemObj) filteredList.values().toArray()[i];

        if (itemObj != null) {

            // Pixel size of the margin_10 dimension, used below for the card's side and spacing
            // margins. Cases that set it to 0 keep their card flush with the list edges.
            int marginDp10 = (int) resources.getDimension(R.dimen.margin_10);

            switch (itemObj.type) {

                case 0:
                    HeaderViewHolder headerViewHolder = (HeaderViewHolder) holder;
                    headerViewHolder.mTitle.setText(itemObj.title);
                    cardView = null;
                    marginDp10 = 0;
                    break;
                case 5:

                    // A title that contains a double underscore shows only its second segment:
                    // parent__child shows child, and a__b__c shows b. A title without one is shown
                    // unchanged.
                    String cleantTitle = itemObj.title;

                    String[] splitTitle = cleantTitle.split("__");
                    if (splitTitle.length > 1) {
                        cleantTitle = splitTitle[1];
                    }

                    LabelViewHolder labelViewHolder = (LabelViewHolder) holder;
                    labelViewHolder.title_txt.setText(cleantTitle);
                    cardView = labelViewHolder.cardView;
                    // With the side margin at 0, a label card gets only the 2 px vertical gaps
                    // that rowPosition can add.
                    marginDp10 = 0;
                    break;
                case 12:

                    LabelCheckedViewHolder labelCheckedViewHolder = (LabelCheckedViewHolder) holder;

                    labelCheckedViewHolder.title_txt.setText(itemObj.title);

                    cardView = labelCheckedViewHolder.cardView;
                    CheckBox checkbox = labelCheckedViewHolder.checkbox_btn;

                    try {
                        // dataStr must be JSON with an int id. Any parse failure skips both the
                        // tag and the check state for this row.
                        JSONObject json = new JSONObject(itemObj.dataStr);

                        int id = json.getInt("id");

                        // The tag is set before the check state because a state change runs the
                        // holder's listener, and that listener reads the id back from the tag.
                        checkbox.setTag(id);

                        // Reset first because a recycled checkbox keeps its old state. Like any
                        // CompoundButton, it runs its listener only when the state actually
                        // changes.
                        checkbox.setChecked(false);

                        if (this.selectedData != null) {

                            // Linear scan over selectedData. The box ends up checked if any
                            // entry's id matches, and repeated ids change nothing.
                            for (int s = 0; s < this.selectedData.length(); s++) {

                                if (id == this.selectedData.getJSONObject(s).getInt("id")) {
                                    checkbox.setChecked(true);
                                }

                            }
                        }

                    } catch (JSONException e) {

                    }

                    marginDp10 = 0;

                    break;
                case 13:

                    HeaderCheckedViewHolder headerCheckedViewHolder = (HeaderCheckedViewHolder) holder;
                    headerCheckedViewHolder.title_txt.setText(itemObj.title);
                    cardView = null;
                    marginDp10 = 0;
                    break;
                case 1:

                    InputViewHolder inputViewHolder = (InputViewHolder) holder;
                    cardView = inputViewHolder.cardView;

                    String inputWrapperHint = itemObj.hint;
                    // The red asterisk is added only when the row is required and its title is
                    // non-empty, although the text it follows comes from hint.
                    if (itemObj.isRequired && !itemObj.title.isEmpty()) {
                        inputWrapperHint = itemObj.hint + " " + resources.getString(R.string.asteriskred);
                    }

                    inputViewHolder.hint_txt.setHint(inputWrapperHint);

                    TextInputEditText inputTxt = inputViewHolder.title_txt;
                    // A null or empty dataStr clears the field, so a recycled holder does not keep
                    // showing another row's text.
                    if (itemObj.dataStr != null && !itemObj.dataStr.isEmpty()) {
                        inputTxt.setText(itemObj.dataStr);
                    } else {
                        inputTxt.setText("");
                    }

                    // inputType 1 allows digits only, 3 also allows a decimal point, and any other
                    // value falls back to plain text.
                    if (itemObj.inputType == 1) {

                        inputTxt.setInputType(InputType.TYPE_CLASS_NUMBER);

                    } else if (itemObj.inputType == 3) {

                        inputTxt.setInputType(InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_FLAG_DECIMAL);

                    } else {

                        inputTxt.setInputType(InputType.TYPE_CLASS_TEXT);
                    }

                    break;
                case 41:
                    SocialLinkViewHolder socialLinkViewHolder = (SocialLinkViewHolder) holder;
                    cardView = socialLinkViewHolder.cardView;

                    // The label is the row's key placed between a fixed scheme prefix and a .com/
                    // suffix.
                    socialLinkViewHolder.label_txt.setText("https://" + itemObj.key + ".com/");

                    String headerLinkTitle = itemObj.hint;
                    // Unlike the plain input row, the asterisk here depends only on isRequired.
                    if (itemObj.isRequired) {
                        headerLinkTitle = itemObj.hint + " " + resources.getString(R.string.asteriskred);
                    }

                    socialLinkViewHolder.headerTitle_txt.setText(headerLinkTitle);

                    TextInputEditText inputLinkTxt = socialLinkViewHolder.title_txt;
                    if (itemObj.dataStr != null && !itemObj.dataStr.isEmpty()) {
                        inputLinkTxt.setText(itemObj.dataStr);
                    } else {
                        inputLinkTxt.setText("");
                    }

                    // Same inputType mapping as the plain input row: 1 for digits, 3 for decimals,
                    // anything else for text.
                    if (itemObj.inputType == 1) {

                        inputLinkTxt.setInputType(InputType.TYPE_CLASS_NUMBER);

                    } else if (itemObj.inputType == 3) {

                        inputLinkTxt.setInputType(InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_FLAG_DECIMAL);

                    } else {

                        inputLinkTxt.setInputType(InputType.TYPE_CLASS_TEXT);
                    }

                    break;
                case 2:
                case 6:
                case 15:
                    SelectViewHolder selectViewHolder = (SelectViewHolder) holder;
                    // The field shows the chosen value from title and is disabled when isEnabled
                    // is false. Taps on it go to the click listener set in SelectViewHolder.
                    selectViewHolder.input_txt.setText(itemObj.title);
                    selectViewHolder.input_txt.setEnabled(itemObj.isEnabled);
                    cardView = selectViewHolder.cardView;

                    String selectWrapperHint = itemObj.hint;
                    if (itemObj.isRequired) {
                        selectWrapperHint = itemObj.hint + " " + resources.getString(R.string.asteriskred);
                    }
                    TextInputLayout selectTxt = selectViewHolder.hint_txt;
                    selectTxt.setHint(selectWrapperHint);

                    // The clear icon appears only when the item asks for it and the field is
                    // enabled.
                    if (itemObj.isShowClearIcon && itemObj.isEnabled) {
                        selectTxt.setEndIconMode(TextInputLayout.END_ICON_CLEAR_TEXT);
                    } else {
                        selectTxt.setEndIconMode(TextInputLayout.END_ICON_NONE);
                    }

                    // The icon reports the item with position -1, which sets these clicks apart
                    // from taps on the field, which pass the row position. The item is looked up
                    // again at click time using the index i captured at bind.
                    selectTxt.setEndIconOnClickListener(view -> {
                        ItemObj currentOdj = (ItemObj) filteredList.values().toArray()[i];
                        onClick.onItemClick(-1, currentOdj);
                    });

                    break;
                case 11:

                    RangeViewHolder rangeViewHolder = (RangeViewHolder) holder;
                    cardView = rangeViewHolder.cardView;

                    try {

                        // hint labels the from field and title labels the to field.
                        rangeViewHolder.hintFrom_txt.setHint(itemObj.hint);
                        rangeViewHolder.hintTo_txt.setHint(itemObj.title);

                        // Focus is cleared before the text is set because the range watchers act
                        // only while their own field is focused. This keeps the values written
                        // during the bind from being reported as edits.
                        rangeViewHolder.titleFrom_txt.clearFocus();
                        rangeViewHolder.titleTo_txt.clearFocus();

                        // dataStr is JSON with the string keys from and to. For example, from 100
                        // and to 500 fills the fields with 100 and 500. A missing key throws at
                        // that key, so any field after it is left unchanged.
                        if (itemObj.dataStr != null) {

                            JSONObject json = new JSONObject(itemObj.dataStr);

                            rangeViewHolder.titleFrom_txt.setText(json.getString("from"));
                            rangeViewHolder.titleTo_txt.setText(json.getString("to"));

                        } else {
                            rangeViewHolder.titleFrom_txt.setText("");
                            rangeViewHolder.titleTo_txt.setText("");
                        }

                    } catch (JSONException e) {

                    }

                    break;
                case 4:

                    // The photo row has no card styling. Its content goes through the FlowLayout
                    // that the holder hands to the listener on tap.
                    cardView = null;

                    break;
                case 7:
                    SwitchViewHolder switchViewHolder = (SwitchViewHolder) holder;
                    switchViewHolder.title_txt.setText(itemObj.hint);
                    cardView = switchViewHolder.cardView;

                    final Switch switchBtn = switchViewHolder.switch_btn;

                    JSONObject json;
                    // With no dataStr the switch is shown off. Otherwise status must be a boolean
                    // in the JSON, or the exception skips both the tag and the state.
                    boolean checked = false;

                    try {

                        if (itemObj.dataStr != null) {
                            json = new JSONObject(itemObj.dataStr);

                            checked = json.getBoolean("status");
                        }

                        // The tag carries the hint into the JSON the listener builds, so it is set
                        // before setChecked can run that listener.
                        switchBtn.setTag(itemObj.hint);

                        switchBtn.setChecked(checked);

                    } catch (JSONException e) {

                    }

                    break;
                case 22:

                    LinearLayout.LayoutParams CategoryViewParams = new LinearLayout.LayoutParams(
                            ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);

                    CategoryViewHolder categoryViewHolder = (CategoryViewHolder) holder;
                    cardView = categoryViewHolder.cardView;

                    // Three states. No title and no hint shows only the choose prompt. A title
                    // with no hint shows only the title. Any non-empty hint shows both the title
                    // and the breadcrumb.
                    if (itemObj.title.isEmpty() && itemObj.hint.isEmpty()) {
                        categoryViewHolder.title_txt.setVisibility(View.GONE);
                        categoryViewHolder.breadcrumb_txt.setVisibility(View.GONE);
                        categoryViewHolder.choose_cat_txt.setVisibility(View.VISIBLE);
                        // The first two states stretch the text block to the row's height. The
                        // third keeps the wrap-content params created above, sized to its two
                        // lines.
                        CategoryViewParams = new LinearLayout.LayoutParams(
                                LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.MATCH_PARENT);
                    } else if (!itemObj.title.isEmpty() && itemObj.hint.isEmpty()) {
                        categoryViewHolder.title_txt.setText(itemObj.title);
                        categoryViewHolder.title_txt.setVisibility(View.VISIBLE);
                        categoryViewHolder.breadcrumb_txt.setVisibility(View.GONE);
                        categoryViewHolder.choose_cat_txt.setVisibility(View.GONE);
                        CategoryViewParams = new LinearLayout.LayoutParams(
                                LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.MATCH_PARENT);
                    } else {
                        categoryViewHolder.choose_cat_txt.setVisibility(View.GONE);
                        categoryViewHolder.title_txt.setVisibility(View.VISIBLE);
                        categoryViewHolder.breadcrumb_txt.setVisibility(View.VISIBLE);
                        categoryViewHolder.title_txt.setText(itemObj.title);
                        categoryViewHolder.breadcrumb_txt.setText(itemObj.hint);
                    }

                    // The 30 px left margin is raw pixels, not the margin_10 dimension used for
                    // cards, and it applies in all three states.
                    CategoryViewParams.setMargins(30, 0, 0, 0);

                    categoryViewHolder.txts_layout.setLayoutParams(CategoryViewParams);

                    // Ion loads the icon from dataStr and shows all_cat_ico while it loads and if
                    // the load fails.
                    Ion.with(categoryViewHolder.cat_ico)
                            .placeholder(R.drawable.all_cat_ico)
                            .error(R.drawable.all_cat_ico)
                            .load(itemObj.dataStr);

                    break;
                case 3:

                    DescriptionViewHolder descriptionViewHolder = (DescriptionViewHolder) holder;
                    cardView = descriptionViewHolder.cardView;

                    String headerDescriptionTitle = itemObj.hint;
                    if (itemObj.isRequired) {
                        headerDescriptionTitle = itemObj.hint + " " + resources.getString(R.string.asteriskred);
                    }

                    descriptionViewHolder.headerTitle_txt.setText(headerDescriptionTitle);

                    // The hint is replaced only when title is non-empty, and the text only when
                    // dataStr is non-null. Text set here runs the holder's watcher, which stores
                    // it trimmed.
                    if (!itemObj.title.isEmpty()) {
                        descriptionViewHolder.description_txt.setHint(itemObj.title);
                    }

                    if (itemObj.dataStr != null) {
                        descriptionViewHolder.description_txt.setText(itemObj.dataStr);
                    }

                    break;
                case 39:

                    // Same binding as the description row, on the shop description layout.
                    ShopDescriptionViewHolder shopDescriptionViewHolder = (ShopDescriptionViewHolder) holder;
                    cardView = shopDescriptionViewHolder.cardView;

                    String headerShopDescriptionTitle = itemObj.hint;
                    if (itemObj.isRequired) {
                        headerShopDescriptionTitle = itemObj.hint + " " + resources.getString(R.string.asteriskred);
                    }

                    shopDescriptionViewHolder.headerTitle_txt.setText(headerShopDescriptionTitle);

                    if (!itemObj.title.isEmpty()) {
                        shopDescriptionViewHolder.description_txt.setHint(itemObj.title);
                    }

                    if (itemObj.dataStr != null) {
                        shopDescriptionViewHolder.description_txt.setText(itemObj.dataStr);
                    }

                    break;
                case 44:
                    AddUserPhoneHolder addUserPhoneHolder = (AddUserPhoneHolder) holder;
                    // Only the card is styled here. The button's click is wired in the holder.
                    cardView = addUserPhoneHolder.cardView;
                    break;

                case 38:
                    TimePickerViewHolder timePickerViewHolder = (TimePickerViewHolder) holder;

                    // The field follows isEnabled, and its clear icon follows the same rule as the
                    // select row. The switch state is not touched during binding.
                    timePickerViewHolder.input_txt.setEnabled(itemObj.isEnabled);

                    cardView = timePickerViewHolder.cardView;

                    String timePickerLabelTitle = itemObj.hint;
                    if (itemObj.isRequired) {
                        timePickerLabelTitle = itemObj.hint + " " + resources.getString(R.string.asteriskred);
                    }

                    TextInputLayout wrapperTimePickerTxt = timePickerViewHolder.hint_txt;
                    wrapperTimePickerTxt.setHint(timePickerLabelTitle);

                    if (itemObj.isShowClearIcon && itemObj.isEnabled) {
                        wrapperTimePickerTxt.setEndIconMode(TextInputLayout.END_ICON_CLEAR_TEXT);
                    } else {
                        wrapperTimePickerTxt.setEndIconMode(TextInputLayout.END_ICON_NONE);
                    }

                    // Clear-icon clicks report position -1, as in the select row.
                    wrapperTimePickerTxt.setEndIconOnClickListener(view -> {
                        ItemObj currentOdj = (ItemObj) filteredList.values().toArray()[i];
                        onClick.onItemClick(-1, currentOdj);
                    });

                    break;
                case 23:

                    TitleViewHolder titleViewHolder = (TitleViewHolder) holder;
                    cardView = titleViewHolder.cardView;

                    // The header gets the asterisk when the row is required. The field below keeps
                    // the holder's trimming watcher.
                    String headerTitle = itemObj.hint;
                    if (itemObj.isRequired) {
                        headerTitle = itemObj.hint + " " + resources.getString(R.string.asteriskred);
                    }

                    titleViewHolder.headerTitle_txt.setText(headerTitle);

                    // Same empty handling as the input row: null or empty dataStr clears the
                    // field.
                    TextInputEditText title_txt = titleViewHolder.title_txt;
                    if (itemObj.dataStr != null && !itemObj.dataStr.isEmpty()) {
                        title_txt.setText(itemObj.dataStr);
                    } else {
                        title_txt.setText("");
                    }

                    if (itemObj.inputType == 1) {

                        title_txt.setInputType(InputType.TYPE_CLASS_NUMBER);

                    } else if (itemObj.inputType == 3) {

                        title_txt.setInputType(InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_FLAG_DECIMAL);

                    } else {

                        title_txt.setInputType(InputType.TYPE_CLASS_TEXT);
                    }

                    break;
                case 14:

                    PriceViewHolder priceViewHolder = (PriceViewHolder) holder;
                    cardView = priceViewHolder.cardView;

                    // A disabled price field also loses its clear icon, as set below.
                    priceViewHolder.title_txt.setEnabled(itemObj.isEnabled);

                    String priceTitle = itemObj.hint;
                    // The asterisk needs a non-empty hint, since hint is the text it is appended
                    // to.
                    if (itemObj.isRequired && !itemObj.hint.isEmpty()) {
                        priceTitle = itemObj.hint + " " + resources.getString(R.string.asteriskred);
                    }

                    priceViewHolder.hint_txt.setHint(priceTitle);

                    // Setting the text runs the price watcher, which stores the text untrimmed.
                    if (itemObj.dataStr != null && !itemObj.dataStr.isEmpty()) {

                        priceViewHolder.title_txt.setText(itemObj.dataStr);
                    } else {

                        priceViewHolder.title_txt.setText("");
                    }

                    if (itemObj.isEnabled) {
                        priceViewHolder.hint_txt.setEndIconMode(TextInputLayout.END_ICON_CLEAR_TEXT);
                    } else {
                        priceViewHolder.hint_txt.setEndIconMode(TextInputLayout.END_ICON_NONE);
                    }

                    break;

                case 9:

                    YoutubeViewHolder youtubeViewHolder = (YoutubeViewHolder) holder;
                    cardView = youtubeViewHolder.cardView;

                    TextInputEditText youTxt = youtubeViewHolder.title_txt;
                    ImageView youThumb = youtubeViewHolder.youtube_thumbnail;
                    ImageButton clearbtn = youtubeViewHolder.clear_btn;

                    // A non-empty selectedData marks the row as having a chosen video. The
                    // thumbnail loads from selectedData, the clear button shows, and the field is
                    // locked showing dataStr. Otherwise the field is editable and both views are
                    // hidden.
                    String videopoph = itemObj.selectedData;
                    if (videopoph != null && !videopoph.isEmpty()) {

                        youThumb.setVisibility(View.VISIBLE);
                        clearbtn.setVisibility(View.VISIBLE);

                        Ion.with(youThumb)
                                .placeholder(R.drawable.no_image)
                                .error(R.drawable.no_image)
                                .load(itemObj.selectedData);

                        youTxt.setEnabled(false);
                        youTxt.setText(itemObj.dataStr);
                    } else {

                        youTxt.setEnabled(true);
                        youThumb.setVisibility(View.GONE);
                        clearbtn.setVisibility(View.GONE);
                    }
                    break;
                case 8:

                    PostAdHolder postAdHolder = (PostAdHolder) holder;
                    postAdHolder.postad_btn.setText(itemObj.title);

                    // Only the row keyed postad shows the terms text. It is parsed from a string
                    // resource as HTML, and a tap on it opens an external page through
                    // Utilities.openURL.
                    if (itemObj.key.equals("postad")) {

                        Spanned result = Html.fromHtml(context.getResources().getString(R.string.terms_agreement));

                        postAdHolder.terms_agreement_txt.setText(result);

                        postAdHolder.terms_agreement_txt.setOnClickListener(v -> Utilities.openURL(context, "https://www.marketplace.example/agreement/#point4"));

                        postAdHolder.terms_agreement_txt.setVisibility(View.VISIBLE);
                    } else {
                        postAdHolder.terms_agreement_txt.setVisibility(View.GONE);
                    }

                    cardView = null;
                    break;
                case 24:

                    SearchViewHolder searchViewHolder = (SearchViewHolder) holder;
                    cardView = searchViewHolder.cardView;

                    // A saved query is put back without submitting. When the text changes, the
                    // SearchView calls the holder's onQueryTextChange, which fetches suggestions
                    // only while valStatus is empty.
                    if (itemObj.dataStr != null && !itemObj.dataStr.isEmpty()) {

                        searchViewHolder.searchView_txt.setQuery(itemObj.dataStr, false);
                    } else {
                        // With no saved query the suggestion list is emptied as well, so a
                        // recycled holder shows no stale suggestions.
                        searchViewHolder.adapterArray.clear();
                        searchViewHolder.adapter.notifyDataSetChanged();

                        searchViewHolder.searchView_txt.setQuery("", false);
                    }

                    if (itemObj.isRequestFocus) {
                        searchViewHolder.searchView_txt.requestFocus();
                    }

                    // Reset after setQuery. During the bind, a non-empty valStatus holds back the
                    // suggestion fetch, and typing fetches again afterward. Because this runs
                    // before the background check below, a search card is always painted white.
                    itemObj.valStatus = "";

                    break;
                case 35:

                    ChooseBannerViewHolder chooseBannerViewHolder = (ChooseBannerViewHolder) holder;
                    cardView = null;

                    if (itemObj.dataStr != null) {
                        Ion.with(chooseBannerViewHolder.banner_img)
                                .load(itemObj.dataStr);

                        // dataStr holds a pending image source. It is cleared once the load starts
                        // so later binds leave the image already in the ImageView alone.
                        itemObj.dataStr = null;
                    }

                    break;
                case 34:

                    ChooseLogoViewHolder chooseLogoViewHolder = (ChooseLogoViewHolder) holder;
                    cardView = chooseLogoViewHolder.cardView;

                    String logoHint = itemObj.hint;
                    if (itemObj.isRequired) {
                        logoHint = itemObj.hint + " " + resources.getString(R.string.asteriskred);
                    }

                    chooseLogoViewHolder.title_txt.setText(logoHint);

                    if (itemObj.dataStr != null) {
                        Ion.with(chooseLogoViewHolder.user_image_img)
                                .load(itemObj.dataStr);

                        // Cleared once the load starts, for the same reason as the banner: a later
                        // bind does not load the image again.
                        itemObj.dataStr = null;
                    }

                    break;
                case 33:
                    cardView = null;
                    break;
                default:
                    cardView = null;
                    break;

            }

            // Only rows that set a card get margins and a background. Header rows of type 0 and
            // 13, photo, post button, banner and divider rows, and unknown types skip this.
            if (cardView != null) {

                ViewGroup.MarginLayoutParams cardViewParams = (ViewGroup.MarginLayoutParams) cardView.getLayoutParams();

                // rowPosition sets the top and bottom margins. 1 adds 2 px on top, 2 adds 2 px at
                // the bottom, 3 adds both, 4 adds a full margin on top, 5 adds nine margins at the
                // bottom, and any other value adds none. With marginDp10 at 30 px, a rowPosition 5
                // card gets a 270 px bottom margin.
                if (itemObj.rowPosition == 1) {

                    cardViewParams.setMargins(marginDp10, 2, marginDp10, 0);
                } else if (itemObj.rowPosition == 4) {

                    cardViewParams.setMargins(marginDp10, marginDp10, marginDp10, 0);
                } else if (itemObj.rowPosition == 2) {

                    cardViewParams.setMargins(marginDp10, 0, marginDp10, 2);
                } else if (itemObj.rowPosition == 5) {

                    cardViewParams.setMargins(marginDp10, 0, marginDp10, marginDp10 * 9);
                } else if (itemObj.rowPosition == 3) {

                    cardViewParams.setMargins(marginDp10, 2, marginDp10, 2);
                } else {

                    cardViewParams.setMargins(marginDp10, 0, marginDp10, 0);
                }

                // The params object was changed in place, so a layout request is needed for the
                // new margins to take effect.
                cardView.requestLayout();

                // valStatus must not be null here. Only the exact value error gives the error
                // fill, and anything else resets to white, so a recycled card does not keep an old
                // error color.
                if (itemObj.valStatus.equals("error")) {

                    cardView.setBackgroundColor(resources.getColor(R.color.error_fill));
                } else {

                    cardView.setBackgroundColor(resources.getColor(R.color.white));
                }
            }

            // selectedIndex is compared with the bind position i, so it has to be given as a
            // position in filteredList.
            holder.itemView.setSelected(itemObj.selectedIndex == i);

            // Hidden items stay in the adapter but get GONE and 0 by 0 layout params, so they take
            // no space. Visible rows get full width and wrap-content height again, which undoes an
            // earlier hide on a recycled view.
            if (itemObj.isHidden) {
                holder.itemView.setVisibility(View.GONE);
                holder.itemView.setLayoutParams(new RecyclerView.LayoutParams(0, 0));
            } else {
                holder.itemView.setVisibility(View.VISIBLE);
                holder.itemView.setLayoutParams(new RecyclerView.LayoutParams(RecyclerView.LayoutParams.MATCH_PARENT, RecyclerView.LayoutParams.WRAP_CONTENT));
            }
        }
    }

    /**
     * Counts filteredList, so rows that a filter left out are not laid out at all.
     */
    @Override
    public int getItemCount() {

        return filteredList.size();
    }

    @Override
    public Filter getFilter() {

        // Android's Filter runs performFiltering on a worker thread and publishResults on the UI
        // thread, so filteredList is swapped only on the UI thread.
        return new Filter() {
            @Override
            protected FilterResults performFiltering(CharSequence charSequence) {
                // An empty query brings back the full list. Otherwise matching is a
                // case-insensitive substring test on title: the query red matches Red Car and
                // Bored.
                String charString = charSequence.toString();
                LinkedHashMap<String, ItemObj> filtered = list;
                if (charString.isEmpty()) {

                    filtered = list;

                } else {

                    // The result keeps list's order. Entries are keyed by the item's own key, so
                    // two items with the same key end up as one entry, in the first one's place
                    // but holding the later item.
                    LinkedHashMap<String, ItemObj> result = new LinkedHashMap<>();

                    for (Map.Entry<String, ItemObj> entry : list.entrySet()) {

                        final ItemObj column = entry.getValue();

                        // headers are never matched by the filter
                        if (column.type != 0 && column.title.toLowerCase().contains(charString.toLowerCase())) {

                            result.put(column.key, column);
                        }

                        // When list is empty the loop never runs and filtered stays list, which is
                        // just as empty.
                        filtered = result;

                    }
                }

                FilterResults filterResults = new FilterResults();
                filterResults.values = filtered;
                return filterResults;
            }

            @Override
            protected void publishResults(CharSequence charSequence, FilterResults filterResults) {
                // Replaces the shown map as a whole and redraws every row, since the position of
                // any row may have moved.
                filteredList = (LinkedHashMap<String, ItemObj>) filterResults.values;
                notifyDataSetChanged();
            }
        };
    }

    public void setOnClick(OnItemClicked onClick) {
        this.onClick = onClick;
    }

    /**
     * Receives the row position and its item. Holders that have input to store put it in the item
     * before they call this. Clear icons on select and time rows pass -1 instead of a position.
     */
    public interface OnItemClicked {
        public void onItemClick(int position, ItemObj item);
    }

    /**
     * Tapping a header reports it with its current adapter position.
     */
    public class HeaderViewHolder extends RecyclerView.ViewHolder {

        private final TextView mTitle;

        public HeaderViewHolder(View itemView) {
            super(itemView);

            this.mTitle = itemView.findViewById(R.id.title_txt);

            itemView.setOnClickListener(view -> {
                final int position = getAdapterPosition();
                final ItemObj item = (ItemObj) filteredList.values().toArray()[position];
                onClick.onItemClick(position, item);
            });
        }

    }

    /**
     * This holder sets no click handling, so a row of type 13 never calls the listener.
     */
    public class HeaderCheckedViewHolder extends RecyclerView.ViewHolder {

        private final TextView title_txt;

        public HeaderCheckedViewHolder(View itemView) {
            super(itemView);

            this.title_txt = itemView.findViewById(R.id.title_txt);
            CheckBox checkbox_btn = itemView.findViewById(R.id.checkbox_btn);
        }
    }

    /**
     * Taps anywhere on a label row report that row.
     */
    public class LabelViewHolder extends RecyclerView.ViewHolder {

        private final TextView title_txt;
        private final CardView cardView;

        public LabelViewHolder(View itemView) {
            super(itemView);

            title_txt = itemView.findViewById(R.id.title_txt);
            cardView = itemView.findViewById(R.id.cardview);

            itemView.setOnClickListener(view -> {
                final int position = getAdapterPosition();
                final ItemObj item = (ItemObj) filteredList.values().toArray()[position];
                onClick.onItemClick(position, item);
            });

        }
    }

    public class LabelCheckedViewHolder extends RecyclerView.ViewHolder {

        private final TextView title_txt;
        private final CheckBox checkbox_btn;
        private final CardView cardView;

        public LabelCheckedViewHolder(View itemView) {
            super(itemView);

            title_txt = itemView.findViewById(R.id.title_txt);
            checkbox_btn = itemView.findViewById(R.id.checkbox_btn);
            cardView = itemView.findViewById(R.id.cardview);

            // Tapping anywhere on the row toggles the checkbox, so taps on the row and on the box
            // both go through the same checked-change listener.
            itemView.setOnClickListener(view -> checkbox_btn.toggle());

            // Sets dataStr to JSON with status, the id from the tag and the row's title, then
            // reports the row. Checking a row tagged 12 and titled Red stores status true, id 12,
            // name Red. It also runs when binding changes the state.
            checkbox_btn.setOnCheckedChangeListener((buttonView, isChecked) -> {
                try {

                    final int position = getAdapterPosition();
                    final ItemObj item = (ItemObj) filteredList.values().toArray()[position];

                    JSONObject json = new JSONObject();

                    json.put("status", buttonView.isChecked());
                    json.put("id", buttonView.getTag());
                    json.put("name", item.title);

                    item.dataStr = json.toString();

                    onClick.onItemClick(position, item);
                } catch (JSONException e) {

                }
            });
        }
    }

    public class DescriptionViewHolder extends RecyclerView.ViewHolder {

        private final EditText description_txt;
        private final TextView headerTitle_txt;
        private final CardView cardView;

        public DescriptionViewHolder(View itemView) {
            super(itemView);

            description_txt = (EditText) itemView.findViewById(R.id.description_txt);
            headerTitle_txt = itemView.findViewById(R.id.headerTitle_txt);
            cardView = itemView.findViewById(R.id.cardview);

            // Stores the trimmed text on every change and reports the row, so leading and trailing
            // spaces never reach dataStr.
            description_txt.addTextChangedListener(new TextWatcher() {
                public void afterTextChanged(Editable s) {
                    final int position = getAdapterPosition();
                    final ItemObj item = (ItemObj) filteredList.values().toArray()[position];
                    item.dataStr = s.toString().trim();
                    onClick.onItemClick(position, item);
                }

                public void beforeTextChanged(CharSequence s, int start,
                                              int count, int after) {

                }

                public void onTextChanged(CharSequence s, int start,
                                          int before, int count) {

                }

            });

            // let the text area scroll inside the list
            description_txt.setOnTouchListener((v, event) -> {

                // The parent is asked to stop intercepting touches from the first event until the
                // finger lifts. Returning false lets the EditText still handle the touch itself.
                if (v.getId() == R.id.description_txt) {
                    v.getParent().requestDisallowInterceptTouchEvent(true);
                    switch (event.getAction() & MotionEvent.ACTION_MASK) {
                        case MotionEvent.ACTION_UP:
                            v.getParent().requestDisallowInterceptTouchEvent(false);
                            break;
                    }
                }
                return false;
            });

        }
    }

    public class ShopDescriptionViewHolder extends RecyclerView.ViewHolder {

        private final EditText description_txt;
        private final TextView headerTitle_txt;
        private final CardView cardView;

        public ShopDescriptionViewHolder(View itemView) {
            super(itemView);

            description_txt = (EditText) itemView.findViewById(R.id.description_txt);
            headerTitle_txt = itemView.findViewById(R.id.headerTitle_txt);
            cardView = itemView.findViewById(R.id.cardview);

            // Same as the description holder: on every change the trimmed text goes to dataStr and
            // the row is reported.
            description_txt.addTextChangedListener(new TextWatcher() {
                public void afterTextChanged(Editable s) {
                    final int position = getAdapterPosition();
                    final ItemObj item = (ItemObj) filteredList.values().toArray()[position];
                    item.dataStr = s.toString().trim();
                    onClick.onItemClick(position, item);
                }

                public void beforeTextChanged(CharSequence s, int start,
                                              int count, int after) {

                }

                public void onTextChanged(CharSequence s, int start,
                                          int before, int count) {

                }

            });

            // Same touch handling as the description field, so the list keeps its hands off the
            // drag until ACTION_UP.
            description_txt.setOnTouchListener((v, event) -> {

                if (v.getId() == R.id.description_txt) {
                    v.getParent().requestDisallowInterceptTouchEvent(true);
                    switch (event.getAction() & MotionEvent.ACTION_MASK) {
                        case MotionEvent.ACTION_UP:
                            v.getParent().requestDisallowInterceptTouchEvent(false);
                            break;
                    }
                }
                return false;
            });

        }
    }

    public class InputViewHolder extends RecyclerView.ViewHolder {

        private final TextInputEditText title_txt;
        private final TextInputLayout hint_txt;
        private final CardView cardView;

        public InputViewHolder(View itemView) {
            super(itemView);

            hint_txt = itemView.findViewById(R.id.hint_txt);
            title_txt = itemView.findViewById(R.id.title_txt);
            cardView = itemView.findViewById(R.id.cardview);

            // Stores the text untrimmed, unlike the title, description and link rows, and reports
            // the row after each change.
            title_txt.addTextChangedListener(new TextWatcher() {
                public void afterTextChanged(Editable s) {
                    final int position = getAdapterPosition();
                    final ItemObj item = (ItemObj) filteredList.values().toArray()[position];
                    item.dataStr = s.toString();

                    onClick.onItemClick(position, item);
                }

                public void beforeTextChanged(CharSequence s, int start,
                                              int count, int after) {

                }

                public void onTextChanged(CharSequence s, int start,
                                          int before, int count) {

                }

            });
        }
    }

    public class TitleViewHolder extends RecyclerView.ViewHolder {

        private final TextInputEditText title_txt;
        private final TextInputLayout hint_txt;
        private final TextView headerTitle_txt;
        private final CardView cardView;

        public TitleViewHolder(View itemView) {
            super(itemView);

            hint_txt = itemView.findViewById(R.id.hint_txt);
            title_txt = itemView.findViewById(R.id.title_txt);
            headerTitle_txt = itemView.findViewById(R.id.headerTitle_txt);
            cardView = itemView.findViewById(R.id.cardview);

            // Trims before storing, so an input of two spaces stores an empty string.
            title_txt.addTextChangedListener(new TextWatcher() {
                public void afterTextChanged(Editable s) {
                    final int position = getAdapterPosition();
                    final ItemObj item = (ItemObj) filteredList.values().toArray()[position];
                    item.dataStr = s.toString().trim();

                    onClick.onItemClick(position, item);
                }

                public void beforeTextChanged(CharSequence s, int start,
                                              int count, int after) {

                }

                public void onTextChanged(CharSequence s, int start,
                                          int before, int count) {

                }

            });
        }
    }

    public class PriceViewHolder extends RecyclerView.ViewHolder {

        private final TextInputLayout hint_txt;
        private final TextInputEditText title_txt;
        private final CardView cardView;

        public PriceViewHolder(View itemView) {
            super(itemView);

            hint_txt = itemView.findViewById(R.id.hint_txt);
            title_txt = itemView.findViewById(R.id.title_txt);
            cardView = itemView.findViewById(R.id.cardview);

            title_txt.addTextChangedListener(new TextWatcher() {
                public void afterTextChanged(Editable s) {
                    // Stores untrimmed text. The clear icon set at bind uses TextInputLayout's
                    // default clear action, so pressing it empties the field, runs this watcher
                    // and stores an empty string.
                    final ItemObj item = (ItemObj) filteredList.values().toArray()[getAdapterPosition()];
                    item.dataStr = s.toString();

                    onClick.onItemClick(getAdapterPosition(), item);
                }

                public void beforeTextChanged(CharSequence s, int start,
                                              int count, int after) {

                }

                public void onTextChanged(CharSequence s, int start,
                                          int before, int count) {

                }

            });
        }
    }

    public class SelectViewHolder extends RecyclerView.ViewHolder {

        private final TextInputLayout hint_txt;
        private final TextInputEditText input_txt;
        private final CardView cardView;

        public SelectViewHolder(View itemView) {
            super(itemView);

            hint_txt = itemView.findViewById(R.id.hint_txt);
            input_txt = itemView.findViewById(R.id.input_txt);
            cardView = itemView.findViewById(R.id.cardview);

            // Taps on the field report the row with its position, while the clear icon wired at
            // bind reports -1.
            input_txt.setOnClickListener(view -> {
                final int position = getAdapterPosition();
                final ItemObj item = (ItemObj) filteredList.values().toArray()[position];
                onClick.onItemClick(position, item);
            });

        }

    }

    public class RangeViewHolder extends RecyclerView.ViewHolder {

        private final TextInputLayout hintFrom_txt;
        private final TextInputEditText titleFrom_txt;

        private final TextInputLayout hintTo_txt;
        private final TextInputEditText titleTo_txt;
        private final CardView cardView;

        public RangeViewHolder(View itemView) {
            super(itemView);

            hintFrom_txt = itemView.findViewById(R.id.hintFrom_txt);
            titleFrom_txt = itemView.findViewById(R.id.titleFrom_txt);
            hintTo_txt = itemView.findViewById(R.id.hintTo_txt);
            titleTo_txt = itemView.findViewById(R.id.titleTo_txt);
            cardView = itemView.findViewById(R.id.cardview);

            titleFrom_txt.addTextChangedListener(new TextWatcher() {
                public void afterTextChanged(Editable s) {

                    // only react to user edits, not to text set while binding
                    if (titleFrom_txt.isFocused()) {
                        // Builds the whole range again from this text and the other field. Typing
                        // 5 while the to field holds 20 stores from 5 and to 20.
                        try {

                            final int position = getAdapterPosition();
                            final ItemObj item = (ItemObj) filteredList.values().toArray()[position];

                            JSONObject json = new JSONObject();

                            json.put("from", s.toString());
                            json.put("to", titleTo_txt.getText());

                            item.dataStr = json.toString();

                            onClick.onItemClick(position, item);

                        } catch (JSONException e) {

                        }
                    }

                }

                public void beforeTextChanged(CharSequence s, int start,
                                              int count, int after) {

                }

                public void onTextChanged(CharSequence s, int start,
                                          int before, int count) {

                }

            });

            // Stores an empty from value, keeps the current to value, and reports -1 like the
            // other clear icons.
            hintFrom_txt.setEndIconOnClickListener(view -> {
                try {

                    final int position = getAdapterPosition();
                    final ItemObj item = (ItemObj) filteredList.values().toArray()[position];

                    JSONObject json = new JSONObject();

                    json.put("from", "");
                    json.put("to", titleTo_txt.getText());

                    item.dataStr = json.toString();

                    onClick.onItemClick(-1, item);

                } catch (JSONException e) {

                }
            });

            titleTo_txt.addTextChangedListener(new TextWatcher() {
                public void afterTextChanged(Editable s) {
                    // Mirror of the from watcher: typing 50 here while the from field holds 10
                    // stores from 10 and to 50.
                    if (titleTo_txt.isFocused()) {
                        try {

                            final int position = getAdapterPosition();
                            final ItemObj item = (ItemObj) filteredList.values().toArray()[position];

                            JSONObject json = new JSONObject();

                            json.put("from", titleFrom_txt.getText());
                            json.put("to", s.toString());

                            item.dataStr = json.toString();

                            onClick.onItemClick(position, item);

                        } catch (JSONException e) {

                        }
                    }
                }

                public void beforeTextChanged(CharSequence s, int start,
                                              int count, int after) {

                }

                public void onTextChanged(CharSequence s, int start,
                                          int before, int count) {

                }

            });

            // Stores an empty to value, keeps the current from value, and reports -1.
            hintTo_txt.setEndIconOnClickListener(view -> {
                try {

                    final int position = getAdapterPosition();
                    final ItemObj item = (ItemObj) filteredList.values().toArray()[position];

                    JSONObject json = new JSONObject();

                    json.put("from", titleFrom_txt.getText());
                    json.put("to", "");

                    item.dataStr = json.toString();

                    onClick.onItemClick(-1, item);

                } catch (JSONException e) {

                }
            });
        }
    }


    public class YoutubeViewHolder extends RecyclerView.ViewHolder {

        private final ImageView youtube_thumbnail;
        private final TextInputEditText title_txt;
        private final ImageButton clear_btn;
        private final CardView cardView;
        /**
         * Set true by youtubeLinkPressed and false when its request returns an object or fails.
         * While it is true, the delayed check skips new links and hides the thumbnail and clear
         * button.
         */
        private boolean isVideoFired = false;

        public YoutubeViewHolder(View itemView) {
            super(itemView);

            cardView = itemView.findViewById(R.id.cardview);

            TextInputLayout hint_txt = itemView.findViewById(R.id.hint_txt);

            title_txt = itemView.findViewById(R.id.title_txt);
            youtube_thumbnail = itemView.findViewById(R.id.youtube_thumbnail);
            clear_btn = itemView.findViewById(R.id.clear_btn);

            title_txt.addTextChangedListener(new TextWatcher() {

                /**
                 * MILLISECONDS OF DELAY BETWEEN TYPING
                 */
                private final long DELAY = 500;

                private final Handler handler = new Handler(Looper.getMainLooper());
                private Runnable workRunnable;

                @Override
                public void afterTextChanged(Editable s) {

                    // Each edit cancels the pending check and schedules a new one 500 ms later.
                    // Typing a link quickly gives one check half a second after the last
                    // keystroke, and pasting one gives a single check as well.
                    handler.removeCallbacks(workRunnable);

                    // The position and item are taken when the text changes, not when the delayed
                    // check runs.
                    final int position = getAdapterPosition();
                    final ItemObj item = (ItemObj) filteredList.values().toArray()[position];

                    workRunnable = () -> {

                        String yplink = s.toString();

                        // Only non-empty text that Utilities.isYoutubeUrl accepts, with no request
                        // in flight, is stored and sent for validation. Anything else just hides
                        // the thumbnail and the clear button.
                        if (!yplink.isEmpty() && !isVideoFired && Utilities.isYoutubeUrl(yplink)) {
                            // The raw link is stored and reported before validation, so the
                            // listener has it even if the server then rejects it.
                            item.dataStr = yplink;
                            onClick.onItemClick(position, item);

                            youtubeLinkPressed(item, position,
                                    youtube_thumbnail,
                                    title_txt);

                        } else {

                            youtube_thumbnail.setVisibility(View.GONE);
                            clear_btn.setVisibility(View.GONE);
                        }
                    };

                    handler.postDelayed(workRunnable, DELAY);

                }

                @Override
                public void beforeTextChanged(CharSequence s, int start,
                                              int count, int after) {

                }

                @Override
                public void onTextChanged(CharSequence s, int start,
                                          int before, int count) {

                }

            });

            // Resets the row to an editable empty field, drops dataStr and selectedData, and
            // passes the row's view to the listener through item.obj. Emptying the text also
            // schedules a check, which only hides the views again.
            hint_txt.setEndIconOnClickListener(view -> {

                youtube_thumbnail.setVisibility(View.GONE);
                clear_btn.setVisibility(View.GONE);
                title_txt.setEnabled(true);
                title_txt.setText("");

                final int position = getAdapterPosition();
                final ItemObj item = (ItemObj) filteredList.values().toArray()[position];

                item.dataStr = null;
                item.selectedData = null;
                item.obj = itemView;

                onClick.onItemClick(position, item);
            });

            // Same reset as the end icon, for the separate clear button.
            clear_btn.setOnClickListener(view -> {

                youtube_thumbnail.setVisibility(View.GONE);
                clear_btn.setVisibility(View.GONE);
                title_txt.setEnabled(true);
                title_txt.setText("");

                final int position = getAdapterPosition();
                final ItemObj item = (ItemObj) filteredList.values().toArray()[position];

                item.dataStr = null;
                item.selectedData = null;
                item.obj = itemView;

                onClick.onItemClick(position, item);
            });

        }

        /**
         * Posts the stored link as the url field to the validation endpoint. When the reply's
         * outcome is success, the data field is loaded as the thumbnail, the field is locked, the
         * clear button shows and the row is reported again. Any other outcome changes nothing on
         * screen.
         */
        public void youtubeLinkPressed(final ItemObj itemObj, final int position, final ImageView youtube_thumbnail, final TextInputEditText title_txt) {

            if (!isVideoFired) {

                isVideoFired = true;
            }


            JSONObject json = new JSONObject();
            try {
                json.put("url", itemObj.dataStr);
            } catch (JSONException e) {

            }

            ApiRestClient.postJsonBodyRaw(context,"/public/validate/youtube", json, new JsonHttpResponseHandler() {

                @Override
                public void onSuccess(int statusCode, Header[] headers, JSONObject response) {

                    try {

                        // The outcome must equal success exactly. A missing data field throws and
                        // skips the screen update, but isVideoFired is still reset below.
                        if (response != null && response.has("outcome") && response.getString("outcome").equals("success")) {

                            String thumbnail = response.getString("data");

                            Ion.with(youtube_thumbnail)
                                    .placeholder(R.drawable.no_image)
                                    .error(R.drawable.no_image)
                                    .load(thumbnail);

                            youtube_thumbnail.setVisibility(View.VISIBLE);
                            title_txt.setEnabled(false);
                            clear_btn.setVisibility(View.VISIBLE);

                            onClick.onItemClick(position, itemObj);
                        }

                    } catch (JSONException e) {

                    }

                    isVideoFired = false;
                }

                @Override
                public void onSuccess(int statusCode, Header[] headers, JSONArray response) {

                }

                @Override
                public void onFailure(int statusCode, Header[] headers, String responseString, Throwable t) {
                    isVideoFired = false;
                }

                @Override
                public void onFailure(int statusCode, Header[] headers, Throwable t, JSONObject errorResponse) {
                    isVideoFired = false;
                }
            });
        }
    }

    /**
     * Also acts as the click listener of its nested suggestion list, so picking a suggestion lands
     * in onItemClick below.
     */
    public class SearchViewHolder extends RecyclerView.ViewHolder implements RecycleViewAdapter.OnItemClicked {

        /**
         * Backing list of the nested adapter. It is cleared and refilled in place and handed back
         * through setData each time.
         */
        public List<ItemObj> adapterArray = new ArrayList<>();
        private final SearchView searchView_txt;
        private final CardView cardView;
        /**
         * Category objects keyed by the cat value that suggestions carry. They turn a suggestion
         * into its category's breadcrumb and JSON.
         */
        private final LinkedHashMap<String, JSONObject> categoryChildrenMap;
        private final RecycleViewAdapter adapter;
        public LinkedHashMap<String, ItemObj> items;
        public ItemObj itemObj;

        public SearchViewHolder(View itemView) {
            super(itemView);

            searchView_txt = itemView.findViewById(R.id.searchView_txt);
            cardView = itemView.findViewById(R.id.cardview);
            categoryChildrenMap = app.getMapData("categoryChildren");

            adapter = new RecycleViewAdapter(context, adapterArray);

            LinearLayoutManager layoutmanager = new LinearLayoutManager(context);
            RecyclerView rv = itemView.findViewById(R.id.recycleView);
            rv.setLayoutManager(layoutmanager);
            rv.setItemAnimator(new DefaultItemAnimator());
            adapter.setOnClick(this);
            rv.setAdapter(adapter);

            // Gaining focus with text already present fetches suggestions for that text, and
            // gaining focus with an empty box clears the list. Losing focus does nothing.
            searchView_txt.setOnQueryTextFocusChangeListener((view, b) -> {

                if (b && searchView_txt.getQuery().length() > 0) {
                    final int position = getAdapterPosition();
                    final ItemObj item = (ItemObj) filteredList.values().toArray()[position];

                    String dealerId = item.jsonkey;
                    String query = searchView_txt.getQuery().toString();

                    getAutoSuggestions(query, dealerId);
                }

                if (b && searchView_txt.getQuery().length() < 1) {
                    adapterArray.clear();
                    adapter.setData(adapterArray);
                    adapter.notifyDataSetChanged();
                }
            });

            searchView_txt.setOnQueryTextListener(new android.widget.SearchView.OnQueryTextListener() {
                @Override
                public boolean onQueryTextSubmit(String query) {

                    // Submitting hides the suggestions, keeps the typed text as the value, sets
                    // anyChoiceStr to on, drops focus and reports the row. Returning false leaves
                    // the SearchView to its default submit handling.
                    final int position = getAdapterPosition();
                    final ItemObj item = (ItemObj) filteredList.values().toArray()[position];

                    adapterArray.clear();
                    adapter.setData(adapterArray);
                    adapter.notifyDataSetChanged();

                    item.dataStr = searchView_txt.getQuery().toString();
                    item.anyChoiceStr = "on";

                    searchView_txt.clearFocus();
                    onClick.onItemClick(position, item);

                    return false;
                }

                @Override
                public boolean onQueryTextChange(String newText) {

                    final int position = getAdapterPosition();
                    final ItemObj item = (ItemObj) filteredList.values().toArray()[position];

                    // Suggestions are fetched only while valStatus is empty, the value each bind
                    // leaves it at.
                    if (item.valStatus.isEmpty()) {

                        String dealerId = item.jsonkey;
                        String newTextStr = newText;

                        getAutoSuggestions(newTextStr, dealerId);
                    }

                    // Clearing the text, except on a row that requests focus, drops the value,
                    // sets anyChoiceStr to on and reports the row.
                    if (newText.isEmpty() && !item.isRequestFocus) {

                        item.dataStr = null;
                        item.anyChoiceStr = "on";

                        onClick.onItemClick(position, item);
                    }

                    return false;
                }
            });
        }

        /**
         * Rebuilds the suggestion list from the server array. A suggestion with a cat value shows
         * that category's breadcrumb and carries the category JSON. One without cat carries its
         * own JSON and an empty breadcrumb. Each becomes an ItemObj of type 25 keyed suggestion_
         * plus its index, so the third one is suggestion_2.
         */
        private void setSuggestions(JSONArray array) {

            try {

                String label;
                adapterArray.clear();

                for (int j = 0; j < array.length(); j++) {

                    JSONObject suggestion = array.getJSONObject(j);

                    String filterStr;
                    String value;

                    value = suggestion.toString();

                    if (!suggestion.isNull("cat")) {

                        JSONObject cat = categoryChildrenMap.get(suggestion.getString("cat"));

                        filterStr = cat.getString("breadcrumb");
                        value = cat.toString();

                    } else {

                        filterStr = "";
                    }

                    label = suggestion.getString("title");

                    ItemObj item = new ItemObj(filterStr, label, 25, "suggestion_" + j,
                            false, false, -1);

                    item.dataStr = value;

                    adapterArray.add(item);
                }

                adapter.setData(adapterArray);
                adapter.notifyDataSetChanged();


            } catch (JSONException e) {

            }
        }

        /**
         * Empty text clears the list locally, with no request. Otherwise the query goes out as q,
         * with nocat set to 1 and dealer_id when one is given. Only a JSON object reply with a
         * suggestions array updates the list, and failures are ignored.
         */
        private void getAutoSuggestions(String newText, String dealerId) {

            if (newText.isEmpty()) {
                JSONArray emptyArr = new JSONArray();
                setSuggestions(emptyArr);
                return;
            }

            RequestParams rp = new RequestParams();
            rp.put("q", newText);
            rp.put("nocat", 1);
            if (dealerId != null) {
                // Integer.valueOf throws NumberFormatException for non-numeric text, so a non-null
                // jsonkey must hold an integer.
                rp.put("dealer_id", Integer.valueOf(dealerId));
            }

            ApiRestClient.getRaw("/public/suggest", rp, new JsonHttpResponseHandler() {

                @Override
                public void onSuccess(int statusCode, Header[] headers, JSONObject response) {

                    try {
                        if (response != null && response.has("suggestions")) {
                            JSONArray suggestions = response.getJSONArray("suggestions");
                            setSuggestions(suggestions);
                        }
                    } catch (JSONException e) {

                    }
                }

                @Override
                public void onSuccess(int statusCode, Header[] headers, JSONArray response) {

                }

                @Override
                public void onFailure(int statusCode, Header[] headers, String responseString, Throwable t) {

                }

                @Override
                public void onFailure(int statusCode, Header[] headers, Throwable t, JSONObject errorResponse) {

                }
            });
        }

        /**
         * Handles a tap on a suggestion. It hides the list, copies the suggestion's title into
         * dataStr and its dataStr, which is either category or suggestion JSON, into filterStr,
         * drops focus, and reports the search row at its own position rather than the
         * suggestion's.
         */
        @Override
        public void onItemClick(int position, ItemObj suggestedItem) {

            final int adapterPosition = getAdapterPosition();
            final ItemObj item = (ItemObj) filteredList.values().toArray()[adapterPosition];

            adapterArray.clear();
            adapter.setData(adapterArray);
            adapter.notifyDataSetChanged();

            item.dataStr = suggestedItem.title;
            item.filterStr = suggestedItem.dataStr;

            searchView_txt.clearFocus();

            onClick.onItemClick(adapterPosition, item);
        }
    }

    public class PhotoViewHolder extends RecyclerView.ViewHolder {

        private final FlowLayout flowLayout;

        public PhotoViewHolder(View itemView) {
            super(itemView);

            CardView cardView = itemView.findViewById(R.id.cardview);
            LinearLayout addPhotoLayout = itemView.findViewById(R.id.addPhotoLayout);
            flowLayout = itemView.findViewById(R.id.photoWrapper);

            // Only when the context's class is named EditAdActivity is it cast and asked to add
            // its existing photos. This runs once per holder created, not on each bind.
            if (context.getClass().getSimpleName().equals("EditAdActivity")) {
                ((EditAdActivity) context).addInitialPhotos(flowLayout);
            }

            // Tapping the add area passes the FlowLayout to the listener through item.obj, along
            // with the row.
            addPhotoLayout.setOnClickListener(view -> {
                final int position = getAdapterPosition();
                final ItemObj item = (ItemObj) filteredList.values().toArray()[position];

                item.obj = flowLayout;

                onClick.onItemClick(position, item);
            });

        }
    }

    public class SwitchViewHolder extends RecyclerView.ViewHolder {

        private final TextView title_txt;
        private final Switch switch_btn;
        private final CardView cardView;

        public SwitchViewHolder(View itemView) {
            super(itemView);

            title_txt = itemView.findViewById(R.id.title_txt);
            cardView = itemView.findViewById(R.id.cardview);

            switch_btn = itemView.findViewById(R.id.switch_btn);

            // Stores status and the tag, which is the bound hint, as JSON, then reports the row.
            // Switching on a row tagged Delivery stores status true and value Delivery. It also
            // runs when binding changes the state.
            switch_btn.setOnCheckedChangeListener((buttonView, isChecked) -> {

                try {

                    final int position = getAdapterPosition();
                    final ItemObj item = (ItemObj) filteredList.values().toArray()[position];

                    JSONObject json = new JSONObject();
                    json.put("status", isChecked);
                    json.put("value", buttonView.getTag());

                    item.dataStr = json.toString();

                    onClick.onItemClick(position, item);

                    switch_btn.setChecked(isChecked);

                } catch (JSONException e) {

                }

            });

        }
    }

    /**
     * The whole category row is tappable and reports its item.
     */
    public class CategoryViewHolder extends RecyclerView.ViewHolder {

        private final ImageView cat_ico;
        private final TextView title_txt;
        private final TextView breadcrumb_txt;
        private final TextView choose_cat_txt;
        private final CardView cardView;
        private final LinearLayout txts_layout;

        public CategoryViewHolder(View itemView) {
            super(itemView);

            cat_ico = itemView.findViewById(R.id.cat_ico);
            title_txt = itemView.findViewById(R.id.title_txt);
            breadcrumb_txt = itemView.findViewById(R.id.breadcrumb_txt);
            choose_cat_txt = itemView.findViewById(R.id.choose_cat_txt);
            cardView = itemView.findViewById(R.id.cardview);
            txts_layout = itemView.findViewById(R.id.txts_layout);

            itemView.setOnClickListener(view -> {
                final int position = getAdapterPosition();
                final ItemObj item = (ItemObj) filteredList.values().toArray()[position];
                onClick.onItemClick(position, item);
            });

        }
    }

    /**
     * Has no views or handlers. The row exists only for its layout.
     */
    public class DividerViewHolder extends RecyclerView.ViewHolder {

        public DividerViewHolder(View itemView) {
            super(itemView);
        }
    }

    /**
     * The button passes the logo ImageView through item.obj. A later bind with a non-null dataStr
     * loads into that same view.
     */
    public class ChooseLogoViewHolder extends RecyclerView.ViewHolder {

        private final ImageView user_image_img;
        private final TextView title_txt;
        private final CardView cardView;
        public ChooseLogoViewHolder(View itemView) {
            super(itemView);

            title_txt = itemView.findViewById(R.id.title_txt);
            Button choose_logo_btn = itemView.findViewById(R.id.choose_logo_btn);
            user_image_img = itemView.findViewById(R.id.user_image_img);
            cardView = itemView.findViewById(R.id.cardview);

            choose_logo_btn.setOnClickListener(view -> {
                final int position = getAdapterPosition();
                final ItemObj item = (ItemObj) filteredList.values().toArray()[position];

                item.obj = user_image_img;

                onClick.onItemClick(position, item);
            });
        }
    }

    /**
     * Same pattern as the logo row: the button passes banner_img through item.obj, and the bind
     * loads a pending dataStr into it.
     */
    public class ChooseBannerViewHolder extends RecyclerView.ViewHolder {

        private final ImageView banner_img;
        public ChooseBannerViewHolder(View itemView) {
            super(itemView);

            Button choose_banner_btn = itemView.findViewById(R.id.choose_banner_btn);
            banner_img = itemView.findViewById(R.id.banner_img);

            choose_banner_btn.setOnClickListener(view -> {

                final int position = getAdapterPosition();
                final ItemObj item = (ItemObj) filteredList.values().toArray()[position];

                item.obj = banner_img;

                onClick.onItemClick(position, item);
            });
        }
    }

    public class TimePickerViewHolder extends RecyclerView.ViewHolder {

        private final TextInputLayout hint_txt;
        private final TextInputEditText input_txt;
        private final Switch switch_btn;
        private final CardView cardView;

        public TimePickerViewHolder(View itemView) {
            super(itemView);

            hint_txt = itemView.findViewById(R.id.hint_txt);
            TextView header_txt = itemView.findViewById(R.id.header_txt);
            input_txt = itemView.findViewById(R.id.input_txt);
            switch_btn = itemView.findViewById(R.id.switch_btn);
            cardView = itemView.findViewById(R.id.cardview);

            // Each tap on the field builds and shows a new dialog.
            input_txt.setOnClickListener(view -> showTimePickerDialog());

            // Stores status and the tag as JSON and shows the time field only while the switch is
            // on. Unlike the plain switch row, it does not call the listener.
            switch_btn.setOnCheckedChangeListener((buttonView, isChecked) -> {

                try {

                    final int position = getAdapterPosition();
                    final ItemObj item = (ItemObj) filteredList.values().toArray()[position];

                    JSONObject json = new JSONObject();
                    json.put("status", isChecked);
                    json.put("value", buttonView.getTag());

                    item.dataStr = json.toString();

                    if (isChecked) {

                        hint_txt.setVisibility(View.VISIBLE);

                    } else {

                        hint_txt.setVisibility(View.GONE);
                    }

                    switch_btn.setChecked(isChecked);
                } catch (JSONException e) {

                }
            });

        }

        private void showTimePickerDialog() {
            // Utilizza l'orario corrente come predefinito nel dialog TimePicker
            final Calendar calendar = Calendar.getInstance();
            int hour = calendar.get(Calendar.HOUR_OF_DAY);
            int minute = calendar.get(Calendar.MINUTE);

            TimePickerDialog timePickerDialog = new TimePickerDialog(
                    context,
                    (view, hourOfDay, minuteOfHour) -> {
                    },
                    hour,
                    minute,
                    true // true per formato 24 ore, false per formato 12 ore
            );

            timePickerDialog.show();
        }
    }

    /**
     * Stores the trimmed link text on each change and reports the row.
     */
    public class SocialLinkViewHolder extends RecyclerView.ViewHolder {

        private final TextView label_txt;
        private final TextInputEditText title_txt;
        private final TextInputLayout hint_txt;
        private final TextView headerTitle_txt;
        private final CardView cardView;

        public SocialLinkViewHolder(View itemView) {
            super(itemView);

            label_txt = itemView.findViewById(R.id.label_txt);
            hint_txt = itemView.findViewById(R.id.hint_txt);
            title_txt = itemView.findViewById(R.id.title_txt);
            headerTitle_txt = itemView.findViewById(R.id.headerTitle_txt);
            cardView = itemView.findViewById(R.id.cardview);

            title_txt.addTextChangedListener(new TextWatcher() {
                public void afterTextChanged(Editable s) {
                    final int position = getAdapterPosition();
                    final ItemObj item = (ItemObj) filteredList.values().toArray()[position];
                    item.dataStr = s.toString().trim();

                    onClick.onItemClick(position, item);
                }

                public void beforeTextChanged(CharSequence s, int start,
                                              int count, int after) {

                }

                public void onTextChanged(CharSequence s, int start,
                                          int before, int count) {

                }

            });
        }
    }

    /**
     * The button reports its row. The terms text under it is filled in and shown or hidden at bind
     * time, by key.
     */
    public class PostAdHolder extends RecyclerView.ViewHolder {

        private Button postad_btn;
        private final TextView terms_agreement_txt;

        public PostAdHolder(View itemView) {
            super(itemView);

            postad_btn = itemView.findViewById(R.id.postad_btn);
            terms_agreement_txt = itemView.findViewById(R.id.terms_agreement_txt);

            postad_btn.setOnClickListener(view -> {
                final int position = getAdapterPosition();
                final ItemObj item = (ItemObj) filteredList.values().toArray()[position];
                onClick.onItemClick(position, item);
            });
        }
    }

    /**
     * The button reports its row to the listener. The card is styled at bind like the other card
     * rows.
     */
    public class AddUserPhoneHolder extends RecyclerView.ViewHolder {

        private final CardView cardView;
        public AddUserPhoneHolder(View itemView) {
            super(itemView);

            cardView = itemView.findViewById(R.id.cardview);

            Button button_btn = itemView.findViewById(R.id.button_btn);

            button_btn.setOnClickListener(view -> {
                final int position = getAdapterPosition();
                final ItemObj item = (ItemObj) filteredList.values().toArray()[position];
                onClick.onItemClick(position, item);
            });
        }
    }


}
