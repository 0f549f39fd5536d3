/*
 * Checks that the app starts the way the launcher starts it: the manifest's Application class is
 * used, the launch intent targets LoginActivity, and the login screen holds the merchant and
 * employee credential fields.
 */
package com.jalmevel.android.terminal;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Intent;
import android.widget.EditText;

import com.jalmevel.android.terminal.view.activity.LoginActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class AppStartTest {

    @Test
    public void launcherOpensTheLoginScreenWithItsFields() throws Exception {
        assertTrue(RuntimeEnvironment.getApplication() instanceof JalmevelTerminalApplication);
        Intent launcher = RuntimeEnvironment.getApplication().getPackageManager()
                .getLaunchIntentForPackage(RuntimeEnvironment.getApplication().getPackageName());
        assertEquals(LoginActivity.class.getName(), launcher.getComponent().getClassName());

        Activity login = Robolectric.buildActivity(LoginActivity.class, launcher).setup().get();
        // StartApp.settle runs the main looper for 1000 ms so the login screen's asynchronous work
        // finishes before the fields are looked up.
        StartApp.settle(1000);
        for (int id : new int[]{R.id.login_merchant_username, R.id.login_merchant_password,
                R.id.login_employee_id, R.id.login_employee_password}) {
            assertTrue(login.findViewById(id) instanceof EditText);
        }
    }
}
