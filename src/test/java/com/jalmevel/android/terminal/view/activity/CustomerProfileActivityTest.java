/*
 * Drives the customer profile screen through real activities against the in-process test server.
 * Each test signs in as employee 101 with SignIn, types a card code on the main screen, and builds
 * the profile activity from the intent that the previous screen started. The local steps fill the
 * name and email fields, press register or save, and pick a birthdate in the date picker. Results
 * are read back from field errors, toasts and the customer data stored on the test server. The
 * server is restarted before every test, and SignIn's database helper is forgotten after every
 * test.
 */
package com.jalmevel.android.terminal.view.activity;

import static com.jalmevel.android.terminal.SignIn.startedBy;
import static com.jalmevel.android.terminal.TestServer.until;
import static com.jalmevel.android.terminal.view.activity.TransactionActivityTest.latestDialog;
import static com.jalmevel.android.terminal.view.activity.TransactionActivityTest.text;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.DatePickerDialog;
import android.content.DialogInterface;
import android.support.design.widget.TextInputLayout;
import android.support.v7.app.AlertDialog;
import android.widget.EditText;

import com.jalmevel.android.terminal.R;
import com.jalmevel.android.terminal.SignIn;
import com.jalmevel.android.terminal.TestServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/** The customer profile (jobs E1, E2): a new customer registered for a card, an existing one updated. */
@RunWith(RobolectricTestRunner.class)
public class CustomerProfileActivityTest {

    /**
     * The main screen controller is assigned at the start of each test, and type() reads it, so it
     * must be set before any code is typed.
     */
    private ActivityController<MainActivity> main;

    @Before
    public void startServer() throws Exception {
        TestServer.stop(); // each test starts from the seed data
        TestServer.get();
    }

    @After
    public void forgetTheDatabaseHelper() throws Exception {
        // JUnit runs this after every test, whether it passed or failed.
        SignIn.forgetTheDatabaseHelper();
    }

    @Test
    public void newCustomerIsRegisteredWithRequiredFieldsAndAgeLimitsChecked() throws Exception {
        main = SignIn.mainScreen("101", "ana-pass1");
        // The typed code leads to a dialog whose positive button is used to register, and the
        // profile activity is then built from the intent that the main screen started.
        type("100005");
        latestDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick(); // register
        Activity profile = Robolectric.buildActivity(CustomerProfileActivity.class,
                startedBy(main.get(), CustomerProfileActivity.class)).setup().get();

        // Validation runs field by field. An empty name is reported on the name field, and once a
        // name is present a truncated email is reported on the email field, all before any
        // request.
        fill(profile, "", "eva.kos@example.com");
        register(profile);
        assertEquals(profile.getString(R.string.err_required_name), error(profile, R.id.profile_name_input_layout));
        fill(profile, "Eva Kos", "eva.kos@");
        register(profile);
        assertEquals(profile.getString(R.string.err_invalid_email), error(profile, R.id.profile_email_input_layout));

        fill(profile, "Eva Kos", "eva.kos@example.com");
        String outOfRange = "The customer must be between 16 and 110 years old";
        // The two birth years lie on either side of the allowed age range. Each one is picked,
        // appears in the birthdate text, and is refused with the same toast.
        for (int year : new int[]{2015, 1900}) {
            pickBirthdate(profile, year, 0, 1);
            assertTrue(text(profile, R.id.profile_birthdate_text).contains(String.valueOf(year)));
            // Clearing the recorded toasts means the assertion below sees only the toast raised by
            // this register click and not the one from the previous year.
            ShadowToast.reset();
            register(profile);
            assertEquals(outOfRange, ShadowToast.getTextOfLatestToast());
        }
        // The month argument is zero-based, as in DatePickerDialog.updateDate, so 4 is the fifth
        // month, which matches the "05" in the stored birthDate checked below.
        pickBirthdate(profile, 1940, 4, 20);
        register(profile);
        // The activity finishing is the sign that registration succeeded, and only after that is
        // the server's customer record read.
        until(profile::isFinishing);
        assertTrue(TestServer.get().getState().getCustomer("100005").getString("birthDate").startsWith("1940-05-20"));
    }

