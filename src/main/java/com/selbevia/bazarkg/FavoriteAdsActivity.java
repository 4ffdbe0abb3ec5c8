/*
 * Shows the user's favourite ads in a two-column staggered grid and keeps it in step with paging,
 * refresh and returns to the screen. A logged-in user's favourites come from the server page by
 * page using offset and limit; otherwise the locally stored favourite ids are sent in one request
 * to a public ids endpoint. onResume and swipe-to-refresh restart from offset 0, and scrolling
 * down to the last card advances the offset by one page and calls getList again. isLoadingData
 * stops the scroll listener from starting overlapping loads; the response handlers clear it and
 * stop the refresh spinner. buildAdList merges each response into adArray, the same list object
 * the adapter displays.
 */
package com.selbevia.bazarkg;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.LinearLayout;

import androidx.core.view.LayoutInflaterCompat;
import androidx.recyclerview.widget.RecyclerView;
import androidx.recyclerview.widget.StaggeredGridLayoutManager;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.selbevia.bazarkg.common.ApiRestClient;
import com.selbevia.bazarkg.common.SharedData;
import com.selbevia.bazarkg.libs.SpacesItemDecoration;
import com.selbevia.bazarkg.models.AdModel;
import com.loopj.android.http.JsonHttpResponseHandler;
import com.loopj.android.http.RequestParams;
import com.mikepenz.iconics.context.IconicsLayoutInflater;
import com.yandex.mobile.ads.nativeads.NativeGenericAd;

