/*
 * Drives the notifications flow end to end against the local test server: logging in, opening the
 * list from the bottom bar or the drawer, tapping rows, and launching the app from a push. Each
 * test goes through the activities by hand, taking the intent an activity started, checking its
 * target, and building that target with Robolectric. The unread count is checked in three places
 * that must agree: the home screen's badge, the drawer item's badge and the "badgeCount"
 * preference. Read marks are checked through the server's request log.
 */
package com.selbevia.bazarkg.settings;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.bottomnavigation.BottomNavigationView;
import com.selbevia.bazarkg.AppTestBase;
import com.selbevia.bazarkg.CommentsAdActivity;
import com.selbevia.bazarkg.R;
import com.selbevia.bazarkg.SplashActivity;
import com.selbevia.bazarkg.ads.AdDetailActivity;
import com.selbevia.bazarkg.ads.AdsListActivity;
import com.selbevia.bazarkg.chat.ChatActivity;
import com.selbevia.bazarkg.login.LoginActivity;
import com.mikepenz.materialdrawer.Drawer;
import com.mikepenz.materialdrawer.holder.StringHolder;
import com.mikepenz.materialdrawer.model.SecondaryDrawerItem;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Arrays;

/** The notifications list, its read marks and badge, and the routing of a tapped push. */
public class NotificationsTest extends AppTestBase {

    /**
     * Scrolls first so the RecyclerView binds a holder for that position, then waits because
     * layout is not immediate. The view is fetched again on each call, since recycled holders may
     * be gone after the list changes.
     */
    private static View row(RecyclerView list, int position) {
        list.scrollToPosition(position);
        waitUntil("row " + position, () -> list.findViewHolderForAdapterPosition(position) != null);
        return list.findViewHolderForAdapterPosition(position).itemView;
    }

    /** The badge of the notifications item in the drawer of the given screen. */
    private static String drawerBadge(Drawer drawer) {
        // Item 4 is the one these tests follow to the notifications screen; a null badge means
        // nothing is shown, so it becomes "" and string comparisons still work.
        StringHolder badge = ((SecondaryDrawerItem) drawer.getDrawerItem(4)).getBadge();
        return badge == null ? "" : String.valueOf(badge.getText());
    }

    /**
     * getNextStartedActivity consumes the intent, so each call checks the next start in order; if
     * nothing was started, the intent is null and the call fails.
     */
    private static Intent next(Activity from, Class<?> expected) {
        Intent intent = shadowOf(from).getNextStartedActivity();
        assertEquals(expected.getName(), intent.getComponent().getClassName());
        return intent;
    }

    /**
     * The dealer account starts with three unread notifications, so each read can be checked as
     * the count drops: 3, then 2, then 1.
     */
    @Test
    public void aTappedNotificationIsReadAndOpensWhatItPointsAt() {
        AdsListActivity home = startApp();
        logIn("550500600", "dealer123");
        TextView badge = app.badgeCount_txt;
        waitUntil("the unread count", () -> badge.getVisibility() == View.VISIBLE && badge.getText().toString().equals("3"));

        ((BottomNavigationView) home.findViewById(R.id.bottom_nav)).setSelectedItemId(R.id.notifications_item);
        // The list lives in ChatActivity; the controller is kept so the screen can later be paused
        // and resumed.
        ActivityController<ChatActivity> controller = Robolectric.buildActivity(ChatActivity.class, next(home, ChatActivity.class)).setup();
        ChatActivity chat = controller.get();
        Drawer drawer = app.drawer;
        RecyclerView list = chat.findViewById(R.id.recycleView);
        // Waits for three rows, the same number as the badge.
        waitUntil("the notifications", () -> list.getAdapter().getItemCount() == 3);
        assertTrue(visibleTexts(row(list, 0)).containsAll(Arrays.asList("HP ProBook 450, used", "Classifieds")));
        assertEquals("3", drawerBadge(drawer));

        // An ad's reminder: read on the server, the badges drop, and the ad's detail opens.
        row(list, 0).performClick();
        // With a default of 0, a missing "ad_id" extra fails the check against 20.
        assertEquals(20, next(chat, AdDetailActivity.class).getIntExtra("ad_id", 0));
        waitUntil("the badge to drop", () -> badge.getText().toString().equals("2"));
        assertEquals("2", drawerBadge(drawer));

        // A comment: the ad's detail opens its comments on that comment, which reads it.
        row(list, 1).performClick();
        Intent toDetail = next(chat, AdDetailActivity.class);
        assertEquals(5, toDetail.getIntExtra("ad_id", 0));
        assertEquals(5, toDetail.getIntExtra("comment_id", 0));
        AdDetailActivity detail = Robolectric.buildActivity(AdDetailActivity.class, toDetail).setup().get();
        // peekNextStartedActivity does not consume, so the wait leaves the intent for next() to
        // check and take.
        waitUntil("the comments", () -> shadowOf(detail).peekNextStartedActivity() != null);
        Robolectric.buildActivity(CommentsAdActivity.class, next(detail, CommentsAdActivity.class)).setup();
        // Tapping the comment row does not mark it read; the count in preferences drops from 2 to
        // 1 only after the comments screen opens.
        waitUntil("the read mark", () -> app.getIntFromPref("badgeCount") == 1);

        // Back on the list: both are shown read and the badges count what is left.
        controller.pause().resume();
        waitUntil("the badge to drop", () -> badge.getText().toString().equals("1"));
        assertEquals("1", drawerBadge(drawer));
        int white = chat.getResources().getColor(R.color.white);
        // A read row's background is a plain colour equal to white; the cast assumes a
        // ColorDrawable.
        waitUntil("the rows read", () -> ((ColorDrawable) row(list, 0).getBackground()).getColor() == white
                && ((ColorDrawable) row(list, 1).getBackground()).getColor() == white);
    }

