/*
 * Robolectric tests of posting an ad through PostAdActivity: openForm walks from the bottom bar
 * through the category screens to the form, and the tests fill rows by key, add phones through the
 * phone screen, pick photos after the permission step and submit. The main test follows the new ad
 * through paid services and the share screen, then restarts the app and checks the feed, my ads
 * and the ad's page, down to the bytes of the first photo. The other tests check that missing
 * values and a refused permission stop the flow before anything is sent, and that each added phone
 * gets its own row.
 */
package com.selbevia.bazarkg.post;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.daimajia.slider.library.SliderLayout;
import com.google.android.material.bottomnavigation.BottomNavigationView;
import com.selbevia.bazarkg.R;
import com.selbevia.bazarkg.ads.AdDetailActivity;
import com.selbevia.bazarkg.ads.AdSharePromoActivity;
import com.selbevia.bazarkg.ads.AdsListActivity;
import com.selbevia.bazarkg.ads.MyAdsActivity;
import com.selbevia.bazarkg.ads.PostAdActivity;
import com.selbevia.bazarkg.helpers.listsearch.ListSearchTableView;
import com.selbevia.bazarkg.pages.AddPaidServicesActivity;
import com.selbevia.bazarkg.pages.CategorySelectActivity;
import com.selbevia.bazarkg.userprofile.UserAddPhoneEmailActivity;

import org.junit.Test;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.net.URL;
import java.time.Duration;
import java.util.Arrays;
import java.util.List;

public class PostAdTest extends FormTestBase {

    /** The categories listed under the top category that openForm chose. */
    private List<String> lastCategories;

