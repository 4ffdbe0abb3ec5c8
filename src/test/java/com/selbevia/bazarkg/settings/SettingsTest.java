/*
 * Checks the settings screen, the language choice, the about page and the feedback form by driving
 * activities and reading the views they show. A language chosen from the drawer or from settings
 * restarts the app: the old screen finishes, the launcher starts with a cleared task, and the home
 * screen opens in the new locale, which restarted() follows and checks. Server requests are
 * checked by taking the log size as a mark before an action and reading loggedSince(mark) after
 * it. Each test puts back the locale that was current when its test instance was created.
 */
package com.selbevia.bazarkg.settings;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.widget.EditText;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.recyclerview.widget.RecyclerView;

import com.selbevia.bazarkg.AppTestBase;
import com.selbevia.bazarkg.R;
import com.selbevia.bazarkg.SplashActivity;
import com.selbevia.bazarkg.ads.AdsListActivity;
import com.selbevia.bazarkg.common.SharedData;
import com.selbevia.bazarkg.helpers.bottomsheet.BottomSheetCustomFragment;
import com.selbevia.bazarkg.login.LoginActivity;
import com.selbevia.bazarkg.pages.AboutViewActivity;
import com.selbevia.bazarkg.pages.ContactUsView;
import com.selbevia.bazarkg.pages.SettingsActivity;
import com.yariksoffice.lingver.Lingver;

import org.junit.After;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowAlertDialog;

import java.util.List;
import java.util.Locale;

/** The settings screen, the language choice, about and "write to us". */
public class SettingsTest extends AppTestBase {

    /**
     * JUnit creates a new instance for each test, so this holds the language found before that
     * test.
     */
    private final String languageBefore = Locale.getDefault().getLanguage();

    /** Lingver keeps its locale for the whole JVM: the next test starts in the language this one found. */
    @After
    public void putTheLanguageBack() {
        Lingver.getInstance().setLocale(app, languageBefore);
    }

    /** Clicks the drawer item with the given identifier, as a user does with the drawer open. */
    static void clickDrawerItem(SharedData app, long identifier) {
        // The drawer must be open, and getPosition turns an item identifier into an adapter
        // position; the row is scrolled to and awaited so a holder exists to click.
        app.drawer.openDrawer();
        RecyclerView items = app.drawer.getRecyclerView();
        int position = app.drawer.getPosition(identifier);
        items.scrollToPosition(position);
        waitUntil("drawer item " + identifier, () -> items.findViewHolderForAdapterPosition(position) != null);
        items.findViewHolderForAdapterPosition(position).itemView.performClick();
    }

    /** Picks a language in the bottom sheet that the activity shows. */
    private static void chooseLanguage(FragmentActivity activity, String name) {
        waitUntil("the language sheet", () -> sheet(activity) != null);
        RecyclerView options = sheet(activity).requireView().findViewById(R.id.recycleView);
        // Only the laid-out children are searched, so the wanted language has to be on screen in
        // the sheet.
        for (int i = 0; i < options.getChildCount(); i++) {
            if (visibleTexts(options.getChildAt(i)).contains(name)) {
                options.getChildAt(i).performClick();
                return;
            }
        }
        // The failure lists every visible text so a renamed language shows up in the message.
        throw new AssertionError("no language " + name + " in " + visibleTexts(options));
    }

    private static BottomSheetCustomFragment sheet(FragmentActivity activity) {
        for (Fragment f : activity.getSupportFragmentManager().getFragments()) {
            // A sheet whose view is gone, for example after a recreate, does not count, so null
            // means no sheet is showing.
            if (f instanceof BottomSheetCustomFragment && f.getView() != null) {
                return (BottomSheetCustomFragment) f;
            }
        }
        return null;
    }

