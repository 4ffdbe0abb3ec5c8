/*
 * Binds a list of ad JSON objects to grid cards showing title, price, date, thumbnail, badges and
 * a background colour. The list and the click callback are static fields, so the holders' click
 * listeners read them directly and every instance of the adapter shares them. Every position gets
 * its own view type, but each type inflates the same grid_ad_item layout into a MyViewHolder.
 * onBindViewHolder resets the badge views to hidden first and then shows only those whose JSON
 * flags are set.
 */
package com.selbevia.bazarkg;

import android.app.Activity;
import android.content.Context;
import android.content.ContextWrapper;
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

public class MyAdsListAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

    /**
     * Static, so the value from the last setOnClick call serves every holder; it must be set
     * before the first card is tapped, because the click listener calls it without a null check.
     */
    private static OnItemClicked onClick;

    private Activity context;
    private Resources res;
    private String packageName;
    /**
     * Shared by every instance and replaced by the constructor and setData; holders index into it
     * with their adapter position.
     */
    private static List<JSONObject> dataset;

    public interface OnItemClicked {
        void onItemClick(int position, JSONObject data);
    }

    public MyAdsListAdapter(Activity context, List<JSONObject> dataset) {
        MyAdsListAdapter.dataset = dataset;
        this.context = context;
        res =  this.context.getResources();
        packageName = this.context.getPackageName();
    }

    public static class AdMobBannerHolder extends RecyclerView.ViewHolder {
        public AdMobBannerHolder(View itemView) {
            super(itemView);
        }
    }

    public static class MyViewHolder extends RecyclerView.ViewHolder {
        public TextView title_txt;
        public TextView price_default_txt;
        public TextView published_txt;
        public ImageView thumbnail_img;
        private ImageView color_img;
        public ImageView upped_at_icon;
        private ImageView urgent_img;
        private ImageView autoup_img;
        private ImageView youtube_ico;
        public LinearLayout seller_layout;
        public LinearLayout blockMsg_layout;
        public LinearLayout commentCounter_layout;
        private View vip_img;
        private View top_img;
        private CardView cardView;
        private ImageView user_image;
        public LinearLayout urgent_ad_layout;

        public MyViewHolder(View v) {
            super(v);
            title_txt = v.findViewById(R.id.title_txt);
            price_default_txt = v.findViewById(R.id.price_default_txt);
            published_txt = v.findViewById(R.id.published_txt);
            thumbnail_img = v.findViewById(R.id.thumbnail_img);
            upped_at_icon = v.findViewById(R.id.upped_at_icon);
            youtube_ico = v.findViewById(R.id.youtube_ico);
            commentCounter_layout = v.findViewById(R.id.comment_counter_lt);
            vip_img = v.findViewById(R.id.vip_ad_layout);
            top_img = v.findViewById(R.id.totop_ad_layout);
            cardView = v.findViewById(R.id.cardView);
            user_image = v.findViewById(R.id.user_image);
            // Tapping the avatar opens the seller page, passing the image's tag as a string;
            // findActivity is needed because the view's context may be a wrapper around the
            // Activity.
            user_image.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Utilities.openUserSellerPage(findActivity(v.getContext()), v.getTag().toString());
                }
            });

            urgent_ad_layout = v.findViewById(R.id.urgent_ad_layout);

            v.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // NO_POSITION occurs while the holder is removed or a layout is pending; the
                    // tap is ignored in that case rather than indexing the list with -1.
                    int position = getAdapterPosition();
                    if (position == RecyclerView.NO_POSITION) {
                        return;
                    }
                    JSONObject adObj = dataset.get(position);
                    onClick.onItemClick(position, adObj);
                }
            });
        }
    }

    @Override
    public int getItemViewType(int position) {
        int viewType;
        JSONObject adObj = dataset.get(position);

        // Each position has its own view type, so a holder is only recycled for the same position.
        viewType = position;

        return viewType;
    }


    public void setData(List<JSONObject> datalist) {
        dataset = datalist;
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {

        RecyclerView.ViewHolder holder = null;
        View v = null;

        // viewType is not used here: every row inflates the same card layout.
        v = LayoutInflater.from(parent.getContext()).inflate(R.layout.grid_ad_item, parent, false);
        holder = new MyViewHolder(v);
        v.setTag(holder);

        return holder;
    }

    @Override
    public void onBindViewHolder(final RecyclerView.ViewHolder holder, int position) {
        // Any JSONException, for example a missing "title" key, stops binding at that point and
        // leaves the remaining views as they were.
        try {
            JSONObject adObj = dataset.get(position);

            // Rows of type -1 are left unbound
            if (adObj.has("row_type")) {
                int rowType = adObj.getInt("row_type");
                if (rowType == -1) {
                    return;
                }
            }

            ((MyViewHolder) holder).title_txt.setText(adObj.getString("title"));
            ((MyViewHolder) holder).price_default_txt.setText(adObj.getString("price_default"));
            ((MyViewHolder) holder).published_txt.setText(adObj.getString("upped_at_human"));

            // The dark placeholder is used in night mode, both while the image loads and when it
            // fails.
            int imgResource = R.drawable.no_image;
            if (Utilities.isNightMode(context)) {
                imgResource = R.drawable.no_image_dark;
            }

            Ion.with(((MyViewHolder) holder).thumbnail_img)
                    .placeholder(imgResource)
                    .error(imgResource)
                    .load(adObj.getString("imageUrl"));

            // Only the exact string "1" shows the icon; any other value hides it, and a missing
            // key throws and ends the binding.
            if (adObj.getString("upped_at_icon").equals("1")) {
                ((MyViewHolder) holder).upped_at_icon.setVisibility(View.VISIBLE);
            } else {
                ((MyViewHolder) holder).upped_at_icon.setVisibility(View.GONE);
            }

            // The video icon needs both video_url and video_thumbnail present, non-null and
            // non-empty; if either fails, the icon is hidden.
            if (adObj.isNull("video_url") || adObj.isNull("video_thumbnail") || adObj.getString("video_url").length() <= 0 || adObj.getString("video_thumbnail").length() <= 0) {
                ((MyViewHolder) holder).youtube_ico.setVisibility(View.GONE);
            } else {
                ((MyViewHolder) holder).youtube_ico.setVisibility(View.VISIBLE);
            }

            // Make everything gone
            ((MyViewHolder) holder).vip_img.setVisibility(View.GONE);
            ((MyViewHolder) holder).top_img.setVisibility(View.GONE);
            ((MyViewHolder) holder).urgent_ad_layout.setVisibility(View.GONE);

            // VIP takes precedence: with is_vip 1 and is_top 1, only the VIP badge shows.
            if (!adObj.isNull("is_vip") && adObj.getInt("is_vip") == 1) {
                ((MyViewHolder) holder).vip_img.setVisibility(View.VISIBLE);
            } else if (!adObj.isNull("is_top") && adObj.getInt("is_top") == 1) {
                ((MyViewHolder) holder).top_img.setVisibility(View.VISIBLE);
            }

            // The urgent badge is independent of the VIP and top badges, so it can show alongside
            // either.
            if (!adObj.isNull("is_urgent") && adObj.getInt("is_urgent") == 1) {
                ((MyViewHolder) holder).urgent_ad_layout.setVisibility(View.VISIBLE);
            }

            // Card background color; a value that Color.parseColor does not accept leaves it white
            try {
                // In night mode an empty or null ad_dark_color falls through to ad_color; outside
                // night mode ad_dark_color is never read. Example: "#FF0000" gives red, while
                // "red-ish" throws and the card falls back to white.
                if (Utilities.isNightMode(context) && !adObj.isNull("ad_dark_color") && !adObj.getString("ad_dark_color").isEmpty()) {
                    ((MyViewHolder) holder).cardView.setCardBackgroundColor(Color.parseColor(adObj.getString("ad_dark_color")));
                } else if (!adObj.isNull("ad_color") && !adObj.getString("ad_color").isEmpty()) {
                    ((MyViewHolder) holder).cardView.setCardBackgroundColor(Color.parseColor(adObj.getString("ad_color")));
                } else {
                    ((MyViewHolder) holder).cardView.setCardBackgroundColor(res.getColor(R.color.white));
                }
            } catch (IllegalArgumentException e) {
                ((MyViewHolder) holder).cardView.setCardBackgroundColor(res.getColor(R.color.white));
            }

            // User picture
            ((MyViewHolder) holder).user_image.setVisibility(View.GONE);
        } catch (final JSONException ignore) {
            // ignore exception
        }
    }

    @Override
    public int getItemCount() {
        return dataset.size();
    }

    private static Activity findActivity(Context c) {
        // Unwraps nested ContextWrappers until an Activity is reached, e.g. a ContextThemeWrapper
        // around the Activity yields the Activity after one step.
        while (c instanceof ContextWrapper && !(c instanceof Activity)) {
            c = ((ContextWrapper) c).getBaseContext();
        }
        return (Activity) c;
    }

    public void setOnClick(OnItemClicked onClick) {
        // Writes the static field, so the listener also applies to holders created by other
        // instances.
        MyAdsListAdapter.onClick = onClick;
    }

}
