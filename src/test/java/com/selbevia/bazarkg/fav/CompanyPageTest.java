/*
 * Exercises a company's page and the screens it opens, against the seeded server. A shop's ad is
 * found in the feed by scanning rows until one shows its seller layout. The first test taps the
 * ad's avatar and goes through AdsSellerActivity, while companyFromFeed taps the seller layout and
 * goes straight to the page. The search and edit screens are built from the intent the page
 * started, and their result code and intent are handed back to the page with receiveResult. The
 * tests differ in who is logged in: a regular user, the shop's owner, or nobody.
 */
package com.selbevia.bazarkg.fav;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.selbevia.bazarkg.R;
import com.selbevia.bazarkg.ads.AdsListActivity;
import com.selbevia.bazarkg.ads.AdsSellerActivity;
import com.selbevia.bazarkg.company.CompanyAboutActivity;
import com.selbevia.bazarkg.company.CompanyContactActivity;
import com.selbevia.bazarkg.company.CompanyDetailActivity;
import com.selbevia.bazarkg.company.CompanyFollowersActivity;
import com.selbevia.bazarkg.company.EditCompanyActivity;
import com.selbevia.bazarkg.login.LoginActivity;
import com.selbevia.bazarkg.pages.CategorySelectActivity;
import com.selbevia.bazarkg.search.SearchAdsActivity;

import org.json.JSONException;
import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowAlertDialog;

import java.util.List;

/** A company's page, reached from the avatar on one of its ads in the feed. */
public class CompanyPageTest extends FavTestBase {

    /**
     * Returns the view's text as a String; the id must name a TextView on that activity.
     */
    private static String text(android.app.Activity page, int id) {
        return ((TextView) page.findViewById(id)).getText().toString();
    }

