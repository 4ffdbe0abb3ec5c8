/*
 * Tests of the balance screen, each driven by clicks from the launcher after a login, with the
 * test server answering the app's requests. openBalance leads every test to the balance screen
 * through the cabinet tab, and chooseMethod picks a top-up method on the methods screen by its
 * tile's position. Each screen is reached with follow from the one before it, so calls must run in
 * the order a user would tap. Where a request must or must not be sent, the test notes the size of
 * the server's log first and reads only the lines logged after that mark.
 */
package com.selbevia.bazarkg.billing;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import androidx.viewpager.widget.ViewPager;

import com.google.android.material.bottomnavigation.BottomNavigationView;
import com.google.android.material.tabs.TabLayout;
import com.selbevia.bazarkg.AppTestBase;
import com.selbevia.bazarkg.R;
import com.selbevia.bazarkg.ads.AdsListActivity;
import com.selbevia.bazarkg.helpers.FullScreenView;
import com.selbevia.bazarkg.pages.ActivatePromoCodeActivity;
import com.selbevia.bazarkg.pages.AddPaidServicesActivity;
import com.selbevia.bazarkg.pages.BuyProductActivity;
import com.selbevia.bazarkg.payment.PaymentHistoryView;
import com.selbevia.bazarkg.userprofile.UserBalanceActivity;
import com.selbevia.bazarkg.userprofile.UserBalanceInstructionActivity;
import com.selbevia.bazarkg.userprofile.UserBalanceInternetEnquiry;
import com.selbevia.bazarkg.userprofile.UserBalancePaymentMethods;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;

import java.util.Arrays;
import java.util.List;

import server.TestBalance;

/** The balance screen and what it leads to: top-up methods, promo codes, history. */
public class BalanceTest extends AppTestBase {

    /** From the launcher, logged in, through the cabinet tab to the balance screen. */
    private UserBalanceActivity openBalance(String phone, String password) {
        // Starting the app and then logging in is the order the cabinet needs; the cabinet tab
        // reads the logged-in user's balance.
        AdsListActivity home = startApp();
        logIn(phone, password);
        ((BottomNavigationView) home.findViewById(R.id.bottom_nav)).setSelectedItemId(R.id.personal_cabinet_item);
        TextView cabinetBalance = home.findViewById(R.id.balance_txt);
        // The balance text is empty until the server answers, so the wait ends on the first
        // non-empty text.
        waitUntil("the cabinet", () -> cabinetBalance.getText().length() > 0);
        // Every account passed to openBalance must start at 0 Edinits, or this assert fails before
        // the balance screen opens.
        assertEquals("0 Edinits", cabinetBalance.getText().toString());
        home.findViewById(R.id.fill_balance_btn).performClick();
        return follow(home, UserBalanceActivity.class);
    }

    /** The payment-method tile of the given account, in the dictionary's order. */
    private static void chooseMethod(UserBalancePaymentMethods methods, int index) {
        // The tiles come from the server after the screen opens, so none may be clicked before all
        // 5 are there; valid indexes are 0 to 4.
        ViewGroup tiles = methods.findViewById(R.id.flowLayout);
        waitUntil("the method tiles", () -> tiles.getChildCount() == 5);
        tiles.getChildAt(index).findViewById(R.id.thumbLayout).performClick();
    }

