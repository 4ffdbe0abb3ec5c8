/*
 * Shows the paid promotion products that can be bought for one ad, lets the user buy each one
 * through BuyProductActivity, and marks a section as bought once a purchase returns. onCreate
 * reads ad_id, ad_slug and msg from the intent and shows a section for each listed product id
 * found in the shared products map; each buy button starts BuyProductActivity with request code 1.
 * onActivityResult fetches the ad again through getAd, which stores the formatted expiry dates in
 * adObj and then runs a callback that colors the section, hides its button and shows the date.
 * Back presses are ignored, so the menu item, which opens AdSharePromoActivity, is the exit this
 * screen provides.
 */
package com.selbevia.bazarkg.pages;

import android.content.Intent;
import android.content.res.Resources;
import android.os.Bundle;
import android.text.Html;
import android.text.Spanned;
import android.text.method.LinkMovementMethod;
import android.util.Log;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.selbevia.bazarkg.R;
import com.selbevia.bazarkg.ads.AdSharePromoActivity;
import com.selbevia.bazarkg.base.RootActivity;
import com.selbevia.bazarkg.common.SharedData;
import com.selbevia.bazarkg.common.Utilities;
import com.selbevia.bazarkg.network.ApiRestClient;
import com.loopj.android.http.JsonHttpResponseHandler;

import cz.msebera.android.httpclient.Header;

