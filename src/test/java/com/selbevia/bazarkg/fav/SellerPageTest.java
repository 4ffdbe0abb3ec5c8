/*
 * Drives the seller page under Robolectric. The test logs in, taps the avatar on the first ad card
 * of the feed, and checks the seller's ad list, the counters and the follow buttons against what
 * the server returns. follow hands over the activity that the previous screen started, and
 * waitUntil polls until the asynchronous loads settle, so each check on loaded text comes after a
 * wait. The second test walks from the seller's page through an ad's comments to another user's
 * page and back. It checks that the first page still holds its own ads and opens them.
 */
package com.selbevia.bazarkg.fav;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.selbevia.bazarkg.CommentsAdActivity;
import com.selbevia.bazarkg.R;
import com.selbevia.bazarkg.ads.AdDetailActivity;
import com.selbevia.bazarkg.ads.AdsListActivity;
import com.selbevia.bazarkg.ads.AdsSellerActivity;
import com.selbevia.bazarkg.complain.ComplainUserActivity;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowAlertDialog;

import java.util.List;

/** A private seller's page, opened from the avatar on the seller's ad in the feed. */
public class SellerPageTest extends FavTestBase {

    /**
     * Reads a view's current text as a String. The cast assumes the id names a TextView in the
     * page's layout; any other view type throws ClassCastException.
     */
    private static String text(AdsSellerActivity page, int id) {
        return ((TextView) page.findViewById(id)).getText().toString();
    }

    @Test
    public void sellersAdsCountersFollowAndComplaint() {
        // startApp runs once before logIn and again after it. Only the second home screen, started
        // with the session in place, is used below.
        startApp();
        logIn("700300400", "user12345");
        AdsListActivity home = startApp();
        RecyclerView feed = home.findViewById(R.id.recycle_view);
        // Row 0 of the feed holds the category tiles, so row 1 is the first ad card, and its
        // avatar opens that seller's page.
        row(feed, 1).findViewById(R.id.user_image).performClick();
        AdsSellerActivity page = follow(home, AdsSellerActivity.class);
        RecyclerView ads = page.findViewById(R.id.recycle_view);
        // The ad list and the profile load separately, so each gets its own wait. The counters are
        // asserted only after the profile name has arrived.
        waitUntil("the seller's ads", () -> ads.getAdapter().getItemCount() == 8);
        waitUntil("the profile", () -> text(page, R.id.username_txt).equals("Aibek"));
        assertEquals("8 ads of this user", text(page, R.id.count_ads_txt));
        assertEquals("1 following", text(page, R.id.count_following_tx));
        assertEquals("2 followers", text(page, R.id.count_followers_tx));

        // The click opens a confirmation dialog. The count changes only after the positive button
        // is pressed and the change is answered.
        page.findViewById(R.id.unsubscribe_btn).performClick();
        AlertDialog confirm = ShadowAlertDialog.getLatestAlertDialog();
        confirm.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // The text goes from "2 followers" to "1 follower", so the singular form is checked as
        // well.
        waitUntil("the unfollow", () -> text(page, R.id.count_followers_tx).equals("1 follower"));
        assertTrue(page.findViewById(R.id.subscribe_btn).isShown());

        // the server no longer counts the follow: a new visit shows it so
        AdsSellerActivity again = Robolectric.buildActivity(AdsSellerActivity.class, page.getIntent()).setup().get();
        // The same intent carries the same seller's extras, so this second instance fetches the
        // same profile anew rather than reusing the first page's state.
        waitUntil("the profile", () -> text(again, R.id.count_followers_tx).equals("1 follower"));
        assertEquals(View.VISIBLE, again.findViewById(R.id.subscribe_btn).getVisibility());
        // Following again brings the count back to 2 and swaps the buttons back, leaving the
        // follower count as the test first found it.
        again.findViewById(R.id.subscribe_btn).performClick();
        waitUntil("the follow", () -> text(again, R.id.count_followers_tx).equals("2 followers"));
        assertTrue(again.findViewById(R.id.unsubscribe_btn).isShown());

        // The complaint menu item opens the user complaint screen. Submitting before any text is
        // set is answered with the cannot-be-empty alert, read from the latest dialog.
        shadowOf(again).clickMenuItem(R.id.menu_item_complain);
        ComplainUserActivity complaint = follow(again, ComplainUserActivity.class);
        shadowOf(complaint).clickMenuItem(R.id.menu_item_submit);
        assertEquals(complaint.getString(R.string.complain_cannot_be_empty), shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage());
        ((EditText) complaint.findViewById(R.id.complaint_txt)).setText("Asks for prepayment");
        shadowOf(complaint).clickMenuItem(R.id.menu_item_submit);
        // The thanks alert arrives asynchronously, so it is polled for with waitUntil.
        // contentEquals compares the String with the dialog's CharSequence message.
        String thanks = complaint.getString(R.string.thank_you_for_review_moderator_will_check);
        waitUntil("the thanks", () -> thanks.contentEquals(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage()));
    }

    @Test
    public void aSecondSellersPageLeavesTheFirstPageItsOwnAds() throws Exception {
        AdsListActivity home = startApp();
        row(home.findViewById(R.id.recycle_view), 1).findViewById(R.id.user_image).performClick();
        AdsSellerActivity aibek = follow(home, AdsSellerActivity.class);
        RecyclerView ads = aibek.findViewById(R.id.recycle_view);
        waitUntil("the seller's ads", () -> ads.getAdapter().getItemCount() == 8);

        // From one of his ads, through its comments, to the page of the user who asked.
        int camry = 0;
        // Finds the index of the row that shows that ad's title. The search relies on the ad being
        // among the rows laid out on screen.
        while (!visibleTexts(row(ads, camry)).contains("Toyota Camry 2015")) {
            camry++;
        }
        row(ads, camry).performClick();
        AdDetailActivity detail = follow(aibek, AdDetailActivity.class);
        TextView comments = detail.findViewById(R.id.comments_btn);
        // The detail screen's comments button shows the count. Three comments are expected,
        // matching the three rows the thread then lists.
        waitUntil("the comments count", () -> comments.getText().toString().equals("3 comments"));
        comments.performClick();
        CommentsAdActivity thread = follow(detail, CommentsAdActivity.class);
        RecyclerView list = thread.findViewById(R.id.recycleView);
        waitUntil("the comments", () -> list.getAdapter().getItemCount() == 3);
        // Tapping the first commenter's avatar opens that user's own seller page.
        row(list, 0).findViewById(R.id.user_image).performClick();
        AdsSellerActivity nurai = follow(thread, AdsSellerActivity.class);
        waitUntil("the second seller", () -> text(nurai, R.id.username_txt).equals("Nurai"));
        // This user has no ads, so the page shows its empty layout. Waiting for it makes sure her
        // load has finished before the first page is checked again.
        waitUntil("her empty list", () -> nurai.findViewById(R.id.noAds_layout).getVisibility() == View.VISIBLE);

        // Back on the first page: still his eight ads, and a tap opens his ad from there.
        assertEquals(8, ads.getAdapter().getItemCount());
        // The first row's texts are captured before the tap, so they can be compared with the ad
        // that the detail screen receives.
        List<String> first = visibleTexts(row(ads, 0));
        row(ads, 0).performClick();
        AdDetailActivity opened = follow(aibek, AdDetailActivity.class);
        // The detail screen gets its ad as a JSON string extra named data. Its title must be one
        // of the texts on the tapped row; that would not hold if the row had been bound to the
        // second user's data.
        assertTrue(first.contains(new JSONObject(opened.getIntent().getStringExtra("data")).getString("title")));
    }
}
