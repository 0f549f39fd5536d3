/*
 * Signs in, waits until every kind of downloaded image shows a bitmap, then stops the server and
 * builds a second main activity from the same intent. The second activity can reach no server, so
 * what it shows proves the images were cached. images() walks the view tree depth-first and
 * collects the visible views with a given id. allShown() needs at least one such view per id, and
 * each of those views must hold a real bitmap. Because the server is stopped after the test, the
 * next get() starts it again.
 */
package com.jalmevel.android.terminal.view.activity;

import static com.jalmevel.android.terminal.TestServer.until;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.drawable.BitmapDrawable;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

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

import java.util.ArrayList;
import java.util.List;

/** Images (job H1): downloaded from the server replacement's media, cached, and shown from the cache with the server down. */
@RunWith(RobolectricTestRunner.class)
public class ImagesTest {

    /**
     * These ids are checked while the server is up. The event rows' tier icon appears only in
     * FROM_THE_CACHE, for the reason given on that field.
     */
    private static final int[] DOWNLOADED = {R.id.main_navigation_merchant_logo, R.id.main_basic_info_business_image,
            R.id.venue_program_items_image, R.id.list_item_tier_image};
    /** The events' rows ask for the tier icons the tier rows already queued; ImageDownloadAsyncTask keeps the first asker only. */
    private static final int[] FROM_THE_CACHE = {R.id.main_navigation_merchant_logo, R.id.main_basic_info_business_image,
            R.id.venue_program_items_image, R.id.list_item_tier_image, R.id.list_item_event_tier};

    @Before
    public void startServer() throws Exception {
        TestServer.get();
    }

    @After
    public void forgetTheDatabaseHelperAndTheStoppedServer() throws Exception {
        SignIn.forgetTheDatabaseHelper();
        TestServer.stop(); // the next get() starts it again
    }

    @Test
    public void logoProgramImageAndTierIconsDownloadedCachedAndShownFromTheCacheWithTheServerDown() throws Exception {
        ActivityController<MainActivity> main = SignIn.mainScreen("101", "ana-pass1");
        until(() -> allShown(main, DOWNLOADED));
        // Exactly two tier rows are visible, and each has its own icon.
        assertEquals(2, images(main.get().getWindow().getDecorView(), R.id.list_item_tier_image).size());

        // From here no request can succeed, so every image the second activity shows must come
        // from the cache.
        TestServer.get().stop();
        ActivityController<MainActivity> later = Robolectric.buildActivity(MainActivity.class, main.getIntent()).setup();
        // Idling the main looper runs the posted cache loads to completion, because the check
        // below is made once and not polled.
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(allShown(later, FROM_THE_CACHE));
    }

    // ---- steps ----

    /** Every visible image view of these ids shows a picture. */
    private static boolean allShown(ActivityController<MainActivity> main, int... ids) {
        for (int id : ids) {
            List<ImageView> views = images(main.get().getWindow().getDecorView(), id);
            // An id with no visible view counts as not shown, so a list that has not been laid out
            // yet keeps the until() poll going.
            if (views.isEmpty()) {
                return false;
            }
            for (ImageView view : views) {
                // A placeholder drawable that is not a BitmapDrawable, or a BitmapDrawable without
                // a bitmap, both count as not shown.
                if (!(view.getDrawable() instanceof BitmapDrawable) || ((BitmapDrawable) view.getDrawable()).getBitmap() == null) {
                    return false;
                }
            }
        }
        return true;
    }

    private static List<ImageView> images(View view, int id) {
        List<ImageView> found = new ArrayList<>();
        // A view counts only if its own visibility is VISIBLE.
        if (view.getId() == id && view.getVisibility() == View.VISIBLE) {
            found.add((ImageView) view);
        }
        if (view instanceof ViewGroup) {
            // The recursion goes through children in index order, so matches are returned in
            // layout order.
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                found.addAll(images(((ViewGroup) view).getChildAt(i), id));
            }
        }
        return found;
    }
}
