/*
 * Wraps one Intent for the target activity class and the activity that starts it. Extras and flags
 * build up on that single intent, and navigate() starts it, finishing the source activity if
 * asked. Calling navigate again starts the same intent again, with everything added so far.
 */
package com.jalmevel.android.common;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

/**
 * Starts another activity from the given one. Setters return the navigator, so a navigation is
 * written as one chain ending in navigate().
 */
public class ActivityNavigator {

    /**
     * Key under which putExtra(Bundle) stores its bundle as a single extra.
     */
    public static final String EXTRA_TAG_BUNDLE = "EXTRA_TAG_BUNDLE";

    public enum Flag {
        /**
         * An existing instance of the target activity is brought back and every activity above it
         * is closed.
         */
        CLEAR_TOP,
        /**
         * The target activity starts a new task, and every activity of the current task is closed.
         */
        CLEAR_ALL
    }

    private Activity activity;
    private Intent intent;
    /**
     * False unless setFinish(true) is called, so by default the current activity stays on the back
     * stack.
     */
    private boolean finish;

    public ActivityNavigator(Activity activity, Class activityClass) {
        this.activity = activity;
        this.intent = new Intent(activity, activityClass);
    }

    /**
     * Adds every value of the bundle as an extra of its own, read back with
     * getIntent().getExtras().
     */
    public ActivityNavigator putExtras(Bundle extras) {
        intent.putExtras(extras);
        return this;
    }

    /**
     * Adds the bundle as one extra under EXTRA_TAG_BUNDLE, read back with
     * getIntent().getBundleExtra("EXTRA_TAG_BUNDLE").
     */
    public ActivityNavigator putExtra(Bundle bundle) {
        intent.putExtra(EXTRA_TAG_BUNDLE, bundle);
        return this;
    }

    public ActivityNavigator setFlag(Flag flag) {
        switch (flag) {
            case CLEAR_TOP:
                intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                break;
            case CLEAR_ALL:
                // addFlags ORs the new flags into the existing ones, so calling setFlag with both
                // constants combines CLEAR_TOP with the new-task flags instead of replacing them.
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                break;
        }
        return this;
    }

    /**
     * With true, the current activity is finished once the target is started.
     */
    public ActivityNavigator setFinish(boolean finish) {
        this.finish = finish;
        return this;
    }

    public void navigate() {
        activity.startActivity(intent);
        // finish runs after startActivity, so the current activity closes only once the start has
        // been requested.
        if (finish) {
            activity.finish();
        }
    }
}
