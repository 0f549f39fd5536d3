/*
 * Tests how the signed-in terminal reacts to push messages and to push-token changes, against the
 * in-process server. Each test signs an employee in through the real login screens, hands messages
 * straight to the messaging service as intents, and checks the main screen, the stored login state
 * and the server's subscriptions. After each test the database helper singleton is cleared and the
 * server stopped, so the next test gets its own database and fresh seed data.
 */
package com.jalmevel.android.terminal.service;

import static com.jalmevel.android.terminal.TestServer.until;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.widget.TextView;

import com.google.firebase.iid.FirebaseInstanceId;
import com.jalmevel.android.common.model.dto.Program;
import com.jalmevel.android.terminal.JalmevelTerminalApplication;
import com.jalmevel.android.terminal.R;
import com.jalmevel.android.terminal.SignIn;
import com.jalmevel.android.terminal.TestServer;
import com.jalmevel.android.terminal.settings.EmployeeStorageFactory;
import com.jalmevel.android.terminal.settings.SettingsStorageFactory;
import com.jalmevel.android.terminal.view.activity.LoginActivity;
import com.jalmevel.android.terminal.view.activity.MainActivity;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Map;

/** Push messages and the push token (jobs G1-G3, C11) against the server replacement, signed in through the login screens. */
@RunWith(RobolectricTestRunner.class)
public class PushMessagesTest {

    private final Context app = RuntimeEnvironment.getApplication();

    @Before
    public void startServer() throws Exception {
        TestServer.get();
    }

    @After
    public void seedTheServerAgain() throws Exception {
        SignIn.forgetTheDatabaseHelper();
        TestServer.stop(); // the next get() starts from the seed data, with card 100005 free again
    }

    @Test
    public void businessChangedReloadsTheProgramAndCatalogueAndAnUnacceptedTimeIsDropped() throws Exception {
        ActivityController<MainActivity> main = SignIn.mainScreen("101", "ana-pass1");
        // Taken before the change so that the reload shows up as exactly one more registered user.
        int users = customersShown(main);
        Program shown = main.get().getProgram();
        registerAnonymousCustomer("100005"); // a change made at another terminal

        // The application keeps the time of the last accepted merchant update; a message with an
        // unaccepted time must leave it unchanged and show no central progress bar.
        long lastUpdate = JalmevelTerminalApplication.getUpdateMerchantLastIntentTime();
        push("1", "2024-05-01T10:00:00Z");
        // One looper pass is enough, since a dropped message must start no work at all.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(lastUpdate, JalmevelTerminalApplication.getUpdateMerchantLastIntentTime());
        assertFalse(SignIn.shown(main.get(), R.id.main_central_progress_bar_layout));

        // This time carries the current epoch milliseconds, which the app accepts, so the program
        // and the business figures reload.
        push("1", String.valueOf(System.currentTimeMillis()));
        // Waits until the reloaded business data counts the new customer, after which the program
        // must be a different object.
        until(() -> customersShown(main) == users + 1);
        assertNotSame(shown, main.get().getProgram());
    }

    @Test
    public void signOutMessagesBringTheLoginScreenWithTheReason() throws Exception {
        ActivityController<MainActivity> main = SignIn.mainScreen("101", "ana-pass1");
        // Each pair is a push action and the string expected as a toast on the login screen it
        // opens.
        int[][] actionsAndReasons = {{2, R.string.err_disabled_account},
                {4, R.string.err_another_device_uses_same_employee_credentials},
                {9, R.string.err_no_active_program}, {11, R.string.err_device_deleted}};
        for (int[] actionAndReason : actionsAndReasons) {
            push(String.valueOf(actionAndReason[0]), String.valueOf(System.currentTimeMillis()));
            // Checked right after push with no wait, so the sign-out must already have happened
            // while the intent was handled.
            assertFalse(new SettingsStorageFactory(app).getSettingsStorage().isEmployeeLoggedIn());
            Intent toLogin = shadowOf(main.get()).getNextStartedActivity(); // the latest one
            assertEquals(LoginActivity.class.getName(), toLogin.getComponent().getClassName());
            ActivityController<LoginActivity> login = Robolectric.buildActivity(LoginActivity.class, toLogin).setup();
            assertEquals(app.getString(actionAndReason[1]), ShadowToast.getTextOfLatestToast());
            // Action 11 comes last in the list, so no sign-in back is needed after it.
            if (actionAndReason[0] != 11) {
                until(() -> SignIn.shown(login.get(), R.id.login_employee_sign_in_button));
                SignIn.signInEmployee(login, "101", "ana-pass1");
                // The new main screen replaces main so the next message reaches a live activity.
                main = SignIn.mainScreenAfter(login);
            }
        }
    }

    @Test
    public void pushTokenSubscribedAtSignInReplacedOnRefreshAndDroppedAtSignOut() throws Exception {
        ActivityController<MainActivity> main = SignIn.mainScreen("101", "ana-pass1");
        String first = FirebaseInstanceId.getInstance().getToken();
        until(() -> subscriptions().containsKey(first));

        // The new token is stored in the instance-id preferences before the refresh handler runs;
        // the wait below expects the server to swap the old subscription for it.
        app.getSharedPreferences("com.google.firebase.iid", Context.MODE_PRIVATE).edit().putString("token", "refreshed-token").commit();
        Robolectric.buildService(FirebaseInstanceIDServiceImpl.class).create().get().onTokenRefresh();
        until(() -> subscriptions().containsKey("refreshed-token") && !subscriptions().containsKey(first));

        // Signing out with the toolbar button must remove the remaining subscription.
        main.get().findViewById(R.id.main_toolbar_employee_log_out_button).performClick();
        until(() -> !subscriptions().containsKey("refreshed-token"));
    }

    // ---- steps ----

    /** A push message as its host hands it over: the data as string extras of a MESSAGING_EVENT intent. */
    private static void push(String action, String time) {
        Intent message = new Intent("com.google.firebase.MESSAGING_EVENT").putExtra("action", action).putExtra("time", time);
        // create and startCommand deliver the intent on the test thread, as its host would hand it
        // over.
        Robolectric.buildService(FirebaseMessagingServiceImpl.class, message).create().startCommand(0, 1);
    }

    /** The registered-users count the program tab shows for the business. */
    private int customersShown(ActivityController<MainActivity> main) {
        String text = ((TextView) main.get().findViewById(R.id.main_basic_info_business_users)).getText().toString();
        // Strips every non-digit before parsing, so a label such as "12 users" gives 12; a text
        // with no digits throws NumberFormatException.
        return Integer.parseInt(text.replaceAll("[^0-9]", ""));
    }

    private void registerAnonymousCustomer(String card) throws Exception {
        // Uses the signed-in employee's stored access token, so this only works after sign-in.
        String token = new EmployeeStorageFactory().getEmployeeStorage(app).getAccessToken();
        // Registers the card directly on the server, not through this terminal, so the app can
        // learn of it only through a push.
        HttpURLConnection connection = (HttpURLConnection) new URL("http://127.0.0.1:8085/employee/customers/" + card + "/blank").openConnection();
        connection.setRequestMethod("POST");
        connection.setRequestProperty("Authorization", "Bearer " + token);
        assertEquals(200, connection.getResponseCode());
    }

    private static Map<String, ?> subscriptions() throws Exception {
        // Reads the server's in-memory state, keyed by token; get starts a server first if none is
        // running.
        return TestServer.get().getState().getPushSubscriptions();
    }
}