    @Test
    public void adsAboutContactsFollowersAndSearchInTheShop() {
        // The app is started once so that logIn can run, and the feed used below comes from the
        // second start, after login.
        startApp();
        logIn("700300400", "user12345");
        AdsListActivity home = startApp();
        RecyclerView feed = home.findViewById(R.id.recycle_view);
        // The scan starts at 1, skipping the first row, and stops at the first ad whose seller
        // layout is shown, which marks a shop's ad.
        int shopAd = 1;
        while (!row(feed, shopAd).findViewById(R.id.seller_layout).isShown()) {
            shopAd++;
        }
        row(feed, shopAd).findViewById(R.id.user_image).performClick();
        AdsSellerActivity seller = follow(home, AdsSellerActivity.class);
        // AdsSellerActivity starts the company page on its own once it has loaded, so the test
        // waits for that started intent before following it.
        waitUntil("the company", () -> shadowOf(seller).peekNextStartedActivity() != null);
        CompanyDetailActivity page = follow(seller, CompanyDetailActivity.class);
        RecyclerView ads = page.findViewById(R.id.recycle_view);
        // 16 matches the "16 ads in the shop" counter checked just after.
        waitUntil("the company's ads", () -> ads.getAdapter().getItemCount() == 16);
        waitUntil("the company", () -> text(page, R.id.magazine_name_txt).equals("TechnoMarket"));
        assertEquals(List.of("16 ads in the shop", "2 followers", "1 following"), List.of(text(page, R.id.count_ads_txt),
                text(page, R.id.count_followers_tx), text(page, R.id.count_following_tx)));
        assertTrue(page.findViewById(R.id.unsubscribe_btn).isShown());
        // The menu fills in after the views. The edit item exists but stays hidden for a visitor
        // who does not own the shop.
        waitUntil("the menu", () -> page.toolbar.getMenu().findItem(R.id.menu_item_edit) != null);
        assertTrue(!page.toolbar.getMenu().findItem(R.id.menu_item_edit).isVisible());

        page.findViewById(R.id.info_layout).performClick();
        CompanyAboutActivity about = follow(page, CompanyAboutActivity.class);
        assertTrue(visibleTexts(about.getWindow().getDecorView()).contains("Phones, laptops and accessories with a warranty"));

        page.findViewById(R.id.contacts_btn).performClick();
        CompanyContactActivity contacts = follow(page, CompanyContactActivity.class);
        RecyclerView rows = contacts.findViewById(R.id.recycler_view);
        List<String> texts = rowTexts(rows);
        // The contact rows carry both phones, the site, the mail, the address and the opening
        // hours.
        assertTrue(texts.containsAll(List.of("+996550500600", "+996312900900", "https://technomarket.example",
                "shop@technomarket.example", "Bishkek, Chuy avenue 100", "Mon-Sat 9:00-19:00")));
        // Row 0 shows the Instagram icon. Row 2 shows WhatsApp and Viber but not Skype, and row 1
        // shows no WhatsApp.
        assertTrue(row(rows, 0).findViewById(R.id.instagram_img).isShown());
        View phone = row(rows, 2);
        assertTrue(phone.findViewById(R.id.whatsapp_ico).isShown() && phone.findViewById(R.id.viber_ico).isShown());
        assertTrue(!phone.findViewById(R.id.skype_ico).isShown() && !row(rows, 1).findViewById(R.id.whatsapp_ico).isShown());
        // Tapping the phone row posts to dealer 1's contact route. request waits for that post,
        // and a fragment sheet then appears.
        request("POST /dealer/1/contact 200", phone::performClick);
        waitUntil("the contact sheet", () -> contacts.getSupportFragmentManager().getFragments().size() > 0);
        View sheet = contacts.getSupportFragmentManager().getFragments().get(0).requireView();
        sheet.findViewById(R.id.call_action_lt).performClick();
        Intent call = shadowOf(contacts).getNextStartedActivity();
        assertEquals(Intent.ACTION_DIAL, call.getAction());
        // The dial URI encodes "+" as %2B, and the number is the second phone listed, so row 2
        // holds that phone.
        assertEquals("tel:%2B996312900900", call.getDataString());

        page.findViewById(R.id.followers_lt).performClick();
        CompanyFollowersActivity followers = follow(page, CompanyFollowersActivity.class);
        RecyclerView people = followers.findViewById(R.id.recycleView);
        // There are 2 followers but 4 texts: the first row shows a name, an ad count and the
        // subscription state, and the second row shows only a name.
        waitUntil("the followers", () -> people.getAdapter().getItemCount() == 2);
        assertEquals("Followers", followers.getTitle().toString());
        assertEquals(List.of("Aibek", "8 ads", "You subscribed", "Nurai"), rowTexts(people));
        // Unfollowing asks for confirmation, so its dialog's positive button is pressed. The
        // second click, which follows again, needs no confirmation.
        row(people, 0).findViewById(R.id.follow_btn).performClick();
        AlertDialog confirm = ShadowAlertDialog.getLatestAlertDialog();
        confirm.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        waitUntil("the unfollow", () -> rowTexts(people).contains("Subscribe"));
        row(people, 0).findViewById(R.id.follow_btn).performClick();
        waitUntil("the follow", () -> rowTexts(people).contains("You subscribed"));
        // The same activity class serves both lists, and the title tells them apart.
        page.findViewById(R.id.following_lt).performClick();
        CompanyFollowersActivity following = follow(page, CompanyFollowersActivity.class);
        RecyclerView followed = following.findViewById(R.id.recycleView);
        waitUntil("the followed", () -> followed.getAdapter().getItemCount() == 1);
        assertEquals("Following", following.getTitle().toString());
        assertEquals(List.of("Aibek", "8 ads", "You subscribed"), rowTexts(followed));

        shadowOf(page).clickMenuItem(R.id.menu_item);
        Intent started = shadowOf(page).getNextStartedActivity();
        // The search is built from the intent the menu started, so that its result can be fed back
        // to the page.
        SearchAdsActivity search = org.robolectric.Robolectric.buildActivity(SearchAdsActivity.class, started).setup().get();
        RecyclerView form = search.findViewById(R.id.recycle_view);
        // The shop sells only electronics: its search offers that category alone, with its children.
        formRow(search, search.items, "category").performClick();
        // The picker offers "all ads" plus the shop's single top category. Picking that category
        // puts its children at positions 1 to 3.
        RecyclerView offered = follow(search, CategorySelectActivity.class).findViewById(R.id.recycleView);
        assertEquals(List.of(search.getString(R.string.all_ads), "Electronics"), rowTexts(offered));
        row(offered, 1).performClick();
        assertEquals(List.of("Phones", "Computers", "Accessories"), rowTexts(offered).subList(1, 4));
        // The position of the has-video row is not fixed, so rows are scanned from 0 until one
        // shows that label.
        int video = 0;
        while (!visibleTexts(row(form, video)).contains(search.getString(R.string.has_video))) {
            video++;
        }
        row(form, video).findViewById(R.id.switch_btn).performClick();
        TextView show = search.findViewById(R.id.search_btn);
        // The search button's label ends with the number of matching ads in parentheses, and with
        // video required it reaches (1).
        waitUntil("the count", () -> show.getText().toString().endsWith("(1)"));
        show.performClick();
        // The search's result is handed back to the page, which then lists the one match and shows
        // filter_lt.
        shadowOf(page).receiveResult(started, shadowOf(search).getResultCode(), shadowOf(search).getResultIntent());
        waitUntil("the result", () -> ads.getAdapter().getItemCount() == 1);
        assertTrue(rowTexts(ads).contains("Samsung Galaxy A54") && page.findViewById(R.id.filter_lt).isShown());
        // Tapping the filter bar reloads the shop's ads from dealer 1's ads route, bringing the
        // count back to 16.
        request("GET /dealer/1/ads 200", () -> page.findViewById(R.id.filter_lt).performClick());
        waitUntil("all the ads", () -> ads.getAdapter().getItemCount() == 16);
    }