import cz.msebera.android.httpclient.Header;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class FavoriteAdsActivity extends BaseActivity implements AdsListAdapter.OnItemClicked {

	private RecyclerView recyclerView;
	private SwipeRefreshLayout swipeRefreshLayout;
	private String filterQueryStr;
	private int adsTimestamp;
	private int curPosition;
	private AdsListAdapter adsListAdapter;
	private List<Object> adArray;

	/**
	 * Page size and start index sent to the logged-in endpoint; the offset grows by the limit once
	 * per page, e.g. 0, 20, 40.
	 */
	private int curQueryLimit;
	private int curQueryOffset;

	/**
	 * Set to true by getList before any request and back to false by the response handlers; the
	 * scroll listener checks it so scrolling starts at most one load at a time.
	 */
	private boolean isLoadingData = false;
	private LinearLayout noFavoritesLayout;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		// The icon-aware inflater factory is installed before super.onCreate and setContentView so
		// every view inflated for this screen passes through it.
		LayoutInflaterCompat.setFactory(getLayoutInflater(), new IconicsLayoutInflater(getDelegate()));
		super.onCreate(savedInstanceState);
		setContentView(R.layout.content_favorite_ads);
		setTitle(getResources().getString(R.string.favorites));
		drawer.setSelection(favoritesItem, false);
		filterQueryStr = "";
		adsTimestamp = 0;
		this.curQueryLimit = 20;
		this.curQueryOffset = 0;

		noFavoritesLayout = findViewById(R.id.noFavorites_layout);
		recyclerView = findViewById(R.id.recycleView);
		recyclerView.setHasFixedSize(true);

		// Two columns scrolling vertically; isLastItemDisplaying relies on this manager type when
		// it casts.
		StaggeredGridLayoutManager staggeredGridLayoutManager = new StaggeredGridLayoutManager(2, RecyclerView.VERTICAL);
		recyclerView.setLayoutManager(staggeredGridLayoutManager);
		recyclerView.addItemDecoration(new SpacesItemDecoration(getResources().getDimensionPixelSize(R.dimen.grid_item_space))); // item margin

		adArray = new ArrayList<>();
		// The adapter receives the same list instance, so the edits buildAdList makes to adArray
		// appear once the adapter is notified.
		adsListAdapter = new AdsListAdapter(this, adArray);
		adsListAdapter.setOnClick(this);
		recyclerView.setAdapter(adsListAdapter);

		recyclerView.addOnScrollListener(new RecyclerView.OnScrollListener() {
			@Override
			public void onScrolled(RecyclerView rv, int dx, int dy) {
				// Only a downward scroll while no load is running, with the last card visible,
				// requests the next page, e.g. offset 20 becomes 40.
				if (dy > 0) {
					if (!isLoadingData) {
						if (isLastItemDisplaying(rv)) {
							curQueryOffset = curQueryOffset + curQueryLimit;
							getList();
						}
					}
				}
			}
		});

		swipeRefreshLayout = findViewById(R.id.swipeContainer);
		swipeRefreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
			@Override
			public void onRefresh() {
				// Refresh restarts at the first page; with offset 0, buildAdList clears the old
				// cards before adding the new ones.
				curQueryOffset = 0;
				adsTimestamp = 0;
				getList();
			}
		});

	}

	/**
	 * True only when the list is non-empty and the highest last-visible position across both
	 * columns is the final index, e.g. 20 items with columns reporting 18 and 19 gives 19 == 19.
	 */
	private boolean isLastItemDisplaying(RecyclerView recyclerView) {
		if (recyclerView.getAdapter().getItemCount() != 0) {
			int lastVisibleItemPosition = getLastVisibleItem(((StaggeredGridLayoutManager) Objects.requireNonNull(recyclerView.getLayoutManager())).findLastVisibleItemPositions(null));
			if (lastVisibleItemPosition != RecyclerView.NO_POSITION && lastVisibleItemPosition == recyclerView.getAdapter().getItemCount() - 1) return true;
		}
		return false;
	}

	/**
	 * Returns the largest value in the array, with the first element as the seed, e.g. {-1, 7}
	 * gives 7; an empty array yields 0.
	 */
	private int getLastVisibleItem(int[] lastVisibleItemPositions) {
		int maxSize = 0;
		for (int i = 0; i < lastVisibleItemPositions.length; i++) {
			if (i == 0) maxSize = lastVisibleItemPositions[i];
			else if (lastVisibleItemPositions[i] > maxSize) maxSize = lastVisibleItemPositions[i];
		}
		return maxSize;
	}

	/**
	 * Picks the source by login state; only the logged-in path sends offset and limit, e.g.
	 * "offset=40&limit=20", while the guest path always asks for every stored id.
	 */
	private void getList() {
		this.isLoadingData = true;
		if (SharedData.isLoggedIn) {
			String queryStr = "offset=" + curQueryOffset + "&limit=" + curQueryLimit;
			getAuthorizedFavorites(queryStr);
		} else getNotAuthorizedFavorites();
	}

	private void getNotAuthorizedFavorites() {
		Set<String> favoritesArray = app.getStringSet("favorites");
		// The stored set is copied into a list whose toString gives the bracketed, comma-separated
		// form sent as the ids parameter, e.g. "[12, 57]".
		List<String> favorites = new ArrayList<String>(favoritesArray);
		RequestParams params = new RequestParams();
		params.put("ids", favorites.toString());
		ApiRestClient.getRaw("/public/ads/ids", params, new JsonHttpResponseHandler() {
			@Override
			public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
				try {
					// The UI changes only when outcome is "success"; a count of "0" hides the grid
					// and shows the empty-favourites layout instead.
					if (response != null && response.has("outcome")) if (response.getString("outcome").equals("success")) {
						JSONObject data = response.getJSONObject("data");
						if (data.getString("count").equals("0")) {
							recyclerView.setVisibility(View.INVISIBLE);
							noFavoritesLayout.setVisibility(View.VISIBLE);
						} else {
							noFavoritesLayout.setVisibility(View.GONE);
							recyclerView.setVisibility(View.VISIBLE);
							buildAdList(data);
						}
					}
				} catch (JSONException e) {
				}
				// Runs whether or not parsing succeeded, so the spinner stops and scrolling can
				// load again even after a malformed body.
				swipeRefreshLayout.setRefreshing(false);
				isLoadingData = false;
			}

			@Override
			public void onSuccess(int statusCode, Header[] headers, JSONArray errorResponse) {
				//silence
			}

			@Override
			public void onFailure(int statusCode, Header[] headers, String rawJsonData, Throwable throwable) {
				swipeRefreshLayout.setRefreshing(false);
				isLoadingData = false;
			}

			@Override
			public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONObject errorResponse) {
				swipeRefreshLayout.setRefreshing(false);
				isLoadingData = false;
			}
		});
	}

	private void getAuthorizedFavorites(String params) {
		// The query string is appended to the path directly, so no separate RequestParams are
		// passed.
		ApiRestClient.get("/ads/favourites/all?" + params, null, new JsonHttpResponseHandler() {
			@Override
			public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
				try {
					if (response != null && response.has("outcome")) if (response.getString("outcome").equals("success")) {
						JSONObject data = response.getJSONObject("data");
						if (data.getString("count").equals("0")) {
							recyclerView.setVisibility(View.INVISIBLE);
							noFavoritesLayout.setVisibility(View.VISIBLE);
						} else {
							noFavoritesLayout.setVisibility(View.GONE);
							recyclerView.setVisibility(View.VISIBLE);
							buildAdList(data);
						}
					}
				} catch (JSONException e) {
				}
				swipeRefreshLayout.setRefreshing(false);
				isLoadingData = false;
			}

			@Override
			public void onSuccess(int statusCode, Header[] headers, JSONArray errorResponse) {
				//silence
			}

			@Override
			public void onFailure(int statusCode, Header[] headers, String rawJsonData, Throwable throwable) {
				// Rolls the offset back one page so the next scroll-triggered load asks for the
				// same page again, e.g. 40 back to 20 and then up to 40; the guard keeps the first
				// page at 0.
				if (curQueryOffset >= curQueryLimit) curQueryOffset -= curQueryLimit;
				swipeRefreshLayout.setRefreshing(false);
				isLoadingData = false;
			}

			@Override
			public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONObject errorResponse) {
				if (curQueryOffset >= curQueryLimit) curQueryOffset -= curQueryLimit;
				swipeRefreshLayout.setRefreshing(false);
				isLoadingData = false;
			}
		});
	}

	/**
	 * Parses the "list" string as a JSON array and normalises each entry through AdModel.build. An
	 * existing JSON card with the same ad_id is removed before the new one is appended, so a
	 * reloaded page replaces cards instead of duplicating them. NativeGenericAd entries are not
	 * JSON objects, so the comparison skips them.
	 */
	public void buildAdList(JSONObject jsonObject) {
		try {
			JSONArray adsArray = new JSONArray(jsonObject.getString("list"));
			AdModel adModel = new AdModel(this, app);

			// Offset 0 means a first load or a refresh, so the previous contents are dropped.
			if (curQueryOffset == 0) adArray.clear();

			for (int i = 0; i < adsArray.length(); i++) {

				JSONObject curAd = adModel.build((JSONObject) adsArray.get(i));

				for (int k = 0; k < adArray.size(); k++) if (!(adArray.get(k) instanceof NativeGenericAd)) {
					JSONObject jsonObj = (JSONObject) adArray.get(k);
					if (jsonObj.has("ad_id")) {
						if (curAd.getString("ad_id").equals(jsonObj.getString("ad_id"))) {
							adArray.remove(k);
						}
					}
				}
				adArray.add(curAd);
			}

			adsListAdapter.setData(adArray);
			// The recycled holders are discarded so none built for the earlier contents are reused
			// when the whole list is rebound.
			recyclerView.getRecycledViewPool().clear();
			adsListAdapter.notifyDataSetChanged();

		} catch (JSONException e) {
			//silence
		}
	}

	@Override
	public void onItemClick(int p, JSONObject item) {
		// The detail screen receives the ad's JSON as a string extra and is started with request
		// code 1.
		Intent intent = new Intent(this, AdDetailActivity.class);
		intent.putExtra("data", item.toString());
		startActivityForResult(intent, 1);
	}

	@Override
	protected void onResume() {
		super.onResume();
		mFirebaseAnalytics.setCurrentScreen(this, getResources().getString(R.string.favorites), null /* class override */);
		// Runs on every return to the foreground, including the first start after onCreate, so the
		// grid reloads from the first page.
		curQueryOffset = 0;
		getList();
	}
}
