/*
 * Shows a map centred on a location stored in the passed ItemObj and writes the point the user
 * moves the map to back into that object. onCreate reads the "isHiddenMenu" and "itemObj" extras,
 * takes latitude and longitude from the object's JSON, and creates a MapViewObj with this activity
 * as its move listener. Each onMapMove call overwrites the object's selected data, and the Done
 * menu item hands the object back to the caller as the "data" result.
 */
package com.selbevia.bazarkg;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.webkit.WebView;

import com.selbevia.bazarkg.models.ItemObj;
import com.selbevia.bazarkg.models.MapViewObj;

import org.json.JSONException;
import org.json.JSONObject;

public class MapSelectActivity extends BaseActivity implements MapViewObj.OnMapMoved {

    /**
     * When true, onCreateOptionsMenu inflates no Done item and the map is created with type 2
     * instead of 1.
     */
    private boolean isHiddenMenu = false;
    public ItemObj itemObj;

    private WebView mapView;
    private MapViewObj mapViewObj;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentViewWithBackButton(R.layout.content_map_select);

        mapView = findViewById(R.id.mapView);

        Intent intent=getIntent();
        if (intent.hasExtra("isHiddenMenu")) {
            isHiddenMenu = intent.getBooleanExtra("isHiddenMenu", false);
        }

        if (intent.hasExtra("itemObj")) {
            try {
                itemObj = (ItemObj) intent.getSerializableExtra("itemObj");
                // A map is built only while the object has no obj yet; the new MapViewObj is
                // stored in obj at the end of this block.
                if (itemObj.obj == null) {
                    JSONObject dataObj;
                    // A point picked earlier (selectedData, filled by onMapMove) wins over the
                    // object's original dataStr.
                    if (itemObj.selectedData != null){
                        dataObj = new JSONObject(itemObj.selectedData);
                    } else {
                        dataObj = new JSONObject(itemObj.dataStr);
                    }

                    // Latitude "42.8" and longitude "74.6" give "42.8,74.6", and ",16" is appended
                    // below to give "42.8,74.6,16"; a missing key throws JSONException, which is
                    // swallowed and leaves no map.
                    String locationStr = dataObj.getString("latitude") + "," + dataObj.getString("longitude");

                    int type = 1;
                    if (isHiddenMenu) type = 2;
                    mapViewObj = new MapViewObj( mapView, locationStr + ",16", this, type);
                    mapViewObj.setOnMapMove(this);
                    itemObj.obj = mapViewObj;
                }
            } catch (JSONException ignore){}
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        if (!isHiddenMenu) {
            MenuInflater inflater = getMenuInflater();
            inflater.inflate(R.menu.menu_done, menu);
        }

        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        final int itemId = item.getItemId();
        // The returned ItemObj carries whatever selectedData and selectedIndex onMapMove last
        // wrote, or its original values if the map was never moved.
        if ( itemId == R.id.menu_item_done) {
            Intent returnIntent = new Intent();
            returnIntent.putExtra("data",itemObj);
            setResult(Activity.RESULT_OK,returnIntent);
            finish();
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onMapMove(float latitude, float longitude) {
        try {
            JSONObject dataObj = new JSONObject();
            dataObj.put("latitude",(double)latitude);
            dataObj.put("longitude",(double)longitude);
            itemObj.selectedData = dataObj.toString();
            // Set to 1 so the caller can tell that a point was picked on this screen.
            itemObj.selectedIndex = 1;
        } catch (JSONException ignore){}
    }

    @Override
    protected void onResume() {
        super.onResume();
        mFirebaseAnalytics.setCurrentScreen(this,getResources().getString(R.string.map_select), null);
    }

}
