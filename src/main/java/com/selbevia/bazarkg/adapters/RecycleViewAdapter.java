/*
 * Binds a mixed list of ItemObj rows into a RecyclerView, choosing a layout and holder class from
 * each item's type and filling it from title, hint and a JSON string in dataStr. Two list fields
 * are kept: list is the source and filteredList is what is shown, and view types, binding, item
 * count and click lookups all index filteredList, which getFilter replaces with a case-insensitive
 * title match. Row clicks go to an OnItemClicked listener registered through setOnClick, while
 * follower avatars and rows open a company or seller screen directly. Several bindings and clicks
 * write back into the ItemObj itself (selectedData, adapterPosition, selectedIndex, key, dataStr),
 * so row state lives in the items and survives rebinding.
 */
package com.selbevia.bazarkg.adapters;

import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.Filter;
import android.widget.Filterable;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;
import androidx.recyclerview.widget.StaggeredGridLayoutManager;

import com.selbevia.bazarkg.R;
import com.selbevia.bazarkg.ads.AdsSellerActivity;
import com.selbevia.bazarkg.common.Utilities;
import com.selbevia.bazarkg.company.CompanyDetailActivity;
import com.selbevia.bazarkg.models.ItemObj;
import com.google.android.material.textfield.TextInputEditText;
import com.google.android.material.textfield.TextInputLayout;
import com.koushikdutta.ion.Ion;
import com.mikepenz.fontawesome_typeface_library.FontAwesome;
import com.mikepenz.iconics.IconicsDrawable;
import com.nex3z.flowlayout.FlowLayout;

