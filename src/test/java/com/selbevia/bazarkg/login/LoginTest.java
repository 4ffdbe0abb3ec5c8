/*
 * Drives the login screen from the different home items that require login, through both steps and
 * both tabs. Each test starts the app, leaves home for LoginActivity with leaveHome, and finds the
 * tab pages with page() and the second step with stepB. Server refusals show as alert dialogs,
 * which dialogAfter catches by comparing them with the dialog that was latest before the action.
 * After a login finishes, backHome resumes home, and the test checks that home now shows the
 * signed-in user's data. One test holds the app's HTTP requests on a blocked executor, so that the
 * user can leave a step before its answer arrives.
 */
package com.selbevia.bazarkg.login;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.tabs.TabLayout;
import com.loopj.android.http.AsyncHttpClient;
import com.selbevia.bazarkg.R;
import com.selbevia.bazarkg.common.SharedData;
import com.selbevia.bazarkg.company.CreateCompanyActivity;
import com.selbevia.bazarkg.models.CountryCodeItem;

import org.junit.Test;

import java.util.concurrent.CountDownLatch;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;

/**
 * Login and registration, from the home screen's "login required" places through the
 * two login steps against the stand-in server.
 */
public class LoginTest extends AccountTestBase {

    @Test
    public void existingUserLogsInByPhoneAfterAWrongPassword() {
        home = startApp();
        home.findViewById(R.id.personal_cabinet_item).performClick();
        LoginActivity login = leaveHome(LoginActivity.class);

        // The login screen offers exactly two tabs, phone first and e-mail second. Later tests
        // rely on this when they pick tab 1 for e-mail.
        TabLayout tabs = login.findViewById(R.id.tabLayout);
        assertEquals(2, tabs.getTabCount());
        assertEquals("PHONE", tabs.getTabAt(0).getText().toString());
        assertEquals("E-MAIL", tabs.getTabAt(1).getText().toString());

        View phonePage = page(login, "phone");
        Spinner countries = phonePage.findViewById(R.id.phonecode_sp);
        assertEquals("+996", ((CountryCodeItem) countries.getSelectedItem()).getId());
        EditText phone = phonePage.findViewById(R.id.phone_txt);
        phone.setText("555100200");
        // The phone field formats the nine digits as they are entered: 555100200 is shown as 555
        // 100 200.
        assertEquals("555 100 200", phone.getText().toString());
        phonePage.findViewById(R.id.login_btn).performClick();

        View step = stepB(login);
        // The second step shows the full login: +996 followed by the unformatted digits, giving
        // +996555100200.
        assertEquals("+996555100200", ((TextView) step.findViewById(R.id.login_txt)).getText().toString());
        assertEquals(View.VISIBLE, step.findViewById(R.id.password_layout).getVisibility());

        ((EditText) step.findViewById(R.id.password_txt)).setText("seller12");
        // dialogAfter records the latest dialog before the click, so only a dialog opened by this
        // login attempt is accepted.
        AlertDialog refused = dialogAfter(() -> step.findViewById(R.id.login_btn).performClick());
        assertEquals("Wrong phone number, e-mail or password", message(refused));
        // The negative button of the refusal is the forgot-password action, which the reset test
        // presses.
        assertEquals(login.getString(R.string.forgot_password), refused.getButton(DialogInterface.BUTTON_NEGATIVE).getText().toString());
        // The positive button only closes the refusal. The same step view is then reused for the
        // second attempt.
        press(refused, DialogInterface.BUTTON_POSITIVE);

        ((EditText) step.findViewById(R.id.password_txt)).setText("seller123");
        step.findViewById(R.id.login_btn).performClick();
        waitUntil("the login", login::isFinishing);
        assertTrue(SharedData.isLoggedIn);

        // back on the home screen: the badge, the cabinet and the favourites are the user's
        backHome(login);
        // The badge count is read from the app object once home has resumed after the login.
        waitUntil("the badge", () -> "2".equals(app.badgeCount_txt.getText().toString()));
        home.findViewById(R.id.personal_cabinet_item).performClick();
        TextView name = home.findViewById(R.id.username_txt);
        waitUntil("the cabinet", () -> "Aibek".equals(name.getText().toString()));
        home.findViewById(R.id.favorites_item).performClick();
        RecyclerView favourites = home.findViewById(R.id.recycleView);
        waitUntil("the favourites", () -> favourites.getAdapter().getItemCount() == 1);
    }

