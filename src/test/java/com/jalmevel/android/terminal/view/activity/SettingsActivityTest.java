/*
 * Tests the settings screen under Robolectric. Each test signs an employee in to get a running
 * main screen. It then fires the drawer's menu item and builds the settings activity from the
 * intent the main screen started. The tests drive the spinners and the password dialog, then check
 * both the views and what SettingsStorage now holds. Editing is locked: unlockedSettings passes
 * the password dialog before any protected spinner is changed, and results are read after the main
 * looper has run the selection listeners. Cleanup after each test clears the database helper and
 * the static locale, so a language chosen in one test does not reach the next.
 */
package com.jalmevel.android.terminal.view.activity;

import static com.jalmevel.android.terminal.TestServer.until;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.hardware.Camera;
import android.os.Looper;
import android.os.SystemClock;
import android.support.design.widget.NavigationView;
import android.support.v7.app.AlertDialog;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;

import com.jalmevel.android.terminal.R;
import com.jalmevel.android.terminal.SignIn;
import com.jalmevel.android.terminal.TestServer;
import com.jalmevel.android.terminal.settings.SettingsStorage;
import com.jalmevel.android.terminal.settings.SettingsStorageFactory;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowCamera;
import org.robolectric.shadows.ShadowDialog;

import java.lang.reflect.Field;
import java.time.Duration;

/** Settings (jobs B1-B4), opened from the main screen's drawer after signing in through the login screens. */
@RunWith(RobolectricTestRunner.class)
public class SettingsActivityTest {

    /**
     * Replaced before every test by signIn. openSettings reads the intents this screen starts, and
     * the language test restarts and resumes it.
     */
    private ActivityController<MainActivity> main;

    @Before
    public void signIn() throws Exception {
        // The shared test server is fetched first, so it is available when SignIn.mainScreen signs
        // the employee in.
        TestServer.get();
        main = SignIn.mainScreen("101", "ana-pass1");
    }

    @After
    public void forgetTheDatabaseHelperAndTheLocale() throws Exception {
        SignIn.forgetTheDatabaseHelper();
        // the chosen language's locale is kept in a static field, for every activity attached later
        Field locale = BaseAppCompatActivity.class.getDeclaredField("currentLocale");
        // getDeclaredField plus setAccessible reaches the field even though it is not public.
        locale.setAccessible(true);
        // The field is static, so the receiver is null. Setting the field to null drops the
        // language a test picked, such as the Slovene one chosen in
        // chosenLanguageIsStoredAndTheScreensShowIt.
        locale.set(null, null);
    }

    @Test
    public void editingUnlocksOnlyWithTheEmployeesOwnPassword() throws Exception {
        SettingsActivity settings = openSettings().get();
        Spinner maxValue = settings.findViewById(R.id.settings_max_transaction_value_spinner);
        // A single touch on the locked spinner is enough to bring up the password dialog.
        touch(maxValue);
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());

