package com.selbevia.bazarkg.login;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;

import androidx.fragment.app.Fragment;

import com.selbevia.bazarkg.AppTestBase;
import com.selbevia.bazarkg.R;
import com.selbevia.bazarkg.ads.AdsListActivity;

import org.robolectric.shadows.ShadowAlertDialog;

/**
 * The home screen kept with its lifecycle, so that leaving it for another screen and coming back
 * resumes it (and its tabs) as on a device; and the login tabs' pages.
 */
abstract class AccountTestBase extends AppTestBase {

    /** The home screen that startApp opened (its controller is homeController). */
    AdsListActivity home;

    /** Follows home to the screen it started last, which now covers it. */
    <T extends Activity> T leaveHome(Class<T> next) {
        homeController.pause().stop();
        return follow(home, next);
    }

    /** The covering screen has closed: home shows again. */
    void backHome(Activity closed) {
        assertTrue(closed.getClass().getSimpleName() + " is still open", closed.isFinishing());
        homeController.restart().resume();
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Logs in from home's cabinet item through the login screens (phone tab, password step), as
     * AppTestBase.logIn, and comes back to home.
     */
    void signIn(String phoneDigits, String password) {
        home.findViewById(R.id.personal_cabinet_item).performClick();
        LoginActivity login = leaveHome(LoginActivity.class);
        View phonePage = page(login, "phone");
        ((EditText) phonePage.findViewById(R.id.phone_txt)).setText(phoneDigits);
        phonePage.findViewById(R.id.login_btn).performClick();
        View step = stepB(login);
        ((EditText) step.findViewById(R.id.password_txt)).setText(password);
        step.findViewById(R.id.login_btn).performClick();
        waitUntil("the login", login::isFinishing);
        backHome(login);
    }

    /** The root view of the login tab page of this type ("phone" or "email"). */
    static View page(LoginActivity login, String type) {
        for (Fragment f : login.getSupportFragmentManager().getFragments()) {
            if (f instanceof LoginStepAFragment) {
                for (Fragment p : f.getChildFragmentManager().getFragments()) {
                    if (type.equals(p.requireArguments().getString("type"))) {
                        return p.requireView();
                    }
                }
            }
        }
        throw new AssertionError("no " + type + " page");
    }

    /** Waits for a new alert dialog (the app's messages and confirmations) and returns it. */
    static AlertDialog dialogAfter(Runnable action) {
        AlertDialog before = ShadowAlertDialog.getLatestAlertDialog();
        action.run();
        waitUntil("a dialog", () -> ShadowAlertDialog.getLatestAlertDialog() != before
                && ShadowAlertDialog.getLatestAlertDialog().isShowing());
        return ShadowAlertDialog.getLatestAlertDialog();
    }

    /** Presses a dialog button; the dialog answers through the main looper. */
    static void press(AlertDialog dialog, int which) {
        dialog.getButton(which).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** A code that differs from the right one. */
    static String wrongCode(String code) {
        return (char) ('0' + (code.charAt(0) - '0' + 1) % 10) + code.substring(1);
    }

    static String message(AlertDialog dialog) {
        return shadowOf(dialog).getMessage().toString();
    }
}
