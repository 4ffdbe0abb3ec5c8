/*
 * Drives the companies screen against the local server and its seeded data. openCompanies taps the
 * first tile in the feed's first row and follows the started CompaniesActivity, and both tests
 * read the grid through the shared row and rowTexts helpers. The first test keeps the create
 * form's ActivityController, so that after the detour to login, pause then resume brings the same
 * form back before its keyed rows are used. The second test seeds 21 extra shops through the
 * server routes to force a second page, then checks that the form refuses a logged-in user with
 * the limit dialog.
 */
package com.selbevia.bazarkg.fav;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.selbevia.bazarkg.R;
import com.selbevia.bazarkg.ads.AdsListActivity;
import com.selbevia.bazarkg.company.CompaniesActivity;
import com.selbevia.bazarkg.company.CompanyDetailActivity;
import com.selbevia.bazarkg.company.CreateCompanyActivity;
import com.selbevia.bazarkg.login.LoginActivity;

import org.json.JSONException;
import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.List;

/** The companies' grid, reached from the feed's shops tile, and a new company made from its promo tile. */
public class CompaniesTest extends FavTestBase {

    /**
     * The shops tile is taken to be the first child of the first child of the tiles layout in the
     * feed's first row, and the click must start CompaniesActivity, which is the class follow is
     * given.
     */
    private static CompaniesActivity openCompanies(AdsListActivity home) {
        RecyclerView feed = home.findViewById(R.id.recycle_view);
        ViewGroup tiles = row(feed, 0).findViewById(R.id.topnav_category_layout);
        ((ViewGroup) tiles.getChildAt(0)).getChildAt(0).performClick();
        return follow(home, CompaniesActivity.class);
    }

    /**
     * Keys are resolved through the order of form.items, so this is usable only once items is
     * non-null; the tests wait for that before touching any row.
     */
    private static View formRow(CreateCompanyActivity form, String key) {
        return formRow(form, form.items, key);
    }

    /**
     * The description row keeps its text in description_txt, and every other keyed row used here
     * keeps it in title_txt.
     */
    private static void type(CreateCompanyActivity form, String key, String text) {
        ((EditText) formRow(form, key).findViewById(key.equals("description") ? R.id.description_txt : R.id.title_txt)).setText(text);
    }