import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class RecycleViewAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> implements Filterable {
    /**
     * Source rows that performFiltering searches; replaced together with filteredList by setData.
     */
    private List<ItemObj> list;
    /**
     * Rows currently displayed; starts as the same object as list and is swapped for a new list
     * when a non-empty filter is published.
     */
    private List<ItemObj> filteredList;
    /**
     * Kept for getIdentifier lookups of thumbnail drawables inside a posted runnable, and for
     * strings and colors during binding.
     */
    private final Resources resources;
    private final String packageName;
    private final Context context;


    /**
     * Listener read in two ways: holders that take it as a constructor argument keep whatever
     * value it had when onCreateViewHolder ran, while the others and the thumbnail clicks read
     * this field at click time, so setOnClick should be called before the list is first laid out.
     */
    private OnItemClicked onClick;

    // View types carried in ItemObj.type
    private interface ITEM_TYPE {
        /**
         * These values must equal the numbers stored in ItemObj.type; HEADER's 0 is also the
         * default view type that getItemViewType falls back to, and the filter drops items of type
         * 0.
         */
        int HEADER = 0;
        int LABEL = 5;
        int THUMB = 16;
        int LABEL_WITH_ACTION = 17;
        int BALANCE = 18;
        int LABEL_WITH_ICON = 21;
        int SEARCHITEM = 25;
        int LABEL_LEFT_RIGHT_ACTION = 26;
        int COMPANY = 27;
        int DEALER_PHONE = 28;
        int DEALER_URL = 29;
        int DEALER_WORKHOURS = 30;
        int DEALER_LOCATION = 31;
        int SOCIAL_LINKS = 32;
        int FOLLOWER = 36;
        int FULL_SPAN = 37;
        int BONUS_PLAN = 40;
    }


    /**
     * Both fields refer to the same list object, so changes made to that list through either field
     * show in the other until a filter result replaces filteredList.
     */
    public RecycleViewAdapter(Context cxt, List<ItemObj> list) {
        this.context = cxt;
        this.list = list;
        this.filteredList = list;
        this.resources = cxt.getResources();
        this.packageName = cxt.getPackageName();
    }

    /**
     * Replaces the source and displayed rows and drops any active filter result; it sends no
     * change notification, so the screen only reflects the new rows after a notify call.
     */
    public void setData(List<ItemObj> list){
        this.list = list;
        this.filteredList = list;
    }


    /**
     * Returns the item's own type so each row gets its matching layout; a null item or a null
     * filteredList falls back to the default type 0, which maps to the header layout.
     */
    @Override
    public int getItemViewType(int position) {

        if(this.filteredList !=null) {
            ItemObj item = this.filteredList.get(position);
            if (item != null) {
                return item.type;
            }
        }
        return super.getItemViewType(position);
    }

    // Create new views (invoked by the layout manager)
    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // Each case inflates with attachToRoot false because RecyclerView attaches the view
        // itself, and the holder class chosen here must match the cast used for the same type in
        // onBindViewHolder, or binding throws ClassCastException.
        View itemView;
        switch (viewType) {
            case ITEM_TYPE.LABEL_WITH_ACTION:
                itemView = LayoutInflater.from(parent.getContext()).inflate(R.layout.row_type_label_with_action, parent, false);
                // The current onClick value is passed in here and captured by the holder, so a
                // listener set later does not reach this holder.
                return new LabelWithActionViewHolder(itemView, onClick);

            case ITEM_TYPE.THUMB:
                itemView = LayoutInflater.from(parent.getContext()).inflate(R.layout.row_type_thumb, parent, false);
                return new ThumbViewHolder(itemView);

            case ITEM_TYPE.LABEL_WITH_ICON:
                itemView = LayoutInflater.from(parent.getContext()).inflate(R.layout.row_type_label_with_icon, parent, false);
                return new LabelWithIconViewHolder(itemView, onClick);

            case ITEM_TYPE.LABEL_LEFT_RIGHT_ACTION:
                itemView = LayoutInflater.from(parent.getContext()).inflate(R.layout.row_type_left_right_label_with_action, parent, false);
                return new LabelLeftRightWithActionViewHolder(itemView, onClick);

            case ITEM_TYPE.BALANCE:
                itemView = LayoutInflater.from(parent.getContext()).inflate(R.layout.row_type_balance, parent, false);
                return new BalanceViewHolder(itemView);

            case ITEM_TYPE.SEARCHITEM:
                itemView = LayoutInflater.from(parent.getContext()).inflate(R.layout.row_type_search_item, parent, false);
                return new SearchItemViewHolder(itemView, onClick);

            case ITEM_TYPE.LABEL:
                itemView = LayoutInflater.from(parent.getContext()).inflate(R.layout.row_type_label, parent, false);
                return new LabelViewHolder(itemView, onClick);

            case ITEM_TYPE.FOLLOWER:
                itemView = LayoutInflater.from(parent.getContext()).inflate(R.layout.row_type_follower, parent, false);
                return new FollowerViewHolder(itemView, onClick);

            case ITEM_TYPE.FULL_SPAN:
                itemView = LayoutInflater.from(parent.getContext()).inflate(R.layout.row_type_create_magazine_promo, parent, false);
                // Created without a listener argument; its click handler reads the adapter's
                // onClick field when tapped.
                return new MagazinePromoViewHolder(itemView);

            case ITEM_TYPE.COMPANY:
                itemView = LayoutInflater.from(parent.getContext()).inflate(R.layout.row_type_company, parent, false);
                return new CompanyViewHolder(itemView);

            case ITEM_TYPE.HEADER:
                itemView = LayoutInflater.from(parent.getContext()).inflate(R.layout.row_type_header, parent, false);
                return new HeaderViewHolder(itemView, onClick);

            case ITEM_TYPE.BONUS_PLAN:
                itemView = LayoutInflater.from(parent.getContext()).inflate(R.layout.row_type_bonus_plan, parent, false);
                return new BonusViewHolder(itemView);

            case ITEM_TYPE.DEALER_PHONE:
                itemView = LayoutInflater.from(parent.getContext()).inflate(R.layout.row_type_contact_phone, parent, false);
                return new PhoneViewHolder(itemView);

            case ITEM_TYPE.DEALER_URL:
                itemView = LayoutInflater.from(parent.getContext()).inflate(R.layout.row_type_contact_url, parent, false);
                return new UrlViewHolder(itemView);

            case ITEM_TYPE.DEALER_WORKHOURS:
                itemView = LayoutInflater.from(parent.getContext()).inflate(R.layout.row_type_contact_workhours, parent, false);
                return new WorkhoursViewHolder(itemView);

            case ITEM_TYPE.DEALER_LOCATION:
                itemView = LayoutInflater.from(parent.getContext()).inflate(R.layout.row_type_contact_location, parent, false);
                return new LocationViewHolder(itemView);

            case ITEM_TYPE.SOCIAL_LINKS:
                itemView = LayoutInflater.from(parent.getContext()).inflate(R.layout.row_type_social_links, parent, false);
                return new SocialLinksViewHolder(itemView);

        }

        // Any type value not listed in ITEM_TYPE reaches this point and no holder is produced.
        return null;
    }

    /**
     * Casts the holder to the class that onCreateViewHolder built for the same type, then fills it
     * from the item at this position in filteredList.
     */
    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        final ItemObj item = this.filteredList.get(position);
        // A null item leaves whatever the recycled view last showed.
        if (item==null){
            return;
        }
        // A JSONException from any dataStr parse stops the rest of that case and also skips the
        // setSelected call at the end; it is only logged.
        try {

            switch (item.type) {
                case ITEM_TYPE.LABEL_WITH_ICON:
                    ((LabelWithIconViewHolder) holder).title_txt.setText(item.title);
                    // Visibility is set in both branches because holders are recycled and may
                    // still show the arrow from a previous item.
                    if (item.isShowArrowIcon){
                        ((LabelWithIconViewHolder) holder).arrow_ico.setVisibility(View.VISIBLE);
                    }else{
                        ((LabelWithIconViewHolder) holder).arrow_ico.setVisibility(View.GONE);
                    }
                    // dataStr must be a JSON object with an integer "id"; a missing or non-integer
                    // id throws here and the icon is not loaded.
                    JSONObject dataObj = new JSONObject(item.dataStr);

                    String imgUrl = "https://cdn.market.example/market/icons/cat-" + dataObj.getInt("id") + "@3x.png";

                    // Ion loads the image asynchronously and shows no_image while loading and if
                    // the load fails.
                    Ion.with(((LabelWithIconViewHolder) holder).cat_ico)
                            .placeholder(R.drawable.no_image)
                            .error(R.drawable.no_image)
                            .load(imgUrl);
                    break;


                case ITEM_TYPE.THUMB:
                    FlowLayout flowLayout = ((ThumbViewHolder) holder).flowLayout;
                    // selectedData is a JSON array string of thumbnail objects, each carrying a
                    // "key"; null means thumbnails were already added or there are none.
                    if(item.selectedData != null) {

                        // Posting defers the work until the FlowLayout has been laid out, so
                        // getWidth returns its real width instead of 0.
                        flowLayout.post(() -> {
                            // This try has its own catch because the runnable runs later, outside
                            // the try of onBindViewHolder; a malformed array stops adding
                            // thumbnails silently.
                            try {
                                JSONArray selectedThumbData = new JSONArray(item.selectedData);
                                // Three thumbnails per row: a 900 px wide FlowLayout gives 300 px
                                // per cell, and the square side becomes 285 px after the 15 px
                                // subtraction below.
                                int thumbWidth = (int) Math.floor(flowLayout.getWidth() / 3);
                                for (int i = 0; i < selectedThumbData.length(); i++) {
                                    final JSONObject obj = selectedThumbData.getJSONObject(i);
                                    // The key is turned into a drawable name, e.g. key "car-parts"
                                    // becomes "@drawable/car_parts_ic".
                                    String resName = "@drawable/" + obj.getString("key").replace("-", "_") + "_ic";
                                    int resource = resources.getIdentifier(resName, null, packageName);
                                    // getIdentifier returns 0 when no drawable has that name, so a
                                    // placeholder image chosen by night mode is used instead.
                                    if (resource == 0) {
                                        String backgroundurl = Utilities.isNightMode(context) ? "no_image_dark" : "no_image";
                                        resource = resources.getIdentifier("@drawable/" + backgroundurl, null, packageName);
                                    }
                                    Drawable res = resources.getDrawable(resource);
                                    // Inflated with a null parent, so the layout params read next
                                    // come from the inflated row itself.
                                    View element = LayoutInflater.from(context).inflate(R.layout.row_thumb_item, null);
                                    ImageView thumbnail_image = element.findViewById(R.id.thumbnail_image);
                                    thumbnail_image.setImageDrawable(res);
                                    RelativeLayout thumbLayout = element.findViewById(R.id.thumbLayout);
                                    ViewGroup.LayoutParams params = thumbLayout.getLayoutParams();
                                    // Width and height are both set to the cell size minus 15 px,
                                    // giving square tiles with room for spacing.
                                    params.height = params.width = thumbWidth - 15;
                                    thumbLayout.setLayoutParams(params);
                                    // Tapping a thumbnail overwrites the item's dataStr with that
                                    // thumbnail's JSON object and reports the position captured at
                                    // bind time, so the listener learns which thumbnail was
                                    // chosen.
                                    thumbLayout.setOnClickListener(v -> {

                                        item.dataStr = obj.toString();
                                        onClick.onItemClick(position, item);
                                    });
                                    flowLayout.addView(element);
                                }
                                // Cleared after adding so a later rebind of this item does not
                                // append the same thumbnails to the FlowLayout again.
                                item.selectedData = null;
                            } catch (JSONException e) {
                            }
                        });
                    }

                    break;

                case ITEM_TYPE.LABEL_WITH_ACTION:
                    ((LabelWithActionViewHolder) holder).title_txt.setText(item.title);
                    if (item.isShowArrowIcon){
                        ((LabelWithActionViewHolder) holder).arrow_ico.setVisibility(View.VISIBLE);
                    }else{
                        ((LabelWithActionViewHolder) holder).arrow_ico.setVisibility(View.GONE);
                    }
                    break;

                case ITEM_TYPE.LABEL_LEFT_RIGHT_ACTION:
                    ((LabelLeftRightWithActionViewHolder) holder).title_txt.setText(item.title);
                    ((LabelLeftRightWithActionViewHolder) holder).number_txt.setText(item.hint);
                    // As with the other arrows, both branches are needed because the holder is
                    // reused.
                    if (item.isShowArrowIcon){
                        ((LabelLeftRightWithActionViewHolder) holder).arrow_ico.setVisibility(View.VISIBLE);
                    }else{
                        ((LabelLeftRightWithActionViewHolder) holder).arrow_ico.setVisibility(View.GONE);
                    }
                    break;

                case ITEM_TYPE.BALANCE:
                    ((BalanceViewHolder) holder).balance_txt.setText(item.hint);
                    ((BalanceViewHolder) holder).id_txt.setText(item.title);
                    break;

                case ITEM_TYPE.HEADER:
                    ((HeaderViewHolder) holder).title_txt.setText(item.title);
                    break;

                case ITEM_TYPE.SEARCHITEM:
                    ((SearchItemViewHolder) holder).title_txt.setText(item.title);
                    ((SearchItemViewHolder) holder).cat_txt.setText(Utilities.getBreadcrumbFull(item.hint));
                    break;

                case ITEM_TYPE.LABEL:
                    ((LabelViewHolder) holder).title_txt.setText(item.title);
                    break;

                case ITEM_TYPE.FULL_SPAN:
                    // Requires the RecyclerView to use a StaggeredGridLayoutManager; with any
                    // other manager the cast throws, and ClassCastException is not caught here.
                    StaggeredGridLayoutManager.LayoutParams layoutParams = (StaggeredGridLayoutManager.LayoutParams) holder.itemView.getLayoutParams();
                    layoutParams.setFullSpan(true);
                    holder.itemView.setLayoutParams(layoutParams);
                    break;


                case ITEM_TYPE.FOLLOWER:
                    // An empty title falls back to the generic user string resource.
                    String username_txt = item.title.isEmpty() ? context.getResources().getString(R.string.user) : item.title;
                    ((FollowerViewHolder) holder).username_txt.setText(username_txt);
                    ((FollowerViewHolder) holder).desc_txt.setText(item.hint);
                    JSONObject dataObj2 = new JSONObject(item.dataStr);
                    // Avatar placeholder: the dark or light avatar by night mode, replaced by the
                    // shop logo when the data carries a dealer_id.
                    int logo = Utilities.isNightMode(context) ? R.drawable.account_avatar_dark : R.drawable.account_avatar;
                    if (dataObj2.has("dealer_id"))
                        logo = R.drawable.shop_bazar_logo;
                    // Prefers dealer_image when present, else user_image; if neither key exists
                    // getString throws and the rest of this row is skipped.
                    String key2show = dataObj2.has("dealer_image") ? "dealer_image" : "user_image";
                    String imgUrl2 = dataObj2.getString(key2show);

                    Ion.with(((FollowerViewHolder) holder).user_image)
                            .placeholder(logo)
                            .error(logo)
                            .load(imgUrl2);

                    // The follow button is hidden when the item's key equals the row's user_hash;
                    // a null key would throw here.
                    if(item.key.equals(dataObj2.getString("user_hash"))){
                        ((FollowerViewHolder) holder).follow_btn.setVisibility(View.GONE);
                    }else {
                        String follow_txt;
                        int color;
                        // is_following of 1 shows the subscribed text in black; any other value
                        // shows the subscribe text in green.
                        if (dataObj2.getInt("is_following") == 1) {
                            follow_txt = resources.getString(R.string.you_subscribed);
                            color = resources.getColor(R.color.black);
                        } else {
                            follow_txt = resources.getString(R.string.subscribe);
                            color = resources.getColor(R.color.green);
                        }
                        ((FollowerViewHolder) holder).follow_btn.setTextColor(color);
                        ((FollowerViewHolder) holder).follow_btn.setText(follow_txt);
                        ((FollowerViewHolder) holder).follow_btn.setVisibility(View.VISIBLE);

                    }
                    break;

                case ITEM_TYPE.COMPANY:

                    ((CompanyViewHolder) holder).title_txt.setText(item.title);
                    ((CompanyViewHolder) holder).counter_txt.setText(item.hint);

                    JSONObject dataCompanyObj = new JSONObject(item.dataStr);

                    // Holds the banner source; it stays null when neither banner_path nor
                    // logo_path has a value.
                    String subText = null;
                    ((CompanyViewHolder) holder).shop_cover_img.setVisibility(View.VISIBLE);
                    // Default banner placeholder, switched to the dark variant in night mode.
                    int banner_bg = R.drawable.shop_no_banner;
                    int logo_bg =  R.drawable.shop_bazar_logo;
                    if(Utilities.isNightMode(context)) {
                        banner_bg = R.drawable.shop_no_banner_dark;
                    }
                    Ion.with(((CompanyViewHolder) holder).logo_img)
                            .placeholder(logo_bg)
                            .error(logo_bg)
                            .load(dataCompanyObj.getString("logo_path"));
                    ((CompanyViewHolder) holder).title_txt.setTextColor(Color.parseColor("#ffffff"));
                    ((CompanyViewHolder) holder).counter_txt.setTextColor(Color.parseColor("#ffffff"));

                    // Chooses the banner image: banner_path first, then logo_path; with neither,
                    // the text turns black and in day mode the cover overlay is hidden.
                    if (!dataCompanyObj.isNull("banner_path"))
                        subText = dataCompanyObj.getString("banner_path");
                    else if (!dataCompanyObj.isNull("logo_path"))
                        subText = dataCompanyObj.getString("logo_path");
                    else {
                        ((CompanyViewHolder) holder).title_txt.setTextColor(context.getColor(R.color.black));
                        ((CompanyViewHolder) holder).counter_txt.setTextColor(context.getColor(R.color.black));
                        if(!Utilities.isNightMode(context))
                            ((CompanyViewHolder) holder).shop_cover_img.setVisibility(View.GONE);
                    }

                    // With subText null, Ion has no address to load and the row ends up showing
                    // the banner placeholder or error drawable.
                    Ion.with(((CompanyViewHolder) holder).banner_img)
                            .placeholder(banner_bg)
                            .error(banner_bg)
                            .load(subText);
                    break;


                case ITEM_TYPE.BONUS_PLAN:
                    JSONObject bonusObj = new JSONObject(item.dataStr);
                    // A plan with a title shows that title and hides both the discount and the
                    // balance labels; otherwise it shows the amount in the from_som string.
                    if (bonusObj.has("title")) {
                        ((BonusViewHolder) holder).balance_rb.setText(bonusObj.getString("title"));

                        ((BonusViewHolder) holder).discount_balance.setVisibility(View.INVISIBLE);
                        ((BonusViewHolder) holder).to_balance.setVisibility(View.GONE);
                    } else {
                        ((BonusViewHolder) holder).balance_rb.setText(resources.getString(R.string.from_som, bonusObj.getInt("amount")));
                        ((BonusViewHolder) holder).to_balance.setVisibility(View.VISIBLE);
                        // A percent of exactly 0 hides the discount and balance labels, the same
                        // as a titled plan.
                        if (bonusObj.getDouble("percent") == 0) {
                            ((BonusViewHolder) holder).discount_balance.setVisibility(View.INVISIBLE);
                            ((BonusViewHolder) holder).to_balance.setVisibility(View.GONE);
                        } else {
                            // Pattern "0.#" with a dot separator keeps at most one decimal: a
                            // percent of 12.5 shows "+12.5%" and 10.0 shows "+10%", whatever the
                            // device locale.
                            DecimalFormat nf = new DecimalFormat("0.#");
                            DecimalFormatSymbols symbols = nf.getDecimalFormatSymbols();
                            symbols.setDecimalSeparator('.');
                            nf.setDecimalFormatSymbols(symbols);
                            ((BonusViewHolder) holder).discount_balance.setVisibility(View.VISIBLE);
                            ((BonusViewHolder) holder).discount_balance.setText("+" + nf.format(bonusObj.getDouble("percent")) + "%");
                            ((BonusViewHolder) holder).to_balance.setVisibility(View.VISIBLE);
                        }
                    }
                    ((BonusViewHolder) holder).balance_rb.setChecked(false);

                    // Stored so the click handler can later refresh this row by position when the
                    // selection moves elsewhere.
                    item.adapterPosition = position;

                    // An item is selected when its selectedIndex equals its own position, as
                    // written by the click handler.
                    if (item.selectedIndex == position) {
                        ((BonusViewHolder) holder).balance_rb.setChecked(true);
                    }
                    break;

                case ITEM_TYPE.DEALER_PHONE:

                    ((PhoneViewHolder) holder).mTitle.setText(item.title);

                    // item.obj must be a FontAwesome.Icon when set; any other type throws
                    // ClassCastException, which is not caught.
                    if(item.obj!=null) {

                        IconicsDrawable iconicsDrawable = new IconicsDrawable(context)
                                .icon((FontAwesome.Icon) item.obj)
                                .colorRes(R.color.colorPrimary)
                                .sizeDp(20);
                        ((PhoneViewHolder) holder).iconView.setImageDrawable(iconicsDrawable);
                        ((PhoneViewHolder) holder).iconView.setVisibility(View.VISIBLE);

                    }
                    JSONObject dataPhoneObj = new JSONObject(item.dataStr);
                    // Only the presence of each key matters; the values are not read here.
                    if(dataPhoneObj.has("wa"))
                        ((PhoneViewHolder) holder).whatsap.setVisibility(View.VISIBLE);
                    else
                        ((PhoneViewHolder) holder).whatsap.setVisibility(View.GONE);
                    if(dataPhoneObj.has("tel"))
                        ((PhoneViewHolder) holder).telegram.setVisibility(View.VISIBLE);
                    else
                        ((PhoneViewHolder) holder).telegram.setVisibility(View.GONE);
                    if(dataPhoneObj.has("skype"))
                        ((PhoneViewHolder) holder).skype.setVisibility(View.VISIBLE);
                    else
                        ((PhoneViewHolder) holder).skype.setVisibility(View.GONE);
                    if(dataPhoneObj.has("viber"))
                        ((PhoneViewHolder) holder).viber.setVisibility(View.VISIBLE);
                    else
                        ((PhoneViewHolder) holder).viber.setVisibility(View.GONE);

                    break;

                case ITEM_TYPE.DEALER_URL:
                    ((UrlViewHolder) holder).mTitle.setText(item.title);
                    if(item.obj!=null) {
                        IconicsDrawable iconicsDrawable = new IconicsDrawable(context)
                                .icon((FontAwesome.Icon) item.obj)
                                .colorRes(R.color.colorPrimary)
                                .sizeDp(20);
                       ((UrlViewHolder) holder).iconView.setImageDrawable(iconicsDrawable);
                    }
                    break;

                case ITEM_TYPE.DEALER_WORKHOURS:

                    ((WorkhoursViewHolder) holder).mTitle.setText(item.title);
                    if(item.obj!=null) {
                        IconicsDrawable iconicsDrawable = new IconicsDrawable(context)
                                .icon((FontAwesome.Icon) item.obj)
                                .colorRes(R.color.colorPrimary)
                                .sizeDp(20);
                        ((WorkhoursViewHolder) holder).iconView.setImageDrawable(iconicsDrawable);
                        ((WorkhoursViewHolder) holder).iconView.setVisibility(View.VISIBLE);
                    }

                    // dataStr is optional for work hours; when present it must have "desc", and
                    // "subdesc" adds the break time row.
                    if(item.dataStr!=null) {
                        JSONObject dataWorkhoursObj = new JSONObject(item.dataStr);
                        ((WorkhoursViewHolder) holder).mDesc.setText(dataWorkhoursObj.getString("desc"));
                        // The break time row is only made visible here; nothing in this case hides
                        // it.
                        if(dataWorkhoursObj.has("subdesc")){
                            ((WorkhoursViewHolder) holder).breaktime_row.setVisibility(View.VISIBLE);
                            ((WorkhoursViewHolder) holder).mSubDesc.setText(dataWorkhoursObj.getString("subdesc"));
                        }
                    }
                    break;

                case ITEM_TYPE.DEALER_LOCATION:

                    ((LocationViewHolder) holder).mTitle.setText(item.title);
                    if(item.obj!=null) {
                        IconicsDrawable iconicsDrawable = new IconicsDrawable(context)
                                .icon((FontAwesome.Icon) item.obj)
                                .colorRes(R.color.colorPrimary)
                                .sizeDp(20);
                        ((LocationViewHolder) holder).iconView.setImageDrawable(iconicsDrawable);
                    }

                    break;

                case ITEM_TYPE.SOCIAL_LINKS:
                    JSONObject dataSocialLinksObj = new JSONObject(item.dataStr);
                    // Each network's layout is shown only when its key exists, and the link text
                    // is stored as the icon's tag for the click handler to read.
                    if(dataSocialLinksObj.has("instagram")) {
                        ((SocialLinksViewHolder) holder).instagram_lt.setVisibility(View.VISIBLE);
                        ((SocialLinksViewHolder) holder).instagram_img.setTag(dataSocialLinksObj.getString("instagram"));
                    }

                    if(dataSocialLinksObj.has("facebook")) {
                        ((SocialLinksViewHolder) holder).facebook_lt.setVisibility(View.VISIBLE);
                        ((SocialLinksViewHolder) holder).facebook_img.setTag(dataSocialLinksObj.getString("facebook"));
                    }

                    if(dataSocialLinksObj.has("youtube")) {
                        ((SocialLinksViewHolder) holder).youtube_lt.setVisibility(View.VISIBLE);
                        ((SocialLinksViewHolder) holder).youtube_img.setTag(dataSocialLinksObj.getString("youtube"));
                    }
                    break;

            }

            // Runs for every type that bound without a JSON error, marking the row selected when
            // the item's selectedIndex equals this position.
            holder.itemView.setSelected(item.selectedIndex == position);
        }catch ( JSONException e ){
            // Errors are logged only; the row keeps whatever it showed before the failure.
            Log.d("MyActivity", "JSONException e = " + e );
        }
    }

    /**
     * Counts the displayed rows, so the count shrinks while a filter is active.
     */
    @Override
    public int getItemCount() {
        return filteredList.size();
    }

    /**
     * Category row with title, arrow and a remote icon; the whole row reports clicks.
     */
    public class LabelWithIconViewHolder extends RecyclerView.ViewHolder {
        private final TextView title_txt;
        private final ImageView arrow_ico;
        private final ImageView cat_ico;
        /**
         * The onClick parameter shadows the adapter field, so the lambda below uses the listener
         * passed at creation.
         */
        public LabelWithIconViewHolder(View v, OnItemClicked onClick) {
            super(v);
            title_txt = v.findViewById(R.id.title_txt);
            arrow_ico = v.findViewById(R.id.arrow_ico);
            cat_ico = v.findViewById(R.id.cat_ico);

            v.setOnClickListener((View view) -> {
                // The position is read at click time rather than bind time, so the item looked up
                // matches the row's current place in filteredList.
                int position = getAdapterPosition();
                ItemObj  item = filteredList.get(position);
                onClick.onItemClick(position, item);
            });

        }
    }

    /**
     * Plain title row that forwards clicks to the listener passed at creation.
     */
    public class HeaderViewHolder extends RecyclerView.ViewHolder {
        private final TextView title_txt;
        public HeaderViewHolder(View v, OnItemClicked onClick) {
            super(v);
            title_txt = v.findViewById(R.id.title_txt);

            v.setOnClickListener((View view) -> {
                int position = getAdapterPosition();
                ItemObj  item = filteredList.get(position);
                onClick.onItemClick(position, item);
            });
        }
    }

    /**
     * Full-width promo row with no bound content; only its click is handled, through the adapter's
     * current onClick field.
     */
    public class MagazinePromoViewHolder extends RecyclerView.ViewHolder {

        public MagazinePromoViewHolder(View v) {
            super(v);
            v.setOnClickListener((View view) -> {
                int position = getAdapterPosition();
                ItemObj  item = filteredList.get(position);
                onClick.onItemClick(position, item);
            });
        }
    }

    /**
     * Company card whose clicks use the adapter's current onClick field, not a captured one.
     */
    public class CompanyViewHolder extends RecyclerView.ViewHolder {
        private final ImageView banner_img;
        private final ImageView shop_cover_img;
        private final ImageView logo_img;
        private final TextView title_txt;
        private final TextView counter_txt;


        public CompanyViewHolder(View v) {
            super(v);
            banner_img = v.findViewById(R.id.banner_img);
            shop_cover_img = v.findViewById(R.id.shop_cover_img);
            logo_img = v.findViewById(R.id.logo_img);
            title_txt = v.findViewById(R.id.title_txt);
            counter_txt = v.findViewById(R.id.counter_txt);

            v.setOnClickListener((View view) -> {
                int position = getAdapterPosition();
                ItemObj  item = filteredList.get(position);
                onClick.onItemClick(position, item);
            });
        }
    }

    /**
     * Follower row: the avatar and the content row open the seller page directly, and only the
     * follow button goes to the listener.
     */
    public class FollowerViewHolder extends RecyclerView.ViewHolder {
        private final TextView username_txt;
        private final TextView desc_txt;
        private final ImageView user_image;
        private final Button follow_btn;

        public FollowerViewHolder(View v, OnItemClicked onClick) {
            super(v);
            username_txt = v.findViewById(R.id.username_txt);
            desc_txt = v.findViewById(R.id.desc_txt);
            user_image = v.findViewById(R.id.user_image);
            // Reads dataStr from the item at the current position, so it opens the page for the
            // row as it is now placed.
            user_image.setOnClickListener((View view) -> {
                int position = getAdapterPosition();
                ItemObj  item = filteredList.get(position);
                openSellerPage(item.dataStr);
            });
            follow_btn = v.findViewById(R.id.follow_btn);
            follow_btn.setOnClickListener((View view) -> {
                int position = getAdapterPosition();
                ItemObj  item = filteredList.get(position);
                onClick.onItemClick(position, item);
            });
            LinearLayout row = v.findViewById(R.id.content_layout);
            row.setOnClickListener((View view) -> {
                int position = getAdapterPosition();
                ItemObj  item = filteredList.get(position);
                openSellerPage(item.dataStr);
            });

        }

        /**
         * Opens the company screen with the integer dealer_id when present, otherwise the seller
         * screen with user_hash; any JSON error means nothing opens.
         */
        private void openSellerPage(String dataStr) {
            try {
                JSONObject dataObj2 = new JSONObject(dataStr);
                Intent ii;
                if (dataObj2.has("dealer_id")) {
                    ii = new Intent(context, CompanyDetailActivity.class);
                    ii.putExtra("dealer_id", dataObj2.getInt("dealer_id"));
                } else {
                    String userHash = dataObj2.getString("user_hash");
                    ii = new Intent(context, AdsSellerActivity.class);
                    ii.putExtra("user_hash",userHash);
                }
                context.startActivity(ii);
            }catch(org.json.JSONException e){

            }
        }
    }

    /**
     * Plain label row; clicks go to the listener passed at creation.
     */
    public class LabelViewHolder extends RecyclerView.ViewHolder {
        private final TextView title_txt;
        public LabelViewHolder(View v, OnItemClicked onClick) {
            super(v);
            title_txt = v.findViewById(R.id.title_txt);
            ImageView arrow_ico = v.findViewById(R.id.arrow_ico);
            v.setOnClickListener((View view) -> {
                int position = getAdapterPosition();
                ItemObj  item = filteredList.get(position);
                onClick.onItemClick(position, item);
            });

        }
    }

    /**
     * Holds only the FlowLayout that thumbnails are appended to during binding; clicks are set per
     * thumbnail in onBindViewHolder.
     */
    public class ThumbViewHolder extends RecyclerView.ViewHolder {
        private final FlowLayout flowLayout;
        private TextInputEditText title_txt;
        private TextInputLayout hint_txt;
        public ThumbViewHolder(View v) {
            super(v);
            flowLayout = v.findViewById(R.id.flowLayout);
        }
    }

    /**
     * Label row with an arrow; clicks go to the listener passed at creation.
     */
    public class LabelWithActionViewHolder extends RecyclerView.ViewHolder {
        private final TextView title_txt;
        private final ImageView arrow_ico;

        public LabelWithActionViewHolder(View v, OnItemClicked onClick) {
            super(v);
            title_txt = v.findViewById(R.id.title_txt);
            arrow_ico = v.findViewById(R.id.arrow_ico);

            v.setOnClickListener((View view) -> {
                int position = getAdapterPosition();
                ItemObj  item = filteredList.get(position);
                onClick.onItemClick(position, item);
            });

        }
    }

    /**
     * Title on one side and a number taken from the item's hint on the other, with an arrow.
     */
    public class LabelLeftRightWithActionViewHolder extends RecyclerView.ViewHolder {
        private final TextView title_txt;
        private final ImageView arrow_ico;
        private final TextView number_txt;

        public LabelLeftRightWithActionViewHolder(View v, OnItemClicked onClick) {
            super(v);
            title_txt = v.findViewById(R.id.title_txt);
            number_txt = v.findViewById(R.id.number_txt);
            arrow_ico = v.findViewById(R.id.arrow_ico);

            v.setOnClickListener((View view) -> {
                int position = getAdapterPosition();
                ItemObj  item = filteredList.get(position);
                onClick.onItemClick(position, item);
            });

        }
    }

    /**
     * Shows the balance from hint and the id from title; it sets no click listener.
     */
    public class BalanceViewHolder extends RecyclerView.ViewHolder {
        private final TextView balance_txt;
        private final TextView id_txt;
        public BalanceViewHolder(View v) {
            super(v);
            balance_txt = v.findViewById(R.id.balance_txt);
            id_txt = v.findViewById(R.id.id_txt);


        }
    }

    /**
     * Radio-style bonus plan row; selection is kept in each item's selectedIndex instead of in a
     * shared field.
     */
    private class BonusViewHolder extends RecyclerView.ViewHolder {
        private final RadioButton balance_rb;
        private final TextView discount_balance;
        private final TextView to_balance;
        public BonusViewHolder(View v) {
            super(v);
            balance_rb = v.findViewById(R.id.balance_rb);
            discount_balance = v.findViewById(R.id.discount_balance);
            to_balance = v.findViewById(R.id.to_balance);

            v.setOnClickListener((View view) -> {

                // Clears the first other bonus plan found with a positive selectedIndex and
                // rebinds it through its stored adapterPosition; with plans at positions 2, 3 and
                // 4 and 3 selected, tapping 4 resets item 3 to -1, refreshes row 3, then marks
                // item 4.
                for (int i = 0; i < filteredList.size(); i++) {
                    ItemObj  item2 = filteredList.get(i);
                    if(item2.type ==  ITEM_TYPE.BONUS_PLAN && item2.selectedIndex > 0) {
                        item2.selectedIndex = -1;
                        notifyItemChanged(item2.adapterPosition);
                        break;
                    }
                }

                int position = getAdapterPosition();
                ItemObj item3 = filteredList.get(position);
                item3.selectedIndex = position;
                // Checked directly instead of through a rebind, so the tapped row updates at once.
                balance_rb.setChecked(true);
                onClick.onItemClick(position, item3);

            });


        }
    }

    /**
     * Search result row with a title and breadcrumb text; clicks go to the listener passed at
     * creation.
     */
    public class SearchItemViewHolder extends RecyclerView.ViewHolder {
        private final TextView title_txt;
        private final TextView cat_txt;
        public SearchItemViewHolder(View v, OnItemClicked onClick) {
            super(v);
            title_txt = v.findViewById(R.id.title_txt);
            cat_txt = v.findViewById(R.id.cat_txt);

            ImageView start_icon = v.findViewById(R.id.search_ico);

            v.setOnClickListener((View view) -> {
                int position = getAdapterPosition();
                ItemObj  item = filteredList.get(position);
                onClick.onItemClick(position, item);
            });



        }
    }

    /**
     * Phone contact row; messenger icons are shown or hidden in onBindViewHolder from keys in
     * dataStr.
     */
    public class PhoneViewHolder extends RecyclerView.ViewHolder {

        private final TextView mTitle;
        private final ImageView iconView;
        private ImageView whatsap;
        private ImageView telegram;
        private ImageView viber;
        private ImageView skype;

        public PhoneViewHolder(View v) {
            super(v);
            mTitle = v.findViewById(R.id.title_txt);
            iconView = v.findViewById(R.id.icon_ico);
            whatsap = v.findViewById(R.id.whatsapp_ico);
            telegram = v.findViewById(R.id.telegram_ico);
            viber = v.findViewById(R.id.viber_ico);
            skype = v.findViewById(R.id.skype_ico);

            // Uses the adapter's current onClick field when tapped.
            v.setOnClickListener((View view) -> {
                int position = getAdapterPosition();
                ItemObj  item = filteredList.get(position);
                onClick.onItemClick(position, item);
            });



        }
    }


    /**
     * Link row with an optional icon; clicks use the adapter's current onClick field.
     */
    public class UrlViewHolder extends RecyclerView.ViewHolder {
        private final TextView mTitle;
        private final ImageView iconView;
        public UrlViewHolder(View v) {
            super(v);
            mTitle = v.findViewById(R.id.title_txt);
            iconView = v.findViewById(R.id.icon_ico);

            v.setOnClickListener((View view) -> {
                int position = getAdapterPosition();
                ItemObj  item = filteredList.get(position);
                onClick.onItemClick(position, item);
            });


        }
    }

    /**
     * Work hours row with an optional break time line; it sets no click listener.
     */
    public class WorkhoursViewHolder extends RecyclerView.ViewHolder {
        private final TextView mTitle;
        private final TextView mDesc;
        private final ImageView iconView;
        private final TextView mSubDesc;
        private final LinearLayout breaktime_row;
        private JSONObject coordObj;
        public WorkhoursViewHolder(View v) {
            super(v);
            mTitle = v.findViewById(R.id.title_txt);
            mDesc = v.findViewById(R.id.desc_txt);
            mSubDesc = v.findViewById(R.id.subdesc_txt);
            iconView = v.findViewById(R.id.icon_ico);
            breaktime_row = v.findViewById(R.id.breaktime_row);


        }
    }

    /**
     * Shows up to three social network links; each icon reports its own network.
     */
    public class SocialLinksViewHolder extends RecyclerView.ViewHolder {
        private final LinearLayout instagram_lt;
        private final ImageView instagram_img;
        private final LinearLayout facebook_lt;
        private final ImageView facebook_img;
        private final LinearLayout youtube_lt;
        private final ImageView youtube_img;

        public SocialLinksViewHolder(View v) {
            super(v);
            instagram_lt = v.findViewById(R.id.instagram_lt);
            instagram_img = v.findViewById(R.id.instagram_img);
            // Before notifying, the item's key is set to the network name and dataStr to the link
            // stored in the tag, so the listener reads both from the item.
            instagram_img.setOnClickListener((View view) -> {
                int position = getAdapterPosition();
                ItemObj  item = filteredList.get(position);
                item.key = "instagram";
                item.dataStr = view.getTag().toString();
                onClick.onItemClick(position, item);

            });
            facebook_lt = v.findViewById(R.id.facebook_lt);
            facebook_img = v.findViewById(R.id.facebook_img);
            facebook_img.setOnClickListener((View view) -> {
                int position = getAdapterPosition();
                ItemObj  item = filteredList.get(position);
                item.key = "facebook";
                item.dataStr = view.getTag().toString();
                onClick.onItemClick(position, item);
            });
            youtube_lt = v.findViewById(R.id.youtube_lt);
            youtube_img = v.findViewById(R.id.youtube_img);
            youtube_img.setOnClickListener((View view) -> {
                int position = getAdapterPosition();
                ItemObj  item = filteredList.get(position);
                item.key = "youtube";
                item.dataStr = view.getTag().toString();
                onClick.onItemClick(position, item);

            });



        }
    }


    /**
     * Location row with title and optional icon; it sets no click listener.
     */
    public class LocationViewHolder extends RecyclerView.ViewHolder {
        private final TextView mTitle;
        private final ImageView iconView;
        public LocationViewHolder(View v) {
            super(v);
            mTitle = v.findViewById(R.id.title_txt);
            iconView = v.findViewById(R.id.icon_ico);
        }
    }

    /**
     * Builds a new Filter on each call; performFiltering runs off the main thread and
     * publishResults on it, per the Filter contract.
     */
    @Override
    public Filter getFilter() {
        return new Filter() {

            @Override
            protected FilterResults performFiltering(CharSequence constraint) {
                String charString = constraint.toString();
                List<ItemObj> resultList = list;
                // An empty query restores the full source list.
                if (charString.isEmpty()) {
                    resultList = list;
                } else {
                    List<ItemObj> filteredListTmp = new ArrayList<>();
                    for (int i=0; i < list.size(); i++){
                        ItemObj item = list.get(i);
                        // Items of type 0 (headers) are never kept in a filtered result, even if
                        // their title matches.
                        if(item.type != 0) {

                            // Case-insensitive substring match on the title: query "pho" keeps
                            // titles "Phone" and "Headphones".
                            if (item.title.toLowerCase().contains(charString.toLowerCase())) {
                                filteredListTmp.add(item);
                            }
                        }
                        resultList = filteredListTmp;
                    }
                }
                FilterResults filterResults = new FilterResults();
                filterResults.values = resultList;
                return filterResults;
            }

            @SuppressWarnings("unchecked")
            @Override
            protected void publishResults(CharSequence constraint, FilterResults results) {
                // Swaps in the result and redraws every row; positions used by later clicks refer
                // to this new list.
                filteredList = (List<ItemObj>) results.values;
                notifyDataSetChanged();
            }
        };
    }

    /**
     * Register before the list is first laid out, since holders built earlier keep the listener
     * they were given.
     */
    public void setOnClick(OnItemClicked onClick){
        this.onClick = onClick;
    }

    /**
     * Receives the adapter position in filteredList and the ItemObj there, which some rows modify
     * just before calling it.
     */
    public interface OnItemClicked {
        void onItemClick(int position, ItemObj obj);
    }
}
