/*
 * Drives the login, main, transaction and offline-list screens under Robolectric against the local
 * test server, which tests stop to cut the terminal off and bring back with listenAgain. Together
 * the tests cover offline sign-in, being offered offline mode, amounts stored offline and their
 * later upload. The step helpers at the end wrap UI actions: dialogs are found by polling the
 * shown dialogs with until, amounts go through the amount dialog with the main looper idled, and
 * list rows are matched by their card id text. Order matters throughout: the server must be
 * stopped before a card is typed for the offline question to appear, and listenAgain must come
 * before the switch back to online mode.
 */
package com.jalmevel.android.terminal.view.activity;

import static com.jalmevel.android.terminal.SignIn.signInEmployee;
import static com.jalmevel.android.terminal.SignIn.start;
import static com.jalmevel.android.terminal.TestServer.until;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.os.Looper;
import android.support.design.widget.NavigationView;
import android.support.design.widget.TextInputLayout;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.SwitchCompat;
import android.view.View;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;

import com.jalmevel.android.terminal.R;
import com.jalmevel.android.terminal.SignIn;
import com.jalmevel.android.terminal.TestServer;
import com.jalmevel.android.terminal.model.dto.OfflineTransaction;
import com.jalmevel.android.terminal.storage.TerminalStorageFactory;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.function.Predicate;

/** Offline work (jobs A9, F1-F3) against the server replacement, stopped and back with the state it had. */
@RunWith(RobolectricTestRunner.class)
public class OfflineWorkTest {

    @Before
    public void startServer() throws Exception {
        // Makes sure the server is running before any screen talks to it; after the previous
        // test's stop, this starts it again from seed data.
        TestServer.get();
    }

    @After
    public void seedTheServerAgain() throws Exception {
        // Clears the database helper SignIn holds, so a later test does not reach this test's
        // stored data, such as cached employees or offline transactions, through it.
        SignIn.forgetTheDatabaseHelper();
        TestServer.stop(); // the next get() starts from the seed data, with its customers as they were
    }

    @Test
    public void offlineSignInAgainstTheCachedEmployeesAndBackOnline() throws Exception {
        SignIn.toEmployeeForm(); // the device registration brings the business's employees
        // The server goes down only after the employee form has loaded, so the employees are
        // already on the device; the login screen started next sees no server.
        TestServer.get().stop();
        ActivityController<LoginActivity> login = start(R.id.login_retry_button);
        // With the server unreachable, the mode switch is offered next to the retry button.
        assertTrue(shown(login.get(), R.id.login_merchant_mode_switch));

        // Turning the switch on moves the screen to the employee form and hides retry; until polls
        // because the change is not immediate.
        offlineSwitch(login).setChecked(true);
        until(() -> shown(login.get(), R.id.login_employee_sign_in_button));
        assertFalse(shown(login.get(), R.id.login_retry_button));
        // The wrong password can only be checked against the cached employees; the error is
        // expected on the employee id field's layout.
        signInEmployee(login, "101", "wrong-pass");
        assertEquals(login.get().getString(R.string.err_invalid_employee_credentials),
                String.valueOf(((TextInputLayout) login.get().findViewById(R.id.login_employee_id_layout)).getError()));
        // A correct cached pair signs in, and the main screen shows the banner offering the switch
        // back to online mode.
        signInEmployee(login, "101", "ana-pass1");
        Activity main = SignIn.mainScreenAfter(login).get();
        assertEquals("Ana Novak", text(main, R.id.main_toolbar_employee_name));
        assertTrue(shown(main, R.id.main_switch_to_online_alert_dialog));

        // A second login starts offline, then the server returns before the switch is turned off,
        // so this sign-in goes online and no banner is shown.
        ActivityController<LoginActivity> later = start(R.id.login_retry_button);
        offlineSwitch(later).setChecked(true);
        until(() -> shown(later.get(), R.id.login_employee_sign_in_button));
        TestServer.get().listenAgain();
        offlineSwitch(later).setChecked(false);
        signInEmployee(later, "102", "bor-pass2");
        Activity online = SignIn.mainScreenAfter(later).get();
        assertFalse(shown(online, R.id.main_switch_to_online_alert_dialog));
    }