    @Test
    public void promoTileCreatesACompanyThatIsListed() throws JSONException {
        // Two pictures are put in place before the app starts, and the permission to read them is
        // granted; later the logo takes index 1 and the banner index 0.
        putPictures("logo.jpg", "banner.jpg");
        shadowOf(app).grantPermissions(android.Manifest.permission.READ_MEDIA_IMAGES);
        AdsListActivity home = startApp();
        CompaniesActivity companies = openCompanies(home);
        RecyclerView grid = companies.findViewById(R.id.recycleView);
        // The adapter holds 2 items, yet the flattened texts have 3 strings: the promo tile gives
        // one, and the seeded company gives its name and description.
        waitUntil("the companies", () -> grid.getAdapter().getItemCount() == 2);
        assertEquals(List.of("Create magazine", "TechnoMarket", "Phones, laptops and accessories with a warranty"), rowTexts(grid));
        // Position 0 is the promo tile. Its screen is taken with open rather than follow, so the
        // controller is kept for the later pause and resume.
        row(grid, 0).performClick();
        ActivityController<CreateCompanyActivity> screen = open(companies, CreateCompanyActivity.class);
        CreateCompanyActivity form = screen.get();
        // Only the promo page's path and query are checked, not its host.
        assertTrue(shadowOf((WebView) form.findViewById(R.id.webView)).getLastLoadedUrl().contains("/shop-promo?app_view"));
        // Without a session, the create button leads to LoginActivity first.
        form.findViewById(R.id.create_magazine_btn).performClick();
        follow(form, LoginActivity.class);
        logIn("555100200", "seller123");
        // The kept form is brought back with pause then resume, as if returning from login, and
        // only then is items awaited.
        screen.pause().resume();
        waitUntil("the form", () -> form.items != null);
        form.findViewById(R.id.create_magazine_btn).performClick();
        // The second press, now logged in, shows the recycle_view that holds the form rows.
        assertTrue(form.findViewById(R.id.recycle_view).isShown());
        // An empty form is saved on purpose. The toast names the logo although the name and other
        // fields are empty too, so the logo is the first field checked.
        formRow(form, "savead").findViewById(R.id.postad_btn).performClick();
        TextView toast = ShadowToast.getLatestToast().getView().findViewById(R.id.text);
        // The expected text is the not-filled message, a newline, then the logo label in double
        // quotes.
        assertEquals(form.getString(R.string.field_not_filled) + "\n\"" + form.getString(R.string.magazine_logo) + "\"", toast.getText().toString());

        type(form, "name", "Aibek Motors");
        type(form, "description", "Used cars with a check");
        // The saved phones later hold only the login number with the +996 prefix.
        formRow(form, "phone_0").findViewById(R.id.switch_btn).performClick();
        formRow(form, "negotiable").findViewById(R.id.switch_btn).performClick();
        type(form, "address", "Bishkek, Manas 1");
        type(form, "email", "motors@mail.example");
        type(form, "website", "motors.example");
        type(form, "instagram", "aibek_motors");
        formRow(form, "logo").findViewById(R.id.choose_logo_btn).performClick();
        pickImages(form, 1);
        formRow(form, "banner").findViewById(R.id.choose_banner_btn).performClick();
        pickImages(form, 0);
        // request waits only until the server log gains a banner upload for dealer 2, the id after
        // the seeded company's 1 used in the page tests; the form finishing then marks the end of
        // the save.
        request("POST /dealer/2/image/banner 200", () -> formRow(form, "savead").findViewById(R.id.postad_btn).performClick());
        waitUntil("the form to close", form::isFinishing);

        // pull calls the grid's refresh listener directly, so that the grid reloads with the new
        // company.
        pull(companies.findViewById(R.id.swipeContainer));
        waitUntil("the new company", () -> rowTexts(grid).contains("Aibek Motors"));
        // Position 2 comes after the promo tile at 0 and the seeded company at 1.
        row(grid, 2).performClick();
        CompanyDetailActivity page = follow(companies, CompanyDetailActivity.class);
        waitUntil("its page", () -> "Used cars with a check".contentEquals(((TextView) page.findViewById(R.id.magazine_desc_txt)).getText()));
        page.findViewById(R.id.contacts_btn).performClick();
        // The contacts button starts an activity that carries the company as JSON in its data
        // extra, and the checks read that JSON instead of the contacts screen.
        JSONObject company = new JSONObject(shadowOf(page).getNextStartedActivity().getStringExtra("data"));
        assertEquals("[\"+996555100200\"]", company.getJSONArray("phones").toString());
        assertEquals(List.of("Bishkek, Manas 1", "motors@mail.example", "motors.example", "aibek_motors"), List.of(company.getString("address"),
                company.getString("email"), company.getString("website"), company.getString("instagram")));
        // Both image paths must begin with the local server's media prefix, which shows that both
        // uploads were stored.
        assertTrue(company.getString("logo_path").startsWith("http://localhost:8480/media/")
                && company.getString("banner_path").startsWith("http://localhost:8480/media/"));
    }

    @Test
    public void gridPagesAndFewAdsAreRefused() {
        // The 21 new shops plus the seeded one make 22 companies, so with the promo tile the full
        // grid has 23 items.
        for (int i = 1; i <= 21; i++) {
            shopOfAnotherUser("Shop " + i);
        }
        AdsListActivity home = startApp();
        CompaniesActivity companies = openCompanies(home);
        RecyclerView grid = companies.findViewById(R.id.recycleView);
        // The first page is the promo tile plus 20 companies, which makes 21.
        waitUntil("the first page", () -> grid.getAdapter().getItemCount() == 21);
        // Scrolling far past the end asks for the next page, and request waits for one more public
        // dealer GET in the server log than before.
        request("GET /public/dealer 200", () -> grid.scrollBy(0, 100000));
        // The second page adds the remaining 2 companies, which makes 23, so the last shop added
        // is now listed.
        waitUntil("the second page", () -> grid.getAdapter().getItemCount() == 23);
        assertTrue(rowTexts(grid).contains("Shop 21"));

        logIn("700300400", "user12345");
        row(grid, 0).performClick();
        CreateCompanyActivity form = follow(companies, CreateCompanyActivity.class);
        waitUntil("the form", () -> form.items != null);
        form.findViewById(R.id.create_magazine_btn).performClick();
        // The limit message is formatted with 10, and the form list stays hidden.
        assertEquals(form.getString(R.string.create_shop_limit_msg, "10"), shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage());
        assertTrue(!form.findViewById(R.id.recycle_view).isShown());
    }
}
