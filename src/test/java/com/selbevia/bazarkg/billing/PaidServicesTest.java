/*
 * Tests of buying paid services for one posted ad, from the screen that follows posting.
 * paidServices builds that screen with the extras posting sends, and each service button leads to
 * the buy screen, reached with follow. The tests cover a refusal for too little money, a paid
 * purchase whose result goes back to the services screen, and the period and plan controls with a
 * logged-out user. Balances come from the server, set where needed with TestBalance, so each check
 * of the balance waits for its text.
 */
package com.selbevia.bazarkg.billing;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.TimePicker;

import com.selbevia.bazarkg.AppTestBase;
import com.selbevia.bazarkg.R;
import com.selbevia.bazarkg.login.LoginActivity;
import com.selbevia.bazarkg.pages.AddPaidServicesActivity;
import com.selbevia.bazarkg.pages.BuyProductActivity;
import com.selbevia.bazarkg.userprofile.UserBalanceActivity;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

import java.util.Arrays;

import server.TestBalance;

/** Paid services for an ad: the list after posting, buying one from the balance. */
public class PaidServicesTest extends AppTestBase {

    /**
     * The ad's slug; both the services screen and the buy screen opened from the ad's page are
     * given it.
     */
    private static final String SLUG = "1-toyota-camry-2015";

