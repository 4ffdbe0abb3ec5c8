/*
 * Feeds a RecyclerView list that mixes four kinds of rows: a block of category buttons, native ad
 * slots, dealer rows that each hold a horizontal set of ad cards, and plain ad cards.
 * getItemViewType sorts each dataset entry by its runtime class, or by an "ads" key on a
 * JSONObject, and onCreateViewHolder inflates the matching layout and holder. onBindViewHolder
 * then fills the holder, and plain cards and the cards inside dealer rows share bindAdToView. Taps
 * either go to the OnItemClicked listener given through setOnClick or start an activity directly,
 * so setOnClick has to be called before card or category taps arrive.
 */
package com.selbevia.bazarkg.ads;

import android.app.Activity;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TableLayout;
import android.widget.TextView;

import androidx.cardview.widget.CardView;
import androidx.recyclerview.widget.RecyclerView;
import androidx.recyclerview.widget.StaggeredGridLayoutManager;

import com.selbevia.bazarkg.R;
import com.selbevia.bazarkg.common.SharedData;
import com.selbevia.bazarkg.common.Utilities;
import com.selbevia.bazarkg.company.CompanyDetailActivity;
import com.selbevia.bazarkg.models.AdModel;
import com.selbevia.bazarkg.models.TopCategorySlot;
import com.selbevia.bazarkg.models.YandexAdSlot;
import com.koushikdutta.ion.Ion;
import com.yandex.mobile.ads.nativeads.NativeAd;
import com.yandex.mobile.ads.nativeads.NativeAdException;
import com.yandex.mobile.ads.nativeads.NativeAdView;
import com.yandex.mobile.ads.nativeads.NativeAdViewBinder;

