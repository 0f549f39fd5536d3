/*
 * Signs in as employee 101 before each test and drives the main screen: the drawer, sign-out,
 * password change, customer search with paging, program info and the catalogue tabs. Steps select
 * a view pager page and idle the main looper so its views exist. They then compare a
 * RecyclerView's laid-out children with its adapter count. The host draws no frames, so scroll
 * notifications and smooth-scroll steps are driven by hand. Two helpers call port 8085 directly to
 * see whether an employee token is still accepted.
 */
package com.jalmevel.android.terminal.view.activity;

import static com.jalmevel.android.terminal.TestServer.until;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.support.design.widget.BottomNavigationView;
import android.support.design.widget.NavigationView;
import android.support.design.widget.TextInputLayout;
import android.support.v4.view.ViewPager;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ScrollView;
import android.widget.TextView;

import com.jalmevel.android.common.model.ProgramEvent;
import com.jalmevel.android.common.model.dto.Campaign;
import com.jalmevel.android.common.model.dto.CustomerDetails;
import com.jalmevel.android.common.model.dto.Program;
import com.jalmevel.android.terminal.R;
import com.jalmevel.android.terminal.SignIn;
import com.jalmevel.android.terminal.TestServer;
import com.jalmevel.android.terminal.settings.EmployeeStorageFactory;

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
import org.robolectric.util.ReflectionHelpers;

import java.net.HttpURLConnection;
import java.net.URL;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