    /** Back from the password step, then out of the login, each while the server is still to answer. */
    @Test
    public void stepsLeftBeforeTheServerAnswersStayLeft() throws Exception {
        // Each half runs the app's request on a held thread pool and performs the leaving step
        // before any answer can arrive.
        home = startApp();
        home.findViewById(R.id.personal_cabinet_item).performClick();
        LoginActivity login = leaveHome(LoginActivity.class);
        View phonePage = page(login, "phone");
        ((EditText) phonePage.findViewById(R.id.phone_txt)).setText("555100200");
        phonePage.findViewById(R.id.login_btn).performClick();
        View step = stepB(login);
        ((EditText) step.findViewById(R.id.password_txt)).setText("seller123");

        // The login click queues the password request, and the back press returns to the tab
        // pages. The looper is idled before the pool is released, so the back press is handled
        // first.
        answerHeldAfter(() -> {
            step.findViewById(R.id.login_btn).performClick();
            login.onBackPressed();
            shadowOf(Looper.getMainLooper()).idle();
        });
        // The late answer must neither log in nor close the login screen, since the user had
        // already gone back from the password step.
        assertFalse(SharedData.isLoggedIn);
        assertFalse(login.isFinishing());

        // The phone page's login click queues the first-step request. The back press then closes
        // the login, and the controller added last to followed is driven through destroy, all
        // before the answer is let through.
        answerHeldAfter(() -> {
            phonePage.findViewById(R.id.login_btn).performClick();
            login.onBackPressed();
            followed.get(followed.size() - 1).pause().stop().destroy();
        });
        // The login was finished by the back press. The held answer must not log in after home is
        // resumed.
        backHome(login);
        assertFalse(SharedData.isLoggedIn);
    }

