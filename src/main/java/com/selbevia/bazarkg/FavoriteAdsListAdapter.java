/*
 * Binds ad JSON objects to grid_ad_item cards, showing the title, price and time text, a thumbnail
 * and avatar loaded with Ion, badges, and a card colour taken from the data. The dataset, context
 * and click listener are static so the nested static MyViewHolder can read them; they hold
 * whatever the most recently constructed adapter or setOnClick call assigned. A tap on a card
 * reports its current adapter position and JSON through OnItemClicked. A tap on the avatar opens
 * the seller page using the user_hash tag set during binding. setData swaps the list reference
 * without notifying, so the caller must notify.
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

public class FavoriteAdsListAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
	/**
	 * Static so the holders' click listeners can read it; every instance of the adapter shares
	 * this one reference.
	 */
	private static List<JSONObject> dataset;
	private String packageName;
	private Resources res;

	private static Activity context;

	public FavoriteAdsListAdapter(Activity context, List<JSONObject> dataset) {
		this.dataset = dataset;
		this.context = context;
		this.res = context.getResources();
		this.packageName = this.context.getPackageName();
	}

	@Override
	public int getItemViewType(final int position) {
		// Each position is reported as its own view type, so a holder is only reused for the same
		// position; onCreateViewHolder ignores the value and inflates the same layout.
		dataset.get(position);
		return position;
	}

	/**
	 * Only replaces the reference; the caller must send the change notification itself.
	 */
	public void setData(List<JSONObject> list) {
		dataset = list;
	}

	public static class MyViewHolder extends RecyclerView.ViewHolder {

		public TextView title_txt, price_default_txt, published_txt;
		public ImageView thumbnail_img, upped_at_icon;
		private ImageView youtube_ico;
		public LinearLayout seller_layout, commentCounter_layout, blockMsg_layout;
		private ImageView urgent_img, color_img, vip_img, top_img, autoup_img;
		private CardView cardView;
		private ImageView user_image;
		public LinearLayout urgent_ad_layout;

		/**
		 * Listeners are attached once per holder and read the current tag and adapter position
		 * when clicked, so rebinding needs no new listeners.
		 */
		public MyViewHolder(View view) {
			super(view);
			title_txt = view.findViewById(R.id.title_txt);
			price_default_txt = view.findViewById(R.id.price_default_txt);
			published_txt = view.findViewById(R.id.published_txt);
			thumbnail_img = view.findViewById(R.id.thumbnail_img);
			upped_at_icon = view.findViewById(R.id.upped_at_icon);
			youtube_ico = view.findViewById(R.id.youtube_ico);
			commentCounter_layout = view.findViewById(R.id.commentCounter_layout);
			vip_img = view.findViewById(R.id.vip_img);
			top_img = view.findViewById(R.id.top_img);
			cardView = view.findViewById(R.id.cardView);
			user_image = view.findViewById(R.id.user_image);

			user_image.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					// The tag holds the user_hash set in onBindViewHolder; a null tag means
					// nothing has been bound yet, and the click does nothing.
					if (v.getTag() != null) Utilities.openUserSellerPage(context, v.getTag().toString());
				}
			});

			urgent_ad_layout = view.findViewById(R.id.urgent_ad_layout);

			view.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View view) {
					// The position is read at click time, so it reflects where the card sits now
					// rather than where it was created.
					int adapterPosition = getAdapterPosition();
					JSONObject item = dataset.get(adapterPosition);
					onClick.onItemClick(adapterPosition, item);
				}
			});
		}
	}

	public static class AdMobBannerHolder extends RecyclerView.ViewHolder {

		public AdMobBannerHolder(View itemView) {
			super(itemView);
		}
	}

	@Override
	public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
		View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.grid_ad_item, parent, false);
		final FavoriteAdsListAdapter.MyViewHolder holder = new FavoriteAdsListAdapter.MyViewHolder(view);

		// The holder is also stored as the item view's tag.
		view.setTag(holder);
		return holder;
	}

	@Override
	public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
		// A missing or wrongly typed key throws JSONException, which stops binding at that field
		// and leaves the remaining views showing what they held before.
		try {
			// get current ad data object
			JSONObject obj = dataset.get(position);
			((MyViewHolder) holder).title_txt.setText(obj.getString("title"));
			((MyViewHolder) holder).price_default_txt.setText(obj.getString("price_default"));
			((MyViewHolder) holder).published_txt.setText(obj.getString("upped_at_human"));

			// The same theme-dependent drawable is shown while loading and if the image fails.
			int placeholderImageId = Utilities.isNightMode(context) ? R.drawable.no_image_dark : R.drawable.no_image;
			Ion.with(((MyViewHolder) holder).thumbnail_img).placeholder(placeholderImageId).error(placeholderImageId).load(obj.getString("imageUrl"));

			// Only the string "1" shows the icon; any other value hides it.
			if (obj.getString("upped_at_icon").equals("1")) ((MyViewHolder) holder).upped_at_icon.setVisibility(View.VISIBLE);
			else ((MyViewHolder) holder).upped_at_icon.setVisibility(View.GONE);

			// The video icon needs both video_url and video_thumbnail to be non-null and
			// non-empty.
			if (!obj.isNull("video_url") && !obj.isNull("video_thumbnail") && obj.getString("video_url").length() > 0 && obj.getString("video_thumbnail").length() > 0)
				((MyViewHolder) holder).youtube_ico.setVisibility(View.VISIBLE);
			else ((MyViewHolder) holder).youtube_ico.setVisibility(View.GONE);

			((MyViewHolder) holder).vip_img.setVisibility(View.GONE);
			((MyViewHolder) holder).top_img.setVisibility(View.GONE);
			((MyViewHolder) holder).urgent_ad_layout.setVisibility(View.GONE);

			// Badges are reset first because holders are reused; VIP takes precedence, so an ad
			// with is_vip 1 and is_top 1 shows only the VIP badge.
			if (!obj.isNull("is_vip") && obj.getInt("is_vip") == 1) ((MyViewHolder) holder).vip_img.setVisibility(View.VISIBLE);
			else if (!obj.isNull("is_top") && obj.getInt("is_top") == 1) ((MyViewHolder) holder).top_img.setVisibility(View.VISIBLE);

			// In night mode ad_dark_color is used when present; otherwise ad_color, then white. A
			// day-only ad_color still applies at night when no dark colour is given.
			if (Utilities.isNightMode(context) && !obj.isNull("ad_dark_color") && !obj.getString("ad_dark_color").isEmpty())
				((MyViewHolder) holder).cardView.setCardBackgroundColor(Color.parseColor(obj.getString("ad_dark_color")));
			else if (!obj.isNull("ad_color") && !obj.getString("ad_color").isEmpty())
				((MyViewHolder) holder).cardView.setCardBackgroundColor(Color.parseColor(obj.getString("ad_color")));
			else ((MyViewHolder) holder).cardView.setCardBackgroundColor(this.res.getColor(R.color.white));

			int user_image_id = Utilities.isNightMode(context) ? R.drawable.account_avatar_ic : R.drawable.account_avatar_ic;
			// The avatar drawable is both placeholder and error image; the user_hash stored as tag
			// is what the avatar click listener reads.
			Ion.with(((MyViewHolder) holder).user_image).placeholder(user_image_id).error(user_image_id).load(obj.getString("user_image"));
			((MyViewHolder) holder).user_image.setTag(obj.getString("user_hash"));
		} catch (JSONException e) {
			//silence
		}
	}

	@Override
	public int getItemCount() {
		return dataset.size();
	}

	/**
	 * Static and assigned by setOnClick, so the last listener set is the one every holder calls.
	 */
	private static OnItemClicked onClick;

	public interface OnItemClicked {
		void onItemClick(int p, JSONObject item);
	}

	public void setOnClick(OnItemClicked onClick) {
		this.onClick = onClick;
	}

}
