/*
 * Drives the login screens in a test the way a user would, each step starting from the one before:
 * the launcher activity, the server chooser, the merchant form, the device-name dialog, the
 * employee form, and finally MainActivity rebuilt from the intent that login started. Every wait
 * goes through TestServer.until, which pumps the main looper until a view shows or ten seconds
 * pass. The merchant and employee steps need the server from TestServer running and accepting the
 * credentials they are given.
 */
package com.jalmevel.android.terminal;

import static com.jalmevel.android.terminal.TestServer.until;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.support.v7.app.AlertDialog;
import android.widget.EditText;

import com.jalmevel.android.terminal.storage.TerminalDbHelper;
import com.jalmevel.android.terminal.view.activity.LoginActivity;
import com.jalmevel.android.terminal.view.activity.MainActivity;
import com.jalmevel.android.terminal.view.activity.TransactionActivity;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import java.lang.reflect.Field;

/** The login screens' steps as a user takes them: server, merchant, device name, employee, main screen. */
public final class SignIn {

    private SignIn() {
    }

    /** Opens the launcher activity as a start does and waits until the view shows (default: the server list). */
    public static ActivityController<LoginActivity> start(int... shownId) throws Exception {
        Context app = RuntimeEnvironment.getApplication();
        Intent launcher = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        assertEquals(LoginActivity.class.getName(), launcher.getComponent().getClassName());
        ActivityController<LoginActivity> login = Robolectric.buildActivity(LoginActivity.class, launcher).setup();
        // With no argument the wait is for the server chooser's save button; only the first value
        // passed is used.
        int id = shownId.length > 0 ? shownId[0] : R.id.server_chooser_save_button;
        // A finishing login activity also ends the wait, so a start that hands straight on to
        // another screen does not time out.
        until(() -> shown(login.get(), id) || login.get().isFinishing());
        return login;
    }

    public static ActivityController<LoginActivity> toMerchantForm() throws Exception {
        ActivityController<LoginActivity> login = start();
        login.get().findViewById(R.id.server_chooser_save_button).performClick();
        until(() -> shown(login.get(), R.id.login_merchant_sign_in_button));
        return login;
    }

    public static ActivityController<LoginActivity> toEmployeeForm() throws Exception {
        ActivityController<LoginActivity> login = toMerchantForm();
        // The running server must accept these credentials, otherwise the dialog never opens and
        // the wait below fails after 10 s.
        signInMerchant(login, "merchant", "merchant123");
        until(() -> deviceNameDialog() != null);
        ((EditText) deviceNameDialog().findViewById(R.id.device_name_input)).setText("Till 2");
        deviceNameDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        until(() -> shown(login.get(), R.id.login_employee_sign_in_button));
        return login;
    }

    /** Signs the employee in through the login screens and opens the main screen as login hands over to it. */
    public static ActivityController<MainActivity> mainScreen(String employeeId, String password) throws Exception {
        ActivityController<LoginActivity> login = toEmployeeForm();
        signInEmployee(login, employeeId, password);
        return mainScreenAfter(login);
    }

    /** Login hands over to MainActivity, which starts from that intent. */
    public static ActivityController<MainActivity> mainScreenAfter(ActivityController<LoginActivity> login) throws Exception {
        // Robolectric only records the activity that login starts, so MainActivity has to be built
        // here from that recorded intent.
        until(() -> login.get().isFinishing());
        Intent next = shadowOf(login.get()).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), next.getComponent().getClassName());
        ActivityController<MainActivity> main = Robolectric.buildActivity(MainActivity.class, next).setup();
        // A second of looper time lets the main screen's first loads settle before callers inspect
        // it.
        TestServer.settle(1000);
        return main;
    }

    public static void signInMerchant(ActivityController<LoginActivity> login, String username, String password) {
        ((EditText) login.get().findViewById(R.id.login_merchant_username)).setText(username);
        ((EditText) login.get().findViewById(R.id.login_merchant_password)).setText(password);
        login.get().findViewById(R.id.login_merchant_sign_in_button).performClick();
    }

    public static void signInEmployee(ActivityController<LoginActivity> login, String id, String password) {
        ((EditText) login.get().findViewById(R.id.login_employee_id)).setText(id);
        ((EditText) login.get().findViewById(R.id.login_employee_password)).setText(password);
        login.get().findViewById(R.id.login_employee_sign_in_button).performClick();
    }

    /** A card's or voucher's code typed on the main screen's search tab, as the employee does without a scan. */
    public static void typeCode(Activity main, String code) {
        ((EditText) main.findViewById(R.id.main_search_by_code_input)).setText(code);
        main.findViewById(R.id.main_search_by_code_search_button).performClick();
    }

    /** The transaction screen the main screen started, built from its intent, once its loader is gone. */
    public static ActivityController<TransactionActivity> transactionScreen(Activity main) throws Exception {
        ActivityController<TransactionActivity> transaction = Robolectric.buildActivity(TransactionActivity.class,
                startedBy(main, TransactionActivity.class)).setup();
        // Also holds when the loader layout is absent, since shown is false for a view that is not
        // found.
        until(() -> !shown(transaction.get(), R.id.transaction_points_loader_layout));
        return transaction;
    }

    /** The next activity the screen started (the scan tab's camera permission requests, without component, aside). */
    public static Intent startedBy(Activity activity, Class<?> started) throws Exception {
        // A one-element array lets the lambda keep a found intent across polls; intents without a
        // component are skipped and never overwrite one already found.
        Intent[] next = new Intent[1];
        until(() -> {
            Intent intent = shadowOf(activity).getNextStartedActivity();
            next[0] = intent != null && intent.getComponent() != null ? intent : next[0];
            return next[0] != null;
        });
        // Fails the test if the first intent with a component starts another activity.
        assertEquals(started.getName(), next[0].getComponent().getClassName());
        return next[0];
    }

    public static boolean shown(Activity activity, int id) {
        // isShown also requires every ancestor to be visible and the view to be attached, so a
        // view inside a hidden layout counts as not shown.
        return activity.findViewById(id) != null && activity.findViewById(id).isShown();
    }

    public static AlertDialog deviceNameDialog() {
        // Null unless the most recent dialog is an AlertDialog that is still showing, so waiting
        // for a non-null result waits for the dialog to open.
        return ShadowDialog.getLatestDialog() instanceof AlertDialog && ShadowDialog.getLatestDialog().isShowing()
                ? (AlertDialog) ShadowDialog.getLatestDialog() : null;
    }

    /** MainActivity opens the app's one-per-process database helper; the next test's application has other files. */
    public static void forgetTheDatabaseHelper() throws Exception {
        // Clears the private static field by reflection so the next test opens the helper against
        // its own application's files; a rename of that field makes getDeclaredField throw.
        Field instance = TerminalDbHelper.class.getDeclaredField("instance");
        instance.setAccessible(true);
        instance.set(null, null);
    }
}