    @Test
    public void offlineModeOfferedAfterAScanAndFromAnOpenTransactionAndBackOnline() throws Exception {
        ActivityController<MainActivity> main = SignIn.mainScreen("101", "ana-pass1");
        TestServer.get().stop();
        // Signed in online, the server is then stopped, so the typed card cannot be looked up and
        // the offline question follows.
        typeCard(main, "100002");
        answer(R.string.question_switch_to_offline_mode_after_scan, AlertDialog.BUTTON_POSITIVE);
        until(() -> shown(main.get(), R.id.main_switch_to_online_alert_dialog));
        // Offline mode opens the amount dialog for the scanned card; the helper checks its message
        // and cancels it.
        assertAmountAskedFor("100002");
        backOnline(main);

        ActivityController<TransactionActivity> transaction = transactionScreen(main, "100001");
        // The first amount goes through while online, which leaves an open transaction with its
        // status layout shown.
        addAmount(transaction, "10");
        until(() -> shown(transaction.get(), R.id.transaction_points_status_layout));
        TestServer.get().stop();
        // The second amount is sent with the server down, so the open transaction asks whether to
        // switch to offline mode.
        addAmount(transaction, "5");
        answer(R.string.question_switch_to_offline_mode_open_transaction, AlertDialog.BUTTON_POSITIVE);
        until(() -> transaction.get().isFinishing());
        // Robolectric does not deliver activity results by itself, so the finished transaction's
        // result code and intent are handed to the main screen here.
        shadowOf(main.get()).receiveResult(transaction.getIntent(), shadowOf(transaction.get()).getResultCode(),
                shadowOf(transaction.get()).getResultIntent());
        until(() -> shown(main.get(), R.id.main_switch_to_online_alert_dialog));
        assertAmountAskedFor("100001");
        backOnline(main);
    }

    @Test
    public void amountsRecordedOfflineAndTheCardFlaggedOnline() throws Exception {
        ActivityController<MainActivity> main = SignIn.mainScreen("101", "ana-pass1");
        goOffline(main, "100001");
        // An empty amount is refused with an error on the input, and the dialog stays open; the
        // second amountDialog call finds the same dialog again.
        enterAmount("", null);
        assertEquals(main.get().getString(R.string.err_empty_amount),
                String.valueOf(((EditText) amountDialog().findViewById(R.id.dialog_enter_amount_input)).getError()));
        enterAmount("12.50", null);
        assertEquals(main.get().getString(R.string.info_completion_success), ShadowToast.getTextOfLatestToast());
        typeCard(main, "100002");
        // The second amount picks USD, while the first leaves the currency unset.
        enterAmount("10", "USD");

        // The offline transactions are read straight from terminal storage as "employee card
        // amount currency status" strings; for example, 12.50 typed with no currency becomes "101
        // 100001 12.5 null NEW".
        List<String> stored = new ArrayList<>();
        for (OfflineTransaction each : TerminalStorageFactory.getInstance(main.get()).getOfflineTransactionsStorage().getAll()) {
            stored.add(each.getEmployeeId() + " " + each.getCardId() + " " + each.getAmount() + " "
                    + each.getCurrencyWithRateToMerchantCurrency() + " " + each.getStatus());
        }
        // The stored amounts are compared as a set, so the order in which storage returns them
        // does not matter.
        assertEquals(new HashSet<>(Arrays.asList("101 100001 12.5 null NEW", "101 100002 10.0 USD NEW")), new HashSet<>(stored));

        backOnline(main);
        // Back online, a banner says offline transactions are waiting to be sent, and typing a
        // card that has one raises the uncommitted-transactions question; dialog fails the test if
        // that question never comes up.
        assertTrue(shown(main.get(), R.id.main_offline_transactions_to_send_alert_dialog));
        typeCard(main, "100001");
        dialog(R.string.question_dialog_customer_has_uncommitted_offline_transactions);
    }

