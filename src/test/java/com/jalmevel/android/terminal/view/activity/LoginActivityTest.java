/*
 * Exercises the login screen through real activities against the test server on port 8085: first
 * start, language, server choice, merchant sign-in, device naming, later starts and employee
 * sign-in. Settings are read through a new SettingsStorage on each call, so the assertions see
 * what the activities stored. Two tests reach around the app. post() signs in over plain HTTP, and
 * failingServer() puts a proxy on port 8086 that answers 500 to one path prefix, forwards
 * everything else to 8085, and counts the failed requests. The server is started before each test
 * and stopped only where a test needs it down or fresh.
 */
package com.jalmevel.android.terminal.view.activity;

import static com.jalmevel.android.terminal.SignIn.deviceNameDialog;
import static com.jalmevel.android.terminal.SignIn.signInEmployee;
import static com.jalmevel.android.terminal.SignIn.signInMerchant;
import static com.jalmevel.android.terminal.SignIn.start;
import static com.jalmevel.android.terminal.SignIn.toEmployeeForm;
import static com.jalmevel.android.terminal.SignIn.toMerchantForm;
import static com.jalmevel.android.terminal.TestServer.until;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.support.design.widget.TextInputLayout;
import android.support.v7.app.AlertDialog;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;

import com.jalmevel.android.terminal.R;
import com.jalmevel.android.terminal.SignIn;
import com.jalmevel.android.terminal.TestServer;
import com.jalmevel.android.terminal.settings.BusinessStorageFactory;
import com.jalmevel.android.terminal.settings.EmployeeStorage;
import com.jalmevel.android.terminal.settings.EmployeeStorageFactory;
import com.jalmevel.android.terminal.settings.SettingsStorage;
import com.jalmevel.android.terminal.settings.SettingsStorageFactory;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;

import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.Scanner;

/** Start and sign-in (jobs A1-A8, A10) against the server replacement, through the real activities. */
@RunWith(RobolectricTestRunner.class)
public class LoginActivityTest {

    /**
     * The application context is passed to every storage factory in these tests.
     */
    private final Context app = RuntimeEnvironment.getApplication();

    @Before
    public void startServer() throws Exception {
        TestServer.get();
    }

    @After
    public void forgetTheDatabaseHelper() throws Exception {
        SignIn.forgetTheDatabaseHelper();
    }

    @Test
    public void firstStartPicksTheLanguageListsTheServersAndStoresTheChosenOnesSettings() throws Exception {
        ActivityController<LoginActivity> login = start();
        assertEquals("en", settings().getCurrentLanguage().getAbbreviation());
        Spinner servers = login.get().findViewById(R.id.server_chooser_spinner);
        // The registry lists two servers, and the first one is selected by default.
        assertEquals(2, servers.getCount());
        assertEquals("Linden Cafe (127.0.0.1)", servers.getSelectedItem().toString());

        // Saving the choice stores that server's base URL and settings, such as a minimum password
        // length of 6, then shows the merchant form and hides the chooser.
        login.get().findViewById(R.id.server_chooser_save_button).performClick();
        until(() -> shown(login, R.id.login_merchant_sign_in_button));
        assertEquals("http://127.0.0.1:8085/", settings().getCurrentBaseServerUrl().toExternalForm());
        assertEquals(6, settings().getMinPasswordLength());
        assertFalse(shown(login, R.id.server_chooser_spinner));
    }

    @Test
    @Config(qualifiers = "sl")
    public void firstStartOnASlovenianDeviceIsInSlovenian() throws Exception {
        ActivityController<LoginActivity> login = start();
        assertEquals("sl", settings().getCurrentLanguage().getAbbreviation());
        assertEquals("Uporabi ta strežnik",
                ((TextView) login.get().findViewById(R.id.server_chooser_save_button)).getText().toString());
    }

    @Test
    public void choosingTheOtherServerSignsTheEmployeeOut() throws Exception {
        ActivityController<LoginActivity> login = start();
        // signed in on the first server while its list is shown
        JSONObject signedIn = post("public/employee/login", "tid=101&secret=ana-pass1&deviceId=seeded-device-1");
        // These lines write the state a signed-in employee would leave behind: the id, a token
        // from the direct login, the logged-in flag and the first server as current. That gives
        // the server switch below a session to end.
        EmployeeStorage employee = new EmployeeStorageFactory().getEmployeeStorage(app);
        employee.setId(101);
        employee.setAccessToken(signedIn.getString("accessToken"));
        settings().setEmployeeLoggedIn(true);
        settings().setCurrentBaseServerUrl(new URL("http://127.0.0.1:8085/"));

        ((Spinner) login.get().findViewById(R.id.server_chooser_spinner)).setSelection(1);
        // Saving index 1 changes the base URL to the other host, and the session is dropped: the
        // logged-in flag is cleared and the stored employee token is gone.
        login.get().findViewById(R.id.server_chooser_save_button).performClick();
        until(() -> shown(login, R.id.login_merchant_sign_in_button));
        assertEquals("http://localhost:8085/", settings().getCurrentBaseServerUrl().toExternalForm());
        assertFalse(settings().isEmployeeLoggedIn());
        assertNull(employee.getAccessToken());
    }

