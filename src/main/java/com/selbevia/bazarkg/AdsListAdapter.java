/*
 * Shows a mixed list of classified listings and native ads in a RecyclerView. Each list element is
 * a JSONObject listing, a NativeGenericAd or a YandexAdSlot. getItemViewType sorts them into two
 * holder kinds, and onBindViewHolder fills listing cards from JSON fields, binds native ads
 * through the Yandex binder and collapses empty ad slots to zero height. Taps on a listing card go
 * to the OnItemClicked callback registered with setOnClick, which must be set before the first
 * tap, while taps on the avatar open the seller page.
 */
package com.selbevia.bazarkg;

import android.app.Activity;
import android.content.res.Resources;
import android.graphics.Color;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.cardview.widget.CardView;
import androidx.recyclerview.widget.RecyclerView;

import com.selbevia.bazarkg.common.Utilities;
import com.selbevia.bazarkg.models.YandexAdSlot;
import com.koushikdutta.ion.Ion;
import com.koushikdutta.ion.builder.Builders;
import com.yandex.mobile.ads.nativeads.MediaView;
import com.yandex.mobile.ads.nativeads.NativeAdException;
import com.yandex.mobile.ads.nativeads.NativeAdViewBinder;
import com.yandex.mobile.ads.nativeads.NativeGenericAd;