    @Test
    public void offlineTransactionsSentWhenTheServerIsBack() throws Exception {
        // Snapshots of both customers are taken before any offline work, so the amounts and points
        // added by the upload can be checked as differences.
        JSONObject maja = TestServer.get().getState().getCustomer("100001");
        JSONObject luka = TestServer.get().getState().getCustomer("100002");
        ActivityController<MainActivity> main = SignIn.mainScreen("101", "ana-pass1");
        goOffline(main, "100001");
        enterAmount("20", null);
        typeCard(main, "100002");
        enterAmount("10.80", "USD");
        // This card is stored offline like the others, and only the upload shows it is unknown.
        typeCard(main, "100777"); // no customer has it: the server rejects it
        enterAmount("5", null);

        ((NavigationView) main.get().findViewById(R.id.main_navigation_view)).getMenu().performIdentifierAction(3, 0);
        Intent started = SignIn.startedBy(main.get(), OfflineTransactionsListActivity.class);
        ActivityController<OfflineTransactionsListActivity> list = Robolectric.buildActivity(OfflineTransactionsListActivity.class, started).setup();
        // The server is still down, so the first send ends FAILED and the row's button turns into
        // retry.
        send(list, "100001", "FAILED");
        assertEquals(list.get().getString(R.string.retry),
                text(row(list, "100001").findViewById(R.id.list_item_offline_transaction_button), R.id.material_button_text_view));

        TestServer.get().listenAgain();
        send(list, "100001", "SENT");
        send(list, "100002", "SENT");
        // The unknown card ends FAILED_FATAL, and its row hides the button so it cannot be sent
        // again.
        send(list, "100777", "FAILED_FATAL");
        assertFalse(row(list, "100777").findViewById(R.id.list_item_offline_transaction_button).isShown());

        JSONObject majaNow = TestServer.get().getState().getCustomer("100001");
        JSONObject lukaNow = TestServer.get().getState().getCustomer("100002");
        assertEquals(maja.getDouble("amount") + 20, majaNow.getDouble("amount"), 0.001);
        // The second customer's amount is expected to grow by 10, although 10.80 was typed in USD;
        // a tolerance of 0.001 absorbs double rounding.
        assertEquals(luka.getDouble("amount") + 10, lukaNow.getDouble("amount"), 0.001);
        assertTrue(majaNow.getLong("points") > maja.getLong("points"));
        assertTrue(lukaNow.getLong("points") > luka.getLong("points"));
        // Only the latest email the server recorded is checked, and it must carry the admin mail
        // subject.
        List<JSONObject> mails = TestServer.get().getState().getSentEmails();
        assertEquals(list.get().getString(R.string.email_to_admin_subject), mails.get(mails.size() - 1).getString("subject"));
    }

    // ---- steps ----

    /** With the server down, a typed card offers offline mode; yes opens the amount dialog for that card. */
    private static void goOffline(ActivityController<MainActivity> main, String card) throws Exception {
        // Stopping the server first is what makes the typed card lead to the offline question
        // instead of a transaction.
        TestServer.get().stop();
        typeCard(main, card);
        answer(R.string.question_switch_to_offline_mode_after_scan, AlertDialog.BUTTON_POSITIVE);
        until(() -> shown(main.get(), R.id.main_switch_to_online_alert_dialog));
    }