    /** The drawer's item asks for a login first, then opens the list; a user without notifications sees the empty state. */
    @Test
    public void theDrawerItemNeedsALoginAndAnEmptyListSaysSo() {
        AdsListActivity home = startApp();
        // Before any login, the notifications item starts LoginActivity instead of the list.
        SettingsTest.clickDrawerItem(app, 4);
        next(home, LoginActivity.class);

        logIn("700300400", "user12345");
        SettingsTest.clickDrawerItem(app, 4);
        ChatActivity chat = Robolectric.buildActivity(ChatActivity.class, next(home, ChatActivity.class)).setup().get();
        View empty = chat.findViewById(R.id.noNotifications_layout);
        waitUntil("the empty state", () -> empty.getVisibility() == View.VISIBLE);
        // With no notifications the list is made INVISIBLE, not GONE.
        assertEquals(View.INVISIBLE, chat.findViewById(R.id.recycleView).getVisibility());
    }

    /** A notification that came after the list was empty shows when the list is back on screen. */
    @Test
    public void aNotificationThatCameAfterAnEmptyListShows() throws IOException {
        AdsListActivity home = startApp();
        logIn("700300400", "user12345");
        SettingsTest.clickDrawerItem(app, 4);
        ActivityController<ChatActivity> controller = Robolectric.buildActivity(ChatActivity.class, next(home, ChatActivity.class)).setup();
        ChatActivity chat = controller.get();
        View empty = chat.findViewById(R.id.noNotifications_layout);
        waitUntil("the empty state", () -> empty.getVisibility() == View.VISIBLE);

        // Meanwhile someone answers her comment under ad 1.
        HttpURLConnection reply = (HttpURLConnection) new URL("http://localhost:8480/ads/1/comment?comment_id=1&name=Aibek&comment=Yes").openConnection();
        // Posts a reply to comment 1 on ad 1 straight to the local test server, outside the app.
        reply.setRequestMethod("POST");
        assertEquals(200, reply.getResponseCode());

        // After the resume the new notification appears, the list shows, and the empty view is now
        // GONE.
        controller.pause().resume();
        RecyclerView list = chat.findViewById(R.id.recycleView);
        waitUntil("the notification", () -> list.getAdapter().getItemCount() == 1 && list.getVisibility() == View.VISIBLE);
        assertEquals(View.GONE, empty.getVisibility());
    }

    /** The launcher hands a tapped push to the home screen, which opens the screen its type names. */
    @Test
    public void eachPushTypeOpensItsScreen() {
        startApp();
        logIn("555100200", "seller123");
        // Each row holds the push type, its data as key/value pairs, the activity expected to
        // open, and, when that is null, the URI that an ACTION_VIEW intent must carry.
        Object[][] pushes = {
                {"message", new String[]{"userHash", "d3a1e5f7c8"}, ChatActivity.class, null},
                {"comment", new String[]{"ad_id", "5", "comment_id", "4"}, AdDetailActivity.class, null},
                {"archive_reminder", new String[]{"ad_id", "3", "notification_id", "1"}, AdDetailActivity.class, null},
                {"ad_block", new String[]{"ad_id", "9", "notification_id", "2"}, AdDetailActivity.class, null},
                {"product_expired", new String[]{"ad_id", "11", "product_id", "1", "notification_id", "4"}, AdDetailActivity.class, null},
                {"update", new String[]{"notification_id", "6"}, null, "market://details?id=com.selbevia.bazarkg"},
                {"marketing", new String[]{"notification_id", "1", "link", "https://www.market.example/sale"}, null, "https://www.market.example/sale"},
        };
        for (Object[] push : pushes) {
            Bundle data = new Bundle();
            data.putString("type", (String) push[0]);
            String[] extras = (String[]) push[1];
            // Keys and values alternate, so the array is read two entries at a time.
            for (int i = 0; i < extras.length; i += 2) data.putString(extras[i], extras[i + 1]);
            // Taking the log size as a mark limits later checks to the requests made for this
            // push.
            int mark = server().log().size();
            // The push data reaches the launcher as the extras of its intent, the way a tapped
            // notification hands it over.
            Activity splash = Robolectric.buildActivity(SplashActivity.class,
                    new Intent(app, SplashActivity.class).putExtras(data)).setup().get();
            waitUntil("the launcher", () -> shadowOf(splash).peekNextStartedActivity() != null);
            // The launcher forwards to the home screen, which is the activity that opens the
            // push's target.
            AdsListActivity home = Robolectric.buildActivity(AdsListActivity.class, shadowOf(splash).getNextStartedActivity()).setup().get();

            Intent opened = shadowOf(home).getNextStartedActivity();
            if (push[2] != null) {
                assertEquals(push[0].toString(), ((Class<?>) push[2]).getName(), opened.getComponent().getClassName());
            } else {
                assertEquals(Intent.ACTION_VIEW, opened.getAction());
                assertEquals(push[3], opened.getDataString());
            }
            if (data.containsKey("ad_id")) {
                // The push carries "ad_id" as a string, while the opened screen must get an int:
                // "5" must arrive as 5.
                assertEquals(Integer.parseInt(data.getString("ad_id")), opened.getIntExtra("ad_id", 0));
            }
            if (data.containsKey("notification_id")) {
                // Each push with a notification id is marked read on the server; for
                // archive_reminder with id "1" the log must show "POST /notification/1/read 200".
                String read = "POST /notification/" + data.getString("notification_id") + "/read 200";
                waitUntil(read, () -> loggedSince(mark).contains(read));
            }
        }
    }
}