import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class AdsListAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

    private Activity context;
    private Resources res;
    /**
     * Mixed list where each element's class, not a separate flag, decides which row kind is
     * created and how it is bound.
     */
    private List<Object> dataset;
    /**
     * Null until setOnClick runs, and the card click listener calls it without checking.
     */
    private OnItemClicked onClick;
    private String packageName;

    /**
     * Caches the views of one listing card so binding avoids repeated lookups; the listeners are
     * attached once here and read the current row only when clicked.
     */
    public class MyViewHolder extends RecyclerView.ViewHolder {

        public TextView title_txt;
        public TextView price_default_txt;
        public TextView published_txt;
        public ImageView thumbnail_img;
        private ImageView top_img;
        private ImageView vip_img;
        private ImageView autoup_img;
        private ImageView color_img;
        public ImageView upped_at_icon;
        private ImageView urgent_img;
        private ImageView youtube_ico;
        public LinearLayout seller_layout, blockMsg_layout, commentCounter_layout, vip_ad_layout, totop_ad_layout, urgent_ad_layout;
        private CardView cardView;
        private ImageView user_image;
        public MyViewHolder(View view) {
            super(view);
            title_txt = view.findViewById(R.id.title_txt);
            price_default_txt = view.findViewById(R.id.price_default_txt);
            published_txt = view.findViewById(R.id.published_txt);
            thumbnail_img = view.findViewById(R.id.thumbnail_img);
            upped_at_icon = view.findViewById(R.id.upped_at_icon);
            youtube_ico = view.findViewById(R.id.youtube_ico);
            commentCounter_layout = view.findViewById(R.id.commentCounter_layout);
            vip_ad_layout = view.findViewById(R.id.vip_ad_layout);
            totop_ad_layout = view.findViewById(R.id.totop_ad_layout);
            cardView = view.findViewById(R.id.cardView);
            user_image = view.findViewById(R.id.user_image);
            // The avatar's tag holds the seller's hash, set while binding
            user_image.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // A row that was never bound has no tag, so taps on its avatar are ignored.
                    if (v.getTag() == null) return;
                    Utilities.openUserSellerPage(context, v.getTag().toString());
                }
            });
            urgent_ad_layout = view.findViewById(R.id.urgent_ad_layout);

            view.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    try {
                        // getAdapterPosition gives the row's current index, or -1 (NO_POSITION)
                        // while a change is pending; an out-of-range index makes get throw, and
                        // the catch below drops the tap.
                        int position = getAdapterPosition();
                        // Native ad elements never reach the callback; only JSONObject listings
                        // are passed on.
                        if (dataset.get(position) instanceof NativeGenericAd) return;
                        JSONObject tag = (JSONObject) dataset.get(position);
                        onClick.onItemClick(position, tag);
                    } catch (IndexOutOfBoundsException e) {}
                }
            });
        }
    }

    /**
     * Holder shared by native ads and empty ad slots; it keeps the inflated root so binding can
     * change its height, visibility and tag.
     */
    public class AdMobBannerHolder extends RecyclerView.ViewHolder {

        private View mNativeAdView;

        public AdMobBannerHolder(View view) {
            super(view);
            mNativeAdView = view;
        }
    }

    /**
     * The dataset is kept by reference, and the resources are cached for the card's fallback
     * colour.
     */
    public AdsListAdapter(Activity context, List<Object> dataset) {
        this.dataset = dataset;
        this.context = context;
        res = context.getResources();
        packageName = this.context.getPackageName();
    }

    @Override
    public int getItemViewType(int position) {
        Object object = dataset.get(position);
        // Both ad kinds return -1, so they share the ad layout and its pool of recycled holders.
        if (object instanceof NativeGenericAd || object instanceof YandexAdSlot) { return -1; }
        // Each listing gets its own view type equal to its position, so RecyclerView only reuses a
        // card holder at that same position. For example, listings at rows 0 and 3 get types 0 and
        // 3 and are never swapped. Positions are never negative, so they cannot clash with -1.
        return position;
    }

    /**
     * Only replaces the list reference; this method sends no change notification.
     */
    public void setData(List<Object> dataSet) {
        this.dataset = dataSet;
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        RecyclerView.ViewHolder vh = null;
        View v;

        // -1 picks the ad layout; any other value, which is a listing position, picks the card
        // layout.
        switch (viewType) {
            case -1:
                v = LayoutInflater.from(parent.getContext()).inflate(R.layout.row_type_admob, parent, false);
                vh = new AdMobBannerHolder(v);
                break;
            default:
                v = LayoutInflater.from(parent.getContext()).inflate(R.layout.grid_ad_item, parent, false);
                vh = new MyViewHolder(v);
                v.setTag(vh);
                break;
        }

        return vh;
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        try {
            // A JSONException anywhere below ends binding silently, and whatever fields were
            // already set stay as they are.
            Object item = dataset.get(position);
            if ( item instanceof YandexAdSlot ) {
                ViewGroup.LayoutParams lp = holder.itemView.getLayoutParams();
                // A YandexAdSlot row is collapsed to zero height rather than removed, so list
                // positions stay the same. A native ad row restores the height on this holder.
                lp.height = 0;
                holder.itemView.setLayoutParams(lp);

            }
            else if ( item instanceof NativeGenericAd ) {

                View adView = ((AdMobBannerHolder) holder).mNativeAdView;
                ViewGroup.LayoutParams lp = adView.getLayoutParams();
                // A holder recycled from a collapsed YandexAdSlot row still has height 0, so its
                // height is restored to wrap content before an ad is shown.
                if ( lp.height == 0 ) { lp.height = ViewGroup.LayoutParams.WRAP_CONTENT; adView.setLayoutParams(lp); }

                // bind each native ad only once per view
                if ( adView.getTag() != item ) {
                    NativeGenericAd nativeAd = (NativeGenericAd) item;
                    bindNativeBanner(nativeAd, adView);
                    adView.setTag(nativeAd);
                }

            } else {

                // title, price_default, upped_at_human, imageUrl, upped_at_icon, user_image and
                // user_hash are read with getString, which throws when the key is absent; the
                // optional keys further down are checked with isNull first.
                JSONObject current = (JSONObject) item;

                ((MyViewHolder) holder).title_txt.setText(current.getString("title"));
                ((MyViewHolder) holder).price_default_txt.setText(current.getString("price_default"));

                ((MyViewHolder) holder).published_txt.setText(current.getString("upped_at_human"));



                // The themed no-image drawable serves as both placeholder and error image for the
                // thumbnail.
                int resIdNoImage = R.drawable.no_image; if ( Utilities.isNightMode(context) ) resIdNoImage = R.drawable.no_image_dark;

                Ion.with(((MyViewHolder) holder).thumbnail_img)
                        .placeholder(resIdNoImage)
                        .error(resIdNoImage)
                        .load(current.getString("imageUrl"));

                // is upped_at recently?
                if (current.getString("upped_at_icon").equals("1"))
                    ((MyViewHolder) holder).upped_at_icon.setVisibility(View.VISIBLE);
                else ((MyViewHolder) holder).upped_at_icon.setVisibility(View.GONE);

                // The play icon shows only when video_url and video_thumbnail are both non-null
                // and non-empty; isNull is also true for a missing key.
                if (current.isNull("video_url") || current.isNull("video_thumbnail")
                        || current.getString("video_url").length() == 0
                        || current.getString("video_thumbnail").length() == 0) {
                    ((MyViewHolder) holder).youtube_ico.setVisibility(View.GONE);
                }
                else ((MyViewHolder) holder).youtube_ico.setVisibility(View.VISIBLE);


                ((MyViewHolder) holder).vip_ad_layout.setVisibility(View.GONE);
                ((MyViewHolder) holder).totop_ad_layout.setVisibility(View.GONE);
                ((MyViewHolder) holder).urgent_ad_layout.setVisibility(View.GONE);

                // All three badges were hidden above because the holder may be reused. VIP then
                // wins over top, so is_vip=1 with is_top=1 shows only the VIP badge. Urgent is
                // checked separately and can show alongside either one.
                if (!current.isNull("is_vip") && current.getInt("is_vip") == 1)
                    ((MyViewHolder) holder).vip_ad_layout.setVisibility(View.VISIBLE);
                else if (!current.isNull("is_top") && current.getInt("is_top") == 1)
                    ((MyViewHolder) holder).totop_ad_layout.setVisibility(View.VISIBLE);


                if (!current.isNull("is_urgent") && current.getInt("is_urgent") == 1)
                    ((MyViewHolder) holder).urgent_ad_layout.setVisibility(View.VISIBLE);


                // Color.parseColor throws IllegalArgumentException for an unrecognised string,
                // which falls back to white. In night mode, a listing with no ad_dark_color uses
                // its daytime ad_color.
                try {
                if ( Utilities.isNightMode(context) && !current.isNull("ad_dark_color") && !current.getString("ad_dark_color").isEmpty() ) {
                    ((MyViewHolder) holder).cardView.setCardBackgroundColor(Color.parseColor(current.getString("ad_dark_color")));

                } else if ( !current.isNull("ad_color") && !current.getString("ad_color").isEmpty() ) {
                    ((MyViewHolder) holder).cardView.setCardBackgroundColor(Color.parseColor(current.getString("ad_color")));
                } else ((MyViewHolder) holder).cardView.setCardBackgroundColor(res.getColor(R.color.white));
                } catch (IllegalArgumentException e) {
                    ((MyViewHolder) holder).cardView.setCardBackgroundColor(res.getColor(R.color.white));
                }


                int resPlaceHolder = R.drawable.account_avatar_ic;
                if (Utilities.isNightMode(context)) resPlaceHolder = R.drawable.account_avatar_ic;

                // The avatar tag is set last so the click listener reads this row's user_hash. If
                // user_image or user_hash is missing, getString throws first and a reused holder
                // keeps its previous tag.
                Ion.with(((MyViewHolder) holder).user_image)
                        .placeholder(resPlaceHolder)
                        .error(resPlaceHolder)
                        .load(current.getString("user_image"));
                ((MyViewHolder) holder).user_image.setTag(current.getString("user_hash"));

            }
        } catch (JSONException e) {}
    }

    /**
     * Connects the ad's assets to the views of the row_type_admob layout, then makes the view
     * visible. If the SDK throws NativeAdException, the message is logged and visibility is left
     * unchanged. The caller still tags the view, so that ad is not rebound to the same view.
     */
    private void bindNativeBanner(NativeGenericAd nativeAd, View adView) {
        try {
            nativeAd.bindNativeAd(
                    new NativeAdViewBinder.Builder(adView)
                            .setAgeView((TextView) adView.findViewById(R.id.ad_age))
                            .setBodyView((TextView) adView.findViewById(R.id.ad_body))
                            .setCallToActionView((Button) adView.findViewById(R.id.ad_call_to_action))
                            .setIconView((ImageView) adView.findViewById(R.id.icon))
                            .setIconView((ImageView) adView.findViewById(R.id.ad_icon))
                            .setSponsoredView((TextView) adView.findViewById(R.id.ad_advertiser))
                            .setTitleView((TextView) adView.findViewById(R.id.ad_headline))
                            .setWarningView((TextView) adView.findViewById(R.id.ad_warning))
                            .setMediaView((MediaView) adView.findViewById(R.id.ad_media))
                            .build()
            );

            adView.setVisibility(View.VISIBLE);
        }
        catch ( NativeAdException e ) { Log.d("MyActivity", "bindNativeBanner() exception = " + e.getMessage()); }
    }

    @Override
    public int getItemCount() {
        // Counts every element, ads and slots included, so adapter positions equal dataset
        // indexes.
        return dataset.size();
    }

    /**
     * Receives the adapter position and the listing's JSONObject for a tapped card.
     */
    public interface OnItemClicked {
        void onItemClick(int position, JSONObject current);
    }

    public void setOnClick(OnItemClicked click) {
        onClick = click;
    }
}
