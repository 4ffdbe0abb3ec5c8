/*
 * Binds a JSONArray of comment objects to RecyclerView rows, inflating one comment layout per
 * entry. The constructor reads the ad, viewer and dealer ids, the comment permission level and the
 * endpoint from a params object. onBindViewHolder compares each comment's user_id with those ids
 * to choose between the delete and complain buttons and to pick the text color. It also stores the
 * comment id, the parent id or the whole comment JSON as view tags. The click listeners set up
 * once in the view holder read those tags back to start CommentPostActivity, to ask the hosting
 * CommentsAdActivity to delete, or to open the author's seller page. setData replaces the array
 * without any notify call, so the list redraws only when the caller notifies the adapter.
 */
package com.selbevia.bazarkg;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.Color;
import android.text.util.Linkify;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.cardview.widget.CardView;
import androidx.recyclerview.widget.RecyclerView;

import com.selbevia.bazarkg.ads.AdDetailActivity;
import com.selbevia.bazarkg.common.SharedData;
import com.selbevia.bazarkg.common.Utilities;
import com.selbevia.bazarkg.libs.TextViewLinkHandler;
import com.koushikdutta.ion.Ion;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class CommentsAdAdapter extends RecyclerView.Adapter<CommentsAdAdapter.MyViewHolder> {
    /**
     * Comment objects, read by index in onBindViewHolder and by length in getItemCount. Each entry
     * is read for id, parent_id, name, body, parsed_urls, created_at, user_id, user_image,
     * is_child and is_read.
     */
    private JSONArray dataset;
    /**
     * Also used to start activities for result, and cast to CommentsAdActivity by the delete
     * button, so deletion works only when the adapter is created with that activity.
     */
    private Activity context;
    private Resources res;
    /**
     * user_id and ad_user_id are compared with each comment's user_id to pick buttons and color.
     * dealer_id and loggedin_dealer_id grant delete when they match. A comment_allowed value of 3
     * blocks replies while SharedData.isLoggedIn is false.
     */
    private int ad_id, ad_user_id, user_id, dealer_id, loggedin_dealer_id, comment_allowed;
    private String endpoint;

    private OnItemClicked onClick;
    public interface OnItemClicked {
        void onItemClick(int position, JSONObject object);
    }

    /**
     * Listeners are attached once per holder, but they find their comment through view tags that
     * onBindViewHolder rewrites on every bind, so a recycled holder acts on the row it currently
     * shows.
     */
    public class MyViewHolder extends RecyclerView.ViewHolder {

        private RelativeLayout comment_item_wrapper;
        private TextView username_txt,created_txt, comment_txt;
        private LinearLayout replyComment_btn,deleteComment_btn,complainComment_btn;
        private ImageView user_image, verified_ico;
        private CardView userImageCardView;

        public MyViewHolder(View view) {
            super(view);

            comment_item_wrapper = (RelativeLayout) view.findViewById(R.id.comment_item_wrapper);

            username_txt = (TextView) view.findViewById(R.id.username_txt);
            created_txt = (TextView) view.findViewById(R.id.created_txt);
            comment_txt = (TextView) view.findViewById(R.id.comment_txt);
            replyComment_btn = (LinearLayout) view.findViewById(R.id.replyComment_btn);
            deleteComment_btn = (LinearLayout) view.findViewById(R.id.deleteComment_btn);
            complainComment_btn = (LinearLayout) view.findViewById(R.id.complainComment_btn);
            user_image = (ImageView) view.findViewById(R.id.user_image);
            verified_ico = (ImageView) view.findViewById(R.id.verified_ico);
            userImageCardView = (CardView) view.findViewById(R.id.userImageCardView);

            // The reply request carries the row's parent_id tag rather than the comment's own id,
            // plus the endpoint, with comment_type 2.
            replyComment_btn.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Only the combination of value 3 and a logged-out user is refused with a
                    // dialog; any other value, or a logged-in user, goes on to the reply screen.
                    if(Integer.valueOf(comment_allowed) == 3 && !SharedData.isLoggedIn) {
                        Utilities.showDialog(context,context.getResources().getString(R.string.comments_allowed_registered_users));
                    } else {
                        Intent intent = new Intent(context, CommentPostActivity.class);
                        intent.putExtra("ad_id", ad_id);
                        // The tag was set from an int in onBindViewHolder, so toString gives back
                        // its digits and parseInt recovers the number.
                        intent.putExtra("comment_id", Integer.parseInt(v.getTag().toString()));
                        intent.putExtra("endpoint", endpoint);
                        intent.putExtra("comment_type", 2);
                        intent.putExtra("pageTitle",res.getString(R.string.reply_comment));
                        // Request code 1 delivers the post screen's result to the hosting
                        // activity's onActivityResult.
                        context.startActivityForResult(intent, 1);
                    }
                }
            });

            // Asks for confirmation in a non-cancelable dialog before opening the post screen as a
            // complaint (comment_type 3) about the comment tagged with its own id. v is final so
            // the dialog callback can still read its tag after the click returns.
            complainComment_btn.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(final View v) {
                    AlertDialog.Builder builder = new AlertDialog.Builder(context);
                    builder.setMessage(context.getResources().getString(R.string.comment_complain_confirm))
                            .setCancelable(false)
                            .setPositiveButton(context.getResources().getString(R.string.yes), new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int id) {
                                    Intent intent = new Intent(context, CommentPostActivity.class);
                                    intent.putExtra("ad_id", ad_id);
                                    intent.putExtra("comment_id", Integer.parseInt(v.getTag().toString()));
                                    intent.putExtra("comment_type", 3);
                                    intent.putExtra("pageTitle",res.getString(R.string.complain));
                                    context.startActivityForResult(intent, 1);
                                }
                            })
                            .setNegativeButton(context.getResources().getString(R.string.no), new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int id) {
                                    dialog.dismiss();
                                }
                            });
                    AlertDialog alert = builder.create();

                    alert.show();
                }
            });

            // Hands the comment id to CommentsAdActivity.showDeleteDialog; the cast throws
            // ClassCastException if the adapter's activity is of another type.
            deleteComment_btn.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    ((CommentsAdActivity)context).showDeleteDialog(Integer.parseInt(v.getTag().toString()));
                }
            });

            // The avatar's tag holds the whole comment as JSON text. The seller page opens only
            // when dealer_id is missing, null or not positive, and user_id exists and is not 135.
            // For example, dealer_id null with user_id 42 opens the page, while dealer_id 7 does
            // nothing. A missing user_hash or bad JSON is swallowed, so the tap does nothing.
            user_image.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    try {
                        JSONObject item = new JSONObject(v.getTag().toString());
                        if((!item.has("dealer_id") || item.isNull("dealer_id") || item.getInt("dealer_id") <= 0) && item.has("user_id") && item.getInt("user_id") != 135)
                            Utilities.openUserSellerPage(context,item.getString("user_hash"));
                    } catch (JSONException e) {

                    }
                }
            });

            // Same rule as the avatar tap, read from the JSON that bind puts on the name view.
            username_txt.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    try {
                        JSONObject item = new JSONObject(v.getTag().toString());
                        if((!item.has("dealer_id") || item.isNull("dealer_id") || item.getInt("dealer_id") <= 0) && item.has("user_id") && item.getInt("user_id") != 135)
                            Utilities.openUserSellerPage(context,item.getString("user_hash"));
                    } catch (JSONException e) {

                    }
                }
            });
        }
    }


    public CommentsAdAdapter(Activity context,JSONArray dataset,JSONObject params) {
        this.dataset = dataset;
        res = context.getResources();
        this.context = context;

        // Keys are read in a fixed order inside one try, and the first missing or non-numeric key
        // stops the reads. For example, params without dealer_id leaves dealer_id,
        // loggedin_dealer_id, user_id and comment_allowed at 0 and endpoint null, while ad_id and
        // ad_user_id are set.
        try {
            this.ad_id = params.getInt("ad_id");
            this.ad_user_id = params.getInt("ad_user_id");
            this.dealer_id = params.getInt("dealer_id");
            this.loggedin_dealer_id = params.getInt("loggedin_dealer_id");
            this.user_id = params.getInt("user_id");
            this.context = context;
            this.comment_allowed = params.getInt("comment_allowed");
            this.endpoint = params.getString("endpoint");
        } catch (JSONException ignored) {}
    }
    public void setData(JSONArray dataset) {
        this.dataset = dataset;
    }

    @Override
    public MyViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // attachToRoot is false because RecyclerView adds the row to the parent itself.
        View itemView = LayoutInflater.from(parent.getContext()).inflate(R.layout.row_comment_item, parent, false);
        MyViewHolder  vh = new MyViewHolder(itemView);
        itemView.setTag(vh);
        return vh;
    }
    /**
     * All reads share one try, so the first JSONException, such as a missing key, ends the bind
     * silently. Views set later in the method then keep whatever a previously bound row left in
     * them.
     */
    @Override
    public void onBindViewHolder(MyViewHolder holder, int position) {

        try {
            JSONObject item = (JSONObject) dataset.get(position);
            int comment_id = item.getInt("id");
            int parent_id = item.getInt("parent_id");
            holder.username_txt.setText(item.getString("name"));
            holder.username_txt.setTag(item.toString());

            // parsed_urls is stored as a string containing JSON, so it is parsed a second time
            // into an array.
            JSONArray adsUrls = new JSONArray(item.getString("parsed_urls"));
            holder.complainComment_btn.setTag(comment_id);
            holder.deleteComment_btn.setTag(comment_id);
            holder.replyComment_btn.setTag(parent_id);

            String commentText = item.getString("body").trim();

            int internalId = 0;
            // When parsed_urls is non-empty, web URLs are linkified and a TextViewLinkHandler
            // opens AdDetailActivity for the clicked link's id; otherwise only phone numbers are
            // linkified. The mask is set before setText because autolinking is applied when the
            // text is set.
            if(adsUrls.length() > 0) {
                holder.comment_txt.setAutoLinkMask(Linkify.WEB_URLS);
                holder.comment_txt.setText(commentText);
                // Only the first parsed entry's id is kept, as the text view's tag.
                JSONObject url = (JSONObject) adsUrls.get(0);
                internalId = url.getInt("id");
                holder.comment_txt.setTag(internalId);
                holder.comment_txt.setMovementMethod(new TextViewLinkHandler() {
                    @Override public void onLinkClick(String url, String id) {
                        Intent intent = new Intent(context, AdDetailActivity.class);
                        // Integer.valueOf throws NumberFormatException if the id passed by the
                        // link handler is not numeric.
                        intent.putExtra("ad_id", Integer.valueOf(id));
                        context.startActivity(intent);
                    }
                });
            } else {
                holder.comment_txt.setAutoLinkMask(Linkify.PHONE_NUMBERS);
                holder.comment_txt.setText(commentText);
            }

            holder.created_txt.setText(Utilities.parseToHumanDate(item.getString("created_at")));
            // Every branch sets both button visibilities, so a recycled row never keeps the
            // previous row's buttons. If the author equals both user_id and ad_user_id, delete
            // shows with the highlight color. If the author is ad_user_id but not user_id,
            // complain shows with the highlight color. Otherwise complain shows with black text,
            // unless a logged-in user_id wrote it or a positive dealer_id equals
            // loggedin_dealer_id, either of which switches to delete. For example, with ad_user_id
            // 5 and user_id 9, a comment by 5 gets complain and the highlight, and one by 9 gets
            // delete once logged in.
            if(item.getInt("user_id") == user_id && item.getInt("user_id") == ad_user_id) {
                holder.deleteComment_btn.setVisibility(View.VISIBLE);
                holder.complainComment_btn.setVisibility(View.GONE);
                holder.comment_txt.setTextColor(Color.parseColor("#339900"));
            } else if(item.getInt("user_id") == ad_user_id && item.getInt("user_id") != user_id) {
                holder.deleteComment_btn.setVisibility(View.GONE);
                holder.complainComment_btn.setVisibility(View.VISIBLE);
                holder.comment_txt.setTextColor(Color.parseColor("#339900"));
            } else {
                holder.complainComment_btn.setVisibility(View.VISIBLE);
                holder.deleteComment_btn.setVisibility(View.GONE);
                if (SharedData.isLoggedIn) {
                    if(user_id > 0 && item.getInt("user_id") == user_id) {
                        holder.complainComment_btn.setVisibility(View.GONE);
                        holder.deleteComment_btn.setVisibility(View.VISIBLE);
                    } else if(dealer_id > 0 && dealer_id == loggedin_dealer_id) {
                        holder.complainComment_btn.setVisibility(View.GONE);
                        holder.deleteComment_btn.setVisibility(View.VISIBLE);
                    }
                }
                holder.comment_txt.setTextColor(res.getColor(R.color.black));
            }

            Utilities.isNightMode(context);

            // Ion loads the avatar URL into the image, showing the default avatar while loading
            // and when loading fails.
            Ion.with(holder.user_image)
                    .placeholder(R.drawable.account_avatar_ic)
                    .error(R.drawable.account_avatar_ic).load(item.getString("user_image"));
            // The full comment JSON goes on the avatar so its click listener can read dealer_id,
            // user_id and user_hash.
            holder.user_image.setTag(item.toString());

            int padding = Utilities.dpToPx(context,10);
            int avatar_size = Utilities.dpToPx(context,32);

            // Child comments (is_child 1) get a 50dp left indent and a 24dp avatar instead of
            // 32dp. The bottom padding is half of the converted 10dp value, rounded down by
            // integer division.
            if(item.getInt("is_child") == 1) {
                holder.comment_item_wrapper.setPadding(Utilities.dpToPx(context,50),padding,padding,padding / 2);
                avatar_size = Utilities.dpToPx(context,24);
            } else {
                holder.comment_item_wrapper.setPadding(padding, padding, padding, padding / 2);
            }

            ViewGroup.LayoutParams param = holder.user_image.getLayoutParams();
            param.width = avatar_size;
            param.height = avatar_size;
            holder.user_image.setLayoutParams(param);
            // A corner radius of half the avatar's side makes the card clip the image into a
            // circle.
            holder.userImageCardView.setRadius(avatar_size/2);

            // The unread tint applies only when the logged-in user_id is positive, equals
            // ad_user_id and the comment's is_read is 0. It is set on the content wrapper, while
            // the else branch paints the row's root view white.
            if(SharedData.isLoggedIn && user_id > 0 && user_id == ad_user_id && item.getInt("is_read") == 0) {
                holder.comment_item_wrapper.setBackgroundColor(res.getColor(R.color.notification_unread));
            } else {
                holder.itemView.setBackgroundColor(res.getColor(R.color.white));
            }

            // The verified icon shows only for comments whose user_id is 135; the else branch
            // hides it again on recycled rows.
            if(item.getInt("user_id") == 135) {
                holder.verified_ico.setVisibility(View.VISIBLE);
            } else {
                holder.verified_ico.setVisibility(View.GONE);
            }
        } catch(JSONException ignored) { }
    }

    @Override
    public int getItemCount() {
        return dataset.length();
    }

    public void setOnClick(OnItemClicked onClick) {
        this.onClick = onClick;
    }
}
