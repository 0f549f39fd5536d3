/*
 * Tests the transaction screen under Robolectric against a local TestServer that is restarted from
 * seed data for every test. Each test signs in through SignIn, types a card code on the main
 * screen and builds TransactionActivity from the intent that starts. It then drives the amount
 * input, dialogs, tabs and lists. Server replies arrive asynchronously, so checks poll with until,
 * and the main looper is idled so clicks, dialogs and adapter updates get processed. Outcomes are
 * checked on views and toasts and also on the server's own customer records. Helpers find the
 * showing dialog, find a list row by its text and fill PIN inputs, while settings() writes the
 * maximum value and wait time before a screen opens.
 */
package com.jalmevel.android.terminal.view.activity;

import static com.jalmevel.android.terminal.SignIn.shown;
import static com.jalmevel.android.terminal.TestServer.until;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.os.Looper;
import android.support.design.widget.TabLayout;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.NumberPicker;
import android.widget.Spinner;
import android.widget.TextView;

import com.jalmevel.android.terminal.R;
import com.jalmevel.android.terminal.SignIn;
import com.jalmevel.android.terminal.TestServer;
import com.jalmevel.android.terminal.settings.SettingsStorage;
import com.jalmevel.android.terminal.settings.SettingsStorageFactory;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;

/** The transaction screen (jobs D1-D9), reached as the app reaches it: a card's code typed on the main screen. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w800dp-h1280dp-mdpi") // a counter terminal's screen, where the lists show whole
public class TransactionActivityTest {

    /**
     * Used for the settings storage and, in the last test, for the employee storage that holds the
     * access token.
     */
    private final Context app = RuntimeEnvironment.getApplication();
    /**
     * Set by transactionFor. transactionAgain reuses it to scan a second card from the same
     * signed-in main screen.
     */
    private ActivityController<MainActivity> main;

    @Before
    public void startServer() throws Exception {
        TestServer.stop(); // each test starts from the seed data
        TestServer.get();
    }

    @After
    public void forgetTheDatabaseHelper() throws Exception {
        // Runs after every test, even a failing one, so the next test's sign-in does not meet a
        // helper from the previous one.
        SignIn.forgetTheDatabaseHelper();
    }

    @Test
    public void headerShowsTheCustomerAndTheCashbackIsPaidOutWithThePin() throws Exception {
        Activity luka = transactionFor("100002").get();
        assertEquals("Luka Kovac", text(luka, R.id.transaction_customer_name));
        // Each header line is its label resource followed by the value, for example the tier label
        // plus " Gold".
        assertEquals(luka.getString(R.string.profile_label_tier) + " Gold", text(luka, R.id.transaction_customer_tier));
        assertEquals(luka.getString(R.string.profile_label_total) + " 1350 pts", text(luka, R.id.transaction_customer_current_points));
        assertEquals(luka.getString(R.string.profile_label_cashback) + " 6.4 EUR", text(luka, R.id.transaction_customer_cashback));
        assertFalse(shown(luka, R.id.transaction_customer_anonymous));

        luka.findViewById(R.id.transaction_customer_give_cashback).performClick();
        AlertDialog pinDialog = latestDialog();
        // A wrong PIN keeps the dialog open. The error appears on the input only after the server
        // answers, which is why the next line polls for it.
        confirmPin(pinDialog, R.id.dialog_give_cashback_pin_input, "0000");
        until(() -> pinError(pinDialog, R.id.dialog_give_cashback_pin_input) != null);
        assertEquals(luka.getString(R.string.err_missing_or_wrong_pin), pinError(pinDialog, R.id.dialog_give_cashback_pin_input));
        // The right PIN pays out the cashback: its line disappears, a success toast shows, and the
        // server's cashback list for the card becomes empty.
        confirmPin(pinDialog, R.id.dialog_give_cashback_pin_input, "4321");
        until(() -> !shown(luka, R.id.transaction_customer_cashback));
        assertEquals(luka.getString(R.string.info_success_cashback_given), ShadowToast.getTextOfLatestToast());
        assertEquals(0, customer("100002").getJSONArray("cashback").length());

        // A second scan on the same main screen. This card's customer is anonymous, so the
        // anonymous marker shows and the name is hidden.
        Activity anonymous = transactionAgain("100003").get();
        assertTrue(shown(anonymous, R.id.transaction_customer_anonymous));
        assertFalse(shown(anonymous, R.id.transaction_customer_name));
        assertEquals(anonymous.getString(R.string.profile_label_total) + " 15 pts", text(anonymous, R.id.transaction_customer_current_points));
    }

    @Test
    public void amountsAreCheckedAndAddedInTheBusinessOrAnotherCurrency() throws Exception {
        // Stored before the screen opens, so the screen works with a maximum of 100.
        settings().setCurrentMaximumTransactionValueInt(100);
        Activity screen = transactionFor("100001").get();
        EditText amount = screen.findViewById(R.id.transaction_points_amount_input);
        // An empty amount only puts an error on the input. In the next step, 150 is above the
        // maximum of 100, so only a toast appears and no status layout is shown.
        addAmount(screen, "");
        assertEquals(screen.getString(R.string.err_empty_amount), String.valueOf(amount.getError()));
        addAmount(screen, "150");
        assertEquals(screen.getString(R.string.err_amount_exceed_maximum), ShadowToast.getTextOfLatestToast());
        assertFalse(shown(screen, R.id.transaction_points_status_layout));

        addAmount(screen, "20");
        until(() -> shown(screen, R.id.transaction_points_status_layout));
        ((Spinner) screen.findViewById(R.id.transaction_points_amount_currency_spinner)).setSelection(1); // USD, 1.08 to the euro
        // 10.80 USD at 1.08 to the euro is 10 EUR. Added to the earlier 20, that makes 30 EUR,
        // which earns 30 points.
        addAmount(screen, "10.80");
        until(() -> text(screen, R.id.transaction_points_status_amount).contains("30"));
        assertEquals("Amount: 30 EUR", text(screen, R.id.transaction_points_status_amount));
        assertEquals("Points: 30 pts", text(screen, R.id.transaction_points_status_points));
    }

    @Test
    public void productItemIsAddedWithAQuantity() throws Exception {
        Activity screen = transactionFor("100001").get();
        // Tapping a product opens a count dialog. Choosing 3 gives 6.6 EUR, so one item costs 2.2
        // EUR.
        row(screen.findViewById(R.id.transaction_points_products), "Cappuccino").performClick();
        AlertDialog count = latestDialog();
        ((NumberPicker) count.findViewById(R.id.dialog_merchant_item_count_input)).setValue(3);
        count.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        until(() -> !count.isShowing());
        assertEquals(screen.getString(R.string.info_success_merchant_item_added), ShadowToast.getTextOfLatestToast());
        assertEquals("Amount: 6.6 EUR", text(screen, R.id.transaction_points_status_amount));
    }

    @Test
    public void operationsAreListedAndOneIsReverted() throws Exception {
        Activity screen = transactionFor("100001").get();
        addAmount(screen, "20");
        until(() -> shown(screen, R.id.transaction_points_status_layout));
        addAmount(screen, "5");
        until(() -> text(screen, R.id.transaction_points_status_amount).contains("25"));

        screen.findViewById(R.id.transaction_points_status_layout_operations_button).performClick();
        RecyclerView operations = latestDialog().findViewById(R.id.dialog_transaction_operations_recycler_view);
        // Lets the operations dialog's list bind before its rows are counted.
        idle();
        assertEquals(2, operations.getAdapter().getItemCount());
        // Reverting the 5.00 EUR operation leaves one operation and brings the amount from 25 back
        // to 20 EUR.
        row(operations, "5.00 EUR").findViewById(R.id.list_item_transaction_operation_revert).performClick();
        until(() -> operations.getAdapter().getItemCount() == 1);
        assertEquals(screen.getString(R.string.info_success_operation_deleted), ShadowToast.getTextOfLatestToast());
        assertEquals("Amount: 20 EUR", text(screen, R.id.transaction_points_status_amount));
    }

    @Test
    public void wholeTransactionIsReverted() throws Exception {
        Activity screen = transactionFor("100001").get();
        addAmount(screen, "20");
        until(() -> shown(screen, R.id.transaction_points_status_layout));
        screen.findViewById(R.id.transaction_points_status_layout_revert_all_button).performClick();
        // The revert-all button asks for confirmation first. The screen is done once both the
        // status layout and the loader are hidden, and it stays open.
        latestDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        until(() -> !shown(screen, R.id.transaction_points_status_layout) && !shown(screen, R.id.transaction_points_loader_layout));
        assertFalse(screen.isFinishing());

        // the server holds no purchases for her any more: a new scan opens at once, without the continue question
        Activity again = transactionAgain("100001").get();
        assertFalse(shown(again, R.id.transaction_points_status_layout));
    }

    @Test
    public void transactionIsCompletedWithAChosenDiscountAndThePin() throws Exception {
        Activity screen = transactionFor("100001").get();
        // The PIN 9999 is refused, so the customer keeps the seed's 240 points.
        addAmount(screen, "60");
        until(() -> shown(screen, R.id.transaction_points_status_layout));

        completeWithDiscount(screen, "9999");
        until(() -> !shown(screen, R.id.transaction_points_loader_layout));
        assertEquals(screen.getString(R.string.err_missing_or_wrong_pin), ShadowToast.getTextOfLatestToast());
        assertEquals(240, customer("100001").getInt("points"));

        // With the right PIN the points become 240 + 60 + 5 = 305. The stored amount grows by 60
        // minus 10 %, that is 54.
        completeWithDiscount(screen, "1234");
        until(() -> !shown(screen, R.id.transaction_points_status_layout));
        assertEquals(screen.getString(R.string.info_completion_success), ShadowToast.getTextOfLatestToast());
        // 60 points for 60 EUR (counted before the discount) and 5 for the visit events
        assertEquals(screen.getString(R.string.profile_label_total) + " 305 pts", text(screen, R.id.transaction_customer_current_points));
        JSONObject maja = customer("100001");
        assertEquals(305, maja.getInt("points"));
        assertEquals(152.4 + 54, maja.getDouble("amount"), 0.001); // 10 % off
        assertEquals(8, maja.getInt("visits"));
    }

    @Test
    public void everyChosenDiscountIsTakenOffTheTotal() throws Exception {
        Activity screen = transactionFor("100002").get();
        addAmount(screen, "60");
        until(() -> shown(screen, R.id.transaction_points_status_layout));
        // The complete dialog offers discounts as a list. Big order alone makes 10 % (see
        // completeWithDiscount), and Gold members raises the total to 13 %.
        screen.findViewById(R.id.transaction_points_status_layout_complete_button).performClick();
        AlertDialog dialog = latestDialog();
        RecyclerView discounts = dialog.findViewById(R.id.dialog_complete_transaction_discount_recycler_view);
        row(discounts, "Big order").performClick();
        row(discounts, "Gold members").performClick();
        assertEquals("Total discount: 13%", text(dialog, R.id.dialog_complete_transaction_discount_total_percentage));
        // The dialog's positive button is pressed twice, once after choosing discounts and again
        // after typing the PIN.
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        confirmPin(dialog, R.id.dialog_complete_transaction_pin_input, "4321");

        until(() -> !shown(screen, R.id.transaction_points_status_layout));
        // 60 EUR with 13 % off is 52.2 EUR added to the customer's stored amount.
        assertEquals(980 + 52.2, customer("100002").getDouble("amount"), 0.001); // 13 % off
    }

    @Test
    public void vouchersAreRedeemedSoldAndAPaidOneReverted() throws Exception {
        Activity screen = transactionFor("100001").get();
        // Tab 1 shows this card's booked vouchers and the voucher templates for sale.
        selectTab(screen, 1);
        RecyclerView booked = screen.findViewById(R.id.transaction_vouchers_booked_vouchers);
        assertEquals(2, booked.getAdapter().getItemCount());

        row(booked, "Coffee and croissant.").performClick();
        AlertDialog use = latestDialog();
        // Redeeming the breakfast voucher with the PIN removes it from the booked list.
        confirmPin(use, R.id.dialog_use_voucher_pin_input, "1234");
        until(() -> booked.getAdapter().getItemCount() == 1);
        assertEquals(screen.getString(R.string.info_completion_success), ShadowToast.getTextOfLatestToast());

        row(screen.findViewById(R.id.transaction_vouchers_voucher_templates), "Gift voucher worth 10 EUR.").performClick();
        // Buying a template after confirming adds a second booked voucher.
        latestDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        until(() -> booked.getAdapter().getItemCount() == 2);

        row(booked, "Gift voucher worth 10 EUR.").performClick();
        AlertDialog paid = latestDialog();
        // Only this bought voucher shows the neutral button, which reverts it and removes it from
        // the list again.
        assertEquals(View.VISIBLE, paid.getButton(AlertDialog.BUTTON_NEUTRAL).getVisibility());
        paid.getButton(AlertDialog.BUTTON_NEUTRAL).performClick();
        until(() -> booked.getAdapter().getItemCount() == 1);
        assertEquals(screen.getString(R.string.info_completion_success), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void rewardsAreGivenForPointsOrPointsAndCashAndAnUnaffordableOneIsRefused() throws Exception {
        Activity screen = transactionFor("100001").get();
        // Tab 2 lists the rewards. Each reward given with the PIN lowers the header points: 240 to
        // 190, then to 170.
        selectTab(screen, 2);
        RecyclerView rewards = screen.findViewById(R.id.transaction_rewards_recycler_view);
        assertEquals(4, rewards.getAdapter().getItemCount()); // espresso for points, and for points and cash; cappuccino; mug

        giveReward(rewards, 0);
        until(() -> text(screen, R.id.transaction_customer_current_points).contains("190"));
        giveReward(rewards, 1);
        until(() -> text(screen, R.id.transaction_customer_current_points).contains("170"));
        assertEquals(170, customer("100001").getInt("points"));

        row(rewards, "Linden mug").performClick();
        // Tapping a reward the customer cannot afford only shows a toast.
        assertEquals(screen.getString(R.string.err_reward_not_redeemable), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void profileOpensTheScreenClosesAfterTheWaitTimeAndBackLeavesIt() throws Exception {
        // A wait time of 1 closes the screen after 60 seconds: it is still open after 59 seconds
        // and finishing after one more.
        settings().setCurrentTransactionScreenWaitTimeInt(1);
        Activity screen = transactionFor("100001").get();
        screen.findViewById(R.id.transaction_customer_edit_profile).performClick();
        // The profile screen is built from the intent the transaction screen started.
        Activity profile = Robolectric.buildActivity(CustomerProfileActivity.class,
                SignIn.startedBy(screen, CustomerProfileActivity.class)).setup().get();
        assertEquals("Maja Horvat", text(profile, R.id.profile_name));

        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(59));
        assertFalse(screen.isFinishing());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertTrue(screen.isFinishing());

        // A second card is scanned from the same main screen, and the back key must finish that
        // screen.
        settings().setCurrentTransactionScreenWaitTimeInt(-1);
        Activity again = transactionAgain("100002").get();
        again.onBackPressed();
        until(again::isFinishing);
    }

    // ---- steps ----

    /** Signs in, types the card's code on the main screen and opens the transaction screen it starts. */
    private ActivityController<TransactionActivity> transactionFor(String card) throws Exception {
        // Signs in anew and keeps the main screen for later scans with transactionAgain.
        main = SignIn.mainScreen("101", "ana-pass1");
        return transactionAgain(card);
    }

    private ActivityController<TransactionActivity> transactionAgain(String card) throws Exception {
        SignIn.typeCode(main.get(), card);
        return SignIn.transactionScreen(main.get());
    }

    private static void addAmount(Activity screen, String amount) {
        ((EditText) screen.findViewById(R.id.transaction_points_amount_input)).setText(amount);
        // The amount is checked and sent only when the done button is pressed, not while typing.
        screen.findViewById(R.id.transaction_points_amount_done_button).performClick();
    }

    /** Complete: the discount the total falls in is ticked, then the PIN confirms. */
    private static void completeWithDiscount(Activity screen, String pin) throws Exception {
        screen.findViewById(R.id.transaction_points_status_layout_complete_button).performClick();
        AlertDialog dialog = latestDialog();
        RecyclerView discounts = dialog.findViewById(R.id.dialog_complete_transaction_discount_recycler_view);
        // Lets the discount list bind so row can find "Big order".
        idle();
        row(discounts, "Big order").performClick();
        assertEquals("Total discount: 10%", text(dialog, R.id.dialog_complete_transaction_discount_total_percentage));
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        confirmPin(dialog, R.id.dialog_complete_transaction_pin_input, pin);
    }

    private static void giveReward(RecyclerView rewards, int position) throws Exception {
        // Picks the row by adapter position rather than by text, then waits until the PIN dialog
        // has closed.
        rewards.findViewHolderForAdapterPosition(position).itemView.performClick();
        AlertDialog dialog = latestDialog();
        confirmPin(dialog, R.id.dialog_give_reward_pin_input, "1234");
        until(() -> !dialog.isShowing());
    }

    private static void confirmPin(AlertDialog dialog, int inputId, String pin) {
        ((EditText) dialog.findViewById(inputId)).setText(pin);
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
    }

    private static String pinError(Dialog dialog, int inputId) {
        CharSequence error = ((EditText) dialog.findViewById(inputId)).getError();
        // Returns null when the input has no error, so until can poll for an error to appear.
        return error == null ? null : error.toString();
    }

    private static void selectTab(Activity screen, int index) {
        ((TabLayout) screen.findViewById(R.id.transaction_transaction_tab_layout)).getTabAt(index).select();
        // Idles so the chosen tab's lists are laid out before a test looks for rows in them.
        idle();
    }

    /** The dialog on top once the looper has run (a dialog button's click is handled there). */
    static AlertDialog latestDialog() throws Exception {
        // Idling first runs pending button clicks. The until then skips a dialog that is already
        // dismissed or not yet showing, since the latest dialog may still be an old one.
        idle();
        until(() -> ShadowDialog.getLatestDialog() instanceof AlertDialog && ShadowDialog.getLatestDialog().isShowing());
        return (AlertDialog) ShadowDialog.getLatestDialog();
    }

    /** The list row showing the text (a row holding a text view that shows it, or starts with it). */
    private static View row(RecyclerView list, String text) {
        // Only attached child views are searched, so a row must be laid out. The class's large
        // screen qualifier keeps whole lists on screen, and the first matching row wins.
        idle();
        for (int i = 0; i < list.getChildCount(); i++) {
            if (holds(list.getChildAt(i), text)) {
                return list.getChildAt(i);
            }
        }
        // Fails the test when no attached row shows the text.
        throw new AssertionError("no row shows " + text);
    }

    private static boolean holds(View view, String text) {
        // Matches by prefix, so "5.00 EUR" finds a text that begins with it. Nested groups are
        // searched depth first.
        if (view instanceof TextView && ((TextView) view).getText().toString().startsWith(text)) {
            return true;
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                if (holds(((ViewGroup) view).getChildAt(i), text)) {
                    return true;
                }
            }
        }
        return false;
    }

    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    private static String text(Dialog dialog, int id) {
        return ((TextView) dialog.findViewById(id)).getText().toString();
    }

    private static JSONObject customer(String card) throws Exception {
        // Reads the customer record from the server's state directly, not through the app.
        return TestServer.get().getState().getCustomer(card);
    }

    private SettingsStorage settings() throws Exception {
        return new SettingsStorageFactory(app).getSettingsStorage();
    }

    @Test
    public void rowsLeavingTheirListTakeNoTapAndTheRowsAfterThemMoveUp() throws Exception {
        // Reaches the server's reward program through reflection and changes it before the screen
        // loads.
        org.json.JSONArray rewardsOnServer = ((JSONObject) org.robolectric.util.ReflectionHelpers.getField(
                TestServer.get().getState(), "program")).getJSONArray("rewards");
        rewardsOnServer.getJSONObject(0).put("quantityFree", 1); // the last free espresso
        Activity screen = transactionFor("100001").get();
        selectTab(screen, 1);
        RecyclerView booked = screen.findViewById(R.id.transaction_vouchers_booked_vouchers);
        View breakfast = row(booked, "Coffee and croissant.");
        breakfast.performClick();
        confirmPin(latestDialog(), R.id.dialog_use_voucher_pin_input, "1234");
        until(() -> booked.getAdapter().getItemCount() == 1);
        // The stale view of the redeemed voucher is tapped again and must not open a new dialog.
        breakfast.performClick();
        assertFalse(ShadowDialog.getLatestDialog().isShowing());

        selectTab(screen, 2);
        RecyclerView rewards = screen.findViewById(R.id.transaction_rewards_recycler_view);
        ((TransactionActivity) screen).notifyCustomerPointsChanged(240); // the rows are bound again on the next layout
        // Before the next layout, a tap on the first reward row must open nothing.
        rewards.getChildAt(0).performClick(); // a tap before it
        assertFalse(ShadowDialog.getLatestDialog().isShowing());
        idle();
        giveReward(rewards, 0);
        until(() -> rewards.getAdapter().getItemCount() == 2); // both espresso rows, for points and for points and cash
        // After the list shrinks, a row found by its text must open the dialog for its own reward.
        row(rewards, "Free cappuccino").performClick();
        assertTrue(text(latestDialog(), R.id.dialog_give_reward_message).contains("Free cappuccino"));
    }

    @Test
    public void revertsClickedTogetherRemoveTheirRowsAndAFailedRevertIsNotRepeated() throws Exception {
        Activity screen = transactionFor("100001").get();
        addAmount(screen, "20");
        until(() -> shown(screen, R.id.transaction_points_status_layout));
        addAmount(screen, "5");
        until(() -> text(screen, R.id.transaction_points_status_amount).contains("25"));
        addAmount(screen, "3");
        until(() -> text(screen, R.id.transaction_points_status_amount).contains("28"));

        screen.findViewById(R.id.transaction_points_status_layout_operations_button).performClick();
        AlertDialog dialog = latestDialog();
        RecyclerView operations = dialog.findViewById(R.id.dialog_transaction_operations_recycler_view);
        View revertFive = row(operations, "5.00 EUR").findViewById(R.id.list_item_transaction_operation_revert);
        View revertThree = row(operations, "3.00 EUR").findViewById(R.id.list_item_transaction_operation_revert);
        // Both reverts are clicked before either reply arrives, and each removes only its own
        // operation: 28 less 5 and 3 leaves 20 EUR and one row.
        revertFive.performClick();
        revertThree.performClick();
        until(() -> text(screen, R.id.transaction_points_status_amount).contains("20"));
        idle();
        assertEquals(1, operations.getAdapter().getItemCount());

        // With the server stopped, the last revert fails. The test waits for the positive button
        // to be enabled and checks that the row stays.
        TestServer.get().stop();
        row(operations, "20.00 EUR").findViewById(R.id.list_item_transaction_operation_revert).performClick();
        until(() -> dialog.getButton(AlertDialog.BUTTON_POSITIVE).isEnabled());
        assertEquals(1, operations.getAdapter().getItemCount());
    }

    @Test
    public void screenTurnedBeforeTheTransactionStartedStartsItAgain() throws Exception {
        main = SignIn.mainScreen("101", "ana-pass1");
        SignIn.typeCode(main.get(), "100001");
        android.content.Intent started = SignIn.startedBy(main.get(), TransactionActivity.class);
        ActivityController<TransactionActivity> screen;
        // The lock on the server state is held until setup and recreate have both returned.
        synchronized (TestServer.get().getState()) { // the server answers only once the screen has turned
            screen = Robolectric.buildActivity(TransactionActivity.class, started).setup();
            screen.recreate();
        }
        // The recreated screen must still finish loading and hide its loader.
        until(() -> !shown(screen.get(), R.id.transaction_points_loader_layout));
    }

    @Test
    public void commitOfATransactionClosedElsewhereHidesTheLoader() throws Exception {
        Activity screen = transactionFor("100001").get();
        addAmount(screen, "15");
        until(() -> shown(screen, R.id.transaction_points_status_layout));
        // The employee's access token is sent as a bearer token so the revert is accepted outside
        // the app.
        String token = new com.jalmevel.android.terminal.settings.EmployeeStorageFactory().getEmployeeStorage(app).getAccessToken();
        java.net.HttpURLConnection revert = (java.net.HttpURLConnection) new java.net.URL(
                "http://127.0.0.1:8085/employee/transactions/revert").openConnection();
        revert.setRequestMethod("POST");
        revert.setDoOutput(true);
        revert.setRequestProperty("Authorization", "Bearer " + token);
        revert.getOutputStream().write("scanId=100001".getBytes("UTF-8"));
        assertEquals(200, revert.getResponseCode()); // closed at another terminal

        screen.findViewById(R.id.transaction_points_status_layout_complete_button).performClick();
        // The complete button's dialog takes the PIN. Once the server answers, the loader must be
        // hidden even though the transaction was already reverted.
        confirmPin(latestDialog(), R.id.dialog_complete_transaction_pin_input, "1234");
        until(() -> !shown(screen, R.id.transaction_points_loader_layout));
    }
}