    @Test
    public void serverFieldErrorIsShownOnItsFieldThenTheUpdateShowsInTheTransactionHeader() throws Exception {
        main = SignIn.mainScreen("101", "ana-pass1");
        // This code is an existing customer, so the profile is reached through the transaction
        // screen's edit-profile button and is in update mode, with a save button instead of
        // register.
        type("100002");
        ActivityController<TransactionActivity> transaction = Robolectric.buildActivity(TransactionActivity.class,
                startedBy(main.get(), TransactionActivity.class)).setup();
        transaction.get().findViewById(R.id.transaction_customer_edit_profile).performClick();
        Activity profile = Robolectric.buildActivity(CustomerProfileActivity.class,
                startedBy(transaction.get(), CustomerProfileActivity.class)).setup().get();
        fill(profile, "Luka Kovac", "maja.horvat@example.com"); // Maja's
        save(profile);
        // The save is answered by the server asynchronously, so the test polls until the email
        // layout shows an error before it compares the text.
        until(() -> error(profile, R.id.profile_email_input_layout) != null);
        assertEquals(profile.getString(R.string.err_invalid_email), error(profile, R.id.profile_email_input_layout));

        fill(profile, "Luka Kovac Jr.", "luka.jr@example.com");
        save(profile);
        until(profile::isFinishing);
        // Robolectric does not pass an activity result back to the caller on its own. The
        // profile's result code and intent are therefore handed to the transaction activity, whose
        // header then shows the new name and email.
        shadowOf(transaction.get()).receiveResult(profile.getIntent(), shadowOf(profile).getResultCode(), shadowOf(profile).getResultIntent());
        assertEquals("Luka Kovac Jr.", text(transaction.get(), R.id.transaction_customer_name));
        assertEquals("luka.jr@example.com", text(transaction.get(), R.id.transaction_customer_email));
        // the birthdate shown for the update is sent back as it was
        assertTrue(TestServer.get().getState().getCustomer("100002").getString("birthDate").startsWith("1984-11-30"));
    }

    // ---- steps ----

    private void type(String code) {
        SignIn.typeCode(main.get(), code);
    }

    /**
     * Both fields are overwritten on every call, so each attempt starts from exactly the given
     * values.
     */
    private static void fill(Activity profile, String name, String email) {
        ((EditText) profile.findViewById(R.id.profile_name)).setText(name);
        ((EditText) profile.findViewById(R.id.profile_email)).setText(email);
    }

    /**
     * Registration and update use different button layouts, and this one applies only when the
     * profile was opened to register a new customer.
     */
    private static void register(Activity profile) {
        profile.findViewById(R.id.profile_button_register_layout).performClick();
    }

    private static void save(Activity profile) {
        profile.findViewById(R.id.profile_button_save_layout).performClick();
    }

    /** The birthdate button opens the date picker; the date is set and confirmed there. */
    private static void pickBirthdate(Activity profile, int year, int month, int day) throws Exception {
        profile.findViewById(R.id.profile_birthdate_button).performClick();
        // The picker dialog is shown asynchronously after the click, so the test polls until the
        // latest dialog is a showing DatePickerDialog.
        until(() -> ShadowDialog.getLatestDialog() instanceof DatePickerDialog && ShadowDialog.getLatestDialog().isShowing());
        DatePickerDialog picker = (DatePickerDialog) ShadowDialog.getLatestDialog();
        picker.updateDate(year, month, day);
        picker.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // The test waits for the dialog to close so that the picked date has been applied before
        // the caller reads the birthdate text or registers.
        until(() -> !picker.isShowing());
    }

    /**
     * This returns null when the layout shows no error, which lets callers poll until an error
     * appears.
     */
    private static String error(Activity profile, int layoutId) {
        CharSequence error = ((TextInputLayout) profile.findViewById(layoutId)).getError();
        return error == null ? null : error.toString();
    }
}