    @Test
    public void aTopUpByPhoneGoesToTheCodeAndIsNotPaid() {
        // Row 0 of the balance screen holds the balance, and row 7 holds the least amount for a
        // top-up, 3000 som.
        UserBalanceActivity balance = openBalance("555100200", "seller123");
        assertTrue(visibleTexts(row(balance, 0)).contains("0 Edinits"));
        assertTrue(visibleTexts(row(balance, 7)).contains("From som: 3000"));

        balance.findViewById(R.id.refill_btn).performClick();
        UserBalancePaymentMethods methods = follow(balance, UserBalancePaymentMethods.class);
        // With no amount chosen, the methods screen is told 500.
        assertTrue(visibleTexts(methods.getWindow().getDecorView()).contains("Fill balance amount: 500"));
        // Tile 1 leads to the phone enquiry, which fills in the logged-in user's number with the
        // +996 prefix.
        chooseMethod(methods, 1);
        UserBalanceInternetEnquiry enquiry = follow(methods, UserBalanceInternetEnquiry.class);
        assertEquals("+996555100200", ((EditText) enquiry.findViewById(R.id.enter_phone_txt)).getText().toString());

        enquiry.findViewById(R.id.continue_btn).performClick();
        View codeStep = enquiry.findViewById(R.id.enter_code_lb);
        // The code step is hidden until the server has answered the phone step, which also names
        // the client.
        waitUntil("the code step", () -> codeStep.getVisibility() == View.VISIBLE);
        assertEquals("Client: Aibek", ((TextView) enquiry.findViewById(R.id.client_lb)).getText().toString());
        ((EditText) enquiry.findViewById(R.id.enter_code_from_sms_txt)).setText("4821");
        // No button is pressed after the code is typed: typing it is what sends it, and the answer
        // comes as a dialog.
        String message = dialogMessage("the payment's answer");
        assertTrue(message, message.contains("was not made"));
        // A refused payment keeps the enquiry open so the user can try again.
        assertFalse(enquiry.isFinishing());
    }

    /** Back from the code step and on again with the phone: the typed code confirms the payment once. */
    @Test
    public void aCodeTypedAfterGoingBackIsSentOnce() {
        UserBalanceActivity balance = openBalance("555100200", "seller123");
        balance.findViewById(R.id.refill_btn).performClick();
        UserBalancePaymentMethods methods = follow(balance, UserBalancePaymentMethods.class);
        chooseMethod(methods, 1);
        UserBalanceInternetEnquiry enquiry = follow(methods, UserBalanceInternetEnquiry.class);
        View codeStep = enquiry.findViewById(R.id.enter_code_lb);
        enquiry.findViewById(R.id.continue_btn).performClick();
        waitUntil("the code step", () -> codeStep.getVisibility() == View.VISIBLE);
        enquiry.onBackPressed();
        enquiry.findViewById(R.id.continue_btn).performClick();
        waitUntil("the code step again", () -> codeStep.getVisibility() == View.VISIBLE);

        // The mark is taken after both phone steps, so only requests caused by the typed code are
        // counted.
        int mark = server().log().size();
        ((EditText) enquiry.findViewById(R.id.enter_code_from_sms_txt)).setText("4821");
        dialogMessage("the payment's answer");
        List<String> confirms = loggedSince(mark);
        // The code step was entered twice, yet exactly one logged request may hold "/confirm"; the
        // list is the failure message.
        assertEquals(confirms.toString(), 1, confirms.stream().filter(line -> line.contains("/confirm")).count());
    }

    /** The payment terminal's instructions, chosen from the balance screen. */
    private UserBalanceInstructionActivity openTerminalInstructions() {
        // Tile 0 of the methods screen is the payment terminal, which opens instructions rather
        // than an enquiry.
        UserBalanceActivity balance = openBalance("555100200", "seller123");
        balance.findViewById(R.id.refill_btn).performClick();
        UserBalancePaymentMethods methods = follow(balance, UserBalancePaymentMethods.class);
        chooseMethod(methods, 0);
        return follow(methods, UserBalanceInstructionActivity.class);
    }

    /**
     * The instructions screen has two tabs: the text with the user's account number, and the
     * photos.
     */
    @Test
    public void aTerminalTopUpShowsItsInstructionsAndPhotos() {
        UserBalanceInstructionActivity instruction = openTerminalInstructions();
        assertEquals("Payment terminal", instruction.getTitle().toString());
        TabLayout tabs = instruction.findViewById(R.id.tabLayout);
        assertEquals("Instruction", tabs.getTabAt(0).getText().toString());
        assertEquals("Photos", tabs.getTabAt(1).getText().toString());
        String text = ((TextView) instruction.findViewById(R.id.desc_txt)).getText().toString();
        // The account number shown is 1, so the text must hold both the general words and that
        // exact line.
        assertTrue(text, text.contains("account number") && text.contains("Your account number: 1"));

        ViewPager pager = instruction.findViewById(R.id.viewpager);
        // The photos load only once their tab is current, so the slider is searched for after the
        // switch.
        pager.setCurrentItem(1);
        ViewGroup slides = instruction.findViewById(R.id.daimajia_slider_viewpager);
        waitUntil("the photos", () -> slides.getChildCount() > 0);
        // A tap on the first photo opens the full-screen viewer; finishing would mean the viewer
        // refused it.
        slides.getChildAt(0).performClick();
        FullScreenView photos = follow(instruction, FullScreenView.class);
        assertFalse(photos.isFinishing());
    }