    /** A shop's ad in the feed: its seller badge opens the company. */
    private static CompanyDetailActivity companyFromFeed(AdsListActivity home) {
        RecyclerView feed = home.findViewById(R.id.recycle_view);
        // The scan is the same as in the first test, but clicking seller_layout itself opens
        // CompanyDetailActivity directly, with no AdsSellerActivity in between.
        int shopAd = 1;
        while (!row(feed, shopAd).findViewById(R.id.seller_layout).isShown()) {
            shopAd++;
        }
        row(feed, shopAd).findViewById(R.id.seller_layout).performClick();
        CompanyDetailActivity page = follow(home, CompanyDetailActivity.class);
        // The wait for the name hands callers a page that has already loaded.
        waitUntil("the company", () -> text(page, R.id.magazine_name_txt).equals("TechnoMarket"));
        return page;
    }

    @Test
    public void ownerEditsTheCompany() throws JSONException {
        putPictures("red.jpg", "blue.jpg");
        shadowOf(app).grantPermissions(android.Manifest.permission.READ_MEDIA_IMAGES);
        startApp();
        // The owner's account number is the one the company's phones report at the end.
        logIn("550500600", "dealer123");
        CompanyDetailActivity page = companyFromFeed(startApp());
        // The owner sees neither the subscribe nor the unsubscribe button, and the edit item is
        // both present and visible.
        assertTrue(!page.findViewById(R.id.subscribe_btn).isShown() && !page.findViewById(R.id.unsubscribe_btn).isShown());
        waitUntil("the owner's edit item", () -> page.toolbar.getMenu().findItem(R.id.menu_item_edit) != null
                && page.toolbar.getMenu().findItem(R.id.menu_item_edit).isVisible());
        shadowOf(page).clickMenuItem(R.id.menu_item_edit);
        Intent started = shadowOf(page).getNextStartedActivity();
        // The edit screen is built from the started intent rather than followed, so that its
        // result can be passed back.
        EditCompanyActivity edit = Robolectric.buildActivity(EditCompanyActivity.class, started).setup().get();
        waitUntil("the form", () -> edit.items != null);
        ((EditText) formRow(edit, edit.items, "description").findViewById(R.id.description_txt)).setText("Phones with two years of warranty");
        formRow(edit, edit.items, "logo").findViewById(R.id.choose_logo_btn).performClick();
        // The pictures are picked the other way round from CompaniesTest: index 0 for the logo and
        // 1 for the banner.
        pickImages(edit, 0);
        formRow(edit, edit.items, "banner").findViewById(R.id.choose_banner_btn).performClick();
        pickImages(edit, 1);
        // The save counts as sent once dealer 1's banner upload shows in the server log; the form
        // finishing then ends the edit.
        request("POST /dealer/1/image/banner 200", () -> formRow(edit, edit.items, "savead").findViewById(R.id.postad_btn).performClick());
        waitUntil("the form to close", edit::isFinishing);

        // The page gets the edit's result and shows the new description.
        shadowOf(page).receiveResult(started, shadowOf(edit).getResultCode(), shadowOf(edit).getResultIntent());
        waitUntil("the new text", () -> text(page, R.id.magazine_desc_txt).equals("Phones with two years of warranty"));
        page.findViewById(R.id.contacts_btn).performClick();
        JSONObject company = new JSONObject(shadowOf(page).getNextStartedActivity().getStringExtra("data"));
        // Neither image path may end in /logo.jpg or /banner.jpg any more.
        assertTrue(!company.getString("logo_path").endsWith("/logo.jpg") && !company.getString("banner_path").endsWith("/banner.jpg"));
        assertEquals("[\"+996550500600\"]", company.getJSONArray("phones").toString());
    }