import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class AdsListAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

    private final Activity context;
    /**
     * Held by reference, not copied, and read again on every adapter call.
     */
    private List<Object> dataset;
    private final Resources res;
    private final String packageName;
    /**
     * Stays null until setOnClick is called; card and category taps call it without a null check.
     */
    private OnItemClicked onClick;
    /**
     * Null when the two-argument constructor is used; it is only passed on to AdModel when dealer
     * rows are bound.
     */
    private SharedData app;

    /**
     * These are negative so they never equal a plain card's view type, which is its non-negative
     * position.
     */
    private static final int UNIFIED_ADMOB = -1;
    private static final int DEALER_AD = -2;
    private static final int TOPNAV_CATEGORY = -3;

    /**
     * Receives the position and the JSON behind a tapped plain card, or a copy of a category's
     * JSON with row_type_homepage set to true.
     */
    public interface OnItemClicked {
        void onItemClick(int position, JSONObject data);
    }

    public AdsListAdapter(Activity context, List<Object> ads) {
        this.dataset = ads;
        this.context = context;
        this.res = context.getResources();
        this.packageName = context.getPackageName();
    }

    public AdsListAdapter(Activity context, List<Object> ads, SharedData app) {
        this.dataset = ads;
        this.context = context;
        this.res = context.getResources();
        this.packageName = context.getPackageName();
        this.app = app;
    }

    @Override
    public int getItemViewType(int position) {
        // Entries must be a TopCategorySlot, NativeAd, YandexAdSlot or JSONObject; anything else
        // fails the cast below with ClassCastException.
        Object object = dataset.get(position);
        if (object instanceof TopCategorySlot) {
            return TOPNAV_CATEGORY;
        }
        else if (object instanceof NativeAd || object instanceof YandexAdSlot) {
            // Loaded ads and empty ad slots share one view type, so their holders are recycled
            // between each other, which is why onBindViewHolder sets the row height on every bind.
            return UNIFIED_ADMOB;
        }
        else if (((JSONObject) object).has("ads")) {
            return DEALER_AD;
        }
        // Each plain card gets its own type equal to its position; onCreateViewHolder's default
        // case maps all of them to the grid card layout.
        return position;
    }

    public void setData(List<Object> ads) {
        // Only swaps the reference; the caller must notify the adapter afterwards for the list to
        // redraw.
        this.dataset = ads;
    }

    public class MyViewHolder extends RecyclerView.ViewHolder {
        public TextView title_txt, price_default_txt, published_txt, view_counter_txt, favourite_counter_txt, comment_counter_txt, seller_txt;
        public ImageView thumbnail_img, upped_at_icon;
        public LinearLayout blockMsg_layout, commentCounter_layout, view_counter_lt, favourite_counter_lt, comment_counter_lt, seller_layout, vip_ad_layout, totop_ad_layout, urgent_ad_layout;
        private final CardView cardView;
        private final ImageView user_image, youtube_ico;
        private ImageView vip_img, top_img, urgent_img, color_img, autoup_img;

        public MyViewHolder(View view) {
            super(view);

            title_txt = view.findViewById(R.id.title_txt);
            price_default_txt = view.findViewById(R.id.price_default_txt);
            published_txt = view.findViewById(R.id.published_txt);
            thumbnail_img = view.findViewById(R.id.thumbnail_img);
            upped_at_icon = view.findViewById(R.id.upped_at_icon);
            youtube_ico = view.findViewById(R.id.youtube_ico);
            view_counter_lt = view.findViewById(R.id.view_counter_lt);
            favourite_counter_lt = view.findViewById(R.id.favourite_counter_lt);
            comment_counter_lt = view.findViewById(R.id.comment_counter_lt);
            // The counter text views are looked up inside their own layouts, so those layouts must
            // exist in grid_ad_item or the constructor throws.
            view_counter_txt = view_counter_lt.findViewById(R.id.view_counter_txt);
            favourite_counter_txt = favourite_counter_lt.findViewById(R.id.favourite_counter_txt);
            comment_counter_txt = comment_counter_lt.findViewById(R.id.comment_counter_txt);
            vip_ad_layout = view.findViewById(R.id.vip_ad_layout);
            totop_ad_layout = view.findViewById(R.id.totop_ad_layout);
            cardView = view.findViewById(R.id.cardView);
            user_image = view.findViewById(R.id.user_image);
            // The tag is the user_hash that bindAdToView sets as its last step; a bind stopped
            // before it leaves no tag, and the tap then does nothing.
            user_image.setOnClickListener(view1 -> {
                if (view1.getTag() != null) {
                    Utilities.openUserSellerPage(AdsListAdapter.this.context, view1.getTag().toString());
                }
            });
            seller_layout = view.findViewById(R.id.seller_layout);
            // The tag is the dealer id that bindAdToView stores; it is turned back into an int
            // through its string form.
            seller_layout.setOnClickListener(v -> {
                if (v.getTag() != null) {
                    Intent myIntent = new Intent(AdsListAdapter.this.context, CompanyDetailActivity.class);
                    myIntent.putExtra("dealer_id", Integer.parseInt(v.getTag().toString()));
                    AdsListAdapter.this.context.startActivity(myIntent);
                }
            });
            seller_txt = seller_layout.findViewById(R.id.seller_txt);
            urgent_ad_layout = view.findViewById(R.id.urgent_ad_layout);

            // A position outside the dataset, such as NO_POSITION (-1) for a holder that is not
            // attached to the adapter, throws IndexOutOfBoundsException, which is swallowed so the
            // tap does nothing.
            view.setOnClickListener(view1 -> {
                try {
                    int position = getAdapterPosition();
                    if (AdsListAdapter.this.dataset.get(position) instanceof NativeAd) {
                        return;
                    }
                    JSONObject data = (JSONObject) AdsListAdapter.this.dataset.get(position);
                    AdsListAdapter.this.onClick.onItemClick(position, data);
                } catch (IndexOutOfBoundsException ignored) {}
            });
        }
    }

    /**
     * Holds a dealer header plus ads_lt, into which onBindViewHolder adds a freshly inflated card
     * for each listed ad.
     */
    public class DealerHolder extends RecyclerView.ViewHolder {
        private final TextView username_txt, desc_txt;
        private final ImageView user_image;
        private final LinearLayout ads_lt;
        private final RelativeLayout seller_rl;

        public DealerHolder(View itemView) {
            super(itemView);
            seller_rl = itemView.findViewById(R.id.seller_rl);
            username_txt = itemView.findViewById(R.id.username_txt);
            desc_txt = itemView.findViewById(R.id.desc_txt);
            user_image = itemView.findViewById(R.id.user_image);
            ads_lt = itemView.findViewById(R.id.ads_lt);
        }
    }

    public class AdMobBannerHolder extends RecyclerView.ViewHolder {
        private final NativeAdView nativeAdView;

        public AdMobBannerHolder(View itemView) {
            super(itemView);
            nativeAdView = itemView.findViewById(R.id.native_ad_container);
        }
    }

    public class TopCategoryHolder extends RecyclerView.ViewHolder {
        public TopCategoryHolder(View itemView) {
            super(itemView);

            // All buttons are built once, when the holder is created, from the static
            // TopCategorySlot.categories; onBindViewHolder never rebuilds them, so later changes
            // to that array do not reach an existing holder.
            try {
                LinearLayout category_layout = itemView.findViewById(R.id.topnav_category_layout);
                JSONArray categoryDS = TopCategorySlot.categories;
                int cat_items_per_row = 8;
                double count = categoryDS.length();
                double row_items = count/cat_items_per_row;

                // Rows hold eight buttons each, rounding up: 19 categories give 19 / 8 = 2.375, so
                // 3 rows holding 8, 8 and 3 buttons.
                int rows_count = (int) Math.ceil(row_items);
                // One LayoutParams object with a 10dp top and right margin is shared by every
                // button in every row.
                LinearLayout.LayoutParams margin = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
                margin.setMargins(0, Utilities.dpToPx(AdsListAdapter.this.context, 10), Utilities.dpToPx(AdsListAdapter.this.context, 10), 0);

                for (int r_c = 0; r_c < rows_count; r_c++) {
                    LinearLayout row_layout = new LinearLayout(AdsListAdapter.this.context);
                    row_layout.setOrientation(LinearLayout.HORIZONTAL);
                    row_layout.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT));

                    int start = r_c*cat_items_per_row;
                    int end = start + cat_items_per_row;

                    for (int cc = start; cc < end; cc++) {
                        // The last row stops at the array's end instead of filling all eight
                        // slots.
                        if (cc < categoryDS.length()) {
                            if (categoryDS.getJSONObject(cc) != null) {
                                JSONObject d = categoryDS.getJSONObject(cc);
                                // Inflated with no parent, so the shared margin params set below
                                // give the button its size and spacing.
                                View btn = AdsListAdapter.this.context.getLayoutInflater().inflate(R.layout.row_type_navcategory_btn, null);
                                ImageView ico = btn.findViewById(R.id.img_ico);
                                TextView btn_title = btn.findViewById(R.id.title_txt);
                                btn_title.setText(d.getString("name"));

                                // The first category (shops) uses a bundled icon
                                if (cc == 0) {
                                    ico.setBackground(AdsListAdapter.this.context.getResources().getDrawable(R.drawable.cat_shops));
                                } else {
                                    Ion.with(ico).placeholder(R.drawable.no_image).error(R.drawable.no_image).load("https://cdn.classifieds.example/app/icons/cat-" + d.getInt("id") + "@3x.png");
                                }

                                btn.setLayoutParams(margin);
                                btn.setTag(d);
                                btn.setOnClickListener(view -> {
                                    try {
                                        int position = getAdapterPosition();
                                        // The tag is rebuilt from its string form into a new
                                        // JSONObject, so adding row_type_homepage changes only
                                        // that copy and not the entry in the categories array.
                                        JSONObject data = new JSONObject(view.getTag().toString());
                                        data.put("row_type_homepage", true);
                                        AdsListAdapter.this.onClick.onItemClick(position, data);
                                    } catch (JSONException ignored) {}
                                });
                                row_layout.addView(btn);
                            }
                        }
                    }
                    TableLayout.LayoutParams tableRowParams = new TableLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
                    category_layout.addView(row_layout, tableRowParams);
                }
            } catch (JSONException e) {
            }
        }
    }

    @Override
    public int getItemCount() {
        return dataset.size();
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View itemView;
        // Plain cards arrive here with their position as viewType and fall through to the default
        // case.
        switch (viewType) {
            case TOPNAV_CATEGORY:
                itemView = LayoutInflater.from(parent.getContext())
                        .inflate(R.layout.row_type_homepage_blocks, parent, false);
                return new AdsListAdapter.TopCategoryHolder(itemView);

            case DEALER_AD:
                itemView = LayoutInflater.from(parent.getContext())
                    .inflate(R.layout.row_type_dealer, parent, false);
                return new AdsListAdapter.DealerHolder(itemView);

            case UNIFIED_ADMOB:
                itemView = LayoutInflater.from(parent.getContext())
                        .inflate(R.layout.row_type_admob, parent, false);
                return new AdsListAdapter.AdMobBannerHolder(itemView);

            default:
                itemView = LayoutInflater.from(parent.getContext())
                        .inflate(R.layout.grid_ad_item, parent, false);
                return new AdsListAdapter.MyViewHolder(itemView);
        }
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder genericHolder, int position) {
        String dealer_image_key = "dealer_image";
        String dealerNameKey = "dealer_name";
        // set the data in items
        try {
            Object object = dataset.get(position);

            if (object instanceof TopCategorySlot) {
                // Stretches the category block across all grid columns; the cast expects a
                // StaggeredGridLayoutManager, and a ClassCastException here is not caught by the
                // JSONException handler.
                StaggeredGridLayoutManager.LayoutParams layoutParams = (StaggeredGridLayoutManager.LayoutParams) genericHolder.itemView.getLayoutParams();
                layoutParams.setFullSpan(true);
            }
            else if (object instanceof YandexAdSlot) {
                // Collapse the placeholder slot
                ViewGroup.LayoutParams itemViewParams = genericHolder.itemView.getLayoutParams();
                // An unfilled slot keeps its place in the list but takes no height.
                itemViewParams.height = 0;
                genericHolder.itemView.setLayoutParams(itemViewParams);
            }
            else if (object instanceof NativeAd) {
                ViewGroup.LayoutParams itemViewParams = genericHolder.itemView.getLayoutParams();
                // Restores the height because this holder may have been recycled from a collapsed
                // YandexAdSlot row.
                itemViewParams.height = ViewGroup.LayoutParams.WRAP_CONTENT;
                genericHolder.itemView.setLayoutParams(itemViewParams);
                NativeAdView nativeAdView = ((AdMobBannerHolder) genericHolder).nativeAdView;
                // Bind the native ad only when the view does not already show this ad
                if (nativeAdView.getTag() != object) {
                    bindNativeBanner((NativeAd) object, (AdMobBannerHolder) genericHolder);
                    nativeAdView.setTag(object);
                }
            }
            else {
                JSONObject json = (JSONObject) object;

                // JSONObjects without an "ads" key are plain cards; those with it are dealer rows.
                if (!json.has("ads")) {
                    bindAdToView(genericHolder, json);
                    return;
                }

                // Prefers dealer_name and falls back to user_name; an empty name shows the generic
                // user string instead.
                String username = json.getString(json.has(dealerNameKey) ? dealerNameKey : "user_name");
                if (username.isEmpty()) {
                    username = this.context.getResources().getString(R.string.user);
                }
                ((DealerHolder) genericHolder).username_txt.setText(username);

                JSONObject ads = json.getJSONObject("ads");
                JSONObject adsData = ads.getJSONObject("data");
                int total = adsData.getInt("count");
                // Starts empty so a recycled holder's old count is cleared when count is 0 or
                // less; for a count of 3 the plural resource picks the form for 3 and fills in 3.
                String totalTxt = "";
                if (total > 0) {
                    totalTxt = this.res.getQuantityString(R.plurals.number_of_ads, total, total);
                }
                ((DealerHolder) genericHolder).desc_txt.setText(totalTxt);

                ((DealerHolder) genericHolder).seller_rl.setOnClickListener(v -> {
                    try {
                        bindSellerLayoutEvent(json);
                    } catch (JSONException ignored) {}
                });

                // The mere presence of a dealer_id key, whatever its value, picks the shop logo;
                // otherwise the avatar placeholder follows the night mode setting.
                int placeholder;
                if (json.has("dealer_id")) {
                    placeholder = R.drawable.shop_bazar_logo;
                } else if (Utilities.isNightMode(context)) {
                    placeholder = R.drawable.account_avatar_dark;
                } else {
                    placeholder = R.drawable.account_avatar;
                }
                String ava = json.getString(json.has(dealer_image_key) ? dealer_image_key : "user_image");
                Ion.with(((DealerHolder) genericHolder).user_image).placeholder(placeholder).error(placeholder).load(ava);

                // Every card in the row shares this 170 by 290 dp params object. With a single ad
                // its margins stay zero; with more, the 15dp right margin is set before the first
                // card and so applies to every card, the last one included.
                FrameLayout.LayoutParams paramsLt = new FrameLayout.LayoutParams(Utilities.dpToPx(context, 170), Utilities.dpToPx(context, 290));
                paramsLt.setMargins(0, 0, 0, 0);

                JSONArray data = adsData.getJSONArray("list");
                // One AdModel instance builds every entry in the loop; its result must be a
                // JSONObject carrying an integer ad_id.
                AdModel ad = new AdModel(context, app);
                ((DealerHolder) genericHolder).ads_lt.removeAllViews();

                for (int i=0 ; i < data.length(); i++) {

                    LayoutInflater inflater = context.getLayoutInflater();
                    View view = inflater.inflate(R.layout.grid_ad_item, null);

                    // Each card gets a newly inflated view and holder, not a recycled one, and is
                    // filled by the same bindAdToView used for plain cards.
                    MyViewHolder holder = new MyViewHolder(view);
                    if (data.length() != 1) {
                        paramsLt.setMargins(0, 0, Utilities.dpToPx(context, 15), 0);
                    }
                    holder.cardView.setLayoutParams(paramsLt);

                    object = data.getJSONObject(i);
                    object = ad.build((JSONObject) object);

                    // Read into a local inside the loop so each card's click listener opens its
                    // own ad.
                    int adId = ((JSONObject) object).getInt("ad_id");

                    bindAdToView(holder, (JSONObject) object);
                    holder.cardView.setOnClickListener(v -> {
                        Intent myIntent = new Intent(context, AdDetailActivity.class);
                        myIntent.putExtra("ad_id", adId);
                        context.startActivity(myIntent);
                    });

                    ((DealerHolder) genericHolder).ads_lt.addView(holder.cardView);

                }
            }

        } catch (JSONException e) {
            // A missing key ends the bind early; views filled before the failing key keep their
            // new values, and the rest keep whatever a recycled holder showed before.
            Log.d("MyActivity", "AdArray JSONException = " + e);
        }
    }

    /**
     * A dealer_id key opens the company page and logs an open_shop analytics event; without it the
     * seller's ad list opens by user_hash. A missing or mistyped key throws JSONException before
     * any activity starts.
     */
    private void bindSellerLayoutEvent(JSONObject json) throws JSONException {
        Intent myIntent;
        if (json.has("dealer_id")) {
            myIntent = new Intent(this.context, CompanyDetailActivity.class);
            myIntent.putExtra("dealer_id", json.getInt("dealer_id"));

            Bundle analyticsParams = new Bundle();
            analyticsParams.putString("item_name", "badge_click");
            SharedData.getFirebaseAnalytics().logEvent("open_shop", analyticsParams);

        } else {
            myIntent = new Intent(this.context, AdsSellerActivity.class);
            myIntent.putExtra("user_hash", json.getString("user_hash"));
        }
        this.context.startActivity(myIntent);
    }

    /**
     * Reads fields in a fixed order and stops at the first missing or mistyped key, so every later
     * step, including the user_image tag set last, is skipped. The holder must be a MyViewHolder.
     */
    private void bindAdToView(RecyclerView.ViewHolder holder, JSONObject object) {
        try {
            String ava;

            ((MyViewHolder) holder).title_txt.setText(object.getString("title"));
            ((MyViewHolder) holder).price_default_txt.setText(object.getString("price_default"));
            ((MyViewHolder) holder).published_txt.setText(object.getString("upped_at_human"));
            int placeholder;
            if (Utilities.isNightMode(context)) {
                placeholder = R.drawable.no_image_square_dark;
            } else {
                placeholder = R.drawable.no_image_square;
            }
            Ion.with(((MyViewHolder) holder).thumbnail_img).placeholder(placeholder).error(placeholder).load(object.getString("imageUrl"));

            // A positive dealer_id shows the dealer badge, tags it with the id and uses
            // dealer_image as the avatar; zero or less hides the badge and uses user_image.
            if (object.getInt("dealer_id") > 0) {
                ((MyViewHolder) holder).seller_layout.setTag(object.getInt("dealer_id"));
                ava = object.getString("dealer_image");
                // Looks the drawable up by name at run time instead of through its R constant.
                int id = this.res.getIdentifier("@drawable/rounded_bg_type_1", null, this.packageName);
                Drawable drawable = this.res.getDrawable(id);
                ((MyViewHolder) holder).seller_layout.setBackground(drawable);
                ((MyViewHolder) holder).seller_txt.setText(object.getString("dealer_name"));
                ((MyViewHolder) holder).seller_layout.setVisibility(View.VISIBLE);
            } else {
                ava = object.getString("user_image");
                ((MyViewHolder) holder).seller_layout.setVisibility(View.GONE);
            }

            // Only the exact string "1" shows the icon.
            if (object.getString("upped_at_icon").equals("1")) {
                ((MyViewHolder) holder).upped_at_icon.setVisibility(View.VISIBLE);
            } else {
                ((MyViewHolder) holder).upped_at_icon.setVisibility(View.GONE);
            }

            // The video icon needs both keys present, non-null and non-empty.
            if (!(object.isNull("video_url") || object.isNull("video_thumbnail"))
                    && (object.getString("video_url").length() > 0 && object.getString("video_thumbnail").length() > 0)
            ) {
                ((MyViewHolder) holder).youtube_ico.setVisibility(View.VISIBLE);
            } else {
                ((MyViewHolder) holder).youtube_ico.setVisibility(View.GONE);
            }

            // A zero view count uses INVISIBLE, which keeps the space in the card, while the
            // comment and favourite counters below use GONE.
            if (object.getInt("counter") == 0) {
                ((MyViewHolder) holder).view_counter_lt.setVisibility(View.INVISIBLE);
            } else {
                ((MyViewHolder) holder).view_counter_lt.setVisibility(View.VISIBLE);
                ((MyViewHolder) holder).view_counter_txt.setText(object.getString("counter"));
            }

            if (object.getInt("comment_count") == 0) {
                ((MyViewHolder) holder).comment_counter_lt.setVisibility(View.GONE);
            } else {
                ((MyViewHolder) holder).comment_counter_lt.setVisibility(View.VISIBLE);
                ((MyViewHolder) holder).comment_counter_txt.setText(object.getString("comment_count"));
            }

            if (object.getInt("favourite_counter") == 0) {
                ((MyViewHolder) holder).favourite_counter_lt.setVisibility(View.GONE);
            } else {
                ((MyViewHolder) holder).favourite_counter_lt.setVisibility(View.VISIBLE);
                ((MyViewHolder) holder).favourite_counter_txt.setText(object.getString("favourite_counter"));
            }
            ((MyViewHolder) holder).vip_ad_layout.setVisibility(View.GONE);
            ((MyViewHolder) holder).totop_ad_layout.setVisibility(View.GONE);
            ((MyViewHolder) holder).urgent_ad_layout.setVisibility(View.GONE);
            // All three badges are hidden just above so a recycled holder does not keep old ones.
            // VIP wins over top: with is_vip and is_top both 1, only the VIP badge shows, while
            // urgent is checked on its own and can show alongside either.
            if (!object.isNull("is_vip") && object.getInt("is_vip") == 1) {
                ((MyViewHolder) holder).vip_ad_layout.setVisibility(View.VISIBLE);
            } else if (!object.isNull("is_top") && object.getInt("is_top") == 1) {
                ((MyViewHolder) holder).totop_ad_layout.setVisibility(View.VISIBLE);
            }
            if (!object.isNull("is_urgent") && object.getInt("is_urgent") == 1) {
                ((MyViewHolder) holder).urgent_ad_layout.setVisibility(View.VISIBLE);
            }

            // In night mode ad_dark_color is preferred, then ad_color, then white. A value that
            // Color.parseColor does not accept leaves the card white.
            try {
                if (Utilities.isNightMode(context) && !object.isNull("ad_dark_color") && !object.getString("ad_dark_color").isEmpty()) {
                    ((MyViewHolder) holder).cardView.setCardBackgroundColor(Color.parseColor(object.getString("ad_dark_color")));
                } else if (!object.isNull("ad_color") && !object.getString("ad_color").isEmpty()) {
                    ((MyViewHolder) holder).cardView.setCardBackgroundColor(Color.parseColor(object.getString("ad_color")));
                } else {
                    ((MyViewHolder) holder).cardView.setCardBackgroundColor(this.res.getColor(R.color.white));
                }
            } catch (IllegalArgumentException e) {
                ((MyViewHolder) holder).cardView.setCardBackgroundColor(this.res.getColor(R.color.white));
            }

            int accountAvatar;
            if (Utilities.isNightMode(context)) {
                accountAvatar = R.drawable.account_avatar_dark;
            } else {
                accountAvatar = R.drawable.account_avatar;
            }
            // Loads the avatar chosen earlier, dealer or user, with a placeholder that matches the
            // night mode setting.
            Ion.with(((MyViewHolder) holder).user_image).placeholder(accountAvatar).error(accountAvatar).load(ava);

            ((MyViewHolder) holder).user_image.setTag(object.getString("user_hash"));

        } catch (JSONException e) {
            Log.d("MyActivity", "bindAdToView() JSONException = " + e);
        }
    }

    /**
     * Maps the native ad's assets to the views of row_type_admob and binds the ad; the container
     * is made visible only when binding succeeds, and a NativeAdException is only logged.
     */
    private void bindNativeBanner(NativeAd nativeAd, AdMobBannerHolder genericHolder) {
        try {
            NativeAdView nativeAdView = genericHolder.nativeAdView;
            NativeAdViewBinder binder = new NativeAdViewBinder.Builder(nativeAdView)
                    .setBodyView(nativeAdView.findViewById(R.id.ad_body))
                    .setMediaView(nativeAdView.findViewById(R.id.ad_media))
                    .setDomainView(nativeAdView.findViewById(R.id.ad_domain))
                    .setFeedbackView(nativeAdView.findViewById(R.id.ad_feedback))
                    .setSponsoredView(nativeAdView.findViewById(R.id.ad_advertiser))
                    .setTitleView(nativeAdView.findViewById(R.id.ad_headline))
                    .setCallToActionView(nativeAdView.findViewById(R.id.ad_call_to_action))
                    .setIconView(nativeAdView.findViewById(R.id.ad_icon))
                    .setWarningView(nativeAdView.findViewById(R.id.ad_warning))
                    .setAgeView(nativeAdView.findViewById(R.id.ad_age))
                    .build();
            nativeAd.bindNativeAd(binder);
            nativeAdView.setVisibility(View.VISIBLE);
        } catch (NativeAdException e) {
            Log.d("MyActivity", "bindNativeBanner() exception = " + e.getMessage());
        }

    }

    /**
     * Replaces any earlier listener; every later tap goes to the new one.
     */
    public void setOnClick(OnItemClicked onClick) {
        this.onClick = onClick;
    }
}