    /** "Post ad" down to a leaf category, the form filled in, then paid services and sharing. */
    @Test
    public void postAdJob() throws Exception {
        // Three pictures are put in place for the three picks pickImages makes further on.
        putPictures("red.jpg", "green.jpg", "blue.jpg");
        AdsListActivity home = startApp();
        logIn("555100200", "seller123");
        // Top category 0, then its child 0; lastCategories holds the child list that openForm saw.
        PostAdActivity post = openForm(home, 0, 0);
        assertEquals(Arrays.asList("Cars", "Motorcycles"), lastCategories);
        RecyclerView form = post.findViewById(R.id.recycle_view);

        type(row(form, post.items, "title"), R.id.title_txt, "Honda Jazz 2011");
        type(row(form, post.items, "description"), R.id.description_txt, "Small and thrifty");
        // Sheet rows are set by option position, not by text; currency option 1 goes with the "$4
        // 200" later expected on the page.
        choose(post, row(form, post.items, "currency"), 1);
        type(row(form, post.items, "price"), R.id.title_txt, "4200");
        choose(post, row(form, post.items, "field_2"), 1);
        type(row(form, post.items, "field_12"), R.id.title_txt, "2011");
        type(row(form, post.items, "field_3"), R.id.title_txt, "150000");
        // The switch row is toggled by a click; the page is later expected to show "There is" for
        // it.
        row(form, post.items, "field_4").findViewById(R.id.switch_btn).performClick();
        type(row(form, post.items, "field_5"), R.id.title_txt, "JHMGD38");
        // Option 1 of comment_allowed is expected to turn comments off, which the page's
        // comments_not_allowed text later confirms.
        choose(post, row(form, post.items, "comment_allowed"), 1);

        type(row(form, post.items, "video_url"), R.id.title_txt, "https://www.youtube.com/watch?v=dQw4w9WgXcQ");
        // The clock is moved on 500 ms so that work posted with a delay after the link was typed
        // can run; the thumbnail is then awaited.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
        waitUntil("the video's thumbnail", () -> row(form, post.items, "video_url").findViewById(R.id.youtube_thumbnail).getVisibility() == View.VISIBLE);

        choose(post, row(form, post.items, "region"), 2);
        choose(post, row(form, post.items, "town"), 0);
        // The district row opens a separate list screen rather than a sheet; its choice comes back
        // as an activity result that answer delivers, and the row joins the names with a comma and
        // a space.
        row(form, post.items, "district").findViewById(R.id.input_txt).performClick();
        ListSearchTableView districts = follow(post, ListSearchTableView.class);
        RecyclerView districtList = districts.findViewById(R.id.recycleView);
        assertEquals(Arrays.asList("Central district", "Cheryomushki"), visibleTexts(districtList));
        item(districtList, 1).performClick();
        answer(post, districts);
        assertEquals("Central district, Cheryomushki", ((TextView) row(form, post.items, "district").findViewById(R.id.input_txt)).getText().toString());

        // The add-phone button opens the phone screen; the nine typed digits are confirmed with
        // the code that codeFor gives for the same number in its +996 form, after which the screen
        // finishes and its result adds a phone_1 row.
        row(form, post.items, "addphone").findViewById(R.id.button_btn).performClick();
        UserAddPhoneEmailActivity addPhone = follow(post, UserAddPhoneEmailActivity.class);
        type(addPhone.getWindow().getDecorView(), R.id.phone_txt, "777123456");
        addPhone.findViewById(R.id.login_btn).performClick();
        waitUntil("the code step", () -> addPhone.findViewById(R.id.code_layout).getVisibility() == View.VISIBLE);
        type(addPhone.getWindow().getDecorView(), R.id.code_txt, codeFor("+996777123456"));
        waitUntil("the new phone", addPhone::isFinishing);
        answer(post, addPhone);
        assertTrue(post.items.containsKey("phone_1"));

        ViewGroup photos = row(form, post.items, "photo").findViewById(R.id.photoWrapper);
        // The first tap asks for the media permission: Robolectric records the request and starts
        // the system's request-permissions activity, and because nothing answers it, the test
        // grants the permission and calls onRequestPermissionsResult itself.
        photos.findViewById(R.id.addPhotoLayout).performClick();
        ShadowActivity.PermissionsRequest asked = shadowOf(post).getLastRequestedPermission();
        assertEquals(PackageManager.ACTION_REQUEST_PERMISSIONS, shadowOf(post).getNextStartedActivity().getAction());
        shadowOf(post.getApplication()).grantPermissions(asked.requestedPermissions);
        post.onRequestPermissionsResult(asked.requestCode, asked.requestedPermissions, new int[]{PackageManager.PERMISSION_GRANTED});
        pickImages(post, 0, 1, 2);
        // Three picks give four children, so the wrapper holds one child besides the thumbnails;
        // deleting the one at index 1 leaves three.
        assertEquals(4, photos.getChildCount());
        photos.getChildAt(1).findViewById(R.id.deleteThumb_btn).performClick();
        assertEquals(3, photos.getChildCount());
        // The first kept photo is compressed to JPEG at quality 100 so its bytes can be compared
        // with the image the server serves for the ad's first slide.
        ByteArrayOutputStream firstPicked = new ByteArrayOutputStream();
        post.photos.get(0).compress(Bitmap.CompressFormat.JPEG, 100, firstPicked);

        // Posting counts as done once the next activity, paid services, has been started; by then
        // exactly one POST /ads has been logged.
        row(form, post.items, "postad").findViewById(R.id.postad_btn).performClick();
        waitUntil("the paid services", () -> shadowOf(post).peekNextStartedActivity() != null);
        assertEquals(1, requests("POST /ads"));
        AddPaidServicesActivity paid = follow(post, AddPaidServicesActivity.class);
        // The slug is the new id, a hyphen, then the title lower-cased with spaces turned into
        // hyphens: id 7 with "Small Car 2011" would give "7-small-car-2011".
        int adId = paid.getIntent().getIntExtra("ad_id", 0);
        assertEquals(adId + "-honda-jazz-2011", paid.getIntent().getStringExtra("ad_slug"));
        // The photos are sent to the new ad's own images path in a single request.
        assertEquals(1, requests("POST /ads/" + adId + "/images"));
        // Submitting paid services leads to the share screen for the same ad id, whose title is
        // filled in asynchronously and so is awaited.
        shadowOf(paid).clickMenuItem(R.id.menu_item_submit);
        AdSharePromoActivity share = follow(paid, AdSharePromoActivity.class);
        assertEquals(adId, share.getIntent().getIntExtra("ad_id", 0));
        TextView shareTitle = share.findViewById(R.id.shareadd_title);
        waitUntil("the new ad's title", () -> shareTitle.getText().toString().equals("Honda Jazz 2011"));

        // The app started again shows it in the feed, and the cabinet's my ads opens its page.
        AdsListActivity again = startApp();
        assertTrue(visibleTexts(again.findViewById(R.id.recycle_view)).contains("Honda Jazz 2011"));
        ((BottomNavigationView) again.findViewById(R.id.bottom_nav)).setSelectedItemId(R.id.personal_cabinet_item);
        shadowOf(Looper.getMainLooper()).idle();
        again.findViewById(R.id.myads_layout).performClick();
        MyAdsActivity myAds = follow(again, MyAdsActivity.class);
        RecyclerView mine = myAds.findViewById(R.id.recycle_view);
        // The list is awaited until it is non-empty, and the new ad is expected at position 0.
        waitUntil("my ads", () -> mine.getAdapter().getItemCount() > 0);
        assertTrue(visibleTexts(item(mine, 0)).contains("Honda Jazz 2011"));
        item(mine, 0).performClick();
        AdDetailActivity detail = follow(myAds, AdDetailActivity.class);
        View page = detail.getWindow().getDecorView();
        // The page is awaited until the field_5 value shows, as the sign that the ad's details
        // have loaded.
        waitUntil("the ad's page", () -> visibleTexts(page).contains("JHMGD38"));
        List<String> shown = visibleTexts(page);
        // Every value typed or chosen on the form is expected among the page's texts: formatted
        // price, town and district, category path, field values, both phones and the comments
        // setting.
        for (String value : Arrays.asList("Honda Jazz 2011", "Small and thrifty", "$4 200", "Osh, Cheryomushki",
                "Transport / Cars", "Honda", "2011", "150000", "There is", "+996555100200", "+996777123456",
                "1/3", getString(R.string.comments_not_allowed))) {
            assertTrue(value + " not in " + shown, shown.contains(value));
        }
        // The first photo picked (of those kept) is the ad's first photo.
        try (InputStream first = new URL(((SliderLayout) detail.findViewById(R.id.image_slider)).getCurrentSlider().getUrl()).openStream()) {
            assertArrayEquals(firstPicked.toByteArray(), first.readAllBytes());
        }
    }

