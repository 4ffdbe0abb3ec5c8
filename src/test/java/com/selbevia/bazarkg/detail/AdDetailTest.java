/*
 * Tests of an ad's detail page: what it shows, its photos and video, its contact sheet,
 * favourites, sharing, complaints and an ad the server lacks. Each test starts from the home
 * screen, given by home with an optional incoming intent, and reaches a page either by a feed
 * card's title or by a link. Screens opened from a page are caught with follow, and pages and
 * sheets are driven on the main looper, which the tests idle where posted work must run. The
 * private helpers at the end open the contact sheet, find the slider's page on screen, tap like a
 * finger and read the user's favourites from the server.
 */
package com.selbevia.bazarkg.detail;

import static android.content.DialogInterface.BUTTON_POSITIVE;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;

import com.daimajia.slider.library.SliderLayout;
import com.selbevia.bazarkg.R;
import com.selbevia.bazarkg.ads.AdDetailActivity;
import com.selbevia.bazarkg.ads.AdsListActivity;
import com.selbevia.bazarkg.ads.AdsSellerActivity;
import com.selbevia.bazarkg.company.CompanyDetailActivity;
import com.selbevia.bazarkg.complain.ComplainAdActivity;
import com.selbevia.bazarkg.helpers.FullScreenView;
import com.selbevia.bazarkg.helpers.bottomsheet.BottomSheetContactFragment;
import com.selbevia.bazarkg.helpers.youtube.YoutubePlayerActivity;

import org.json.JSONArray;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

/**
 * The test server holds the ads these tests open, among them the Toyota Camry with id 1, the Honda
 * Fit with id 2, an iPhone sold by a shop, and no ad 999.
 */
public class AdDetailTest extends DetailTestBase {

    @Test
    public void feedCardOpensTheAdWithItsSellerAndSimilarAds() {
        // The card is found in the feed by its title; the texts are then read from the page's
        // scroll view.
        AdDetailActivity detail = openFromFeed(home(null).get(), "Toyota Camry 2015");
        List<String> texts = visibleTexts(detail.findViewById(R.id.nested_scrollview));
        for (String shown : new String[]{"Toyota Camry 2015", "1 450 000 som", "Bishkek, Dzhal", "Transport / Cars",
                "154", "Car brand", "Toyota", "Year", "2015", "VIN", "4T1BF1FK5FU123456",
                "One owner, serviced at the dealer, winter tyres included.", "+996555100200", "Aibek", "8 ads of this user"}) {
            assertTrue(shown + " is not shown in " + texts, texts.contains(shown));
        }
        assertTrue(((TextView) detail.findViewById(R.id.created_txt)).getText().toString().startsWith("Added "));
        // The Camry has two slides, so the counter starts at 1/2.
        assertEquals("1/2", ((TextView) detail.findViewById(R.id.current_img_slide_txt)).getText().toString());
        // A visitor gets no owner's panel, and may complain.
        assertEquals(View.GONE, detail.findViewById(R.id.edit_layout).getVisibility());
        assertEquals(View.VISIBLE, detail.findViewById(R.id.complain_btn).getVisibility());

        detail.findViewById(R.id.userinfo_layout).performClick();
        // The seller's row opens the seller's other ads, keyed by the user's hash.
        assertEquals("5e11e7a1b2", follow(detail, AdsSellerActivity.class).getIntent().getStringExtra("user_hash"));

        // The other cars, which the page asks for by the ad's category.
        RecyclerView similar = detail.findViewById(R.id.similar_ads_view);
        waitUntil("the similar ads", () -> similar.getVisibility() == View.VISIBLE);
        // Each card of the similar list is read as the texts it shows, in list order.
        List<List<String>> cards = rows(similar);
        assertEquals(2, cards.size());
        assertTrue(cards.toString(), cards.get(0).contains("BMW X5 2008") && cards.get(1).contains("Honda Fit 2010"));
        similar.findViewHolderForAdapterPosition(0).itemView.performClick();
        // shown brings the newly opened page on screen before its title is read.
        AdDetailActivity bmw = shown(follow(detail, AdDetailActivity.class));
        assertEquals("BMW X5 2008", ((TextView) bmw.findViewById(R.id.title_txt)).getText().toString());
    }

