/*
 * Robolectric UI tests that walk a logged-in owner from the ad list to one of their own ads and
 * into EditAdActivity, then check the form's loaded values and what saving sends. Each test
 * reaches the form by clicking through screens, takes each newly started activity with follow, and
 * polls asynchronous loads with waitUntil before touching views. Form rows are found by key in the
 * screen's items map through the row helper of FormTestBase. The server's request log, counted
 * from each test's start, shows which requests a save produced.
 */
package com.selbevia.bazarkg.post;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.bottomnavigation.BottomNavigationView;
import com.selbevia.bazarkg.R;
import com.selbevia.bazarkg.ads.AdDetailActivity;
import com.selbevia.bazarkg.ads.AdsListActivity;
import com.selbevia.bazarkg.ads.EditAdActivity;
import com.selbevia.bazarkg.ads.MyAdsActivity;

import org.junit.Test;

import java.util.Arrays;
import java.util.List;

public class EditAdTest extends FormTestBase {

    /**
     * The owner's ad page → edit: the form holds the ad's values and photos; changed values, a
     * photo removed and one added are saved, and the page shows the result.
     */
    @Test
    public void editAdJob() throws Exception {
        // Two pictures are put in place before the app starts, because the edit later picks images
        // at indexes 0 and 1.
        putPictures("yellow.jpg", "green.jpg");
        AdsListActivity home = startApp();
        logIn("555100200", "seller123");
        ((BottomNavigationView) home.findViewById(R.id.bottom_nav)).setSelectedItemId(R.id.personal_cabinet_item);
        // Idling the main looper after selecting the bottom bar's cabinet item lets the cabinet's
        // views, myads_layout among them, settle before the click below.
        shadowOf(Looper.getMainLooper()).idle();
        home.findViewById(R.id.myads_layout).performClick();
        MyAdsActivity myAds = follow(home, MyAdsActivity.class);
        AdDetailActivity detail = camryPage(myAds);
        View page = detail.getWindow().getDecorView();
        // The edit button's visibility is polled because the page fills in asynchronously; a click
        // before it shows could hit a hidden button.
        waitUntil("the owner's actions", () -> detail.findViewById(R.id.edit_btn).getVisibility() == View.VISIBLE);
        // The page shows "1/2" before editing; the edit below removes one existing photo and keeps
        // one new one, so "1/2" is expected again at the end.
        assertTrue(visibleTexts(page).contains("1/2"));
        detail.findViewById(R.id.edit_btn).performClick();
        EditAdActivity edit = follow(detail, EditAdActivity.class);
        RecyclerView form = edit.findViewById(R.id.recycle_view);
        waitUntil("the form", () -> form.getAdapter() != null);

        // The title EditText is kept in a variable because the empty-title check below clears this
        // very field.
        EditText title = row(form, edit.items, "title").findViewById(R.id.title_txt);
        assertEquals("Toyota Camry 2015", title.getText().toString());
        assertEquals("1450000", text(row(form, edit.items, "price"), R.id.title_txt));
        assertEquals("Toyota", text(row(form, edit.items, "field_2"), R.id.input_txt));
        assertEquals("4T1BF1FK5FU123456", text(row(form, edit.items, "field_5"), R.id.title_txt));
        assertEquals("Dzhal", text(row(form, edit.items, "district"), R.id.input_txt));
        ViewGroup photos = row(form, edit.items, "photo").findViewById(R.id.photoWrapper);
        // The wrapper starts with three children; deleting one, picking two and deleting one takes
        // the count 3 → 2 → 4 → 3, as asserted after the edits.
        assertEquals(3, photos.getChildCount());

        // An emptied title is refused before anything is sent.
        title.setText("");
        // Saving with the title emptied must fail on the device: the toast names the missing field
        // after a newline and in double quotes, and no PATCH /ads line may be logged since the
        // test began.
        row(form, edit.items, "savead").findViewById(R.id.postad_btn).performClick();
        assertEquals(app.getString(R.string.field_not_filled) + "\n\"" + app.getString(R.string.title) + "\"", latestToast());
        assertEquals(0, requests("PATCH /ads"));

        type(row(form, edit.items, "title"), R.id.title_txt, "Toyota Camry 2015, one owner");
        type(row(form, edit.items, "price"), R.id.title_txt, "1400000");
        // Option position 2 of the field_2 sheet replaces the loaded value; the page is expected
        // to show the new name once the ad is saved.
        choose(edit, row(form, edit.items, "field_2"), 2);
        photos = row(form, edit.items, "photo").findViewById(R.id.photoWrapper);
        // The thumbnail at index 1 is a photo already on the server, whose id its delete button
        // carries, which is why exactly one DELETE /ads/1/images/101 is expected after saving.
        deleteButton(photos, 1).performClick();
        // The media permission is granted up front, so tapping add photo can go straight to the
        // picker, without the permission request that PostAdTest steps through.
        shadowOf(edit.getApplication()).grantPermissions(Manifest.permission.READ_MEDIA_IMAGES);
        photos.findViewById(R.id.addPhotoLayout).performClick();
        pickImages(edit, 0, 1);
        // The last of the two picked images is deleted again, leaving one new photo for the single
        // POST /ads/1/images checked below.
        deleteButton(photos, photos.getChildCount() - 1).performClick();
        assertEquals(3, photos.getChildCount());

        row(form, edit.items, "savead").findViewById(R.id.postad_btn).performClick();
        // A successful save ends with the edit screen finishing; a null dialog message means no
        // error dialog was shown.
        waitUntil("the saved ad", edit::isFinishing);
        assertNull(latestDialogMessage());
        assertEquals(1, requests("DELETE /ads/1/images/101"));
        assertEquals(1, requests("POST /ads/1/images"));
        // The edit screen returns isEditSuccess true; answer then hands that result to the detail
        // page, since Robolectric does not pass results between activities on its own, and the
        // page is awaited until it shows the new title.
        Intent result = shadowOf(edit).getResultIntent();
        assertTrue(result.getBooleanExtra("isEditSuccess", false));
        answer(detail, edit);
        waitUntil("the changed page", () -> visibleTexts(page).contains("Toyota Camry 2015, one owner"));
        List<String> shown = visibleTexts(page);
        // The typed price 1400000 is expected back grouped by thousands with spaces and followed
        // by the currency word, as "1 400 000 som".
        for (String value : Arrays.asList("1 400 000 som", "BMW", "1/2")) {
            assertTrue(value + " not in " + shown, shown.contains(value));
        }
        // Leaving the changed page sets a result carrying doRefresh for the screen that opened it.
        detail.onBackPressed();
        assertTrue(shadowOf(detail).getResultIntent().hasExtra("doRefresh"));
    }