    /**
     * Missing required values (title, a field the category requires, a phone) are refused with
     * the form's messages and nothing is sent; a refused storage permission opens no picker.
     */
    @Test
    public void missingValuesAreRefused() {
        AdsListActivity home = startApp();
        logIn("555100200", "seller123");
        // Top category 1 and its first child; this category's form requires the Rooms field, as
        // the second toast shows.
        PostAdActivity post = openForm(home, 1, 0);
        assertEquals(Arrays.asList("Apartments for sale", "Apartments for rent"), lastCategories);
        RecyclerView form = post.findViewById(R.id.recycle_view);
        // The expected toast is field_not_filled, a newline and the field's name in double quotes;
        // this prefix holds the first two parts.
        String notFilled = getString(R.string.field_not_filled) + "\n\"";

        // The refusals come one field at a time: first the empty title, then, with title and
        // description filled, the category's required field.
        row(form, post.items, "postad").findViewById(R.id.postad_btn).performClick();
        assertEquals(notFilled + getString(R.string.title) + "\"", latestToast());
        type(row(form, post.items, "title"), R.id.title_txt, "Flat near the park");
        type(row(form, post.items, "description"), R.id.description_txt, "Third floor");
        row(form, post.items, "postad").findViewById(R.id.postad_btn).performClick();
        assertEquals(notFilled + "Rooms\"", latestToast());

        choose(post, row(form, post.items, "field_6"), 1);
        // Switching phone_0 off leaves no phone, which is refused in an alert dialog rather than a
        // toast.
        row(form, post.items, "phone_0").findViewById(R.id.switch_btn).performClick();
        row(form, post.items, "postad").findViewById(R.id.postad_btn).performClick();
        assertEquals(getString(R.string.one_phone_at_least_needed), latestDialogMessage());
        // The looper is idled so that any request the click might have posted would have run
        // before the log is checked for POST /ads.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(0, requests("POST /ads"));

        // The permission request is answered as denied with the same request code the form used:
        // an error dialog shows, and the last started activity is still the permission request, so
        // no picker opened.
        row(form, post.items, "photo").findViewById(R.id.addPhotoLayout).performClick();
        ShadowActivity.PermissionsRequest asked = shadowOf(post).getLastRequestedPermission();
        assertEquals(123, asked.requestCode);
        post.onRequestPermissionsResult(123, asked.requestedPermissions, new int[]{PackageManager.PERMISSION_DENIED});
        assertEquals(getString(R.string.error_occured_please_try_again), latestDialogMessage());
        // The last screen started is the system's permission request, not the picker.
        assertEquals(PackageManager.ACTION_REQUEST_PERMISSIONS, shadowOf(post).getNextStartedActivity().getAction());
    }