    @Test
    public void unreachableServerShowsRetryAndRetryContinues() throws Exception {
        // With no server, start waits for the retry button, and the message shown is the
        // no-connectivity error.
        TestServer.stop();
        ActivityController<LoginActivity> login = start(R.id.login_retry_button);
        assertEquals(login.get().getString(R.string.err_no_connectivity_to_server),
                ((TextView) login.get().findViewById(R.id.login_error_message)).getText().toString());

        // The server is restarted before retry is pressed, so the next attempt reaches the server
        // list and the retry button is hidden.
        TestServer.get();
        login.get().findViewById(R.id.login_retry_button).performClick();
        until(() -> shown(login, R.id.server_chooser_save_button));
        assertFalse(shown(login, R.id.login_retry_button));
    }

    @Test
    public void merchantSignInChecksTheCredentials() throws Exception {
        ActivityController<LoginActivity> login = toMerchantForm();
        // An empty password is refused before any request, so its error can be checked at once. A
        // wrong password needs a server round trip, so the test waits until the sign-in button is
        // enabled again.
        signInMerchant(login, "merchant", "");
        assertError(login, R.id.login_merchant_username_layout, R.string.err_invalid_merchant_credentials);
        signInMerchant(login, "merchant", "wrong-pass");
        until(() -> login.get().findViewById(R.id.login_merchant_sign_in_button).isEnabled());
        assertError(login, R.id.login_merchant_username_layout, R.string.err_invalid_merchant_credentials);

        signInMerchant(login, "merchant", "merchant123");
        // The device-name dialog appears only after a successful sign-in, and by then the business
        // access token has been stored.
        until(() -> deviceNameDialog() != null);
        assertTrue(new BusinessStorageFactory().getBusinessStorage(app).getAccessToken() != null);
    }

    @Test
    public void merchantNamesAndRegistersTheDevice() throws Exception {
        ActivityController<LoginActivity> login = toMerchantForm();
        signInMerchant(login, "merchant", "merchant123");
        until(() -> deviceNameDialog() != null);
        AlertDialog dialog = deviceNameDialog();
        // With the name left empty, pressing the positive button keeps the dialog open and sets
        // the empty-not-allowed error on its layout.
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        assertEquals(login.get().getString(R.string.err_empty_not_allowed),
                ((TextInputLayout) dialog.findViewById(R.id.device_name_input_layout)).getError().toString());

        ((EditText) dialog.findViewById(R.id.device_name_input)).setText("Till 2");
        // With a name entered, the device is registered, a device token is stored, the dialog
        // closes and the employee form is shown.
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        until(() -> shown(login, R.id.login_employee_sign_in_button));
        assertFalse(dialog.isShowing());
        assertTrue(new BusinessStorageFactory().getBusinessStorage(app).getDeviceToken() != null);
    }

    @Test
    public void laterStartChecksTheDeviceAndADeactivatedOneStartsOver() throws Exception {
        toEmployeeForm();
        // toEmployeeForm has registered a device, so a later start finds the stored device token
        // accepted and opens the employee form directly.
        ActivityController<LoginActivity> later = start(R.id.login_employee_sign_in_button);
        assertFalse(shown(later, R.id.login_merchant_sign_in_button));

        TestServer.stop(); // the restarted server knows only its seeded devices
        TestServer.get();
        // The restarted server no longer accepts the earlier device, so the check fails, the
        // device token is cleared and the merchant form is shown again.
        ActivityController<LoginActivity> afterDeactivation = start(R.id.login_merchant_sign_in_button);
        assertFalse(shown(afterDeactivation, R.id.login_employee_sign_in_button));
        assertNull(new BusinessStorageFactory().getBusinessStorage(app).getDeviceToken());
    }