    /** The owner's ad saved untouched is saved: its loaded title and description count as filled. */
    @Test
    public void unchangedAdIsSaved() {
        AdsListActivity home = startApp();
        logIn("555100200", "seller123");
        // Here my ads is reached through the drawer rather than the bottom bar; both paths must
        // end in MyAdsActivity.
        app.drawer.setSelection(10, true);
        MyAdsActivity myAds = follow(home, MyAdsActivity.class);
        AdDetailActivity detail = camryPage(myAds);
        waitUntil("the owner's actions", () -> detail.findViewById(R.id.edit_btn).getVisibility() == View.VISIBLE);
        detail.findViewById(R.id.edit_btn).performClick();
        EditAdActivity edit = follow(detail, EditAdActivity.class);
        RecyclerView form = edit.findViewById(R.id.recycle_view);
        waitUntil("the form", () -> form.getAdapter() != null);

        // Save is pressed with nothing touched, so the loaded title and description must count as
        // filled; the save goes through and exactly one PATCH /ads is logged.
        row(form, edit.items, "savead").findViewById(R.id.postad_btn).performClick();
        waitUntil("the saved ad", edit::isFinishing);
        assertNull(latestDialogMessage());
        assertEquals(1, requests("PATCH /ads"));
    }

    /** The owner's Camry, opened from the list of his ads. */
    private static AdDetailActivity camryPage(MyAdsActivity myAds) {
        RecyclerView mine = myAds.findViewById(R.id.recycle_view);
        // The owner's list is expected to hold eight ads, the same count MyAdsTest reads from the
        // active status label; waiting for it means the list is filled before scanning.
        waitUntil("my ads", () -> mine.getAdapter().getItemCount() == 8);
        // Positions are scanned from 0 until a row's texts include the title; there is no upper
        // bound, so if the title is missing, item fails its not-null assertion once the position
        // passes the last row.
        int camry = 0;
        while (!visibleTexts(item(mine, camry)).contains("Toyota Camry 2015")) {
            camry++;
        }
        item(mine, camry).performClick();
        return follow(myAds, AdDetailActivity.class);
    }

    /**
     * Casting to TextView covers EditText rows too, as EditText extends TextView.
     */
    private static String text(View row, int field) {
        return ((TextView) row.findViewById(field)).getText().toString();
    }

    /** A thumbnail's delete button: its id is the photo's id on the server for photos already there. */
    private static View deleteButton(ViewGroup photos, int index) {
        // Child 1 of a thumbnail's group is taken as its delete button, so this relies on the
        // thumbnail layout's child order.
        return ((ViewGroup) photos.getChildAt(index)).getChildAt(1);
    }
}