    /** Two numbers added in turn from the form each get their own phone row. */
    @Test
    public void twoAddedPhonesBothShow() {
        AdsListActivity home = startApp();
        logIn("555100200", "seller123");
        PostAdActivity post = openForm(home, 1, 0);
        RecyclerView form = post.findViewById(R.id.recycle_view);
        // Each pass opens the phone screen from the form, confirms one number and hands the result
        // back; the rows are then expected as phone_1 and phone_2 in the order added.
        for (String digits : Arrays.asList("777123456", "777654321")) {
            row(form, post.items, "addphone").findViewById(R.id.button_btn).performClick();
            UserAddPhoneEmailActivity addPhone = follow(post, UserAddPhoneEmailActivity.class);
            type(addPhone.getWindow().getDecorView(), R.id.phone_txt, digits);
            addPhone.findViewById(R.id.login_btn).performClick();
            waitUntil("the code step", () -> addPhone.findViewById(R.id.code_layout).getVisibility() == View.VISIBLE);
            type(addPhone.getWindow().getDecorView(), R.id.code_txt, codeFor("+996" + digits));
            waitUntil("the new phone", addPhone::isFinishing);
            answer(post, addPhone);
        }
        assertTrue(visibleTexts(row(form, post.items, "phone_1")).contains("+996777123456"));
        assertTrue(visibleTexts(row(form, post.items, "phone_2")).contains("+996777654321"));
    }

    /** Bottom bar's "post ad", the category at topIndex (its sister-app offer: post here), then its child. */
    private PostAdActivity openForm(AdsListActivity home, int topIndex, int childIndex) {
        ((BottomNavigationView) home.findViewById(R.id.bottom_nav)).setSelectedItemId(R.id.postad_item);
        // follow picks up the category screen that the bottom bar's post item starts.
        CategorySelectActivity categories = follow(home, CategorySelectActivity.class);
        RecyclerView list = categories.findViewById(R.id.recycleView);
        item(list, topIndex).performClick();
        // After the post-here button the same list shows the child categories, which
        // lastCategories records once the looper is idle.
        ShadowAlertDialog.getLatestAlertDialog().findViewById(R.id.postHere_btn).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        lastCategories = visibleTexts(list);
        item(list, childIndex).performClick();
        PostAdActivity post = follow(categories, PostAdActivity.class);
        // The form's adapter is set asynchronously, so callers get the screen only once it is
        // there.
        waitUntil("the form", () -> ((RecyclerView) post.findViewById(R.id.recycle_view)).getAdapter() != null);
        return post;
    }

    /**
     * Shorthand for the app's string resources.
     */
    private String getString(int id) {
        return app.getString(id);
    }
}
