/*
 * Binds a list of JSON ad records to grid cards in a RecyclerView. onBindViewHolder reads text
 * fields, loads the thumbnail with Ion, switches the badge views on or off and picks a card color
 * for each record. Each holder from onCreateViewHolder gets a reference back to the adapter. Its
 * click listener uses that reference to look up the record at the holder's current position and
 * pass it, with the position, to the OnItemClicked listener. The click listener calls onClick
 * without a null check, so setOnClick has to run before the first card is tapped.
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

public class AdsSellerAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
    /**
     * Read by the MyViewHolder click listener through its adapter reference. Each instance of this
     * adapter keeps its own list, and its constructor or setData call decides its contents.
     */
    private List<JSONObject> dataset;
    private Activity context;
    private OnItemClicked onClick;
    /**
     * Taken from the activity in the constructor; it supplies the white card background when no ad
     * color applies or a color string cannot be parsed.
     */
    private Resources res;
    private String packageName;

    /**
     * Keeps the given list reference as is and caches the activity's resources and package name.
     */
    public AdsSellerAdapter(Activity rootContext, List<JSONObject> data) {
        dataset = data;
        context = rootContext;

        res = context.getResources();
        packageName = context.getPackageName();
    }

    /**
     * The position itself is returned as the view type; onCreateViewHolder ignores viewType, so
     * every row still inflates grid_ad_item.
     */
    @Override
    public int getItemViewType(int position) {
        JSONObject object = dataset.get(position);
        return position;
    }

    /**
     * Only swaps the list reference; no notify call is made here, so rows redraw only after the
     * caller notifies the adapter.
     */
    public void setData(List<JSONObject> data) {
        dataset = data;

    }


    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        //create a new view
        final View itemView = LayoutInflater.from(parent.getContext()).inflate(R.layout.grid_ad_item, parent, false);
        MyViewHolder vh = new MyViewHolder(itemView);
        // The back-reference lets the holder's click listener read this adapter's dataset and
        // onClick.
        vh.adapter = this;
        itemView.setTag(vh);
        return vh;
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder viewHolder, int position) {
        // A missing or mistyped key makes getString or getInt throw JSONException, caught at the
        // end; views not yet set keep whatever a recycled holder showed for an earlier record.
        try {
            JSONObject object = dataset.get(position);
            MyViewHolder holder = (MyViewHolder) viewHolder;


            holder.title_txt.setText(object.getString("title"));
            holder.price_default_txt.setText(object.getString("price_default"));
            holder.published_txt.setText(object.getString("upped_at_human"));

            // The same drawable is used while the image loads and when the load fails, chosen by
            // night mode.
            int no_image = R.drawable.no_image;
            if(Utilities.isNightMode(context)) {
                no_image = R.drawable.no_image_dark;
            }
            Ion.with(holder.thumbnail_img)
                    .placeholder(no_image)
                    .error(no_image)
                    .load(object.getString("imageUrl"));

            // Only the exact text "1" shows the icon; every other value hides it.
            if(object.getString("upped_at_icon").equals("1")) {
                holder.upped_at_icon.setVisibility(View.VISIBLE);
            } else {
                holder.upped_at_icon.setVisibility(View.GONE);
            }

            // show youtube_ico
            if(!object.isNull("video_url") && !object.isNull("video_thumbnail")) {
                if(object.getString("video_url").length() > 0 && object.getString("video_thumbnail").length() > 0) {
                    holder.youtube_ico.setVisibility(View.VISIBLE);
                } else {
                    holder.youtube_ico.setVisibility(View.GONE);
                }
            } else {
                holder.youtube_ico.setVisibility(View.GONE);
            }

            // Badges are reset to GONE before the checks so a recycled holder keeps no badge from
            // a previous record.
            holder.user_image.setVisibility(View.GONE);

            // VIP/TOP image
            holder.vip_img.setVisibility(View.GONE);
            holder.top_img.setVisibility(View.GONE);
            holder.urgent_ad_layout.setVisibility(View.GONE);
            // VIP wins over TOP: a record with is_vip=1 and is_top=1 shows only the VIP badge,
            // while the urgent marker is checked on its own.
            if(!object.isNull("is_vip") && object.getInt("is_vip") == 1) {
                holder.vip_img.setVisibility(View.VISIBLE);
            } else if(!object.isNull("is_top") && object.getInt("is_top") == 1) {
                holder.top_img.setVisibility(View.VISIBLE);
            }
            if(!object.isNull("is_urgent") && object.getInt("is_urgent") == 1) {
                holder.urgent_ad_layout.setVisibility(View.VISIBLE);
            }

            // show color
            try {
                if(Utilities.isNightMode(context) && !object.isNull("ad_dark_color") && !object.getString("ad_dark_color").isEmpty()) {
                    // Night mode prefers ad_dark_color, then ad_color, then white. A value that
                    // Color.parseColor does not accept, such as a malformed "#RRGGBB", gives white.
                    holder.cardView.setCardBackgroundColor(Color.parseColor(object.getString("ad_dark_color")));
                } else if(!object.isNull("ad_color") && !object.getString("ad_color").isEmpty()) {
                    holder.cardView.setCardBackgroundColor(Color.parseColor(object.getString("ad_color")));
                } else {
                    holder.cardView.setCardBackgroundColor(res.getColor(R.color.white));
                }
            } catch (IllegalArgumentException e) {
                holder.cardView.setCardBackgroundColor(res.getColor(R.color.white));
            }

        } catch (JSONException e) {
        }
    }

    @Override
    public int getItemCount() {
        // The count follows whichever list was last given to the constructor or setData.
        return dataset.size();
    }

    /**
     * Sets this adapter's listener; other instances keep their own.
     */
    public void setOnClick(OnItemClicked onClick) {
        this.onClick=onClick;
    }

    public static class AdMobBannerHolder extends RecyclerView.ViewHolder {
        public AdMobBannerHolder(View v) {
            super(v);
            // Currently do nothing
        }
    }

    /**
     * Looks up the card's child views once per inflated view so binding does not search the tree
     * again.
     */
    public static class MyViewHolder extends RecyclerView.ViewHolder{
        public TextView title_txt, price_default_txt, published_txt;
        public ImageView thumbnail_img;
        public ImageView upped_at_icon;
        private ImageView youtube_ico;
        public LinearLayout blockMsg_layout;
        public LinearLayout commentCounter_layout;
        private ImageView autoup_img;
        private ImageView color_img;
        private View top_img;
        private ImageView urgent_img;
        public LinearLayout seller_layout;
        private View vip_img;
        private CardView cardView;
        private ImageView user_image;
        public LinearLayout urgent_ad_layout;
        /**
         * Set by onCreateViewHolder right after construction.
         */
        private AdsSellerAdapter adapter;

        public MyViewHolder(View v) {
            super(v);
            title_txt = (TextView) v.findViewById(R.id.title_txt);
            price_default_txt = (TextView) v.findViewById(R.id.price_default_txt);
            published_txt = (TextView) v.findViewById(R.id.published_txt);
            thumbnail_img = (ImageView) v.findViewById(R.id.thumbnail_img);
            upped_at_icon = (ImageView) v.findViewById(R.id.upped_at_icon);
            youtube_ico = (ImageView) v.findViewById(R.id.youtube_ico);
            commentCounter_layout = (LinearLayout) v.findViewById(R.id.comment_counter_lt);
            // Kept as plain Views because binding only changes their visibility.
            vip_img = v.findViewById(R.id.vip_ad_layout);
            top_img = v.findViewById(R.id.totop_ad_layout);
            cardView = (CardView) v.findViewById(R.id.cardView);
            user_image = (ImageView) v.findViewById(R.id.user_image);
            urgent_ad_layout = (LinearLayout) v.findViewById(R.id.urgent_ad_layout);

            v.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    try {
                        // getAdapterPosition returns -1 while the item is being removed or the
                        // data changes. dataset.get then throws IndexOutOfBoundsException, which
                        // the catch swallows, so the tap is ignored.
                        int pos = getAdapterPosition();
                        JSONObject object = adapter.dataset.get(pos);

                        adapter.onClick.onItemClick(pos,object);
                    } catch (IndexOutOfBoundsException ignored) {

                    }

                }
            });
        }

    }

    public interface OnItemClicked {
        void onItemClick(int position, JSONObject jsonObject);
    }
}