        // The same dialog takes every attempt. A rejected password leaves the dialog open with an
        // error on its input, so the next confirm types into it again.
        confirm(dialog, "");
        assertEquals(settings.getString(R.string.err_empty_password), passwordError(dialog));
        confirm(dialog, "bor-pass2");
        assertEquals(settings.getString(R.string.err_wrong_password), passwordError(dialog));
        confirm(dialog, "ana-pass1");
        assertFalse(dialog.isShowing());
        // Once the correct password is accepted, the edit button is hidden.
        assertEquals(View.GONE, settings.findViewById(R.id.settings_edit_fab).getVisibility());
        touch(maxValue);
        assertFalse(dialog.isShowing());
    }

    @Test
    public void chosenLanguageIsStoredAndTheScreensShowIt() throws Exception {
        ActivityController<SettingsActivity> settings = openSettings();
        Spinner language = settings.get().findViewById(R.id.settings_change_language_spinner);
        assertTrue(language.isShown());
        assertEquals("English", language.getSelectedItem().toString());

        // Position 1 holds the second language. The screen redraws in that language
        // asynchronously, so until polls the row label rather than checking at once.
        language.setSelection(1);
        until(() -> "Jezik".equals(languageLabel(settings.get())));
        assertEquals("sl", settings().getCurrentLanguage().getAbbreviation());
        assertEquals("Slovenščina", ((Spinner) settings.get().findViewById(R.id.settings_change_language_spinner))
                .getSelectedItem().toString());
        // The wait-time spinner's entries are translated too, not only the language spinner.
        assertEquals("Neomejeno", ((Spinner) settings.get().findViewById(R.id.settings_screen_wait_time_spinner))
                .getSelectedItem());

        // Settings is paused and stopped before main is restarted, as when leaving settings for
        // the main screen.
        settings.pause().stop();
        main.restart().resume();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1)); // its language check recreates it after 1 ms
        until(() -> "Odjava".equals(text(main.get(), R.id.main_toolbar_employee_log_out_button)));
        main.get().findViewById(R.id.main_toolbar_employee_log_out_button).performClick();
        // The logout button starts the login screen. It is built from the intent main started, so
        // the test checks that the new locale also applies there.
        ActivityController<LoginActivity> login = Robolectric.buildActivity(LoginActivity.class,
                shadowOf(main.get()).getNextStartedActivity()).setup();
        until(() -> SignIn.shown(login.get(), R.id.login_employee_sign_in_button));
        assertEquals("Prijava", ((TextView) login.get().findViewById(R.id.login_employee_sign_in_button)).getText().toString());
    }

    @Test
    public void maximumValueAndWaitTimeAreStoredAndShownAgain() throws Exception {
        SettingsActivity settings = unlockedSettings();
        ((Spinner) settings.findViewById(R.id.settings_max_transaction_value_spinner)).setSelection(2);
        ((Spinner) settings.findViewById(R.id.settings_screen_wait_time_spinner)).setSelection(5);
        // Runs the spinner listeners that write the choices to storage. Position 2 is stored as
        // 100 and position 5 as 5, as the asserts show.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(100, settings().getCurrentMaximumTransactionValueInt());
        assertEquals(5, settings().getCurrentTransactionScreenWaitTimeInt());

        // A second settings screen, opened fresh from the drawer, must read those stored values
        // back.
        SettingsActivity again = openSettings().get();
        assertEquals("100", ((Spinner) again.findViewById(R.id.settings_max_transaction_value_spinner)).getSelectedItem());
        assertEquals("5 minutes", ((Spinner) again.findViewById(R.id.settings_screen_wait_time_spinner)).getSelectedItem());
    }

    @Test
    public void frontCameraIsChosenAndKept() throws Exception {
        // Cameras are registered before the screen is built, so its spinner lists both: id 0
        // facing back and id 1 facing front.
        addCamera(0, Camera.CameraInfo.CAMERA_FACING_BACK);
        addCamera(1, Camera.CameraInfo.CAMERA_FACING_FRONT);
        SettingsActivity settings = unlockedSettings();
        Spinner cameras = settings.findViewById(R.id.settings_change_default_camera_spinner);
        assertTrue(cameras.isShown());
        assertEquals(2, cameras.getCount());

        // Position 1 stores camera id 1, which the reopened screen labels "1 - Front Facing".
        cameras.setSelection(1);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(1, settings().getCurrentCameraId());
        Spinner again = openSettings().get().findViewById(R.id.settings_change_default_camera_spinner);
        assertEquals("1 - Front Facing", again.getSelectedItem().toString());
    }

    // ---- steps ----

    /** The drawer's settings item, as the employee taps it; the settings screen starts from that intent. */
    private ActivityController<SettingsActivity> openSettings() throws Exception {
        NavigationView drawer = main.get().findViewById(R.id.main_navigation_view);
        // Fires menu item id 1 directly instead of tapping a view. getNextStartedActivity then
        // takes that intent off the queue, so each call sees a new one.
        drawer.getMenu().performIdentifierAction(1, 0);
        Intent intent = shadowOf(main.get()).getNextStartedActivity();
        assertEquals(SettingsActivity.class.getName(), intent.getComponent().getClassName());
        // setup() takes the activity through create, start and resume.
        return Robolectric.buildActivity(SettingsActivity.class, intent).setup();
    }

    private SettingsActivity unlockedSettings() throws Exception {
        SettingsActivity settings = openSettings().get();
        // Unlocks through the edit button instead of a spinner touch, then confirms with the
        // employee's own password.
        settings.findViewById(R.id.settings_edit_fab).performClick();
        confirm((AlertDialog) ShadowDialog.getLatestDialog(), "ana-pass1");
        return settings;
    }

    private static void confirm(AlertDialog dialog, String password) {
        ((EditText) dialog.findViewById(R.id.dialog_enter_password_input)).setText(password);
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
    }

    private static String passwordError(AlertDialog dialog) {
        // String.valueOf turns a missing error into the text "null", so a mismatch fails the
        // assert instead of throwing.
        return String.valueOf(((EditText) dialog.findViewById(R.id.dialog_enter_password_input)).getError());
    }

    private static void touch(View view) {
        long now = SystemClock.uptimeMillis();
        // Only ACTION_DOWN is sent, at (1,1), with no up event.
        view.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 1, 1, 0));
    }

    private static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    private static String languageLabel(Activity settings) {
        ViewGroup row = settings.findViewById(R.id.settings_change_language_layout);
        // The first child of the language row is taken as its label.
        return ((TextView) row.getChildAt(0)).getText().toString();
    }

    private static void addCamera(int id, int facing) {
        Camera.CameraInfo info = new Camera.CameraInfo();
        info.facing = facing;
        ShadowCamera.addCameraInfo(id, info);
    }

    private static SettingsStorage settings() throws Exception {
        // A new factory is built each call from the application context, so asserts read the same
        // storage the screens write.
        return new SettingsStorageFactory(RuntimeEnvironment.getApplication()).getSettingsStorage();
    }
}