    /** Runs the steps while the app's requests wait unsent, then lets them go and runs their answers. */
    private static void answerHeldAfter(Runnable steps) throws Exception {
        // appClient() returns the app's AsyncHttpClient. Its thread pool is swapped so that
        // requests made during the steps cannot run.
        AsyncHttpClient client = appClient();
        CountDownLatch hold = new CountDownLatch(1);
        // The single thread is first given a task that blocks on the latch. Every request
        // submitted while this pool is set therefore queues behind it.
        ExecutorService held = Executors.newSingleThreadExecutor();
        held.execute(() -> {
            try {
                hold.await();
            } catch (InterruptedException e) {
                // Restores the interrupt flag, so that the worker thread still ends when the
                // executor shuts down.
                Thread.currentThread().interrupt();
            }
        });
        client.setThreadPool(held);
        steps.run();
        // A fresh pool is set before the latch opens. Any request made while handling the held
        // answers then runs normally instead of joining the closing executor.
        client.setThreadPool(Executors.newCachedThreadPool());
        hold.countDown();
        // shutdown still runs the queued requests. The 10-second await fails the test if they do
        // not finish.
        held.shutdown();
        assertTrue(held.awaitTermination(10, TimeUnit.SECONDS));
        // The answers are posted to the main looper, so idling it delivers them to the screens.
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void forgottenPasswordIsResetWithAMailedCode() {
        home = startApp();
        // When no user is logged in, the favourites tab shows a login prompt, and its button opens
        // the login screen.
        home.findViewById(R.id.favorites_item).performClick();
        View prompt = home.findViewById(R.id.noLoggedIn_lt);
        waitUntil("the favourites' login prompt", () -> prompt.getVisibility() == View.VISIBLE);
        prompt.findViewById(R.id.login_btn).performClick();
        LoginActivity login = leaveHome(LoginActivity.class);

        ((TabLayout) login.findViewById(R.id.tabLayout)).getTabAt(1).view.performClick();
        View mailPage = page(login, "email");
        // The e-mail page hides the phone input with its country spinner.
        assertEquals(View.GONE, mailPage.findViewById(R.id.phoneinput_layout).getVisibility());
        ((EditText) mailPage.findViewById(R.id.email_txt)).setText("nurai@mail.example");
        mailPage.findViewById(R.id.login_btn).performClick();

        View step = stepB(login);
        ((EditText) step.findViewById(R.id.password_txt)).setText("user1234");
        AlertDialog refused = dialogAfter(() -> step.findViewById(R.id.login_btn).performClick());
        // The negative button is "forgot password". It hides the password field and has a code
        // sent to the e-mail.
        press(refused, DialogInterface.BUTTON_NEGATIVE);
        assertEquals(View.GONE, step.findViewById(R.id.password_layout).getVisibility());
        View resend = step.findViewById(R.id.sendCode_btn);
        // Right after sending, the resend button is visible but disabled.
        waitUntil("the code to be sent", () -> resend.getVisibility() == View.VISIBLE && !resend.isEnabled());

        ((EditText) step.findViewById(R.id.code_txt)).setText(codeFor("nurai@mail.example"));
        waitUntil("the new password form", () -> step.findViewById(R.id.login_finish_layout).getVisibility() == View.VISIBLE);
        ((EditText) step.findViewById(R.id.newpassword_txt)).setText("nurai2025");
        ((EditText) step.findViewById(R.id.renewpassword_txt)).setText("nurai2026");
        // The two new passwords differ by one character, so saving is refused before anything else
        // happens.
        AlertDialog mismatch = dialogAfter(() -> step.findViewById(R.id.saveLogin_btn).performClick());
        assertEquals(login.getString(R.string.passwords_not_match), message(mismatch));
        ((EditText) step.findViewById(R.id.renewpassword_txt)).setText("nurai2025");
        step.findViewById(R.id.saveLogin_btn).performClick();
        waitUntil("the login", login::isFinishing);

        backHome(login);
        RecyclerView favourites = home.findViewById(R.id.recycleView);
        // Once home resumes, the favourites tab is still selected and now lists this user's three
        // entries.
        waitUntil("Nurai's favourites", () -> favourites.getAdapter().getItemCount() == 3);
        // Logs in again with the new password through the inherited logIn, which confirms the
        // server kept the reset password.
        logIn("700300400", "nurai2025");
    }

    @Test
    public void newUserRegistersWithATextedCode() {
        home = startApp();
        // The post-ad item also requires a login.
        home.findViewById(R.id.postad_item).performClick();
        LoginActivity login = leaveHome(LoginActivity.class);

        View phonePage = page(login, "phone");
        Spinner countries = phonePage.findViewById(R.id.phonecode_sp);
        countries.setSelection(1);
        EditText phone = phonePage.findViewById(R.id.phone_txt);
        phone.setText("7011234567");
        // With this code, ten digits are grouped 3-3-2-2: 7011234567 is shown as 701 123 45 67.
        assertEquals("701 123 45 67", phone.getText().toString());
        phonePage.findViewById(R.id.login_btn).performClick();

        View step = stepB(login);
        assertEquals("+77011234567", ((TextView) step.findViewById(R.id.login_txt)).getText().toString());
        // No password field: the number has no account, so the step goes straight to a texted
        // code.
        assertEquals(View.GONE, step.findViewById(R.id.password_layout).getVisibility());
        View resend = step.findViewById(R.id.sendCode_btn);
        waitUntil("the code to be sent", () -> resend.getVisibility() == View.VISIBLE);
        ((EditText) step.findViewById(R.id.code_txt)).setText(codeFor("+77011234567"));
        waitUntil("the password form", () -> step.findViewById(R.id.login_finish_layout).getVisibility() == View.VISIBLE);
        ((EditText) step.findViewById(R.id.newpassword_txt)).setText("kanat2025");
        ((EditText) step.findViewById(R.id.renewpassword_txt)).setText("kanat2025");
        step.findViewById(R.id.saveLogin_btn).performClick();
        waitUntil("the registration", login::isFinishing);

        backHome(login);
        home.findViewById(R.id.personal_cabinet_item).performClick();
        TextView ads = home.findViewById(R.id.my_ads_txt);
        // A fresh account shows no ads, no followers and the default user name.
        waitUntil("the new user's cabinet", () -> ads.getText().toString().equals("My ads (0)"));
        assertEquals(home.getString(R.string.user), ((TextView) home.findViewById(R.id.username_txt)).getText().toString());
        assertEquals("0 followers", ((TextView) home.findViewById(R.id.count_followers_tx)).getText().toString());
        View createCompany = home.findViewById(R.id.create_magazine_lt);
        // Without a company, the create-company row is visible and opens CreateCompanyActivity.
        assertEquals(View.VISIBLE, createCompany.getVisibility());
        createCompany.performClick();
        follow(home, CreateCompanyActivity.class);
    }

    @Test
    public void loginRefusesEmptyInputsWrongCodesAndShortPasswords() {
        home = startApp();
        home.findViewById(R.id.notifications_item).performClick();
        LoginActivity login = leaveHome(LoginActivity.class);
        View phonePage = page(login, "phone");
        EditText phone = phonePage.findViewById(R.id.phone_txt);
        String check = login.getString(R.string.check_entered_values);
        // An empty phone field is refused with the generic check-values message, before any
        // request.
        assertEquals(check, message(dialogAfter(() -> phonePage.findViewById(R.id.login_btn).performClick())));

        // an existing user: an empty password isn't sent; the clear button goes back to the tabs
        phone.setText("555100200");
        phonePage.findViewById(R.id.login_btn).performClick();
        View known = stepB(login);
        assertEquals(check, message(dialogAfter(() -> known.findViewById(R.id.login_btn).performClick())));
        // The clear button removes the step view from the screen, which shows the tab pages again.
        // The same phone page is then reused.
        known.findViewById(R.id.clear_btn).performClick();
        waitUntil("the tabs again", () -> known.getParent() == null);

        // a new user: a wrong code and a short password are refused
        phone.setText("555000111");
        phonePage.findViewById(R.id.login_btn).performClick();
        View step = stepB(login);
        View resend = step.findViewById(R.id.sendCode_btn);
        waitUntil("the code to be sent", () -> resend.getVisibility() == View.VISIBLE);
        String code = codeFor("+996555000111");
        EditText codeText = step.findViewById(R.id.code_txt);
        // Typing the code is enough to have it checked. wrongCode raises the first digit by one
        // modulo 10, so 4821 becomes 5821 and 9xxx becomes 0xxx.
        assertEquals("Wrong code", message(dialogAfter(() -> codeText.setText(wrongCode(code)))));
        codeText.setText(code);
        waitUntil("the password form", () -> step.findViewById(R.id.login_finish_layout).getVisibility() == View.VISIBLE);
        ((EditText) step.findViewById(R.id.newpassword_txt)).setText("abc12");
        ((EditText) step.findViewById(R.id.renewpassword_txt)).setText("abc12");
        // Five characters are under the minimum of six, so the save is refused and the user stays
        // logged out.
        assertEquals("The password must have at least 6 characters",
                message(dialogAfter(() -> step.findViewById(R.id.saveLogin_btn).performClick())));
        assertFalse(SharedData.isLoggedIn);
        assertFalse(login.isFinishing());
    }
}