    @Test
    public void photosOpenFullScreenAndTheVideoPlays() {
        // The Honda Fit has a photo and then a video, which the full-screen viewer shows as its
        // second page.
        AdDetailActivity detail = openFromFeed(home(null).get(), "Honda Fit 2010");
        SliderLayout slider = detail.findViewById(R.id.image_slider);
        shownPage(slider).performClick();
        FullScreenView full = follow(detail, FullScreenView.class);
        // The photo, then the video's picture; swiping to it and tapping plays the video.
        SliderLayout pages = full.findViewById(R.id.slider);
        // The move runs without animation, and idling the main looper lets the pager settle before
        // the shown page is looked for.
        pages.moveNextPosition(false);
        shadowOf(Looper.getMainLooper()).idle();
        // The full-screen page reacts to a tap, not a click, so tap sends a finger's down and up.
        tap(shownPage(pages).findViewById(R.id.imgDisplay));
        assertEquals("aqz-KE-bpKQ", shadowOf(detail).getNextStartedActivity().getStringExtra("video_id"));

        // Back on the page's own slider, the second slide is the video, and a click on it starts
        // the player.
        slider.moveNextPosition(false);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("2/2", ((TextView) detail.findViewById(R.id.current_img_slide_txt)).getText().toString());
        shownPage(slider).performClick();
        YoutubePlayerActivity player = follow(detail, YoutubePlayerActivity.class);
        assertEquals("aqz-KE-bpKQ", player.getIntent().getStringExtra("video_id"));
    }

    @Test
    public void fullScreenVideoPlaysAfterASimilarAdWasOpenedAndLeft() {
        // The feed card is found by scanning rows until one shows the Honda Fit's title.
        AdsListActivity home = home(null).get();
        RecyclerView feed = home.findViewById(R.id.recycle_view);
        int card = 0;
        while (!visibleTexts(row(feed, card)).contains("Honda Fit 2010")) {
            card++;
        }
        row(feed, card).performClick();
        ActivityController<AdDetailActivity> honda = next(home, AdDetailActivity.class);
        AdDetailActivity detail = shown(honda.get());
        RecyclerView similar = detail.findViewById(R.id.similar_ads_view);
        waitUntil("the similar ads", () -> similar.getVisibility() == View.VISIBLE);
        row(similar, 0).performClick();
        // The Honda's page is paused while the similar ad is on top, as it would be on a device.
        honda.pause();
        AdDetailActivity other = shown(follow(detail, AdDetailActivity.class));
        other.onBackPressed();
        // The other page's result is handed back and the Honda's page resumed, so the video's tap
        // is checked on a page that was left and came back.
        handBack(detail, other);
        honda.resume();

        shownPage(detail.findViewById(R.id.image_slider)).performClick();
        SliderLayout pages = follow(detail, FullScreenView.class).findViewById(R.id.slider);
        pages.moveNextPosition(false);
        shadowOf(Looper.getMainLooper()).idle();
        tap(shownPage(pages).findViewById(R.id.imgDisplay));
        Intent video = shadowOf(detail).getNextStartedActivity();
        // Without a started activity the intent is null, so the message says the video did not
        // play.
        assertNotNull("the video did not play", video);
        assertEquals("aqz-KE-bpKQ", video.getStringExtra("video_id"));
    }

    @Test
    public void linkOpensTheAdBySlugAndAShopsAdLeadsToTheShop() {
        // A link to the site's details path carries the ad's slug; the home screen opens the ad
        // from it.
        Intent link = new Intent(Intent.ACTION_VIEW, Uri.parse("https://www.classifieds.example/details/16-iphone-12-used"));
        AdDetailActivity detail = shown(follow(home(link).get(), AdDetailActivity.class));
        assertEquals("iPhone 12, used", ((TextView) detail.findViewById(R.id.title_txt)).getText().toString());
        detail.findViewById(R.id.userinfo_layout).performClick();
        CompanyDetailActivity shop = follow(detail, CompanyDetailActivity.class);
        // This ad belongs to a shop, so the seller's row opens the shop's page, with dealer id 1,
        // instead of a user's ads.
        assertEquals(1, shop.getIntent().getIntExtra("dealer_id", 0));
    }

