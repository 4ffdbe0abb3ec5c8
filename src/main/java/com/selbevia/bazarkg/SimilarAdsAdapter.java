/*
 * Binds a list of ad JSON objects to grid cards showing title, price, age, thumbnail, badges, a
 * card colour and the seller avatar. onCreateViewHolder inflates a card, and its MyViewHolder
 * wires two click paths: the avatar opens the seller page using the user hash stored as its tag,
 * and the whole card reports the ad to the OnItemClicked listener. The owner must call setOnClick
 * before cards are tapped. After setData, the owner must notify the adapter itself.
 */
package com.selbevia.bazarkg;

import android.app.Activity;
import android.content.res.Resources;
import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.cardview.widget.CardView;
import androidx.recyclerview.widget.RecyclerView;

import com.selbevia.bazarkg.common.Utilities;
import com.koushikdutta.ion.Ion;

import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class SimilarAdsAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

    /**
     * Read at bind and click time, so a list replaced through setData takes effect on the next
     * notify.
     */
    private List<JSONObject> dataset;
    private OnItemClicked onClick;
    private Activity context;
    private Resources res;
    private String packageName;

    public SimilarAdsAdapter(Activity context, List<JSONObject> mDataset) {
        this.dataset = mDataset;
        this.context = context;
        // Resources and package name are cached once from the hosting activity.
        this.res = this.context.getResources();
        this.packageName = this.context.getPackageName();
    }

    public static interface OnItemClicked {
        void onItemClick(int position, JSONObject item);
    }

    @Override
    public int getItemViewType(int position) {
        // Each position reports its own view type, so a holder is only reused at the position it
        // was created for.
        return position;
    }

    /**
     * Only swaps the reference; it does not notify the adapter.
     */
    public void setData(List<JSONObject> data) {
        this.dataset = data;
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.grid_ad_item, parent, false);

        MyViewHolder vh = new MyViewHolder(view);
        // Storing the holder as the view's tag lets code holding only the view get back to it.
        view.setTag(vh);
        return vh;
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        try {
            // getString throws JSONException when a key is missing; the outer catch then stops
            // binding and leaves the rest of the card as it was.
            final JSONObject obj = dataset.get(position);
            // Rows marked row_type -1 get no data bound.
            if (obj.has("row_type") && obj.getInt("row_type")==-1) {

            } else {
                ((MyViewHolder) holder).title_txt.setText(obj.getString("title"));
                ((MyViewHolder) holder).price_default_txt.setText(obj.getString("price_default"));
                ((MyViewHolder) holder).published_txt.setText(obj.getString("upped_at_human"));

                // Night mode picks the dark placeholder, used both while the thumbnail loads and
                // if loading fails.
                int placeholderImage = R.drawable.no_image;
                if (Utilities.isNightMode(context))
                    placeholderImage = R.drawable.no_image_dark;
                Ion.with(((MyViewHolder) holder).thumbnail_img)
                        .placeholder(placeholderImage)
                        .error(placeholderImage)
                        .load(obj.getString("imageUrl"));

                // The up icon shows only when this field is the string "1".
                if (obj.getString("upped_at_icon").equals("1")) {
                    ((MyViewHolder) holder).upped_at_icon.setVisibility(View.VISIBLE);
                } else {
                    ((MyViewHolder) holder).upped_at_icon.setVisibility(View.GONE);
                }

                // The video icon needs both a video URL and a video thumbnail, each not null and
                // non-empty.
                if (!obj.isNull("video_url") && !obj.isNull("video_thumbnail") && obj.getString("video_url").length() > 0 && obj.getString("video_thumbnail").length() > 0) {
                    ((MyViewHolder) holder).youtube_ico.setVisibility(View.VISIBLE);
                } else {
                    ((MyViewHolder) holder).youtube_ico.setVisibility(View.GONE);
                }

                ((SimilarAdsAdapter.MyViewHolder) holder).vip_img.setVisibility(View.GONE);
                ((SimilarAdsAdapter.MyViewHolder) holder).top_img.setVisibility(View.GONE);
                ((MyViewHolder) holder).urgent_ad_layout.setVisibility(View.GONE);
                // All three badges were hidden just above so a rebound card drops stale ones; VIP
                // wins over top, so an ad with both flags shows only the VIP badge, while urgent
                // is checked separately.
                if (!obj.isNull("is_vip") && obj.getInt("is_vip") == 1) {
                    ((SimilarAdsAdapter.MyViewHolder) holder).vip_img.setVisibility(View.VISIBLE);
                } else {
                    if (!obj.isNull("is_top") && obj.getInt("is_top") == 1) {
                        ((SimilarAdsAdapter.MyViewHolder) holder).top_img.setVisibility(View.VISIBLE);
                    }
                }
                if (!obj.isNull("is_urgent") && obj.getInt("is_urgent") == 1) {
                    ((MyViewHolder) holder).urgent_ad_layout.setVisibility(View.VISIBLE);
                }

// Цвет карточки
                try {
                    // Night mode uses ad_dark_color when given, otherwise falls through to
                    // ad_color, then to white; a string Color.parseColor cannot read throws
                    // IllegalArgumentException, which the catch turns into white.
                    if (Utilities.isNightMode(context) && !obj.isNull("ad_dark_color") && !obj.getString("ad_dark_color").isEmpty()) {
                        ((MyViewHolder) holder).cardView.setCardBackgroundColor(Color.parseColor(obj.getString("ad_dark_color")));
                    }
                    else if (!obj.isNull("ad_color") && !obj.getString("ad_color").isEmpty()) {
                        ((MyViewHolder) holder).cardView.setCardBackgroundColor(Color.parseColor(obj.getString("ad_color")));
                    }
                    else {
                        ((MyViewHolder) holder).cardView.setCardBackgroundColor(res.getColor(R.color.white));
                    }
                } catch (IllegalArgumentException e) {
                    ((MyViewHolder) holder).cardView.setCardBackgroundColor(res.getColor(R.color.white));
                }

                int fallbackPlaceholder = R.drawable.account_avatar_ic;
                if (Utilities.isNightMode(context))
                    fallbackPlaceholder = R.drawable.account_avatar_ic;

                // After the avatar load starts, its tag is set to user_hash, which the avatar
                // click listener reads.
                Ion.with(((MyViewHolder) holder).user_image)
                        .placeholder(fallbackPlaceholder)
                        .error(fallbackPlaceholder)
                        .load(obj.getString("user_image"));
                ((MyViewHolder) holder).user_image.setTag(obj.getString("user_hash"));
            }
        } catch (JSONException e) {
        }
    }

    @Override
    public int getItemCount() {
        // Counts the current list, so after setData the count only matches once the adapter is
        // notified.
        return dataset.size();
    }

    public void setOnClick(OnItemClicked onClick) {
        this.onClick = onClick;
    }

    /**
     * Inner, not static, so its listeners read the adapter's current dataset, context and onClick.
     */
    public class MyViewHolder extends RecyclerView.ViewHolder {
        public TextView title_txt, price_default_txt, published_txt;
        public ImageView thumbnail_img, upped_at_icon;
        private ImageView color_img, autoup_img, user_image, urgent_img;
        private ImageView youtube_ico;
        private CardView cardView;
        private View vip_img, top_img;
        public LinearLayout seller_layout, blockMsg_layout, commentCounter_layout, urgent_ad_layout;

        public MyViewHolder(View view) {
            super(view);
            title_txt = (TextView) view.findViewById(R.id.title_txt);
            price_default_txt = (TextView) view.findViewById(R.id.price_default_txt);
            published_txt = (TextView) view.findViewById(R.id.published_txt);
            thumbnail_img = (ImageView) view.findViewById(R.id.thumbnail_img);
            upped_at_icon = (ImageView) view.findViewById(R.id.upped_at_icon);
            youtube_ico = (ImageView) view.findViewById(R.id.youtube_ico);
            commentCounter_layout = (LinearLayout) view.findViewById(R.id.comment_counter_lt);
            vip_img = view.findViewById(R.id.vip_ad_layout);
            top_img = view.findViewById(R.id.totop_ad_layout);
            cardView = (CardView) view.findViewById(R.id.cardView);
            urgent_ad_layout = (LinearLayout) view.findViewById(R.id.urgent_ad_layout);
            user_image = (ImageView) view.findViewById(R.id.user_image);

            // Opens the seller page only once binding has put a user hash in the tag.
            user_image.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    if (view.getTag() != null) Utilities.openUserSellerPage(context, view.getTag().toString());
                }
            });

            view.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    try {
                        // getAdapterPosition returns NO_POSITION (-1) while the adapter is
                        // updating; List.get then throws IndexOutOfBoundsException, which is
                        // caught so the tap is dropped.
                        int position = getAdapterPosition();
                        JSONObject obj = dataset.get(position);
                        onClick.onItemClick(position, obj);
                    }
                    catch(IndexOutOfBoundsException ex){}
                }
            });
        }
    }

    public class AdMobBannerHolder extends RecyclerView.ViewHolder {

        public AdMobBannerHolder(View view) {
            super(view);
        }
    }
}