    /** Types the amount in the open amount dialog, picks the currency (null: the business's own) and confirms. */
    private static void enterAmount(String amount, String currency) throws Exception {
        // amountDialog waits until the dialog is shown, so this works right after the offline
        // switch or a new typed card.
        AlertDialog dialog = amountDialog();
        ((EditText) dialog.findViewById(R.id.dialog_enter_amount_input)).setText(amount);
        if (currency != null) {
            Spinner currencies = dialog.findViewById(R.id.dialog_enter_amount_currency_spinner);
            // The spinner is searched by item value; when nothing matches, the selection is left
            // as it was and no error is raised.
            for (int i = 0; i < currencies.getCount(); i++) {
                if (currency.equals(currencies.getItemAtPosition(i))) {
                    currencies.setSelection(i);
                }
            }
        }
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // Idling the main looper runs the work the click posted, such as validation, storing and
        // the toast, before the caller asserts.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** The list row of the card's offline transaction. */
    private static View row(ActivityController<OfflineTransactionsListActivity> list, String card) {
        // Only the row views currently attached to the RecyclerView are searched, and children
        // without a card id view are skipped.
        RecyclerView rows = list.get().findViewById(R.id.offline_transactions_list_recycler_view);
        for (int i = 0; i < rows.getChildCount(); i++) {
            TextView shown = rows.getChildAt(i).findViewById(R.id.list_item_offline_transaction_card_id);
            if (shown != null && card.contentEquals(shown.getText())) {
                return rows.getChildAt(i);
            }
        }
        // A missing row fails the test as an assertion instead of returning null.
        throw new AssertionError("no row for " + card);
    }

    /** The row's send (or retry) button, then its status as the list shows it when the answer is in. */
    private static void send(ActivityController<OfflineTransactionsListActivity> list, String card, String status) throws Exception {
        row(list, card).findViewById(R.id.list_item_offline_transaction_button).performClick();
        // The row is looked up again on every poll instead of being held, and the wait ends only
        // when the status text equals the expected value.
        until(() -> status.equals(text(row(list, card), R.id.list_item_offline_transaction_status)));
    }

    /** The server back with the state it had; the main screen's switch to online mode. */
    private static void backOnline(ActivityController<MainActivity> main) throws Exception {
        // The server must listen before the switch is clicked, because switching back to online
        // mode needs it. The wait then lasts until the banner is gone.
        TestServer.get().listenAgain();
        main.get().findViewById(R.id.main_switch_to_online_alert_dialog_button).performClick();
        until(() -> !shown(main.get(), R.id.main_switch_to_online_alert_dialog));
    }

    private static void typeCard(ActivityController<MainActivity> main, String code) {
        SignIn.typeCode(main.get(), code);
    }

    private static ActivityController<TransactionActivity> transactionScreen(ActivityController<MainActivity> main, String card)
            throws Exception {
        typeCard(main, card);
        // The card is typed first; SignIn.transactionScreen then gives the transaction screen that
        // typing opened.
        return SignIn.transactionScreen(main.get());
    }

    private static void addAmount(ActivityController<TransactionActivity> transaction, String amount) {
        ((EditText) transaction.get().findViewById(R.id.transaction_points_amount_input)).setText(amount);
        // No wait follows the click, so callers poll for the result themselves.
        transaction.get().findViewById(R.id.transaction_points_amount_done_button).performClick();
    }

    /** Offline mode opens the amount dialog for the card it was switched on for; the employee cancels it here. */
    private static void assertAmountAskedFor(String card) throws Exception {
        AlertDialog amount = amountDialog();
        // The expected text is the amount message resource with its {0} placeholder replaced by
        // the card code.
        assertEquals(RuntimeEnvironment.getApplication().getString(R.string.msg_dialog_amount_spent).replace("{0}", card),
                text(amount, R.id.dialog_enter_amount_msg_text));
        // The neutral button cancels the dialog. Waiting until it is hidden keeps later dialog
        // lookups from finding it again.
        amount.getButton(AlertDialog.BUTTON_NEUTRAL).performClick();
        until(() -> !amount.isShowing());
    }

    /** The shown dialog with that message; the test fails when none comes up. */
    private static AlertDialog dialog(int message) throws Exception {
        String text = RuntimeEnvironment.getApplication().getString(message);
        // Only dialogs that have the platform's standard message view are compared, so
        // custom-layout dialogs never match.
        return dialog(d -> d.findViewById(android.R.id.message) != null
                && text.contentEquals(((TextView) d.findViewById(android.R.id.message)).getText()));
    }

    /** The main screen's dialog for an amount spent offline. */
    private static AlertDialog amountDialog() throws Exception {
        // The amount dialog is told apart by its amount input field, not by its message.
        return dialog(d -> d.findViewById(R.id.dialog_enter_amount_input) != null);
    }

    private static AlertDialog dialog(Predicate<Dialog> which) throws Exception {
        // until waits for a match, then a fresh lookup returns it; if several match, the first
        // shown one wins.
        until(() -> shownDialog(which) != null);
        return shownDialog(which);
    }

    private static AlertDialog shownDialog(Predicate<Dialog> which) {
        // getShownDialogs also keeps dialogs shown earlier and since closed, hence the isShowing
        // check. A matching dialog that is not an AlertDialog would fail on the cast.
        for (Dialog dialog : ShadowDialog.getShownDialogs()) {
            if (dialog.isShowing() && which.test(dialog)) {
                return (AlertDialog) dialog;
            }
        }
        return null;
    }

    private static void answer(int message, int button) throws Exception {
        // The button is clicked only once the question with that message is on screen.
        dialog(message).getButton(button).performClick();
    }

    private static SwitchCompat offlineSwitch(ActivityController<LoginActivity> login) {
        // The login screen's merchant mode switch is the control these tests use to turn offline
        // mode on and off.
        return login.get().findViewById(R.id.login_merchant_mode_switch);
    }

    private static boolean shown(Activity activity, int id) {
        return SignIn.shown(activity, id);
    }

    private static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    private static String text(View view, int id) {
        return ((TextView) view.findViewById(id)).getText().toString();
    }

    private static String text(Dialog dialog, int id) {
        return ((TextView) dialog.findViewById(id)).getText().toString();
    }

    @Test
    public void aLoneDecimalPointIsRefusedAsAnAmount() throws Exception {
        ActivityController<MainActivity> main = SignIn.mainScreen("101", "ana-pass1");
        goOffline(main, "100001");
        // A lone decimal point is expected to get the same empty-amount error as an empty field,
        // with the dialog left open.
        enterAmount(".", null);
        assertEquals(main.get().getString(R.string.err_empty_amount),
                String.valueOf(((EditText) amountDialog().findViewById(R.id.dialog_enter_amount_input)).getError()));
    }
}