/** The main screen (jobs C1-C3, C8-C10), signed in through the login screens against the server replacement. */
@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    private ActivityController<MainActivity> main;

    @Before
    public void signIn() throws Exception {
        TestServer.get();
        // The camera permission is granted before the main screen is built, so a permission check
        // during its setup succeeds.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA);
        main = SignIn.mainScreen("101", "ana-pass1");
    }

    @After
    public void forgetTheDatabaseHelper() throws Exception {
        SignIn.forgetTheDatabaseHelper();
    }

    @Test
    public void drawerShowsTheShopAndOpensSettingsAndTheOfflineList() throws Exception {
        assertEquals("Ana Novak", text(main.get(), R.id.main_toolbar_employee_name));
        View header = drawer().getHeaderView(0);
        assertEquals("Linden Cafe", text(header, R.id.main_navigation_merchant_name));
        assertEquals("Linden Cafe Old Town", text(header, R.id.main_navigation_venue_name));
        // The header logo loads asynchronously, so the test polls for its drawable while the name
        // and venue texts are already set.
        until(() -> ((ImageView) header.findViewById(R.id.main_navigation_merchant_logo)).getDrawable() != null);

        // Menu item ids 1 and 3 each start an activity, which is built from the recorded intent
        // and must stay open.
        assertFalse(startFromDrawer(1, SettingsActivity.class).isFinishing());
        assertFalse(startFromDrawer(3, OfflineTransactionsListActivity.class).isFinishing());
    }

    @Test
    public void signingOutGoesBackToTheLoginScreenAndEndsTheSession() throws Exception {
        String token = new EmployeeStorageFactory().getEmployeeStorage(main.get()).getAccessToken();
        // The token still works before sign-out (200), and after sign-out the server refuses it
        // (401). The test polls for the refusal because the sign-out request is asynchronous.
        assertEquals(200, searchStatus(token));

        main.get().findViewById(R.id.main_toolbar_employee_log_out_button).performClick();
        Intent login = shadowOf(main.get()).getNextStartedActivity();
        assertEquals(LoginActivity.class.getName(), login.getComponent().getClassName());
        assertTrue(main.get().isFinishing());
        until(() -> searchStatus(token) == 401);
    }

    @Test
    public void passwordChangeRefusesMismatchAndWrongCurrentThenTheNewPasswordSignsIn() throws Exception {
        // The finally block runs even when an assertion fails, so a failed run cannot leave the
        // changed password behind for the next test.
        try {
            // Menu item 2 opens the change-password dialog, which is then taken as the latest
            // dialog shown.
            drawer().getMenu().performIdentifierAction(2, 0);
            AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
            // A mismatched repeat is caught locally and shown on the repeat field. A wrong current
            // password needs a round trip, so the next check waits until the positive button is
            // enabled again.
            changePassword(dialog, "ana-pass1", "new-pass1", "new-pass2");
            assertFieldError(dialog, R.id.dialog_change_employee_password_re_new_layout, R.string.err_password_not_match);
            changePassword(dialog, "wrong-pass", "new-pass1", "new-pass1");
            until(() -> dialog.getButton(AlertDialog.BUTTON_POSITIVE).isEnabled());
            assertFieldError(dialog, R.id.dialog_change_employee_password_current_layout, R.string.err_invalid_current_password);

            changePassword(dialog, "ana-pass1", "new-pass1", "new-pass1");
            until(() -> !dialog.isShowing());
            assertEquals(main.get().getString(R.string.info_update_success), ShadowToast.getTextOfLatestToast());

            main.get().findViewById(R.id.main_toolbar_employee_log_out_button).performClick();
            ActivityController<LoginActivity> login = Robolectric.buildActivity(LoginActivity.class,
                    shadowOf(main.get()).getNextStartedActivity()).setup();
            until(() -> SignIn.shown(login.get(), R.id.login_employee_sign_in_button));
            // The old password is now refused: after the button comes back the login screen is
            // still open, and only the new password opens the main screen.
            SignIn.signInEmployee(login, "101", "ana-pass1");
            until(() -> login.get().findViewById(R.id.login_employee_sign_in_button).isEnabled());
            assertFalse(login.get().isFinishing());
            SignIn.signInEmployee(login, "101", "new-pass1");
            assertEquals("Ana Novak", text(SignIn.mainScreenAfter(login).get(), R.id.main_toolbar_employee_name));
        } finally {
            TestServer.stop(); // the next test's server starts again with the seeded passwords
        }
    }

    @Test
    public void customersAreSearchedPagedAndOpened() throws Exception {
        // Page 1 of the view pager is the customer search tab.
        showTab(1);
        RecyclerView rows = main.get().findViewById(R.id.main_search_customer_recycler_view);

        // With all three fields empty, a toast is shown and no search is made.
        search("", "", "");
        assertEquals(main.get().getString(R.string.err_empty_search_customer_criteria), ShadowToast.getTextOfLatestToast());
        search("maja", "", "");
        assertEquals(1, customerCount(rows));
        search("", "luka.kovac@", "");
        assertEquals(1, customerCount(rows));
        search("", "", "41 333");
        assertEquals(1, customerCount(rows));
        search("nobody", "", "");
        assertTrue(main.get().findViewById(R.id.main_search_customer_no_customers_layout).isShown());

        // A criterion that matches every seeded customer fills a first page of 20 rows. Scrolling
        // the tab to the bottom then loads one more, for 21.
        search("", "example.com", "");
        assertEquals(20, customerCount(rows));
        // The view two levels above the form is the one that scrolls.
        View tab = (View) main.get().findViewById(R.id.main_search_customer_by_criteria_form).getParent().getParent();
        tab.scrollTo(0, 100000);
        // a drawn frame tells the tree's scroll listeners; the host draws none
        ReflectionHelpers.callInstanceMethod(tab.getViewTreeObserver(), "dispatchOnScrollChanged");
        until(() -> customerCount(rows) == 21);

        // Scrolling row 1 into view and idling creates its view holder, so
        // findViewHolderForAdapterPosition does not return null. Position 1 is the first customer
        // below the header.
        rows.scrollToPosition(1);
        shadowOf(Looper.getMainLooper()).idle();
        rows.findViewHolderForAdapterPosition(1).itemView.performClick();
        // The click starts the transaction activity asynchronously, so the test polls until an
        // intent is recorded. That intent carries the customer as a parcelable extra.
        until(() -> shadowOf(main.get()).peekNextStartedActivity() != null);
        Intent transaction = shadowOf(main.get()).getNextStartedActivity();
        assertEquals(TransactionActivity.class.getName(), transaction.getComponent().getClassName());
        assertEquals("Maja Horvat", ((CustomerDetails) transaction.getParcelableExtra("EXTRA_TAG_CUSTOMER")).getName());
    }

    @Test
    public void programInfoTabShowsItsSectionsAndJumpsToOne() throws Exception {
        // Page 2 is program info, and the counts are the seeded tiers, events and campaigns.
        showTab(2);
        assertEquals("Linden Points", text(main.get(), R.id.main_basic_info_program_name));
        assertEquals("One point for every euro; members in Gold collect double.",
                text(main.get(), R.id.main_basic_info_description));
        assertEquals(2, count(R.id.main_basic_info_tiers_rules));
        assertEquals(5, count(R.id.main_basic_info_events_recycler_view));
        assertEquals(1, count(R.id.main_info_campaigns_recycler_view));
        assertEquals("Linden Cafe", text(main.get(), R.id.main_basic_info_business_name));

        ((BottomNavigationView) main.get().findViewById(R.id.program_info_bottom_navigation))
                .setSelectedItemId(R.id.program_info_bottom_menu_venue);
        // Selecting the venue item smooth-scrolls this page until the business header is at its
        // top.
        ScrollView page = main.get().findViewById(R.id.program_info_scroll_view);
        View venue = main.get().findViewById(R.id.main_basic_info_business_header);
        // the host draws no frames, so the smooth scroll is stepped as each drawn frame steps it
        until(() -> {
            // Each poll advances the looper by 16 ms and calls computeScroll, which moves the
            // scroller one step. The loop ends once the header is laid out below the top and the
            // page's scroll position equals it.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(16));
            page.computeScroll();
            return venue.getTop() > 0 && page.getScrollY() == venue.getTop();
        });
    }

    @Test
    public void catalogueTabsListTheirEntriesAndToggleDescriptions() throws Exception {
        // Pages 3 to 6 are the catalogue tabs: items, discounts, rewards and voucher templates.
        showTab(3);
        assertEquals(2, count(R.id.main_promo_items_recycler_view));
        assertEquals(6, count(R.id.main_product_items_recycler_view));
        assertDescriptionToggles(R.id.main_product_items_recycler_view, R.id.card_item_info_button, R.id.card_item_description);
        showTab(4);
        assertEquals(2, count(R.id.main_discounts_recycler_view));
        assertEquals(2, count(R.id.card_discount_ranges_recycler_view));
        showTab(5);
        assertEquals(5, count(R.id.main_rewards_recycler_view));
        assertDescriptionToggles(R.id.main_rewards_recycler_view, R.id.card_reward_info_button, R.id.card_reward_description);
        showTab(6);
        assertEquals(5, count(R.id.main_voucher_templates_recycler_view));
        assertDescriptionToggles(R.id.main_voucher_templates_recycler_view, R.id.card_voucher_template_info_button,
                R.id.card_voucher_template_description);
    }

    // ---- steps ----

    private void showTab(int position) {
        ((ViewPager) main.get().findViewById(R.id.main_view_pager)).setCurrentItem(position);
        // Idling lets the selected page create and bind its views before they are looked up.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Entries in the (first such) list, each laid out as a row or card. */
    private int count(int listId) {
        RecyclerView list = main.get().findViewById(listId);
        // Every entry must be laid out as a child, so a list longer than the screen would fail
        // here. The child count then equals the entry count.
        assertEquals(list.getAdapter().getItemCount(), list.getChildCount());
        return list.getChildCount();
    }

    /** The first card's info button shows its description and hides it again. */
    private void assertDescriptionToggles(int listId, int buttonId, int descriptionId) {
        View card = ((RecyclerView) main.get().findViewById(listId)).getChildAt(0);
        TextView description = card.findViewById(descriptionId);
        assertFalse(description.isShown());
        card.findViewById(buttonId).performClick();
        assertTrue(description.isShown());
        card.findViewById(buttonId).performClick();
        assertFalse(description.isShown());
    }

    private NavigationView drawer() {
        return main.get().findViewById(R.id.main_navigation_view);
    }

    /** The drawer item as the employee taps it; the activity it starts is built from that intent. */
    private Activity startFromDrawer(int itemId, Class<? extends Activity> expected) {
        // The menu performs the item's action, and the started intent is recorded rather than run,
        // so the activity is built from that intent.
        drawer().getMenu().performIdentifierAction(itemId, 0);
        Intent intent = shadowOf(main.get()).getNextStartedActivity();
        assertEquals(expected.getName(), intent.getComponent().getClassName());
        return Robolectric.buildActivity(expected, intent).setup().get();
    }

    private static void changePassword(AlertDialog dialog, String current, String newPassword, String repeated) {
        ((EditText) dialog.findViewById(R.id.dialog_change_employee_password_current)).setText(current);
        ((EditText) dialog.findViewById(R.id.dialog_change_employee_password_new)).setText(newPassword);
        ((EditText) dialog.findViewById(R.id.dialog_change_employee_password_re_new)).setText(repeated);
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
    }

    private void assertFieldError(AlertDialog dialog, int layoutId, int message) {
        assertEquals(main.get().getString(message), String.valueOf(((TextInputLayout) dialog.findViewById(layoutId)).getError()));
    }

    private void search(String name, String email, String phone) throws Exception {
        ((EditText) main.get().findViewById(R.id.main_search_customer_name_input)).setText(name);
        ((EditText) main.get().findViewById(R.id.main_search_customer_email_input)).setText(email);
        ((EditText) main.get().findViewById(R.id.main_search_customer_phone_input)).setText(phone);
        main.get().findViewById(R.id.main_search_customer_search_button).performClick();
        // The search button is disabled while a request runs, so waiting for it to be enabled
        // waits for the results.
        until(() -> main.get().findViewById(R.id.main_search_customer_search_button).isEnabled());
    }

    /** Rows under the header. */
    private static int customerCount(RecyclerView rows) {
        // Adapter position 0 is the header row. Five matches give an item count of 6, which
        // returns 5.
        return rows.getAdapter().getItemCount() - 1;
    }

    private static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    private static String text(View parent, int id) {
        return ((TextView) parent.findViewById(id)).getText().toString();
    }

    /** The server's answer to the employee token, straight from the server replacement. */
    private static int searchStatus(String token) throws Exception {
        // Page 1 with a page size of 1 for a name search, where only the status matters.
        HttpURLConnection connection = (HttpURLConnection) new URL(
                "http://127.0.0.1:8085/employee/customers/1/1?name=maja").openConnection();
        connection.setRequestProperty("Authorization", "Bearer " + token);
        // getResponseCode returns 401 instead of throwing, so the caller can poll for it.
        return connection.getResponseCode();
    }

    @Test
    public void aSecondPageOfCustomersIsInsertedAfterTheFirst() throws Exception {
        showTab(1);
        RecyclerView rows = main.get().findViewById(R.id.main_search_customer_recycler_view);
        // -1 means nothing has been inserted yet. The observer records the start of the last
        // inserted range.
        int[] insertedAt = {-1};
        rows.getAdapter().registerAdapterDataObserver(new RecyclerView.AdapterDataObserver() {
            @Override
            public void onItemRangeInserted(int positionStart, int itemCount) {
                insertedAt[0] = positionStart;
            }
        });
        search("", "example.com", "");
        scrollSearchTab(100000);
        until(() -> insertedAt[0] != -1);
        assertEquals(21, insertedAt[0]); // after the header and the first page's 20 rows
    }

    @Test
    public void programInfoFollowsAReloadedProgram() throws Exception {
        showTab(2);
        // The test edits the activity's own Program object and passes it back through updateTabs,
        // as a reload would.
        Program program = main.get().getProgram();
        List<Campaign> campaigns = new ArrayList<>(program.getRunningCampaigns());
        // With no running campaigns, the program info shows its no-campaigns view.
        program.getRunningCampaigns().clear();
        main.get().updateTabs(program, main.get().getBusiness(), false);
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(main.get().findViewById(R.id.main_info_campaigns_no_campaigns).isShown());

        program.getRunningCampaigns().addAll(campaigns);
        // Every event's tier loses its icon thumbnails, and all five event rows must still be
        // listed after the second update.
        for (ProgramEvent event : program.getEvents()) {
            event.getTier().getTierIconThumbnails().clear(); // no icon in a size the app takes
        }
        main.get().updateTabs(program, main.get().getBusiness(), false);
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(main.get().findViewById(R.id.main_info_campaigns_no_campaigns).isShown());
        assertEquals(1, count(R.id.main_info_campaigns_recycler_view));
        assertEquals(5, count(R.id.main_basic_info_events_recycler_view));
    }

    @Test
    public void catalogueCardsShowTheirNamesAndAReusedCardStartsClosed() throws Exception {
        showTab(3);
        assertReusedCardStartsClosed(R.id.main_product_items_recycler_view, R.id.card_item_info_button, R.id.card_item_description);
        showTab(5);
        assertReusedCardStartsClosed(R.id.main_rewards_recycler_view, R.id.card_reward_info_button, R.id.card_reward_description);
        showTab(6);
        View card = ((RecyclerView) main.get().findViewById(R.id.main_voucher_templates_recycler_view)).getChildAt(0);
        assertEquals("Gift voucher 10 EUR", text(card, R.id.card_voucher_template_name));
    }

    /** The first card, opened, is bound to the next entry as the list does when it reuses a card. */
    private void assertReusedCardStartsClosed(int listId, int buttonId, int descriptionId) {
        RecyclerView list = main.get().findViewById(listId);
        View card = list.getChildAt(0);
        card.findViewById(buttonId).performClick();
        // Binding position 1 into the opened first card does what the list does when it reuses a
        // card. The description must then be hidden, and one click opens it again.
        list.getAdapter().bindViewHolder(list.getChildViewHolder(card), 1);
        assertFalse(card.findViewById(descriptionId).isShown());
        card.findViewById(buttonId).performClick();
        assertTrue(card.findViewById(descriptionId).isShown());
    }

    /** Scrolls the search tab; a drawn frame tells the tree's scroll listeners, and the host draws none. */
    private void scrollSearchTab(int y) {
        View tab = (View) main.get().findViewById(R.id.main_search_customer_by_criteria_form).getParent().getParent();
        tab.scrollTo(0, y);
        // dispatchOnScrollChanged is not public, so it is called by reflection. It notifies the
        // tree's scroll listeners, which is what makes the search tab load its next page.
        ReflectionHelpers.callInstanceMethod(tab.getViewTreeObserver(), "dispatchOnScrollChanged");
    }
}
