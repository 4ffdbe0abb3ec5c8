/*
 * Signs a user in through the login screens, then opens the personal cabinet tab on the home
 * screen and checks what it shows from the server's user info. Each cabinet row is then tapped in
 * turn. Robolectric records the intent that a tap starts without running the screen, so home stays
 * in front and the next row can be tapped straight away. Only the settings menu item is followed
 * into a real screen, at the end.
 */
package com.selbevia.bazarkg.login;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.selbevia.bazarkg.R;
import com.selbevia.bazarkg.ads.MyAdsActivity;
import com.selbevia.bazarkg.company.CompanyFollowersActivity;
import com.selbevia.bazarkg.company.EditCompanyActivity;
import com.selbevia.bazarkg.payment.PaymentHistoryView;
import com.selbevia.bazarkg.userprofile.UserBalanceActivity;
import com.selbevia.bazarkg.userprofile.UserSettingsActivity;

import org.json.JSONException;
import org.json.JSONObject;
import org.junit.Test;

/**
 * The personal cabinet tab: the user's /self/info and the pages it opens.
 */
public class CabinetTest extends AccountTestBase {

    @Test
    public void cabinetShowsTheUsersInfoAndOpensItsPages() throws JSONException {
        home = startApp();
        signIn("550500600", "dealer123");
        home.findViewById(R.id.personal_cabinet_item).performClick();
        TextView name = home.findViewById(R.id.username_txt);
        waitUntil("the cabinet", () -> "Bakyt".equals(name.getText().toString()));
        assertEquals("0 Edinits", text(R.id.balance_txt));
        assertEquals("My ads (17)", text(R.id.my_ads_txt));
        assertEquals("2 followers", text(R.id.count_followers_tx));
        assertEquals("1 following", text(R.id.count_following_tx));
        ImageView avatar = home.findViewById(R.id.user_image);
        // The avatar counts as loaded once the image view no longer holds a drawable made from the
        // placeholder resource.
        waitUntil("the avatar", () -> shadowOf(avatar.getDrawable()).getCreatedFromResId() != R.drawable.account_avatar);
        // This user has a company, so the create-company row is hidden and the own-company row is
        // shown.
        assertEquals(View.GONE, home.findViewById(R.id.create_magazine_lt).getVisibility());
        assertEquals(View.VISIBLE, home.findViewById(R.id.my_magazine_layout).getVisibility());

        // open() takes each intent off Robolectric's queue of started activities, so every
        // assertion sees the intent of the row just tapped.
        assertEquals(MyAdsActivity.class.getName(), open(R.id.myads_layout).getComponent().getClassName());
        Intent company = open(R.id.edit_magazine_lt);
        assertEquals(EditCompanyActivity.class.getName(), company.getComponent().getClassName());
        assertEquals("TechnoMarket", new JSONObject(company.getStringExtra("data")).getString("name"));
        Intent balance = open(R.id.fill_balance_btn);
        assertEquals(UserBalanceActivity.class.getName(), balance.getComponent().getClassName());
        assertEquals(0, balance.getIntExtra("balance", -1));
        assertEquals(PaymentHistoryView.class.getName(), open(R.id.payment_history_layout).getComponent().getClassName());
        // Both rows start the same screen. The loop string is both the row chosen and the endpoint
        // extra expected, so "following" must map to following_lt.
        for (String endpoint : new String[]{"followers", "following"}) {
            Intent follows = open(endpoint.equals("followers") ? R.id.followers_lt : R.id.following_lt);
            assertEquals(CompanyFollowersActivity.class.getName(), follows.getComponent().getClassName());
            assertEquals("d3a1e5f7c8", follows.getStringExtra("user_hash"));
            assertEquals(endpoint, follows.getStringExtra("endpoint"));
        }
        // The item is asserted first, so that a missing item fails here with a clear message and
        // not inside clickMenuItem.
        assertNotNull(shadowOf(home).getOptionsMenu().findItem(R.id.menu_item_settings));
        shadowOf(home).clickMenuItem(R.id.menu_item_settings);
        UserSettingsActivity settings = follow(home, UserSettingsActivity.class);
        assertEquals("Bakyt", ((TextView) settings.findViewById(R.id.username_txt)).getText().toString());
    }

    /**
     * Reads from home, so it is only meaningful after the cabinet has loaded.
     */
    private String text(int id) {
        return ((TextView) home.findViewById(id)).getText().toString();
    }

    /** Taps a cabinet row and returns the screen it starts. */
    private Intent open(int id) {
        home.findViewById(id).performClick();
        Intent next = shadowOf(home).getNextStartedActivity();
        // Fails when the tap started no screen.
        assertNotNull(next);
        return next;
    }
}