    @Test
    public void employeeSignInShowsItsErrorsAndOpensTheMainScreen() throws Exception {
        ActivityController<LoginActivity> login = toEmployeeForm();
        // Empty and non-numeric ids are refused locally. A wrong password and a disabled account
        // (employee 103) come back from the server, so each of those waits for the button to be
        // enabled again.
        signInEmployee(login, "", "ana-pass1");
        assertError(login, R.id.login_employee_id_layout, R.string.err_invalid_employee_credentials);
        signInEmployee(login, "ana", "ana-pass1");
        assertError(login, R.id.login_employee_id_layout, R.string.err_invalid_employee_credentials);
        signInEmployee(login, "101", "wrong-pass");
        until(() -> login.get().findViewById(R.id.login_employee_sign_in_button).isEnabled());
        assertError(login, R.id.login_employee_id_layout, R.string.err_invalid_employee_credentials);
        signInEmployee(login, "103", "cene-pass3");
        until(() -> login.get().findViewById(R.id.login_employee_sign_in_button).isEnabled());
        assertError(login, R.id.login_employee_id_layout, R.string.err_disabled_account);

        signInEmployee(login, "101", "ana-pass1");
        assertMainOpens(login, "Ana Novak");
        assertTrue(settings().isEmployeeLoggedIn());
    }

    @Test
    public void signedInEmployeeSkipsTheFormOnALaterStart() throws Exception {
        ActivityController<LoginActivity> login = toEmployeeForm();
        // After a successful sign-in the login activity finishes. A new start then skips the form
        // and hands over to the main screen for the same employee.
        signInEmployee(login, "102", "bor-pass2");
        until(() -> login.get().isFinishing());

        ActivityController<LoginActivity> later = start();
        assertMainOpens(later, "Bor Kranjc");
        assertFalse(shown(later, R.id.login_employee_sign_in_button));
    }

