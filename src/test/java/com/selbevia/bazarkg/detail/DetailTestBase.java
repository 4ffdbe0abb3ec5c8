package com.selbevia.bazarkg.detail;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import androidx.recyclerview.widget.RecyclerView;

import com.selbevia.bazarkg.AppTestBase;
import com.selbevia.bazarkg.R;
import com.selbevia.bazarkg.SplashActivity;
import com.selbevia.bazarkg.ads.AdDetailActivity;
import com.selbevia.bazarkg.ads.AdsListActivity;
import com.selbevia.bazarkg.common.SharedData;

import org.json.JSONObject;
import org.junit.Before;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

/**
 * The ad page's ways in: the home screen kept with its controller (it comes back to the front
 * after a login), an ad tapped in the feed, a push or a link through the launcher; and what the
 * tests read: dialogs, the app's toasts, list rows and the server's answers.
 */
abstract class DetailTestBase extends AppTestBase {

    private int logStart;

    @Before
    public void markLog() {
        logStart = server().log().size();
    }

    /** The server's log lines ("METHOD /path status") of this test's requests. */
    protected List<String> requests() {
        return server().log().subList(logStart, server().log().size());
    }

    /** The launcher (with a push's extras or a link, if given), then the home screen with the feed. */
    protected static ActivityController<AdsListActivity> home(Intent launch) {
        Activity splash = Robolectric.buildActivity(SplashActivity.class, launch).setup().get();
        waitUntil("the launcher to open the home screen", () -> shadowOf(splash).peekNextStartedActivity() != null);
        ActivityController<AdsListActivity> home = Robolectric.buildActivity(AdsListActivity.class,
                shadowOf(splash).getNextStartedActivity()).setup();
        RecyclerView feed = home.get().findViewById(R.id.recycle_view);
        waitUntil("the feed", () -> feed.getAdapter() != null && feed.getAdapter().getItemCount() > 1);
        return home;
    }

    /** Logs in from the home screen, which then comes back to the front and loads the profile. */
    protected AdsListActivity loggedIn(String phoneDigits, String password) {
        ActivityController<AdsListActivity> home = home(null);
        home.pause();
        logIn(phoneDigits, password);
        home.resume();
        waitUntil("the profile", () -> app.getStringFromPref("selfInfoData") != null);
        return home.get();
    }

    /** The app started by a tapped push of this type about this ad, which opens the ad by its id. */
    protected static AdDetailActivity openFromPush(String type, int notificationId, int adId) {
        Intent push = new Intent().putExtra("type", type)
                .putExtra("notification_id", String.valueOf(notificationId)).putExtra("ad_id", String.valueOf(adId));
        return follow(home(push).get(), AdDetailActivity.class);
    }

    /** Taps the feed's card with this title and opens the ad's page. */
    protected static AdDetailActivity openFromFeed(AdsListActivity home, String title) {
        RecyclerView feed = home.findViewById(R.id.recycle_view);
        for (int i = 0; i < feed.getAdapter().getItemCount(); i++) {
            feed.scrollToPosition(i);
            shadowOf(Looper.getMainLooper()).idle();
            RecyclerView.ViewHolder row = feed.findViewHolderForAdapterPosition(i);
            if (row != null && visibleTexts(row.itemView).contains(title)) {
                row.itemView.performClick();
                return shown(follow(home, AdDetailActivity.class));
            }
        }
        throw new AssertionError("the feed has no card \"" + title + "\"");
    }

    /** Waits for the second answer about the ad, which fills the seller row. */
    protected static AdDetailActivity shown(AdDetailActivity detail) {
        waitUntil("the seller row", () -> ((TextView) detail.findViewById(R.id.username_txt)).getText().length() > 0);
        return detail;
    }

    /** The back key on the ad page, and its result handed to the feed that opened it. */
    protected static void back(AdsListActivity home, AdDetailActivity detail) {
        detail.onBackPressed();
        handBack(home, detail);
    }

    /** Hands the closed screen's result to the screen that opened it. */
    protected static void handBack(Activity opener, Activity closed) {
        assertTrue(closed.getClass().getSimpleName() + " is still open", closed.isFinishing());
        shadowOf(opener).receiveResult(closed.getIntent(), shadowOf(closed).getResultCode(), shadowOf(closed).getResultIntent());
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Builds the screen that this one started last, keeping its lifecycle. */
    protected static <T extends Activity> ActivityController<T> next(Activity from, Class<T> expected) {
        Intent intent = shadowOf(from).getNextStartedActivity();
        assertNotNull(expected.getSimpleName() + " was not started", intent);
        return Robolectric.buildActivity(expected, intent).setup();
    }

    /** Does the action, waits for the alert dialog that it shows, and gives its message. */
    protected static String dialogAfter(Runnable action) {
        AlertDialog before = ShadowAlertDialog.getLatestAlertDialog();
        action.run();
        waitUntil("a dialog", () -> ShadowAlertDialog.getLatestAlertDialog() != before
                && ShadowAlertDialog.getLatestAlertDialog().isShowing());
        return shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString();
    }

    /** Presses a button of the dialog shown last; it answers through the main looper. */
    protected static void press(int which) {
        ShadowAlertDialog.getLatestAlertDialog().getButton(which).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Does the action and waits for the toast that it shows; the app's toasts draw their own view. */
    protected static String toastAfter(Runnable action) {
        Toast before = ShadowToast.getLatestToast();
        action.run();
        waitUntil("a toast", () -> ShadowToast.getLatestToast() != null && ShadowToast.getLatestToast() != before);
        return ((TextView) ShadowToast.getLatestToast().getView().findViewById(R.id.text)).getText().toString();
    }

    /** The texts of each row of the list, in order. */
    protected static List<List<String>> rows(RecyclerView list) {
        List<List<String>> rows = new ArrayList<>();
        for (int i = 0; i < list.getAdapter().getItemCount(); i++) {
            rows.add(visibleTexts(row(list, i)));
        }
        return rows;
    }

    /** The row at this position, scrolled into view. */
    protected static View row(RecyclerView list, int position) {
        list.scrollToPosition(position);
        shadowOf(Looper.getMainLooper()).idle();
        return list.findViewHolderForAdapterPosition(position).itemView;
    }

    /** The data of the server's answer to a GET, asked with the app's token as the app asks. */
    protected static JSONObject serverData(String path) throws Exception {
        HttpURLConnection connection = (HttpURLConnection) new URL("http://localhost:8480" + path).openConnection();
        if (SharedData.token != null) {
            connection.setRequestProperty("Authorization", "Bearer " + SharedData.token);
        }
        try (InputStream in = connection.getResponseCode() < 400 ? connection.getInputStream() : connection.getErrorStream()) {
            return new JSONObject(new String(in.readAllBytes(), StandardCharsets.UTF_8)).getJSONObject("data");
        }
    }
}
