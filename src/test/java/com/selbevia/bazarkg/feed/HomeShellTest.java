/*
 * Switches the home screen's tabs through the bottom bar and the app's drawer, checking which
 * fragment is visible and what title the toolbar shows. While logged out, the post, chats and
 * cabinet items start the login screen and leave the feed tab shown. After logIn, the same items
 * open their screens or the cabinet tab. tap idles the main looper after each click so that
 * fragment transactions have run before the checks.
 */
package com.selbevia.bazarkg.feed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.selbevia.bazarkg.R;
import com.selbevia.bazarkg.ads.AdsListActivity;
import com.selbevia.bazarkg.chat.ChatActivity;
import com.selbevia.bazarkg.login.LoginActivity;
import com.selbevia.bazarkg.pages.CategorySelectActivity;

import org.junit.Test;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/** The home screen's bottom bar and drawer switch between its tabs and open the screens behind a login. */
public class HomeShellTest extends FeedTestBase {

    @Test
    public void bottomBarAndDrawerSwitchTabsAndAskForALoginFirst() {
        AdsListActivity home = startApp();
        TextView title = home.findViewById(R.id.toolbar_txt);

        tap(home, R.id.favorites_item);
        assertTrue(home.favoritesFragment.isVisible());
        assertFalse(home.adsListFragment.isVisible());
        assertEquals("Favorites", title.getText().toString());
        tap(home, R.id.main_item);
        assertTrue(home.adsListFragment.isVisible());
        assertEquals("All regions", title.getText().toString());

        // Logged out, posting, the chats and the cabinet open the login screen instead.
        for (int item : new int[] {R.id.postad_item, R.id.notifications_item, R.id.personal_cabinet_item}) {
            // Each item must start LoginActivity. assertStarted pops the next started intent, so
            // every pass of the loop checks its own start.
            tap(home, item);
            assertStarted(home, LoginActivity.class);
        }
        // None of the refused items switched the tab away from the feed.
        assertTrue(home.adsListFragment.isVisible());

        // Drawer position 2 leads to favorites and position 8 back to the feed. Idling after each
        // selection lets the fragment switch finish.
        app.drawer.setSelection(2, true);
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(home.favoritesFragment.isVisible());
        app.drawer.setSelection(8, true);
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(home.adsListFragment.isVisible());

        // Once logged in, the same items no longer lead to the login screen.
        logIn("555100200", "seller123");
        tap(home, R.id.postad_item);
        assertStarted(home, CategorySelectActivity.class);
        tap(home, R.id.notifications_item);
        assertStarted(home, ChatActivity.class);
        tap(home, R.id.personal_cabinet_item);
        // The cabinet is a tab inside the home screen, not a separate activity.
        assertTrue(home.userCabinetFragment.isVisible());
        assertFalse(home.adsListFragment.isVisible());
        assertEquals("Personal cabinet", title.getText().toString());
    }

    /** A home screen made again (a rotation) shows the tab it switches to alone, not under the feed it had. */
    @Test
    public void aRecreatedHomeScreenShowsOneTabAtATime() {
        startApp();
        // recreate rebuilds the activity as a configuration change does. Switching tabs afterwards
        // must leave only the favorites fragment visible among all the fragments the manager
        // holds.
        AdsListActivity home = homeController.recreate().get();
        tap(home, R.id.favorites_item);
        List<Fragment> shown = new ArrayList<>();
        for (Fragment f : home.getSupportFragmentManager().getFragments()) {
            if (f.isVisible()) shown.add(f);
        }
        assertEquals(Collections.singletonList(home.favoritesFragment), shown);
    }

    /**
     * Clicks a bottom bar item by its menu id, then runs the pending main-thread work.
     */
    private static void tap(AdsListActivity home, int item) {
        home.bottomNavigationView.findViewById(item).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static void assertStarted(Activity from, Class<? extends Activity> expected) {
        assertEquals(expected.getName(), shadowOf(from).getNextStartedActivity().getComponent().getClassName());
    }
}