    /** The restart: the launcher opens anew and leads to the home screen in the chosen language. */
    private AdsListActivity restarted(Activity from, String language, String drawerLabel) {
        Intent restart = shadowOf(from).getNextStartedActivity();
        assertEquals(SplashActivity.class.getName(), restart.getComponent().getClassName());
        // The restart must clear the task, so no screen in the old language stays on the back
        // stack.
        assertTrue((restart.getFlags() & Intent.FLAG_ACTIVITY_CLEAR_TASK) != 0);
        assertTrue(from.isFinishing());
        assertEquals(language, SharedData.language);
        // The app stores "kg", but the resources' configuration reports "ky" for it; any other
        // code must match as it is.
        assertEquals(language.equals("kg") ? "ky" : language, from.getResources().getConfiguration().getLocales().get(0).getLanguage());

        Activity splash = Robolectric.buildActivity(SplashActivity.class, restart).setup().get();
        waitUntil("the launcher", () -> shadowOf(splash).peekNextStartedActivity() != null);
        AdsListActivity home = Robolectric.buildActivity(AdsListActivity.class, shadowOf(splash).getNextStartedActivity()).setup().get();
        RecyclerView drawer = app.drawer.getRecyclerView();
        // Identifier 23 is the drawer's language item; its label proves the rebuilt drawer uses
        // the new language.
        int position = app.drawer.getPosition(23);
        waitUntil("the drawer", () -> drawer.findViewHolderForAdapterPosition(position) != null);
        List<String> label = visibleTexts(drawer.findViewHolderForAdapterPosition(position).itemView);
        assertTrue(label.toString(), label.contains(drawerLabel));
        return home;
    }

    /** The drawer's language item and the settings' language row each handle the choice in their own screen. */
    @Test
    public void aLanguageChosenInTheDrawerOrTheSettingsRestartsTheAppInIt() {
        AdsListActivity home = startApp();
        clickDrawerItem(app, 23);
        chooseLanguage(home, "Russian");
        // The home screen after the restart is the one the second half of the test works from.
        home = restarted(home, "ru", "Language: russian");

        clickDrawerItem(app, 7);
        SettingsActivity settings = follow(home, SettingsActivity.class);
        // Row 1 of the settings list is the language row.
        row(settings, 1).performClick();
        chooseLanguage(settings, "Kyrgyz");
        restarted(settings, "kg", "Language: kyrgyz");
        // The choice is also saved in preferences under "locale".
        assertEquals("kg", app.getStringFromPref("locale"));
    }

    /** A turn of the screen closes the language sheet, and the row opens it again. */
    @Test
    public void theLanguageSheetClosesWhenTheScreenTurnsAndOpensAgain() {
        AdsListActivity home = startApp();
        clickDrawerItem(app, 7);
        SettingsActivity settings = follow(home, SettingsActivity.class);
        row(settings, 1).performClick();
        waitUntil("the language sheet", () -> sheet(settings) != null);
        // Recreating the settings screen's controller plays the part of a configuration change
        // such as a turn of the screen.
        SettingsActivity turned = (SettingsActivity) followed.get(followed.size() - 1).recreate().get();
        // Idling the main looper lets pending fragment work run before the fragments are
        // inspected.
        shadowOf(Looper.getMainLooper()).idle();
        for (Fragment f : turned.getSupportFragmentManager().getFragments()) {
            // No sheet fragment may be restored after the recreate.
            assertFalse(f instanceof BottomSheetCustomFragment);
        }
        row(turned, 1).performClick();
        chooseLanguage(turned, "Russian");
        restarted(turned, "ru", "Language: russian");
    }

