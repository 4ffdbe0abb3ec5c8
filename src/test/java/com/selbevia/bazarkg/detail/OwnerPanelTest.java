/*
 * Tests of the owner's controls on the ad page for the seller account: raising, deactivating,
 * restoring, deleting, editing, paid services and a blocked ad. Each test logs in, opens one of
 * the account's ads from the feed or by a push, acts on it and checks the result. Where the page
 * closes, handBack gives its result to the opener, and the test then waits for the feed or page to
 * reload.
 */
package com.selbevia.bazarkg.detail;

import static android.content.DialogInterface.BUTTON_NEGATIVE;
import static android.content.DialogInterface.BUTTON_POSITIVE;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.selbevia.bazarkg.R;
import com.selbevia.bazarkg.TermsActivity;
import com.selbevia.bazarkg.WriteToModeratorActivity;
import com.selbevia.bazarkg.ads.AdDetailActivity;
import com.selbevia.bazarkg.ads.AdsListActivity;
import com.selbevia.bazarkg.ads.EditAdActivity;
import com.selbevia.bazarkg.pages.BuyProductActivity;

import org.junit.Test;

import java.util.List;

/** The owner's panel on Aibek's own ads (1-12, 30). */
public class OwnerPanelTest extends DetailTestBase {

    @Test
    public void ownerRaisesHisAdOnceADay() {
        AdsListActivity home = loggedIn("555100200", "seller123");
        AdDetailActivity camry = openFromFeed(home, "Toyota Camry 2015");
        // The owner sees the edit panel instead of the complaint button.
        assertEquals(View.VISIBLE, camry.findViewById(R.id.edit_layout).getVisibility());
        assertEquals(View.GONE, camry.findViewById(R.id.complain_btn).getVisibility());
        // A successful raise shows a toast and closes the page. Its result makes the feed reload,
        // with the raised ad at index 1.
        assertEquals("Ad has been upped", toastAfter(camry.findViewById(R.id.up_btn)::performClick));
        assertTrue(camry.isFinishing());
        handBack(home, camry);
        RecyclerView feed = home.findViewById(R.id.recycle_view);
        waitUntil("the raised ad first in the feed", () -> rows(feed).get(1).contains("Toyota Camry 2015"));

        // The BMW was raised 20 hours ago: the server refuses and the page stays.
        AdDetailActivity bmw = openFromFeed(home, "BMW X5 2008");
        // When the server refuses, only the toast's opening words are fixed, and the page stays
        // open.
        assertTrue(toastAfter(bmw.findViewById(R.id.up_btn)::performClick).startsWith("An ad can be raised once a day"));
        assertFalse(bmw.isFinishing());
    }

    @Test
    public void ownerDeactivatesRestoresAndDeletesWithConfirmation() {
        AdsListActivity home = loggedIn("555100200", "seller123");
        AdDetailActivity bmw = openFromFeed(home, "BMW X5 2008");
        assertEquals("Are you sure to inactivate ad", dialogAfter(bmw.findViewById(R.id.inactivate_btn)::performClick));
        press(BUTTON_POSITIVE);
        // Deactivation finishes the page asynchronously after the server answers, so the test
        // waits for it.
        waitUntil("the ad deactivated", bmw::isFinishing);
        handBack(home, bmw);
        RecyclerView feed = home.findViewById(R.id.recycle_view);
        waitUntil("the feed without the ad", () -> !rows(feed).toString().contains("BMW X5 2008"));

        // A reminder push opens it by id: inactive, it can be restored or deleted.
        AdDetailActivity inactive = shown(openFromPush("archive_reminder", 1, 30));
        assertEquals("Ad inactive", ((TextView) inactive.findViewById(R.id.blockMsg_txt)).getText().toString());
        assertEquals("Are you sure to delete ad", dialogAfter(inactive.findViewById(R.id.delete_btn)::performClick));
        // The negative button on the delete dialog leaves the page open and the ad untouched.
        press(BUTTON_NEGATIVE);
        assertFalse(inactive.isFinishing());
        assertEquals("Are u sure want restore ad", dialogAfter(inactive.findViewById(R.id.active_btn)::performClick));
        // Restoring shows a toast and closes the page.
        assertEquals("Ad has been activated", toastAfter(() -> press(BUTTON_POSITIVE)));
        assertTrue(inactive.isFinishing());

        AdDetailActivity lada = shown(openFromPush("archive_reminder", 1, 3));
        dialogAfter(lada.findViewById(R.id.delete_btn)::performClick);
        press(BUTTON_POSITIVE);
        waitUntil("the ad deleted", lada::isFinishing);
        // Deleting closes the page and asks its opener to refresh.
        assertTrue(shadowOf(lada).getResultIntent().getBooleanExtra("doRefresh", false));
        // Opening the same id again gives a not-found dialog.
        assertEquals("This ad does not exist or was deleted", dialogAfter(() -> openFromPush("archive_reminder", 1, 3)));
    }