    /** The screen that follows a posted ad, with the extras PostAdActivity sends. */
    private static AddPaidServicesActivity paidServices() {
        // The application context from Robolectric lets this helper stay static and work before
        // any activity exists.
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), AddPaidServicesActivity.class)
                .putExtra("ad_slug", SLUG).putExtra("msg", "Your ad is published").putExtra("ad_id", 1);
        // setup runs the screen through create, start and resume, so its views are ready on
        // return.
        return Robolectric.buildActivity(AddPaidServicesActivity.class, intent).setup().get();
    }

    private static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    @Test
    public void buyingWithTooLittleBalanceIsRefusedAndLeadsToTopUp() {
        startApp();
        logIn("555100200", "seller123");
        AddPaidServicesActivity services = paidServices();
        assertTrue(visibleTexts(services.getWindow().getDecorView()).containsAll(Arrays.asList(
                "Your ad is published", "VIP", "To the top", "Instagram post", "Instagram promotion", "Colour",
                "Auto-raise", "Urgent")));

        services.findViewById(R.id.vip_btn).performClick();
        BuyProductActivity buy = follow(services, BuyProductActivity.class);
        waitUntil("the balance", () -> text(buy, R.id.balance_txt).length() > 0);
        assertEquals("0 Edinits", text(buy, R.id.balance_txt));
        // The warning shows because the balance, 0, is below the price of 150.
        assertEquals(View.VISIBLE, buy.findViewById(R.id.not_sufficient_funds_txt).getVisibility());
        assertEquals("Pay amount money: 150", text(buy, R.id.pay_btn));

        // Paying with too little money is refused with a dialog; the balance row leads on to the
        // top-up screen.
        buy.findViewById(R.id.pay_btn).performClick();
        String message = dialogMessage("the refusal");
        assertTrue(message, message.startsWith("Not enough money on your balance"));

        buy.findViewById(R.id.balance_layout).performClick();
        UserBalanceActivity balance = follow(buy, UserBalanceActivity.class);
        assertTrue(visibleTexts(balance.getWindow().getDecorView()).contains("0 Edinits"));
    }

    /** The paid path, with money put on the balance by the test: the bought service is marked with its end. */
    @Test
    public void aBoughtServiceIsMarkedWithItsEnd() throws Exception {
        startApp();
        logIn("555100200", "seller123");
        TestBalance.set(server(), 1, 1000);
        AddPaidServicesActivity services = paidServices();
        services.findViewById(R.id.paint_btn).performClick();
        // The request intent is kept before follow takes the started activity, so the result can
        // be handed back with it later.
        Intent toBuy = shadowOf(services).peekNextStartedActivityForResult().intent;
        BuyProductActivity buy = follow(services, BuyProductActivity.class);
        waitUntil("the balance", () -> text(buy, R.id.balance_txt).equals("1000 Edinits"));

        // The colour plans: the default one (5 days for 80) is chosen; take the 10-day one.
        LinearLayout plans = buy.findViewById(R.id.plans_layout);
        // The colour service has its plans in a layout of 3 children, and the default plan's price
        // is on the pay button.
        assertEquals(3, plans.getChildCount());
        assertEquals("Pay amount money: 80", text(buy, R.id.pay_btn));
        plans.getChildAt(2).performClick();
        // Choosing the 10-day plan changes the price from 80 to 140.
        assertEquals("Pay amount money: 140", text(buy, R.id.pay_btn));
        // The colour option has the plain number 2 as its id, not a resource id; clicking it names
        // the colour Green.
        buy.findViewById(2).performClick();
        assertEquals("Green", text(buy, R.id.color_txt));

        buy.findViewById(R.id.pay_btn).performClick();
        String message = dialogMessage("the purchase");
        // The purchase dialog names the service and its 10 days.
        assertTrue(message, message.contains("Colour") && message.contains("10"));
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        waitUntil("the purchase to close", buy::isFinishing);
        // The buy screen's result is not delivered to the services screen here on its own, so it
        // is passed by hand with the request kept before.
        shadowOf(services).receiveResult(toBuy, Activity.RESULT_OK, shadowOf(buy).getResultIntent());

        TextView bought = services.findViewById(R.id.paint_added_txt);
        waitUntil("the bought mark", () -> bought.getVisibility() == View.VISIBLE);
        // The bought mark must hold a date, so the text is matched for at least one digit after
        // its words.
        assertTrue(bought.getText().toString(), bought.getText().toString().matches("Service bought until: .*\\d.*"));
        // A bought service cannot be bought again: its button is gone.
        assertEquals(View.GONE, services.findViewById(R.id.paint_btn).getVisibility());

        // The balance the next purchase starts from is what the server kept.
        services.findViewById(R.id.vip_btn).performClick();
        BuyProductActivity next = follow(services, BuyProductActivity.class);
        // 1000 less the 140 of the colour plan leaves 860, which the next purchase must read from
        // the server.
        waitUntil("the balance", () -> text(next, R.id.balance_txt).equals("860 Edinits"));
    }

    /** The period controls of each kind of service, the plans the server gives for a category, and a logged-out buyer. */
    @Test
    public void periodsPlansAndLoginFirst() {
        startApp();
        // Logged out: the price asks for a login, and paying opens it.
        AddPaidServicesActivity services = paidServices();
        services.findViewById(R.id.vip_btn).performClick();
        BuyProductActivity vip = follow(services, BuyProductActivity.class);
        // With no user logged in, the pay button asks for a login at the VIP price of 150.
        assertEquals("Login and pay: 150", text(vip, R.id.pay_btn));
        vip.findViewById(R.id.pay_btn).performClick();
        // Paying while logged out opens the login screen and leaves the buy screen in place for
        // the checks that follow.
        follow(vip, LoginActivity.class);

        // The seek bar: no period below one day.
        SeekBar seekBar = vip.findViewById(R.id.cost_seekbar);
        // The seek bar's range is set once the screen has its prices, so it is awaited before
        // being moved.
        waitUntil("the seek bar", () -> seekBar.getMax() == 10);
        seekBar.setProgress(0);
        // Progress 0 still gives a period of 1 day, never 0, and the price drops to 50.
        assertEquals("1", text(vip, R.id.period_txt));
        assertEquals("Login and pay: 50", text(vip, R.id.pay_btn));

        // A one-time service has no period to choose.
        services.findViewById(R.id.instagrampost_btn).performClick();
        BuyProductActivity post = follow(services, BuyProductActivity.class);
        // The Instagram post is a one-time service, so its days row is hidden and its cost stays
        // 150.
        assertEquals(View.GONE, post.findViewById(R.id.amount_days_layout).getVisibility());
        assertEquals("150 Edinits", text(post, R.id.cost_txt));

        // Auto-raise: the time picker sets the raise time.
        services.findViewById(R.id.autoup_btn).performClick();
        BuyProductActivity autoup = follow(services, BuyProductActivity.class);
        TimePicker picker = autoup.findViewById(R.id.time_picker_tp);
        picker.setHour(9);
        picker.setMinute(5);
        // The hour is shown unpadded and the minutes with two digits.
        assertEquals("9:05", text(autoup, R.id.choose_time_txt));

        // From the ad's page the plans come from the server for the ad's category.
        Intent toTop = new Intent(RuntimeEnvironment.getApplication(), BuyProductActivity.class)
                .putExtra("ad_slug", SLUG).putExtra("category_id", 1070).putExtra("date_until", "")
                .putExtra("product", app.getMapData("products").get("9").toString());
        // Opened from the ad's page with a category id of 1070, the buy screen asks the server for
        // that category's plans.
        BuyProductActivity plans = Robolectric.buildActivity(BuyProductActivity.class, toTop).setup().get();
        LinearLayout rows = plans.findViewById(R.id.plans_layout);
        // The server's plans arrive after setup, so the test waits for all 3 rows.
        waitUntil("the plans", () -> rows.getChildCount() == 3);
        assertEquals("Login and pay: 100", text(plans, R.id.pay_btn));
        // The third plan row shows both 280 and 210 Edinits.
        assertTrue(visibleTexts(rows.getChildAt(2)).containsAll(Arrays.asList("280 Edinits", "210 Edinits")));
    }
}