    /** The tabs are made again after a turn of the screen, from what they were given. */
    @Test
    public void theTerminalsInstructionsStayWhenTheScreenTurns() {
        openTerminalInstructions();
        // The last followed controller is the instructions screen; recreate stands for a turn of
        // the screen and get gives the new instance, whose views are new objects.
        UserBalanceInstructionActivity turned = (UserBalanceInstructionActivity) followed.get(followed.size() - 1).recreate().get();
        // The new instance may not have built its tabs yet, so the view is checked for null on
        // each try before its text is read.
        waitUntil("the instructions", () -> turned.findViewById(R.id.desc_txt) != null
                && ((TextView) turned.findViewById(R.id.desc_txt)).getText().toString().contains("Your account number: 1"));
        ((ViewPager) turned.findViewById(R.id.viewpager)).setCurrentItem(1);
        // The photos must load again in the recreated tab, from the data the screen was given.
        waitUntil("the photos", () -> turned.findViewById(R.id.daimajia_slider_viewpager) != null
                && ((ViewGroup) turned.findViewById(R.id.daimajia_slider_viewpager)).getChildCount() > 0);
    }

    @Test
    public void promoCodesAreRefusedAndHistoryShowsTheUsersPayments() {
        // This account has two payments in its history and is used for both halves of the test.
        UserBalanceActivity balance = openBalance("550500600", "dealer123");
        row(balance, 2).performClick();
        ActivatePromoCodeActivity promo = follow(balance, ActivatePromoCodeActivity.class);
        int mark = server().log().size();
        promo.findViewById(R.id.activate_btn).performClick();
        // An empty code is refused on the device: no alert dialog appears and no redeem request
        // reaches the server; the null check holds only while no alert dialog has been shown
        // earlier in this test.
        assertNull(ShadowAlertDialog.getLatestAlertDialog());
        assertFalse(loggedSince(mark).toString().contains("/promo/redeem"));
        ((EditText) promo.findViewById(R.id.promocode)).setText("SPRING");
        promo.findViewById(R.id.activate_btn).performClick();
        // A code the server does not know is named in the refusal, in quotes.
        assertEquals("Promo code \"SPRING\" does not exist", dialogMessage("the refusal"));
        assertFalse(promo.isFinishing());

        row(balance, 1).performClick();
        PaymentHistoryView history = follow(balance, PaymentHistoryView.class);
        ListView list = history.findViewById(R.id.listView);
        // Rows arrive from the server after the list is shown, so the test waits for both.
        waitUntil("the payments", () -> list.getAdapter().getCount() == 2);
        List<String> texts = visibleTexts(list);
        // One payment is the VIP charge of -500 and one the terminal top-up of 500, each with its
        // own sign.
        assertTrue(texts.toString(), texts.containsAll(Arrays.asList("VIP", "-500 ед.", "Top-up through a payment terminal", "500 ед.")));
    }