    @Test
    public void poweredByOpensTheMakersWebSite() throws Exception {
        ActivityController<LoginActivity> login = start();
        // The powered-by view starts a VIEW intent for the web site URL resource. Robolectric only
        // records that intent and opens nothing.
        login.get().findViewById(R.id.login_powered_by).performClick();
        Intent web = shadowOf(login.get()).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, web.getAction());
        assertEquals(Uri.parse(login.get().getString(R.string.jalmevel_web_site_url)), web.getData());
        assertTrue(web.getData().getScheme().startsWith("http"));
    }

    // ---- steps ----

    /** Login hands over to MainActivity, which starts from that intent and shows the employee. */
    private void assertMainOpens(ActivityController<LoginActivity> login, String employeeName) throws Exception {
        // mainScreenAfter builds the main activity from the intent that login started, as
        // described above.
        Activity main = SignIn.mainScreenAfter(login).get();
        assertFalse(main.isFinishing());
        assertEquals(employeeName, ((TextView) main.findViewById(R.id.main_toolbar_employee_name)).getText().toString());
    }

    private static boolean shown(ActivityController<LoginActivity> login, int id) {
        return SignIn.shown(login.get(), id);
    }

    private static void assertError(ActivityController<LoginActivity> login, int layoutId, int message) {
        CharSequence error = ((TextInputLayout) login.get().findViewById(layoutId)).getError();
        // String.valueOf turns a missing error into "null", so the assertion fails with a readable
        // message instead of a NullPointerException.
        assertEquals(login.get().getString(message), String.valueOf(error));
    }

    private SettingsStorage settings() throws Exception {
        // A new storage object is built on each call, so it reads whatever the activities stored
        // last.
        return new SettingsStorageFactory(app).getSettingsStorage();
    }

    /** A form POST straight to the server replacement; the answer's JSON. */
    private static JSONObject post(String path, String form) throws Exception {
        // The request goes straight to port 8085 and bypasses the app's settings and its own HTTP
        // client.
        HttpURLConnection connection = (HttpURLConnection) new URL("http://127.0.0.1:8085/" + path).openConnection();
        connection.setRequestMethod("POST");
        connection.setDoOutput(true);
        connection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
        try (OutputStream out = connection.getOutputStream()) {
            out.write(form.getBytes(StandardCharsets.UTF_8));
        }
        try (InputStream in = connection.getInputStream(); Scanner text = new Scanner(in, "UTF-8")) {
            // The "\\A" delimiter matches only at the start of input, so next() returns the whole
            // body as one token.
            return new JSONObject(text.useDelimiter("\\A").next());
        }
    }

    @Test
    public void accessTokensStayOutOfTheLog() throws Exception {
        ActivityController<LoginActivity> login = toEmployeeForm();
        signInEmployee(login, "102", "bor-pass2");
        until(() -> login.get().isFinishing());
        // Both a fresh sign-in and a later start have run, so the log holds the merchant,
        // device-check and employee traffic before it is searched.
        assertMainOpens(start(), "Bor Kranjc");

        // All three tokens are read from storage after both flows, so they are the values actually
        // in use.
        String[] tokens = {new BusinessStorageFactory().getBusinessStorage(app).getAccessToken(),
                new BusinessStorageFactory().getBusinessStorage(app).getDeviceToken(),
                new EmployeeStorageFactory().getEmployeeStorage(app).getAccessToken()};
        for (org.robolectric.shadows.ShadowLog.LogItem item : org.robolectric.shadows.ShadowLog.getLogs()) {
            for (String token : tokens) {
                // The failure message names the log tag and message that contained the token.
                assertFalse(item.tag + ": " + item.msg, String.valueOf(item.msg).contains(token));
            }
        }
    }

    @Test
    public void failingDeviceCheckOrBusinessDataOnALaterStartShowsTheFormAndIsNotRepeated() throws Exception {
        ActivityController<LoginActivity> login = toEmployeeForm();
        signInEmployee(login, "102", "bor-pass2");
        until(() -> login.get().isFinishing());
        // Pointing the app at port 8086 makes every request pass through the proxy below, which
        // forwards to the real server on 8085.
        settings().setCurrentBaseServerUrl(new URL("http://127.0.0.1:8086/"));

        // A one-element array lets the handler lambda increment a count that the test can read,
        // because a lambda can capture only effectively final locals.
        int[] checks = new int[1];
        com.sun.net.httpserver.HttpServer failing = failingServer("public/device/info/", checks);
        try {
            ActivityController<LoginActivity> later = start(R.id.login_merchant_sign_in_button);
            TestServer.settle(1000);
            // Exactly one device-check request reached the proxy during the wait, so the failure
            // was not retried, and the merchant form is shown.
            assertEquals(1, checks[0]);
            assertTrue(shown(later, R.id.login_merchant_sign_in_button));
        } finally {
            // stop(0) frees port 8086 at once, so the second proxy below can bind it.
            failing.stop(0);
        }

        int[] loads = new int[1];
        // In the second round the device check passes through, but the employee login-info load
        // fails. The employee form is shown, and the load is counted once.
        failing = failingServer("employee/login-info", loads);
        try {
            ActivityController<LoginActivity> later = start(R.id.login_employee_sign_in_button);
            TestServer.settle(1000);
            assertEquals(1, loads[0]);
            assertTrue(shown(later, R.id.login_employee_sign_in_button));
        } finally {
            failing.stop(0);
        }
    }

    /**
     * A server on port 8086 that answers 500 to the paths starting with failingPath, counting them,
     * and passes every other GET on to the server replacement.
     */
    private static com.sun.net.httpserver.HttpServer failingServer(String failingPath, int[] count) throws Exception {
        com.sun.net.httpserver.HttpServer server = com.sun.net.httpserver.HttpServer.create(
                new java.net.InetSocketAddress("127.0.0.1", 8086), 0);
        server.createContext("/", exchange -> {
            int status = 500;
            // A 500 with a JSON error body is the default, and only requests on the failing path
            // keep it.
            byte[] body = "{\"code\": 0, \"message\": \"Server error\"}".getBytes(StandardCharsets.UTF_8);
            if (exchange.getRequestURI().getPath().startsWith("/" + failingPath)) {
                count[0]++;
            } else {
                // The path and query are forwarded unchanged as a GET, the default method of
                // HttpURLConnection, and only the Authorization header is copied.
                HttpURLConnection passed = (HttpURLConnection) new URL("http://127.0.0.1:8085" + exchange.getRequestURI()).openConnection();
                String authorization = exchange.getRequestHeaders().getFirst("Authorization");
                if (authorization != null) {
                    passed.setRequestProperty("Authorization", authorization);
                }
                status = passed.getResponseCode();
                // For statuses of 400 and above the body comes from the error stream, because
                // getInputStream throws for those.
                try (InputStream in = status < 400 ? passed.getInputStream() : passed.getErrorStream();
                     Scanner text = new Scanner(in, "UTF-8")) {
                    body = text.useDelimiter("\\A").next().getBytes(StandardCharsets.UTF_8);
                }
            }
            exchange.getResponseHeaders().set("Content-Type", "application/json; charset=UTF-8");
            // The content length is the byte count of the UTF-8 body, which the handler sends
            // whole.
            exchange.sendResponseHeaders(status, body.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(body);
            }
        });
        server.start();
        return server;
    }
}
