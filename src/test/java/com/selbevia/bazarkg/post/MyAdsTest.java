/*
 * Robolectric test of the my-ads screen for a logged-in seller: it checks the status label and the
 * list of active ads, switches the status twice through the choice dialog, then restores the one
 * inactive ad from its page. Each dialog item carries a status name and its count as "name - n".
 * After the restore, the detail page's result is handed back by hand so MyAdsActivity reloads its
 * counts and its list.
 */
package com.selbevia.bazarkg.post;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.selbevia.bazarkg.AppTestBase;
import com.selbevia.bazarkg.R;
import com.selbevia.bazarkg.ads.AdDetailActivity;
import com.selbevia.bazarkg.ads.AdsListActivity;
import com.selbevia.bazarkg.ads.MyAdsActivity;

import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;

import java.util.Arrays;

public class MyAdsTest extends AppTestBase {

    /**
     * The drawer's "my ads": the user's ads by status with the counts, the status choice filters
     * them, an ad opens its page, and a change made there reloads the list and the counts.
     */
    @Test
    public void myAdsJob() {
        AdsListActivity home = startApp();
        logIn("555100200", "seller123");
        // Drawer selection 10 must start MyAdsActivity, which follow then picks up.
        app.drawer.setSelection(10, true);
        MyAdsActivity myAds = follow(home, MyAdsActivity.class);
        RecyclerView list = myAds.findViewById(R.id.recycle_view);
        TextView status = myAds.findViewById(R.id.sort_txt);
        String active = app.getString(R.string.STATUS_ACTIVE), inactive = app.getString(R.string.STATUS_INACTIVE);
        // The list size and the label are awaited together, since either may be filled before the
        // other; the label reads the status name, " - " and the count.
        waitUntil("the active ads", () -> list.getAdapter().getItemCount() == 8 && status.getText().toString().equals(active + " - 8"));

        AlertDialog statuses = chooseStatus(myAds);
        assertEquals(Arrays.asList(active + " - 8", inactive + " - 1", app.getString(R.string.STATUS_PAID_AD_EXPIRED) + " - 1",
                app.getString(R.string.STATUS_INREVIEW) + " - 1", app.getString(R.string.STATUS_BLOCKED_BY_MODERATOR) + " - 2"),
                Arrays.asList(shadowOf(statuses).getItems()));
        // Item 4 is the fifth status, blocked by moderator, with a count of 2; the positive button
        // then confirms the choice.
        shadowOf(statuses).clickOnItem(4);
        statuses.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        waitUntil("the blocked and rejected ads", () -> list.getAdapter().getItemCount() == 2);
        String blocked = visibleTexts(list).toString();
        // Both blocked ads must appear among the list's visible texts.
        assertEquals(true, blocked.contains("Lawn mower") && blocked.contains("iPhone 11, 128 GB"));

        statuses = chooseStatus(myAds);
        // Item 1 is the inactive status, which holds a single ad.
        shadowOf(statuses).clickOnItem(1);
        statuses.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        waitUntil("the inactive ad", () -> list.getAdapter().getItemCount() == 1 && visibleTexts(list).contains("Lada Niva 2018"));

        list.findViewHolderForAdapterPosition(0).itemView.performClick();
        AdDetailActivity detail = follow(myAds, AdDetailActivity.class);
        // Restoring asks for confirmation in an alert dialog, and the detail page then finishes
        // with a result.
        waitUntil("the restore button", () -> detail.findViewById(R.id.active_btn).getVisibility() == View.VISIBLE);
        detail.findViewById(R.id.active_btn).performClick();
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        waitUntil("the restored ad", detail::isFinishing);
        // Robolectric does not deliver activity results on its own, so the detail page's result
        // code and intent are passed to MyAdsActivity here, which then reloads.
        shadowOf(myAds).receiveResult(detail.getIntent(), shadowOf(detail).getResultCode(), shadowOf(detail).getResultIntent());
        // With its only ad restored, the inactive count drops from 1 to 0; since that status stays
        // selected, the empty-list layout must show.
        waitUntil("the new counts", () -> status.getText().toString().equals(inactive + " - 0"));
        waitUntil("the empty list", () -> myAds.findViewById(R.id.noAds_layout).getVisibility() == View.VISIBLE);
    }

    /**
     * Opens the status dialog and idles the main looper so the dialog is showing before the latest
     * one is read; the caller must then click an item and the positive button.
     */
    private static AlertDialog chooseStatus(MyAdsActivity myAds) {
        myAds.findViewById(R.id.sort_order_layout).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        return ShadowAlertDialog.getLatestAlertDialog();
    }
}