    /** The amount dialog refuses an empty or zero amount; a short phone is refused before any request; no payments is its own state. */
    @Test
    public void badAmountsAndPhonesAreRefusedAndNoPaymentsIsShown() {
        UserBalanceActivity balance = openBalance("555100200", "seller123");
        // Row 8 asks for an amount in a dialog of its own instead of opening a screen.
        row(balance, 8).performClick();
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        EditText amount = dialog.findViewById(R.id.input_txt);
        // Both an empty amount and "0" must leave the dialog showing and start no activity; peek
        // leaves the queue as it was, so the second pass checks it again.
        for (String refused : new String[]{"", "0"}) {
            amount.setText(refused);
            dialog.findViewById(R.id.refill_btn).performClick();
            assertTrue(dialog.isShowing());
            assertNull(shadowOf(balance).peekNextStartedActivity());
        }
        // 250 is accepted and carried to the methods screen in place of the 500 it shows when no
        // amount is given.
        amount.setText("250");
        dialog.findViewById(R.id.refill_btn).performClick();
        UserBalancePaymentMethods methods = follow(balance, UserBalancePaymentMethods.class);
        assertTrue(visibleTexts(methods.getWindow().getDecorView()).contains("Fill balance amount: 250"));

        // Tile 3 is another method that asks for a phone number.
        chooseMethod(methods, 3);
        UserBalanceInternetEnquiry enquiry = follow(methods, UserBalanceInternetEnquiry.class);
        ((EditText) enquiry.findViewById(R.id.enter_phone_txt)).setText("+99655510");
        int mark = server().log().size();
        enquiry.findViewById(R.id.continue_btn).performClick();
        // The refusal comes before any request, so no payment path may be in the log after the
        // mark.
        assertEquals("Check entered values", dialogMessage("the refusal"));
        assertFalse(loggedSince(mark).toString().contains("/secured/payment"));

        row(balance, 1).performClick();
        PaymentHistoryView history = follow(balance, PaymentHistoryView.class);
        // With no payments, the history shows its own empty layout instead of the list.
        View empty = history.findViewById(R.id.noData_layout);
        waitUntil("the empty state", () -> empty.getVisibility() == View.VISIBLE);
        assertTrue(visibleTexts(empty).contains("No payment history"));
    }

    /** The history seen empty, then a service bought: back on the history, the payment shows. */
    @Test
    public void aPaymentMadeWhileAwayShowsInTheHistory() throws Exception {
        UserBalanceActivity balance = openBalance("555100200", "seller123");
        row(balance, 1).performClick();
        // The history is built here with a controller of its own, not with follow, so the test can
        // pause and resume it around the purchase.
        ActivityController<PaymentHistoryView> history =
                Robolectric.buildActivity(PaymentHistoryView.class, shadowOf(balance).getNextStartedActivity()).setup();
        View empty = history.get().findViewById(R.id.noData_layout);
        waitUntil("the empty state", () -> empty.getVisibility() == View.VISIBLE);
        // The pause stands for leaving the screen; the history must reload on resume, not on
        // creation only.
        history.pause();

        // The balance is set to 1000 on the server, enough for the VIP service, before the
        // services screen asks for it.
        TestBalance.set(server(), 1, 1000);
        Intent toServices = new Intent(app, AddPaidServicesActivity.class)
                .putExtra("ad_slug", "1-toyota-camry-2015").putExtra("msg", "Your ad is published").putExtra("ad_id", 1);
        // The services screen is built here with the extras a posted ad gives it, without the
        // posting screens.
        AddPaidServicesActivity services = Robolectric.buildActivity(AddPaidServicesActivity.class, toServices).setup().get();
        services.findViewById(R.id.vip_btn).performClick();
        BuyProductActivity buy = follow(services, BuyProductActivity.class);
        TextView buyBalance = buy.findViewById(R.id.balance_txt);
        // Paying before the balance arrives would use the empty or old balance, so the test waits
        // for the server's 1000.
        waitUntil("the balance", () -> buyBalance.getText().toString().equals("1000 Edinits"));
        buy.findViewById(R.id.pay_btn).performClick();
        dialogMessage("the purchase");

        // Only the resume can show the new payment, since the history was already loaded while it
        // was empty.
        history.resume();
        ListView list = history.get().findViewById(R.id.listView);
        waitUntil("the payment", () -> list.getAdapter().getCount() == 1);
        assertEquals(View.VISIBLE, list.getVisibility());
        assertTrue(visibleTexts(list).toString(), visibleTexts(list).contains("VIP"));
    }
}