    @Test
    public void followingWithoutLoginAndEmptyLists() {
        // With no session, subscribing sends the user to LoginActivity.
        CompanyDetailActivity page = companyFromFeed(startApp());
        page.findViewById(R.id.subscribe_btn).performClick();
        follow(page, LoginActivity.class);

        // The following list still loads without a session. Its one row offers Subscribe, and
        // tapping it ends in a dialog showing error_message.
        page.findViewById(R.id.following_lt).performClick();
        CompanyFollowersActivity following = follow(page, CompanyFollowersActivity.class);
        RecyclerView people = following.findViewById(R.id.recycleView);
        waitUntil("the followed", () -> people.getAdapter().getItemCount() == 1);
        assertEquals(List.of("Aibek", "8 ads", "Subscribe"), rowTexts(people));
        row(people, 0).findViewById(R.id.follow_btn).performClick();
        String refused = following.getString(R.string.error_message);
        // The dialog may not exist yet, so the null check comes before its message is read.
        waitUntil("the refusal", () -> ShadowAlertDialog.getLatestAlertDialog() != null
                && refused.contentEquals(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage()));

        // nobody follows Nurai; a new shop's owner follows nobody
        String[][] cases = {{"b0a7e2c9d4", "followers", "Followers", "No followers yet"},
                {shopOfAnotherUser("New Shop"), "following", "Following", "You follow nobody yet"}};
        // Each case builds the list straight from an intent with a user hash and an endpoint. The
        // title and the empty text follow the endpoint: Followers or Following, then its own empty
        // message.
        for (String[] c : cases) {
            Intent intent = new Intent(page, CompanyFollowersActivity.class).putExtra("user_hash", c[0]).putExtra("endpoint", c[1]);
            CompanyFollowersActivity none = Robolectric.buildActivity(CompanyFollowersActivity.class, intent).setup().get();
            View empty = none.findViewById(R.id.noData_layout);
            waitUntil("the empty list", empty::isShown);
            assertEquals(List.of(c[2], c[3]), List.of(none.getTitle().toString(), text(none, R.id.no_data_txt)));
        }
    }
}
