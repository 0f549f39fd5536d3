/*
 * Base activity that tracks whether it is in the foreground, registers itself with the application
 * while resumed, and applies a language chosen in the app settings. onResume reads that language
 * and turns it into a locale held in a static field. attachBaseContext applies that locale to
 * activities created afterwards. When a restored activity finds the setting changed, it updates
 * the locale and schedules recreate, so attachBaseContext runs again with the new locale. The
 * language last applied survives recreation through saved instance state, and setToolbar adds an
 * optional up arrow that acts as back.
 */
package com.jalmevel.android.terminal.view.activity;

import android.annotation.TargetApi;
import android.content.Context;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.LocaleList;
import android.support.annotation.IdRes;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.app.AppCompatDelegate;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.MenuItem;

import com.jalmevel.android.common.localization.SupportedLanguage;
import com.jalmevel.android.terminal.JalmevelTerminalApplication;
import com.jalmevel.android.terminal.settings.SettingsStorageFactory;

import java.util.Locale;

public class BaseAppCompatActivity extends AppCompatActivity {

    private static final String LOG_TAG = BaseAppCompatActivity.class.getSimpleName();

    private static final String TAG_SAVED_STATE_ACTIVITY_LANGUAGE = "ActivityLanguage";

    static {
        //allow vector drawables from resources on older api levels
        AppCompatDelegate.setCompatVectorFromResourcesEnabled(true);
    }
    //this activity is active in onResume and inactive in onPause
    private boolean                isActive;
    private SupportedLanguage      activityLanguage;
    /**
     * Shared by every instance of this class and its subclasses; null means the device
     * configuration is left as it is.
     */
    private static Locale currentLocale;

    public boolean isActive() {
        return isActive;
    }


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Without saved state activityLanguage stays null, which onResume treats as a first
        // creation.
        if (savedInstanceState != null) {
            activityLanguage = savedInstanceState.getParcelable(TAG_SAVED_STATE_ACTIVITY_LANGUAGE);
        }

        super.onCreate(savedInstanceState);
    }

    @Override
    protected void attachBaseContext(Context base) {
        // attachBaseContext runs before onCreate and onResume, so the locale used here was set by
        // an earlier resumed activity, or by this one before it recreated itself. Below API 17
        // nothing is applied here; initLocale changes the resources directly on those levels
        // instead.
        if(currentLocale != null && Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1 ) {
            Configuration configuration = base.getResources().getConfiguration();
            configuration.setLocale(currentLocale);
            base = base.createConfigurationContext(configuration);
        }
        super.attachBaseContext(base);
    }

    /**
     * Returns null when the code matches the device's default language. Example: the device list
     * starts with "en" and the code is "en", so the result is null and no override is needed.
     */
    public Locale initLocale(String languageCode)
    {
        //do not change locale for default language
        if (!isDefaultLocale(languageCode)) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                //prefer a matching locale from the device locale list
                Locale locale = findLocale(languageCode);
                if (locale == null) {
                    locale = new Locale(languageCode);
                }
                return locale;
            } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
                return new Locale(languageCode);
            } else {
                // On levels below 17 the default locale and this activity's resources are changed
                // in place, because attachBaseContext cannot apply a locale there.
                Configuration config = new Configuration();
                config.locale = new Locale(languageCode);
                Locale.setDefault(config.locale);
                Resources resources = getResources();
                resources.updateConfiguration(config, resources.getDisplayMetrics());
                return config.locale;
            }
        }
        return null;
    }

    @TargetApi(Build.VERSION_CODES.N)
    private static Locale findLocale(String languageCode) {
        LocaleList list = LocaleList.getDefault();
        for( int i=0; i<list.size(); i++)
        {
            if (list.get(i).getLanguage().equals(languageCode))
            {
               return list.get(i);
            }
        }
        return null;
    }

    /**
     * On API 24 and above only the first entry of the device list counts; an empty list gives
     * false, so a locale is still built.
     */
    private static boolean isDefaultLocale(String languageCode) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            LocaleList list = LocaleList.getDefault();
            if (!list.isEmpty()) {
                return list.get(0).getLanguage().equals(languageCode);
            }
            else
            {
                return false;
            }
        }
        return Locale.getDefault().getLanguage().equals(languageCode);
    }

    @Override
    protected void onResume() {
        isActive = true;
        JalmevelTerminalApplication.setTopActivity(this);

        SupportedLanguage currentLanguage = getCurrentLanguage();

        if (activityLanguage == null) {
            //first creation of the activity
            activityLanguage = currentLanguage;
            // Without a stored language the device configuration stays in effect.
            Locale locale = activityLanguage == null ? null : initLocale(activityLanguage.getAbbreviation());
            // A null locale keeps whatever override is already stored in the static field.
            if(locale != null) {
                currentLocale = locale;
            }
        } else {
            //activity restoring
            if (currentLanguage != null &&
                    !currentLanguage.equals(activityLanguage)) {
                activityLanguage = currentLanguage;
                // Can become null when the new language is the device default, which ends the
                // override in attachBaseContext.
                currentLocale = initLocale(activityLanguage.getAbbreviation());

                //recreate the activity shortly afterwards to apply the new language
                new Handler().postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        recreate();
                    }
                }, 1);
            }
        }
        super.onResume();
    }

    @Override
    protected void onPause() {
        isActive = false;
        // Undoes the registration made by setTopActivity in onResume.
        JalmevelTerminalApplication.clearReference(this);
        super.onPause();
    }

    @Override
    public void onSaveInstanceState(Bundle savedInstanceState)
    {
        // After a recreate, the restored language equals the setting, so onResume does not trigger
        // another recreate.
        savedInstanceState.putParcelable(TAG_SAVED_STATE_ACTIVITY_LANGUAGE,
                activityLanguage);
        super.onSaveInstanceState(savedInstanceState);
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch(item.getItemId()) {
            // The home item is the up arrow that setToolbar can show; it is handled as a back
            // press and consumed.
            case android.R.id.home:
                onBackPressed();
                return true;
        }
        return super.onOptionsItemSelected(item);
    }


    @Override
    protected void onDestroy() {
        JalmevelTerminalApplication.clearReference(this);
        super.onDestroy();
    }

    /**
     * Method to add toolbar in activity
     * @param toolbarId id of android.support.v7.widget.Toolbar
     * @param addBackArrow true if back arrow should be displayed.
     */
    protected void setToolbar(@IdRes int toolbarId, boolean addBackArrow)
    {
        Toolbar toolbar = (Toolbar) findViewById(toolbarId);
        if (toolbar != null) {
            setSupportActionBar(toolbar);
            ActionBar actionBar = getSupportActionBar();
            if (actionBar != null) {
                // The title is cleared, and one flag controls the arrow, the home display and the
                // home button together.
                actionBar.setTitle("");
                actionBar.setDisplayHomeAsUpEnabled(addBackArrow);
                actionBar.setDisplayShowHomeEnabled(addBackArrow);
                actionBar.setHomeButtonEnabled(addBackArrow);
            }
        }
    }

    private SupportedLanguage getCurrentLanguage() {
        SupportedLanguage currentLanguage = null;
        // Any failure while reading settings is printed and gives null, so onResume leaves the
        // language unchanged.
        try {
            currentLanguage = new SettingsStorageFactory(this).getSettingsStorage().getCurrentLanguage();
        }
        catch (Exception e) {
            e.printStackTrace();
        }

        return currentLanguage;
    }
}
