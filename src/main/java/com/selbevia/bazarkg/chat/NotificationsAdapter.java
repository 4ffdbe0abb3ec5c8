/*
 * Binds notification JSON objects to rows that all use one comment layout and passes row clicks to
 * an OnItemClicked listener. getItemViewType maps the type field to codes 1 to 6, but
 * onCreateViewHolder builds the same CommentViewHolder for each code, and onBindViewHolder fills
 * title, name, body, date, thumbnail, avatar and read background from the item. The data array,
 * context and listener are static fields, so every instance shares them, and the static
 * CommentViewHolder's click handlers read them directly. After replacing the array with setData,
 * the owner has to call notifyDataSetChanged itself.
 */
package com.selbevia.bazarkg.chat;

import android.content.Context;
import android.content.res.Resources;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.selbevia.bazarkg.R;
import com.selbevia.bazarkg.common.Utilities;
import com.koushikdutta.ion.Ion;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class NotificationsAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

    /**
     * Static so CommentViewHolder can look up the row at its adapter position; each new adapter or
     * setData call replaces it for every instance.
     */
    private static JSONArray dataArray;
    private static Context context;
    private static OnItemClicked onClick;
    public interface OnItemClicked {
        void onItemClick(int position, JSONObject jsonObject);
    }
    private Resources resources;


    /**
     * Resources are fetched once here for the color and drawable lookups in onBindViewHolder.
     */
    public NotificationsAdapter(Context context, JSONArray dataArray) {
        this.context = context;
        this.dataArray = dataArray;
        resources = this.context.getResources();
    }

    /**
     * Only swaps the reference; the caller must notify the adapter, as ChatActivity does.
     */
    public void setData(JSONArray dataArray) {
        this.dataArray = dataArray;
    }

    @Override
    public int getItemViewType(int position) {

        // Missing or unlisted types, and JSON errors, give 1, the same code as comment; e.g.
        // update gives 4.
        int viewType = 1;
        try {
            JSONObject item = dataArray.getJSONObject(position);
            if (item.has("type")){
                String type = item.getString("type");
                switch(type) {
                    case "comment": viewType = 1; break;
                    case "archive_reminder": viewType = 2; break;
                    case "ad_block": viewType = 3; break;
                    case "update": viewType = 4; break;
                    case "marketing": viewType = 5; break;
                    case "general": viewType = 6; break;
                }
            }
        } catch (JSONException e) {
        }
        return viewType;

    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup viewGroup, int i) {
        // Ignores the view type i, so rows of every type use the comment layout and holder.
        View view;
        view = LayoutInflater.from(viewGroup.getContext())
                .inflate(R.layout.row_push_type_comment, viewGroup, false);
        return new CommentViewHolder(view);
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder viewHolder, int i) {
        try {

            // A missing required field such as title, name, body, created_at, images, is_read or
            // from_user_image ends binding at that field through the catch. The item JSON stored
            // as the username tag is what the name click handler parses.
            JSONObject item = dataArray.getJSONObject(i);

            ((CommentViewHolder)viewHolder).title_txt.setText(item.getString("title"));
            ((CommentViewHolder)viewHolder).username_txt.setText(item.getString("name"));
            ((CommentViewHolder)viewHolder).username_txt.setTag(item.toString());
            ((CommentViewHolder)viewHolder).comment_txt.setText(item.getString("body").trim());
            ((CommentViewHolder)viewHolder).created_txt.setText(Utilities.parseToHumanDate(item.getString("created_at")));

            // The first images entry's thumb takes priority over image_url; e.g. image_url set
            // plus one image shows that image's thumb, and an empty result hides the thumbnail.
            String thumbImg = (item.isNull("image_url")) ? "" : item.getString("image_url");
            JSONArray images = (JSONArray) item.get("images");
            if (images.length() > 0)
                thumbImg = ((JSONObject)images.get(0)).getString("thumb");

            if (thumbImg.length() > 0){
                ((CommentViewHolder)viewHolder).thumbnail_img.setVisibility(View.VISIBLE);
                // The night-mode drawable serves as both placeholder and error image while Ion
                // loads the URL.
                int res = (Utilities.isNightMode(context)) ? R.drawable.no_image_dark : R.drawable.no_image;
                Ion.with(((CommentViewHolder)viewHolder).thumbnail_img)
                        .placeholder(res)
                        .error(res)
                        .load(thumbImg);
            } else
                ((CommentViewHolder)viewHolder).thumbnail_img.setVisibility(View.GONE);

            /**************************************************
             * @desc set user avatar image
             **************************************************/
            ((CommentViewHolder)viewHolder).user_image.setTag(item.toString());

            // A from_user_id of 135 shows the bundled avatar_moderator_ico drawable and the
            // verified icon instead of a network avatar; any other id, or a null one, hides the
            // icon and loads from_user_image through Ion.
            if (!item.isNull("from_user_id") && item.getInt("from_user_id") == 135) {
                ((CommentViewHolder)viewHolder).verified_ico.setVisibility(View.VISIBLE);
                ((CommentViewHolder)viewHolder).user_image.setImageDrawable(resources.getDrawable(R.drawable.avatar_moderator_ico));
            }else {
                ((CommentViewHolder)viewHolder).verified_ico.setVisibility(View.GONE);
                //set avatar
                int res = (Utilities.isNightMode(context)) ? R.drawable.account_avatar_ic : R.drawable.account_avatar_ic;
                Ion.with(((CommentViewHolder)viewHolder).user_image)
                        .placeholder(res)
                        .error(res)
                        .load(item.getString("from_user_image"));
            }

            // An is_read of exactly 1 paints the row white; any other value uses the unread color.
            if(item.getInt("is_read")==1)
                viewHolder.itemView.setBackgroundColor(resources.getColor(R.color.white));
            else
                viewHolder.itemView.setBackgroundColor(resources.getColor(R.color.notification_unread));

        } catch (JSONException ex) {
        }
    }

    @Override
    public int getItemCount() {
        // Reads the static array, so the count follows the latest setData from any instance.
        return dataArray.length();
    }

    public void setOnClick(OnItemClicked onClick) {
        this.onClick = onClick;
    }

    public static class CommentViewHolder extends RecyclerView.ViewHolder{

        private ImageView thumbnail_img;
        private ImageView user_image;
        private ImageView verified_ico;
        private TextView username_txt;
        private TextView title_txt;
        private TextView created_txt;
        private TextView comment_txt;

        public CommentViewHolder(View v) {
            super(v);

            user_image = (ImageView) v.findViewById(R.id.user_image);
            username_txt = (TextView)v.findViewById(R.id.username_txt);
            created_txt = (TextView)v.findViewById(R.id.created_txt);
            title_txt = (TextView)v.findViewById(R.id.title_txt);
            comment_txt = (TextView)v.findViewById(R.id.comment_txt);
            thumbnail_img = (ImageView)v.findViewById(R.id.thumbnail_img);
            verified_ico = (ImageView)v.findViewById(R.id.verified_ico);

            // Looks up the item at the holder's current adapter position in the static array and
            // passes it to the static listener; an out-of-range position such as NO_POSITION
            // throws JSONException, which is ignored.
            v.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    try {
                        int position = getAdapterPosition();
                        JSONObject jsonObject = (JSONObject) dataArray.get(position);
                        onClick.onItemClick(position, jsonObject);
                    } catch (JSONException ex) {
                    }
                }
            });

            /**************************************************
             * @desc Open user page when click on avatar
             **************************************************/
            user_image.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    try{
                        // Parses the item JSON stored in the tag during binding. The seller page
                        // opens only when dealer_id is missing, null or not positive and
                        // from_user_id is present and not 135; e.g. dealer_id 0 with from_user_id
                        // 88 opens the page for from_user_hash.
                        JSONObject jsonObject = new JSONObject(view.getTag().toString());

                        if ((!jsonObject.has("dealer_id") || jsonObject.isNull("dealer_id") || jsonObject.getInt("dealer_id") <= 0) && jsonObject.has("from_user_id") && jsonObject.getInt("from_user_id") != 135) {
                            Utilities.openUserSellerPage(context, jsonObject.getString("from_user_hash"));
                        }

                    }catch(JSONException ex){

                    }
                }
            });

            /**************************************************
             * @desc Open user page when click on username
             **************************************************/
            username_txt.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    try{
                        // Same rule as the avatar click, applied to the tag set on username_txt.
                        JSONObject jsonObject = new JSONObject(view.getTag().toString());

                        if ((!jsonObject.has("dealer_id") || jsonObject.isNull("dealer_id") || jsonObject.getInt("dealer_id") <= 0) && jsonObject.has("from_user_id") && jsonObject.getInt("from_user_id") != 135) {
                            Utilities.openUserSellerPage(context, jsonObject.getString("from_user_hash"));
                        }
                    }catch(JSONException ex){}
                }
            });
        }
    }
}