    @Test
    public void phoneRowsOfferCallSmsCopyAndWhatsApp() {
        AdDetailActivity detail = openFromFeed(home(null).get(), "Toyota Camry 2015");
        String phone = "+996555100200";

        // The sheet's four actions are read in the order they are shown.
        View sheet = contactSheet(detail, R.id.contact_btn);
        assertEquals(Arrays.asList("Call", "Copy number", "Write SMS", "Write WhatsApp"), visibleTexts(sheet));
        sheet.findViewById(R.id.call_action_lt).performClick();
        // Calling asks for the call permission first; the test grants it and then gives the page
        // the permission's answer itself.
        assertEquals(Manifest.permission.CALL_PHONE, shadowOf(detail).getLastRequestedPermission().requestedPermissions[0]);
        shadowOf(app).grantPermissions(Manifest.permission.CALL_PHONE);
        detail.onRequestPermissionsResult(123, new String[]{Manifest.permission.CALL_PHONE}, new int[]{PackageManager.PERMISSION_GRANTED});
        Intent call = shadowOf(detail).getNextStartedActivity();
        assertEquals(Intent.ACTION_CALL, call.getAction());
        assertEquals("tel:" + phone, call.getDataString());

        // Each contact action closes the sheet, so the next one is opened again from the first
        // phone row.
        contactSheet(detail, 0).findViewById(R.id.sms_action_lt).performClick();
        assertEquals("sms:" + phone, shadowOf(detail).getNextStartedActivity().getDataString());

        View copy = contactSheet(detail, 0).findViewById(R.id.copy_action_lt);
        // Copying tells the user with a toast and puts the number on the clipboard.
        assertEquals("Number copied", toastAfter(copy::performClick));
        ClipboardManager clipboard = (ClipboardManager) app.getSystemService(Context.CLIPBOARD_SERVICE);
        assertEquals(phone, clipboard.getPrimaryClip().getItemAt(0).getText().toString());

        View whatsApp = contactSheet(detail, 0).findViewById(R.id.whatsapp_action_lt);
        // No WhatsApp is installed here, so the page answers with a dialog; the sheet was opened
        // four times in all, once by the contact button and three times from the phone row, and
        // the server counts each opening as a call to ad 1.
        assertEquals("Whatsapp not installed", dialogAfter(whatsApp::performClick));

        // Every opening of the sheet is counted by the server.
        waitUntil("the calls counted", () -> Collections.frequency(requests(), "POST /ads/1/call 200") == 4);
    }

    /** A turn of the screen closes the contact sheet, and the button opens it again. */
    @Test
    public void theContactSheetClosesWhenThePageTurnsAndOpensAgain() {
        AdDetailActivity detail = openFromFeed(home(null).get(), "Toyota Camry 2015");
        contactSheet(detail, R.id.contact_btn);
        // After the turn, the old sheet must not be restored in the new page.
        AdDetailActivity turned = shown((AdDetailActivity) followed.get(followed.size() - 1).recreate().get());
        // Idling lets the recreated page finish its fragment work before its fragments are
        // checked.
        shadowOf(Looper.getMainLooper()).idle();
        for (Fragment f : turned.getSupportFragmentManager().getFragments()) {
            assertFalse(f instanceof BottomSheetContactFragment);
        }
        View sheet = contactSheet(turned, R.id.contact_btn);
        assertEquals(Arrays.asList("Call", "Copy number", "Write SMS", "Write WhatsApp"), visibleTexts(sheet));
    }

    @Test
    public void favouriteOfAUserIsKeptByTheServerAndTheFeedHearsOfIt() {
        // A logged-in user's favourite is sent to the server, so the test reads the favourites
        // back from it.
        AdsListActivity home = loggedIn("700300400", "user12345");
        AdDetailActivity detail = openFromFeed(home, "Honda Fit 2010");
        assertEquals("Ad added to favorites", toastAfter(() -> shadowOf(detail).clickMenuItem(R.id.menu_item_favorite)));
        assertTrue(favourites().contains(2));
        back(home, detail);
        // The page tells the feed the new state in its result; -1 is the default, so a missing
        // extra fails the check.
        assertEquals(1, shadowOf(detail).getResultIntent().getIntExtra("is_favorite", -1));

        // The feed keeps the new state, so the ad opens as a favourite and the tap removes it.
        AdDetailActivity again = openFromFeed(home, "Honda Fit 2010");
        shadowOf(again).clickMenuItem(R.id.menu_item_favorite);
        // Removing waits for the request's dialog to close before the server's list is read.
        waitUntil("the answer", () -> !ShadowDialog.getLatestDialog().isShowing());
        assertFalse(favourites().contains(2));
        back(home, again);
        assertEquals(0, shadowOf(again).getResultIntent().getIntExtra("is_favorite", -1));
    }

    @Test
    public void favouriteOfAGuestIsKeptOnTheDeviceAndTheAdIsShared() {
        // A guest's favourites stay on the device as a set of ad ids held as strings.
        AdsListActivity home = home(null).get();
        AdDetailActivity detail = openFromFeed(home, "Honda Fit 2010");
        shadowOf(detail).clickMenuItem(R.id.menu_item_favorite);
        assertEquals(Collections.singleton("2"), app.getStringSet("favorites"));
        back(home, detail);

        AdDetailActivity again = openFromFeed(home, "Honda Fit 2010");
        shadowOf(again).clickMenuItem(R.id.menu_item_favorite);
        // A second tap removes the ad, leaving the set empty rather than missing.
        assertTrue(app.getStringSet("favorites").isEmpty());

        shadowOf(again).clickMenuItem(R.id.menu_item_share);
        Intent chooser = shadowOf(again).getNextStartedActivity();
        Intent share = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        // Sharing wraps the ad's site link, built from its slug, in a chooser; the link is read
        // from the chooser's extra.
        assertEquals("https://www.classifieds.example/details/2-honda-fit-2010", share.getStringExtra(Intent.EXTRA_TEXT));
    }

