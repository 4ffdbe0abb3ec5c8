/*
 * Shows the paid promotion products for one ad, named by the slug passed in the intent, and lets
 * the user buy each one through BuyProductActivity. Products come from the application's shared
 * "products" map, keyed by id. For each of seven known ids that is present, the matching section
 * is shown with its name, its HTML description and a buy button. When a purchase returns a product
 * id, the ad is fetched again, and its section is then marked as bought with its expiry date and
 * the menu item is retitled. The menu item opens the user cabinet and closes this screen, and the
 * back key is ignored.
 */
package com.selbevia.bazarkg;

import android.content.Intent;
import android.content.res.Resources;
import android.os.Bundle;
import android.text.Html;
import android.text.Spanned;
import android.text.method.LinkMovementMethod;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.selbevia.bazarkg.common.ApiRestClient;
import com.selbevia.bazarkg.common.SharedData;
import com.selbevia.bazarkg.common.Utilities;
import com.selbevia.bazarkg.userprofile.UserCabinetActivity;
import com.loopj.android.http.JsonHttpResponseHandler;

import cz.msebera.android.httpclient.Header;

import java.util.LinkedHashMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class AddPaidServicesActivity extends BaseActivity {

    /**
     * A section field and its button stay null unless onCreate found the matching product id in
     * the products map. onActivityResult then uses the pair for whatever id the result carries.
     */
    private LinearLayout vip_layout, autoup_layout, paint_layout, totop_layout, instagrampost_layout,
            instagrampromo_layout, urgent_layout, videoproduct_layout;
    private Button vip_btn, autoup_btn, paint_btn, totop_btn, instagrampost_btn, instagrampromo_btn,
            urgent_btn, videoproduct_btn;
    /**
     * Kept from onCreateOptionsMenu so the submit item can be retitled after a purchase.
     */
    private Menu menu;
    /**
     * ad_slug names the ad that every purchase and every refetch targets. msg is shown as-is at
     * the top of the screen.
     */
    private String ad_slug, msg;
    private int service_category_id, type_id;
    private SharedData app;
    /**
     * Null until getAd gets a successful reply. After that it holds only five formatted until
     * dates, each an empty string when the server gave none.
     */
    private JSONObject adObj;
    /**
     * Path segment for getAd, which gives a URL such as /ads/slug/<slug>?no_counter=1.
     */
    private String endpoint;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentViewWithBackButton(R.layout.content_add_paid_services);

        setTitle(getResources().getString(R.string.sell_faster));
        // The Application object is cast to SharedData, which supplies the cached products map.
        app = (SharedData) getApplication();

        Intent currIntent = getIntent();
        ad_slug = currIntent.getStringExtra("ad_slug");
        // Either extra may be absent, so the value is null. setText(null) on a TextView shows
        // empty text.
        msg = currIntent.getStringExtra("msg");
        adObj = null;
        endpoint = "ads";

        ((TextView) findViewById(R.id.message_txt)).setText(msg);

        // Keys are product ids as strings, so each lookup converts its int id with String.valueOf.
        // A missing key just skips that section, and its layout and button fields stay null.
        LinkedHashMap<String, JSONObject> productsMap = app.getMapData("products");
        // One try covers all seven sections, so a product that lacks name or description makes
        // getString throw and skips every section after it. For example, if product 9 has no
        // description, the VIP section shows fully. Section 9 is made visible with its title but
        // no description or buy action, and sections 19, 11, 2, 3 and 4 never appear. Only a debug
        // log line records this.
        try {
            if (productsMap.containsKey(String.valueOf(1))) {
                // Final so the click listener below can capture it. The whole product object is
                // later sent as a JSON string.
                final JSONObject vipProductObj = productsMap.get(String.valueOf(1));

                vip_layout = findViewById(R.id.vip_layout);
                vip_layout.setVisibility(View.VISIBLE);

                TextView vip_ad_title_txt = vip_layout.findViewById(R.id.vip_ad_title_txt);
                vip_ad_title_txt.setText(vipProductObj.getString("name"));

                TextView vip_ad_description_txt = vip_layout.findViewById(R.id.vip_ad_description_txt);
                // The description is HTML. LinkMovementMethod makes the links in it tappable, and
                // the Spanned is set directly so its formatting is kept.
                Spanned vipProductDescription = Html.fromHtml(vipProductObj.getString("description"));
                vip_ad_description_txt.setMovementMethod(LinkMovementMethod.getInstance());
                vip_ad_description_txt.setText(vipProductDescription);

                vip_btn = vip_layout.findViewById(R.id.vip_btn);
                vip_btn.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // BuyProductActivity gets the slug, the product serialized to JSON text
                        // and an empty date_until. Every product uses request code 1, so
                        // onActivityResult tells purchases apart only by the product_id extra in
                        // the result.
                        Intent intent = new Intent(AddPaidServicesActivity.this, BuyProductActivity.class);
                        intent.putExtra("ad_slug", ad_slug);
                        intent.putExtra("product", vipProductObj.toString());
                        intent.putExtra("date_until", "");
                        startActivityForResult(intent, 1);
                    }
                });
            }

            // Same steps as the VIP section, for product id 9 with the totop views.
            if (productsMap.containsKey(String.valueOf(9))) {
                final JSONObject totopProductObj = productsMap.get(String.valueOf(9));

                totop_layout = findViewById(R.id.totop_layout);
                totop_layout.setVisibility(View.VISIBLE);

                TextView totop_ad_title_txt = totop_layout.findViewById(R.id.totop_ad_title_txt);
                totop_ad_title_txt.setText(totopProductObj.getString("name"));

                TextView totop_ad_description_txt = totop_layout.findViewById(R.id.totop_ad_description_txt);
                Spanned totopProductDescription = Html.fromHtml(totopProductObj.getString("description"));
                totop_ad_description_txt.setMovementMethod(LinkMovementMethod.getInstance());
                totop_ad_description_txt.setText(totopProductDescription);

                totop_btn = totop_layout.findViewById(R.id.totop_btn);
                totop_btn.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        Intent intent = new Intent(AddPaidServicesActivity.this, BuyProductActivity.class);
                        intent.putExtra("ad_slug", ad_slug);
                        intent.putExtra("product", totopProductObj.toString());
                        intent.putExtra("date_until", "");
                        startActivityForResult(intent, 1);
                    }
                });
            }

            // Same steps for product id 19 with the instagrampost views.
            if (productsMap.containsKey(String.valueOf(19))) {
                final JSONObject instagramPostProductObj = productsMap.get(String.valueOf(19));

                instagrampost_layout = findViewById(R.id.instagrampost_layout);
                instagrampost_layout.setVisibility(View.VISIBLE);

                TextView instagrampost_ad_title_txt = instagrampost_layout.findViewById(R.id.instagrampost_ad_title_txt);
                instagrampost_ad_title_txt.setText(instagramPostProductObj.getString("name"));

                TextView instagrampost_ad_description_txt = instagrampost_layout.findViewById(R.id.instagrampost_ad_description_txt);
                Spanned instagrampostProductDescription = Html.fromHtml(instagramPostProductObj.getString("description"));
                instagrampost_ad_description_txt.setMovementMethod(LinkMovementMethod.getInstance());
                instagrampost_ad_description_txt.setText(instagrampostProductDescription);

                instagrampost_btn = instagrampost_layout.findViewById(R.id.instagrampost_btn);
                instagrampost_btn.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        Intent intent = new Intent(AddPaidServicesActivity.this, BuyProductActivity.class);
                        intent.putExtra("ad_slug", ad_slug);
                        intent.putExtra("product", instagramPostProductObj.toString());
                        intent.putExtra("date_until", "");
                        startActivityForResult(intent, 1);
                    }
                });
            }

            // Same steps for product id 11 with the instagrampromo views.
            if (productsMap.containsKey(String.valueOf(11))) {
                final JSONObject instagramPromoProductObj = productsMap.get(String.valueOf(11));

                instagrampromo_layout = findViewById(R.id.instagrampromo_layout);
                instagrampromo_layout.setVisibility(View.VISIBLE);

                TextView instagrampromo_ad_title_txt = instagrampromo_layout.findViewById(R.id.instagrampromo_ad_title_txt);
                instagrampromo_ad_title_txt.setText(instagramPromoProductObj.getString("name"));

                TextView instagrampromo_ad_description_txt = instagrampromo_layout.findViewById(R.id.instagrampromo_ad_description_txt);
                Spanned instagrampromoProductDescription = Html.fromHtml(instagramPromoProductObj.getString("description"));
                instagrampromo_ad_description_txt.setMovementMethod(LinkMovementMethod.getInstance());
                instagrampromo_ad_description_txt.setText(instagrampromoProductDescription);

                instagrampromo_btn = instagrampromo_layout.findViewById(R.id.instagrampromo_btn);
                instagrampromo_btn.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        Intent intent = new Intent(AddPaidServicesActivity.this, BuyProductActivity.class);
                        intent.putExtra("ad_slug", ad_slug);
                        intent.putExtra("product", instagramPromoProductObj.toString());
                        intent.putExtra("date_until", "");
                        startActivityForResult(intent, 1);
                    }
                });
            }

            // Same steps for product id 2 with the paint views; the product variable is named
            // after colour.
            if (productsMap.containsKey(String.valueOf(2))) {
                final JSONObject colorProductObj = productsMap.get(String.valueOf(2));

                paint_layout = findViewById(R.id.paint_layout);
                paint_layout.setVisibility(View.VISIBLE);

                TextView paint_ad_title_txt = paint_layout.findViewById(R.id.paint_ad_title_txt);
                paint_ad_title_txt.setText(colorProductObj.getString("name"));

                TextView paint_ad_description_txt = paint_layout.findViewById(R.id.paint_ad_description_txt);
                Spanned colorProductDescription = Html.fromHtml(colorProductObj.getString("description"));
                paint_ad_description_txt.setMovementMethod(LinkMovementMethod.getInstance());
                paint_ad_description_txt.setText(colorProductDescription);

                paint_btn = paint_layout.findViewById(R.id.paint_btn);
                paint_btn.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        Intent intent = new Intent(AddPaidServicesActivity.this, BuyProductActivity.class);
                        intent.putExtra("ad_slug", ad_slug);
                        intent.putExtra("product", colorProductObj.toString());
                        intent.putExtra("date_until", "");
                        startActivityForResult(intent, 1);
                    }
                });
            }

            // Same steps for product id 3 with the autoup views.
            if (productsMap.containsKey(String.valueOf(3))) {
                final JSONObject autoupProductObj = productsMap.get(String.valueOf(3));

                autoup_layout = findViewById(R.id.autoup_layout);
                autoup_layout.setVisibility(View.VISIBLE);

                TextView autoup_ad_title_txt = autoup_layout.findViewById(R.id.autoup_ad_title_txt);
                autoup_ad_title_txt.setText(autoupProductObj.getString("name"));

                TextView autoup_ad_description_txt = autoup_layout.findViewById(R.id.autoup_ad_description_txt);
                Spanned autoupProductDescription = Html.fromHtml(autoupProductObj.getString("description"));
                autoup_ad_description_txt.setMovementMethod(LinkMovementMethod.getInstance());
                autoup_ad_description_txt.setText(autoupProductDescription);

                autoup_btn = autoup_layout.findViewById(R.id.autoup_btn);
                autoup_btn.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        Intent intent = new Intent(AddPaidServicesActivity.this, BuyProductActivity.class);
                        intent.putExtra("ad_slug", ad_slug);
                        intent.putExtra("product", autoupProductObj.toString());
                        intent.putExtra("date_until", "");
                        startActivityForResult(intent, 1);
                    }
                });
            }

            if (productsMap.containsKey(String.valueOf(4))) {
                final JSONObject urgentProductObj = productsMap.get(String.valueOf(4));
                // String.valueOf(4) and "4" are the same key, so both variables refer to the same
                // product object. The detail variable fills the texts, and the other one is sent
                // with the purchase.
                JSONObject urgentProductDetailObj = productsMap.get("4");

                urgent_layout = findViewById(R.id.urgent_layout);
                urgent_layout.setVisibility(View.VISIBLE);

                TextView urgent_ad_title_txt = urgent_layout.findViewById(R.id.urgent_ad_title_txt);
                urgent_ad_title_txt.setText(urgentProductDetailObj.getString("name"));

                TextView urgent_ad_description_txt = urgent_layout.findViewById(R.id.urgent_ad_description_txt);
                Spanned urgentProductDescription = Html.fromHtml(urgentProductDetailObj.getString("description"));
                urgent_ad_description_txt.setMovementMethod(LinkMovementMethod.getInstance());
                urgent_ad_description_txt.setText(urgentProductDescription);

                urgent_btn = urgent_layout.findViewById(R.id.urgent_btn);
                urgent_btn.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        Intent intent = new Intent(AddPaidServicesActivity.this, BuyProductActivity.class);
                        intent.putExtra("ad_slug", ad_slug);
                        intent.putExtra("product", urgentProductObj.toString());
                        intent.putExtra("date_until", "");
                        startActivityForResult(intent, 1);
                    }
                });
            }
        } catch (JSONException e) {
            // Only logged, so the sections shown before the failing one stay on screen and the
            // rest stay hidden.
            Log.d("MyActivity", "AddPaidServicesActivity JSONException e = " + e.getLocalizedMessage());
        }
    }

    /**
     * Starts the user cabinet and finishes this activity, so it is not left on the back stack.
     */
    private void skip() {
        Intent intent;

        intent = new Intent(AddPaidServicesActivity.this, UserCabinetActivity.class);
        startActivity(intent);
        finish();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.menu_skip, menu);
        // Saved because the purchase callback later retitles the submit item through this
        // reference.
        this.menu = menu;
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The same item acts as skip before a purchase and as done after one. Either way it leaves
        // through skip(), and the super call still runs.
        if (item.getItemId() == R.id.menu_item_submit) {
            skip();
        }

        return super.onOptionsItemSelected(item);
    }

    /**
     * requestCode is not checked because all purchases use 1. The method acts only on RESULT_OK
     * with a product_id extra, and even then it waits for getAd, so the dates shown come from a
     * fresh copy of the ad.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, final Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (resultCode == RESULT_OK && data != null) {
            if (data.hasExtra("product_id")) {
                // Captured as final for the Runnable, which runs later from the network response
                // callback.
                final Resources resources = getResources();
                getAd(ad_slug, new Runnable() {
                    public void run() {
                        menu.findItem(R.id.menu_item_submit)
                                .setTitle(getResources().getString(R.string.done));

                        // Every bought section gets this same background tint, and its buy button
                        // is hidden, so it cannot be bought twice from this screen.
                        int bgColor = resources.getColor(R.color.paid_product_color);
                        // getAd always puts all five date keys into adObj, so the getString calls
                        // below find their key. A service with no date on the server leaves until
                        // as the empty string getAd stored.
                        String until = "";

                        // The default of 0 matches no case, so only the menu title changes. For
                        // example, product_id 9 tints the top section, hides its button and fills
                        // service_bought_until with topped_until.
                        switch (data.getIntExtra("product_id", 0)) {
                            case 1:
                                vip_layout.setBackgroundColor(bgColor);
                                vip_btn.setVisibility(View.GONE);

                                try {
                                    // The JSONException is swallowed, and until then stays empty,
                                    // so the message still shows without a date.
                                    until = adObj.getString("vipped_until");
                                } catch (JSONException e) {
                                }

                                TextView vip_added_txt = vip_layout.findViewById(R.id.vip_added_txt);
                                vip_added_txt.setText(getResources().getString(R.string.service_bought_until, until));
                                vip_added_txt.setVisibility(View.VISIBLE);
                                break;
                            case 2:
                                paint_layout.setBackgroundColor(bgColor);
                                paint_btn.setVisibility(View.GONE);

                                try {
                                    until = adObj.getString("colored_until");
                                } catch (JSONException e) {
                                }

                                TextView paint_added_txt = paint_layout.findViewById(R.id.paint_added_txt);
                                paint_added_txt.setText(getResources().getString(R.string.service_bought_until, until));
                                paint_added_txt.setVisibility(View.VISIBLE);
                                break;
                            case 3:
                                autoup_layout.setBackgroundColor(bgColor);
                                autoup_btn.setVisibility(View.GONE);

                                try {
                                    until = adObj.getString("autoup_until");
                                } catch (JSONException e) {
                                }

                                TextView autoup_added_txt = autoup_layout.findViewById(R.id.autoup_added_txt);
                                autoup_added_txt.setText(getResources().getString(R.string.service_bought_until, until));
                                autoup_added_txt.setVisibility(View.VISIBLE);
                                break;
                            case 4:
                                urgent_layout.setBackgroundColor(bgColor);
                                urgent_btn.setVisibility(View.GONE);

                                try {
                                    until = adObj.getString("urgent_until");
                                } catch (JSONException e) {
                                }

                                TextView urgent_added_txt = urgent_layout.findViewById(R.id.urgent_added_txt);
                                urgent_added_txt.setText(getResources().getString(R.string.service_bought_until, until));
                                urgent_added_txt.setVisibility(View.VISIBLE);
                                break;
                            case 9:
                                totop_layout.setBackgroundColor(bgColor);
                                totop_btn.setVisibility(View.GONE);

                                try {
                                    until = adObj.getString("topped_until");
                                } catch (JSONException e) {
                                }

                                TextView totop_added_txt = totop_layout.findViewById(R.id.totop_added_txt);
                                totop_added_txt.setText(getResources().getString(R.string.service_bought_until, until));
                                totop_added_txt.setVisibility(View.VISIBLE);
                                break;
                            // Ids 11 and 19 have no date field in adObj, so they show the plain
                            // service_bought text instead of a dated one.
                            case 11:
                                instagrampromo_layout.setBackgroundColor(bgColor);
                                instagrampromo_btn.setVisibility(View.GONE);

                                TextView instagrampromo_added_txt = instagrampromo_layout.findViewById(R.id.instagrampromo_added_txt);
                                instagrampromo_added_txt.setText(getResources().getString(R.string.service_bought));
                                instagrampromo_added_txt.setVisibility(View.VISIBLE);
                                break;
                            case 19:
                                instagrampost_layout.setBackgroundColor(bgColor);
                                instagrampost_btn.setVisibility(View.GONE);

                                TextView instagrampost_added_txt = instagrampost_layout.findViewById(R.id.instagrampost_added_txt);
                                instagrampost_added_txt.setText(getResources().getString(R.string.service_bought));
                                instagrampost_added_txt.setVisibility(View.VISIBLE);
                                break;
                        }
                    }
                });
            }
        }
    }

    /**
     * Fetches the ad by slug, with no_counter=1 added as a query parameter. Only a reply whose
     * outcome is success rebuilds adObj and runs onLoad on the response callback. Array replies,
     * failures and JSON errors are dropped silently, so in those cases the bought section is never
     * marked and the menu keeps its title.
     */
    private void getAd(String slug, final Runnable onLoad) {
        ApiRestClient.get("/" + endpoint + "/slug/" + slug + "?no_counter=1", null, new JsonHttpResponseHandler() {
            @Override
            public void onSuccess(int statusCode, Header[] headers, JSONObject responseJson) {
                try {
                    // The has check comes first, so a reply without outcome counts as unsuccessful
                    // instead of throwing.
                    if (responseJson != null && responseJson.has("outcome") && responseJson.getString("outcome").equals("success")) {
                        JSONObject objItem = responseJson.getJSONObject("data");

                        String vipped_until = "", topped_until = "", colored_until = "", autoup_until = "", urgent_until = "";

                        // Each date is converted only when its key exists, is not JSON null and is
                        // non-empty. Otherwise it stays "", so parseDateToFullTimestamp never sees
                        // null or blank input.
                        if (objItem.has("vipped_until") && !objItem.isNull("vipped_until") && objItem.getString("vipped_until").length() > 0)
                            vipped_until = Utilities.parseDateToFullTimestamp(objItem.getString("vipped_until"));

                        if (objItem.has("topped_until") && !objItem.isNull("topped_until") && objItem.getString("topped_until").length() > 0)
                            topped_until = Utilities.parseDateToFullTimestamp(objItem.getString("topped_until"));

                        if (objItem.has("colored_until") && !objItem.isNull("colored_until") && objItem.getString("colored_until").length() > 0)
                            colored_until = Utilities.parseDateToFullTimestamp(objItem.getString("colored_until"));

                        if (objItem.has("autoup_until") && !objItem.isNull("autoup_until") && objItem.getString("autoup_until").length() > 0)
                            autoup_until = Utilities.parseDateToFullTimestamp(objItem.getString("autoup_until"));

                        if (objItem.has("urgent_until") && !objItem.isNull("urgent_until") && objItem.getString("urgent_until").length() > 0)
                            urgent_until = Utilities.parseDateToFullTimestamp(objItem.getString("urgent_until"));

                        // A fresh object on each call replaces any earlier one. It holds only
                        // these five formatted dates, not the whole ad.
                        adObj = new JSONObject();
                        adObj.put("vipped_until", vipped_until);
                        adObj.put("topped_until", topped_until);
                        adObj.put("colored_until", colored_until);
                        adObj.put("autoup_until", autoup_until);
                        adObj.put("urgent_until", urgent_until);

                        // Runs the caller's UI update only after adObj is filled, since the switch
                        // in onActivityResult reads from it.
                        onLoad.run();
                    }
                } catch (JSONException e) {
                }
            }

            // Array replies and both kinds of failure are ignored, so onLoad does not run.
            @Override
            public void onSuccess(int statusCode, Header[] headers, JSONArray response) {
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, Throwable e, JSONObject errorResponse) {
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, String responseString, Throwable e) {
            }
        });
    }

    protected void onResume() {
        super.onResume();
        // Reports this screen to Firebase Analytics under a fixed screen name each time it comes
        // to the front.
        mFirebaseAnalytics.setCurrentScreen(this, "Промо продать быстрее", null /* class override */);
    }

    /**
     * Left empty and without a super call, so the system back key does not close this screen.
     * Leaving goes through the menu item and skip().
     */
    @Override
    public void onBackPressed() {
    }
}