    /** Reached from the login screen's menu: the link rows, the store, about, and no row for advertisers. */
    @Test
    public void theRowsOpenTheirLinksAndPages() {
        startApp();
        LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
        shadowOf(login).clickMenuItem(R.id.menu_item_settings);
        SettingsActivity settings = follow(login, SettingsActivity.class);
        // Indexed by row position; null marks rows that open no link or are checked separately,
        // such as row 4, the feedback form, and row 8, the about page.
        String[] links = {null, null, null, "https://www.market.example/help", null,
                "https://www.market.example/agreement", "https://www.market.example/privacy",
                "market://details?id=com.selbevia.bazarkg"};
        for (int i = 0; i < links.length; i++) {
            if (links[i] == null) continue;
            row(settings, i).performClick();
            Intent link = shadowOf(settings).getNextStartedActivity();
            assertEquals(Intent.ACTION_VIEW, link.getAction());
            // Each link row hands its URL to an ACTION_VIEW intent and starts nothing else.
            assertEquals(links[i], link.getDataString());
        }
        List<String> texts = visibleTexts(settings.findViewById(R.id.recycleView));
        assertFalse(texts.toString(), texts.contains("For advertisers"));

        row(settings, 8).performClick();
        AboutViewActivity about = follow(settings, AboutViewActivity.class);
        TextView text = about.findViewById(R.id.desc_txt);
        // The about text is filled in later, so the test waits for it to be non-empty.
        waitUntil("the about text", () -> text.getText().length() > 0);
        assertTrue(text.getText().toString(), text.getText().toString().contains("Buy and sell cars"));
        // The build version line must match this exact text.
        assertEquals("App version: 1.4.9", ((TextView) about.findViewById(R.id.build_version_txt)).getText().toString());
    }

    /**
     * Row 4 opens the feedback form; a valid submit shows a thanks dialog, logs a successful POST,
     * and its positive button closes the form.
     */
    @Test
    public void writingToUsSendsTheMessage() {
        AdsListActivity home = startApp();
        clickDrawerItem(app, 7);
        SettingsActivity settings = follow(home, SettingsActivity.class);
        row(settings, 4).performClick();
        ContactUsView contact = follow(settings, ContactUsView.class);
        ((EditText) contact.findViewById(R.id.email_txt)).setText("buyer@mail.example");
        ((EditText) contact.findViewById(R.id.feedback_txt)).setText("Please add a dark theme");
        int mark = server().log().size();
        shadowOf(contact).clickMenuItem(R.id.menu_item_submit);
        assertEquals("Thank you for review", dialogMessage("the thanks"));
        assertTrue(loggedSince(mark).contains("POST /user/feedback 200"));
        // The form closes only after the dialog's positive button is pressed.
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        waitUntil("the screen to close", contact::isFinishing);
    }

    /** An empty message is refused before sending; a malformed e-mail is refused by the server. */
    @Test
    public void anEmptyMessageOrABadEmailIsRefused() {
        startApp();
        ContactUsView contact = Robolectric.buildActivity(ContactUsView.class).setup().get();
        ((EditText) contact.findViewById(R.id.feedback_txt)).setText("   ");
        int mark = server().log().size();
        shadowOf(contact).clickMenuItem(R.id.menu_item_submit);
        assertEquals("Please fill your review", dialogMessage("the refusal"));
        // The empty message is refused on the device, so no feedback request reaches the log.
        assertFalse(loggedSince(mark).toString().contains("/user/feedback"));
        // The dialog is dismissed so the next dialogMessage reads the newer dialog.
        ShadowAlertDialog.getLatestAlertDialog().dismiss();

        ((EditText) contact.findViewById(R.id.email_txt)).setText("buyer at mail");
        ((EditText) contact.findViewById(R.id.feedback_txt)).setText("Hello");
        // The same mark is reused; this is safe because the first submit logged no feedback
        // request.
        shadowOf(contact).clickMenuItem(R.id.menu_item_submit);
        assertEquals("Error contact us", dialogMessage("the server's refusal"));
        // The malformed address passes the device checks and is refused by the server with 400.
        assertTrue(loggedSince(mark).contains("POST /user/feedback 400"));
        // After the error the form stays open so the user can correct the address.
        assertFalse(contact.isFinishing());
    }
}