    @Test
    public void complaintAboutTheAdIsSentAndAnEmptyOneRefused() {
        AdDetailActivity detail = openFromFeed(home(null).get(), "Toyota Camry 2015");
        detail.findViewById(R.id.complain_btn).performClick();
        ComplainAdActivity complain = follow(detail, ComplainAdActivity.class);

        // An empty complaint is refused on the device, so no complaint request reaches the server.
        assertEquals("Complain cannot be empty", dialogAfter(() -> shadowOf(complain).clickMenuItem(R.id.menu_item_submit)));
        assertFalse(requests().contains("POST /ads/complain/1 200"));

        ((TextView) complain.findViewById(R.id.complaint_txt)).setText("The price is not real");
        assertEquals("Thank you for review moderator will check",
                dialogAfter(() -> shadowOf(complain).clickMenuItem(R.id.menu_item_submit)));
        assertTrue(requests().contains("POST /ads/complain/1 200"));
        // Pressing the dialog's positive button closes the complaint screen.
        press(BUTTON_POSITIVE);
        assertTrue(complain.isFinishing());
    }

    @Test
    public void anAdTheServerDoesNotHaveIsSaidSo() {
        home(null);
        // The ad id 999 is not on the server, so setting up the page ends in a dialog saying so.
        Intent intent = new Intent(app, AdDetailActivity.class).putExtra("ad_id", 999);
        assertEquals("This ad does not exist or was deleted",
                dialogAfter(() -> Robolectric.buildActivity(AdDetailActivity.class, intent).setup()));
    }

    /** The ids of the user's favourites, as the server lists them. */
    private static List<Integer> favourites() {
        // Any failure of the request or of reading the JSON becomes an AssertionError, so the
        // calling test fails there.
        try {
            List<Integer> ids = new ArrayList<>();
            // A single page of up to 100 favourites is read.
            JSONArray list = serverData("/ads/favourites/all?offset=0&limit=100").getJSONArray("list");
            for (int i = 0; i < list.length(); i++) {
                ids.add(list.getJSONObject(i).getInt("id"));
            }
            return ids;
        } catch (Exception e) {
            throw new AssertionError(e);
        }
    }

    /** Opens the contact sheet from this view (0: the first phone row) and gives its view. */
    private static View contactSheet(AdDetailActivity detail, int viewId) {
        // The id 0 is not a view id here; it means the first phone row of the page.
        View from = viewId == 0 ? ((ViewGroup) detail.findViewById(R.id.contactHolder_row)).getChildAt(0) : detail.findViewById(viewId);
        from.performClick();
        // The sheet is a fragment, added after the click, so the main looper is idled before the
        // fragments are searched.
        shadowOf(Looper.getMainLooper()).idle();
        for (Fragment f : detail.getSupportFragmentManager().getFragments()) {
            // Only a visible sheet counts, so one that is closing is passed over.
            if (f instanceof BottomSheetContactFragment && f.isVisible()) {
                return f.requireView();
            }
        }
        // With no visible sheet after the click, the test fails here.
        throw new AssertionError("no contact sheet is shown");
    }

    /** The slider's page that is on screen. */
    private static View shownPage(SliderLayout slider) {
        // The slider's first child holds the pager as its own first child.
        ViewGroup pager = (ViewGroup) ((ViewGroup) slider.getChildAt(0)).getChildAt(0);
        for (int i = 0; i < pager.getChildCount(); i++) {
            // The page on screen is the one whose left edge equals the pager's scroll; with pages
            // 360 px wide and a scroll of 360, that is the second page.
            if (pager.getChildAt(i).getLeft() == pager.getScrollX()) {
                return pager.getChildAt(i);
            }
        }
        throw new AssertionError("no page is on screen");
    }

    /** A finger's tap on the view, and the wait that tells it from the first tap of a double tap. */
    private static void tap(View view) {
        // Down and up come 50 ms apart at the same point, (10, 10), inside the view.
        long now = SystemClock.uptimeMillis();
        view.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 10, 10, 0));
        view.dispatchTouchEvent(MotionEvent.obtain(now, now + 50, MotionEvent.ACTION_UP, 10, 10, 0));
        // Waiting out the double-tap timeout lets a single tap be confirmed instead of held as the
        // start of a double tap.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ViewConfiguration.getDoubleTapTimeout()));
    }
}