import java.util.LinkedHashMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class AddPaidServicesActivity extends RootActivity {

    /**
     * Saved by onCreateOptionsMenu and used in the purchase callback to retitle the skip item, so
     * that callback relies on the menu having been created already.
     */
    private Menu menu;
    /**
     * endpoint is fixed to "ads" and forms the first path segment of the getAd URL. ad_slug
     * identifies the ad both for the buy intents and for the fetch.
     */
    private String ad_slug, endpoint;
    /**
     * Null until getAd succeeds. After that it holds only the five expiry keys, each either a
     * formatted date or an empty string.
     */
    private JSONObject adObj;
    /**
     * Only forwarded to AdSharePromoActivity by skip; it is 0 when the extra is absent.
     */
    private int ad_id;
    /**
     * Each layout and button pair is assigned only when its product id is in the products map, so
     * the pair stays null for products that were not shown. onActivityResult reaches them by
     * product id.
     */
    private LinearLayout vip_layout;
    private LinearLayout totop_layout;
    private LinearLayout instagrampost_layout;
    private LinearLayout instagrampromo_layout;
    private LinearLayout paint_layout;
    private LinearLayout autoup_layout;
    private LinearLayout urgent_layout;
    private Button vip_btn;
    private Button totop_btn;
    private Button instagrampost_btn;
    private Button instagrampromo_btn;
    private Button paint_btn;
    private Button autoup_btn;
    private Button urgent_btn;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentViewWithNoButton(R.layout.content_add_paid_services);

        setTitle(getResources().getString(R.string.sell_faster));

        // getMapData belongs to the SharedData application class, hence the cast.
        SharedData app = (SharedData) getApplication();

        Intent intent = getIntent();
        // ad_id defaults to 0, while ad_slug and msg are null when absent. A null msg leaves the
        // message view empty.
        ad_id = intent.getIntExtra("ad_id", 0);
        ad_slug = intent.getStringExtra("ad_slug");
        String msg = intent.getStringExtra("msg");
        adObj = null;
        endpoint = "ads";

        final TextView messageTxt = findViewById(R.id.message_txt);
        messageTxt.setText(msg);

        // Products are keyed by their numeric id as a string, so String.valueOf(1) looks up "1".
        // Sections are filled in the order 1, 9, 19, 11, 2, 3, 4.
        LinkedHashMap<String, JSONObject> mapData = app.getMapData("products");
        try {
            //services and products for ads
            if (mapData.containsKey(String.valueOf(1))) {

                // A section becomes visible only here, when its product exists.
                vip_layout = findViewById(R.id.vip_layout);
                vip_layout.setVisibility(View.VISIBLE);
                // The click lambda captures this product, so each button sends its own map entry.
                JSONObject product = mapData.get(String.valueOf(1));
                TextView adTitleTxt = vip_layout.findViewById(R.id.vip_ad_title_txt);
                adTitleTxt.setText(product.getString("name"));
                TextView productDesc = vip_layout.findViewById(R.id.vip_ad_description_txt);
                String productDescText = product.getString("description");
                // Descriptions are HTML. Keeping the Spanned rather than its string, together with
                // LinkMovementMethod, keeps links styled and clickable.
                Spanned codeString = Html.fromHtml(productDescText);
                productDesc.setMovementMethod(LinkMovementMethod.getInstance());
                productDesc.setText(codeString);

                vip_btn = vip_layout.findViewById(R.id.vip_btn);
                vip_btn.setOnClickListener(v -> {
                    // The product travels as JSON text because an Intent extra cannot hold a
                    // JSONObject, and date_until is passed empty. Every button uses request code
                    // 1, so onActivityResult tells purchases apart by the returned product_id, not
                    // by the request code.
                    Intent buyIntent = new Intent(this, BuyProductActivity.class);
                    buyIntent.putExtra("ad_slug", ad_slug);
                    buyIntent.putExtra("product", product.toString());
                    buyIntent.putExtra("date_until", "");
                    startActivityForResult(buyIntent, 1);
                });
            }

            if (mapData.containsKey(String.valueOf(9))) {

                totop_layout = findViewById(R.id.totop_layout);
                totop_layout.setVisibility(View.VISIBLE);
                // Same pattern for id 9; its bought state reads topped_until.
                JSONObject product = mapData.get(String.valueOf(9));
                TextView productTitle = totop_layout.findViewById(R.id.totop_ad_title_txt);
                productTitle.setText(product.getString("name"));
                TextView productDesc = totop_layout.findViewById(R.id.totop_ad_description_txt);
                String productDescText = product.getString("description");
                Spanned codeString = Html.fromHtml(productDescText);
                productDesc.setMovementMethod(LinkMovementMethod.getInstance());
                productDesc.setText(codeString);

                totop_btn = totop_layout.findViewById(R.id.totop_btn);
                totop_btn.setOnClickListener(v -> {
                    Intent buyIntent = new Intent(this, BuyProductActivity.class);
                    buyIntent.putExtra("ad_slug", ad_slug);
                    buyIntent.putExtra("product", product.toString());
                    buyIntent.putExtra("date_until", "");
                    startActivityForResult(buyIntent, 1);
                });
            }

            if (mapData.containsKey(String.valueOf(19))) {

                instagrampost_layout = findViewById(R.id.instagrampost_layout);
                instagrampost_layout.setVisibility(View.VISIBLE);
                // Id 19 follows the same pattern, but its bought state shows no date.
                JSONObject product = mapData.get(String.valueOf(19));
                TextView productTitle = instagrampost_layout.findViewById(R.id.instagrampost_ad_title_txt);
                productTitle.setText(product.getString("name"));
                TextView productDesc = instagrampost_layout.findViewById(R.id.instagrampost_ad_description_txt);
                String productDescText = product.getString("description");
                Spanned codeString = Html.fromHtml(productDescText);
                productDesc.setMovementMethod(LinkMovementMethod.getInstance());
                productDesc.setText(codeString);

                instagrampost_btn = instagrampost_layout.findViewById(R.id.instagrampost_btn);
                instagrampost_btn.setOnClickListener(v -> {
                    Intent buyIntent = new Intent(this, BuyProductActivity.class);
                    buyIntent.putExtra("ad_slug", ad_slug);
                    buyIntent.putExtra("product", product.toString());
                    buyIntent.putExtra("date_until", "");
                    startActivityForResult(buyIntent, 1);
                });
            }

            if (mapData.containsKey(String.valueOf(11))) {

                instagrampromo_layout = findViewById(R.id.instagrampromo_layout);
                instagrampromo_layout.setVisibility(View.VISIBLE);
                // Id 11 follows the same pattern, also without a date once bought.
                JSONObject product = mapData.get(String.valueOf(11));
                TextView productTitle = instagrampromo_layout.findViewById(R.id.instagrampromo_ad_title_txt);
                productTitle.setText(product.getString("name"));
                TextView productDesc = instagrampromo_layout.findViewById(R.id.instagrampromo_ad_description_txt);
                String productDescText = product.getString("description");
                Spanned codeString = Html.fromHtml(productDescText);
                productDesc.setMovementMethod(LinkMovementMethod.getInstance());
                productDesc.setText(codeString);

                instagrampromo_btn = instagrampromo_layout.findViewById(R.id.instagrampromo_btn);
                instagrampromo_btn.setOnClickListener(v -> {
                    Intent buyIntent = new Intent(this, BuyProductActivity.class);
                    buyIntent.putExtra("ad_slug", ad_slug);
                    buyIntent.putExtra("product", product.toString());
                    buyIntent.putExtra("date_until", "");
                    startActivityForResult(buyIntent, 1);
                });
            }

            if (mapData.containsKey(String.valueOf(2))) {

                paint_layout = findViewById(R.id.paint_layout);
                paint_layout.setVisibility(View.VISIBLE);
                // Id 2 follows the same pattern; its bought state reads colored_until.
                JSONObject product = mapData.get(String.valueOf(2));
                TextView productTitle = paint_layout.findViewById(R.id.paint_ad_title_txt);
                productTitle.setText(product.getString("name"));
                TextView productDesc = paint_layout.findViewById(R.id.paint_ad_description_txt);
                String productDescText = product.getString("description");
                Spanned codeString = Html.fromHtml(productDescText);
                productDesc.setMovementMethod(LinkMovementMethod.getInstance());
                productDesc.setText(codeString);

                paint_btn = paint_layout.findViewById(R.id.paint_btn);
                paint_btn.setOnClickListener(v -> {
                    Intent buyIntent = new Intent(this, BuyProductActivity.class);
                    buyIntent.putExtra("ad_slug", ad_slug);
                    buyIntent.putExtra("product", product.toString());
                    buyIntent.putExtra("date_until", "");
                    startActivityForResult(buyIntent, 1);
                });
            }

            if (mapData.containsKey(String.valueOf(3))) {

                autoup_layout = findViewById(R.id.autoup_layout);
                autoup_layout.setVisibility(View.VISIBLE);
                // Id 3 follows the same pattern; its bought state reads autoup_until.
                JSONObject product = mapData.get(String.valueOf(3));
                TextView productTitle = autoup_layout.findViewById(R.id.autoup_ad_title_txt);
                productTitle.setText(product.getString("name"));
                TextView productDesc = autoup_layout.findViewById(R.id.autoup_ad_description_txt);
                String productDescText = product.getString("description");
                Spanned codeString = Html.fromHtml(productDescText);
                productDesc.setMovementMethod(LinkMovementMethod.getInstance());
                productDesc.setText(codeString);

                autoup_btn = autoup_layout.findViewById(R.id.autoup_btn);
                autoup_btn.setOnClickListener(v -> {
                    Intent buyIntent = new Intent(this, BuyProductActivity.class);
                    buyIntent.putExtra("ad_slug", ad_slug);
                    buyIntent.putExtra("product", product.toString());
                    buyIntent.putExtra("date_until", "");
                    startActivityForResult(buyIntent, 1);
                });
            }

            if (mapData.containsKey(String.valueOf(4))) {

                urgent_layout = findViewById(R.id.urgent_layout);
                urgent_layout.setVisibility(View.VISIBLE);
                JSONObject product3 = mapData.get(String.valueOf(4));
                // String.valueOf(4) is "4", so product3 and product are the same map entry. The
                // text uses product and the buy button sends product3.
                JSONObject product = mapData.get("4");
                TextView productTitle = urgent_layout.findViewById(R.id.urgent_ad_title_txt);
                productTitle.setText(product.getString("name"));
                TextView productDesc = urgent_layout.findViewById(R.id.urgent_ad_description_txt);
                String productDescText = product.getString("description");
                Spanned codeString = Html.fromHtml(productDescText);
                productDesc.setMovementMethod(LinkMovementMethod.getInstance());
                productDesc.setText(codeString);

                urgent_btn = urgent_layout.findViewById(R.id.urgent_btn);
                urgent_btn.setOnClickListener(v -> {
                    Intent buyIntent = new Intent(this, BuyProductActivity.class);
                    buyIntent.putExtra("ad_slug", ad_slug);
                    buyIntent.putExtra("product", product3.toString());
                    buyIntent.putExtra("date_until", "");
                    startActivityForResult(buyIntent, 1);
                });
            }

        } catch (JSONException e) {
            // A missing name or description throws out of the whole block, so no section after the
            // failing one is filled or shown. For example, a bad entry for id 11 leaves ids 2, 3
            // and 4 hidden even if they exist.
            Log.d("MyActivity", "AddPaidServicesActivity JSONException e = " + e.getLocalizedMessage());
        }
    }

    /**
     * Opens AdSharePromoActivity for the same ad and finishes, which removes this screen from the
     * back stack.
     */
    private void skip() {
        Intent intent = new Intent(this, AdSharePromoActivity.class);
        intent.putExtra("ad_id", ad_id);
        startActivity(intent);
        finish();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        MenuInflater mi = getMenuInflater();
        mi.inflate(R.menu.menu_skip, menu);

        // Saved so that the purchase callback can retitle the item later.
        this.menu = menu;
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();

        // The submit item from menu_skip runs skip both before and after a purchase; only its
        // title changes.
        if (id == R.id.menu_item_submit) {
            skip();
        }

        return super.onOptionsItemSelected(item);
    }

    // Back navigation is disabled on this screen.
    @Override
    public void onBackPressed() {
    }

    /**
     * Acts only on RESULT_OK with a product_id extra, so a cancelled purchase leaves the screen
     * unchanged. The request code is not checked.
     */
    @Override
    protected void onActivityResult(int request, int result, final Intent data) {
        super.onActivityResult(request, result, data);
        if (result == RESULT_OK && data != null && data.hasExtra("product_id")) {
            final Resources res = getResources();
            // The section is updated only after the ad is fetched again, so the date shown comes
            // from the server. If getAd does not complete, nothing is updated, not even the menu
            // title.
            getAd(ad_slug, () -> {
                // After any returned purchase the skip item is relabelled with the done text.
                menu.findItem(R.id.menu_item_submit).setTitle(getResources().getString(R.string.done));

                int service_bought_color = res.getColor(R.color.paid_product_color);
                // 0 matches no case, so a missing id changes only the menu title.
                int product_id = data.getIntExtra("product_id", 0);
                String date_until = "";
                // Ids 1, 9, 2, 3 and 4 show an until date from adObj, while 19 and 11 show a plain
                // bought message. Each case relies on its section having been shown in onCreate,
                // since the layout and button fields are only set there.
                switch (product_id) {
                    case 1: //VIP
                        vip_layout.setBackgroundColor(service_bought_color);
                        vip_btn.setVisibility(View.GONE);
                        // adObj always contains this key once getAd has run the callback, so the
                        // catch only satisfies the checked exception. An empty value gives a
                        // message with an empty date.
                        try {
                            date_until = adObj.getString("vipped_until");
                        } catch (JSONException ignore) {
                        }
                        TextView vip_added_txt = vip_layout.findViewById(R.id.vip_added_txt);
                        vip_added_txt.setText(getResources().getString(R.string.service_bought_until, date_until));
                        vip_added_txt.setVisibility(View.VISIBLE);
                        break;
                    case 9:
                        totop_layout.setBackgroundColor(service_bought_color);
                        totop_btn.setVisibility(View.GONE);
                        try {
                            date_until = adObj.getString("topped_until");
                        } catch (JSONException ignore) {
                        }
                        TextView totop_added_txt = totop_layout.findViewById(R.id.totop_added_txt);
                        totop_added_txt.setText(getResources().getString(R.string.service_bought_until, date_until));
                        totop_added_txt.setVisibility(View.VISIBLE);
                        break;
                    case 19:
                        instagrampost_layout.setBackgroundColor(service_bought_color);
                        instagrampost_btn.setVisibility(View.GONE);
                        TextView instagrampost_added_txt = instagrampost_layout.findViewById(R.id.instagrampost_added_txt);
                        instagrampost_added_txt.setText(getResources().getString(R.string.service_bought));
                        instagrampost_added_txt.setVisibility(View.VISIBLE);
                        break;
                    case 11:
                        instagrampromo_layout.setBackgroundColor(service_bought_color);
                        instagrampromo_btn.setVisibility(View.GONE);
                        TextView instagrampromo_added_txt = instagrampromo_layout.findViewById(R.id.instagrampromo_added_txt);
                        instagrampromo_added_txt.setText(getResources().getString(R.string.service_bought));
                        instagrampromo_added_txt.setVisibility(View.VISIBLE);
                        break;
                    case 2:
                        paint_layout.setBackgroundColor(service_bought_color);
                        paint_btn.setVisibility(View.GONE);
                        try {
                            date_until = adObj.getString("colored_until");
                        } catch (JSONException ignore) {
                        }
                        TextView paint_added_txt = paint_layout.findViewById(R.id.paint_added_txt);
                        paint_added_txt.setText(getResources().getString(R.string.service_bought_until, date_until));
                        paint_added_txt.setVisibility(View.VISIBLE);
                        break;
                    case 3:
                        autoup_layout.setBackgroundColor(service_bought_color);
                        autoup_btn.setVisibility(View.GONE);
                        try {
                            date_until = adObj.getString("autoup_until");
                        } catch (JSONException ignore) {
                        }
                        TextView autoup_added_txt = autoup_layout.findViewById(R.id.autoup_added_txt);
                        autoup_added_txt.setText(getResources().getString(R.string.service_bought_until, date_until));
                        autoup_added_txt.setVisibility(View.VISIBLE);
                        break;
                    case 4:
                        urgent_layout.setBackgroundColor(service_bought_color);
                        urgent_btn.setVisibility(View.GONE);
                        try {
                            date_until = adObj.getString("urgent_until");
                        } catch (JSONException ignore) {
                        }
                        TextView urgent_added_txt = urgent_layout.findViewById(R.id.urgent_added_txt);
                        urgent_added_txt.setText(getResources().getString(R.string.service_bought_until, date_until));
                        urgent_added_txt.setVisibility(View.VISIBLE);
                        break;
                }
            });
        }
    }

    /**
     * Fetches the ad by slug and, on a "success" outcome, replaces adObj with its expiry dates
     * before running onComplete. An array reply, a failure, a non-success outcome and a
     * JSONException all return without calling onComplete, so the caller's update is simply
     * skipped.
     */
    private void getAd(String ad_slug, final Runnable onComplete) {
        ApiRestClient.get("/" + endpoint + "/slug/" + ad_slug + "?no_counter=1", null, new JsonHttpResponseHandler() {

            @Override
            public void onSuccess(int statusCode, Header[] headers, JSONArray response) {

            }

            @Override
            public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
                try {
                    if (response != null && response.has("outcome") && response.getString("outcome").equals("success")) {
                        JSONObject ad = response.getJSONObject("data");

                        String vipped_until = "";
                        // Each date is formatted only when the key exists, is not JSON null and is
                        // non-empty; otherwise it stays "". For example, {"urgent_until": null}
                        // leaves urgent_until as "", and the urgent section then shows the
                        // bought-until text with an empty date.
                        if (ad.has("vipped_until") && !ad.isNull("vipped_until") && ad.getString("vipped_until").length() > 0)
                            vipped_until = Utilities.parseDateToFullTimestamp(ad.getString("vipped_until"));
                        String topped_until = "";
                        if (ad.has("topped_until") && !ad.isNull("topped_until") && ad.getString("topped_until").length() > 0)
                            topped_until = Utilities.parseDateToFullTimestamp(ad.getString("topped_until"));
                        String colored_until = "";
                        if (ad.has("colored_until") && !ad.isNull("colored_until") && ad.getString("colored_until").length() > 0)
                            colored_until = Utilities.parseDateToFullTimestamp(ad.getString("colored_until"));
                        String autoup_until = "";
                        if (ad.has("autoup_until") && !ad.isNull("autoup_until") && ad.getString("autoup_until").length() > 0)
                            autoup_until = Utilities.parseDateToFullTimestamp(ad.getString("autoup_until"));
                        String urgent_until = "";
                        if (ad.has("urgent_until") && !ad.isNull("urgent_until") && ad.getString("urgent_until").length() > 0)
                            urgent_until = Utilities.parseDateToFullTimestamp(ad.getString("urgent_until"));

                        // A fresh object replaces any earlier one, so only these five dates are
                        // kept and no other ad fields.
                        adObj = new JSONObject();

                        adObj.put("vipped_until", vipped_until);
                        adObj.put("topped_until", topped_until);
                        adObj.put("colored_until", colored_until);
                        adObj.put("autoup_until", autoup_until);
                        adObj.put("urgent_until", urgent_until);

                        // Runs only after adObj is filled, which is why the callback can read the
                        // dates.
                        onComplete.run();
                    }
                } catch (JSONException e) {
                }
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONObject errorResponse) {

            }

            @Override
            public void onFailure(int statusCode, Header[] headers, String responseString, Throwable throwable) {

            }
        });
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Reports a fixed screen name to Firebase Analytics each time the screen comes to the
        // foreground.
        this.mFirebaseAnalytics.setCurrentScreen(
                this,
                "Промо продать быстрее", null);
    }
}
