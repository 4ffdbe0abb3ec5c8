/*
 * Lets the user drill down through a category tree and pick one category. Depending on the launch
 * extras, the pick then starts ad posting, opens an ad results list, or is returned to the caller.
 * onCreate builds the root rows, and onItemClick either descends one level or handles a leaf.
 * Descending pushes the current list, title and breadcrumb onto parallel stacks, and the toolbar
 * navigation pops them. Two specific root categories first show a dialog offering to open another
 * app, until the user chooses to post here.
 */
package com.selbevia.bazarkg.pages;

import android.app.AlertDialog;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.ImageButton;

import androidx.core.view.LayoutInflaterCompat;
import androidx.recyclerview.widget.DefaultItemAnimator;
import androidx.recyclerview.widget.DividerItemDecoration;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.selbevia.bazarkg.R;
import com.selbevia.bazarkg.adapters.RecycleViewAdapter;
import com.selbevia.bazarkg.ads.AdsResultListActivity;
import com.selbevia.bazarkg.ads.PostAdActivity;
import com.selbevia.bazarkg.base.RootActivity;
import com.selbevia.bazarkg.common.SharedData;
import com.selbevia.bazarkg.common.Utilities;
import com.selbevia.bazarkg.models.ItemObj;
import com.mikepenz.iconics.context.IconicsLayoutInflater;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class CategorySelectActivity extends RootActivity implements RecycleViewAdapter.OnItemClicked {
	
	private RecycleViewAdapter adapter;
	
	/**
	 * Parallel stacks indexed by depth: breadcrumb and titles hold the name of the category
	 * entered at each depth, and leverArray holds the list shown before entering it. All three are
	 * pushed and popped together with levelIndex, so their sizes match it.
	 */
	private ArrayList<String> breadcrumb = new ArrayList<String>();

	private ArrayList<String> titles = new ArrayList<String>();

	/**
	 * The list the adapter shows; it is cleared and refilled in place when descending, and
	 * replaced by a saved list when going back.
	 */
	private List<ItemObj> adapterArray = new ArrayList<ItemObj>();
	
	private List<List<ItemObj>> leverArray = new ArrayList<List<ItemObj>>();
	
	private int levelIndex = 0;
	
	private ItemObj passedItemObj = null;
	
	/**
	 * Root rows for the two ids that trigger a dialog, kept so each dialog's post-here button can
	 * replay the click on its row.
	 */
	private ItemObj houseItemObj = null;
	private ItemObj mashinaItemObj = null;
	/**
	 * Once true, the matching dialog is skipped and the category opens normally. Ads-listing
	 * launches, and search launches that pass an itemObj, set both flags up front.
	 */
	private boolean isHouseDialogShown = false;
	private boolean isMashinaDialogShown = false;
	
	private boolean isSearch = false;
	private boolean isAdsListing = false;
	
	private ItemObj sortObj = null;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
        // Set before super.onCreate because a LayoutInflater takes a factory only once and
        // AppCompat installs its own during onCreate; wrapping getDelegate() keeps AppCompat
        // inflation while adding icon support.
        LayoutInflaterCompat.setFactory(getLayoutInflater(), new IconicsLayoutInflater(getDelegate()));
        super.onCreate(savedInstanceState);
		SharedData app = (SharedData)getApplication();
		setTitle(getResources().getString(R.string.choose_category));
		
		try{

			JSONArray categoryArray;
			Intent intent = getIntent();
			// The extra is parsed once to test for a non-empty array and again to use it. An
			// absent or empty list falls back to the application's category map, whose
			// LinkedHashMap values keep insertion order.
			if(intent.hasExtra("categories") && new JSONArray(intent.getStringExtra("categories")).length() > 0){
				categoryArray = new JSONArray(intent.getStringExtra("categories"));
				categoryArray = app.extendCategoriesWithParentIds(categoryArray);

			} else {
				LinkedHashMap<String, JSONObject> categoryMap = app.getMapData("category");
				categoryArray = new JSONArray(categoryMap.values());
			}

			if(intent.hasExtra("isSearch") && intent.getBooleanExtra("isSearch",false)){
				isSearch = true;
			}

			if(intent.hasExtra("isAdsListing") && intent.getBooleanExtra("isAdsListing",false)){
				isAdsListing = true;
				isHouseDialogShown = true;
				isMashinaDialogShown = true;
			}

			if (intent.hasExtra("sortObj")) {
				sortObj = (ItemObj) intent.getSerializableExtra("sortObj");
			}

			if (intent.hasExtra("itemObj")) {
				passedItemObj = (ItemObj) getIntent().getSerializableExtra("itemObj");
				if(isSearch){
					// проверка на домено и маш
					isHouseDialogShown = true;
					isMashinaDialogShown = true;
					//Добавляем первым обьявление для списка
					JSONObject all_ads_obj = new JSONObject();
					all_ads_obj.put("id","0");
					all_ads_obj.put("name",getResources().getString(R.string.all_ads));

					ItemObj allObj = new ItemObj("", all_ads_obj.getString("name"), 21, "help_0", false, false, -1);
					allObj.dataStr = all_ads_obj.toString();
					adapterArray.add(allObj);
				}
			}

			setContentViewWithCloseButton(R.layout.activity_category_select);

			// Root rows get type 21 and child rows type 17, and onItemClick ignores any other
			// type; the arrow shows only for a non-empty children array.
			for(int i = 0; i<categoryArray.length();i++){
				JSONObject obj = categoryArray.getJSONObject(i);
				ItemObj itObj = new ItemObj("", obj.getString("name"), 21, "help_"+i, false, false, -1);
				itObj.dataStr = obj.toString();
				if(obj.has("children") && obj.getJSONArray("children").length() > 0){
					itObj.isShowArrowIcon = true;
				}
				adapterArray.add(itObj);
				
				if(obj.getInt("id") == 1065){
					mashinaItemObj = itObj;
				} else if(obj.getInt("id") == 1094){
					houseItemObj = itObj;
				}
			}
			
			RecyclerView recyclerView;
			LinearLayoutManager layoutManager;

			layoutManager = new LinearLayoutManager(this);

			recyclerView = (RecyclerView) findViewById(R.id.recycleView);
			recyclerView.setLayoutManager(layoutManager);
			recyclerView.setItemAnimator(new DefaultItemAnimator());
			recyclerView.addItemDecoration(new DividerItemDecoration(recyclerView.getContext(), layoutManager.getOrientation()));
			
			adapter = new RecycleViewAdapter(this, adapterArray);        
			adapter.setOnClick(this);       
			recyclerView.setAdapter(adapter);
			
			// The screen acts as if the passed item had been tapped, so its children or its leaf
			// result appear at once.
			if(isAdsListing) {
				onItemClick(0, passedItemObj);
			}
			
			// Back pops one level. With levelIndex 2 and titles [A, B], it restores the list saved
			// before entering B, leaves titles as [A] and shows title A. At level 0 it closes the
			// activity instead.
			toolbar.setNavigationOnClickListener(v -> {
                if(levelIndex>0) {
                    adapterArray.clear();
                    adapterArray = leverArray.get(--levelIndex);
                    leverArray.remove(levelIndex);
                    breadcrumb.remove(levelIndex);
                    titles.remove(levelIndex);

                    adapter.setData(adapterArray);
                    adapter.notifyDataSetChanged();

                    if(levelIndex == 0){
                        setCloseButton();
                        setTitle(getResources().getString(R.string.choose_category));
                    } else {
                        setTitle(titles.get(levelIndex-1));
                    }
				} else {
                    finish();
                }
			}); 
			
		} catch(JSONException e) {
			Log.d("MyActivity", "JSONException e = " + e);
		}
	}
    
    @Override
	public void onItemClick(int pos, ItemObj itemObj) {
    	try {
			if (itemObj.type == 21 || itemObj.type == 17) {
				JSONObject itObj = new JSONObject(itemObj.dataStr);

				// The dialog check comes before the children check, so a special category opens
				// only after its flag has been set.
				if(!isMashinaDialogShown && itObj.getInt("id") == 1065){
					showMashinaAlertDialog();
				} else if(!isHouseDialogShown && itObj.getInt("id") == 1094){
					showHouseAlertDialog();
				} else if (itObj.has("children")) {
					// The copy is needed because adapterArray is cleared and reused in place;
					// saving the reference would store an emptied list.
					List<ItemObj> tmpArray = new ArrayList<ItemObj>(adapterArray);
					adapterArray.clear();

					// Search and ads-listing flows start the level with a header row that picks
					// the parent category itself. It is a type 17 row without children, so it acts
					// as a leaf.
					if(isSearch || isAdsListing) {
						//Добавляем первым эту утвержденную категорию как родительскую категорию
						JSONObject header_obj = new JSONObject();
						header_obj.put("id",itObj.getInt("id"));
						header_obj.put("name",getResources().getString(R.string.all_in_categories) +" \"" + itObj.getString("name") + "\"");
						header_obj.put("fields",itObj.get("fields"));
						header_obj.put("rootParentId",itObj.getInt("rootParentId"));
						header_obj.put("parentId",itObj.getInt("id"));
						header_obj.put("breadcrumb",breadcrumb.toString());

						ItemObj allObj = new ItemObj("", header_obj.getString("name"), 17, "help_"+header_obj.getInt("id"), false, false, -1);
						allObj.dataStr = header_obj.toString();
						adapterArray.add(allObj);
					}

					setTitle(itObj.getString("name"));
					JSONArray newCatArray = itObj.getJSONArray("children");
					for (int i = 0; i < newCatArray.length(); i++) {
						JSONObject obj = newCatArray.getJSONObject(i);
						ItemObj iObj = new ItemObj("", obj.getString("name"), 17, "help_"+i, false, false, -1);
						iObj.dataStr = obj.toString();
						if (obj.has("children") && obj.getJSONArray("children").length() > 0) {
							iObj.isShowArrowIcon = true;
						}
						adapterArray.add(iObj);
					}

					// Only the first descent swaps the close button for a back button.
					if (leverArray.size() < 1)
						setBackButton();

					// commas would clash with the separator of breadcrumb.toString()
					breadcrumb.add(itObj.getString("name").replace(",","?"));
					titles.add(itObj.getString("name"));
					leverArray.add(tmpArray);
					adapter.setData(adapterArray);
					adapter.notifyDataSetChanged();

					levelIndex++;
				} else {
					// A leaf always finishes this screen. Ads-listing opens the results list, and
					// a launch without itemObj starts posting. Otherwise the caller gets RESULT_OK
					// with the category JSON as catObj and in the passed item's dataStr, plus any
					// sortObj it sent.
					if (isAdsListing) {
						Intent intent = new Intent(this,AdsResultListActivity.class);
						intent.putExtra("catObj",itObj.toString());
						startActivity(intent);
					} else if (passedItemObj == null) {

						Intent intent = new Intent(this,PostAdActivity.class);
						intent.putExtra("data",itObj.toString());
						startActivity(intent);
					} else {
						Intent intent = new Intent();
						intent.putExtra("catObj", itObj.toString());
						passedItemObj.dataStr = itObj.toString();
						intent.putExtra("data", passedItemObj);

						if (sortObj != null) {
							intent.putExtra("sortObj",sortObj);
						}

						setResult(RESULT_OK, intent);
					}
					finish();
				}
			}
		} catch(JSONException e) {
			Log.d("MyActivity", "JSONException e = " + e);
		}
    }

	/**
	 * The image button and the first text button both log an event and open the other app, leaving
	 * the dialog open. Only post-here dismisses it, sets the flag and replays the click on the
	 * stored row so that it descends normally.
	 */
	private void showHouseAlertDialog(){
		AlertDialog.Builder builder = new AlertDialog.Builder(this);

		View dialogLayout = getLayoutInflater().inflate(R.layout.dialog_post_ad_housekg, null);
		builder.setView(dialogLayout);

		final AlertDialog alertDialog2 = builder.create();
		alertDialog2.setCanceledOnTouchOutside(true);
		alertDialog2.show();

		ImageButton imgButton = dialogLayout.findViewById(R.id.goHouse_btn);
		imgButton.setOnClickListener(v -> {
            Bundle bundle = new Bundle();
            bundle.putString("content_type", "post_realty_ad");
            bundle.putString("item_id", "housekg");
            mFirebaseAnalytics.logEvent("post_realty_ad", bundle);
            Utilities.openApp(this,"com.selbevia.housekg");
        });

		Button postHouseBtn = dialogLayout.findViewById(R.id.postHouse_btn);
		postHouseBtn.setOnClickListener(v -> {
            Bundle bundle = new Bundle();
            bundle.putString("content_type", "post_realty_ad");
            bundle.putString("item_id", "housekg");
            mFirebaseAnalytics.logEvent("post_realty_ad", bundle);
            Utilities.openApp(this,"com.selbevia.housekg");
        });

		Button postHereBtn = dialogLayout.findViewById(R.id.postHere_btn);
		postHereBtn.setOnClickListener(v -> {
            alertDialog2.dismiss();
            isHouseDialogShown = true;
            Bundle bundle = new Bundle();
            bundle.putString("content_type", "post_realty_ad");
            bundle.putString("item_id", "bazarkg");
            mFirebaseAnalytics.logEvent("post_realty_ad", bundle);
            onItemClick(0,houseItemObj);
        });

	}

	/**
	 * Same flow as showHouseAlertDialog, with the auto event names and the other special row.
	 */
	private void showMashinaAlertDialog(){
		AlertDialog.Builder builder = new AlertDialog.Builder(this);

		View dialogLayout = getLayoutInflater().inflate(R.layout.dialog_post_ad_mashinakg, null);
		builder.setView(dialogLayout);

		final AlertDialog alertDialog2 = builder.create();
		alertDialog2.setCanceledOnTouchOutside(true);
		alertDialog2.show();

		ImageButton imgButton = dialogLayout.findViewById(R.id.goMashina_btn);
		imgButton.setOnClickListener(v -> {
            Bundle bundle = new Bundle();
            bundle.putString("content_type", "post_auto_ad");
            bundle.putString("item_id", "mashinakg");
            mFirebaseAnalytics.logEvent("post_auto_ad", bundle);
            Utilities.openApp(this,"com.selbevia.mashinakg");
        });

		Button postMashinaBtn = dialogLayout.findViewById(R.id.postMashina_btn);
		postMashinaBtn.setOnClickListener(v -> {
            Bundle bundle = new Bundle();
            bundle.putString("content_type", "post_auto_ad");
            bundle.putString("item_id", "mashinakg");
            mFirebaseAnalytics.logEvent("post_auto_ad", bundle);
            Utilities.openApp(this,"com.selbevia.mashinakg");
        });

		Button postHereBtn = dialogLayout.findViewById(R.id.postHere_btn);
		postHereBtn.setOnClickListener(v -> {
            alertDialog2.dismiss();
            isMashinaDialogShown = true;
            Bundle bundle = new Bundle();
            bundle.putString("content_type", "post_auto_ad");
            bundle.putString("item_id", "bazarkg");
            mFirebaseAnalytics.logEvent("post_auto_ad", bundle);
            onItemClick(0,mashinaItemObj);
        });
	}
    
}