    @Test
    public void editedAdComesBackWithItsChanges() {
        AdsListActivity home = loggedIn("555100200", "seller123");
        AdDetailActivity bmw = openFromFeed(home, "BMW X5 2008");
        bmw.findViewById(R.id.edit_btn).performClick();
        EditAdActivity edit = follow(bmw, EditAdActivity.class);
        RecyclerView form = edit.findViewById(R.id.recycle_view);
        // The form's field order is not fixed. The title row is found by its old text, and the
        // save row by equality with the one-element list ["Save"]. If that list is missing,
        // indexOf returns -1 and row fails.
        waitUntil("the form", () -> form.getAdapter() != null && form.getAdapter().getItemCount() > 20);
        List<List<String>> rows = rows(form);
        int title = 0;
        while (!rows.get(title).contains("BMW X5 2008")) {
            title++;
        }
        ((EditText) row(form, title).findViewById(R.id.title_txt)).setText("BMW X5 2008, diesel");
        row(form, rows.indexOf(List.of("Save"))).findViewById(R.id.postad_btn).performClick();
        waitUntil("the saved ad", edit::isFinishing);

        // The edit result refreshes the page's own title, and going back then hands the change on
        // to the feed.
        handBack(bmw, edit);
        assertEquals("BMW X5 2008, diesel", ((TextView) bmw.findViewById(R.id.title_txt)).getText().toString());
        back(home, bmw);
        RecyclerView feed = home.findViewById(R.id.recycle_view);
        waitUntil("the feed with the new title", () -> rows(feed).toString().contains("BMW X5 2008, diesel"));
    }

    @Test
    public void paidServiceRowsOpenThePurchase() {
        AdDetailActivity camry = openFromFeed(loggedIn("555100200", "seller123"), "Toyota Camry 2015");
        camry.findViewById(R.id.product_vip_ad_layout).performClick();
        BuyProductActivity buy = follow(camry, BuyProductActivity.class);
        // The purchase screen receives the ad's slug, built from its id and title.
        assertEquals("1-toyota-camry-2015", buy.getIntent().getStringExtra("ad_slug"));
        assertEquals("VIP", ((TextView) buy.findViewById(R.id.title_txt)).getText().toString());
    }

    @Test
    public void blockedAdOffersTheRulesAndAWordToTheModerators() {
        loggedIn("555100200", "seller123");
        // An ad_block push for ad 9 opens the page with the blocking reason.
        AdDetailActivity mower = shown(openFromPush("ad_block", 2, 9));
        assertEquals("Ad blocked due following rules: The photos were taken from the internet",
                ((TextView) mower.findViewById(R.id.blockMsg_txt)).getText().toString());

        mower.findViewById(R.id.ad_rules_btn).performClick();
        TermsActivity terms = follow(mower, TermsActivity.class);
        TextView text = terms.findViewById(R.id.desc_txt);
        waitUntil("the terms", () -> text.getText().toString().startsWith("Terms of use"));

        mower.findViewById(R.id.write_moderator_btn).performClick();
        WriteToModeratorActivity write = follow(mower, WriteToModeratorActivity.class);
        // An empty message gives a dialog. A filled one posts to the ad's slug and shows a thanks
        // dialog, and confirming it closes the write screen.
        assertEquals("Message cannot be empty", dialogAfter(() -> shadowOf(write).clickMenuItem(R.id.menu_item_submit)));
        ((TextView) write.findViewById(R.id.message_txt)).setText("The photos are mine.");
        assertEquals("Thank you for review moderator will check",
                dialogAfter(() -> shadowOf(write).clickMenuItem(R.id.menu_item_submit)));
        assertTrue(requests().contains("POST /ads/9-lawn-mower/moderator 200"));
        press(BUTTON_POSITIVE);
        assertTrue(write.isFinishing());

        // The written word closes the ad's page too, asking its opener to refresh.
        handBack(mower, write);
        assertTrue(mower.isFinishing());
        assertTrue(shadowOf(mower).getResultIntent().getBooleanExtra("doRefresh", false));
    }
}
